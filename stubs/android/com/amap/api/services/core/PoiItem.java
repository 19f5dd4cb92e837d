/* Stand-in for AMap's search SDK (see com.amap.api.services.poisearch.PoiSearch): one place of the POI file. */
package com.amap.api.services.core;

public class PoiItem {
    /** title, type code, latitude, longitude, address, province, city, district, phone. */
    final String[] row;
    private final LatLonPoint point;

    public PoiItem(String[] row) {
        this.row = row;
        point = new LatLonPoint(Double.parseDouble(row[2]), Double.parseDouble(row[3]));
    }

    public String getTitle() {
        return row[0];
    }

    public String getTypeCode() {
        return row[1];
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getSnippet() {
        return row[4];
    }

    public String getProvinceName() {
        return row[5];
    }

    public String getCityName() {
        return row[6];
    }

    public String getAdName() {
        return row[7];
    }

    public String getTel() {
        return row[8];
    }
}
