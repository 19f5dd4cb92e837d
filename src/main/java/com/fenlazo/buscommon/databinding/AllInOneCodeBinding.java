/*
 * Inflates all_in_one_code and resolves a name text, three action buttons, the QR image view, and
 * a retry layout with its status text and action button. Unlike the parentless factories, inflate
 * takes a parent, so the root gets layout parameters from it. It also adds the root to that parent
 * when asked.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout all_in_one_code.xml. */
public final class AllInOneCodeBinding {
	private final LinearLayout rootView;
	public final TextView nameText;
	public final View cardPackButton;
	public final View noticeButton;
	public final View defaultCardButton;
	public final ImageView qrImageView;
	public final View retryLayout;
	public final TextView statusText;
	public final TextView actionButton;

	private AllInOneCodeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.nameText = rootView.findViewById(R.id.name_text);
		this.cardPackButton = rootView.findViewById(R.id.card_pack_button);
		this.noticeButton = rootView.findViewById(R.id.notice_button);
		this.defaultCardButton = rootView.findViewById(R.id.default_card_button);
		this.qrImageView = rootView.findViewById(R.id.qr_image_view);
		this.retryLayout = rootView.findViewById(R.id.retry_layout);
		this.statusText = rootView.findViewById(R.id.status_text);
		this.actionButton = rootView.findViewById(R.id.action_button);
	}

	public static AllInOneCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// Passing false to inflate and calling addView afterwards still has the parent generate
		// layout parameters, while leaving the attach step under this method's control. With a
		// null parent and attachToParent false, this behaves like a parentless inflate. With
		// attachToParent true and a null parent, addView throws NullPointerException.
		View root = inflater.inflate(R.layout.all_in_one_code, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		return new AllInOneCodeBinding((LinearLayout) root);
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
