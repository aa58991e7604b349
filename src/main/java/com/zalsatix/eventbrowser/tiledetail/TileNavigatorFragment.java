/*
 * Pages through a list of tiles with a ViewPager backed by TilesDynamicAdapter. It keeps the
 * selected tile, its index, the activity title, an "n / total" counter and the activity's back
 * handler in step with the visible page. The node and tiles arrive through setArguments or saved
 * state, and onCreateView finds the node's tile in the list and builds the adapter. Each page
 * change focuses the new TileFragment, unfocuses the previous one, and reports the change through
 * the host's Callback. updateTiles swaps in a new list and pops the back stack when the current
 * tile is gone.
 */
package com.zalsatix.eventbrowser.tiledetail;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.IliFragment;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tilelist.TilesDynamicAdapter;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A fragment that pages through a list of tiles
 */
public class TileNavigatorFragment extends IliFragment implements TileFragment.LiveStreamListener {
    private static final String TAG = TileNavigatorFragment.class.getSimpleName();

    public static final String INTENT_NODE = "node";
    public static final String INTENT_TILES = "tiles";
    public static final String INTENT_MAIN_TITLE = "mainTitle";

    private Tile currentTile;
    /**
     * Position of currentTile in tiles, or -1 when there is no list. The value -1 hides the page
     * counter and makes setupAdapter focus page 0.
     */
    private int indexOfCurrentTile;
    private ViewPager pager;
    private TilesDynamicAdapter tilesAdapter;
    private ArrayList<Tile> tiles;
    private String mainTitle;
    private TextView pageCounter;

    private Callback mCallback;
    /**
     * Held weakly, so it may already be cleared when the next page is selected; the null checks in
     * onPageSelected cover that case.
     */
    private WeakReference<TileFragment> lastFragment;

    public TileNavigatorFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // Fails at attach time, because page selection calls mCallback without a null check.
        if (!(activity instanceof Callback)) {
            throw new RuntimeException("Activity of TileNavigatorFragment must implement its callback.");
        }
        this.mCallback = (Callback) activity;
        onAttachEnd(context);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Fills the fields as soon as the host sets arguments, before onCreateView runs; args must
        // not be null.
        node = (Node) args.getSerializable(INTENT_NODE);
        tiles = (ArrayList<Tile>) args.getSerializable(INTENT_TILES);
        // TileActivity puts no main title in its bundle, so from that path mainTitle stays null.
        mainTitle = (String) args.getSerializable(INTENT_MAIN_TITLE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // mainTitle is not saved, so after recreation it comes only from the arguments.
        savedInstanceState.putSerializable(INTENT_NODE, node);
        savedInstanceState.putSerializable(INTENT_TILES, tiles);
        onSaveInstanceStateEnd(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore saved state
        if (savedInstanceState != null && savedInstanceState.getSerializable(INTENT_NODE) != null) {
            node = (Node) savedInstanceState.getSerializable(INTENT_NODE);
            tiles = (ArrayList<Tile>) savedInstanceState.getSerializable(INTENT_TILES);
        }

        View rootView = inflater.inflate(R.layout.activity_tile_detail_swipable, container, false);

        // Get the pager of this view and add the page change listener
        pager = rootView.findViewById(R.id.pager);
        pageCounter = rootView.findViewById(R.id.page_counter);

        pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {

                    // This method will be invoked when a new page becomes selected.
                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // set index and tile of new position
                            indexOfCurrentTile = position;
                            currentTile = tiles.get(position);

                            // update the title
                            setupTitle(mainTitle, currentTile.getTitle());

                            // Marks the newly shown tile's node as visited in the app-wide
                            // notification tracker.
                            IliApplication
                                    .getInstance()
                                    .getNotificationTracker()
                                    .markVisited(currentTile.getNode());

                            // setup page counter
                            setPageCounter();

                            // Hook back handler of Activity to the selected tile
                            FragmentActivity activity = getActivity();

                            // the activity may not be attached yet
                            if (activity != null && activity instanceof IliActivity) {
                                // The back handler comes from the adapter's fragment at this
                                // position, so that back presses go to the visible tile.
                                IliActivity.OnBackHandler backHandler =
                                        ((TileFragment) tilesAdapter.getItem(position)).getBackHandler();
                                ((IliActivity) activity).setBackHandler(backHandler);
                            }

                            TileFragment f = (TileFragment) tilesAdapter.getItem(position);

                            if (f != null) {
                                if (lastFragment != null) {
                                    TileFragment last = lastFragment.get();
                                    if (last != null) {
                                        last.onTileFocused(false);
                                    }
                                }
                                f.onTileFocused(true);
                                lastFragment = new WeakReference<>(f);
                                // A tile marked for the browser closes the whole activity once it
                                // is opened, even when the user reached it by swiping.
                                if (TileHelper.startInBrowser(currentTile, getContext())) {
                                    Log.d(TAG, "onPageSelected: opened in browser");
                                    getActivity().finish();
                                }
                            }

                            // The id passed on is the tile's node id, e.g. tile 7 gives "tile7".
                            mCallback.onTileChanged("tile" + currentTile.getId());

                        } catch(IndexOutOfBoundsException ignored) {
                            // the tiles may have changed since the page was selected
                            return;
                        }
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                }
        );

