/*
 * Checks ConditionalGate only through its public calls, with a counter as the task. A gate built
 * with an activity reference and a true flag must run the task once, and only after start(), when
 * every named condition is true. Updating a name that was never added must throw
 * MapModificationException. A gate whose activity reference has been cleared must not run at all.
 */
package com.zalsatix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.zalsatix.AppTestRunner;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(AppTestRunner.class)
public class ConditionalGateTest {

    @Test
    public void firesOnceOnTheActivityWhenStartedAndAllConditionsHold() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConditionalGate gate = new ConditionalGate(runs::incrementAndGet, new WeakReference<>(activity), true);
        gate.addCondition("tree", false);
        gate.addCondition("token", true);
        // Both conditions are true now, yet the count stays 0, because the gate only fires once
        // start() has been called.
        gate.updateCondition("tree", true);
        assertEquals("not armed before start()", 0, runs.get());

        // Putting "tree" back to false before start() shows that start() does not fire while a
        // condition is false; only the later update to true fires it.
        gate.updateCondition("tree", false);
        gate.start();
        assertEquals(0, runs.get());
        gate.updateCondition("tree", true);
        assertEquals(1, runs.get());
        assertFalse(gate.isRunning());

        // Setting a condition that is already true again, after the gate has fired, must leave the
        // count at 1.
        gate.updateCondition("token", true);
        assertEquals("fires at most once per start()", 1, runs.get());
    }

    @Test(expected = ConditionalGate.MapModificationException.class)
    public void updatingAnUnknownConditionIsRefused() throws Exception {
        // No condition was added with addCondition, so any update is refused.
        new ConditionalGate(() -> { }, null, false).updateCondition("missing", true);
    }

    @Test
    public void aGateForTheUiThreadOfACollectedActivityDoesNotRun() {
        AtomicInteger runs = new AtomicInteger();
        WeakReference<Activity> gone = new WeakReference<>(Robolectric.buildActivity(Activity.class).setup().get());
        gone.clear(); // as once the destroyed activity is collected
        new ConditionalGate(runs::incrementAndGet, gone, true).start();
        assertEquals(0, runs.get());
    }
}
