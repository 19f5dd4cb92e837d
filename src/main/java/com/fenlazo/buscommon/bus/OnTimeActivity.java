/*
 * Shares the fix coordinates and the stations list between two chained requests: a successful
 * one-shot fix fills latitude and longitude, loadNearbyStations replaces stations with the parsed
 * page and hands that same list to the adapter, and each first expansion sends the coordinates
 * again to fetch the lines of that station. The lines are stored on the Station object itself, so
 * group and child positions from the list index straight into stations and its lines. Each request
 * shows the application's loading indicator, and its response handler or the shared errorListener
 * hides it again.
 */
package com.fenlazo.buscommon.bus;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.intercitybus.bus.adapter.NearbyStationAdapter;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.ApiConfig;

/**
 * 实时公交: nearby stations and lines. Started (no extras) once the location permission is held.
 * One location fix, the stations near it, the lines through a station when it is expanded, and a
 * line opens its detail screen.
 */
public class OnTimeActivity extends AppCompatActivity implements AMapLocationListener {
    /**
     * The application object, cast once; it shows and hides the loading indicator around each
     * request.
     */
    SystemGlobalVar globalVar;
    ExpandableListView stationListView;
    TextView msgView;
    NearbyStationAdapter stationAdapter;
    /**
     * Replaced wholesale when the nearby stations arrive; the adapter holds the same list, so
     * lines set on its elements appear after a refresh.
     */
    ArrayList<Station> stations = new ArrayList<>();
    /** 0.0 until the location fix arrives. */
    double latitude, longitude;
    /**
     * Created in startLocation from onCreate and released in onDestroy.
     */
    private AMapLocationClient locationClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_time);
        // Requires the application class to be SystemGlobalVar, or the cast throws.
        globalVar = (SystemGlobalVar) getApplication();
        ((TextView) findViewById(R.id.layout_title)).setText("实时公交");
        findViewById(R.id.fanhui).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        msgView = findViewById(R.id.msg);
        stationListView = findViewById(R.id.lv_busStation);
        stationListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The fix is taken once, so a station's lines are asked for on its first expansion only.
                if (stations.get(groupPosition).getBusLines() == null) {
                    // If this request fails the lines stay null, so expanding the station again
                    // retries it.
                    loadBusLines(stations.get(groupPosition), groupPosition);
                }
            }
        });
        stationListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(OnTimeActivity.this, BusLineDetailActivity.class);
                Bundle bundle = new Bundle();
                // The detail screen reads the chosen BusLine from the extras under the key
                // "busLine".
                bundle.putSerializable("busLine", stations.get(groupPosition).getBusLines().get(childPosition));
                intent.putExtras(bundle);
                startActivity(intent);
                return false;
            }
        });
        // Started last, after both list listeners are set, so the results always find the
        // listeners in place.
        startLocation();
    }

    /** One fix, reported to onLocationChanged. */
    private void startLocation() {
        locationClient = new AMapLocationClient(this);
        locationClient.setLocationListener(this);
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // One-shot mode gives a single callback; the stations are not reloaded if the user moves.
        locationOption.setOnceLocation(true);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // An error code of 0 means the fix succeeded; any other code leaves the coordinates at 0.0
        // and ends the flow with a message, with no retry.
        if (amapLocation.getErrorCode() == 0) {
            latitude = amapLocation.getLatitude();
            longitude = amapLocation.getLongitude();
            loadNearbyStations();
        } else {
            Log.e("AmapError", "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
            showMessage("定位失败：" + amapLocation.getErrorInfo());
        }
    }

    /** Above 1000 m in kilometres rounded half-up to one decimal ("1.3公里"), else whole metres ("850米"). */
    static String distanceText(double distance) {
        // Strictly above 1000: exactly 1000 gives "1000米", and 849.5 rounds to "850米".
        if (distance > 1000) {
            // The rounded BigDecimal is turned back into a double, so 2000.4 m gives 2.0004, then
            // 2.0, and the text "2.0公里".
            return new BigDecimal(distance / 1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue() + "公里";
        }
        return Math.round(distance) + "米";
    }

    /** The first page of 10 stations near the fix, nearest first. */
    private void loadNearbyStations() {
        Map<String, String> params = new HashMap<>();
        params.put("stationName", "");
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        params.put("rows", "10");
        params.put("page", "1");
        params.put("type", "1");
        // Shown before the request is queued; both outcomes of the request hide it.
        globalVar.showLoading(this);
        SystemGlobalVar.requestQueue.add(new JsonGetRequest(ApiConfig.baseUrl + "app/busLineStation/query_busLineStations.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray objs = response.getJSONArray("obj");
                            // Any earlier list, and the lines loaded into it, is dropped here.
                            stations = new Gson().fromJson(objs.toString(), new TypeToken<List<Station>>() {
                            }.getType());
                            for (Station station : stations) {
                                station.setDistanceStr(distanceText(station.getDistance()));
                            }
                            // With an empty result no adapter is set and stationAdapter stays
                            // null; only the message appears.
                            if (stations.size() > 0) {
                                stationAdapter = new NearbyStationAdapter(OnTimeActivity.this, stations);
                                stationListView.setAdapter(stationAdapter);
                            } else {
                                showMessage("附近暂无站点");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Placed after the try block so a missing or malformed "obj" still hides
                        // the indicator.
                        globalVar.dismissProgress();
                    }
                }, errorListener));
    }

    /** The lines through the station, with their distance from the fix, shown under it. */
    private void loadBusLines(Station station, final int position) {
        Map<String, String> params = new HashMap<>();
        params.put("stationId", "" + station.getId());
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        // The station's own line ids are sent along with its id and the fix.
        params.put("ids", station.getLocalLineIds());
        globalVar.showLoading(this);
        SystemGlobalVar.requestQueue.add(new JsonGetRequest(ApiConfig.baseUrl + "app/busLine/query_busLinesByStation.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray objs = response.getJSONArray("obj");
                            ArrayList<BusLine> busLines = new Gson().fromJson(objs.toString(), new TypeToken<List<BusLine>>() {
                            }.getType());
                            for (BusLine busLine : busLines) {
                                busLine.setDistanceStr(distanceText(busLine.getDistance()));
                            }
                            // Writes by the position captured at expansion into the current
                            // stations list.
                            stations.get(position).setBusLines(busLines);
                            // Redraws the list so the expanded group shows its new children.
                            stationAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                }, errorListener));
    }

    /**
     * Shared by both requests: it only shows a toast and hides the indicator, changing no data.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            ToastUtil.show(OnTimeActivity.this, "网络异常");
            globalVar.dismissProgress();
        }
    };

    private void showMessage(String message) {
        msgView.setText(message);
        // The message view becomes visible only here, for a location failure or an empty station
        // list.
        msgView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // The location client is released before the activity itself is torn down.
        locationClient.onDestroy();
        super.onDestroy();
    }
}
