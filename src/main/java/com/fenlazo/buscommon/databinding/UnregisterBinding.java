/*
 * Inflates the unregister form detached from any parent. The constructor looks up its confirm
 * button, phone input and agreement check box once, and callers then use them as fields.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout unregister.xml. */
public final class UnregisterBinding {
	private final LinearLayout rootView;
	public final View confirmButton;
	public final EditText phoneInput;
	public final CheckBox agreeCheckBox;

	private UnregisterBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.confirmButton = rootView.findViewById(R.id.confirm_button);
		this.phoneInput = rootView.findViewById(R.id.phone_input);
		this.agreeCheckBox = rootView.findViewById(R.id.agree_check_box);
	}

	public static UnregisterBinding inflate(LayoutInflater inflater) {
		// With a null parent the root's layout parameters are dropped, and the caller has to place
		// getRoot() where the form is shown.
		return new UnregisterBinding((LinearLayout) inflater.inflate(R.layout.unregister, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
