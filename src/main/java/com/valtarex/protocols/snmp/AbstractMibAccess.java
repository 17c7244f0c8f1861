package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionInvalidArgument;
import com.valtarex.lib.exceptions.ExceptionNoValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractMibAccess
{
    public static boolean stopFlag;

private static final String[] strings = {decodeString(encodeChars("7}M\012l\021qUOn")), decodeString(encodeChars("'yUA*\026yPFo\024\"\031K*\006yKCk\022t\\\012h\031v]Cd\0278QKyPvV\012e\022r\\I~Pq]Od\004q_Co\002")),
        decodeString(encodeChars("'yUA*\026yPFo\024\"\031Hk\0248OKx\031y[FoPzPDn\031v^\012c\036|\\R")), decodeString(encodeChars("'yUA*\026yPFo\024")), decodeString(encodeChars(",Cew")),
        decodeString(encodeChars("'yUA*\026yPFo\024\"\031_d\033vV]dPUph*\036yTO")), decodeString(encodeChars("'yUA*\026yPFo\024\"\031Cd\006yUCnPUph*\036yTO")), decodeString(encodeChars("'yUA*\026yPFo\024\"\031K*\006yKCk\022t\\\012h\031v]Cd\0278QKyPvV\012e\022r\\I~Pq]Od\004q_Co\002")),
        decodeString(encodeChars("7}M\012l\021qUOnJ8LDa\036wND*=Q{\012d\021u\\")), decodeString(encodeChars("#}M\012l\021qUOnJ8[KnPnXXc\021zUO*\022qWNc\036\177\031Cd\024}A")), decodeString(encodeChars("#}M\012l\021qUOnJ8LDa\036wND*=Q{\012d\021u\\")),
        decodeString(encodeChars("#}M\012l\021qUOn"))};

    /**
     * Sets a single value, denoted by its mib-path name.
     * @param name
     * @param value
     * @throws SnmpOperationException
     */
    public void set(String name, Object value) throws SnmpOperationException
    {
    	Map valuesMap = new HashMap();
    	valuesMap.put(name, value);
    	set(valuesMap);
    }
    
    /**
     * Sets the values in the given map. For tables, the map is used
     * recursively: a key maps to a map of the values below it.
     * @param aMibMap
     * @throws SnmpOperationException
     */
    public void set (Map aMibMap) throws SnmpOperationException
    {
        // This is the entire VarBindList we will be trying to set.
        VarBindList varBinds = new VarBindList();

        // Start at root of mib.
        AsnObjectIdentifier objId = null;
        MibNode node = MibNode.getRoot();                      // node of MibMap
        
        // Populate varbinds with varbinds from the map
        try
        {
            populateVarBinds(objId, node, aMibMap, varBinds);
        }
        catch (ExceptionUnknownMibName x)
        {
            throw new SnmpOperationException(strings[10], x);
        }

        // We are going to store our VarBindLists in a queue for processing
        // This is useful as we will use it to break apart VarBindLists that
        // result in an error.  Now we populate it with the entire vbl.
        LinkedList varBindLists = new LinkedList();
        varBindLists.add(varBinds);

        // At this point there is just one VarBindList in our queue.  After
        // processing it, we could have split it into 2 parts and added them
        // to the queue.  When the queue is empty, we are finished.
        while (varBindLists.size() > 0)
        {
            VarBindList currentVarBindList = (VarBindList)varBindLists.removeFirst();
            
            SnmpResponse response = null;
            
            // Try set the next VarBindList.
            response = set(currentVarBindList);
            
            // If the set has errors then we need to do something about it.
            try
            {
            	if (response.hasError())
            	{
            		// If more than one varbind in the pdu and error is
            		// tooBig then split varBinds and try again.
            		if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && currentVarBindList.size() > 1)
            		{
            			VarBindList newSplitList = new VarBindList();

            			// Get halfway in the list.
            			int half = currentVarBindList.size() / 2;

            			// Transfer half of list to new list.
            			while (currentVarBindList.size() > half)
            			{
            				newSplitList.addVarBind(currentVarBindList.varbindAt(half));
            				currentVarBindList.removeVarBindAt(half);
            				if(stopFlag) return;
            			}
            			varBindLists.addFirst(newSplitList);
            			varBindLists.addFirst(currentVarBindList);
            		}
            		else
            		{
            			throw new SnmpOperationException(strings[11], response);
            		}
            	}
            }
            catch (ExceptionInvalidIndex x)
            {
            	throw new SnmpOperationException(strings[9], response, x);
            }
            if(stopFlag) return;
        }
    }

    private void populateVarBinds(AsnObjectIdentifier objId, MibNode node,
        Map aMibMap, VarBindList varBinds) throws ExceptionUnknownMibName
    {
        // Use node if it is not null, otherwise use oid.
        boolean useNode = node != null;

        int[] oid;
        if (objId == null)
        {
            oid = new int[]{};
        }
        else
        {
            oid = objId.getOidValue();
        }

        // Get java-world name/value pair.
        Iterator iterator = aMibMap.entrySet().iterator();
        while (iterator.hasNext())
        {
            Map.Entry entry = (Map.Entry)iterator.next();

            // Get the name
            String key = (String) entry.getKey();

            // Assume not table cell
            MibPath mibPath = null;

            // Use node if possible, otherwise use oid
            if (!useNode)
            {
                mibPath = new MibPath(objId, key);
            }
            else
            {
                mibPath = new MibPath(node, key);
            }

            // Get the new oid and node.
            AsnObjectIdentifier newoid = MibPath.getOid(mibPath);
            MibNode newnode = MibPath.getNode(mibPath);

            // Get the value
            Object value = entry.getValue();

            // If this is a table, then walk the table.
            if (value instanceof Map)
            {
                Map childMap = (Map) value;
                populateVarBinds(newoid, newnode, childMap, varBinds);
                if(!stopFlag) continue;
            }

            // If this is a scalar just put it in the varbind list.
            AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn(
                value, MibPath.getNode(mibPath));

            varBinds.addVarBind(new VarBind(MibPath.getOid(mibPath), asn));
            if(stopFlag) return;
        }
    }
    

    /**
     * Gets the given value(value denoted by name) from the network device.
     * The name is just the mib-like path to the oid. ie:
     *
     *   sysName.0     		- scalar variable
     *   ifTable.ifIndex.0  - table value
     *
     * NOTE: If the value is a table or a component of a table, then the value
     * is just a key used to identify a table. ie:
     *
     *   sysName
     *   ifTable.ifIndex
     *
     * @param name
     * @return an Object which is the java version of the value.
     */
    public Object get(String name) throws SnmpOperationException
    {
    	Set s = new HashSet();
    	s.add(name);
    	Map map = get(s);
    	return map.get(name);
    }
    
    /**
     * Gets the set of names' values. Each name value is like this:
     *
     *   sysName.0              - scalar variable
     *   ifTable.ifIndex.0      - table value
     * 				or just
     *   ifTable
     */
    public MibMap get(Set names) throws SnmpOperationException
    {
        MibNode root = MibNode.getRoot();

        // Separate the names into scalars and tables
        List scalars = new ArrayList();
        List tables = new ArrayList();

        try
        {
            for(Iterator iterator = names.iterator(); iterator.hasNext();)
            {
                String name = (String) iterator.next();
                MibPath path = new MibPath(root, name);

                if (MibPath.isTable(path))
                {
                    tables.add(path);
                    if(!stopFlag) continue;
                }

                scalars.add(path);

                if(stopFlag) break;
            }
        }
        catch (ExceptionUnknownMibName x)
        {
            throw new SnmpOperationException(strings[8], x);
        }

        // Fetch scalars
        MibMap mibMap = new MibMap();
        fetchRange(mibMap, scalars, 0, scalars.size());

        // Sort table names
        Collections.sort(tables);

        // Build VarBindList for walk operation
        VarBindList tableVarBinds = buildVarBindList(tables, 0, tables.size());

        try
        {
            // Fix table varbinds for walk operation
            for(Enumeration e = tableVarBinds.varbinds(); e.hasMoreElements();)
            {
                VarBind vb = (VarBind) e.nextElement();
                vb.setName(vb.getOidName().getStringValue());
                if(stopFlag) break;
            }
        }
        catch (ExceptionUnknownMibName x)
        {
            throw new SnmpOperationException(strings[5], x);
        }
        catch (ExceptionInvalidArgument x)
        {
            throw new SnmpOperationException(strings[6], x);
        }
        catch (ExceptionNoValue x)
        {
            throw new SnmpOperationException(strings[7], x);
        }

        // Walk tables
        walkTable(mibMap, tableVarBinds, tables, tables.size());
        if(AsnObject.stopFlag != 0) stopFlag = !stopFlag;

        return mibMap;
    }

    private VarBindList buildVarBindList(List paths, int fromIndex, int count)
    {
        VarBindList varBinds = new VarBindList();
        AsnNull asn = new AsnNull();

        // Create a VarBind for each name
        for (int i = 0; i < count; ++i)
        {
            MibPath path = (MibPath) paths.get(fromIndex + i);
            AsnObjectIdentifier oid = MibPath.getOid(path);
            VarBind varBind = new VarBind(oid, asn);
            varBinds.addVarBind(varBind);

            if(stopFlag) break;
        }

        return varBinds;
    }

    private void fetchRange(Map map, List paths, int fromIndex, int count)
        throws SnmpOperationException
    {
        // Do nothing if range is empty
        if (count == 0)
        {
            return;
        }

        // Build VarBindList for the range
        VarBindList varBinds = buildVarBindList(paths, fromIndex, count);

        // Try to fetch all scalars in range
        SnmpResponse response = get(varBinds);

        // If tooBig error and more than 1 object in range
        if (response.hasError() && response.getErrorStatus() == SnmpErrorStatus.TOOBIG
            && varBinds.size() > 1)
        {
            // Split range in two and try to fetch each side
            int half = count / 2;
            fetchRange(map, paths, fromIndex, half);
            fetchRange(map, paths, fromIndex + half, count - half);

            if(!stopFlag) return;
        }

        // On any other error, throw exception
        if (response.hasError())
        {
            throw new SnmpOperationException(strings[0], response);
        }

        // Process results
        Enumeration e = response.getVarBindList().varbinds();

        while (e.hasMoreElements())
        {
            VarBind vb = (VarBind) e.nextElement();
            MibPath path = (MibPath) paths.get(fromIndex++);
            Object key = MibPath.getName(path);
            Object value = AsnMibConversionHelper.convertFromAsnToJava(
                vb.getAsnObject(), MibPath.getNode(path));

            map.put(key, value);

            if(stopFlag) return;
        }
    }

    
   

    private void walkTable(Map map, VarBindList varbinds, List paths, int count)
        throws SnmpOperationException
    {
        SnmpResponse response = null;

        try
        {
            while (count > 0)
            {
                response = getNext(varbinds);

                if (response.hasError())
                {
                    if (response.getErrorStatus() == SnmpErrorStatus.TOOBIG && varbinds.size() > 1)
                    {
                        // Split table search in 2 and continue with each part
                        int half = count / 2;
                        VarBindList secondVarbinds = new VarBindList();
                        while (varbinds.size() > half)
                        {
                            secondVarbinds.addVarBind(varbinds.varbindAt(half));
                            varbinds.removeVarBindAt(half);
                        }
                        List secondPaths = new ArrayList(paths.subList(half, count));
                        paths.subList(half, count).clear();
                        walkTable(map, varbinds, paths, half);
                        walkTable(map, secondVarbinds, secondPaths, count - half);
                        return;
                    }

                    if (response.getErrorStatus() == SnmpErrorStatus.NOSUCHNAME)
                    {
                        // Get index of offending varbind
                        int i = response.getErrorIndex() - 1;

                        // Remove offending varbinds (and subsequent ones) and decrement count
                        while (i < count)
                        {
                            paths.remove(i);
                            varbinds.removeVarBindAt(i);
                            --count;

                            if(stopFlag) break;
                        }

                        // Retry the walk with the remaining varbinds
                        if(!stopFlag) continue;
                    }

                    // On any other error, throw exception
                    throw new SnmpOperationException(strings[3], response);
                }

                // Traverse table and fill in map
                count = collectRows(map, response.getVarBindList(), paths, count);

                // Create new varbinds for next iteration
                varbinds = new VarBindList();

                VarBindList reply = response.getVarBindList();
                for (int i = 0; i < count; ++i)
                {
                    varbinds.addVarBind(new VarBind(
                            reply.varbindAt(i).getOidName(),
                            new AsnNull()));
                    if(stopFlag) break;
                }
                
                if(stopFlag) break;
            }
            
        }
        catch (ExceptionInvalidIndex x)
        {
            throw new SnmpOperationException(strings[2], response, x);
        }
        catch (ExceptionNoValue x)
        {
            throw new SnmpOperationException(strings[1], response, x);
        }
    }

    private int collectRows(Map map, VarBindList reply, List paths, int count)
        throws ExceptionInvalidIndex, ExceptionNoValue
    {
        // Return if the table is empty
        if (count == 0)
        {
            return 0;
        }

        // Indexes of the mib-paths whose walk has left their table;
        // these are removed below.
        LinkedList toRemove = new LinkedList();

        int i = 0;

        for (Enumeration e = reply.varbinds(); e.hasMoreElements() && i < count;)
        {
            VarBind vb = (VarBind) e.nextElement();
            MibPath path = (MibPath) paths.get(i++);
            String index = MibPath.matchIndex(path, vb.getOidName());

            if (index == null)
            {
                toRemove.addFirst(new Integer(i - 1));
                if(!stopFlag) continue;
            }

            String key = MibPath.getName(path);
            key = key.replaceAll(strings[4], "");

            if (index.charAt(0) != '[')
            {
                key += '.';
            }

            Object value = AsnMibConversionHelper.convertFromAsnToJava(
               vb.getAsnObject(), findNode(MibPath.getNode(path), index));

            map.put(key + index, value);
            if(stopFlag) break;
        }

        // Remove out of bounds rows
        while (toRemove.size() > 0)
        {
            Integer key = (Integer) toRemove.removeFirst();
            reply.removeVarBindAt(key);
            paths.remove(key.intValue());
            --count;
            if(stopFlag) break;
        }

        return count;
    }

    private MibNode findNode(MibNode node, String index)
    {
        int length = index.indexOf('[');

        if (length != -1)
        {
            index = index.substring(0, length);
        }

        return (index != null && index.length() != 0) ? node.findChild(index) : node;
    }
    
 // Controllo le stringhe inserite all'interno del file e le decripto
    private static char[] encodeChars(String x) {
        char[] arr = x.toCharArray();
        if(arr.length == 1) {
             arr[0] = (char)(arr[0] ^ 10);
        }
        return arr;
     }
    private static String decodeString(char[] e) {
        for(int i = 0; i < e.length; i++) {
              int k=0;
              switch(i%5) {
                 case 0:  k = 112;  break;
                 case 1:  k = 24; break;
                 case 2:  k = 57; break;
                 case 3: k = 42; break;
                 default: k = 10; break;
              }
              e[i] = (char)(e[i] ^ k);
        }
        return new String(e).intern();
     }

    /**
     * Execute a SNMP set request.
     *
     * @param list VarBindList
     * @return SnmpResponse
     */
    protected abstract SnmpResponse set(VarBindList list);

    /**
     * Execute a SNMP get request.
     *
     * @param list VarBindList
     * @return SnmpResponse
     */
    protected abstract SnmpResponse get(VarBindList list);

    /**
     * Execute a SNMP get next request.
     *
     * @param list VarBindList
     * @return SnmpResponse
     */
    protected abstract SnmpResponse getNext(VarBindList list);
}
