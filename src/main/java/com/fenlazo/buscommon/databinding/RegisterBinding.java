/*
 * Inflates the register layout and resolves six EditText inputs: phone, name, login name,
 * password, password confirmation and invite code. The binding does no validation. Comparing the
 * password with its confirmation, and any other checks, belong to the code that reads these
 * fields.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout register.xml. */
public final class RegisterBinding {
	private final LinearLayout rootView;
	public final EditText phoneInput;
	public final EditText nameInput;
	public final EditText loginNameInput;
	public final EditText passwordInput;
	public final EditText confirmPasswordInput;
	public final EditText inviteCodeInput;

	private RegisterBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.phoneInput = rootView.findViewById(R.id.phone_input);
		this.nameInput = rootView.findViewById(R.id.name_input);
		this.loginNameInput = rootView.findViewById(R.id.login_name_input);
		this.passwordInput = rootView.findViewById(R.id.password_input);
		this.confirmPasswordInput = rootView.findViewById(R.id.confirm_password_input);
		// inviteCodeInput is resolved like the other inputs. Nothing here marks a field as
		// optional, so whether an empty invite code is accepted is decided by callers.
		this.inviteCodeInput = rootView.findViewById(R.id.invite_code_input);
	}

	public static RegisterBinding inflate(LayoutInflater inflater) {
		return new RegisterBinding((LinearLayout) inflater.inflate(R.layout.register, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
