/*
 * Binds recharge_item, a row layout, resolving text views for card number, payment time, price and
 * status. Each inflate call builds a new unattached tree, and the binding fills in nothing itself.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout recharge_item.xml. */
public final class RechargeItemBinding {
	private final LinearLayout rootView;
	public final TextView cardNoView;
	public final TextView payTimeView;
	/**
	 * priceView is a TextView, so the caller must format any amount into text before display.
	 */
	public final TextView priceView;
	public final TextView statusView;

	private RechargeItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.cardNoView = rootView.findViewById(R.id.card_no_view);
		this.payTimeView = rootView.findViewById(R.id.pay_time_view);
		this.priceView = rootView.findViewById(R.id.price_view);
		this.statusView = rootView.findViewById(R.id.status_view);
	}

	public static RechargeItemBinding inflate(LayoutInflater inflater) {
		return new RechargeItemBinding((LinearLayout) inflater.inflate(R.layout.recharge_item, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
