/*
 * Holds where and how to send an SNMP request: protocol, address, port, version string, community,
 * the OID strings to query, retry count, timeout and PDU type. Each constructor first fills every
 * field with defaults: table strings for protocol, version, port and community, 2 retries, 4000 ms
 * and PDU.GET. It then overwrites the fields its arguments cover. The table is built once at class
 * load and its strings interned. Fields without an access modifier are visible to
 * SNMPv3SecureTargetAddress and other classes in this package.
 */
package com.valtarex.protocols.snmp;

import java.util.ArrayList;

import org.snmp4j.PDU;

public class SNMPv3TargetAddress
{

    String protocol;
    String ip;
    String port;
    String snmpVersion;
    /**
     * Holds the caller's list itself, not a copy: every constructor and setOid store the
     * reference, so addOid changes the caller's list too.
     */
    ArrayList<String> oid;
    String comunity;
    private int retries;
    /**
     * Request timeout in milliseconds; 4000 after any constructor until setTimeoutMs changes it.
     */
    private long timeoutMs;
    /**
     * Protected so the secure subclass's full constructor can set it directly; starts as PDU.GET.
     */
    protected int pduType;

    public SNMPv3TargetAddress(String ip, ArrayList<String> oid)
    {
        this.protocol = encodedStrings[19];
        this.snmpVersion = encodedStrings[20];
        this.port = encodedStrings[21];
        // This empty list is replaced by the oid argument below, so a null argument leaves oid
        // null and a later addOid throws NullPointerException.
        this.oid = new ArrayList<String>();
        this.comunity = encodedStrings[22];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        this.ip = ip;
        this.oid = oid;
    }

    public SNMPv3TargetAddress(
        String protocol,
        String ip,
        ArrayList<String> oid)
    {
        // Uses different table indices from the other constructors. Only the protocol default is
        // then replaced by an argument, so version, port and community stay as read from the
        // table.
        this.protocol = encodedStrings[6];
        this.snmpVersion = encodedStrings[4];
        this.port = encodedStrings[7];
        this.oid = new ArrayList<String>();
        this.comunity = encodedStrings[5];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.oid = oid;
    }

    public SNMPv3TargetAddress(
        String protocol,
        String ip,
        String snmpversion,
        ArrayList<String> oid)
    {
        this.protocol = encodedStrings[0];
        this.snmpVersion = encodedStrings[1];
        this.port = encodedStrings[2];
        this.oid = new ArrayList<String>();
        this.comunity = encodedStrings[3];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.snmpVersion = snmpversion;
        this.oid = oid;
    }

    public SNMPv3TargetAddress(
        String protocol,
        String ip,
        String port,
        String snmpversion,
        ArrayList<String> oid)
    {
        // Protocol, port and version are all overwritten below, so only the community default from
        // the table survives.
        this.protocol = encodedStrings[15];
        this.snmpVersion = encodedStrings[14];
        this.port = encodedStrings[12];
        this.oid = new ArrayList<String>();
        this.comunity = encodedStrings[13];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpversion;
        this.oid = oid;
    }

    public SNMPv3TargetAddress(
        String protocol,
        String ip,
        String port,
        String snmpversion,
        ArrayList<String> oid,
        String community)
    {
        // Every table default here is overwritten by an argument; only retries, timeout and
        // pduType keep their fixed values.
        this.protocol = encodedStrings[8];
        this.snmpVersion = encodedStrings[11];
        this.port = encodedStrings[10];
        this.oid = new ArrayList<String>();
        this.comunity = encodedStrings[9];
        this.retries = 2;
        this.timeoutMs = 4000L;
        this.pduType = PDU.GET;
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
        this.snmpVersion = snmpversion;
        this.oid = oid;
        this.comunity = community;
    }

    public ArrayList<String> getOid()
    {
        return oid;
    }

    public void setOid(ArrayList<String> oid)
    {
        this.oid = oid;
    }

    /**
     * Appends to the shared list as given; duplicates are kept and nothing is validated.
     */
    public void addOid(String newOidString)
    {
        this.oid.add(newOidString);
    }

    public String getIp()
    {
        return ip;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getProtocol()
    {
        return protocol;
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    public String getSnmpVersion()
    {
        return snmpVersion;
    }

    public void setSnmpVersion(String snmpVersion)
    {
        this.snmpVersion = snmpVersion;
    }

    public String getComunity()
    {
        return this.comunity;
    }

    public void setComunity(String community)
    {
        this.comunity = community;
    }

    @Override
    public String toString()
    {
        // Joins three table prefixes with protocol, ip and port in that order; a null field
        // appears as the text null. Version, community and OIDs are left out.
        StringBuilder str = new StringBuilder();
        str.append((new StringBuilder()).append(encodedStrings[18]) //$NON-NLS-1$
            .append(protocol).toString());
        str.append((new StringBuilder()).append(encodedStrings[16])
            .append(ip).toString());
        str.append((new StringBuilder()).append(encodedStrings[17])
            .append(port).toString());
        return str.toString();
    }

    public int getPduType()
    {
        return this.pduType;
    }

    public void setPduType(int pdutype)
    {
        this.pduType = pdutype;
    }

    public int getRetries()
    {
        return this.retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public long getTimeoutMs()
    {
        return this.timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs)
    {
        this.timeoutMs = timeoutMs;
    }

    /**
     * One-character inputs are XORed with '9' before xorDecode runs; longer ones are untouched.
     */
    private static char[] xorDecodeChars(String base64data) {
        char[] data = base64data.toCharArray();
        if( data.length == 1 ) {
            data[0] = (char)(data[0]^'9');
        }
        return data;
    }

    // Decode strings using xor and intern as they don't change in the life time of the application
    private static String xorDecode(char[] data) {
        for (int i = 0, len = data.length; len > i; i++) {
            // XOR against the repeating five-character key, e.g. index 5 wraps back to key char 0.
            data[i] = (char)(data[i] ^ ("wE\t/9".charAt(i % "wE\t/9".length())));
        }
        return new String(data).intern();
    }

    // Create the array of strings
    private static final String[] encodedStrings = {
        xorDecode(xorDecodeChars("\002!y")),
        xorDecode(xorDecodeChars("\001wj")),
        xorDecode(xorDecodeChars("Fs8")),
        xorDecode(xorDecodeChars("\0070kCP\024")),
        xorDecode(xorDecodeChars("\001wj")),
        xorDecode(xorDecodeChars("\0070kCP\024")),
        xorDecode(xorDecodeChars("\002!y")),
        xorDecode(xorDecodeChars("Fs8")),
        xorDecode(xorDecodeChars("\002!y")),
        xorDecode(xorDecodeChars("\0070kCP\024")),
        xorDecode(xorDecodeChars("Fs8")),
        xorDecode(xorDecodeChars("\001wj")),
        xorDecode(xorDecodeChars("Fs8")),
        xorDecode(xorDecodeChars("\0070kCP\024")),
        xorDecode(xorDecodeChars("\001wj")),
        xorDecode(xorDecodeChars("\002!y")),
        xorDecode(xorDecodeChars("[e`_\004")),
        xorDecode(xorDecodeChars("[ey@K\003x")),
        xorDecode(xorDecodeChars("\0077f[V\024*e\022")),
        xorDecode(xorDecodeChars("\002!y")),
        xorDecode(xorDecodeChars("\001wj")),
        xorDecode(xorDecodeChars("Fs8")),
        xorDecode(xorDecodeChars("\0070kCP\024")) 
    };

}
