/*
 * Maps numeric SNMP error status codes to message strings held in a table built once at class
 * load. Codes 0 to 6 follow the standard protocol error statuses, while TIMEOUT (100) and
 * NORESOURCE (101) use values outside that range. getErrorStatusMessage is the only lookup and
 * never returns null.
 */
package com.valtarex.protocols.snmp;

public class SnmpErrorStatus
{
    public static final int NOERROR = 0;
    public static final int TOOBIG = 1;
    public static final int NOSUCHNAME = 2;
    public static final int BADVALUE = 3;
    public static final int READONLY = 4;
    public static final int GENERR = 5;
    public static final int NOACCESS = 6;
    public static final int TIMEOUT = 100;
    public static final int NORESOURCE = 101;

    /**
     * Table indices do not follow code order (BADVALUE uses entry 5, GENERR entry 4), so a new
     * code needs its index chosen by hand. Any unlisted code, e.g. 7 or -1, falls to the default
     * and returns entry 9.
     */
    public static String getErrorStatusMessage(int errorStatus)
    {
        String result;
        switch (errorStatus)
        {
            case NOERROR:
                result = encodedStrings[1]; //$NON-NLS-1$
                break;

            case TOOBIG:
                result = encodedStrings[2]; //$NON-NLS-1$
                break;

            case NOSUCHNAME:
                result = encodedStrings[3]; //$NON-NLS-1$
                break;

            case BADVALUE:
                result = encodedStrings[5]; //$NON-NLS-1$
                break;

            case READONLY:
                result = encodedStrings[8]; //$NON-NLS-1$
                break;

            case GENERR:
                result = encodedStrings[4]; //$NON-NLS-1$
                break;

            case NOACCESS:
                result = encodedStrings[7]; //$NON-NLS-1$
                break;

            case TIMEOUT:
                result = encodedStrings[6]; //$NON-NLS-1$
                break;

            case NORESOURCE:
                result = encodedStrings[0]; //$NON-NLS-1$
                break;

            default:
                result = encodedStrings[9]; //$NON-NLS-1$
                break;
        }

        return result;
    }

    /**
     * Single-character inputs get an extra XOR with 0x19 first; longer ones pass through.
     */
    private static char[] xorDecodeChars(String base64data) {
        char[] data = base64data.toCharArray();
        if( data.length == 1 ) {
            data[0] = (char)(data[0]^'\031');
        }
        return data;
    }

    // Decode strings using xor and intern as they don't change in the life time of the application
    private static String xorDecode(char[] data) {
        for (int i = 0, len = data.length; len > i; i++) {
            // The key index cycles with i mod 5, and the array is changed in place before being
            // wrapped in an interned String.
            data[i] = (char)(data[i] ^ ("]XsQ\031".charAt(i % "]XsQ\031".length())));
        }
        return new String(data).intern();
    }

    // Create the array of strings
    private static final String[] encodedStrings = {
        xorDecode(xorDecodeChars("\0237S#|.7\006#z8+")),
        xorDecode(xorDecodeChars("\0237S4k/7\001")),
        xorDecode(xorDecodeChars("\0117\034q{4?")),
        xorDecode(xorDecodeChars("\0237S\"l>0S?x0=")),
        xorDecode(xorDecodeChars("\032=\0354k<4S4k/7\001")),
        xorDecode(xorDecodeChars("\0379\027qo<4\0064")),
        xorDecode(xorDecodeChars("\0111\0364v(,Iqw2x\0014j-7\035\"|")),
        xorDecode(xorDecodeChars("\0237S0z>=\000\"")),
        xorDecode(xorDecodeChars("\017=\0225926\037(")),
        xorDecode(xorDecodeChars("\0106\030?v*6S4k/7\001qj)9\007$j")) 
    };
}
