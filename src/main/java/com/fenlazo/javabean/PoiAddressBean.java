package com.fenlazo.javabean;

/** A place found by the POI search: its coordinates (as text), name and address (the region parts are not kept). */
public class PoiAddressBean {
	private final String longitude;
	private final String latitude;
	private final String detailAddress;
	private final String text;

	public PoiAddressBean(String longitude, String latitude, String detailAddress, String text, String provinceName,
			String cityName, String adName) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.detailAddress = detailAddress;
		this.text = text;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getDetailAddress() {
		return detailAddress;
	}

	public String getText() {
		return text;
	}
}
