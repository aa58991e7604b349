/*
 * Robolectric tests, run by AppTestRunner, that drive the main PageActivity: its page tabs,
 * toolbar, search, square grid, square taps, side-menu items, language and location choices, and
 * the favourites and following overlays. Each test gets a PageActivity from
 * AppHost.startToMainScreen("2468"). Changes that land later are awaited with AppHost.waitFor,
 * which takes a description and a condition. Screens that a tap starts are checked through
 * AppHost.nextStartedActivity or opened with AppHost.launchNext. The private helpers at the end
 * find toolbar children, side-menu item classes and rows, rows of a nested list, and the overlay
 * grid, always reading views from the activity passed in.
 */
package com.zalsatix.eventbrowser.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.tabs.TabLayout;
import com.zalsatix.AppTestRunner;
import com.zalsatix.MorningStarCCCSplashActivity;
import com.zalsatix.datastructure.Node;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.authentication.AppLockActivity;
import com.zalsatix.eventbrowser.balance.BalanceActivity;
import com.zalsatix.eventbrowser.chat.ChatActivity;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.page.sidebar.AppLockItem;
import com.zalsatix.eventbrowser.page.sidebar.CreditsItem;
import com.zalsatix.eventbrowser.page.sidebar.FavoritesItem;
import com.zalsatix.eventbrowser.page.sidebar.FollowingItem;
import com.zalsatix.eventbrowser.page.sidebar.HomePageItem;
import com.zalsatix.eventbrowser.page.sidebar.LanguageItem;
import com.zalsatix.eventbrowser.page.sidebar.LocationsItem;
import com.zalsatix.eventbrowser.page.sidebar.CancelAccountItem;
import com.zalsatix.eventbrowser.page.sidebar.LogoutItem;
import com.zalsatix.eventbrowser.page.sidebar.NotificationsItem;
import com.zalsatix.eventbrowser.page.sidebar.PagesItem;
import com.zalsatix.eventbrowser.page.sidebar.ProfileItem;
import com.zalsatix.eventbrowser.page.sidebar.ProfileWindowItem;
import com.zalsatix.eventbrowser.page.sidebar.SideBarTileItem;
import com.zalsatix.eventbrowser.page.sidebar.VersionCode;
import com.zalsatix.eventbrowser.profile.ProfileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileActivity;
import com.zalsatix.eventbrowser.tiledetail.TileFragment;
import com.zalsatix.eventbrowser.tilelist.TileListActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;
import com.zalsatix.host.AppHost;
import com.zalsatix.host.Backend;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Page;
import com.zalsatix.model.Tile;

import com.zalsatix.utils.IliProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(AppTestRunner.class)
public class PageActivityTest {

