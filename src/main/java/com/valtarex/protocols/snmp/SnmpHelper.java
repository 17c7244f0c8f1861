package com.valtarex.protocols.snmp;

/** SNMP v1 get, getNext and set of a VarBindList at an SnmpPeer, through the client that
    ThreadSnmpService started. */
public class SnmpHelper
{
    private SnmpHelper()
    {
    }

    public static SnmpResponse get(VarBindList varbinds, SnmpPeer peer)
    {
        // 160 = SNMP GetRequest PDU
        return sendRequest(varbinds, peer, peer.getReadCommunity(), 160);
    }

    public static SnmpResponse getNext(VarBindList varbinds, SnmpPeer peer)
    {
        // 161 = SNMP GetNextRequest PDU
        return sendRequest(varbinds, peer, peer.getReadCommunity(), 161);
    }

    public static SnmpResponse set(VarBindList varbinds, SnmpPeer peer)
    {
        // 163 = SNMP SetRequest PDU
        return sendRequest(varbinds, peer, peer.getWriteCommunity(), 163);
    }

    /** A request that got no response ends with the status SnmpErrorStatus.TIMEOUT. */
    private static SnmpResponse sendRequest(VarBindList varbinds, SnmpPeer peer, String community, int pduType)
    {
        SnmpRequest request = new SnmpRequest(varbinds, community, peer.getAddress(), pduType,
                                              peer.getRetries(), peer.getTimeout());
        ThreadSnmpService.request(request);
        return new SnmpResponse(request.getVarBindList(), request.getErrorStatus(), request.getErrorIndex());
    }
}
