package com.rallenex.welearn.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;

public class Vars {

    public static Context context = null;
    public static String appName = "";
    /**
     * CheckUpdateHandler reports an update when the server's code is greater than this.
     */
    public static short appVer = 1;
    public static Handler handler = null;

    public static Typeface fontNormal = null;
    public static Typeface fontBold = null;

    public static String fcmID = "";

    // 0: app update (t.apk), 1: lesson files
    public static byte downCate = 0;
    public static String[] files = null;
    // progress of the running download, shown by UpdateDialogs
    public static int fileCount = 0;
    /**
     * Zero when the server gave no size; readers must check before dividing.
     */
    public static long fileSize = 0;
    public static long fileDone = 0;

    // the app's server, by default the home page's host
    public static String serverUrl = "https://learn.example";
    /**
     * Used by FTPHandler.connect for both lesson downloads and answer uploads.
     */
    public static String ftpHost = "learn.example";
    public static int ftpPort = 21;
    public static String ftpUser = "welearn";
    public static String ftpPass = "welearn";

    public static void send(int what, int arg1) {
        // Read once so a reset to null between the check and the call cannot throw; with no
        // handler the message is dropped.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(what, arg1, 0).sendToTarget();
        }
    }
}
