/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble.type;

import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;

/** REAL, which SMI modules don't use; no syntax loads as this type. */
public class RealType extends MibType {

    public RealType(MibTypeSymbol referenceSymbol) {
        super(referenceSymbol);
    }
}
