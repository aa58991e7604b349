/*
 * Side menu row whose title and target activity both depend on the Functionality passed in:
 * LOGIN_OR_SIGNUP picks the authentication activity, and any other value picks the profile
 * activity.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import android.content.Intent;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;

/**
 * Side menu row that opens the login/signup screen (LOGIN_OR_SIGNUP) or the user's profile
 * (PROFILE).
 */
public class ProfileItem extends SideBarItem {

    /**
     * Fixed at construction; getView and onClick only test for LOGIN_OR_SIGNUP, so a null value
     * acts the same as PROFILE.
     */
    private Functionality functionality;

    public ProfileItem(PageActivity pageActivity, int backgroundColor, int fontColor, Functionality functionality) {
        super(pageActivity, backgroundColor, fontColor);
        this.functionality = functionality;
    }

    @Override
    public View getView() {
        int title = (functionality == Functionality.LOGIN_OR_SIGNUP) ? R.string.login_or_signup : R.string.profile;
        return getItemView(R.drawable.profile, pageActivity.getString(title));
    }

    @Override
    public void onClick(View view) {
        Class<?> activityClass;
        if (functionality == Functionality.LOGIN_OR_SIGNUP) {
            // Both activity classes come from the dispatcher at tap time, not when the row is
            // built.
            activityClass = IliApplication.getInstance().getDispatcher().getAuthenticationActivityClass();
        } else {
            activityClass = IliApplication.getInstance().getDispatcher().getProfileActivityClass();
        }
        pageActivity.startActivity(new Intent(pageActivity, activityClass));
        pageActivity.closeDrawers();
    }
}
