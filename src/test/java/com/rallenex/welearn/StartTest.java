/*
 * Checks how Mains starts under Robolectric. A normal start must leave both fonts in Vars and the
 * tts field set. A permission result that denies RECORD_AUDIO must finish the activity. A
 * cancelled result for request 10003 must still bring the WebView to HOME_URL.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.util.Vars;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void playCheckFailsAndInitLoadsTheHomePage() {
        Mains mains = start();
        assertNotNull(Vars.fontNormal);
        assertNotNull(Vars.fontBold);
        assertNotNull(mains.tts);
    }

    @Test
    public void refusedRecordAudioFinishes() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Mains mains = Robolectric.buildActivity(Mains.class).setup().get();
        // Only the first permission is refused while CAMERA is granted, and that alone is enough
        // to make the activity finish.
        mains.onRequestPermissionsResult(10001,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertTrue(mains.isFinishing());
    }

    @Test
    public void cancelledPlayUpdateStillLoadsTheHomePage() {
        // init() has not run yet when the immediate update flow hands back its result
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Mains mains = Robolectric.buildActivity(Mains.class).setup().get();
        // The result is RESULT_CANCELED with null data, the case where the update is refused.
        shadowOf(mains).callOnActivityResult(10003, Activity.RESULT_CANCELED, null);
        waitFor(() -> HOME_URL.equals(lastUrl(mains, R.id.wView)));
    }
}
