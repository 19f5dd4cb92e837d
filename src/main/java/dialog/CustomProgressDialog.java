package dialog;

import android.app.ProgressDialog;
import android.content.Context;

/** A "please wait" dialog with a message. */
public class CustomProgressDialog extends ProgressDialog {
	public CustomProgressDialog(Context context, String message) {
		super(context);
		setMessage(message);
	}
}
