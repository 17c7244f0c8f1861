/*
 * Starts a JDK HttpServer on an ephemeral loopback port that answers every path with 204. It
 * expects HttpHelper.httpPing to be true for that host and port, and false once the server is
 * stopped.
 */
package com.valtarex.protocols.http;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import org.junit.jupiter.api.Test;

/** HttpHelper.httpPing. */
class HttpHelperTest {
    @Test
    void pingIsTrueWhereAnHttpServerAnswersAndFalseWhereNoneDoes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 204 with no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        String address = "127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(HttpHelper.httpPing(address));
        } finally {
            server.stop(0);
        }
        assertFalse(HttpHelper.httpPing(address));
    }
}
