package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/** NULL, the value of each variable binding of a get request. */
public class AsnNull extends AsnObject
{
    public AsnNull()
    {
        super(0x05);
    }

    public int getSizeOfValueField()
    {
        return 0;
    }

    public void encodeValue(DataOutputStream out)
    {
    }

    public void decodeValue(DataInputStream in, int length)
    throws ExceptionSnmpInvalidMessage
    {
        if (length != 0)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
    }
}
