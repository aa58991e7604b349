/*
 * Turns incoming push messages into tray notifications that open the splash activity when tapped;
 * the work runs on the IntentService worker thread. onHandleIntent drops the push if the user
 * switched pushes off or the message is not a regular one. startBuildingNotification checks the
 * extras and drops pushes aimed at another login or location. startGeneratingPendingIntent looks
 * up the target node in the cached tree; if it is missing, fetchNewTree downloads the tree, saves
 * it and caches it again before a second lookup. showNotifAndOpenSplash packs the node, type and
 * id into a PendingIntent, and showNotification posts it while processBadges refreshes the
 * launcher badge count on its own.
 */
package com.zalsatix.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.notifications.NotificationEntry;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Extra keys under which the splash intent receives the id, node and type of the pushed item.
     */
    public static final String ID_FROM_NOTIFICATION = "idFromNotification";
    public static final String NODE_FROM_NOTIFICATION = "nodeFromNotification";
    public static final String TYPE_FROM_NOTIFICATION = "typeFromNotification";
    private static final String TAG = "GCM_INTENT_SERVICE";
    /**
     * Shared by all instances and incremented after each posted notification, so later
     * notifications never replace earlier ones. It is also the PendingIntent request code, read
     * before the increment: the first push uses 1 for both, the next uses 2.
     */
    private static int NOTIFICATION_ID = 1;
    /**
     * Set in startBuildingNotification and read in showNotification, which skips posting if it is
     * null.
     */
    private NotificationManager mNotificationManager;
    /**
     * Holds the tree most recently downloaded by fetchNewTree, which also becomes the cached tree.
     */
    private Tree newTree;


    public GcmIntentService() {
        // The name passed to IntentService labels its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Pushes are dropped before any work when the user has switched notifications off; the
        // wake lock held by the receiver is released on this path too.
        if(!IliApplication.getInstance().getPreferencesManager().loadPushNotifications()){
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        final Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        final String messageType = gcm.getMessageType(intent);
        // Only regular data messages with non-empty extras go on. Send errors and deleted-message
        // notices are ignored, and the wake lock is still released.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) || extras.isEmpty()) {
            GcmBroadcastReceiver.completeWakefulIntent(intent);
            return;
        }

        startBuildingNotification(extras);
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    private void startBuildingNotification(Bundle extras) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);


        Log.e("push",extras.toString());

        String  gcm = extras.getString("gcm");        // json contains alert
        String  type = extras.getString("type");      // type of intent
        String locationId = extras.getString("locationId");
        String  value = extras.getString("value");    //id of explorer event, or page
        // The target login is read from the memberId extra. locationId and memberId are optional
        // filters, while gcm, type and value are required.
        String  groupId = extras.getString("memberId");

        if (gcm == null || type == null || value == null
                || gcm.isEmpty() || type.isEmpty() || value.isEmpty()) {
            return;
        }

        // if notification directed to specific group or user
        if (groupId != null) {
            // If the push names a member but no login id is stored, equals returns false and the
            // push is dropped.
            if(!groupId.equals(IliApplication.getInstance().getPreferencesManager().getLoginId())){
                return;
            }
        }

        // if notification directed to specific location, other than currently set
        // we don't want to handle the build, to avoid false alarms.
        String preLocationId = IliApplication.getInstance().getPreferencesManager().getLocationId();
        // A push is dropped only when both it and the preferences hold a location and the two
        // differ. For example, a push for "5" with "7" stored is dropped, while a push for "5"
        // with nothing stored is shown.
        if (locationId != null && !locationId.isEmpty() && preLocationId != null
                && !locationId.equals(preLocationId) ) {
            return;
        }

        String notificationText = "";
        try {
            // The gcm extra is itself a JSON string, and its "alert" key becomes the body text. A
            // missing key makes getString throw, which ends in the catch below.
            JSONObject notificationJson = new JSONObject(gcm);
            notificationText = notificationJson.getString("alert");

            if(notificationText==null){
                notificationText="";
            }
        }catch(Exception e) {
            // Any parse failure or missing alert drops the push without a notification.
            Log.e("Push JSON", gcm == null ? "NULL" : gcm, e);
            return;
        }

        startGeneratingPendingIntent(value,  type, notificationText);
    }

    private void startGeneratingPendingIntent(String idToFind, String typeToFind, String notificationText){

        // Pushes of type "menu" are looked up as "page" nodes. The rewritten type is also what the
        // splash intent receives.
        if (typeToFind.equals("menu")) {
            typeToFind = "page";
        }

        Tree tree = IliApplication.getInstance().getCacheTree();

        // Without a cached tree, nothing is shown and no fetch is attempted.
        if (tree == null) {
            return;
        }

        Node nodeToFind = tree.getNode(idToFind, typeToFind);
        if (nodeToFind != null) {
            // node is already here, show it!
            showNotifAndOpenSplash(nodeToFind, typeToFind, idToFind, notificationText);
            return;
        }

        //need to get catalog, maybe there is a new page in DB now
        fetchNewTree(idToFind, typeToFind, notificationText);
    }


    private void fetchNewTree(final String idToFind,
                              final String typeToFind,
                              final String notificationText){

        // The fetch uses the stored location, the same one the location filter compared against.
        String locationId = IliApplication.getInstance().getPreferencesManager().getLocationId();

        IliApplication.getInstance().getIliRequester().getAllData(locationId, new NetworkResponseHandler<Tree>() {
            @Override
            public void onRequestAddedToQueue(int queueId) { /*ignore*/ }

            @Override
            public void onSuccess(Tree response) {

                Tree cacheTree = IliApplication.getInstance().getCacheTree();

                newTree = response;

                // The profile and settings of the cached tree are copied over, so replacing the
                // cache keeps them.
                newTree.setProfile(cacheTree.getProfile());
                newTree.setSettings(cacheTree.getSettings());

                // Saving runs on the shared thread pool. The cache is replaced right away without
                // waiting for the save to finish.
                new AsyncTask<Tree, Void, Void>() {
                    @Override
                    protected Void doInBackground(Tree... params) {
                        params[0].saveTree();

                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newTree);

                IliApplication.getInstance().setCacheTree(newTree);

                Node secondTry = newTree.getNode(idToFind,typeToFind);
                // The notification is posted whatever the second lookup returns, even when
                // secondTry is null.
                showNotifAndOpenSplash(secondTry, typeToFind, idToFind, notificationText);
            }

            @Override
            public void handleCommonErrorBehaviour() {/*ignore*/}
        });

    }

    private void showNotifAndOpenSplash(Node nodeToFind,
                                        String typeToFind,
                                        String idToFind,
                                        String notificationText){



        Intent splashIntent = new Intent();
        // The activity to open comes from the application's dispatcher, not from a fixed class.
        Class activityClassToOpen = IliApplication.getInstance().getDispatcher().getSplashActivityClass();
        splashIntent.setClass(this, activityClassToOpen);
        splashIntent.putExtra(NODE_FROM_NOTIFICATION,nodeToFind);
        splashIntent.putExtra(TYPE_FROM_NOTIFICATION, typeToFind);
        splashIntent.putExtra(ID_FROM_NOTIFICATION,idToFind);



        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code. Because that
        // code is the not-yet-incremented NOTIFICATION_ID, each notification gets its own intent.
        // FLAG_IMMUTABLE stops receivers from altering the extras.
        PendingIntent contentIntent = PendingIntent.getActivities(this,
                NOTIFICATION_ID,
                new Intent[]{splashIntent},
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        showNotification(contentIntent, notificationText);

    }


    private void showNotification(PendingIntent contentIntent, String notificationText) {

        // The badge request starts before the notification is built, and its result does not
        // affect it.
        processBadges();

        // for notification icon from launcher image
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        // create notification in tray, tap to open the appropriate page or SplashActivity.
        String notificationTitle = (String) getApplicationInfo().loadLabel(getPackageManager());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // The channel id must match the one given to the builder below.
            NotificationChannel channel = new NotificationChannel("channel_id", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.setBigContentTitle(notificationTitle);
        bigStyle.bigText(notificationText);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "channel_id")
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setLargeIcon(bitmap)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(bigStyle)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(contentIntent);

        if (mNotificationManager != null) {
            // Post-increment: this notification uses the current id, and the next push gets id +
            // 1.
            mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
        }
    }

    private void processBadges(){
        IliApplication.getInstance().getIliRequester().listBadges(new NetworkResponseHandler<List<NotificationEntry>>() {
            @Override
            public void onRequestAddedToQueue(int queueId) {/*just ignore*/}

            @Override
            public void onSuccess(List<NotificationEntry> response) {

                if (response == null) {

                    return;
                }
                Log.d(TAG, "list bagdges response size is : " + response.size());
                // An empty list leaves the badge as it was. Otherwise the badge shows the entry
                // count, so three entries give a badge of 3, and the notification tracker, if
                // there is one, gets the same list.
                if (response.size() > 0) {
                    if (IliApplication.getInstance().getNotificationTracker() != null)
                        IliApplication.getInstance().getNotificationTracker().createNotificationMap(response);
                    ShortcutBadger.applyCount(IliApplication.getInstance(), response.size());
                }
            }

            @Override
            public void handleCommonErrorBehaviour() {/*just ignore*/}
        });
    }
}
