/*
 * Robolectric tests of the home page inside the main screen. They cover its title and banners, the
 * newest notice's dialog shown once, buttons that start screens or send a logged-out user to
 * login, the location request behind the nearby button, the silent update check, and banners after
 * the view is rebuilt. The tap helper turns a click into the started activity's class name, plus
 * "+" and the act_from extra when there is one. One string comparison then checks both the
 * destination and which screen asked for login.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.buscommon.gonggao.NoticeActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardRechargeActivity;
import com.fenlazo.buscommon.oanotify.OaNotifyActivity;
import com.sobot.widget.ui.webview.SobotWebViewActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import config.ApiConfig;

public class MainHomeFragmentTest extends AppTestBase {
    /** Taps a home button and answers what it started (the login screen's act_from after a "+"). */
    private static String tap(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        String started = intent.getComponent().getClassName();
        // For a logged-out tap this gives the login class name followed by "+MainHome".
        return intent.hasExtra("act_from") ? started + "+" + intent.getStringExtra("act_from") : started;
    }

    @Test
    public void showsTitleBannersAndTheNewestNoticeOnce() {
        MainActivity activity = start(MainActivity.class);
        assertEquals(ApiConfig.appTitle, text(activity, R.id.title_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner_container).getVisibility());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.banner_pager)).getAdapter().getCount());

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the newest notice's title; its positive button opens the detail screen
        // with that notice's HTML content.
        assertEquals("1路线路临时调整", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent detail = started(activity, NoticeDetailActivity.class);
        assertEquals("公告详情", detail.getStringExtra("layoutTitle"));
        assertEquals("<p>因道路施工，1路临时绕行。</p>", detail.getStringExtra("content"));

        // The dialog record is reset and the screen started again; no dialog appears, so a notice
        // already shown isn't offered twice.
        ShadowAlertDialog.reset();
        start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void buttonsOpenTheirScreensForALoggedInUser() {
        logIn("13812341234");
        MainActivity activity = start(MainActivity.class);
        assertEquals(NoticeActivity.class.getName(), tap(activity, R.id.notice_button));
        assertEquals(OaNotifyActivity.class.getName(), tap(activity, R.id.tv_tzgg));
        assertEquals(YunbanliActivity.class.getName(), tap(activity, R.id.card_button));
        assertEquals(ICCardRechargeActivity.class.getName(), tap(activity, R.id.recharge_button));
        assertEquals(BusCodeChongzhiActivity.class.getName(), tap(activity, R.id.chongzhi_button));
        assertEquals(ICCardApplyActivity.class.getName(), tap(activity, R.id.ic_apply_button));
        assertEquals(BusCodeTabActivity.class.getName(), tap(activity, R.id.bus_code_button));

        activity.findViewById(R.id.sobot_button).performClick();
        // The support button opens a web screen whose url holds the chat address.
        assertTrue(started(activity, SobotWebViewActivity.class).getStringExtra("url").contains("sobot.com/chat"));
    }

    @Test
    public void gatedButtonsSendALoggedOutUserToLogin() {
        MainActivity activity = start(MainActivity.class);
        String login = LoginActivity.class.getName() + "+MainHome";
        // Each of these six buttons starts only the login screen, with act_from MainHome, when no
        // user is logged in.
        for (int button : new int[] {R.id.card_button, R.id.recharge_button, R.id.chongzhi_button,
                R.id.ic_apply_button, R.id.bus_code_button, R.id.tv_tzgg}) {
            assertEquals(login, tap(activity, button));
        }
    }

    @Test
    public void nearbyAsksForLocationForTheHomePageThenOpens() {
        MainActivity activity = start(MainActivity.class);
        // Without permission the first tap starts nothing and shows an explaining dialog; its
        // positive button requests fine location first.
        assertNull(tap(activity, R.id.nearby_button));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Both permissions denied (-1 is PERMISSION_DENIED) give the toast that points to the
        // system settings.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("为了正常使用附近线路和附近站点功能，请进入系统设置中手动授予定位权限", ShadowToast.getTextOfLatestToast());

        // Once both permissions are granted, the tap opens the on-time screen directly.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(OnTimeActivity.class.getName(), tap(activity, R.id.nearby_button));
    }

    @Test
    public void checksForUpdatesSilentlyAfterTheFirstRun() {
        // hasRun set to true marks a later run. The update URL is then called silently: no
        // up-to-date toast, and checkUpdateDate is set to today.
        app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("hasRun", true).commit();
        // Resetting the toast record keeps toasts from earlier starts from counting in the
        // showedToast check.
        ShadowToast.reset();
        start(MainActivity.class);
        assertTrue(server.calls.contains(ApiConfig.updateUrl));
        assertFalse("no word without a newer version", ShadowToast.showedToast("已是最新版本"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
                app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("checkUpdateDate", ""));
    }

    @Test
    public void aNewViewShowsTheBannersAndTheOldOnesStop() {
        MainActivity activity = start(MainActivity.class);
        ViewPager oldBanners = activity.findViewById(R.id.banner_pager);
        MainHomeFragment home = page(activity, MainHomeFragment.class);
        FragmentManager fragments = activity.getSupportFragmentManager();
        // While the fragment is detached, three seconds pass and the old pager stays on page 0, so
        // it stopped with its view. After attach, the new view's pager holds the two banners
        // again.
        fragments.beginTransaction().detach(home).commitNow();
        passTime(Duration.ofSeconds(3));
        assertEquals(0, oldBanners.getCurrentItem());
        fragments.beginTransaction().attach(home).commitNow();
        settle();
        assertEquals(2, ((ViewPager) home.getView().findViewById(R.id.banner_pager)).getAdapter().getCount());
    }
}
