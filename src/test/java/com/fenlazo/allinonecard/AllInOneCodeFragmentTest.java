/*
 * Robolectric tests of the all-in-one card's ride-code page inside the code tab, driven by the
 * stub server's account and card records. Each test sets up a user (only logged in, verified
 * through verifiedUser, or holding a card through claim), then opens the tab with "allinone" as
 * the default card. It reads the status text, action button and QR image and checks which screen a
 * tap starts. Code loads are counted as the server's calls to CODE, so every refresh check depends
 * on that path being exact.
 */
package com.fenlazo.allinonecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenlazo.buscommon.BusCodeTabActivity;
import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.AuthIdentityActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;

import stubserver.Accounts;
import stubserver.AllInOne;

public class AllInOneCodeFragmentTest extends CardTestBase {
	/**
	 * Server path whose call count shows how many codes the page requested.
	 */
	private static final String CODE = "app/yikatongOrder/generatingCode.do";

	@Test
	public void claimedCardShowsItsCodeRefreshesAndOpensTheWallet() {
		Accounts.User user = verifiedUser("13800000031");
		AllInOne.Card card = claim(user, "10.00");
		BusCodeTabActivity tab = codeTab("allinone");
		assertEquals(card.cardNo, prefs().getString("cardNo_allinone", ""));
		assertEquals("李雷", text(tab, R.id.name_text));
		assertEquals(View.GONE, tab.findViewById(R.id.retry_layout).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) tab.findViewById(R.id.qr_image_view)).getDrawable()).getBitmap());
		// Baseline taken after the first load, so the checks below count only the requests caused
		// by the taps and timers that follow.
		int loads = calls(CODE);
		// Two taps with no settle between them: only one extra request is expected, so a tap while
		// the previous load is still fresh must not load again.
		tap(tab, R.id.qr_image_view);
		tap(tab, R.id.qr_image_view);
		settle();
		assertEquals("the fast second tap is ignored", loads + 1, calls(CODE));
		// Sixty seconds of fake time must bring exactly one automatic reload (loads + 2), so the
		// page keeps refreshing while it is shown.
		passTime(Duration.ofSeconds(60));
		settle();
		assertEquals(loads + 2, calls(CODE));

		tap(tab, R.id.card_pack_button);
		started(tab, AllInOneMyCardActivity.class);
		tap(tab, R.id.notice_button);
		assertTrue(started(tab, NoticeDetailActivity.class).getStringExtra("jumpUrl").endsWith("/app/privacy/user_guide.do"));
		tap(tab, R.id.default_card_button);
		assertToast("设置成功");
		assertEquals("allinone", prefs().getString("default_card", ""));

		// the view destroyed and made again (back stack): its code refreshes itself again
		AllInOneCodeFragment code = page(tab, AllInOneCodeFragment.class);
		// Detach and attach destroy and rebuild the fragment's view while the fragment lives on.
		// The new view must load once (loads + 3) and restart its timer, which the next 60 seconds
		// prove (loads + 4).
		tab.getSupportFragmentManager().beginTransaction().detach(code).commitNow();
		tab.getSupportFragmentManager().beginTransaction().attach(code).commitNow();
		settle();
		assertEquals(loads + 3, calls(CODE));
		passTime(Duration.ofSeconds(60));
		settle();
		assertEquals(loads + 4, calls(CODE));
	}

	@Test
	public void eachStateOfTheCardShowsWhatToDo() {
		// logIn alone leaves the server's name and ID number unset, which gives the first status,
		// not verified.
		Accounts.User user = logIn("13800000032");
		BusCodeTabActivity tab = codeTab("allinone");
		assertEquals("未实名认证，请先进行实名认证", text(tab, R.id.status_text));
		tap(tab, R.id.action_button);
		settle();
		started(tab, AuthIdentityActivity.class);

		// Filling in the server user's name and ID number makes the user verified; the tab is
		// reopened after each change so the page fetches the new state.
		user.name = "韩梅梅";
		user.idNumber = "370802199202021234";
		tab = codeTab("allinone");
		assertEquals("未领卡，请先领卡", text(tab, R.id.status_text));
		tap(tab, R.id.action_button);
		started(tab, AllInOneCollectActivity.class);

		// A balance of 1.00 gives the low-balance status while 10.00 in the other tests does not,
		// so the limit lies above 1.00 and at or below 10.00.
		AllInOne.Card card = claim(user, "1.00");
		tab = codeTab("allinone");
		assertEquals("余额不足，请先充值", text(tab, R.id.status_text));
		tap(tab, R.id.action_button);
		started(tab, AllInOneRechargeActivity.class);

		card.balance = new BigDecimal("10.00");
		// An unpaid ride (last argument false) on a funded card gives the unpaid-order status, and
		// its action opens the ride records for this card number.
		server.cards.allInOne.ride(card, "5路", new BigDecimal("2.00"), false);
		tab = codeTab("allinone");
		assertEquals("有未交费订单，请先补交", text(tab, R.id.status_text));
		tap(tab, R.id.action_button);
		assertEquals(card.cardNo, started(tab, AllInOneChengcheRecordActivity.class).getStringExtra("cardNo"));

		// Clearing the rides removes the unpaid order, so only card.state decides each of the
		// three states below, none of which shows the action button.
		card.rides.clear();
		String[][] states = {{"cancelled", "卡片已注销"}, {"banned", "已禁码"}, {"abnormal", "状态异常"}};
		for (String[] state : states) {
			card.state = state[0];
			tab = codeTab("allinone");
			assertEquals(state[1], text(tab, R.id.status_text));
			assertEquals(View.GONE, tab.findViewById(R.id.action_button).getVisibility());
		}
	}

	@Test
	public void identityCheckWhileOfflineHidesTheLoading() {
		logIn("13800000035");
		BusCodeTabActivity tab = codeTab("allinone");
		// The server stops after the page has loaded, so the identity check fails; the loading
		// dialog must then be closed, not left showing.
		server.stop();
		tap(tab, R.id.action_button);
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void refundCanBeCancelledFromTheCode() {
		AllInOne.Card card = claim(verifiedUser("13800000033"), "10.00");
		card.state = "refunding";
		BusCodeTabActivity tab = codeTab("allinone");
		assertEquals("退卡中", text(tab, R.id.status_text));
		tap(tab, R.id.action_button);
		// After settle the server's card is normal again and the retry layout is hidden, so
		// cancelling both reaches the server and brings the code back.
		settle();
		assertEquals("normal", card.state);
		assertEquals(View.GONE, tab.findViewById(R.id.retry_layout).getVisibility());
	}

	@Test
	public void expiredLoginLogsOut() {
		logIn("13800000034");
		// A second server login issues a new code, so the code the app saved no longer matches and
		// the page logs the user out.
		server.accounts.login("13800000034");
		BusCodeTabActivity tab = codeTab("allinone");
		assertLoggedOut(tab);
	}
}
