/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

import java.util.ArrayList;
import java.util.Collection;

/** A loaded MIB module and the symbols it defines, in the order of their definition. */
public class Mib {

    private final String name;
    private final ArrayList<MibSymbol> symbols = new ArrayList<MibSymbol>();

    Mib(String name) {
        this.name = name;
    }

    void addSymbol(MibSymbol symbol) {
        symbols.add(symbol);
    }

    public String getName() {
        return name;
    }

    public Collection<MibSymbol> getAllSymbols() {
        return symbols;
    }

    public String toString() {
        return name;
    }
}
