package com.zalsatix;

import android.os.AsyncTask;

import com.squareup.picasso.Picasso;
import com.zalsatix.network.IliRequestGenerator;
import com.zalsatix.network.RequesterInitiator;

import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.TestLifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric runs every test of a JVM in one class loader, where a real device starts a new process
 * for each launch. The application sets Picasso's process-wide singleton once per process, so it is
 * dropped after each test, as the end of the process would. So is the app's request queue: answers
 * still on their way get no callback, and requests already sent finish before the next test starts.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return ProcessEnd.class;
    }

    public static class ProcessEnd extends DefaultTestLifecycle {
        @Override
        public void afterTest(Method method) {
            try {
                // Picasso keeps its default instance in a private static field, and setting it a
                // second time throws, so it is emptied for the next test's app.
                Field singleton = Picasso.class.getDeclaredField("singleton");
                singleton.setAccessible(true);
                singleton.set(null, null);

                Field queue = IliRequestGenerator.class.getDeclaredField("instance");
                queue.setAccessible(true);
                // Read before it is nulled so its pending map and threads can still be reached.
                IliRequestGenerator generator = (IliRequestGenerator) queue.get(null);
                if (generator != null) {
                    queue.set(null, null);
                    // Pending callbacks are cleared before the threads finish, so late answers
                    // find none to call.
                    Field pending = RequesterInitiator.class.getDeclaredField("pending");
                    Field executor = RequesterInitiator.class.getDeclaredField("executor");
                    pending.setAccessible(true);
                    executor.setAccessible(true);
                    ((Map<?, ?>) pending.get(generator.getRequesterInitiator())).clear();
                    ExecutorService threads = (ExecutorService) executor.get(generator.getRequesterInitiator());
                    // shutdown lets running requests finish; awaitTermination waits at most 20
                    // seconds and then carries on without failing.
                    threads.shutdown();
                    threads.awaitTermination(20, TimeUnit.SECONDS);
                }
                // background work of the app's AsyncTasks ends with this test, before its main
                // looper is reset, so no result lands in the next test's app
                ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                // Polls every 10 ms for at most 20 seconds; the pool is shared with later tests,
                // so it is waited on, not shut down.
                long end = System.currentTimeMillis() + 20000;
                while ((tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                // A missing field fails the run instead of leaving state behind for the next test.
                throw new IllegalStateException(e);
            }
        }
    }
}
