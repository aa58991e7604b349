/*
 * Side menu row whose tap opens the home node of the application's cache tree as a page and then
 * closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Side menu row that goes back to the home page.
 */
public class HomePageItem extends SideBarItem {

    public HomePageItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return getItemView(R.drawable.side_item_home, pageActivity.getString(R.string.home));
    }

    @Override
    public void onClick(View view) {
        // The home node is read from the cache tree at tap time rather than when the row is built,
        // so a tree stored after the menu was made is the one opened.
        pageActivity.openPage(IliApplication.getInstance().getCacheTree().getHomeNode());
        pageActivity.closeDrawers();
    }
}
