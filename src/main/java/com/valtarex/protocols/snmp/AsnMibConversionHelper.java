package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Converts between java values and the Asn objects of a mib node's type:
 * Integer (or the name of a named value) for integers, Long for counters,
 * gauges and time ticks, String for text, ip addresses and object
 * identifiers, byte[] for octets and opaque values.
 */
public class AsnMibConversionHelper
{
    private AsnMibConversionHelper()
    {
    }

    /**
     * Converts a java value to the Asn object of the node's type.
     * @throws IllegalArgumentException where the value does not fit the type,
     *         is no named value of the node, or breaks the node's constraints.
     */
    public static AsnObject convertFromJavaToAsn(Object value, MibNode node)
    {
        if (value instanceof AsnObject)
        {
            return (AsnObject) value;
        }
        int type = (node == null) ? 0 : node.getType();
        AsnObject asn;
        try
        {
            switch (type)
            {
                case 1:
                    asn = toInteger(value, node);
                    break;
                case 3:
                case 6:
                case 7:
                    asn = (value instanceof byte[]) ? new AsnOctetString((byte[]) value)
                        : new AsnOctetString(value.toString());
                    break;
                case 8:
                    asn = (value instanceof InetAddress) ? new AsnIpAddress((InetAddress) value)
                        : new AsnIpAddress(InetAddress.getByName(value.toString()));
                    break;
                case 9:
                    asn = new AsnOpaque((value instanceof byte[]) ? (byte[]) value
                        : value.toString().getBytes(StandardCharsets.ISO_8859_1));
                    break;
                default:
                    asn = byJavaType(value);
                    break;
            }
        }
        catch (NumberFormatException | UnknownHostException e)
        {
            Trace.logError("AsnMibConversionHelper", "Value " + value + " does not fit " + node.getName(), e);
            throw new IllegalArgumentException("Value " + value + " does not fit " + node.getName(), e);
        }
        if (!isValid(asn, node))
        {
            Trace.logError("AsnMibConversionHelper", "Value " + value + " breaks a constraint of " + node.getName());
            throw new IllegalArgumentException("Value " + value + " breaks a constraint of " + node.getName());
        }
        return asn;
    }

    private static AsnObject toInteger(Object value, MibNode node)
    {
        long number;
        if (value instanceof Number)
        {
            number = ((Number) value).longValue();
        }
        else
        {
            Object named = node.getNamedValues().get(value.toString());
            if (named == null && !value.toString().matches("-?\\d+"))
            {
                throw new IllegalArgumentException(new ExceptionBadEnumValue(value.toString()));
            }
            number = Long.parseLong((named == null) ? value.toString() : named.toString());
        }
        String symbol = node.getTypeSymbol();
        if ("Gauge32".equals(symbol) || "Unsigned32".equals(symbol))
        {
            return new AsnGauge32(number);
        }
        if ("TimeTicks".equals(symbol))
        {
            return new AsnTimeTicks(number);
        }
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
        {
            throw new NumberFormatException();
        }
        return new AsnInteger32((int) number);
    }

    private static AsnObject byJavaType(Object value)
    {
        if (value instanceof Number)
        {
            return new AsnInteger32(((Number) value).intValue());
        }
        if (value instanceof byte[])
        {
            return new AsnOctetString((byte[]) value);
        }
        if (value instanceof int[])
        {
            return new AsnObjectIdentifier((int[]) value);
        }
        if (value instanceof InetAddress)
        {
            return new AsnIpAddress((InetAddress) value);
        }
        return new AsnOctetString(value.toString());
    }

    /**
     * A value keeps the constraints of its node where it keeps any one of
     * them (they are the alternatives of the node's syntax); lengths are
     * those of the octets sent.
     */
    private static boolean isValid(AsnObject asn, MibNode node)
    {
        Vector constraints = (node == null) ? new Vector() : node.getConstraints();
        if (constraints.size() == 0)
        {
            return true;
        }
        Object number = null;
        byte[] octets = null;
        if (asn instanceof AsnInteger32)
        {
            number = Integer.valueOf(((AsnInteger32) asn).getIntegerValue());
        }
        else if (asn instanceof AsnUnsigned32)
        {
            number = Long.valueOf(((AsnUnsigned32) asn).getValue());
        }
        else if (asn instanceof AsnOctetString)
        {
            octets = ((AsnOctetString) asn).getBytes();
        }
        else if (asn instanceof AsnIpAddress)
        {
            // only the length of an address is checked
            octets = new byte[((AsnIpAddress) asn).getSizeOfValueField()];
        }
        for (int i = 0; i < constraints.size(); i++)
        {
            Object constraint = constraints.get(i);
            Object checked = number;
            if (constraint instanceof StringLengthMibConstraint)
            {
                checked = (octets == null) ? null : new String(octets, StandardCharsets.ISO_8859_1);
            }
            else if (constraint instanceof ByteArrayLengthMibConstraint)
            {
                checked = octets;
            }
            if (((MibConstraint) constraint).isValid(checked))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts an Asn object to its java value; an integer with a name in
     * the node's named values becomes that name.
     */
    public static Object convertFromAsnToJava(AsnObject asn, MibNode node)
    {
        if (asn instanceof AsnInteger32)
        {
            Integer value = Integer.valueOf(((AsnInteger32) asn).getIntegerValue());
            String name = (node == null) ? null : node.getValueName(value);
            return (name == null) ? (Object) value : name;
        }
        if (asn instanceof AsnUnsigned32)
        {
            return Long.valueOf(((AsnUnsigned32) asn).getValue());
        }
        if (asn instanceof AsnCounter64)
        {
            return Long.valueOf(((AsnCounter64) asn).getValue());
        }
        if (asn instanceof AsnIpAddress)
        {
            return ((AsnIpAddress) asn).getStringValue();
        }
        if (asn instanceof AsnOpaque)
        {
            return ((AsnOctetString) asn).getBytes();
        }
        if (asn instanceof AsnOctetString)
        {
            int type = (node == null) ? 0 : node.getType();
            return (type == 3) ? (Object) ((AsnOctetString) asn).getBytes()
                : ((AsnOctetString) asn).getStringValue();
        }
        if (asn instanceof AsnObjectIdentifier)
        {
            return ((AsnObjectIdentifier) asn).getStringValue();
        }
        if (asn instanceof AsnNull)
        {
            return null;
        }
        return asn;
    }
}
