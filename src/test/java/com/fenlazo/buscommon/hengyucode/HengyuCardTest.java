/*
 * Tests the wallet, recharge, refund and record screens for one card made before each test. That
 * card belongs to a verified user, carries a balance of 12.50 and is placed in
 * server.cards.hengyu, where the screens read it. Each test opens a screen with the "cardNo"
 * extra, then checks what it shows, which activity it starts with which extras, or how the card
 * changes after paying. The shared flows (refund, passChecks, payWithAlipay, orderWithWechat,
 * confirm) come from CardTestBase.
 */
package com.fenlazo.buscommon.hengyucode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlazo.buscommon.BusCodeChongzhiActivity;
import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.gonggao.NoticeDetailActivity;
import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Accounts;
import stubserver.Cards;

public class HengyuCardTest extends CardTestBase {
	private Cards.Card card;

	@Before
	public void registeredCard() {
		Accounts.User user = verifiedUser("13800000011");
		// The number is the fixed prefix followed by the user id padded to ten digits. For
		// example, id 7 gives 3708010000000007.
		card = new Cards.Card(String.format("370801%010d", user.id));
		card.balance = new BigDecimal("12.50");
		server.cards.hengyu.put(card.cardNo, card);
	}

	@Test
	public void walletShowsTheCardAndOpensItsScreens() {
		// The wallet shows the card's number and balance, and each button must start its screen.
		// The recharge and ride-record screens also get the card number.
		HengyuMyCardActivity wallet = start(HengyuMyCardActivity.class, "title", "卡包", "cardNo", card.cardNo);
		assertEquals(card.cardNo, text(wallet, R.id.card_no_text));
		assertEquals("12.50", text(wallet, R.id.balance_text));
		tap(wallet, R.id.recharge_button);
		assertEquals(card.cardNo, started(wallet, HengyuCodeRechargeActivity.class).getStringExtra("cardNo"));
		tap(wallet, R.id.ride_record_button);
		assertEquals(card.cardNo, started(wallet, HengyuCodeChengcheRecordActivity.class).getStringExtra("cardNo"));
		tap(wallet, R.id.recharge_record_button);
		started(wallet, HengyuCodeChongzhiRecordActivity.class);
		tap(wallet, R.id.notice_button);
		assertTrue(started(wallet, NoticeDetailActivity.class).getStringExtra("jumpUrl").endsWith("/app/privacy/chengchema_guide.do"));
		// With the user code emptied, the same record button goes to LoginActivity, which is told
		// it came from "UserSettings".
		app().setUserCode("");
		tap(wallet, R.id.recharge_record_button);
		assertEquals("UserSettings", started(wallet, LoginActivity.class).getStringExtra("act_from"));
	}

	@Test
	public void rideCodeRechargeOpensTheRechargeOfTheUsersCard() {
		BusCodeChongzhiActivity chongzhi = start(BusCodeChongzhiActivity.class);
		// On the ride-code recharge screen, the all-in-one option is hidden, and the hengyu option
		// opens recharge for this user's card.
		assertEquals(View.GONE, chongzhi.findViewById(R.id.all_in_one_recharge).getVisibility());
		tap(chongzhi, R.id.hengyu_recharge);
		assertEquals(card.cardNo, started(chongzhi, HengyuCodeRechargeActivity.class).getStringExtra("cardNo"));
		tap(chongzhi, R.id.fanhui);
		assertTrue(chongzhi.isFinishing());
	}

	@Test
	public void refundNeedsAlipayAuthorisation() {
		HengyuMyCardActivity wallet = start(HengyuMyCardActivity.class, "cardNo", card.cardNo);
		// The refund flow gets a supplier of card.state, so it can read the card after the refund
		// and check it along with the expected message. The wallet then finishes.
		refund(wallet, () -> card.state, "退卡申请已提交，预计7日内到账");
		assertTrue(wallet.isFinishing());
	}

