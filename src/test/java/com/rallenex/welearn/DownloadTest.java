/*
 * Runs end to end. Files served from server.folder are fetched through the page's startDown, then
 * one of them plays in the lesson player through startPlayMP4 and is paused with its on-screen
 * control.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.ui.UpdateDialogs;
import com.rallenex.welearn.util.WebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends ServerTestBase {

    @Test
    public void downloadsTheListAndPlaysALesson() throws Exception {
        File video = new File(server.folder, "files/video");
        video.mkdirs();
        // Seeding Random with 1 gives the same 300000 bytes on every run, far more than one
        // 8192-byte read, while b.mp4 holds a single byte.
        byte[] a = new byte[300000];
        new Random(1).nextBytes(a);
        Files.write(new File(video, "a.mp4").toPath(), a);
        Files.write(new File(video, "b.mp4").toPath(), "b".getBytes());
        Mains mains = start();
        WebViewInterface page = page(mains);

        // a listed file that the server lacks is skipped, the others still land
        page.startDown("files/video/a.mp4^&|&^files/video/none.mp4^&|&^files/video/b.mp4");
        // The page learns that the batch is finished through javascript:endDown() on the main web
        // view.
        waitFor(() -> "javascript:endDown()".equals(lastUrl(mains, R.id.wView)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpdateDialogs);
        // The progress dialog was an UpdateDialogs and has been closed by this point.
        assertFalse(dialog.isShowing());
        File mp4 = new File(mains.getFilesDir(), "mp4");
        // Files land under files/mp4, named without the files/video/ prefix and identical byte for
        // byte.
        assertArrayEquals(a, Files.readAllBytes(new File(mp4, "a.mp4").toPath()));
        assertEquals("b", new String(Files.readAllBytes(new File(mp4, "b.mp4").toPath())));
        assertFalse(new File(mp4, "none.mp4").exists());

        // Registers a 60 s duration for the local path so that Robolectric's MediaPlayer can
        // prepare it, while the page still passes the remote-style name.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(mp4, "a.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        page.startPlayMP4("files/video/a.mp4");
        TextureView vView = mains.findViewById(R.id.vView);
        // Called by hand since nothing renders vView, and playback is showing once its alpha
        // reaches 1.
        vView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        waitFor(() -> vView.getAlpha() == 1);

        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP tap on the video shows the controller, which is the last child added to
        // r01.
        vView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        RelativeLayout r01 = mains.findViewById(R.id.r01);
        View controller = r01.getChildAt(r01.getChildCount() - 1);
        assertEquals(View.VISIBLE, controller.getVisibility());
        // Its first child toggles: it shows the pause icon while playing and the play icon after a
        // click.
        ImageButton playPause = (ImageButton) ((ViewGroup) controller).getChildAt(0);
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        playPause.performClick();
        assertEquals(android.R.drawable.ic_media_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
    }
}
