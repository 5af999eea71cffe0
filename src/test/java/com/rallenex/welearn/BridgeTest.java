/*
 * Drives Mains the way the page's script and the WebView would, then checks the resulting views,
 * intents, speech and camera state. Two nested shadows fill gaps in Robolectric: one parses file
 * picker results and one gives the camera a handler. Each applies only to the test whose @Config
 * names it.
 */
package com.rallenex.welearn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.UtteranceProgressListener;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.rallenex.welearn.ui.Mains;
import com.rallenex.welearn.util.Vars;
import com.rallenex.welearn.util.WebViewInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTestBase {

    private static final String CLIP = "https://video.example/clip";

    @Test
    public void floatingPlayer() {
        Mains mains = start();
        WebViewInterface page = page(mains);
        WebView playView = mains.findViewById(R.id.playView);

        // With state 0 the clip loads, but the player stays invisible until changeFore and
        // changeLoca place it.
        page.logIn(CLIP, (byte) 0, true);
        assertEquals(CLIP, lastUrl(mains, R.id.playView));
        assertEquals(View.INVISIBLE, playView.getVisibility());
        page.changeFore((byte) 1);
        page.changeLoca((byte) 3);
        // The change to VISIBLE is awaited rather than asserted at once.
        waitFor(() -> playView.getVisibility() == View.VISIBLE);
        int[] rules = ((RelativeLayout.LayoutParams) playView.getLayoutParams()).getRules();
        // A set verb rule is stored as a non-zero value in the rules array, so the != 0 checks
        // confirm that location 3 pinned the player bottom-right.
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_BOTTOM] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);

        // An empty url with state 1 removes the player from the layout (GONE, not INVISIBLE).
        page.logIn("", (byte) 1, true);
        assertEquals(View.GONE, playView.getVisibility());

        // A new url with state 1 shows the player at once, with no changeFore needed.
        page.logIn(CLIP + "2", (byte) 1, true);
        assertEquals(View.VISIBLE, playView.getVisibility());
        assertEquals(CLIP + "2", lastUrl(mains, R.id.playView));
        page.changeLoca((byte) 2);
        rules = ((RelativeLayout.LayoutParams) playView.getLayoutParams()).getRules();
        assertTrue(rules[RelativeLayout.ALIGN_PARENT_TOP] != 0 && rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0);
        // changeFore 0 leaves the player nearly transparent, at alpha 0.01 and 200 px wide.
        page.changeFore((byte) 0);
        assertEquals(0.01f, playView.getAlpha(), 0.001f);
        assertEquals(200, playView.getLayoutParams().width);
    }

    @Test
    public void speech() {
        Mains mains = start();
        WebViewInterface page = page(mains);
        // The shadow records what was spoken and the progress listener that was set.
        ShadowTextToSpeech tts = shadowOf(mains.tts);

        page.speak((byte) 1, 0.8f, (byte) 0, "good morning");
        assertEquals("good morning", tts.getLastSpokenText());
        UtteranceProgressListener listener = tts.getUtteranceProgressListener();
        // In "good morning", the range from 5 to 12 is "morning", and the page gets the start
        // index through a javascript: URL on wView.
        listener.onRangeStart("", 5, 12, 0);
        assertEquals("javascript:getWordAt(5)", lastUrl(mains, R.id.wView));
        listener.onDone("");
        assertEquals("javascript:speechEnd()", lastUrl(mains, R.id.wView));
        // func 0 with empty text stops the speech.
        page.speak((byte) 0, 0.8f, (byte) 0, "");
        assertTrue(tts.isStopped());
    }

    @Test
    public void savedLoginAndReload() {
        Mains mains = start();
        WebViewInterface page = page(mains);
        Vars.fcmID = "push-key";

        page.afterLogIn("kim", "secret");
        // This second call, with an empty password, must not replace the first saved pair.
        page.afterLogIn("lee", "");
        assertEquals("kim,secret", page.preLogIn());
        assertEquals("push-key", page.getPushKey());
        // The two-argument logIn with an empty url also returns the push key.
        assertEquals("push-key", page.logIn("", (byte) 0));

        page.reload();
        // reload reaches the main web view's own reload exactly once.
        assertEquals(1, shadowOf((WebView) mains.findViewById(R.id.wView)).getReloadInvocations());
    }

    // Robolectric has no WebView provider to parse the picker's result: this does its part
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns null for a cancel or for an intent without data, and otherwise a one-element
            // array holding the picked Uri.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    // Robolectric's camera needs a handler where Android takes null for the calling thread's looper
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class ShadowCameraDevice extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
            // A null handler is replaced with one on the calling thread's looper, so the session
            // callbacks land on that thread.
            super.createCaptureSession(outputs, callback, handler == null ? new Handler(Looper.myLooper()) : handler);
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserPopupsAndFullScreen() {
        Mains mains = start();
        WebView wView = mains.findViewById(R.id.wView);
        WebChromeClient chrome = shadowOf(wView).getWebChromeClient();

        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        assertTrue(chrome.onShowFileChooser(wView, callback, null));
        Intent chooser = shadowOf(mains).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        assertEquals("image/*", chooser.getType());
        Uri image = Uri.parse("content://media/1");
        // The result goes back through the activity, which hands the parsed array to the callback.
        shadowOf(mains).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Arrays.asList(image), Arrays.asList(picked.get(0)));
        chrome.onShowFileChooser(wView, callback, null);
        // A canceled second pick must still call the callback, with null.
        shadowOf(mains).receiveResult(shadowOf(mains).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(picked.get(1));
        // Clears the chooser starts so that the checks below see only what the popup starts.
        shadowOf(mains).clearNextStartedActivities();

        WebView.WebViewTransport transport = wView.new WebViewTransport();
        // The message carries a transport, which onCreateWindow fills with the popup WebView.
        assertTrue(chrome.onCreateWindow(wView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // A URL under HOME_URL stays in the popup and starts no activity, while any other host is
        // handed on as an ACTION_VIEW intent.
        assertFalse(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(HOME_URL + "?page=2")));
        assertNull(shadowOf(mains).getNextStartedActivity());
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("https://other.example/")));
        Intent browse = shadowOf(mains).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://other.example/", browse.getDataString());

        ViewGroup decor = (ViewGroup) mains.getWindow().getDecorView();
        View video = new View(mains);
        boolean[] hidden = {false};
        // The custom view, as used for full-screen video, joins the window's decor view and the
        // activity turns to landscape.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(decor, video.getParent());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mains.getRequestedOrientation());
        // Hiding removes the view, leaves landscape, and calls the callback that onShowCustomView
        // was given.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mains.getRequestedOrientation());
        assertTrue(hidden[0]);
    }

    @Test
    @Config(shadows = ShadowCameraDevice.class)
    public void cameraPreviewAndVideoRecord() {
        Mains mains = start();
        WebViewInterface page = page(mains);
        // There are two cameras, 0 and 1, and the preview is up once tView's alpha reaches 1.
        TextureView tView = initCamera(mains, "0", "1");
        waitFor(() -> tView.getAlpha() == 1);

        page.startRecord(7, 3, 5, (byte) 2, "11", "mp4");
        // The test uses the app's "onConfigured 1" line under WELEARN as its signal that the
        // recording session is ready.
        waitFor(() -> ShadowLog.getLogsForTag("WELEARN").stream().anyMatch(l -> l.msg.equals("onConfigured 1")));
        page.stopRecord();
        page.closeCamera();
        // closeCamera hides the preview again, back to alpha 0.
        assertEquals(0, tView.getAlpha(), 0);
    }

    @Test
    public void oneCameraOpensAndAnErrorBeforeOnOpenedClosesIt() {
        initCamera(start(), "0");
        // ShadowCameraManager keeps the last opened device and its callback in private static
        // fields, and reflection reads them so the test can fire onError itself.
        CameraDevice device = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        CameraDevice.StateCallback callback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
        // The error comes before onOpened, and the device must then be closed, so creating a
        // request on it throws IllegalStateException.
        callback.onError(device, CameraDevice.StateCallback.ERROR_CAMERA_IN_USE);
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    // adds the cameras, then the page's initCamera and tView's surface open one
    private static TextureView initCamera(Mains mains, String... ids) {
        // Every id shares one characteristics object, with a single 640 by 480 output size in its
        // stream configuration map.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        CameraManager cameras = (CameraManager) mains.getSystemService(Context.CAMERA_SERVICE);
        for (String id : ids) {
            shadowOf(cameras).addCamera(id, characteristics);
        }
        TextureView tView = mains.findViewById(R.id.tView);
        // The page's request comes before the surface exists, and the surface listener is then
        // called by hand because nothing renders tView.
        page(mains).initCamera(7, 3, 5, (byte) 2, "11");
        SurfaceTexture surface = new SurfaceTexture(0);
        tView.setSurfaceTexture(surface);
        tView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 480);
        return tView;
    }

    private static WebResourceRequest request(String url) {
        // Every method of this proxy returns the parsed Uri, so it serves getUrl and nothing that
        // needs another return type.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
