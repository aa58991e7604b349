/*
 * Hosts one live stream fragment and passes it every callback the activity receives from tile
 * lists, pages, tiles, chat, emoticons and in-app streaming, so these child views reach the
 * fragment through the activity. onCreate builds the fragment's arguments from the inherited node
 * and any saved tile node. It then either adds that fragment or, after recreation, keeps the one
 * the fragment manager restored. The liveStreamFragment field must point to the attached fragment,
 * since each forwarding method calls it. Back presses are intercepted to leave landscape first and
 * to close an open emoticon panel before the screen itself is left.
 */
package com.zalsatix.eventbrowser.livestream;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.chat.ChatFragment;
import com.zalsatix.eventbrowser.page.PageFragment;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.model.Emoticon;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Square;
import com.zalsatix.view.IliVideoView;

public class LiveStreamActivity extends IliActivity implements TileListFragment.Callback, PageFragment.Callback, TileFragment.LiveStreamListener,
        ChatFragment.GiftOpener, EmoticonsFragment.Callback, IliVideoView.VideoView, InAppStreamingActivity.OnInAppLiveStream {

    public static final String INTENT_TITLE = "title";
    public static String INTENT_TILE_NODE;

    /**
     * Target of the delegated callbacks; after recreation it is swapped for the restored fragment,
     * so calls go to the one that is attached.
     */
    private LiveStreamFragment liveStreamFragment;
    private Node tileNode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.activateSearchFeature(false);

        // Runs before the bundle below, which reads the node field inherited from the base
        // activity.
        super.initNode(savedInstanceState);

        // layout and views configuration
        setContentView(R.layout.live_stream_activity);

        String headertitle = getIntent().getStringExtra(INTENT_TITLE);
        if (headertitle != null) {
            setTitle(headertitle);
        }

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();

        // Fetched on every onCreate; when a restored fragment exists, this instance and the
        // arguments set on it are dropped in favour of the restored one.
        liveStreamFragment = IliApplication.getInstance().getDispatcher().getLiveStreamFragmentInstance();

        Bundle args = new Bundle();
        args.putSerializable("node", node);

        // A tile node from saved state goes into the arguments of the new fragment; when the
        // activity is made anew, though, the fragment restored below is kept instead.
        if (savedInstanceState != null && savedInstanceState.getSerializable(INTENT_TILE_NODE) != null) {
            tileNode = (Node) savedInstanceState.getSerializable(INTENT_TILE_NODE);
            args.putSerializable(LiveStreamFragment.INTENT_TILE_NODE, tileNode);
        }

        liveStreamFragment.setArguments(args);

        // A new fragment is added on the first onCreate only. When the activity is made anew, the
        // fragment manager has already restored the one it held, and that one is kept.
        LiveStreamFragment restored = (LiveStreamFragment) manager.findFragmentById(R.id.livestream_container);
        if (restored == null) {
            transaction.add(R.id.livestream_container, liveStreamFragment);
        } else {
            liveStreamFragment = restored;
        }

        // Committed in both branches; when the restored fragment is kept, the transaction carries
        // no operation.
        transaction.commit();

        // the end of the onCreate of the base Activity class
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only calls flipOrientation and the activity stays open, whatever the
        // emoticon panel's state.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            flipOrientation(true);
        } else {
            // In portrait, a true result from the fragment's closeEmoticons ends the press here;
            // only a false result lets the default back handling leave the screen.
            if (closeEmoticons()) {
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * This and the following tile list, page, tile, chat, emoticon and recording callbacks pass
     * their arguments unchanged to liveStreamFragment.
     */
    @Override
    public void onItemSelected(Node tileNode, String text) {
        liveStreamFragment.onItemSelected(tileNode, text);
    }

    @Override
    public void onItemTriggered(Node tileNode, String text) {
        liveStreamFragment.onItemTriggered(tileNode, text);
    }

    @Override
    public void onItemDeactivated(Node node, String value) {
        liveStreamFragment.onItemDeactivated(node, value);
    }

    @Override
    public void onUpdate(int updateInterval, String id) {
        liveStreamFragment.onUpdate(updateInterval, id);
    }

    @Override
    public void onItemSelected(Node tilesNode, Square tileModel) {
        liveStreamFragment.onItemSelected(tilesNode, tileModel);
    }

    @Override
    public void onClickStreamListener(LiveStream liveStreamModel) {
        liveStreamFragment.onClickStreamListener(liveStreamModel);
    }

    @Override
    public void showGiftFragment() {
        liveStreamFragment.showGiftFragment();
    }

    @Override
    public boolean closeEmoticons() {
        return liveStreamFragment.closeEmoticons();
    }

    @Override
    public void clickedEmoticon(Emoticon emoji) {
        liveStreamFragment.clickedEmoticon(emoji);
    }

    @Override
    public void onReadyToStartVideo(IliVideoView videoView) {
        // Unlike the other callbacks, this one is answered here: the view that reports it is ready
        // is started directly, without going through the fragment.
        videoView.startVideo();
    }

    @Override
    public void onStartRecordPressed() {
        liveStreamFragment.onStartRecordPressed();
    }
}
