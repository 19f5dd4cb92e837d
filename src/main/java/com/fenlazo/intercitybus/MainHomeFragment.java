/*
 * Drives the app's home screen. It wires tile buttons to other screens; most of them need a
 * non-empty user code and send the user to a login screen otherwise. It also shows nearby stations
 * in an expandable list. On creation for a logged-in user with location permission, a one-shot
 * AMap location fix arrives in onLocationChanged, which stores the coordinates and requests nearby
 * stations. Expanding a station group then requests its bus lines with those stored coordinates.
 * Network calls go through the shared Volley queue on SystemGlobalVar, and every response and
 * error handler dismisses the global progress indicator.
 */
package com.fenlazo.intercitybus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.model.LatLng;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fenlazo.buscommon.VersionChecker;
import com.fenlazo.buscommon.agedman.AgedmanInfoActivity;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardRechargeActivity;
import com.fenlazo.intercitybus.appwidget.NestedExpandaleListView;
import com.fenlazo.intercitybus.bus.adapter.NearbyStationAdapter;
import com.fenlazo.intercitybus.buscode.BusCodeActivity;
import com.fenlazo.intercitybus.oanotify.OaNotifyActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ruffian.library.RTextView;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import config.ApiConfig;

public class MainHomeFragment extends Fragment implements OnClickListener, AMapLocationListener {
    @BindView(R.id.scrollview)
    ScrollView scrollview;
    /**
     * Last scroll offsets of scrollview. They are saved when the fragment is hidden or made
     * invisible and reapplied when it is shown again; both start at 0.
     */
    int scrollX;
    int scrollY;

    View rootView;
    @BindView(R.id.iv_gonggao)
    RTextView ivGonggao;
    @BindView(R.id.iv_shishigongjiao)
    RTextView ivShishigongjiao;
    @BindView(R.id.iv_agedman)
    RTextView iv_agedman;
    @BindView(R.id.iv_xinkabanli)
    RTextView iv_xinkabanli;
    @BindView(R.id.iv_machongzhi)
    RTextView ivMachongzhi;
    @BindView(R.id.iv_icchongzhi)
    RTextView iv_icchongzhi;
    Context context;
    TextView titleView;
    /**
     * Application object cast to SystemGlobalVar; it supplies the user code, the login state and
     * the progress dialog used throughout.
     */
    SystemGlobalVar globalVar;
    LinearLayout newsLayout;
    TextView newsLinkView;
    NearbyStationAdapter busStationAdapter;
    @BindView(R.id.lv_busStation)
    NestedExpandaleListView lv_busStation;
    private List<Map<String, String>> pendingParams = new ArrayList<>();
    /**
     * Coordinates of the latest successful location fix. They stay 0.0 until onLocationChanged
     * succeeds, and loadBusLinesByStation sends whatever is stored.
     */
    double latitude, longitude;
    LatLng latLng;
    private AMapLocationClient locationClient = null;

    private AMapLocationClientOption locationOption = null;

    /**
     * Nearby stations in adapter order. Group positions from lv_busStation index straight into
     * this list, so it must be the same list the current adapter was built from;
     * loadNearbyStations points it at a newly parsed list.
     */
    ArrayList<Station> stations = new ArrayList<>();
    /**
     * Request code for the login screen; onActivityResult reacts only when it comes back with
     * result code 100.
     */
    private static int REQUEST_CODE_LOGIN = 1;


