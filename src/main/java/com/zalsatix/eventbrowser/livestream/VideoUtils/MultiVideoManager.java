package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;

/**
 * Plays the videos of an IliVideoView: the main video with the stream's urls and, when that one
 * is missing or fails, the stream's fallback video. Only the player in use is shown. The players
 * come from IliDispatcher.getVideoPlayerInstance.
 */
public class MultiVideoManager {

    /**
     * Positions of the players' views among the video view's children; createViews builds the main
     * player first.
     */
    private static final int MAIN_VIDEO_INDEX = 0;
    private static final int FALLBACK_VIDEO_INDEX = 1;
    /**
     * How often the seek bar and the time labels follow a playing video.
     */
    private static final int TIMING_UPDATE_INTERVAL = 1000;

    private IliVideoView videoView;
    private BaseVideoPlayer mainPlayer;
    private BaseVideoPlayer fallbackPlayer;
    private BaseVideoPlayer currentPlayer;

    private LiveStream liveStream;
    private LiveStream.StreamingUrls streamingUrls;
    private LiveStream.StreamingUrls fallbackStreamingUrls;

    /**
     * What the user asked for, whatever the player is doing right now.
     */
    private boolean shouldBePlaying;
    /**
     * Set when neither video could be loaded, so the next update or play loads them again.
     */
    private boolean failed;
    private boolean seeking;

    /**
     * Bound to the looper of the thread that builds the manager, which runs the timing updates and
     * the countdown posts.
     */
    private Handler handler = new Handler();
    private Runnable timingUpdater = new Runnable() {
        @Override
        public void run() {
            videoView.updateSeekbarTiming();
            // Posts itself again every second until stopTimingUpdates removes it.
            handler.postDelayed(this, TIMING_UPDATE_INTERVAL);
        }
    };

    public MultiVideoManager(IliVideoView videoView) {
        this.videoView = videoView;
    }

    /**
     * Adds the players' views to the video view, so they sit under the controllers that the video
     * view adds afterwards.
     */
    public void createViews(IliVideoView videoView) {
        // Must run before any other call. currentPlayer stays null until showPlayer, and
        // putOnPlay, putOnPause and the seek and pause calls read it directly.
        mainPlayer = IliApplication.getInstance().getDispatcher().getVideoPlayerInstance(this, videoView, MAIN_VIDEO_INDEX, true);
        fallbackPlayer = IliApplication.getInstance().getDispatcher().getVideoPlayerInstance(this, videoView, FALLBACK_VIDEO_INDEX, false);
        showPlayer(mainPlayer);
    }

    /**
     * Called on every update of the stream. The videos are loaded again only when the urls
     * changed or the last load failed.
     */
    public void setVideosUrls(LiveStream liveStream) {
        this.liveStream = liveStream;
        LiveStream.StreamingUrls urls = liveStream.getStreamingUrls();
        LiveStream.StreamingUrls fallbackUrls = liveStream.getFallbackStreamingUrls();
        // A url missing from the update matches the one in use, see StreamingUrls.equals.
        if (!failed && streamingUrls != null && urls.equals(streamingUrls)
                && fallbackUrls.equals(fallbackStreamingUrls)) {
            return;
        }
        streamingUrls = urls;
        fallbackStreamingUrls = fallbackUrls;
        failed = false;
        // Timing stays stopped until the new video actually starts playing.
        stopTimingUpdates();
        // The old fallback stops loading even when the main video then loads. The fallback gets a
        // url again only when main is missing or fails.
        fallbackPlayer.setUrl(null);
        String mainUrl = getMainUrl();
        if (mainUrl != null) {
            showPlayer(mainPlayer);
            videoView.showProgressBar(true);
            mainPlayer.setUrl(mainUrl);
        } else {
            // Main drops its old url too, so only the fallback is loading.
            mainPlayer.setUrl(null);
            playFallback();
        }
    }

    /**
     * The Android url (streamUrl_Android) when the stream has one, else the HLS url.
     */
    private String getMainUrl() {
        String url = streamingUrls.getRtsp();
        if (url == null || url.isEmpty()) {
            url = streamingUrls.getHls();
        }
        // An empty string counts as missing, like null.
        return (url == null || url.isEmpty()) ? null : url;
    }

    private void playFallback() {
        // The fallback only ever plays its HLS url.
        String url = fallbackStreamingUrls.getHls();
        if (url == null || url.isEmpty()) {
            onNothingToPlay();
            return;
        }
        showPlayer(fallbackPlayer);
        videoView.showProgressBar(true);
        fallbackPlayer.setUrl(url);
    }

    private void onNothingToPlay() {
        // failed lets putOnPlay and the next update load again, even with unchanged urls.
        failed = true;
        stopTimingUpdates();
        videoView.showProgressBar(false);
        videoView.refreshPauseStartButton();
        showCountDownTimer(true);
    }

    private void showPlayer(BaseVideoPlayer player) {
        // Switching currentPlayer first makes callbacks from the other player be ignored from now
        // on.
        currentPlayer = player;
        mainPlayer.getView().setVisibility(player == mainPlayer ? View.VISIBLE : View.GONE);
        fallbackPlayer.getView().setVisibility(player == fallbackPlayer ? View.VISIBLE : View.GONE);
    }

