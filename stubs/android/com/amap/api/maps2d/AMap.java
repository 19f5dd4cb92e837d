/* Stand-in for AMap's 2D map SDK (see MapView): the map's camera, markers, circles and listeners. */
package com.amap.api.maps2d;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.CircleOptions;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean movePending;
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;
    final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new CopyOnWriteArrayList<>();
    /** The marker whose info window shows (one at a time). */
    Marker shown;
    OnCameraChangeListener cameraListener;
    InfoWindowAdapter infoWindowAdapter;
    OnInfoWindowClickListener infoWindowClickListener;
    OnMarkerClickListener markerClickListener;
    OnMapClickListener mapClickListener;
    MyLocationStyle myLocationStyle;

    AMap(MapView view) {
        this.view = view;
    }

    /** Moves at once; the listener hears of it after this turn of the main thread, as when the map next draws. */
    public void moveCamera(CameraUpdate update) {
        target = update.target != null ? update.target : target;
        zoom = update.zoom != null ? update.zoom : zoom;
        view.requestLayout();
        view.invalidate();
        if (!movePending) {
            movePending = true;
            main.post(() -> {
                movePending = false;
                cameraMoving();
                cameraStopped();
            });
        }
    }

    void cameraMoving() {
        if (cameraListener != null) {
            cameraListener.onCameraChange(new CameraPosition(target, zoom));
        }
    }

    void cameraStopped() {
        if (cameraListener != null) {
            cameraListener.onCameraChangeFinish(new CameraPosition(target, zoom));
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::changed);
        markers.add(marker);
        view.update();
        return marker;
    }

    private void changed(Marker marker) {
        if (marker.isRemoved()) {
            markers.remove(marker);
        }
        if (marker.isInfoWindowShown() && shown != marker) {
            Marker before = shown;
            shown = marker;
            if (before != null) {
                before.hideInfoWindow();
            }
        } else if (!marker.isInfoWindowShown() && shown == marker) {
            shown = null;
        }
        view.update();
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, view::postInvalidate);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /** The markers on the map (the stand-in's view holds the whole map). */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void invalidate() {
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    /** Type 1 takes one fix from the device's position (AMapLocationClient) and moves the camera there; no fix, no move. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && myLocationStyle != null && myLocationStyle.getMyLocationType() == 1) {
            AMapLocationClient client = new AMapLocationClient(view.getContext());
            client.setLocationListener(location -> {
                client.onDestroy();
                if (location.getErrorCode() == 0) {
                    moveCamera(new CameraUpdate(new LatLng(location.getLatitude(), location.getLongitude()), null));
                }
            });
            client.startLocation();
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }
}
