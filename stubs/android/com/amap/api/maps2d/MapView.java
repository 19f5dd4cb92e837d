/*
 * Stand-in for AMap's 2D map SDK (com.amap.api:map2d), whose real view signs in at and loads its
 * tiles from AMap's servers, which runs and tests may not reach. This map draws no tiles: a plain
 * background with the circles and markers at their places (256 px tiles per world at zoom 0, as
 * AMap's), marker views a tap selects (the marker click listener, else its info window), the info
 * window from the map's adapter above its marker (a tap: the info window click listener), and the
 * camera moved by dragging (onCameraChange while dragging, onCameraChangeFinish on release) or a tap
 * elsewhere (the map click listener).
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.model.Circle;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

import java.util.HashMap;
import java.util.Map;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);
    private final Map<Marker, ImageView> markerViews = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View infoWindow;
    private Marker infoWindowOf;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFEDEAE2);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * This and the other lifecycle methods have empty bodies. AMap's MapView needs onCreate with
     * the saved state before its map is used, and onDestroy to release it. This view draws and
     * handles touches without any of these calls.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    /** Brings the marker views and the info window in line with the map's markers. */
    void update() {
        markerViews.entrySet().removeIf(entry -> {
            boolean gone = !map.markers.contains(entry.getKey());
            if (gone) {
                removeView(entry.getValue());
            }
            return gone;
        });
        for (Marker marker : map.markers) {
            ImageView view = markerViews.get(marker);
            if (view == null) {
                view = new ImageView(getContext());
                view.setTag(marker);
                view.setOnClickListener(v -> {
                    if (map.markerClickListener == null || !map.markerClickListener.onMarkerClick(marker)) {
                        marker.showInfoWindow();
                    }
                });
                addView(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                markerViews.put(marker, view);
            }
            view.setImageBitmap(marker.getIcons().isEmpty() ? null : marker.getIcons().get(0).getBitmap(getContext()));
            view.setVisibility(marker.isVisible() ? VISIBLE : INVISIBLE);
        }
        if (infoWindowOf != map.shown) {
            removeView(infoWindow);
            infoWindow = map.shown == null ? null : infoWindow(map.shown);
            infoWindowOf = map.shown;
            if (infoWindow != null) {
                addView(infoWindow, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
        }
        requestLayout();
        invalidate();
    }

    private View infoWindow(Marker marker) {
        View view = map.infoWindowAdapter == null ? null : map.infoWindowAdapter.getInfoWindow(marker);
        if (view == null && map.infoWindowAdapter != null) {
            view = map.infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            TextView text = new TextView(getContext());
            text.setText(marker.getTitle());
            text.setBackgroundColor(0xFFFFFFFF);
            view = text;
        }
        view.setTag("infoWindow");
        view.setOnClickListener(v -> {
            if (map.infoWindowClickListener != null) {
                map.infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        return view;
    }

    /**
     * Example: zoom 10 at density 1 gives 256 × 1024 / 360 ≈ 728.2 px per degree of longitude. For
     * latitude, screenY divides this by the cosine of the camera's latitude, one scale for the
     * whole view. AMap's Mercator projection instead changes the scale with each point's latitude.
     */
    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.zoom) / 360 * getResources().getDisplayMetrics().density;
    }

    private double cosLat() {
        return Math.cos(Math.toRadians(map.target.latitude));
    }

    private float screenX(LatLng point) {
        return (float) (getWidth() / 2.0 + (point.longitude - map.target.longitude) * pixelsPerDegree());
    }

    private float screenY(LatLng point) {
        return (float) (getHeight() / 2.0 - (point.latitude - map.target.latitude) * pixelsPerDegree() / cosLat());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            place(entry.getValue(), entry.getKey().getPosition(), 0);
        }
        if (infoWindow != null) {
            place(infoWindow, infoWindowOf.getPosition(), markerViews.get(infoWindowOf).getMeasuredHeight());
        }
    }

    /** Lays the view out with its bottom centre the given height above the point. */
    private void place(View view, LatLng point, int above) {
        int x = (int) screenX(point) - view.getMeasuredWidth() / 2;
        int y = (int) screenY(point) - above - view.getMeasuredHeight();
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Circle circle : map.circles) {
            float radius = (float) (circle.getRadius() * pixelsPerDegree() / (111320 * cosLat()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.fillColor);
            canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(circle.strokeColor);
            paint.setStrokeWidth(circle.strokeWidth);
            canvas.drawCircle(screenX(circle.getCenter()), screenY(circle.getCenter()), radius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (dragging) {
                    map.target = new LatLng(map.target.latitude + (event.getY() - lastY) * cosLat() / pixelsPerDegree(),
                            map.target.longitude - (event.getX() - lastX) / pixelsPerDegree());
                    lastX = event.getX();
                    lastY = event.getY();
                    requestLayout();
                    invalidate();
                    map.cameraMoving();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraStopped();
                } else if (map.mapClickListener != null) {
                    map.mapClickListener.onMapClick(new LatLng(
                            map.target.latitude - (event.getY() - getHeight() / 2.0) * cosLat() / pixelsPerDegree(),
                            map.target.longitude + (event.getX() - getWidth() / 2.0) / pixelsPerDegree()));
                }
                break;
            default:
                break;
        }
        return true;
    }
}
