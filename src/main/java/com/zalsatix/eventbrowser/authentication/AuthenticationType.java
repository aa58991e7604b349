package com.zalsatix.eventbrowser.authentication;

/**
 * The ways a user can authenticate; picks the request {@link AuthTaskAsynch} sends and is passed
 * on to the analytics tracker.
 */
public enum AuthenticationType {
    guest,
    signUp,
    pinApp,
    customLogin,
    socialMediaSignUpFacebook,
    socialMediaSignUpTwitter,
    socialMediaSignUpGooglePlus
}
