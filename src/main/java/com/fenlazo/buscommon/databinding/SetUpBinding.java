/*
 * Binds set_up, resolving an exit button and five settings rows for privacy, personal information,
 * SDK, unregistering and version. All of them are typed as plain View, so only View methods such
 * as click handling and visibility are available without a cast.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.fenlazo.buscommon.R;

/** View binding of layout set_up.xml. */
public final class SetUpBinding {
	private final LinearLayout rootView;
	public final View exitButton;
	public final View privacyItem;
	public final View personalInfoItem;
	public final View sdkItem;
	public final View unregisterItem;
	public final View versionItem;

	private SetUpBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.exitButton = rootView.findViewById(R.id.exit_button);
		this.privacyItem = rootView.findViewById(R.id.privacy_item);
		this.personalInfoItem = rootView.findViewById(R.id.personal_info_item);
		this.sdkItem = rootView.findViewById(R.id.sdk_item);
		this.unregisterItem = rootView.findViewById(R.id.unregister_item);
		this.versionItem = rootView.findViewById(R.id.version_item);
	}

	/**
	 * Inflated without a parent, the root is returned detached, and its XML layout_ attributes
	 * generate no layout parameters at inflation.
	 */
	public static SetUpBinding inflate(LayoutInflater inflater) {
		return new SetUpBinding((LinearLayout) inflater.inflate(R.layout.set_up, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
