package com.zalsatix.eventbrowser.livestream;

import static com.zalsatix.eventbrowser.chat.ChatTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.host.AppHost;
import com.zalsatix.stubserver.BackendServer;
import com.zalsatix.stubserver.ChatRoutes;
import com.zalsatix.view.IliVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class LiveStreamJobsTest {

    /** J1: the live stream square opens the stream with its tabs, and the view is counted. */
    @Test
    public void liveSquareOpensTheStreamWithItsTabs() throws Exception {
        View root = openStream("Live now").get().getWindow().getDecorView();
        AppHost.waitFor("the tabs", () -> find(root, "Programme") != null);
        assertNotNull(find(root, "Chat"));
        assertNotNull(find(root, "About the show"));
        assertNotNull(find(root, "More"));
        assertEquals("Morning Star live   ", ((TextView) root.findViewById(R.id.channelName)).getText().toString());
        assertEquals(1, BackendServer.start().area(ChatRoutes.class).hits("livestream_stream-main", "view_count"));
    }

    /** J2: the stream plays; its controls pause and play, mute, turn the screen and leave. */
    @Test
    public void videoControlsPlayPauseMuteTurnAndLeave() throws Exception {
        AppHost.playable(STREAM_URL, 3600000);
        ActivityController<LiveStreamActivity> controller = openStream("Live now");
        View root = controller.get().getWindow().getDecorView();
        IliVideoView video = root.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
        AppHost.waitFor("the video to play", video::isPlaying);

        root.findViewById(R.id.playPauseLayout).performClick();
        assertFalse(video.isPlaying());
        root.findViewById(R.id.playPauseLayout).performClick();
        assertTrue(video.isPlaying());

        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
        root.findViewById(R.id.muteUnmute).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        root.findViewById(R.id.muteUnmute).performClick();
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        root.findViewById(R.id.fullSmallScreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        AppHost.turnAsRequested(controller);
        assertEquals(View.INVISIBLE, root.findViewById(R.id.drag_video).getVisibility());

        root.findViewById(R.id.exitStream).performClick();
        assertTrue(controller.get().isFinishing());
    }
}
