package com.zalsatix.eventbrowser.page;

import android.os.Bundle;

import com.zalsatix.model.FavoritesPage;

/**
 * Grid of the squares the user marked as favorites, styled like the home page.
 */
public class FavoritesFragment extends PageFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The page is built from the stored favorites when the fragment is first created; a
        // recreated fragment keeps its saved arguments.
        if (getArguments() == null) {
            Bundle args = new Bundle();
            // Built only when there are no arguments yet.
            args.putSerializable("node", new FavoritesPage(null).getNode());
            setArguments(args);
        }
        // The arguments are set before super.onCreate, so "node" is already there when the
        // fragment is created.
        super.onCreate(savedInstanceState);
    }
}
