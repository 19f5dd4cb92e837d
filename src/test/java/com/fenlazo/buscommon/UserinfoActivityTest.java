/*
 * Tests UserinfoActivity and its two editor screens, each time for a user registered and logged in
 * before the test. The head photo goes from a gallery pick to a crop written into an app-owned
 * file-provider URI, and then to an upload; when no app can crop, the picked picture itself is
 * uploaded. Phone and email edits run through UserModifyEmailAndPhoneActivity, with the "property"
 * extra choosing which one, and password changes run through UserModifyPsdActivity. Each test
 * checks the returned message, the stub server's user record and what the info screen shows
 * afterwards.
 */
package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenlazo.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import stubserver.Accounts;

public class UserinfoActivityTest extends AppTestBase {
    /**
     * EDIT is the phone/email editor's single field; PASSWORDS are the old, new and repeated new
     * password, in submit order.
     */
    private static final int[] EDIT = {R.id.edittext}, PASSWORDS = {R.id.oldpsd, R.id.newpsd, R.id.reformpsd};
    private Accounts.User user;

    /** A registered user after login: name, login name, e-mail and password known on both sides. */
    @Before
    public void logInRegisteredUser() {
        // The email is set only on the stub account, so seeing it on screen shows the details come
        // from the server.
        server.accounts.register("13800000001", "李四", "lisi", "old123").email = "lisi@example.com";
        user = logIn("13800000001");
    }

    @Test
    public void showsTheUserAndUploadsAPickedAndCroppedHeadPhoto() throws Exception {
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        assertEquals("13800000001", text(activity, R.id.tv_phone));
        assertEquals("lisi@example.com", text(activity, R.id.tv_email));
        assertEquals("lisi", text(activity, R.id.tv_login_name));
        assertEquals("李四", text(activity, R.id.tv_name));

        activity.findViewById(R.id.ll_head_photo).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery pick is answered with a media URI, and the screen then asks for a crop of
        // that picture.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // the crop app's picture, at the app's own URI that it was given to write to
        Uri out = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output has to be a file-provider URI owned by the app, because the crop app
        // writes into it.
        assertEquals(activity.getPackageName() + ".fileProvider", out.getAuthority());
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
        // Registers a 250 by 250 JPEG at the output URI as the cropped picture the screen reads
        // back.
        shadowOf(activity.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(picture.toByteArray()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.accounts.byCode(user.code).photo);
        // The photo URL kept in the preferences follows the server's new value.
        assertEquals(user.photo, prefs().getString("photo", ""));
        // Result code 1100 and the "photo" extra are what the user-settings page reads to replace
        // its head image.
        assertEquals(1100, shadow.getResultCode());
        assertNotNull(shadow.getResultIntent().getParcelableExtra("photo"));
    }

    @Test
    public void withoutACropAppThePickedPhotoIsUploaded() throws Exception {
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        activity.findViewById(R.id.ll_head_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picked picture is a real 320 by 200 JPEG file in the external cache, readable
        // through its file URI.
        File picked = new File(activity.getExternalCacheDir(), "picked.jpg");
        try (FileOutputStream stream = new FileOutputStream(picked)) {
            Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, stream);
        }
        // With activity checking on, starting an intent that no activity resolves fails. The crop
        // request therefore finds no crop app, and the screen uploads the picked file instead.
        shadowOf(app()).checkActivities(true);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertNotNull(server.accounts.byCode(user.code).photo);
    }

    @Test
    public void changesPhoneAndEmailAndShowsThemOnReturn() {
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        int[] rows = {R.id.ll_phone, R.id.ll_email}, shown = {R.id.tv_phone, R.id.tv_email};
        String[][] edits = {{"phone", "13900000002"}, {"email", "li4@example.com"}};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(rows[i]).performClick();
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(edits[i][0], next.intent.getStringExtra("property"));
            // The editor is built from the exact intent the info screen started, so it receives
            // the same property.
            Activity editor = Robolectric.buildActivity(UserModifyEmailAndPhoneActivity.class, next.intent).setup().get();
            submit(editor, R.id.ok, EDIT, edits[i][1]);
            assertTrue(editor.isFinishing());
            // The result is cancelled, yet the screen shows the new value, so what it shows does
            // not depend on the result code.
            shadowOf(activity).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
            assertEquals(edits[i][1], text(activity, shown[i]));
        }
        // The shared user object is the stub server's record, so these checks read what the server
        // stored.
        assertEquals("13900000002", user.phone);
        assertEquals("li4@example.com", user.email);
    }

    @Test
    public void editorChecksFormatsAndAnExpiredLogin() {
        Intent intent = new Intent(app(), UserModifyEmailAndPhoneActivity.class).putExtra("property", "email");
        Activity editor = Robolectric.buildActivity(UserModifyEmailAndPhoneActivity.class, intent).setup().get();
        // An address with nothing after "@" is refused, and the editor stays open.
        assertEquals("邮箱格式不正确", submit(editor, R.id.ok, EDIT, "lisi@"));
        assertFalse(editor.isFinishing());
        intent.putExtra("property", "phone");
        editor = Robolectric.buildActivity(UserModifyEmailAndPhoneActivity.class, intent).setup().get();
        // Eleven digits starting with 12 are refused as a phone number.
        assertEquals("手机格式不正确", submit(editor, R.id.ok, EDIT, "12345678901"));
        // A new stub-side login for the same phone makes the editor's login stale. A valid number
        // now gets the expired-login reply, and the editor stays open.
        server.accounts.login("13800000001");
        assertEquals("登录状态过期，请重新登录", submit(editor, R.id.ok, EDIT, "13900000002"));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void changesThePasswordFromTheUserInfoScreen() {
        UserinfoActivity activity = Robolectric.buildActivity(UserinfoActivity.class).setup().get();
        activity.findViewById(R.id.ll_password).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity editor = Robolectric.buildActivity(UserModifyPsdActivity.class, intent).setup().get();
        assertEquals("密码修改成功", submit(editor, R.id.ok, PASSWORDS, "old123", "new456", "new456"));
        assertTrue(editor.isFinishing());
        assertEquals("new456", user.password);
        // The new password also replaces the one kept in the app's local login info.
        assertEquals("new456", app().getLoginInfo().getPassword());
    }

    @Test
    public void passwordRules() {
        Activity editor = Robolectric.buildActivity(UserModifyPsdActivity.class).setup().get();
        // The old password is checked first, then a minimum of six characters, then that both new
        // entries match; none of these failures changes the stored password.
        assertEquals("旧密码输入有误！", submit(editor, R.id.ok, PASSWORDS, "wrong1", "new456", "new456"));
        assertEquals("密码不能少于六位", submit(editor, R.id.ok, PASSWORDS, "old123", "new45", "new45"));
        assertEquals("两次密码输入不一致！", submit(editor, R.id.ok, PASSWORDS, "old123", "new456", "new457"));
        assertEquals("old123", user.password);
    }
}
