/*
 * Inflates all_in_one_recharge and resolves a balance text, and two payment option groups, each
 * with a layout, an icon and a label. It also resolves two more image views named for an IC card,
 * an agreement link and an agreement check box. All lookups happen once in the constructor.
 * Selection state, icon changes and the agreement check are handled by callers through these
 * fields.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout all_in_one_recharge.xml. */
public final class AllInOneRechargeBinding {
	private final LinearLayout rootView;
	public final TextView balanceText;
	public final View weixinLayout;
	public final ImageView weixinIcon;
	public final TextView weixinText;
	/**
	 * iccardSelectIcon and iccardIcon come from separate ids and are distinct ImageView objects,
	 * so updating one leaves the other unchanged.
	 */
	public final ImageView iccardSelectIcon;
	public final View alipayLayout;
	public final ImageView alipayIcon;
	public final TextView alipayLabel;
	public final ImageView iccardIcon;
	/**
	 * agreementLink is a plain View: a click listener can be attached without a cast, but setting
	 * its text would need one.
	 */
	public final View agreementLink;
	public final CheckBox agreementCheckBox;

	private AllInOneRechargeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.balanceText = rootView.findViewById(R.id.balance_text);
		this.weixinLayout = rootView.findViewById(R.id.weixin_layout);
		this.weixinIcon = rootView.findViewById(R.id.weixin_icon);
		this.weixinText = rootView.findViewById(R.id.weixin_text);
		this.iccardSelectIcon = rootView.findViewById(R.id.iccard_select_icon);
		this.alipayLayout = rootView.findViewById(R.id.alipay_layout);
		this.alipayIcon = rootView.findViewById(R.id.alipay_icon);
		this.alipayLabel = rootView.findViewById(R.id.alipay_label);
		this.iccardIcon = rootView.findViewById(R.id.iccard_icon);
		this.agreementLink = rootView.findViewById(R.id.agreement_link);
		this.agreementCheckBox = rootView.findViewById(R.id.agreement_check_box);
	}

	public static AllInOneRechargeBinding inflate(LayoutInflater inflater) {
		return new AllInOneRechargeBinding((LinearLayout) inflater.inflate(R.layout.all_in_one_recharge, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
