/*
 * Side menu row that switches the page activity to the dispatcher's following fragment, keeping
 * the same activity, and then shuts the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Side menu row that shows the squares the user follows.
 */
public class FollowingItem extends SideBarItem {

    public FollowingItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return getItemView(R.drawable.side_item_following, pageActivity.getString(R.string.following));
    }

    @Override
    public void onClick(View view) {
        // The profile rows start a new activity, but this row does not; the fragment object is
        // fetched from the dispatcher again on every tap.
        pageActivity.openFragment(IliApplication.getInstance().getDispatcher().getFollowingInstance());
        pageActivity.closeDrawers();
    }
}
