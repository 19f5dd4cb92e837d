package com.fenlazo.javabean;

import java.io.Serializable;

/** One direction of a bus line, as the line endpoints return it; passed between screens as "busLine". */
public class BusLine implements Serializable {
	private int id;
	private String lineName;
	private String tickPrice;
	private String stopStationName;
	private String operationTime;
	private String localLineId;
	/** "1" or "2". */
	private String localDirection;
	/** Metres from the user, in the lines of a nearby station. */
	private double distance;
	private String distanceStr;

	public int getId() { return id; }
	public String getLineName() { return lineName; }
	public String getTickPrice() { return tickPrice; }
	public String getStopStationName() { return stopStationName; }
	public String getOperationTime() { return operationTime; }
	public String getLocalLineId() { return localLineId; }
	public String getLocalDirection() { return localDirection; }
	public double getDistance() { return distance; }
	public String getDistanceStr() { return distanceStr; }
	public void setDistanceStr(String distanceStr) { this.distanceStr = distanceStr; }
}
