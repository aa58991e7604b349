package com.zalsatix.eventbrowser.profile;

import com.zalsatix.model.dynamicauthentication.ProfileData;
import com.zalsatix.model.dynamicauthentication.ProfilePage;

/**
 * Receives the profile page and the user's profile data once {@link FetchProfileFromServer} has
 * both.
 */
public interface OnFetchProfile {
    /**
     * Called only once both the page and the data are available.
     */
    void onFetchProfilePostExecute(ProfilePage page, ProfileData data);
}
