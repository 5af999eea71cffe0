/*
 * Checks that start() leaves crash logging and the watchdog running. An uncaught exception on
 * another thread is logged under CRASH with its thread name, and a main looper that is never idled
 * is reported under WATCHDOG.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends AppTestBase {

    @Test
    public void crashesAndAStalledMainThreadAreLogged() throws Exception {
        start();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        assertTrue(logged("CRASH", "UNCAUGHT EXCEPTION :: thread=worker"));

        // the main looper is not idled from here on, so the watchdog's ping goes unanswered
        long end = System.currentTimeMillis() + 10000;
        // Polls in real time for up to 10 s, instead of using waitFor, which would idle the looper
        // and answer the ping. That window covers the watchdog's 3000 ms interval.
        while (!logged("WATCHDOG", "MAIN THREAD :: no answer") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(logged("WATCHDOG", "MAIN THREAD :: no answer"));
    }

    /**
     * A prefix match, since the watchdog entry continues with the reason and a stack trace.
     */
    private static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(start));
    }
}
