package com.fenlazo.javabean;

import java.util.ArrayList;
import java.util.List;

/** A bus station: on a line (index, coordinates, live buses) or near the user (distance, lines). */
public class Station {
	private int id;
	private String stationName;
	private int stationIndex;
	private double tengxunLatitude;
	private double tengxunLongitude;
	/** The local ids of the lines through the station, comma-separated. */
	private String localLineIds;
	/** Metres from the user. */
	private double distance;
	private String distanceStr;
	private List<BusLine> busLines;
	/** The live buses placed at this station; kept non-null for lists parsed by Gson. */
	private List<BusCar> busCars = new ArrayList<>();

	public int getId() { return id; }
	public String getStationName() { return stationName; }
	public int getStationIndex() { return stationIndex; }
	public double getTengxunLatitude() { return tengxunLatitude; }
	public double getTengxunLongitude() { return tengxunLongitude; }
	public String getLocalLineIds() { return localLineIds; }
	public double getDistance() { return distance; }
	public String getDistanceStr() { return distanceStr; }
	public void setDistanceStr(String distanceStr) { this.distanceStr = distanceStr; }
	public List<BusLine> getBusLines() { return busLines; }
	public void setBusLines(List<BusLine> busLines) { this.busLines = busLines; }
	public List<BusCar> getBusCars() { return busCars; }
}
