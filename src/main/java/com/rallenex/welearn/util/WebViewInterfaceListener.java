/*
 * The callback contract behind WebViewInterface: one method for each bridge call, with the same
 * signature, so the page's arguments and results pass through unchanged.
 */
package com.rallenex.welearn.util;

/**
 * Implementations are called from the WebView's bridge thread rather than the main thread. Each
 * ftype overload is paired with its shorter form.
 */
public interface WebViewInterfaceListener {
    void closeCamera();
    void initCamera(int id, int cid, int hid, byte page, String code);
    boolean checkRecData(int id, int cid, int hid, byte page, String code);
    boolean checkRecData(int id, int cid, int hid, byte page, String code, String ftype);
    void startRecord(int id, int cid, int hid, byte page, String code);
    void startRecord(int id, int cid, int hid, byte page, String code, String ftype);
    void stopRecord();
    void startPlay(int id, int cid, int hid, byte page, String code);
    void startPlay(int id, int cid, int hid, byte page, String code, String ftype);
    void stopPlay();
    void startPlayMP4(String finalFn);
    void submit(int id, int cid, int hid, byte page, String code);
    void submit(int id, int cid, int hid, byte page, String code, String ftype);
    void stopSpeak();
    void logOut(String mode);
    void changeLoca(byte value);
    void changeFore(byte showType);
    /**
     * The String and boolean results are what the page's script receives.
     */
    String preLogIn();
    String logIn(String urls, byte state);
    String logIn(String urls, byte state, boolean isShow);
    void afterLogIn(String id, String pass);
    String getPushKey();
    void reload();
    void log(String log);
    void speak(byte func, float speed, byte mode, String txt);
    void startDown(String func);
    void setTarget(byte iper);
}
