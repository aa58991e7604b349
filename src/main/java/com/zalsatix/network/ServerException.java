/*
 * Abstract base for server errors: subclasses give a code, a message localized through a Context,
 * a UserAction (only Nothing exists) and debugging data.
 */
package com.zalsatix.network;

import android.content.Context;

/**
 * Error reported by one of the servers.
 */
public abstract class ServerException extends Exception {

    public enum UserAction {
        Nothing
    }

    public abstract String getCode();

    public abstract String getLocalizedUserMessage(Context context);

    public abstract UserAction getRequiredUserAction();

    public abstract Object getDebuggingData();
}
