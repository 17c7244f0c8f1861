package com.valtarex.protocols.snmp;

/**
 * A rule that a value of a mib object must keep.
 */
public interface MibConstraint
{
    public boolean isValid(Object o);
}
