/*
 * Wraps an already inflated view, which must be a LinearLayout, and finds its photo image once.
 */
package com.fenlazo.buscommon.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_bus_code.xml. */
public final class ActivityBusCodeBinding {
	private final LinearLayout rootView;
	public final ImageView ivPhoto;

	private ActivityBusCodeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.ivPhoto = rootView.findViewById(R.id.iv_photo);
	}

	/**
	 * No inflation happens here; a root of another type throws ClassCastException.
	 */
	public static ActivityBusCodeBinding bind(View view) {
		return new ActivityBusCodeBinding((LinearLayout) view);
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
