/*
 * Exception holding an int syntax code that did not fit; getMessage joins two fixed parts, decoded
 * at class initialization, with the code.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindIncompatibleSyntax extends Exception
{
    private int m_nSyntax;
    
    private static final String messageParts[] = {
            xorDecode(toDecodingChars("Gr")),
            xorDecode(toDecodingChars("4<ZGU\0153MAZ\0217\031[A\023&XP\030\0224\031I\030\0133KAY\037>\\\010Z\024<]AV\032"))
        };
            
    /**
     * The code is stored as given, with no range check.
     */
    public ExceptionVarBindIncompatibleSyntax(int nSyntax)
    {
        m_nSyntax = nSyntax;
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        // Parts are used in reverse order, index 1 then index 0; append(int) renders the code as
        // decimal text, so -3 becomes "-3".
        buffer.append(messageParts[1]);
        buffer.append(messageParts[0]);
        buffer.append(m_nSyntax);

        return buffer.toString();
    }

    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x38;
        return data;
    }

    /**
     * Each char is XORed with a key from a five-entry cycle by index mod 5, then the string is
     * interned.
     */
    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x7d; break;
                case 1: key = 0x52; break;
                case 2: key = 0x39; break;
                case 3: key = 0x28; break;
                default: key = 0x38; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }    
    
}
