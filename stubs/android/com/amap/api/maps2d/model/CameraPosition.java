/* Stand-in for AMap's 2D map SDK (see com.amap.api.maps2d.MapView): where the map looks. */
package com.amap.api.maps2d.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
