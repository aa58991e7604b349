/*
 * Wraps the video views managed by MultiVideoManager with an inflated media-controller overlay and
 * a floating chat panel that slides in from the side. Stream data arrives through setLiveStream or
 * onUpdate, which hand it to small controller methods: these push URLs to the manager, refresh the
 * name and live badge, and start the countdown through the hosting LiveStreamFragment. Touches go
 * to a GestureDetector, where single taps toggle the non-static controls (auto-hidden after a
 * delay posted on mHandler while playing) and horizontal swipes open or close the chat in locked
 * full screen. The flags lock, controllersShown, lockFullScreen and floatingChatShowing hold the
 * state these paths share. setLiveStreamFragment must be called before any stream update or exit
 * tap, since those paths call the fragment.
 */
package com.zalsatix.view;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.FloatingChatFragment;
import com.zalsatix.eventbrowser.livestream.LiveStreamAdapter;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.eventbrowser.livestream.VideoUtils.MultiVideoManager;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.LiveStream;
import com.zalsatix.plugins.livestream.LiveStreamListener;
import com.zalsatix.utils.OnSwipeListener;

import java.util.concurrent.TimeUnit;

/**
 * The video view that encompasses the media controllers.
 */
public class IliVideoView extends FrameLayout implements LiveStreamListener {
    private static final String TAG = "iliVideoView";

    /**
     * Duration in milliseconds shared by the arrow rotation and the chat slide animations.
     */
    private final int ANIMATION_DURATION = 700;

    private FrameLayout frameLayout_floatingView;
    private FrameLayout layout_showChat;
    private ImageView imageView_arrow;
    private FloatingChatFragment chatFragment;

    private TextView channelName;
    private SeekBar seekBar;
    private ImageButton exitStream;
    private ImageButton fullSmallScreen;
    private ImageButton muteUnmute;
    private ImageView playPause;
    private LinearLayout playPauseLayout;

    /**
     * Set to null by destroyThisVideo; the methods that check it for null become no-ops after
     * that.
     */
    private MultiVideoManager mMultiVideoManager;
    private LinearLayout mMediaControllers;

    private View.OnTouchListener touchListener;
    private GestureDetector gestureDetector;

    /**
     * Delay in milliseconds before mRunnable hides the controls again.
     */
    private final int timeOut = 3000;
    /**
     * True while an auto-hide is pending, so showControllersWithAutoHide does not post a second
     * runnable; cleared by the runnable and by removeCallbacks.
     */
    private boolean lock;
    private Handler mHandler;
    private Runnable mRunnable;

    private LiveStream liveStream;
    /**
     * Tracks whether the chat panel is slid out, so show and hide only animate on a real change of
     * state.
     */
    private boolean floatingChatShowing = false;
    private RelativeLayout relativeLayout_chatContainer;
    private TextView seekVideoLength;
    private TextView seekCurrentTime;
    /**
     * While false, the exit button returns to the initial stream instead of leaving the page.
     */
    protected Boolean onInitialVideo = true;
    protected LiveStreamFragment liveStreamFragment;
    private ImageView mDragVideo;
    private View progressBar_loadVideo;

    public void setLiveStreamFragment(LiveStreamFragment liveStreamFragment) {
        this.liveStreamFragment = liveStreamFragment;
    }

    public IliVideoView(Context context) {
        this(context, null);
    }

