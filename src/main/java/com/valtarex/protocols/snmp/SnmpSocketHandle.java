package com.valtarex.protocols.snmp;

/** Marks the creation of the one SnmpClient by ThreadSnmpService; it holds nothing. */
class SnmpSocketHandle
{
}
