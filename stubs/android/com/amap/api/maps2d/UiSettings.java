/* Stand-in for AMap's 2D map SDK (see MapView): the map's controls, which the stand-in does not draw. */
package com.amap.api.maps2d;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setScaleControlsEnabled(boolean enabled) {
    }
}