        // The node's model must be a Tile; its title sets the activity title before any page is
        // selected.
        currentTile = (Tile) node.getModel();
        setupTitle(mainTitle, currentTile.getTitle());

        if (tiles != null) {
            // Linear search by id. If no tile matches, indexOfCurrentTile keeps its earlier value,
            // which is 0 on first creation.
            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);
                if (tile.getId().equals(currentTile.getId())) {
                    indexOfCurrentTile = i;
                    break;
                }
            }
        } else {
            indexOfCurrentTile = -1;
        }

        // setupAdapter needs indexOfCurrentTile settled, and setPageCounter needs pageCounter,
        // which was looked up above.
        setupAdapter();
        setPageCounter();
        // The counter takes the action bar's colours; the cast requires the host to be an
        // IliActivity.
        IliActivity appActivity = ((IliActivity)getActivity());
        pageCounter.setBackgroundColor(appActivity.getActionbarBackgroundColor());
        pageCounter.setTextColor(appActivity.getActionbarTextColor());
        pageCounter.bringToFront();
        onCreateViewEnd(inflater, rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onClickStreamListener(LiveStream stream) {
        // The pager's own page: after a recreation it is the restored fragment, not the adapter's.
        ((TileFragment) tilesAdapter.instantiateItem(pager, pager.getCurrentItem())).startNewLiveStream(stream);
    }

    /**
     * Requires currentTile to be set, meaning onCreateView has already run.
     */
    public void updateTiles(ArrayList<Tile> tiles) {
        this.tiles = tiles;
        boolean found = false;
        if (tiles != null) {
            for (int i = 0; i < tiles.size(); ++i) {
                Tile t = tiles.get(i);
                if (t.getId().equals(currentTile.getId())) {
                    found = true;
                    indexOfCurrentTile = i;
                    break;
                }
            }
            if (!found) { // current tile no longer in tiles? Return back
                getActivity().getSupportFragmentManager().popBackStack();
                return;
            }
            setPageCounter();
            if (tilesAdapter == null) {
                setupAdapter();
            } else {
                // The adapter receives the new tiles as their nodes, in list order.
                ArrayList<Node> children = new ArrayList<>();
                for (Tile nt : tiles) {
                    children.add(nt.getNode());
                }
                tilesAdapter.update(node, children, new ArrayList<String>());
            }
        } else {
            // Without a list there is no current index, so the counter will be hidden on the next
            // setPageCounter call.
            indexOfCurrentTile = -1;
        }
    }

    public void setupAdapter() {
        // The adapter is told whether a current index exists.
        tilesAdapter = new TilesDynamicAdapter(getChildFragmentManager(), pager, indexOfCurrentTile != -1, node, tiles);
        pager.setAdapter(tilesAdapter);
        if (indexOfCurrentTile != -1) {
            // Without an index, page 0 is focused, which assumes the adapter has at least one
            // page.
            pager.setCurrentItem(indexOfCurrentTile);
            ((TileFragment) tilesAdapter.getItem(indexOfCurrentTile)).onTileFocused(true);
        } else {
            ((TileFragment) tilesAdapter.getItem(0)).onTileFocused(true);
        }
        // Keeps two pages on each side of the visible one alive, so neighbouring TileFragments are
        // not rebuilt on every swipe.
        pager.setOffscreenPageLimit(2);

        // Hook back handler of Activity to the current tile
        FragmentActivity activity = getActivity();

        // the activity may not be attached yet
        if (activity != null && activity instanceof IliActivity) {
            int index = indexOfCurrentTile == -1 ? 0 : indexOfCurrentTile;
            IliActivity.OnBackHandler backHandler =
                    ((TileFragment) tilesAdapter.getItem(index)).getBackHandler();
            ((IliActivity) activity).setBackHandler(backHandler);
        }
    }

    public void setPageCounter() {

        if (indexOfCurrentTile != -1) {
            // For example, index 0 in a list of 5 tiles shows "1 / 5". Once the counter is set to
            // GONE, nothing here makes it visible again.
            pageCounter.setText((indexOfCurrentTile + 1) + " / " + tiles.size());
        } else {
            pageCounter.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the two titles as topTitle + "- " + currentTitle, so "Agenda" and "Keynote" give
     * "Agenda- Keynote". Either part alone is used as it is, and when both are empty the activity
     * title is left unchanged.
     */
    public void setupTitle(String topTitle, String currentTitle) {
        String resultTitle = "";
        if (hasContent(topTitle)) {
            if (hasContent(currentTitle)) {
                resultTitle = topTitle + "- " + currentTitle;
            } else {
                resultTitle = topTitle;
            }
        } else {
            if (hasContent(currentTitle)) {
                resultTitle = currentTitle;
            }
        }

        if (hasContent(resultTitle))
            getActivity().setTitle(resultTitle);
    }

    public boolean hasContent(String text) {
        return text != null && !text.isEmpty();
    }

    @Override
    public void onDestroy() {
        // Restores the main title, which the pages replace while the user swipes.
        if (hasContent(mainTitle))
            getActivity().setTitle(mainTitle);

        super.onDestroy();
    }


    /**
     * Implemented by the host activity, as checked in onAttach. On each page selection it receives
     * "tile" followed by the tile's id.
     */
    public interface Callback {
        void onTileChanged(String tileId);
    }
}
