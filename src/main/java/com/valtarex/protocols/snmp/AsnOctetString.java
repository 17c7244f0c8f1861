/*
 * Holds raw octets under tag 0x04, or under a subclass's own tag through the protected
 * constructor. Strings are converted through ISO-8859-1 in both directions, which maps each char
 * up to 0xFF to one byte and back.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** OCTET STRING; a String is held as its ISO-8859-1 bytes, so every byte comes back unchanged. */
public class AsnOctetString extends AsnObject
{
    private byte[] value;

    public AsnOctetString(byte[] value)
    {
        this(0x04, value);
    }

    public AsnOctetString(String value)
    {
        // The encoder writes '?' for each char above 0xFF, since such chars have no ISO-8859-1
        // byte.
        this(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * Lets a subtype share this byte handling while sending its own tag.
     */
    protected AsnOctetString(int tag, byte[] value)
    {
        super(tag);
        this.value = value;
    }

    AsnOctetString()
    {
        this(new byte[0]);
    }

    public byte[] getBytes()
    {
        // Returns the held array itself, not a copy, so changing it changes what is sent.
        return value;
    }

    public String getStringValue()
    {
        return new String(value, StandardCharsets.ISO_8859_1);
    }

    public int getSizeOfValueField()
    {
        return value.length;
    }

    public void encodeValue(DataOutputStream out)
    throws IOException
    {
        out.write(value);
    }

    public void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Any length is accepted; zero gives an empty string.
        value = readValue(in, length);
    }
}
