package com.zalsatix.eventbrowser.page.sidebar;

import android.view.View;
import android.widget.TextView;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.eventbrowser.utils.IliPreferencesManager;

/**
 * Side menu row that turns push notifications on or off; the row tells the current state.
 */
public class NotificationsItem extends SideBarItem {

    public NotificationsItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return getItemView(R.drawable.side_item_notifications, pageActivity.getString(getTitle()));
    }

    @Override
    public void onClick(View view) {
        // apply() updates the in-memory preferences at once, so the getTitle() call below already
        // reads the new value.
        IliPreferencesManager preferencesManager = IliApplication.getInstance().getPreferencesManager();
        // Received pushes are dropped while this is off (GcmIntentService).
        preferencesManager.savePushNotifications(!preferencesManager.loadPushNotifications());
        ((TextView) view.findViewById(R.id.title)).setText(getTitle());
    }

    private int getTitle() {
        // The default is true, so a fresh install shows notifications as on.
        return IliApplication.getInstance().getPreferencesManager().loadPushNotifications()
                ? R.string.notifications_on : R.string.notifications_off;
    }
}
