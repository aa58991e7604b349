/*
 * Plays one video for the multi-video manager on android.media.MediaPlayer and draws it on a
 * SurfaceView that the constructor adds to the given view at the given index. setUrl drops any
 * current player, builds a new one wired to this object's listeners and prepares it
 * asynchronously. onPrepared then sets the prepared flag, which every playback call and getter
 * checks, so before that they do nothing or return 0. Errors, buffering, completion and size
 * changes are passed on to the manager. The surface and the player can appear in either order, and
 * whichever comes second attaches the display.
 */
package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zalsatix.view.IliVideoView;

/**
 * BaseVideoPlayer on android.media.MediaPlayer, drawing on a SurfaceView. The fallback video
 * (not the main one) loops.
 */
public class NativeMediaPlayer extends BaseVideoPlayer implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    private static final String TAG = "NativeMediaPlayer";

    private SurfaceView surfaceView;
    /**
     * Non-null while the surface exists; a player made before that gets it in surfaceCreated.
     */
    private SurfaceHolder holder;
    private MediaPlayer mediaPlayer;
    private String url;
    /**
     * True only from onPrepared until the next release, so it also keeps play, pause and the
     * getters from touching a released or null player.
     */
    private boolean prepared;

    public NativeMediaPlayer(MultiVideoManager manager, IliVideoView surface, int index, boolean isMainVideo) {
        super(manager, surface, index, isMainVideo);
        surfaceView = new SurfaceView(surface.getContext());
        surfaceView.getHolder().addCallback(this);
        surface.addView(surfaceView, index, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void setUrl(String url) {
        // The old player is released first, so it can never report to the manager after the url
        // changes; a null url leaves no player at all.
        release();
        this.url = url;
        if (url == null) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        // Media usage plays on STREAM_MUSIC, the stream that the mute button of IliVideoView sets.
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
        // A looping MediaPlayer restarts instead of completing, so only the main video reaches
        // onCompletion and the manager.
        mediaPlayer.setLooping(!isMainVideo);
        // When the surface already exists it is attached now; otherwise surfaceCreated attaches
        // it.
        if (holder != null) {
            mediaPlayer.setDisplay(holder);
        }
        try {
            mediaPlayer.setDataSource(surface.getContext(), Uri.parse(url));
            // Returns at once; the outcome arrives later in onPrepared or onError.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A bad or unreadable source ends the same way as onError: the player is released and
            // the manager is told.
            Log.e(TAG, "Cannot load " + url, e);
            release();
            manager.onPlayerError(this);
        }
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isPrepared() {
        return prepared;
    }

    @Override
    public void play() {
        if (prepared) {
            mediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        // MediaPlayer only allows pause once playback has started, so a prepared player that was
        // never started is left alone.
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public long getTime() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int milliseconds) {
        if (prepared) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    @Override
    public int getVideoWidth() {
        return prepared ? mediaPlayer.getVideoWidth() : 0;
    }

    @Override
    public int getVideoHeight() {
        return prepared ? mediaPlayer.getVideoHeight() : 0;
    }

    @Override
    public void release() {
        // The flag is cleared before the player goes, and because mediaPlayer is then null, a
        // second call does nothing.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The manager is told only after the flag is set, so a play call from it takes effect.
        prepared = true;
        manager.onPlayerPrepared(this);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error " + what + "/" + extra + " playing " + url);
        release();
        manager.onPlayerError(this);
        // Handled here, so no completion follows.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            manager.onPlayerBuffering(this, true);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            manager.onPlayerBuffering(this, false);
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        manager.onPlayerCompleted(this);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        manager.onVideoSizeChanged(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The holder is kept for a player that setUrl creates later.
        this.holder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        if (mediaPlayer != null) {
            // Detaches the player so it no longer draws on the destroyed surface; the player
            // itself is not released.
            mediaPlayer.setDisplay(null);
        }
    }

    public static class NativeMediaPlayerFactory extends BaseVideoPlayer.VideoPlayerFactory {
        @Override
        public BaseVideoPlayer create(MultiVideoManager manager, IliVideoView surface, int index, boolean isMainVideo) {
            return new NativeMediaPlayer(manager, surface, index, isMainVideo);
        }
    }
}
