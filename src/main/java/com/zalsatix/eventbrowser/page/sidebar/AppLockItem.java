package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Side menu row that sets a password to lock the app, or removes the one that is set.
 */
public class AppLockItem extends SideBarItem {

    public AppLockItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        // The label is chosen from the stored hash each time the view is built, so it flips after
        // a password is set or removed.
        int title = hasPassword() ? R.string.remove_app_lock : R.string.set_app_lock;
        return getItemView(R.drawable.side_item_app_lock, pageActivity.getString(title));
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(pageActivity, IliApplication.getInstance().getDispatcher().getAppLockActivityClass());
        // The lock screen asks for the current password before removing it.
        if (hasPassword()) {
            intent.putExtra("shouldDeletePassword", true);
        } else {
            intent.putExtra("shouldAddNewPassword", true);
        }
        pageActivity.startActivity(intent);
        pageActivity.closeDrawers();
    }

    private boolean hasPassword() {
        // Null means no password. Both removeHashedAppPass and clearSession bring it back to null.
        return IliApplication.getInstance().getPreferencesManager().getHashedAppPass() != null;
    }
}
