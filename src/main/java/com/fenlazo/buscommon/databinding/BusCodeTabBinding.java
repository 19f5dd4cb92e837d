/*
 * Resolves the two tab views of bus_code_tab, hengyu_tab and all_in_one_tab, as plain Views. No
 * selection state is kept in the binding.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout bus_code_tab.xml. */
public final class BusCodeTabBinding {
	private final LinearLayout rootView;
	public final View hengyuTab;
	public final View allInOneTab;

	private BusCodeTabBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.hengyuTab = rootView.findViewById(R.id.hengyu_tab);
		this.allInOneTab = rootView.findViewById(R.id.all_in_one_tab);
	}

	/**
	 * The root comes back unattached, so nothing shows until the caller adds it to a hierarchy.
	 */
	public static BusCodeTabBinding inflate(LayoutInflater inflater) {
		return new BusCodeTabBinding((LinearLayout) inflater.inflate(R.layout.bus_code_tab, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
