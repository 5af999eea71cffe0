/*
 * Thin wrappers over android.util.Log at info and error levels. dumpMainThread can be called from
 * any thread and logs the main looper thread's current stack as one error entry, headed by the
 * reason.
 */
package com.rallenex.welearn.util;

import android.os.Looper;
import android.util.Log;

public class Diagnostics {

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void dumpMainThread(String tag, String reason) {
        StringBuilder sb = new StringBuilder("MAIN THREAD :: " + reason);
        for (StackTraceElement el : Looper.getMainLooper().getThread().getStackTrace()) {
            sb.append("\n\tat ").append(el);
        }
        Log.e(tag, sb.toString());
    }
}
