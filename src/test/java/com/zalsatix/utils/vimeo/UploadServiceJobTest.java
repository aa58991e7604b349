package com.zalsatix.utils.vimeo;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.ChatRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(AppTestRunner.class)
public class UploadServiceJobTest {

    /** The uploads, handled one after another on the service's own thread as on a device, until the last has ended. */
    private static void runUploads(Intent... uploads) {
        // Only create() is called and the intents are not handled directly, so they run in order
        // on the service's worker thread.
        IntentServiceController<UploadService> service = Robolectric.buildIntentService(UploadService.class).create();
        for (int i = 0; i < uploads.length; i++) {
            service.get().onStartCommand(uploads[i], 0, i + 1);
        }
        // Start ids are 1, 2, … in intent order, so with two uploads the wait ends when stopSelf
        // has been called with id 2, after both have ended.
        AppHost.waitFor("the uploads' end", () -> shadowOf(service.get()).getStopSelfId() == uploads.length);
        service.destroy();
    }

    /** The intent a tile page's video pick starts: the file and the page's data for it. */
    private static Intent upload(String name, String content, String data) throws Exception {
        // Each upload writes its own named file, so uploads started together don't overwrite one
        // another's content.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(video.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return new Intent(RuntimeEnvironment.getApplication(), UploadService.class)
                .putExtra("jsonToServer", data).putExtra("showProgress", true).putExtra("filePath", video.getPath());
    }

    /** J20: a tile page uploads a video from the gallery: the file goes to the upload link, and the app's server learns of the video. */
    @Test
    public void tilePageUploadsAVideoFromTheGallery() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        AppHost.waitFor("the tile tab", () -> find(stream.get().getWindow().getDecorView(), "About the show") != null);
        // The clip exists before the pick so the media store row, which points at this path, leads
        // to a real file.
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "a short clip".getBytes(StandardCharsets.UTF_8));

        bridge(stream.get(), "uploadVideo", "{\"title\":\"My clip\"}");
        // The bridge call first asks for a permission; only once it is granted is the gallery pick
        // started.
        AppHost.answerPermissionRequest(stream, true);
        Intent pick = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // mediaStoreFile registers a provider whose query returns this file's path under the DATA
        // column, and the picked uri is id 1 in the video collection.
        AppHost.returnResult(stream.get(), pick, Activity.RESULT_OK, new Intent().setData(AppHost.mediaStoreFile(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        // Robolectric only records startService calls, so the upload is the last intent started,
        // and runUploads runs it.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        runUploads(started.get(started.size() - 1));

        List<JsonObject> videos = BackendServer.start().area(ChatRoutes.class).videos();
        AppHost.waitFor("the video saved", () -> !videos.isEmpty());
        // The page's data must come back unchanged, as a string, not as a parsed object.
        assertEquals("{\"title\":\"My clip\"}", videos.get(0).get("data").getAsString());
        assertEquals("video-ticket1", videos.get(0).get("videoId").getAsString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // String.valueOf turns a null content text into "null", so the wait keeps going instead of
        // throwing until the text is set.
        AppHost.waitFor("the done notification", () -> shadowOf(notifications).size() == 1 && "Your video has been uploaded."
                .equals(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText())));
        // The notification must be posted on the "channel_id" channel.
        assertEquals("channel_id", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }

    /** A second upload started while the first runs goes after it, each with its own file and data. */
    @Test
    public void uploadsStartedTogetherKeepTheirOwnFilesAndData() throws Exception {
        AppHost.startToMainScreen("2468");
        List<JsonObject> videos = BackendServer.start().area(ChatRoutes.class).videos();
        // Both intents are queued before the worker thread takes either, so the second upload
        // waits for the first.
        runUploads(upload("one.mp4", "the first clip", "{\"title\":\"One\"}"), upload("two.mp4", "a second, longer clip", "{\"title\":\"Two\"}"));
        AppHost.waitFor("both videos saved", () -> videos.size() == 2);
        // The list order follows the start order, and each entry carries its own intent's data.
        assertEquals("{\"title\":\"One\"}", videos.get(0).get("data").getAsString());
        assertEquals("{\"title\":\"Two\"}", videos.get(1).get("data").getAsString());
    }

    /** An empty file gets no upload ticket: the upload ends, and its notification says it failed. */
    @Test
    public void anUploadThatFailsEndsWithANotificationSayingSo() throws Exception {
        AppHost.startToMainScreen("2468");
        // A zero-byte file; the wait in runUploads still ends because the service stops itself
        // after the failed upload.
        runUploads(upload("empty.mp4", "", "{\"title\":\"Empty\"}"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, and it must carry the failure text.
        AppHost.waitFor("the failure notification", () -> shadowOf(notifications).size() == 1 && "Your video could not be uploaded."
                .equals(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText())));
    }
}
