package com.zalsatix.model.dynamicauthentication;

import android.content.Context;

import com.zalsatix.eventbrowser.R;

/**
 * Envelope of every auth server answer: {"data": ..., "error": {...} or null, "debug": ...}.
 */
public class GeneralResponse<T> {
    private T data;
    /**
     * Null when the call succeeded.
     */
    public Error error;
    public Object debug;

    public T getData() {
        return data;
    }

    public static class Error {
        public String code;
        public String message;
        public Object data;

        /**
         * The raw message, which may be null or empty.
         */
        public String getMessage() {
            return message;
        }

        /**
         * The server message, or the generic error text when it is empty.
         */
        public String getMessage(Context context) {
            // A null or empty message falls back to the generic error text.
            if (message == null || message.isEmpty()) {
                return context.getString(R.string.error);
            }
            return message;
        }
    }
}
