package com.zalsatix.model;

import java.io.Serializable;

/**
 * A location of the app; coordinates and radius (metres) are absent for locations without a
 * geofence.
 */
@SuppressWarnings("serial")
public class Location implements Serializable {
	private String _id;
	private String name;
	/**
	 * Null, together with longitude, when the location has no coordinates.
	 */
	private Double latitude;
	private Double longitude;
	/**
	 * Null when the location has no geofence.
	 */
	private Float radius;

	public String get_id() {
		return _id;
	}

	public String getName() {
		return name;
	}

	public Double getLatitude() {
		return latitude;
	}

	/**
	 * Takes a primitive, so a setter can never clear the value back to null.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public Float getRadius() {
		return radius;
	}
}
