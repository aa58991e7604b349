// The host's part that Android itself plays on a device, done here under Robolectric: it runs the
// main looper while the app's network answers come in, launches the screens the app starts, and
// saves a picture of a screen or dialog.
package com.zalsatix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.IntentService;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.FacebookSdk;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.pubnub.PubnubService;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.stubserver.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppHost {
    private static final long TIMEOUT_MS = 20000;
    private static final ExecutorService FACEBOOK_WORK = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "facebook-sdk");
        thread.setDaemon(true);
        return thread;
    });

    private AppHost() {
    }

    /** Runs the main looper until the condition holds, while background work answers. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // Idles the main looper, then sleeps in real time, so background threads can post
            // their answers between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts the stand-in servers afresh, lets the app bind its PubNub service and launches the
     * app's launcher activity.
     */
    public static ActivityController<MorningStarCCCSplashActivity> launchApp() throws IOException {
        BackendServer.start().reset();
        bindable(PubnubService.class);
        // no Play services on this host: its advertising-id service can't be bound
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // the Facebook SDK's network attempts (no network here) run apart from the app's AsyncTasks
        FacebookSdk.setExecutor(FACEBOOK_WORK);
        return Robolectric.buildActivity(MorningStarCCCSplashActivity.class).setup();
    }

    /**
     * Lets the app bind one of its own services, as Android does: the service is created and its
     * binder is handed to whoever binds it.
     */
    public static <T extends Service> T bindable(Class<T> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** The PIN dialog, once it shows, with the PIN typed in. */
    public static Dialog typePin(String pin) {
        waitFor("the PIN dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.appPin) != null);
        Dialog pinDialog = ShadowDialog.getLatestDialog();
        ((EditText) pinDialog.findViewById(R.id.appPin)).setText(pin);
        return pinDialog;
    }

    /**
     * The location picker, once it shows. The splash asks for the location permission first; it
     * is granted, as a user would.
     */
    public static AlertDialog locationPicker(ActivityController<? extends Activity> splash) {
        waitFor("the location picker or the location permission request", () ->
                shownPicker() != null || shadowOf(splash.get()).getLastRequestedPermission() != null);
        if (shownPicker() == null) {
            answerPermissionRequest(splash, true);
            waitFor("the location picker", () -> shownPicker() != null);
        }
        return shownPicker();
    }

    public static void pick(AlertDialog picker, int index) {
        ListView list = picker.getListView();
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
    }

    /** From the launcher to the main screen: PIN, guest sign-in, the first location. */
    public static PageActivity startToMainScreen(String pin) throws IOException {
        ActivityController<MorningStarCCCSplashActivity> splash = launchApp();
        typePin(pin).findViewById(R.id.confirm_button).performClick();
        pick(locationPicker(splash), 0);
        return launchNext(PageActivity.class);
    }

    private static AlertDialog shownPicker() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && ((AlertDialog) dialog).getListView() != null
                ? (AlertDialog) dialog : null;
    }

    /** The next activity the app started, once it has started one. */
    public static Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        waitFor("an activity to be started", () ->
                (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Launches the next activity the app started, which must be of the given class. */
    public static <T extends Activity> T launchNext(Class<T> expected) {
        Intent intent = nextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("Started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return launch(expected, intent);
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Answers the permission request the activity made, as the system's permission screen does:
     * the activity pauses under that screen, gets the result and resumes.
     */
    public static void answerPermissionRequest(ActivityController<? extends Activity> controller, boolean grant) {
        Activity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // the system's permission screen, started by the request, is this answer
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        controller.pause();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A home screen that shows the badge count apps broadcast to it (BADGE_COUNT_UPDATE, as
     * ShortcutBadger sends it); the broadcasts it got are the application's broadcast intents.
     */
    public static void installBadgingHomeScreen() {
        android.content.pm.ResolveInfo home = new android.content.pm.ResolveInfo();
        home.activityInfo = new android.content.pm.ActivityInfo();
        home.activityInfo.packageName = "com.android.launcher";
        home.activityInfo.name = "com.android.launcher.BadgeReceiver";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), home);
    }

    /** The device's media player can play the url: a video of this length in ms. */
    public static void playable(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Turns the screen to the orientation the activity asked for, as Android does; the activity gets the new configuration. */
    public static void turnAsRequested(ActivityController<? extends Activity> controller) {
        // Only SCREEN_ORIENTATION_LANDSCAPE itself turns the screen; any other request,
        // sensorLandscape included, gives portrait here, unlike a device.
        boolean landscape = controller.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(landscape ? "+land" : "+port");
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        controller.configurationChange(resources.getConfiguration(), resources.getDisplayMetrics(),
                ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a result to the activity that asked for it with this request, as Android does when the started screen ends. */
    public static void returnResult(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent service the app last started, as Android does: it handles the intent it was started with. */
    public static void runStartedService(Class<? extends IntentService> type) {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = started.size() - 1; i >= 0; i--) {
            if (type.getName().equals(started.get(i).getComponent().getClassName())) {
                // handleIntent runs on the test's thread; a device runs an IntentService's work on
                // its own worker thread.
                Robolectric.buildIntentService(type, started.get(i)).create().handleIntent();
                return;
            }
        }
        throw new AssertionError(type.getName() + " was not started");
    }

    /** The device's media store holds this file among its images or videos (collection); returns its content uri, as a gallery pick gives it. */
    public static Uri mediaStoreFile(final File file, final Uri collection) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Every query gets this one row with the file's path, whatever its uri or
                // projection; the media store itself filters by them.
                MatrixCursor row = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
                row.addRow(new Object[]{file.getPath()});
                return row;
            }

            @Override
            public String getType(Uri uri) {
                return collection.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "video/mp4" : "image/png";
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                // Inserts, deletes and updates change nothing here, unlike the real media store.
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        return ContentUris.withAppendedId(collection, 1);
    }

    /** Saves the activity's window as target/screens/NAME.png and prints the file's name. */
    public static File shot(Activity activity, String name) throws IOException {
        return shot(activity.getWindow().getDecorView(), name);
    }

    public static File shot(Dialog dialog, String name) throws IOException {
        return shot(dialog.getWindow().getDecorView(), name);
    }

    private static File shot(View view, String name) throws IOException {
        // A view that was never laid out is drawn at 480 by 800 pixels.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + file.getPath());
        return file;
    }
}
