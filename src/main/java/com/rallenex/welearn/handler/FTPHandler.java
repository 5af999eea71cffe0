/*
 * Fetches a list of remote files into a local folder over one FTP connection. download drives the
 * work: connect logs in, and fetch streams each file while updating the shared Vars.fileSize and
 * Vars.fileDone that UpdateDialogs reads. Progress goes out as Vars.send messages. UploadSound
 * also uses connect and disconnect.
 */
package com.rallenex.welearn.handler;

import com.rallenex.welearn.ui.UpdateDialogs;
import com.rallenex.welearn.util.Diagnostics;
import com.rallenex.welearn.util.Vars;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// downloads the lesson files of Vars.files into files/mp4, where startPlayMP4 looks
public class FTPHandler extends Thread {

    private final UpdateDialogs dialog;

    public FTPHandler(UpdateDialogs dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Diagnostics.log("FTP", "download start :: dialog=" + (dialog != null));
        download(Vars.files, new File(Vars.context.getFilesDir(), "mp4"), "files/video/");
    }

    /**
     * A refused login disconnects before it throws. Passive mode has the client open the data
     * connections, and binary type keeps the bytes unconverted.
     */
    public static FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        ftp.connect(Vars.ftpHost, Vars.ftpPort);
        if (!ftp.login(Vars.ftpUser, Vars.ftpPass)) {
            ftp.disconnect();
            throw new IOException("FTP login refused :: " + ftp.getReplyString());
        }
        ftp.enterLocalPassiveMode();
        ftp.setFileType(FTP.BINARY_FILE_TYPE);
        return ftp;
    }

    // stores each remote name into dir under its name less prefix: 11 before each file,
    // 12 as its bytes arrive (at each percent), 13 with arg1 0 at the end, whatever failed
    static void download(String[] names, File dir, String prefix) {
        // A failure on one file is logged inside the loop, so the rest still load. A connect or
        // logout failure jumps to the outer catch instead.
        Vars.fileCount = names.length;
        dir.mkdirs();
        FTPClient ftp = null;
        try {
            ftp = connect();
            for (int i = 0; i < names.length; i++) {
                Vars.fileSize = 0;
                Vars.fileDone = 0;
                Vars.send(11, i);
                try {
                    // replace removes every occurrence of prefix, so files/video/a.mp4 becomes
                    // a.mp4. An empty prefix keeps the name as it is.
                    fetch(ftp, names[i], new File(dir, names[i].replace(prefix, "")));
                } catch (IOException e) {
                    Diagnostics.logError("FTP", "download failed :: " + names[i], e);
                }
            }
            ftp.logout();
        } catch (IOException e) {
            Diagnostics.logError("FTP", "FTP failed", e);
        } finally {
            disconnect(ftp);
            Vars.send(13, 0);
        }
    }

    public static void disconnect(FTPClient ftp) {
        try {
            if (ftp != null) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            Diagnostics.logError("FTP", "disconnect failed", e);
        }
    }

    private static void fetch(FTPClient ftp, String name, File target) throws IOException {
        FTPFile info = ftp.mlistFile(name);
        // A null listing leaves the size at 0, so percent stays 0 and no message 12 is sent for
        // that file.
        Vars.fileSize = info == null ? 0 : info.getSize();
        InputStream in = ftp.retrieveFileStream(name);
        // A null stream means the server refused the file, and the local file has not been created
        // yet.
        if (in == null) {
            throw new IOException("no such file :: " + ftp.getReplyString());
        }
        try (InputStream is = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            long shown = 0;
            for (int n; (n = is.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                Vars.fileDone += n;
                // With fileSize 300000, the first 8192-byte read gives 819200 / 300000 = 2, so
                // shown becomes 2 and one message goes out. At most one message is sent per whole
                // percent.
                long percent = Vars.fileSize > 0 ? Vars.fileDone * 100 / Vars.fileSize : 0;
                if (percent > shown) {
                    shown = percent;
                    Vars.send(12, 0);
                }
            }
        }
        // This runs after the stream closes, to read the transfer's final reply. On failure the
        // partial file is deleted.
        if (!ftp.completePendingCommand()) {
            target.delete();
            throw new IOException("transfer failed :: " + ftp.getReplyString());
        }
    }
}
