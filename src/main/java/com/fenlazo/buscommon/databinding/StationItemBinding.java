/*
 * Inflates station_item and resolves top and bottom line views around a station icon, the station
 * name text, and three text views for plates of buses coming, arrived and leaving. The binding
 * sets nothing. Callers set the visibility of the lines and fill in the plate texts.
 */
package com.fenlazo.buscommon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/** View binding of layout station_item.xml. */
public final class StationItemBinding {
	private final LinearLayout rootView;
	public final View topLine;
	public final ImageView stationIcon;
	public final View bottomLine;
	public final TextView stationNameText;
	public final TextView comingPlateText;
	public final TextView arrivedPlateText;
	public final TextView leavingPlateText;

	private StationItemBinding(LinearLayout rootView) {
		this.rootView = rootView;
		// topLine and bottomLine are plain Views, so without a cast only generic properties such
		// as visibility or background can be set on them.
		this.topLine = rootView.findViewById(R.id.top_line);
		this.stationIcon = rootView.findViewById(R.id.station_icon);
		this.bottomLine = rootView.findViewById(R.id.bottom_line);
		this.stationNameText = rootView.findViewById(R.id.station_name_text);
		this.comingPlateText = rootView.findViewById(R.id.coming_plate_text);
		this.arrivedPlateText = rootView.findViewById(R.id.arrived_plate_text);
		this.leavingPlateText = rootView.findViewById(R.id.leaving_plate_text);
	}

	public static StationItemBinding inflate(LayoutInflater inflater) {
		return new StationItemBinding((LinearLayout) inflater.inflate(R.layout.station_item, null, false));
	}

	/**
	 * Every call returns the same LinearLayout held since construction.
	 */
	public LinearLayout getRoot() {
		return rootView;
	}
}
