package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;

import com.fenlazo.buscommon.R;

import java.util.Locale;

/**
 * Date picker of the forms: on OK it answers the chosen day as "yyyy-MM-dd" and whether the
 * "长期" (long-term) box is ticked; the box shows only where setLongTermEnabled(true) asks for it.
 */
public class DatePickerDialog extends AlertDialog {
	public interface OnDateSelectedListener {
		void onDateSelected(String date, boolean longTerm);
	}

	private final CheckBox longTermBox;

	public DatePickerDialog(Context context, OnDateSelectedListener listener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_date_picker, null);
		DatePicker datePicker = view.findViewById(R.id.date_picker);
		longTermBox = view.findViewById(R.id.long_term);
		setView(view);
		setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> listener.onDateSelected(String.format(Locale.US,
				"%04d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()),
				longTermBox.isChecked()));
		setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
	}

	public void setLongTermEnabled(boolean enabled) {
		longTermBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
}
