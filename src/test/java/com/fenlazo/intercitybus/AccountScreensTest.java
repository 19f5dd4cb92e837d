package com.fenlazo.intercitybus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenlazo.AppTestBase;
import com.fenlazo.javabean.LoginInfoBean;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.Accounts;

/** The intercity app's about screen and its account editors (started as a user-info screen starts them). */
public class AccountScreensTest extends AppTestBase {
    private Accounts.User user;

    @Before
    public void logInRegisteredUser() {
        server.accounts.register("13800000014", "王五", "wangwu", "old123");
        user = logIn("13800000014");
        LoginInfoBean info = app().getLoginInfo();
        info.setName("王五");
        info.setPassword("old123");
    }

    /** Starts the editor, types into the given fields in order, taps ok and waits for the answer's toast. */
    private <T extends Activity> T edit(Class<T> type, Intent intent, int[] ids, String... values) {
        ShadowToast.reset();
        T editor = Robolectric.buildActivity(type, intent).setup().get();
        for (int i = 0; i < ids.length; i++) {
            type(editor, ids[i], values[i]);
        }
        editor.findViewById(R.id.ok).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        return editor;
    }

    private Intent emailOrPhone(String property) {
        return new Intent(app(), UserModifyEmailAndPhoneActivity.class).putExtra("title", "修改")
                .putExtra("tishi", "请输入新的" + property).putExtra("content", "").putExtra("property", property);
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
        Intent intent = new Intent(app(), UserModifyPsdActivity.class);
        UserModifyPsdActivity activity = edit(UserModifyPsdActivity.class, intent,
                new int[] {R.id.oldpsd, R.id.newpsd, R.id.reformpsd}, "old123", "new456", "new456");
        assertEquals("修改密码", text(activity, R.id.title));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals("new456", user.password);
        assertEquals("new456", app().getLoginInfo().getPassword());
    }

    @Test
    public void passwordRulesStopTheChange() {
        Intent intent = new Intent(app(), UserModifyPsdActivity.class);
        int[] inputs = {R.id.oldpsd, R.id.newpsd, R.id.reformpsd};
        String[][] cases = {{"", "new456", "new456", "请输入原密码"}, {"wrong1", "new456", "new456", "旧密码输入有误！"},
                {"old123", "", "", "请输入新密码"}, {"old123", "new45", "new45", "密码不能少于六位"},
                {"old123", "new456", "new457", "两次密码输入不一致！"}};
        for (String[] c : cases) {
            assertFalse(edit(UserModifyPsdActivity.class, intent, inputs, c[0], c[1], c[2]).isFinishing());
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(server.calls.contains("a/sys/user/appModifyPwd"));
        assertEquals("old123", user.password);
    }

    @Test
    public void changesEmailAndPhone() {
        int[] input = {R.id.edittext};
        UserModifyEmailAndPhoneActivity activity = edit(UserModifyEmailAndPhoneActivity.class, emailOrPhone("email"), input, "ww@example.com");
        assertEquals("请输入新的email", text(activity, R.id.tv_tishi));
        assertTrue(activity.isFinishing());
        assertTrue(edit(UserModifyEmailAndPhoneActivity.class, emailOrPhone("phone"), input, "13900000015").isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("ww@example.com", user.email);
        assertEquals("13900000015", user.phone);
        assertEquals("13900000015", app().getLoginInfo().getPhone());
    }

    @Test
    public void emailAndPhoneEditorChecksFormatsAndAnExpiredLogin() {
        int[] input = {R.id.edittext};
        String[][] cases = {{"email", " ", "不能为空"}, {"email", "ww@", "邮箱格式不正确"}, {"phone", "12345678901", "手机格式不正确"}};
        for (String[] c : cases) {
            assertFalse(edit(UserModifyEmailAndPhoneActivity.class, emailOrPhone(c[0]), input, c[1]).isFinishing());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        server.accounts.login("13800000014");
        assertFalse(edit(UserModifyEmailAndPhoneActivity.class, emailOrPhone("phone"), input, "13900000015").isFinishing());
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
