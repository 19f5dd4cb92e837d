package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class LoginActivityTest extends AppTestBase {
    private static final String PHONE = "13800000021";

    private String logInWith(LoginActivity activity, String phone, boolean rightCode) {
        type(activity, R.id.gonghao, phone);
        if (!phone.isEmpty()) {
            assertEquals("验证码已发送", tap(activity, R.id.send_sms_button));
        }
        String sms = server.accounts.smsCode(phone);
        type(activity, R.id.smsCode, rightCode ? sms : "000000".equals(sms) ? "111111" : "000000");
        return tap(activity, R.id.loginbt);
    }

    @Test
    public void smsLoginOpensTheMainScreenAndTheNextStartLogsInByItself() {
        LoginActivity activity = start(LoginActivity.class);
        logInWith(activity, PHONE, true);
        started(activity, MainActivity.class);
        assertTrue(activity.isFinishing());
        String code = server.accounts.byCode(app().getUserCode()).code;
        assertEquals(code, prefs().getString("code", ""));
        assertEquals(PHONE, app().getLoginInfo().getPhone());

        app().setUserCode("");
        app().setLoginInfo(null);
        LoginActivity again = start(LoginActivity.class);
        assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, text(again, R.id.gonghao));
        passTime(Duration.ofMillis(1500));
        started(again, MainActivity.class);
        assertEquals(code, app().getUserCode());
        assertEquals(PHONE, app().getLoginInfo().getPhone());
        assertEquals(server.accounts.byCode(code).id, (int) app().getLoginInfo().getUserid());
    }

    @Test
    public void loginForAScreenAnswersItInsteadOfOpeningTheMainScreen() {
        LoginActivity fromHome = start(LoginActivity.class, "act_from", "MainHome");
        logInWith(fromHome, PHONE, true);
        assertEquals(100, shadowOf(fromHome).getResultCode());
        assertTrue(fromHome.isFinishing());
        assertNull(shadowOf(fromHome).getNextStartedActivity());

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
