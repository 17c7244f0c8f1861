/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;

/** INTEGER and the types built on it; named numbers are its enumeration. */
public class IntegerType extends MibType {

    private final MibValueSymbol[] symbols;
    private final Constraint constraint;

    public IntegerType(MibTypeSymbol referenceSymbol, MibValueSymbol[] symbols, Constraint constraint) {
        super(referenceSymbol);
        this.symbols = symbols;
        this.constraint = constraint;
    }

    /** The named numbers, empty where there are none. */
    public MibValueSymbol[] getAllSymbols() {
        return symbols;
    }

    public Constraint getConstraint() {
        return constraint;
    }
}
