package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/** An SNMP agent: its address, its read and write communities, and how often and how long to ask it. */
public class SnmpPeer
{
    /** The SNMPv3 privacy protocols named by their values. */
    public enum enumSNMPv3PrivType
    {
        AES_128("AES128"),
        AES_192("AES192"),
        AES_256("AES256");

        private final String value;

        enumSNMPv3PrivType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private InetAddress address;
    private String readCommunity;
    private String writeCommunity;
    private int retries;
    private int timeout;

    /** The timeout is in milliseconds, for each try. */
    public SnmpPeer(InetAddress address, String readCommunity, String writeCommunity, int retries, int timeout)
    {
        this.address = address;
        this.readCommunity = readCommunity;
        this.writeCommunity = writeCommunity;
        this.retries = retries;
        this.timeout = timeout;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public String getReadCommunity()
    {
        return readCommunity;
    }

    public String getWriteCommunity()
    {
        return writeCommunity;
    }

    public int getRetries()
    {
        return retries;
    }

    public int getTimeout()
    {
        return timeout;
    }
}
