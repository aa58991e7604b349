/*
 * Robolectric tests of the tile list screen that a main-screen square opens, checked against the
 * rows its list adapter builds. Tests filter the list through the toolbar search and click a row
 * to open the swiping tile navigator. They also feed updates straight to the list fragment and
 * check saved state and stream launching across recreation. openList and show build the screen
 * from the intent the square starts and wait until the adapter holds the expected row count, and
 * rows reads each row's title view. Counts passed to show must match what the server serves for
 * that square, or the wait never ends.
 */
package com.zalsatix.eventbrowser.tilelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.zalsatix.AppTestRunner;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.livestream.LiveStreamActivity;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.page.Squares;
import com.zalsatix.host.AppHost;
import com.zalsatix.model.LiveStream;
import com.zalsatix.model.Tile;
import com.zalsatix.model.Tiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(AppTestRunner.class)
public class TileListActivityTest {

    @Test
    public void eventListShowsTheServersEventsByDateAndSearchFiltersThem() throws Exception {
        // Rows come back in adapter order, so this assertion also fixes their order as the date
        // order.
        TileListActivity events = openList("This week", 3).get();
        // calendar rows: the event's own title and its date
        assertEquals(Arrays.asList("Open rehearsal at Harbour Hall", "Winter concert at Park Stage", "Carol singing in the square"), rows(events));
        // A null convertView makes the adapter inflate a fresh row; startsWith allows more text
        // after the date in the same view.
        assertTrue(((TextView) list(events).getAdapter().getView(0, null, list(events)).findViewById(R.id.calendar_date)).getText().toString().startsWith("14 Dec 2026"));

        // The search view is the action view of the toolbar menu's first item; passing false
        // filters as typed without submitting.
        SearchView search = (SearchView) ((Toolbar) events.findViewById(R.id.my_toolbar)).getMenu().getItem(0).getActionView();
        search.setQuery("concert", false);
        assertEquals(Arrays.asList("Winter concert at Park Stage"), rows(events));
        // An empty query lifts the filter, so all three rows return.
        search.setQuery("", false);
        assertEquals(3, rows(events).size());
    }

