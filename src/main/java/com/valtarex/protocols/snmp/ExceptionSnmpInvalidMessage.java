/*
 * Exception whose getMessage returns one fixed text decoded once at class initialization; it has
 * no fields and no declared constructor, so every instance reports the same message.
 */
package com.valtarex.protocols.snmp;

public class ExceptionSnmpInvalidMessage extends Exception
{
    private static final String message = xorDecode(toDecodingChars("\032m291:gd\013\023\036Sd58 p%?8"));

    @Override
    public String getMessage()
    {
        return message;
    }

    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x5d;
        return data;
    }

    /**
     * The key cycles through five values by index mod 5; XOR is its own inverse, so the same keys
     * applied again restore the stored chars.
     */
    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x53; break;
                case 1: key = 0x03; break;
                case 2: key = 0x44; break;
                case 3: key = 0x58; break;
                default: key = 0x5d; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
    
}
