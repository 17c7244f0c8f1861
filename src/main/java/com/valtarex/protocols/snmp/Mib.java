package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A loaded mib module: its name and the nodes that it defines.
 */
public class Mib
{
    private static final HashMap mibs = new HashMap();

    private String name;
    private String source;
    private Vector nodes = new Vector();

    private Mib(String name, String source)
    {
        this.name = name;
        this.source = source;
    }

    static Mib getMib(String name, String source)
    {
        synchronized (mibs)
        {
            Mib mib = (Mib) mibs.get(name);
            if (mib == null)
            {
                mib = new Mib(name, source);
                mibs.put(name, mib);
            }
            return mib;
        }
    }

    /**
     * All loaded mibs, each name mapped to its mib.
     */
    public static Map getAllMibs()
    {
        synchronized (mibs)
        {
            return new TreeMap(mibs);
        }
    }

    /**
     * Logs each loaded mib with the number of its nodes; verbose prints it as well.
     */
    public static void dumpLoadedMibs(boolean verbose)
    {
        for (Iterator iterator = getAllMibs().values().iterator(); iterator.hasNext();)
        {
            Mib mib = (Mib) iterator.next();
            String line = mib.name + ": " + mib.getNodes().size() + " nodes"
                + (mib.source.length() > 0 ? " (" + mib.source + ")" : "");
            Trace.logInfo("Mib", line);
            if (verbose)
            {
                System.out.println(line);
            }
        }
    }

    synchronized void addNode(MibNode node)
    {
        nodes.add(node);
    }

    public synchronized Vector getNodes()
    {
        return new Vector(nodes);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
