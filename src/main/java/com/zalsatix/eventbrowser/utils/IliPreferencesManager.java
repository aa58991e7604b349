/*
 * Wraps one private SharedPreferences file behind typed getters and setters, one pair per key. The
 * file is opened lazily, and every write uses apply, so later reads see the new value at once
 * while the disk write happens in the background. String setters delete the key when given null.
 * Set-valued entries are read as copies, changed, and written back whole. clearSession removes the
 * keys tied to the user in a single edit.
 */
package com.zalsatix.eventbrowser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;

import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.model.Locations;
import com.zalsatix.model.Square;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * All stored app and session state, in one SharedPreferences file. IliApplication also copies the
 * product.properties keys into this file, so string keys here can be preset from there. The file
 * is opened on first use, because this object is built in the Application constructor, before the
 * application has a base context.
 */
public class IliPreferencesManager {

    /**
     * Renaming this file would start from an empty file, and every stored value, including the
     * copied product keys, would be lost.
     */
    private static final String PREFERENCES_NAME = "IliPreferences";

    private static final String APP_ID = "appId";
    private static final String LOGIN_ID = "loginId";
    private static final String LANGUAGE_CODE = "languageCode";
    private static final String LOCATION_ID = "locationId";
    private static final String TOKEN = "token";
    private static final String SIGNUP_TICKET = "signupTicket";
    private static final String UNIQUE_ID = "uniqueId";
    private static final String NOTIFICATION_DEVICE_ID = "notificationDeviceId";
    private static final String LOGGED_IN = "loggedIn";
    private static final String PIN_APP = "pinApp";
    private static final String APP_NEEDS_PROFILE = "appNeedsProfile";
    private static final String APP_HAS_AUTHENTICATION = "appHasAuthentication";
    private static final String BANNER_COLOR = "bannerColor";
    private static final String BAD_WORDS_HASH = "badWordsHash";
    private static final String FAVORITES = "favorites";
    private static final String FOLLOWING = "following";
    private static final String BADGES = "badges";
    private static final String GEO_FENCES_LOCATIONS = "geoFencesLocations";
    private static final String HASHED_APP_PASS = "hashedAppPass";
    private static final String IS_APP_LOCKED = "isAppLocked";
    private static final String IS_WEB_VIEW_CACHE_EXPIRED = "isWebViewCacheExpired";
    private static final String SOCIAL_MEDIA_LOGIN = "socialMediaLogin";
    private static final String PUSH_NOTIFICATIONS = "pushNotifications";

    private final Context context;
    private SharedPreferences sharedPreferences;

