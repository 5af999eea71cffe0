/*
 * Sends a single GET to the server's /reg endpoint, with the answer's identifiers built into the
 * query when the object is constructed.
 */
package com.rallenex.welearn.handler;

import com.rallenex.welearn.util.Diagnostics;
import com.rallenex.welearn.util.Vars;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

// registers a submitted answer with the server
public class RegHandler extends Thread {

    private final String query;

    public RegHandler(int id, int hid, int cid, byte page, int code, String ftype) {
        // Only ftype is URL-encoded, because the other fields are numbers and need no escaping.
        query = "id=" + id + "&cid=" + cid + "&hid=" + hid + "&page=" + page + "&code=" + code
                + "&ftype=" + URLEncoder.encode(ftype, StandardCharsets.UTF_8);
    }

    @Override
    public void run() {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(Vars.serverUrl + "/reg?" + query).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            // getResponseCode is the call that sends the request. The status is only logged, the
            // body is never read, and a failure is logged without a retry.
            Diagnostics.log("REG", query + " :: " + con.getResponseCode());
            con.disconnect();
        } catch (Exception e) {
            Diagnostics.logError("REG", "register failed :: " + query, e);
        }
    }
}
