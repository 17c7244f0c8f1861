/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

/** A range of allowed values, both bounds included. */
public class ValueRangeConstraint implements Constraint {

    private final Object lower;
    private final Object upper;

    public ValueRangeConstraint(Object lower, Object upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public Object getLowerBound() {
        return lower;
    }

    public Object getUpperBound() {
        return upper;
    }

    public String toString() {
        return lower + ".." + upper;
    }
}
