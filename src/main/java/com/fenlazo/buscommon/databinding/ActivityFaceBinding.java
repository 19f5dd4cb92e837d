/*
 * Inflates activity_face.xml and keeps its LinearLayout root, the face image and the take-photo
 * and submit controls.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_face.xml. */
public final class ActivityFaceBinding {
	private final LinearLayout rootView;
	public final ImageView faceImage;
	/**
	 * Both controls are typed as plain Views, so any view type with these ids serves as a click
	 * target.
	 */
	public final View takePhotoButton;
	public final View submitButton;

	private ActivityFaceBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.faceImage = rootView.findViewById(R.id.face_image);
		this.takePhotoButton = rootView.findViewById(R.id.take_photo_button);
		this.submitButton = rootView.findViewById(R.id.submit_button);
	}

	public static ActivityFaceBinding inflate(LayoutInflater inflater) {
		return new ActivityFaceBinding((LinearLayout) inflater.inflate(R.layout.activity_face, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
