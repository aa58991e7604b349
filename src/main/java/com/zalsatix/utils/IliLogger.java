/*
 * Sends every message and throwable to the Android log at warning level under one tag; the nested
 * factory makes a new logger on each create call.
 */
package com.zalsatix.utils;

import android.util.Log;

/**
 * Default logger: writes to the Android log.
 */
public class IliLogger implements IliLoggerMethods {
    private static final String TAG = IliLogger.class.getSimpleName();

    public static class IliLoggerFactory {
        public IliLoggerMethods create() {
            return new IliLogger();
        }
    }

    @Override
    public void log(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void log(Throwable throwable) {
        // This overload logs the stack trace with no message.
        Log.w(TAG, throwable);
    }
}
