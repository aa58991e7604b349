/*
 * Wraps the fused location provider and the geofencing client of Google Play services behind plain
 * callbacks. connectGoogleApiClient and disconnectGoogleApiClient only set the connected flag that
 * notifyConnected reads before calling the listener, so the last of those calls before a result
 * arrives decides whether it is reported. Geofence additions and removals both pass their Play
 * services task through reportTo, which turns the outcome into a Status for a ResultCallback.
 * Reading the last location and adding fences first check the fine location permission through
 * hasPermission.
 */
package com.zalsatix.eventbrowser.utils;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalsatix.eventbrowser.geo.GeofenceTransitionService;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;

import java.util.ArrayList;
import java.util.List;

/**
 * The device location and the app's geofences, through Google Play services. "Connecting" reads
 * the last known location and then tells the listener, on the main thread, that the tracker is
 * ready; after a disconnect a pending connect is not reported. The activity may be null (receivers
 * and services), in which case no permission can be asked for.
 */
public class LocationTracker {

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 62;

    /**
     * Called after each connect that no disconnect has cancelled; this class always passes a null
     * bundle.
     */
    public interface OnGoogleClientConnected {

        void onGoogleClientConnected(Bundle bundle);
    }

    private final Activity activity;
    private final Context context;
    private final OnGoogleClientConnected listener;
    /**
     * Written by the completion listener on the main thread; stays null until a read succeeds, and
     * a successful read can itself give null when the provider has no location.
     */
    private android.location.Location lastKnownLocation;
    /**
     * Set before the asynchronous work starts, so a result that arrives after
     * disconnectGoogleApiClient is dropped by notifyConnected.
     */
    private boolean connected = false;

    public LocationTracker(Activity activity, Context context, OnGoogleClientConnected listener) {
        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    public void connectGoogleApiClient() {
        connected = true;
        // Without the permission the location is not read, but the listener is still told the
        // tracker is ready.
        if (hasPermission()) {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<android.location.Location>() {
                        @Override
                        public void onComplete(@NonNull Task<android.location.Location> task) {
                            if (task.isSuccessful()) {
                                lastKnownLocation = task.getResult();
                            }
                            // Runs even when the read failed, so while connected the listener
                            // always gets the ready signal and must cope with a null location.
                            notifyConnected();
                        }
                    });
        } else {
            // Posting keeps both branches asynchronous, so the listener never runs inside
            // connectGoogleApiClient itself.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyConnected();
                }
            });
        }
    }

    /**
     * Pending work is not cancelled, only its report; a connect made before that work finishes
     * sets the flag again, so the older result is then reported too.
     */
    public void disconnectGoogleApiClient() {
        connected = false;
    }

    private void notifyConnected() {
        if (connected) {
            listener.onGoogleClientConnected(null);
        }
    }

    private boolean hasPermission() {
        return !RuntimePermissionsUtil.shouldAskPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * True when the location permission is granted; otherwise asks for it (when there is an
     * activity) and returns false.
     */
    public boolean checkPermission() {
        if (hasPermission()) {
            return true;
        }
        // The user's answer arrives later in the activity's permission callback, so false is
        // returned even when the dialog is shown.
        if (activity != null) {
            RuntimePermissionsUtil.askPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, LOCATION_PERMISSION_REQUEST_CODE);
        }
        return false;
    }

    /**
     * The last location read by connectGoogleApiClient; null when none is known.
     */
    public android.location.Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    /**
     * One fence per location with coordinates and radius, keyed by the location id, reporting
     * entering and leaving to GeofenceTransitionService.
     */
    public void addNewGeoFences(Locations locations, ResultCallback<Status> callback) {
        List<Geofence> geofences = new ArrayList<>();
        if (locations != null && locations.getLocations() != null) {
            for (Location location : locations.getLocations()) {
                // Locations lacking latitude, longitude or radius are skipped rather than failing
                // the whole request.
                if (location.getLatitude() != null && location.getLongitude() != null && location.getRadius() != null) {
                    // The location id becomes the request id, so removeExistingGeoFences must be
                    // given location ids.
                    geofences.add(new Geofence.Builder()
                            .setRequestId(location.get_id())
                            .setCircularRegion(location.getLatitude(), location.getLongitude(), location.getRadius())
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
                }
            }
        }

        // Checked before the permission, so nothing to register reports success even without
        // permission.
        if (geofences.isEmpty()) {
            callback.onResult(new Status(CommonStatusCodes.SUCCESS));
            return;
        }
        if (!hasPermission()) {
            callback.onResult(new Status(GeofenceStatusCodes.GEOFENCE_INSUFFICIENT_LOCATION_PERMISSION));
            return;
        }

        // INITIAL_TRIGGER_ENTER fires an enter transition at once for fences the device is already
        // inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        reportTo(LocationServices.getGeofencingClient(context).addGeofences(request, getGeofencePendingIntent()), callback);
    }

    public void removeExistingGeoFences(ResultCallback<Status> callback, List<String> geofenceIds) {
        reportTo(LocationServices.getGeofencingClient(context).removeGeofences(geofenceIds), callback);
    }

    /**
     * Maps the task outcome to a Status: SUCCESS, the status code carried by an ApiException, or
     * generic ERROR for any other failure, so callers handle one type.
     */
    private void reportTo(Task<Void> task, final ResultCallback<Status> callback) {
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    callback.onResult(new Status(CommonStatusCodes.SUCCESS));
                } else if (task.getException() instanceof ApiException) {
                    callback.onResult(new Status(((ApiException) task.getException()).getStatusCode()));
                } else {
                    callback.onResult(new Status(CommonStatusCodes.ERROR));
                }
            }
        });
    }

    /**
     * Play services adds the transition to the intent, so it must be mutable from API 31 on.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceTransitionService.class);
        // FLAG_UPDATE_CURRENT with request code 0 yields the same PendingIntent on every call, so
        // all fences report through one intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getService(context, 0, intent, flags);
    }
}
