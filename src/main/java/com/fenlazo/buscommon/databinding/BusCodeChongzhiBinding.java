/*
 * Resolves the two views of bus_code_chongzhi, hengyu_recharge and all_in_one_recharge, typed as
 * plain View. The binding attaches no behaviour; callers add listeners or toggle visibility
 * through the fields.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout bus_code_chongzhi.xml. */
public final class BusCodeChongzhiBinding {
	private final LinearLayout rootView;
	public final View hengyuRecharge;
	public final View allInOneRecharge;

	private BusCodeChongzhiBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// A missing id leaves its field null instead of failing at construction.
		this.hengyuRecharge = rootView.findViewById(R.id.hengyu_recharge);
		this.allInOneRecharge = rootView.findViewById(R.id.all_in_one_recharge);
	}

	public static BusCodeChongzhiBinding inflate(LayoutInflater inflater) {
		return new BusCodeChongzhiBinding((LinearLayout) inflater.inflate(R.layout.bus_code_chongzhi, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