    /**
     * Order matters here: the controller views must be looked up by initializeControllers before
     * showNonStaticControllers touches them. The manager also needs this view before the controls
     * are wired.
     */
    public IliVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Passing false only uses this view for layout params; the overlay is attached by addView
        // below, after createViews, so it is the last child added and is drawn over any views
        // added before it.
        mMediaControllers = (LinearLayout) inflater.inflate(R.layout.media_controller, this, false);
        mDragVideo = (ImageView) mMediaControllers.findViewById(R.id.drag_video);
        mMultiVideoManager = new MultiVideoManager(this);
        mMultiVideoManager.createViews(this);
        addView(mMediaControllers);
        initializeControllers();
        // Starts with the non-static controls hidden, which also sets controllersShown to false.
        showNonStaticControllers(false);
        initializeControllerHandler();
        gestureDetector = new GestureDetector(context, new OnSwipeListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Events other than ACTION_DOWN return true without toggling anything.
                if (e.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // A tap hides visible controls. If they are hidden and playback is intended, they
                // show and auto-hide after timeOut. If paused, any pending hide is cancelled and
                // they stay visible so the user can resume.
                if (controllersShown) {
                    showNonStaticControllers(false);
                } else {
                    if (mMultiVideoManager.getShouldBePlaying()) {
                        showControllersWithAutoHide();
                    } else {
                        removeCallbacks();
                        showNonStaticControllers(true);
                    }
                }

                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onSwipe(Direction direction) {
                // Swipes only open or close the chat when chat is allowed and full screen is
                // locked; other directions or states fall through to the parent listener.
                if (shouldShowFloatingChat() && lockFullScreen) {
                    if (direction == OnSwipeListener.Direction.left) {
                        showFloatingChatWithArrowHandled();
                        return true;
                    } else if (direction == OnSwipeListener.Direction.right) {
                        hideFloatingChatWithArrowHandled();
                        return true;
                    }
                }
                return super.onSwipe(direction);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The cast requires the parent to hand out FrameLayout.LayoutParams. Centering is set and
        // the manager sizes its views from the new bounds before children are laid out.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getLayoutParams();
        p.gravity = Gravity.CENTER;
        mMultiVideoManager.setLayoutParams(p, changed, left, top, right, bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    public void bringControllersToFront() {
        mMediaControllers.bringToFront();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds this view. The null
     * check in the runnable covers a post that fires after destroyThisVideo has cleared
     * mMediaControllers.
     */
    public void initializeControllerHandler() {
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaControllers != null) {
                    showNonStaticControllers(false);
                    lock = false;
                }
            }
        };
    }

    /**
     * Written only by showNonStaticControllers.
     */
    boolean controllersShown;

    /**
     * The icon is refreshed first so that it matches the playback state when shown. The chat
     * toggle is touched only in locked full screen with chat allowed; otherwise its visibility is
     * left as it was.
     */
    public void showNonStaticControllers(boolean show) {
        refreshPauseStartButton();
        playPauseLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        muteUnmute.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        fullSmallScreen.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (lockFullScreen && shouldShowFloatingChat()) {
            layout_showChat.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
        if (show) {
            // The seek bar and total length appear only for a recorded video with a known length;
            // a live stream or a length of 0 shows only the current time.
            if (mMultiVideoManager.getVideoLength() > 0 && !isLiveStreamLive()) {
                seekBar.setVisibility(View.VISIBLE);
                seekVideoLength.setVisibility(View.VISIBLE);
            } else {
                seekBar.setVisibility(View.INVISIBLE);
                seekVideoLength.setVisibility(View.INVISIBLE);
            }
            seekCurrentTime.setVisibility(View.VISIBLE);
            updateSeekbarTiming();
        } else {
            seekBar.setVisibility(View.INVISIBLE);
            seekVideoLength.setVisibility(View.INVISIBLE);
            seekCurrentTime.setVisibility(View.INVISIBLE);
        }

        controllersShown = show;
    }

    /**
     * onUpdate may clear onInitialVideo when the id changes; setting it back afterwards makes the
     * given stream the new initial one.
     */
    public void setLiveStream(LiveStream liveStream) {
        onUpdate(liveStream);
        onInitialVideo = true;
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        // Only a change to a different stream id (a missing one included) marks this as no longer
        // the initial video. The first update, when no stream is held yet, leaves the flag alone.
        // setLiveStream sets it back to true afterwards.
        if (this.liveStream != null && !TextUtils.equals(this.liveStream.getId(), liveStream.getId())) {
            onInitialVideo = false;
        }
        videoManagerController(liveStream);
        nameController(liveStream);
        liveController(liveStream);
        timerController(liveStream);
        // Assigned last because nameController and liveController compare the new stream with the
        // one held before this update.
        this.liveStream = liveStream;
    }

    private void videoManagerController(LiveStream liveStream) {
        if (liveStream == null) return;
        mMultiVideoManager.setVideosUrls(liveStream);
    }

    /**
     * The label is set for the first stream and afterwards only when the name differs.
     */
    private void nameController(LiveStream liveStream) {
        if (liveStream == null) return;
        if (this.liveStream == null
                || !this.liveStream.getName().equals(liveStream.getName())) {
            setChannelName(liveStream.getName());
        }
    }

    /**
     * The badge is updated only on the first stream or when the live state flips; for example, a
     * first stream with isLive true makes it visible, and a later non-live one sets it GONE.
     */
    private void liveController(LiveStream liveStream) {
        if (liveStream == null) return;
        if (this.liveStream == null
                || liveStream.isLive() != this.liveStream.isLive()) {
            if (mMediaControllers != null) {
                mMediaControllers.findViewById(R.id.liveLogo).setVisibility(liveStream.isLive() ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void pauseVideo() {
        mMultiVideoManager.putOnPause();
    }

    public void startVideo() {
        mMultiVideoManager.putOnPlay();
    }

    /**
     * All lookups search the inflated overlay. Listeners are wired last because they capture these
     * fields.
     */
    private void initializeControllers() {
        playPauseLayout = (LinearLayout) mMediaControllers.findViewById(R.id.playPauseLayout);
        playPause = (ImageView) mMediaControllers.findViewById(R.id.playPause);
        fullSmallScreen = (ImageButton) mMediaControllers.findViewById(R.id.fullSmallScreen);
        muteUnmute = (ImageButton) mMediaControllers.findViewById(R.id.muteUnmute);
        channelName = (TextView) mMediaControllers.findViewById(R.id.channelName);
        progressBar_loadVideo = mMediaControllers.findViewById(R.id.progressBar_loadVideo);
        frameLayout_floatingView = (FrameLayout) mMediaControllers.findViewById(R.id.frameLayout_floatingView);
        layout_showChat = (FrameLayout) mMediaControllers.findViewById(R.id.layout_showChat);
        imageView_arrow = (ImageView) mMediaControllers.findViewById(R.id.imageView_arrow);
        seekBar = (SeekBar) mMediaControllers.findViewById(R.id.seekBar);
        seekVideoLength = (TextView) mMediaControllers.findViewById(R.id.seekVideoLength);
        seekCurrentTime = (TextView) mMediaControllers.findViewById(R.id.seekCurrentTime);
        relativeLayout_chatContainer = (RelativeLayout) mMediaControllers.findViewById(R.id.relativeLayout_chatContainer);
        initializeExitStream();
        initializeControllerListeners();
    }

    /**
     * Protected and returning the button; setExitStreamOnClickListener later reads the exitStream
     * field this assigns.
     */
    protected ImageButton initializeExitStream() {
        exitStream = (ImageButton) mMediaControllers.findViewById(R.id.exitStream);
        return exitStream;
    }

    /**
     * The spinner and the play/pause icon swap places. Since the play/pause click handler acts
     * only while the icon is visible, taps are ignored while loading.
     */
    public void showProgressBar(boolean show) {
        Log.d(TAG, "showProgressBar " + show);
        if (show) {
            progressBar_loadVideo.setVisibility(View.VISIBLE);
            playPause.setVisibility(View.GONE);
        } else {
            progressBar_loadVideo.setVisibility(View.GONE);
            playPause.setVisibility(View.VISIBLE);
        }
    }

    public void updatePauseButtonLayout(final boolean toPause) {
        if (toPause) {
            playPause.setImageResource(R.drawable.ic_pause);
        } else {
            playPause.setImageResource(R.drawable.ic_play);
        }
    }

    private void initializeControllerListeners() {
        // The cast requires this view to be created with an Activity context.
        final Activity context = (Activity) getContext();
        playPauseLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing shows the play icon, cancels any pending auto-hide and keeps the
                // controls up. Resuming schedules the auto-hide only if the controls are currently
                // visible.
                if (playPause.getVisibility() == View.VISIBLE) {
                    if (mMultiVideoManager.getShouldBePlaying()) {
                        pauseVideo();
                        updatePauseButtonLayout(false);
                        removeCallbacks();
                        showNonStaticControllers(true);
                    } else {
                        startVideo();
                        if (controllersShown) {
                            mHandler.postDelayed(mRunnable, timeOut);
                        }
                        updatePauseButtonLayout(true);
                    }
                }
            }

        });

        fullSmallScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFullScreenAndOrientation();
            }
        });

        setExitStreamOnClickListener();

        muteUnmute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only acts while a video is playing. A volume above 0 is treated as audible
                // and set to 0. Otherwise the volume is set to half of the maximum, for example 7
                // when the maximum is 15.
                if (mMultiVideoManager.isPlaying()) {
                    AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    Log.i("volume", volume + "");
                    if (volume > 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        muteUnmute.setImageResource(R.drawable.ic_unmute);
                    } else {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
                        muteUnmute.setImageResource(R.drawable.ic_mute);
                    }
                }
            }
        });
        // Start and end calls bracket a user drag. onProgressChanged seeks only for user changes,
        // so setProgress calls from updateSeekbarTiming do not seek the video back.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (null != mMultiVideoManager) {
                    mMultiVideoManager.onSeekEnd();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (null != mMultiVideoManager) {
                    mMultiVideoManager.onSeekStart();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mMultiVideoManager.isSeekable()) {
                    if (mMultiVideoManager != null) {
                        // Progress is in milliseconds because updateSeekbarTiming sets the bar's
                        // max to the video length in milliseconds.
                        mMultiVideoManager.setTime(progress);
                        updateSeekbarTiming();
                    }
                }
            }
        });
        layout_showChat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                handleFloatingChat();
            }
        });
    }

    private void handleFloatingChat() {
        if (!floatingChatShowing) {
            showFloatingChatWithArrowHandled();
        } else {
           hideFloatingChatWithArrowHandled();
        }
    }

    /**
     * Rotating the arrow to 180 degrees marks the open state and back to 0 the closed one; the
     * flag guard stops repeated swipes or taps from restarting the animations.
     */
    private void showFloatingChatWithArrowHandled() {
        if (!floatingChatShowing) {
            animateArrowForShowingChat(180);
            showFloatingChat();
        }
    }

    private void hideFloatingChatWithArrowHandled() {
        if (floatingChatShowing) {
            animateArrowForShowingChat(0);
            hideFloatingChat();
        }
    }

    private void animateArrowForShowingChat(int degrees) {
        imageView_arrow.animate()
                .rotation(degrees)
                .setDuration(ANIMATION_DURATION)
                .start();
    }

    /**
     * Slides the panel and its toggle back to their original x without changing their visibility.
     */
    private void hideFloatingChat() {
        floatingChatShowing = false;
        animateTranslationX(layout_showChat, 0);
        animateTranslationX(frameLayout_floatingView, 0);
    }

    private void animateTranslationX(View view, int x) {
        view.animate()
                .translationX(x)
                .setDuration(ANIMATION_DURATION)
                .setInterpolator(new AccelerateInterpolator())
                .start();
    }

    private void showFloatingChat() {
        displayFloatingView(true);
    }

    /**
     * False when no stream is held yet.
     */
    private boolean isLiveStreamLive() {
        return this.liveStream != null && this.liveStream.isLive();
    }

    /**
     * Time and length come from the manager in milliseconds and are cast to int. The hour format
     * is chosen from the total length so both labels share it. For example, a length of 3,900,000
     * ms (65 minutes) reaches DateUtils.HOUR_IN_MILLIS, so a time of 90,000 ms shows as 00:01:30.
     * For a live stream or a length of 0, only the current time label changes.
     */
    public void updateSeekbarTiming() {
        if (null == mMultiVideoManager) { return; }
        int milliSeconds = (int) mMultiVideoManager.getTime();
        int length = (int) mMultiVideoManager.getVideoLength();

        Log.d(TAG, "updateSeekbarTiming length: " + length + " time= " + milliSeconds);
        boolean isHours = false;
        if (length >= DateUtils.HOUR_IN_MILLIS) {
            isHours = true;
        }

        if (length > 0 && !isLiveStreamLive()) {
            seekBar.setMax(length);
            seekBar.setProgress(milliSeconds);
            seekVideoLength.setText(formatTime(length, isHours));
        }

        seekCurrentTime.setText(formatTime(milliSeconds, isHours));
    }

    /**
     * Minutes and seconds are each taken modulo 60. For example, 125,000 ms gives 125 seconds and
     * 2 minutes, shown as 02:05. Without hours, minutes wrap past 59, which is why the caller
     * picks the hour format from the length.
     */
    private String formatTime(long milliSeconds, boolean withHours) {
        if (withHours) {
            return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(milliSeconds),
                    TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % TimeUnit.MINUTES.toSeconds(1));
        } else {
            return String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliSeconds) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(milliSeconds) % TimeUnit.MINUTES.toSeconds(1));
        }
    }

    public void updateSeekViews(boolean updateable) {
        seekBar.setEnabled(updateable);
    }

    /**
     * The cast requires an Activity context. After switching to another stream, exit returns the
     * fragment to the initial video. Otherwise a PageActivity goes back to page 0, or closes if it
     * is already there, and any other activity finishes.
     */
    protected void setExitStreamOnClickListener() {
        final Activity activity = (Activity) getContext();
        exitStream.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!onInitialVideo) {
                    liveStreamFragment.resetVideo();
                    onInitialVideo = true;
                } else {
                    if (activity instanceof PageActivity) {
                        PageActivity pageActivity = (PageActivity) activity;
                        if (pageActivity.getCurrent() > 0) {
                            pageActivity.openPage(0);
                        } else {
                            pageActivity.exitPageActivity();
                        }
                    } else {
                        activity.finish();
                    }
                }
            }
        });
    }

    /**
     * The fragment is built once, with the adapter's chat node passed under the "node" key, then
     * cached and returned on later calls. It is null when chat is disallowed, the adapter is
     * missing, or no chat node exists.
     */
    private FloatingChatFragment getChatFragment() {
        if (!shouldShowFloatingChat()) return null;
        if (!liveStream.hasChat()) return null;
        if (chatFragment == null) {
            LiveStreamAdapter adapter = liveStreamFragment.getLiveStreamAdapter();
            if (adapter != null) {
                Node chatNode = adapter.getChatNodeInAdapter();
                if (chatNode != null) {
                    chatFragment = IliApplication.getInstance().getDispatcher().getFloatingChatFragmentInstance();
                    Bundle args = new Bundle();
                    args.putSerializable("node", chatNode);
                    chatFragment.setArguments(args);
                    return chatFragment;
                }
            }
            return null;
        } else {
            return chatFragment;
        }
    }

    /**
     * Needs both the showFloatingChat resource flag and a held stream that has chat.
     */
    private boolean shouldShowFloatingChat() {
        return getResources().getBoolean(R.bool.showFloatingChat) && liveStream != null && liveStream.hasChat();
    }

    /**
     * On show, the fragment is added under its simple class name only when no fragment with that
     * tag exists, so repeated opens do not add duplicates. The panel and toggle then slide left by
     * floatingChatWidth pixels. On hide, only visibility changes: translation and
     * floatingChatShowing stay as they are, so fixControllers can bring the panel back already
     * slid out.
     */
    private void displayFloatingView(boolean show) {
        if (show) {
            FloatingChatFragment chatFragment = getChatFragment();
            if (chatFragment != null) {
                if (liveStreamFragment.getChildFragmentManager()
                        .findFragmentByTag(FloatingChatFragment.class.getSimpleName()) == null) {
                    liveStreamFragment.getChildFragmentManager().beginTransaction()
                            .add(R.id.frameLayout_floatingView, chatFragment, FloatingChatFragment.class.getSimpleName()).commit();
                }

                frameLayout_floatingView.setVisibility(View.VISIBLE);
                if (!floatingChatShowing) {
                    floatingChatShowing = true;
                    int w = getResources().getDimensionPixelSize(R.dimen.floatingChatWidth);
                    animateTranslationX(frameLayout_floatingView, -w);
                    animateTranslationX(layout_showChat, -w);
                }
            }
        } else {
            frameLayout_floatingView.setVisibility(View.GONE);
            layout_showChat.setVisibility(View.GONE);
        }
    }

    /**
     * Set only by fixControllers; gates the swipe handling and the chat toggle visibility.
     */
    boolean lockFullScreen;

    /**
     * true means not locked to full screen: it shows the enter-fullscreen icon and hides the chat
     * views. false locks full screen, shows the exit icon and makes the panel visible again if
     * chat was open.
     */
    public void fixControllers(boolean dontLockFullScreen) {
        if (dontLockFullScreen) {
            lockFullScreen = false;
            fullSmallScreen.setImageResource(R.drawable.ic_fullscreen);
            displayFloatingView(false);
        } else {
            lockFullScreen = true;
            fullSmallScreen.setImageResource(R.drawable.ic_fullscreen_exit);
            if (floatingChatShowing) {
                frameLayout_floatingView.setVisibility(View.VISIBLE);
            }
        }
    }

    boolean isLandscape;

    /**
     * In portrait full screen mode, the locked state is toggled. Unlocking drops the BELOW rule,
     * which needs API 17 because removeRule was added there. Locking places the chat container
     * under playPauseLayout. Both cases then tell the fragment. In any other mode, the fragment is
     * asked to change orientation.
     */
    public void switchFullScreenAndOrientation() {
        if (isPortraitFullScreen()) {
            if (lockFullScreen) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) relativeLayout_chatContainer.getLayoutParams();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    p.removeRule(RelativeLayout.BELOW);
                }
                relativeLayout_chatContainer.setLayoutParams(p);
                liveStreamFragment.setFullScreen(false);
            } else {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) relativeLayout_chatContainer.getLayoutParams();
                p.addRule(RelativeLayout.BELOW, R.id.playPauseLayout);
                relativeLayout_chatContainer.setLayoutParams(p);
                liveStreamFragment.setFullScreen(true);
            }
        } else {
            liveStreamFragment.requestOrientationChange();
        }
    }

    public boolean isPortraitFullScreen() {
        return mMultiVideoManager.isPortraitFullScreen();
    }

    /**
     * The lock check keeps a tap during a pending hide from posting a second runnable.
     */
    private void showControllersWithAutoHide() {
        if (this.mMediaControllers != null && !this.lock) {
            this.lock = true;
            showNonStaticControllers(true);
            mHandler.postDelayed(mRunnable, timeOut);
        }
    }

    /**
     * Returning true on every event, ACTION_DOWN included, keeps the rest of each gesture coming
     * to this view, which the detector needs to confirm taps and detect swipes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * The icon follows the intended state from getShouldBePlaying rather than isPlaying.
     */
    public void refreshPauseStartButton() {
        if (null != mMultiVideoManager && playPause != null) {
            if (mMultiVideoManager.getShouldBePlaying()) {
                playPause.setImageResource(R.drawable.ic_pause);
            } else {
                playPause.setImageResource(R.drawable.ic_play);
            }
        }
    }

    public boolean isPlaying() {
        return mMultiVideoManager != null && mMultiVideoManager.isPlaying();
    }

    /**
     * Pauses, releases the videos and drops references. Methods that use mMultiVideoManager
     * without a null check must not be called afterwards.
     */
    public void destroyThisVideo() {
        if (mMultiVideoManager.isPlaying()) {
            mMultiVideoManager.putOnPause();
        }
        mMultiVideoManager.destroyVideos();
        mMultiVideoManager = null;
        mHandler = null;
        mMediaControllers = null;
        System.gc();
    }

    /**
     * Stored for callers only; nothing in this class reads it.
     */
    public void setCallingActivityStateOnPause(boolean callingActivityStateOnPause) {
        this.callingActivityStateOnPause = callingActivityStateOnPause;
    }

    private boolean callingActivityStateOnPause;

    public boolean isCallingActivityStateOnPause() {
        return callingActivityStateOnPause;
    }

    public static class VideoViewFactory {

        public IliVideoView create(Context context) {
            return new IliVideoView(context);
        }

        public IliVideoView create(Context context, AttributeSet attr) {
            return new IliVideoView(context, attr);
        }
    }

    public interface VideoView {
        void onReadyToStartVideo(IliVideoView videoView);
    }

    public void setChannelName(String name) {
        name = name + "   ";
        channelName.setText(name);
    }

    public interface LockStatus {
        void requestOrientationChange();

        void onLock();

        void onUnLock();
    }

    /**
     * Records whether the fragment accepted a countdown for this stream; showCountDownTimer
     * forwards requests only while this holds.
     */
    private void timerController(LiveStream liveStream) {
        if (liveStream == null) return;
        counterValid = liveStreamFragment.countDownToScheduledStartTime(liveStream);
    }

    boolean counterValid;

    public void setCounterValid(boolean valid) {
        counterValid = valid;
    }

    public void showCountDownTimer(boolean visible) {
        if (liveStreamFragment != null && counterValid) {
            this.liveStreamFragment.showCountDownTimer(visible);
        }
    }

    public ImageView getDragVideo() {
        return mDragVideo;
    }

    /**
     * Searches the whole view tree, including the inflated overlay.
     */
    public View getStaticControllerView() {
        return findViewById(R.id.bottom_controllers_static);
    }

    public LinearLayout getMediaControllers() {
        return mMediaControllers;
    }

    /**
     * Cancels any pending auto-hide and leaves the controls showing, so they are visible when the
     * activity returns.
     */
    public void onActivityPause() {
        mMultiVideoManager.onActivityPause();
        removeCallbacks();
        showNonStaticControllers(true);
    }

    public void onActivityResume() {
        mMultiVideoManager.onActivityResume();
    }

    /**
     * Requires a stream to be held; the value is the stream's share message.
     */
    public String getShareUrl() {
        return liveStream.getShareMessage();
    }


    /**
     * Cancels a pending auto-hide and clears lock so the next tap can schedule one again; the null
     * checks allow calls after destroyThisVideo.
     */
    public void removeCallbacks() {
        if (null != mHandler && null != mRunnable) {
            mHandler.removeCallbacks(mRunnable);
        }
        lock = false;
    }
}
