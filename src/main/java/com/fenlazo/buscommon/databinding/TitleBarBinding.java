/*
 * Wraps an already inflated title bar whose root is a RelativeLayout and looks up its back button
 * once, so callers reach it as a field.
 */
package com.fenlazo.buscommon.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout title_bar.xml. */
public final class TitleBarBinding {
	private final RelativeLayout rootView;
	public final View backButton;

	private TitleBarBinding(RelativeLayout rootView) {
		this.rootView = rootView;
		this.backButton = rootView.findViewById(R.id.back_button);
	}

	public static TitleBarBinding bind(View view) {
		// The cast fails when view is not a RelativeLayout.
		return new TitleBarBinding((RelativeLayout) view);
	}

	public RelativeLayout getRoot() {
		return rootView;
	}
}
