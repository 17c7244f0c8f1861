package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

/**
 * The outcome of an SNMP request over ASMP: the reply's bindings with the
 * error status (an AsmpErrorStatus value) and error index.
 */
public class AsmpSnmpResponse extends SnmpResponse
{
	AsmpSnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
	{
		super(varBindList, errorStatus, errorIndex);
	}
}
