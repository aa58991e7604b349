/*
 * Side menu row that opens a cancelable confirmation dialog when tapped; only the positive button
 * logs out, while cancel or back leaves the session as it was.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.utils.IliAlertDialogUtils;

/**
 * Side menu row that logs the user out, after asking.
 */
public class LogoutItem extends SideBarItem {

    public LogoutItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        return getItemView(R.drawable.side_item_logout, pageActivity.getString(R.string.logout));
    }

    @Override
    public void onClick(View view) {
        // The negative button has a null listener, so it only closes the dialog;
        // setCancelable(true) lets the back key close it too.
        AlertDialog.Builder builder = new AlertDialog.Builder(pageActivity, R.style.AppSpecializedDialogs)
                .setTitle(R.string.logout)
                .setMessage(R.string.logoutMessage)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null);

        // The positive button goes through a shared util instead of the builder; its listener
        // keeps this row's activity so the logout can restart from it.
        IliAlertDialogUtils.setPositiveButton(builder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the session and the cached tree, then restarts at the splash screen.
                IliApplication.getInstance().logoutAndClearCache(pageActivity);
            }
        });

        builder.show();
    }
}
