/*
 * Resolves the views of activity_timetable: text views for line name, direction and operation
 * time, a switch-direction button, and the list view that holds timetable rows. Callers fill these
 * through the fields after inflate; the binding itself sets no text, listeners or adapter.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_timetable.xml. */
public final class ActivityTimetableBinding {
	private final LinearLayout rootView;
	public final TextView lineNameText;
	public final TextView directionText;
	public final TextView operationTimeText;
	public final Button switchDirectionButton;
	public final ListView timetableListView;

	/**
	 * findViewById is generic, so assigning its result to a typed field casts it. A view whose
	 * class does not match its field, such as a non-ListView under timetable_list_view, throws
	 * ClassCastException here. An id that is absent from the tree leaves its field null.
	 */
	private ActivityTimetableBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.lineNameText = rootView.findViewById(R.id.line_name_text);
		this.directionText = rootView.findViewById(R.id.direction_text);
		this.operationTimeText = rootView.findViewById(R.id.operation_time_text);
		this.switchDirectionButton = rootView.findViewById(R.id.switch_direction_button);
		this.timetableListView = rootView.findViewById(R.id.timetable_list_view);
	}

	public static ActivityTimetableBinding inflate(LayoutInflater inflater) {
		return new ActivityTimetableBinding((LinearLayout) inflater.inflate(R.layout.activity_timetable, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
