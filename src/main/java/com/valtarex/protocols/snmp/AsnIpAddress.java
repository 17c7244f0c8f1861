/*
 * Holds an IPv4 address as its raw bytes under tag 0x40. The bytes are written as they are and
 * read back only when the field is exactly four bytes long.
 */
package com.valtarex.protocols.snmp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** IpAddress: the four bytes of an IPv4 address. */
public class AsnIpAddress extends AsnObject
{
    /**
     * The array is held as the caller gave it, with no copy.
     */
    private byte[] value;

    public AsnIpAddress(byte[] value)
    {
        super(0x40);
        this.value = value;
    }

    public AsnIpAddress(InetAddress address)
    {
        this(address.getAddress());
    }

    /**
     * Decoding starts from four zero bytes, which decodeValue then replaces.
     */
    AsnIpAddress()
    {
        this(new byte[4]);
    }

    public InetAddress getInetAddress()
    throws UnknownHostException
    {
        return InetAddress.getByAddress(value);
    }

    public String getStringValue()
    {
        // Masking with 0xff turns each signed byte into 0 to 255, so the byte -64 prints as 192.
        return (value[0] & 0xff) + "." + (value[1] & 0xff) + "." + (value[2] & 0xff) + "." + (value[3] & 0xff);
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
        // Any other length, the sixteen of an IPv6 address included, makes the message invalid.
        if (length != 4)
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        value = readValue(in, length);
    }
}
