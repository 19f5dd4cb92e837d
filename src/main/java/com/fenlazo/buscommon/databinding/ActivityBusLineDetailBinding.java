/*
 * Inflates activity_bus_line_detail.xml and keeps its LinearLayout root and its views: direction,
 * fare and running-time texts, the real-time area with the next-departure text, buttons for
 * direction, timetable and notices, and the station list. Each view is looked up by id once, in
 * the constructor.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout activity_bus_line_detail.xml. */
public final class ActivityBusLineDetailBinding {
	private final LinearLayout rootView;
	public final TextView directionText;
	public final TextView ticketPriceText;
	public final TextView operationTimeText;
	/**
	 * Typed as a plain View, so any view type in the layout under this id can fill it.
	 */
	public final View realtimeView;
	public final TextView nextDepartureText;
	public final Button changeDirectionButton;
	public final Button timetableButton;
	public final Button noticeButton;
	public final ListView stationListView;

	private ActivityBusLineDetailBinding(LinearLayout rootView) {
		this.rootView = rootView;
		this.directionText = rootView.findViewById(R.id.direction_text);
		this.ticketPriceText = rootView.findViewById(R.id.ticket_price_text);
		this.operationTimeText = rootView.findViewById(R.id.operation_time_text);
		this.realtimeView = rootView.findViewById(R.id.realtime_view);
		this.nextDepartureText = rootView.findViewById(R.id.next_departure_text);
		this.changeDirectionButton = rootView.findViewById(R.id.change_direction_button);
		this.timetableButton = rootView.findViewById(R.id.timetable_button);
		this.noticeButton = rootView.findViewById(R.id.notice_button);
		this.stationListView = rootView.findViewById(R.id.station_list_view);
	}

	public static ActivityBusLineDetailBinding inflate(LayoutInflater inflater) {
		// Inflated with no parent and not attached; the caller must place getRoot() itself, and a
		// root that is not a LinearLayout makes the cast throw.
		return new ActivityBusLineDetailBinding((LinearLayout) inflater.inflate(R.layout.activity_bus_line_detail, null, false));
	}

	public LinearLayout getRoot() {
		return rootView;
	}
}
