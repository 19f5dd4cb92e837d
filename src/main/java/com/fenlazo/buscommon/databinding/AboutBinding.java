/*
 * Inflates about.xml with no parent and keeps its LinearLayout root and the privacy item, found
 * once by id.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout about.xml. */
public final class AboutBinding {
	private final LinearLayout rootView;
	public final View privacyItem;

	private AboutBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.privacyItem = rootView.findViewById(R.id.privacy_item);
	}

	public static AboutBinding inflate(LayoutInflater inflater) {
		// Nothing is attached, so the caller adds getRoot() to its own hierarchy; a root of
		// another type makes the cast throw.
		return new AboutBinding((LinearLayout) inflater.inflate(R.layout.about, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
