/*
 * Runs two polling loops for the current live stream, on handlers bound to the calling thread's
 * looper. One sends a tracker hit every 10 seconds. The other, when the stream allows it, fetches
 * the viewer count every 30 seconds and shows it in a view inflated into the media controllers.
 * onResume starts both loops, onPause and onRemovePlugin stop them through stopViewersPlugin, and
 * onUpdate restarts them when the stream id changes. Both loops skip their request while the
 * stream has no id but keep rescheduling.
 */
package com.zalsatix.plugins.livestream;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonNull;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.plugins.BaseFragmentPlugin;
import com.zalsatix.utils.IliMath;
import com.zalsatix.view.IliVideoView;

public class LifeStreamViewersPlugin extends BaseFragmentPlugin implements LiveStreamListener {
    private static final String TAG = LifeStreamViewersPlugin.class.getName();

    private LinearLayout numberOfViewers;
    private LiveStream liveStream;
    /**
     * Each loop replaces its handler and runnable on every start, so these fields hold only the
     * latest pair.
     */
    private Handler liveViewersHandler, sendTrackerHitsHandler;

    private Runnable fetchNumberOfViewers, sendTrackerHitsRunnable;
    private ViewGroup parentView;

    /**
     * Ids reported by onRequestAddedToQueue for the last request of each kind. stopViewersPlugin
     * cancels these.
     */
    private int getLivestreamLiveViewsRequestId, sendLivestreamViewHitLiveRequestId;

    public LifeStreamViewersPlugin(){

    }

    @Override
    public void onPause(IliFragment iliFragment) {
        stopViewersPlugin();
    }

    @Override
    public void onResume(IliFragment iliFragment) {
        // Tracker hits start whether or not the viewer count is shown.
        sendTrackerHitsRepetitively();
        handleNumberOfViewers();
    }

    private void handleNumberOfViewers(){
        // With no stream yet, neither the visibility nor the count loop is touched.
        if (liveStream != null) {
            if (liveStream.getShowCurrentViewers()) {
                numberOfViewers.setVisibility(View.VISIBLE);
                getNumberOfViewersRepetitively();
            } else {
                numberOfViewers.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreateView(IliFragment iliFragment,LayoutInflater inflater, View rootView, Bundle savedState) {
        // Passing -1 selects the branch that inflates directly into the parent instead of
        // inserting at an index.
        onCreateView(iliFragment,inflater,rootView,-1,savedState);
    }

    @Override
    public void onCreateView(IliFragment iliFragment,LayoutInflater inflater, View view, int indexToAddAt,Bundle savedState) {
        // The stream is taken from the fragment here. onAddPlugin also sets it from the node's
        // model, and whichever runs last wins.
        liveStream = ((LiveStreamFragment)iliFragment).getLiveStream();

        IliVideoView videoPlayer = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);

        parentView = (ViewGroup) videoPlayer.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);

        // With an index, the layout is inflated detached and inserted at that position, with
        // wrap-content width and match-parent height. Index 0 puts it first.
        if(indexToAddAt > -1) {
            numberOfViewers = (LinearLayout) inflater.inflate(R.layout.viewer_plugin_livestream, null);
            parentView.addView(numberOfViewers, indexToAddAt, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }
        else {
            inflater.inflate(R.layout.viewer_plugin_livestream, parentView);
            // Inflating with a parent returns the parent, so the viewer layout is looked up by id
            // afterwards.
            numberOfViewers = (LinearLayout) parentView.findViewById(R.id.views);
        }
    }

    @Override
    public void onAddPlugin(IliFragment iliFragment,Node node) throws Exception {
        if(!(node.getModel() instanceof LiveStream))
            throw new Exception("This plugin only supports liveStreams and needs a liveStream Model");

        liveStream = (LiveStream) node.getModel();
    }
    @Override
    public void onRemovePlugin(IliFragment iliFragment) {
        stopViewersPlugin();
        // Loops and queued requests are stopped before the view leaves the parent.
        parentView.removeView(numberOfViewers);
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        // Only a different stream id (a missing one included) restarts both loops. Updates with
        // the same id keep the old model object.
        if(!TextUtils.equals(this.liveStream.getId(), liveStream.getId())) {
            this.liveStream = liveStream;
            // Stops the loops started for the old stream. The start methods overwrite the handler
            // fields, so the old pair could no longer be removed after a restart.
            stopViewersPlugin();
            sendTrackerHitsRepetitively();
            handleNumberOfViewers();
        }
    }

    private void getNumberOfViewersRepetitively(){
        liveViewersHandler = new Handler();
        fetchNumberOfViewers = new Runnable() {
            @Override
            public void run() {
                getNumberOfCurrentViewers();
                // Rescheduling follows the request call without waiting for its response, so
                // fetches start every 30000 ms however long each one takes.
                liveViewersHandler.postDelayed(this, 30000);
            }
        };

        // post runs the first fetch on the looper's next pass, without the 30 second wait.
        liveViewersHandler.post(fetchNumberOfViewers);
    }

    private void getNumberOfCurrentViewers() {
        if(liveStream.getId() != null) {
            IliApplication.getInstance().getIliRequester().getLivestreamLiveViews(liveStream.getId(), new NetworkResponseHandler<Long>() {
                @Override
                public void onSuccess(Long result) {
                    handleGetNumberOfCurrentViewersResponse(result);
                }

                @Override
                public void onRequestAddedToQueue(int serviceId) {
                    getLivestreamLiveViewsRequestId = serviceId;
                }
                @Override
                public void handleCommonErrorBehaviour() {
                }
            });
        }
    }

    private void handleGetNumberOfCurrentViewersResponse(Long result){
        // The TextView is looked up on each response. If the layout has been removed it is not
        // found, and the result is dropped.
        TextView viewers = (TextView) parentView.findViewById(R.id.numberOfCurrentViewers);
        String number = IliMath.digitsToAbbreviation(result);

        if(viewers != null) {
            viewers.setText(number);
        }
    }

    private void sendTrackerHitsRepetitively(){
        sendTrackerHitsHandler = new Handler();
        sendTrackerHitsRunnable = new Runnable() {
            @Override
            public void run() {
                sendTrackerHit();
                // Same self-posting pattern as the viewer loop, at 10000 ms.
                sendTrackerHitsHandler.postDelayed(this, 10000);
            }
        };
        sendTrackerHitsHandler.post(sendTrackerHitsRunnable);
    }

    private void sendTrackerHit(){
        if(liveStream.getId() != null) {
            IliApplication.getInstance().getIliRequester().sendLivestreamViewHitLive(liveStream.getId(), new NetworkResponseHandler<JsonNull>() {
                @Override
                public void onSuccess(JsonNull result) {

                }

                @Override
                public void onRequestAddedToQueue(int serviceId) {
                    sendLivestreamViewHitLiveRequestId = serviceId;
                }
                @Override
                public void handleCommonErrorBehaviour() {
                }
            });
        }
    }

    private void stopViewersPlugin() {
        IliApplication.getInstance().getIliRequester().cancelRequest(getLivestreamLiveViewsRequestId);
        IliApplication.getInstance().getIliRequester().cancelRequest(sendLivestreamViewHitLiveRequestId);

        if(liveViewersHandler != null) {
            liveViewersHandler.removeCallbacks(fetchNumberOfViewers);
        }
        if(sendTrackerHitsHandler != null) {
            sendTrackerHitsHandler.removeCallbacks(sendTrackerHitsRunnable);
        }
    }
}
