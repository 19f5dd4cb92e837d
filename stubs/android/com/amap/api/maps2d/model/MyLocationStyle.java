/* Stand-in for AMap's 2D map SDK (see com.amap.api.maps2d.MapView): the look of the own-position dot, which the stand-in does not draw (it gets no position source). */
package com.amap.api.maps2d.model;

public class MyLocationStyle {
    public MyLocationStyle myLocationType(int type) {
        return this;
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
