/*
 * Side menu row that draws a plain icon-and-title row and, when tapped, starts the account
 * cancellation activity and then closes the drawer.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Side menu row that opens the screen for cancelling the account.
 */
public class CancelAccountItem extends SideBarItem {

    public CancelAccountItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return getItemView(R.drawable.side_item_cancel_account, pageActivity.getString(R.string.cancel_account));
    }

    @Override
    public void onClick(View view) {
        // The activity class is taken from the application's dispatcher on each tap, so the screen
        // that opens is whatever class the dispatcher returns at that moment.
        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getCancelAccountActivityClass());
        pageActivity.startActivity(intent);
        pageActivity.closeDrawers();
    }
}
