/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

import java.util.ArrayList;

/** A SIZE constraint: its alternatives are ValueConstraints and ValueRangeConstraints on the length. */
public class SizeConstraint implements Constraint {

    private final ArrayList values;

    public SizeConstraint(ArrayList values) {
        this.values = values;
    }

    public ArrayList getValues() {
        return values;
    }

    public String toString() {
        return "SIZE " + values;
    }
}
