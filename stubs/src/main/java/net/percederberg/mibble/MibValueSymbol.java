/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

/** A named value: an object identifier assignment or macro, or a named number of a type. */
public class MibValueSymbol extends MibSymbol {

    private final Object value;
    private final MibType type;

    public MibValueSymbol(Mib mib, String name, Object value, MibType type) {
        super(mib, name);
        this.value = value;
        this.type = type;
    }

    /** The value: an ObjectIdentifierValue, or the number of a named number. */
    public Object getValue() {
        return value;
    }

    /** The OBJECT-TYPE of the symbol, or null for other symbols. */
    public MibType getType() {
        return type;
    }
}
