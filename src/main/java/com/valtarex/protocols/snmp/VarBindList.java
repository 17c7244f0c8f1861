/*
 * Keeps the bindings in the order they were added; the index methods check bounds themselves and
 * throw ExceptionInvalidIndex for any index below 0 or at or past the size.
 */
package com.valtarex.protocols.snmp;

import java.util.Enumeration;
import java.util.Vector;

/** The ordered variable bindings of a request or a response. */
public class VarBindList
{
    private Vector varbinds = new Vector();

    public void addVarBind(VarBind varbind)
    {
        varbinds.addElement(varbind);
    }

    public int size()
    {
        return varbinds.size();
    }

    public VarBind varbindAt(int index)
    throws ExceptionInvalidIndex
    {
        if (index < 0 || index >= varbinds.size())
        {
            throw new ExceptionInvalidIndex();
        }
        return (VarBind)varbinds.elementAt(index);
    }

    public void removeVarBindAt(int index)
    throws ExceptionInvalidIndex
    {
        if (index < 0 || index >= varbinds.size())
        {
            throw new ExceptionInvalidIndex();
        }
        // Later bindings shift down by one, so an index taken before the call names a different
        // binding after it.
        varbinds.removeElementAt(index);
    }

    public Enumeration varbinds()
    {
        // The enumeration reads the live list, not a copy.
        return varbinds.elements();
    }
}
