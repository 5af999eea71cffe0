/*
 * Shared Robolectric setup. Each test starts from a launched Mains whose web view has requested
 * the home page, and it reaches the page bridge through the web view's shadow. waitFor lets a test
 * wait for work that background threads post to the main looper.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.util.Vars;
import com.rallenex.welearn.util.WebViewInterface;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// starts Mains as the launcher does, with the permissions granted, and waits on its threads
public abstract class AppTestBase {

    protected static final String HOME_URL = "https://learn.example/index.jsp";

    @Before
    public void grantPermissions() {
        // Sends Log output to stdout, and clears the static fonts so that no Typeface from an
        // earlier test carries over.
        ShadowLog.stream = System.out;
        Vars.fontNormal = null;
        Vars.fontBold = null;
        // Permissions are granted up front so that the recording and camera paths run without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    }

    protected static Mains start() {
        // setup() takes the activity through create, start and resume before the wait for the home
        // page load.
        Mains mains = Robolectric.buildActivity(Mains.class).setup().get();
        waitFor(() -> HOME_URL.equals(lastUrl(mains, R.id.wView)));
        return mains;
    }

    // the bridge object the page calls as "Android"
    protected static WebViewInterface page(Mains mains) {
        return (WebViewInterface) shadowOf((WebView) mains.findViewById(R.id.wView)).getJavascriptInterface("Android");
    }

    protected static String lastUrl(Mains mains, int id) {
        WebView view = mains.findViewById(id);
        return shadowOf(view).getLastLoadedUrl();
    }

    // idles the main looper, where the app's threads post, until the condition holds
    protected static void waitFor(BooleanSupplier condition) {
        // The limit is 20 s of real time. Each round advances the main looper's clock by 100 ms,
        // which runs posted and delayed work, then sleeps 10 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
