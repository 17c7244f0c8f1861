/*
 * Holds the protocol constants shared by the package: port, version string, delimiter bytes, field
 * lengths and size limits, command codes and the numbered fields each message carries. Commands
 * come in request and reply pairs, and only BROADCAST stands without a request. Every value except
 * ASMP_VERSION is a compile-time constant, which Java inlines into the classes that use it, so
 * changing one needs those classes recompiled; ASMP_VERSION is computed at class initialization by
 * the two private helpers at the end.
 */
package com.valtarex.protocols.asmp;

public class Asmp {
	public static final int ASMP_PORT = 3211;
	/**
	 * The literal has three characters, so decodeChars leaves it as is and only the per-index XOR
	 * in decodeString applies.
	 */
	public static final String ASMP_VERSION = decodeString(decodeChars("X\006B"));

	/**
	 * SOH is byte 0x01 and TERMINATOR is 0x0D, a carriage return; each takes one byte, matching
	 * SOH_FIELD_LENGTH and TERMINATOR_FIELD_LENGTH.
	 */
	public static final int SOH = 1;
	public static final int TERMINATOR = 0x0D;
	/**
	 * FIELD_TERM has the same value, 0xFF, as BROADCAST; they are separate constants, so changing
	 * one leaves the other alone.
	 */
	public static final int FIELD_TERM = 0xFF;

	/**
	 * 256 * 1024 = 262144 bytes.
	 */
	public static final int MAX_SIZE = 256 * 1024;
	/**
	 * 0xFFFF = 65535, the largest number a field of SEQUENCE_FIELD_LENGTH, two bytes, can hold.
	 */
	public static final int MAX_SEQUENCE = 0xFFFF;
	/**
	 * Lengths are in bytes; the six fixed fields here add up to 1 + 4 + 2 + 1 + 4 + 1 = 13 bytes.
	 */
	public static final int SOH_FIELD_LENGTH = 1;
	public static final int SIGNATURE_FIELD_LENGTH = 4;
	public static final int SEQUENCE_FIELD_LENGTH = 2;
	public static final int COMMAND_ID_FIELD_LENGTH = 1;
	public static final int DATA_LENGTH_FIELD_LENGTH = 4;
	public static final int TERMINATOR_FIELD_LENGTH = 1;

	/**
	 * Each reply code is its request code with bit 0x80 set, e.g. 0x01 gives 0x81; so among these
	 * codes a set high bit marks a reply, and code & 0x7F recovers the request.
	 */
	public static final int LOGIN_REQUEST = 0x01;
	public static final int LOGIN_REPLY = LOGIN_REQUEST | 0x80;

	/**
	 * Field numbers count from 1 within one message type, so the same number means different
	 * things: 1 is the username in a login request but the status in a login reply.
	 */
	public static final int LOGIN_REQUEST_FIELD_USERNAME = 1;
	public static final int LOGIN_REQUEST_FIELD_PASSWORD = 2;

	public static final int LOGIN_REPLY_FIELD_STATUS = 1;

	public static final int LOGOUT_REQUEST = 0x02;
	public static final int LOGOUT_REPLY = LOGOUT_REQUEST | 0x80;

	public static final int LOGOUT_REPLY_FIELD_STATUS = 1;

	/**
	 * SNMP requests use 0x10 to 0x12 and their replies 0x90 to 0x92.
	 */
	public static final int SNMP_GET_REQUEST = 0x10;
	public static final int SNMP_GET_REPLY = SNMP_GET_REQUEST | 0x80;
	public static final int SNMP_GETNEXT_REQUEST = 0x11;
	public static final int SNMP_GETNEXT_REPLY = SNMP_GETNEXT_REQUEST | 0x80;
	public static final int SNMP_SET_REQUEST = 0x12;
	public static final int SNMP_SET_REPLY = SNMP_SET_REQUEST | 0x80;

	/**
	 * In an SNMP request the varbind is field 1, but in the reply it moves to field 3, after the
	 * error status and index.
	 */
	public static final int SNMP_REQUEST_FIELD_VARBIND = 1;
	public static final int SNMP_REQUEST_FIELD_USERNAME = 2;

	public static final int SNMP_REPLY_FIELD_ERROR_STATUS = 1;
	public static final int SNMP_REPLY_FIELD_ERROR_INDEX = 2;
	public static final int SNMP_REPLY_FIELD_VARBIND = 3;

	/**
	 * File writes use 0x20 to 0x22 and reads 0x23 to 0x25, each an open, a block transfer and a
	 * close; their replies run 0xA0 to 0xA5.
	 */
	public static final int OPEN_WRITE_REQUEST = 0x20;
	public static final int OPEN_WRITE_REPLY = OPEN_WRITE_REQUEST | 0x80;

	public static final int OPEN_WRITE_REQUEST_FIELD_FILENAME = 1;
	public static final int OPEN_WRITE_REQUEST_FIELD_FILE_SIZE = 2;
	public static final int OPEN_WRITE_REQUEST_FIELD_FILE_TYPE = 3;

	public static final int OPEN_WRITE_REPLY_FIELD_STATUS = 1;

