/*
 * Hosts a web-based learning page in a WebView and gives its JavaScript bridge native audio and
 * video recording, playback, a camera preview, text-to-speech and download or update flows.
 * onCreate sets window flags, crash logging and the shared main-thread handler in Vars, then asks
 * for microphone and camera permission. Once both are held, either a CheckUpdateHandler thread or
 * an in-app update check runs, and init builds the views and loads HOME_URL. Bridge calls may
 * arrive off the UI thread, so most media methods re-post themselves through runOnMainThread.
 * Worker threads and the timer report back with numbered messages on Vars.handler, and
 * HandlerCallback turns many of them into JavaScript calls on the main page. Recorders, the
 * player, the camera session and fName are shared fields that the start and stop methods hand over
 * and set back to null.
 */
package com.rallenex.welearn.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.rallenex.welearn.R;
import com.rallenex.welearn.handler.CheckUpdateHandler;
import com.rallenex.welearn.handler.FTPHandler;
import com.rallenex.welearn.handler.RegHandler;
import com.rallenex.welearn.handler.UpdateHandler;
import com.rallenex.welearn.util.Diagnostics;
import com.rallenex.welearn.util.MainThreadWatchdog;
import com.rallenex.welearn.util.UploadSound;
import com.rallenex.welearn.util.Vars;
import com.rallenex.welearn.util.WebViewInterface;
import com.rallenex.welearn.util.WebViewInterfaceListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the WebViewInterfaceListener callbacks that page scripts reach through
 * WebViewInterface. The same instance is passed to that interface and registered as "Android" on
 * the main WebView and on every popup window from onCreateWindow, so all of them drive one set of
 * recorders, players and camera fields.
 */
public class Mains extends Activity implements WebViewInterfaceListener {

    private RelativeLayout r01 = null;
    /**
     * wView holds the main page loaded from HOME_URL. playView is a second WebView that shows the
     * url given to logIn, and changeMode sizes and places it.
     */
    private WebView wView = null;
    private WebView playView = null;
    private WebViewInterface webViewInterface = null;


    /**
     * tView shows the camera preview and plays recorded video. vView plays mp4 files from the
     * files/mp4 folder. Both start at alpha 0 in init and become visible only when a preview or a
     * prepared player is drawing to them.
     */
    private TextureView tView = null;
    private TextureView vView = null;
    /**
     * rec is the audio-only 3gp recorder made by setupRecorder. mRec is the camera recorder made
     * by setUpVideoRecord. stopRecord takes both out of their fields before releasing them.
     */
    private MediaRecorder rec = null;
    private MediaRecorder mRec = null;
    /**
     * Full path of the current recording. initCamera and startRecord set it, and setUpVideoRecord
     * and stopRecord read it, so a recording uses whatever path was set last.
     */
    private String fName = "";

    /**
     * One player serves both audio and video. stopPlay releases it before each new one is made, so
     * at most one playback runs at a time.
     */
    private MediaPlayer mPlayer = null;
    /**
     * activeVideoView is the TextureView the current player draws to, or null for audio. The touch
     * handlers compare against it, so only the view that is actually playing reacts to taps.
     */
    private TextureView activeVideoView = null;
    /**
     * isVideoPlaybackReady becomes true only in onPrepared. Every controller method returns early
     * while it is false, so no duration, seek or play call reaches a player that is still
     * preparing.
     */
    private boolean isVideoPlaybackReady = false;
    private LinearLayout videoControllerOverlay = null;
    private ImageButton videoPlayPauseButton = null;
    private SeekBar videoSeekBar = null;
    private boolean isVideoControllerVisible = false;
    private boolean isVideoSeeking = false;
    private final Handler videoControllerHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a 10 second delay by resetVideoControllerAutoHide, and removed again whenever
     * the user touches the overlay.
     */
    private final Runnable hideVideoControllerRunnable = new Runnable() {
        @Override
        public void run() {
            hideVideoController();
        }
    };
    /**
     * Reposts itself every 500 ms while the controller is visible and a video is active.
     * hideVideoController removes it, which ends the loop.
     */
    private final Runnable updateVideoControllerRunnable = new Runnable() {
        @Override
        public void run() {
            updateVideoControllerUi();
            if (isVideoControllerVisible && mPlayer != null && activeVideoView != null) {
                videoControllerHandler.postDelayed(this, 500);
            }
        }
    };

    private CameraDevice camera = null;
    private Size size = null;
    private CameraCaptureSession session = null;
    private CaptureRequest.Builder capture = null;
    /**
     * Obtained once in onCreate with a 3000 ms timeout, so it releases itself after three seconds.
     * onDestroy releases it again, and any failure there is logged.
     */
    private PowerManager.WakeLock wakeLock = null;

    /**
     * isShow, showType and loca are written by logIn, changeFore and changeLoca. They decide where
     * changeMode puts playView and whether TimerJob posts message 4.
     */
    private boolean isShow = false;
    private boolean isRotated = false;
    private byte showType = 0;
    /**
     * loca indexes params. Index 0 is full screen, shown as paramMin when showType is 0. Indexes 1
     * to 4 are the 300x220 dp corner boxes, so loca must stay within 0 to 4.
     */
    private byte loca = 0;
    /**
     * Runs TimerJob each second from init until onDestroy cancels it and sets the field to null.
     */
    private Timer mTimer = new Timer();

    private RelativeLayout.LayoutParams paramMin = null;
    private RelativeLayout.LayoutParams[] params = {null, null, null, null, null};

    private String url = "";

    private static final String HOME_URL = "https://learn.example/index.jsp";

    /**
     * Start offset of the word being spoken, taken from onRangeStart and passed to the page's
     * getWordAt.
     */
    public int starts = 0;

    public TextToSpeech tts = null;

    private UpdateDialogs updates = null;
    private MainThreadWatchdog mainThreadWatchdog = null;

    /**
     * These fields are static, so the default exception handler is wrapped once per process, even
     * when the activity is created again.
     */
    private static boolean crashLoggingInstalled = false;
    private static Thread.UncaughtExceptionHandler previousUncaughtExceptionHandler = null;

    /**
     * The pending file chooser callback from onShowFileChooser. It is answered with a result or
     * with null before being dropped, so the page is never left waiting on an old request.
     */
    private ValueCallback mFilePathCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else because init loads fonts through Vars.context and the installer
        // step in HandlerCallback builds its file path from it.
        Vars.context = getApplicationContext();
        // requestWindowFeature has to run before content is added, so it comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // These four flags keep the screen on and let the activity show and wake over the lock
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


        // Installed before the remaining setup, so a crash later in onCreate is still logged. The
        // watchdog field is null on a fresh instance, so each activity instance starts one
        // watchdog.
        installCrashLogging();
        if (mainThreadWatchdog == null) {
            mainThreadWatchdog = new MainThreadWatchdog();
            mainThreadWatchdog.start();
        }
        logState("onCreate :: normal activity window");

        // A labelRes of 0 means the label is a plain string rather than a resource, so
        // nonLocalizedLabel is used instead of getString.
        int labelRes = getApplicationInfo().labelRes;
        Vars.appName = (labelRes == 0 ? getApplicationInfo().nonLocalizedLabel.toString() : getString(labelRes));
        Log.e("MAIN", "APP NAME :: " + Vars.appName);


