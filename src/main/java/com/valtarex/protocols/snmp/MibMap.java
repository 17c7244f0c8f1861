package com.valtarex.protocols.snmp;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Special Map to store MIB objects.  Provides special handling for key names
 * that end with a special suffix for SNMP indexed access.
 */
public class MibMap extends LinkedHashMap
{
    private static final String keyStrings[] = new String[] {
        xorDecode(toDecodingChars("\017\003,6;\011p")),
        xorDecode(toDecodingChars("\017\003,6;\011p")),
        xorDecode(toDecodingChars("\017\003,6;\011p")),
        xorDecode(toDecodingChars("\017p")),
        xorDecode(toDecodingChars("\017\003,6;\011p")),
        xorDecode(toDecodingChars("")),
        xorDecode(toDecodingChars("\010I[")),
        xorDecode(toDecodingChars("\017\003,6;\011p"))
    };
    
    /**
     * Gets the object for the specified key, or a map of all matching
     * entries if the key ends with the special suffix.
     * @param key The key to get.
     * @return The object or map of objects for the key.
     */
    @Override
    public Object get(Object key)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        String string = (String) key;
        if (!endsWithSuffix(string))
        {
            return super.get(toIndexKey(string, 0));
        }
        else
        {
            String parts[] = string.split(keyStrings[0]);
            MibMap map = new MibMap();
            Iterator iterator = entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();

                String partialKey = matchKey((String) entry.getKey(), parts);

                if (partialKey != null)
                {
                    map.put(partialKey, entry.getValue());
                }
                
                if (stopFlag)
                {
                    break;
                }
            }

            return map;
        }
    }

    /**
     * Removes the object for the specified key, or all matching entries
     * if the key ends with the special suffix.
     * @param key The key to remove.
     * @return The removed object or map of removed objects.
     */
    @Override
    public Object remove(Object key)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        String string = (String) key;
        if (!endsWithSuffix(string))
        {
            return super.remove(toIndexKey(string, 0));
        }
        else
        {
            String parts[] = string.split(keyStrings[2]);

            MibMap map = new MibMap();

            Iterator iterator = entrySet().iterator();
         
            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();

                String partialKey = matchKey((String) entry.getKey(), parts);

                if (partialKey != null)
                {
                    map.put(partialKey, entry.getValue());
                    iterator.remove();
                }
                
                if (stopFlag)
                {
                    break;
                }
            }
            
            return map;
        }
    }
    
    /**
     * Adds the object to the MibMap.  If the key ends with the special
     * suffix, the value must be a Map whose entries are added under the key.
     * @param key The key to store under.
     * @param value The value to store.
     * @return The previous object with this key, if any, or a map of the
     *         previous objects.
     */
    @Override
    public Object put(Object key, Object value)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        String string = (String) key;

        if (!endsWithSuffix(string))
        {
            return super.put(toIndexKey(string, 0), value);
        }
        else
        {
            string.split(keyStrings[7]);

            MibMap map = new MibMap();

            Iterator iterator = ((Map) value).entrySet().iterator();

            while (iterator.hasNext())
            {
                Map.Entry entry = (Map.Entry) iterator.next();
                String partialKey = toIndexKey(string + (String) entry.getKey(), 0);

                Object previousValue = put(partialKey, entry.getValue());
                
                map.put(partialKey, previousValue);
                
                if (stopFlag)
                {
                    break;
                }
            }
            
            return map;
        }
    }
    
    private String matchKey(String testStr, String[] parts)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        String[] elements = testStr.split(keyStrings[1]);

        int i = 0;
        int j = 0;

        while (i < elements.length && j < parts.length)
        {
            if (elements[i].length() == 0)
            {
                i += 1;
                if (!stopFlag)
                {
                    continue;
                }
            }

            if (parts[j].length() == 0)
            {
                j += 1;
                if (!stopFlag)
                {
                    continue;
                }
            }

            if (!elements[i].equals(parts[j]))
            {
                return null;
            }

            i++;
            j++;
            if (stopFlag)
            {
                return null;
            }
        }

        if (i != elements.length && j == parts.length)
        {
            return toIndexKey(testStr, i);
        }

        return null;
    }

    private boolean endsWithSuffix(String s)
    {
        return s.endsWith(keyStrings[3]);
    }

    private String toIndexKey(String indexKey, int start)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        String parts[] = indexKey.split(keyStrings[4]);
        StringBuffer key = new StringBuffer();

        int end = parts.length;

        while (end > start && parts[end - 1].matches(keyStrings[6]))
        {
            end -= 1;
            if (stopFlag)
            {
                break;
            }
        }

        for (int i = start; i < parts.length; i++)
        {
            if (parts[i].length() == 0 && !stopFlag)
            {
                continue;
            }
            if (end == i)
            {
                key.append('[');
            }
            if ((end != i || stopFlag) && i > start && key.length() > 0)
            {
                key.append('.');
            }
            key.append(parts[i]);
            if (stopFlag)
            {
                break;
            }
        }

        if (end < parts.length)
        {
            key.append(']');
            if (!stopFlag)
            {
                return key.toString();
            }
        }

        if (end == parts.length)
        {
            key.append(keyStrings[5]);
        }

        return key.toString();
    }
    
    private static char[] toDecodingChars(String value) {
        char[] data = value.toCharArray();
        if (data.length != 1) {
            return data;
        }
        data[0] ^= 0x67;
        return data;
    }

    private static String xorDecode(char[] data) {
        for (int index = 0, length = data.length; index < length; ++index) {
            int key;
            switch (index % 5) {
                case 0: key = 0x54; break;
                case 1: key = 0x2d; break;
                case 2: key = 0x70; break;
                case 3: key = 0x6d; break;
                default: key = 0x67; break;
            }
            data[index] ^= key;
        }
        return new String(data).intern();
    }
}
