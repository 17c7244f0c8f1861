/*
 * Shared base for the unsigned 32-bit types, which differ only in their tag. The value lives in a
 * long kept within 0 to 2^32-1 and is written as minimal two's complement bytes.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/** An application type holding an unsigned 32-bit integer (Counter32, Gauge32, TimeTicks). */
public abstract class AsnUnsigned32 extends AsnObject
{
    private long value;

    protected AsnUnsigned32(int tag, long value)
    {
        super(tag);
        // Masking brings negatives into range, so -1 becomes 4294967295, and longer longs lose
        // their high bits.
        this.value = value & 0xffffffffL;
    }

    public long getValue()
    {
        return value;
    }

    public int getSizeOfValueField()
    {
        // A value with bit 31 set needs a leading zero byte, so 4294967295 is written as 00 FF FF
        // FF FF, five bytes.
        return BigInteger.valueOf(value).toByteArray().length;
    }

    public void encodeValue(DataOutputStream out)
    throws IOException
    {
        out.write(BigInteger.valueOf(value).toByteArray());
    }

    public void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Five bytes cover that leading zero plus four value bytes.
        if (length < 1 || length > 5)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        // The mask keeps the low 32 bits, so a negative encoding such as FF reads back as
        // 4294967295.
        value = new BigInteger(readValue(in, length)).longValue() & 0xffffffffL;
    }
}
