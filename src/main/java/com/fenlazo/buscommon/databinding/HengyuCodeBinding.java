/*
 * Inflates hengyu_code and resolves an error layout with its message text and action button, the
 * QR image view, a name text, and three buttons for card, notice and default card. Like
 * AllInOneCodeBinding, inflate takes a parent and an attach flag. The root receives that parent's
 * layout parameters and is added to the parent only when asked.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout hengyu_code.xml. */
public final class HengyuCodeBinding {
	private final LinearLayout rootView;
	public final View errorLayout;
	public final ImageView qrImage;
	public final View cardButton;
	public final View noticeButton;
	public final View defaultCardButton;
	public final TextView messageText;
	public final TextView actionButton;
	public final TextView nameText;

	private HengyuCodeBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.errorLayout = rootView.findViewById(R.id.error_layout);
		this.qrImage = rootView.findViewById(R.id.qr_image);
		this.cardButton = rootView.findViewById(R.id.card_button);
		this.noticeButton = rootView.findViewById(R.id.notice_button);
		this.defaultCardButton = rootView.findViewById(R.id.default_card_button);
		this.messageText = rootView.findViewById(R.id.message_text);
		this.actionButton = rootView.findViewById(R.id.action_button);
		this.nameText = rootView.findViewById(R.id.name_text);
	}

	public static HengyuCodeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		// With a null parent and attachToParent false, this matches a parentless inflate. With
		// attachToParent true and a null parent, addView throws NullPointerException.
		View root = inflater.inflate(R.layout.hengyu_code, parent, false);
		if (attachToParent) {
			parent.addView(root);
		}
		// The cast runs after any addView, so a root that is not a LinearLayout is already
		// attached to the parent when the ClassCastException is thrown.
		return new HengyuCodeBinding((LinearLayout) root);
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
