/*
 * Carries one request from SnmpHelper to the client and back. The constructor gives it a fresh id,
 * the client reads its address, community, type, retries and timeout, and setResponse swaps in the
 * response's bindings and status and marks it answered. Status and index start as no error and 0,
 * and setErrorStatus can change the status without any response.
 */
package com.valtarex.protocols.snmp;

import java.net.InetAddress;

/** A request to an agent, and the response once it is matched to it. The request type is the PDU tag
    (160 get, 161 getNext, 163 set); the timeout is in milliseconds for each try. */
public class SnmpRequest
{
    /**
     * Shared by all requests and changed only under the class lock in nextRequestId.
     */
    private static int lastRequestId = 0;

    private int requestId;
    private VarBindList varBindList;
    private String community;
    private InetAddress address;
    private int requestType;
    private int retries;
    private int timeout;
    private boolean responseAvailable = false;
    private int errorStatus = SnmpErrorStatus.NOERROR;
    private int errorIndex = 0;

    public SnmpRequest(VarBindList varBindList, String community, InetAddress address,
                       int requestType, int retries, int timeout)
    {
        this.requestId = nextRequestId();
        this.varBindList = varBindList;
        this.community = community;
        this.address = address;
        this.requestType = requestType;
        this.retries = retries;
        this.timeout = timeout;
    }

    private static synchronized int nextRequestId()
    {
        // The mask keeps ids non-negative: after 2147483647 the sum wraps to Integer.MIN_VALUE,
        // the mask turns that into 0, and counting goes on from 1.
        lastRequestId = (lastRequestId + 1) & 0x7fffffff;
        return lastRequestId;
    }

    public int getRequestId()
    {
        return requestId;
    }

    /** The request's bindings, or the response's once a response is set. */
    public VarBindList getVarBindList()
    {
        return varBindList;
    }

    public String getCommunity()
    {
        return community;
    }

    public InetAddress getAddress()
    {
        return address;
    }

    public int getRequestType()
    {
        return requestType;
    }

    public int getRetries()
    {
        return retries;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public synchronized void setResponse(SnmpResponse response)
    {
        // The bindings, status and index are replaced together under the lock, and the flag is set
        // only after them.
        varBindList = response.getVarBindList();
        errorStatus = response.getErrorStatus();
        errorIndex = response.getErrorIndex();
        responseAvailable = true;
    }

    public synchronized boolean isResponseAvailable()
    {
        return responseAvailable;
    }

    public synchronized int getErrorStatus()
    {
        return errorStatus;
    }

    public synchronized void setErrorStatus(int errorStatus)
    {
        this.errorStatus = errorStatus;
    }

    public synchronized int getErrorIndex()
    {
        return errorIndex;
    }
}
