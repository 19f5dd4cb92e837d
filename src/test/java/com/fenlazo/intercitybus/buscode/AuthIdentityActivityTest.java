/*
 * Tests of the identity verification screen, started as the ride-code screen starts it, as a
 * logged-in user. A flow sends an SMS code, reads the code from the stub server, and submits name,
 * ID number and code. Success must return both values to the caller and store them on the server's
 * user record. The tests also cover the one-minute resend countdown, the form checks that run
 * before any server call, a wrong code, and both ways of closing.
 */
package com.fenlazo.intercitybus.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;

import com.fenlazo.AppTestBase;
import com.fenlazo.intercitybus.R;

import org.junit.Test;

import java.time.Duration;

import stubserver.Accounts;

public class AuthIdentityActivityTest extends AppTestBase {
    private static final String PHONE = "13800000012";
    /**
     * The same number with a different final character is rejected as an invalid ID, so the form
     * validates the last character too.
     */
    private static final String ID = "11010519491231002X";
    private Accounts.User user;

    /** Opens the screen as the ride-code screen does (for a result, no extras). */
    private AuthIdentityActivity start() {
        user = logIn(PHONE);
        return start(AuthIdentityActivity.class);
    }

    private String sendSms(Activity activity) {
        // tap returns the screen's message text, which here must confirm the code was sent.
        assertEquals("验证码已发送", tap(activity, R.id.btn_sendCode));
        return server.accounts.smsCode(PHONE);
    }

    private String submit(Activity activity, String name, String idNo, String sms) {
        type(activity, R.id.et_name, name);
        type(activity, R.id.et_idNo, idNo);
        type(activity, R.id.smsCode, sms);
        // The returned text is what the form reports for this submission.
        return tap(activity, R.id.btn_auth);
    }

    @Test
    public void verifiedIdentityGoesBackToTheCallerAndToTheServer() {
        AuthIdentityActivity activity = start();
        assertEquals("实名认证", text(activity, R.id.layout_title));
        submit(activity, "张三", ID, sendSms(activity));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID, shadowOf(activity).getResultIntent().getStringExtra("idNo"));
        assertEquals("张三", shadowOf(activity).getResultIntent().getStringExtra("name"));
        // The stub server's user record must now hold the verified values.
        assertEquals(ID, user.idNumber);
        assertEquals("张三", user.name);
    }

    @Test
    public void sendCodeButtonCountsDownAMinute() {
        AuthIdentityActivity activity = start();
        sendSms(activity);
        Button button = activity.findViewById(R.id.btn_sendCode);
        // Ten seconds in, the button shows a seconds count and ignores clicks. At 61 seconds, just
        // past the minute, it offers a resend and is clickable again.
        passTime(Duration.ofSeconds(10));
        assertTrue(button.getText().toString().matches("\\d+秒"));
        assertFalse(button.isClickable());
        passTime(Duration.ofSeconds(51));
        assertEquals("重新获取", button.getText().toString());
        assertTrue(button.isClickable());
    }

    @Test
    public void formRulesAndAWrongCodeStopTheVerification() {
        AuthIdentityActivity activity = start();
        String sms = sendSms(activity);
        // A blank (single space) ID number gets the combined prompt for ID number and name.
        assertEquals("请输入身份证号码 姓名", submit(activity, "张三", " ", sms));
        assertEquals("请输入姓名", submit(activity, "", ID, sms));
        assertEquals("请输入正确的身份证号", submit(activity, "张三", "110105194912310021", sms));
        // None of the three form failures reached the server's authentication call.
        assertFalse(server.calls.contains("app/login/authentication.do"));
        // Picks a code guaranteed to differ from the one actually sent.
        assertEquals("验证码错误", submit(activity, "张三", ID, sms.equals("000000") ? "111111" : "000000"));
        assertFalse(activity.isFinishing());
        // A failed verification leaves the user's ID number unset.
        assertNull(user.idNumber);
    }

    @Test
    public void backKeyAndBackButtonClose() {
        AuthIdentityActivity activity = start();
        // The back key finishes the screen directly, without a confirmation dialog.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        AuthIdentityActivity other = start();
        other.findViewById(R.id.fanhui).performClick();
        assertTrue(other.isFinishing());
    }
}
