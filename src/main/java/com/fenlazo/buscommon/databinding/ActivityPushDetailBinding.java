/*
 * Builds a binding for activity_push_detail that holds its title and content text views plus a
 * nested binding for an included title bar. It is constructed only through inflate, and every
 * lookup runs once in the constructor, so the fields stay fixed for the life of the binding.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_push_detail.xml. */
public final class ActivityPushDetailBinding {
	private final LinearLayout rootView;
	public final TitleBarBinding titleBar;
	public final TextView titleText;
	public final TextView contentText;

	private ActivityPushDetailBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// The view found under title_bar is passed straight to TitleBarBinding.bind, so the nested
		// binding is built from whichever view carries that id inside this tree.
		this.titleBar = TitleBarBinding.bind(rootView.findViewById(R.id.title_bar));
		this.titleText = rootView.findViewById(R.id.title_text);
		this.contentText = rootView.findViewById(R.id.content_text);
	}

	public static ActivityPushDetailBinding inflate(LayoutInflater inflater) {
		return new ActivityPushDetailBinding((LinearLayout) inflater.inflate(R.layout.activity_push_detail, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
