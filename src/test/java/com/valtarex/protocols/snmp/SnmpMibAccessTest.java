/*
 * Reads and writes a local agent's values by MIB name through SnmpMibAccess, after MibXmlLoader
 * has loaded the MIB definitions once for the class. Scalars come back as Java values; a table
 * name is walked into keys with the index after a dot or in brackets, and a column key ending in
 * [] gives a map from "[index]" to value. Sets of one value and of a map are read back, and a
 * value over the MIB's size limit is refused. A subclass answers tooBig to any request of more
 * than one binding, so that the access must split its walks and sets. Failed gets and sets raise
 * SnmpOperationException holding the agent's response.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Access by MIB names through SnmpMibAccess, against the snmpd that scripts/test.sh starts on 127.0.0.1:161. */
class SnmpMibAccessTest
{
    /**
     * Reads through community public; built once, after the MIBs are loaded, and shared by all
     * tests.
     */
    private static SnmpMibAccess access;

    private static SnmpMibAccess access(String readCommunity) throws Exception
    {
        return new SnmpMibAccess(new SnmpPeer(InetAddress.getByName("127.0.0.1"), readCommunity, "private", 1, 2000));
    }

    @BeforeAll
    static void loadMibs() throws Exception
    {
        // Names can be resolved only once the MIB definitions are loaded, so this runs before any
        // test.
        MibXmlLoader.loadMib(new File("src/test/resources/mibs"));
        access = access("public");
    }

    @Test
    void getsScalarsByName() throws Exception
    {
        Object descr = access.get("sysDescr.0");
        assertInstanceOf(String.class, descr);
        assertTrue(((String) descr).length() > 0);

        MibMap map = access.get(Set.of("sysDescr.0", "sysObjectID.0", "sysUpTime.0"));
        assertEquals(descr, map.get("sysDescr.0"));
        assertTrue(((String) map.get("sysObjectID.0")).startsWith("1.3.6.1.4.1."));
        // Requested as sysUpTime.0 but read as sysUpTime[0]: the map takes either form of the
        // index, and time ticks come back as a Long.
        assertInstanceOf(Long.class, map.get("sysUpTime[0]"));
    }

    @Test
    void walksATableIntoIndexedKeys() throws Exception
    {
        MibMap map = access.get(Set.of("ifNumber.0", "ifTable"));
        assertEquals("lo", map.get("ifTable.ifDescr.1"));
        // An enumerated column comes back as its label, here softwareLoopback, not as the number.
        assertEquals("softwareLoopback", map.get("ifTable.ifType[1]"));
        assertEquals(1, map.get("ifTable.ifIndex.1"));
        Map descriptions = (Map) map.get("ifTable.ifDescr[]");
        assertEquals("lo", descriptions.get("[1]"));
        // One entry per interface, so the column's size equals ifNumber.
        assertEquals(map.get("ifNumber.0"), descriptions.size());

        // a column alone; and ifTable through a community whose view ends with ifTable,
        // where the walk runs off the end of the agent's MIB
        assertEquals(descriptions, access.get("ifTable.ifDescr[]"));
        MibMap viewEnd = access("iftable").get(Set.of("ifTable"));
        assertEquals(descriptions, viewEnd.get("ifTable.ifDescr[]"));
    }

    @Test
    void setsOneValueAndAMap() throws Exception
    {
        // A value unique to this run, so that a value left by an earlier run cannot pass the
        // read-back.
        String contact = "ops-" + System.nanoTime();
        access.set("sysContact.0", contact);
        assertEquals(contact, access.get("sysContact.0"));

        Map values = new HashMap();
        values.put("sysContact.0", contact + "-a");
        values.put("sysLocation.0", "rack " + contact);
        access.set(values);
        MibMap read = access.get(Set.of("sysContact.0", "sysLocation.0"));
        assertEquals(contact + "-a", read.get("sysContact.0"));
        assertEquals("rack " + contact, read.get("sysLocation.0"));

        // sysContact's size is 0..255: a longer value is refused before it is sent
        assertThrows(IllegalArgumentException.class, () -> access.set("sysContact.0", "x".repeat(256)));
        // The refused value never reached the agent, so the earlier value still stands.
        assertEquals(contact + "-a", access.get("sysContact.0"));
    }

    /** An agent whose messages hold one binding: a longer getNext or set is answered tooBig; sets are counted. */
    static class OneBindingAccess extends SnmpMibAccess
    {
        int sets;

        OneBindingAccess() throws Exception
        {
            super(new SnmpPeer(InetAddress.getByName("127.0.0.1"), "public", "private", 1, 2000));
        }

        @Override
        protected SnmpResponse getNext(VarBindList list)
        {
            // The tooBig reply is built here with error index 0 and nothing is sent, so only
            // requests split down to one binding reach the agent.
            return list.size() > 1 ? new SnmpResponse(list, SnmpErrorStatus.TOOBIG, 0) : super.getNext(list);
        }

        @Override
        protected SnmpResponse set(VarBindList list)
        {
            // Counted before the size check, so the calls answered tooBig count as well.
            sets++;
            return list.size() > 1 ? new SnmpResponse(list, SnmpErrorStatus.TOOBIG, 0) : super.set(list);
        }
    }

    @Test
    void aTooBigReplySplitsTheWalkAndTheSet() throws Exception
    {
        OneBindingAccess oneBinding = new OneBindingAccess();
        MibMap columns = oneBinding.get(Set.of("ifTable.ifDescr[]", "ifTable.ifType[]"));
        assertEquals(access.get("ifTable.ifDescr[]"), columns.get("ifTable.ifDescr[]"));
        assertEquals(access.get("ifTable.ifType[]"), columns.get("ifTable.ifType[]"));

        String name = "split-" + System.nanoTime();
        Map values = new HashMap();
        values.put("sysContact.0", name + "-c");
        values.put("sysName.0", name);
        values.put("sysLocation.0", name + "-l");
        // The map's iteration order decides which value goes alone first, so only the count of
        // calls and a read-back are checked.
        oneBinding.set(values);
        // the three, then one and two, then each of the two
        assertEquals(5, oneBinding.sets);
        assertEquals(name, access.get("sysName.0"));
    }

    @Test
    void errorsOfGetAndSet() throws Exception
    {
        // A name that no loaded MIB defines fails as well, for get and for set.
        assertThrows(SnmpOperationException.class, () -> access.get("noSuchObject.0"));
        assertThrows(SnmpOperationException.class, () -> access.set("noSuchObject.0", 1));

        // sysDescr.1 is a known name but an instance the agent lacks, so the agent itself answers
        // noSuchName.
        SnmpOperationException x = assertThrows(SnmpOperationException.class, () -> access.get("sysDescr.1"));
        assertEquals(SnmpErrorStatus.NOSUCHNAME, x.getSnmpResponse().getErrorStatus());
        // SNMP v1 has no status for a read-only object, so a set of sysDescr.0 gets noSuchName,
        // and the message names its OID.
        x = assertThrows(SnmpOperationException.class, () -> access.set("sysDescr.0", "x"));
        assertEquals(SnmpErrorStatus.NOSUCHNAME, x.getSnmpResponse().getErrorStatus());
        assertTrue(x.getMessage().contains("1.3.6.1.2.1.1.1.0"));
    }
}
