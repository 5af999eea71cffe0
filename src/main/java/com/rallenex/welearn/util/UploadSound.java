/*
 * A worker thread that sends one local file to the FTP server under its bare name, using
 * FTPHandler's connect and disconnect.
 */
package com.rallenex.welearn.util;

import com.rallenex.welearn.handler.FTPHandler;

import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// uploads a recorded answer to the server's FTP, then message 6 (uploadEnd)
public class UploadSound extends Thread {

    private final int id;
    private final File file;

    public UploadSound(int id, String path, String fName) {
        this.id = id;
        this.file = new File(path, fName);
    }

    @Override
    public void run() {
        FTPClient ftp = null;
        // The file is opened before connecting, so a missing file fails without making a
        // connection. The stream is closed before finally disconnects.
        try (InputStream in = new FileInputStream(file)) {
            ftp = FTPHandler.connect();
            if (!ftp.storeFile(file.getName(), in)) {
                throw new IOException("upload refused :: " + ftp.getReplyString());
            }
            ftp.logout();
            Diagnostics.log("UPLOAD", "uploaded :: " + id + " // " + file.getName());
            // This is sent only after the file is stored and logout succeeds. A failure is logged
            // and sends no message.
            Vars.send(6, 0);
        } catch (IOException e) {
            Diagnostics.logError("UPLOAD", "upload failed :: " + file, e);
        } finally {
            FTPHandler.disconnect(ftp);
        }
    }
}
