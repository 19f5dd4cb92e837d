/*
 * Resolves the views of record_item: text views for line number, creation time and amount, plus a
 * supplement button typed as plain View. The binding attaches no listener to that button.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout record_item.xml. */
public final class RecordItemBinding {
	private final LinearLayout rootView;
	public final TextView tvLineNum;
	public final TextView tvCreateTime;
	public final TextView tvAmount;
	public final View btnSupplement;

	private RecordItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.tvLineNum = rootView.findViewById(R.id.tv_line_num);
		this.tvCreateTime = rootView.findViewById(R.id.tv_create_time);
		this.tvAmount = rootView.findViewById(R.id.tv_amount);
		// If btn_supplement is absent from the layout, btnSupplement is null, and attaching a
		// listener to it would throw NullPointerException.
		this.btnSupplement = rootView.findViewById(R.id.btn_supplement);
	}

	public static RecordItemBinding inflate(LayoutInflater inflater) {
		return new RecordItemBinding((LinearLayout) inflater.inflate(R.layout.record_item, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
