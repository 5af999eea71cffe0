// Stand-in for the app's own back end, which can't be had here, for the tests on 127.0.0.1:
// an FTP server over a folder (uploads are stored there, files served from there) and an
// HTTP server that answers GET /version with the version it holds and records each GET /reg query.
package com.rallenex.welearn.server;

import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackEnd {

    public final File folder;
    public final int ftpPort;
    public final int httpPort;
    public volatile int version = 1;
    public final List<String> registrations = new CopyOnWriteArrayList<>();

    private final FtpServer ftp;
    private final HttpServer http;

    public BackEnd(File folder, String user, String pass) throws Exception {
        this.folder = folder;
        folder.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        ftpPort = freePort();
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(pass);
        account.setHomeDirectory(folder.getAbsolutePath());
        account.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(account);
        ftp = factory.createServer();
        ftp.start();

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpPort = http.getAddress().getPort();
        http.createContext("/version", exchange -> answer(exchange, String.valueOf(version)));
        http.createContext("/reg", exchange -> {
            registrations.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, "OK");
        });
        http.start();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public void stop() {
        http.stop(0);
        ftp.stop();
    }
}
