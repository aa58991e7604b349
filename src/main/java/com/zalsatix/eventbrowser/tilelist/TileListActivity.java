package com.zalsatix.eventbrowser.tilelist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tiledetail.TileNavigatorFragment;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;

import java.util.ArrayList;

/**
 * An activity representing a list of tiles. In two-pane mode the list and the
 * selected tile's details are shown side-by-side; otherwise selecting a tile
 * replaces the list with a {@link TileNavigatorFragment}.
 * <p>
 * The list of items is a {@link TileListFragment}. This activity implements the
 * {@link TileListFragment.Callback} interface to listen for item selections.
 */
public class TileListActivity extends IliActivity
        implements TileListFragment.Callback, TileNavigatorFragment.Callback, TileFragment.LiveStreamListener {

    private static final String TILE_LIST_TAG = "TILE_LIST";

    public static final String TILE_NAVIGATOR_TAG = "TILE_NAVIGATOR";
    public static final String SELECTED_ID = "SELECTED_ID";
    public static final String SELECTED_CHILD_NODE = "selectedChildNode";
    public static final String INTENT_CATEGORIES_LIST = "categories_list";
    public static final String INTENT_LIVESTREAM_EVENT = "livestream_event";
    public static final String INTENT_STATIC_LIST = "static_list";
    public static final String INTENT_TITLE = "title";
    public static final String FROM_PAGE = "straightFromPage";
    /**
     * Whether or not the activity is in two-pane mode, i.e. the layout has a
     * detail container.
     */
    private boolean mTwoPane;
    private boolean categoriesList;
    private String currentNodeId;
    private TileListFragment listFragment;
    private boolean staticList;
    private TileNavigatorFragment navigatorFragment;
    private boolean straightFromPage = false;
    private String title;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tile_list);
        // Update toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);

        title = getIntent().getStringExtra(TileListActivity.INTENT_TITLE);


        // Set toolbar in our activity
        setSupportActionBar(toolbar);
        setToolbar(toolbar, title);
        super.styleActionBar();
        super.toolBarController(true);

        super.initNode(savedInstanceState);
        // On a first launch the node's children are cleared, and the periodic sync repopulates
        // them. On a recreation the restored node is kept.
        if (savedInstanceState == null) {
            // if the activity is launched for the first time (not recreated) then initialize by emptying the node
            // since we will be constantly syncing anyway
            node.removeChildren();
        }

        // The dispatcher supplies the list fragment instance. If one is already attached under
        // TILE_LIST_TAG, it replaces this instance further down.
        listFragment = IliApplication.getInstance().getDispatcher().getTileListFragmentInstance();

        if (findViewById(R.id.tile_detail_container) != null) {
            // If the detail container view is present, the activity
            // should be in two-pane mode.
            mTwoPane = true;
        }

        if (savedInstanceState != null) {
            categoriesList = savedInstanceState.getBoolean(INTENT_CATEGORIES_LIST, false);
            staticList = savedInstanceState.getBoolean(INTENT_STATIC_LIST, false);
            currentNodeId = savedInstanceState.getString(SELECTED_ID);
        } else {
            categoriesList = getIntent().getBooleanExtra(INTENT_CATEGORIES_LIST, false);
            staticList = getIntent().getBooleanExtra(INTENT_STATIC_LIST, false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                straightFromPage = extras.getBoolean(FROM_PAGE, false);
            }
        }
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // The selection is cleared only when no back stack entry carries the
                        // navigator name. getName() returns null for unnamed entries, which would
                        // throw here.
                        boolean isRoot = true;
                        for (int entry = 0; entry < getSupportFragmentManager().getBackStackEntryCount(); entry++) {
                            if(getSupportFragmentManager().getBackStackEntryAt(entry).getName().equals(TILE_NAVIGATOR_TAG)) {
                                isRoot = false;
                                break;
                            }
                        }
                        if(isRoot) {
                            // clear the selected child since no navigator is on the back stack
                            currentNodeId = null;
                        }


                    }
                });

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TILE_LIST_TAG);
        // The list fragment is only created and added when none was restored. A restored one
        // already holds its arguments and state.
        if (fragment == null) {
            Bundle bundle = new Bundle();

            // so that the list fragment can be reinitialized from an existing node
            bundle.putSerializable("node", node);

            // so that we can remember if the list fragment was in a two pane state or not to know on orientation change
            bundle.putBoolean("twoPane", mTwoPane);
            bundle.putBoolean(TileListActivity.INTENT_CATEGORIES_LIST, categoriesList);
            bundle.putBoolean(TileListActivity.INTENT_STATIC_LIST, staticList);
            bundle.putBoolean(TileListActivity.FROM_PAGE, straightFromPage);
            listFragment.setArguments(bundle);
            // so that the list fragment knows what list to build from
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.tile_list_container, listFragment, TILE_LIST_TAG);
            transaction.commit();
            // A restored selection takes priority over a node passed in the intent. Both open the
            // detail right after the list transaction is committed.
            if(currentNodeId != null) {
                onItemSelected(node.getChild(currentNodeId), node.getId());
            } else if(intent != null) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    Node selectedNode = (Node) extras.getSerializable(SELECTED_CHILD_NODE);
                    if(selectedNode != null)
                        onItemSelected(selectedNode, node.getId());
                }
            }

        } else {
            listFragment = (TileListFragment) fragment;
            navigatorFragment = (TileNavigatorFragment) getSupportFragmentManager().findFragmentByTag(TILE_NAVIGATOR_TAG);
            // After recreation, the detail is reopened only when a selection was saved and no
            // navigator fragment survived. This avoids stacking a second navigator.
            if (currentNodeId != null && getSupportFragmentManager().findFragmentByTag(TILE_NAVIGATOR_TAG) == null) {
                onItemSelected(node.getChild(currentNodeId), node.getId());
            }
        }

        super.styleActionBar();
        super.onCreateEnd(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // When launched directly from a page, back closes the activity instead of popping the
        // fragment back stack.
        if (straightFromPage)    finish();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("node", node);
        outState.putBoolean(INTENT_CATEGORIES_LIST, categoriesList);
        outState.putBoolean(INTENT_STATIC_LIST, staticList);
        outState.putString(SELECTED_ID, currentNodeId);
        super.onSaveInstanceStateEnd(outState);
    }

    @Override
    protected void onPause() {
        // Stop the timer that pulls new information
        if(listFragment != null) listFragment.stopTimer();
        super.onPause();
        super.onPauseEnd();
    }

    @Override
    protected void onResume() {

        int period;
        // The refresh period is 10 s when the support manager, which holds the list fragment,
        // finds it and 15 s otherwise.
        if (getSupportFragmentManager().findFragmentByTag(TILE_LIST_TAG) != null)
            period = TileListFragment.QUERY_SERVER_FOREGROUND; //In two pane or just list
        else
            period = TileListFragment.QUERY_SERVER_BACKGROUND; //just details
        if (listFragment != null) {
            listFragment.startTimer(period);
        }

        // In case it goes in the background
        if(title != null) setTitle(title);

        super.onResume();
        super.onResumeEnd();
    }

    @Override
    protected void onDestroy() {
        // Detach all views from the window before destroying
        // The decor view is emptied before the superclass teardown, and the list refresh timer is
        // stopped.
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
        if(listFragment != null) listFragment.stopTimer();
        super.onDestroy();
        super.onDestroyEnd();
    }

    @Override
    protected void search(String keywords) {
        if(listFragment != null) listFragment.search(keywords);
    }

    /**
     * Callback method from {@link TileListFragment.Callback}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(Node item, String pageNodeId) {
        currentNodeId = item.getId();
        IliApplication.getInstance().getNotificationTracker().markVisited(item);
        // In two-pane mode the detail fragment is tagged with the node id. onUpdate and
        // onClickStreamListener find it again through currentNodeId.
        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            TileFragment fragment = IliApplication.getInstance().getDispatcher().getTileFragmentInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("node", item);
            bundle.putString("visibility", "true");
            bundle.putBoolean("mtwopane", mTwoPane);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.tile_detail_container, fragment, item.getId())
                    .commit();

        } else {
            // In single-pane mode, replace the list with the navigator
            // for the selected item.
            Bundle bundle = new Bundle();
            bundle.putSerializable("node", item);
            bundle.putSerializable("tiles", listFragment.getCurrentTiles());
            bundle.putSerializable("mainTitle", this.title);

            navigatorFragment = new TileNavigatorFragment();
            navigatorFragment.setArguments(bundle);

            getSupportFragmentManager().beginTransaction()

                    .setCustomAnimations(
                            R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out)

               .replace(R.id.tile_list_container, navigatorFragment, TILE_NAVIGATOR_TAG).addToBackStack(TILE_NAVIGATOR_TAG).commit();

            // The timer restart is posted so that it runs after the current message, once the
            // navigator transaction has been queued. The 15 s period matches the detail-only
            // period in onResume.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    listFragment.startTimer(TileListFragment.QUERY_SERVER_BACKGROUND);
                }
            });
        }
    }

    @Override
    public void onItemTriggered(Node item, String parentId) {
        // update current node
        node.addChild(item);
    }

    @Override
    public void onUpdate(int amountOfTiles, String pageNodeId) {
        if (mTwoPane) {
            ArrayList<Tile> newItems = listFragment.getCurrentTiles();
            // An empty or null tile list removes the detail fragment that is showing, if one
            // exists.
            if(newItems == null || newItems.size() == 0) {
                // It is the current one being shown that was deactivated
                // empty the detail view
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentNodeId);
                if (fragment != null)
                    getSupportFragmentManager().beginTransaction()
                            .remove(fragment)
                            .commit();
            } else {
                // check if the selected item needs to update
                boolean selectedItemStillInList = false;
                for (Tile newItem: newItems) {
                    // Node ids carry a "tile" prefix on the tile id, so the tile id 42 matches the
                    // node id "tile42".
                    String newItemId = "tile" + newItem.getId();
                    if(newItemId.equals(currentNodeId)) {
                        // the old one exists in the updated list
                        selectedItemStillInList = true;
                    }
                }
                // if the selected item is not in the list of the newly updated items, bring up the top one as detail
                if(!selectedItemStillInList && newItems.size() > 0) {
                    // Get the top one. TileListFragment decided which is on top.
                    Tile topItem = newItems.get(0);
                    onItemSelected(node.getChild(topItem.getId(), "tile"), node.getId());
                }
            }
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TILE_NAVIGATOR_TAG);
            if(fragment != null) {
                ((TileNavigatorFragment) fragment).updateTiles(listFragment.getCurrentTiles());
            }
        }
    }

    @Override
    public void onItemDeactivated(Node item, String parentId) {
        // remove the child and we are done
        node.removeChild(item);
    }

    @Override
    public void onTileChanged(String currentNodeId) {
        this.currentNodeId = currentNodeId;
        // The node is resolved from the new id.
        IliApplication.getInstance().getNotificationTracker().markVisited(this.node.getChild(this.currentNodeId));
    }

    @Override
    public void onClickStreamListener(LiveStream liveStream) {
        // A navigator fragment, once created, takes priority. The two-pane path is only used when
        // no navigator was ever created.
        if(navigatorFragment != null) navigatorFragment.onClickStreamListener(liveStream);
        else if(mTwoPane) {
            TileFragment fragment = (TileFragment) getSupportFragmentManager().findFragmentByTag(currentNodeId);
            if(fragment != null) fragment.startNewLiveStream(liveStream);
        }
    }
}
