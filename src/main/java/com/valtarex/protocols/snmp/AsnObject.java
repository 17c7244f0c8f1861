/*
 * Base of every BER value type: each subclass reports its value size and writes and reads its own
 * value field, while this class adds the one-byte tag and the length. encode writes tag, length
 * and value in that order, and getSize lets a sequence add up the full size of its elements before
 * writing them. decodeObject reads the tag and length, picks the subclass by tag through its
 * no-argument constructor, and then lets that subclass read its value.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** An ASN.1 object in the basic encoding rules (BER): a one-byte tag, a length and a value. */
public abstract class AsnObject
{
    public static int flowCounter;
    public static int stopFlag;

    protected int tag;

    protected AsnObject(int tag)
    {
        // Masking keeps the tag within 0 to 255, the range decodeTag returns, so tags compare
        // equal after a round trip.
        this.tag = tag & 0xff;
    }

    public int getTag()
    {
        return tag;
    }

    /** Size in bytes of the value field alone. */
    public abstract int getSizeOfValueField();

    public abstract void encodeValue(DataOutputStream out)
    throws IOException, ExceptionSnmpInvalidMessage;

    /** Reads the value field of the given length. */
    public abstract void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage;

    public void encodeTag(DataOutputStream out)
    throws IOException
    {
        out.writeByte(tag);
    }

    /** Writes tag, length and value. */
    public void encode(DataOutputStream out)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        encodeTag(out);
        // The length goes before the value, so getSizeOfValueField is asked before encodeValue
        // writes anything; both must give the same byte count.
        encodeLength(out, getSizeOfValueField());
        encodeValue(out);
    }

    /** Size in bytes of tag, length and value. */
    int getSize()
    {
        int size = getSizeOfValueField();
        // For example, a 200-byte value takes 1 tag byte, 2 length bytes (81 C8) and 200 value
        // bytes, 203 in all.
        return 1 + getSizeOfLengthField(size) + size;
    }

    public static int decodeTag(DataInputStream in)
    throws IOException
    {
        return in.readUnsignedByte();
    }

    /** Reads a length in the short form or in the long form of up to four bytes. */
    public static int decodeLength(DataInputStream in)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // In the short form, a byte below 0x80 is the length itself.
        int length = in.readUnsignedByte();
        if (length < 0x80)
        {
            return length;
        }
        int count = length & 0x7f;
        // In the long form the low seven bits count the length bytes; a count of zero (the
        // indefinite form) or more than four is refused.
        if (count == 0 || count > 4)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        length = 0;
        for (int i = 0; i < count; i++)
        {
            // The bytes are read big-endian, so 82 01 00 gives 256.
            length = (length << 8) | in.readUnsignedByte();
        }
        // Four bytes with the top bit set, as in 84 80 00 00 00, overflow int to a negative value,
        // and such lengths are refused.
        if (length < 0)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        return length;
    }

    public static void encodeLength(DataOutputStream out, int length)
    throws IOException
    {
        if (length < 0x80)
        {
            out.writeByte(length);
            return;
        }
        // The count excludes the byte that holds it; 300 needs two bytes, so 82 01 2C is written.
        int count = getSizeOfLengthField(length) - 1;
        out.writeByte(0x80 | count);
        for (int i = count - 1; i >= 0; i--)
        {
            // writeByte keeps only the low eight bits, so the most significant byte goes out
            // first.
            out.writeByte(length >>> (8 * i));
        }
    }

    static int getSizeOfLengthField(int length)
    {
        int size = 1;
        if (length >= 0x80)
        {
            // The size is one byte, plus one per significant byte of a long-form length: 0x7F
            // gives 1, 0x80 gives 2, and 0x10000 gives 4.
            for (int rest = length; rest != 0; rest >>>= 8)
            {
                size++;
            }
        }
        return size;
    }

    /** Reads the whole value field; a stream that ends first is an invalid message. */
    protected static byte[] readValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // readNBytes returns fewer bytes only at the end of the stream, and that becomes an
        // invalid message here rather than a short value.
        byte[] value = in.readNBytes(length);
        if (value.length != length)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        return value;
    }

    /** Reads one whole object (tag, length and value), made by its tag. */
    public static AsnObject decodeObject(DataInputStream in)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Tag and length are read before the type is chosen, so an unknown tag has already
        // consumed both bytes when it fails.
        int tag = decodeTag(in);
        int length = decodeLength(in);
        AsnObject object;
        switch (tag)
        {
            case 0x02:
                object = new AsnInteger32();
                break;
            case 0x04:
                object = new AsnOctetString();
                break;
            case 0x05:
                object = new AsnNull();
                break;
            case 0x06:
                object = new AsnObjectIdentifier();
                break;
            case 0x40:
                object = new AsnIpAddress();
                break;
            case 0x41:
                object = new AsnCounter32();
                break;
            case 0x42:
                object = new AsnGauge32();
                break;
            case 0x43:
                object = new AsnTimeTicks();
                break;
            case 0x44:
                object = new AsnOpaque();
                break;
            case 0x46:
                object = new AsnCounter64();
                break;
            case 0x30:
            case 0xa0:
            case 0xa1:
            case 0xa2:
            case 0xa3:
            case 0xa4:
                // SEQUENCE and the context tags 0xA0 to 0xA4 all decode as a sequence that keeps
                // its own tag.
                object = new AsnSequence(tag);
                break;
            default:
                // Any tag not listed here makes the whole message invalid.
                throw new ExceptionSnmpInvalidMessage();
        }
        // Each subclass checks which lengths it accepts and reads exactly that many bytes.
        object.decodeValue(in, length);
        return object;
    }
}
