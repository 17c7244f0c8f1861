/*
 * Sends SNMP v1 get requests through SnmpHelper to a local agent and checks the status, bindings
 * and error index it returns, and the timeout status where no agent answers. The client service is
 * started once for the class, ahead of every request.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SNMP v1 through SnmpHelper and the client threads, against the snmpd that scripts/test.sh starts on 127.0.0.1:161. */
class SnmpHelperTest
{
    private static final int[] SYS_DESCR = {1, 3, 6, 1, 2, 1, 1, 1, 0};
    private static final int[] SYS_UPTIME = {1, 3, 6, 1, 2, 1, 1, 3, 0};
    /**
     * An OID under the system group that the agent does not hold, so a get of it fails.
     */
    private static final int[] NO_SUCH_OBJECT = {1, 3, 6, 1, 2, 1, 1, 99, 0};

    @BeforeAll
    static void startClient() throws Exception
    {
        ThreadSnmpService.startup();
    }

    private static VarBindList request(int[]... oids)
    {
        VarBindList list = new VarBindList();
        for (int[] oid : oids)
        {
            // Each binding of a get carries a null value; the reply holds the agent's value in its
            // place.
            list.addVarBind(new VarBind(new AsnObjectIdentifier(oid), new AsnNull()));
        }
        return list;
    }

    private static SnmpPeer peer(String address, int retries, int timeout) throws Exception
    {
        // After the address come the read and write communities, the retries and the timeout of
        // one try in milliseconds.
        return new SnmpPeer(InetAddress.getByName(address), "public", "private", retries, timeout);
    }

    @Test
    void getOfSysDescrAndTheAgentsErrorIndex() throws Exception
    {
        SnmpResponse response = SnmpHelper.get(request(SYS_DESCR, SYS_UPTIME), peer("127.0.0.1", 1, 3000));
        assertEquals(SnmpErrorStatus.NOERROR, response.getErrorStatus());
        VarBind descr = response.getVarBindList().varbindAt(0);
        assertEquals("1.3.6.1.2.1.1.1.0", descr.getOidName().getStringValue());
        // The test expects the agent's description to begin with the os.name of this JVM, which
        // holds when agent and test run on one host.
        assertTrue(((AsnOctetString)descr.getAsnObject()).getStringValue().startsWith(System.getProperty("os.name")));
        assertInstanceOf(AsnTimeTicks.class, response.getVarBindList().varbindAt(1).getAsnObject());

        response = SnmpHelper.get(request(SYS_DESCR, NO_SUCH_OBJECT), peer("127.0.0.1", 1, 3000));
        assertTrue(response.hasError());
        assertEquals(SnmpErrorStatus.NOSUCHNAME, response.getErrorStatus());
        // The error index counts bindings from 1: the unknown OID is the second.
        assertEquals(2, response.getErrorIndex());
    }

    @Test
    void anAgentThatNeverAnswersTimesOutAfterTheRetries() throws Exception
    {
        // snmpd listens on 127.0.0.1 alone; 127.0.0.2, port 161, answers nothing.
        long start = System.currentTimeMillis();
        // With two retries the test expects three tries of 300 ms each, so TIMEOUT comes no sooner
        // than 900 ms.
        SnmpResponse response = SnmpHelper.get(request(SYS_DESCR), peer("127.0.0.2", 2, 300));
        assertEquals(SnmpErrorStatus.TIMEOUT, response.getErrorStatus());
        assertTrue(System.currentTimeMillis() - start >= 3 * 300);
    }
}
