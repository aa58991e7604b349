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
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(AppTestRunner.class)
public class UploadServiceJobTest {

    /** J20: a tile page uploads a video from the gallery: the file goes to the upload link, and the app's server learns of the video. */
    @Test
    public void tilePageUploadsAVideoFromTheGallery() throws Exception {
        ActivityController<LiveStreamActivity> stream = openStream("Live now");
        AppHost.waitFor("the tile tab", () -> find(stream.get().getWindow().getDecorView(), "About the show") != null);
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(video.toPath(), "a short clip".getBytes(StandardCharsets.UTF_8));

        bridge(stream.get(), "uploadVideo", "{\"title\":\"My clip\"}");
        AppHost.answerPermissionRequest(stream, true);
        Intent pick = AppHost.nextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        AppHost.returnResult(stream.get(), pick, Activity.RESULT_OK, new Intent().setData(AppHost.mediaStoreFile(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)));
        AppHost.runStartedService(UploadService.class);

        List<JsonObject> videos = BackendServer.start().area(ChatRoutes.class).videos();
        AppHost.waitFor("the video saved", () -> !videos.isEmpty());
        assertEquals("{\"title\":\"My clip\"}", videos.get(0).get("data").getAsString());
        assertEquals("video-ticket1", videos.get(0).get("videoId").getAsString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.waitFor("the done notification", () -> shadowOf(notifications).size() == 1 && "Your video has been uploaded."
                .equals(String.valueOf(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText())));
        assertEquals("channel_id", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
    }
}
