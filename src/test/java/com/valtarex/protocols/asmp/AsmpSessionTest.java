package com.valtarex.protocols.asmp;

import static org.junit.jupiter.api.Assertions.*;

import com.valtarex.protocols.snmp.AsnNull;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.AsnOctetString;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;
import com.valtarex.stubs.appliance.ApplianceAsmpStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Sessions to the appliance stand-in, which listens at the ASMP port of 127.0.0.1 (and of 127.0.0.2). */
class AsmpSessionTest
{
    private static final String APPLIANCE = "127.0.0.1";
    private static final Map<String, String> USERS = Map.of("admin", "secret");
    private static ApplianceAsmpStandIn appliance;

    @BeforeAll
    static void startAppliance() throws IOException
    {
        appliance = new ApplianceAsmpStandIn(new InetSocketAddress(APPLIANCE, Asmp.ASMP_PORT), USERS, 8);
        appliance.start();
    }

    @AfterAll
    static void stopAppliance()
    {
        appliance.stop();
    }

    /**
     * Splits a dotted OID such as "1.3.6.1.2.1.1.5.0" into ten ints; a non-numeric part throws
     * NumberFormatException from parseInt.
     */
    static VarBind varbind(String oid, com.valtarex.protocols.snmp.AsnObject value)
    {
        String[] parts = oid.split("\\.");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            ids[i] = Integer.parseInt(parts[i]);
        }
        return new VarBind(new AsnObjectIdentifier(ids), value);
    }

    /**
     * The cast makes the test fail with ClassCastException when the appliance answers with a value
     * that is not an AsnOctetString.
     */
    static String text(AsmpSnmpResponse response, int index) throws Exception
    {
        return ((AsnOctetString) response.getVarBindList().varbindAt(index).getAsnObject()).getStringValue();
    }

    @Test
    void anonymousSessionGetsGetsNextAndSets() throws Exception
    {
        AnonymousAsmpConnectionPool pool = AnonymousAsmpConnectionPool.getInstance();
        ThreadAsmpSession session = (ThreadAsmpSession) pool.borrowObject(APPLIANCE);
        try
        {
            AsmpSnmpResponse response = AsmpSnmpHelper.get(varbind("1.3.6.1.2.1.1.5.0", new AsnNull()), session);
            assertEquals(AsmpErrorStatus.NOERROR, response.getErrorStatus());
            assertEquals("appliance", text(response, 0));

            response = AsmpSnmpHelper.set(varbind("1.3.6.1.2.1.1.5.0", new AsnOctetString("renamed")), session);
            assertEquals(AsmpErrorStatus.NOERROR, response.getErrorStatus());

            // getNext from the OID just before .5.0 must return .5.0 with the value just set,
            // which shows the set reached the appliance.
            response = AsmpSnmpHelper.getNext(varbind("1.3.6.1.2.1.1.4.0", new AsnNull()), session);
            assertEquals("1.3.6.1.2.1.1.5.0", response.getVarBindList().varbindAt(0).getOidName().getStringValue());
            assertEquals("renamed", text(response, 0));

            // the reply's error status and index reach the caller
            VarBindList two = new VarBindList();
            two.addVarBind(varbind("1.3.6.1.2.1.1.5.0", new AsnNull()));
            two.addVarBind(varbind("1.3.6.1.2.1.1.99.0", new AsnNull()));
            // With one known and one unknown OID, the test expects NOSUCHNAME and error index 2,
            // the 1-based position of the unknown varbind.
            response = AsmpSnmpHelper.get(two, session);
            assertEquals(AsmpErrorStatus.NOSUCHNAME, response.getErrorStatus());
            assertEquals(2, response.getErrorIndex());
        }
        finally
        {
            pool.returnObject(APPLIANCE, session);
        }
    }

    @Test
    void loggedInSessionsAndClearByAddress() throws Exception
    {
        AsmpConnectionPool pool = AsmpConnectionPool.getInstance();
        AsmpKey key = new AsmpKey(APPLIANCE, "admin", "secret");
        ThreadAsmpSession session = (ThreadAsmpSession) pool.borrowObject(key);
        assertEquals(AsmpErrorStatus.NOERROR,
                AsmpSnmpHelper.get(varbind("1.3.6.1.2.1.1.1.0", new AsnNull()), session).getErrorStatus());
        pool.returnObject(key, session);

        // A wrong password fails the borrow itself, with the UNKNOWN_USER_PASSWORD text as the
        // IOException message.
        IOException refused = assertThrows(IOException.class,
                () -> pool.borrowObject(new AsmpKey(APPLIANCE, "admin", "wrong")));
        assertEquals(AsmpErrorStatus.getErrorStatusMessage(AsmpErrorStatus.UNKNOWN_USER_PASSWORD), refused.getMessage());

        // After clearByAddress, the same key yields a new session object; the old one no longer
        // reports status 2, and the new one does.
        AsmpConnectionPool.clearByAddress(APPLIANCE);
        ThreadAsmpSession fresh = (ThreadAsmpSession) pool.borrowObject(key);
        assertNotSame(session, fresh);
        assertNotEquals(2, session.getSessionStatus());
        assertEquals(2, fresh.getSessionStatus());
        pool.returnObject(key, fresh);
    }

    @Test
    void keepAliveRoundTrip() throws Exception
    {
        ThreadAsmpSession session = new ThreadAsmpSession(InetAddress.getByName(APPLIANCE), false, 2000, 0, 0);
        List<Object> told = new CopyOnWriteArrayList<>();
        session.addObserver((o, message) -> told.add(message));
        try
        {
            assertTrue(session.startSession());
            // One keep-alive exchange runs on the calling thread; no observer message and an
            // unchanged status 2 mean the reply was accepted.
            new KeepAliveThread(session).performTask();
            assertEquals(List.of(), told);
            assertEquals(2, session.getSessionStatus());
        }
        finally
        {
            session.stopThread();
        }
    }

    @Test
    void observersToldWhenTheApplianceRejectsOrCloses() throws Exception
    {
        ApplianceAsmpStandIn single = new ApplianceAsmpStandIn(new InetSocketAddress("127.0.0.2", Asmp.ASMP_PORT), USERS, 1);
        single.start();
        InetAddress address = InetAddress.getByName("127.0.0.2");
        ThreadAsmpSession first = new ThreadAsmpSession(address, false, 500, 1, 10);
        ThreadAsmpSession second = new ThreadAsmpSession(address, false, 500, 0, 0);
        BlockingQueue<Object> toFirst = new LinkedBlockingQueue<>();
        BlockingQueue<Object> toSecond = new LinkedBlockingQueue<>();
        first.addObserver((o, message) -> toFirst.add(message));
        second.addObserver((o, message) -> toSecond.add(message));
        // The bundle pattern is formatted with the AsmpMessageCode text as its only argument, for
        // both the reject and the reboot case.
        String terminated = ThreadAsmpSession.resourceBundle.getString("connectionTerminated");
        try
        {
            assertTrue(first.startSession());
            // one session at a time: the appliance rejects the second by broadcast
            assertFalse(second.startSession());
            // poll waits up to five seconds because the observer report need not arrive before
            // startSession returns.
            assertEquals(MessageFormat.format(terminated, AsmpMessageCode.getErrorStatusMessage(AsmpMessageCode.CONNECTION_REJECT)),
                    toSecond.poll(5, TimeUnit.SECONDS));

            single.stop();
            assertEquals(MessageFormat.format(terminated, AsmpMessageCode.getErrorStatusMessage(AsmpMessageCode.CONNECTION_REBOOT)),
                    toFirst.poll(5, TimeUnit.SECONDS));
            assertNotEquals(2, first.getSessionStatus());

            // nothing answers any more
            assertEquals(AsmpErrorStatus.REQUEST_TIMEOUT,
                    AsmpSnmpHelper.get(varbind("1.3.6.1.2.1.1.1.0", new AsnNull()), first).getErrorStatus());
        }
        finally
        {
            first.stopThread();
            second.stopThread();
            // Stopping again here covers the case where an assertion fails before the stop in the
            // try block, so the fixed port is freed for other tests.
            single.stop();
        }
    }
}
