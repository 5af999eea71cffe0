/*
 * Before each test it starts a BackEnd over a new temporary folder with the app's own FTP user and
 * password, and after each test it stops it; subclasses use server.folder, version and
 * registrations.
 */
package com.rallenex.welearn;

import com.rallenex.welearn.server.BackEnd;
import com.rallenex.welearn.util.Vars;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

// points the app's server settings at the stand-in back end on 127.0.0.1
public abstract class ServerTestBase extends AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected BackEnd server;

    @Before
    public void startServer() throws Exception {
        server = new BackEnd(tmp.newFolder("server"), Vars.ftpUser, Vars.ftpPass);
        // Both ports are picked when the server starts, so these settings have to be rewritten for
        // every test.
        Vars.serverUrl = "http://127.0.0.1:" + server.httpPort;
        Vars.ftpHost = "127.0.0.1";
        Vars.ftpPort = server.ftpPort;
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
