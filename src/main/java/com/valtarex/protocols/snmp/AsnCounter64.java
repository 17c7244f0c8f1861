/*
 * Holds a 64-bit unsigned count under tag 0x46. It writes the count as the shortest big-endian
 * two's complement bytes of its unsigned value and reads those bytes back into a long.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/** Counter64: an unsigned 64-bit integer, held in a long read as unsigned. */
public class AsnCounter64 extends AsnObject
{
    private long value;

    public AsnCounter64(long value)
    {
        super(0x46);
        this.value = value;
    }

    AsnCounter64()
    {
        this(0);
    }

    public long getValue()
    {
        return value;
    }

    private byte[] toBytes()
    {
        // Going through the unsigned string keeps values with the top bit set positive, so
        // BigInteger adds a leading zero byte; -1, read as 2^64-1, gives nine bytes, 00 followed
        // by eight FF.
        return new BigInteger(Long.toUnsignedString(value)).toByteArray();
    }

    public int getSizeOfValueField()
    {
        return toBytes().length;
    }

    public void encodeValue(DataOutputStream out)
    throws IOException
    {
        out.write(toBytes());
    }

    public void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Nine bytes is the most: eight value bytes plus that leading zero.
        if (length < 1 || length > 9)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        // longValue keeps the low 64 bits, so the nine-byte form comes back as the same long.
        value = new BigInteger(readValue(in, length)).longValue();
    }
}
