/*
 * Shows one bus line's stations as a list and marks the live buses at them. The line arrives in
 * the intent extras under "busLine", and loadStations fills the stations list from the server and
 * binds a StationAdapter that reads that field directly. Unless ApiConfig.appType is "5", a
 * WebSocket client is opened and startBusPolling sends a query every 3 seconds. Each reply is
 * parsed into BusCar objects, and updateArriveState places every car at its nearest station and
 * sets its arrive state. The cars are then copied into the stations' busCars lists before the
 * adapter is refreshed. The change-direction button reloads the line through loadLineInfo, and
 * polling reads the new lineId and busLine on its next tick.
 */
package com.fenlazo.buscommon.bus.buslinedetail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.maps2d.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.javabean.BusCar;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenlazo.buscommon.databinding.StationItemBinding;
import com.fenlazo.buscommon.databinding.ActivityBusLineDetailBinding;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.LogUtil;
import com.fenlazo.utils.ToastUtil;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import config.ApiConfig;

public class BusLineDetailActivity extends AppCompatActivity {
    BusLineDetailActivity activity;

    SystemGlobalVar app = null;

    //本页面功能性控件
    SwipeRefreshLayout swipeRefreshLayout;//刷新控件
    StationAdapter stationAdapter;//站点列表

    //接收上页传值
    BusLine busLine;
    String tickPrice;
    int lineId;//接收路线ID

    ArrayList<Station> stations = new ArrayList<>();//站点列表
    int stationIndex = -1;//车辆所在站点

    private Handler pollHandler = new Handler();//实时查车定时

    private ActivityBusLineDetailBinding binding;
    private TextView titleView;
    private ImageView backButton;

    private Runnable pollRunnable;
    private boolean resumed = true;

    WebSocketClient webSocketClient;
    /**
     * Built once when the activity is created, so every reconnect made through connectWebSocket
     * reuses the same address.
     */
    URI serverUri = URI.create(ApiConfig.webSocketUrl);

