/*
 * Re-registers the app's geofences when the location providers change and GPS is on. onReceive
 * builds a LocationTracker around the current activity and starts connecting its Google API
 * client. onGoogleClientConnected then hands the geofence locations kept in preferences to the
 * tracker, with this receiver as the result callback. onResult logs the outcome and disconnects.
 * The three steps share the locationTracker field, so each qualifying broadcast replaces the
 * tracker that the later callbacks use.
 */
package com.zalsatix.eventbrowser.geo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.Locations;

public class GeoBroadcastReceiver extends BroadcastReceiver implements LocationTracker.OnGoogleClientConnected, ResultCallback<Status> {

    private static final String TAG = "GeoBroadcastReceiver";
    boolean isGpsEnabled;
    boolean isNetworkEnabled;
    private LocationTracker locationTracker;

    @Override
    public void onReceive(Context context, Intent data) {
        // Other actions are ignored, so no client is connected for them.
        if (data.getAction().matches("android.location.PROVIDERS_CHANGED")) {
            Log.i(TAG, "Location Providers changed");
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            isGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            IliApplication iliApplication = IliApplication.getInstance();

            // Only an enabled GPS provider starts the connect, add and disconnect sequence.
            if (isGpsEnabled) {
                Activity curAct = iliApplication.getCurrentActivity();
                locationTracker = new LocationTracker(curAct, context, this);
                locationTracker.connectGoogleApiClient();
            }
        }
    }

    @Override
    public void onGoogleClientConnected(Bundle bundle) {
        // A connection callback that arrives with no tracker set adds nothing.
        if (locationTracker != null) {
            IliApplication app = IliApplication.getInstance();
            if (app != null) {
                Locations data = app.getPreferencesManager().getGeoFencesLocations();
                locationTracker.addNewGeoFences(data, this);
            }
        }
    }

    @Override
    public void onResult(Status status) {
        if (status.isSuccess()) {
            Log.d(TAG, "Created geofences successfully.");
        } else {
            Log.d(TAG, "Error creating geofences with error status code: " + status.getStatusCode());
        }

        // Disconnecting here ends the sequence, whether registration succeeded or failed.
        locationTracker.disconnectGoogleApiClient();
    }
}
