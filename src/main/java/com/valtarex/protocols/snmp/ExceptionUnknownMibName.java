/*
 * Exception that keeps the object name it failed on and builds its message on each getMessage call
 * from two fixed parts, decoded at class initialization, followed by that name.
 */
package com.valtarex.protocols.snmp;

public class ExceptionUnknownMibName extends Exception
{
    String m_szMibObject;

    private static final String messageParts[] = {
            xorDecode(toDecodingChars("x+")),
            xorDecode(toDecodingChars("\027e6\032\0355e}9;\000+3\025\037'")),
            };
    
    public ExceptionUnknownMibName(String szMibObject)
    {
        m_szMibObject = szMibObject;
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        // Parts go in reverse order, index 1 then index 0, then the stored name; a null name is
        // written as "null".
        buffer.append(messageParts[1]);
        buffer.append(messageParts[0]);
        buffer.append(m_szMibObject);

        return buffer.toString();
    }

    /**
     * Both stored parts have more than one char, so they pass through unchanged; only a one-char
     * input would be pre-XORed.
     */
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x72;
        return data;
    }

    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x42; break;
                case 1: key = 0x0b; break;
                case 2: key = 0x5d; break;
                case 3: key = 0x74; break;
                default: key = 0x72; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
}
