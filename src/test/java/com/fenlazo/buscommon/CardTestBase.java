package com.fenlazo.buscommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.PayTask;
import com.fenlazo.AppTestBase;
import com.lee.pullrefresh.ui.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.function.Supplier;

import stubserver.Accounts;
import stubserver.AllInOne;

/** Helpers of the ride-code and card tests: a verified user, screens started by intent, what they show. */
public abstract class CardTestBase extends AppTestBase {
	/** A logged-in user whose real name the server holds (as verification leaves it). */
	protected Accounts.User verifiedUser(String phone) {
		Accounts.User user = server.accounts.login(phone);
		user.name = "李雷";
		user.idNumber = "370802199001011234";
		return logIn(phone);
	}

	/** The all-in-one card the user claimed, holding this balance. */
	protected AllInOne.Card claim(Accounts.User user, String balance) {
		AllInOne.Card card = new AllInOne.Card(String.format("3100%012d", user.id), user.id);
		card.balance = new BigDecimal(balance);
		server.cards.allInOne.cards.put(card.cardNo, card);
		return card;
	}

	/** The code screen as the app opens it, with "default_card" as a user who chose a card saved it. */
	protected BusCodeTabActivity codeTab(String defaultCard) {
		prefs().edit().putString("default_card", defaultCard).commit();
		BusCodeTabActivity tab = Robolectric.buildActivity(BusCodeTabActivity.class).setup().get();
		settle();
		return tab;
	}

	/** Waits until the latest toast says this (answers of a payment app come from another thread). */
	protected void assertToast(String expected) {
		waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Confirms the recharge dialog (custom view) shown last. */
	protected void confirm() {
		View view = dialog().findViewById(R.id.sercurity_tv_positive);
		view.performClick();
		settle();
	}

	/** Taps the amount tile at this position. */
	protected static void chooseAmount(Activity activity, int position) {
		RecyclerView amounts = activity.findViewById(R.id.rv_recharge);
		amounts.measure(0, 0);
		amounts.layout(0, 0, 1000, 1000);
		amounts.getChildAt(position).performClick();
	}

	/** Goes through a recharge screen's checks in order (pay type, amount, agreement), leaving all set. */
	protected void passChecks(Activity recharge, int payLayout, int amount) {
		tap(recharge, R.id.btn_recharge);
		assertToast("请选择充值方式");
		tap(recharge, payLayout);
		tap(recharge, R.id.btn_recharge);
		assertToast("请选择充值金额");
		chooseAmount(recharge, amount);
		tap(recharge, R.id.btn_recharge);
		assertToast("请阅读并同意《用户协议与隐私政策》");
		tap(recharge, R.id.agreement_check_box);
	}

	/** Pays with Alipay twice: not paid (the Alipay app's answer), then paid, and the server hears of it. */
	protected void payWithAlipay(Activity recharge) {
		tap(recharge, R.id.btn_recharge);
		confirm();
		assertToast("支付失败");
		assertFalse(server.cards.lastOrder().paid);
		PayTask.nextAnswer("9000");
		tap(recharge, R.id.btn_recharge);
		confirm();
		assertToast("支付成功");
		server.cards.pay(server.cards.lastOrder());
		passTime(Duration.ofMillis(1200));
		assertTrue(recharge.isFinishing());
	}

	/** Orders with WeChat: without the WeChat app nothing is sent, so the order waits unpaid and the screen stays. */
	protected void orderWithWechat(Activity recharge, int wechatLayout) {
		tap(recharge, wechatLayout);
		chooseAmount(recharge, 0);
		tap(recharge, R.id.agreement_check_box);
		tap(recharge, R.id.btn_recharge);
		confirm();
		assertEquals("0", server.cards.lastOrder().payType);
		assertFalse(server.cards.lastOrder().paid);
		assertFalse(recharge.isFinishing());
	}

	/** The expired login (201) was cleared and the login screen opened. */
	protected void assertLoggedOut(Activity activity) {
		assertEquals("UserSettings", started(activity, LoginActivity.class).getStringExtra("act_from"));
		assertEquals("", app().getUserCode());
		assertFalse(prefs().contains("code"));
	}

	/** Asks twice for a refund (退卡) to Alipay: not authorised (the card stays), then authorised (submitted). */
	protected void refund(Activity wallet, Supplier<String> cardState, String submitted) {
		for (String alipayAnswer : new String[] {null, "9000"}) {
			AuthTask.nextAnswer(alipayAnswer);
			tap(wallet, R.id.refund_button);
			dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			settle();
			shadowOf(dialog()).clickOnItem(0);
			settle();
			assertToast(alipayAnswer == null ? "失败！   用户取消" : submitted);
			assertEquals(alipayAnswer == null ? "normal" : "refunding", cardState.get());
		}
	}

	protected static ListView list(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.lv_tongzhigonggao)).getRefreshableView();
	}

	/** The text of a view in a row of the list. */
	protected static String row(Activity activity, int position, int id) {
		return text(list(activity).getAdapter().getView(position, null, list(activity)), id);
	}
}
