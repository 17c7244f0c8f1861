/*
 * Stand-in for the appliance's proxy port (AppConstants.APP_PORT, 1078), a device. It answers each
 * OPEN_TUNNEL_REQUEST with an OPEN_TUNNEL_REPLY whose status is 0 for a session id it was given and 1 for
 * any other, and then relays the connection both ways to a service on this machine.
 */
package com.valtarex.stubs.appliance;

import com.valtarex.protocols.app.AppConstants;
import com.valtarex.protocols.app.ProxyPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public class ApplianceProxyStandIn implements Runnable
{
    private final InetSocketAddress listenAddress;
    private final InetSocketAddress serviceAddress;
    private final List<byte[]> sessionIds;
    private ServerSocketChannel server;

    public ApplianceProxyStandIn(InetSocketAddress listenAddress, InetSocketAddress serviceAddress,
                                 List<byte[]> sessionIds)
    {
        this.listenAddress = listenAddress;
        this.serviceAddress = serviceAddress;
        this.sessionIds = sessionIds;
    }

    /** Binds the proxy port and starts accepting tunnels in the background. */
    public void start() throws IOException
    {
        server = ServerSocketChannel.open();
        server.setOption(java.net.StandardSocketOptions.SO_REUSEADDR, true);
        server.bind(listenAddress);
        Thread t = new Thread(this, "appliance-proxy");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException
    {
        server.close();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                SocketChannel ch = server.accept();
                Thread t = new Thread(() -> serve(ch), "appliance-proxy-tunnel");
                t.setDaemon(true);
                t.start();
            }
        }
        catch (IOException e)
        {
            // server closed
        }
    }

    private void serve(SocketChannel ch)
    {
        try
        {
            ProxyPacket request = new ProxyPacket();
            request.read(ch);
            if (!request.isValid() || request.getCmd() != AppConstants.OPEN_TUNNEL_REQUEST)
            {
                ch.close();
                return;
            }
            byte[] id = request.getField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID);
            boolean known = false;
            for (byte[] s : sessionIds)
            {
                known |= Arrays.equals(s, id);
            }
            ProxyPacket reply = new ProxyPacket(AppConstants.OPEN_TUNNEL_REPLY);
            reply.addField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS, new byte[] {(byte) (known ? 0 : 1)});
            ByteBuffer out = ByteBuffer.wrap(reply.toByteArray());
            while (out.hasRemaining())
            {
                ch.write(out);
            }
            if (!known)
            {
                ch.close();
                return;
            }
            SocketChannel service = SocketChannel.open(serviceAddress);
            Thread back = new Thread(() -> copy(service, ch), "appliance-proxy-relay");
            back.setDaemon(true);
            back.start();
            copy(ch, service);
        }
        catch (IOException e)
        {
            close(ch);
        }
    }

    private static void copy(SocketChannel from, SocketChannel to)
    {
        ByteBuffer buf = ByteBuffer.allocate(8192);
        try
        {
            while (from.read(buf) != -1)
            {
                buf.flip();
                while (buf.hasRemaining())
                {
                    to.write(buf);
                }
                buf.clear();
            }
        }
        catch (IOException e)
        {
            // either side closed
        }
        close(from);
        close(to);
    }

    private static void close(SocketChannel ch)
    {
        try
        {
            ch.close();
        }
        catch (IOException e)
        {
        }
    }

    /** Usage: ApplianceProxyStandIn SERVICE_PORT SESSION_ID... (listens on 127.0.0.1:1078, relays to 127.0.0.1:SERVICE_PORT). */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.err.println("usage: ApplianceProxyStandIn SERVICE_PORT SESSION_ID...");
            System.exit(2);
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        List<byte[]> ids = Arrays.stream(args, 1, args.length).map(a -> a.getBytes(StandardCharsets.UTF_8)).toList();
        new ApplianceProxyStandIn(new InetSocketAddress(loopback, AppConstants.APP_PORT),
                                  new InetSocketAddress(loopback, Integer.parseInt(args[0])), ids).start();
        System.out.println("appliance proxy stand-in on 127.0.0.1:" + AppConstants.APP_PORT);
        Thread.currentThread().join();
    }
}
