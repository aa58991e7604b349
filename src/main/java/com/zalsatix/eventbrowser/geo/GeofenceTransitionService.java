/*
 * Reacts to geofence transitions delivered by the location services. onHandleIntent decodes the
 * event and starts a LocationTracker connection, keeping the event, the transition type and the
 * current activity in fields. onGoogleClientConnected then does the work once the client is up. On
 * an enter transition it first drops triggering fences whose ids are no longer among the stored
 * server locations, and lets onResult disconnect. If none are outdated, it disconnects and offers
 * the first triggering location, through a dialog on the current activity or, with no activity, a
 * notification. Each other path disconnects directly.
 */
package com.zalsatix.eventbrowser.geo;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.splash.SplashActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;

import java.util.ArrayList;
import java.util.List;

public class GeofenceTransitionService extends IntentService implements LocationTracker.OnGoogleClientConnected, ResultCallback<Status> {
    private static final String TAG = GeofenceTransitionService.class.getSimpleName();

    /**
     * Set in onHandleIntent and read in onGoogleClientConnected; the connection callback carries
     * no event, so these fields hold it in between.
     */
    private int geoFenceTransition;
    private Activity currentAct;
    private LocationTracker locationTracker;
    private GeofencingEvent geofencingEvent;

    public GeofenceTransitionService() {
        super("GeofenceTrasitionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            this.geofencingEvent = GeofencingEvent.fromIntent(intent);
            // An errored event is logged with a readable message, and no client is connected.
            if (this.geofencingEvent.hasError()) {
                String errorMessage = getErrorString(this.geofencingEvent.getErrorCode());
                Log.d(TAG, errorMessage);
                return;
            }
            this.geoFenceTransition = this.geofencingEvent.getGeofenceTransition();
            // May be null when no activity is in front; onGoogleClientConnected then falls back to
            // a notification.
            this.currentAct = IliApplication.getInstance().getCurrentActivity();
            locationTracker = new LocationTracker(currentAct, this, this);
            locationTracker.connectGoogleApiClient();
        }
    }

    @Override
    public void onGoogleClientConnected(Bundle bundle) {
        if (this.geoFenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            /*Record the geofence which triggers a transition*/
            List<String> triggeringGeofencesIdArr = getRequestIdsForTriggeredGeoFences(this.geofencingEvent.getTriggeringGeofences());

            /*Remove out of date geofences*/
            boolean deletingRequestProcessed = removeOutOfDateGeoFencesFromDevice(triggeringGeofencesIdArr);

            // When any triggering fence is outdated, the user is not prompted; the removal request
            // runs instead and onResult disconnects the client. Otherwise it is done with here.
            if (!deletingRequestProcessed) {
                locationTracker.disconnectGoogleApiClient();

                IliActivity mainAct = (IliActivity) currentAct;

                /*Show activity change location notification*/
                IliPreferencesManager iliPref = IliApplication.getInstance().getPreferencesManager();

                Locations serverLocations = iliPref.getGeoFencesLocations();

                // With no stored locations nothing is shown; the client was already disconnected
                // above.
                if (serverLocations == null) {
                    return;
                }
                List<Location> myLocations = serverLocations.getLocations();

                // Only the first triggering fence is offered. For example, entering fences "a" and
                // "b" at once prompts for "a" and its stored name, or an empty name when no stored
                // location has that id.
                String locationName = getLocationNameFromId(myLocations, triggeringGeofencesIdArr.get(0));


                // The app label, read through the package manager, serves as the dialog and
                // notification title.
                String applicationNameStr = getApplicationInfo().loadLabel(getPackageManager()).toString();


                if (currentAct != null) {
                    // The dialog goes through the activity cast to IliActivity, so the current
                    // activity is expected to be one.
                    mainAct.showSwitchLocationDialog(currentAct, triggeringGeofencesIdArr.get(0), applicationNameStr, locationName);
                } else {
                    // The changeLocationDialog string is formatted with the app name and the
                    // location name as its two arguments.
                    String message = getResources().getString(R.string.changeLocationDialog, applicationNameStr, locationName);
                    sendNotification(message, applicationNameStr, triggeringGeofencesIdArr.get(0));
                }

            } else {
                Log.d(TAG, "Entered out-dated geofence, removed outdated geofences");
            }
        } else if (this.geoFenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            //Ignore, only GEOFENCE_TRANSITION_ENTER is handled
            locationTracker.disconnectGoogleApiClient();
        } else {
            Log.e(TAG, "Invalid transition type");
            locationTracker.disconnectGoogleApiClient();
        }
    }

