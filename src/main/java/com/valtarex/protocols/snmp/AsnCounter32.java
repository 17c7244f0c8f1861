/*
 * Counter32: an unsigned 32-bit value sent under tag 0x41, decoded through the package-private
 * constructor.
 */
package com.valtarex.protocols.snmp;

public class AsnCounter32 extends AsnUnsigned32
{
    public AsnCounter32(long value)
    {
        super(0x41, value);
    }

    AsnCounter32()
    {
        this(0);
    }
}
