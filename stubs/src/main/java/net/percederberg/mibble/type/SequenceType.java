/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** SEQUENCE, the syntax of a table row. */
public class SequenceType extends MibType {

    public SequenceType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
