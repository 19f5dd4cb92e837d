package com.fenlazo.allinonecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Map;

import stubserver.Accounts;
import stubserver.AllInOne;
import stubserver.StubServer;

public class AllInOneCardTest extends CardTestBase {
	private Accounts.User user;
	private AllInOne.Card card;

	@Before
	public void claimedCard() {
		user = verifiedUser("13800000041");
		card = claim(user, "8.00");
	}

	@Test
	public void rechargeChecksAndPays() {
		AllInOneRechargeActivity recharge = start(AllInOneRechargeActivity.class, "cardNo", card.cardNo);
		assertEquals("全国一卡通充值", text(recharge, R.id.layout_title));
		assertEquals("8.00", text(recharge, R.id.balance_text));
		passChecks(recharge, R.id.alipay_layout, 2);
		payWithAlipay(recharge);
		assertEquals(new BigDecimal("58.00"), card.balance);

		recharge = start(AllInOneRechargeActivity.class);
		orderWithWechat(recharge, R.id.weixin_layout);

		server.accounts.login("13800000041");
		recharge = start(AllInOneRechargeActivity.class);
		assertLoggedOut(recharge);
	}

	@Test
	public void rechargeWithoutTheAmountListAsksForAnAmount() {
		// With the amount list failing, no amount can be picked, so the recharge button only
		// answers with a toast.
		server.on("app/yikatongOrder/yikatongRechargeAmountList.do", req -> StubServer.fail("暂无充值金额"));
		AllInOneRechargeActivity recharge = start(AllInOneRechargeActivity.class);
		tap(recharge, R.id.alipay_layout);
		tap(recharge, R.id.btn_recharge);
		assertToast("请选择充值金额");
	}

	@Test
	public void rideRecordsPageAndAnUnpaidRideIsPaid() {
		// 24 paid rides plus one unpaid make 25 records, five more than the first page of 20.
		// Scrolling to row 19 loads the rest: 20 + 5 = 25.
		for (int i = 0; i < 24; i++) {
			server.cards.allInOne.ride(card, "<b>" + i + "路</b>", new BigDecimal("2.00"), true);
		}
		Map<String, Object> unpaid = server.cards.allInOne.ride(card, "9路", new BigDecimal("2.00"), false);
		AllInOneChengcheRecordActivity rides = start(AllInOneChengcheRecordActivity.class, "cardNo", card.cardNo);
		waitFor(() -> list(rides).getAdapter() != null);
		assertEquals(20, list(rides).getAdapter().getCount());
		// Newest first: the unpaid 9路 added last, then 23路, shown without its bold tags.
		assertEquals("9路", row(rides, 0, R.id.tv_line_num));
		assertEquals("-2.00", row(rides, 0, R.id.tv_amount));
		assertEquals("23路", row(rides, 1, R.id.tv_line_num));
		list(rides).setSelection(19);
		waitFor(() -> list(rides).getAdapter().getCount() == 25);
		assertEquals(25, list(rides).getAdapter().getCount());

		View first = list(rides).getAdapter().getView(0, null, list(rides));
		assertEquals(View.VISIBLE, first.findViewById(R.id.btn_supplement).getVisibility());
		first.findViewById(R.id.btn_supplement).performClick();
		dialog().findViewById(R.id.sercurity_tv_positive).performClick();
		assertToast("请选择支付方式");
		dialog().findViewById(R.id.rl_alipay).performClick();
		confirm();
		assertToast("支付失败");
		server.cards.pay(server.cards.lastOrder());
		assertEquals("1", unpaid.get("status"));
	}

