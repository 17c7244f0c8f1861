/*
 * Exception for an invalid index that takes either a caller's message or, with no argument, a
 * fixed default decoded at class initialization; getMessage is inherited, so it returns whichever
 * text reached the superclass.
 */
package com.valtarex.protocols.snmp;

public class ExceptionInvalidIndex extends Exception
{
    public ExceptionInvalidIndex(String message)
    {
        super(message);
    }

    public ExceptionInvalidIndex()
    {
        super(defaultMessage);
    }
   
    /**
     * Being static, this is set before any constructor runs, even though it is declared after
     * them.
     */
    private static final String defaultMessage = xorDecode(toDecodingChars("\014\036~tF,\024(|D!\025p")); 
    
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x2a;
        return data;
    }

    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x45; break;
                case 1: key = 0x70; break;
                case 2: key = 0x08; break;
                case 3: key = 0x15; break;
                default: key = 0x2a; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
    
}
