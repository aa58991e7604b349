/*
 * Checks LocationSorter on the guest locations from the stub server: reversed first, then sorted
 * for two device positions and for none.
 */
package com.zalsatix.eventbrowser.geo;

import static org.junit.Assert.assertEquals;

import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Location;
import com.zalsatix.stubserver.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The picker's order: nearest first when the device knows where it is, locations without
 * coordinates last. (Play services give no last location under Robolectric, so the app's picker
 * itself always shows the server's order there.)
 */
@RunWith(AppTestRunner.class)
public class LocationSorterTest {

    /**
     * Names make the failure message readable and the comparison independent of how Location
     * compares.
     */
    private static List<String> names(List<Location> locations) {
        List<String> names = new ArrayList<>();
        for (Location location : locations) {
            names.add(location.getName());
        }
        return names;
    }

    @Test
    public void nearestFirstAndLocationsWithoutCoordinatesLast() throws Exception {
        // The reset gives this test the server's initial data.
        BackendServer.start().reset();
        IliApplication.getInstance().getPreferencesManager().setAppId("morningstar-guest");
        List<Location> locations = IliApplication.getInstance().getIliRequester().getLocations().getLocations();
        // Reversing makes the input order differ from every expected sort result, so a sorter that
        // returns its input unchanged fails.
        Collections.reverse(locations);
        assertEquals("[Online, Park Stage, Harbour Hall]", names(locations).toString());

        android.location.Location device = new android.location.Location("gps");
        // A point closest to Harbour Hall; Online has no coordinates and so stays last.
        device.setLatitude(59.912);
        device.setLongitude(10.75);
        assertEquals("[Harbour Hall, Park Stage, Online]",
                names(new LocationSorter(device, locations).getSortedLocations()).toString());
        // Moving the device nearer Park Stage swaps the first two.
        device.setLatitude(59.93);
        device.setLongitude(10.71);
        assertEquals("[Park Stage, Harbour Hall, Online]",
                names(new LocationSorter(device, locations).getSortedLocations()).toString());

        // Without a device location the result must equal the reversed input, not the server's
        // order.
        assertEquals("no device location: as given", names(locations),
                names(new LocationSorter(null, locations).getSortedLocations()));
    }
}