    /**
     * EasyPermissions.hasPermissions is true only when both fine and coarse location are granted.
     */
    private boolean checkLocationPermission() {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION};
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * Looks up the user's cards by user code and routes on the reply. With at least one card, the
     * first card's number is appended to the deposit page address and opened in the bridge web
     * view; with none, the bus code screen opens. A reply with success false shows its msg, and a
     * network failure shows a fixed error toast. The loading indicator shown here is dismissed in
     * both callbacks.
     */
    private void requestRechargeCards() {
        globalVar.showLoading(context);
        Map<String, String> params = new HashMap<String, String>();
        try {
            // Any exception from getUserCode is caught, so the request still goes out, just
            // without the code parameter.
            params.put("code", globalVar.getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl + "app/card/getCards.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                JSONArray cards = response.getJSONArray("obj");
                                if (cards.length() > 0) {
                                    String cardNum = cards.getJSONObject(0).getString("cardNum");
                                    Intent intent = new Intent(context, BusCodeBridgeWebViewActivity.class);
                                    intent.putExtra("title", "乘车码充值");
                                    intent.putExtra("url", "https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=" + cardNum);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.setClass(context, BusCodeActivity.class);
                                    startActivity(intent);
                                }

                            } else {
                                if (!response.getBoolean("success")) {
                                    ToastUtil.show(context, response.getString("msg"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(context, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * 启动定位
     */
    private void startLocation() {
        //初始化定位
        locationClient = new AMapLocationClient(getContext());
        //设置定位回调监听
        locationClient.setLocationListener(this);
        //初始化定位参数
        locationOption = new AMapLocationClientOption();
        //设置定位精度
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否单次定位
        locationOption.setOnceLocation(true);
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //启动定位
        locationClient.startLocation();

    }

    /**
     * Must run after ButterKnife.bind, because the RTextView tiles and lv_busStation are injected
     * fields and are still null before binding.
     */
    private void initViews() {

        titleView = (TextView) rootView.findViewById(R.id.title);
        newsLinkView = (TextView) rootView.findViewById(R.id.tv_tzgg);
        newsLinkView.setOnClickListener(this);
        newsLayout = rootView.findViewById(R.id.ll_news_shouye);
        newsLayout.setOnClickListener(this);
        ivGonggao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, NoticeActivity.class);
                startActivity(intent);
            }
        });

        ivShishigongjiao.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The real-time bus screen opens only when both location permissions are held.
                // Otherwise both are requested with request code 3000 and this click opens
                // nothing. context is the hosting activity, which the cast relies on.
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION
                        , Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // 一次请求多个权限
                    EasyPermissions.requestPermissions((Activity) context
                            , "为了正常使用附近线路和附近站点功能，请授予定位权限~"
                            , 3000
                            , Manifest.permission.ACCESS_FINE_LOCATION
                            , Manifest.permission.ACCESS_COARSE_LOCATION);
                } else {
                    Intent intent = new Intent(context, OnTimeActivity.class);
                    startActivity(intent);
                }


            }
        });

