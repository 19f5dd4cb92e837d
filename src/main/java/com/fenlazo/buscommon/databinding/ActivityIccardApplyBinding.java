/*
 * Inflates activity_iccard_apply.xml and keeps its LinearLayout root and the views of the card
 * application form: front and back ID card images, text inputs for name, ID number, phone and
 * address, card type and address spinners, the face photo button, a WeChat and an Alipay option
 * each with layout, icon, label and check image, the privacy and certificate check boxes with the
 * policy link, and the submit control. Each is found once by id in the constructor.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_iccard_apply.xml. */
public final class ActivityIccardApplyBinding {
	private final LinearLayout rootView;
	public final ImageView idCardFrontImage;
	public final ImageView idCardBackImage;
	public final EditText nameInput;
	public final EditText idNumberInput;
	public final EditText phoneInput;
	public final EditText addressInput;
	/**
	 * Both spinners are held without an adapter; their choices come from whatever is set on them
	 * later.
	 */
	public final Spinner cardTypeSpinner;
	public final Spinner addressSpinner;
	public final TextView facePhotoButton;
	/**
	 * The option layouts, the policy link and the submit control are plain Views, so any view type
	 * with these ids fits.
	 */
	public final View wxPayLayout;
	public final ImageView wxPayIcon;
	public final TextView wxPayText;
	public final ImageView wxPayCheck;
	public final View alipayLayout;
	public final ImageView alipayIcon;
	public final TextView alipayText;
	public final ImageView alipayCheck;
	public final CheckBox privacyCheckBox;
	public final View privacyPolicyLink;
	public final CheckBox certificateCheckBox;
	public final View submitButton;

	/**
	 * findViewById yields null for an id absent from this layout, so any field may be null if the
	 * layout lacks that view.
	 */
	private ActivityIccardApplyBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.idCardFrontImage = rootView.findViewById(R.id.id_card_front_image);
		this.idCardBackImage = rootView.findViewById(R.id.id_card_back_image);
		this.nameInput = rootView.findViewById(R.id.name_input);
		this.idNumberInput = rootView.findViewById(R.id.id_number_input);
		this.phoneInput = rootView.findViewById(R.id.phone_input);
		this.addressInput = rootView.findViewById(R.id.address_input);
		this.cardTypeSpinner = rootView.findViewById(R.id.card_type_spinner);
		this.addressSpinner = rootView.findViewById(R.id.address_spinner);
		this.facePhotoButton = rootView.findViewById(R.id.face_photo_button);
		this.wxPayLayout = rootView.findViewById(R.id.wx_pay_layout);
		this.wxPayIcon = rootView.findViewById(R.id.wx_pay_icon);
		this.wxPayText = rootView.findViewById(R.id.wx_pay_text);
		this.wxPayCheck = rootView.findViewById(R.id.wx_pay_check);
		this.alipayLayout = rootView.findViewById(R.id.alipay_layout);
		this.alipayIcon = rootView.findViewById(R.id.alipay_icon);
		this.alipayText = rootView.findViewById(R.id.alipay_text);
		this.alipayCheck = rootView.findViewById(R.id.alipay_check);
		this.privacyCheckBox = rootView.findViewById(R.id.privacy_check_box);
		this.privacyPolicyLink = rootView.findViewById(R.id.privacy_policy_link);
		this.certificateCheckBox = rootView.findViewById(R.id.certificate_check_box);
		this.submitButton = rootView.findViewById(R.id.submit_button);
	}

	public static ActivityIccardApplyBinding inflate(LayoutInflater inflater) {
		// Inflated with no parent and not attached, so the caller places getRoot() itself; a root
		// that is not a LinearLayout makes the cast throw.
		return new ActivityIccardApplyBinding((LinearLayout) inflater.inflate(R.layout.activity_iccard_apply, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
