/*
 * Orders locations with LocationSortingComparator relative to the user's position, placing
 * locations that lack coordinates after all those that have them. The constructor copies the
 * device fix into a model Location, and getSortedLocations runs the sort on demand and returns the
 * result. Without a device fix the list comes back in its given order.
 */
package com.zalsatix.eventbrowser.geo;

import com.zalsatix.eventbrowser.utils.LocationSortingComparator;
import com.zalsatix.model.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sorts locations by distance from the user's location
 */

public class LocationSorter {

    private static final String TAG = LocationSorter.class.getName();

    private Location currentUserLocation;
    private List<Location> locations;

    public LocationSorter(android.location.Location myLocation, List<Location> locations) {
        // A null fix leaves currentUserLocation null, which turns sorting into a no-op.
        if (myLocation != null) {
            double latitude = myLocation.getLatitude();
            double longitude = myLocation.getLongitude();

            currentUserLocation = new Location();
            currentUserLocation.setLatitude(latitude);
            currentUserLocation.setLongitude(longitude);
        }
        this.locations = locations;
    }

    private void sortLocationsByDistance() {
        List<Location> locationsWithOutCoordinates = new ArrayList<>();
        List<Location> locationsWithCoordinates = new ArrayList<>();
        for (Location l :
                locations) {
            // A missing latitude or longitude sends the location to the tail group, where the
            // input order is kept.
            if (l.getLongitude() == null || l.getLatitude() == null) {
                locationsWithOutCoordinates.add(l);
            } else {
                locationsWithCoordinates.add(l);
            }
        }

        if (currentUserLocation != null) {
            if (locationsWithCoordinates.size() > 0) {
                Collections.sort(locationsWithCoordinates, new LocationSortingComparator(currentUserLocation));
            }

            // A fresh list is built, so the caller's list object is not reordered. For example,
            // input A (no coordinates), B, C yields B and C in comparator order, followed by A.
            locations = new ArrayList<>();
            for (int i = 0; i < locationsWithCoordinates.size(); i++) {
                locations.add(locationsWithCoordinates.get(i));
            }
            for (int i = 0; i < locationsWithOutCoordinates.size(); i++) {
                locations.add(locationsWithOutCoordinates.get(i));
            }

        }

    }

    /**
     * Each call repeats the partition; after the first call it works on the list built before.
     */
    public List<Location> getSortedLocations() {
        sortLocationsByDistance();
        return locations;
    }
}