    public IliPreferencesManager(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that two threads making the first call at the same time do not both open the
     * file; later calls return the cached object.
     */
    public synchronized SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    private String getString(String key) {
        // Every string getter that uses this helper returns null for a key that is missing.
        return getSharedPreferences().getString(key, null);
    }

    /**
     * A null value removes the key, so the getter returns its default again.
     */
    private void putString(String key, String value) {
        if (value == null) {
            getSharedPreferences().edit().remove(key).apply();
        } else {
            getSharedPreferences().edit().putString(key, value).apply();
        }
    }

    private void putBoolean(String key, boolean value) {
        getSharedPreferences().edit().putBoolean(key, value).apply();
    }

    private Set<String> getSet(String key) {
        // Returns a copy, because the set that SharedPreferences returns must not be modified;
        // callers may change the copy, but must write it back to keep the change.
        return new HashSet<>(getSharedPreferences().getStringSet(key, new HashSet<String>()));
    }

    public String getAppId() {
        return getString(APP_ID);
    }

    public void setAppId(String appId) {
        putString(APP_ID, appId);
    }

    public String getLoginId() {
        return getString(LOGIN_ID);
    }

    public void setLoginId(String loginId) {
        putString(LOGIN_ID, loginId);
    }

    /**
     * Falls back to the device language while the user has chosen none.
     */
    public String getLanguageCode() {
        // Unlike getString, a missing key returns the device locale's language, for example "en"
        // on an English device; setLanguageCode(null) removes the key and brings that default
        // back.
        return getSharedPreferences().getString(LANGUAGE_CODE, Locale.getDefault().getLanguage());
    }

    public void setLanguageCode(String languageCode) {
        putString(LANGUAGE_CODE, languageCode);
    }

    public boolean isRightToLeft() {
        // The locale is built from the language code alone. For example, "ar" or "he" gives true
        // and "en" gives false.
        return TextUtils.getLayoutDirectionFromLocale(new Locale(getLanguageCode())) == View.LAYOUT_DIRECTION_RTL;
    }

    public String getLocationId() {
        return getString(LOCATION_ID);
    }

    public void saveLocationId(String locationId) {
        putString(LOCATION_ID, locationId);
    }

    /**
     * Empty until a login or token check hands out a token; the tile web view puts it in a cookie.
     */
    public String getToken() {
        return getSharedPreferences().getString(TOKEN, "");
    }

    public void setToken(String token) {
        // Passing null removes the key, so getToken returns the empty string again.
        putString(TOKEN, token);
    }

    public String getSignupTicket() {
        return getString(SIGNUP_TICKET);
    }

    public void setSignupTicket(String signupTicket) {
        putString(SIGNUP_TICKET, signupTicket);
    }

    public String getUniqueId() {
        // This class has no setter for this key, so it returns null unless other code has written
        // the key into the file.
        return getString(UNIQUE_ID);
    }

    public void setNotificationDeviceId(String notificationDeviceId) {
        // This class only writes this key; it has no getter for it.
        putString(NOTIFICATION_DEVICE_ID, notificationDeviceId);
    }

    public boolean getLoggedIn() {
        return getSharedPreferences().getBoolean(LOGGED_IN, false);
    }

    /**
     * There is no way here to set this to false; only clearSession removes the flag, after which
     * it reads false again.
     */
    public void setLoggedIn() {
        putBoolean(LOGGED_IN, true);
    }

    /**
     * Ends the user's session: who is logged in, the user's lists and badges, and the app lock,
     * whose password belongs to the session. The app, location and language stay.
     */
    public void clearSession() {
        // All removals share one editor, so they are applied together; keys not listed here, such
        // as PIN_APP, BANNER_COLOR, BAD_WORDS_HASH, GEO_FENCES_LOCATIONS and PUSH_NOTIFICATIONS,
        // are kept as well.
        getSharedPreferences().edit()
                .remove(LOGIN_ID)
                .remove(TOKEN)
                .remove(SIGNUP_TICKET)
                .remove(LOGGED_IN)
                .remove(SOCIAL_MEDIA_LOGIN)
                .remove(FAVORITES)
                .remove(FOLLOWING)
                .remove(BADGES)
                .remove(HASHED_APP_PASS)
                .remove(IS_APP_LOCKED)
                .apply();
    }

    public boolean getPinApp() {
        return getSharedPreferences().getBoolean(PIN_APP, false);
    }

    public void setPinApp(boolean pinApp) {
        putBoolean(PIN_APP, pinApp);
    }

    /**
     * True until the server says otherwise; the tree is then only stored once the profile is fetched.
     */
    public boolean getAppNeedsProfile() {
        return getSharedPreferences().getBoolean(APP_NEEDS_PROFILE, true);
    }

    public void setAppNeedsProfile(boolean appNeedsProfile) {
        putBoolean(APP_NEEDS_PROFILE, appNeedsProfile);
    }

    public boolean getAppHasAuthentication() {
        return getSharedPreferences().getBoolean(APP_HAS_AUTHENTICATION, false);
    }

    public void setAppHasAuthentication(boolean appHasAuthentication) {
        putBoolean(APP_HAS_AUTHENTICATION, appHasAuthentication);
    }

    public String getBannerColor() {
        return getString(BANNER_COLOR);
    }

    public void setBannerColor(String bannerColor) {
        putString(BANNER_COLOR, bannerColor);
    }

    public String getBadWordsHash() {
        return getString(BAD_WORDS_HASH);
    }

    public void saveBadWordsFileHash(String hash) {
        putString(BAD_WORDS_HASH, hash);
    }

    public Collection<String> getFavorites() {
        // Each call returns a fresh copy, so changing the returned collection does not change what
        // is stored.
        return getSet(FAVORITES);
    }

    public boolean isInFavorites(String id) {
        return getSet(FAVORITES).contains(id);
    }

    public void addToFavorites(String id) {
        // Read, change, write: the id is added to the copy and the whole set is written back;
        // adding an id that is already there leaves the set as it was.
        Set<String> favorites = getSet(FAVORITES);
        favorites.add(id);
        getSharedPreferences().edit().putStringSet(FAVORITES, favorites).apply();
    }

    public void removeFromFavorites(String id) {
        Set<String> favorites = getSet(FAVORITES);
        // Removing an id that is not in the set writes back the same set unchanged.
        favorites.remove(id);
        getSharedPreferences().edit().putStringSet(FAVORITES, favorites).apply();
    }

    public Collection<String> getFollowing() {
        return getSet(FOLLOWING);
    }

    public void setFollowing(Collection<String> following) {
        // Replaces the stored set instead of merging into it; copying into a HashSet collapses
        // duplicates, and a null collection throws.
        getSharedPreferences().edit().putStringSet(FOLLOWING, new HashSet<String>(following)).apply();
    }

    /**
     * Badges are kept as "type_id" entries.
     */
    public boolean hasBadge(String type, String id) {
        // For example, type "event" with id "42" looks up the entry "event_42"; nothing in this
        // class adds badges, and clearSession removes them all.
        return getSet(BADGES).contains(type + "_" + id);
    }

    public boolean hasBadgeForSquare(Square square) {
        return hasBadge(square.getLinkto(), square.getLinkId());
    }

    public Locations getGeoFencesLocations() {
        String json = getString(GEO_FENCES_LOCATIONS);
        // Stored as Gson JSON; a missing key returns null, not an empty Locations.
        return json == null ? null : IliApplication.gson().fromJson(json, Locations.class);
    }

    public void saveGeoFencesLocations(Locations locations) {
        // Gson writes a null argument as the text "null", so the key is kept rather than removed,
        // and reading it back gives null.
        putString(GEO_FENCES_LOCATIONS, IliApplication.gson().toJson(locations));
    }

    public String getHashedAppPass() {
        // A non-null value means a lock password is set; AppLockItem uses this to choose between
        // its set and remove actions.
        return getString(HASHED_APP_PASS);
    }

    public void storeHashedAppPass(String hashedAppPass) {
        putString(HASHED_APP_PASS, hashedAppPass);
    }

    public void removeHashedAppPass() {
        // Same as storeHashedAppPass(null): the key is removed, so getHashedAppPass returns null.
        putString(HASHED_APP_PASS, null);
    }

    public boolean getIsAppLocked() {
        // False when missing; clearSession removes it together with the password.
        return getSharedPreferences().getBoolean(IS_APP_LOCKED, false);
    }

    public void setIsAppLocked(boolean isAppLocked) {
        putBoolean(IS_APP_LOCKED, isAppLocked);
    }

    public boolean getIsWebViewCacheExpired() {
        return getSharedPreferences().getBoolean(IS_WEB_VIEW_CACHE_EXPIRED, false);
    }

    public void setIsWebViewCacheExpired(boolean isWebViewCacheExpired) {
        putBoolean(IS_WEB_VIEW_CACHE_EXPIRED, isWebViewCacheExpired);
    }

    public boolean getSocialMediaLogin() {
        return getSharedPreferences().getBoolean(SOCIAL_MEDIA_LOGIN, false);
    }

    public void setSocialMediaLogin(boolean socialMediaLogin) {
        putBoolean(SOCIAL_MEDIA_LOGIN, socialMediaLogin);
    }

    /**
     * Whether the user wants push notifications; on unless turned off.
     */
    public boolean loadPushNotifications() {
        return getSharedPreferences().getBoolean(PUSH_NOTIFICATIONS, true);
    }

    public void savePushNotifications(boolean pushNotifications) {
        // NotificationsItem flips this value and then reads it again to choose its row title,
        // which works because apply makes the new value readable at once.
        putBoolean(PUSH_NOTIFICATIONS, pushNotifications);
    }
}
