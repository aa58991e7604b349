package com.zalsatix.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A ConditionalGate is essentially a Runnable that runs when all conditions contained
 * in {@link #conditionMap} are true. To add conditions, use {@link #addCondition(String, Boolean)} methods.
 * To update existing conditions use {@link #updateCondition(String, Boolean)}. For removing conditions use {@link #removeCondition(String)}.
 */
public class ConditionalGate {
    private Runnable runnable;
    private WeakReference<Activity> activityRef;
    /**
     * ConcurrentHashMap rejects null keys and null values, so addCondition and updateCondition
     * throw on either; a null value never reaches the unboxing in shouldContinue.
     */
    private Map<String, Boolean> conditionMap = new ConcurrentHashMap<>();
    private boolean runOnUiThread;
    private boolean running;

    /**
     * Instantiates a ConditionalGate with {@link #runnable} that will run if the provided user conditions are met.
     *
     * @param runnable                The code that will run if the provided user conditions are met.
     * @param activityRef             Weak reference to an Activity object.
     * @param shouldRunOnMainActivity If true the {@link #runnable} will run on the provided Activity's UI thread,
     *                                if false (or without an Activity reference) the {@link #runnable} will run
     *                                on the calling thread.
     */
    public ConditionalGate(Runnable runnable, WeakReference<Activity> activityRef, boolean shouldRunOnMainActivity) {
        this.runnable = runnable;
        this.activityRef = activityRef;
        this.runOnUiThread = shouldRunOnMainActivity;
    }

    public void start() {
        // Arms the gate and checks at once, so a gate with no conditions, or with all of them
        // already true, runs immediately.
        running = true;
        tryToContinue();
    }

    private void tryToContinue() {
        // Condition changes before start() never run the runnable, because running is still false.
        if (shouldContinue() && running) {
            execute();
        }
    }

    private boolean shouldContinue() {
        // An empty map counts as all conditions met.
        for (Boolean condition : conditionMap.values()) {
            if (!condition) {
                return false;
            }
        }
        return true;
    }

    private void execute() {
        // Cleared before running so the gate fires at most once per start(); later condition
        // changes do nothing until start() is called again.
        running = false;
        if (runOnUiThread && activityRef != null) {
            // An Activity that has already been collected has no UI left to run on, so the
            // runnable is dropped.
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(runnable);
            }
        } else {
            runnable.run();
        }
    }

    public class MapModificationException extends Exception {
        public MapModificationException(String message) {
            super(message);
        }

        public MapModificationException() {
        }
    }

    /**
     * Adds a condition to {@link #conditionMap}
     *
     * @param keyString the key of the condition to be added
     * @param condition the value of the condition to be added
     */
    public void addCondition(String keyString, Boolean condition) {
        conditionMap.put(keyString, condition);
        tryToContinue();
    }

    /**
     * Updates an existing condition
     *
     * @param keyString the key of the condition to be updated
     * @param condition the value of the condition to be updated
     * @throws MapModificationException thrown if the user tries to update a condition that does not exist
     */
    public void updateCondition(String keyString, Boolean condition) throws MapModificationException {
        // Unlike addCondition, this refuses to create a key, so a misspelled key is reported
        // instead of silently adding a new condition.
        if (conditionMap.keySet().contains(keyString)) {
            conditionMap.put(keyString, condition);
        } else {
            throw new MapModificationException(keyString + " does not exist in the Condition list.");
        }
        tryToContinue();
    }

    /**
     * Removes a condition from the {@link #conditionMap}
     *
     * @param keyString the key of the condition the user wants to remove
     */
    public void removeCondition(String keyString) {
        conditionMap.remove(keyString);
        tryToContinue();
    }

    /**
     * Adds a list of conditions to the {@link #conditionMap}
     *
     * @param conditionList the list of conditions that the user wants to add
     */
    public void addConditionList(Map<String, Boolean> conditionList) {
        // All entries are added before the gate is checked, so it cannot fire partway through the
        // list.
        for (String key : conditionList.keySet()) {
            conditionMap.put(key, conditionList.get(key));
        }
        tryToContinue();
    }

    /**
     * Removes a list of conditions from the {@link #conditionMap}
     *
     * @param keyList the list of keys of conditions that the user wants to removed. This can easily
     *                be done e.g.: ConditionList.keySet()
     */
    public void removeConditionList(Collection<String> keyList) {
        // Each removal re-checks the gate, so it can fire before the whole list has been removed.
        for (String key : keyList) {
            removeCondition(key);
        }
    }

    public boolean isRunning() {
        return running;
    }

}
