/* Stand-in for AMap's 2D map SDK (see com.amap.api.maps2d.MapView): a marker; the map it was added to redraws on each change. */
package com.amap.api.maps2d.model;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class Marker {
    private final Consumer<Marker> changed;
    private LatLng position;
    private final ArrayList<BitmapDescriptor> icons = new ArrayList<>();
    private String title;
    private String snippet;
    private Object object;
    private boolean visible = true;
    private boolean infoWindowShown;
    private boolean removed;

    /** Made by the map (AMap.addMarker), which hears of every change. */
    public Marker(MarkerOptions options, Consumer<Marker> changed) {
        // Only the position and icon come from the options, unlike the SDK, whose markers also
        // take title, snippet, anchor and visibility from MarkerOptions.
        this.changed = changed;
        position = options.position;
        if (options.icon != null) {
            icons.add(options.icon);
        }
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.accept(this);
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }

    public void setIcon(BitmapDescriptor icon) {
        icons.clear();
        icons.add(icon);
        changed.accept(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed.accept(this);
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed.accept(this);
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.accept(this);
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        changed.accept(this);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.accept(this);
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
        changed.accept(this);
    }
}
