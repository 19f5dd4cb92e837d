/*
 * Drives the IC card recharge screen against the stub server: looking up a card's holder,
 * rejecting bad card numbers, paying by Alipay or WeChat, and falling back to login once the
 * server stops accepting the session. Each test opens the screen through open, which types the
 * card number before any tap. It then checks toasts, started screens and the stub server's
 * records.
 */
package com.fenlazo.buscommon.iccardrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.fenlazo.buscommon.CardTestBase;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.usercenter.RechargeRecordActivity;
import com.fenlazo.buscommon.usercenter.YinsixieyiActivity;

import org.junit.Test;

import java.math.BigDecimal;

public class ICCardRechargeActivityTest extends CardTestBase {
	/**
	 * A 14-digit card the stub server knows, unlike the five-digit number the recharge test types
	 * to get the wrong-number prompt.
	 */
	private static final String CARD = "31001234567890";

	private ICCardRechargeActivity open(String cardNo) {
		ICCardRechargeActivity recharge = start(ICCardRechargeActivity.class);
		((EditText) recharge.findViewById(R.id.edt_phone)).setText(cardNo);
		return recharge;
	}

	@Test
	public void queriesTheHolderOfACard() {
		ICCardRechargeActivity recharge = open(CARD);
		tap(recharge, R.id.query_button);
		settle();
		assertEquals("王芳", text(recharge, R.id.name_text));
		assertEquals("370802********1526", text(recharge, R.id.id_card_text));
		((EditText) recharge.findViewById(R.id.edt_phone)).setText("31000000000000");
		tap(recharge, R.id.query_button);
		settle();
		assertToast("卡号不存在");
		tap(recharge, R.id.privacy_policy_text);
		started(recharge, YinsixieyiActivity.class);
		tap(recharge, R.id.fanhui);
		assertTrue(recharge.isFinishing());
	}

	@Test
	public void rechargeChecksThenPaysWithAlipayOrWechat() {
		logIn("13800000021");
		ICCardRechargeActivity recharge = open("");
		// Each pair is the typed card number and the toast it must raise: an empty field asks for
		// a number, and a too-short one asks for a correct one.
		String[][] steps = {{"", "请输入充值卡号"}, {"31001", "请输入正确的充值卡号"}};
		for (String[] step : steps) {
			((EditText) recharge.findViewById(R.id.edt_phone)).setText(step[0]);
			tap(recharge, R.id.btn_recharge);
			assertToast(step[1]);
		}
		((EditText) recharge.findViewById(R.id.edt_phone)).setText(CARD);
		passChecks(recharge, R.id.alipay_layout, 0);
		payWithAlipay(recharge);
		// The Alipay order leaves 10.00 pending on the card, the amount behind the first choice.
		assertEquals(new BigDecimal("10.00"), server.cards.icCards.pending.get(CARD));

		recharge = open(CARD);
		orderWithWechat(recharge, R.id.wechat_pay_layout);
		assertEquals(1, calls("app/order/wxPay.do"));

		// both orders among the user's recharge records, newest first
		RechargeRecordActivity records = start(RechargeRecordActivity.class);
		assertEquals("未到账", row(records, 0, R.id.status_view));
		assertEquals("卡号：" + CARD, row(records, 1, R.id.card_no_view));
		assertEquals("已到账", row(records, 1, R.id.status_view));
	}

	@Test
	public void expiredLoginOpensLogin() {
		logIn("13800000023");
		// Logging the same phone in again on the server leaves the app's code outdated, so the
		// confirmed payment is refused and the screen logs out.
		server.accounts.login("13800000023");
		ICCardRechargeActivity recharge = open(CARD);
		tap(recharge, R.id.alipay_layout);
		chooseAmount(recharge, 0);
		tap(recharge, R.id.agreement_check_box);
		tap(recharge, R.id.btn_recharge);
		confirm();
		assertLoggedOut(recharge);
	}
}
