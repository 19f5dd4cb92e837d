package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LoginActivityTest extends AppTestBase {
    private static final String PHONE = "13800000021";

    /** Starts the login screen as the launcher does (no extras) or as the main screen does (act_from). */
    private LoginActivity start(String actFrom) {
        Intent intent = new Intent(app(), LoginActivity.class);
        if (actFrom != null) {
            intent.putExtra("act_from", actFrom);
        }
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private String logInWith(LoginActivity activity, String phone, boolean rightCode) {
        type(activity, R.id.gonghao, phone);
        if (!phone.isEmpty()) {
            assertEquals("验证码已发送", tap(activity, R.id.send_sms_button));
        }
        String sms = server.accounts.smsCode(phone);
        type(activity, R.id.smsCode, rightCode ? sms : "000000".equals(sms) ? "111111" : "000000");
        return tap(activity, R.id.loginbt);
    }

    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void smsLoginOpensTheMainScreenAndTheNextStartLogsInByItself() {
        LoginActivity activity = start(null);
        logInWith(activity, PHONE, true);
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        String code = server.accounts.byCode(app().getUserCode()).code;
        SharedPreferences prefs = app().getSharedPreferences("config_user", Context.MODE_PRIVATE);
        assertEquals(code, prefs.getString("code", ""));
        assertEquals(PHONE, app().getLoginInfo().getPhone());

        app().setUserCode("");
        app().setLoginInfo(null);
        LoginActivity again = start(null);
        assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, text(again, R.id.gonghao));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), next(again));
        assertEquals(code, app().getUserCode());
        assertEquals(PHONE, app().getLoginInfo().getPhone());
        assertEquals(server.accounts.byCode(code).id, (int) app().getLoginInfo().getUserid());
    }

    @Test
    public void loginForAScreenAnswersItInsteadOfOpeningTheMainScreen() {
        LoginActivity fromHome = start("MainHome");
        logInWith(fromHome, PHONE, true);
        assertEquals(100, shadowOf(fromHome).getResultCode());
        assertTrue(fromHome.isFinishing());
        assertNull(next(fromHome));

        List<String> refreshes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshes.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("android.intent.action.CART_BROADCAST"));
        LoginActivity fromSettings = start("UserSettings");
        logInWith(fromSettings, PHONE, true);
        assertEquals(Activity.RESULT_OK, shadowOf(fromSettings).getResultCode());
        assertEquals("refresh", refreshes.get(0));
    }

    @Test
    public void phoneAndCodeAreChecked() {
        LoginActivity activity = start(null);
        assertEquals("请输入手机号", tap(activity, R.id.send_sms_button));
        assertEquals("请输入手机号", logInWith(activity, "", true));
        assertEquals("验证码错误", logInWith(activity, PHONE, false));
        assertFalse(activity.isFinishing());
        assertEquals("", app().getUserCode());
    }

    @Test
    public void registerLinkAndBackKey() {
        LoginActivity activity = start(null);
        activity.findViewById(R.id.tv_register).performClick();
        assertEquals(RegisterActivity.class.getName(), next(activity));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
