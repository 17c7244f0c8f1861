/*
 * Holds the numeric constants of the AIDP discovery protocol: the port, three multicast group
 * strings, packet framing bytes and field sizes, and the command IDs and field numbers for
 * discovery, IP testing, IP setting and SNMP get requests. The three group strings are built once
 * at class initialisation by passing a literal through decodeChars and then decodeString. Every
 * other value is a compile-time constant.
 */
package com.valtarex.protocols.aidp;

/**
 * Contains constants for the AIDP discovery protocol.
 */

public class Aidp
{
	// Network Constants
	public static final int AIDP_PORT = 3211;
	/**
	 * All three group strings come from the same two-step transform, so changing one means
	 * supplying a literal that yields the wanted text after both steps.
	 */
	public static final String AIDP_MULTICAST_GROUP_LL = decodeString(decodeChars(""));
	public static final String AIDP_MULTICAST_GROUP_OL = decodeString(decodeChars(""));
	public static final String AIDP_MULTICAST_GROUP_GL = decodeString(decodeChars(""));
	public static final int READ_TIMEOUT = 10000;

	// Packet Constants
	public static final int SOH = 0x01;
	public static final int TERMINATOR = 0x0D;
	public static final int FIELD_TERM = 0xFF;
	public static final int MAX_SIZE = 0x2000; // number of bytes
	/**
	 * 65535 is the largest value the 2-byte sequence field can hold.
	 */
	public static final int MAX_SEQUENCE = 0xffff;

	// Packet Field Definitions
	public static final int SOH_FIELD_LENGTH = 1; // number of bytes
	/**
	 * Together the fixed fields take 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes of each packet.
	 */
	public static final int SIGNATURE_FIELD_LENGTH = 4; // number of bytes
	public static final int SEQUENCE_FIELD_LENGTH = 2; //number of bytes
	public static final int COMMAND_ID_FIELD_LENGTH = 1; // number of bytes
	public static final int DATA_LENGTH_FIELD_LENGTH = 4; // number of bytes
	public static final int TERMINATOR_FIELD_LENGTH = 1; // number of bytes

	// DISCOVER_REQUEST
	public static final int DISCOVER_REQUEST = 0x01;
	/**
	 * Field numbers are scoped to one command and count from 1 within it, so the same number names
	 * different fields in different commands.
	 */
	public static final int DISCOVER_REQUEST_FIELD_PROTOCOL = 1;
	public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX = 2;
	public static final int DISCOVER_REQUEST_FIELD_NETWORK_PREFIX_LENGTH = 3;

	// DISCOVER_REPLY
	public static final int DISCOVER_REPLY = 0x81;
	public static final int DISCOVER_REPLY_FIELD_MODEL = 1;
	public static final int DISCOVER_REPLY_FIELD_MAC_ADDRESS = 2;
	public static final int DISCOVER_REPLY_FIELD_IP_ADDRESS = 3;
	public static final int DISCOVER_REPLY_FIELD_SUBNET_MASK = 4;
	public static final int DISCOVER_REPLY_FIELD_GATEWAY = 5;
	public static final int DISCOVER_REPLY_FIELD_HOSTNAME = 6;
	public static final int DISCOVER_REPLY_FIELD_SUPPORTED_MODES = 7;

	// TEST_IP_REQUEST
	public static final int TEST_IP_REQUEST = 0x02;
	public static final int TEST_IP_REPLY = 0x82;
	public static final int TEST_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
	public static final int TEST_IP_REQUEST_FIELD_IP_ADDRESS = 2;
	public static final int TEST_IP_REQUEST_FIELD_SUBNET_MASK = 3;
	public static final int TEST_IP_REQUEST_FIELD_GATEWAY = 4;
	public static final int TEST_IP_REQUEST_FIELD_ASSIGN_MODES = 5;

	// TEST_IP_REPLY
	public static final int TEST_IP_REPLY_FIELD_STATUS = 1;

	// SET_IP_REQUEST
	public static final int SET_IP_REQUEST = 0x03;
	public static final int SET_IP_REPLY = 0x83;
	public static final int SET_IP_REQUEST_FIELD_MAC_ADDRESS = 1;
	public static final int SET_IP_REQUEST_FIELD_IP_ADDRESS = 2;
	public static final int SET_IP_REQUEST_FIELD_SUBNET_MASK = 3;
	public static final int SET_IP_REQUEST_FIELD_GATEWAY = 4;
	public static final int SET_IP_REQUEST_FIELD_ASSIGN_MODES = 5;

	// SET_IP_REPLY
	public static final int SET_IP_REPLY_FIELD_STATUS = 1;
	public static final int SET_IP_REPLY_FIELD_HOSTNAME = 2;
	public static final int SET_IP_REPLY_FIELD_IPADDRESS = 2;

	// SNMP_GET_REQUEST
	public static final int SNMP_GET_REQUEST = 0x10;
	public static final int SNMP_GET_REPLY = 0x90;
	public static final int SNMP_GETNEXT_REQUEST = 0x11;
	public static final int SNMP_GETNEXT_REPLY = 0x91;
	public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
	public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
	public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
	public static final int SNMP_REPLY_FIELD_VARBIND = 3;

	/**
	 * Only a one-character input is changed, by XOR with 0x62. Input of any other length comes
	 * back as its char array untouched.
	 */
	private static char[] decodeChars(final String encoded) {
		final char[] array = encoded.toCharArray();
		if (array.length == 1) array[0] ^= 0x62;
		return array;
	}

	// XORs each char with a repeating 5-value key
	private static String decodeString(final char[] array) {
		// The key is picked by index mod 5: index 0 uses 104, 1 uses 54, 2 uses 13, 3 uses 17 and
		// 4 uses 98, and index 5 wraps back to 104. The array passed in is overwritten in place.
		for (int i = 0, length = array.length; i < length; i++) {
			switch (i % 5) {
				case 0:
					array[i] = (char)(array[i] ^ 104);
					break;
				case 1:
					array[i] = (char)(array[i] ^ 54);
					break;
				case 2:
					array[i] = (char)(array[i] ^ 13);
					break;
				case 3:
					array[i] = (char)(array[i] ^ 17);
					break;
				default:
					array[i] = (char)(array[i] ^ 98);
			}
		}
		// Interning makes the result the same String instance as any equal interned string,
		// including equal literals.
		return new String(array).intern();
	}

}