    /**
     * Linear search by id; it returns an empty name when nothing matches, so the message can still
     * be built.
     */
    private String getLocationNameFromId(List<Location> myLocations, String locationId) {
        for (Location myLocation : myLocations) {
            if (locationId.equals(myLocation.get_id())) {
                return myLocation.getName();
            }
        }
        return "";
    }

    @Override
    public void onResult(Status status) {
        // Called for the removal request issued in removeOutOfDateGeoFencesFromDevice; this is
        // where that path closes its connection.
        locationTracker.disconnectGoogleApiClient();
        if (status.isSuccess()) {
            Log.d(TAG, "Success deleting geofence");
        } else {
            Log.d(TAG, "Error deleting geofence: " + getErrorString(status.getStatusCode()));
        }
    }

    /**
     * Remove out of date geofences that have been triggered but not removed from device
     *
     * @return If outdated geofence has been removed from the device, return true otherwise false
     */
    private boolean removeOutOfDateGeoFencesFromDevice(List triggeringGeofencesIdArr) {

        // A triggering id counts as outdated when no stored server location has it. For example,
        // triggering ids "a" and "b" with stored ids "a" and "c" give the outdated list "b", a
        // removal request for it, and true, so the caller skips the prompt. With no stored
        // locations nothing is removed and false is returned.
        IliPreferencesManager iliPref = IliApplication.getInstance().getPreferencesManager();

        if (iliPref.getGeoFencesLocations() != null) {

            List<Location> myLocations = iliPref.getGeoFencesLocations().getLocations();

            List updatedServerIds = getUpdatedIdsFromServerLocations(myLocations);

            //List of Event Ids to Delete
            List outdatedEventIds = new ArrayList();


            for (int j = 0; j < triggeringGeofencesIdArr.size(); j++) {
                if (!updatedServerIds.contains(triggeringGeofencesIdArr.get(j))) {
                    //one of the triggering geofences is outdated
                    outdatedEventIds.add(triggeringGeofencesIdArr.get(j));
                }
            }
            if (outdatedEventIds.size() > 0) {
                //found at least 1 out of date geofence id
                locationTracker.removeExistingGeoFences(this, outdatedEventIds);
                Log.d(TAG, "Deleting out dated geofence");

                return true;
            }
        }

        return false;
    }

    /**
     * Collects the id of each stored location, in list order, for the membership test against
     * triggering request ids.
     */
    private List<String> getUpdatedIdsFromServerLocations(List<Location> myLocations) {
        List<String> updatedLocationIds = new ArrayList<>();

        for (Location myLocation : myLocations)
            updatedLocationIds.add(myLocation.get_id());

        return updatedLocationIds;
    }

    /**
     * Maps each triggering Geofence to its request id, the value compared with the stored location
     * ids.
     */
    private List<String> getRequestIdsForTriggeredGeoFences(List triggeringGeofences) {

        List<String> triggeringGeofencesIdArr = new ArrayList<>();

        for (int i = 0; i < triggeringGeofences.size(); i++) {
            Geofence fence = (Geofence) triggeringGeofences.get(i);
            triggeringGeofencesIdArr.add(fence.getRequestId());
        }

        return triggeringGeofencesIdArr;
    }

    /**
     * The fixed notification id 0 means each new prompt replaces the previous notification instead
     * of stacking beside it.
     */
    private void sendNotification(String message, String title, String locationId) {
        // A tap switches to the entered location, as the dialog's yes does: the splash stores it
        // and opens that location's pages.
        Intent mainActIntent = new Intent();
        mainActIntent.setClass(this, IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        mainActIntent.putExtra(SplashActivity.LOCATION_ID_EXTRA, locationId);
        mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the newest location id; FLAG_IMMUTABLE keeps the receiving side from
        // altering it.
        PendingIntent mainActPendingIntent = PendingIntent.getActivity(this, 0, mainActIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Get an instance of the Notification manager
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel of the app's notifications (GcmIntentService); from API 26 a notification
        // needs one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id "channel_id" must match the one passed to the builder in createNotification;
            // repeating the call for an existing channel does not create a second one.
            notificationManager.createNotificationChannel(new NotificationChannel("channel_id", getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        // Build the notification
        Notification notification = createNotification(message, title, mainActPendingIntent);

        // Notifies the user
        notificationManager.notify(0, notification);
    }

    private Notification createNotification(String message, String title, PendingIntent intent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channel_id");
        // Auto-cancel removes the notification once it is tapped; the sound, vibration and lights
        // are the system defaults.
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification).setColor(Color.RED).setContentTitle(title).setContentText(message).setContentIntent(intent).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS).setAutoCancel(true);
        return notificationBuilder.build();
    }

    /**
     * Maps only three geofence status codes; any other code, including those passed from onResult,
     * reads "Unknown error.".
     */
    private String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "GeoFence not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many GeoFences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error.";
        }
    }
}
