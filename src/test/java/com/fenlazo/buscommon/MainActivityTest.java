/*
 * Robolectric tests of the main screen. They cover its five-page bottom navigation, the items that
 * need a login or location permission, the exit confirmation, the login-date rule run at start,
 * and a recreated code screen. startLoggedInDaysAgo backdates the saved loginDate and starts the
 * activity, so the rule runs once against that date. The loop's cases show the rule: after 10 days
 * the token stays, after 11 or 24 days it is refreshed through updateToken and loginDate becomes
 * today, and after 26 days the login is cleared.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * Selecting through the navigation view fires its listener as a tap would, and the listener
     * switches pages or starts screens.
     */
    private static void select(MainActivity activity, int item) {
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
    }

    @Test
    public void bottomNavigationShowsThePagesAndOpensTheScreens() {
        logIn("13812341234");
        MainActivity activity = start(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Five pages, of which the test switches to news (3), my (4) and home (0); the code and
        // line items start other screens instead.
        assertEquals(5, pager.getAdapter().getCount());
        select(activity, R.id.navigation_news);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(navigation.getMenu().getItem(3).isChecked());
        select(activity, R.id.navigation_my);
        assertEquals(4, pager.getCurrentItem());
        assertTrue(navigation.getMenu().getItem(4).isChecked());
        select(activity, R.id.navigation_home);
        assertEquals(0, pager.getCurrentItem());

        select(activity, R.id.navigation_code);
        started(activity, BusCodeTabActivity.class);
        passTime(Duration.ofSeconds(1));
        // Without location permission the line item starts nothing and shows a dialog with a
        // continue button; once both permissions are granted it opens the on-time screen.
        select(activity, R.id.navigation_line);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("继续", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        passTime(Duration.ofSeconds(1));
        select(activity, R.id.navigation_line);
        started(activity, OnTimeActivity.class);
    }

    @Test
    public void codeAndMyTabsSendALoggedOutUserToLogin() {
        MainActivity activity = start(MainActivity.class);
        for (int item : new int[] {R.id.navigation_code, R.id.navigation_my}) {
            select(activity, item);
            assertEquals("MainHome", started(activity, LoginActivity.class).getStringExtra("act_from"));
        }
        // The pager stays on home because the gated items start login instead of switching page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = start(MainActivity.class);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's handler finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private SharedPreferences startLoggedInDaysAgo(int days) {
        SharedPreferences prefs = prefs();
        // The multiplier is long so that large spans don't overflow: 26 days is 2,246,400,000 ms,
        // above the int limit of 2,147,483,647.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
        prefs.edit().putString("loginDate", date).commit();
        start(MainActivity.class);
        return prefs;
    }

    @Test
    public void loginDateRuleRefreshesTheCodeBetween11And24DaysAndClearsItAfter25() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        for (int days : new int[] {10, 11, 24, 26}) {
            // Calls are cleared each round so contains sees only this start's requests; logIn is
            // repeated because the 26-day case clears the login.
            server.calls.clear();
            String code = logIn("13812341234").code;
            SharedPreferences prefs = startLoggedInDaysAgo(days);
            boolean refreshed = server.calls.contains("app/login/updateToken.do");
            assertEquals("days " + days, days == 11 || days == 24, refreshed);
            if (days == 26) {
                assertEquals("", app().getUserCode());
                assertNull(app().getLoginInfo());
                assertFalse(prefs.contains("code"));
            } else {
                assertNotEquals("", app().getUserCode());
                // A refresh gives the app a new code that the server also holds, and a kept code
                // stays the same; either way the app's code is the server's current one.
                assertEquals(refreshed, !code.equals(app().getUserCode()));
                assertEquals(app().getUserCode(), server.accounts.byCode(app().getUserCode()).code);
                assertEquals(refreshed, today.equals(prefs.getString("loginDate", "")));
            }
        }
        // With no loginDate saved at all, a start writes today's date.
        prefs().edit().clear().commit();
        start(MainActivity.class);
        assertEquals(today, prefs().getString("loginDate", ""));
    }

    @Test
    public void anExpiredCodeLogsOut() {
        logIn("13812341234");
        // A second server login replaces the code, so the refresh at 15 days (inside the 11 to 24
        // window) is refused and the app logs out with the expired-login toast.
        server.accounts.login("13812341234");
        SharedPreferences prefs = startLoggedInDaysAgo(15);
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", app().getUserCode());
        assertNull(app().getLoginInfo());
        assertFalse(prefs.contains("code"));
    }

    @Test
    public void aRecreatedCodeScreenKeepsOneOfEachCodeAndShowsOne() {
        logIn("13812341234");
        prefs().edit().putString("default_card", "allinone").commit();
        ActivityController<BusCodeTabActivity> controller = Robolectric.buildActivity(BusCodeTabActivity.class).setup();
        settle();
        // The hengyu tab is opened before and after recreate. The fragment manager must then hold
        // two code fragments, only one of them shown, so restored fragments are reused and not
        // added again.
        controller.get().findViewById(R.id.hengyu_tab).performClick();
        settle();
        controller.recreate();
        settle();
        controller.get().findViewById(R.id.hengyu_tab).performClick();
        settle();
        List<Fragment> codes = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(2, codes.size());
        assertEquals(1, codes.stream().filter(code -> !code.isHidden()).count());
        assertTrue(controller.get().hengyuFragment.isVisible());
    }
}
