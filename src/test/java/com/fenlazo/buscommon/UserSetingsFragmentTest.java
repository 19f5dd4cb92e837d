/*
 * Tests the "my" page fragment of MainActivity: what it shows and opens when logged out and when
 * logged in, and how it reacts to results from the screens it starts. While logged out, each
 * record entry and the head photo send the user to LoginActivity marked as coming from
 * "UserSettings". After a login through that screen, the page shows the masked phone and loads the
 * head photo. Result codes from the user-info and settings screens either replace the photo or log
 * the user out. A recreated activity answers a refresh broadcast with exactly one identity
 * request.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.agedman.AgedmanRecordActivity;
import com.fenlazo.buscommon.hengyucode.HengyuCodeChengcheRecordActivity;
import com.fenlazo.buscommon.hengyucode.HengyuCodeChongzhiRecordActivity;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyRecordActivity;
import com.fenlazo.buscommon.usercenter.AboutUserActivity;
import com.fenlazo.buscommon.usercenter.RechargeRecordActivity;
import com.fenlazo.buscommon.usercenter.SetUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UserSetingsFragmentTest extends AppTestBase {
    /**
     * These views all need a login; while the user is logged out, each one opens the login screen.
     */
    private static final int[] RECORDS = {R.id.agedman_record, R.id.hengyu_chengche_record,
            R.id.hengyu_chongzhi_record, R.id.recharge_record, R.id.ic_card_apply_record, R.id.head_photo};
    private MainActivity activity;

    private View myPage() {
        activity = start(MainActivity.class);
        return page(activity, UserSetingsFragment.class).getView();
    }

    /** Taps the view of the page and checks the screen it opens. */
    private Intent tap(View page, int id, Class<?> screen) {
        page.findViewById(id).performClick();
        // Returns the intent the tap started, so callers can check its extras.
        return started(activity, screen);
    }

    private static String phone(View page) {
        return text(page, R.id.phone_text);
    }

    @Test
    public void loggedOutPageAsksForLoginAndShowsTheUserAfterIt() {
        // The photo URL on the stub account is what the page should load after login and store
        // under "photo" in the preferences.
        server.accounts.login(LoginActivityTest.PHONE).photo = server.baseUrl() + "app/images/news1.png";
        View page = myPage();
        assertEquals("请登录", phone(page));
        for (int id : RECORDS) {
            assertEquals("UserSettings", tap(page, id, LoginActivity.class).getStringExtra("act_from"));
        }

        // The login goes through the real login screen reached by a tap, so the page has to
        // refresh itself after the login without being reopened.
        Intent login = tap(page, R.id.recharge_record, LoginActivity.class);
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        LoginActivityTest.logInThroughScreen(loginActivity, server, this::settle);
        // Only the first three and last four digits of the phone are shown.
        assertEquals("138****1234", phone(page));
        assertTrue(server.calls.contains("app/login/getUserIdentity.do"));
        assertEquals(server.baseUrl() + "app/images/news1.png",
                prefs().getString("photo", ""));
        assertTrue(((ImageView) page.findViewById(R.id.head_photo)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void screensOpenForALoggedInUser() {
        logIn(LoginActivityTest.PHONE);
        View page = myPage();
        assertEquals("138****1234", phone(page));
        tap(page, R.id.agedman_record, AgedmanRecordActivity.class);
        Intent rides = tap(page, R.id.hengyu_chengche_record, HengyuCodeChengcheRecordActivity.class);
        // Both Hengyu record screens receive the app's current card number.
        assertEquals(app().getCardNo(), rides.getStringExtra("cardNo"));
        Intent recharges = tap(page, R.id.hengyu_chongzhi_record, HengyuCodeChongzhiRecordActivity.class);
        assertEquals(app().getCardNo(), recharges.getStringExtra("cardNo"));
        tap(page, R.id.recharge_record, RechargeRecordActivity.class);
        tap(page, R.id.ic_card_apply_record, ICCardApplyRecordActivity.class);
        tap(page, R.id.about_us, AboutUserActivity.class);

        Intent userinfo = tap(page, R.id.head_photo, UserinfoActivity.class);
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Result code 1100 with a "photo" extra is what UserinfoActivity returns after saving a
        // head photo; the page then shows that very Bitmap object.
        shadowOf(activity).receiveResult(userinfo, 1100, new Intent().putExtra("photo", photo));
        assertSame(photo, ((BitmapDrawable) ((ImageView) page.findViewById(R.id.head_photo)).getDrawable()).getBitmap());
    }

    @Test
    public void settingsResultsLogOut() {
        String code = logIn(LoginActivityTest.PHONE).code;
        View page = myPage();
        // Result code 1300 from the settings screen logs out locally at once, with no dialog.
        shadowOf(activity).receiveResult(tap(page, R.id.set_up, SetUpActivity.class), 1300, null);
        assertEquals("请登录", phone(page));

        // Result code 1200 asks for confirmation first; confirming also logs out on the server and
        // clears the app's state.
        shadowOf(activity).receiveResult(tap(page, R.id.set_up, SetUpActivity.class), 1200, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pending main-looper tasks run before the network work settles.
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        assertNull(server.accounts.byCode(code));
        assertEquals("", app().getUserCode());
        assertNull(app().getLoginInfo());
        assertEquals("", app().getCardNo());
        // After the logout there is no user code, login info, card number or stored preference
        // left, and the login screen opens.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals("UserSettings", started(activity, LoginActivity.class).getStringExtra("act_from"));
    }

    @Test
    public void aRecreatedScreenTakesTheLoginRefreshOnce() {
        logIn(LoginActivityTest.PHONE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // Recreating the activity leaves a destroyed instance behind; the baseline count is taken
        // afterwards, so earlier refreshes are not counted.
        controller.recreate();
        settle();
        int asked = calls("app/login/getUserIdentity.do");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("android.intent.action.CART_BROADCAST").putExtra("data", "refresh"));
        settle();
        // Exactly one more identity request shows that only the live page answers the "refresh"
        // broadcast, not the instance destroyed by recreation.
        assertEquals(asked + 1, calls("app/login/getUserIdentity.do"));
    }
}
