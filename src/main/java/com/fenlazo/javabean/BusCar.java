package com.fenlazo.javabean;

/** A bus on a line, as the live-bus socket reports it; the line screen sets where it shows. */
public class BusCar {
	private String busPlate;
	private double latitude;
	private double longitude;
	/** 3: not yet departed; set by the line screen to 0 coming, 1 arrived, 2 leaving. */
	private int arriveState;
	private String nextSendTime;
	private int stationIndex;
	private boolean show;

	public String getBusPlate() { return busPlate; }
	public double getLatitude() { return latitude; }
	public double getLongitude() { return longitude; }
	public int getArriveState() { return arriveState; }
	public void setArriveState(int arriveState) { this.arriveState = arriveState; }
	public String getNextSendTime() { return nextSendTime; }
	public int getStationIndex() { return stationIndex; }
	public void setStationIndex(int stationIndex) { this.stationIndex = stationIndex; }
	public boolean isShow() { return show; }
	public void setShow(boolean show) { this.show = show; }
}
