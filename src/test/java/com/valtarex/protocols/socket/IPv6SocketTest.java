package com.valtarex.protocols.socket;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.*;
import java.util.Collections;
import org.junit.jupiter.api.Test;

/** IPv6Socket connects directly to IPv4 and through its fallback to IPv6. */
class IPv6SocketTest {
    /** The interface that scripts/test.sh makes. */
    static final String INTERFACE = "vtx6";

    /** Connects to a server on the address; returns the local address that the socket reports. */
    static InetAddress connect(InetAddress address) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, address);
             IPv6Socket socket = new IPv6Socket(address, server.getLocalPort(), 5000)) {
            assertTrue(socket.isConnected());
            try (Socket accepted = server.accept()) {
                assertEquals(accepted.getInetAddress(), socket.getLocalAddress());
                return socket.getLocalAddress();
            }
        }
    }

    @Test
    void connectsDirectlyToAnIPv4Address() throws Exception {
        InetAddress v4 = InetAddress.getByName("127.0.0.1");
        assertEquals(v4, connect(v4));
    }

    @Test
    void connectsThroughTheFallbackToAnIPv6UlaAddress() throws Exception {
        NetworkInterface ni = NetworkInterface.getByName(INTERFACE);
        assumeTrue(ni != null && ni.isUp(), "no interface " + INTERFACE + " (made by scripts/test.sh as root)");
        byte[] mac = ni.getHardwareAddress();
        InetAddress ula = null;
        for (InetAddress a : Collections.list(ni.getInetAddresses())) {
            byte[] b = a.getAddress();
            if (b.length == 16 && b[0] == (byte) 0xfd && b[14] == mac[mac.length - 2] && b[15] == mac[mac.length - 1])
                ula = a;
        }
        assumeTrue(ula != null, "no fd00::/8 address ending in the MAC tail on " + INTERFACE + " (IPv6 disabled?)");
        // the fallback binds the address that ends in its interface's MAC tail, passing over vtx6t (no MAC)
        // and any later interface
        assertEquals(ula, connect(ula));
    }
}
