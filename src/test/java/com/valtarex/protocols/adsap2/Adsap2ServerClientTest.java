/*
 * Runs a real Adsap2Server on a free loopback port for each test and drives it with Adsap2Client
 * instances built from TestKeys identities. The nested Handler counts getCertificates calls and
 * appends what each request carries to a list. The tests compare that list with what the client
 * sent, and use the count to see how many connections were opened. The tests cover a full round
 * trip of every request, refusal of an untrusted client, reconnection after the server drops an
 * idle connection, setters that must fail while a service or session is active, and the shared
 * connection pool. Method order is fixed so that the timing-sensitive idle test runs last.
 */
package com.valtarex.protocols.adsap2;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** An Adsap2Server on loopback with a recording handler, and clients that talk to it directly or through the pool. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Adsap2ServerClientTest
{
    /** Trusts the certificate "client" for every connection and records what it is handed. */
    static class Handler extends AbstractAdsap2RequestHandler
    {
        /**
         * Incremented on each getCertificates call; the tests read this count as the number of
         * connections the server has set up.
         */
        final AtomicInteger connections = new AtomicInteger();
        /**
         * A thread-safe list, because it is filled on the server side and compared from the test
         * thread.
         */
        final List<Object> seen = new CopyOnWriteArrayList<>();

        @Override
        public java.security.cert.X509Certificate[] getCertificates(String connectionId)
        {
            connections.incrementAndGet();
            try
            {
                // Only the "client" certificate is returned, which is why the "stranger" client is
                // refused in aClientTheServerDoesNotTrustIsRefused.
                return TestKeys.chain("client");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Adsap2StatusReply handleSetCertificatesRequest(String id, Adsap2SetCertificatesRequest r)
                throws ExceptionRequestFailed
        {
            seen.add(r.getTrustedCertificate());
            seen.add(r.getIntermediaryCertificate());
            seen.add(r.getPrivateKey());
            return Adsap2StatusReply.createSetCertificatesReply(7);
        }

        @Override
        protected Adsap2StatusReply handleClearCertificatesRequest(String id, Adsap2ClearCertificatesRequest r)
                throws ExceptionRequestFailed
        {
            seen.add("clear");
            // Uses the base class's reply, whose status the tests expect to be 256.
            return super.handleClearCertificatesRequest(id, r);
        }

        @Override
        protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String id, Adsap2PreauthorizeRequest r)
                throws ExceptionRequestFailed
        {
            seen.add(r.getSessionCertificate());
            return Adsap2PreauthorizeReply.createPreauthorizeReply(8);
        }

        @Override
        protected Adsap2AuthorizeReply handleAuthorizeRequest(String id, Adsap2AuthorizeRequest r)
                throws ExceptionRequestFailed
        {
            // Field 1 marks the certificate form of authorize. Otherwise field 3 tells the public
            // key form apart from the account type form, and each of those forms adds two entries.
            if (r.isFieldAvailable(1))
            {
                seen.add(r.getCertificate());
            }
            else
            {
                seen.add(r.getUsername() + "/" + r.getPassword() + "/" + String.join(",", r.getTargetTypes()));
                seen.add(r.isFieldAvailable(3) ? r.getPublicKey() : r.getAccountType());
            }
            return Adsap2AuthorizeReply.createAuthorizeReply(9);
        }
    }

    Handler handler;
    Adsap2Server server;
    int port;

    @BeforeEach
    void start() throws Exception
    {
        // Binding port 0 yields a free port number. The socket is closed at once so that the
        // server can bind that number later.
        try (ServerSocket s = new ServerSocket(0))
        {
            port = s.getLocalPort();
        }
        handler = new Handler();
        server = new Adsap2Server(TestKeys.key("server"), TestKeys.chain("server"), handler);
        // setPort is accepted here only because the service has not been started yet;
        // settersRefuseWhileActive checks the opposite case.
        server.setPort(port);
    }

    @AfterEach
    void stop()
    {
        server.stopService();
    }

    Adsap2Client client(String name) throws Exception
    {
        // Each client authenticates with the key and chain of its own name and trusts the server's
        // chain.
        Adsap2Client client = new Adsap2Client(InetAddress.getLoopbackAddress(), TestKeys.key(name),
                TestKeys.chain(name), TestKeys.chain("server"));
        client.setServerPort(port);
        return client;
    }

    @Test
    void everyRequestReachesTheHandlerAndItsReplyComesBack() throws Exception
    {
        server.startService();
        Adsap2Client client = client("client");
        client.establishSession();
        java.security.PublicKey publicKey = TestKeys.cert("client").getPublicKey();

        assertEquals(7, client.setCertificates(TestKeys.cert("server"), TestKeys.cert("client"),
                TestKeys.key("client")).getStatus());
        assertEquals(256, client.clearCertificates().getStatus());
        assertEquals(8, client.preAuthorize(TestKeys.cert("client")).getStatus());
        assertEquals(9, client.authorize(TestKeys.cert("server")).getStatus());
        assertEquals(9, client.authorize("ann", publicKey, "pw", new String[] {"a", "b"}).getStatus());
        assertEquals(9, client.authorize("bob", "pw2", "local", new String[] {"c"}).getStatus());
        client.stopSession();

        // The expected order follows the calls above: three fields from setCertificates, the clear
        // marker, the preauthorize certificate, one entry for the certificate authorize, then two
        // entries each for the other two authorize forms.
        assertEquals(List.of(TestKeys.cert("server"), TestKeys.cert("client"), TestKeys.key("client"), "clear",
                TestKeys.cert("client"), TestKeys.cert("server"), "ann/pw/a,b", publicKey, "bob/pw2/c", "local"),
                handler.seen);
        // All six requests travelled over the single connection that establishSession opened.
        assertEquals(1, handler.connections.get());
        assertFalse(client.isSessionActive());
    }

    @Test
    void aClientTheServerDoesNotTrustIsRefused() throws Exception
    {
        server.startService();
        Adsap2Client stranger = client("stranger");
        // The refusal may come during establishSession's handshake or on the first request, and as
        // either exception type, so both calls share one assertThrows.
        Exception e = assertThrows(Exception.class, () -> {
            stranger.establishSession();
            stranger.clearCertificates();
        });
        assertTrue(e instanceof ExceptionRequestFailed || e instanceof java.io.IOException, e.toString());
        // The handler never received a request from the refused client.
        assertTrue(handler.seen.isEmpty());
    }

    @Test
    @Order(Integer.MAX_VALUE) // last: a first, cold TLS handshake may take longer than the short timeout
    void anIdleConnectionIsClosedAndTheClientReconnectsOnce() throws Exception
    {
        // The idle limit is 1500 ms, and the 3500 ms sleep below is more than twice that, so the
        // server has closed the connection by the time the next request is sent.
        server.setInactivityTimeout(1500);
        server.startService();
        Adsap2Client client = client("client");
        client.establishSession();
        client.clearCertificates();
        Thread.sleep(3500);

        // the server has closed the idle connection: the next request fails once, then goes over a new one
        assertEquals(256, client.clearCertificates().getStatus());
        // A second getCertificates call shows that the retry opened a fresh connection rather than
        // reusing the dropped one.
        assertEquals(2, handler.connections.get());

        // with no server, the one retry fails too
        server.stopService();
        assertThrows(ExceptionRequestFailed.class, client::clearCertificates);
        // After the failed retry, the client reports no active session.
        assertFalse(client.isSessionActive());
    }

    @Test
    void settersRefuseWhileActive() throws Exception
    {
        server.startService();
        // Each setter, and a second start, must be refused while the service runs; the values
        // passed to them do not matter.
        assertThrows(ExceptionRequestFailed.class, () -> server.setPort(port + 1));
        assertThrows(ExceptionRequestFailed.class, () -> server.setCiphers(InterfaceAdsap2.ADSAP2_CIPHERS));
        assertThrows(ExceptionRequestFailed.class, () -> server.setInactivityTimeout(1));
        assertThrows(ExceptionRequestFailed.class, () -> server.setRequestHandler(handler));
        assertThrows(ExceptionRequestFailed.class, server::startService);

        Adsap2Client client = client("client");
        client.establishSession();
        // While its session is active, the client refuses its setters the same way, even when the
        // arguments are null.
        assertThrows(ExceptionRequestFailed.class, () -> client.setServerPort(1));
        assertThrows(ExceptionRequestFailed.class, () -> client.setTimeout(1));
        assertThrows(ExceptionRequestFailed.class, () -> client.setCiphers(null));
        assertThrows(ExceptionRequestFailed.class, () -> client.setTrustedCertificates(null));
        assertThrows(ExceptionRequestFailed.class, () -> client.setServerAddress(null));
        assertThrows(ExceptionRequestFailed.class, client::establishSession);
        client.stopSession();

        server.stopService();
        assertFalse(server.isServiceActive());
        // Once stopService has run, the port can be changed again.
        server.setPort(port);
    }

    @Test
    void thePoolLendsClientsPerKeyDropsClearedOnesAndTellsOfBrokenOnes() throws Exception
    {
        server.startService();
        // The pool is a process-wide singleton, so observers added to it outlive this test unless
        // they are removed, which the finally block does.
        Adsap2ConnectionPool pool = Adsap2ConnectionPool.getInstance();
        Adsap2Key key = new Adsap2Key("127.0.0.1", port, TestKeys.key("client"), TestKeys.chain("client"),
                TestKeys.chain("server"));

        // A borrowed client already has a session, which is why clearCertificates works here
        // without calling establishSession.
        Adsap2Client first = (Adsap2Client)pool.borrowObject(key);
        assertEquals(256, first.clearCertificates().getStatus());
        pool.returnObject(key, first);
        // A healthy client that was returned is lent again for the same key.
        assertSame(first, pool.borrowObject(key));
        pool.returnObject(key, first);

        // Clearing by address ends the sessions of the pooled clients for that host and drops
        // them, so the next borrow builds a new client.
        Adsap2ConnectionPool.clearByAddress("127.0.0.1");
        Adsap2Client second = (Adsap2Client)pool.borrowObject(key);
        assertNotSame(first, second);
        assertFalse(first.isSessionActive());

        List<Object> told = new ArrayList<>();
        Observer observer = (o, arg) -> told.add(arg);
        Adsap2ConnectionPool.addObserver(observer);
        try
        {
            // With the server gone the request fails. Returning the broken client must then notify
            // each observer once, with its key as the argument.
            server.stopService();
            assertThrows(ExceptionRequestFailed.class, second::clearCertificates);
            pool.returnObject(key, second);
            assertEquals(List.of(key), told);
        }
        finally
        {
            Adsap2ConnectionPool.deleteObserver(observer);
        }
    }
}
