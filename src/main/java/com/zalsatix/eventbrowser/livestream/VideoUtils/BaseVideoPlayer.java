package com.zalsatix.eventbrowser.livestream.VideoUtils;

import android.view.View;

import com.zalsatix.view.IliVideoView;

/**
 * One video of a MultiVideoManager. A player adds the view it draws on to the IliVideoView at its
 * index when it is built, plays one url at a time and reports its state back to the manager
 * through the manager's onPlayer... methods.
 */
public abstract class BaseVideoPlayer {

    protected final MultiVideoManager manager;
    protected final IliVideoView surface;
    /**
     * The view's position among the IliVideoView's children. The manager uses 0 for the main video
     * and 1 for the fallback.
     */
    protected final int index;
    protected final boolean isMainVideo;

    protected BaseVideoPlayer(MultiVideoManager manager, IliVideoView surface, int index, boolean isMainVideo) {
        this.manager = manager;
        this.surface = surface;
        this.index = index;
        this.isMainVideo = isMainVideo;
    }

    /**
     * The view the video is drawn on, a child of the IliVideoView.
     */
    public abstract View getView();

    /**
     * Starts loading url, dropping the one loaded before. The manager hears onPlayerPrepared when
     * it can play, or onPlayerError. A null url only drops the old one.
     */
    public abstract void setUrl(String url);

    public abstract String getUrl();

    public abstract boolean isPrepared();

    public abstract void play();

    public abstract void pause();

    public abstract boolean isPlaying();

    /**
     * Length in ms; 0 or less while unknown or for a live stream.
     */
    public abstract long getDuration();

    /**
     * Position in ms.
     */
    public abstract long getTime();

    /**
     * Takes int ms while getTime returns long, so positions must fit in an int.
     */
    public abstract void seekTo(int milliseconds);

    /**
     * 0 or less while unknown; the manager then keeps the full box size.
     */
    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    /**
     * The manager releases both players only in destroyVideos and does not use them afterwards.
     */
    public abstract void release();

    /**
     * Made through its public no-argument constructor by IliDispatcher.getVideoPlayerInstance.
     */
    public abstract static class VideoPlayerFactory {
        public abstract BaseVideoPlayer create(MultiVideoManager manager, IliVideoView surface, int index, boolean isMainVideo);
    }
}