    @Test
    public void staticAndCategoryListsShowTheirServerLists() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        Squares.open(main, "News");
        // The square starts the list's activity through an intent, which nextStartedActivity picks
        // up and show builds.
        TileListActivity news = show(AppHost.nextStartedActivity(), 3).get();
        assertEquals(Arrays.asList("New choir leader", "Tickets on sale", "Spring tour"), rows(news));
        // The Members square is on the main screen's page 1, so the main screen pages over before
        // opening it.
        main.openPage(1);
        Squares.open(main, "Members");
        assertEquals(Arrays.asList("Sopranos", "Basses"), rows(show(AppHost.nextStartedActivity(), 2).get()));
    }

    @Test
    public void navigatorSwipesBetweenTheTilesAndMarksTheShownOneVisited() throws Exception {
        // The controller is kept so the test can save the instance state at the end.
        ActivityController<TileListActivity> controller = openList("This week", 3);
        TileListActivity events = controller.get();
        ListView list = list(events);
        // Clicking row 1 opens the navigator on the second tile; the page counter view exists only
        // once the navigator is shown, hence the wait.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppHost.waitFor("the tile navigator", () -> events.findViewById(R.id.page_counter) != null);
        TextView counter = events.findViewById(R.id.page_counter);
        // The counter is one-based over the tile count: index 1 of 3 reads "2 / 3". The bar title
        // joins the list's title and the tile's title.
        assertEquals("2 / 3", counter.getText().toString());
        assertEquals("This week- Winter concert", events.getSupportActionBar().getTitle().toString());

        // The third tile still counts as unseen here; showing its page below marks it visited, so
        // the tracker then answers false.
        assertTrue(IliApplication.getInstance().getNotificationTracker().shouldBeNotified("ev-carols", null));
        ((ViewPager) events.findViewById(R.id.pager)).setCurrentItem(2);
        AppHost.waitFor("the next tile", () -> "3 / 3".contentEquals(counter.getText()));
        assertEquals("This week- Carol singing", events.getSupportActionBar().getTitle().toString());
        assertFalse(IliApplication.getInstance().getNotificationTracker().shouldBeNotified("ev-carols", null));
        // the screen keeps the shown tile to reopen it
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The saved id is the tile id with "tile" in front: "ev-carols" is kept as
        // "tileev-carols".
        assertEquals("tileev-carols", state.getString(TileListActivity.SELECTED_ID));
    }

    @Test
    public void rowsShowTheirOwnTileWithItsTitleWhereTheListsSettingsPlaceIt() throws Exception {
        PageActivity main = AppHost.startToMainScreen("2468");
        Squares.open(main, "News");
        TileListActivity news = show(AppHost.nextStartedActivity(), 3).get();
        ListView list = list(news);
        // the news list puts the text at the leading edge
        View first = list.getAdapter().getView(0, null, list);
        LinearLayout text = first.findViewById(R.id.linearLayout_textBackground);
        // The mask keeps only the horizontal part of the gravity, so vertical bits do not affect
        // the comparison.
        assertEquals(Gravity.START, text.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        // the list replaced in place (as on a live stream's screen): the first row shows the new first tile
        TileListFragment fragment = (TileListFragment) news.getSupportFragmentManager().findFragmentById(R.id.tile_list_container);
        // A new list is copied before reversing, so the fragment's own list keeps its order until
        // updateStateless gets the reversed one.
        ArrayList<Tile> reversed = new ArrayList<>(fragment.getCurrentTiles());
        Collections.reverse(reversed);
        fragment.updateStateless(reversed);
        // Reusing the first row as convertView checks that a recycled row is rebound: the old last
        // tile, "Spring tour", is now first.
        assertEquals("Spring tour", ((TextView) list.getAdapter().getView(0, first, list).findViewById(R.id.title)).getText().toString());

        // an event with no title of its own shows its activity title
        Squares.open(main, "This week");
        TileListActivity events = show(AppHost.nextStartedActivity(), 3).get();
        ((TileListFragment) events.getSupportFragmentManager().findFragmentById(R.id.tile_list_container)).getCurrentTiles().get(0).setTitle("");
        // The title is cleared on the fragment's own tile object, so the row built next reads the
        // changed tile.
        TextView title = list(events).getAdapter().getView(0, null, list(events)).findViewById(R.id.title);
        assertEquals(View.VISIBLE, title.getVisibility());
        // The row keeps the same visible text as before the title was cleared, so the fallback
        // gives the full row title.
        assertEquals("Open rehearsal at Harbour Hall", title.getText().toString());
    }

    @Test
    public void aStreamOpensFromTheShownTileAfterTheScreenIsRecreated() throws Exception {
        ActivityController<TileListActivity> controller = openList("This week", 3);
        ListView list = list(controller.get());
        // Opening the navigator first means the recreated screen must bring it back from saved
        // state before a stream is asked for.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppHost.waitFor("the tile navigator", () -> controller.get().findViewById(R.id.page_counter) != null);
        // A stream with only an _id is enough to start the live stream screen.
        controller.get().onClickStreamListener(IliApplication.gson().fromJson("{\"_id\":\"x\"}", LiveStream.class));
        assertEquals(LiveStreamActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
        // recreate builds a new activity instance, so controller.get() is read again after it.
        controller.recreate();
        TileListActivity events = controller.get();
        AppHost.waitFor("the tile navigator again", () -> events.findViewById(R.id.page_counter) != null);

        events.onClickStreamListener(IliApplication.gson().fromJson("{\"_id\":\"x\"}", LiveStream.class));
        assertEquals(LiveStreamActivity.class.getName(), AppHost.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void swipingOnAfterTilesLeaveTheListKeepsTheNavigatorGoing() throws Exception {
        TileListActivity events = openList("This week", 3).get();
        ListView list = list(events);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        AppHost.waitFor("the tile navigator", () -> events.findViewById(R.id.page_counter) != null);
        // Here the fragment is found by its tag rather than by its container id.
        TileListFragment fragment = (TileListFragment) events.getSupportFragmentManager().findFragmentByTag("TILE_LIST");
        ViewPager pager = events.findViewById(R.id.pager);

        // the first event ends while the second is shown; the user swipes back to the first place
        fragment.handleUpdate(new ArrayList<Tile>(), new ArrayList<>(Arrays.asList("ev-open")));
        pager.setCurrentItem(0);
        AppHost.waitFor("the second event first", () -> "1 / 2".contentEquals(((TextView) events.findViewById(R.id.page_counter)).getText()));
        // the last event ends too; a swipe on still shows the one left
        fragment.handleUpdate(new ArrayList<Tile>(), new ArrayList<>(Arrays.asList("ev-carols")));
        // After "ev-carols" goes too, only one page is left; asking for page 1 still ends on that
        // page with its title.
        pager.setCurrentItem(1);
        AppHost.waitFor("the one event left", () -> pager.getAdapter().getCount() == 1);
        assertEquals("This week- Winter concert", events.getSupportActionBar().getTitle().toString());
    }

    /** A list drops a tile it deactivates, also one without a picture. */
    @Test
    public void deactivatedTileWithoutAPictureIsDropped() {
        // "a" is listed as deactivated, so parsing drops it and only "b" stays; neither tile
        // carries a picture.
        Tiles tiles = IliApplication.gson().fromJson("{\"tilesList\":[{\"_id\":\"a\",\"title\":\"A\"},{\"_id\":\"b\",\"title\":\"B\"}],"
                + "\"deactivatedTiles\":[\"a\"]}", Tiles.class);
        assertEquals(1, tiles.getTilesList().size());
        assertEquals("b", tiles.getTilesList().get(0).getId());
    }

    /** From the main screen, the list a square opens, once it shows its rows. */
    private static ActivityController<TileListActivity> openList(String square, int rows) throws Exception {
        Squares.open(AppHost.startToMainScreen("2468"), square);
        return show(AppHost.nextStartedActivity(), rows);
    }

    private static ActivityController<TileListActivity> show(android.content.Intent intent, int rows) {
        ActivityController<TileListActivity> controller = Robolectric.buildActivity(TileListActivity.class, intent).setup();
        // The adapter can be null until the list's data arrives, so the wait checks it before
        // counting rows.
        AppHost.waitFor(rows + " rows", () -> list(controller.get()).getAdapter() != null && list(controller.get()).getAdapter().getCount() == rows);
        return controller;
    }

    private static ListView list(TileListActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    private static List<String> rows(TileListActivity activity) {
        ListView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convertView and read through its title view.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
