/*
 * Tests the settings screen and the account-cancel screen it opens. Settings items start the
 * agreement page, two NoticeDetailActivity pages told apart by their layoutTitle extra, a version
 * check against the seeded version, and UnregisterActivity for a result. Cancelling needs the
 * logged-in phone, the agreement tick and a dialog confirm. A success ends with result 1300, which
 * the settings screen passes on when it receives it. The cancel helper performs the last three
 * steps, so tests only type the phone first.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.CheckBox;

import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import config.ApiConfig;
import stubserver.Accounts;

public class SetUpActivityTest extends AppTestBase {
    /**
     * Builds the settings screen directly, with no logged-in user unless the test logs in first.
     */
    private SetUpActivity start() {
        return Robolectric.buildActivity(SetUpActivity.class).setup().get();
    }

    /** Ticks the agreement, confirms and accepts the dialog. */
    private void cancel(UnregisterActivity activity) {
        ((CheckBox) activity.findViewById(R.id.agree_check_box)).setChecked(true);
        // Confirming opens a dialog; only its positive button sends the cancel request, and settle
        // lets the answer be handled before the assertions run.
        activity.findViewById(R.id.confirm_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void exitHandsBack1200() {
        SetUpActivity activity = start();
        activity.findViewById(R.id.exit_button).performClick();
        // 1200 is the result code the exit button hands back to whoever started settings.
        assertEquals(1200, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void opensTheAgreementAndTheServersListPages() throws Exception {
        SetUpActivity activity = start();
        activity.findViewById(R.id.privacy_item).performClick();
        started(activity, YinsixieyiActivity.class);
        int[] items = {R.id.personal_info_item, R.id.sdk_item};
        String[] titles = {"个人信息收集清单", "第三方SDK共享清单"};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(items[i]).performClick();
            Intent next = started(activity, NoticeDetailActivity.class);
            assertEquals(titles[i], next.getStringExtra("layoutTitle"));
        }
        activity.findViewById(R.id.fanhui).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void versionCheckTellsWhetherThereIsANewerVersion() {
        SetUpActivity activity = start();
        activity.findViewById(R.id.version_item).performClick();
        settle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // With the seeded version name the app reports it is up to date; raising it to 1.0.10
        // makes the check offer an update dialog whose positive button opens the APK URL.
        server.seed.getAsJsonObject("version").addProperty("versionName", "1.0.10");
        activity.findViewById(R.id.version_item).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("发现新版本 1.0.10", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(ApiConfig.baseUrl + "app/version/bus.apk", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancellingTheAccountLogsOutAndReaches1300() {
        Accounts.User user = logIn("13800000003");
        SetUpActivity setUp = start();
        setUp.findViewById(R.id.unregister_item).performClick();
        ShadowActivity.IntentForResult next = shadowOf(setUp).getNextStartedActivityForResult();
        // Built from the intent settings started, so the result flows back as it would on a
        // device.
        UnregisterActivity activity = Robolectric.buildActivity(UnregisterActivity.class, next.intent).setup().get();
        ((EditText) activity.findViewById(R.id.phone_input)).setText("13800000003");
        cancel(activity);
        assertEquals("账号已注销", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(1300, shadowOf(activity).getResultCode());
        // Success removes the account on the server and clears the user code, the login info and
        // the code saved in preferences.
        assertNull(server.accounts.byCode(user.code));
        assertEquals("", app().getUserCode());
        assertNull(app().getLoginInfo());
        assertFalse(prefs().contains("code"));

        // Handing 1300 back to settings makes it finish with the same code, passing the cancel on
        // to its own caller.
        shadowOf(setUp).receiveResult(next.intent, 1300, null);
        assertEquals(1300, shadowOf(setUp).getResultCode());
        assertTrue(setUp.isFinishing());
    }

    @Test
    public void cancelNeedsTheUsersPhoneTheTickAndAValidLogin() {
        logIn("13800000003");
        UnregisterActivity activity = Robolectric.buildActivity(UnregisterActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phone_input);
        phone.setText("13800000004");
        activity.findViewById(R.id.confirm_button).performClick();
        assertEquals("请输入正确的账号", ShadowToast.getTextOfLatestToast());
        phone.setText("13800000003");
        activity.findViewById(R.id.confirm_button).performClick();
        assertEquals("请同意风险确定选择框", ShadowToast.getTextOfLatestToast());

        // A second server login makes the app's code stale; the cancel is refused with the
        // expired-login toast, and the local login stays.
        server.accounts.login("13800000003");
        cancel(activity);
        assertEquals("登录状态过期，请重新登录", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals("13800000003", app().getLoginInfo().getPhone());
    }
}
