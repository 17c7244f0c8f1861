/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.snmp;

/** The access of an OBJECT-TYPE (ACCESS or MAX-ACCESS). */
public final class SnmpAccess {

    public static final SnmpAccess READ_ONLY = new SnmpAccess("read-only");
    public static final SnmpAccess READ_WRITE = new SnmpAccess("read-write");
    public static final SnmpAccess READ_CREATE = new SnmpAccess("read-create");
    public static final SnmpAccess WRITE_ONLY = new SnmpAccess("write-only");

    private static final SnmpAccess[] ALL = { READ_ONLY, READ_WRITE, READ_CREATE, WRITE_ONLY };

    private final String name;

    private SnmpAccess(String name) {
        this.name = name;
    }

    /** The access written as in a MIB, or null for one that grants neither reading nor writing. */
    public static SnmpAccess forName(String name) {
        for (SnmpAccess access : ALL) {
            if (access.name.equals(name)) {
                return access;
            }
        }
        return null;
    }

    public String toString() {
        return name;
    }
}
