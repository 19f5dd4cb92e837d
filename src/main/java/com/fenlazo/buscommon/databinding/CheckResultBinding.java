/*
 * Binds check_result, resolving a result image, result and message text views, and a close button.
 * The binding sets no content; the image and text shown for a given result are chosen by callers.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout check_result.xml. */
public final class CheckResultBinding {
	private final LinearLayout rootView;
	public final ImageView ivResult;
	public final TextView tvResult;
	public final TextView tvMsg;
	public final View btnClose;

	private CheckResultBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.ivResult = rootView.findViewById(R.id.iv_result);
		this.tvResult = rootView.findViewById(R.id.tv_result);
		this.tvMsg = rootView.findViewById(R.id.tv_msg);
		// btnClose is a plain View, so any view class placed under btn_close satisfies the field
		// without a ClassCastException.
		this.btnClose = rootView.findViewById(R.id.btn_close);
	}

	public static CheckResultBinding inflate(LayoutInflater inflater) {
		return new CheckResultBinding((LinearLayout) inflater.inflate(R.layout.check_result, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
