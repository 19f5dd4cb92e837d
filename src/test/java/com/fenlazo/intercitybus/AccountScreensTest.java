/*
 * Tests the intercity app's about screen, the password editor and the shared e-mail and phone
 * editor, all for a user registered with password old123 and logged in before each test. submit
 * types values into the listed field ids in order, taps ok and yields the message shown, so each
 * case compares one message. Successful edits are checked on the stub server's user and, for the
 * password and the phone, also on the app's login info.
 */
package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenlazo.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Accounts;

/** The intercity app's about screen and its account editors (started as a user-info screen starts them). */
public class AccountScreensTest extends AppTestBase {
    /**
     * Field ids that submit fills in order: the single editor field, or the old, new and repeated
     * password.
     */
    private static final int[] EDIT = {R.id.edittext}, PASSWORDS = {R.id.oldpsd, R.id.newpsd, R.id.reformpsd};
    private Accounts.User user;

    @Before
    public void logInRegisteredUser() {
        server.accounts.register("13800000014", "王五", "wangwu", "old123");
        user = logIn("13800000014");
    }

    /** The editor as a user-info screen opens it for the e-mail or the phone. */
    private Activity emailOrPhone(String property) {
        // tishi is the prompt shown in tv_tishi, and property picks which account value the editor
        // changes.
        Intent intent = new Intent(app(), UserModifyEmailAndPhoneActivity.class).putExtra("title", "修改")
                .putExtra("tishi", "请输入新的" + property).putExtra("content", "").putExtra("property", property);
        return Robolectric.buildActivity(UserModifyEmailAndPhoneActivity.class, intent).setup().get();
    }

    @Test
    public void aboutShowsTitleVersionAndTheServersQrCode() {
        AboutUserActivity activity = Robolectric.buildActivity(AboutUserActivity.class).setup().get();
        assertEquals("关于我们", text(activity, R.id.layout_title));
        assertEquals("版本：1.0.0", text(activity, R.id.tv_version));
        waitFor(() -> server.calls.contains("app/qrcode.png"));
        assertTrue(server.calls.contains("app/qrcode.png"));
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changesThePassword() {
        UserModifyPsdActivity activity = Robolectric.buildActivity(UserModifyPsdActivity.class).setup().get();
        assertEquals("修改密码", text(activity, R.id.title));
        assertEquals("密码修改成功", submit(activity, R.id.ok, PASSWORDS, "old123", "new456", "new456"));
        assertTrue(activity.isFinishing());
        assertEquals("new456", user.password);
        assertEquals("new456", app().getLoginInfo().getPassword());
    }

    @Test
    public void passwordRulesStopTheChange() {
        UserModifyPsdActivity activity = Robolectric.buildActivity(UserModifyPsdActivity.class).setup().get();
        // Each row holds the old, new and repeated password plus the expected message: empty old,
        // wrong old, empty new, five characters where six are needed, and a mismatched repeat.
        String[][] cases = {{"", "new456", "new456", "请输入原密码"}, {"wrong1", "new456", "new456", "旧密码输入有误！"},
                {"old123", "", "", "请输入新密码"}, {"old123", "new45", "new45", "密码不能少于六位"},
                {"old123", "new456", "new457", "两次密码输入不一致！"}};
        for (String[] c : cases) {
            assertEquals(c[3], submit(activity, R.id.ok, PASSWORDS, c[0], c[1], c[2]));
        }
        assertFalse(activity.isFinishing());
        // Every case stops before the server is asked, so the stored password stays old123.
        assertFalse(server.calls.contains("a/sys/user/appModifyPwd"));
        assertEquals("old123", user.password);
    }

    @Test
    public void changesEmailAndPhone() {
        Activity activity = emailOrPhone("email");
        assertEquals("请输入新的email", text(activity, R.id.tv_tishi));
        submit(activity, R.id.ok, EDIT, "ww@example.com");
        assertTrue(activity.isFinishing());
        activity = emailOrPhone("phone");
        assertEquals("修改成功", submit(activity, R.id.ok, EDIT, "13900000015"));
        assertTrue(activity.isFinishing());
        assertEquals("ww@example.com", user.email);
        assertEquals("13900000015", user.phone);
        assertEquals("13900000015", app().getLoginInfo().getPhone());
    }

    @Test
    public void emailAndPhoneEditorChecksFormatsAndAnExpiredLogin() {
        Activity email = emailOrPhone("email");
        // A single space counts as empty; ww@ fails the e-mail format, and an 11-digit number
        // starting with 12 fails the phone format.
        assertEquals("不能为空", submit(email, R.id.ok, EDIT, " "));
        assertEquals("邮箱格式不正确", submit(email, R.id.ok, EDIT, "ww@"));
        Activity phone = emailOrPhone("phone");
        assertEquals("手机格式不正确", submit(phone, R.id.ok, EDIT, "12345678901"));
        // A second server login leaves the app's code outdated, so a valid phone is refused as an
        // expired login.
        server.accounts.login("13800000014");
        assertEquals("登录状态过期，请重新登录", submit(phone, R.id.ok, EDIT, "13900000015"));
        assertFalse(email.isFinishing() || phone.isFinishing());
    }
}
