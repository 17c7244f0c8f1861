/*
 * Holds a signed 32-bit INTEGER under tag 0x02. It is written as BigInteger's minimal two's
 * complement bytes and read back from one to four bytes.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/** INTEGER of 32 bits, in the shortest two's complement form. */
public class AsnInteger32 extends AsnObject
{
    private int value;

    public AsnInteger32(int value)
    {
        super(0x02);
        this.value = value;
    }

    AsnInteger32()
    {
        this(0);
    }

    public int getIntegerValue()
    {
        return value;
    }

    public int getSizeOfValueField()
    {
        // In the minimal form 127 takes one byte (7F), 128 takes two (00 80), -1 takes one (FF),
        // and zero still takes one.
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
        // Four bytes hold any int, and an empty value field is refused.
        if (length < 1 || length > 4)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        // BigInteger reads the bytes as signed big-endian, so FF gives -1 and 00 80 gives 128.
        value = new BigInteger(readValue(in, length)).intValue();
    }
}