	@Test
	public void rechargeChecksThenPaysWithAlipay() {
		HengyuCodeRechargeActivity recharge = start(HengyuCodeRechargeActivity.class, "cardNo", card.cardNo);
		assertEquals("12.50", text(recharge, R.id.balance_text));
		RecyclerView amounts = recharge.findViewById(R.id.rv_recharge);
		// The amount list has four entries, as the server returns them.
		assertEquals(4, amounts.getAdapter().getItemCount());
		passChecks(recharge, R.id.alipay_layout, 1);
		tap(recharge, R.id.btn_recharge);
		// The confirm dialog shows the chosen amount of 20.0 and is cancelled first. Paying
		// through Alipay then raises the balance from 12.50 to 32.50.
		assertEquals("充值金额：20.0元", ((TextView) dialog().findViewById(R.id.tv_money)).getText().toString());
		dialog().findViewById(R.id.sercurity_tv_cancel).performClick();
		payWithAlipay(recharge);
		assertEquals(new BigDecimal("32.50"), card.balance);
	}

	@Test
	public void wechatOrderAndExpiredLogin() {
		// An empty "amounts" array replaces the seeded list, and the screen falls back to six
		// built-in amounts.
		server.seed.add("amounts", new JsonArray());
		HengyuCodeRechargeActivity recharge = start(HengyuCodeRechargeActivity.class, "cardNo", card.cardNo);
		RecyclerView amounts = recharge.findViewById(R.id.rv_recharge);
		assertEquals("defaults when the list is empty", 6, amounts.getAdapter().getItemCount());
		orderWithWechat(recharge, R.id.weixin_layout);

		// After a new server-side login with the same number, the next recharge and confirm end
		// with the app logged out.
		server.accounts.login("13800000011");
		tap(recharge, R.id.btn_recharge);
		confirm();
		assertLoggedOut(recharge);
	}

	@Test
	public void screensOpenedOfflineHideTheLoading() {
		// With the server stopped, each screen shows its own network toast: the first two share
		// one message and the last two another. None of them may leave the loading dialog showing.
		server.stop();
		String[] toasts = {"网络错误，访问失败！", "网络错误，访问失败！", "网络异常", "网络异常"};
		Class<?>[] screens = {HengyuMyCardActivity.class, HengyuCodeRechargeActivity.class,
				HengyuCodeChengcheRecordActivity.class, HengyuCodeChongzhiRecordActivity.class};
		for (int i = 0; i < screens.length; i++) {
			// asSubclass is needed because the array holds Class<?>, while start takes an Activity
			// type.
			start(screens[i].asSubclass(android.app.Activity.class), "cardNo", card.cardNo);
			assertToast(toasts[i]);
			assertFalse(screens[i].getSimpleName(), ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void recordsListRidesAndRecharges() {
		HengyuCodeChengcheRecordActivity empty = start(HengyuCodeChengcheRecordActivity.class, "cardNo", card.cardNo);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.msg).getVisibility());
		server.cards.ride(card, "3", new BigDecimal("2.00"));
		HengyuCodeChengcheRecordActivity rides = start(HengyuCodeChengcheRecordActivity.class, "cardNo", card.cardNo);
		assertEquals("乘车记录", text(rides, R.id.layout_title));
		assertEquals("线路：3", row(rides, 0, R.id.tv_line_num));
		assertEquals("2.00元", row(rides, 0, R.id.tv_amount));

		// A recharge entry added straight to card.recharges appears as the first row, headed by
		// the card number.
		card.recharges.add(Map.of("cardno", card.cardNo, "datetime", "2024-05-01 08:00:00", "payment", "20.00"));
		HengyuCodeChongzhiRecordActivity recharges = start(HengyuCodeChongzhiRecordActivity.class, "cardNo", card.cardNo);
		assertEquals("卡号：" + card.cardNo, row(recharges, 0, R.id.tv_card_num));
		tap(recharges, R.id.fanhui);
		assertTrue(recharges.isFinishing());
	}
}
