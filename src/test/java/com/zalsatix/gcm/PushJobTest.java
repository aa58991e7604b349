/*
 * Robolectric tests of how an incoming push is handled. push builds a receive intent that carries
 * the message, its target screen and its location, and deliver sends it as an ordered broadcast.
 * deliver then drains the main looper so the receiver runs, and runs the service the receiver
 * started. One test checks the stored registration token, the drop of a push for another location,
 * the notification text, the badge broadcast, and the tap that reaches the tile list through the
 * splash screen. The other checks that the wake lock is released when push notifications are
 * switched off.
 */
package com.zalsatix.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.zalsatix.AppTestRunner;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(AppTestRunner.class)
public class PushJobTest {

    /**
     * memberId is the signed-in login id, so the push is aimed at the current user; only
     * locationId changes between calls.
     */
    private static Intent push(String locationId) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm", "{\"alert\":\"New events this week\"}")
                .putExtra("type", "event")
                .putExtra("value", "events-week")
                .putExtra("locationId", locationId)
                .putExtra("memberId", IliApplication.getInstance().getPreferencesManager().getLoginId());
    }

    /** The push as GCM delivers it: an ordered broadcast to the app, whose receiver starts the service. */
    private static void deliver(Context app, Intent push) throws Exception {
        app.sendOrderedBroadcast(push, null);
        // The receiver runs on the main looper, so it must be idled before the service it starts
        // can be run.
        shadowOf(Looper.getMainLooper()).idle();
        AppHost.runStartedService(GcmIntentService.class);
    }

    private static Intent badgeCount() {
        // The loop keeps the last matching broadcast, so the newest badge count wins; it returns
        // null until one is sent.
        Intent badge = null;
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(broadcast.getAction())) {
                badge = broadcast;
            }
        }
        return badge;
    }

    @Test
    public void aPushBuildsItsNotificationWhoseTapOpensTheNamedScreen() throws Exception {
        AppHost.installBadgingHomeScreen();
        AppHost.startToMainScreen("2468");
        Context app = RuntimeEnvironment.getApplication();
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        // Registration is done once the app has stored the same token under
        // "notificationDeviceId".
        AppHost.waitFor("the push registration", () -> token.equals(IliApplication.getInstance().getPreferencesManager().getSharedPreferences().getString("notificationDeviceId", null)));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // a push for another location than the one chosen is dropped
        deliver(app, push("loc-park"));
        // A push for a location other than the chosen one posts no notification.
        assertEquals(0, shadowOf(notifications).size());

        deliver(app, push("loc-harbour"));
        AppHost.waitFor("the notification", () -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New events this week", shadowOf(notification).getContentText().toString());
        // the server's badges not yet seen by this user, as their list comes back
        AppHost.waitFor("the badge count", () -> badgeCount() != null);
        assertEquals(2, badgeCount().getIntExtra("badge_count", 0));

        // The tap first launches the dispatcher's splash activity, which then starts the screen
        // the push names.
        notification.contentIntent.send();
        AppHost.launchNext(IliApplication.getInstance().getDispatcher().getSplashActivityClass());
        Intent opened = AppHost.nextStartedActivity();
        assertEquals(TileListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("events-week", opened.getStringExtra(IliActivity.NOTIFICATION_ID_EXTRA));
        // The node id joins the push type and its value: "event" and "events-week" give
        // "eventevents-week".
        assertEquals("eventevents-week", ((Node) opened.getSerializableExtra("node")).getId());
    }

    @Test
    public void aPushWithNotificationsSwitchedOffReleasesTheWakeLock() throws Exception {
        IliApplication.getInstance().getPreferencesManager().savePushNotifications(false);
        deliver(RuntimeEnvironment.getApplication(), push("loc-harbour"));
        // Even when the push is not shown, the latest wake lock must not be left held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
