/*
 * Checks the ride-code screen with Robolectric. Each test logs a user in, sets the next
 * BusCodeView answer and starts BusCodeActivity. It then reads the screen's views, the saved
 * preferences, the test server's records and the URLs that its buttons hand to
 * BusCodeBridgeWebViewActivity. The cases are a null answer, "10001", "10005" and a run with the
 * server stopped.
 */
package com.fenlazo.intercitybus.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dtchuxing.buscode.sdk.BusCodeView;
import com.fenlazo.AppTestBase;
import com.fenlazo.buscommon.buscode.BusCodeBridgeWebViewActivity;
import com.fenlazo.intercitybus.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Accounts;

public class BusCodeActivityTest extends AppTestBase {
    private static final String H5 = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/";
    /**
     * Set by open, so that tests can build the expected card number from its id.
     */
    private Accounts.User user;

    /** Opens the ride code as the main screen's tab does, for a logged-in user. */
    private BusCodeActivity open(String sdkAnswer) {
        user = logIn("13800000011");
        // Set before start, so the answer is already in place when the activity is created.
        BusCodeView.nextAnswer(sdkAnswer);
        return start(BusCodeActivity.class);
    }

    /**
     * Clicks the button and returns the url extra of the BusCodeBridgeWebViewActivity intent it
     * started; every page check in these tests goes through it.
     */
    private static String urlOpenedBy(Activity activity, View button) {
        button.performClick();
        Intent next = started(activity, BusCodeBridgeWebViewActivity.class);
        return next.getStringExtra("url");
    }

    @Test
    public void showsTheCodeAndOpensTheCardPages() {
        BusCodeActivity activity = open(null);
        assertEquals("乘车码", text(activity, R.id.layout_title));
        // The code view's first child holds the code image as its own first child; a drawable
        // there means a code was drawn.
        ViewGroup code = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.code_bus_view)).getChildAt(0);
        assertNotNull(((ImageView) code.getChildAt(0)).getDrawable());
        String cardNo = prefs().getString("cardNo", "");
        // The card number is "3301" followed by the user id padded to 12 digits, so id 7 gives
        // "3301000000000007".
        assertEquals("3301" + String.format("%012d", user.id), cardNo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_mycard).getVisibility());

        assertEquals(H5 + "index/cardList?cardno=" + cardNo, urlOpenedBy(activity, activity.findViewById(R.id.btn_mycard)));
        assertEquals(H5 + "busRecord/index?cardno=" + cardNo, urlOpenedBy(activity, activity.findViewById(R.id.ok)));
        assertEquals(H5 + "help/index?cardno=" + cardNo, urlOpenedBy(activity, activity.findViewById(R.id.btn_help)));
        // The top-up entry has no id, so it is found by its text inside the code view.
        assertEquals(H5 + "deposit/index?cardno=" + cardNo, urlOpenedBy(activity, withText(code, "充值")));
        activity.findViewById(R.id.bt_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAnECardOffersToClaimOne() {
        BusCodeActivity activity = open("10001");
        // With this answer the claim entry opens a page whose URL carries no card number.
        assertEquals(View.GONE, activity.findViewById(R.id.btn_mycard).getVisibility());
        assertEquals(H5 + "index/getCardList", urlOpenedBy(activity, withText(activity.getWindow().getDecorView(), "领取电子卡")));
    }

    @Test
    public void withoutRealNameSavesTheCardAndVerifiesBeforeShowingTheCode() {
        BusCodeActivity activity = open("10005");
        // The test server still stores the card number under the user id, even though the ok
        // button stays hidden.
        assertEquals("3301" + String.format("%012d", user.id), server.cards.busCode.cardNos.get(user.id));
        assertEquals(View.GONE, activity.findViewById(R.id.ok).getVisibility());

        withText(activity.getWindow().getDecorView(), "去实名认证").performClick();
        // settle lets the click's work finish before the intent started for a result is read. The
        // RESULT_OK fed back, with a name and an id number, must make the ok button visible.
        settle();
        ShadowActivity.IntentForResult auth = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthIdentityActivity.class.getName(), auth.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(auth.intent, Activity.RESULT_OK,
                new Intent().putExtra("name", "张三").putExtra("idNo", "11010519491231002X"));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ok).getVisibility());
    }

    @Test
    public void failedRequestsCloseTheSpinner() {
        BusCodeActivity activity = open("10005");
        // With the server stopped, the dialog shown last must be closed both after the
        // verification tap and after a second BusCodeActivity starts.
        server.stop();
        withText(activity.getWindow().getDecorView(), "去实名认证").performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        start(BusCodeActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