    /**
     * Posted, so that it runs after the video view has taken the update that led here and knows
     * whether the stream has a countdown.
     */
    private void showCountDownTimer(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.showCountDownTimer(show);
            }
        });
    }

    public void onPlayerPrepared(BaseVideoPlayer player) {
        // Callbacks from the hidden player, such as a late answer after a switch, are dropped.
        if (player != currentPlayer) {
            return;
        }
        videoView.showProgressBar(false);
        videoView.updateSeekViews(isSeekable());
        videoView.updateSeekbarTiming();
        videoView.requestLayout();
        // A video that gets ready while the activity is paused waits for onActivityResume.
        if (videoView.isCallingActivityStateOnPause()) {
            return;
        }
        Context context = videoView.getContext();
        // An activity implementing VideoView decides when to start. Otherwise playback follows
        // shouldBePlaying.
        if (context instanceof IliVideoView.VideoView) {
            ((IliVideoView.VideoView) context).onReadyToStartVideo(videoView);
        } else if (shouldBePlaying) {
            startCurrentPlayer();
        }
    }

    public void onPlayerError(BaseVideoPlayer player) {
        if (player != currentPlayer) {
            return;
        }
        // A failing main video falls back once. A failing fallback ends the attempt and shows the
        // countdown.
        if (player == mainPlayer) {
            playFallback();
        } else {
            onNothingToPlay();
        }
    }

    public void onPlayerBuffering(BaseVideoPlayer player, boolean buffering) {
        if (player == currentPlayer) {
            videoView.showProgressBar(buffering);
        }
    }

    public void onPlayerCompleted(BaseVideoPlayer player) {
        if (player != currentPlayer) {
            return;
        }
        // Clearing the request keeps onActivityResume from restarting a finished video and lets
        // the button show play.
        shouldBePlaying = false;
        stopTimingUpdates();
        videoView.updateSeekbarTiming();
        videoView.refreshPauseStartButton();
    }

    public void onVideoSizeChanged(BaseVideoPlayer player) {
        if (player == currentPlayer) {
            videoView.requestLayout();
        }
    }

    private void startCurrentPlayer() {
        currentPlayer.play();
        videoView.updatePauseButtonLayout(true);
        showCountDownTimer(false);
        startTimingUpdates();
    }

    private void startTimingUpdates() {
        // Removed first, so repeated starts never run two update loops.
        handler.removeCallbacks(timingUpdater);
        // While the user drags the seek bar, timing is left alone so the bar does not jump back.
        // onSeekEnd restarts it.
        if (!seeking) {
            handler.post(timingUpdater);
        }
    }

    private void stopTimingUpdates() {
        handler.removeCallbacks(timingUpdater);
    }

    /**
     * Fits the shown video into the box of the video view, keeping the video's aspect ratio.
     */
    public void setLayoutParams(FrameLayout.LayoutParams videoViewParams, boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int videoWidth = currentPlayer.getVideoWidth();
        int videoHeight = currentPlayer.getVideoHeight();
        // With an unknown size the video fills the whole box.
        if (videoWidth > 0 && videoHeight > 0) {
            // The sides are compared by cross-multiplying to stay in integers. A 1920x1080 box
            // with a 640x480 video: 921600 > 691200, so width becomes 1080*640/480 = 1440 and
            // height stays 1080.
            if (width * videoHeight > height * videoWidth) {
                width = height * videoWidth / videoHeight;
            } else {
                height = width * videoHeight / videoWidth;
            }
        }
        View view = currentPlayer.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // Set only on change, because setLayoutParams requests another layout and this runs during
        // layout.
        if (params.width != width || params.height != height || params.gravity != videoViewParams.gravity) {
            params.width = width;
            params.height = height;
            params.gravity = videoViewParams.gravity;
            view.setLayoutParams(params);
        }
    }

    public boolean getShouldBePlaying() {
        return shouldBePlaying;
    }

    public boolean isPlaying() {
        return currentPlayer != null && currentPlayer.isPlaying();
    }

    public long getVideoLength() {
        // 0 before createViews has made the players.
        return currentPlayer == null ? 0 : currentPlayer.getDuration();
    }

    public long getTime() {
        return currentPlayer == null ? 0 : currentPlayer.getTime();
    }

    public boolean isSeekable() {
        // A live stream is never seekable, even when the player reports a positive length.
        return getVideoLength() > 0 && !(liveStream != null && liveStream.isLive());
    }

    /**
     * True for a video taller than wide, which is shown full screen without turning the screen.
     */
    public boolean isPortraitFullScreen() {
        // A square video counts as landscape.
        return currentPlayer != null && currentPlayer.getVideoHeight() > currentPlayer.getVideoWidth();
    }

    public void putOnPlay() {
        shouldBePlaying = true;
        if (failed) {
            // Try the videos again, they start once ready.
            setVideosUrls(liveStream);
        } else if (currentPlayer.isPrepared()) {
            startCurrentPlayer();
        }
    }

    public void putOnPause() {
        shouldBePlaying = false;
        // Clearing shouldBePlaying keeps onActivityResume and a later prepare from starting it
        // again.
        currentPlayer.pause();
        stopTimingUpdates();
        videoView.refreshPauseStartButton();
    }

    public void onSeekStart() {
        seeking = true;
        stopTimingUpdates();
    }

    public void onSeekEnd() {
        seeking = false;
        // Timing restarts only if the video kept playing through the seek.
        if (isPlaying()) {
            startTimingUpdates();
        }
    }

    public void setTime(int milliseconds) {
        currentPlayer.seekTo(milliseconds);
    }

    /**
     * Pauses the video but keeps what the user asked for, so that onActivityResume can go on.
     */
    public void onActivityPause() {
        currentPlayer.pause();
        stopTimingUpdates();
    }

    public void onActivityResume() {
        // A video not yet prepared starts from onPlayerPrepared instead.
        if (shouldBePlaying && currentPlayer.isPrepared()) {
            startCurrentPlayer();
        }
    }

    public void destroyVideos() {
        // Removes the timing loop and any countdown change still posted before the players are
        // released.
        handler.removeCallbacksAndMessages(null);
        mainPlayer.release();
        fallbackPlayer.release();
    }
}
