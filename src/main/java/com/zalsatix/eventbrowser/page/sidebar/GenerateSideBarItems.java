/*
 * Builds the ordered list of sidebar entries from the cached tree's settings and the stored login,
 * favorites, following, location, pin and lock preferences. populateSettingsAdapter decides which
 * entries appear and in what order. The protected get methods build single items and return null
 * to leave one out, so a subclass can change an entry by overriding them. Entries appear in this
 * order: profile header, home, favorites, following, profile, credits, pages, language, locations,
 * extra settings, notifications, app lock, cancel account with logout, and version.
 */
package com.zalsatix.eventbrowser.page.sidebar;

import androidx.core.content.ContextCompat;

import com.zalsatix.datastructure.Tree;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.R;
import com.zalsatix.eventbrowser.page.PageActivity;
import com.zalsatix.model.Location;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Setting;
import com.zalsatix.model.Settings;
import com.zalsatix.utils.IliProperties;

import java.util.ArrayList;
import java.util.List;

public class GenerateSideBarItems {
    public ArrayList<SideBarItem> populateSettingsAdapter(PageActivity pageActivity) {
        Tree tree = IliApplication.getInstance().getCacheTree();
        Settings settings;
        ArrayList<SideBarItem> settingsList = new ArrayList<SideBarItem>();
        // Login state is read once here and reused for every check below.
        boolean loggedIn = IliApplication.getInstance().getPreferencesManager().getLoggedIn();
        // Without a cached tree no items are shown
        if ( tree != null) {
            settings = tree.getSettings();

            ProfileWindowItem profileWindowItem = getProfileWindowItem(loggedIn, pageActivity);
            // All regular entries share these colours; only the profile header uses the action bar
            // colours.
            int backgroundColor = ContextCompat.getColor(pageActivity, R.color.soft_white);
            int fontColor = ContextCompat.getColor(pageActivity, R.color.black);


            //Add the ProfileWindowItem
            if ( profileWindowItem != null){
                settingsList.add(profileWindowItem);
            }

            HomePageItem homePageItem = getHomepageItem(pageActivity, backgroundColor, fontColor);
            if ( homePageItem != null ){
                settingsList.add(homePageItem);
            }
            // Favorites and following appear only for a logged-in user whose list has at least one
            // entry.
            if ( loggedIn && IliApplication.getInstance().getPreferencesManager().getFavorites().size() > 0 ){
                settingsList.add(new FavoritesItem( pageActivity, backgroundColor, fontColor ));
            }
            if ( loggedIn && IliApplication.getInstance().getPreferencesManager().getFollowing().size() > 0 ){
                settingsList.add(new FollowingItem( pageActivity, backgroundColor, fontColor ));
            }
            ProfileItem profileItem = getProfileItem(loggedIn, pageActivity, backgroundColor, fontColor);
            if ( profileItem != null ){
                settingsList.add(profileItem);
            }
            // Credits need both a login and the settings flag.
            if (loggedIn && settings.hasCredits()) {
                settingsList.add(new CreditsItem(pageActivity, backgroundColor, fontColor));
            }
            PagesItem pagesItem = getPagesItem(pageActivity, backgroundColor, fontColor);
            if ( pagesItem != null ){
                settingsList.add(pagesItem);
            }
            LanguageItem languageItem = getLanguageItem(pageActivity, settings, backgroundColor, fontColor);
            if ( languageItem != null ){
                settingsList.add(languageItem);
            }
            LocationsItem locationsItem = getLocationsItem(pageActivity, backgroundColor, fontColor);
            if ( locationsItem != null ){
                settingsList.add(locationsItem);
            }
            //XSettings
            for ( Setting setting : settings.getXSettings() ){
                if ( setting.isNavBarButton() == false ){
                    settingsList.add(new SideBarTileItem( pageActivity, backgroundColor, fontColor, setting ));
                }
            }
            //Push Notifications
            if(settings.hasPushNotifications()) {
                NotificationsItem notificationsItem = getNotificationItem(pageActivity, backgroundColor, fontColor);
                if ( notificationsItem != null ){
                    settingsList.add(notificationsItem);
                }
            }
            //App Lock
            if(IliProperties.getInstance().getHasLockAbility()) {
                settingsList.add(new AppLockItem( pageActivity, backgroundColor, fontColor ));
            }
            //Add/Remove Account and Log out
            if(loggedIn || IliApplication.getInstance().getPreferencesManager().getPinApp()) {
                CancelAccountItem cancelAccountItem = getCancelAccountItem(pageActivity, backgroundColor, fontColor);
                if ( cancelAccountItem != null ){
                    settingsList.add( cancelAccountItem );
                }
                settingsList.add( new LogoutItem( pageActivity, backgroundColor, fontColor ) );
            }
            // Added unconditionally as the last entry whenever a tree exists.
            settingsList.add( new VersionCode(pageActivity, backgroundColor, fontColor) );

        }
        return settingsList;
    }

