package com.valtarex.protocols.snmp;

import java.net.DatagramSocket;
import java.net.SocketException;

/** Starts the one SnmpClient, holds the DatagramSocket that its sender and receiver share, and hands
    each request to the client. */
public class ThreadSnmpService
{
    private static DatagramSocket socket;
    private static SnmpClient client;

    /** Starts the client and its threads once; later calls do nothing. */
    public static synchronized void startup()
    throws SocketException
    {
        if (client == null)
        {
            client = new SnmpClient(new SnmpSocketHandle());
        }
    }

    static DatagramSocket getSocket()
    {
        return socket;
    }

    static void setSocket(DatagramSocket datagramSocket)
    {
        socket = datagramSocket;
    }

    /** How long, in milliseconds, the client's threads wait on their queues before they look again. */
    static long getQueueTimeout()
    {
        return 1000;
    }

    /** Sends the request and waits for its response or for the last retry to time out. */
    static boolean request(SnmpRequest request)
    {
        return client.request(request);
    }
}
