/*
 * Builds the home screen of a bus app. On view creation it wires the buttons, requests the banner
 * list and the latest notice from the server through the shared Volley queue on SystemGlobalVar,
 * and runs a version check except on first run. Banner data collects in bannerList, which
 * BannerPagerAdapter reads directly; autoScrollTask turns the pager every 3000 ms on the
 * fragment's Handler, and touching a banner pauses it. Most service buttons first test the user
 * code and send the user to LoginActivity for a result when it is empty. Expanding a station group
 * fetches that station's lines, and the scroll offset is saved and restored as the fragment is
 * hidden or shown.
 */
package com.fenlazo.buscommon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardRechargeActivity;
import com.fenlazo.buscommon.oanotify.OaNotifyActivity;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sobot.widget.ui.webview.SobotWebViewActivity;

import com.bumptech.glide.Glide;

import com.fenlazo.utils.FastClickUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fenlazo.intercitybus.bus.adapter.NearbyStationAdapter;

import chat.ChatSettings;

import com.fenlazo.buscommon.databinding.MainHomeBinding;

import config.ApiConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import com.fenlazo.utils.JsonGetRequest;
import com.fenlazo.utils.ToastUtil;

/**
 * Acts as the click listener for the search field, banner container and notice text, and as the
 * EasyPermissions callback target for the location request made by the nearby button.
 */
