/*
 * Static entry points that build an SnmpRequest of the PDU type each method selects, run it
 * through a ThreadAsmpSession and pack the status, error index and varbinds into an
 * AsmpSnmpResponse. Each single-varbind overload first wraps its argument in a new one-element
 * VarBindList. Every path ends in sendRequest, which turns a failed request into a status code
 * instead of an exception.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;
import com.valtarex.protocols.snmp.SnmpRequest;
import com.valtarex.protocols.snmp.VarBind;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpHelper
{
	private static final String[] messages =
	{
		decodeString(toCharArray("")),//0
		decodeString(toCharArray(""))//1
	};
	
	private AsmpSnmpHelper()
	{
		// prevent instantiation
	}

	public static AsmpSnmpResponse get(VarBindList varbinds, ThreadAsmpSession session)
	{
		// 160 = SNMP GetRequest PDU
		return sendRequest(varbinds, session, 160);
	}
	
	public static AsmpSnmpResponse get(VarBind varbind, ThreadAsmpSession session)
	{
		VarBindList varbinds = new VarBindList();
		varbinds.addVarBind(varbind);
		return get(varbinds, session);
	}
	
	public static AsmpSnmpResponse getNext(VarBindList varbinds, ThreadAsmpSession session)
	{
		// 161 = SNMP GetNextRequest PDU
		return sendRequest(varbinds, session, 161);
	}
	
	public static AsmpSnmpResponse getNext(VarBind varbind, ThreadAsmpSession session)
	{
		VarBindList varbinds = new VarBindList();
		varbinds.addVarBind(varbind);
		return getNext(varbinds, session);
	}
	
	public static AsmpSnmpResponse set(VarBindList varbinds, ThreadAsmpSession session)
	{
		// 163 = SNMP SetRequest PDU
		return sendRequest(varbinds, session, 163);
	}
	
	public static AsmpSnmpResponse set(VarBind varbind, ThreadAsmpSession session)
	{
		// Calls sendRequest directly instead of going through set(VarBindList), with the same PDU
		// type and therefore the same result.
		VarBindList varbinds = new VarBindList();
		varbinds.addVarBind(varbind);
		return sendRequest(varbinds, session, 163);
	}
	
	private static AsmpSnmpResponse sendRequest(VarBindList varbinds, ThreadAsmpSession session, int pduType)
	{
		// list stays null unless the request reports an available response, so callers may receive
		// a null varbind list together with a status.
		VarBindList list = null;
		int errorStatus = 0;
		int errorIndex = 0;
		SnmpRequest request = null;
		try
		{			
			request = new SnmpRequest(varbinds, null, null, pduType, 0, 0);
			// errorIndex is read from the request even when no response is available, so it
			// reflects whatever the request holds after the session call.
			errorStatus = session.snmpRequest(request);
			if (request.isResponseAvailable())
			{
				list = request.getVarBindList();
			}
			errorIndex = request.getErrorIndex();
		}
		catch (ExceptionRequestFailed e)
		{
			Trace.logError(messages[0], messages[1], e);
			// The failure is logged and not rethrown, so callers only ever see failures as
			// REQUEST_TIMEOUT in the returned response.
			errorStatus = AsmpErrorStatus.REQUEST_TIMEOUT;
			errorIndex = request.getErrorIndex();
		}
		return new AsmpSnmpResponse(list, errorStatus, errorIndex);
	}

	private static char[] toCharArray(String str)
	{
		char chr[] = str.toCharArray();
		if (chr.length == 1)
			chr[0] = (char)(0x2a ^ chr[0]);
		return chr;
	}

	private static String decodeString(char[] chr)
	{
		int mod = 0;
		int l = chr.length;
		for (int i = 0; i < l; i++)
		{
			switch (i % 5)
			{
				case 0: mod = 0x26; break;
				case 1: mod = 0x51; break;
				case 2: mod = 0x30; break;
				case 3: mod = 0x32; break;
				default: mod = 0x2a;
			}
			chr[i] ^= mod;
		}
		return new String(chr).intern();
	}
}
