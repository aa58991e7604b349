package com.zalsatix.eventbrowser.page;

import android.os.Bundle;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.BaseSquareListingPage;
import com.zalsatix.model.SideMenuNodeId;

import java.util.HashSet;
import java.util.Set;

/**
 * Grid of the squares the user follows, styled like the home page.
 */
public class FollowingFragment extends PageFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // As in FavoritesFragment, the page is built only when the fragment is first created.
        if (getArguments() == null) {
            // Copied, so this page's set and the stored follows do not share one set object.
            Set<String> following = new HashSet<String>(IliApplication.getInstance().getPreferencesManager().getFollowing());
            Bundle args = new Bundle();
            args.putSerializable("node", new FollowingPage(following).getNode());
            setArguments(args);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The followed squares, keyed "linkTo_linkId" like the favorites.
     */
    public static class FollowingPage extends BaseSquareListingPage {

        public FollowingPage(Set<String> squareIds) {
            super(SideMenuNodeId.FOLLOWING, squareIds, IliApplication.getInstance().getResources().getString(R.string.following));
        }

        @Override
        public Set<String> getSquareIds(Set<String> squareIds) {
            // The given ids are returned unchanged, so the page lists exactly the followed
            // squares.
            return squareIds;
        }
    }
}
