/*
 * Exception holding an int format code; getMessage appends two fixed parts, decoded once at class
 * initialization, and then the code in decimal.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidFormat extends Exception
{
    private int m_nFormat;

    /**
     * Unlike the other exceptions with two parts above, these are used in array order, index 0
     * then index 1.
     */
    private static final String messageParts[] = {
            xorDecode(toDecodingChars("&i\026i2\006c@n1\035j\001|~\000a@i~\031f\022a?\015k\005(<\006i\004a0\010")),
            xorDecode(toDecodingChars("U'"))
        };
    
    public ExceptionVarBindInvalidFormat(int nFormat)
    {
        m_nFormat = nFormat;
    }
        
    @Override
    public String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageParts[0]);
        buffer.append(messageParts[1]);
        buffer.append(m_nFormat);

        return buffer.toString();
    }

    /**
     * Each stored part has more than one char, so neither is pre-XORed here.
     */
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
           return data;
        }
        data[0] ^= 0x5e;
        return data;
    }

    /**
     * Index mod 5 picks the key, so chars 0, 5, 10 and so on share one key.
     */
    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x6f; break;
                case 1: key = 0x07; break;
                case 2: key = 0x60; break;
                case 3: key = 0x08; break;
                default: key = 0x5e; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
}
