/*
 * Gauge32: an unsigned 32-bit value sent under tag 0x42, decoded through the package-private
 * constructor.
 */
package com.valtarex.protocols.snmp;

public class AsnGauge32 extends AsnUnsigned32
{
    public AsnGauge32(long value)
    {
        super(0x42, value);
    }

    AsnGauge32()
    {
        this(0);
    }
}
