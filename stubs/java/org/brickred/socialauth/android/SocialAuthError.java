// Stand-in for socialauth-android's SocialAuthError (sign-in service, not served).
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
