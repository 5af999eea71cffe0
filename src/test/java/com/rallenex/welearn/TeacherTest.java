/*
 * Runs the app's update check with the application label set to "WeLearn teacher". With server
 * version 1, and again with the server stopped, start() has to complete. With version 2 an
 * UpdateDialogs must appear, the server's t.apk must arrive byte for byte in the app's files dir,
 * and an ACTION_VIEW install intent must start with the package-archive type on a content URI.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.ui.UpdateDialogs;
import com.rallenex.welearn.util.Vars;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TeacherTest extends ServerTestBase {

    @Before
    public void teacherLabel() {
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // With labelRes cleared, the label can come only from nonLocalizedLabel.
        info.labelRes = 0;
        info.nonLocalizedLabel = "WeLearn teacher";
    }

    @Test
    public void sameVersionOrNoServerOpensTheApp() {
        server.version = 1;
        start();
        // The second start meets no server, which covers the case where no version can be read.
        server.stop();
        start();
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // The contents are arbitrary; they only have to match after the download.
        byte[] apk = "PK-newer-apk".getBytes();
        Files.write(new File(server.folder, "t.apk").toPath(), apk);
        server.version = 2;
        Mains mains = Robolectric.buildActivity(Mains.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialogs);
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        waitFor(() -> (install[0] = shadowOf(mains).getNextStartedActivity()) != null);
        // indexOf > 0 means "teacher" has to appear after the start of the name; in "WeLearn
        // teacher" it sits at index 8.
        assertTrue(Vars.appName.indexOf("teacher") > 0);
        assertArrayEquals(apk, Files.readAllBytes(new File(mains.getFilesDir(), "t.apk").toPath()));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("content://com.rallenex.welearn.provider/files/t.apk", install[0].getData().toString());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
    }
}
