/*
 * Fills and submits RegisterActivity's form against the stub server's accounts and checks the
 * message each submit returns. A valid form registers the user and closes the screen. Each rule on
 * phone, login name and password gives its own message while the screen stays open, and so does a
 * phone that is already taken.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlazo.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppTestBase {
    private RegisterActivity activity;

    /**
     * The order of the inputs the submit helper fills, matching the order of the values passed to
     * it.
     */
    private static final int[] FORM = {R.id.phone_input, R.id.name_input, R.id.login_name_input, R.id.password_input,
            R.id.confirm_password_input};

    private String submit(String phone, String loginName, String password, String confirm) {
        // The real name is always the same; the returned message is what each test compares.
        return submit(activity, R.id.ok, FORM, phone, "张三", loginName, password, confirm);
    }

    @Test
    public void registersAUserWhoCanThenLogIn() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("注册成功", submit("13912345678", "zhangsan", "secret", "secret"));
        assertTrue(activity.isFinishing());
        // A stub-side login by phone returns the new account, which shows the login name was
        // stored.
        assertEquals("zhangsan", server.accounts.login("13912345678").loginName);
    }

    @Test
    public void takesNumbersOfTheNewerRanges() {
        for (String phone : new String[] {"19912345678", "16612345678"}) {
            activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
            // The login names user199 and user166 keep the two registrations apart.
            assertEquals("注册成功", submit(phone, "user" + phone.substring(0, 3), "secret", "secret"));
        }
    }

    @Test
    public void checksTheFormAndTakenPhones() {
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("手机号不能为空", submit("", "zhangsan", "secret", "secret"));
        // Ten digits are refused as a phone number.
        assertEquals("请输入有效的手机号", submit("1391234567", "zhangsan", "secret", "secret"));
        // Two characters are too short for a login name.
        assertEquals("登录名不少于3位", submit("13912345678", "zs", "secret", "secret"));
        assertEquals("登录密码不能为空且大于3个有效字符", submit("13912345678", "zhangsan", "ab", "ab"));
        // The confirmation differs only in the case of one letter and is still refused, so the
        // comparison is case-sensitive.
        assertEquals("两次密码输入不一致", submit("13912345678", "zhangsan", "secret", "secreT"));
        // A stub-side login for this phone turns it into a registered number before the next
        // submit.
        server.accounts.login("13912345678");
        assertEquals("该手机号已注册", submit("13912345678", "zhangsan", "secret", "secret"));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }
}
