package com.elretra.gatepass;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test that starts GatePass in the stand-in server, in a fresh server folder.
 */
abstract class ServerTest {
    static final String PASSWORD = "Maple7River";

    @TempDir
    Path folder;
    TestServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
