/*
 * Each annotated method runs on the WebView's own background bridge thread, not on the main
 * thread, so listener code that touches views must post to the main thread. The page's values
 * arrive already converted to the Java parameter types, and return values go straight back to the
 * calling script.
 */
package com.rallenex.welearn.util;

import android.webkit.JavascriptInterface;

// the object the page reaches as "Android": each call is handed on to the listener unchanged
public class WebViewInterface {

    private final WebViewInterfaceListener listener;

    public WebViewInterface(WebViewInterfaceListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void closeCamera() {
        listener.closeCamera();
    }

    @JavascriptInterface
    public void initCamera(int id, int cid, int hid, byte page, String code) {
        listener.initCamera(id, cid, hid, page, code);
    }

    /**
     * The script waits for this boolean, which comes back to it synchronously.
     */
    @JavascriptInterface
    public boolean checkRecData(int id, int cid, int hid, byte page, String code) {
        return listener.checkRecData(id, cid, hid, page, code);
    }

    /**
     * The overloads differ only by the trailing ftype, and the bridge picks one by the number of
     * arguments the page passes.
     */
    @JavascriptInterface
    public boolean checkRecData(int id, int cid, int hid, byte page, String code, String ftype) {
        return listener.checkRecData(id, cid, hid, page, code, ftype);
    }

    @JavascriptInterface
    public void startRecord(int id, int cid, int hid, byte page, String code) {
        listener.startRecord(id, cid, hid, page, code);
    }

    @JavascriptInterface
    public void startRecord(int id, int cid, int hid, byte page, String code, String ftype) {
        listener.startRecord(id, cid, hid, page, code, ftype);
    }

    @JavascriptInterface
    public void stopRecord() {
        listener.stopRecord();
    }

    @JavascriptInterface
    public void startPlay(int id, int cid, int hid, byte page, String code) {
        listener.startPlay(id, cid, hid, page, code);
    }

    @JavascriptInterface
    public void startPlay(int id, int cid, int hid, byte page, String code, String ftype) {
        listener.startPlay(id, cid, hid, page, code, ftype);
    }

    @JavascriptInterface
    public void stopPlay() {
        listener.stopPlay();
    }

    /**
     * DownloadTest calls this with the same name it listed for startDown, such as
     * files/video/a.mp4, after that file has been stored under files/mp4.
     */
    @JavascriptInterface
    public void startPlayMP4(String finalFn) {
        listener.startPlayMP4(finalFn);
    }

    @JavascriptInterface
    public void submit(int id, int cid, int hid, byte page, String code) {
        listener.submit(id, cid, hid, page, code);
    }

    @JavascriptInterface
    public void submit(int id, int cid, int hid, byte page, String code, String ftype) {
        listener.submit(id, cid, hid, page, code, ftype);
    }

    @JavascriptInterface
    public void stopSpeak() {
        listener.stopSpeak();
    }

    @JavascriptInterface
    public void logOut(String mode) {
        listener.logOut(mode);
    }

    @JavascriptInterface
    public void changeLoca(byte value) {
        listener.changeLoca(value);
    }

    @JavascriptInterface
    public void changeFore(byte showType) {
        listener.changeFore(showType);
    }

    /**
     * BridgeTest expects the last saved login back as the id and the password joined by a comma.
     */
    @JavascriptInterface
    public String preLogIn() {
        return listener.preLogIn();
    }

    /**
     * With an empty url, BridgeTest expects Vars.fcmID to be returned.
     */
    @JavascriptInterface
    public String logIn(String urls, byte state) {
        return listener.logIn(urls, state);
    }

    /**
     * This form loads urls into the floating player, and BridgeTest shows that state 1 with an
     * empty url hides it.
     */
    @JavascriptInterface
    public String logIn(String urls, byte state, boolean isShow) {
        return listener.logIn(urls, state, isShow);
    }

    /**
     * BridgeTest shows that a call with an empty password leaves the earlier saved pair in place.
     */
    @JavascriptInterface
    public void afterLogIn(String id, String pass) {
        listener.afterLogIn(id, pass);
    }

    @JavascriptInterface
    public String getPushKey() {
        return listener.getPushKey();
    }

    @JavascriptInterface
    public void reload() {
        listener.reload();
    }

    @JavascriptInterface
    public void log(String log) {
        listener.log(log);
    }

    /**
     * Per BridgeTest, func 1 speaks txt and func 0 stops speech.
     */
    @JavascriptInterface
    public void speak(byte func, float speed, byte mode, String txt) {
        listener.speak(func, speed, mode, txt);
    }

    /**
     * func carries the file names joined by ^&|&^, as DownloadTest passes them.
     */
    @JavascriptInterface
    public void startDown(String func) {
        listener.startDown(func);
    }

    @JavascriptInterface
    public void setTarget(byte iper) {
        listener.setTarget(iper);
    }
}
