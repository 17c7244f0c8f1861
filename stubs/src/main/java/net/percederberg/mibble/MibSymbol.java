/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

/** A symbol defined in a MIB module. */
public abstract class MibSymbol {

    private final Mib mib;
    private final String name;

    protected MibSymbol(Mib mib, String name) {
        this.mib = mib;
        this.name = name;
    }

    public Mib getMib() {
        return mib;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
