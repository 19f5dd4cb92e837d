/*
 * Inflates agedman_info, a form layout, and exposes its name, id number and card number inputs,
 * start and end date text views, two check boxes, a privacy agreement view and a submit button.
 * The binding only looks views up. Reading the input, checking the boxes and submitting are left
 * to the code that holds the fields.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout agedman_info.xml. */
public final class AgedmanInfoBinding {
	private final LinearLayout rootView;
	public final EditText nameInput;
	public final EditText idNumberInput;
	public final TextView startDateText;
	public final TextView endDateText;
	public final EditText cardNumberInput;
	public final CheckBox agreementCheckBox;
	/**
	 * privacyAgreement is typed as a plain View, so only View methods such as click listeners are
	 * available on it without a cast.
	 */
	public final View privacyAgreement;
	public final CheckBox certificateCheckBox;
	public final View submitButton;

	private AgedmanInfoBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.nameInput = rootView.findViewById(R.id.name_input);
		this.idNumberInput = rootView.findViewById(R.id.id_number_input);
		this.startDateText = rootView.findViewById(R.id.start_date_text);
		this.endDateText = rootView.findViewById(R.id.end_date_text);
		this.cardNumberInput = rootView.findViewById(R.id.card_number_input);
		this.agreementCheckBox = rootView.findViewById(R.id.agreement_check_box);
		this.privacyAgreement = rootView.findViewById(R.id.privacy_agreement);
		this.certificateCheckBox = rootView.findViewById(R.id.certificate_check_box);
		this.submitButton = rootView.findViewById(R.id.submit_button);
	}

	/**
	 * With no parent passed, the root comes back detached from any hierarchy, and no layout
	 * parameters are generated from its XML layout_ attributes at inflation.
	 */
	public static AgedmanInfoBinding inflate(LayoutInflater inflater) {
		return new AgedmanInfoBinding((LinearLayout) inflater.inflate(R.layout.agedman_info, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