    protected NotificationsItem getNotificationItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        return new NotificationsItem( pageActivity, backgroundColor, fontColor );
    }

    /**
     * Returns null unless the app needs a profile. Login or signup is offered only when the user
     * is logged out and the app has authentication. Every other case, including a logged-out user
     * in an app without authentication, gets the profile function.
     */
    protected ProfileWindowItem getProfileWindowItem(boolean loggedIn, PageActivity pageActivity) {
        if ( IliApplication.getInstance().getPreferencesManager().getAppNeedsProfile() ) {
            if (!loggedIn && IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication()) {
                return new ProfileWindowItem(pageActivity,
                        pageActivity.getActionbarBackgroundColor(),
                        pageActivity.getActionbarTextColor(),
                        SideBarItem.Functionality.LOGIN_OR_SIGNUP,
                        pageActivity.getActionbarTextColor());
            } else {
                return new ProfileWindowItem(pageActivity,
                        pageActivity.getActionbarBackgroundColor(),
                        pageActivity.getActionbarTextColor(),
                        SideBarItem.Functionality.PROFILE,
                        pageActivity.getActionbarTextColor());
            }
        }
        return null;
    }

    /**
     * Uses the same login and authentication branching as the header, but with the regular list
     * colours.
     */
    protected ProfileItem getProfileItem(boolean loggedIn, PageActivity pageActivity, int backgroundColor, int fontColor) {
        if ( IliApplication.getInstance().getPreferencesManager().getAppNeedsProfile() ){
            if ( !loggedIn && IliApplication.getInstance().getPreferencesManager().getAppHasAuthentication() ){
                return new ProfileItem( pageActivity, backgroundColor, fontColor, SideBarItem.Functionality.LOGIN_OR_SIGNUP );
            }
            else {
                return new ProfileItem( pageActivity, backgroundColor, fontColor, SideBarItem.Functionality.PROFILE );
            }
        }

        return null;
    }

    protected PagesItem getPagesItem(PageActivity pageActivity, int backgroundColor, int fontColor) {

        return new PagesItem( pageActivity, backgroundColor, fontColor );
    }

    protected LanguageItem getLanguageItem(PageActivity pageActivity, Settings settings, int backgroundColor, int fontColor) {
        // Null unless settings report more than one language, so the entry only appears when there
        // is a choice.
        if ( settings.hasManyLanguages() ){
            return new LanguageItem( pageActivity, settings, backgroundColor, fontColor );
        }

        return null;
    }

    protected LocationsItem getLocationsItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        Locations locations = IliApplication.getInstance().getPreferencesManager().getGeoFencesLocations();
        if (locations != null ) {
            List<Location> locationList = locations.getLocations();
            // Requires more than one stored geofence location; with one, none or a null list there
            // is nothing to switch between.
            if ( locationList != null && locationList.size() > 1 ) {
                return new LocationsItem( pageActivity, backgroundColor, fontColor );
            }
        }

        return null;
    }

    protected HomePageItem getHomepageItem(PageActivity pageActivity, int backgroundColor, int fontColor) {
        return new HomePageItem( pageActivity, backgroundColor, fontColor );
    }

    protected CancelAccountItem getCancelAccountItem(PageActivity pageActivity, int backgroundColor, int fontColor) {

        return new CancelAccountItem(pageActivity, backgroundColor, fontColor);
    }
    protected VersionCode getVersionCodeItem(PageActivity pageActivity, int backgroundColor, int fontColor) {

        return null;
    }

    /**
     * Creates a plain generator instance.
     */
    public static class GenerateSideBarItemsFactory{
        public GenerateSideBarItems create(){
            return new GenerateSideBarItems();
        }
    }
}