        // The cast to short keeps only the low 16 bits of the version code: 120 stays 120, but
        // 40000 is stored as -25536. If the package lookup fails, the version falls back to 1.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Vars.appVer = (short) info.getLongVersionCode();
            } else {
                Vars.appVer = (short) info.versionCode;
            }
        } catch (Exception e) {
            Vars.appVer = 1;
        }


        // super.onCreate runs after the window features and flags are set, and before
        // setContentView inflates the mains layout.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mains);

        if(wakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
            wakeLock.acquire(3000);
        }

        // Created before the update check starts, so CheckUpdateHandler and every later worker
        // have a target for their messages. It runs on the main looper, so HandlerCallback can
        // touch views.
        Vars.handler = new Handler(Looper.getMainLooper(), new HandlerCallback());
        logState("handler created");

        // Only permissions that are still missing are put in the list. With none missing, the app
        // goes straight to the update step. Otherwise it continues in onRequestPermissionsResult
        // under request code 10001.
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        Log.e("MAINS", "PM LEN :: " + permissions.size());

        if(permissions.size() == 0) {
            // indexOf must be greater than 0. A name that merely contains "teacher" after its
            // first character takes the handler path, while a name that starts with "teacher"
            // (index 0) or lacks it (-1) uses checkUpdate.
            if (Vars.appName.indexOf("teacher") > 0) {
                new CheckUpdateHandler().start();
            } else {
                checkUpdate();
            }
        } else {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 10001);
        }
    }

    /**
     * Asks the in-app update API for update info. An immediate update starts the Play update flow,
     * and its result reaches onActivityResult with code 10003, which calls init. Every other
     * success or failure of the task calls init directly. If creating the manager throws, the
     * error is only logged and init is not reached from here.
     */
    private void checkUpdate() {
        Log.e("MAINS", "CHECK PLAY STORE VERSION~~~~~~~~");


        AppUpdateManager appUpdateManager;
        try {
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    Log.e("MAINS", "INIT THIRD ==> UPDATE NOW ~~~");
                    try {
                        // If the flow cannot be started, init runs at once so the app still opens
                        // on the current version.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, Mains.this, 10003);
                    } catch (Exception e) {
                        init();
                    }
                } else {
                    Log.e("MAINS", "UPDATE UNAVAILABLE 1 ~~~~~~~");
                    init();
                }
            });

            appUpdateInfoTask.addOnFailureListener(e -> {
                Log.e("MAINS", "UPDATE UNAVAILABLE 2 ~~~~~~~");
                Log.e("MAINS", Log.getStackTraceString(e));
                init();
            });
        } catch (Exception e) {
            Log.e("MAINS", Log.getStackTraceString(e));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e("MAINS", "ON Permission RESULT");
        switch (requestCode) {
            case 10001:
                boolean granted = true;

                for(int i=0; i < grantResults.length; i++) {
                    Log.e("MAINS", permissions[i] + " :: " + grantResults[i]);
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }

                if(granted) {
                    if (Vars.appName.indexOf("teacher") > 0) {
                        new CheckUpdateHandler().start();
                    } else {
                        checkUpdate();
                    }
                } else {
                    finish();
                }

                break;
        }
    }

    /**
     * Builds the whole UI. It runs after the update step decides not to update, or after the
     * update flow returns. Fonts are cached in static Vars fields, so each asset is parsed once
     * per process.
     */
    private void init() {
        if(Vars.fontNormal == null) {
            Vars.fontNormal = Typeface.createFromAsset(Vars.context.getAssets(), "Youth.ttf");
        }
        if(Vars.fontBold == null) {
            Vars.fontBold = Typeface.createFromAsset(Vars.context.getAssets(), "NANUMGOTHICEXTRABOLD.TTF.MP3");
        }
        // 300x220 dp is converted to pixels for the four corner boxes. For example, at density 2.0
        // this gives 600x440 px.
        int wid = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	300, getResources().getDisplayMetrics());
        int hei = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	220, getResources().getDisplayMetrics());
        // params[0] fills the parent. The corner boxes go 1 top-left, 2 top-right, 3 bottom-right
        // and 4 bottom-left, each pushed away from its side edge by mar.
        params[0] = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params[1] = new RelativeLayout.LayoutParams(wid, hei);
        params[2] = new RelativeLayout.LayoutParams(wid, hei);
        params[3] = new RelativeLayout.LayoutParams(wid, hei);
        params[4] = new RelativeLayout.LayoutParams(wid, hei);
        // COMPLEX_UNIT_PX returns the value unchanged, so mar is exactly 88 px on every screen.
        // Later it is exactly 200 px, for paramMin, with no density scaling.
        int mar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,	88, getResources().getDisplayMetrics());
        params[1].addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params[1].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params[2].addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params[2].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params[3].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params[3].addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params[4].addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params[4].addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params[1].setMargins(mar, 0, 0, 0);
        params[2].setMargins(0, 0, mar, 0);
        params[3].setMargins(0, 0, mar, 0);
        params[4].setMargins(mar, 0, 0, 0);
        mar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,	200, getResources().getDisplayMetrics());
        // A 200x200 px box at the top left. changeMode pairs it with alpha 0.01 to keep playView
        // present but nearly invisible.
        paramMin = new RelativeLayout.LayoutParams(mar, mar);
        paramMin.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        paramMin.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        r01 = findViewById(R.id.r01);
        // Must come after r01 is found, because the overlay is added to r01 and
        // initVideoControllerOverlay returns early while r01 is null.
        initVideoControllerOverlay();
        tView = findViewById(R.id.tView);
        // Alpha 0 hides the texture views but keeps them laid out, unlike GONE. Their surfaces can
        // become available while hidden, and the playback and camera code later raise alpha to 1.
        tView.setAlpha(0);
        vView = findViewById(R.id.vView);
        vView.setAlpha(0);
        attachVideoPlaybackToggle(tView);
        attachVideoPlaybackToggle(vView);
        wView = findViewById(R.id.wView);
        webViewInterface = new WebViewInterface(this);
        // Page scripts reach webViewInterface under the name "Android". The same object is added
        // to popups in onCreateWindow.
        wView.addJavascriptInterface(webViewInterface, "Android");
        wView.setWebViewClient(new MyWebViewClient());
        wView.setWebChromeClient(new MyWebChromeClient());
        wView.getSettings().setDisplayZoomControls(false);
        wView.getSettings().setJavaScriptEnabled(true);
        wView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wView.getSettings().setAllowFileAccessFromFileURLs(true);
        wView.getSettings().setDomStorageEnabled(true);
        wView.getSettings().setBuiltInZoomControls(false);
        wView.getSettings().setLoadsImagesAutomatically(true);
        wView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wView.getSettings().setLoadWithOverviewMode(true);
        // LOAD_NO_CACHE fetches every resource from the network, which fits with the cache
        // clearing in initAfter.
        wView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        vView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        wView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Deletes the regular files in files/mp4 but leaves subfolders. onDestroy repeats the same
        // cleanup, so mp4 files are not kept from one run to the next.
        try {
            File fs = new File(getFilesDir(), "mp4");

            if (fs.isDirectory()) {
                File[] listFS = fs.listFiles();

                if (listFS != null) {
                    for (File childFileFS : listFS) {
                        if (!childFileFS.isDirectory()) {
                            childFileFS.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MAINS", Log.getStackTraceString(e));
        }

        playView = findViewById(R.id.playView);
        playView.setWebViewClient(new WebViewClient());
        playView.setWebChromeClient(new MyWebChromeClient());
        playView.getSettings().setDisplayZoomControls(false);
        playView.getSettings().setJavaScriptEnabled(true);
        playView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        playView.getSettings().setAllowFileAccessFromFileURLs(true);
        // The hardware layer is set on wView. playView keeps its default layer type.
        wView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        playView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        playView.getSettings().setDomStorageEnabled(false);
        playView.getSettings().setBuiltInZoomControls(false);
        // TimerJob first runs one second after init and then once every second.
        mTimer.schedule(new TimerJob(), 1000, 1000);
        initAfter();
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 44 dp at density 2.625 is 115.5, plus
     * 0.5 gives 116.0, truncated to 116 px.
     */
    public int dpToPx(int dp) {
        return (int) (dp * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Turns a masked action into a readable name for the touch logs. Any other code prints as
     * OTHER(n).
     */
    private String motionActionName(int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "DOWN";
            case MotionEvent.ACTION_UP:
                return "UP";
            case MotionEvent.ACTION_MOVE:
                return "MOVE";
            case MotionEvent.ACTION_CANCEL:
                return "CANCEL";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP:
                return "POINTER_UP";
        }
        return "OTHER(" + action + ")";
    }

    /**
     * Builds the playback controller once: a rounded dark bar with a play/pause button and a seek
     * bar, centred 24 dp above the bottom of r01. It stays GONE until showVideoController. A
     * second call returns at once because videoControllerOverlay is already set.
     */
    private void initVideoControllerOverlay() {
        if (r01 == null || videoControllerOverlay != null) {
            return;
        }

        videoControllerOverlay = new LinearLayout(this);
        videoControllerOverlay.setOrientation(LinearLayout.HORIZONTAL);
        videoControllerOverlay.setGravity(Gravity.CENTER_VERTICAL);
        videoControllerOverlay.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
        videoControllerOverlay.setVisibility(View.GONE);

        GradientDrawable overlayBg = new GradientDrawable();
        overlayBg.setCornerRadius(dpToPx(22));
        overlayBg.setColor(Color.argb(165, 0, 0, 0));
        overlayBg.setStroke(dpToPx(1), Color.argb(70, 255, 255, 255));
        videoControllerOverlay.setBackground(overlayBg);

        videoPlayPauseButton = new ImageButton(this);
        videoPlayPauseButton.setBackgroundColor(Color.TRANSPARENT);
        videoPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        videoPlayPauseButton.setColorFilter(Color.WHITE);
        videoPlayPauseButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        videoPlayPauseButton.setPadding(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));
        LinearLayout.LayoutParams playParam = new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44));
        videoControllerOverlay.addView(videoPlayPauseButton, playParam);

        videoSeekBar = new SeekBar(this);
        LinearLayout.LayoutParams seekParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        seekParam.leftMargin = dpToPx(12);
        videoControllerOverlay.addView(videoSeekBar, seekParam);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Width is the screen minus 96 dp, capped at 720 dp and never below 280 dp. For example,
        // on a 1080 px screen at density 3: 1080-288 is 792, which is under the 2160 cap, so the
        // 840 px floor applies.
        int containerWidth = Math.max(Math.min(screenWidth - dpToPx(96), dpToPx(720)), dpToPx(280));
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp.bottomMargin = dpToPx(24);
        r01.addView(videoControllerOverlay, rp);

        // Returns false so taps still reach the button and seek bar. It only restarts the 10
        // second auto-hide on each new touch.
        videoControllerOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    resetVideoControllerAutoHide();
                }
                return false;
            }
        });

        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoPlayback();
                resetVideoControllerAutoHide();
            }
        });

        // Progress is in milliseconds, because updateVideoControllerUi sets max to the player's
        // duration. The player is asked to seek only once, when the drag ends, and not for every
        // progress change.
        videoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    resetVideoControllerAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While dragging, the hide timer is cancelled, and updateVideoControllerUi stops
                // moving the thumb so it does not jump back under the finger.
                isVideoSeeking = true;
                videoControllerHandler.removeCallbacks(hideVideoControllerRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mPlayer != null && isVideoPlaybackReady) {
                    try {
                        mPlayer.seekTo(seekBar.getProgress());
                    } catch (Exception e) {
                        Diagnostics.logError("MAINS", "video seek failed", e);
                    }
                }
                isVideoSeeking = false;
                resetVideoControllerAutoHide();
            }
        });
    }

    /**
     * Makes a texture view consume touches only while it is the active view with a prepared
     * player, and toggles the controller on ACTION_UP. Returning true on the earlier events of a
     * gesture is what lets the view receive its ACTION_UP. Otherwise touches fall through to the
     * views beneath it.
     */
    private void attachVideoPlaybackToggle(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View callbackView, MotionEvent event) {
                if (event != null) {
                    String targetName = callbackView == tView ? "tView" : callbackView == vView ? "vView" : callbackView.getClass().getSimpleName();
                    Log.e("TOUCH", "TOUCH ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
                            + " listener action=" + motionActionName(event.getActionMasked())
                            + ", view=" + targetName
                            + ", x=" + event.getX()
                            + ", y=" + event.getY()
                            + ", player=" + (mPlayer != null)
                            + ", active=" + (activeVideoView == callbackView)
                            + ", ready=" + isVideoPlaybackReady
                            + ", controllerVisible=" + isVideoControllerVisible);
                }
                if (event != null && event.getActionMasked() == MotionEvent.ACTION_UP && mPlayer != null && activeVideoView == callbackView && isVideoPlaybackReady) {
                    toggleVideoControllerVisibility();
                    return true;
                }
                return mPlayer != null && activeVideoView == callbackView && isVideoPlaybackReady;
            }
        });
    }

    /**
     * Shows the pause icon while the player is playing and the play icon while it is paused. It
     * does nothing until the player is prepared.
     */
    private void updateVideoPlayPauseButton() {
        if (videoPlayPauseButton == null || mPlayer == null || !isVideoPlaybackReady) {
            return;
        }

        try {
            videoPlayPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            videoPlayPauseButton.setColorFilter(Color.WHITE);
        } catch (Exception e) {
            Diagnostics.logError("MAINS", "updateVideoPlayPauseButton failed", e);
        }
    }

    /**
     * Refreshes the button and, unless a drag is in progress, the seek bar range and position.
     * Negative duration or position values are clamped to 0, so the bar never gets a negative max.
     */
    private void updateVideoControllerUi() {
        if (videoSeekBar == null || mPlayer == null || !isVideoPlaybackReady) {
            return;
        }

        updateVideoPlayPauseButton();

        // During a drag only the button is updated, so the user's thumb position is not
        // overwritten.
        if (isVideoSeeking) {
            return;
        }

        try {
            int max = mPlayer.getDuration();
            int pos = mPlayer.getCurrentPosition();

            if (max < 0) {
                max = 0;
            }
            if (pos < 0) {
                pos = 0;
            }

            videoSeekBar.setMax(max);
            videoSeekBar.setProgress(pos);
        } catch (Exception e) {
            Diagnostics.logError("MAINS", "updateVideoControllerUi failed", e);
        }
    }

    /**
     * Returns early unless a prepared video is active. bringToFront draws the overlay above the
     * texture views. The progress loop is removed before it is posted, so only one copy of
     * updateVideoControllerRunnable runs.
     */
    private void showVideoController() {
        if (videoControllerOverlay == null || mPlayer == null || activeVideoView == null || !isVideoPlaybackReady) {
            return;
        }

        updateVideoControllerUi();
        videoControllerOverlay.bringToFront();
        videoControllerOverlay.setVisibility(View.VISIBLE);
        isVideoControllerVisible = true;

        videoControllerHandler.removeCallbacks(updateVideoControllerRunnable);
        videoControllerHandler.post(updateVideoControllerRunnable);
        resetVideoControllerAutoHide();
    }

    /**
     * Also clears isVideoSeeking and both pending callbacks. It works when the overlay was never
     * built, which lets stopPlay and onDestroy call it at any time.
     */
    private void hideVideoController() {
        isVideoControllerVisible = false;
        isVideoSeeking = false;
        videoControllerHandler.removeCallbacks(hideVideoControllerRunnable);
        videoControllerHandler.removeCallbacks(updateVideoControllerRunnable);

        if (videoControllerOverlay != null) {
            videoControllerOverlay.setVisibility(View.GONE);
        }
    }

    private void toggleVideoControllerVisibility() {
        if (isVideoControllerVisible) {
            hideVideoController();
        } else {
            showVideoController();
        }
    }

    /**
     * Always cancels the pending hide first, and posts a new 10 second hide only while the
     * controller is visible and no drag is under way.
     */
    private void resetVideoControllerAutoHide() {
        videoControllerHandler.removeCallbacks(hideVideoControllerRunnable);
        if (isVideoControllerVisible && !isVideoSeeking) {
            videoControllerHandler.postDelayed(hideVideoControllerRunnable, 10000);
        }
    }

    /**
     * Flips between pause and start on the shared player, then refreshes the controller. It does
     * nothing before onPrepared has marked the player ready.
     */
    private void toggleVideoPlayback() {
        if (mPlayer == null || activeVideoView == null || !isVideoPlaybackReady) {
            return;
        }

        try {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            } else {
                mPlayer.start();
            }
            updateVideoControllerUi();
        } catch (Exception e) {
            Diagnostics.logError("MAINS", "toggleVideoPlayback failed", e);
        }
    }

    /**
     * Loads the home page, and clears form data, history and cache both before and after the call.
     * loadUrl returns before the page has loaded. playView starts in the top-left box, invisible,
     * until logIn or message 4 shows it.
     */
    private void initAfter() {
        wView.clearFormData();
        wView.clearHistory();
        wView.clearCache(true);
        try {
            wView.loadUrl(HOME_URL);
        } catch (Exception e) {
            Log.e("MAINS", Log.getStackTraceString(e));
        }
        Log.e("MAINS", "URL :: " + wView.getUrl());

        wView.clearFormData();
        wView.clearHistory();
        wView.clearCache(true);
        playView.setLayoutParams(params[1]);
        playView.setVisibility(View.INVISIBLE);
        initTTS();
    }

    /**
     * Creates the speech engine and sets English once it reports SUCCESS. On any other status the
     * engine's default language stays. The progress callbacks are not on the UI thread, so both
     * page calls go through runOnUiThread.
     */
    private void initTTS() {
        Log.e("MAINS", "init after start 2 ~~~~~~~");
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                if(i == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.ENGLISH);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String s) { }

            @Override
            public void onDone(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tells the page that an utterance started by speak has finished.
                        wView.loadUrl("javascript:speechEnd()");
                    }
                });
            }

            @Override
            public void onError(String s) {
                Log.e("MAIN", s);
            }


            // i is the start offset in the text of the word about to be spoken. It is saved in
            // starts and passed to the page's getWordAt.
            @Override
            public void onRangeStart(final String s, final int i, final int i1, final int i2) {
                starts = i;
                Log.e("MAIN", "ON RANGE :: " + i + " // " + i1);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wView.loadUrl("javascript:getWordAt(" + starts + ")");
                    }
                });
            }
        });
    }

    /**
     * Opens a camera and starts a preview on tView. The 270 degree rotation is applied only once,
     * marked by isRotated, and is skipped on devices that report the
     * org.chromium.arc.device_management feature. prepareVideoPlayback turns the view back to 0
     * when it sees isRotated.
     */
    private void openCamera() {
        if(!isRotated) {
            isRotated = true;
            if (!getApplicationContext().getPackageManager().hasSystemFeature("org.chromium.arc.device_management")) {
                tView.setRotation(270);
            }
        }

        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        Log.e("WELEARN", "CAM INIT 11 ~~~~~~~");

        try {
            String[] cameraIds = manager.getCameraIdList();
            Log.e("WELEARN", "cameraIds = " + Arrays.deepToString(cameraIds));

            // Takes index 1 when there are at least two cameras and index 0 otherwise. For
            // example, ["0","1","2"] gives "1" and ["0"] gives "0". An empty list gives index -1,
            // which throws and is logged by the catch below.
            String cameraId = cameraIds[Math.min(1, cameraIds.length - 1)];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            Log.e("WELEARN", "camraCharacter = " + characteristics);

            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizesForStream = map.getOutputSizes(SurfaceTexture.class);
            Log.e("WELEARN", "sizesForStream = " + Arrays.deepToString(sizesForStream));
            // The first SurfaceTexture output size is kept in size. The preview buffer and the
            // video recorder both use it, so they match.
            size = sizesForStream[0];

            // With a null handler, the state callbacks run on the calling thread's looper, here
            // the main thread. onOpened stores the device and builds the preview session.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camDevice) {
                    Log.e("WELEARN", "CAM OPENED~~~");
                    camera = camDevice;
                    setUpPreview();
                }

                @Override
                public void onDisconnected(CameraDevice device) {
                    Log.e("WELEARN", "CAM DISCONNECTED~~~");
                    device.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice device, int i) {
                    Log.e("WELEARN", "errorCode = " + i);
                    device.close();
                    camera = null;
                }
            }, null);
        } catch (Exception e) {
            Log.e("WELEARN", "openCamera Exception", e);
        }

    }

    @Override
    public void closeCamera() {
        if(!isMainThread()) {
            runOnMainThread("closeCamera", new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                }
            });
            return;
        }

        if(session != null) {
            session.close();
        }
        session = null;

        if(camera != null) {
            camera.close();
        }
        camera = null;

        if(tView != null) {
            tView.setSurfaceTextureListener(null);
        }

        if(tView != null) {
            tView.setAlpha(0);
        }
    }


    @Override
    public void initCamera( final int id, final int cid, final int hid, final byte page, final String code) {
        if(!isMainThread()) {
            runOnMainThread("initCamera", new Runnable() {
                @Override
                public void run() {
                    initCamera(id, cid, hid, page, code);
                }
            });
            return;
        }

        fName = getExternalFilesDir("/").getAbsolutePath() + "/" + id + "_" + cid + "_" + hid + "_" + page + "_" + code + ".mp4";

        if (tView.isAvailable()) {
            Log.e("WELEARN", "CAM INIT 3 ~~~~~~~");
            openCamera();
        } else {
            Log.e("WELEARN", "CAM INIT 4 ~~~~~~~");
            tView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    Log.e("WELEARN", "CAM INIT 5 ~~~~~~~");
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Log.e("WELEARN", "onSurfaceTextureSizeChanged");
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Log.e("WELEARN", "onSurfaceTextureDestroyed");
                    // If the surface goes away, the camera is closed so it is not left writing to
                    // a destroyed texture.
                    closeCamera();
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
            });
        }
    }


    /**
     * Needs camera and size from openCamera. It builds a preview-only session on tView's surface.
     * When the session is configured, the repeating request starts, and a worker thread waits 500
     * ms before showing tView through runOnUiThread.
     */
    private void setUpPreview() {
        try {
            SurfaceTexture surfaceTexture = tView.getSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);

            capture = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            capture.addTarget(previewSurface);
            capture.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            camera.createCaptureSession(Arrays.asList(previewSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    session = captureSession;
                    updatePreview();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                Diagnostics.logError("MAINS", "preview delay interrupted", e);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    tView.setAlpha(1);
                                }
                            });
                        }
                    }).start();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e("WELEARN", "onConfigureFailed");
                }
            }, null);
        } catch(Exception e) {
            Log.e("WELEARN", "showCameraPreview ", e);
        }
    }

    /**
     * Builds the recorder in the order MediaRecorder requires: sources, output format, encoding
     * settings and encoders, output file, then prepare. getSurface is only valid after prepare. A
     * record-template session then feeds both the preview and the recorder, and mRec.start runs
     * only after that session is configured.
     */
    private void setUpVideoRecord() {
        try {
            mRec = new MediaRecorder();
            mRec.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mRec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // 10,000,000 bits per second at 30 frames per second, at the same size as the preview.
            mRec.setVideoEncodingBitRate(10000000);
            mRec.setVideoFrameRate(30);
            mRec.setVideoSize(size.getWidth(), size.getHeight());
            mRec.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mRec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            Log.e("MAINS", "VIDEO FNAME :: " + fName);

            // Any earlier recording with the same name is deleted first, so the recorder writes a
            // fresh file.
            File fs = new File(fName);
            if(fs.exists()) {
                fs.delete();
            }
            mRec.setOutputFile(fName);

            // A failed prepare is only logged. getSurface on an unprepared recorder then throws,
            // and the outer catch logs that too.
            try {
                mRec.prepare();
            } catch (Exception e) {
                Log.e("WELEARN", "VIDEO REC", e);
            }

            SurfaceTexture texture = tView.getSurfaceTexture();
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());

            capture = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> pList = new ArrayList<>();
            Surface previewSurface = new Surface(texture);
            pList.add(previewSurface);
            capture.addTarget(previewSurface);

            Surface recorderSurface = mRec.getSurface();
            pList.add(recorderSurface);
            capture.addTarget(recorderSurface);
            capture.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            camera.createCaptureSession(pList, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    Log.e("WELEARN", "onConfigured 1");
                    session = captureSession;
                    updatePreview();
                    mRec.start();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    Log.e("WELEARN", "onConfigureFailed");
                }
            }, null);
        } catch (Exception e) {
            Log.e("WELEARN", "SET UP VIDEO RECORD ", e);
        }
    }

    /**
     * Starts the repeating request built from capture on the current session. capture holds either
     * the preview template or the record template, depending on which setup method ran last.
     */
    private void updatePreview() {
        try {
            session.setRepeatingRequest(capture.build(), null, null);
        } catch (Exception e) {
            Log.e("WELEARN", "UPDATE PREVIEW", e);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        logState("onStart");
    }

    /**
     * resumeTimers restarts JavaScript timers for all WebViews in the process. wView is null until
     * init has run, so it is checked first.
     */
    @Override
    public void onResume() {
        super.onResume();
        logState("onResume");
        if (wView != null) {
            wView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        logState("onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logState("onStop");
        super.onStop();
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        logState("onUserLeaveHint");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        logState("onWindowFocusChanged :: hasFocus=" + hasFocus);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logState("onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logState("onTrimMemory :: level=" + level);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                Diagnostics.log("MAINS", "dispatchKeyEvent :: action=" + event.getAction() + ", keyCode=" + keyCode);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev != null) {
            Log.e("TOUCH", "TOUCH ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~"
                    + " dispatch action=" + motionActionName(ev.getActionMasked())
                    + ", x=" + ev.getRawX()
                    + ", y=" + ev.getRawY()
                    + ", player=" + (mPlayer != null)
                    + ", activeView=" + (activeVideoView == tView ? "tView" : activeVideoView == vView ? "vView" : "none")
                    + ", ready=" + isVideoPlaybackReady);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onDestroy() {
        logState("onDestroy begin");
        hideVideoController();
        stopPlay();
        super.onDestroy();


        try {

            File fs = new File(getFilesDir(), "mp4");

            if (fs.isDirectory()) {
                File[] listFS = fs.listFiles();

                if (listFS != null) {
                    for (File childFileFS : listFS) {
                        if (!childFileFS.isDirectory()) {
                            childFileFS.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("MAINS", Log.getStackTraceString(e));
        }


        try {
            // If init never ran, tts is null. The exception is caught and logged, and cleanup
            // continues.
            tts.stop();
            tts.shutdown();
        } catch (Exception e) {
            Diagnostics.logError("MAINS", "tts shutdown failed", e);
        }
        tts = null;

        if(mTimer != null) {
            try {
                // The timer is cancelled before Vars.handler is cleared, because TimerJob uses the
                // handler without a null check.
                mTimer.cancel();
            } catch (Exception e) {
                Diagnostics.logError("MAINS", "timer cancel failed", e);
            }
            mTimer = null;
        }

        if(Vars.handler != null) {
            // Passing null removes every pending callback and message. Clearing the shared field
            // makes the completion listeners, which check it for null, stop sending message 5.
            Vars.handler.removeCallbacksAndMessages(null);
        }
        Vars.handler = null;

        if (wView != null) {
            // The page is replaced with about:blank and stopped before destroy, so no script keeps
            // running in the page being torn down.
            wView.loadUrl("about:blank");
            wView.stopLoading();
            wView.setWebViewClient(null);
            wView.destroy();
        }
        wView = null;

        if(wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                Diagnostics.logError("MAINS", "wakeLock release failed", e);
            }
        }
        wakeLock = null;

        if(rec != null) {
            rec.release();
        }
        rec = null;

        if(mRec != null) {
            mRec.release();
        }
        mRec = null;

        if(session != null) {
            session.close();
        }
        session = null;

        if(camera != null) {
            camera.close();
        }
        camera = null;

        if (mainThreadWatchdog != null) {
            mainThreadWatchdog.stop();
            mainThreadWatchdog = null;
        }
        logState("onDestroy end");

        Log.e("MAIN", "ALL DESTROYED~~~");
    }



    @Override
    public boolean checkRecData(int id, int cid, int hid, byte page, String code) {
        return new File(this.getExternalFilesDir("/").getAbsolutePath(), id + "_" + cid + "_" + hid + "_" + page + "_" + code + ".mp3").exists();
    }

    @Override
    public boolean checkRecData(int id, int cid, int hid, byte page, String code, String ftype) {
        return new File(this.getExternalFilesDir("/").getAbsolutePath(), id + "_" + cid + "_" + hid + "_" + page + "_" + code + "." + ftype).exists();
    }

    @Override
    public void startRecord(final int id, final int cid, final int hid, final byte page, final String code) {
        startRecord(id, cid, hid, page, code, "3gp");
    }

    @Override
    public void startRecord(final int id, final int cid, final int hid, final byte page, final String code, String ftype) {
        if(!isMainThread()) {
            runOnMainThread("startRecord", new Runnable() {
                @Override
                public void run() {
                    startRecord(id, cid, hid, page, code, ftype);
                }
            });
            return;
        }
        String ext = ftype;
        if(ftype.equals("mp3")) {
            ext = "3gp";
        }

        fName = getExternalFilesDir("/").getAbsolutePath() + "/" + id + "_" + cid + "_" + hid + "_" + page + "_" + code + "." + ext;

        Log.e("WELEARN", "START RECORD :: " + fName);

        if(ext.equals("3gp")) {
            // setupRecorder builds a recorder only when rec is null, so rec must have been cleared
            // by stopRecord for the new fName to be used.
            setupRecorder(fName);
            rec.start();
        } else {
            session.close();
            session = null;
            setUpVideoRecord();
        }
    }

    /**
     * Sets up 3GP output with the AMR narrowband encoder from the microphone. If prepare fails, it
     * is only logged, and the start call in startRecord then throws.
     */
    private void setupRecorder(String fileName) {
        if(rec == null) {
            rec = new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            rec.setOutputFile(fileName);

            try {
                rec.prepare();
                Log.e("MAINS", "prepare() done");
            } catch (Exception e) {
                Log.e("MAINS", "prepare() failed");
            }
        }
    }

    @Override
    public void stopRecord() {
        Log.e("MAINS", "STOP RECORDING~~~");
        MediaRecorder tRec = rec;
        rec = null;
        String tFName = fName;

        if(tRec != null) {
            try {
                tRec.stop();
            } catch (Exception e) { Log.e("MAINS", Log.getStackTraceString(e)); }

            try {
                tRec.release();
            } catch (Exception e) { Log.e("MAINS", Log.getStackTraceString(e)); }

            // Derives the mp3 name from the 3gp name, for example 5_2_7_1_03.3gp becomes
            // 5_2_7_1_03.mp3. The 3gp is deleted once executeWithArguments returns, so
            // checkRecData and startPlay later find the mp3.
            String vName = tFName.replace(".3gp", ".mp3");
            Log.e("MAINS", "STOP RECORD :: " + tFName + " // " + vName);
            FFmpegKit.executeWithArguments(new String[]{"-i", tFName, vName});
            File fs = new File(tFName);
            if(fs.exists()) {
                fs.delete();
            }
        }

        MediaRecorder rRec = mRec;
        mRec = null;

        if(rRec != null) {
            try {
                rRec.stop();
            } catch (Exception e) { Log.e("MAINS", Log.getStackTraceString(e)); }

            try {
                rRec.reset();
            } catch (Exception e) { Log.e("MAINS", Log.getStackTraceString(e)); }

            try {
                rRec.release();
            } catch (Exception e) { Log.e("MAINS", Log.getStackTraceString(e)); }

            // The video recorder is stopped, reset and released on the calling thread. The camera
            // teardown goes to the main thread, where closeCamera also hides tView.
            runOnMainThread("stopRecordPreview", new Runnable() {
                @Override
                public void run() {
                    closeCamera();
                    if(tView != null) {
                        tView.setAlpha(0);
                    }
                }
            });
        }
    }

    @Override
    public void startPlay(final int id, final int cid, final int hid, final byte page, final String code) {
        startPlay(id, cid, hid, page, code, "3gp");
    }

    /**
     * The prepared listener is set before prepareAsync so it cannot be missed. It undoes
     * openCamera's rotation, marks playback ready, shows the view and starts playing. The
     * controller stays hidden until the user taps.
     */
    private void prepareVideoPlayback(final TextureView targetView, SurfaceTexture surfaceTexture) {
        if (mPlayer == null || surfaceTexture == null) {
            return;
        }

        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                if (isRotated) {
                    isRotated = false;
                    targetView.setRotation(0);
                }
                isVideoPlaybackReady = true;
                targetView.setAlpha(1);
                player.start();
                hideVideoController();
            }
        });
        mPlayer.setSurface(new Surface(surfaceTexture));
        mPlayer.prepareAsync();
    }

    /**
     * stopPlay comes first so only one player exists. activeVideoView and isVideoPlaybackReady are
     * set before the data source, so touches are ignored until onPrepared. If the file cannot be
     * opened, the new player is released again.
     */
    private void startVideoPlayback(File fs, final TextureView targetView, final boolean notifyStop) {
        stopPlay();
        mPlayer = new MediaPlayer();
        activeVideoView = targetView;
        isVideoPlaybackReady = false;
        hideVideoController();
        try {
            mPlayer.setDataSource(fs.getAbsolutePath());
        } catch (Exception e) {
            Diagnostics.logError("MAINS", "startVideoPlayback setDataSource failed :: " + fs.getAbsolutePath(), e);
            stopPlay();
            return;
        }
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e("WELEARN", "END PLAY ~~~~~~");
                stopPlay();
                // notifyStop is true for recorded video from startPlay and false for startPlayMP4,
                // so only the first sends message 5, which makes HandlerCallback call playEnd() on
                // the page.
                if(notifyStop && Vars.handler != null) {
                    Vars.handler.obtainMessage(5, 0, 0).sendToTarget();
                }
            }
        });

        // Prepares at once when the view already has a surface. Otherwise it waits for one. A
        // surface destroyed while this view is still active stops playback.
        if (targetView.isAvailable()) {
            prepareVideoPlayback(targetView, targetView.getSurfaceTexture());
        } else {
            targetView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    prepareVideoPlayback(targetView, surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    if (mPlayer != null && activeVideoView == targetView) {
                        stopPlay();
                    }
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }
    }

    @Override
    public void startPlay(final int id, final int cid, final int hid, final byte page, final String code, String ftype) {
        if(!isMainThread()) {
            runOnMainThread("startPlay", new Runnable() {
                @Override
                public void run() {
                    startPlay(id, cid, hid, page, code, ftype);
                }
            });
            return;
        }
        stopPlay();


        String ext = ftype;
        if(ftype.equals("mp3")) {
            ext = "3gp";
        }
        File fs = new File(this.getExternalFilesDir("/").getAbsolutePath(), id + "_" + cid + "_" + hid + "_" + page + "_" + code + "." + (ext.equals("3gp") ? "mp3" : ext));
        Log.e("WELEARN", "START PLAY :: " + fs.getAbsolutePath());

        if (ext.equals("3gp")) {
            try {
                mPlayer = new MediaPlayer();
                activeVideoView = null;
                isVideoPlaybackReady = false;
                hideVideoController();
                try {
                    // A failed setDataSource is only logged. prepare then throws, that is logged
                    // below, and the player stays in mPlayer until the next stopPlay.
                    mPlayer.setDataSource(fs.getAbsolutePath());
                } catch (Exception e) {
                    Diagnostics.logError("MAINS", "startPlay setDataSource failed :: " + fs.getAbsolutePath(), e);
                }
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        Log.e("WELEARN", "END PLAY ~~~~~~");
                        stopPlay();
                        if(Vars.handler != null) {
                            Vars.handler.obtainMessage(5, 0, 0).sendToTarget();
                        }
                    }
                });
                mPlayer.prepare();
                mPlayer.start();
            } catch (Exception e) {
                Log.e("MAIN", Log.getStackTraceString(e));
            }
        } else {
            startVideoPlayback(fs, tView, true);
        }
    }

    @Override
    public void stopPlay() {
        if(!isMainThread()) {
            runOnMainThread("stopPlay", new Runnable() {
                @Override
                public void run() {
                    stopPlay();
                }
            });
            return;
        }
        Log.e("MAINS", "STOP PLAY 1 ~~~~~~");
        activeVideoView = null;
        isVideoPlaybackReady = false;
        hideVideoController();

        if(mPlayer != null) {
            Log.e("MAINS", "STOP PLAY 2 ~~~~~~");
            try {
                mPlayer.stop();
                mPlayer.setSurface(null);
                mPlayer.release();
            } catch (Exception e) {
                Log.e("MAINS", Log.getStackTraceString(e));
                mPlayer.release();
            } finally {
                Log.e("MAINS", "STOP PLAY 3 ~~~~~~");
                mPlayer = null;

                if(tView != null) {
                    tView.setSurfaceTextureListener(null);
                }
                if(vView != null) {
                    vView.setSurfaceTextureListener(null);
                }
                tView.setAlpha(0);
                vView.setAlpha(0);
            }
        }
    }

    @Override
    public void startPlayMP4(final String finalFn) {
        if(!isMainThread()) {
            runOnMainThread("startPlayMP4", new Runnable() {
                @Override
                public void run() {
                    startPlayMP4(finalFn);
                }
            });
            return;
        }
        if(vView.getAlpha() == 1 && mPlayer != null) {
            return;
        }
        String fnLoca = finalFn.replaceAll("files/video/", "");
        File fs = new File(getFilesDir().getAbsolutePath() + "/mp4", fnLoca);
        Log.e("WELEARN", "START PLAY MP4 :: " + fs.getAbsolutePath());
        startVideoPlayback(fs, vView, false);
    }



    @Override
    public void submit(int id, int cid, int hid, byte page, String code) {
        submit(id, cid, hid, page, code, "mp3");
    }

    @Override
    public void submit(int id, int cid, int hid, byte page, String code, String ftype) {
        Log.e("MAINS", id + " // " + cid + " // " + hid + " // " + page + " // " + code + " // " + ftype);
        String path = this.getExternalFilesDir("/").getAbsolutePath();
        String fName = id + "_" + cid + "_" + hid + "_" + page + "_" + code + "." + ftype;
        Log.e("MAINS", "PATH :: " + path);
        Log.e("MAINS", "FNAME :: " + fName);
        UploadSound ups = new UploadSound(id, path, fName);
        ups.setDaemon(true);
        ups.start();
        RegHandler regHandle = new RegHandler(id, hid, cid, page, Integer.parseInt(code), ftype);
        regHandle.setDaemon(true);
        regHandle.start();
    }


    @Override
    public void stopSpeak() {
        try {
            if(tts.isSpeaking()) {
                tts.stop();
            }
        } catch(Exception e) {
            Diagnostics.logError("MAINS", "stopSpeak tts stop failed", e);
        }
        try {
            stopRecord();
        } catch(Exception e) {
            Diagnostics.logError("MAINS", "stopSpeak stopRecord failed", e);
        }
        try {
            stopPlay();
        } catch(Exception e) {
            Diagnostics.logError("MAINS", "stopSpeak stopPlay failed", e);
        }
    }

    @Override
    public void logOut(String mode) {
        Diagnostics.log("MAINS", "logOut requested :: code=" + mode);
        moveTaskToBack(true);
        finish();
        System.exit(0);
    }

    @Override
    public void changeLoca(byte value) {
        Log.e("MAIN", "CHANGE LOCA :: " + value + " // isShow :: " + isShow);
        if(!isShow) {
            return;
        }
        loca = value;
        changeMode();
    }


    @Override
    public void changeFore(byte showType) {
        Log.e("MAIN", "CHANGE FORCE :: " + showType + " // isShow :: " + isShow);
        if(!isShow) {
            return;
        }
        this.showType = showType;
        loca = 0;
        changeMode();
    }


    @Override
    public String preLogIn() {
        Log.e("MAINS", "PRE LOG IN");
        SharedPreferences caches = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String id = caches.getString("id", "");
        String pass = caches.getString("pass", "");

        Log.e("MAINS", "PRE LOG IN RES :: " + id);
        return id + "," + pass;
    }

    @Override
    public String logIn(final String urls, byte state) {
        return logIn(urls, state, true);
    }

    @Override
    public String logIn(final String urls, final byte state, final boolean isShow) {

        Log.e("LOGIN", "state :: " + state + " // url :: " + urls + " // isShow :: " + isShow);

        if (urls.equals("")) {
            this.isShow = false;
        } else {
            this.isShow = isShow;
            this.showType = 0;
            loca = 1;
            url = urls;
        }


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (urls.equals("")) {
                    playView.setVisibility(View.GONE);
                } else {
                    showType = 0;
                    loca = 1;
                    url = urls;
                    playView.loadUrl(url);

                    if (isShow && state == 1) {
                        playView.setVisibility(View.VISIBLE);
                    }

                    changeMode();
                }
                Log.e("LOGIN", "ISSHOW :: " + isShow);
            }
        });
        return Vars.fcmID;
    }

    @Override
    public void afterLogIn(String id, String pass) {
        Log.e("AFTERLOGIN", "id :: " + id);
        if (!id.equals("") && !pass.equals("")) {
            SharedPreferences caches = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor ed = caches.edit();
            ed.putString("id", id);
            ed.putString("pass", pass);
            ed.commit();
        }
    }

    @Override
    public String getPushKey() {
        return Vars.fcmID;
    }

    @Override
    public void reload() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wView.reload();
            }
        });
    }

    /**
     * Applies the placement from loca and showType on the UI thread. loca 0 with showType 0 gives
     * the 200 px box at alpha 0.01. loca 0 with showType above 0 gives full screen. loca 1 to 4
     * gives that corner box. In the last two cases alpha is 1.
     */
    private void changeMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loca == 0) {
                    if (showType == 0) {
                        playView.setAlpha(0.01f);
                        playView.setLayoutParams(paramMin);
                    } else {
                        playView.setLayoutParams(params[loca]);
                        playView.setAlpha(1);
                    }
                } else {
                    playView.setLayoutParams(params[loca]);
                    playView.setAlpha(1);
                }
            }
        });
    }

    @Override
    public void log(String log) {
        Log.e("CONSOLE", log);
    }

    @Override
    public void speak(byte func, float speed, byte mode, String txt) {
        Log.e("MAIN", "TTS START :: " + func + " // " + speed + " // " + mode + " // " + txt);

        if(func == 1) {
            if (!tts.isSpeaking()) {
                tts.setPitch(1.0f);
                tts.setSpeechRate(speed);
                Bundle params = new Bundle();
                params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                params.putInt(TextToSpeech.Engine.KEY_PARAM_VOLUME, 15);
                tts.speak(txt, TextToSpeech.QUEUE_FLUSH, params, "" );
            }
        } else {
            tts.stop();
        }
    }

    /**
     * Runs each second on the timer thread. While playView is shown in a visible layout (isShow
     * set, showType and loca above 0), it posts message 4, so HandlerCallback sets playView
     * VISIBLE on the main thread.
     */
    private class TimerJob extends TimerTask {
        public void run() {
            if(isShow && showType > 0 && loca > 0) {
                Vars.handler.obtainMessage(4, 0, 0).sendToTarget();
            }
        }
    }


    /**
     * Dispatches the numbered messages by what. 15 runs init when arg1 is 0, or else starts the
     * update dialog and UpdateHandler with downCate 0. 4 shows playView. 5 and 6 call playEnd()
     * and uploadEnd() on the page. 11 and 12 feed the dialog. 13 finishes a download. Every
     * message is consumed, and any exception is logged instead of crashing the loop.
     */
    public class HandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                // Message 12 is left out of the state log. Every other message is logged with its
                // name and arguments.
                if (msg.what != 12) {
                    logState("handleMessage :: " + messageName(msg.what) + ", arg1=" + msg.arg1 + ", arg2=" + msg.arg2);
                }
                if(msg.what == 2 || msg.what == 3) {
                    // FCM and RESTART need no handling here
                } else if (msg.what == 15) {
                    if (msg.arg1 == 0) {
                        init();
                    } else {
                        Vars.downCate = 0;

                        if(updates != null) {
                            updates.dismiss();
                            updates = null;
                        }

                        updates = new UpdateDialogs(Mains.this, R.style.popDialog);
                        updates.start();
                        updates.show();
                        new UpdateHandler().start();
                    }
                } else if(msg.what == 4) {
                    Log.e("MAINS", "YOUTUBE");
                    playView.setVisibility(View.VISIBLE);
                } else if(msg.what == 5) {
                    wView.loadUrl("javascript:playEnd()");
                } else if(msg.what == 6) {
                    wView.loadUrl("javascript:uploadEnd()");
                } else if(msg.what == 11) {
                    if(updates == null) {
                        Diagnostics.log("MAINS", "UPDATE_START ignored because updates dialog is null");
                    } else {
                        updates.setFile((byte) msg.arg1);
                    }
                } else if (msg.what == 12) {
                    if(updates == null) {
                        Diagnostics.log("MAINS", "UPDATE_PROC ignored because updates dialog is null");
                    } else {
                        updates.setData();
                    }
                } else if(msg.what == 13) {
                    Diagnostics.log("MAINS", "UPDATE_END :: arg1=" + msg.arg1 + ", downCate=" + Vars.downCate);
                    // End of a download in two steps. For example, (13, 0) dismisses the dialog
                    // and reposts (13, 11) one second later. (13, 11) then opens the package
                    // installer on files/t.apk when downCate is 0, as set by the message-15 path,
                    // or calls endDown() on the page when downCate is 1, as set by startDown.
                    if(msg.arg1 == 13 || msg.arg1 == 0) {
                        if(updates != null) {
                            Diagnostics.log("MAINS", "UPDATE_END dismiss dialog");
                            updates.dismiss();
                            updates = null;
                        }

                        Diagnostics.log("MAINS", "UPDATE_END waiting before next step");
                        Vars.handler.sendMessageDelayed(Vars.handler.obtainMessage(13, 11, 0), 1000);
                    } else if(msg.arg1 == 11) {
                        if(Vars.downCate == 0) {
                            try {
                                Intent promptInstall = new Intent(Intent.ACTION_VIEW);
                                promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                promptInstall.addCategory(Intent.CATEGORY_DEFAULT);
                                promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // The authority is the package name plus ".provider", and the file
                                // is t.apk in the internal files folder.
                                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
                                // content uri.
                                Uri uri = FileProvider.getUriForFile(Vars.context, getPackageName()+".provider", new File(Vars.context.getFilesDir(), "t.apk"));
                                promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
                                Diagnostics.log("MAINS", "UPDATE_END starting apk installer :: " + uri);
                                startActivity(promptInstall);
                            } catch (Exception e) {
                                Diagnostics.logError("MAINS", "apk installer start failed", e);
                            }
                        } else {
                            Diagnostics.log("MAINS", "UPDATE_END javascript:endDown()");
                            try {
                                wView.loadUrl("javascript:endDown()");
                            } catch (Exception e) {
                                Diagnostics.logError("MAINS", "javascript:endDown() failed", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Diagnostics.logError("MAINS", "handleMessage failed :: " + messageName(msg.what), e);
            }
            return true;
        }
    }


    @Override
    public void startDown(String func) {
        Diagnostics.log("MAINS", "startDown invoked :: payloadLength=" + (func == null ? -1 : func.length()));
        Vars.files = func.split("\\^&\\|&\\^");
        Diagnostics.log("MAINS", "startDown parsed files :: count=" + Vars.files.length);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (updates != null) {
                        updates.dismiss();
                        updates = null;
                    }
                    updates = new UpdateDialogs(Mains.this, R.style.popDialog);
                    updates.start();
                    updates.show();
                    Vars.downCate = 1;

                    FTPHandler down = new FTPHandler(updates);
                    down.setDaemon(true);
                    down.start();
                } catch (Exception e) {
                    Diagnostics.logError("MAINS", "startDown failed inside UI block", e);
                }
            }
        });

    }



    /**
     * Only logs load errors and page start and finish. No url is overridden, so all navigation
     * stays inside the WebView.
     */
    public class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Diagnostics.log("MAINS", "WEB VIEW ERROR :: code=" + error.getErrorCode() + ", desc=" + error.getDescription() + ", url=" + (request == null || request.getUrl() == null ? "" : request.getUrl().toString()));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Diagnostics.log("WebView", "Page loading started: " + url);
        }

        @Override
        public void onPageFinished(WebView view, String urls) {
            super.onPageFinished(view, urls);
            Diagnostics.log("MAINS", "page loaded :: " + urls);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10001) {

        } else if (requestCode == 10002) {
            ValueCallback mFile = mFilePathCallback;
            if (resultCode == Activity.RESULT_OK) {
                if (mFile != null) {
                    mFile.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                mFilePathCallback = null;
            } else {
                if (mFile != null) {
                    mFile.onReceiveValue(null);
                    mFilePathCallback = null;
                }
            }

        } else if (requestCode == 10003) {
            init();
        }

    }

    /**
     * The four fields keep the fullscreen video view and the window state it replaced, so
     * onHideCustomView can put everything back.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private View customView;
        private CustomViewCallback customViewCallback;
        private int originalOrientation;
        private int originalSystemUiVisibility;

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri []> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = null;
            }
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");

            startActivityForResult(intent, 10002);
            return true;
        }


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {


            WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            newWebView.addJavascriptInterface(webViewInterface, "Android");
            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                    Uri target = request == null ? null : request.getUrl();
                    if (isHomeOrigin(target)) {
                        return false;
                    }
                    try {
                        Intent browse = new Intent(Intent.ACTION_VIEW, target);
                        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browse);
                    } catch (Exception e) {
                        Diagnostics.logError("MAINS", "external url open failed", e);
                    }
                    return true;
                }
            });
            newWebView.setWebChromeClient(new MyWebChromeClient());
            newWebView.getSettings().setDisplayZoomControls(false);
            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            newWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            newWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            newWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

            newWebView.getSettings().setDomStorageEnabled(true);
            newWebView.getSettings().setBuiltInZoomControls(false);
            newWebView.getSettings().setDatabaseEnabled(true);
            return true;
        }


        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Diagnostics.log("WebView", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }


        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // if a view is already shown, hide it and ignore the new one
            if (customView != null) {
                onHideCustomView();
                return;
            }

            // 1. Stash the current state
            customView = view;
            originalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = getRequestedOrientation();

            // 2. Stash the custom view callback
            customViewCallback = callback;

            // 3. Add the custom view to the view hierarchy
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            decor.addView(customView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // 4. Hide the status bar in sticky immersive mode
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);

            // 5. Change the orientation to landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }


        @Override
        public void onHideCustomView() {

            // 1. Remove the custom view
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;

            // 2. Restore the state to it's original form
            getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
            setRequestedOrientation(originalOrientation);

            // 3. Call the custom view callback
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

    }



    @Override
    public void setTarget(final byte iper) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams mPara = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if(iper == 0) {
                    mPara.setMargins(dpToPx(40), dpToPx(90), dpToPx(120), dpToPx(104));
                } else {
                    mPara.setMargins(dpToPx(110), dpToPx(90), dpToPx(120), dpToPx(104));
                }
                vView.setLayoutParams(mPara);
                vView.requestLayout();
            }
        });
    }

    /**
     * True when called on the main looper's thread. The media methods use it to decide whether to
     * re-post themselves.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static boolean isHomeOrigin(Uri target) {
        if (target == null) {
            return false;
        }
        Uri home = Uri.parse(HOME_URL);
        return home.getScheme().equalsIgnoreCase(target.getScheme())
                && home.getHost().equalsIgnoreCase(target.getHost())
                && home.getPort() == target.getPort();
    }

    /**
     * Skipped once the activity is finishing or destroyed, so late bridge calls do not touch
     * released views. The wrapped action's exceptions are logged instead of reaching the UI
     * thread's loop.
     */
    private void runOnMainThread(final String label, final Runnable action) {
        if(isFinishing() || isDestroyed()) {
            Diagnostics.log("MAINS", label + " skipped because activity is finishing");
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    Diagnostics.logError("MAINS", label + " failed", e);
                }
            }
        });
    }

    /**
     * Logs the crash and a main-thread dump, then hands the exception to the handler that was
     * installed before, so the usual crash handling still runs after the log.
     */
    private void installCrashLogging() {
        if(crashLoggingInstalled) {
            return;
        }

        crashLoggingInstalled = true;
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Diagnostics.logError("CRASH", "UNCAUGHT EXCEPTION :: thread=" + thread.getName(), throwable);
                Diagnostics.dumpMainThread("CRASH", "uncaught exception");

                if(previousUncaughtExceptionHandler != null) {
                    previousUncaughtExceptionHandler.uncaughtException(thread, throwable);
                }
            }
        });
        Diagnostics.log("CRASH", "default uncaught exception logger installed");
    }

    /**
     * Adds the download and update state and the activity's finishing and destroyed flags to each
     * lifecycle or message log line. -1 means Vars.files has not been set.
     */
    private void logState(String label) {
        Diagnostics.log("MAINS", label
                + " :: downCate=" + Vars.downCate
                + ", updates=" + (updates != null)
                + ", files=" + (Vars.files == null ? -1 : Vars.files.length)
                + ", isFinishing=" + isFinishing()
                + ", isDestroyed=" + isDestroyed());
    }

    /**
     * Names the message codes that HandlerCallback and TimerJob use, for logging only. Any other
     * code prints as UNKNOWN(n).
     */
    private String messageName(int what) {
        if(what == 2) {
            return "FCM";
        } else if(what == 3) {
            return "RESTART";
        } else if(what == 4) {
            return "YOUTUBE";
        } else if(what == 5) {
            return "STOP";
        } else if(what == 6) {
            return "UPLOAD";
        } else if(what == 11) {
            return "UPDATE_START";
        } else if(what == 12) {
            return "UPDATE_PROC";
        } else if(what == 13) {
            return "UPDATE_END";
        } else if(what == 15) {
            return "CHECK_VERSION";
        }
        return "UNKNOWN(" + what + ")";
    }

}
