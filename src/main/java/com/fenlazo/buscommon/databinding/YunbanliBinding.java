/*
 * Inflates layout yunbanli detached from any parent and keeps its aged card and army card entries
 * as plain views, so callers can set click listeners on them.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout yunbanli.xml. */
public final class YunbanliBinding {
	private final LinearLayout rootView;
	public final View agedCardItem;
	public final View armyCardItem;

	private YunbanliBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.agedCardItem = rootView.findViewById(R.id.aged_card_item);
		this.armyCardItem = rootView.findViewById(R.id.army_card_item);
	}

	public static YunbanliBinding inflate(LayoutInflater inflater) {
		// The cast requires the layout's root to be a LinearLayout.
		return new YunbanliBinding((LinearLayout) inflater.inflate(R.layout.yunbanli, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
