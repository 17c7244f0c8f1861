/*
 * Holds an OBJECT IDENTIFIER as arcs and converts it to and from the BER base-128 form. In that
 * form the first two arcs merge into one sub-identifier, 40 times the first plus the second. Arcs
 * are stored in ints but treated as unsigned throughout, and both getSizeOfValueField and
 * encodeValue rebuild the bytes through toBytes.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** OBJECT IDENTIFIER; sub-identifiers are unsigned 32-bit values held in ints. */
public class AsnObjectIdentifier extends AsnObject
{
    private int[] value;

    public AsnObjectIdentifier(int[] value)
    {
        super(0x06);
        this.value = value;
    }

    AsnObjectIdentifier()
    {
        this(new int[0]);
    }

    public int[] getOidValue()
    {
        // Returns a copy, so callers cannot change the held arcs.
        return value.clone();
    }

    /** The dotted form, such as 1.3.6.1.2.1.1.1.0 */
    public String getStringValue()
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < value.length; i++)
        {
            if (i > 0)
            {
                buffer.append('.');
            }
            // Printing unsigned shows an arc of 2^32-1 as 4294967295 rather than -1.
            buffer.append(Integer.toUnsignedString(value[i]));
        }
        return buffer.toString();
    }

    /** The first two arcs share one sub-identifier; each is written in base 128. */
    private byte[] toBytes()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // With two or more arcs the loop starts at the second arc, which carries the first; a lone
        // arc is written by itself as 40 times its value.
        for (int i = value.length < 2 ? 0 : 1; i < value.length; i++)
        {
            long sub = value[i] & 0xffffffffL;
            if (i == 0)
            {
                sub = 40 * sub;
            }
            else if (i == 1)
            {
                // For 1.3 this gives 40*1+3 = 43, the byte 2B.
                sub += 40L * (value[0] & 0xffffffffL);
            }
            int shift = 0;
            // Finds the highest seven-bit group: 43 has none above the lowest, while 300 has one,
            // at shift 7.
            while ((sub >>> (shift + 7)) != 0)
            {
                shift += 7;
            }
            for (; shift > 0; shift -= 7)
            {
                // Every group but the last carries the 0x80 continuation bit, so 300 is written as
                // 82 2C.
                out.write((int)(0x80 | ((sub >>> shift) & 0x7f)));
            }
            out.write((int)(sub & 0x7f));
        }
        return out.toByteArray();
    }

    public int getSizeOfValueField()
    {
        return toBytes().length;
    }

    public void encodeValue(DataOutputStream out)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Refuses a first arc above 2, and a second arc of 40 or more under a first arc of 0 or 1,
        // because decoding could not split such a pair back apart.
        if (value.length >= 2 && ((value[0] & 0xffffffffL) > 2 || (value[0] < 2 && (value[1] & 0xffffffffL) >= 40)))
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        out.write(toBytes());
    }

    public void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        byte[] bytes = readValue(in, length);
        // Each byte ends at most one sub-identifier and only the first sub-identifier splits into
        // two arcs, so length + 1 slots always suffice.
        int[] subs = new int[length + 1];
        int count = 0;
        long sub = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            sub = (sub << 7) | (bytes[i] & 0x7f);
            // The cap keeps the running value at or below the largest merged first sub-identifier,
            // 80 plus the largest arc, so the seven-bit shift cannot overflow the long.
            if (sub > 0xffffffffL + 80)
            {
                throw new ExceptionSnmpInvalidMessage();
            }
            if ((bytes[i] & 0x80) != 0)
            {
                continue;
            }
            if (count == 0)
            {
                // The first sub-identifier splits into two arcs, and every value of 80 or more
                // goes to first arc 2: 2B gives 1.3, and 88 (0x58) gives 2.8.
                long first = Math.min(sub / 40, 2);
                subs[count++] = (int)first;
                sub -= 40 * first;
            }
            // The cast keeps the low 32 bits, so an arc up to 2^32-1 is stored as the int with the
            // same bits.
            subs[count++] = (int)sub;
            sub = 0;
        }
        // A value whose last byte still carries the continuation bit ends inside a sub-identifier
        // and is refused; an empty value gives no arcs.
        if (length > 0 && (bytes[length - 1] & 0x80) != 0)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        value = new int[count];
        System.arraycopy(subs, 0, value, 0, count);
    }
}
