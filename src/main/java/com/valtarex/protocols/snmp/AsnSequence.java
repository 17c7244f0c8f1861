/*
 * Holds an ordered list of child values and writes them one after another inside its own tag and
 * length, so nested sequences build the structure of an SNMP message. Its size is the sum of each
 * child's full size, worked out before any byte is written. Decoding reads the whole value field
 * first and parses the children from that buffer alone.
 */
package com.valtarex.protocols.snmp;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/** A SEQUENCE, or an SNMP PDU when made with a PDU tag. */
public class AsnSequence extends AsnObject
{
    private Vector elements = new Vector();

    public AsnSequence()
    {
        super(0x30);
    }

    public AsnSequence(int tag)
    {
        super(tag);
    }

    public void add(AsnObject object)
    {
        elements.addElement(object);
    }

    public int size()
    {
        return elements.size();
    }

    /** The element at the index, which must carry the expected tag (0 accepts any). */
    public AsnObject asnobjectAt(int index, short expectedTag)
    throws ExceptionSnmpInvalidMessage
    {
        if (index < 0 || index >= elements.size())
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        AsnObject object = (AsnObject)elements.elementAt(index);
        // Tags are compared in the range 0 to 255, so a short such as (short)0xA2 matches tag
        // 0xA2.
        if (expectedTag != 0 && object.getTag() != (expectedTag & 0xff))
        {
            throw new ExceptionSnmpInvalidMessage();
        }
        return object;
    }

    public int getSizeOfValueField()
    {
        int size = 0;
        for (int i = 0; i < elements.size(); i++)
        {
            size += ((AsnObject)elements.elementAt(i)).getSize();
        }
        return size;
    }

    public void encodeValue(DataOutputStream out)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        for (int i = 0; i < elements.size(); i++)
        {
            ((AsnObject)elements.elementAt(i)).encode(out);
        }
    }

    public void decodeValue(DataInputStream in, int length)
    throws IOException, ExceptionSnmpInvalidMessage
    {
        // Bounding the children to this copy stops them from reading the bytes that follow the
        // parent.
        DataInputStream content = new DataInputStream(new ByteArrayInputStream(readValue(in, length)));
        // Clears earlier contents, so the object holds only the decoded children.
        elements.removeAllElements();
        // For a byte array stream, available() is the count of bytes left, so the loop stops
        // exactly at the end of the field; an empty field gives no elements.
        while (content.available() > 0)
        {
            try
            {
                add(decodeObject(content));
            }
            catch (java.io.EOFException e)
            {
                // A child whose header runs past the field ends the stream early, and that becomes
                // an invalid message.
                throw new ExceptionSnmpInvalidMessage();
            }
        }
    }
}
