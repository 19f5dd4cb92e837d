/*
 * Inflates the user settings screen, a ScrollView, and keeps its phone text, head photo and entry
 * rows as fields, each found once by id. inflate always inflates without attaching, so the
 * parent's layout parameters still apply. It then adds the root itself only when asked, so the
 * constructor receives the same kind of view either way.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout user_settings_fragment.xml. */
public final class UserSettingsFragmentBinding {
	private final ScrollView rootView;
	public final TextView phoneText;
	public final ImageView headPhoto;
	public final View aboutUs;
	public final View agedmanRecord;
	public final View hengyuChengcheRecord;
	public final View hengyuChongzhiRecord;
	public final View rechargeRecord;
	public final View icCardApplyRecord;
	public final View setUp;

	private UserSettingsFragmentBinding(ScrollView rootView) {
		this.rootView = rootView;
		this.phoneText = rootView.findViewById(R.id.phone_text);
		this.headPhoto = rootView.findViewById(R.id.head_photo);
		this.aboutUs = rootView.findViewById(R.id.about_us);
		this.agedmanRecord = rootView.findViewById(R.id.agedman_record);
		this.hengyuChengcheRecord = rootView.findViewById(R.id.hengyu_chengche_record);
		this.hengyuChongzhiRecord = rootView.findViewById(R.id.hengyu_chongzhi_record);
		this.rechargeRecord = rootView.findViewById(R.id.recharge_record);
		this.icCardApplyRecord = rootView.findViewById(R.id.ic_card_apply_record);
		this.setUp = rootView.findViewById(R.id.set_up);
	}

	public static UserSettingsFragmentBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		View root = inflater.inflate(R.layout.user_settings_fragment, parent, false);
		// attachToParent true needs a non-null parent. With false, parent may be null and the
		// caller is left to place getRoot().
		if (attachToParent) {
			parent.addView(root);
		}
		return new UserSettingsFragmentBinding((ScrollView) root);
	}

	public ScrollView getRoot() {
		return rootView;
	}
}
