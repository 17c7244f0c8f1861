package com.valtarex.protocols.snmp;

/** Opaque: bytes of any encoding, carried as an octet string with its own tag. */
public class AsnOpaque extends AsnOctetString
{
    public AsnOpaque(byte[] value)
    {
        super(0x44, value);
    }

    AsnOpaque()
    {
        this(new byte[0]);
    }
}