public class MainHomeFragment extends Fragment implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    private MainHomeBinding binding;
    Activity activity;
    SystemGlobalVar globalVar;
    /**
     * Written when the fragment is hidden or stops being visible to the user, and scrolled back to
     * when it is shown again.
     */
    int savedScrollX, savedScrollY;
    /**
     * Created lazily by refreshBanners and set to null in onDestroyView, so each new view gets a
     * fresh adapter for its pager.
     */
    BannerPagerAdapter bannerAdapter;
    /**
     * Holds the notice parsed most recently in loadNews; the dialog's detail button reads it when
     * clicked, not when the dialog is built.
     */
    Map<String, String> currentNews;
    /**
     * Each entry maps "photoUrl" and "id" to strings, with an empty string when the server omits
     * the key; the adapter's page count is this list's size.
     */
    private List<Map<String, String>> bannerList = new ArrayList<>();
    /**
     * Runs autoScrollTask; every start and stop of the carousel goes through this one handler, so
     * removeCallbacks can cancel pending runs.
     */
    Handler handler = new Handler();
    /**
     * Set true by stopAutoScrollTimer and false by startAutoScroll; autoScrollTask reposts itself
     * only while this is false.
     */
    private boolean autoScrollPaused = false;
    private static final String DATE_FORMAT_STR = "yyyy-MM-dd";
    /**
     * Request code used for every LoginActivity launch here; onActivityResult ignores results
     * carrying any other code.
     */
    private static int loginRequestCode = 1;
    /**
     * Static, so all instances of this fragment share it; each task run reloads it from the
     * pager's current item before using it.
     */
    private static int currentPage = 0;
    /**
     * Sent as the "lat" query parameter with userLon in loadBusLines; the server's distances for
     * each line are returned from these coordinates.
     */
    double userLat;
    double userLon;
    /**
     * Notified after a station's bus lines are replaced, so the expandable list redraws the new
     * child rows.
     */
    NearbyStationAdapter stationAdapter;
    /**
     * Indexed by group position of stationListView; the expand and child click listeners both look
     * stations up here by that index.
     */
    ArrayList<Station> stations = new ArrayList<>();// 查询到的站点数据集


    // 轮播图自动翻页任务
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if(bannerList.size() > 0){
                currentPage = binding.bannerPager.getCurrentItem();
                // The last valid index is size - 1, so this branch only runs when there is a next
                // page to move to.
                if(currentPage < bannerList.size()-1){
                    binding.bannerPager.setCurrentItem(binding.bannerPager.getCurrentItem() + 1);
                }else{
                    binding.bannerPager.setCurrentItem(0);
                }
                currentPage++;
                // Checked after the page change so that a stop requested during a touch prevents
                // the next run from being scheduled.
                if(!autoScrollPaused){
                    handler.postDelayed(this, 3000);
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without attaching to the container; the root is returned at the end so the
        // fragment host attaches it.
        binding = MainHomeBinding.inflate(inflater, container, false);
        activity = getActivity();
        // The application object supplies the login state (user code), the progress indicator and
        // the first-run flag used below.
        globalVar = (SystemGlobalVar) getActivity().getApplication();
        
        // 设置监听器
        setupListeners();
        // 获取轮播数据
        loadBanners();
        // 检查新的消息
        loadNews();
        // 检查最新版本
        // The update check is skipped on the first run only.
        if(!globalVar.isFirstRun()){
            // Passing true asks the checker to show its prompt to the user.
            this.checkForUpdate(true);//检查更新
        }


        return binding.getRoot();
    }

    /**
     * Asks for one notice (page 1, one row, msgType 1) and, for each item returned, fills
     * currentNews and may show a dialog. The dialog appears only if the notice is less than 3 days
     * old and its id differs from the one saved under "noticeIdFlag", so each notice alerts at
     * most once per install.
     */
    private void loadNews() {

        // Only used to turn the notice's millisecond timestamp into the "createDate" string such
        // as 2-digit month and day after the year.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Map<String,String> params = new HashMap<>();
        params.put("msgType", "1");
        params.put("page", "1");
        params.put("rows", "1");
        params.put("type", ApiConfig.appType);

        // buildQuery appends the params as a query string to the endpoint; the response and error
        // listeners run later, after this method has returned.
        JsonGetRequest jsonObjectRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/news/news_list.do" + JsonGetRequest.buildQuery(params),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Calendar calendar = Calendar.getInstance();
                    try {
                        // A missing "obj" key or any missing field below throws JSONException,
                        // which is caught at the end, so a malformed item stops parsing and no
                        // dialog follows for it.
                        JSONArray objs = response.getJSONArray("obj");
                        for (int i = 0; i < objs.length(); i++) {
                            // A fresh map per item, but the field is overwritten on each pass, so
                            // with several items the detail button reflects the last one parsed.
                            currentNews = new HashMap<>();
                            String newsTitle = "";
                            String newsid = objs.getJSONObject(i).getString("id");
                            currentNews.put("id", objs.getJSONObject(i).getString("id"));
                            currentNews.put("type", objs.getJSONObject(i).getString("type"));
                            // Html.fromHtml strips markup from the title so the dialog message is
                            // plain text.
                            newsTitle = Html.fromHtml(objs.getJSONObject(i).getString("title")).toString();
                            currentNews.put("title", Html.fromHtml(objs.getJSONObject(i).getString("title")).toString());
                            // Server time in epoch milliseconds; it feeds both the displayed date
                            // and the age check below.
                            long newstime = objs.getJSONObject(i).getLong("newstime");
                            calendar.setTimeInMillis(newstime);
                            currentNews.put("createDate", df.format(calendar.getTime()));
                            // A JSON null content becomes an empty string so the detail screen
                            // never receives the literal text "null".
                            currentNews.put("content", objs.getJSONObject(i).isNull("content") ? "" : objs.getJSONObject(i).getString("content"));
                            String imgurl = objs.getJSONObject(i).getString("imageUrl");
                            // The image field may list several URLs separated by commas; only the
                            // first is kept, and a value without commas is kept whole.
                            currentNews.put("imageUrl", imgurl.split(",")[0]);
                            currentNews.put("jumpUrl", objs.getJSONObject(i).getString("jumpUrl"));

                            //首先检查它的时间是否大于3天，如果大于3天则说明通知过期了，就不再提醒
                            long time = Calendar.getInstance().getTimeInMillis();
                            long differTime = time - newstime;
                            // Integer division truncates to whole days: an age of 2.9 days gives 2
                            // and still alerts, while 3.0 days gives 3 and is skipped. 86400*1000
                            // is 86,400,000, which fits in an int.
                            int intervaleDay = (int)(differTime/(86400*1000));

                            //获取本地保存的通知ID，与服务器的新通知ID比对，如果相同就不再提示
                            String noticeIdFlag = "";
                            // Same preference file and key are read and written here, which is how
                            // a notice is remembered across launches.
                            SharedPreferences config_user = activity.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                            noticeIdFlag = config_user.getString("noticeIdFlag", "");

                            if(intervaleDay < 3 && !newsid.equals(noticeIdFlag)){
                                //将通知ID保存到本地，以便于下次判断
                                SharedPreferences.Editor configUserEdit = config_user.edit();
                                // The id is stored before the dialog is shown, so dismissing with
                                // Cancel still counts as seen; commit writes synchronously.
                                configUserEdit.putString("noticeIdFlag", newsid);
                                configUserEdit.commit();

                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle("通知");
                                builder.setMessage(newsTitle);
                                builder.setPositiveButton("查看详情", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        Intent intent = new Intent(activity, NoticeDetailActivity.class);//活动参数
                                        intent.putExtra("layoutTitle", "公告详情" );//活动参数
                                        intent.putExtra("id", currentNews.get("id")); //活动参数
                                        intent.putExtra("title", currentNews.get("title")); //活动参数
                                        intent.putExtra("jumpUrl", currentNews.get("jumpUrl")); //活动参数
                                        // Guards against a missing "content" entry so the extra is
                                        // always a string.
                                        String newsContent = currentNews.get("content") == null ? "" : currentNews.get("content");
                                        intent.putExtra("content", newsContent); //活动参数

                                        startActivity(intent);
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                builder.show();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure, including timeouts and non-2xx replies, only shows a
                    // short toast; no retry is made here.
                    ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                }
            });
        // Requests go through the static queue on SystemGlobalVar, which dispatches responses back
        // on the main thread.
        SystemGlobalVar.requestQueue.add(jsonObjectRequest);
    }

    /**
     * Empties bannerList, then refills it asynchronously from the banner endpoint (model 1). When
     * at least one banner arrives the container is shown and refreshBanners rebuilds the pager;
     * otherwise the container is hidden.
     */
    private void loadBanners() {
        // Cleared before the request is sent, so during the request the adapter sees zero pages.
        bannerList.clear();
        Map<String,String> params = new HashMap<>();
        params.put("model", "1");
        params.put("type", ApiConfig.appType);
        JsonGetRequest jsonObjectRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/banner/banner_list.do" + JsonGetRequest.buildQuery(params),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray objs = response.getJSONArray("obj");
                        for (int i = 0; i < objs.length(); i++) {
                            Map<String, String> mapBanner = new HashMap<>();
                            // Server photo paths are relative and get the base URL prefixed; a
                            // missing path stays empty, which the adapter treats as "use the
                            // built-in banner image".
                            mapBanner.put("photoUrl", objs.getJSONObject(i).has("photoUrl") ? ApiConfig.baseUrl + objs.getJSONObject(i).getString("photoUrl") : "");
                            mapBanner.put("id", objs.getJSONObject(i).has("id") ? objs.getJSONObject(i).getString("id") : "");
                            bannerList.add(mapBanner);
                        }
                        // The shared progress indicator is hidden once the list is parsed, before
                        // the view is updated.
                        globalVar.dismissProgress();
                        if(bannerList.size() > 0){
                            binding.bannerContainer.setVisibility(View.VISIBLE);
                            // Resets the pager to page 0 and restarts auto-scroll on the freshly
                            // loaded list.
                            refreshBanners();
                        }else{
                            binding.bannerContainer.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                }
            });
        SystemGlobalVar.requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * 初始化所有监听器
     */
    private void setupListeners() {
        // 设置标题
        binding.titleText.setText(ApiConfig.appTitle);
        

        
        // 搜索框点击监听
        binding.searchEdit.setOnClickListener(this);
        

        
        // 轮播图区域点击
        binding.bannerContainer.setOnClickListener(this);
        // Handled by the fragment's own onClick, which chooses between the notify screen and login
        // by the user code.
        binding.tvTzgg.setOnClickListener(this);
        
        // 轮播图页面切换监听
        binding.bannerPager.setOnPageChangeListener(new BannerPageChangeListener());
        
        // 通告按钮点击
        binding.noticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, NoticeActivity.class);
                startActivity(intent);
            }
        });
        
        // 在线客服按钮点击
        binding.sobotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatSettings.setSwitch(16, true);

                // Opens the customer-service chat in the library's web view activity, passing a
                // fixed chat page address as the "url" extra.
                Intent intent = new Intent(activity, SobotWebViewActivity.class);
                intent.putExtra("url","https://chengji.sobot.com/chat/h5/v2/index.html?sysnum=YOUR_SOBOT_SYSNUM&source=2");
                startActivity(intent);
            }
        });
        
        // 附近站点及线路按钮点击
        binding.nearbyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hasPermissions is true only when both fine and coarse location are already
                // granted.
                boolean isHasPerms = EasyPermissions.hasPermissions(activity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                // Without permission, an explanation dialog is shown first and the system request
                // is only made if the user taps the continue button.
                if(!isHasPerms){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("提示");
                    builder.setMessage("为了保证您能够正常使用本客户端的附近线路、附近站点查询功能，我们会在您授权后使用您的定位服务权限");
                    builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            int LOCATION_CODE = 3000; // 授权码
                            // 3000 is the request code passed through to the permission callbacks
                            // below. onPermissionsDenied shows a settings hint, and
                            // onPermissionsGranted does nothing. After a grant the user has to
                            // tap the button again to reach OnTimeActivity.
                            EasyPermissions.requestPermissions(MainHomeFragment.this,"为了正常使用附近线路和附近站点功能，请授予定位权限~", LOCATION_CODE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);//授权
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    // Returning here keeps OnTimeActivity from opening before the permission is
                    // granted.
                    return;
                }

                Intent intent = new Intent(activity, OnTimeActivity.class);
                startActivity(intent);
            }
        });
        
        // 云办理按钮点击
        binding.cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty user code is the login test used by this button and by the recharge,
                // ride-code recharge, IC apply and bus code buttons; without it, LoginActivity
                // opens for a result with act_from set to "MainHome".
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(activity, YunbanliActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        // 充值按钮点击
        binding.rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(activity, ICCardRechargeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        // 乘车码充值按钮点击
        binding.chongzhiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(activity, BusCodeChongzhiActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        // IC申请按钮点击
        binding.icApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent(activity, ICCardApplyActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });

        // 附近站点点击监听
        binding.stationListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Each expansion sends a new request for that station's lines; nothing is cached,
                // so collapsing and expanding again fetches once more.
                onStationExpand(stations.get(groupPosition), groupPosition);
            }
        });
        
        // 附近线路点击监听
        binding.stationListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(activity ,BusLineDetailActivity.class);
                Bundle bundle = new Bundle();
                // The selected BusLine travels to the detail screen as a Serializable extra under
                // "busLine", indexed first by station, then by line.
                bundle.putSerializable("busLine", stations.get(groupPosition).getBusLines().get(childPosition));
                intent.putExtras(bundle);
                startActivity(intent);
                // Returning false reports the child click as not consumed by this listener.
                return false;
            }
        });
        
        // 公交码按钮点击
        binding.busCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isFastClick drops a repeated tap that follows too quickly, so a double tap opens
                // the bus code screen once.
                if (FastClickUtils.isFastClick()) return;
                if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                    Intent intent = new Intent();
                    intent.setClass(activity, BusCodeTabActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("act_from", "MainHome");
                    startActivityForResult(intent, loginRequestCode);
                }
            }
        });
        // Gives the search field initial focus; onResume repeats this each time the fragment
        // resumes.
        binding.searchEdit.requestFocus();
    }
    
    @Override
    public void onClick(View v) {
        // Only the notice text view is acted on: with a user code it opens OaNotifyActivity,
        // otherwise it starts login for a result.
        int viewId = v.getId();
        if (viewId == R.id.tv_tzgg && !TextUtils.isEmpty(globalVar.getUserCode())) {
            Intent intent = new Intent(activity, OaNotifyActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.tv_tzgg) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("act_from", "MainHome");
            startActivityForResult(intent, loginRequestCode);
        }
    }

    
    /**
     * 查询站点经过的线路
     * @param station 传递包含站点信息的对象
     * @param groupPosition 父类位置
     */
    private void loadBusLines(final Station station, final int groupPosition) {
        // Sends the station id, the user's coordinates and the station's local line ids, and
        // parses the "obj" array with Gson into BusLine objects. Each line gets a display
        // distance: above 1000 m it is shown in kilometres with one decimal, else in whole metres.
        // The list replaces the group's children only when non-empty.
        Map<String, String> params = new HashMap<>();
        params.put("stationId", "" + station.getId());
        params.put("lat", String.valueOf(userLat));
        params.put("lon", String.valueOf(userLon));
        params.put("ids", station.getLocalLineIds());
        JsonGetRequest jsonObjectRequest = new JsonGetRequest(ApiConfig.baseUrl + "app/busLine/query_busLinesByStation.do" + JsonGetRequest.buildQuery(params),
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray objsBusline = response.getJSONArray("obj");

                        Gson gson = new Gson();
                        ArrayList<BusLine> mStationLines =  gson.fromJson(objsBusline.toString(), new TypeToken<List<BusLine>>(){}.getType());
                        for (int j = 0; j < mStationLines.size(); j++) {
                            String distanceStr = "";
                            double distance = mStationLines.get(j).getDistance();
                            if(distance > 1000){
                                // Example: 1250 m gives 1.25, and HALF_UP at one decimal yields
                                // 1.3, shown as "1.3公里"; exactly 1000 m fails the > test and shows
                                // as "1000米".
                                double kilometer = new BigDecimal(distance/1000).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
                                distanceStr = kilometer + "公里";
                            }else{
                                // Math.round takes 56.6 m to 57, shown as "57米".
                                long mi = Math.round(distance);
                                distanceStr = mi + "米";
                            }
                            mStationLines.get(j).setDistanceStr(distanceStr);
                        }

                        // An empty result leaves whatever lines the station already had in place.
                        if (mStationLines.size() > 0) {
                            stations.get(groupPosition).setBusLines(mStationLines);
                            stationAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached after success and after a parse failure; the error listener below
                    // hides the indicator on its own.
                    globalVar.dismissProgress();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ToastUtil.show(activity, "网络异常", Toast.LENGTH_SHORT);
                    globalVar.dismissProgress();
                }
            });
        // Add the request to the RequestQueue
        SystemGlobalVar.requestQueue.add(jsonObjectRequest);
    }
    
    /**
     * 轮播图页面切换监听器
     */
    private final class BannerPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Landing on page 0, including the wrap from the last page, restarts the timer, which
            // also clears any pause left by a touch.
            if(position == 0){
                startAutoScroll();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
    
    /**
     * 开始自动轮播
     */
    private void startAutoScroll() {
        // Removing pending runs first means at most one autoScrollTask is queued after this call,
        // even if it is called repeatedly.
        stopAutoScrollTimer();
        autoScrollPaused = false;
        // The first advance happens 3000 ms after starting, not immediately.
        handler.postDelayed(autoScrollTask, 3000);
    }
    
    /**
     * 停止自动轮播
     */
    private void stopAutoScrollTimer() {
        // Setting the flag as well as removing callbacks stops a run that is already executing
        // from posting the next one.
        autoScrollPaused = true;
        handler.removeCallbacks(autoScrollTask);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from other launches of this fragment, such as any future request codes, are
        // ignored.
        if (requestCode != loginRequestCode) {
            return;
        }

        switch (resultCode) {
            // On result code 100 from login the application object is fetched again, so later user
            // code checks read the current login state.
            case 100:
                globalVar = (SystemGlobalVar) getActivity().getApplication();
                break;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, putting focus back on the search field after returning from
        // another screen.
        binding.searchEdit.requestFocus();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        
        // Hidden saves the current scroll offset; shown restores it.
        if(binding.scrollView == null){
            return;
        }
        if(hidden){
            savedScrollX = binding.scrollView.getScrollX();
            savedScrollY = binding.scrollView.getScrollY();
        }else{
            // Posted so the scroll is applied after the view has been laid out again; scrolling
            // immediately could be clamped by a stale layout.
            binding.scrollView.post(new Runnable() {
                @Override
                public void run() {
                    binding.scrollView.scrollTo(savedScrollX, savedScrollY);
                }
            });
        }
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager host can call this before onCreateView, when binding is still null, so the
        // null checks avoid touching a missing view.
        if(binding != null && binding.scrollView != null){
            if(isVisibleToUser){
                binding.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        binding.scrollView.scrollTo(savedScrollX, savedScrollY);
                    }
                });
            }else{
                savedScrollX = binding.scrollView.getScrollX();
                savedScrollY = binding.scrollView.getScrollY();
            }
        }
    }
    
    @Override
    public void onDestroyView() {
        // The banners start again on the next view, with a new adapter for its pager.
        stopAutoScrollTimer();
        // Cleared so the next view's refreshBanners builds a new adapter instead of notifying one
        // bound to the destroyed pager.
        bannerAdapter = null;
        super.onDestroyView();
    }
    
    /**
     * 以下为所有权限获取相关回调方法
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shown for any denial reported through EasyPermissions, whatever the request code.
        ToastUtil.show(activity, "为了正常使用附近线路和附近站点功能，请进入系统设置中手动授予定位权限");
    }
    
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions maps the raw grant results back to this fragment's callbacks by request
        // code.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers the onPermissionsDenied and
        // onPermissionsGranted callbacks for this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    
    
    /**
     * Page count follows bannerList directly, so the list must be updated before
     * notifyDataSetChanged or setAdapter. Each page is a view inflated from ll_news and is its own
     * key, which isViewFromObject checks by identity.
     */
    class BannerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return bannerList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent; it takes its layout parameters when addView attaches it
            // below.
            View view = getLayoutInflater().inflate(R.layout.ll_news , null);
            ImageView iv = (ImageView)view.findViewById(R.id.img_top);
            iv.setAdjustViewBounds(true);
            // A finger up restarts the timer and any other touch action stops it, so the carousel
            // does not turn while a banner is held. Returning false lets the pager still receive
            // the touch for swiping.
            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP){
                        startAutoScroll();
                    }else{
                        stopAutoScrollTimer();
                    }
                    return false;
                }
            });

            // An empty URL skips Glide and shows the built-in banner as background; otherwise
            // Glide shows the same image while loading and on error, and caches on disk.
            if(!"".equals(bannerList.get(position).get("photoUrl"))) {
                RequestOptions options = new RequestOptions()
                        .placeholder(R.mipmap.banner)
                        .error(R.mipmap.banner)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop();
                Glide.with(activity)
                        .load(bannerList.get(position).get("photoUrl"))
                        .apply(options)
                        .into(iv);
            }else{
                iv.setBackgroundResource(R.mipmap.banner);
            }

            // The pager expects the view to be added here and returned as the page key;
            // destroyItem removes that same object.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

    }
        
    
    

    
    /**
     * 站点展开事件
     * @param station 站点信息
     * @param groupPosition 父类位置
     */
    private void onStationExpand(Station station, int groupPosition) {
        // Delegates straight to loadBusLines with the same station and group index, so results
        // land on the group that was expanded.
        loadBusLines(station, groupPosition);
    }
    
    /**
     * 添加版本检测方法
     * @param showTip 是否显示提示
     */
    public void checkForUpdate(boolean showTip) {
        //检测更新，如果有更新那么提示并更新
        DateFormat df = new SimpleDateFormat(DATE_FORMAT_STR);
        // Filled with today's date just before it is stored.
        String currentDay = "";
        SharedPreferences config = activity.getSharedPreferences("config", Context.MODE_PRIVATE);

        // The last check date lives in the "config" preference file under "checkUpdateDate"; a
        // fixed default date string is used when nothing is stored yet.
        String checkUpdateDate = config.getString("checkUpdateDate", "2021-06-01");
        Date checkUpdateDate_date = null;
        try {
            checkUpdateDate_date = df.parse(checkUpdateDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (showTip && !TextUtils.isEmpty(checkUpdateDate)) {
            long differTime = new Date().getTime() - checkUpdateDate_date.getTime();
            // Whole days since the last check, truncated: 5 days and 23 hours gives 5.
            long days = differTime / (24 * 60 * 60 * 1000);
            if (days < 5) {
            } else if (days == 5) {
            } else {
            }
        }
        // Today's date is stored on every call, whatever the day difference was.
        currentDay = df.format(new Date());
        SharedPreferences.Editor editor = config.edit();
        editor.putString("checkUpdateDate", currentDay);
        editor.commit();

        // The checker is given the activity, configured with showTip through check, and then
        // started, in that order.
        VersionChecker versionChecker = new VersionChecker(activity);
        versionChecker.check(showTip);
        versionChecker.start();

    }

    /**
     * The adapter is created once per view and only notified on later calls. Every refresh jumps
     * back to page 0 and restarts the timer.
     */
    @SuppressLint("NewApi")
    protected void refreshBanners(){
        if(bannerAdapter == null){
            bannerAdapter = new BannerPagerAdapter();
            binding.bannerPager.setAdapter(bannerAdapter);
        }else{
            bannerAdapter.notifyDataSetChanged();
        }
        binding.bannerPager.setCurrentItem(0);
        startAutoScroll();
    }

}
