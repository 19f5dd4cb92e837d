/*
 * Resolves the views of hengyu_my_card: recharge, ride record, recharge record, notice and refund
 * buttons, together with balance and card number text views. Lookups run once in the constructor;
 * the binding exposes the views and leaves content and listeners to its caller.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout hengyu_my_card.xml. */
public final class HengyuMyCardBinding {
	private final LinearLayout rootView;
	public final View rechargeButton;
	public final View rideRecordButton;
	public final View rechargeRecordButton;
	public final View noticeButton;
	public final View refundButton;
	public final TextView balanceText;
	public final TextView cardNoText;

	private HengyuMyCardBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// findViewById searches the root and all of its descendants, so these views may sit at any
		// depth of the layout. If an id occurs twice, only one of those views is kept.
		this.rechargeButton = rootView.findViewById(R.id.recharge_button);
		this.rideRecordButton = rootView.findViewById(R.id.ride_record_button);
		this.rechargeRecordButton = rootView.findViewById(R.id.recharge_record_button);
		this.noticeButton = rootView.findViewById(R.id.notice_button);
		this.refundButton = rootView.findViewById(R.id.refund_button);
		this.balanceText = rootView.findViewById(R.id.balance_text);
		this.cardNoText = rootView.findViewById(R.id.card_no_text);
	}

	public static HengyuMyCardBinding inflate(LayoutInflater inflater) {
		return new HengyuMyCardBinding((LinearLayout) inflater.inflate(R.layout.hengyu_my_card, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
