/*
 * Built by SnmpHelper from a finished SnmpRequest; it has no setters, so it does not change after
 * construction.
 */
package com.valtarex.protocols.snmp;

/** The outcome of a request: the variable bindings with the error status and index. */
public class SnmpResponse
{
    private VarBindList varBindList;
    private int errorStatus;
    private int errorIndex;

    public SnmpResponse(VarBindList varBindList, int errorStatus, int errorIndex)
    {
        this.varBindList = varBindList;
        this.errorStatus = errorStatus;
        this.errorIndex = errorIndex;
    }

    public boolean hasError()
    {
        // Any status other than NOERROR counts as an error, including the timeout status of a
        // request that got no response.
        return errorStatus != SnmpErrorStatus.NOERROR;
    }

    public int getErrorStatus()
    {
        return errorStatus;
    }

    public int getErrorIndex()
    {
        return errorIndex;
    }

    public VarBindList getVarBindList()
    {
        return varBindList;
    }
}
