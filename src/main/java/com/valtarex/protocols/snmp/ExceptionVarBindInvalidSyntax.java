/*
 * Exception holding an int syntax code judged invalid; getMessage builds its text on every call
 * from two parts decoded at class initialization, in array order, followed by the code.
 */
package com.valtarex.protocols.snmp;

public class ExceptionVarBindInvalidSyntax extends Exception
{
    private int m_nInvalidSyntax;

    private static final String messageParts[] = {
            xorDecode(toDecodingChars("N<AN(n6\027\\=i&VWdh4\027Ndq3EF%e>R\017&n<SF*`")),
            xorDecode(toDecodingChars("=r"))
        };
    
    /**
     * Any int is accepted, including negatives and zero; the value is only read back by
     * getMessage.
     */
    public ExceptionVarBindInvalidSyntax(int nInvalidSyntax)
    {
        m_nInvalidSyntax = nInvalidSyntax;
    }
    
    @Override
    public String getMessage()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(messageParts[0]);
        buffer.append(messageParts[1]);
        buffer.append(m_nInvalidSyntax);

        return buffer.toString();
    }
    
    /**
     * A one-char input is XORed with the fifth-position key here and then again by xorDecode at
     * index 0; both stored parts are longer, so they skip this step.
     */
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x44;
        return data;
    }

    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x07; break;
                case 1: key = 0x52; break;
                case 2: key = 0x37; break;
                case 3: key = 0x2f; break;
                default: key = 0x44; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
}
