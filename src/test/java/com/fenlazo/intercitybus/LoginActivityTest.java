/*
 * Tests SMS login on the intercity login screen against the stub server. It covers a full login,
 * the automatic login on the next start from the saved code, logins started for another screen's
 * result, input checks, and the register link and back key. logInWith types the phone and asks for
 * a code when a phone is given. It then reads the code the server sent, types it or a wrong one,
 * taps login and returns the message shown. The profile test also follows the My tab into the
 * user-info screen and its editors, and checks that their changes reach the logged-in account on
 * the server.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.RegisterActivity;
import com.fenlazo.buscommon.UserSetingsFragment;
import com.fenlazo.buscommon.UserinfoActivity;
import com.fenlazo.buscommon.UserModifyEmailAndPhoneActivity;
import com.fenlazo.buscommon.UserModifyPsdActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.Accounts;

public class LoginActivityTest extends AppTestBase {
    private static final String PHONE = "13800000021";

    private String logInWith(LoginActivity activity, String phone, boolean rightCode) {
        type(activity, R.id.gonghao, phone);
        if (!phone.isEmpty()) {
            assertEquals("验证码已发送", tap(activity, R.id.send_sms_button));
        }
        String sms = server.accounts.smsCode(phone);
        // A wrong code must differ from the sent one: if the server sent 000000 the test types
        // 111111, otherwise it types 000000.
        type(activity, R.id.smsCode, rightCode ? sms : "000000".equals(sms) ? "111111" : "000000");
        return tap(activity, R.id.loginbt);
    }

    @Test
    public void smsLoginOpensTheMainScreenAndTheNextStartLogsInByItself() {
        server.accounts.register(PHONE, "赵六", "zhaoliu", "old123");
        LoginActivity activity = start(LoginActivity.class);
        logInWith(activity, PHONE, true);
        started(activity, MainActivity.class);
        assertTrue(activity.isFinishing());
        String code = server.accounts.byCode(app().getUserCode()).code;
        // The server's code for the session is saved under code in preferences, which lets the
        // next start log in after the in-memory login is cleared below.
        assertEquals(code, prefs().getString("code", ""));
        assertEquals(PHONE, app().getLoginInfo().getPhone());

        // Clearing only the in-memory login leaves the saved code, so a fresh login screen logs in
        // by itself, shows the phone, and starts the main screen once 1.5 s pass.
        app().setUserCode("");
        app().setLoginInfo(null);
        LoginActivity again = start(LoginActivity.class);
        assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, text(again, R.id.gonghao));
        passTime(Duration.ofMillis(1500));
        started(again, MainActivity.class);
        assertEquals(code, app().getUserCode());
        assertEquals(PHONE, app().getLoginInfo().getPhone());
        // The restored login info carries the server's user id and the stored password, not just
        // the phone.
        assertEquals(server.accounts.byCode(code).id, (int) app().getLoginInfo().getUserid());
        assertEquals("old123", app().getLoginInfo().getPassword());
    }

    @Test
    public void theLoginsProfileServesTheAccountScreensOfTheMyPage() {
        Accounts.User user = server.accounts.register(PHONE, "赵六", "zhaoliu", "old123");
        MainActivity main = logInThroughTheIntercityForm(PHONE);
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_my);
        // The head photo on the My page starts the user-info screen for a result; building it from
        // that intent keeps the extras the My page passes.
        page(main, UserSetingsFragment.class).getView().findViewById(R.id.head_photo).performClick();
        Intent info = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity userinfo = Robolectric.buildActivity(UserinfoActivity.class, info).setup().get();
        assertEquals("赵六", text(userinfo, R.id.tv_name));
        userinfo.findViewById(R.id.ll_password).performClick();
        Activity password = Robolectric.buildActivity(UserModifyPsdActivity.class, shadowOf(userinfo).getNextStartedActivity()).setup().get();
        assertEquals("密码修改成功", submit(password, R.id.ok, new int[] {R.id.oldpsd, R.id.newpsd, R.id.reformpsd}, "old123", "new456", "new456"));
        userinfo.findViewById(R.id.ll_email).performClick();
        Activity email = Robolectric.buildActivity(UserModifyEmailAndPhoneActivity.class, shadowOf(userinfo).getNextStartedActivityForResult().intent).setup().get();
        submit(email, R.id.ok, new int[] {R.id.edittext}, "zl@example.com");
        assertEquals("new456", user.password);
        assertEquals("zl@example.com", user.email);
    }

    @Test
    public void loginForAScreenAnswersItInsteadOfOpeningTheMainScreen() {
        // act_from names the caller: from MainHome the login answers with result 100 and opens
        // nothing, while from UserSettings it answers RESULT_OK and broadcasts refresh.
        LoginActivity fromHome = start(LoginActivity.class, "act_from", "MainHome");
        logInWith(fromHome, PHONE, true);
        assertEquals(100, shadowOf(fromHome).getResultCode());
        assertTrue(fromHome.isFinishing());
        assertNull(shadowOf(fromHome).getNextStartedActivity());

        // Taken before the second login so that the refresh it broadcasts is recorded.
        List<String> refreshes = refreshBroadcasts();
        LoginActivity fromSettings = start(LoginActivity.class, "act_from", "UserSettings");
        logInWith(fromSettings, PHONE, true);
        assertEquals(Activity.RESULT_OK, shadowOf(fromSettings).getResultCode());
        assertEquals("refresh", refreshes.get(0));
    }

    @Test
    public void phoneAndCodeAreChecked() {
        LoginActivity activity = start(LoginActivity.class);
        assertEquals("请输入手机号", tap(activity, R.id.send_sms_button));
        // An empty phone skips the send step, and login reports the same missing-phone prompt.
        assertEquals("请输入手机号", logInWith(activity, "", true));
        assertEquals("验证码错误", logInWith(activity, PHONE, false));
        assertFalse(activity.isFinishing());
        assertEquals("", app().getUserCode());
    }

    @Test
    public void registerLinkAndBackKey() {
        LoginActivity activity = start(LoginActivity.class);
        activity.findViewById(R.id.tv_register).performClick();
        started(activity, RegisterActivity.class);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
