/*
 * Resolves text views of agedman_record_item, a row layout, for card number, name, creation time
 * and status. Each call to inflate builds a new view tree and binding; nothing here caches or
 * reuses earlier ones.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout agedman_record_item.xml. */
public final class AgedmanRecordItemBinding {
	private final LinearLayout rootView;
	public final TextView tvCardNum;
	public final TextView tvName;
	public final TextView tvCreateTime;
	public final TextView tvStatus;

	private AgedmanRecordItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.tvCardNum = rootView.findViewById(R.id.tv_card_num);
		this.tvName = rootView.findViewById(R.id.tv_name);
		this.tvCreateTime = rootView.findViewById(R.id.tv_create_time);
		this.tvStatus = rootView.findViewById(R.id.tv_status);
	}

	/**
	 * No parent is passed, so layout parameters from the XML root are not generated at inflation.
	 */
	public static AgedmanRecordItemBinding inflate(LayoutInflater inflater) {
		return new AgedmanRecordItemBinding((LinearLayout) inflater.inflate(R.layout.agedman_record_item, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
