package com.valtarex.protocols.snmp;

/**
 * A mib object named by a dotted path, such as sysName.0, ifTable.ifDescr.2
 * or ifDescr[2]: names found below a start node, then the instance index.
 * A path with no index names a table or a part of one, which is walked.
 */
public class MibPath implements Comparable
{
    private String name;
    private MibNode node;
    private int[] oid;
    private int indexLength;

    /**
     * A path from a start node.
     */
    public MibPath(MibNode start, String name) throws ExceptionUnknownMibName
    {
        this.name = name;
        resolve(start, start.getOid().getOidValue());
    }

    /**
     * A path from a start oid.
     */
    public MibPath(AsnObjectIdentifier start, String name) throws ExceptionUnknownMibName
    {
        this.name = name;
        int[] base = start.getOidValue();
        resolve(MibNode.find(base), base);
    }

    private void resolve(MibNode start, int[] base) throws ExceptionUnknownMibName
    {
        String[] parts = name.replace('[', '.').replace("]", "").split("\\.");
        node = start;
        int[] nodeOid = base;
        int[] index = new int[parts.length];

        for (int i = 0; i < parts.length; i++)
        {
            String part = parts[i];
            if (part.length() == 0)
            {
                continue;
            }
            if (part.matches("\\d+"))
            {
                int id = Integer.parseUnsignedInt(part);
                MibNode child = (indexLength == 0 && node != null) ? node.getChild(id) : null;
                if (child == null)
                {
                    index[indexLength++] = id;
                    continue;
                }
                node = child;
                nodeOid = child.getOid().getOidValue();
                continue;
            }
            MibNode child = (indexLength == 0 && node != null) ? node.findChild(part) : null;
            if (child == null)
            {
                throw new ExceptionUnknownMibName(name);
            }
            node = child;
            nodeOid = child.getOid().getOidValue();
        }

        if (node == null)
        {
            throw new ExceptionUnknownMibName(name);
        }

        oid = new int[nodeOid.length + indexLength];
        System.arraycopy(nodeOid, 0, oid, 0, nodeOid.length);
        System.arraycopy(index, 0, oid, nodeOid.length, indexLength);
    }

    public static AsnObjectIdentifier getOid(MibPath path)
    {
        return new AsnObjectIdentifier(path.oid);
    }

    public static MibNode getNode(MibPath path)
    {
        return path.node;
    }

    public static String getName(MibPath path)
    {
        return path.name;
    }

    /**
     * A path with no instance index names a table, a column or a group.
     */
    public static boolean isTable(MibPath path)
    {
        return path.indexLength == 0;
    }

    /**
     * Gets the part of the oid below the path: the name of the object under
     * the path's node, where there is one, and the index in brackets, as in
     * ifDescr[2]; null where the oid is not below the path.
     */
    public static String matchIndex(MibPath path, AsnObjectIdentifier oid)
    {
        int[] value = oid.getOidValue();
        if (value.length <= path.oid.length)
        {
            return null;
        }
        for (int i = 0; i < path.oid.length; i++)
        {
            if (value[i] != path.oid[i])
            {
                return null;
            }
        }

        int i = path.oid.length;
        MibNode node = path.indexLength == 0 ? path.node : null;
        String objectName = "";
        while (node != null && i < value.length)
        {
            node = node.getChild(value[i]);
            if (node != null)
            {
                objectName = node.getName();
                i++;
            }
        }

        if (i == value.length)
        {
            return objectName;
        }

        StringBuffer index = new StringBuffer(objectName);
        index.append('[');
        for (int j = i; j < value.length; j++)
        {
            if (j > i)
            {
                index.append('.');
            }
            index.append(Integer.toUnsignedString(value[j]));
        }
        index.append(']');
        return index.toString();
    }

    @Override
    public int compareTo(Object o)
    {
        int[] other = ((MibPath) o).oid;
        for (int i = 0; i < oid.length && i < other.length; i++)
        {
            if (oid[i] != other[i])
            {
                return Integer.compareUnsigned(oid[i], other[i]);
            }
        }
        return oid.length - other.length;
    }
}
