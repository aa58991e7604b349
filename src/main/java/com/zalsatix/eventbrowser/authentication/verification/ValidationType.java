package com.zalsatix.eventbrowser.authentication.verification;

/**
 * The flow a verification belongs to. The name is sent as a path segment of the verification
 * request and decides which request is sent once every field is verified.
 */
public enum ValidationType {
    /**
     * Names are sent as they are, so renaming a constant changes the request path.
     */
    LOGIN,
    SIGNUP,
    UPDATE,
    CANCEL,
    SUBSCRIBE
}
