/*
 * Computes each location's distance in metres from the reference with the Android distance helper
 * and compares the two as floats, which gives nearest-first order.
 */
package com.zalsatix.eventbrowser.utils;

import com.zalsatix.model.Location;

import java.util.Comparator;

/**
 * Orders locations by their distance from a reference location, nearest first. Both locations
 * must have coordinates.
 */
public class LocationSortingComparator implements Comparator<Location> {

    private final Location reference;

    public LocationSortingComparator(Location reference) {
        this.reference = reference;
    }

    @Override
    public int compare(Location lhs, Location rhs) {
        // Float.compare keeps the sign right for any two distances, and equal distances give 0, so
        // a stable sort keeps ties in input order.
        return Float.compare(distanceTo(lhs), distanceTo(rhs));
    }

    private float distanceTo(Location location) {
        // distanceBetween writes the metres into the first slot; unboxing a null Double coordinate
        // throws NullPointerException.
        float[] results = new float[1];
        android.location.Location.distanceBetween(reference.getLatitude(), reference.getLongitude(),
                location.getLatitude(), location.getLongitude(), results);
        return results[0];
    }
}
