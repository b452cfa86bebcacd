/*
 * Runs ClientTestSumMulti.main end to end against servers on loopback ports and checks what it
 * prints. Each test starts a server that serves on a daemon thread. It then runs main with
 * standard output captured and inspects the text. One server is the summing SumServer; the others
 * come from misbehaving, which answers some pairs correctly, sends chosen extra ints and closes
 * its output. One test runs main with no server listening at all. A count of open file descriptors
 * taken before and after one run checks that main closes its sockets.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

public class ClientTestSumMultiTest {

    private static ServerSocketChannel bindLoopback() throws IOException {
        // Port 0 lets the system pick a free port.
        return ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    private static String port(ServerSocketChannel server) throws IOException {
        return String.valueOf(((InetSocketAddress) server.getLocalAddress()).getPort());
    }

    // Runs main against the server and returns what it printed.
    private static String runAgainst(ServerSocketChannel server) throws Exception {
        return run("127.0.0.1", port(server));
    }

    private static String run(String... args) throws Exception {
        var out = new ByteArrayOutputStream();
        var stdout = System.out;
        // The finally restores the real stdout even if main throws, so later tests print normally.
        System.setOut(new PrintStream(out, true));
        try {
            ClientTestSumMulti.main(args);
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    private static long openFiles() {
        // The count covers the whole JVM process, including the server thread's sockets.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    private interface Server {
        void serve(ServerSocketChannel server) throws Exception;
    }

    // Binds a server to a free loopback port and serves on it in the background until the test
    // closes it.
    private static ServerSocketChannel start(Server serving) throws IOException {
        var server = bindLoopback();
        // Closing the server makes accept throw, which ends this thread. The daemon flag keeps a
        // thread blocked in accept from holding the JVM open.
        var thread = new Thread(() -> {
            try {
                serving.serve(server);
            } catch (Exception e) {
                // the test closed the server
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    // Answers the first pairs right, then sends the given ints, half-closes and reads to the end of
    // the client's output; one connection after the other.
    private static Server misbehaving(int rightAnswers, int... extra) {
        return server -> {
            while (true) {
                try (SocketChannel channel = server.accept()) {
                    var pair = ByteBuffer.allocate(2 * Integer.BYTES);
                    for (int i = 0; i < rightAnswers; i++) {
                        // A read may return fewer than 8 bytes, so this loops until both ints of
                        // the pair have arrived.
                        for (pair.clear(); pair.hasRemaining(); ) {
                            channel.read(pair);
                        }
                        // The absolute putInt leaves the position at 0, so all four bytes are
                        // written; a pair 3, 4 is answered with 7.
                        channel.write(ByteBuffer.allocate(Integer.BYTES).putInt(0, pair.getInt(0) + pair.getInt(Integer.BYTES)));
                    }
                    // The pause lets the client read the answers before the extra ints, which come
                    // in one write.
                    Thread.sleep(200);
                    var extraInts = ByteBuffer.allocate(Integer.BYTES * extra.length);
                    extraInts.asIntBuffer().put(extra);
                    channel.write(extraInts);
                    channel.shutdownOutput();
                    // Draining to end of stream keeps the connection open until the client has
                    // finished sending.
                    while (channel.read(pair.clear()) != -1) {
                    }
                }
            }
        };
    }

    @Test(timeout = 60000)
    public void everythingIsOkAgainstTheSumServer() throws Exception {
        // Closing the server at the end of the block stops the serving thread.
        try (var server = start(SumServer::serve)) {
            long openFiles = openFiles();
            String output = runAgainst(server);
            assertEquals("sockets left open", openFiles, openFiles());
            for (int i = 0; i < 5; i++) {
                // Clients 0 to 4 must each report that they finished receiving.
                assertTrue(output, output.contains("Client " + i + " : finished receiving"));
            }
            assertTrue(output, output.endsWith("Everything is OK." + System.lineSeparator()));
        }
    }

    @Test(timeout = 10000)
    public void printsUsageOnWrongArguments() throws Exception {
        // A single argument gets only the usage line.
        assertEquals("ClientTestSumMulti localhost 7777" + System.lineSeparator(), run("localhost"));
    }

    @Test(timeout = 60000)
    public void badAnswerFails() throws Exception {
        // With no right answers, the first int the client reads is the extra 1.
        try (var server = start(misbehaving(0, 1))) {
            String output = runAgainst(server);
            assertTrue(output, output.contains("received a bad answer"));
            assertTrue(output, output.endsWith("Something went wrong !" + System.lineSeparator()));
        }
    }

    @Test(timeout = 60000)
    public void closingBeforeAllAnswersFails() throws Exception {
        // Ten right answers are followed by end of stream with no extra ints.
        try (var server = start(misbehaving(10))) {
            String output = runAgainst(server);
            assertTrue(output, output.contains("server closed connection before sending all answers"));
            assertTrue(output, output.endsWith("Something went wrong !" + System.lineSeparator()));
        }
    }

    @Test(timeout = 60000)
    public void moreThanAllAnswersFails() throws Exception {
        // After 500 right answers an extra 7 arrives, and the client must fail on it.
        try (var server = start(misbehaving(500, 7))) {
            String output = runAgainst(server);
            assertTrue(output, output.endsWith("Something went wrong !" + System.lineSeparator()));
        }
        // The last answer and a repeat of it, read together
        try (var server = start(misbehaving(499, 998, 1000))) {
            String output = runAgainst(server);
            assertTrue(output, output.endsWith("Something went wrong !" + System.lineSeparator()));
        }
    }

    @Test(timeout = 30000)
    public void noServerFails() throws Exception {
        String port;
        // The port is bound and then released, so nothing listens on it when main connects.
        try (var server = bindLoopback()) {
            port = port(server);
        }
        assertTrue(run("127.0.0.1", port).endsWith("Something went wrong !" + System.lineSeparator()));
    }
}
