/*
 * Holds one trip's running total and the point it was last extended from; LocationService adds the
 * next leg to distance, then moves latitude and longitude to the new fix.
 */
package com.garbenor.chauffeurdrive.driver.bean;

/**
 * The distance of a trip so far (km) and its last point.
 */
public class DistanceInfo {
	private int id;
	private float distance;
	/**
	 * Latitude and longitude both 0 are read by LocationService as no point yet.
	 */
	private double latitude;
	private double longitude;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
