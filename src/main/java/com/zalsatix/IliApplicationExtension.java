/*
 * Holds static hooks that the application calls. onCreate registers a Crashlytics kit with Fabric
 * for the given application, and fillDispatcher receives the dispatcher after the application has
 * set its own screen classes.
 */
package com.zalsatix;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.zalsatix.eventbrowser.IliApplication;
import com.zalsatix.eventbrowser.utils.IliDispatcher;

import io.fabric.sdk.android.Fabric;

public class IliApplicationExtension {

    private static final String TAG = IliApplicationExtension.class.getName();

    public static void onCreate(final IliApplication application) {
        Log.i(TAG, "Application is not Debuggable, Initializing Crashlytics");
        Fabric.with(application, new Crashlytics());
    }

    public static void fillDispatcher(IliDispatcher dispatcher) {

    }
}
