/*
 * Runs as a background thread that turns queued SnmpRequest objects into BER-encoded SNMP messages
 * and sends each one as a single UDP datagram. SnmpClient.request() passes requests in through
 * addRequest() once per send attempt. performTask() takes them off requestQueue one at a time.
 * Sending uses the DatagramSocket held by ThreadSnmpService, which is the same socket
 * SnmpResponseReceiver reads replies from, so SnmpClient sets it before starting this thread. A
 * request that fails here is logged and dropped; nothing is reported back, so the caller relies on
 * its own wait timeout and retries.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Assert;
import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;
import com.valtarex.lib.util.BlockingQueue;
import com.valtarex.lib.util.ThreadContinuous;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/** This is a thread that safely sends out messages through the DatagramSocket. */

class SnmpRequestSender extends ThreadContinuous {

    /**
     * Requests waiting to be sent; addRequest() fills it on caller threads and performTask()
     * drains it on this thread.
     */
    BlockingQueue requestQueue;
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
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars("")),
	 decodeChars(encodeChars(""))
    };

    SnmpRequestSender()
    {
	super(0);
	requestQueue = new BlockingQueue();
	Trace.logInfo(lookupStrings[6],
		      lookupStrings[5]);
    }

    /** Adds a SnmpRequest object to the queue so that a message will be dispatched to a
	remote device. */
    public synchronized void addRequest(SnmpRequest request)
    {
	Trace.logInfo(lookupStrings[2],
		      lookupStrings[4] + request.getRequestId() + lookupStrings[3]);
	requestQueue.add(request);
    }

    protected void performTask()
    {
	// stopFlag is read once per call, so a change takes effect on the next request; when it is
	// set, the binding loop below stops after the first entry.
	boolean stopFlag = AbstractMibAccess.stopFlag;
	try
	{
	    Assert.isNotEventDispatchThread();
            // Waits at most the service's queue timeout for a request; an ExceptionNoValue from
            // here is caught and ignored without logging.
            SnmpRequest request = (SnmpRequest)requestQueue.remove(ThreadSnmpService.getQueueTimeout());
	    Trace.logInfo(lookupStrings[14],
			  lookupStrings[7] + request.getRequestId() + lookupStrings[12]);
	    // CREATE PACKET
	    AsnSequence snmpMsg = new AsnSequence();
	    // SNMP message header: version 0 (SNMPv1), then the community string, then the PDU.
	    snmpMsg.add(new AsnInteger32(0));
	    snmpMsg.add(new AsnOctetString(request.getCommunity()));
	    // CREATE PDU
	    AsnSequence pdu = new AsnSequence(request.getRequestType());
	    // The request id is the field SnmpResponseReceiver reads back and SnmpClient uses to match
	    // the reply; error status and error index follow, both 0 as a request requires.
	    pdu.add(new AsnInteger32(request.getRequestId()));
	    pdu.add(new AsnInteger32(0));
	    pdu.add(new AsnInteger32(0));
	    // start the filling of the variable-binding
	    snmpMsg.add(pdu);
	    AsnSequence vblist = new AsnSequence();
	    pdu.add(vblist);
	    // fill the entries of the variable-binding
	    VarBindList vbl = request.getVarBindList();
	    int i = 0;
	    while (i < vbl.size())
	    {
		// Each binding is its own SEQUENCE of OID name and value, so two bindings give vblist =
		// {{oid1, v1}, {oid2, v2}}.
		AsnSequence varBindSequence = new AsnSequence();
		vblist.add(varBindSequence);
		VarBind vb = vbl.varbindAt(i);
		varBindSequence.add(vb.getOidName());
		Trace.logInfo(lookupStrings[21],
			      lookupStrings[23] + request.getRequestId() + lookupStrings[17] + vb.getOidName().getStringValue());
		varBindSequence.add(vb.getAsnObject());
		++i;
		if (stopFlag)
		{
		    break;
		}
	    }
	    // ENCODE PACKET
	    ByteArrayOutputStream baop = new ByteArrayOutputStream();
	    DataOutputStream bufferOutput = new DataOutputStream(baop);
	    // encode Tag of this sequence
	    snmpMsg.encodeTag(bufferOutput);
	    // encode Size and Value of this sequence
	    AsnSequence.encodeLength(bufferOutput,
				     snmpMsg.getSizeOfValueField());
	    // The outer SEQUENCE is written as tag, then the length of its value field, then the value
	    // bytes, so t holds one complete BER message.
	    snmpMsg.encodeValue(bufferOutput);
	    byte[] t = baop.toByteArray();
	    // ADDRESS AND SOCKET CALL
	    DatagramPacket packet = new DatagramPacket(t, t.length,
						       request.getAddress(), 161);
	    Trace.logInfo(lookupStrings[11],
			  lookupStrings[8] + request.getRequestId());
	    // The datagram goes to port 161, the standard SNMP agent port, and the reply arrives on
	    // this same socket for SnmpResponseReceiver.
	    ThreadSnmpService.getSocket().send(packet);
	    return;
	}
	catch (ExceptionNoValue exc) {}
	catch (IOException exc)
	{
	    // A send failure drops the request; the waiting caller only finds out by timing out and
	    // resending.
	    Trace.logError(lookupStrings[16],
			   lookupStrings[22] + exc.getMessage());
	    return;
	}
	catch (ExceptionSnmpInvalidMessage exc)
	{
	    Trace.logError(lookupStrings[24],
			   lookupStrings[10] +
			   exc.getMessage());
	    return;
	}
	catch (ExceptionInvalidIndex exc)
	{
	    Trace.logError(lookupStrings[15],
			   lookupStrings[20] + exc.getMessage());
	    return;
	}
	catch (ExceptionInvalidArgument exc)
	{
	    Trace.logError(lookupStrings[19],
			   lookupStrings[13] + exc.getMessage());
	    return;
	}
	catch (Exception exc)
	{
	    Trace.logError(lookupStrings[18],
			   lookupStrings[9] + exc.getMessage());
	}
    }

    /** Cleans up the thread when it stops. */
    protected void cleanup()
    {
	try
	{
	    Trace.logInfo(lookupStrings[0],
			  lookupStrings[1]);
	}
	catch (Exception exc) {}
    }

    /**
     * Returns a fresh array from toCharArray(); only a one-char input is altered, by XOR on its
     * single char, and inputs of any other length come back unchanged.
     */
    private static char[] encodeChars(String clear)
    {
	char[] obfuscated = clear.toCharArray();
	if (obfuscated.length == 1)
	{
	    obfuscated[0] = (char)(obfuscated[0] ^ 0x60);
	}
	return obfuscated;
    }

    /**
     * XORs each char in place with a key chosen by index mod 5, so the keys repeat every five
     * chars, and then interns the result; overwriting the input is harmless here because
     * encodeChars always supplies a fresh array.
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
		    key = 110;
		    break;
		}
		case 1:
		{
		    key = 58;
		    break;
		}
		case 2:
		{
		    key = 11;
		    break;
		}
		case 3:
		{
		    key = 87;
		    break;
		}
		default:
		{
		    key = 96;
		}
	    }
	    clear[index] = (char)(clear[index] ^ key);
	}
	return new String(clear).intern();
	}
}
