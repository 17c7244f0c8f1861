package com.valtarex.protocols.snmp;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A node of the tree of loaded mib objects, one for each object identifier.
 * Type and status hold the codes that MibbleLoader sets; a node seen only
 * as a parent keeps type 0 and its number as its name.
 */
public class MibNode
{
    private static final MibNode root = new MibNode(null, 0);

    private MibNode parent;
    private int id;
    private String name;
    private String label;
    private String description;
    private String units;
    private String typeSymbol;
    private int type;
    private int status;
    private boolean readable;
    private boolean writable;
    private TreeMap children = new TreeMap();
    private Vector indexes = new Vector();
    private Vector constraints = new Vector();
    private LinkedHashMap namedValues = new LinkedHashMap();
    private HashMap mibs = new HashMap();

    private MibNode(MibNode parent, int id)
    {
        this.parent = parent;
        this.id = id;
        this.name = "" + id;
    }

    public static MibNode getRoot()
    {
        return root;
    }

    /**
     * Gets the node for the oid, making it and the nodes above it where they
     * are missing.
     */
    public static MibNode getNode(AsnObjectIdentifier oid)
    {
        return findOrCreate(oid);
    }

    public static synchronized MibNode findOrCreate(AsnObjectIdentifier oid)
    {
        int[] value = oid.getOidValue();
        MibNode node = root;
        for (int i = 0; i < value.length; i++)
        {
            MibNode child = node.getChild(value[i]);
            if (child == null)
            {
                child = new MibNode(node, value[i]);
                node.children.put(Integer.valueOf(value[i]), child);
            }
            node = child;
        }
        return node;
    }

    /**
     * Gets the existing node of the exact oid, or null.
     */
    static synchronized MibNode find(int[] oid)
    {
        MibNode node = root;
        for (int i = 0; i < oid.length && node != null; i++)
        {
            node = node.getChild(oid[i]);
        }
        return node;
    }

    public synchronized MibNode getChild(int childId)
    {
        return (MibNode) children.get(Integer.valueOf(childId));
    }

    public synchronized Vector getChildren()
    {
        return new Vector(children.values());
    }

    /**
     * Finds the nearest node below this one with the given name.
     */
    public synchronized MibNode findChild(String childName)
    {
        LinkedList queue = new LinkedList(children.values());
        while (queue.size() > 0)
        {
            MibNode node = (MibNode) queue.removeFirst();
            if (node.name.equals(childName))
            {
                return node;
            }
            queue.addAll(node.children.values());
        }
        return null;
    }

    public MibNode getParent()
    {
        return parent;
    }

    public AsnObjectIdentifier getOid()
    {
        int depth = 0;
        for (MibNode node = this; node != root; node = node.parent)
        {
            depth++;
        }
        int[] oid = new int[depth];
        for (MibNode node = this; node != root; node = node.parent)
        {
            oid[--depth] = node.id;
        }
        return new AsnObjectIdentifier(oid);
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the name and adds the node to the mib of the module.
     */
    public void setNameAndModule(String name, String module)
    {
        setName(name);
        addMib(module, "");
    }

    /**
     * Adds the node to a mib; source tells where the mib came from.
     */
    public synchronized void addMib(String mibName, String source)
    {
        if (!mibs.containsKey(mibName))
        {
            mibs.put(mibName, source);
            Mib.getMib(mibName, source).addNode(this);
        }
    }

    public synchronized Map getMibs()
    {
        return new HashMap(mibs);
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getUnits()
    {
        return units;
    }

    public void setUnits(String units)
    {
        this.units = units;
    }

    public String getTypeSymbol()
    {
        return typeSymbol;
    }

    public void setTypeSymbol(String typeSymbol)
    {
        this.typeSymbol = typeSymbol;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public boolean isReadable()
    {
        return readable;
    }

    public void setReadable(boolean readable)
    {
        this.readable = readable;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public void setWritable(boolean writable)
    {
        this.writable = writable;
    }

    public synchronized void addIndex(MibNode index)
    {
        if (!indexes.contains(index))
        {
            indexes.add(index);
        }
    }

    public synchronized Vector getIndexes()
    {
        return new Vector(indexes);
    }

    public synchronized void addConstraint(MibConstraint constraint)
    {
        if (!constraints.contains(constraint))
        {
            constraints.add(constraint);
        }
    }

    public synchronized Vector getConstraints()
    {
        return new Vector(constraints);
    }

    public synchronized void addNamedValue(String valueName, Object value)
    {
        namedValues.put(valueName, value);
    }

    /**
     * The named values, each name mapped to its value as text.
     */
    public synchronized Map getNamedValues()
    {
        return new LinkedHashMap(namedValues);
    }

    /**
     * Gets the name of a value, or null where the value has no name.
     */
    public synchronized String getValueName(Object value)
    {
        for (Iterator iterator = namedValues.entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getValue().toString().equals(value.toString()))
            {
                return (String) entry.getKey();
            }
        }
        return null;
    }
}
