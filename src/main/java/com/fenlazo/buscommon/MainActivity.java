/*
 * Hosts the app's main screen, which is a bottom navigation bar over a five-page pager. The home,
 * news and user tabs switch pager pages, while the line and code tabs open separate activities
 * after a location-permission or login check. onCreate finds the views, installs the listeners,
 * fills the pager and initialises the bus-code SDK from ApiConfig, restoring ApiConfig from the
 * "config_user" preferences when accessId is null. It then calls checkLoginDate, which uses the
 * age of the stored login date to either refresh the token through an encrypted POST or clear the
 * saved session. The "config_user" preferences and the SystemGlobalVar user code are the state
 * these steps share.
 */
package com.fenlazo.buscommon;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dtchuxing.buscode.sdk.config.BusCodeConfigBuilder;
import com.dtchuxing.buscode.sdk.manager.AuthBusCodeManager;
import com.fenlazo.appwidget.NoScrollViewPager;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.encryptionutil.AES;
import com.fenlazo.encryptionutil.BASE64;
import com.fenlazo.encryptionutil.RSA;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.fenlazo.utils.AppExitUtil;
import com.fenlazo.utils.FastClickUtils;
import config.ApiConfig;
import com.fenlazo.utils.JsonPostRequest;
import com.fenlazo.utils.ToastUtil;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity {

    BottomNavigationView navigation;
    NoScrollViewPager viewPager;
    /**
     * Navigation item currently shown as checked; it stays null until the first page selection, so
     * onPageSelected unchecks item 0 in that case.
     */
    private MenuItem menuItem;

    MainActivity mainActivity;
    /**
     * One request code serves both login launches, from the code tab and from the my tab.
     */
    private static int LOGIN_REQUEST_CODE = 100;

    SystemGlobalVar globalState;
    /**
     * Day-only format used both to write and to parse loginDate, so stored dates carry no time of
     * day and are parsed as that day's midnight.
     */
    SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");

    private void setupNavigation() {
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.navigation_home) {
                    viewPager.setCurrentItem(0);

                } else if (i == R.id.navigation_line) {
                    // The fast-click guard drops rapid repeat taps so one double tap cannot open
                    // two activities or two dialogs.
                    if (!FastClickUtils.isFastClick()) {
                        // Both location permissions must already be held to open the realtime
                        // screen; otherwise an explanation dialog comes first, and the system
                        // request happens only after the positive button.
                        if (EasyPermissions.hasPermissions(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            startActivity(new Intent(mainActivity, OnTimeActivity.class));
                        } else {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(mainActivity);
                            dialog.setTitle("提示");
                            dialog.setMessage("为了保证您能够正常使用本客户端的附近线路、附近站点查询功能，我们会在您授权后使用您的定位服务权限");
                            dialog.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 3000 is the request code for this permission request; the
                                    // tap does not reopen OnTimeActivity by itself once permission
                                    // is granted.
                                    EasyPermissions.requestPermissions(mainActivity, "为了正常使用附近线路和附近站点功能，请授予定位权限~", 3000, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
                                }
                            });
                            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }

                } else if (i == R.id.navigation_code) {
                    if (!FastClickUtils.isFastClick()) {
                        // An empty user code is treated as logged out, so the tab opens
                        // LoginActivity tagged "MainHome" instead of the bus-code screen.
                        if (TextUtils.isEmpty(globalState.getUserCode())) {
                            Intent loginIntent = new Intent(mainActivity, LoginActivity.class);
                            loginIntent.putExtra("act_from", "MainHome");
                            startActivityForResult(loginIntent, LOGIN_REQUEST_CODE);
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(mainActivity, BusCodeTabActivity.class);
                            startActivity(intent);
                        }
                    }

                } else if (i == R.id.navigation_news) {
                    viewPager.setCurrentItem(3);
                } else if (i == R.id.navigation_my) {
                    // Page 4 (the user page) is reachable only with a non-empty user code.
                    if (!TextUtils.isEmpty(globalState.getUserCode()))
                        viewPager.setCurrentItem(4);
                    else {
                        Intent intent = new Intent(mainActivity, LoginActivity.class);
                        intent.putExtra("act_from", "MainHome");
                        startActivityForResult(intent, LOGIN_REQUEST_CODE);
                    }
                }
                // Returning false stops the bar from checking the tapped item itself; the checked
                // state changes only in onPageSelected, so tabs that start activities leave the
                // current page highlighted.
                return false;
            }
        });

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (menuItem != null) {
                    menuItem.setChecked(false);
                } else {
                    navigation.getMenu().getItem(0).setChecked(false);
                }
                // Relies on pager position matching menu position.
                menuItem = navigation.getMenu().getItem(position);
                menuItem.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }


    /**
     * Serves fragments in the order they were added: position is the insertion index and the count
     * is the list size, so every fragment must be added before setAdapter.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

    }

    /**
     * The add order fixes pages 0 to 4 to match the menu order; pages 1 and 2 are blank fragments
     * because their tabs open activities instead.
     */
    private void setupPager(ViewPager viewPager) {
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(new MainHomeFragment());
        pagerAdapter.addFragment(new Fragment());
        pagerAdapter.addFragment(new Fragment());
        pagerAdapter.addFragment(new NewsFragement());
        pagerAdapter.addFragment(new UserSetingsFragment());
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Sends the user code using hybrid encryption: a random AES key encrypts the JSON body
     * {"code": userCode}, the RSA public key from ApiConfig encrypts that AES key, and both go in
     * the form fields "data" and "key".
     */
    private void refreshToken() {
        globalState.showLoading(this);
        Map<String, Object> bodyMap = new HashMap<>();
        Map<String, String> params = new HashMap<>();
        //这里要对数据进行加密处理，才能上送后台
        try {
            // A UUID string has 36 characters including 4 dashes; removing the dashes leaves 32
            // hex characters, and the first 16 become the AES key.
            String aesKey = UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
            String key = RSA.encode(aesKey, RSA.getPublikKey(BASE64.decoderByte(ApiConfig.publicKey)));
            bodyMap.put("code", globalState.getUserCode());

            String data = (new Gson()).toJson(bodyMap);
            //参数加密，上送后台
            data = AES.encrypt(data, aesKey);
            params.put("data", data);
            params.put("key", key);

        } catch (Exception e) {
            // If encryption throws, the exception is only printed and execution continues to build
            // and send the request with whatever params were set.
            e.printStackTrace();
        }

        String url = ApiConfig.baseUrl + "app/login/updateToken.do";
        JsonPostRequest jsonRequest = new JsonPostRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On success the new code replaces the one in globalState and in preferences,
                    // and loginDate is set to today, which restarts the age counted by
                    // checkLoginDate.
                    if (response.getBoolean("success")) {
                        String code = response.getJSONObject("obj").getString("code");
                        //更新token
                        globalState.setUserCode(code);
                        //更新本地存储
                        String lastLoginDate = sd.format(new Date());
                        SharedPreferences mPreferences = mainActivity.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mPreferences.edit();
                        editor.putString("code", code);
                        editor.putString("loginDate", lastLoginDate);
                        editor.commit();
                    } else if (!response.getBoolean("success") && response.getString("errorCode").equals("201")) {
                        ToastUtil.show(mainActivity, "登录状态过期，请重新登录");
                        SharedPreferences preferences = mainActivity.getSharedPreferences("config_user", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();
                        edit.clear();
                        edit.commit();
                        //更新token为空
                        globalState.setUserCode("");
                        globalState.setLoginInfo(null);
                        WebStorage.getInstance().deleteAllData();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both branches and after a JSONException, so the loading indicator
                // started at the top of refreshToken is always dismissed on a response.
                globalState.dismissProgress();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(mainActivity, "网络错误，访问失败！", Toast.LENGTH_SHORT).show();
                globalState.dismissProgress();
            }
        }, params);
        // The request runs asynchronously on the shared queue, so refreshToken returns before the
        // token is updated.
        SystemGlobalVar.requestQueue.add(jsonRequest);
    }

    /**
     * Decides from the age of loginDate whether to refresh the token, clear the session, or record
     * a first date.
     */
    public void checkLoginDate() {
        SharedPreferences preferences = mainActivity.getSharedPreferences("config_user", Context.MODE_PRIVATE);
        String lastLoginDate = preferences.getString("loginDate", "");
        Date lastDate = null;
        if (!TextUtils.isEmpty(lastLoginDate)) {
            //上次登录时间不为空，超过10天且不足25天时重新获取最新的token
            try {
                lastDate = sd.parse(lastLoginDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date nowDate = new Date();
            // Integer division by 86,400,000 ms gives whole days. Because the stored date is
            // midnight, a loginDate 12 days ago checked in the afternoon gives 12.6, which
            // truncates to 12 and triggers a refresh.
            long dateDiff = (nowDate.getTime() - lastDate.getTime()) / (24 * 60 * 60 * 1000);
            // Ages from 11 to 24 days refresh the token and ages above 25 clear the session; any
            // other age leaves everything as is.
            if (dateDiff > 10 && dateDiff < 25) {
                //登录状态更新
                refreshToken();
            } else if (dateDiff > 25) {//大于25天时，自动清除本地的token、code相关信息
                // clear() also removes loginDate, so the next check takes the first-login branch
                // and records that day.
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear();
                editor.commit();
                //更新token为空
                globalState.setUserCode("");
                globalState.setLoginInfo(null);
                WebStorage.getInstance().deleteAllData();
            }
        } else {
            //首次登录时保存登录日期
            String logindate = sd.format(new Date());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("loginDate", logindate);
            editor.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stable fullscreen layout lets content draw under the status bar; the light-status-bar
        // flag gives dark icons that stay visible on the transparent bar.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN//全屏
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        //透明状态栏
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_main);

        mainActivity = this;
        globalState = (SystemGlobalVar) getApplication();
        navigation = findViewById(R.id.navigation);
        viewPager = findViewById(R.id.viewpager);
        // A limit of 5 keeps all five pages' fragments alive, so switching tabs does not recreate
        // them.
        viewPager.setOffscreenPageLimit(5);

        setupNavigation();
        setupPager(viewPager);

        // When accessId is set, the SDK is initialised right away. Otherwise every ApiConfig field
        // used here is first reloaded from config_user, with empty-string defaults and ENV
        // defaulting to 2.
        if (ApiConfig.accessId != null) {
            AuthBusCodeManager.getInstance().init(this,
                    new BusCodeConfigBuilder()
                            .accessId(ApiConfig.accessId)
                            .env(ApiConfig.env));
        } else {
            SharedPreferences sharedPreferences = getSharedPreferences("config_user", Context.MODE_PRIVATE);
            ApiConfig.appTitle = sharedPreferences.getString("APPNAME", "");
            ApiConfig.baseUrl = sharedPreferences.getString("SERVICEURL", "");
            ApiConfig.appVersion = sharedPreferences.getString("VERSION_NAME", "");
            ApiConfig.applicationId = sharedPreferences.getString("APPLICATION_ID", "");
            ApiConfig.wxAppId = sharedPreferences.getString("wxappid", "");
            ApiConfig.updateUrl = sharedPreferences.getString("updateUrl", "");
            ApiConfig.areaType = sharedPreferences.getString("areaType", "");
            ApiConfig.accessId = sharedPreferences.getString("accessId", "");
            ApiConfig.env = sharedPreferences.getInt("ENV", 2);

            AuthBusCodeManager.getInstance().init(this,
                    new BusCodeConfigBuilder()
                            .accessId(ApiConfig.accessId)
                            .env(ApiConfig.env));
            // The toast shows that the fallback initialisation path was taken.
            ToastUtil.show(mainActivity, "重新初始化");
        }
        // Runs last because refreshToken needs globalState and ApiConfig.baseUrl, which are set
        // above.
        checkLoginDate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key shows an exit confirmation and consumes the event, so the activity is not
        // finished directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppExitUtil.confirmExit(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
}
