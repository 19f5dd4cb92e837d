/*
 * Stand-in for AMap's search SDK (com.amap.api:search), whose POI search asks AMap's servers, which
 * runs and tests may not reach. It searches the places of a small tab-separated file (poiFile: title,
 * AMap type code, latitude, longitude, address, province, city, district, phone) by keyword (in the
 * title or address), type code ("090000" takes every "09...."), city (part of the city name; ""
 * for all) and, with a bound, distance from its centre (nearest first), and answers one page
 * (pageNum from 0) on the main thread after the call.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    /** The places, read at each search. */
    public static String poiFile = "stubs/pois.tsv";

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String keyword;
        final String type;
        final String city;
        int pageSize = 20;
        int pageNum;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.type = type == null ? "" : type;
            this.city = city == null ? "" : city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        final LatLonPoint center;
        final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (query.keyword.isEmpty() && query.type.isEmpty()) {
                listener.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
                return;
            }
            try {
                listener.onPoiSearched(search(), AMapException.CODE_AMAP_SUCCESS);
            } catch (IOException e) {
                listener.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
            }
        });
    }

    private PoiResult search() throws IOException {
        List<PoiItem> found = new ArrayList<>();
        String type = query.type.replaceFirst("(00)+$", "");
        for (String line : Files.readAllLines(Paths.get(poiFile), StandardCharsets.UTF_8)) {
            PoiItem poi = new PoiItem(line.split("\t", -1));
            if ((poi.getTitle().contains(query.keyword) || poi.getSnippet().contains(query.keyword))
                    && poi.getTypeCode().startsWith(type) && poi.getCityName().contains(query.city)
                    && (bound == null || metres(bound.center, poi.getLatLonPoint()) <= bound.radius)) {
                found.add(poi);
            }
        }
        if (bound != null) {
            found.sort(Comparator.comparingDouble(poi -> metres(bound.center, poi.getLatLonPoint())));
        }
        int from = Math.min(found.size(), query.pageNum * query.pageSize);
        ArrayList<PoiItem> page = new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.pageSize)));
        return new PoiResult(query, page);
    }

    private static double metres(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        return 2 * 6378137.0 * Math.asin(Math.sqrt(Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2)));
    }
}
