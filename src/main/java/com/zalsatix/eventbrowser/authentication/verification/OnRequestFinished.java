package com.zalsatix.eventbrowser.authentication.verification;

/**
 * Told when a login, sign-up, update, cancel or subscribe request has finished, whatever the
 * outcome, so the screen can enable its controls again.
 */
public interface OnRequestFinished {
    void onSignupLoginUpdateFinished();
}
