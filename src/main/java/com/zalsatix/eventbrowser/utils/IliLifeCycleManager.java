/*
 * Counts started activities through the activity lifecycle callbacks and tells the registered
 * listeners when that count moves from zero to one or from one to zero. get creates the single
 * instance and registers it, and registerListener adds listeners to a copy-on-write list, so
 * listeners can be added while an event is being delivered. The start and stop callbacks share the
 * counter and a configuration-change flag. A stop that happens because of a configuration change
 * sets the flag, so the restart that follows is not reported.
 */
package com.zalsatix.eventbrowser.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app comes to the foreground (its first activity starts) and when
 * it goes to the background (its last activity stops). A rotation, which stops and starts the
 * same screen, counts as neither.
 */
public class IliLifeCycleManager implements Application.ActivityLifecycleCallbacks {

    public interface LifeCycleListener {

        void onBecameForeground();

        void onBecameBackground();
    }

    private static IliLifeCycleManager instance;

    private final Application application;
    private final List<LifeCycleListener> listeners = new CopyOnWriteArrayList<>();
    private int startedActivities = 0;
    private boolean changingConfigurations = false;

    private IliLifeCycleManager(Application application) {
        this.application = application;
    }

    public static synchronized IliLifeCycleManager get(Application application) {
        // A different Application replaces the stored instance with a new one; listeners added to
        // the old instance are not carried over.
        if (instance == null || instance.application != application) {
            instance = new IliLifeCycleManager(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void registerListener(LifeCycleListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: a single activity A stopping for rotation takes the count to 0 with the flag
        // set, so nothing fires; A's restart takes it back to 1, still nothing fires, and the flag
        // is then cleared.
        if (++startedActivities == 1 && !changingConfigurations) {
            for (LifeCycleListener listener : listeners) {
                listener.onBecameForeground();
            }
        }
        changingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        changingConfigurations = activity.isChangingConfigurations();
        if (--startedActivities == 0 && !changingConfigurations) {
            for (LifeCycleListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
