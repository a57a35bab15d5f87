package com.selvoza.androidapp;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/run-server.sh) once per test run, as its own process on port
 * 443, and stops it when the test JVM ends. Tests that reach the app's backends call start()
 * first. When something already answers on port 443 (a server started by hand), that one is used.
 */
public final class StandInServer {
    private static Process _process;

    private StandInServer() { }

    public static synchronized void start() throws Exception {
        if (_process != null || _listening()) return;

        File log = new File("target/stub-server/server.log");
        _process = new ProcessBuilder("bash", "stubs/run-server.sh")
                .redirectErrorStream(true)
                .redirectOutput(log)
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(_process::destroy));

        // Waits up to 60 s for the port to open.
        for (int i = 0; i < 600 && !_listening(); i++) {
            if (!_process.isAlive()) throw new IllegalStateException("The stand-in server stopped, see " + log);
            Thread.sleep(100);
        }
        if (!_listening()) throw new IllegalStateException("The stand-in server did not open port 443, see " + log);
    }

    private static boolean _listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
