package com.rallenex.welearn.handler;

import com.rallenex.welearn.util.Vars;

// downloads the newest APK from the server's FTP into the files folder as t.apk
public class UpdateHandler extends Thread {

    @Override
    public void run() {
        // An empty prefix keeps the remote name, so the file lands as t.apk.
        FTPHandler.download(new String[]{"t.apk"}, Vars.context.getFilesDir(), "");
    }
}
