/*
 * Shows a like button and like count for a live stream inside the video player's media
 * controllers, and keeps the count in step with the server. A polling loop fetches the count right
 * away and every 30 seconds after that. onPause and onRemovePlugin stop the loop, onResume starts
 * it anew, and onUpdate restarts it for a new stream id. After the login check passes, a tap sends
 * a like or an unlike depending on the stream's current liked state, and pressed blocks further
 * taps until a success or server failure reply. On success likeController adjusts the local count,
 * flips the liked state, has the fragment send the change through chat and delays the next poll.
 */
package com.zalsatix.plugins.livestream;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonNull;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;
import com.zalsatix.network.NetworkResponseHandler;
import com.zalsatix.view.IliVideoView;

import java.lang.ref.WeakReference;

public class LikePlugin extends LiveStreamBasePlugin implements LiveStreamListener {
    private static final String TAG = LikePlugin.class.getName();

    /**
     * Local copy of the count. It starts at 0 and each poll overwrites it, so a like made before
     * the first poll answer shows 1.
     */
    private Long likes = 0l;
    private LiveStream liveStream;
    private LinearLayout likesLayout;
    private TextView numberOfLikes;
    private ImageView likeLiked;
    private ViewGroup parentView;
    /**
     * Null whenever polling is stopped. setNumberOfLikes reads this to decide whether to restart
     * polling.
     */
    private Handler handler;
    private Runnable fetchLikes;
    private int getLivestreamLikesRequestId;
    /**
     * True while a like or unlike request is out. It is cleared on success and on server failure.
     */
    private boolean pressed;
    /**
     * Weak, so the plugin does not keep the fragment alive. like and likeController check it
     * before use.
     */
    private WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference;

    public LikePlugin() {

    }

    @Override
    public void onPause(IliFragment iliFragment) {
        stopLikesCheck();
    }

    @Override
    public void onResume(IliFragment iliFragment) {
        getNumberOfLikesRepetitively(null);
    }

    @Override
    public void onCreateView(IliFragment iliFragment,LayoutInflater inflater, View rootView, Bundle savedState) {
        onCreateView(iliFragment,inflater,rootView,-1, savedState);
    }

    @Override
    public void onCreateView(IliFragment iliFragment, LayoutInflater inflater, View view, int indexToAddAt, Bundle savedState) {

        IliVideoView videoPlayer = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);

        parentView = (ViewGroup) videoPlayer.getMediaControllers().findViewById(R.id.mediaControllerViewStubLayout);

        if (indexToAddAt > -1) {
            likesLayout = (LinearLayout) inflater.inflate(R.layout.like_plugin, null);
            parentView.addView(likesLayout, indexToAddAt, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        } else {
            // Inflating into the parent returns the parent, so the like layout is looked up by id.
            inflater.inflate(R.layout.like_plugin, parentView, true);
            likesLayout = (LinearLayout) parentView.findViewById(R.id.likesLayout);
        }

        numberOfLikes = (TextView) likesLayout.findViewById(R.id.numberOfLikes);
        likeLiked = (ImageView) likesLayout.findViewById(R.id.likeLiked);

        // The fragment must be a LiveStreamFragment, or the cast throws.
        final LiveStreamFragment liveStreamFragment = (LiveStreamFragment) iliFragment;
        liveStreamFragmentWeakReference = new WeakReference<>(liveStreamFragment);


        this.liveStream = liveStreamFragment.getLiveStream();

        setUpLike();
        setupListener(liveStreamFragment);
    }

