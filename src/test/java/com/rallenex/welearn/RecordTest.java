/*
 * Drives the recording path of the page's bridge from start to end: checkRecData is false before
 * recording and true after it, stopRecord turns the 3gp into an mp3, and then playback and upload
 * are each awaited through a condition on the WebView's last URL. The upload is checked against
 * the back end's folder and its recorded /reg queries. startRecord has to come before the 3gp is
 * written and stopRecord after it.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.util.WebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends ServerTestBase {

    @Test
    public void recordConvertPlayAndSubmit() throws Exception {
        Mains mains = start();
        WebViewInterface page = page(mains);
        File dir = new File(mains.getExternalFilesDir("/").getPath());
        // The arguments 7, 3, 5, 2 and "11" joined by underscores give the two file names that the
        // assertions below expect.
        File mp3 = new File(dir, "7_3_5_2_11.mp3");
        File gp3 = new File(dir, "7_3_5_2_11.3gp");
        assertFalse(page.checkRecData(7, 3, 5, (byte) 2, "11"));

        page.startRecord(7, 3, 5, (byte) 2, "11");
        // Robolectric's MediaRecorder writes nothing: a real recording takes its place
        Process ff = new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=1", "-c:a", "aac", gp3.getPath()).inheritIO().start();
        // A nonzero exit leaves no 3gp, so stopRecord would have nothing to convert.
        assertEquals(0, ff.waitFor());
        page.stopRecord();
        assertTrue(mp3.length() > 0);
        assertFalse(gp3.exists());
        assertTrue(page.checkRecData(7, 3, 5, (byte) 2, "11"));

        // ShadowMediaPlayer plays only data sources with registered info; here that is a 1000 ms
        // duration and no preparation delay, so playback can reach its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        page.startPlay(7, 3, 5, (byte) 2, "11");
        waitFor(() -> "javascript:playEnd()".equals(lastUrl(mains, R.id.wView)));

        page.submit(7, 3, 5, (byte) 2, "11");
        waitFor(() -> "javascript:uploadEnd()".equals(lastUrl(mains, R.id.wView)) && server.registrations.size() == 1);
        assertArrayEquals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(new File(server.folder, mp3.getName()).toPath()));
        // The raw query keeps the argument order, with ftype=mp3 added for the converted file.
        assertEquals("id=7&cid=3&hid=5&page=2&code=11&ftype=mp3", server.registrations.get(0));
    }
}
