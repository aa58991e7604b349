package com.zalsatix.eventbrowser.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.zalsatix.datastructure.Node;
import com.zalsatix.datastructure.NodeType;
import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.sidebar.ProfilePicture;
import com.zalsatix.eventbrowser.page.sidebar.SideBarAdapter;
import com.zalsatix.eventbrowser.page.sidebar.SideBarItem;
import com.zalsatix.eventbrowser.page.toolbar.ToolbarTileItem;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListFragment;
import com.zalsatix.eventbrowser.utils.IliDispatcher;
import com.zalsatix.eventbrowser.utils.LocationTracker;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Settings;
import com.zalsatix.model.Square;
import com.zalsatix.model.Tile;
import com.zalsatix.model.jsonobjects.getProfile.Profile;
import com.zalsatix.network.NetworkResponseHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a pager with one tab per visible page, the side menu in a drawer and the
 * toolbar with the settings' icons. Squares tapped on a page open their screen from here; the
 * favorites and following listings open over the pager and go away with back.
 * <p>
 * Extras: "node" (a page to show first) or "fromStatusBar" (the node of a notification).
 */
public class PageActivity extends IliActivity implements PageFragment.Callback, TileListFragment.Callback,
        TileFragment.LiveStreamListener, ProfilePicture {

    /**
     * Also the key the squares' intents use for their node.
     */
    public static final String INTENT_NODE = "node";
    public static final String INTENT_FROM_STATUS_BAR = "fromStatusBar";

    /**
     * Menu item ids. Any id other than MENU_CHANGE_PICTURE removes the picture.
     */
    private static final int MENU_CHANGE_PICTURE = 1;
    private static final int MENU_REMOVE_PICTURE = 2;

    protected Toolbar toolbar;
    protected ViewPager pager;
    protected PagesAdapter pagesAdapter;
    protected TabLayout tabLayout;
    protected DrawerLayout drawerLayout;
    protected ListView sideBar;
    protected SideBarAdapter sideBarAdapter;
    private DrawerArrowDrawable slider;
    private ArrayList<SideBarItem> sideBarItems;
    private List<Node> pagesNodes;
    private View overlayContainer;
    private LocationTracker locationTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

        Tree tree = IliApplication.getInstance().getCacheTree();
        // The index in this list is both the pager position and the tab index. onPageChanged and
        // openPage rely on that.
        pagesNodes = tree.getVisiblePagesNodes();
        // The shown page's node; it follows the pager from here on.
        super.initNode(tree.getHomeNode());

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setToolbar(toolbar, ((Page) node.getModel()).getTitle());
        // The main screen has no up button; its navigation icon opens the side menu.
        super.toolBarController(false);
        setupToolbarTiles(tree.getSettings());

        pager = (ViewPager) findViewById(R.id.pager);
        pagesAdapter = new PagesAdapter(getSupportFragmentManager(), pagesNodes);
        pager.setAdapter(pagesAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.page_tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(pager);
        // Runs after setupWithViewPager, which creates the tabs. If the adapter's data changes,
        // TabLayout rebuilds its tabs without these custom views, and updateTabs then skips them.
        setupTabs();

        // Needs the toolbar, whose navigation icon becomes the slider.
        setupSideBar();

        // The favorites and following listings are shown over the pager while they are on the
        // back stack.
        overlayContainer = findViewById(R.id.page_overlay_container);
        FragmentManager.OnBackStackChangedListener overlayListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                boolean overlay = getSupportFragmentManager().getBackStackEntryCount() > 0;
                overlayContainer.setVisibility(overlay ? View.VISIBLE : View.GONE);
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(overlayListener);
        // A recreated activity may have restored a listing.
        overlayListener.onBackStackChanged();

        // Connected in onResume and disconnected in onPause.
        locationTracker = new LocationTracker(this, this, new LocationTracker.OnGoogleClientConnected() {
            public void onGoogleClientConnected(Bundle bundle) {
                // Nothing to do when the client connects.
            }
        });

        // A recreated activity keeps the page the pager restored.
        if (savedInstanceState == null) {
            // Index 0 is already the pager's first page. An index of -1 (home is not a visible
            // page) leaves the first page shown.
            int homeIndex = pagesNodes.indexOf(tree.getHomeNode());
            if (homeIndex > 0) {
                pager.setCurrentItem(homeIndex, false);
            }
            // "node" wins over "fromStatusBar" when both are given.
            Node startNode = (Node) getIntent().getSerializableExtra(INTENT_NODE);
            if (startNode == null) {
                startNode = (Node) getIntent().getSerializableExtra(INTENT_FROM_STATUS_BAR);
            }
            if (startNode != null) {
                // A hidden page opens its own screen on top of this one.
                openPage(startNode);
            }
        }
        // onPageSelected does not fire for the page the pager starts on or restores, so that page
        // is set up here. This may repeat the call made when the item changed above.
        onPageChanged(pager.getCurrentItem());

        super.onCreateEnd(savedInstanceState);
    }

    /**
     * Settings shown as toolbar buttons get an icon at the end of the toolbar; the others are in
     * the side menu.
     */
    protected void setupToolbarTiles(Settings settings) {
        for (Setting setting : settings.getXSettings()) {
            if (setting.isNavBarButton()) {
                View icon = new ToolbarTileItem(this, setting).getView();
                toolbar.addView(icon, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
            }
        }
    }

    /**
     * Gives every tab its title and, when the page has one, its icon.
     */
    protected void setupTabs() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Tab i matches adapter position i.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = inflater.inflate(R.layout.page_tab, tabLayout, false);
            TextView title = (TextView) tabView.findViewById(R.id.tab_title);
            ImageView icon = (ImageView) tabView.findViewById(R.id.tab_icon);

            title.setText(pagesAdapter.getPageTitle(i));
            if (pagesAdapter.getTabTitleHidden(i)) {
                title.setVisibility(View.GONE);
            }

            String iconUrl = pagesAdapter.getTabIconUrl(i);
            // A null or empty url hides the icon.
            if (iconUrl != null && !iconUrl.isEmpty()) {
                RequestCreator request = Picasso.with(this).load(iconUrl);
                Integer width = pagesAdapter.getTabIconWidth(i);
                Integer height = pagesAdapter.getTabIconHeight(i);
                // Width and height are in dp and are used only when both are given. Otherwise the
                // image keeps its own size.
                if (width != null && height != null) {
                    request.resize(IliActivity.dpToPixels(width), IliActivity.dpToPixels(height));
                }
                request.into(icon);
            } else {
                icon.setVisibility(View.GONE);
            }
            tabLayout.getTabAt(i).setCustomView(tabView);
        }
    }

    /**
     * Colours the tabs like the action bar and shows the mark on tabs with something new.
     */
    protected void updateTabs() {
        int backgroundColor = getActionbarBackgroundColor();
        int textColor = getActionbarTextColor();
        tabLayout.setBackgroundColor(backgroundColor);
        tabLayout.setSelectedTabIndicatorColor(textColor);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = tabLayout.getTabAt(i).getCustomView();
            // Tabs without a custom view (see setupTabs) are left as they are.
            if (tabView == null) {
                continue;
            }
            ((TextView) tabView.findViewById(R.id.tab_title)).setTextColor(textColor);
            ImageView icon = (ImageView) tabView.findViewById(R.id.tab_icon);
            // A mask icon is drawn in the text colour.
            if (pagesAdapter.getTabIconIsMask(i)) {
                icon.setColorFilter(textColor);
            }
            // Marked when either of the adapter's checks finds something new for the page.
            boolean marked = pagesAdapter.hasNotifications(i) || pagesAdapter.shouldBeNotified(i);
            tabView.findViewById(R.id.tab_badge).setVisibility(marked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the side menu. The drawer's own indicator is off (SideBarAdapter), so the toolbar's
     * navigation icon is the slider, and tapping it opens or closes the drawer.
     */
    protected void setupSideBar() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        sideBar = (ListView) findViewById(R.id.left_drawer);
        slider = new DrawerArrowDrawable(this);
        toolbar.setNavigationIcon(slider);

        IliDispatcher dispatcher = IliApplication.getInstance().getDispatcher();
        sideBarItems = dispatcher.getGenerateSideBarItems().create().populateSettingsAdapter(this);
        sideBarAdapter = dispatcher.getSideBarAdapter(this, sideBar, toolbar, drawerLayout, sideBarItems, slider);
        sideBarAdapter.getToggle().setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        sideBar.setAdapter(sideBarAdapter);
    }

    /**
     * The page at this position became the shown one.
     */
    protected void onPageChanged(int position) {
        // Guards against an empty page list and against any position outside it.
        if (position < 0 || position >= pagesNodes.size()) {
            return;
        }
        node = pagesNodes.get(position);
        Page page = (Page) node.getModel();
        setTitle(page.getTitle());
        super.styleActionBar(page);
        // Only a page of squares can be searched; a single-item page shows its item alone. The
        // search box starts empty, so no page stays filtered.
        search("");
        activateSearchFeature(!page.isSingleItemPage());
        slider.setColor(getActionbarTextColor());
        // Clears only the page's own badge, locally and on the server. Badges of nodes under it
        // stay.
        IliApplication.getInstance().getNotificationTracker().markVisited(node);
        // Runs after markVisited, so the current tab's mark already reflects the cleared badge.
        updateTabs();
    }

    /**
     * Shows the given page: a visible page by its tab, a hidden page on its own screen.
     */
    public void openPage(Node pageNode) {
        int index = pagesNodes.indexOf(pageNode);
        if (index >= 0) {
            openPage(index);
        } else if (pageNode.getType() == NodeType.Page) {
            Intent intent = new Intent(this, IliApplication.getInstance().getDispatcher().getHiddenPageActivity());
            intent.putExtra(INTENT_NODE, pageNode);
            startActivity(intent);
        }
    }

    public void openPage(int position) {
        // A listing shown over the pager is closed first.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Scrolls smoothly, and the change listener then calls onPageChanged.
        pager.setCurrentItem(position);
    }

    /**
     * Shows a fragment over the pager until back is pressed (the favorites and following
     * listings).
     */
    public void openFragment(Fragment fragment) {
        // A second listing covers the first, and both stay on the back stack, so back returns to
        // the first.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.page_overlay_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public int getCurrent() {
        return pager.getCurrentItem();
    }

    public void exitPageActivity() {
        finish();
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    /**
     * The device's last known location, or null without the location permission.
     */
    public android.location.Location getCurrentLocation() {
        // Without the permission the tracker is not asked for a location.
        if (locationTracker.checkPermission()) {
            return locationTracker.getLastKnownLocation();
        }
        return null;
    }

    /**
     * Offers to pick a new profile picture or to remove the current one.
     */
    public void showChangeProfilePictureMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add(Menu.NONE, MENU_CHANGE_PICTURE, Menu.NONE, R.string.change_profile_picture);
        popupMenu.getMenu().add(Menu.NONE, MENU_REMOVE_PICTURE, Menu.NONE, R.string.remove_profile_picture);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_CHANGE_PICTURE) {
                    // The upload ends in onProfilePictureChange (IliPhotoUploader).
                    selectAndUploadImage(null, true);
                } else {
                    removeProfilePicture();
                }
                return true;
            }
        });
        popupMenu.show();
    }

    private void removeProfilePicture() {
        IliApplication.getInstance().getIliRequester().removeProfilePicture(new NetworkResponseHandler<JsonObject>() {
            @Override
            public void onSuccess(JsonObject result) {
                // The picture is cleared at once, then the profile is fetched again.
                onProfilePictureChange(null);
                Profile.fetchProfile(PageActivity.this);
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }

            @Override
            public void handleCommonErrorBehaviour() {
                // On failure the picture stays and the user sees an error.
                Toast.makeText(PageActivity.this, R.string.error, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onProfilePictureChange(Bitmap bitmap) {
        // The side menu header shows the picture.
        for (SideBarItem item : sideBarItems) {
            // Only items that show the picture are told.
            if (item instanceof ProfilePicture) {
                ((ProfilePicture) item).onProfilePictureChange(bitmap);
            }
        }
    }

    /**
     * A square was tapped on a page: its screen opens, or, for a page, the page is shown.
     */
    @Override
    public void onItemSelected(Node child, Square square) {
        Intent intent = onItemSelectedCommonBehaviour(child, square);
        if (intent == null) {
            // No intent means the square links to a page. A node that is neither a visible page
            // nor a page opens nothing.
            openPage(child);
            return;
        } else if (TileActivity.EMPTY_HTML_LINK.equals(intent.getStringExtra("tile"))) {
            return;
        }
        IliActivity.addNotificationMark(intent, square.getLinkto(), square.getLinkId());
        startActivity(intent);
    }

    /**
     * A tile was tapped in a tile list shown as a page: it opens on the tile screen.
     */
    @Override
    public void onItemSelected(Node tileNode, String pageNodeId) {
        Intent intent = new Intent(this, IliApplication.getInstance().getDispatcher().getTileActivityClass());
        intent.putExtra(INTENT_NODE, tileNode);
        // The node's model must be a Tile.
        intent.putExtra(TileActivity.INTENT_TITLE, ((Tile) tileNode.getModel()).getTitle());
        startActivity(intent);
    }

    // The tile list fragment keeps its own node up to date, so there is nothing to do here.
    @Override
    public void onUpdate(int amountOfTiles, String pageNodeId) {
    }

    @Override
    public void onItemTriggered(Node tileNode, String pageNodeId) {
    }

    @Override
    public void onItemDeactivated(Node tileNode, String pageNodeId) {
    }

    /**
     * A tile shown as a page asked to play a stream.
     */
    @Override
    public void onClickStreamListener(LiveStream stream) {
        Fragment fragment = pagesAdapter.getCurrentFragment();
        // Only a tile fragment shown as the current page can play a stream. Otherwise the request
        // is dropped.
        if (fragment instanceof TileFragment) {
            ((TileFragment) fragment).startNewLiveStream(stream);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. After that it closes an open listing, and only then
        // leaves the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        locationTracker.connectGoogleApiClient();
        // Login state, favorites and badges may have changed on another screen.
        updateSideBar();
        updateTabs();
        // Follows are fetched only while logged in. Otherwise the stored follows stay as they are.
        if (IliApplication.getInstance().getPreferencesManager().getLoggedIn()) {
            loadFollowing();
        }
        super.onResumeEnd();
    }

    protected void updateSideBar() {
        // A new item list each time, so onProfilePictureChange reaches the items now shown.
        sideBarItems = IliApplication.getInstance().getDispatcher().getGenerateSideBarItems().create().populateSettingsAdapter(this);
        sideBarAdapter.updateSettingsAdapter(sideBarItems);
    }

    /**
     * The user's follows are kept by the server; the side menu's following item lists them.
     */
    private void loadFollowing() {
        IliApplication.getInstance().getIliRequester().getFollows(new NetworkResponseHandler<List<String>>() {
            @Override
            public void onSuccess(List<String> following) {
                // A null list keeps the stored follows. An empty list clears them.
                if (following != null) {
                    IliApplication.getInstance().getPreferencesManager().setFollowing(following);
                    updateSideBar();
                }
            }

            @Override
            public void onRequestAddedToQueue(int requestId) {
            }

            @Override
            public void handleCommonErrorBehaviour() {
            }
        });
    }

    @Override
    protected void onPause() {
        // Disconnected before super.onPause, the reverse of onResume, which connects after
        // super.onResume.
        locationTracker.disconnectGoogleApiClient();
        super.onPause();
        super.onPauseEnd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        super.onDestroyEnd();
    }
}
