package com.zalsatix.eventbrowser.page.sidebar;

import android.graphics.Bitmap;

/**
 * Told when the user's profile picture changes; a null bitmap means the picture was removed.
 */
public interface ProfilePicture {

    /**
     * Implementers must accept null, which means the picture was removed.
     */
    void onProfilePictureChange(Bitmap bitmap);
}
