/*
 * Resolves five text views of agedman_record_detail for a record's name, creation time, status,
 * card type and remark. Callers set their text after inflate; the binding holds no data of its
 * own.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout agedman_record_detail.xml. */
public final class AgedmanRecordDetailBinding {
	private final LinearLayout rootView;
	public final TextView tvName;
	public final TextView tvCreateTime;
	public final TextView tvStatus;
	public final TextView tvCardType;
	public final TextView tvRemark;

	private AgedmanRecordDetailBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// tv_name, tv_create_time and tv_status are also used by AgedmanRecordItemBinding. Each
		// binding searches only its own inflated tree, so the two never pick up each other's
		// views.
		this.tvName = rootView.findViewById(R.id.tv_name);
		this.tvCreateTime = rootView.findViewById(R.id.tv_create_time);
		this.tvStatus = rootView.findViewById(R.id.tv_status);
		this.tvCardType = rootView.findViewById(R.id.tv_card_type);
		this.tvRemark = rootView.findViewById(R.id.tv_remark);
	}

	public static AgedmanRecordDetailBinding inflate(LayoutInflater inflater) {
		return new AgedmanRecordDetailBinding((LinearLayout) inflater.inflate(R.layout.agedman_record_detail, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
