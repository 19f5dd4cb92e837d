/*
 * Inflates activity_ic_card_recharge.xml and keeps its LinearLayout root and the views of the
 * recharge form: name and ID card texts, a WeChat and an Alipay option each with layout, icon,
 * check image and label, the privacy text, the query button and the agreement check box. All are
 * found by id once, in the constructor.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_ic_card_recharge.xml. */
public final class ActivityIcCardRechargeBinding {
	private final LinearLayout rootView;
	public final TextView nameText;
	public final TextView idCardText;
	/**
	 * The option layouts are plain Views, so any container type can serve as the tap area of an
	 * option.
	 */
	public final View wechatPayLayout;
	public final View alipayLayout;
	public final ImageView wechatPayIcon;
	public final ImageView wechatPayCheck;
	public final ImageView alipayIcon;
	public final ImageView alipayCheck;
	public final TextView wechatPayText;
	public final TextView alipayText;
	public final View privacyPolicyText;
	public final View queryButton;
	public final CheckBox agreementCheckBox;

	/**
	 * A view missing from the layout leaves its field null rather than failing here.
	 */
	private ActivityIcCardRechargeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.nameText = rootView.findViewById(R.id.name_text);
		this.idCardText = rootView.findViewById(R.id.id_card_text);
		this.wechatPayLayout = rootView.findViewById(R.id.wechat_pay_layout);
		this.alipayLayout = rootView.findViewById(R.id.alipay_layout);
		this.wechatPayIcon = rootView.findViewById(R.id.wechat_pay_icon);
		this.wechatPayCheck = rootView.findViewById(R.id.wechat_pay_check);
		this.alipayIcon = rootView.findViewById(R.id.alipay_icon);
		this.alipayCheck = rootView.findViewById(R.id.alipay_check);
		this.wechatPayText = rootView.findViewById(R.id.wechat_pay_text);
		this.alipayText = rootView.findViewById(R.id.alipay_text);
		this.privacyPolicyText = rootView.findViewById(R.id.privacy_policy_text);
		this.queryButton = rootView.findViewById(R.id.query_button);
		this.agreementCheckBox = rootView.findViewById(R.id.agreement_check_box);
	}

	public static ActivityIcCardRechargeBinding inflate(LayoutInflater inflater) {
		// No parent is given and nothing is attached; the root must be a LinearLayout or the cast
		// throws.
		return new ActivityIcCardRechargeBinding((LinearLayout) inflater.inflate(R.layout.activity_ic_card_recharge, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
