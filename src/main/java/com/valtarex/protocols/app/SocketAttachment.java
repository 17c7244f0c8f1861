/*
 * Keeps the state of one nonblocking SocketChannel registered with a Selector, with this object as
 * the key attachment. Arrays given to write queue in pendingWrites. currentWriteBuffer points
 * either at the queued buffer being drained or back at writeBuffer, and OP_WRITE interest follows
 * whether it has bytes left. Incoming bytes land in readBuffer, which is compacted before and
 * flipped after each read so unread data lies between position and limit. handle performs the
 * write and read the key reports ready, while write synchronizes on pendingWrites and then on the
 * lock object.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class SocketAttachment {

    /**
     * FIFO of ByteBuffers wrapping arrays passed to write, guarded by synchronizing on the list
     * itself.
     */
    private LinkedList pendingWrites = new LinkedList();
    private ByteBuffer readBuffer;
    private ByteBuffer writeBuffer;
    /**
     * Either writeBuffer, when no queued buffer is in progress, or the queued buffer now being
     * sent; an identity comparison with writeBuffer tells which.
     */
    private ByteBuffer currentWriteBuffer;
    SocketChannel channel;
    SelectionKey selectionKey;
    /**
     * Monitor that write holds while waking the selector and changing write interest.
     */
    private Object lock;

    private static final String[] stringTable = {
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
    };

    //--------------------------------------------------------------
    public SocketAttachment(SocketChannel ch,
                            Selector selector, Object _lock, ByteBuffer _readBuffer,
                            ByteBuffer _writeBuffer) throws IOException {

        // Nonblocking mode must be set before register, because a channel in blocking mode cannot
        // be registered with a selector.
        ch.configureBlocking(false);
        channel = ch;
        readBuffer = _readBuffer;
        writeBuffer = _writeBuffer;
        currentWriteBuffer = writeBuffer;
        lock = _lock;
        register(selector);
    }

    //--------------------------------------------------------------
    void register(Selector selector) throws IOException {
        Trace.logInfo(stringTable[7],
                      stringTable[5] + channel + " " + selector
                      + " " + selectionKey);
        if (selectionKey != null)
            try {
                selectionKey.cancel();
            } catch (Exception ex) {
            }

        selectionKey = channel.register(selector, 0, this);
        Trace.logInfo(stringTable[8],
                      stringTable[6] + channel + " " + selectionKey);
        updateReadInterest();
        updateWriteInterest();
    }

    //--------------------------------------------------------------
    public void close() {
        try {
            selectionKey.attach(null);
        } catch (Exception ex) {
        }
        readBuffer = null;
        writeBuffer = null;
        currentWriteBuffer = null;
        try {
            selectionKey.cancel();
        } catch (Exception ex) {
        }
        try {
            channel.close();
        } catch (Exception ex) {
        }
    }

    //--------------------------------------------------------------
    public void write(byte[] buf) {
        synchronized (pendingWrites) {
            pendingWrites.addLast(ByteBuffer.wrap(buf));
            if (pendingWrites.size() == 1)
                try {
                    if (currentWriteBuffer == writeBuffer)
                        currentWriteBuffer = (ByteBuffer) pendingWrites
                                                 .removeFirst();
                } catch (CancelledKeyException ex) {
                    throw ex;
                }
        }

        synchronized (lock) {
            // Wakes a selector blocked in select so the new OP_WRITE interest is seen. A key
            // cancelled by close is logged rather than thrown back to the writer.
            selectionKey.selector().wakeup();
            try {
                updateWriteInterest();
            } catch (CancelledKeyException ex) {
                Trace.logError(stringTable[0], stringTable[1],
                               ex);
            }
        }
    }

    //--------------------------------------------------------------
    final void updateWriteInterest() {
        // An empty currentWriteBuffer turns OP_WRITE off, so a writable socket with nothing to
        // send is not reported again and again.
        try {
            if (currentWriteBuffer.hasRemaining())
                selectionKey.interestOps(selectionKey.interestOps()
                                         | SelectionKey.OP_WRITE);
            else
                selectionKey.interestOps(selectionKey.interestOps()
                                         & ~SelectionKey.OP_WRITE);
        } catch (CancelledKeyException ex) {
            throw ex;
        }
    }

    //--------------------------------------------------------------
    final void updateReadInterest() {
        try {
            // After a read the buffer is flipped, so position 0 with limit equal to capacity means
            // it is full of unconsumed data. OP_READ then stays off until this check runs again. A
            // freshly allocated buffer has the same shape and also leaves OP_READ off.
            if (readBuffer.limit() == readBuffer.capacity()
                    && readBuffer.position() == 0)
                selectionKey.interestOps(selectionKey.interestOps()
                                         & ~SelectionKey.OP_READ);
            else
                selectionKey.interestOps(selectionKey.interestOps()
                                         | SelectionKey.OP_READ);
        } catch (CancelledKeyException ex) {
            throw ex;
        }
    }

    //--------------------------------------------------------------
    ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    //--------------------------------------------------------------
    ByteBuffer getWriteBuffer() {
        return writeBuffer;
    }

    //--------------------------------------------------------------
    void setReadBuffer(ByteBuffer _readBuffer) {
        readBuffer = _readBuffer;
    }

    //--------------------------------------------------------------
    void setWriteBuffer(ByteBuffer _writeBuffer) {
        synchronized (pendingWrites) {
            ByteBuffer oldBuffer = writeBuffer;
            try {
                writeBuffer = _writeBuffer;
                if (oldBuffer == currentWriteBuffer)
                    currentWriteBuffer = writeBuffer;
            } catch (CancelledKeyException ex) {
                throw ex;
            }
        }
    }

    //--------------------------------------------------------------
    void doWrite() throws IOException {
        // Acts only when the key reports OP_WRITE ready. It keeps writing while each call sends
        // more than 1024 bytes and stops after a call sends 1024 or fewer.
        if ( (selectionKey.readyOps() & SelectionKey.OP_WRITE) != 0) {
            int amount;
            amount = channel.write(currentWriteBuffer);

            while (amount > 1024)
                amount = channel.write(currentWriteBuffer);

            // A drained queued buffer is replaced by the next queued one, or by writeBuffer when
            // the queue is empty. A drained writeBuffer stays current.
            if (!currentWriteBuffer.hasRemaining()
                    && currentWriteBuffer != writeBuffer) {
                synchronized (pendingWrites) {
                    if (pendingWrites.size() == 0)
                        currentWriteBuffer = writeBuffer;
                    else
                        currentWriteBuffer = (ByteBuffer) pendingWrites
                                                 .removeFirst();
                }
            }
            updateWriteInterest();
        }
    }

    //--------------------------------------------------------------
    void doRead() throws IOException {
        if ( (selectionKey.readyOps() & SelectionKey.OP_READ) != 0) {
            int amount;
            // compact moves unread bytes to the front and switches to fill mode; the flip below
            // returns to read mode before the next call.
            readBuffer.compact();
            amount = channel.read(readBuffer);
            // End of stream is logged and raised as an IOException. The buffer is left in fill
            // mode in that case, because the flip is skipped.
            if (amount == -1) {
                Trace.logError(stringTable[3], stringTable[4]);
                throw new IOException(stringTable[2]);
            }

            // Keeps reading while each call returns more than 1024 bytes.
            while (amount > 1024)
                amount = channel.read(readBuffer);

            readBuffer.flip();

            updateReadInterest();
        }
    }

    //--------------------------------------------------------------
    void handle() throws IOException {
        // Writes before reading. Each step checks readyOps itself, so only the ready directions do
        // anything.
        doWrite();
        doRead();
    }

    //---------------------------------------------------------
    // Convert a potentially obfuscated string to an array of XORed characters
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();

        if (chars.length == 1)
            chars[0] ^= 84;

        return chars;
    }

    //---------------------------------------------------------
    // Convert an array of XORed characters to a string
    private static String xorToString(char[] chars) {

        for (int i = 0, c = chars.length; i < c; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 78;
                    break;
                case 1:
                    chars[i] ^= 95;
                    break;
                case 2:
                    chars[i] ^= 120;
                    break;
                case 3:
                    chars[i] ^= 93;
                    break;
                case 4:
                    chars[i] ^= 84;
                    break;
            }
        }

        return new String(chars).intern();
    }
}
