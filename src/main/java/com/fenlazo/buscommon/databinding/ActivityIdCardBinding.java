/*
 * Inflates the activity_id_card layout once and keeps references to its front and back image
 * views, their two photo buttons and a next button, so callers read fields instead of repeating
 * lookups. The constructor is private, so the static inflate factory is the only way to build a
 * binding. getRoot hands back the inflated LinearLayout.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_id_card.xml. */
public final class ActivityIdCardBinding {
	private final LinearLayout rootView;
	public final ImageView frontImage;
	public final View frontPhotoButton;
	public final ImageView backImage;
	public final View backPhotoButton;
	public final View nextButton;

	private ActivityIdCardBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.frontImage = rootView.findViewById(R.id.front_image);
		this.frontPhotoButton = rootView.findViewById(R.id.front_photo_button);
		this.backImage = rootView.findViewById(R.id.back_image);
		this.backPhotoButton = rootView.findViewById(R.id.back_photo_button);
		this.nextButton = rootView.findViewById(R.id.next_button);
	}

	public static ActivityIdCardBinding inflate(LayoutInflater inflater) {
		// The null parent means no layout parameters are generated from the root's XML layout_
		// attributes. The cast throws ClassCastException if the layout's root is not a
		// LinearLayout.
		return new ActivityIdCardBinding((LinearLayout) inflater.inflate(R.layout.activity_id_card, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
