/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.value;

/** One component of an object identifier, linked to the components before it. */
public class ObjectIdentifierValue {

    private final ObjectIdentifierValue parent;
    private final int value;

    public ObjectIdentifierValue(ObjectIdentifierValue parent, int value) {
        this.parent = parent;
        this.value = value;
    }

    /** The value for a whole object identifier. */
    public static ObjectIdentifierValue of(int[] oid) {
        ObjectIdentifierValue last = null;
        for (int component : oid) {
            last = new ObjectIdentifierValue(last, component);
        }
        return last;
    }

    /** The components before this one, or null for the first. */
    public ObjectIdentifierValue getParent() {
        return parent;
    }

    /** This component's number. */
    public int getValue() {
        return value;
    }

    public String toString() {
        return parent == null ? String.valueOf(value) : parent + "." + value;
    }
}
