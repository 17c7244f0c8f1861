package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

/** SNMPv3Provider against the snmpd of scripts/test.sh (users and communities in scripts/snmpd.conf). */
class SNMPv3ProviderTest
{
    private static final String SYS_DESCR = "1.3.6.1.2.1.1.1.0";
    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String AUTH = "v3authpass";
    private static final String PRIV = "v3privpass";
    /**
     * The provider takes the privacy type as the enum's string value; "DES" is passed as a literal
     * string.
     */
    private static final String AES = SnmpPeer.enumSNMPv3PrivType.AES_128.getValue();

    private final SNMPv3Provider provider = new SNMPv3Provider();

    @AfterEach
    void disconnect()
    {
        provider.disconnect();
    }

    private static ArrayList<String> oids(String oid)
    {
        return new ArrayList<String>(List.of(oid));
    }

    private static SNMPv3SecureTargetAddress user(String name, int level, String auth, String priv, String privType)
    {
        // The user name fills both name arguments. Authentication is always SHA, and the target
        // starts as a GET of sysDescr; tests change the PDU type and OIDs through setters.
        return new SNMPv3SecureTargetAddress("127.0.0.1", oids(SYS_DESCR), PDU.GET, level, name, name, auth, priv, "SHA", privType);
    }

    /** The value of the response's first binding, or null where no response came. */
    private String send(SNMPv3TargetAddress target, List<VariableBinding> bindings) throws Exception
    {
        ResponseEvent event = provider.sentEvent(target, bindings);
        provider.disconnect();
        PDU response = event.getResponse();
        // A null response means no reply before the target's timeout and retries ran out.
        if (response == null)
            return null;
        assertEquals(PDU.noError, response.getErrorStatus(), response.toString());
        return response.get(0).toValueString();
    }

    private static void assertDescr(String value, String what)
    {
        assertNotNull(value, what);
        assertTrue(value.startsWith("Linux"), what + ": " + value);
    }

    @Test
    void getAsV1AndV2cWithCommunityTargets() throws Exception
    {
        // The v2c target names the transport udp and port 161 explicitly, while the v1 target
        // leaves the transport null.
        assertDescr(send(new SNMPv3TargetAddress(null, "127.0.0.1", "v1", oids(SYS_DESCR)), null), "v1");
        assertDescr(send(new SNMPv3TargetAddress("udp", "127.0.0.1", "161", "v2c", oids(SYS_DESCR)), null), "v2c");
    }

    @Test
    void aSendClosesTheTransportOfTheSendBefore() throws Exception
    {
        SNMPv3TargetAddress v1 = new SNMPv3TargetAddress(null, "127.0.0.1", "v1", oids(SYS_DESCR));
        provider.sentEvent(v1, null);
        provider.sentEvent(v1, null);
        provider.disconnect();
        // After two sends and a disconnect, no live thread named after snmp4j's
        // DefaultUDPTransportMapping may remain, so the first send's transport cannot have been
        // left open.
        assertEquals(0, Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.isAlive() && t.getName().startsWith("DefaultUDPTransportMapping")).count());
    }

    @Test
    void getAsV3AtEachSecurityLevel() throws Exception
    {
        SNMPv3SecureTargetAddress[] targets = {
            user("v3noauth", SecurityLevel.NOAUTH_NOPRIV, null, null, null),
            user("v3user", SecurityLevel.AUTH_NOPRIV, AUTH, null, null),
            user("v3user", SecurityLevel.AUTH_PRIV, AUTH, PRIV, AES),
            user("v3des", SecurityLevel.AUTH_PRIV, AUTH, PRIV, "DES")
        };
        for (SNMPv3SecureTargetAddress target : targets)
            assertDescr(send(target, null), target.getUserName() + " at level " + target.getSecureLevel());
    }

    @Test
    void setSendsTheGivenBindingsAndReadsBack() throws Exception
    {
        // The nanoTime suffix makes the sysName differ from any earlier run's, so reading it back
        // shows that this SET took effect.
        String name = "v3-" + System.nanoTime();
        SNMPv3SecureTargetAddress target = user("v3user", SecurityLevel.AUTH_PRIV, AUTH, PRIV, AES);
        target.setPduType(PDU.SET);
        assertEquals(name, send(target, List.of(new VariableBinding(new OID(SYS_NAME), new OctetString(name)))));
        target.setPduType(PDU.GET);
        target.setOid(oids(SYS_NAME));
        assertEquals(name, send(target, null));
    }

    @Test
    void unknownVersionAndWrongPasswordAreRefused() throws Exception
    {
        SNMPv3TargetAddress unknown = new SNMPv3TargetAddress(null, "127.0.0.1", "v9", oids(SYS_DESCR));
        // An unknown version fails before anything is sent, and the message ends with the version
        // string.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> provider.sentEvent(unknown, null));
        assertTrue(e.getMessage().endsWith("v9"), e.getMessage());

        SNMPv3SecureTargetAddress wrong = user("v3user", SecurityLevel.AUTH_NOPRIV, "not" + AUTH, null, null);
        // Zero retries and a one-second timeout keep the refused request short; with no response,
        // send returns null.
        wrong.setRetries(0);
        wrong.setTimeoutMs(1000L);
        assertNull(send(wrong, null));
    }
}
