/*
 * Robolectric tests of the main screen's bottom navigation. They check which items only switch the
 * pager page and which start another screen, how that choice depends on being logged in and on the
 * location permission, and that the back key asks before leaving. The select helper first drains
 * every already started screen, then selects a navigation item and reports what the selection
 * alone started. Login, startup, time and permission state come from the AppTestBase helpers and
 * the Robolectric shadows, so each test sets its state before starting the activity.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.viewpager.widget.ViewPager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.bus.OnTimeActivity;
import com.fenlazo.intercitybus.buscode.BusCodeActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainActivityTest extends AppTestBase {
    /**
     * Order matters: the permission request test compares arrays element by element, fine location
     * first and coarse second.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Returns the started screen's class name, followed by a space and its "act_from" extra when
     * present, or null when the selection started nothing and only moved the pager.
     */
    private static String select(MainActivity activity, int item) {
        // The empty body is intended: each call pops one started intent until none is left, so the
        // permission request from startup is not mistaken for the result of this selection.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens (the permission request)
        }
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(item);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName() + (intent.hasExtra("act_from") ? " " + intent.getStringExtra("act_from") : "");
    }

    @Test
    public void navigationShowsThePagesAndOpensRideCodeAndNearbyLines() {
        logIn("13800000022");
        MainActivity activity = start(MainActivity.class);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        // Five pages. The asserts below show news at index 3, my at 4 and home at 0, and the
        // checked menu item follows the page.
        assertEquals(5, pager.getAdapter().getCount());
        assertNull(select(activity, R.id.navigation_news));
        assertEquals(3, pager.getCurrentItem());
        assertTrue(navigation.getMenu().getItem(3).isChecked());
        assertNull(select(activity, R.id.navigation_my));
        assertEquals(4, pager.getCurrentItem());
        assertNull(select(activity, R.id.navigation_home));
        assertEquals(0, pager.getCurrentItem());

        // The ride-code item starts BusCodeActivity instead of changing the page.
        assertEquals(BusCodeActivity.class.getName(), select(activity, R.id.navigation_code));
        passTime(Duration.ofSeconds(1));
        // Without the location grant, the nearby-lines item starts nothing. After granting both
        // permissions, the same item starts OnTimeActivity.
        assertNull(select(activity, R.id.navigation_line));
        shadowOf(app()).grantPermissions(LOCATION);
        passTime(Duration.ofSeconds(1));
        assertEquals(OnTimeActivity.class.getName(), select(activity, R.id.navigation_line));
    }

    @Test
    public void rideCodeAndMyPageSendALoggedOutUserToLogin() {
        MainActivity activity = start(MainActivity.class);
        for (int item : new int[] {R.id.navigation_code, R.id.navigation_my}) {
            // For a logged-out user both items lead to the login screen with "MainHome" as
            // act_from, e.g. "...LoginActivity MainHome".
            assertEquals(LoginActivity.class.getName() + " MainHome", select(activity, item));
        }
        // The login redirects leave the pager on the home page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void locationIsAskedOfALoggedInUser() {
        logIn("13800000025");
        MainActivity activity = start(MainActivity.class);
        // Just starting the screen as a logged-in user is enough for both location permissions to
        // be requested, in this exact order.
        assertArrayEquals(LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aLoggedOutUserIsNotAskedAndARefusalIsExplained() {
        MainActivity activity = start(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Request code 3000 with both permissions denied makes the screen show its explanation
        // toast, even though this logged-out user was never asked.
        activity.onRequestPermissionsResult(3000, LOCATION, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("为了正常使用附近线路和附近站点功能，请进入系统设置中手动授予定位权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity activity = start(MainActivity.class);
        // The first back press only opens a confirmation dialog, so the activity is not finishing
        // yet.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper by the positive button before checking that the
        // activity finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
