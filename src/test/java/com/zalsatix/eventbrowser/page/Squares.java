package com.zalsatix.eventbrowser.page;

import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.host.AppHost;

import java.util.ArrayList;

/** What a user finds on the main screen: the shown page's grid, the square showing a text, the side menu's items. */
public final class Squares {

    /**
     * Static helpers only; never instantiated.
     */
    private Squares() {
    }

    public static RecyclerView grid(PageActivity main) {
        return main.pagesAdapter.getCurrentFragment().getView().findViewById(R.id.grid_view);
    }

    /** The square that shows this text, scrolled into view, once it shows it. */
    public static View square(PageActivity main, String text) {
        // A one-slot array lets the waiting lambda hand the found view back, since a lambda can
        // only capture effectively final locals.
        View[] square = new View[1];
        AppHost.waitFor("a square showing " + text, () -> (square[0] = find(main, text)) != null);
        return square[0];
    }

    private static View find(PageActivity main, String text) {
        RecyclerView grid = grid(main);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Copied because the lambda below cannot capture the changing loop variable.
            int position = i;
            grid.scrollToPosition(position);
            // The view holder exists only once the scrolled-to row is laid out. Reading it earlier
            // gives null, and .itemView would throw.
            AppHost.waitFor("square " + position, () -> grid.findViewHolderForAdapterPosition(position) != null);
            View item = grid.findViewHolderForAdapterPosition(position).itemView;
            ArrayList<View> found = new ArrayList<>();
            item.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return item;
            }
        }
        // Null when no square shows the text, so square() keeps waiting.
        return null;
    }

    public static void open(PageActivity main, String text) {
        square(main, text).performClick();
        AppHost.waitFor("the tap", () -> true);
    }

    /** Taps the side menu's item of this class. */
    public static void tapSideBarItem(PageActivity main, Class<?> type) {
        ListView sideBar = main.findViewById(R.id.left_drawer);
        for (int i = 0; i < sideBar.getAdapter().getCount(); i++) {
            if (type.isInstance(sideBar.getAdapter().getItem(i))) {
                // The loop has no break, so every item of this class is tapped, not only the
                // first.
                sideBar.performItemClick(sideBar.getAdapter().getView(i, null, sideBar), i, i);
            }
        }
    }
}
