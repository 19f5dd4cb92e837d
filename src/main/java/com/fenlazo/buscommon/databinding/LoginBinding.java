/*
 * Resolves the login layout's send-SMS button, privacy agreement view and agree check box. The
 * binding holds no login logic; reading the check box and reacting to the button are left to
 * callers.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout login.xml. */
public final class LoginBinding {
	private final LinearLayout rootView;
	public final Button sendSmsButton;
	public final View privacyAgreement;
	public final CheckBox agreeCheckBox;

	private LoginBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// sendSmsButton is typed Button, so a layout that puts another view class under
		// send_sms_button fails with ClassCastException when the binding is built.
		this.sendSmsButton = rootView.findViewById(R.id.send_sms_button);
		this.privacyAgreement = rootView.findViewById(R.id.privacy_agreement);
		this.agreeCheckBox = rootView.findViewById(R.id.agree_check_box);
	}

	public static LoginBinding inflate(LayoutInflater inflater) {
		return new LoginBinding((LinearLayout) inflater.inflate(R.layout.login, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
