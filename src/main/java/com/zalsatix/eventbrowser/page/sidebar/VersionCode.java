package com.zalsatix.eventbrowser.page.sidebar;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Last side menu row: shows the app's version; tapping it does nothing.
 */
public class VersionCode extends SideBarItem {

    private static final String TAG = VersionCode.class.getSimpleName();

    public VersionCode(PageActivity pageActivity, int backgroundColor, int fontColor) {
        super(pageActivity, backgroundColor, fontColor);
    }

    @Override
    public View getView() {
        // Stays empty if the package lookup fails, leaving a blank row instead of a crash.
        String version = "";
        try {
            PackageInfo pInfo = pageActivity.getPackageManager().getPackageInfo(pageActivity.getPackageName(), 0);
            // The version resource is formatted with versionName first, then versionCode.
            version = pageActivity.getString(R.string.version, pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package not found", e);
        }
        // Any drawable will do here, since the icon is hidden below.
        View listItem = getItemView(R.drawable.side_item_home, version);
        // No icon, but its space is kept so the text lines up with the other rows.
        listItem.findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        return listItem;
    }

    @Override
    public void onClick(View view) {
    }
}
