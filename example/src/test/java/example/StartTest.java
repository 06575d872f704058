/*
 * Runs Start in server mode on its own thread, with the web dashboard enabled on a free loopback
 * port and standard input held open by a pipe. Once the dashboard accepts connections, it writes a
 * single stop line. It then checks that the server thread ends and that the port can be bound
 * again, so the dashboard let go of it.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void aStopLineStopsTheServerAndFreesTheDashboardPortWhileInputStaysOpen() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; closing the socket right away leaves
        // that number for the dashboard config.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // createDirectories returns the config folder, so getParent yields the run folder that
        // Start expects as its second argument.
        Path run = Files.createDirectories(Files.createTempDirectory("run").resolve("config")).getParent();
        Files.writeString(run.resolve("config/memorycatcher-common.toml"),
                "[web]\nenabled = true\nbindAddress = \"127.0.0.1\"\nport = " + port + "\n");
        // Standard input as mvn exec:exec hands it on: typed lines arrive, the end of input never does.
        PipedOutputStream console = new PipedOutputStream();
        // The pipe is never closed, so the end of input never comes and only the stop line can end
        // Start's loop.
        System.setIn(new PipedInputStream(console));
        Thread server = new Thread(() -> {
            try {
                Start.main(new String[] {"server", run.toString()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // Polls with a plain connect every 50 ms for up to 60 seconds; a refused connection means
        // the dashboard is not bound yet.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket dashboard = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException notYet) {
                assertFalse(System.currentTimeMillis() > deadline, "the dashboard never started");
                Thread.sleep(50);
            }
        }

        console.write("stop\n".getBytes());
        console.flush();
        // join returns after 30 seconds even if the thread is still running, so the isAlive check
        // is what decides the outcome.
        server.join(30_000);
        assertFalse(server.isAlive());
        // Opening a listener on the same port throws if anything still holds it, which fails the
        // test.
        new ServerSocket(port, 0, InetAddress.getLoopbackAddress()).close();
    }
}
