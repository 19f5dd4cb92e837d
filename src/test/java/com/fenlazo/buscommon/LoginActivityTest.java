/*
 * Robolectric tests of the SMS login screen against the stub server. They cover the code request
 * and the send button's countdown, the checks made before any request, and restoring a saved
 * login. They also cover answering the screen that asked for login, and the register and agreement
 * links. logInThroughScreen is the shared flow: it fills in the phone, requests a code, reads that
 * code back from the server as the phone's holder would, ticks the agreement and submits. It
 * settles after each request so the answer arrives before the next step.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

public class LoginActivityTest extends AppTestBase {
    /**
     * One number for every test here; the server's register, sendSms and smsCode calls are all
     * keyed by it.
     */
    static final String PHONE = "13812341234";

    /** Asks for an SMS code, reads it as the phone's holder does and logs in with it. */
    static void logInThroughScreen(LoginActivity activity, StubServer server, Runnable settle) {
        ((EditText) activity.findViewById(R.id.gonghao)).setText(PHONE);
        // Settling lets the send request reach the server before the code is read back from it.
        activity.findViewById(R.id.send_sms_button).performClick();
        settle.run();
        ((EditText) activity.findViewById(R.id.smsCode)).setText(server.accounts.smsCode(PHONE));
        ((CheckBox) activity.findViewById(R.id.agree_check_box)).setChecked(true);
        // Submitting only after the agreement box is ticked; unticked, the screen refuses before
        // any request, as the refusal test shows.
        activity.findViewById(R.id.loginbt).performClick();
        settle.run();
    }

    @Test
    public void smsCodeThenLoginOpensTheMainScreenAndTheSavedLoginIsRestored() {
        server.accounts.register(PHONE, "张三", "zhangsan", "pw123");
        LoginActivity activity = start(LoginActivity.class);
        logInThroughScreen(activity, server, this::settle);
        Button send = activity.findViewById(R.id.send_sms_button);
        // Right after sending, the button shows a countdown ending in the seconds unit and can't
        // be tapped. After 61 seconds of fake time it shows the retry text again.
        assertTrue(send.getText().toString().endsWith("秒"));
        assertFalse(send.isClickable());

        int id = server.accounts.byCode(app().getUserCode()).id;
        started(activity, MainActivity.class);
        assertTrue(activity.isFinishing());
        // The server's card number is 370801 followed by the user id padded to ten digits, e.g. id
        // 7 gives 3708010000000007.
        String cardNo = String.format("370801%010d", id);
        assertEquals(cardNo, app().getCardNo());
        assertEquals(PHONE, app().getLoginInfo().getPhone());
        SharedPreferences prefs = prefs();
        assertEquals(app().getUserCode(), prefs.getString("code", ""));
        assertEquals(cardNo, prefs.getString("cardNo", ""));
        assertEquals("" + id, prefs.getString("userid", ""));
        passTime(Duration.ofSeconds(61));
        assertEquals("重新获取", send.getText().toString());

        // Only the in-memory login is cleared, not the preferences. The screen restores the saved
        // login on its own, showing a toast, and opens the main screen within the 1500 ms that
        // pass.
        String code = app().getUserCode();
        app().setUserCode("");
        app().setCardNo("");
        app().setLoginInfo(null);
        activity = start(LoginActivity.class);
        assertEquals(PHONE, text(activity, R.id.gonghao));
        assertEquals("自动登录成功", ShadowToast.getTextOfLatestToast());
        passTime(Duration.ofMillis(1500));
        started(activity, MainActivity.class);
        assertEquals(code, app().getUserCode());
        assertEquals(cardNo, app().getCardNo());
        assertEquals("张三", app().getLoginInfo().getName());
        assertEquals("zhangsan", app().getLoginInfo().getLoginName());
        // Email comes back empty and the other fields match the registration, so the restored
        // login carries them.
        assertEquals("", app().getLoginInfo().getEmail());
        assertEquals("pw123", app().getLoginInfo().getPassword());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesEmptyPhoneEmptyCodeUntickedAgreementAndWrongCode() {
        LoginActivity activity = start(LoginActivity.class);
        activity.findViewById(R.id.send_sms_button).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.gonghao, PHONE);
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(activity, R.id.smsCode, "000000");
        activity.findViewById(R.id.loginbt).performClick();
        assertEquals("请阅读并同意《用户协议与隐私政策》", ShadowToast.getTextOfLatestToast());
        // None of the three refusals reached the server: the phone, code and agreement checks run
        // on the device, in that order.
        assertTrue(server.calls.isEmpty());

        // Prefixing the real code with a character keeps it non-empty but wrong, so the server
        // rejects it, the screen stays open and no user code is stored.
        server.accounts.sendSms(PHONE);
        type(activity, R.id.smsCode, "x" + server.accounts.smsCode(PHONE));
        ((CheckBox) activity.findViewById(R.id.agree_check_box)).setChecked(true);
        assertEquals("验证码错误", tap(activity, R.id.loginbt));
        assertFalse(activity.isFinishing());
        assertEquals("", app().getUserCode());
    }

    @Test
    public void loginForAScreenAnswersItAndBroadcastsTheRefresh() {
        List<String> received = refreshBroadcasts();
        // act_from names the screen that asked for login. From MainHome the result code is 100;
        // from UserSettings it is RESULT_OK and no further screen starts.
        LoginActivity fromHome = start(LoginActivity.class, "act_from", "MainHome");
        logInThroughScreen(fromHome, server, this::settle);
        assertEquals(100, shadowOf(fromHome).getResultCode());
        assertTrue(fromHome.isFinishing());

        LoginActivity fromSettings = start(LoginActivity.class, "act_from", "UserSettings");
        logInThroughScreen(fromSettings, server, this::settle);
        assertEquals(Activity.RESULT_OK, shadowOf(fromSettings).getResultCode());
        assertNull(shadowOf(fromSettings).getNextStartedActivity());
        // Each of the two logins sends a refresh broadcast, so exactly two are received.
        assertEquals(2, received.size());
        assertEquals("refresh", received.get(0));
    }

    @Test
    public void registerAndAgreementLinksOpenTheirScreensAndBackCloses() {
        LoginActivity activity = start(LoginActivity.class);
        activity.findViewById(R.id.tv_register).performClick();
        started(activity, RegisterActivity.class);
        activity.findViewById(R.id.privacy_agreement).performClick();
        started(activity, YinsixieyiActivity.class);
        // Back closes the login screen without asking.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
