/*
 * Exception reporting one fixed message, decoded once at class initialization and returned by
 * getMessage; it carries no data about the failing value.
 */
package com.valtarex.protocols.snmp;

public class ExceptionAsnBadValue extends Exception
{
    private static final String message = xorDecode(toDecodingChars(
        ">`4'\032/O~6{\012`<r>"));

    @Override
    public String getMessage()
    {
        return message;
    }

    /**
     * Only a one-char input is pre-XORed here; other lengths are returned untouched.
     */
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x5b;
        return data;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, then interns the resulting string.
     */
    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x7c; break;
                case 1: key = 0x01; break;
                case 2: key = 0x50; break;
                case 3: key = 0x07; break;
                default: key = 0x5b; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
    
}
