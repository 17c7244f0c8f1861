/*
 * TimeTicks: an unsigned 32-bit value sent under tag 0x43, decoded through the package-private
 * constructor.
 */
package com.valtarex.protocols.snmp;

public class AsnTimeTicks extends AsnUnsigned32
{
    public AsnTimeTicks(long value)
    {
        super(0x43, value);
    }

    AsnTimeTicks()
    {
        this(0);
    }
}
