/*
 * Tests the ride-code page inside BusCodeTabActivity. It covers which fragment opens for each
 * default-card value passed to codeTab, the steps from no card to a showing QR code, and how often
 * the code reloads. It also covers the messages shown for a card's state and for server errors.
 * Reloads are measured by counting calls to the QR path, before and after taps and after
 * sixty-second waits.
 */
package com.fenlazo.buscommon.hengyucode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.fenlazo.allinonecard.AllInOneCodeFragment;
import com.fenlazo.buscommon.BusCodeTabActivity;
import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.AuthIdentityActivity;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;

import config.ApiConfig;
import stubserver.Accounts;
import stubserver.Cards;

public class HengyuCodeFragmentTest extends CardTestBase {
	/**
	 * Server path whose call count measures how many QR codes the page has asked for.
	 */
	private static final String QR = "yktService/qrQRCode/v1";

	/**
	 * Builds the same number the server gives a user's card: the prefix plus the id padded to ten
	 * digits.
	 */
	private static String cardNo(Accounts.User user) {
		return String.format("370801%010d", user.id);
	}

	@Test
	public void opensTheDefaultCardsCode() {
		logIn("13800000001");
		// With "allinone", AllInOneCodeFragment fills fragmentLayout2 and its tab is hidden.
		// Tapping the hengyu tab hides that fragment and puts HengyuCodeFragment in
		// fragmentLayout1.
		BusCodeTabActivity tab = codeTab("allinone");
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout2) instanceof AllInOneCodeFragment);
		assertEquals(View.GONE, tab.findViewById(R.id.all_in_one_tab).getVisibility());
		tap(tab, R.id.hengyu_tab);
		assertTrue(page(tab, AllInOneCodeFragment.class).isHidden());
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1) instanceof HengyuCodeFragment);
		tab = codeTab("hengyu");
		assertTrue(tab.getSupportFragmentManager().findFragmentById(R.id.fragmentLayout1) instanceof HengyuCodeFragment);
		tap(tab, R.id.fanhui);
		assertTrue(tab.isFinishing());
	}

	@Test
	public void newCardIsRegisteredThenShowsTheCodeAndRefreshes() {
		Accounts.User user = verifiedUser("13800000002");
		BusCodeTabActivity tab = codeTab("hengyu");
		// The card number is stored in prefs under "cardNo" as soon as the page opens, before any
		// card exists. The error layout then asks the user to get a card.
		assertEquals(cardNo(user), prefs().getString("cardNo", ""));
		assertEquals("李雷", text(tab, R.id.name_text));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.error_layout).getVisibility());
		assertEquals("未领卡，请先领卡", text(tab, R.id.message_text));
		// The first action registers the card under the holder's name. With a zero balance, the
		// message changes and the same button now opens recharge.
		tap(tab, R.id.action_button);
		settle();
		// registered with the holder's name; a new card holds nothing yet
		assertEquals("李雷", server.cards.hengyu.get(cardNo(user)).name);
		assertEquals("余额不足，请先充值", text(tab, R.id.message_text));
		tap(tab, R.id.action_button);
		assertEquals(cardNo(user), started(tab, HengyuCodeRechargeActivity.class).getStringExtra("cardNo"));

		// Giving the card 10.00 and tapping the code lets it load: the error layout hides and a
		// bitmap is drawn.
		server.cards.hengyu.get(cardNo(user)).balance = new BigDecimal("10.00");
		tap(tab, R.id.qr_image);
		settle();
		assertEquals(View.GONE, tab.findViewById(R.id.error_layout).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) tab.findViewById(R.id.qr_image)).getDrawable()).getBitmap());
		// A tap right after a load adds no call. Sixty seconds later the code reloads once more,
		// to loads + 1.
		int loads = calls(QR);
		tap(tab, R.id.qr_image);
		settle();
		assertEquals("a fast second tap is ignored", loads, calls(QR));
		passTime(Duration.ofSeconds(60));
		settle();
		assertEquals(loads + 1, calls(QR));

		tap(tab, R.id.card_button);
		assertEquals(cardNo(user), started(tab, HengyuMyCardActivity.class).getStringExtra("cardNo"));
		tap(tab, R.id.notice_button);
		assertTrue(started(tab, NoticeDetailActivity.class).getStringExtra("jumpUrl").endsWith("/app/privacy/chengchema_guide.do"));
		// The default-card button saves "hengyu" under "default_card".
		tap(tab, R.id.default_card_button);
		assertEquals("hengyu", prefs().getString("default_card", ""));

		// a code asked for, the view destroyed before it comes (back stack), then made again
		HengyuCodeFragment code = page(tab, HengyuCodeFragment.class);
		// The count goes from loads + 1 to loads + 3 across the tap, the detach before the answer
		// arrives, and the re-attach. One more timed reload then shows that the new view keeps
		// refreshing.
		tab.findViewById(R.id.qr_image).performClick();
		tab.getSupportFragmentManager().beginTransaction().detach(code).commitNow();
		settle();
		tab.getSupportFragmentManager().beginTransaction().attach(code).commitNow();
		settle();
		assertEquals(loads + 3, calls(QR));
		passTime(Duration.ofSeconds(60));
		settle();
		assertEquals("the new view's code refreshes itself", loads + 4, calls(QR));
	}

	@Test
	public void unverifiedUserIsSentToRealNameVerification() {
		// For a user without real-name verification, the first action shows the verification
		// message and the second opens AuthIdentityActivity.
		logIn("13800000003");
		BusCodeTabActivity tab = codeTab("");
		tap(tab, R.id.action_button);
		settle();
		assertEquals("未实名认证，请先进行实名认证", text(tab, R.id.message_text));
		tap(tab, R.id.action_button);
		started(tab, AuthIdentityActivity.class);

		tab = codeTab("");
		// On a new tab with the server stopped, the action gives a network toast and leaves no
		// loading dialog open.
		server.stop();
		tap(tab, R.id.action_button);
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void showsTheStateOfTheCard() {
		Accounts.User user = verifiedUser("13800000004");
		Cards.Card card = new Cards.Card(cardNo(user));
		card.balance = new BigDecimal("5.00");
		server.cards.hengyu.put(card.cardNo, card);
		// Saving "hengyu" as default before the build makes the tab open on this card. With 5.00
		// on it, no error shows.
		prefs().edit().putString("default_card", "hengyu").commit();
		ActivityController<BusCodeTabActivity> code = Robolectric.buildActivity(BusCodeTabActivity.class).setup();
		settle();
		BusCodeTabActivity tab = code.get();
		assertEquals(View.GONE, tab.findViewById(R.id.error_layout).getVisibility());
		// refunded through the wallet, then back on the code page: its state in place of the code
		tap(tab, R.id.card_button);
		Intent wallet = started(tab, HengyuMyCardActivity.class);
		// The code page is paused while the wallet screen performs the refund. Resuming it reloads
		// the card, so the refund state replaces the code.
		code.pause();
		refund(Robolectric.buildActivity(HengyuMyCardActivity.class, wallet).setup().get(), () -> card.state, "退卡申请已提交，预计7日内到账");
		code.resume();
		settle();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.error_layout).getVisibility());
		assertEquals("退卡中", text(tab, R.id.message_text));
		// a wrong issuer, and any other answer (here a bad signature) with its message
		String issuer = ApiConfig.issuer;
		String signKey = ApiConfig.signKey;
		try {
			ApiConfig.issuer = "other";
			assertEquals("Issuer使用错误", text(codeTab("hengyu"), R.id.message_text));
			ApiConfig.issuer = issuer;
			ApiConfig.signKey = "other-key";
			assertEquals("签名错误", text(codeTab("hengyu"), R.id.message_text));
		} finally {
			ApiConfig.issuer = issuer;
			ApiConfig.signKey = signKey;
		}
	}
}
