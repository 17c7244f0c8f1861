/*
 * Exception for a rejected enum value that keeps the offending text and builds its message on each
 * getMessage call from two fixed parts, decoded at class initialization, followed by that text.
 */
package com.valtarex.protocols.snmp;

public class ExceptionBadEnumValue extends Exception
{
    String m_szEnumValue;
    
    /**
     * Both parts are decoded once when the class is initialized; getMessage uses them in reverse
     * order, index 1 then index 0.
     */
    private static final String messageParts[] = {
            xorDecode(toDecodingChars("Lx")),
            xorDecode(toDecodingChars("49bu@\030-k0W\027,c1\005\0009j @"))};
    
    public ExceptionBadEnumValue(String szEnumValue)
    {
        m_szEnumValue = szEnumValue;
    }
        
    @Override
    public String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageParts[1]);
        buffer.append(messageParts[0]);
        // A null value is appended as the text "null" by StringBuffer.
        buffer.append(m_szEnumValue);

        return buffer.toString();
    }

    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x25;
        return data;
    }

    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x76; break;
                case 1: key = 0x58; break;
                case 2: key = 0x06; break;
                case 3: key = 0x55; break;
                default: key = 0x25; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
    
}
