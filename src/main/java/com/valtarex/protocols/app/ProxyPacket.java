/*
 * Frames application packets read from and written to a SocketChannel. The layout is a header, a
 * body of fields and a trailer. The header holds an SOH byte, a fixed marker, a command byte and a
 * four-byte big-endian body length. Each field holds a one-byte id, a two-byte length, the data
 * and a terminator byte. A packet built with the no-argument constructor is filled by repeated
 * read calls, which move state from 0 (header) through 1 (body) to 2 (complete) via parseHeader
 * and parseBody, and any framing error sets errorCode and jumps straight to 2. The field accessors
 * refuse to work until state is 2, and toByteArray writes a complete packet back out in the same
 * layout.
 */
package com.valtarex.protocols.app;

import com.valtarex.lib.debug.Trace;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ProxyPacket {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_BAD_HEADER = 1;
    public static final int ERROR_BODY_TOO_LONG = 2;
    public static final int ERROR_FIELD_TOO_LONG = 3;
    public static final int ERROR_FIELD_NOT_TERMINATED = 4;
    public static final int ERROR_BAD_TRAILER = 5;
    public static final int ERROR_EOS = 6;

    /**
     * Stays ERROR_NONE unless a framing check fails or the stream ends early; isValid reports it.
     */
    private int errorCode = ERROR_NONE;
    private int cmd;
    /**
     * fieldMap holds the real Integer-to-byte[] entries, and fields is the view used by the public
     * field methods. That view is made read-only for packets being read, while parseBody writes
     * straight into fieldMap.
     */
    private HashMap fieldMap = new HashMap();
    private Map fields = fieldMap;
    /**
     * 0 means expecting the header, 1 means expecting the body and 2 means complete. This initial
     * value makes a packet built with a command complete at once.
     */
    private int state = 2; // complete
    /**
     * Sized to exactly the bytes of the current stage, so bufferPos == buffer.length signals that
     * the stage is fully received.
     */
    private byte[] buffer;
    private int bufferPos = 0;

    /**
     * Strings for log text, exception messages and toString separators. Entries 0 and 16 are built
     * from the same literal: entry 0 is the header marker checked by parseHeader and entry 16 the
     * one written by toByteArray.
     */
    private static final String[] stringTable = {
        xorToString(toXorChars("[\034\001I")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("")),
        xorToString(toXorChars("[\034\001I")),
        xorToString(toXorChars("")),
    };

    /**
     * Prepares an empty packet for read, in state 0 with a buffer sized for the header. Because
     * fields becomes unmodifiable, addField and removeField throw UnsupportedOperationException on
     * such a packet.
     */
    public ProxyPacket() {
        super();
        state = 0;
        buffer = new byte[AppConstants.HEADER_LEN];
        bufferPos = 0;
        // Make fields immutable.
        fields = Collections.unmodifiableMap(fieldMap);
    }

    /**
     * Builds an outgoing packet. state keeps its initial value 2, so the packet is already
     * complete, and fields stays the mutable fieldMap so addField works.
     */
    public ProxyPacket(int cmd) {
        super();
        this.cmd = cmd;
    }

    /**
     * Renders each field value as lowercase hex with two digits per byte, so bytes {0x0a, 0xff}
     * become 0aff. It then drops the last two characters of the joined list.
     */
    public String toString() {
        String str = "";
        for (Iterator it = fieldMap.keySet().iterator(); it.hasNext();) {
            Object element = it.next();
            byte[] bytes = (byte[])fieldMap.get(element);
            String hexStr = "";
            for (int i = 0; i < bytes.length; i++) {
                String tmp = Integer.toHexString(bytes[i] & 0xff);
                if (tmp.length() == 1)
                    hexStr += "0" + tmp;
                else
                    hexStr += tmp;
            }
            str += element + stringTable[4] + hexStr + stringTable[2];
        }
        if (str.length() > 0)
            str = str.substring(0, str.length() - 2);
        return(stringTable[5] + cmd +
               stringTable[3] + errorCode +
               stringTable[1] + str + stringTable[6]);
    }

    /**
     * Meaningful only once the packet is complete; a packet still being read also reports true.
     */
    public boolean isValid() {
        try {
            return(errorCode == ERROR_NONE);
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
    }

    public int getErrorCode() {
        return(errorCode);
    }

    /**
     * getCmd, containsField, getField and getFieldIds all throw UnsupportedOperationException
     * until the packet is complete, so half-parsed data is never exposed.
     */
    public int getCmd() {
        try {
            if (!isComplete())
                throw new UnsupportedOperationException(stringTable[17]);
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
        return(cmd);
    }

    /**
     * Replaces any value already stored under the same id.
     */
    public void addField(int id, byte[] value) {
        fields.put(new Integer(id), value);
    }

    public void removeField(int id) {
        fields.remove(new Integer(id));
    }

    public boolean containsField(int id) {
        try {
            if (!isComplete())
                throw new UnsupportedOperationException(stringTable[14]);
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
        return(fields.containsKey(new Integer(id)));
    }

    public byte[] getField(int id) {
        try {
            if (!isComplete())
                throw new UnsupportedOperationException(stringTable[7]);
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
        return((byte[])fields.get(new Integer(id)));
    }

    public Iterator getFieldIds() {
        try {
            if (!isComplete())
                throw new UnsupportedOperationException(stringTable[8]);
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
        return(fields.keySet().iterator());
    }

    public boolean isComplete() {
        try {
            return(state == 2);		// complete
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }
    }

    /**
     * Reads a packet from a nonblocking channel a piece at a time. A call on a packet that is
     * already complete is logged and rejected, so call it again on each readable event until
     * isComplete is true.
     */
    public void read(SocketChannel ch) throws IOException {
        if (isComplete()) {
            Trace.logError(stringTable[11], stringTable[13]);
            throw new UnsupportedOperationException(stringTable[12]);
        }

        while (state != 2) {
            // Requests only the bytes still missing from the current stage, so bytes of the next
            // stage or the next packet stay in the channel.
            ByteBuffer tmpBuf = ByteBuffer.allocate(buffer.length - bufferPos);
            int amount = ch.read(tmpBuf);
            // A result of 0 means nothing is available now: the method returns and keeps state and
            // bufferPos for the next call. A result of -1 means the peer closed the stream, and
            // the packet completes with ERROR_EOS.
            if (amount <= 0) {
                if (amount == -1) {
                    Trace.logError(stringTable[9], stringTable[10]);
                    errorCode = ERROR_EOS;
                    state = 2;
                }
                break;
            }

            tmpBuf.flip();
            int remaining = tmpBuf.remaining();
            tmpBuf.get(buffer, bufferPos, remaining);
            bufferPos += remaining;

            // A full header buffer is parsed and replaced by a body buffer. A full body buffer is
            // parsed and finishes the packet, which ends the loop.
            if (bufferPos == buffer.length)
                switch (state) {
                    case 0: {
                        parseHeader();
                        break;
                    }
                    case 1: {
                        parseBody();
                        break;
                    }
                    case 2: {
                        break;
                    }
                }
        }
    }

    /**
     * Checks the SOH byte and the marker, extracts the command and the body length, then swaps in
     * the body buffer. A failure completes the packet with ERROR_BAD_HEADER or
     * ERROR_BODY_TOO_LONG.
     */
    private void parseHeader() {
        // 1 byte header
        try {
            if (buffer[AppConstants.SOH_OFFSET] != AppConstants.SOH) {
                errorCode = ERROR_BAD_HEADER;
                state = 2;					// complete
                return;
            }
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }

        // Array verifying header bytes
        byte[] headerArray = stringTable[0].getBytes();
        // Compares buffer[1] through buffer[marker length] with the marker bytes, one by one.
        for (int i = 1; i <= headerArray.length; i++)
            try {
                if (headerArray[i - 1] != buffer[i]) {
                    errorCode = ERROR_BAD_HEADER;
                    state = 2;				// complete
                    return;
                }
            } catch (UnsupportedOperationException _ex) {
                throw _ex;
            }

        // 1 byte command
        cmd = buffer[AppConstants.CMD_OFFSET] & 0xff;

        // 4 bytes for the length
        int len = 0;
        // Big-endian: bytes 00 00 01 02 give (((0<<8|0)<<8|1)<<8)|2 = 258.
        for (int i = 0; i < AppConstants.RECORD_LENGTH_FIELD_LENGTH; i++)
            len = (len << 8) | (buffer[AppConstants.RECORD_LEN_OFFSET + i] & 0xff);

        // Set limit on the packet length
        try {
            // A first length byte of 0x80 or above shifts into the sign bit and yields a negative
            // int, which is rejected here along with anything above MAX_SIZE.
            if (len < 0 || len > AppConstants.MAX_SIZE) {
                errorCode = ERROR_BODY_TOO_LONG;
                state = 2;				// complete
                return;
            }
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }

        // The body buffer covers the fields plus the trailer. A length of 0 leaves room for the
        // trailer only and yields a packet with no fields.
        buffer = new byte[len + AppConstants.TRAILER_LEN];
        bufferPos = 0;
        state = 1;				// body
    }

    /**
     * Walks the fields in buffer[0..limit) and stops at the first framing error. Fields parsed
     * before an error stay in fieldMap.
     */
    private void parseBody() {
        // Get the last byte of the buffer and check to see that it is a carriage return
        int bp = 0;
        // limit is the index where the trailer starts, so buffer[limit] is its first byte.
        int limit = buffer.length - AppConstants.TRAILER_LEN;
        try {
            if (buffer[limit] != AppConstants.TRAILER) {
                errorCode = ERROR_BAD_TRAILER;
                state = 2;     // complete
                return;
            }
        } catch (UnsupportedOperationException _ex) {
            throw _ex;
        }

        while (bp < limit) {
            // At least the id and two length bytes must fit before limit. With limit 10 and one
            // five-byte field, bp reaches 9 after the terminator and 9 + 3 > 10 fails, so the
            // fields must end exactly at limit.
            if (bp + 3 > limit) {
                errorCode = ERROR_FIELD_TOO_LONG;
                state = 2;				// complete
                return;
            }
            int id = buffer[bp++] & 0xff;
            int fieldLen = (buffer[bp++] & 0xff) << 8; // two byte field
            fieldLen |= buffer[bp++] & 0xff;
            try {
                // The data plus its one-byte terminator must end at or before limit.
                if (bp + fieldLen + 1 > limit) {
                    errorCode = ERROR_FIELD_TOO_LONG;
                    state = 2;				// complete
                    return;
                }
            } catch (UnsupportedOperationException _ex) {
                throw _ex;
            }
            byte[] field = new byte[fieldLen];
            System.arraycopy(buffer, bp, field, 0, fieldLen);
            bp += fieldLen;
            try {
                // A repeated id overwrites the earlier value. The field is stored before its
                // terminator is checked, so it is kept even when ERROR_FIELD_NOT_TERMINATED
                // follows.
                fieldMap.put(new Integer(id), field);

                // next is the field terminator
                if (buffer[bp++] != (byte)AppConstants.FIELD_TERM) {
                    errorCode = ERROR_FIELD_NOT_TERMINATED;
                    state = 2;

                    // complete
                    return;
                }
            } catch (UnsupportedOperationException _ex) {
                throw _ex;
            }
        }
        state = 2;			// complete
        // Released only on success; a packet completed with an error keeps its last buffer.
        buffer = null;
    }

    /**
     * Only complete packets can be written out. Fields are encoded first so their total length is
     * known for the header. Ids go through writeByte and lengths through writeShort, which keep
     * only the low 8 and 16 bits, so ids above 255 or values over 65535 bytes do not come back
     * intact. Field order follows the HashMap iteration order.
     */
    public byte[] toByteArray() {
        if (state != 2)
            throw new UnsupportedOperationException(stringTable[15]);

        try {
            ByteArrayOutputStream baso = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baso);

            // write the fields
            for (Iterator iter = getFieldIds(); iter.hasNext();) {
                int idx = ( (Integer) iter.next()).intValue();
                byte[] field = getField(idx);
                dos.writeByte(idx);
                dos.writeShort(field.length);
                dos.write(field);
                dos.writeByte(AppConstants.FIELD_TERM);
            }
            dos.close();
            byte[] dfields = baso.toByteArray();

            // write the packet
            baso.reset();
            DataOutputStream oos = new DataOutputStream(baso);
            oos.writeByte(AppConstants.SOH);
            // writeBytes emits the low byte of each char of the marker.
            oos.writeBytes(stringTable[16]);
            oos.writeByte(cmd);
            oos.writeInt(dfields.length);
            oos.write(dfields);
            oos.writeByte(AppConstants.TRAILER);
            oos.close();
            return(baso.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Flips a single-character string with 0x19; empty and longer strings pass through unchanged.
     */
    private static char[] toXorChars(String s) {
        char chars[] = s.toCharArray();

        if (chars.length == 1)
            chars[0] ^= 0x19;

        return chars;
    }

    /**
     * XORs each char in place with a key chosen by its position modulo 5, then returns the
     * interned result. An empty array yields an empty string.
     */
    private static String xorToString(char[] chars) {

        for (int i = 0, c = chars.length; i < c; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x0d;
                    break;
                case 1:
                    chars[i] ^= 0x44;
                    break;
                case 2:
                    chars[i] ^= 0x51;
                    break;
                case 3:
                    chars[i] ^= 0x1b;
                    break;
                case 4:
                    chars[i] ^= 25;
                    break;
            }
        }

        return new String(chars).intern();
    }

}
