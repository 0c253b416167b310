/*
 * settle() drives the main looper by hand and polls both executors the app uses, stopping only
 * after several quiet polls in a row. That way, a task that posts back to the main thread and
 * starts another is waited for as well.
 */
package com.evlevo.m6park;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.evlevo.m6park.utils.AsyncTaskPool;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/** Test side: lets the main looper and the app's background tasks finish, as the device would. */
public class AppRun {

    /** Runs the main looper until the AsyncTask pool has been idle for a while, at most timeoutMs. */
    public static void settle(long timeoutMs) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // the accessers and the app's tasks run on AsyncTaskPool's own executor
        ThreadPoolExecutor appPool = ReflectionHelpers.getStaticField(AsyncTaskPool.class, "threadPoolExecutor");
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        // Five quiet polls 60 ms apart, about 300 ms of calm, end the wait; any busy poll resets
        // the count to 0.
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // (a task handed to a thread that has not started yet is neither active nor queued)
            boolean busy = pool.getTaskCount() > pool.getCompletedTaskCount()
                    || appPool.getTaskCount() > appPool.getCompletedTaskCount()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(60);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, skipping the final idle.
                return;
            }
        }
        // One last idle runs messages posted after the final poll.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void settle() {
        settle(15000);
    }
}
