/* Stand-in for AMap's 2D map SDK (see com.amap.api.maps2d.MapView): the my-location layer's type (1: locate once and move the view there) and the look of its dot, which the stand-in does not draw. */
package com.amap.api.maps2d.model;

public class MyLocationStyle {
    private int type;

    public MyLocationStyle myLocationType(int type) {
        this.type = type;
        return this;
    }

    public int getMyLocationType() {
        return type;
    }

    public MyLocationStyle interval(long interval) {
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
