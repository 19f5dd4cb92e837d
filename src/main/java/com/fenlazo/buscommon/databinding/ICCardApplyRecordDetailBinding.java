/*
 * Inflates i_c_card_apply_record_detail and resolves six text views for an application record's
 * name, creation time, pay flag, status, address and remark. It has the same shape as
 * AgedmanRecordDetailBinding, with pay flag and address in place of card type.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout i_c_card_apply_record_detail.xml. */
public final class ICCardApplyRecordDetailBinding {
	private final LinearLayout rootView;
	public final TextView tvName;
	public final TextView tvCreateTime;
	public final TextView tvPayFlag;
	public final TextView tvStatus;
	public final TextView tvAddress;
	public final TextView tvRemark;

	private ICCardApplyRecordDetailBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.tvName = rootView.findViewById(R.id.tv_name);
		this.tvCreateTime = rootView.findViewById(R.id.tv_create_time);
		// tvPayFlag is a TextView, so the caller must turn any flag value into text before showing
		// it.
		this.tvPayFlag = rootView.findViewById(R.id.tv_pay_flag);
		this.tvStatus = rootView.findViewById(R.id.tv_status);
		this.tvAddress = rootView.findViewById(R.id.tv_address);
		this.tvRemark = rootView.findViewById(R.id.tv_remark);
	}

	public static ICCardApplyRecordDetailBinding inflate(LayoutInflater inflater) {
		return new ICCardApplyRecordDetailBinding((LinearLayout) inflater.inflate(R.layout.i_c_card_apply_record_detail, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
