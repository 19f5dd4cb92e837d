/*
 * Robolectric tests for the identity check screen. A logged-in user asks for an SMS code, fills in
 * name, ID number and code, ticks both agreements and submits. Tests read the issued code from
 * server.accounts instead of the screen. Each outcome is checked in three places: the toast, the
 * activity's result intent and the Accounts.User record from logIn, which the server updates on
 * success. Form rules are checked before any request, so rejected forms leave the authentication
 * call unrecorded.
 */
package com.fenlazo.buscommon.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Accounts;

public class AuthIdentityActivityTest extends AppTestBase {
    private static final String PHONE = "13800000001";
    private static final String ID = "11010519491231002X";
    /**
     * Set by start(); later assertions read this server-side user to see whether an identity was
     * stored.
     */
    private Accounts.User user;

    private AuthIdentityActivity start() {
        user = logIn(PHONE);
        return start(AuthIdentityActivity.class);
    }

    /**
     * Returns the code the server issued for PHONE, so no test needs to know its value.
     */
    private String sendSms(Activity activity) {
        activity.findViewById(R.id.sms_button).performClick();
        settle();
        return server.accounts.smsCode(PHONE);
    }

    /**
     * Every field is set on each submit, so one case's values never carry into the next.
     */
    private void submit(Activity activity, String name, String idNo, String sms, boolean agreed, boolean certified) {
        ((EditText) activity.findViewById(R.id.name_edit)).setText(name);
        ((EditText) activity.findViewById(R.id.id_no_edit)).setText(idNo);
        ((EditText) activity.findViewById(R.id.smsCode)).setText(sms);
        ((CheckBox) activity.findViewById(R.id.user_agreement_check_box)).setChecked(agreed);
        ((CheckBox) activity.findViewById(R.id.certificate_check_box)).setChecked(certified);
        activity.findViewById(R.id.submit_button).performClick();
        settle();
    }

    @Test
    public void smsCodeIsSentAndTheButtonCountsDown() {
        AuthIdentityActivity activity = start();
        assertNotNull(sendSms(activity));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        Button button = activity.findViewById(R.id.sms_button);
        // After 10 s the button shows the seconds left and ignores clicks; after 61 s in total it
        // reads 重新获取 and is clickable again, so the countdown lasts more than 10 and at most 61
        // seconds.
        passTime(Duration.ofSeconds(10));
        assertTrue(button.getText().toString().matches("\\d+秒"));
        assertFalse(button.isClickable());
        passTime(Duration.ofSeconds(51));
        assertEquals("重新获取", button.getText().toString());
        assertTrue(button.isClickable());
    }

    @Test
    public void verifiedIdentityGoesBackToTheCallerAndToTheServer() {
        AuthIdentityActivity activity = start();
        // A correct submit finishes with RESULT_OK, hands idNo and name back to the caller and
        // stores both on the server's user.
        submit(activity, "张三", ID, sendSms(activity), true, true);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID, shadowOf(activity).getResultIntent().getStringExtra("idNo"));
        assertEquals("张三", shadowOf(activity).getResultIntent().getStringExtra("name"));
        assertEquals(ID, user.idNumber);
        assertEquals("张三", user.name);
    }

    @Test
    public void formRulesAndAWrongCodeStopTheVerification() {
        AuthIdentityActivity activity = start();
        String sms = sendSms(activity);
        // Each row holds name, ID number, agreement ticked, certificate ticked and expected toast;
        // a blank ID, each unticked box, an empty name and an ID differing from the valid one in
        // its last character are each refused.
        String[][] cases = {
                {"张三", " ", "1", "1", "请输入身份证号码 姓名"},
                {"张三", ID, "0", "1", "请阅读并同意《用户协议与隐私政策》"},
                {"张三", ID, "1", "0", "请阅读并同意相关证件的使用"},
                {"", ID, "1", "1", "请输入姓名"},
                {"张三", "110105194912310021", "1", "1", "请输入正确的身份证号"},
        };
        for (String[] c : cases) {
            submit(activity, c[0], c[1], sms, c[2].equals("1"), c[3].equals("1"));
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(server.calls.contains("app/login/authentication.do"));
        // Picks a code that surely differs from the real one: if the server sent 000000, 111111 is
        // used instead.
        submit(activity, "张三", ID, sms.equals("000000") ? "111111" : "000000", true, true);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A rejected code must leave the user without a stored ID number.
        assertNull(user.idNumber);
    }

    @Test
    public void agreementOpensAndBackCloses() {
        AuthIdentityActivity activity = start();
        activity.findViewById(R.id.agreement_link).performClick();
        started(activity, YinsixieyiActivity.class);
        // The back key and the header's back button are each checked on their own screen, since
        // the first screen is already finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        AuthIdentityActivity other = start();
        other.findViewById(R.id.fanhui).performClick();
        assertTrue(other.isFinishing());
    }
}
