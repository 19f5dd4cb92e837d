/*
 * Inflates agedman_record and keeps only its LinearLayout root. No child view is looked up, so any
 * child access goes through getRoot.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout agedman_record.xml. */
public final class AgedmanRecordBinding {
	private final LinearLayout rootView;

	private AgedmanRecordBinding(LinearLayout rootView) {
		this.rootView = rootView;
	}

	public static AgedmanRecordBinding inflate(LayoutInflater inflater) {
		// The cast fails with ClassCastException if the layout's root is not a LinearLayout.
		return new AgedmanRecordBinding((LinearLayout) inflater.inflate(R.layout.agedman_record, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