    @Test
    public void mainScreenShowsPagesAsTabsWithSideMenuToolbarTilesAndSearch() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        TabLayout tabs = main.findViewById(R.id.page_tabs);
        String[] titles = {"Home", "About us", "Join us"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            // The tabs use custom views, so the title, badge and icon are looked up inside
            // getCustomView rather than read from the Tab itself.
            View tab = tabs.getTabAt(i).getCustomView();
            assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tab_title)).getText().toString());
            // the home page holds the week's new events; only the last page has an icon
            assertEquals(i == 0, tab.findViewById(R.id.tab_badge).getVisibility() == View.VISIBLE);
            assertEquals(i == 2, tab.findViewById(R.id.tab_icon).getVisibility() == View.VISIBLE);
        }

        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // A one-element array lets the anonymous listener record the latest state, because a local
        // captured by an inner class must be effectively final.
        int[] drawerState = {DrawerLayout.STATE_IDLE};
        drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                drawerState[0] = newState;
            }
        });
        // The navigation button has no id here, so it is found by class; the helper's suffix match
        // also accepts subclasses such as AppCompatImageButton.
        toolbarChild(toolbar, ImageButton.class).performClick();
        // The wait ends on STATE_SETTLING, the state the drawer enters while it moves, not on a
        // fully opened drawer.
        AppHost.waitFor("the side menu to slide open", () -> drawerState[0] == DrawerLayout.STATE_SETTLING);

        // the settings' nav-bar button opens its page
        toolbarChild(toolbar, ImageView.class).performClick();
        Intent help = AppHost.nextStartedActivity();
        assertEquals(TileActivity.class.getName(), help.getComponent().getClassName());
        // The started screen's "node" extra must hold a Node whose model is a Tile linking to the
        // CMS server URL plus /content/help; any other model type fails the cast.
        assertEquals(IliProperties.getInstance().getCmsServerUrl() + "/content/help", ((Tile) ((Node) help.getSerializableExtra("node")).getModel()).getLinkTo());

        SearchView search = (SearchView) toolbar.getMenu().getItem(0).getActionView();
        // Passing false sets the query without submitting it, and the filter still applies: "week"
        // leaves one of the home page's eight squares.
        search.setQuery("week", false);
        assertEquals(1, Squares.grid(main).getAdapter().getItemCount());
        // the next page, named in the toolbar, is not filtered; back home, the empty box shows all
        tabs.getTabAt(1).select();
        // Four and eight are the full square counts of About us and Home, so reaching them shows
        // that no filter is applied.
        AppHost.waitFor("the about page", () -> Squares.grid(main).getAdapter().getItemCount() == 4);
        assertEquals("About us", toolbar.getTitle().toString());
        tabs.getTabAt(0).select();
        AppHost.waitFor("the home page", () -> Squares.grid(main).getAdapter().getItemCount() == 8);
        assertEquals("Home", toolbar.getTitle().toString());

        // a single-item page shows its tile itself, with nothing to search
        tabs.getTabAt(2).select();
        // The new page's fragment appears only after the tab is selected, so the test polls until
        // the current fragment is a TileFragment before reading its WebView.
        AppHost.waitFor("the single-item page", () -> main.pagesAdapter.getCurrentFragment() instanceof TileFragment);
        WebView tile = main.pagesAdapter.getCurrentFragment().getView().findViewById(R.id.tile_detail);
        assertEquals(IliProperties.getInstance().getCmsServerUrl() + "/content/join", shadowOf(tile).getLastLoadedUrl());
        // An empty toolbar menu means that page offers no search action.
        assertEquals(0, toolbar.getMenu().size());
    }

    @Test
    public void pageGridPlacesSquaresByThePageLayoutAndShowsTheirState() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        RecyclerView grid = Squares.grid(main);
        // The home page lays its squares out in two columns; the About page later settles to one.
        assertEquals(2, ((StaggeredGridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // "orderFirst" puts the wide live stream before the squares listed above it
        View live = Squares.square(main, "Live now");
        assertEquals(0, grid.getChildAdapterPosition(live));
        assertTrue(((StaggeredGridLayoutManager.LayoutParams) live.getLayoutParams()).isFullSpan());
        // The top padding is 8 density-independent pixels turned into pixels: a density of 1.0
        // gives 8 and a density of 2.0 gives 16, with Math.round matching the whole-pixel value.
        assertEquals(Math.round(8 * main.getResources().getDisplayMetrics().density), live.getPaddingTop());
        assertEquals(View.VISIBLE, live.findViewById(R.id.liveVideoIcon).getVisibility());
        assertEquals("128", ((TextView) live.findViewById(R.id.people_count)).getText().toString());

        View events = Squares.square(main, "This week");
        assertFalse(((StaggeredGridLayoutManager.LayoutParams) events.getLayoutParams()).isFullSpan());
        // The notification image shows on "This week" but stays GONE on "News", so it is set per
        // square and not for the whole grid.
        assertEquals(View.VISIBLE, events.findViewById(R.id.square_notification_image_view).getVisibility());
        assertEquals(View.GONE, Squares.square(main, "News").findViewById(R.id.square_notification_image_view).getVisibility());

        // the dynamic square shows the alternative its manifest has for a phone in portrait
        View offer = Squares.square(main, "Two tickets for one this week");
        // Only one of the two frames is visible: the dynamic one shows and the static one is GONE.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.frameLayout_dynamicSquare).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.frameLayout_staticSquare).getVisibility());

        // openPage switches the page directly, without a tab tap, and the span count follows the
        // new page.
        main.openPage(1);
        AppHost.waitFor("the about page", () -> ((StaggeredGridLayoutManager) Squares.grid(main).getLayoutManager()).getSpanCount() == 1);
    }

    @Test
    public void aSquareShownWhereAWideOneWasTakesOneColumn() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // The search view is the action view of the toolbar menu's first item.
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.my_toolbar)).getMenu().getItem(0).getActionView();
        // each search shows other squares, so their places on screen pass from one square to another
        for (String query : new String[] {"Live", "News", "Lobby"}) {
            search.setQuery(query, false);
            // Each query waits until position 0 has a view holder, meaning the filtered grid has
            // laid out at least one square before the next query.
            AppHost.waitFor("the squares found", () -> Squares.grid(main).findViewHolderForAdapterPosition(0) != null);
        }
        View lobby = Squares.square(main, "Lobby chat");
        // After "Live" put the full-span live square first, the lobby square later shown at that
        // place must not keep full-span layout params.
        assertFalse(((StaggeredGridLayoutManager.LayoutParams) lobby.getLayoutParams()).isFullSpan());
    }

    @Test
    public void aPageGivenNewDataShowsItsBannerAndOpensItsLink() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        String cms = IliProperties.getInstance().getCmsServerUrl();
        // The page is built from inline JSON with the app's Gson, nested under a "page" key; the
        // banner image and the banner link both sit under the CMS URL.
        Page home = IliApplication.gson().fromJson("{\"page\": {\"_id\": \"home\", \"title\": \"Home\", \"isHome\": true, "
                + "\"top_banner\": \"" + cms + "/content/banner.png\", \"topBannerUrl\": \"" + cms + "/content/spring\"}}", Page.class);
        PageFragment page = (PageFragment) main.pagesAdapter.getCurrentFragment();
        // The node of the current fragment is replaced before setupBanner runs, so the banner is
        // built from this page's fields.
        page.setNode(new Node(home.getId(), "page", home));
        page.setupBanner(false);
        page.getView().findViewById(R.id.banner_view).performClick();
        // The banner tap opens the topBannerUrl link, not the top_banner image address.
        assertEquals(cms + "/content/spring", ((Tile) ((Node) AppHost.nextStartedActivity().getSerializableExtra("node")).getModel()).getLinkTo());
    }

    @Test
    public void eachKindOfSquareOpensItsScreen() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // Each row pairs a square's title with the activity class its tap must start.
        Object[][] kinds = {{"Welcome", TileActivity.class}, {"This week", TileListActivity.class},
                {"News", TileListActivity.class}, {"Live now", LiveStreamActivity.class},
                {"Lobby chat", ChatActivity.class}, {"Two tickets for one this week", TileActivity.class}};
        for (Object[] kind : kinds) {
            Squares.open(main, (String) kind[0]);
            // The title is the assertion message, so a failure names the square that opened the
            // wrong screen.
            assertEquals(kind[0].toString(), ((Class<?>) kind[1]).getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        }

        Squares.open(main, "About us");
        assertEquals(1, main.getCurrent());
        // A page square only switches to tab 1; the null check shows that Robolectric has no
        // started activity queued.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Squares.open(main, "Members");
        // The default false makes a missing categories-list extra fail the check.
        assertTrue(AppHost.nextStartedActivity().getBooleanExtra(TileListActivity.INTENT_CATEGORIES_LIST, false));
        Squares.open(main, "Quiz");
        // Only the latest toast is read, so any earlier toast does not affect this check.
        assertEquals("Error from server", ShadowToast.getTextOfLatestToast());

        Squares.open(main, "Board room");
        // launchNext creates the HiddenPageActivity from the intent queued by the tap; its action
        // bar shows the square's title.
        HiddenPageActivity board = AppHost.launchNext(HiddenPageActivity.class);
        assertEquals("Board room", board.getSupportActionBar().getTitle());
        RecyclerView boardGrid = board.findViewById(R.id.grid_view);
        // The hidden page's grid fills later, so the test waits for a holder at position 0 before
        // tapping it.
        AppHost.waitFor("the hidden page's square", () -> boardGrid.findViewHolderForAdapterPosition(0) != null);
        boardGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals("Minutes", AppHost.nextStartedActivity().getStringExtra(TileActivity.INTENT_TITLE));
    }

    @Test
    public void sideMenuShowsItsItemsInOrderAndEachTapLeadsOn() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        // a guest: no favourites, following or credits; logout, as the app was chosen by PIN
        assertEquals(Arrays.asList(ProfileWindowItem.class, HomePageItem.class, ProfileItem.class, PagesItem.class,
                LanguageItem.class, LocationsItem.class, SideBarTileItem.class, NotificationsItem.class,
                AppLockItem.class, CancelAccountItem.class, LogoutItem.class, VersionCode.class), itemClasses(main));

        // a guest's names are not shown; the picture can be changed
        View header = tap(main, ProfileWindowItem.class);
        assertEquals(View.GONE, header.findViewById(R.id.nickname).getVisibility());
        header.findViewById(R.id.profile_picture).performClick();
        // The picture tap opens a popup menu with exactly two entries.
        assertEquals(2, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

        View pages = tap(main, PagesItem.class);
        // The Pages row holds a nested list, and innerRow finds its child titled "About us".
        innerRow(pages, "About us").performClick();
        assertEquals(1, main.getCurrent());
        tap(main, HomePageItem.class);
        assertEquals(0, main.getCurrent());

        tap(main, ProfileItem.class);
        assertEquals(ProfileActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        tap(main, SideBarTileItem.class);
        assertEquals("Terms", AppHost.nextStartedActivity().getStringExtra(TileActivity.INTENT_TITLE));
        tap(main, AppLockItem.class);
        Intent lock = AppHost.nextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // The false default makes a missing shouldAddNewPassword extra fail.
        assertTrue(lock.getBooleanExtra("shouldAddNewPassword", false));

        View notifications = tap(main, NotificationsItem.class);
        // After the tap, the stored push-notification setting is false and the row's title reads
        // "off".
        assertFalse(IliApplication.getInstance().getPreferencesManager().loadPushNotifications());
        assertEquals("Notifications: off", ((TextView) notifications.findViewById(R.id.title)).getText().toString());
        assertEquals("Version 17.0 (239)", ((TextView) tap(main, VersionCode.class).findViewById(R.id.title)).getText().toString());

        tap(main, LogoutItem.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MorningStarCCCSplashActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        assertNull(IliApplication.getInstance().getPreferencesManager().getLoginId());
    }

    @Test
    public void languageAndLocationChoicesReloadTheApp() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        innerRow(tap(main, LanguageItem.class), "norsk bokmål").performClick();
        IliPreferencesManager preferences = IliApplication.getInstance().getPreferencesManager();
        // The chosen row is stored as the code "nb".
        assertEquals("nb", preferences.getLanguageCode());
        // The splash screen and then a fresh PageActivity are launched in turn, and the later
        // side-menu taps use that new activity.
        AppHost.launchNext(MorningStarCCCSplashActivity.class);
        main = AppHost.launchNext(PageActivity.class);

        tap(main, LocationsItem.class);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's list is scanned for the "Park Stage" label, so the pick does not depend on
        // the order of locations in the data.
        for (int i = 0; i < picker.getListView().getCount(); i++) {
            if ("Park Stage".equals(picker.getListView().getItemAtPosition(i))) {
                AppHost.pick(picker, i);
            }
        }
        assertEquals("loc-park", preferences.getLocationId());
        // the app starts again with no earlier screen left behind
        assertTrue((shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        AppHost.launchNext(MorningStarCCCSplashActivity.class);
        AppHost.launchNext(PageActivity.class);
    }

    @Test
    public void favouritesAndFollowingListTheSquaresOfTheUser() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        IliPreferencesManager preferences = IliApplication.getInstance().getPreferencesManager();
        // the stream is liked on its screen; the follow was made elsewhere and is kept by the server
        ((LiveStream) IliApplication.getInstance().getCacheTree().getNode("stream-main", "livestream").getModel()).setBeenLiked(true);
        // The follow path ends with the stored login id and is sent with the stored token.
        Backend.post("counter/follow/morningstar-guest/page_about/" + preferences.getLoginId(), preferences.getToken());
        // as after a login (ProfileAsyncTask): logged in, the app starts again at the splash
        preferences.setLoggedIn();
        AppHost.launch(MorningStarCCCSplashActivity.class, new Intent());
        PageActivity loggedIn = AppHost.launchNext(PageActivity.class);
        // FollowingItem appears only after the logged-in menu has loaded, so the test waits for it
        // before checking the credits item.
        AppHost.waitFor("the following item", () -> itemClasses(loggedIn).contains(FollowingItem.class));
        assertTrue(itemClasses(loggedIn).contains(CreditsItem.class));

        tap(loggedIn, FavoritesItem.class);
        assertEquals(Arrays.asList("Live now"), overlayTitles(loggedIn));
        loggedIn.onBackPressed();
        // Back closes the overlay, and the test waits until its container is GONE.
        AppHost.waitFor("the pages again", () -> loggedIn.findViewById(R.id.page_overlay_container).getVisibility() == View.GONE);

        tap(loggedIn, FollowingItem.class);
        assertEquals(Arrays.asList("About us"), overlayTitles(loggedIn));
        overlayGrid(loggedIn).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the followed page's square switches to page 1 and hides the overlay; both must
        // hold for the wait to end.
        AppHost.waitFor("the followed page", () -> loggedIn.getCurrent() == 1
                && loggedIn.findViewById(R.id.page_overlay_container).getVisibility() == View.GONE);

        tap(loggedIn, CreditsItem.class);
        assertEquals(BalanceActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first toolbar child whose class's simple name ends with the requested simple
     * name. "AppCompatImageButton" ends with "ImageButton" but not with "ImageView", so the two
     * lookups in the first test stay distinct. No match throws AssertionError.
     */
    private static View toolbarChild(Toolbar toolbar, Class<?> type) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getClass().getSimpleName().endsWith(type.getSimpleName())) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("No " + type.getSimpleName() + " in the toolbar");
    }

    /**
     * Lists the side-menu adapter's item classes in adapter order; the tests compare this list for
     * order and use it to find an item's position.
     */
    private static List<Class<?>> itemClasses(PageActivity main) {
        ListView bar = main.findViewById(R.id.left_drawer);
        List<Class<?>> classes = new ArrayList<>();
        for (int i = 0; i < bar.getAdapter().getCount(); i++) {
            classes.add(bar.getAdapter().getItem(i).getClass());
        }
        return classes;
    }

    /** Taps the side menu's row of this item; returns the row. */
    private static View tap(PageActivity main, Class<?> item) {
        ListView bar = main.findViewById(R.id.left_drawer);
        // An item class that is not in the menu gives position -1, which never counts as visible,
        // so the wait below cannot succeed.
        int position = itemClasses(main).indexOf(item);
        bar.setSelection(position);
        AppHost.waitFor("the row", () -> position >= bar.getFirstVisiblePosition() && position <= bar.getLastVisiblePosition());
        // A ListView holds children only for visible rows, so the child index is the position
        // minus the first visible one: position 9 with row 4 first visible gives child 5.
        View row = bar.getChildAt(position - bar.getFirstVisiblePosition());
        // The position is also passed as the row id.
        bar.performItemClick(row, position, position);
        AppHost.waitFor("the tap", () -> true);
        return row;
    }

    /**
     * Searches only the direct children of the row's inner_list_view and returns the first whose
     * title matches; contentEquals compares the CharSequence without converting it to a String.
     */
    private static View innerRow(View row, String title) {
        ViewGroup inner = row.findViewById(R.id.inner_list_view);
        for (int i = 0; i < inner.getChildCount(); i++) {
            if (title.contentEquals(((TextView) inner.getChildAt(i).findViewById(R.id.title)).getText())) {
                return inner.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }

    /**
     * Waits for a fragment in the overlay container, then for its grid to be empty or to have laid
     * out position 0, so callers never read a half-built grid.
     */
    private static RecyclerView overlayGrid(PageActivity main) {
        AppHost.waitFor("the listing", () -> main.getSupportFragmentManager().findFragmentById(R.id.page_overlay_container) != null);
        RecyclerView grid = main.getSupportFragmentManager().findFragmentById(R.id.page_overlay_container).getView().findViewById(R.id.grid_view);
        AppHost.waitFor("its squares", () -> grid.getAdapter().getItemCount() == 0 || grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    /**
     * Reads the title of every adapter position. This relies on each position having a laid-out
     * view holder, so every listed square must be on screen.
     */
    private static List<String> overlayTitles(PageActivity main) {
        RecyclerView grid = overlayGrid(main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
