/*
 * Tests of the home page fragment, page 0 of the main screen. They cover the nearby stations list
 * for a fixed device position, the app version check, each tile's target screen, login redirects
 * for card tiles, the two outcomes of ride-code recharge, and keeping the scroll position. Every
 * test starts with location granted and a stub position set, and the position is cleared
 * afterwards. show, tap and opened wrap finding the fragment, clicking a view and reading the
 * screen that the click started.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;

import com.amap.api.location.AMapLocationClient;
import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.agedman.AgedmanInfoActivity;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.bus.buslinedetail.BusLineDetailActivity;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardRechargeActivity;
import com.fenlazo.intercitybus.buscode.BusCodeActivity;
import com.fenlazo.intercitybus.oanotify.OaNotifyActivity;
import com.fenlazo.javabean.BusLine;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubserver.Accounts;

public class MainHomeFragmentTest extends AppTestBase {
    private MainActivity activity;
    private MainHomeFragment home;

    @After
    public void noPosition() {
        // The stub device position is static, so it is cleared to keep it from reaching later
        // tests.
        AMapLocationClient.clearDevicePosition();
    }

    /** The device: location granted, standing at the main square. */
    @Before
    public void device() {
        // Granted before any activity starts, so the fragment can use location as soon as it is
        // created.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AMapLocationClient.setDevicePosition(35.4078, 116.5870, "人民广场");
    }

    /** The home page as the app shows it: page 0 of this main screen. */
    private void show(MainActivity main) {
        activity = main;
        // Looks up the fragment that the main screen shows as page 0.
        home = page(activity, MainHomeFragment.class);
        // Drains the startup permission request, so opened() sees only the screen that a tap
        // starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission request
        }
    }

    private void start() {
        show(start(MainActivity.class));
    }

    private void tap(int id) {
        home.getView().findViewById(id).performClick();
        // Lets the work started by the click run before the caller inspects the result.
        settle();
    }

    private String opened(int id) {
        tap(id);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Assumes the tap started a screen: a null intent would throw here. The result has the
        // same format as MainActivityTest's select.
        return next.getComponent().getClassName() + (next.hasExtra("act_from") ? " " + next.getStringExtra("act_from") : "");
    }

    @Test
    public void listsNearbyStationsChecksTheVersionAndOpensALine() {
        show(logInThroughTheIntercityForm("13800000025"));
        ExpandableListAdapter adapter = home.lv_busStation.getExpandableListAdapter();
        // Nine nearby stations. The first group is the station named at the stub device position.
        assertEquals(9, adapter.getGroupCount());
        View station = adapter.getGroupView(0, false, null, home.lv_busStation);
        assertEquals("人民广场", text(station, R.id.tv_station_name));
        // A logged-in start also asks the server for the latest app version.
        assertTrue(server.calls.contains("app/version/latest.do"));

        // Expanding the group loads its lines; the settle lets that load finish before the
        // children are counted.
        home.lv_busStation.expandGroup(0);
        settle();
        assertEquals(4, adapter.getChildrenCount(0));
        // The flat list position counts group rows too: group 0 sits at 0 and its children at 1 to
        // 4, so child 2 is position 3.
        home.lv_busStation.performItemClick(adapter.getChildView(0, 2, false, null, home.lv_busStation), 3, 0);
        Intent next = started(activity, BusLineDetailActivity.class);
        assertEquals("2路 西郊—汽车东站", ((BusLine) next.getSerializableExtra("busLine")).getLineName());
    }

    @Test
    public void aLoggedOutHomeGetsNoLocationAndNoUpdateCheck() {
        start();
        // Logged out, the home page queries neither nearby stations nor the latest version.
        assertFalse(server.calls.contains("app/busLineStation/query_busLineStations.do"));
        assertFalse(server.calls.contains("app/version/latest.do"));
    }

    @Test
    public void tilesOpenTheirScreens() {
        logIn("13800000023");
        start();
        assertEquals(NoticeActivity.class.getName(), opened(R.id.iv_gonggao));
        assertEquals(OnTimeActivity.class.getName(), opened(R.id.iv_shishigongjiao));
        // Checked through started() because the extra "type" must be read, not just the class
        // name.
        tap(R.id.iv_agedman);
        assertEquals("laonianka", started(activity, AgedmanInfoActivity.class).getStringExtra("type"));
        assertEquals(ICCardRechargeActivity.class.getName(), opened(R.id.iv_icchongzhi));
        assertEquals(ICCardApplyActivity.class.getName(), opened(R.id.iv_xinkabanli));
        assertEquals(OaNotifyActivity.class.getName(), opened(R.id.tv_tzgg));
    }

    @Test
    public void cardTilesSendALoggedOutUserToLogin() {
        start();
        // Each of the four card tiles redirects a logged-out user to login with act_from
        // "MainHome".
        for (int id : new int[] {R.id.iv_agedman, R.id.iv_icchongzhi, R.id.iv_machongzhi, R.id.iv_xinkabanli}) {
            assertEquals(LoginActivity.class.getName() + " MainHome", opened(id));
        }
    }

    @Test
    public void rideCodeRechargeOpensTheFirstCardsPageOrTheRideCode() {
        Accounts.User user = logIn("13800000023");
        start();
        // With no ride-code card number on the server, the tile opens BusCodeActivity.
        assertEquals(BusCodeActivity.class.getName(), opened(R.id.iv_machongzhi));
        // Once the user has a card number, the same tile opens a web view whose url carries that
        // number as the cardno parameter.
        server.cards.busCode.cardNos.put(user.id, "3301000000000023");
        tap(R.id.iv_machongzhi);
        assertEquals("https://transportpay-thirdapp-h5.ibuscloud.com/pages/deposit/index?cardno=3301000000000023",
                started(activity, BusCodeBridgeWebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void scrollPositionIsKeptAcrossPages() {
        logIn("13800000024");
        start();
        // Scrolls to 100, leaves the page, and resets to 0 while away. Coming back must restore
        // 100, so the fragment keeps its own saved offset rather than keeping whatever the view
        // holds.
        home.scrollview.scrollTo(0, 100);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_news);
        home.scrollview.scrollTo(0, 0);
        navigation.setSelectedItemId(R.id.navigation_home);
        settle();
        assertEquals(100, home.scrollview.getScrollY());
    }
}
