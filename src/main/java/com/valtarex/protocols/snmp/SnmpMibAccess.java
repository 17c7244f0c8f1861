/*
 * Performs MIB get, get-next and set for one SnmpPeer by passing the request's variable binding
 * list and that peer to SnmpHelper and returning its SnmpResponse. The static block starts
 * ThreadSnmpService once, when the class is first initialized, before any instance exists.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.net.SocketException;

public class SnmpMibAccess extends AbstractMibAccess
{

    /**
     * A SocketException at startup is logged through Trace and not rethrown, so the class still
     * loads and instances can still be created.
     */
    static
    {
        try
        {
            ThreadSnmpService.startup();
        } catch(SocketException e)
            {
                Trace.logError(decodeString(encodeChars("")), //$NON-NLS-1$
                               decodeString(encodeChars("")), //$NON-NLS-1$
                               e);
            }
    }

    private SnmpPeer peer;

    /**
     * The peer is fixed for the object's life, since no setter exists; every operation goes to it.
     */
    public SnmpMibAccess(SnmpPeer peer)
    {
        this.peer = peer;
    }

    @Override
    protected SnmpResponse get(VarBindList reqVarBindList)
    {
        return SnmpHelper.get(reqVarBindList, peer);
    }

    @Override
    protected SnmpResponse getNext(VarBindList reqVarBindList)
    {
        return SnmpHelper.getNext(reqVarBindList, peer);
    }

    @Override
    protected SnmpResponse set(VarBindList reqVarBindList)
    {
        return SnmpHelper.set(reqVarBindList, peer);
    }

    /**
     * One-character inputs are XORed with 79 before decodeString runs; longer ones are returned
     * unchanged.
     */
    private static char[] encodeChars(String s)
    {
        char[] subdata = s.toCharArray();
        if(subdata.length == 1) {
            subdata[0] = (char)(subdata[0] ^ (char)79);
        }
        return subdata;
    }

    private static String decodeString(char[] data)
    {
        for(int i = 0; data.length > i; i++)
        {
            data[i] = (char)(data[i] ^ ("QXe}O".charAt(i % "QXe}O".length())));
        }
        return (new String(data)).intern();
    }

}