	public static final int WRITE_REQUEST = 0x21;
	public static final int WRITE_REPLY = WRITE_REQUEST | 0x80;

	public static final int WRITE_REQUEST_FIELD_BLOCK_NUMBER = 1;
	public static final int WRITE_REQUEST_FIELD_BLOCK_DATA = 2;

	public static final int WRITE_REPLY_FIELD_STATUS = 1;
	/**
	 * A write reply carries the block number as well as the status, and a read reply carries
	 * number and data after the status.
	 */
	public static final int WRITE_REPLY_FIELD_BLOCK_NUMBER = 2;

	public static final int CLOSE_WRITE_REQUEST = 0x22;
	public static final int CLOSE_WRITE_REPLY = CLOSE_WRITE_REQUEST | 0x80;

	public static final int CLOSE_WRITE_REPLY_FIELD_STATUS = 1;

	public static final int OPEN_READ_REQUEST = 0x23;
	public static final int OPEN_READ_REPLY = OPEN_READ_REQUEST | 0x80;

	public static final int OPEN_READ_REQUEST_FIELD_FILENAME = 1;

	public static final int OPEN_READ_REPLY_FIELD_STATUS = 1;
	public static final int OPEN_READ_REPLY_FIELD_FILE_SIZE = 2;

	public static final int READ_REQUEST = 0x24;
	public static final int READ_REPLY = READ_REQUEST | 0x80;

	public static final int READ_REQUEST_FIELD_BLOCK_NUMBER = 1;

	public static final int READ_REPLY_FIELD_STATUS = 1;
	public static final int READ_REPLY_FIELD_BLOCK_NUMBER = 2;
	public static final int READ_REPLY_FIELD_BLOCK_DATA = 3;

	public static final int CLOSE_READ_REQUEST = 0x25;
	public static final int CLOSE_READ_REPLY = CLOSE_READ_REQUEST | 0x80;

	public static final int CLOSE_READ_REPLY_FIELD_STATUS = 1;

	/**
	 * 0x26 gives reply 0xA6; a keep-alive request carries an interval and a timeout field.
	 */
	public static final int KEEP_ALIVE_REQUEST = 0x26;
	public static final int KEEP_ALIVE_REPLY = KEEP_ALIVE_REQUEST | 0x80;
	
	public static final int KEEP_ALIVE_REQUEST_FIELD_INTERVAL = 1;
    public static final int KEEP_ALIVE_REQUEST_FIELD_TIMEOUT = 2;
    
    public static final int KEEP_ALIVE_REPLY_FIELD_STATUS = 1;
	
	public static final int SESSION_SETUP_REQUEST = 0x30;
	public static final int SESSION_SETUP_REPLY = SESSION_SETUP_REQUEST | 0x80;
	
	public static final int SESSION_SETUP_REQUEST_FIELD_CONN_TYPE = 1;
	
	public static final int SESSION_SETUP_REPLY_FIELD_STATUS = 1;
	
	/**
	 * Values for SESSION_SETUP_REQUEST_FIELD_CONN_TYPE.
	 */
	public static final int SESSION_SETUP_SSL_CONNECTION = 1;
	public static final int SESSION_SETUP_TCP_CONNECTION = 2;

	/**
	 * 0x31 gives reply 0xB1.
	 */
	public static final int VERSION_REQUEST = 0x31;
	public static final int VERSION_REPLY = VERSION_REQUEST | 0x80;
	public static final int VERSION_REQUEST_FIELD_CLIENT_VERSION = 1;
	public static final int VERSION_REPLY_FIELD_STATUS = 1;
	public static final int VERSION_REPLY_FIELD_MA_VERSION = 2;

	/**
	 * Has bit 0x80 set like a reply, but 0xFF & 0x7F = 0x7F matches no request code here.
	 */
	public static final int BROADCAST = 0xFF;

	public static final int BROADCAST_FIELD_TYPE = 1;
	public static final int BROADCAST_FIELD_MESSAGE = 2;
	public static final int BROADCAST_FIELD_MESSAGE_CODE = 3;

	/**
	 * Value carried in BROADCAST_FIELD_TYPE.
	 */
	public static final int BROADCAST_TYPE_CONN_TERMINATED = 1;

	/**
	 * Only a one-character input is changed, by XOR with 0x7f; longer inputs pass through.
	 */
	static private char[] decodeChars(String text) {
		char encodedChars[] = text.toCharArray();
		if (encodedChars.length == 1) {
			encodedChars[0] ^= 0x7f;
		}
		return encodedChars;
	}
	
	/**
	 * XORs each char in place with one of five fixed chars cycling by index mod 5, then interns
	 * the result.
	 */
	static private String decodeString(char encodedChars[]) {
		final int mask = 5;
		for (int index = 0, len = encodedChars.length; index < len; index++) {
			switch (index % mask) {
			case 0:
				encodedChars[index] ^= 'j';
				break;
			case 1:
				encodedChars[index] ^= '(';
				break;
			case 2:
				encodedChars[index] ^= 'r';
				break;
			case 3:
				encodedChars[index] ^= ']';
				break;
			default:
				encodedChars[index] ^= '\177';
			}
		}
		return new String(encodedChars).intern();
	}
}