    /**
     * Created with the no-argument constructor during field initialisation, so it posts to the
     * looper of the thread that builds the activity. It is used only to delay the adapter refresh
     * after a socket reply.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void
        handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private Handler refreshHandler = new Handler();
    private Runnable delayedRunnable;

    /**
     * Each call builds a new client and replaces the field but does not connect it. Callers must
     * call connectBlocking afterwards, off the main thread, because that call waits for the
     * handshake.
     */
    public void connectWebSocket() {
        webSocketClient = new WebSocketClient(serverUri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
                LogUtil.i("websocket " + e);
            }

            @Override
            public void onMessage(String message) {
                Log.e("JWebSClientService", message);
                // Replies come on the socket's thread: the views and the station lists are the main thread's.
                runOnUiThread(() -> {
                try {
                    JSONObject jsonObject = new JSONObject(message);
                    Gson gson = new Gson();
                    // Reads the "obj" array of the reply. If the key is missing, the JSONException
                    // is caught below and the whole reply is dropped, so the previous markers stay
                    // on screen.
                    ArrayList<BusCar> busCars = gson.fromJson(jsonObject.getJSONArray("obj").toString(), new TypeToken<List<BusCar>>() {
                    }.getType());
                    // The next departure time is taken from the first car in the reply only.
                    if (busCars.size() > 0) {
                        //显示下班发车时间
                        binding.nextDepartureText.setText("下班发车时间：" + busCars.get(0).getNextSendTime() + "");
                    } else {
                        binding.nextDepartureText.setText("下班发车时间：短时间内暂无运营车辆");
                    }
                    //更新所有在线车辆
                    for (int i = 0; i < busCars.size(); i++) {
                        updateArriveState(busCars.get(i));
                    }
                    // Every station's car list is rebuilt from scratch, so cars that moved or
                    // dropped out of the reply disappear. Cars are matched by
                    // Station.getStationIndex, not by list position, and cars whose show flag was
                    // cleared in updateArriveState are left off.
                    for (int i = 0; i < stations.size(); i++) {
                        Station station = stations.get(i);
                        station.getBusCars().clear();
                        for (int k = 0; k < busCars.size(); k++) {
                            if (busCars.get(k).isShow() && station.getStationIndex() == busCars.get(k).getStationIndex()) {
                                station.getBusCars().add(busCars.get(k));
                            }
                        }
                    }
                    // The redraw is queued 500 ms later on messageHandler rather than done at
                    // once. The null check covers replies that arrive before any station list has
                    // produced an adapter.
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (stationAdapter != null) {
                                stationAdapter.notifyDataSetChanged();
                            }
                        }
                    }, 500);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                });
            }
        };
    }

    //计算两个gps点的直线距离
    public long calcDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = (lat1 * Math.PI / 180.0);
        double radLat2 = (lat2 * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng1 * Math.PI / 180.0) - (lng2 * Math.PI / 180.0);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * 6378137.0;// 取WGS84标准参考椭球中的地球长半径(单位:m)
        s = Math.round(s);
        return (long) s;
    }

    //计算车到线和线到两点的投影距离
    public long getProjectedDistance(LatLng a, LatLng b, BusCar busCar) {

        LatLng c = new LatLng(busCar.getLatitude(), busCar.getLongitude());

        double r = ((c.latitude - a.latitude) * (a.latitude - b.latitude) + (c.longitude - a.longitude) * (a.longitude - b.longitude)) /
                ((a.latitude - b.latitude) * (a.latitude - b.latitude) + (a.longitude - b.longitude) * (a.longitude - b.longitude));

        LatLng d = new LatLng(a.latitude + (a.latitude - b.latitude) * r, a.longitude + r * (a.longitude - b.longitude));
        double rl = Math.abs((a.latitude - b.latitude) * (a.latitude - b.latitude) + (a.longitude - b.longitude) * (a.longitude - b.longitude));
        double sl = Math.abs((a.latitude - d.latitude) * (a.latitude - d.latitude) + (a.longitude - d.longitude) * (a.longitude - d.longitude));
        double el = Math.abs((b.latitude - d.latitude) * (b.latitude - d.latitude) + (b.longitude - d.longitude) * (b.longitude - d.longitude));

        // The foot of the projection falls outside the segment, so the sentinel 999999 is returned
        // instead of a distance. When a and b coincide, r is NaN and these comparisons are false.
        // Math.round(NaN) is 0, so the else branch returns 0 and hides the car.
        if (sl > rl || el > rl) {
            return 999999;
        } else {
            long distance = calcDistance(d.latitude, d.longitude, c.latitude, c.longitude);
            // A car whose sideways distance from the segment is at least as long as the segment
            // itself is hidden from the station list.
            if (distance >= calcDistance(a.latitude, a.longitude, b.latitude, b.longitude)) {
                busCar.setShow(false);
            }
            return distance;
        }
    }

    //计算单个在线车辆与站点的关系
    public void updateArriveState(BusCar busCar) {
        // A reply may come before the station list has loaded: no station to place the car at.
        if (stations.isEmpty()) {
            return;
        }
        Station currentStation = stations.get(0);
        Station preStation = null;
        // The flag is reset on every reply, because getProjectedDistance below may clear it.
        busCar.setShow(true);
        if (busCar.getArriveState() == 3) {
            //当车辆还未发车时，车辆所在站点为初始站点
            busCar.setStationIndex(currentStation.getStationIndex());
        } else {
            //查找车辆距离其他站点的最近站点
            long disJL = calcDistance(currentStation.getTengxunLatitude(), currentStation.getTengxunLongitude(), busCar.getLatitude(), busCar.getLongitude());
            // If station 0 stays nearest, preStation stays null and station 1 (if any) is the next
            // one.
            Station nextStation = stations.size() > 1 ? stations.get(1) : null;
            for (int k = 1; k < stations.size(); k++) {
                Station currentStation2 = stations.get(k);
                long disJL2 = calcDistance(currentStation2.getTengxunLatitude(), currentStation2.getTengxunLongitude(), busCar.getLatitude(), busCar.getLongitude());
                // The comparison is strict, so when two stations are equally near, the earlier one
                // in the list is kept.
                if (disJL > disJL2) {
                    disJL = disJL2;
                    currentStation = currentStation2;

                    preStation = stations.get(k - 1);
                    if (k + 1 < stations.size()) {
                        nextStation = stations.get(k + 1);
                    } else {
                        nextStation = null;
                    }
                }
            }

            busCar.setStationIndex(currentStation.getStationIndex());

            // A missing neighbour keeps the sentinel, so it loses the comparison below. If both
            // neighbours are missing (a single-station line), the two values are equal and the
            // first branch is taken.
            long disJLSecond1 = 999999;
            if (preStation != null) {
                disJLSecond1 = getProjectedDistance(new LatLng(preStation.getTengxunLatitude(), preStation.getTengxunLongitude()), new LatLng(currentStation.getTengxunLatitude(), currentStation.getTengxunLongitude()), busCar);
            }
            long disJLSecond2 = 999999;
            if (nextStation != null) {
                disJLSecond2 = getProjectedDistance(new LatLng(currentStation.getTengxunLatitude(), currentStation.getTengxunLongitude()), new LatLng(nextStation.getTengxunLatitude(), nextStation.getTengxunLongitude()), busCar);
            }

            //判断车是处于已到状态还是即将到达或者已经离开状态
            if (disJLSecond1 <= disJLSecond2) {
                if (disJL < 100) {//已到
                    busCar.setArriveState(1);
                } else {
                    busCar.setArriveState(0);
                }
                // A car nearest the last station and on its incoming side is not shown.
                if (nextStation == null) {
                    busCar.setShow(false);
                }
            } else {
                if (disJL < 100) {//已到
                    busCar.setArriveState(1);
                } else {
                    busCar.setArriveState(2);
                }
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.white));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        binding = ActivityBusLineDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        activity = this;
        // Assumes the caller put a BusLine under "busLine"; without extras this line throws.
        busLine = (BusLine) getIntent().getExtras().get("busLine");
        lineId = busLine.getId();
        tickPrice = busLine.getTickPrice();
        binding.directionText.setText("方向：" + busLine.getStopStationName());
        binding.ticketPriceText.setText("票价:" + tickPrice + "元");
        binding.operationTimeText.setText(busLine.getOperationTime());

        initViews();
        setupClickListeners();
        loadStations();
        // App type "5" hides the realtime views and never opens the socket or starts polling.
        if (ApiConfig.appType.equals("5")) {
            binding.realtimeView.setVisibility(View.GONE);
            binding.nextDepartureText.setVisibility(View.GONE);
        } else {
            connectWebSocket();
            // connectBlocking waits for the handshake, so it runs on its own thread. Polling can
            // start at once because each tick checks isOpen.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        webSocketClient.connectBlocking();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            startBusPolling();
        }
        if (ApiConfig.appType.equals("2")) {
            binding.operationTimeText.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the line again by its current id and replaces busLine and lineId with the server's
     * reply, then reloads the stations for the new id. The socket polling reads these fields on
     * its next tick.
     */
    private void loadLineInfo() {
        // The swipe gesture is disabled in initViews, so the layout serves only as a loading
        // spinner here.
        swipeRefreshLayout.setRefreshing(true);


        Map<String, String> map = new HashMap<String, String>();
        map.put("lineId", busLine.getId() + "");
        final JsonGetRequest jsonGetRequest =
                new JsonGetRequest(ApiConfig.baseUrl + "app/busLine/change_line.do" + JsonGetRequest.buildQuery(map), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            JSONObject lineJson = jsonObject.getJSONObject("obj");
                            Gson gson = new Gson();
                            busLine = gson.fromJson(lineJson.toString(), BusLine.class);
                            lineId = busLine.getId();
                            binding.directionText.setText("方向：" + busLine.getStopStationName());
                            binding.ticketPriceText.setText("票价：" + busLine.getTickPrice() + "元");
                            binding.operationTimeText.setText(busLine.getOperationTime());

                            // The station list is refreshed only after the new line has been
                            // parsed, so the request uses the new id.
                            loadStations();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (swipeRefreshLayout.isRefreshing()) { //关闭下拉刷新
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                        app.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    /**
     * The field is cleared even when close throws, so the next poll tick sees no open client and
     * starts a reconnect.
     */
    private void closeWebSocket() {
        try {
            if (webSocketClient != null) {
                webSocketClient.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            webSocketClient = null;
        }
    }

    /**
     * The runnable reschedules itself on pollHandler until onDestroy removes it. Each tick sends a
     * query with key "6" and the current line identifiers over the socket, or, if the client is
     * absent or not open, builds and connects a new one on a background thread.
     */
    private void startBusPolling() {
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                LogUtil.i("查询车辆实时位置");
                // The next tick is posted before the work, so the cycle keeps running even if
                // building the JSON fails.
                pollHandler.postDelayed(this, 3000);

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("key", "6");
                    jsonObject.put("lineId", lineId + "");
                    // These values are read from busLine on every tick, so a direction change in
                    // loadLineInfo is picked up without restarting the poll.
                    jsonObject.put("localLineId", busLine.getLocalLineId());
                    jsonObject.put("localDirection", busLine.getLocalDirection());
                    //判断连接状态
                    if (webSocketClient != null && webSocketClient.isOpen()) {
                        LogUtil.i(jsonObject.toString());
                        webSocketClient.send(jsonObject.toString());
                    } else {
                        LogUtil.i("websocket 连接断开");
                        // A tick that finds the socket closed sends nothing; the query goes out on
                        // a later tick once the new client is open.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connectWebSocket();
                                try {
                                    webSocketClient.connectBlocking();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    LogUtil.i("websocket 重连失败" + e.toString());
                                }
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // The first tick runs one second after start, then every 3 seconds.
        pollHandler.postDelayed(pollRunnable, 1000);
    }

    /**
     * Replaces the stations field with the server's list for busLine's id. Network errors show a
     * toast and dismiss the application's progress dialog, and the old list is kept.
     */
    private void loadStations() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("lineId", busLine.getId() + "");
        final JsonGetRequest jsonGetRequest =
                new JsonGetRequest(ApiConfig.baseUrl + "app/busLineStation/busLineStation_list.do" + JsonGetRequest.buildQuery(map), new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("obj");
                            stations.clear();
                            Gson gson = new Gson();
                            // The field is replaced with a new list object. StationAdapter and
                            // onMessage read the field each time rather than holding their own
                            // copy, so they see the new list.
                            stations = gson.fromJson(jsonArray.toString(), new TypeToken<List<Station>>() {
                            }.getType());
                            // An adapter is created and bound only for a non-empty list; an empty
                            // reply leaves the list view as it was.
                            if (stations.size() > 0) {
                                stationAdapter = new StationAdapter();
                                binding.stationListView.setAdapter(stationAdapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (swipeRefreshLayout.isRefreshing()) { //关闭下拉刷新
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                        app.dismissProgress();
                    }
                });
        SystemGlobalVar.requestQueue.add(jsonGetRequest);
    }

    @Override
    public void onDestroy() {
        // The socket is closed before the callbacks are removed; both run on the main thread, so
        // no tick can run in between.
        closeWebSocket();
        pollHandler.removeCallbacks(pollRunnable);
        // Clears every pending runnable and message on pollHandler, including the tick that
        // pollRunnable has already reposted.
        pollHandler.removeCallbacksAndMessages(null);
        refreshHandler.removeCallbacks(delayedRunnable);
        super.onDestroy();

    }

    private void initViews() {
        app = (SystemGlobalVar) getApplication();
        titleView = findViewById(R.id.tv_title);
        titleView.setText("" + busLine.getLineName());
        backButton = findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The refresh gesture is turned off; loadLineInfo only switches the spinner on and off
        // from code.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setEnabled(false);
    }

    private void setupClickListeners() {
        binding.changeDirectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLineInfo();
            }
        });

        binding.timetableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, TimetableActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("busLine", busLine);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The notice button label is the first space-separated word of the line name followed by
        // "公告", so "12 路" gives "12公告".
        binding.noticeButton.setText(busLine.getLineName().split(" ")[0] + "公告");
        binding.noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NoticeActivity.class);
                intent.putExtra("localLineId", busLine.getLocalLineId());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }


    /**
     * Reads the activity's stations field on every call, so it always shows the current list and
     * the car markers last written in onMessage.
     */
    class StationAdapter extends BaseAdapter {

        @Override
        public Station getItem(int position) {
            return stations.get(position);
        }

        @Override
        public int getCount() {
            return stations.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            StationItemBinding stationItemBinding;
            // Standard holder pattern: the item binding is stored in the row view's tag and reused
            // when the list recycles the row.
            if (convertView == null) {
                stationItemBinding = StationItemBinding.inflate(LayoutInflater.from(activity));
                convertView = stationItemBinding.getRoot();
                convertView.setTag(stationItemBinding);
            } else {
                stationItemBinding = (StationItemBinding) convertView.getTag();
            }

            // The first row hides its upper connector and the last row hides its lower one. With a
            // single station, the first branch wins and the lower connector stays visible.
            if (position == 0) {
                stationItemBinding.topLine.setVisibility(View.INVISIBLE);
                stationItemBinding.bottomLine.setVisibility(View.VISIBLE);
            } else if (position == stations.size() - 1) {
                stationItemBinding.topLine.setVisibility(View.VISIBLE);
                stationItemBinding.bottomLine.setVisibility(View.INVISIBLE);
            } else {
                stationItemBinding.topLine.setVisibility(View.VISIBLE);
                stationItemBinding.bottomLine.setVisibility(View.VISIBLE);
            }

            stationItemBinding.stationNameText.setText(stations.get(position).getStationName());
            // Recycled rows may still show an earlier station's markers, so all three plates and
            // the icon are reset before the cars are applied.
            stationItemBinding.comingPlateText.setVisibility(View.GONE);
            stationItemBinding.arrivedPlateText.setVisibility(View.GONE);
            stationItemBinding.leavingPlateText.setVisibility(View.GONE);

            stationItemBinding.stationIcon.setImageResource(R.mipmap.icon_station_weidao);
            Station station = stations.get(position);

            // When several cars at one station share a state, the plate of the last one in the
            // list is the one displayed.
            for (int k = 0; k < station.getBusCars().size(); k++) {
                if (station.getBusCars().get(k).getArriveState() == 0) {
                    stationItemBinding.comingPlateText.setVisibility(View.VISIBLE);
                    stationItemBinding.comingPlateText.setText(station.getBusCars().get(k).getBusPlate());
                }
                if (station.getBusCars().get(k).getArriveState() == 1) {
                    stationItemBinding.arrivedPlateText.setVisibility(View.VISIBLE);
                    stationItemBinding.arrivedPlateText.setText(station.getBusCars().get(k).getBusPlate());
                    stationItemBinding.stationIcon.setImageResource(R.mipmap.icon_station_yidao);
                }
                if (station.getBusCars().get(k).getArriveState() == 2) {
                    stationItemBinding.leavingPlateText.setVisibility(View.VISIBLE);
                    stationItemBinding.leavingPlateText.setText(station.getBusCars().get(k).getBusPlate());
                }
            }

            return convertView;
        }
    }

}
