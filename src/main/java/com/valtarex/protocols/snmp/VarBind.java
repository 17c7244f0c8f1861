package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

/** A variable binding: an object identifier and its value. */
public class VarBind
{
    private AsnObjectIdentifier oidName;
    private AsnObject value;
    private String name = "";

    public VarBind(AsnObjectIdentifier oidName, AsnObject value)
    {
        this.oidName = oidName;
        this.value = value;
    }

    public AsnObjectIdentifier getOidName()
    throws ExceptionNoValue
    {
        if (oidName == null)
        {
            throw new ExceptionNoValue();
        }
        return oidName;
    }

    public AsnObject getAsnObject()
    {
        return value;
    }

    /** The MIB name, or an empty string where none was set. */
    public String getName()
    {
        return name;
    }

    /** Names the binding by a MIB name (or a dotted object identifier), which also sets its object identifier. */
    public void setName(String name)
    throws ExceptionUnknownMibName, ExceptionInvalidArgument
    {
        if (name == null)
        {
            throw new ExceptionInvalidArgument("no MIB name");
        }
        MibPath path = new MibPath(MibNode.getRoot(), name);
        this.name = MibPath.getName(path);
        oidName = MibPath.getOid(path);
    }
}
