/*
 * Runs as a background thread that reads SNMP reply datagrams from the socket shared through
 * ThreadSnmpService, decodes each one into a GetResponse and queues it. performTask() handles one
 * datagram per call. remove() is the consumer side: SnmpClient.performTask() calls it on another
 * thread and matches each response to its waiting request by request id. Malformed packets are
 * logged and discarded, so a bad reply leaves its request to time out. The socket must be set
 * before this thread starts, which SnmpClient's constructor does.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.util.NoSuchElementException;

/** This is a thread that processes all incoming SNMP responses, as received by the DatagramSocket. */

class SnmpResponseReceiver extends ThreadContinuous {

    /**
     * Decoded responses, added by performTask() on this thread and taken by remove() on
     * SnmpClient's thread.
     */
    BlockingQueue responseQueue;
    private static final String[] lookupStrings = {
         decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars(""))
    };

    /** Constructor.  Instantiates thread safe instance variables. */
    SnmpResponseReceiver()
    {
	super(0);
	responseQueue = new BlockingQueue();
	Trace.logInfo(lookupStrings[0],
		      lookupStrings[1]);
    }

    /** Removes a message from the responseQueue, blocking/waiting. */
    public GetResponse remove()
    throws InterruptedException, ExceptionNoValue
    {
	try
	{
	    // Waits up to the service queue timeout. An invalid-argument error from the queue becomes
	    // ExceptionNoValue, which SnmpClient.performTask() ignores just as it ignores an empty
	    // result.
	    return (GetResponse)responseQueue.remove(ThreadSnmpService.getQueueTimeout());
	}
	catch (ExceptionInvalidArgument exc)
	{
	    Trace.logError(lookupStrings[19],
		           lookupStrings[20] + exc.getMessage());
	    throw new ExceptionNoValue();
	}
    }

    protected void performTask()
    {
	// Read once per call; when it is set, the binding loop stops after the first entry.
	boolean stopFlag = AbstractMibAccess.stopFlag;
	try
	{
	    Assert.isNotEventDispatchThread();
	    // A new 8192-byte buffer for each datagram; DatagramPacket truncates anything longer, and
	    // a truncated message then fails to decode.
	    byte[] packetData = new byte[8192];
	    DatagramPacket packet = new DatagramPacket(packetData, 8192);
	    ThreadSnmpService.getSocket().receive(packet);
            Trace.logInfo(lookupStrings[5], lookupStrings[13]);
	    // CREATE STREAMS
	    byte[] buff = packet.getData();
	    // The stream covers the whole 8192-byte buffer, not just packet.getLength(), so parsing is
	    // bounded by the length decoded from the header.
	    ByteArrayInputStream baip = new ByteArrayInputStream(buff);
	    DataInputStream bufferInput = new DataInputStream(baip);
	    // DECODE TAG TYPE AND LEN
	    int type = AsnObject.decodeTag(bufferInput);
	    // 48 (0x30) is the BER tag for SEQUENCE; every SNMP message is one, so anything else is
	    // dropped before parsing.
	    if (type != 48)    // sequence/sequenceof
	    {
		Trace.logError(lookupStrings[9],
			       lookupStrings[7]);
		return;
	    }
	    int len = AsnObject.decodeLength(bufferInput);
	    // PARSE SNMP MESSAGE
	    AsnSequence snmpMsg = new AsnSequence();
	    snmpMsg.decodeValue(bufferInput, len);
	    // Fields are taken in SNMP message order with the tag expected at each position: INTEGER
	    // (2) version, OCTET STRING (4) community, then the GetResponse PDU (0xa2).
	    AsnInteger32 version = (AsnInteger32)snmpMsg.asnobjectAt(0, (short)2);
	    AsnOctetString community = (AsnOctetString)snmpMsg.asnobjectAt(1,
									   (short)4);
	    AsnSequence pdu = (AsnSequence)snmpMsg.asnobjectAt(2, (short)0xa2);
	    // Inside the PDU come the request id, error status and error index, then the varbind list
	    // SEQUENCE, in the same order SnmpRequestSender writes them.
	    AsnInteger32 reqid = (AsnInteger32)pdu.asnobjectAt(0, (short)2);
	    AsnInteger32 errstat = (AsnInteger32)pdu.asnobjectAt(1, (short)2);
	    AsnInteger32 errindx = (AsnInteger32)pdu.asnobjectAt(2, (short)2);
	    AsnSequence varbl = (AsnSequence)pdu.asnobjectAt(3, (short)48);
	    // varbindlist
	    VarBindList vbl = new VarBindList();
	    int i = 0;
	    while (i < varbl.size())
	    {
		// Each binding is a SEQUENCE holding an OBJECT IDENTIFIER (tag 6) followed by a value; the
		// value is read with 0 instead of a fixed tag because its type varies from binding to
		// binding.
		AsnSequence varBindInSequence =
			(AsnSequence)varbl.asnobjectAt(i,
						       (short)48);
		AsnObjectIdentifier oidname =
			(AsnObjectIdentifier)varBindInSequence.asnobjectAt(
								    0,
								    (short)6);
		AsnObject value = varBindInSequence.asnobjectAt(1, (short)0);
		vbl.addVarBind(new VarBind(oidname, value));
		++i;
		if (stopFlag)
		{
		    break;
		}
	    }
	    // Only the request id, error fields and bindings go into the GetResponse; SnmpClient uses
	    // the request id to wake the matching caller.
	    GetResponse response = new GetResponse(vbl, reqid.getIntegerValue(),
					   errstat.getIntegerValue(),
					   errindx.getIntegerValue());
	    Trace.logInfo(lookupStrings[3],
			  lookupStrings[10] + response.getRequestId() + lookupStrings[8]);
	    responseQueue.add(response);
	    return;
	}
	catch (ExceptionSnmpInvalidMessage exc)
	{
	    Trace.logError(lookupStrings[12],
			   lookupStrings[11] + exc.getMessage());
	    return;
	}
	catch (NoSuchElementException exc)
	{
	    // Logged and then falls through to the end of the method, with the same result as the
	    // returns in the other handlers.
	    Trace.logError(lookupStrings[4],
			   lookupStrings[15] + exc.getMessage());
	}
	catch (IOException exc)
	{
	    Trace.logError(lookupStrings[16],
			   lookupStrings[6] + exc.getMessage());
	    return;
	}
	catch (Exception exc)
	{
	    Trace.logError(lookupStrings[14],
			   lookupStrings[2] + exc.getMessage());
	    return;
	}
    }

    /** Cleans up the thread when it stops. */
    protected void cleanup()
    {
	try
	{
	    Trace.logInfo(lookupStrings[18],
			  lookupStrings[17]);
	}
	catch (Exception exc) {}
    }

    /**
     * Returns a fresh array from toCharArray(); only a one-char input has its char XORed, and
     * inputs of any other length are returned as they are.
     */
    private static char[] encodeChars(String clear)
    {
	char[] obfuscated = clear.toCharArray();
	if (obfuscated.length == 1)
	{
	    obfuscated[0] = (char)(obfuscated[0] ^ 0x30);
	}
	return obfuscated;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, so the keys repeat every five
     * chars, and returns the interned String.
     */
    private static String decodeChars(char[] obfuscated)
    {
	char[] clear = obfuscated;
	int temp = obfuscated.length;
	for (int index = 0; index < temp; ++index)
	{
	    int key;
	    switch (index % 5)
	    {
		case 0:
		{
		    key = 8;
		    break;
		}
		case 1:
		{
		    key = 93;
		    break;
		}
		case 2:
		{
		    key = 17;
		    break;
		}
		case 3:
		{
		    key = 47;
		    break;
		}
		default:
		{
		    key = 48;
		}
	    }
	    clear[index] = (char)(clear[index] ^ key);
	}
	return new String(clear).intern();
    }
}
