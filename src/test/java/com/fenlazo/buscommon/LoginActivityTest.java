package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

public class LoginActivityTest extends AppTestBase {
    static final String PHONE = "13812341234";

    /** Asks for an SMS code, reads it as the phone's holder does and logs in with it. */
    static void logInThroughScreen(LoginActivity activity, StubServer server, Runnable settle) {
        ((EditText) activity.findViewById(R.id.gonghao)).setText(PHONE);
        activity.findViewById(R.id.send_sms_button).performClick();
        settle.run();
        ((EditText) activity.findViewById(R.id.smsCode)).setText(server.accounts.smsCode(PHONE));
        ((CheckBox) activity.findViewById(R.id.agree_check_box)).setChecked(true);
        activity.findViewById(R.id.loginbt).performClick();
        settle.run();
    }

    @Test
    public void smsCodeThenLoginOpensTheMainScreen() {
        LoginActivity activity = start(LoginActivity.class);
        logInThroughScreen(activity, server, this::settle);
        Button send = activity.findViewById(R.id.send_sms_button);
        assertTrue(send.getText().toString().endsWith("秒"));
        assertFalse(send.isClickable());

        int id = server.accounts.byCode(app().getUserCode()).id;
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        String cardNo = String.format("370801%010d", id);
        assertEquals(cardNo, app().getCardNo());
        assertEquals(PHONE, app().getLoginInfo().getPhone());
        SharedPreferences prefs = prefs();
        assertEquals(app().getUserCode(), prefs.getString("code", ""));
        assertEquals(cardNo, prefs.getString("cardNo", ""));
        assertEquals("" + id, prefs.getString("userid", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新获取", send.getText().toString());
    }

    @Test
    public void refusesEmptyPhoneEmptyCodeUntickedAgreementAndWrongCode() {
        LoginActivity activity = start(LoginActivity.class);
        activity.findViewById(R.id.send_sms_button).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.gonghao)).setText(PHONE);
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.smsCode)).setText("000000");
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请阅读并同意《用户协议与隐私政策》", ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.isEmpty());

        server.accounts.sendSms(PHONE);
        ((EditText) activity.findViewById(R.id.smsCode)).setText("x" + server.accounts.smsCode(PHONE));
        ((CheckBox) activity.findViewById(R.id.agree_check_box)).setChecked(true);
        activity.findViewById(R.id.loginbt).performClick();
        settle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("", app().getUserCode());
    }

    @Test
    public void loginForAScreenAnswersItAndBroadcastsTheRefresh() {
        List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("android.intent.action.CART_BROADCAST"));

        LoginActivity fromHome = start(LoginActivity.class, "act_from", "MainHome");
        logInThroughScreen(fromHome, server, this::settle);
        assertEquals(100, shadowOf(fromHome).getResultCode());
        assertTrue(fromHome.isFinishing());

        LoginActivity fromSettings = start(LoginActivity.class, "act_from", "UserSettings");
        logInThroughScreen(fromSettings, server, this::settle);
        assertEquals(Activity.RESULT_OK, shadowOf(fromSettings).getResultCode());
        assertEquals(null, shadowOf(fromSettings).getNextStartedActivity());
        assertEquals(2, received.size());
        assertEquals("refresh", received.get(0));
    }

    @Test
    public void savedLoginIsRestoredWithTheCardNumberAndProfile() {
        server.accounts.register(PHONE, "张三", "zhangsan", "pw123");
        logInThroughScreen(start(LoginActivity.class), server, this::settle);
        assertEquals("pw123", app().getLoginInfo().getPassword());
        String code = app().getUserCode();
        app().setUserCode("");
        app().setCardNo("");
        app().setLoginInfo(null);
        LoginActivity activity = start(LoginActivity.class);
        assertEquals(PHONE, ((EditText) activity.findViewById(R.id.gonghao)).getText().toString());
        assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(code, app().getUserCode());
        assertEquals(String.format("370801%010d", app().getLoginInfo().getUserid()), app().getCardNo());
        assertEquals("张三", app().getLoginInfo().getName());
        assertEquals("zhangsan", app().getLoginInfo().getLoginName());
        assertEquals("", app().getLoginInfo().getEmail());
        assertEquals("pw123", app().getLoginInfo().getPassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void registerAndAgreementLinksOpenTheirScreensAndBackCloses() {
        LoginActivity activity = start(LoginActivity.class);
        activity.findViewById(R.id.tv_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.privacy_agreement).performClick();
        assertEquals(YinsixieyiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