	@Test
	public void aNextPageThatFailsIsAskedForAgain() {
		for (int i = 0; i < 25; i++) {
			server.cards.allInOne.ride(card, i + "路", new BigDecimal("2.00"), true);
		}
		AllInOneChengcheRecordActivity rides = start(AllInOneChengcheRecordActivity.class, "cardNo", card.cardNo);
		waitFor(() -> list(rides).getAdapter() != null);
		// With requests sent to a closed port, the next-page load fails, shows 网络异常 and closes its
		// progress dialog.
		networkDown(true);
		list(rides).setSelection(19);
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		networkDown(false);
		// Scrolling up and down again retries the same page. The count staying at 25 shows that
		// page 2 was asked for again, not page 3.
		list(rides).setSelection(0);
		list(rides).setSelection(19);
		waitFor(() -> list(rides).getAdapter().getCount() == 25);
		assertEquals("page 2, not page 3", 25, list(rides).getAdapter().getCount());
	}

	@Test
	public void rechargeRecordsList() {
		AllInOneChongzhiRecordActivity empty = start(AllInOneChongzhiRecordActivity.class);
		waitFor(() -> empty.findViewById(R.id.msg).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, empty.findViewById(R.id.msg).getVisibility());
		card.recharges.add(Map.of("lineNum", "支付宝充值 " + card.cardNo, "createTime", 0L, "amount", "20.00"));
		AllInOneChongzhiRecordActivity records = start(AllInOneChongzhiRecordActivity.class);
		waitFor(() -> list(records).getAdapter() != null);
		assertEquals("支付宝充值 " + card.cardNo, row(records, 0, R.id.tv_card_num));
		assertEquals("-20.00", row(records, 0, R.id.tv_status));
		server.stop();
		start(AllInOneChongzhiRecordActivity.class);
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void walletShowsTheCardAndRefundsIt() {
		AllInOneMyCardActivity wallet = start(AllInOneMyCardActivity.class, "title", "卡包");
		assertEquals(card.cardNo, text(wallet, R.id.card_no_text));
		assertEquals("8.00", text(wallet, R.id.balance_text));
		tap(wallet, R.id.recharge_button);
		started(wallet, AllInOneRechargeActivity.class);
		tap(wallet, R.id.ride_record_button);
		assertEquals(card.cardNo, started(wallet, AllInOneChengcheRecordActivity.class).getStringExtra("cardNo"));
		tap(wallet, R.id.recharge_record_button);
		started(wallet, AllInOneChongzhiRecordActivity.class);
		tap(wallet, R.id.user_guide_button);
		started(wallet, com.fenlazo.buscommon.gonggao.NoticeDetailActivity.class);

		refund(wallet, () -> card.state, "退卡申请已提交");
		// An empty user code counts as logged out, so the recharge-record button opens
		// LoginActivity instead.
		app().setUserCode("");
		tap(wallet, R.id.recharge_record_button);
		started(wallet, LoginActivity.class);
	}

	@Test
	public void collectNeedsBothBoxesThenOpensTheWallet() {
		// Removing the card leaves the user without one, so the collect screen can claim it. Its
		// number is kept to look up the card afterwards.
		AllInOne.Card claimed = server.cards.allInOne.cards.remove(card.cardNo);
		AllInOneCollectActivity collect = start(AllInOneCollectActivity.class);
		assertEquals("李雷", text(collect, R.id.name_text));
		// Both boxes are required, agreement first and then certificates. Only with both ticked
		// does collecting open the wallet and finish this screen.
		tap(collect, R.id.collect_button);
		assertToast("请阅读并同意《用户协议与隐私政策》");
		tap(collect, R.id.agreement_check_box);
		tap(collect, R.id.collect_button);
		assertToast("请阅读并同意相关证件的使用");
		tap(collect, R.id.certificate_check_box);
		tap(collect, R.id.collect_button);
		settle();
		started(collect, AllInOneMyCardActivity.class);
		assertTrue(collect.isFinishing());
		assertEquals(user.id, server.cards.allInOne.cards.get(claimed.cardNo).userId);
		collect = start(AllInOneCollectActivity.class);
		collect.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(collect.isFinishing());
		server.stop();
		start(AllInOneCollectActivity.class);
		assertToast("网络异常");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
