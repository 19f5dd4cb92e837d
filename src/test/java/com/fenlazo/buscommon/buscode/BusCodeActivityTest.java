/*
 * Robolectric tests for the bus-code fragment and the screens it opens. Each test logs a user in
 * and queues the SDK view's next answer with BusCodeView.nextAnswer. It then hosts the fragment in
 * BusCodeTabActivity, which shows either the code or a failure panel. The fragment's buttons open
 * BusCodeBridgeWebViewActivity with a title and an H5 address built from the card number kept in
 * preferences. Pausing and resuming the host makes the fragment ask the SDK again, which is how a
 * test feeds it a second answer.
 */
package com.fenlazo.buscommon.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.dtchuxing.buscode.sdk.BusCodeView;
import com.fenlazo.buscommon.BusCodeTabActivity;
import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import config.ApiConfig;
import stubserver.Accounts;

public class BusCodeActivityTest extends CardTestBase {
	/**
	 * Common prefix of the addresses the buttons open while env keeps its usual value.
	 */
	private static final String H5 = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/";

	/**
	 * Held so tests can pause and resume the host.
	 */
	private ActivityController<BusCodeTabActivity> controller;

	/** The bus-code screen: a fragment only BusCodeTabActivity can host. */
	private BusCodeTabActivity host() {
		controller = Robolectric.buildActivity(BusCodeTabActivity.class).setup();
		BusCodeTabActivity tab = controller.get();
		// commitNow adds the fragment synchronously, so its views exist before settle() and the
		// checks that follow.
		tab.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BusCodeActivity()).commitNow();
		settle();
		return tab;
	}

	private static BusCodeView codeView(Activity activity) {
		// The SDK's BusCodeView is the first child of the code_bus_view container; its own first
		// child is the image the tests inspect.
		return (BusCodeView) ((ViewGroup) activity.findViewById(R.id.code_bus_view)).getChildAt(0);
	}

	/** Taps the SDK view's button that shows this text. */
	private static void tap(Activity activity, String text) {
		withText(codeView(activity), text).performClick();
	}

	private static String page(Activity activity, String title) {
		// Checks that the tap opened the bridge web view with this title and returns its url extra
		// for comparison.
		Intent next = started(activity, BusCodeBridgeWebViewActivity.class);
		assertEquals(title, next.getStringExtra("title"));
		return next.getStringExtra("url");
	}

	@Test
	public void showsTheCodeWithThePhotoAndOpensTheSdkPages() {
		Accounts.User user = logIn("13800000051");
		app().getLoginInfo().setPhoto(ApiConfig.baseUrl + "app/images/news1.png");
		BusCodeTabActivity tab = host();
		// The card number is 3301 followed by the user id padded to twelve digits, for example id
		// 42 gives 3301000000000042.
		String cardNo = String.format("3301%012d", user.id);
		assertEquals(cardNo, prefs().getString("cardNo", ""));
		// The code image must hold a real bitmap, and the photo set on the login info must reach
		// iv_photo.
		assertNotNull(((BitmapDrawable) ((ImageView) codeView(tab).getChildAt(0)).getDrawable()).getBitmap());
		assertTrue(((ImageView) tab.findViewById(R.id.iv_photo)).getDrawable() instanceof BitmapDrawable);

		tap(tab, "充值");
		assertEquals(H5 + "deposit/index?cardno=" + cardNo, page(tab, "乘车码充值"));
		tap(tab, "乘车记录");
		assertEquals(H5 + "busRecord/index?cardno=" + cardNo, page(tab, "乘车记录"));
		tap(tab, "帮助");
		assertEquals(H5 + "help/index?cardno=" + cardNo, page(tab, "帮助"));
		// The title's more button opens the same help page under another title.
		tap(tab, R.id.title_more);
		assertEquals(H5 + "help/index?cardno=" + cardNo, page(tab, "用户须知"));
		// env 1 moves the card-list page to another host; finally sets env back to 2 so later
		// tests see the usual addresses.
		ApiConfig.env = 1;
		try {
			tap(tab, R.id.title_card);
			assertEquals("https://transportpay-thirdapp-h5-test.ibuscloud.com/pages/index/cardList?cardno=" + cardNo,
					page(tab, "卡包"));
		} finally {
			ApiConfig.env = 2;
		}
		// The ok button makes the bus code the default card, stored in preferences as chengchema.
		tap(tab, R.id.ok);
		assertToast("设置成功");
		assertEquals("chengchema", prefs().getString("default_card", ""));
	}

	@Test
	public void failuresShowTheirPanelAndTheLowBalanceDialogOnce() {
		Accounts.User user = logIn("13800000052");
		BusCodeView.nextAnswer("10001");
		BusCodeTabActivity tab = host();
		View panel = tab.findViewById(R.id.code_bus_view);
		// This answer gives the panel the failure background, and its button opens the
		// card-claiming page without a card number; no card is saved to the server.
		assertEquals(R.drawable.bg_bus_code_fail, shadowOf(panel.getBackground()).getCreatedFromResId());
		tap(tab, "领取电子卡");
		assertEquals(H5 + "index/getCardList", page(tab, "领取电子卡"));
		assertEquals(0, calls("app/card/save.do"));

		BusCodeView.nextAnswer("10008");
		// pause().resume() makes the fragment ask the SDK again with the newly queued answer; the
		// SDK's card number is then uploaded once and the low-balance dialog appears.
		controller.pause().resume();
		settle();
		String cardNo = String.format("3301%012d", user.id);
		assertEquals("the SDK's card number is uploaded", cardNo, server.cards.busCode.cardNos.get(user.id));
		AlertDialog lowBalance = dialog();
		assertEquals(1, lowBalanceDialogs());
		assertEquals(1, calls("app/card/save.do"));
		// The dialog's positive button leads to the top-up page for the same card.
		lowBalance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(H5 + "deposit/index?cardno=" + cardNo, page(tab, "乘车码充值"));

		// The same answer again must neither show the dialog a second time nor upload the card
		// again.
		BusCodeView.nextAnswer("10008");
		controller.pause().resume();
		settle();
		assertEquals("shown once", 1, lowBalanceDialogs());
		assertEquals(1, calls("app/card/save.do"));
	}

	/**
	 * Counts every AlertDialog shown so far whose title is the low-balance text; getShownDialogs
	 * keeps earlier dialogs too, so a repeat would raise the count.
	 */
	private static long lowBalanceDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof AlertDialog
				&& "余额不足，请充值".contentEquals(shadowOf((AlertDialog) shown).getTitle())).count();
	}

	@Test
	public void realNameIsAskedForThenHandedToTheSdk() {
		logIn("13800000053");
		BusCodeView.nextAnswer("10005");
		BusCodeTabActivity tab = host();
		tap(tab, "去实名认证");
		settle();
		// For an unverified user the tap starts AuthIdentityActivity for a result; returning
		// RESULT_OK with name and idNo lets the fragment pass them on, after which the code is
		// visible.
		ShadowActivity.IntentForResult auth = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(AuthIdentityActivity.class.getName(), auth.intent.getComponent().getClassName());
		shadowOf(tab).receiveResult(auth.intent, Activity.RESULT_OK,
				new Intent().putExtra("name", "李雷").putExtra("idNo", "370802199001011234"));
		settle();
		assertEquals(View.VISIBLE, codeView(tab).getChildAt(0).getVisibility());

		verifiedUser("13800000054");
		BusCodeView.nextAnswer("10005");
		tab = host();
		tap(tab, "去实名认证");
		settle();
		assertNull("a verified user goes straight to the SDK", shadowOf(tab).getNextStartedActivityForResult());
		assertEquals(View.VISIBLE, codeView(tab).getChildAt(0).getVisibility());

		BusCodeView.nextAnswer("10005");
		tab = host();
		// With the server stopped before the tap, the identity lookup fails: a network-error toast
		// appears and the latest dialog is no longer showing.
		server.stop();
		tap(tab, "去实名认证");
		settle();
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void expiredLoginLogsOut() {
		logIn("13800000055");
		// A second server-side login for the same phone leaves the app's login out of date, so
		// hosting the fragment must end in logout.
		server.accounts.login("13800000055");
		BusCodeTabActivity tab = host();
		assertLoggedOut(tab);
	}

	@Test
	public void demoPagesLoadInTheBridgeWebView() throws Exception {
		// The recharge screen reads its card number from preferences, so it is written before the
		// start; commit() makes the write synchronous.
		prefs().edit().putString("cardNo", "3301000000000007").commit();
		CardRechargeActivity recharge = start(CardRechargeActivity.class);
		WebView page = (WebView) ((ViewGroup) recharge.findViewById(R.id.fl_webview)).getChildAt(0);
		assertEquals(H5 + "deposit/index?cardno=3301000000000007", shadowOf(page).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());

		MainJsActivity demo = start(MainJsActivity.class);
		// The demo's add button loads the bundled example page from assets, and bt_sdk opens the
		// bus-code host.
		tap(demo, R.id.bt_add);
		page = (WebView) ((ViewGroup) demo.findViewById(R.id.fl_webview)).getChildAt(0);
		assertEquals("file:///android_asset/ExampleApp.html", shadowOf(page).getLastLoadedUrl());
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
		tap(demo, R.id.bt_sdk);
		started(demo, BusCodeTabActivity.class);
	}
}
