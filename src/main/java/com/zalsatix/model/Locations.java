/*
 * Serializable wrapper for a list of locations; the list stays null until set, and LocationTracker
 * accepts that.
 */
package com.zalsatix.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class Locations implements Serializable {
	private List<Location> locations;

	public List<Location> getLocations() {
		return locations;
	}

	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}
}
