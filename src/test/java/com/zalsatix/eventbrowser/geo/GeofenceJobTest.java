/*
 * Drives geofencing end to end: switching on a location provider makes the app register a fence
 * for each saved location that has a place, and entering a fence through PlayServicesGeofencing
 * runs GeofenceTransitionService. What the service does depends on the app's state: a dialog while
 * the main screen is up, removal for an unknown location, and a notification once the main screen
 * is gone. The steps share one app and server, so their order matters: the notification step needs
 * the main screen destroyed, and the removal check relies on the earlier entry having removed
 * nothing.
 */
package com.zalsatix.eventbrowser.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.location.Geofence;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.host.PlayServicesGeofencing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class GeofenceJobTest {

    /**
     * Each fence entry is followed by running the started transition service, so the waits that
     * follow see the app's handling of that entry.
     */
    private static void enter(Geofence fence) throws Exception {
        PlayServicesGeofencing.enter(fence);
        AppHost.runStartedService(GeofenceTransitionService.class);
    }

    @Test
    public void providerChangeRegistersTheLocationsAndAnEnteredFenceOffersItsLocation() throws Exception {
        // The main screen is built through its own controller so that the test can later pause,
        // stop and destroy it.
        ActivityController<MorningStarCCCSplashActivity> splash = AppHost.launchApp();
        AppHost.typePin("2468").findViewById(R.id.confirm_button).performClick();
        AppHost.pick(AppHost.locationPicker(splash), 0);
        ActivityController<PageActivity> main = Robolectric.buildActivity(PageActivity.class, AppHost.nextStartedActivity()).setup();
        Context app = RuntimeEnvironment.getApplication();

        // GPS is enabled before the broadcast goes out, so the receiver that handles the provider
        // change finds a provider on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
        // Registration finishes later, so the test waits for the receiver's success log before
        // reading the fences.
        AppHost.waitFor("the answer", () -> ShadowLog.getLogsForTag("GeoBroadcastReceiver").stream()
                .anyMatch(log -> log.msg.equals("Created geofences successfully.")));
        // the saved locations that have a place; "Online" has none
        List<Geofence> fences = PlayServicesGeofencing.fences();
        assertEquals(2, fences.size());
        assertEquals("loc-harbour", fences.get(0).getRequestId());
        assertEquals("loc-park", fences.get(1).getRequestId());
        // The pending intent the fences fire must start the transition service, or no entry would
        // reach the app.
        assertEquals(GeofenceTransitionService.class.getName(), shadowOf(PlayServicesGeofencing.target()).getSavedIntent().getComponent().getClassName());

        // in the foreground the screen asks
        String offer = app.getString(R.string.changeLocationDialog, "Morning Star", "Park Stage");
        // Park Stage is entered while the main screen is alive; the expected message is the string
        // resource filled with the app's name and the location's name.
        enter(fences.get(1));
        AppHost.waitFor("the offer", () -> offer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // a fence of a location no longer served is removed
        enter(new Geofence.Builder().setRequestId("loc-closed").setCircularRegion(59.9, 10.7, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
        // The list must be exactly ["loc-closed"], so the Park Stage entry above removed nothing.
        AppHost.waitFor("the removal", () -> PlayServicesGeofencing.removed().equals(Arrays.asList("loc-closed")));

        // with the app closed a notification offers it
        main.pause().stop().destroy();
        enter(fences.get(1));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, for the second entry into the same fence.
        AppHost.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(offer, shadowOf(notification).getContentText().toString());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        // Opening the notification goes through the splash screen and then the main screen,
        // launched here in that order.
        notification.contentIntent.send();
        AppHost.launchNext(IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        AppHost.launchNext(PageActivity.class);
        // Taking the offer leaves Park Stage's id as the chosen location.
        assertEquals("loc-park", IliApplication.getInstance().getPreferencesManager().getLocationId());
    }
}
