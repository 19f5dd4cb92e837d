/*
 * Resolves the views of all_in_one_my_card: card number and balance text views, plus five buttons
 * for recharge, ride records, recharge records, a user guide and refunds. The constructor runs all
 * lookups once. Because the fields are final, they keep pointing at the original views even if the
 * tree is later changed.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout all_in_one_my_card.xml. */
public final class AllInOneMyCardBinding {
	private final LinearLayout rootView;
	public final TextView cardNoText;
	public final TextView balanceText;
	public final View rechargeButton;
	public final View rideRecordButton;
	public final View rechargeRecordButton;
	public final View userGuideButton;
	public final View refundButton;

	private AllInOneMyCardBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// card_no_text, balance_text and the recharge, record and refund button ids repeat in
		// HengyuMyCardBinding. Each binding resolves them only inside its own tree.
		this.cardNoText = rootView.findViewById(R.id.card_no_text);
		this.balanceText = rootView.findViewById(R.id.balance_text);
		this.rechargeButton = rootView.findViewById(R.id.recharge_button);
		this.rideRecordButton = rootView.findViewById(R.id.ride_record_button);
		this.rechargeRecordButton = rootView.findViewById(R.id.recharge_record_button);
		this.userGuideButton = rootView.findViewById(R.id.user_guide_button);
		this.refundButton = rootView.findViewById(R.id.refund_button);
	}

	public static AllInOneMyCardBinding inflate(LayoutInflater inflater) {
		return new AllInOneMyCardBinding((LinearLayout) inflater.inflate(R.layout.all_in_one_my_card, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
