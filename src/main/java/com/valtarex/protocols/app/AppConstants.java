/*
 * Defines the constants of the proxy protocol on port 1078. Its 10-byte header holds a start byte,
 * a 4-byte signature, a 1-byte command and a 4-byte record length, and there are field-terminator
 * and trailer byte values as well. The signature string is built once at class initialisation
 * through decodeChars and then decodeString.
 */
package com.valtarex.protocols.app;

/**
 * Constants for the proxy protocol
 * 
 */
@SuppressWarnings("unused")
public class AppConstants
{
    // Proxy Protocol Constants
    public static final int APP_PORT = 1078;
    public static final int SOH = 0x01;
    /**
     * HEADER_LEN is 1 + 4 + 1 + 4 = 10, the sum of the header field lengths. The offsets follow
     * from it: SOH at 0, the signature at 1 to 4, the command at 5 and the record length at 6 to
     * 9.
     */
    public static final int HEADER_LEN = 10;
    public static final int SOH_OFFSET = 0;
    public static final String SIGNATURE = decodeString(decodeChars(""));
    public static final int SIGNATURE_OFFSET = 1;
    public static final int CMD_OFFSET = 5;
    public static final int RECORD_LEN_OFFSET = 6;
    public static final int TRAILER = 0x0D;
    public static final int TRAILER_LEN = 1;
    public static final int FIELD_TERM = 0xFF;
    public static final int FIELD_TERM_LEN = 1;
    /**
     * 65535 bytes.
     */
    public static final int MAX_SIZE = 0xFFFF;
    
    // Packet Field Definitions
    public static final int SOH_FIELD_LENGTH = 1; // Number of bytes
    public static final int SIGNATURE_FIELD_LENGTH = 4; // Number of bytes
    public static final int COMMAND_ID_FIELD_LENGTH = 1; // Number of bytes
    public static final int RECORD_LENGTH_FIELD_LENGTH = 4; // Number of bytes
    public static final int TERMINATOR_FIELD_LENGTH = 1; // Number of bytes

    // Command constants
    public static final int OPEN_TUNNEL_REQUEST 	= 0x01;
    /**
     * The reply ID is the request ID with the high bit set: 0x01 | 0x80 = 0x81.
     */
    public static final int OPEN_TUNNEL_REPLY 		= 0x81;
    
    // Open Tunnel Request fields
    public static final int OPEN_TUNNEL_REQUEST_FIELD_SESSION_ID = 0x01; 
    
    // Open Tunnel Reply fields
    public static final int OPEN_TUNNEL_REPLY_FIELD_STATUS = 0x01;

    /**
     * Only a one-character input is changed, by XOR with 0x43. Any other length is returned as is.
     */
    private static char[] decodeChars(final String encoded) {
        final char[] array = encoded.toCharArray();
        if (array.length == 1) array[0] ^= 0x43;
        return array;
    }

    // XORs each char with a repeating 5-value key
    private static String decodeString(final char[] array) {
        // The key is picked by index mod 5, giving 55, 98, 96, 7 and 67 in turn, and the array is
        // overwritten in place.
        for (int i = 0, length = array.length; i < length; i++) {
            switch (i % 5) {
                case 0:
                    array[i] = (char)(array[i] ^ 55);
                    break;
                case 1:
                    array[i] = (char)(array[i] ^ 98);
                    break;
                case 2:
                    array[i] = (char)(array[i] ^ 96);
                    break;
                case 3:
                    array[i] = (char)(array[i] ^ 7);
                    break;
                default:
                    array[i] = (char)(array[i] ^ 67);
            }
        }
        return new String(array).intern();
    }
}
