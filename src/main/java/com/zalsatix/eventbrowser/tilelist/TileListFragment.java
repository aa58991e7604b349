/*
 * Shows a page's tiles as a list, keeps that list in step with the server and reports changes to
 * the hosting activity through Callback. The node, flags and a cloned Tiles model come from the
 * arguments or the saved state via loadBundle. onResume either redraws the cached tiles or starts
 * a Timer whose ticks call loadTilesFromServer. Server replies pass through handleTilesResponse
 * into handleUpdate, which edits currentTiles and the page node's children, then
 * search(lastSearch) re-applies the filter and reloadTiles rebuilds the adapter. currentTiles
 * holds what is on screen: the whole list or a search result.
 */
package com.zalsatix.eventbrowser.tilelist;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.page.IliNodeHelper;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;
import com.zalsatix.network.NetworkResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A list fragment representing a list of Items. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link TileFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callback}
 * interface.
 */
public class TileListFragment extends ListFragment implements IliNodeHelper {
    private static final String TAG = TileListFragment.class.getName();

    private static final String INTENT_MODEL = "model";
    /**
     * Polling periods in milliseconds passed to startTimer; only the foreground value is used
     * here.
     */
    public static final int QUERY_SERVER_FOREGROUND = 10000; // 10 s
    public static final int QUERY_SERVER_BACKGROUND = 15000; // 15 s
    public static final String INTENT_TWO_PANE_MODE = "twoPane";
    public static final String INTENT_NONE = "none";
    private boolean isLivestreamEvent;
    private boolean inTwoPane;

    private boolean isCatList;
    private boolean isStaticList;
    private boolean isEvent;
    private boolean isNone;
    private boolean straightFromPage;

    /**
     * Term re-applied after every server update so a refresh keeps the user's filter.
     */
    private String lastSearch;
    private Timer timer;
    /**
     * True until the first reloadTiles; while true, requiresUpdate lets even non-event lists fetch
     * once.
     */
    private boolean firstTime = true;

    private Node node;
    private Tiles tiles;
    private Tiles mTiles;
    /**
     * Server time of the last successful reply; null means the next fetch starts from an empty
     * list, and for events it is sent so only changes since then come back.
     */
    private Date lastUpdate = null;

    private ArrayList<Tile> currentTiles;

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callback mCallbacks;

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private TileAdapter adapter;

    /**
     * Set while a request is outstanding so later timer ticks do not send overlapping requests.
     */
    private boolean isUpdating = false;

    public void setAnimate(boolean val) {
        animate = val;
    }

    /**
     * Reset to true after each reload, so setAnimate(false) only affects the next reload.
     */
    private boolean animate = true;


    /**
     * Specifies the allowed callback methods for this fragment.
     */
    public interface Callback {
        /**
         * Callback for when a list item has been selected.
         *
         * @param tileNode The node of the tile that was selected.
         */
        public void onItemSelected(Node tileNode, String pageNodeId);

        public void onUpdate(int amountOfTiles, String pageNodeId);

        public void onItemTriggered(Node tileNode, String pageNodeId);

        public void onItemDeactivated(Node tileNode, String pageNodeId);

    }


    /**
     * Event lists poll on every tick; category, static, livestream and "none" lists only need
     * their first fetch.
     */
    public boolean requiresUpdate() {
        return isEvent || firstTime;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Loads state as soon as arguments arrive; loadBundle ignores later bundles once node is
        // set.
        loadBundle(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getSerializable("node") != null)
            loadBundle(savedInstanceState);
    }


    /**
     * Returns at once if a node is already loaded, so arguments win over a saved state applied
     * later.
     */
    private void loadBundle(Bundle savedInstanceState) {
        if (node != null) return;
        node = (Node) savedInstanceState.getSerializable("node");
        // Works on a clone so list edits do not change the model held by the node; mTiles shares
        // the same instance.
        tiles = ((Tiles) node.getModel()).clone();
        mTiles = tiles;

        inTwoPane = savedInstanceState.getBoolean(INTENT_TWO_PANE_MODE, false);
        isCatList = savedInstanceState.getBoolean("categories_list", false);
        isStaticList = savedInstanceState.getBoolean("static_list", false);
        isLivestreamEvent = savedInstanceState.getBoolean("livestream_event", false);
        isNone = savedInstanceState.getBoolean(INTENT_NONE, false);
        straightFromPage = savedInstanceState.getBoolean("straightFromPage");
        // A list counts as an event only when none of the other kinds is set.
        isEvent = !isCatList && !isStaticList && !isLivestreamEvent && !isNone;


        // A "none" list or one opened straight from a page shows its tiles at once; others start
        // empty until the server replies.
        if (isNone || straightFromPage) currentTiles = tiles.getTilesList();
        else currentTiles = new ArrayList<Tile>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) loadBundle(savedInstanceState);
        if (inTwoPane) setActivateOnItemClick(true);
        // Clears the deactivated list so only deactivations from later replies are tracked.
        tiles.setTilesList(tiles.getTilesList());
        tiles.setDeactivatedTiles(new ArrayList<String>());

