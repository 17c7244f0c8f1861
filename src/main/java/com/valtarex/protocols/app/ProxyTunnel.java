/*
 * Connects to APP_PORT on the host, sends an open-tunnel request carrying the session id, and
 * keeps the connection only if the reply is a valid open-tunnel reply with a zero status. relay
 * then serves the local channel and the tunnel channel from one selector, with two
 * SocketAttachments holding the same two buffers in swapped order. When an I/O error ends the
 * loop, what is left in the buffers is written out in blocking mode before everything is closed.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * A tunnel through the appliance's proxy port: opened with a session id, it then relays a local
 * connection through two SocketAttachments that share their buffers.
 */
public class ProxyTunnel {

    private static final int BUFFER_SIZE = 8192;

    private SocketChannel channel;

    //--------------------------------------------------------------
    public ProxyTunnel(String host, byte[] sessionId) throws IOException,
            ExceptionRequestFailed {

        channel = SocketChannel.open(new InetSocketAddress(host,
                                     AppConstants.APP_PORT));
        try {
            ProxyPacket request = new ProxyPacket(AppConstants.OPEN_TUNNEL_REQUEST);
            request.addField(AppConstants.OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID,
                             sessionId);
            ByteBuffer out = ByteBuffer.wrap(request.toByteArray());
            while (out.hasRemaining())
                channel.write(out);

            ProxyPacket reply = new ProxyPacket();
            reply.read(channel);
            if (!reply.isValid()
                    || reply.getCmd() != AppConstants.OPEN_TUNNEL_REPLY)
                throw new ExceptionRequestFailed("bad open tunnel reply: "
                                                 + reply);

            byte[] field = reply.getField(AppConstants.OPEN_TUNNEL_REPLY_FIELD_STATUS);
            // The status is the field's bytes read big-endian, or -1 when the field is missing.
            // For example, bytes 0x00 0x05 give 5, so the tunnel is refused. An empty field gives
            // 0 and is accepted. A field longer than four bytes keeps only its last four.
            int status = field == null ? -1 : 0;
            for (int i = 0; field != null && i < field.length; i++)
                status = (status << 8) | (field[i] & 0xff);
            if (status != 0) {
                Trace.logError("ProxyTunnel", "open tunnel refused, status " + status);
                throw new ExceptionRequestFailed("open tunnel refused, status "
                                                 + status);
            }
            Trace.logInfo("ProxyTunnel", "tunnel open to " + host);
        } catch (IOException ex) {
            channel.close();
            throw ex;
        } catch (ExceptionRequestFailed ex) {
            channel.close();
            throw ex;
        }
    }

    //--------------------------------------------------------------
    // Relays the local connection through the tunnel until either side closes, then closes both.
    public void relay(SocketChannel local) throws IOException {
        Selector selector = Selector.open();
        Object lock = new Object();
        ByteBuffer toTunnel = ByteBuffer.allocate(BUFFER_SIZE);
        ByteBuffer toLocal = ByteBuffer.allocate(BUFFER_SIZE);
        // Flipping a fresh buffer sets its limit to zero, so each buffer starts with nothing to
        // write.
        toTunnel.flip();
        toLocal.flip();
        SocketAttachment localSide = null;
        SocketAttachment tunnelSide = null;
        SocketAttachment reading = null;
        try {
            localSide = new SocketAttachment(local, selector, lock, toTunnel, toLocal);
            tunnelSide = new SocketAttachment(channel, selector, lock, toLocal,
                                              toTunnel);
            while (true) {
                selector.select();
                synchronized (lock) {
                    for (Iterator it = selector.selectedKeys().iterator();
                            it.hasNext();) {
                        SelectionKey key = (SelectionKey) it.next();
                        it.remove();
                        SocketAttachment attachment = (SocketAttachment) key.attachment();
                        SocketAttachment peer = attachment == localSide
                                                ? tunnelSide : localSide;
                        attachment.doWrite();
                        // reading names the attachment inside doRead, so that if doRead throws,
                        // the catch knows whose read buffer to flip for the final flush.
                        reading = attachment;
                        attachment.doRead();
                        reading = null;
                        // After one side has written and read, the peer's interests are updated,
                        // since the shared buffers it uses may have changed.
                        peer.updateWriteInterest();
                        peer.updateReadInterest();
                    }
                }
            }
        } catch (IOException ex) {
            Trace.logInfo("ProxyTunnel", "relay ended: " + ex);
            // What was read before the end of stream is still in the buffers (the side that read it left its
            // buffer compacted): write it to the other side before both close
            if (reading != null)
                reading.getReadBuffer().flip();
            // The selector is closed first, because configureBlocking(true) in flush fails on a
            // channel that is still registered with an open selector.
            selector.close();
            flush(toTunnel, channel);
            flush(toLocal, local);
        } finally {
            if (localSide != null)
                localSide.close();
            if (tunnelSide != null)
                tunnelSide.close();
            // finally runs on every exit, so both channels are closed even on errors that are not
            // an IOException. Closing the already closed selector again has no effect.
            local.close();
            channel.close();
            selector.close();
        }
    }

    //--------------------------------------------------------------
    private static void flush(ByteBuffer buffer, SocketChannel to) {
        try {
            to.configureBlocking(true);
            while (buffer.hasRemaining())
                to.write(buffer);
        } catch (IOException ex) {
            Trace.logInfo("ProxyTunnel", "not flushed: " + ex);
        }
    }
}
