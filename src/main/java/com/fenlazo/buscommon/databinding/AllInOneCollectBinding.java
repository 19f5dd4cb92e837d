/*
 * Binds all_in_one_collect, resolving a name text, a photo image view, a collect button and two
 * check boxes. It reads no check box state and attaches no listeners, so all behaviour lives with
 * the caller.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout all_in_one_collect.xml. */
public final class AllInOneCollectBinding {
	private final LinearLayout rootView;
	public final TextView nameText;
	public final ImageView photoImage;
	public final View collectButton;
	public final CheckBox agreementCheckBox;
	public final CheckBox certificateCheckBox;

	private AllInOneCollectBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.nameText = rootView.findViewById(R.id.name_text);
		this.photoImage = rootView.findViewById(R.id.photo_image);
		this.collectButton = rootView.findViewById(R.id.collect_button);
		// agreement_check_box and certificate_check_box also appear in AgedmanInfoBinding. Lookups
		// stay within this binding's own root, so the views are distinct objects.
		this.agreementCheckBox = rootView.findViewById(R.id.agreement_check_box);
		this.certificateCheckBox = rootView.findViewById(R.id.certificate_check_box);
	}

	public static AllInOneCollectBinding inflate(LayoutInflater inflater) {
		return new AllInOneCollectBinding((LinearLayout) inflater.inflate(R.layout.all_in_one_collect, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
