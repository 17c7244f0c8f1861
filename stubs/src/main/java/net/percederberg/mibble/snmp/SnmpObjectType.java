/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.snmp;

import java.util.ArrayList;

import net.percederberg.mibble.MibType;

/** The OBJECT-TYPE macro type: syntax, access, status, description and, for a row, its index. */
public class SnmpObjectType extends MibType {

    private final MibType syntax;
    private final SnmpAccess access;
    private final SnmpStatus status;
    private final String description;
    private final ArrayList index;

    public SnmpObjectType(MibType syntax, SnmpAccess access, SnmpStatus status, String description,
                          ArrayList index) {
        super(null);
        this.syntax = syntax;
        this.access = access;
        this.status = status;
        this.description = description;
        this.index = index;
    }

    public MibType getSyntax() {
        return syntax;
    }

    public SnmpAccess getAccess() {
        return access;
    }

    public SnmpStatus getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    /** The index columns of a row as ObjectIdentifierValues; empty for other objects. */
    public ArrayList getIndex() {
        return index;
    }
}
