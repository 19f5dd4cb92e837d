/*
 * Hosts the main screen: a bottom navigation bar over a five-page NoScrollViewPager whose page
 * positions follow the menu order. The home and news items switch pages. The "my" and ride-code
 * items require a non-empty user code from SystemGlobalVar and otherwise open LoginActivity for a
 * result. The ride-code and nearby-lines items open separate activities, the latter only once
 * location permission is held. Which item looks checked is decided by the pager's page-change
 * callback, and permission results are routed through EasyPermissions into the callbacks below.
 */
package com.fenlazo.intercitybus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fenlazo.appwidget.NoScrollViewPager;
import com.fenlazo.buscommon.NewsFragement;
import com.fenlazo.buscommon.UserSetingsFragment;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.intercitybus.buscode.BusCodeActivity;
import com.fenlazo.sys.SystemGlobalVar;
import com.fenlazo.utils.AppExitUtil;
import com.fenlazo.utils.FastClickUtils;
import com.fenlazo.utils.ToastUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import pub.devrel.easypermissions.EasyPermissions;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Sent with each login request. LoginActivity returns result code 100 when it is started with
     * act_from "MainHome".
     */
    private static int REQUEST_CODE_LOGIN = 100;//从登陆界面返回
    /**
     * The menu item currently shown as checked; it is null until the first page change.
     */
    private MenuItem selectedItem;
    NoScrollViewPager viewPager;
    MainActivity activity;
    SystemGlobalVar globalVar;
    BottomNavigationView bottomNav;

    /**
     * Returns whether both location permissions are already held. When they are missing, it asks
     * for them only if the user is logged in, and returns false either way. onCreate ignores the
     * result.
     */
    private boolean requestLocationPermission() {
        if (!EasyPermissions.hasPermissions(activity, android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (globalVar.isLoggedIn()) {
                EasyPermissions.requestPermissions(this,
                        "为了使用附近站点功能，请授予定位权限~", 3000,
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            return false;
        } else {
            return true;
        }
    }

    private void setupNavigation() {
        // Every branch returns false, which tells BottomNavigationView not to select the tapped
        // item itself. The checked state follows the pager instead, so items that open activities
        // or LoginActivity never appear selected.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                Intent intent = null;
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        viewPager.setCurrentItem(0);
                        return false;
                    case R.id.navigation_code://乘车码
                        // When isFastClick() returns true, the tap does nothing.
                        if (FastClickUtils.isFastClick())
                            return false;
                        // A non-empty user code, set by LoginActivity on login or auto-login,
                        // counts as logged in here.
                        if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                            Intent docIntent = new Intent();
                            docIntent.setClass(activity, BusCodeActivity.class);
                            startActivity(docIntent);
                            return false;
                        }
                        intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("act_from", "MainHome");
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        return false;
                    case R.id.navigation_line://附近线路
                        if (FastClickUtils.isFastClick())
                            return false;
                        //先请求定位权限
                        boolean hasLocationPermission =
                                EasyPermissions.hasPermissions(
                                        activity,
                                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                                        android.Manifest.permission.ACCESS_COARSE_LOCATION);

                        // Without both permissions, the request starts with code 3000, as in
                        // requestLocationPermission, and OnTimeActivity is not opened. The user
                        // has to tap again after granting.
                        if (!hasLocationPermission) {
                            EasyPermissions.requestPermissions(
                                    activity,
                                    "为了正常使用附近线路和附近站点功能，请授予定位权限~",
                                    3000,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
                            return false;
                        }
                        Intent docIntent = new Intent(activity, OnTimeActivity.class);
                        startActivity(docIntent);
                        return false;
                    case R.id.navigation_news://消息
                        viewPager.setCurrentItem(3);
                        return false;
                    case R.id.navigation_my://我的
                        // Page 4 holds UserSetingsFragment. Without a user code the pager stays
                        // where it is and LoginActivity opens instead.
                        if (!TextUtils.isEmpty(globalVar.getUserCode())) {
                            viewPager.setCurrentItem(4);
                            return false;
                        }
                        intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("act_from", "MainHome");
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        break;
                }
                return false;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Unchecks the previous item, or item 0 before any page change, and then checks
                // the item at the new position. This relies on the menu order matching setupPager;
                // for example, page 3 checks the fourth item, news.
                if (selectedItem != null) {
                    selectedItem.setChecked(false);
                } else {
                    bottomNav.getMenu().getItem(0).setChecked(false);
                }
                selectedItem = bottomNav.getMenu().getItem(position);
                selectedItem.setChecked(true);
            }
        });
    }

    /**
     * Pages are added in menu order: home, two empty placeholders for the items that open
     * activities, news, and user settings. Navigation only ever moves the pager to positions 0, 3
     * and 4.
     */
    private void setupPager(ViewPager viewPager) {
        MainPagerAdapter adapter = new MainPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MainHomeFragment());
        adapter.addFragment(new Fragment());//添加空页面
        adapter.addFragment(new Fragment());
        adapter.addFragment(new NewsFragement());
        adapter.addFragment(new UserSetingsFragment());
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        activity = this;
        globalVar = (SystemGlobalVar) getApplication();
        bottomNav = findViewById(R.id.navigation);
        viewPager = findViewById(R.id.viewpager);
        // A limit of 5 keeps every page's fragment alive once created, so switching tabs does not
        // rebuild them.
        viewPager.setOffscreenPageLimit(5);

        setupNavigation();
        setupPager(viewPager);
        requestLocationPermission();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        System.out.println(keyCode);
        //按返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed here; the exit is confirmed first.
            AppExitUtil.confirmExit(this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions reads the result and calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Shown for any denied request, whatever its request code.
        ToastUtil.show(getApplicationContext(), "为了正常使用附近线路和附近站点功能，" +
                "请进入系统设置中手动授予定位权限");
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Serves fragments by insertion index, and getCount is the list size. The pager therefore sees
     * exactly the fragments added before setAdapter, and getItem needs a position below that
     * count.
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

}
