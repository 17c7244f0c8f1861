/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

/** A named type (a type assignment or a textual convention). */
public class MibTypeSymbol extends MibSymbol {

    public MibTypeSymbol(Mib mib, String name) {
        super(mib, name);
    }
}
