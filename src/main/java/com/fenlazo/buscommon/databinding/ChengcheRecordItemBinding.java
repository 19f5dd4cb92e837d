package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout chengche_record_item.xml. */
public final class ChengcheRecordItemBinding {
	private final LinearLayout rootView;
	public final TextView lineNumText;
	public final TextView createTimeText;
	public final TextView amountText;

	private ChengcheRecordItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.lineNumText = rootView.findViewById(R.id.line_num_text);
		this.createTimeText = rootView.findViewById(R.id.create_time_text);
		this.amountText = rootView.findViewById(R.id.amount_text);
	}

	public static ChengcheRecordItemBinding inflate(LayoutInflater inflater) {
		return new ChengcheRecordItemBinding((LinearLayout) inflater.inflate(R.layout.chengche_record_item, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
