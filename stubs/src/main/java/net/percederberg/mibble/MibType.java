/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

/** A type; syntaxes that none of the subclasses describe (OBJECT IDENTIFIER) are of this class itself. */
public class MibType {

    private final MibTypeSymbol referenceSymbol;

    public MibType(MibTypeSymbol referenceSymbol) {
        this.referenceSymbol = referenceSymbol;
    }

    /** The named type through which this type was referenced, or null for a type written out in place. */
    public MibTypeSymbol getReferenceSymbol() {
        return referenceSymbol;
    }
}
