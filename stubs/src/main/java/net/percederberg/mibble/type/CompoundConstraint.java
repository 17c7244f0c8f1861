/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** Alternative constraints, as in (0..10 | 20..30): a value meets one of them. */
public class CompoundConstraint implements Constraint {

    private final ArrayList list;

    public CompoundConstraint(ArrayList list) {
        this.list = list;
    }

    public ArrayList getConstraintList() {
        return list;
    }

    public String toString() {
        return list.toString();
    }
}
