/*
 * Shows the crowned user of a live stream, as a profile image and nick, in the top giver area of
 * the video player's media controllers. onCreateView inflates the layout into that area and keeps
 * it hidden. onUpdate passes each new LiveStream to updateTopGiverViewData, which loads the image
 * through Picasso and sets the nick, or hides the layout when no user is crowned. The layout
 * becomes visible only in the Picasso target once a bitmap arrives, so a missing, empty or failing
 * image URL leaves it hidden. Tapping the crown and picture toggles the nick and contribution row.
 */
package com.zalsatix.plugins.livestream;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.view.IliVideoView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

public class CrownedUser extends LiveStreamBasePlugin implements LiveStreamListener {

    private RelativeLayout topGiverLayout;
    private ViewGroup nickAndContribLayout, crownAndPicLayout;
    private CircleImageView profileImage;
    private TextView profileName;
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, and a local one
     * could be collected before the image arrives.
     */
    private Target target;
    /**
     * Holds the last crowned stream shown, and null means none is stored. onAddPlugin does not set
     * it, so the first crowned update always takes the fresh path.
     */
    private LiveStream liveStream;

    public CrownedUser(){
    }


    /**
     * Pause and resume need no work, as the plugin holds no timers and only reacts to onUpdate.
     */
    @Override
    public void onPause(IliFragment iliFragment) {
    }

    @Override
    public void onResume(IliFragment iliFragment) {
    }

    @Override
    public void onCreateView(IliFragment iliFragment,LayoutInflater inflater, View view, Bundle savedInstanceState) {

        IliVideoView videoPlayer = (IliVideoView) view.findViewById(LiveStreamFragment.VIDEO_PLAYER_ID);
        // Finds the container inside the player's media controllers. top_person is inflated into
        // it, and the container itself is then shown and hidden as a whole.
        topGiverLayout = (RelativeLayout) videoPlayer.getMediaControllers().findViewById(R.id.mediaControllerTopGiverLayout);

        inflater.inflate(R.layout.top_person, topGiverLayout, true);
        // The layout stays hidden until a crowned user's image has loaded.
        topGiverLayout.setVisibility(View.GONE);

        crownAndPicLayout = (ViewGroup) topGiverLayout.findViewById(R.id.crownAndProfilePicLayout);
        nickAndContribLayout = (ViewGroup) topGiverLayout.findViewById(R.id.nickAndContributionLayout);
        profileImage = (CircleImageView) topGiverLayout.findViewById(R.id.personalCircularImage);
        profileName = (TextView) topGiverLayout.findViewById(R.id.topPersonNick);

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                profileImage.setImageBitmap(bitmap);
                topGiverLayout.setVisibility(View.VISIBLE);
            }

            // On failure the visibility is left as it was, so a first load that fails keeps the
            // layout hidden.
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {}

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
        initListeners();
    }

    private void initListeners(){
        crownAndPicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any state other than VISIBLE (GONE or INVISIBLE) counts as hidden, so the first
                // tap shows the row.
                if (nickAndContribLayout.getVisibility() !=View.VISIBLE)
                    animateAndSetVisibility(true);
                else
                    animateAndSetVisibility(false);
            }
        });
    }

    /**
     * Sets visibility directly: true gives VISIBLE and false gives GONE.
     */
    public void animateAndSetVisibility(boolean show){
        if (show)
            nickAndContribLayout.setVisibility(View.VISIBLE);
        else
            nickAndContribLayout.setVisibility(View.GONE);
    }

    /**
     * The index is ignored, and the layout always goes into the top giver container.
     */
    @Override
    public void onCreateView(IliFragment iliFragment,LayoutInflater inflater, View view, int indexToAddAt,Bundle savedState) {
        onCreateView(iliFragment,inflater,view,savedState);
    }
    @Override
    public void onAddPlugin(IliFragment iliFragment,Node node) throws Exception {
        if(!(node.getModel() instanceof LiveStream)) {
            throw new Exception("This plugin only supports liveStreams and needs a liveStream Model");
        }
    }

    @Override
    public void onRemovePlugin(IliFragment iliFragment) {
        // Removes the container found in onCreateView from its parent, not just the inflated
        // top_person content.
        ViewGroup parent = (ViewGroup) topGiverLayout.getParent();
        parent.removeView(topGiverLayout);
    }

    private void updateTopGiverViewData(LiveStream liveStream) {
        if(liveStream == null)
            return;
        if(liveStream.hasCrownedUser()) {
            String imageUrl = liveStream.getProfileImageUrl();
            String nick = liveStream.getProfileName();

            // After a stream is stored, the image and nick are only reloaded when they differ from
            // the stored values. Each crowned update is stored in turn, so the next one is
            // compared against what is shown.
            if(this.liveStream != null) {
                //update necessary fields
                if(imageUrl != null && !imageUrl.isEmpty()) {
                    if (!imageUrl.equals(this.liveStream.getProfileImageUrl())) {
                        // Example: with stored URL a, a new URL b loads b and the target shows the
                        // layout again. A repeated a skips the load, and visibility stays as it
                        // is.
                        Picasso.with(IliApplication.getInstance()).load(imageUrl).into(target);
                    }
                }
                // On this path a null nick leaves the shown text unchanged.
                if (nick != null && !nick.equals(this.liveStream.getProfileName())) {
                    profileName.setText(nick);
                }
                this.liveStream = liveStream;
            }
            else {
                // On the first crowned update, or the first after the crown was lost, the image is
                // loaded again and the stream becomes the baseline for later comparisons.
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    // Visibility changes only in the target, so with an empty URL the nick is set
                    // but the layout stays hidden.
                    Picasso.with(IliApplication.getInstance()).load(imageUrl).into(target);
                }
                profileName.setText(nick);

                this.liveStream = liveStream;
            }
        }
        else{
            //hide crowned user button
            topGiverLayout.setVisibility(View.GONE);
            // The next crowned update starts afresh, so its image is loaded and shown again.
            this.liveStream = null;
        }
    }

    @Override
    public void onUpdate(LiveStream liveStream) {
        updateTopGiverViewData(liveStream);
    }
}
