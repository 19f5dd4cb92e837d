/* Stand-in for AMap's 2D map SDK (see com.amap.api.maps2d.MapView): a circle on the map, in metres; any thread may change it. */
package com.amap.api.maps2d.model;

public final class Circle {
    private final Runnable changed;
    private volatile LatLng center;
    private volatile double radius;
    public final int fillColor;
    public final int strokeColor;
    public final float strokeWidth;

    /** Made by the map (AMap.addCircle), which redraws on every change. */
    public Circle(CircleOptions options, Runnable changed) {
        this.changed = changed;
        center = options.center;
        radius = options.radius;
        fillColor = options.fillColor;
        strokeColor = options.strokeColor;
        strokeWidth = options.strokeWidth;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        changed.run();
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
        changed.run();
    }
}
