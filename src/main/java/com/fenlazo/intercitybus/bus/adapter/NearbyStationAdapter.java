/*
 * Feeds an ExpandableListView from a list of stations it shares with the caller: each station is a
 * group row and its bus lines are that group's child rows. Counts and rows are read from the list
 * at each call. After the caller fills a station's lines with setBusLines, it has to notify the
 * adapter for the children to show. Ids are plain positions and not stable, so the list view
 * cannot keep row state across a reordering.
 */
package com.fenlazo.intercitybus.bus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.fenlazo.intercitybus.R;
import com.fenlazo.javabean.BusLine;
import com.fenlazo.javabean.Station;

import java.util.ArrayList;
import java.util.List;

/**
 * Stations near the user (name and distance) as groups, and the lines through each station (name,
 * direction and distance) as its children, once they are loaded into station.getBusLines().
 */
public class NearbyStationAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, so adding or removing stations there changes
     * what the adapter reports.
     */
    private final ArrayList<Station> stations;

    public NearbyStationAdapter(Context context, ArrayList<Station> stations) {
        this.context = context;
        this.stations = stations;
    }

    @Override
    public int getGroupCount() {
        return stations.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<BusLine> busLines = stations.get(groupPosition).getBusLines();
        // A station whose lines are not loaded yet has a null list and reports no children, so the
        // list view asks for none of its child rows.
        return busLines == null ? 0 : busLines.size();
    }

    @Override
    public Station getGroup(int groupPosition) {
        return stations.get(groupPosition);
    }

    @Override
    public BusLine getChild(int groupPosition, int childPosition) {
        return stations.get(groupPosition).getBusLines().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Rows are recycled, and each text field is set on every call so that a reused row does
        // not keep another station's text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_nearby_station, parent, false);
        }
        Station station = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.tv_station_name)).setText(station.getStationName());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(station.getDistanceStr());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_nearby_line, parent, false);
        }
        BusLine busLine = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.tv_line_name)).setText(busLine.getLineName());
        ((TextView) convertView.findViewById(R.id.tv_direction)).setText("方向：" + busLine.getStopStationName());
        ((TextView) convertView.findViewById(R.id.tv_distance)).setText(busLine.getDistanceStr());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
