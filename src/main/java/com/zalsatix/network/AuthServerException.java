/*
 * Wraps the error part of a GeneralResponse as a ServerException, keeping its code, message, data
 * and the response's debug payload. fromResponse is the public way in and gives null when the
 * response carries no error. getReason reads a "reason" entry from the data and turns it into a
 * ServerExceptionReason, falling back to UNKNOWN when the entry is missing or not of the expected
 * type.
 */
package com.zalsatix.network;

import android.content.Context;
import android.util.Log;

import com.zalsatix.eventbrowser.R;
import com.zalsatix.model.dynamicauthentication.GeneralResponse;

import java.util.Map;

public class AuthServerException extends ServerException {
    private static final String TAG = AuthServerException.class.getSimpleName();
    public static final String CODE_AUTHENTICATION = "AuthenticationException";

    protected AuthServerException(String code, String message,
                               Object data, Object debug) {
        this.code = code;
        this.message = message;
        this.data = data;
        this.debug = debug;
    }

    public static AuthServerException fromResponse(GeneralResponse response) {
        if (response.error == null) return null;

        return new AuthServerException(response.error.code,
                response.error.message,
                response.error.data,
                response.debug);
    }

    String code;
    String message;
    Object data;
    Object debug;

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getLocalizedUserMessage(Context context) {
        // A null or empty message falls back to the generic error string, so the user never sees a
        // blank text.
        if (message == null || message.isEmpty())
            return context.getString(R.string.error);
        else
            return message;
    }

    public enum ServerExceptionReason {
        GENERAL ("general"),
        CANCEL ("cancel"),
        BAN ("ban"),
        UNKNOWN ("unknown");

        String reason;

        ServerExceptionReason(String reason) {
            this.reason = reason;
        }

        public static ServerExceptionReason getReasonByValue(String value) {
            try {
                // The match ignores case, so "ban" or "Ban" gives BAN; a value such as "timeout"
                // makes valueOf throw, which the catch turns into UNKNOWN.
                if (value == null)
                    return ServerExceptionReason.UNKNOWN;
                else
                    return ServerExceptionReason.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException ex) {
                Log.d(TAG, "Unexpected value for the reason from the AuthServerException", ex);
                return ServerExceptionReason.UNKNOWN;
            }
        }
    }

    public ServerExceptionReason getReason() {
        try {
            // The data object is assumed to be a map of strings. Null data throws
            // NullPointerException, and a non-map or a non-string value throws ClassCastException;
            // both are caught and give UNKNOWN.
            String value = ((Map<String, String>)data).get("reason");
            return ServerExceptionReason.getReasonByValue(value);
        } catch (ClassCastException | NullPointerException ex) {
            Log.d(TAG, "Not able to get the reason from the AuthServerException", ex);
            return ServerExceptionReason.UNKNOWN;
        }
    }

    @Override
    public ServerException.UserAction getRequiredUserAction() {
        // Always Nothing, whatever the code or reason.
        return ServerException.UserAction.Nothing;
    }

    @Override
    public Object getDebuggingData() {
        return debug;
    }

    @Override
    public String toString() {
        return null;
    }
}
