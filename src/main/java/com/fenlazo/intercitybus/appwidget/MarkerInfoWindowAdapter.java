/*
 * Builds each marker's info window as a vertical stack of text lines made on the fly: title,
 * snippet, an optional phone line and a fixed tap hint. The phone line appears only when the
 * marker carries a POISearchActivity.PoiTelInfo object with a non-empty phone.
 */
package com.fenlazo.intercitybus.appwidget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.model.Marker;
import com.fenlazo.intercitybus.life.POISearchActivity;

/**
 * The info window of a place's marker: its name, address and phone, and the hint that a tap on it
 * looks up the transfer plans there.
 */
public class MarkerInfoWindowAdapter implements AMap.InfoWindowAdapter {
    private final Context context;

    public MarkerInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        LinearLayout window = new LinearLayout(context);
        window.setOrientation(LinearLayout.VERTICAL);
        window.setBackgroundColor(Color.WHITE);
        // Padding values are in pixels, not dp, so the margins look smaller on denser screens.
        window.setPadding(24, 16, 24, 16);
        addLine(window, marker.getTitle(), Color.BLACK);
        addLine(window, marker.getSnippet(), Color.DKGRAY);
        if (marker.getObject() instanceof POISearchActivity.PoiTelInfo) {
            String tel = ((POISearchActivity.PoiTelInfo) marker.getObject()).getTel();
            if (!TextUtils.isEmpty(tel)) {
                addLine(window, "电话：" + tel, Color.DKGRAY);
            }
        }
        addLine(window, "点击查看换乘方案", Color.rgb(0x1E, 0x88, 0xE5));
        return window;
    }

    /**
     * Returns null because getInfoWindow already supplies the whole window, and the map consults
     * the contents view only when that window is null.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void addLine(LinearLayout window, String text, int color) {
        TextView line = new TextView(context);
        line.setText(text);
        line.setTextColor(color);
        window.addView(line);
    }
}
