/*
 * Inflates activity_auth_identity.xml and holds its LinearLayout root plus the views of the
 * identity form: name and ID number fields, SMS button, two check boxes, agreement link and submit
 * button, each found once by id.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_auth_identity.xml. */
public final class ActivityAuthIdentityBinding {
	private final LinearLayout rootView;
	public final EditText nameEdit;
	public final EditText idNoEdit;
	public final Button smsButton;
	public final CheckBox userAgreementCheckBox;
	public final TextView agreementLink;
	public final CheckBox certificateCheckBox;
	public final Button submitButton;

	private ActivityAuthIdentityBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// findViewById gives null for an id that is absent from this layout, so a field is null if
		// the layout lacks that view.
		this.nameEdit = rootView.findViewById(R.id.name_edit);
		this.idNoEdit = rootView.findViewById(R.id.id_no_edit);
		this.smsButton = rootView.findViewById(R.id.sms_button);
		this.userAgreementCheckBox = rootView.findViewById(R.id.user_agreement_check_box);
		this.agreementLink = rootView.findViewById(R.id.agreement_link);
		this.certificateCheckBox = rootView.findViewById(R.id.certificate_check_box);
		this.submitButton = rootView.findViewById(R.id.submit_button);
	}

	public static ActivityAuthIdentityBinding inflate(LayoutInflater inflater) {
		// With no parent the root is not attached, and its layout parameters are not resolved
		// against a container.
		return new ActivityAuthIdentityBinding((LinearLayout) inflater.inflate(R.layout.activity_auth_identity, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