        getListView().setDivider(null);
        getListView().setDividerHeight(0);
        // A "none" list is drawn here because onResume returns before any fetch or reload for it.
        if (isNone) reloadTiles();
    }

    public TileListFragment() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is not in the foreground.
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();


        if (isNone) return;

        stopTimer();

        if (requiresUpdate()) {
            // On a return visit the cached tiles get a plain adapter right away, so the list is
            // not empty until the first tick replies.
            if (!firstTime) {
                adapter = new TileAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, mTiles);
                setListAdapter(adapter);
            }
            // The timer's first tick runs with no delay, so the fetch starts at once.
            startTimer(QUERY_SERVER_FOREGROUND);
        } else reloadTiles();

        if (getActivity() != null)
            ((IliActivity) getActivity()).activateSearchFeature(true);
    }

    public void startTimer(int updateFreq) {
        stopTimer();
        // Nothing is scheduled for lists that need no update.
        if (!requiresUpdate()) return;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread; the check is repeated each tick so non-event lists
                // stop fetching once firstTime is cleared.
                if (!isUpdating && requiresUpdate()) loadTilesFromServer();
            }
        }, 0, updateFreq);
    }

    private void loadTilesFromServer() {
        // With no previous reply the result replaces the list; otherwise handleUpdate merges it
        // into the full tile list, which also drops any search filter until search runs again.
        if (lastUpdate == null) currentTiles = new ArrayList<Tile>();
        else currentTiles = tiles.getTilesList();

        isUpdating = true;
        if (isEvent) {
            // Only the event request passes lastUpdate, so only event replies can be deltas.
            IliApplication.getInstance().getIliRequester().getEvents(tiles.getId(), lastUpdate,
                    new NetworkResponseHandler<Tiles>() {
                        @Override
                        public void onSuccess(Tiles object) {
                            handleTilesResponse(object, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error updating event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int requestId) {
                        }
                    });
        } else if (isCatList) {
            IliApplication.getInstance().getIliRequester().getCatList(tiles.getId(),
                    new NetworkResponseHandler<Tiles>() {
                        @Override
                        public void onSuccess(Tiles object) {
                            handleTilesResponse(object, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error getting catlist event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int requestId) {
                        }
                    });
        } else if (isStaticList) {
            IliApplication.getInstance().getIliRequester().getStaticList(tiles.getId(),
                    new NetworkResponseHandler<Tiles>() {
                        @Override
                        public void onSuccess(Tiles object) {
                            handleTilesResponse(object, null);
                        }

                        @Override
                        public void handleCommonErrorBehaviour() {
                            handleTilesResponse(null, "Error updating static list event");
                        }

                        @Override
                        public void onRequestAddedToQueue(int requestId) {
                        }
                    });
        }
    }

    private void handleTilesResponse(Tiles newTiles, String errorMessage) {
        // Cleared on both outcomes so the next tick can fetch again; on error the list stays as it
        // was.
        isUpdating = false;
        if (errorMessage != null) return;

        this.newTiles = newTiles.getTilesList();
        newDeactivated = newTiles.getDeactivatedList();
        lastUpdate = newTiles.getServerTime();

        // An empty reply after the first load changes nothing and skips the redraw.
        if (this.newTiles.size() == 0 && newDeactivated.size() == 0 && !firstTime) {
            isUpdating = false;
            return;
        }

        // Merges without redrawing; search then re-filters and redraws once.
        handleUpdate(this.newTiles, newDeactivated, false);
        search(lastSearch);
    }

    public void stopTimer() {
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Throwable e) {
                Log.e("TIMER", "Exception", e);
            }
        }
        // A cancelled Timer cannot be reused, so startTimer always builds a new one.
        timer = null;
    }

    public void reloadTiles() {
        if (currentTiles == null) currentTiles = new ArrayList<Tile>();
        if (getActivity() == null) return;
        // Rebuilds the adapter every time; mTiles is the backing model and setTiles limits what is
        // shown.
        adapter = new TileAdapter(getActivity(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, mTiles);
        // The shown tiles: a search's result or the whole list.
        adapter.setTiles(currentTiles);

        try {
            SwingBottomInAnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(adapter);
            // Rows slide in from the bottom, starting 600 ms after the adapter is set.
            animAdapter.setInitialDelayMillis(600);
            animAdapter.setAbsListView(getListView());

            setListAdapter(animate ? animAdapter : adapter);
            setListShown(true);
            // Any IllegalStateException from the list view leaves the old adapter in place, yet
            // firstTime and the onUpdate callback below still run.
            animate = true;
        } catch (IllegalStateException e) {

        }
        if (firstTime) firstTime = false;
        // Reports the shown count, which after a search is the number of matches.
        if (mCallbacks != null)
            mCallbacks.onUpdate(currentTiles.size(), node.getId());
    }

    @Override
    public void onAttach(Activity activity) {
        // Fails fast with IllegalStateException if the activity does not implement Callback.
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callback)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drop the callbacks reference to the detached activity.
        mCallbacks = null;
        // Stops polling so no tick runs after the activity is gone.
        stopTimer();
    }

    /**
     * Sets the page node.
     */
    @Override
    public void setNode(Node node) {
        this.node = node;
    }

    /**
     * Gets the page node.
     */
    @Override
    public Node getNode() {
        return node;
    }


    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {


        super.onListItemClick(listView, view, position, id);
        Tile tile = adapter.getItem(position);
        // Uses the page's existing child node for the tile if there is one, otherwise builds a
        // detached node of type Tile.
        Node tileNode = node.getChild(tile.getId(), "tile");
        if (tileNode == null) tileNode = new Node(tile.getId(), NodeType.Tile.name(), tile);

        IliApplication.getInstance().getNotificationTracker().markVisited(tile.getNode());


        // this.node is the page node.
        if (mCallbacks != null) mCallbacks.onItemSelected(tileNode, this.node.getId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The straightFromPage flag is not written here, so after a restore it reads as false.
        outState.putSerializable("node", node);
        outState.putBoolean(INTENT_TWO_PANE_MODE, inTwoPane);
        outState.putBoolean("categories_list", isCatList);
        outState.putBoolean("static_list", isStaticList);
        outState.putBoolean("livestream_event", isLivestreamEvent);
        outState.putBoolean(INTENT_NONE, isNone);
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the item that was active before; any other position is
        // checked.
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(mActivatedPosition, false);
        else getListView().setItemChecked(position, true);
        mActivatedPosition = position;
    }

    /**
     * Tiles and deactivated ids from the latest server reply, kept from handleTilesResponse.
     */
    private ArrayList<String> newDeactivated;
    private ArrayList<Tile> newTiles;


    /**
     * For external callers: merges and redraws at once.
     */
    public void handleUpdate(ArrayList<Tile> newTiles, ArrayList<String> newDeactivated) {
        handleUpdate(newTiles, newDeactivated, true);
    }

    /**
     * Handles the different events during updates
     */
    public void handleUpdate(ArrayList<Tile> newTiles, ArrayList<String> newDeactivated, boolean reloadTiles) {

        // An empty update after the first load is ignored; on the first load it still runs and
        // clears currentTiles.
        if (newDeactivated.isEmpty() && newTiles.isEmpty() && !firstTime) return;

        HashSet<String> newTileIds = new HashSet<String>();
        for (Tile tile : newTiles) newTileIds.add(tile.getId());

        // effectively all deletes
        for (int i = 0; i < currentTiles.size(); i++) {
            Tile tile = currentTiles.get(i);
            // Tiles that were resent are removed too, so the insert loop below replaces them
            // rather than duplicating them.
            if (newDeactivated.contains(tile.getId()) || newTileIds.contains(tile.getId())) {

                if (mCallbacks != null)
                    mCallbacks.onItemDeactivated(node.getChild(tile.getId(), "tile"), node.getId());
                currentTiles.remove(i);

                node.removeChild(tile.getId(), "tile");
                // Steps back so the element shifted into slot i is checked next.
                i--;
            }
        }
        // insertions
        for (int i = 0; i < newTiles.size(); i++) {
            Tile tile = newTiles.get(i);
            Node tileNode = new Node(tile.getId(), "tile", tile);
            node.addChild(tileNode);
            // Inserts at i so the new tiles go to the top in reply order. Example: [A,B,C] with
            // new [B2,D] and deactivated [C] becomes [A], then [B2,D,A].
            currentTiles.add(i, tile);

            if (mCallbacks != null) mCallbacks.onItemTriggered(tileNode, node.getId());
        }

        // updates
        tiles.setTilesList(currentTiles);
        if (reloadTiles) reloadTiles();

    }


    public void updateStateless(ArrayList<Tile> newTiles) {
        // Swaps the shown tiles without rebuilding the adapter; only the notify is moved to the UI
        // thread.
        adapter.setTiles(newTiles);
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

    }

    public void search(String term) {
        lastSearch = term;
        // With no model or list yet there is nothing to filter, so only a redraw is done.
        if (tiles == null || currentTiles == null) {
            reloadTiles();
            return;
        }

        if (term != null && !term.trim().isEmpty()) {
            ArrayList<Tile> result = new ArrayList<Tile>();
            ArrayList<Tile> items = tiles.getTilesList();
            for (int i = 0; i < items.size(); i++) {
                // Case-insensitive substring match on the title, always over the full tile list,
                // so a new term does not narrow the previous result.
                if (items.get(i).getTitle().toLowerCase().contains(term.toLowerCase())) {
                    result.add(items.get(i));
                }
            }

            currentTiles = result;
            reloadTiles();

        } else {
            // A null or blank term restores the full list.
            currentTiles = tiles.getTilesList();
            reloadTiles();
        }
    }

    /**
     * Clears current search
     */
    public void clearSearch() {
        search("");
    }

    public ArrayList<Tile> getCurrentTiles() {
        return currentTiles;
    }


    public void setCurrentTiles(ArrayList<Tile> currentTiles) {
        this.currentTiles = currentTiles;
        // Redraws at once with the given list.
        reloadTiles();
    }


}
