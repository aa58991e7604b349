/*
 * Adds a vote button and a vote counter to a video player's media-controller area, sends votes,
 * and keeps the counter current by polling the server. onCreateView inflates the views, wires the
 * click listener, starts polling at once and, after layout, widens the button's touch area. A
 * click checks login and sends a free vote; if the response handler calls acceptNoFreeVote, the
 * same vote is re-sent consuming credits. After a successful vote, handlePostExecute shows a
 * balance dialog, bumps the shown count locally and pushes the next poll back. The handler and
 * fetchNumberOfVotes fields are shared state: stopVotesChecks clears them and
 * getNumberOfVotesEveryXamountOfSeconds recreates them.
 */
package com.zalsatix.plugins.livestream;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.balance.BalanceConfig;
import com.zalsatix.eventbrowser.balance.BalanceConfigUser;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.coins.CoinsStats;
import com.zalsatix.model.dynamicauthentication.CreditsResponse;
import com.zalsatix.network.CreditsNetworkResponseHandler;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class VotePlugin extends LiveStreamBasePlugin implements LiveStreamListener {

    private static final String TAG = VotePlugin.class.getName();

    private ViewGroup parentView;

    private TextView numberOfVotes;

    private LinearLayout votesLayout;

    private LiveStream liveStream;

    protected ImageView voteButton;

    private WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference;

    /**
     * Null whenever polling is stopped; handlePostExecute uses that to decide whether to
     * reschedule.
     */
    private Handler handler;

    private Runnable fetchNumberOfVotes;

    /**
     * Id of the most recently queued count request, kept so stopVotesChecks can cancel it.
     */
    private int getNumberOfVotesRequestId;

    /**
     * Milliseconds between polls, so the count refreshes every 20 seconds.
     */
    private static final int INTERVAL = 20000;

    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View view, Bundle savedInstanceState) {
        // A position of -1 means no insertion index, which selects the attach-by-inflate branch
        // below.
        onCreateView(iliFragment, inflater, view, -1, savedInstanceState);
    }

    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View view, int position, Bundle savedInstanceState) {
        IliVideoView videoPlayer = view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
        parentView = (ViewGroup) videoPlayer.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);

        // A real index inserts the layout at that child slot with wrap width and full height;
        // otherwise inflate attaches it to the end of parentView and the layout is looked up by
        // its id.
        if (position > -1) {
            votesLayout = (LinearLayout) inflater.inflate(R.layout.vote_plugin, null);
            parentView.addView(votesLayout, position, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
        } else {
            inflater.inflate(R.layout.vote_plugin, parentView, true);
            votesLayout = (LinearLayout) parentView.findViewById(R.id.votesLayout);
        }

        numberOfVotes = votesLayout.findViewById(R.id.numberOfVotes);

        voteButton = votesLayout.findViewById(R.id.voteButton);

        LiveStreamFragment liveStreamFragment = (LiveStreamFragment) iliFragment;
        this.liveStream = liveStreamFragment.getLiveStream();

        liveStreamFragmentWeakReference = new WeakReference<>(liveStreamFragment);

        setupVoteListener(liveStreamFragment);
        // A delay of 0 runs the first fetch on the next pass of the handler's message queue.
        getNumberOfVotesEveryXamountOfSeconds(this.liveStream.getId(), 0);

        parentView.post(new Runnable() {
            @Override
            public void run() {
                // Post in the parent's message queue to make sure the parent
                // lays out its children before we call getHitRect()

                ImageView delegate = voteButton;
                Rect delegateArea = new Rect();

                // Grows the hit rectangle by twice the button width on every side; a 40 px wide
                // button gets 80 px of extra reach in each direction.
                int offset = voteButton.getWidth() * 2;

                voteButton.getHitRect(delegateArea);
                delegateArea.top -= offset;
                delegateArea.bottom += offset;
                delegateArea.left -= offset;
                delegateArea.right += offset;

                // A view holds a single TouchDelegate, so this replaces any delegate already set
                // on parentView.
                parentView.setTouchDelegate(new TouchDelegate(delegateArea, delegate));
            }
        });

        IliApplication.getInstance().loadBalanceConfiguration(null);
    }

    private void setupVoteListener(final LiveStreamFragment iliFragment) {
        voteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Blocks repeat taps while a vote is pending; it is re-enabled on the login
                // failure below, in handleCommonErrorBehaviour, or in handlePostExecute.
                voteButton.setEnabled(false);

                Animation buttonClick = AnimationUtils.loadAnimation(iliFragment.getContext(), R.anim.button_clicked);
                voteButton.startAnimation(buttonClick);

                // Check if user is logged in
                boolean isUserLoggedIn = IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(iliFragment.getContext(), false);

                if (!isUserLoggedIn) {
                    voteButton.setEnabled(true);
                    return;
                }

                // The first attempt is always a free vote (consumeCredits false).
                voteForVideo(iliFragment, liveStream.getId(), false);
            }
        });
    }

    @Override
    public void onResume(IliFragment iliFragment) {
        // Stopping first keeps a resume from stacking a second polling loop on top of the old one.
        stopVotesChecks();
        getNumberOfVotesEveryXamountOfSeconds(this.liveStream.getId(), 0);
    }

    @Override
    public void onPause(IliFragment iliFragment) {
        stopVotesChecks();
    }

    @Override
    public void onRemovePlugin(IliFragment iliFragment) {
        stopVotesChecks();
        parentView.removeView(votesLayout);
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        // A new loop is started only when the stream id changes (a missing one included). Other
        // updates keep the current schedule.
        if (!TextUtils.equals(this.liveStream.getId(), liveStream.getId())) {
            this.liveStream = liveStream;
            stopVotesChecks();
            getNumberOfVotesEveryXamountOfSeconds(this.liveStream.getId(), 0);
        }
    }

    /**
     * Sends one vote for assetId; success goes to handlePostExecute with the response's coin
     * stats, errors re-enable the button.
     */
    public void voteForVideo(final IliFragment iliFragment, final String assetId, final boolean consumeCredits) {

        final WeakReference<IliFragment> iliFragmentWeakReference = new WeakReference<>(iliFragment);

        IliApplication.getInstance().getIliRequester().voteOnVideo(
                assetId,
                consumeCredits,
                new CreditsNetworkResponseHandler<CreditsResponse<Map>>(iliFragmentWeakReference.get().getContext()) {
                    @Override
                    public void onSuccess(CreditsResponse<Map> response) {
                        handlePostExecute(iliFragment, assetId, consumeCredits, response.getStat());
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                        super.handleCommonErrorBehaviour();
                        voteButton.setEnabled(true);
                    }

                    @Override
                    public void acceptNoFreeVote() {
                        super.acceptNoFreeVote();
                        // Retries the same asset with consumeCredits true, so the second request
                        // pays with credits.
                        voteForVideo(iliFragment, assetId, true);
                    }
                }
        );
    }

    /**
     * Finishes a successful vote: re-enables the button, shows the remaining balance once the
     * balance config is ready, and increments the shown count without waiting for the server.
     */
    protected void handlePostExecute(final IliFragment iliFragment, final String assetId, final boolean usingCredits, final CoinsStats coinsStats) {

        final WeakReference<IliFragment> iliFragmentWeakReference = new WeakReference<>(iliFragment);

        voteButton.setEnabled(true);

        // Nothing to do if the fragment no longer exists
        if (iliFragmentWeakReference.get() == null) {
            return;
        }

        // The dialog is built in the callback: a credit vote formats paidVote with the vote item's
        // value and currency name, a free vote uses freeVote, and XRemainingCoins then combines
        // that text with the main-currency amount and name.
        IliApplication.getInstance().loadBalanceConfiguration(
                new BalanceConfigUser() {
                    @Override
                    public void onConfigReady(BalanceConfig balanceConfig) {
                        Context context = iliFragmentWeakReference.get().getContext();
                        if (context != null && balanceConfig != null) {
                            String mainCurrencyName = balanceConfig.getMainPurchasableCurrency().getName();
                            // Remaining amount of the main purchasable currency, derived from the
                            // coin stats of this vote's response.
                            int value = balanceConfig.getMainCurrencyAmount(coinsStats);
                            String what;
                            Resources resources = context.getResources();

                            if (usingCredits) {
                                BalanceConfig.GoodsItem item = balanceConfig.getGoods().getVoteItem();
                                String currencyName = balanceConfig.getCurrency(item.getCurrency()).getName();
                                what = String.format(resources.getString(R.string.paidVote), item.getValue(), currencyName);
                            } else {
                                what = resources.getString(R.string.freeVote);
                            }

                            String message = String.format(resources.getString(R.string.XRemainingCoins), what, value, mainCurrencyName);

                            new AlertDialog.Builder(context, R.style.AppSpecializedDialogs)
                                    .setMessage(message)
                                    .setNeutralButton(R.string.ok, null)
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                }
        );

        Context context = iliFragmentWeakReference.get().getContext();

        try {
            // A shown count of "12" becomes "13" with a click animation; text that is not a
            // number, such as an empty counter before the first poll, throws here and is left for
            // the next poll to overwrite.
            int numberOfVotesInt = Integer.parseInt(numberOfVotes.getText().toString());
            Animation buttonClick = AnimationUtils.loadAnimation(context, R.anim.button_clicked);
            numberOfVotes.startAnimation(buttonClick);
            numberOfVotes.setText("" + (numberOfVotesInt + 1));
        } catch (NumberFormatException exception) {
            // Do nothing wait for get number of votes method to fix it.
        }

        // The next poll is pushed back a full INTERVAL, so a stale server count does not overwrite
        // the local increment right away. A pause or a removal stopped the polling (handler is
        // null then), and it stays stopped until the next resume.
        if (handler != null) {
            handler.removeCallbacks(fetchNumberOfVotes);
            getNumberOfVotesEveryXamountOfSeconds(assetId, INTERVAL);
        }
    }

    /**
     * Only the first argument is read, and callers pass exactly one id. A successful response
     * writes the server's text straight into the counter; failures are ignored, so the old text
     * stays until the next poll.
     */
    private void getNumberOfVotes(String... params) {

        String videoId = params[0];

        IliApplication.getInstance().getIliRequester().getVideoVoteCount(
                videoId,
                new NetworkResponseHandler<String>() {
                    @Override
                    public void onSuccess(String votesCount) {
                        numberOfVotes.setText(votesCount);
                    }

                    @Override
                    public void onRequestAddedToQueue(int requestId) {
                        getNumberOfVotesRequestId = requestId;
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {

                    }
                }
        );
    }

    /**
     * Creates a fresh Handler and Runnable each call and overwrites both fields, so callers clear
     * the previous loop first. The Runnable reposts itself every INTERVAL; a null id skips the
     * fetch but keeps the loop alive.
     */
    private void getNumberOfVotesEveryXamountOfSeconds(final String id, final int delayMilliSeconds) {

        handler = new Handler();

        fetchNumberOfVotes = new Runnable() {
            public void run() {
                if (id != null) {
                    getNumberOfVotes(id);
                }
                handler.postDelayed(this, INTERVAL);
            }
        };

        handler.postDelayed(fetchNumberOfVotes, delayMilliSeconds);
    }

    /**
     * Removing the pending Runnable ends the self-reposting loop, and nulling the handler marks
     * polling as stopped; the last queued count request is cancelled as well.
     */
    public void stopVotesChecks() {
        if (handler != null) {
            handler.removeCallbacks(fetchNumberOfVotes);
            handler = null;
        }
        IliApplication.getInstance().getIliRequester().cancelRequest(getNumberOfVotesRequestId);
    }

}