    private void setupListener(final LiveStreamFragment iliFragment) {
        likesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When loginRequired returns false, the tap is dropped and nothing is sent.
                if (!IliApplication.getInstance().getDispatcher().getProfileDataRequired().loginRequired(iliFragment.getContext(), false)) {
                    return;
                }

                // The two branches cover every case where no request is pending, and a tap while
                // pressed is ignored.
                if (!pressed && !liveStream.hasBeenLiked()) {
                    pressed = true;
                    like(iliFragment, true);
                } else if (!pressed && liveStream.hasBeenLiked()) {
                    pressed = true;
                    like(iliFragment, false);
                }
            }
        });
    }

    @Override
    public void onAddPlugin(IliFragment iliFragment, Node node) throws Exception {
        if(!(node.getModel() instanceof LiveStream))
            throw new Exception("This plugin only supports liveStreams and needs a liveStream Model");

        this.liveStream = (LiveStream) node.getModel();
    }
    @Override
    public void onRemovePlugin(IliFragment iliFragment) {
       stopLikesCheck();
        parentView.removeView(likesLayout);
    }

    private void setUpLike() {
        if(!liveStream.hasBeenLiked()){
            likeLiked.setImageResource(R.drawable.like);
        }else {
            likeLiked.setImageResource(R.drawable.liked);
        }
    }

    /**
     * firstValue is true only when called from likeController after a local toggle. Polling
     * answers pass false.
     */
    private void setNumberOfLikes(Long numberLikes, boolean firstValue){
        if (numberLikes == null){
            return;
        }

        likes = numberLikes;

        // After a local toggle, polling restarts with a 31 second delay, so a poll issued right
        // away does not overwrite the new count. A pause or a removal stopped the polling (handler
        // is null then), and it stays stopped until the next resume.
        if (firstValue && handler != null){
            stopLikesCheck();
            getNumberOfLikesRepetitively(31);
        }
        // A negative value is stored in likes but not shown, so the previous text stays. For
        // example, a poll returning -1 leaves 12 on screen, and a following like counts up from
        // -1.
        if (numberLikes< 0 ){
            return;
        }
        numberOfLikes.setText("" + numberLikes);
    }

    private void likeController(WeakReference<LiveStreamFragment> liveStreamFragmentWeakReference, boolean setLike) {

        // Example: with likes at 12 and the stream not yet liked, setLike true gives 13 and marks
        // the stream liked. Asking for the state it already has changes nothing.
        if (setLike && !liveStream.hasBeenLiked()){
            likes ++;
        }else if (!setLike && liveStream.hasBeenLiked() ){
            likes --;
        }else {
            // already in the requested state
            return;
        }

        // The liked state changes even when the fragment is gone, but then the count and icon are
        // not redrawn.
        liveStream.setBeenLiked(setLike);

        LiveStreamFragment liveStreamFragment= liveStreamFragmentWeakReference.get();
        if (liveStreamFragment != null) {
            liveStreamFragment.sendLikeThroughChat(setLike);
            // Passing true restarts polling with the 31 second delay, as long as the handler is
            // set.
            setNumberOfLikes(likes, true);
            setUpLike();
        }
    }


    @Override
    public void onUpdate(LiveStream liveStream) {
        // Only a different stream id (a missing one included) restarts polling, and the icon then
        // shows the new stream's liked state.
        if(!TextUtils.equals(this.liveStream.getId(), liveStream.getId())) {
            this.liveStream = liveStream;
            setUpLike();
            stopLikesCheck();
            getNumberOfLikesRepetitively(null);
        }
    }

    /**
     * null posts the first fetch at once. A number is a delay in seconds, so 31 becomes 31000 ms,
     * and later fetches follow 30000 ms after each run.
     */
    private void getNumberOfLikesRepetitively(Integer timeDelay){
        handler = new Handler();
        fetchLikes = new Runnable() {
            @Override
            public void run() {
                getNumberOfLikes();
                handler.postDelayed(this, 30000);
            }
        };

        if (timeDelay == null) {
            handler.post(fetchLikes);
        } else {
            handler.postDelayed(fetchLikes, timeDelay * 1000);
        }
    }

    private void getNumberOfLikes() {
        if(liveStream.getId() != null) {
            // The node type name and the stream id select which stream's likes are counted.
            IliApplication.getInstance().getIliRequester().getLivestreamLikes(NodeType.LiveStream.name(), liveStream.getId(), new NetworkResponseHandler<Long>() {
                @Override
                public void onSuccess(Long numberOfLikes) {
                    setNumberOfLikes(numberOfLikes, false);
                }

                @Override
                public void onRequestAddedToQueue(int serviceId) {
                    getLivestreamLikesRequestId = serviceId;

                }
                @Override
                public void handleCommonErrorBehaviour() {
                }
            });
        }
    }

    public void like(final LiveStreamFragment iliFragment, final boolean addLike) {
        // Nothing is sent when the stream has no id or the fragment is gone.
        if(liveStream.getId() != null && liveStreamFragmentWeakReference.get() != null) {
            // The context is taken now, for the failure toast shown when the reply arrives.
            final Context context = liveStreamFragmentWeakReference.get().getContext();
            if(addLike) {
                IliApplication.getInstance().getIliRequester().sendLivestreamLike(NodeType.LiveStream.name(), liveStream.getId(), new NetworkResponseHandler<JsonNull>() {
                    @Override
                    public void onRequestAddedToQueue(int serviceId) {
                    }

                    @Override
                    public void onSuccess(JsonNull result) {
                        handleLikeResponse(iliFragment, addLike);
                    }

                    @Override
                    public void onServerFailed(GeneralResponse.Error error) {
                        // A server failure clears pressed so the next tap can retry, and shows the
                        // server's message.
                        super.onServerFailed(error);
                        pressed = false;
                        Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                    }
                });
            }
            else{
                IliApplication.getInstance().getIliRequester().sendLivestreamUnlike(NodeType.LiveStream.name(), liveStream.getId(), new NetworkResponseHandler<JsonNull>() {
                    @Override
                    public void onRequestAddedToQueue(int serviceId) {

                    }

                    @Override
                    public void onSuccess(JsonNull result) {
                        handleLikeResponse(iliFragment, addLike);
                    }

                    @Override
                    public void onServerFailed(GeneralResponse.Error error) {
                        super.onServerFailed(error);
                        pressed = false;
                        Toast.makeText(context, error.getMessage(context), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void handleCommonErrorBehaviour() {
                    }
                });
            }
        }
    }

    /**
     * pressed is cleared before the local update, so a later tap can send the opposite request.
     */
    private void handleLikeResponse(LiveStreamFragment iliFragment, boolean addLike){
        pressed = false;
        likeController(new WeakReference<LiveStreamFragment>(iliFragment), addLike);
    }

    private void stopLikesCheck() {
        // Cancels only the last queued count request. Like and unlike requests are left alone.
        IliApplication.getInstance().getIliRequester().cancelRequest(getLivestreamLikesRequestId);

        if(handler != null && fetchLikes != null) {
            handler.removeCallbacks(fetchLikes);
        }
        // Marks polling as stopped, so a toggle result does not restart it until onResume or
        // onUpdate starts it.
        handler = null;
    }
}
