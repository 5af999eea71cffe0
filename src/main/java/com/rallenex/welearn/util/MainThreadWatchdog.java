/*
 * Detects a stalled main thread. A daemon thread posts a ping to the main looper every INTERVAL
 * ms, and if the ping has not run by the next check, it logs the main thread's stack through
 * Diagnostics. The volatile fields carry this state between the watcher and the main thread.
 */
package com.rallenex.welearn.util;

import android.os.Handler;
import android.os.Looper;

public class MainThreadWatchdog {

    private static final long INTERVAL = 3000;

    private volatile Thread thread = null;
    private volatile boolean answered = true;

    public void start() {
        final Handler main = new Handler(Looper.getMainLooper());
        final Runnable ping = new Runnable() {
            @Override
            public void run() {
                answered = true;
            }
        };
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop runs only while this thread is the current watcher. A second start
                // therefore ends the old loop after its sleep, and stop ends it at once through
                // the interrupt.
                while (thread == Thread.currentThread()) {
                    answered = false;
                    main.post(ping);
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (!answered && thread == Thread.currentThread()) {
                        Diagnostics.dumpMainThread("WATCHDOG", "no answer in " + INTERVAL + " ms");
                    }
                }
            }
        }, "MainThreadWatchdog");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }
}
