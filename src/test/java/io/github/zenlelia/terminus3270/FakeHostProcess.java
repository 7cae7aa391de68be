/*
 * Starts stubs/FakeHost.java in a separate java process on a port that was just free, blocks until
 * the stub prints its first line, and then exposes host as localhost:port for the emulator tests.
 */
package io.github.zenlelia.terminus3270;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/**
 * Runs stubs/FakeHost.java on a free loopback port for the tests.
 */
final class FakeHostProcess implements AutoCloseable {

    final String host;
    private final Process process;

    FakeHostProcess() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/FakeHost.java",
                String.valueOf(port)).redirectErrorStream(true).start();
        // The host prints one line once it listens.
        new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        host = "localhost:" + port;
    }

    @Override
    public void close() {
        // Ends only the stub; each test's s3270 process is ended by disconnect.
        process.destroy();
    }
}