        iv_agedman.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty user code means not logged in, so the login screen opens with act_from
                // set to MainHome and reports back through onActivityResult. The same check guards
                // the IC card recharge, code recharge and new card tiles.
                if (TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    Intent intent = new Intent(context, AgedmanInfoActivity.class);
                    intent.putExtra("type", "laonianka");
                    startActivity(intent);

                }

            }
        });

        iv_icchongzhi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    Intent intent = new Intent(context, ICCardRechargeActivity.class);
                    startActivity(intent);
                }
            }
        });

        ivMachongzhi.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    // Logged in: the card lookup decides which screen opens.
                    requestRechargeCards();
                }


            }
        });

        iv_xinkabanli.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    Intent intent = new Intent(context, ICCardApplyActivity.class);
                    startActivity(intent);
                }

            }
        });



        lv_busStation.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Every expansion requests that station's lines again; the reply fills the group's
                // children.
                loadBusLinesByStation(stations.get(groupPosition), groupPosition);
            }
        });
        lv_busStation.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView expandableListView, View view
                    , int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(context, BusLineDetailActivity.class);
                Bundle bundle = new Bundle();
                // Passes the chosen BusLine as a Serializable extra under busLine. Returning false
                // leaves the click to the list's default handling.
                bundle.putSerializable("busLine", stations.get(groupPosition).getBusLines().get(childPosition));
                intent.putExtras(bundle);
                startActivity(intent);
                return false;
            }
        });
        newsLinkView.requestFocus();
    }


    /**
     * Fetches the bus lines serving one station, sending the station id, the stored coordinates
     * and the station's local line ids. Each line's distance becomes a display string. The
     * station's lines are replaced only when the reply is non-empty, so an empty reply keeps lines
     * shown before. position must be the station's index in stations.
     */
    private void loadBusLinesByStation(Station station, int position) {
        Map<String, String> params = new HashMap<>();
        params.put("stationId", "" + station.getId());
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        params.put("ids", station.getLocalLineIds());
        JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl + "app/busLine/query_busLinesByStation.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray objs = response.getJSONArray("obj");
                            Gson gson = new Gson();
                            ArrayList<BusLine> listData = gson.fromJson(objs.toString(), new TypeToken<List<BusLine>>() {
                            }.getType());
                            for (int i = 0; i < listData.size(); i++) {
                                double distance = listData.get(i).getDistance();
                                String distanceStr;
                                // Distances over 1000 metres show as kilometres rounded half up to
                                // one decimal: 1250 becomes 1.25, then 1.3公里. 1000 or less shows
                                // whole metres, so 1000 gives 1000米 and 999.6 rounds to 1000米.
                                if (distance > 1000) {
                                    double distanceConverted = distance / 1000;
                                    distanceConverted = new BigDecimal(distanceConverted).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    distanceStr = distanceConverted + "公里";
                                } else {
                                    distanceStr = Math.round(distance) + "米";
                                }
                                listData.get(i).setDistanceStr(distanceStr);
                            }
                            if (listData.size() > 0) {
                                stations.get(position).setBusLines(listData);
                                busStationAdapter.notifyDataSetChanged();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Stores today's date under checkUpdateDate in the config preferences when the call is not a
     * system one, when more than five whole days have passed since the stored date, or on a random
     * one-in-five draw. The stored date falls back to a fixed default when absent.
     */
    public void checkUpdate(boolean sysytem) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SharedPreferences mySharePerferences = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
        String checkUpdateDateStr = mySharePerferences.getString("checkUpdateDate", "2021-06-01");

        Date checkUpdateDate = null;
        try {
            checkUpdateDate = simpleDateFormat.parse(checkUpdateDateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Random random = new Random();
        int num = random.nextInt(5);

        // A false sysytem short-circuits, so the date is not even compared. The day count uses
        // long division: 5 days and 23 hours gives 5, which is not over 5, so six full days are
        // needed. nextInt(5) yields 0 to 4, so num == 1 holds on about one call in five.
        if (!sysytem || TextUtils.isEmpty(checkUpdateDateStr)
                || (new Date().getTime() - checkUpdateDate.getTime()) / (1000 * 60 * 60 * 24) > 5  //超过五天没有检查更新
                || num == 1
        ) {

            String date = simpleDateFormat.format(new Date());

            SharedPreferences.Editor editor = mySharePerferences.edit();
            editor.putString("checkUpdateDate", date);
            // commit writes synchronously, so the new date is stored before the version check
            // below starts.
            editor.commit();
        }
        // This runs on every call, whatever the date test above decided. sysytem is passed through
        // to check.
        VersionChecker versionChecker = new VersionChecker(getActivity());
        versionChecker.check(sysytem);
        versionChecker.start();

    }

    /**
     * Queries the first page of up to 10 stations around the given coordinates, with an empty name
     * and type 1. On success the parsed list replaces stations, and each station gets a distance
     * string by the same rule as the bus lines. A new NearbyStationAdapter is set only when at
     * least one station came back.
     */
    public void loadNearbyStations(double latitude, double longitude) {
        Map<String, String> params = new HashMap<>();
        params.put("stationName", "");
        params.put("lat", String.valueOf(latitude));
        params.put("lon", String.valueOf(longitude));
        params.put("rows", "10");
        params.put("page", "1");
        params.put("type", "1");
        JsonGetRequest request = new JsonGetRequest(ApiConfig.baseUrl + "app/busLineStation/query_busLineStations.do" + JsonGetRequest.buildQuery(params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray objs = response.getJSONArray("obj");
                            // Empties the old list before the field is pointed at the freshly
                            // parsed one.
                            stations.clear();
                            Gson gson = new Gson();
                            stations = gson.fromJson(objs.toString(), new TypeToken<List<Station>>() {
                            }.getType());
                            for (int i = 0; i < stations.size(); i++) {
                                double distance = stations.get(i).getDistance();
                                String distanceStr;
                                if (distance > 1000) {
                                    //四舍五入保留一位小数
                                    double distanceConverted = distance / 1000;
                                    distanceConverted = new BigDecimal(distanceConverted).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                    distanceStr = distanceConverted + "公里";
                                } else {
                                    distanceStr = Math.round(distance) + "米";
                                }
                                stations.get(i).setDistanceStr(distanceStr);
                            }
                            if (stations.size() > 0) {
                                // A new adapter is needed because stations now refers to a
                                // different list object than the previous adapter held.
                                busStationAdapter = new NearbyStationAdapter(context, stations);
                                lv_busStation.setAdapter(busStationAdapter);
                                busStationAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        globalVar.dismissProgress();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                ToastUtil.show(context, "网络异常", Toast.LENGTH_SHORT);
                globalVar.dismissProgress();
            }
        });
        SystemGlobalVar.requestQueue.add(request);
    }

    /**
     * Result code 100 from the login screen counts as a successful login, and the application
     * object is fetched again into globalVar.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //login result
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == 100) {
            globalVar = (SystemGlobalVar) getActivity().getApplication();
        }
    }


    @Override
    public void onClick(View v) {
        // Only the notice link has a case here; newsLayout also routes here, falls to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.tv_tzgg:
                startActivity(new Intent(context, OaNotifyActivity.class));
                break;
            default:
                break;

        }
    }

    /**
     * Fills context and globalVar and binds views before initViews, because the listeners use the
     * bound fields. On API 21 and above the status bar is made transparent and content is laid out
     * beneath it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
//        不支持沉浸式的不会用这个属性
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getActivity().getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            getActivity().getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // Inflated without a parent, so the container's layout params are not applied to the root
        // view.
        rootView = inflater.inflate(R.layout.activity_main_home, null);
        context = getActivity();
        globalVar = (SystemGlobalVar) getActivity().getApplication();
        ButterKnife.bind(this, rootView);
        initViews();
        context.getSharedPreferences("config_user", Activity.MODE_PRIVATE);
        // The location fix and the automatic update check run for the logged-in user.
        if (globalVar.isLoggedIn()) {
            // Without both location permissions no fix is requested, so the nearby list stays
            // empty.
            if (checkLocationPermission()) {
                startLocation();
            }
            //检查更新
            checkUpdate(true);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Handles show and hide done by a fragment transaction. Hiding saves the scroll offsets;
     * showing restores them in a posted runnable, so the scroll runs after the view has been laid
     * out.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // scrollview is null before binding, so calls that arrive before onCreateView are ignored.
        if (scrollview != null) {
            if (hidden) {
                scrollX = scrollview.getScrollX();
                scrollY = scrollview.getScrollY();
            } else {
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.scrollTo(scrollX, scrollY);
                    }
                });
            }
        }

    }

    /**
     * Receives the one-shot fix started by startLocation. Error code 0 means success: the
     * coordinates are stored for later line queries and nearby stations are loaded. Any other code
     * is only logged, and the list is not filled.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == 0) {
                //可在其中解析amapLocation获取相应内容。
                double accuracy = amapLocation.getAccuracy();//精度
                int type = amapLocation.getLocationType();
                latitude = amapLocation.getLatitude();
                longitude = amapLocation.getLongitude();

                latLng = new LatLng(latitude, longitude);
                Log.i("currentLocation", "currentLat : " + latitude + " currentLon : " + longitude);
                loadNearbyStations(latitude, longitude);

            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        newsLinkView.requestFocus();
    }

    /**
     * Same save-and-restore as onHiddenChanged, for hosts that report visibility through this hint
     * instead of hiding the fragment.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (scrollview != null) {
            if (isVisibleToUser) {
                scrollview.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollview.scrollTo(scrollX, scrollY);
                    }
                });
            } else {
                scrollX = scrollview.getScrollX();
                scrollY = scrollview.getScrollY();
            }
        }
    }
}
