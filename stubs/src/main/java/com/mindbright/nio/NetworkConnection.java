// Stand-in for com.mindbright.nio.NetworkConnection of the MindTerm SSH library, which no registry serves.
// It holds the resolved address of the SSH server; SSH2Transport hands it to sshd-core, which makes the TCP
// connection when the transport boots.
package com.mindbright.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class NetworkConnection
{
    private final InetSocketAddress address;

    private NetworkConnection(InetSocketAddress address)
    {
        this.address = address;
    }

    public static NetworkConnection open(String host, int port) throws IOException
    {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (address.isUnresolved())
        {
            throw new UnknownHostException(host);
        }
        return new NetworkConnection(address);
    }

    public InetSocketAddress getAddress()
    {
        return address;
    }
}
