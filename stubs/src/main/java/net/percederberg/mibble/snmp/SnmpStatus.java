/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.snmp;

/** The STATUS of an OBJECT-TYPE. */
public final class SnmpStatus {

    public static final SnmpStatus MANDATORY = new SnmpStatus("mandatory");
    public static final SnmpStatus OPTIONAL = new SnmpStatus("optional");
    public static final SnmpStatus CURRENT = new SnmpStatus("current");
    public static final SnmpStatus DEPRECATED = new SnmpStatus("deprecated");
    public static final SnmpStatus OBSOLETE = new SnmpStatus("obsolete");

    private static final SnmpStatus[] ALL = { MANDATORY, OPTIONAL, CURRENT, DEPRECATED, OBSOLETE };

    private final String name;

    private SnmpStatus(String name) {
        this.name = name;
    }

    /** The status written as in a MIB, or null for one that SMI doesn't know. */
    public static SnmpStatus forName(String name) {
        for (SnmpStatus status : ALL) {
            if (status.name.equals(name)) {
                return status;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
