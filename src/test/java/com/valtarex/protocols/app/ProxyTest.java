/*
 * Tests the loopback relay, the proxy packet parser and the tunnel through the appliance's proxy
 * port, all against an echo server started once for the class. serve accepts connections on a
 * daemon thread and hands each one to a handler on a thread of its own, closing the socket
 * afterwards. The packet tests build one OPEN_TUNNEL_REQUEST packet, then either corrupt one byte
 * at a time or feed the packet to a non-blocking channel in three-byte pieces, and read
 * ProxyPacket's error code. The tunnel tests start an ApplianceProxyStandIn that forwards sessions
 * with an accepted id to a service port, and check that data crosses in both directions.
 */
package com.valtarex.protocols.app;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.stubs.appliance.ApplianceProxyStandIn;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.util.List;
import org.junit.jupiter.api.*;

/** The loopback proxy, proxy packets and the tunnel through the appliance's proxy port. */
class ProxyTest {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    static ServerSocket echo;

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    /** Serves each connection in a thread of its own until the server socket closes. */
    static void serve(ServerSocket server, Handler handler) {
        // The accept loop ends only when accept throws, which closing the server socket causes. IO
        // errors on a single connection are ignored.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try (s) {
                            handler.handle(s);
                        } catch (IOException e) {
                        }
                    }).start();
                }
            } catch (IOException e) {
            }
        });
        // Daemon threads do not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
    }

    @BeforeAll
    static void startEcho() throws IOException {
        echo = new ServerSocket(0, 50, LOOPBACK);
        // Copies each connection's input back to its output until the peer shuts down its side.
        serve(echo, s -> s.getInputStream().transferTo(s.getOutputStream()));
    }

    @AfterAll
    static void stopEcho() throws IOException {
        echo.close();
    }

    static void assertEchoes(Socket s, String text) throws IOException {
        // With a 5 s timeout, a lost echo fails the test instead of hanging it.
        s.setSoTimeout(5000);
        s.getOutputStream().write(text.getBytes());
        // text.length() equals the byte count only because every string used here is ASCII.
        assertArrayEquals(text.getBytes(), s.getInputStream().readNBytes(text.length()));
    }

    @Test
    void proxyServerRelaysBothWaysAndStopClosesIt() throws Exception {
        IPv6ProxyServer server = new IPv6ProxyServer(LOOPBACK.getHostAddress(), echo.getLocalPort(), 5000);
        int port = server.getPort();
        assertNotEquals(echo.getLocalPort(), port);
        try (Socket s = new Socket(LOOPBACK, port)) {
            assertEchoes(s, "both ways");
            // Stopping the server must also close the connections it relays: the open client
            // socket then reads end of stream (-1).
            server.stop();
            assertEquals(-1, s.getInputStream().read());
        }
        assertFalse(server.isRunning());
        // The listening port is released as well, so a new connect is refused.
        assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, port).close());
    }

    /** Two connected loopback channels: [0] writes, [1] reads. */
    static SocketChannel[] pair() throws IOException {
        // The server channel only needs to accept once, and closing it leaves both connected
        // channels open.
        try (ServerSocketChannel ss = ServerSocketChannel.open().bind(new InetSocketAddress(LOOPBACK, 0))) {
            SocketChannel out = SocketChannel.open(ss.getLocalAddress());
            return new SocketChannel[] {out, ss.accept()};
        }
    }

    static byte[] packet() {
        ProxyPacket p = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);
        p.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID, new byte[] {7, 8, 9});
        return p.toByteArray();
    }

    /**
     * Sends the bytes in one write, optionally ends the stream, and calls read once. The test
     * requires the parser to finish, with or without an error, after that single read.
     */
    static int errorOf(byte[] bytes, boolean endStream) throws IOException {
        SocketChannel[] ch = pair();
        try (SocketChannel out = ch[0]; SocketChannel in = ch[1]) {
            out.write(ByteBuffer.wrap(bytes));
            if (endStream)
                out.shutdownOutput();
            ProxyPacket p = new ProxyPacket();
            p.read(in);
            assertTrue(p.isComplete());
            return p.getErrorCode();
        }
    }

    @Test
    void packetWrittenToChannelReadsBackWholeInSmallPieces() throws Exception {
        byte[] bytes = packet();
        // The body is 7 bytes: the id byte, a two-byte field length, three field bytes and the
        // terminator, as at the offsets listed in parserSetsEachErrorCode.
        assertEquals(AppConstants.HEADER_LEN + 7 + AppConstants.TRAILER_LEN, bytes.length);
        SocketChannel[] ch = pair();
        try (SocketChannel out = ch[0]; SocketChannel in = ch[1]) {
            // In non-blocking mode each read returns with only the bytes that have arrived, so the
            // parser must resume correctly across partial reads.
            in.configureBlocking(false);
            ProxyPacket p = new ProxyPacket();
            for (int i = 0; i < bytes.length; i += 3) {
                assertFalse(p.isComplete());
                out.write(ByteBuffer.wrap(bytes, i, Math.min(3, bytes.length - i)));
                // The pause gives each three-byte piece time to arrive before read is called.
                Thread.sleep(20);
                p.read(in);
            }
            assertTrue(p.isComplete());
            assertTrue(p.isValid());
            assertEquals(AppConstants.OPEN_TUNNEL_REQUEST, p.getCmd());
            assertArrayEquals(new byte[] {7, 8, 9}, p.getField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID));
        }
    }

    @Test
    void parserSetsEachErrorCode() throws Exception {
        // offsets in packet(): 0 SOH, 1-4 signature, 5 cmd, 6-9 body length, 10 id, 11-12 field length,
        // 13-15 field, 16 terminator, 17 trailer
        int[][] cases = {
            {0, 2, ProxyPacket.ERROR_BAD_HEADER},
            {1, 0, ProxyPacket.ERROR_BAD_HEADER},
            {4, 0, ProxyPacket.ERROR_BAD_HEADER},
            {7, 1, ProxyPacket.ERROR_BODY_TOO_LONG},
            {6, 0x80, ProxyPacket.ERROR_BODY_TOO_LONG},
            {12, 4, ProxyPacket.ERROR_FIELD_TOO_LONG},
            {16, 0, ProxyPacket.ERROR_FIELD_NOT_TERMINATED},
            {17, 0, ProxyPacket.ERROR_BAD_TRAILER},
        };
        // The untouched packet parses without an error, so each case below gets its code from its
        // one changed byte alone.
        assertEquals(ProxyPacket.ERROR_NONE, errorOf(packet(), false));
        // Changing offset 6 or 7 sets a high byte of the body length, which the parser must reject
        // as too long. Offset 12 raises the field length past what the 7-byte body holds.
        for (int[] c : cases) {
            byte[] bytes = packet();
            bytes[c[0]] = (byte) c[1];
            assertEquals(c[2], errorOf(bytes, false), "byte " + c[0]);
        }
        // The first twelve bytes end inside the body, and shutting down the write side lets the
        // parser see end of stream, which gives ERROR_EOS.
        assertEquals(ProxyPacket.ERROR_EOS, errorOf(java.util.Arrays.copyOf(packet(), 12), true));
        // a body of one byte ends before a field's id and length
        byte[] oneByteBody = java.util.Arrays.copyOf(packet(), 12);
        // Offset 9 is the low byte of the body length, so the body is now a single byte.
        oneByteBody[9] = 1;
        // The stream is left open here, and the expected code is ERROR_FIELD_TOO_LONG rather than
        // ERROR_EOS.
        oneByteBody[11] = 0x0d;
        assertEquals(ProxyPacket.ERROR_FIELD_TOO_LONG, errorOf(oneByteBody, false));
    }

    /** A user's connection that a relay thread carries through a new tunnel to the stand-in's service. */
    record Relayed(Socket user, SocketChannel accepted, Thread relay) {
        static Relayed open() throws Exception {
            try (ServerSocketChannel local = ServerSocketChannel.open().bind(new InetSocketAddress(LOOPBACK, 0))) {
                // The tunnel is created before the user connects, so a refused session id throws
                // before any relay thread starts.
                ProxyTunnel tunnel = new ProxyTunnel(LOOPBACK.getHostAddress(), "s-42".getBytes());
                Socket user = new Socket(LOOPBACK, ((InetSocketAddress) local.getLocalAddress()).getPort());
                // The local server channel accepts only this connection, and closing it at the end
                // of the try leaves the accepted channel open.
                SocketChannel accepted = local.accept();
                Thread relay = new Thread(() -> {
                    try {
                        // relay returns when the connection ends, and IO errors just end the
                        // thread.
                        tunnel.relay(accepted);
                    } catch (IOException e) {
                    }
                });
                relay.start();
                return new Relayed(user, accepted, relay);
            }
        }
    }

    static ApplianceProxyStandIn appliance(int servicePort) throws IOException {
        // The appliance listens on loopback at AppConstants.APP_PORT, forwards to the given
        // service port and has s-42 as its one session id.
        ApplianceProxyStandIn appliance = new ApplianceProxyStandIn(
            new InetSocketAddress(LOOPBACK, AppConstants.APP_PORT),
            new InetSocketAddress(LOOPBACK, servicePort), List.of("s-42".getBytes()));
        appliance.start();
        return appliance;
    }

    @Test
    void tunnelThroughApplianceProxyPort() throws Exception {
        ApplianceProxyStandIn appliance = appliance(echo.getLocalPort());
        try {
            Relayed relayed = Relayed.open();
            Socket user = relayed.user();
            SocketChannel accepted = relayed.accepted();
            Thread relay = relayed.relay();
            assertEchoes(user, "through the tunnel");
            // A 50000-byte message checks that a long stream arrives whole and in order through
            // the tunnel.
            assertEchoes(user, "x".repeat(50000));
            user.close();
            relay.join(5000);
            // Closing the user's socket must end the relay thread within 5 s and close the
            // accepted channel.
            assertFalse(relay.isAlive());
            assertFalse(accepted.isOpen());

            // A session id that is not in the appliance's list makes the constructor throw, with
            // "refused" in the message.
            ExceptionRequestFailed refused = assertThrows(ExceptionRequestFailed.class,
                () -> new ProxyTunnel(LOOPBACK.getHostAddress(), "s-43".getBytes()));
            assertTrue(refused.getMessage().contains("refused"));
        } finally {
            appliance.stop();
        }
    }

    @Test
    void aLineWrittenJustBeforeTheCloseCrossesTheTunnelEachWay() throws Exception {
        // The service answers "send" with two lines and closes; it keeps any other line it gets
        java.util.concurrent.BlockingQueue<String> received = new java.util.concurrent.LinkedBlockingQueue<>();
        try (ServerSocket service = new ServerSocket(0, 50, LOOPBACK)) {
            // Reads one line; "send" gets two lines back before the socket closes, and any other
            // line is queued for the test.
            serve(service, s -> {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                if ("send".equals(line))
                    s.getOutputStream().write("one\ntwo\n".getBytes());
                else
                    received.add(String.valueOf(line));
            });
            ApplianceProxyStandIn appliance = appliance(service.getLocalPort());
            try {
                // Twenty runs, each through a new tunnel, in which the user writes a line and
                // closes at once; the line must still reach the service.
                for (int i = 0; i < 20; i++) {
                    try (Socket user = Relayed.open().user()) {
                        user.getOutputStream().write(("line " + i + "\n").getBytes());
                    }
                    assertEquals("line " + i, received.poll(5, java.util.concurrent.TimeUnit.SECONDS));
                }
                for (int i = 0; i < 20; i++) {
                    try (Socket user = Relayed.open().user()) {
                        user.setSoTimeout(5000);
                        user.getOutputStream().write("send\n".getBytes());
                        // readAllBytes returns only once the service's close reaches the user, so
                        // both lines must cross the tunnel before that close does.
                        assertEquals("one\ntwo\n", new String(user.getInputStream().readAllBytes()), "try " + i);
                    }
                }
            } finally {
                appliance.stop();
            }
        }
    }
}
