/*
 * Shows a live stream screen with a video player on top and a tab pager below it, whose pages
 * (chat, event lists, single tiles and other squares) are built from the stream's squares. While
 * the fragment is resumed and the stream is not static, a Timer polls the server every 10 seconds.
 * Each result updates the plugins and the video, then rebuilds the pages at once if the pager is
 * idle, or on the next page selection if the user is swiping. The fragment also sells gifts from
 * the emoticon panel through a confirm dialog and a purchase request that posts the gift in the
 * chat. It also counts down to the scheduled start, and resizes the video when the drag handle
 * moves or the orientation changes. The node and its LiveStream model are shared state, replaced
 * on each poll through setNode.
 */
package com.zalsatix.eventbrowser.livestream;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonNull;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Chat;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.network.AuthErrorCode;
import com.zalsatix.network.CreditsNetworkResponseHandler;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.plugins.IFragmentPlugin;
import com.zalsatix.plugins.livestream.CrownedUser;
import com.zalsatix.plugins.livestream.LifeStreamViewersPlugin;
import com.zalsatix.plugins.livestream.LikePlugin;
import com.zalsatix.plugins.livestream.LiveStreamListener;
import com.zalsatix.plugins.livestream.SharePlugin;
import com.zalsatix.plugins.livestream.TimerPlugin;
import com.zalsatix.plugins.livestream.TopGiverPlugin;
import com.zalsatix.plugins.livestream.VotePlugin;
import com.zalsatix.utils.AnalyticsTracker;
import com.zalsatix.view.IliVideoView;
import com.zalsatix.view.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveStreamFragment extends IliFragment implements TileListFragment.Callback, PageFragment.Callback, EmoticonsFragment.Callback, IliVideoView.LockStatus, TileFragment.LiveStreamListener, ChatFragment.GiftOpener {

    /**
     * Polling period in milliseconds passed to startTimer, so the stream is fetched every 10
     * seconds while the fragment is resumed.
     */
    public static final int QUERY_SERVER_FOREGROUND = 10000;

    public static final int EMOTICON_WIDTH = 30;

    public static final int EMOTICON_HEIGHT = 28;

    private static final String TAG = LiveStreamFragment.class.getName();

    public static final String EMOTICONS_FRAGMENT_TAG = "EMOTICONS_FRAG";

    protected IliVideoView videoView;

    private ImageView dragVideo;

    public static String INTENT_TILE_NODE;

    private LinearLayout secondViewContainer;

    /**
     * Id given to every video view this fragment creates, fixed once per process by the static
     * block below.
     */
    public static int VIDEO_PLAYER_ID;

    /**
     * Counter behind generateViewId, starting at 1 so 0 is never handed out.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    static {

        // View.generateViewId exists only from API 17 (JELLY_BEAN_MR1); older devices use the
        // local generator, which follows the same rules.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            VIDEO_PLAYER_ID = generateViewId();
        } else {
            VIDEO_PLAYER_ID = View.generateViewId();
        }
    }

    private IliActivity callingActivity;

    private ViewPager secondView;
    protected SlidingTabLayout slidingTabLayout;
    protected int slidingTabsBackgroundColor = 0xff000000;
    protected int slidingTabsTextColor = 0xffffffff;
    private LinearLayout rootView;

    private LiveStreamAdapter liveStreamAdapter;

    /**
     * Screen height in pixels, read once in onCreate; the drag handle clamps the video height
     * against it.
     */
    private int screenHeight;

    private LiveStream liveStream;

    /**
     * Set when a poll result arrives while the pager is moving; onPageSelected then applies
     * mUpdateNode. Only the newest pending node is kept, because each deferred result overwrites
     * it.
     */
    private boolean mUpdateWhenIdle;

    private Node mUpdateNode;

    /**
     * Last ViewPager scroll state reported by InternalPageChangeListener, read by
     * handleGetLiveStream to choose between rebuilding now and deferring.
     */
    private int mScrollState;

    /**
     * Server time of the stream from the last rebuild in doSetupPagesUnderSquare.
     */
    private Date lastUpdate;

    private Timer timer;

    //ens ha de guardar la data del pròxim live o que no hi hagi next live
    private CountDownTimer countDownTimerForNextLive;

    private TextView daysView;

    private TextView hoursView;

    private TextView minutesView;

    private TextView secondsView;

    private LinearLayout counterView;

    /**
     * True after a stream is picked through onClickStreamListener, false again after resetVideo.
     * While true, updateLiveStream ignores streams without a Vimeo id.
     */
    private boolean onVimeo = false;

    /**
     * The newtab tiles taken out of each event list's model by the last build of the pages, so that
     * a build from the same model gives them their tabs again.
     */
    private HashMap<Tiles, ArrayList<Tile>> newTabTilesOf = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be an IliActivity, or this cast throws ClassCastException. The
        // keep-screen-on flag is set here and again in every onResume, because onPause clears it.
        callingActivity = (IliActivity) getActivity();
        callingActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The arguments must hold a Serializable Node under "node" whose model is a LiveStream.
        // Every later method relies on liveStream being set here before addPlugins runs.
        node = (Node) getArguments().getSerializable("node");
        liveStream = (LiveStream) node.getModel();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;

        addPlugins();
        sendLiveStreamOpened(liveStream);
    }

    /**
     * Reports one view of the stream to the server: a video hit when the stream has a Vimeo id,
     * otherwise a livestream view hit. A stream with no id sends nothing. The handlers are empty,
     * so success, errors and queueing are all ignored.
     */
    public void sendPresence(final LiveStream liveStream) {
        if (liveStream.getId() != null) {
            if (liveStream.getVimeoId() != null) {
                IliApplication.getInstance().getIliRequester().sendVideoHit(liveStream.getId(), new NetworkResponseHandler<JsonNull>() {
                    @Override
                    public void onSuccess(JsonNull result) {

                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }

                    @Override
                    public void onRequestAddedToQueue(int totalPendingRequests) {

                    }

                });
            } else {
                IliApplication.getInstance().getIliRequester().sendLivestreamViewHit(liveStream.getId(), new NetworkResponseHandler<JsonNull>() {
                    @Override
                    public void onSuccess(JsonNull result) {

                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }

                    @Override
                    public void onRequestAddedToQueue(int totalPendingRequests) {

                    }

                });
            }
        }
    }

    /**
     * Viewers, share and like come with every stream; voting, the free-vote timer and the crowned
     * user when the stream turns them on, and the top giver when it offers gifts. The crowned user
     * and the top giver share one place over the video.
     */
    protected void addPlugins() {
        addPlugin(new LifeStreamViewersPlugin());
        addPlugin(new SharePlugin());
        addPlugin(new LikePlugin());
        if (liveStream.hasVotingEnabled()) {
            addPlugin(new VotePlugin());
        }
        if (liveStream.hasFreeVoteCounter()) {
            addPlugin(new TimerPlugin());
        }
        if (liveStream.hasCrownedUser()) {
            addPlugin(new CrownedUser());
        } else if (liveStream.getEmoticons() != null && liveStream.getEmoticons().length > 0) {
            addPlugin(new TopGiverPlugin());
        }
    }

    @Override
    public void setNode(Node node) {
        // Keeps liveStream in step with the node. doSetupPagesUnderSquare relies on this to swap
        // in each polled model before the pages are rebuilt.
        super.setNode(node);
        this.liveStream = (LiveStream) node.getModel();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("live stream", "fragment on create view");
        rootView = (LinearLayout) inflater.inflate(R.layout.livestream_fragment, container, false);

        initializeCounterViews();
        // The dispatcher supplies the player. It is sized 200 dp high at first, then given the
        // 16:9 portrait height by setDefaultVideoPortraitDimensions.
        videoView = IliApplication.getInstance().getDispatcher().getVideoViewInstance(getContext(), null);

        videoView.setLiveStreamFragment(this);
        videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, IliActivity.dpToPixels(200)));
        videoView.setLiveStream(liveStream);
        videoView.setCallingActivityStateOnPause(false);
        videoView.setBackgroundColor(getResources().getColor(R.color.black));
        // Gives every player the same process-wide id.
        videoView.setId(VIDEO_PLAYER_ID);

        FrameLayout videoViewPlaceHolder = (FrameLayout) rootView.findViewById(R.id.video_view_placeHolder);
        // Inserted at index 0, so the player is drawn beneath the placeholder's other children,
        // such as the countdown, which showCountDownTimer brings to the front.
        videoViewPlaceHolder.addView(videoView, 0);
        dragVideo = videoView.getDragVideo();

        slidingTabLayout = (SlidingTabLayout) rootView.findViewById(R.id.stream_sliding_tabs);
        secondViewContainer = (LinearLayout) rootView.findViewById(R.id.second_view_container);
        secondView = (ViewPager) rootView.findViewById(R.id.second_view);
        // Keeps three pages on each side of the current one alive, so nearby chat and list pages
        // are not rebuilt while swiping.
        secondView.setOffscreenPageLimit(3);

        // Playback starts only if the fragment is already the visible page when its view is made.
        if (getUserVisibleHint()) {
            startVideo();
        }

        setDefaultVideoPortraitDimensions();
        initializeDragVideo();

        super.onCreateViewEnd(inflater, rootView, savedInstanceState);
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            Log.d("LiveStreamFragment", "setUserVisibleHint is visible now");
        } else {
            Log.d("LiveStreamFragment", "setUserVisibleHint is not visible anymore");
            pauseVideo();
        }
    }

    private void initializeDragVideo() {
        dragVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    int rawY = (int) event.getRawY();
                    // Each move sets the video height to the finger's screen Y, clamped to 20% and
                    // 98% of the screen height. For example, with a 2000 px screen a touch at Y
                    // 300 gives 400 and a touch at Y 1990 gives 1960.
                    int height = Math.min(Math.max(rawY, screenHeight * 20/100), screenHeight*98/100);
                    moveVideoAlongTheYAxis(height);
                }
                // Returning true consumes every touch on the handle, including down and up, so the
                // view under it never receives them.
                return true;
            }
        });
    }

    /**
     * Slides the page container down into place over two seconds. It starts above its final spot
     * by the screen height minus the video height. The listener callbacks are empty.
     */
    public void animateSecondView() {
        TranslateAnimation animateSecondView = new TranslateAnimation(0, 0, -(callingActivity.getScreenDimensions().y - videoView.getHeight()), 0);
        animateSecondView.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animateSecondView.setDuration(2000);
        secondViewContainer.startAnimation(animateSecondView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current node under "node", the same key that onCreate reads from the
        // arguments.
        outState.putSerializable("node", node);
        super.onSaveInstanceStateEnd(outState);
    }

    @Override
    public void onResume() {
        Log.e("live stream", "fragment resumed");
        callingActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // For a live stream this restarts polling, which fetches at once because the delay is 0.
        // If the adapter does not exist yet, openDefaultTab returns at once and the first build
        // selects the tab instead.
        triggeringController();
        openDefaultTab();
        videoView.setLiveStreamFragment(this);
        videoView.setCallingActivityStateOnPause(false);
        videoView.refreshPauseStartButton();
        videoView.onActivityResume();
        // Applies the landscape or portrait layout again, since the orientation may have changed
        // while paused.
        setFullScreen(callingActivity.isScreenLandscape());
        super.onResume();
        super.onResumeEnd();
    }

    /**
     * A static stream builds its pages once from the node it already has and is never polled. Any
     * other stream polls the server every QUERY_SERVER_FOREGROUND ms.
     */
    protected void triggeringController() {
        if (liveStream.isStatic()) {
            setupPagesUnderSquare(null);
        } else {
            startTimer(QUERY_SERVER_FOREGROUND);
        }
    }

    @Override
    public void onPause() {
        // Polling stops on pause and restarts in onResume through triggeringController. The
        // keep-screen-on flag is cleared here and added again in onResume.
        stopTimer();
        if (videoView.isPlaying()) {
            videoView.pauseVideo();
        }
        videoView.onActivityPause();
        callingActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoView.setCallingActivityStateOnPause(true);
        super.onPause();
        super.onPauseEnd();
    }

    @Override
    public void onDestroy() {
        Log.e("live stream", "fragment destroyed");
        // Polling and the countdown are both stopped here, so neither callback can reach the
        // player after it is destroyed and set to null.
        stopTimer();
        if (videoView != null) {
            videoView.destroyThisVideo();
            videoView = null;
            System.gc();
        }

        if (countDownTimerForNextLive != null) {
            countDownTimerForNextLive.cancel();
        }

        // Any exception while clearing the pager, or from the superclass teardown, is swallowed,
        // so onDestroyEnd still runs.
        try {
            if (secondView != null) {
                secondView.removeAllViews();
            }
        } catch (Exception e) {
        }

        try {
            super.onDestroy();
        } catch (Exception e) {
        }

        super.onDestroyEnd();
    }

    /**
     * Cancels any running timer first, so at most one Timer polls at a time. The task runs at once
     * and then every period ms on the Timer's own thread, not the main thread.
     */
    public void startTimer(int period) {
        stopTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                handleGetLiveStream();
            }
        }, 0, period);
    }

    /**
     * Cancel failures are ignored, and the field is always cleared so that startTimer begins
     * fresh.
     */
    public void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable t) {
            }
        }

        timer = null;
    }

    /**
     * Passes the coin count to the emoticons panel only while that panel is in the child fragment
     * manager under EMOTICONS_FRAGMENT_TAG.
     */
    public void setCredits(int coins) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(EMOTICONS_FRAGMENT_TAG);
        if (fragment != null) {
            ((EmoticonsFragment) fragment).setViewCoins(coins);
        }
    }

    @Override
    public void clickedEmoticon(final Emoticon emot) {
        final String name = emot.getName();

        final int price = emot.getPrice();
        final Fragment fragment = liveStreamAdapter.getCurrentFragment();
        if (fragment != null && fragment instanceof ChatFragment) {
            if (!IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(getContext(), false)) {
                return;
            }
            final Dialog buyEmoticonsDialog = new Dialog(callingActivity, R.style.AppSpecializedDialogs);
            buyEmoticonsDialog.setContentView(R.layout.buy_emoticons_dialog);
            final NumberPicker numberPicker = (NumberPicker) buyEmoticonsDialog.findViewById(R.id.emoticons_dialog_number_picker);

            final TextView titleTV = (TextView) buyEmoticonsDialog.findViewById(R.id.emoticons_dialog_name);
            final TextView balanceValue = (TextView) buyEmoticonsDialog.findViewById(R.id.emoticons_dialog_total_value);
            final TextView balanceName = (TextView) buyEmoticonsDialog.findViewById(R.id.currency_name);
            Button positiveButton = (Button) buyEmoticonsDialog.findViewById(R.id.emoticons_dialog_positive_button);
            Button negativeButton = (Button) buyEmoticonsDialog.findViewById(R.id.emoticons_dialog_negative_button);
            buyEmoticonsDialog.setTitle(R.string.sendGift);

            numberPicker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    // Formatting with Locale.ENGLISH keeps the picker digits in ASCII whatever the
                    // device locale is.
                    return String.format(Locale.ENGLISH, "%d", value);
                }
            });
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(100);

            numberPicker.setWrapSelectorWheel(false);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    balanceValue.setText("" + newVal * price);

                }
            });

            titleTV.setText(name == null ? "" : (name + " " + getString(R.string.forWord)));
            balanceValue.setText("" + numberPicker.getValue() * price);
            // The currency label is filled in once the balance config is ready. A null config
            // falls back to the generic credits string; otherwise the main purchasable currency's
            // name is shown.
            IliApplication.getInstance().loadBalanceConfiguration(new BalanceConfigUser() {
                @Override
                public void onConfigReady(BalanceConfig config) {
                    if (config == null) {
                        balanceName.setText(R.string.credits);
                    } else {
                        balanceName.setText(config.getMainPurchasableCurrency().getName() + " " + getString(R.string.questionMark));
                    }
                }
            });

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buyEmoticonsDialog.dismiss();
                    // Closing without buying is tracked with a count of 0.
                    IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftDismiss(getContext(), liveStream, emot, 0);
                }
            });

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatFragment chatFragment = (ChatFragment) fragment;
                    int count = numberPicker.getValue();

                    // The purchase is only sent when a billing manager exists. The dialog is
                    // dismissed and the send is tracked in either case.
                    if (IliApplication.getInstance().getBillingManager() != null) {
                        new BuyEmoticonsTask(count, emot, chatFragment).buyEmoticons();
                    }

                    if (buyEmoticonsDialog != null) {
                        buyEmoticonsDialog.dismiss();
                    }
                    IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftSend(getContext(), liveStream, emot, count);
                }
            });
            buyEmoticonsDialog.show();
        }
    }

    /**
     * Uses reflection to write the picker's private divider drawable field "mSelectionDivider". If
     * the field is missing or cannot be accessed, the exception is logged as a warning and the
     * picker keeps its divider.
     */
    private void setDividerColor(NumberPicker picker, ColorDrawable color) {
        if (picker == null) {
            return;
        }

        final int count = picker.getChildCount();
        for (int i = 0; i < count; i++) {
            try {
                Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                dividerField.setAccessible(true);
                dividerField.set(picker, color);
                picker.invalidate();
            } catch (Exception e) {
                Log.w("setDividerColor", e);
            }
        }
    }

    protected void hideDragVideo() {
        dragVideo.setVisibility(View.INVISIBLE);
    }

    /**
     * Pops the back stack up to and including the emoticons entry added by showGiftFragment.
     * Returns true only when the panel was open.
     */
    @Override public boolean closeEmoticons() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(EMOTICONS_FRAGMENT_TAG);

        if (fragment != null) {
            getChildFragmentManager().popBackStack(EMOTICONS_FRAGMENT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The locked (landscape) state hides the drag handle, and onUnLock shows it again. Each state
     * also passes its matching flag to fixControllers.
     */
    @Override public void onLock() {
        hideDragVideo();
        videoView.fixControllers(false);
    }

    @Override public void onUnLock() {
        dragVideo.setVisibility(View.VISIBLE);
        videoView.fixControllers(true);
    }

    @Override public void requestOrientationChange() {
        callingActivity.flipOrientation();
    }

    /**
     * Switches to a stream picked by the user, such as a linked video. If that stream has no Vimeo
     * id, updateLiveStream drops it.
     */
    @Override public void onClickStreamListener(LiveStream liveStream) {
        onVimeo = true;
        updateLiveStream(liveStream);
    }

    /**
     * The comparison reads this.liveStream before any setNode, so it compares the old stream with
     * the new one. In handleGetLiveStream, updateLiveStream must run before
     * doSetupPagesUnderSquare calls setNode, or the ids would always match.
     */
    private void updateLiveStream(LiveStream liveStream) {
        if (onVimeo && liveStream.getVimeoId() == null) {
            return;
        }
        managePlugins(liveStream, onVimeo);
        if (videoView != null) {
            videoView.onUpdate(liveStream);
        }
        // Presence and the view analytics are sent only when the stream ID changes (a missing one
        // included), not on every poll.
        if (!TextUtils.equals(this.liveStream.getId(), liveStream.getId())) {
            sendLiveStreamOpened(liveStream);
        }
    }

    private void sendLiveStreamOpened(LiveStream liveStream) {
        sendPresence(liveStream);
        AnalyticsTracker tracker = IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance();
        if (tracker != null) {
            tracker.trackLivestreamView(getContext(), liveStream);
        }
    }

    /**
     * Null or empty nav colors fall back to the default black background and white text. The
     * underline is set only when a color is given, and Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse.
     */
    private void fixTabColors(LiveStream stream) {
        String tabBackground = stream.getNavBgColor();
        String tabText = stream.getNavFontColor();
        String tabUnderline = stream.getNavLineColor();
        int tabBackgroundColor = (tabBackground != null && !tabBackground.isEmpty()) ? Color.parseColor(stream.getNavBgColor()) : this.slidingTabsBackgroundColor;
        int tabTextColor = (tabText != null && !tabText.isEmpty()) ? Color.parseColor(stream.getNavFontColor()) : this.slidingTabsTextColor;
        if (tabUnderline != null && !tabUnderline.isEmpty()) {
            int indicatorColor = Color.parseColor(stream.getNavLineColor());
            slidingTabLayout.setSelectedIndicatorColors(indicatorColor);
        }
        customizeSlidingTabLayout(tabBackgroundColor, tabTextColor);
    }

    /**
     * Protected so that a subclass can style the tab strip differently. The same colors are
     * applied on the first build and on every later rebuild.
     */
    protected void customizeSlidingTabLayout(int tabBackgroundColor, int tabTextColor) {
        slidingTabLayout.setParameters(tabBackgroundColor, tabTextColor, IliActivity.getTypeFace(), 10, 7);
    }

    protected void managePlugins(LiveStream liveStream, boolean onVimeo) {
        // Only plugins that implement LiveStreamListener receive the new model; the rest are
        // skipped.
        for (IFragmentPlugin plugin : getPluginList()) {
            if (plugin instanceof LiveStreamListener) {
                ((LiveStreamListener) plugin).onUpdate(liveStream);
            }
        }
    }

    /**
     * Leaves the picked-stream mode and sends the fragment's own stream to the plugins and the
     * video. The id is unchanged, so no presence or view event is sent again.
     */
    public void resetVideo() {
        onVimeo = false;
        updateLiveStream(liveStream);
    }

    /**
     * Runs on the polling thread. Nothing is requested when no stream is set, and errors are
     * ignored, so the next tick simply tries again.
     */
    void handleGetLiveStream() {
        if (liveStream != null) {
            IliApplication.getInstance().getIliRequester().getLiveStream(liveStream.getId(), new NetworkResponseHandler<Node>() {
                @Override
                public void onSuccess(Node node) {
                    LiveStream liveStream = (LiveStream) node.getModel();
                    updateLiveStream(liveStream);
                    // Rebuilding while the pager is dragging or settling would disturb the swipe,
                    // so the node is stored and applied from onPageSelected.
                    if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                        doSetupPagesUnderSquare(node, null);
                    } else {
                        setupPagesUnderSquareWhenIdle(node);
                    }
                }

                @Override
                public void onRequestAddedToQueue(int totalPendingRequests) {
                }

                @Override
                public void handleCommonErrorBehaviour() {
                }
            });
        }
    }

    public LiveStreamAdapter getLiveStreamAdapter() {
        return liveStreamAdapter;
    }

    /**
     * Turns the stream into one node per tab. A chat tab comes first when the stream has chat,
     * followed by one or more tabs per square in order, and the whole list is reversed for
     * right-to-left layouts. position, when given, is the page whose content should stay selected
     * after a rebuild.
     */
    protected void setupPagesUnderSquare(final Integer position) {
        ArrayList<Node> nodes = new ArrayList<>();
        HashMap<Tiles, ArrayList<Tile>> splitTiles = new HashMap<>();
        if (liveStream.hasChat()) {
            Chat chatModel = new Chat(liveStream.getId(), liveStream.getPrivateChat());
            chatModel.setShowChattersCount(liveStream.getShowChattersCount());
            Node chatNode = new Node("chat-" + liveStream.getId(), NodeType.Chat.name(), chatModel);
            nodes.add(chatNode);
        }
        Square[] squares = liveStream.getStreamSquares();
        // A square with no streamSquares array would make this loop throw, and
        // doSetupPagesUnderSquare logs that case.
        for (Square square : squares) {
            String nodeId = square.getId();

            // Only the part of the square id before the first underscore names the child node; for
            // example, "abc_2" looks up child "abc".
            if (nodeId.indexOf('_') != -1) {
                nodeId = nodeId.substring(0, nodeId.indexOf('_'));
            }
            String layout = square.getLinkto();
            Node child = node.getChild(nodeId, layout);

            // A "livestream-event" square is split up. Tiles marked newtab each get their own tab.
            // The remaining tiles keep one event-list tab, and that tab is dropped if no tiles
            // remain. A model split by an earlier build gives back the newtab tiles taken out then.
            if ("livestream-event".equals(square.getLinkto())) {
                Tiles tiles = (Tiles) child.getModel();
                ArrayList<Tile> tileList = tiles.getTilesList();
                // The lookup uses the Tiles model as a HashMap key, so the list is reused only
                // when that model matches a key from the last build. The new map replaces the old
                // one at the end, so models that are no longer present drop out.
                ArrayList<Tile> newTabTiles = newTabTilesOf.containsKey(tiles) ? newTabTilesOf.get(tiles) : new ArrayList<Tile>();
                splitTiles.put(tiles, newTabTiles);

                // lets loop through the tiles and if any have newtab=true, add them as separate tabs
                for (int i = 0; i< tileList.size(); i++) {
                    Tile t = tileList.get(i);
                    if (t.inNewtab()) {
                        newTabTiles.add(tileList.remove(i));
                        // Stepping i back re-checks the tile that shifted into the removed slot.
                        // For example, [A*, B, C*] (with * marking newtab) leaves [B] in the list
                        // and moves A and C to newTabTiles.
                        i--;
                    }
                }
                // if there are any tiles left, add the eventlist tab
                if (tileList.size() > 0) {
                    nodes.add(child);
                }

                // each newtab tile gets its own tab
                for (final Tile t : newTabTiles) {

                    Node newnode =  new Node("tile-"+t.getId(), NodeType.Tile.name(), t);
                    nodes.add(newnode);
                }

            } else {
                nodes.add(child);
            }
        }
        // Only models seen in this build are kept, so the map never grows beyond the current
        // squares.
        newTabTilesOf = splitTiles;

        if(IliApplication.getInstance().getPreferencesManager().isRightToLeft())
              Collections.reverse(nodes);

        // The first call creates the adapter and wires the pager and the tabs. Later calls keep
        // the adapter and swap its nodes, so the listener and the tab binding are never added
        // twice. A view made anew (the fragment kept) has a new pager, which is wired to the
        // adapter, and the pages, that the fragment already has.
        if (liveStreamAdapter == null || secondView.getAdapter() == null) {
            if (liveStreamAdapter == null) {
                liveStreamAdapter = new LiveStreamAdapter(getChildFragmentManager(), liveStream, nodes);
            }
            secondView.setAdapter(liveStreamAdapter);
            secondView.addOnPageChangeListener(new InternalPageChangeListener());
            slidingTabLayout.bringToFront();
            fixTabColors(liveStream);
            slidingTabLayout.setViewPager(secondView);
            openDefaultTab();
        } else {
            // Finds the node shown before the update, from the given position or else the current
            // page, so that the same content stays selected even if its tab moved.
            Fragment fragment = null;
            if (position != null) {
                fragment = liveStreamAdapter.getFragmentInstanceAt(position);

            }
            if (fragment == null) {
                fragment = liveStreamAdapter.getCurrentFragment();
            }
            Node currentNode = liveStreamAdapter.getNodeFromFragment(fragment);

            slidingTabLayout.prepareTabStripUpdate();
            liveStreamAdapter.updateNodes(nodes);
            liveStreamAdapter.notifyDataSetChanged();

            int index = -1;
            if (node != null) {
                index = nodes.indexOf(currentNode);
            }
            // When that node is gone, the pager's current item is kept instead, clamped to the new
            // last tab; for example, item 4 with 3 nodes left becomes index 2.
            if (index < 0) {
                index = secondView.getCurrentItem();
                if (index >= nodes.size()) {
                    index = nodes.size() - 1;
                }
            }

            // The page left selected is told it has focus and is recorded, so that the next
            // onPageSelected can tell it that it lost focus.
            Fragment currentFragment = liveStreamAdapter.getFragmentInstanceAt(index);

            if (currentFragment instanceof TileFragment) {
                TileFragment tileFragment = (TileFragment) currentFragment;
                tileFragment.onTileFocused(true);
                lastFragment = new WeakReference<TileFragment>(tileFragment);
            }
            fixTabColors(liveStream);
            slidingTabLayout.updateTabStrip(index);
        }
    }

    /**
     * Selects the stream's default tab once the adapter exists. An index past the last tab leaves
     * the selection as it is.
     */
    private void openDefaultTab() {
        if (liveStream == null || liveStreamAdapter == null) {
            return;
        }
        boolean rightToLeft = IliApplication.getInstance().getPreferencesManager().isRightToLeft();

        int defaultTabIndex = liveStream.getDefaultTabIndex();
        int adapterCount = liveStreamAdapter.getCount();

        if (defaultTabIndex >= adapterCount) {
            return;
        }

        if (rightToLeft) {
            // Mirrors the index to match the reversed node list; for example, 4 tabs with a
            // default of 1 gives 4 - (1 + 1) = 2.
            defaultTabIndex = adapterCount - (liveStream.getDefaultTabIndex() + 1);
        }

        secondView.setCurrentItem(defaultTabIndex);
    }

    /**
     * Defers a poll result until the next page selection, replacing any result already waiting.
     */
    private void setupPagesUnderSquareWhenIdle(Node node) {
        mUpdateWhenIdle = true;
        mUpdateNode = node;
    }

    /**
     * Replaces the node and stream with the polled ones, then rebuilds the pages. The finally
     * block clears the pending update even when the build throws, so a failed result is not
     * retried on the next page selection.
     */
    private void doSetupPagesUnderSquare(Node node, Integer position) {
        try {
            setNode(node);
            lastUpdate = liveStream.getServerTime();
            setupPagesUnderSquare(position);
        } catch (Exception e) {
            Log.e("Exception", e.toString(), e);
        } finally {
            mUpdateWhenIdle = false;
            mUpdateNode = null;
        }
    }

    /**
     * Held weakly so that a page removed by the adapter can still be collected. It is cleared once
     * that page has been told it lost focus.
     */
    private WeakReference<TileFragment> lastFragment;

    private void updateLastFragment(boolean hide) {
        if (lastFragment != null) {
            TileFragment last = lastFragment.get();
            if (last != null) {
                last.onTileFocused(hide);
                lastFragment = null;
            }
        }
    }

    @Override
    public void onItemTriggered(Node tileNode, String action) {
    }

    @Override
    public void onItemDeactivated(Node tileNode, String action) {
    }

    @Override
    public void onItemSelected(Node tileNode, String action) {
        if (liveStreamAdapter != null) {
            liveStreamAdapter.openTile(tileNode, action);
        }
    }

    @Override
    public void onItemSelected(Node tileNode, Square square) {

        // The host activity first applies its shared handling to the tile. A null intent means no
        // special case applied, so the generic page activity opens the tile node. An intent marked
        // "emptyLink" means the tile links nowhere, so nothing opens.
        IliActivity liveStreamActivity = (IliActivity) getActivity();
        Intent intent = liveStreamActivity.onItemSelectedCommonBehaviour(tileNode, square);

        String layoutId = square.getLinkto();
        String title = square.getTitle();

        String linkId = square.getLinkId();

        if (intent == null) {
            intent = new Intent();
            intent.setClass(getActivity(), IliApplication.getInstance().getDispatcher().getPageActivityClass());
            intent.putExtra("node", tileNode);
        } else if ("emptyLink".equals(intent.getExtras().getString("tile"))) {
            Log.d("empty", "pressed on tile with empty link");
            return;
        }

        // The notification mark is added for the square's layout and link id before launch,
        // whichever path built the intent.
        IliActivity.addNotificationMark(intent, layoutId, linkId);

        startActivity(intent);
    }

    /**
     * Replaces any running countdown. A value of zero or less leaves no countdown at all. The
     * countdown ticks once a second, and when it ends it hides the counter and marks the player's
     * counter as invalid.
     */
    public void setCounterToNextLive(long milliseconds) {
        if (countDownTimerForNextLive != null) {
            countDownTimerForNextLive.cancel();
            countDownTimerForNextLive = null;
        }
        if (milliseconds <= 0) return;

        countDownTimerForNextLive = new CountDownTimer(milliseconds, 1000) {

            public void onTick(long millisUntilFinished) {
                updateGui(millisUntilFinished / 1000);
            }

            public void onFinish() {
                showCountDownTimer(false);
                videoView.setCounterValid(false);
            }
        }.start();
    }

    /**
     * Breaks the remaining seconds into days, hours, minutes and seconds. For example, 93784 s
     * gives 1 day, leaving 7384, then 2 hours, leaving 184, then 3 minutes and 4 seconds.
     */
    private void updateGui(long seconds) {
        //calcular tot a dies hores minuts seegons
        int days = (int) seconds / (24 * 3600);
        long reduct = seconds - days * (24 * 3600);
        int hours = (int) reduct / 3600;
        reduct = reduct - hours * 3600;
        int min = (int) reduct / 60;
        reduct = reduct - min * 60;
        int sec = (int) reduct;
        daysView.setText("" + days);
        hoursView.setText("" + hours);
        minutesView.setText("" + min);
        secondsView.setText("" + sec);
    }

    private void initializeCounterViews() {
        counterView = (LinearLayout) rootView.findViewById(R.id.counter_livestream);
        daysView = (TextView) rootView.findViewById(R.id.days);
        hoursView = (TextView) rootView.findViewById(R.id.hours);
        minutesView = (TextView) rootView.findViewById(R.id.minutes);
        secondsView = (TextView) rootView.findViewById(R.id.seconds);
    }

    /**
     * Counts down from now to the stream's scheduled start, read as epoch milliseconds; a
     * non-numeric string makes Long.parseLong throw. A null argument means this fragment's own
     * stream. It does nothing without a view, returns true while the start is in the future, and
     * hides the counter once it has passed. It never shows the counter itself.
     */
    public boolean countDownToScheduledStartTime(LiveStream stream) {
        String scheduledStartTime = stream == null ? liveStream.getScheduledStartTime() : stream.getScheduledStartTime();
        if (scheduledStartTime != null && !scheduledStartTime.isEmpty() && getView() != null) {
            long currentTimestamp = System.currentTimeMillis();
            long remaining = Long.parseLong(scheduledStartTime) - currentTimestamp;
            setCounterToNextLive(remaining);
            if (remaining > 0) {
                return true;
            } else {
                showCountDownTimer(false);
            }
        }
        return false;
    }

    public void showCountDownTimer(boolean show) {
        if (counterView != null) {
            counterView.setVisibility((show) ? View.VISIBLE : View.GONE);
            // Brought to the front so that the counter is drawn over the video that shares its
            // placeholder.
            counterView.bringToFront();
        }
    }

    public void moveVideoAlongTheYAxis(int y) {
        // Keeps the current width and sets the new height. While the video is visible, the counter
        // is given the same LayoutParams object, so it covers exactly the video's box.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = videoView.getWidth();
        layoutParams.height = y;
        videoView.setLayoutParams(layoutParams);
        videoView.invalidate();
        if (videoView.getVisibility() == View.VISIBLE) {
            counterView.setLayoutParams(layoutParams);
            counterView.invalidate();
        }
    }

    /**
     * Landscape centers the player and locks it. A portrait-full-screen player fills the height,
     * with its width left to its content; otherwise it fills the width. Portrait restores the 16:9
     * size and unlocks. The params are applied at the end in both cases.
     */
    public void setFullScreen(final boolean landscapeMode) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();

        if (landscapeMode) {
            if (videoView.isPortraitFullScreen()) {
                layoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            layoutParams.gravity = Gravity.CENTER;
            onLock();
        } else {
            setDefaultVideoPortraitDimensions();
            onUnLock();
        }

        videoView.setLayoutParams(layoutParams);
        videoView.invalidate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setFullScreen(callingActivity.isScreenLandscape());
    }

    /**
     * Height is 9/16 of the screen width; for example, 1080 px wide gives 607. This only changes
     * the params object the player already holds, and setFullScreen is what calls setLayoutParams
     * afterwards.
     */
    public void setDefaultVideoPortraitDimensions() {
        int screenWidth = callingActivity.getScreenDimensions().x;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = (int) (0.5625 * screenWidth);
    }

    public void pauseVideo() {
        if (videoView != null) {
            videoView.pauseVideo();
        }
    }

    public void startVideo() {
        startVideo(videoView);
    }

    /**
     * Starts playback only when the given view is this fragment's current player, so a stale or
     * null view does nothing.
     */
    public void startVideo(IliVideoView videoView) {
        if (this.videoView == videoView && videoView != null) {
            videoView.startVideo();
        }
    }

    @Override
    public void showGiftFragment() {
        Bundle args = new Bundle();
        args.putSerializable("node", node);
        EmoticonsFragment emotFrag = IliApplication.getInstance().getDispatcher().getEmoticonsFragmentInstance();
        emotFrag.setArguments(args);
        getChildFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.slide_in_up, R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_down)
                .add(R.id.fragment_container, emotFrag, EMOTICONS_FRAGMENT_TAG)
                .addToBackStack(EMOTICONS_FRAGMENT_TAG)
                .commit();
        IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftOpen(getContext(), liveStream);
    }

    /**
     * One gift purchase. A progress dialog is shown while the request runs. On success the dialog
     * closes and the gifts are posted in the chat; on a common error the dialog just closes.
     */
    private class BuyEmoticonsTask {
        private int count;
        private Emoticon emot;
        private ChatFragment chatFragment;
        private ProgressDialog progress;

        public BuyEmoticonsTask(int count, Emoticon emot, ChatFragment chatFragment) {
            this.count = count;
            this.emot = emot;
            this.chatFragment = chatFragment;
        }

        private void preExecute() {
            progress = new ProgressDialog(getContext(), R.style.AppSpecializedDialogs);
            progress.setTitle(R.string.loadingMessage);
            progress.show();
        }

        /**
         * Nothing is sent, and no progress dialog appears, when no stream is set. The price is
         * sent as a decimal string.
         */
        void buyEmoticons() {
            if (liveStream != null) {
                preExecute();
                IliApplication.getInstance().getIliRequester().buyEmoticons(liveStream.getId(), count, emot.getUrl(), emot.getName(), Integer.toString(emot.getPrice()), new CreditsNetworkResponseHandler<CoinsStats>(getContext()) {
                    @Override
                    public void onSuccess(CoinsStats data) {
                        handleResult(data);
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        super.handleCommonErrorBehaviour();
                        cancelProgressDialog();
                    }

                    @Override
                    public void denyErrorDialog(AuthErrorCode authErrorCode) {
                        super.denyErrorDialog(authErrorCode);
                        // A declined credits or auth error dialog is tracked as a gift dismissal
                        // with the chosen count.
                        IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamGiftDismiss(getContext(), liveStream, emot, count);
                    }
                });
            }
        }

        private void handleResult(CoinsStats result) {
            cancelProgressDialog();
            chatFragment.sendEmoticon(emot, count);
        }

        private void cancelProgressDialog() {
            progress.cancel();
        }

    }

    /**
     * Hands out ids from 1 up to 0x00FFFFFF and returns the value before the increment. The
     * compare-and-set loop retries if another thread moved the counter in between, so two callers
     * never get the same id in one pass of the range.
     */
    public static int generateViewId() {

        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public LiveStream getLiveStream() {
        return liveStream;
    }

    @Override
    public void onUpdate(int type, String value) {
    }

    /**
     * Feeds the pager's state back to the fragment: the scroll state for deferring polls, visits
     * for the notification tracker, and focus and analytics when a page is selected.
     */
    class InternalPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private Integer lastPosition;

        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            // Marks a page as visited only when the scrolled position changes, not on every scroll
            // frame.
            if (lastPosition == null || position != lastPosition) {
                lastPosition = position;
                Node node = liveStreamAdapter.getNodeAt(position);
                IliApplication.getInstance().getNotificationTracker().markVisited(node);
            }
        }

        public void onPageSelected(int position) {
            // A poll result deferred during the swipe is applied now, keeping the page just
            // selected.
            if (mUpdateWhenIdle) {
                doSetupPagesUnderSquare(mUpdateNode, position);
            }

            Fragment currentFragment = liveStreamAdapter.getFragmentInstanceAt(position);
            // The previous tile page is told it lost focus before the new one is told it gained
            // focus.
            updateLastFragment(false);

            if (currentFragment instanceof TileFragment) {
                TileFragment tileFragment = (TileFragment) currentFragment;
                tileFragment.onTileFocused(true);
                lastFragment = new WeakReference<TileFragment>(tileFragment);
            }
            Node targetNode = liveStreamAdapter.getNodeAt(position);
            String title = liveStreamAdapter.getPageTitle(position).toString();
            IliApplication.getInstance().getDispatcher().getAnalyticsTrackerInstance().trackLivestreamChildPageView(getContext(), liveStream, position, targetNode, title);
        }

    }

    /**
     * Sends the like only while the selected page is the chat; on any other page it does nothing.
     */
    public void sendLikeThroughChat(boolean like) {
        if (liveStreamAdapter == null) {
            return;
        }
        Fragment fragment = liveStreamAdapter.getCurrentFragment();
        if (fragment != null && fragment instanceof ChatFragment) {
            ChatFragment chatFragment = (ChatFragment) fragment;
            chatFragment.sendVideoLike(like);
        }
    }

    /**
     * Needs both the app's showFloatingChat resource flag and a stream that has chat.
     */
    public boolean shouldShowFloatingChat() {
        boolean config = getResources().getBoolean(R.bool.showFloatingChat);
        return (config) && (liveStream != null) && liveStream.hasChat();
    }

    /**
     * Opens in-app streaming for this stream. The chat node is passed along only when the adapter
     * exists and the floating chat is allowed.
     */
    public void onStartRecordPressed() {
        Intent startApp = new Intent(getContext(), IliApplication.getInstance().getDispatcher().getInAppStreamingActivity());
        startApp.putExtra("streamId", liveStream.getId());
        if (liveStreamAdapter != null && shouldShowFloatingChat()) {
           startApp.putExtra("chatNode", liveStreamAdapter.getChatNodeInAdapter());
        }
        startActivity(startApp);
    }
}
