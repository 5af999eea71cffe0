/*
 * Runs on its own thread and reports only through Vars.send, so the caller gets the result as a
 * message. Both timeouts are 5 s, and any failure is logged and reported as no update, whether the
 * connection fails or the body is not a number.
 */
package com.rallenex.welearn.handler;

import com.rallenex.welearn.util.Diagnostics;
import com.rallenex.welearn.util.Vars;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// asks the server for its newest version code: 15 with arg1 1 when it is above Vars.appVer, else 0
public class CheckUpdateHandler extends Thread {

    @Override
    public void run() {
        int update = 0;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(Vars.serverUrl + "/version").openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            try (InputStream in = con.getInputStream()) {
                // trim drops surrounding whitespace such as a final newline, so a body of 3 plus a
                // newline parses as 3, and with appVer 1 that reports 1.
                int ver = Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                Diagnostics.log("UPDATE", "server version :: " + ver + " // app :: " + Vars.appVer);
                update = ver > Vars.appVer ? 1 : 0;
            } finally {
                con.disconnect();
            }
        } catch (Exception e) {
            Diagnostics.logError("UPDATE", "version check failed", e);
        }
        // This sits outside the try, so message 15 goes out on every path.
        Vars.send(15, update);
    }
}
