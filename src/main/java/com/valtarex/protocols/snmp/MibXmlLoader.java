/*
 * Loads MIB definitions from XML into the shared MibNode tree using a SAX parser. A file, one
 * level of a directory, or a stream is parsed by a fresh handler instance, whose callbacks keep
 * the current OID and a stack of open nodes. The callbacks fill each node with its name, module,
 * type, access, units, status, constraints, indexes, named values and description. Element and
 * attribute names are compared against the encodedStrings table, which a static block builds at
 * class load.
 */
package com.valtarex.protocols.snmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MibXmlLoader extends DefaultHandler
{
    /**
     * Private so that instances come only from loadMib, each parse getting its own OID and
     * node-stack state.
     */
    private MibXmlLoader()
    {
    }

    public static void loadMib(File file)
        throws IOException
    {
        // A directory is walked one level deep, and only children whose names end with the suffix
        // in encodedStrings[0] are parsed; subdirectories are not entered.
        if(file.isDirectory())
        {
            File files[] = file.listFiles();
            for(int i = 0; i < files.length; i++)
            {
                try
                {
                    if(files[i].getName().endsWith(encodedStrings[0]))
                        loadMib(new FileInputStream(files[i]));
                }
                catch(IOException ioexception)
                {
                    // The IOException is rethrown unchanged, so the first file that fails ends the
                    // walk and the rest are not loaded.
                    throw ioexception;
                }
                // The shared AbstractMibAccess.stopFlag is checked after each file, so setting it
                // ends the walk early.
                if(AbstractMibAccess.stopFlag)
                    break;
            }

            if(!AbstractMibAccess.stopFlag)
                return;
        }
        try
        {
            // A plain file is opened and parsed directly; the stream overload closes it.
            loadMib(new FileInputStream(file));
        }
        catch(IOException ioexception1)
        {
            throw ioexception1;
        }
    }

    /**
     * Parses one XML stream into the MIB tree, and always closes the stream, whether parsing
     * succeeds or fails.
     */
    public static void loadMib(InputStream inputstream)
        throws IOException
    {
        try
        {
            SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
            // External entities are not resolved
            saxparserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxparserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxparser = saxparserfactory.newSAXParser();
            // A new handler is created for every stream, so OID and stack state never carry over
            // from one document to the next.
            saxparser.parse(inputstream, new MibXmlLoader());
        }
        catch(ParserConfigurationException parserconfigurationexception)
        {
            parserconfigurationexception.printStackTrace();
            // Configuration and parse errors are printed and then rethrown as IOException carrying
            // the cause's toString text, so callers handle a single exception type.
            throw new IOException(parserconfigurationexception.toString());
        }
        catch(SAXException saxexception)
        {
            saxexception.printStackTrace();
            throw new IOException(saxexception.toString());
        }
        finally
        {
            // Closing in finally means the caller's stream is closed even when an exception is
            // rethrown.
            inputstream.close();
        }
    }

    /**
     * Dispatches on the element name; for each matched element it returns when the shared stop
     * flag is clear. SAX's Attributes.getValue returns null for index -1, so a missing attribute
     * reads as null here.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        if(qName.equals(encodedStrings[10]))
        {
            // The name and module from this element are kept in fields and applied to every node
            // element that follows, until the next such element.
            nodeName = attributes.getValue(attributes.getIndex(encodedStrings[3]));
            String oidValue = attributes.getValue(attributes.getIndex(encodedStrings[38]));
            moduleName = attributes.getValue(attributes.getIndex(encodedStrings[32]));
            // The dotted-style OID attribute is split and parsed part by part; for example parts
            // "1","3","6" give the array {1,3,6}. A part that is not an integer throws
            // NumberFormatException out of the parser.
            String oidParts[] = oidValue.split(encodedStrings[41]);
            int oid[] = new int[oidParts.length];
            for(int i = 0; i < oidParts.length; i++)
            {
                oid[i] = Integer.parseInt(oidParts[i]);
                if(stopFlag)
                    break;
            }

            currentOid = new AsnObjectIdentifier(oid);
            if(!stopFlag)
                return;
        }
        // A node element extends the current OID by its id and pushes the matching tree node; the
        // matching end element pops it again.
        if(qName.equals(encodedStrings[11]))
        {
            int id = Integer.parseInt(attributes.getValue(attributes.getIndex(encodedStrings[43])));
            int parentOid[] = currentOid.getOidValue();
            int childOid[] = new int[parentOid.length + 1];
            System.arraycopy(parentOid, 0, childOid, 0, parentOid.length);
            // Example: current OID {1,3,6} with id 4 becomes {1,3,6,4}, which MibNode.getNode
            // resolves to a node.
            childOid[childOid.length - 1] = id;
            currentOid = new AsnObjectIdentifier(childOid);
            nodeStack.add(MibNode.getNode(currentOid));
            // The node just pushed is on top of the stack, and later child elements attach their
            // data to whatever is on top.
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            mibnode.setNameAndModule(nodeName, moduleName);
            String label = attributes.getValue(attributes.getIndex(encodedStrings[4]));
            if(label != null)
                mibnode.setLabel(label);
            String type = attributes.getValue(attributes.getIndex(encodedStrings[22]));
            // Type names map to the numeric codes 0, 1, 2, 3, 8, 9, 6, 7, 4 and 5; a name that is
            // present but unrecognised is stored as 255.
            if(type != null)
            {
                typeBlock:
                {
                    if(type.equals(encodedStrings[34]))
                    {
                        mibnode.setType(0);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[25]))
                    {
                        mibnode.setType(1);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[23]))
                    {
                        mibnode.setType(2);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[14]))
                    {
                        mibnode.setType(3);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[21]))
                    {
                        mibnode.setType(8);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[35]))
                    {
                        mibnode.setType(9);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[9]))
                    {
                        mibnode.setType(6);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[28]))
                    {
                        mibnode.setType(7);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[33]))
                    {
                        mibnode.setType(4);
                        if(!stopFlag)
                            break typeBlock;
                    }
                    if(type.equals(encodedStrings[24]))
                    {
                        mibnode.setType(5);
                        if(stopFlag)
                            mibnode.setType(255);
                    } else
                    {
                        mibnode.setType(255);
                    }
                }
            }
            String access = attributes.getValue(attributes.getIndex(encodedStrings[1]));
            // Access names set read-only, write-only, or both flags; an unrecognised value leaves
            // the flags as they were.
            if(access != null)
            {
                accessBlock:
                {
                    if(access.equals(encodedStrings[16]))
                    {
                        mibnode.setReadable(true);
                        if(!stopFlag)
                            break accessBlock;
                    }
                    if(access.equals(encodedStrings[6]))
                    {
                        mibnode.setWritable(true);
                        if(!stopFlag)
                            break accessBlock;
                    }
                    if(access.equals(encodedStrings[8]))
                    {
                        mibnode.setReadable(true);
                        mibnode.setWritable(true);
                    }
                }
            }
            String units = attributes.getValue(attributes.getIndex(encodedStrings[26]));
            if(units != null)
                mibnode.setUnits(units);
            String status = attributes.getValue(attributes.getIndex(encodedStrings[17]));
            // Status names map to the codes 2, 1, 5, 4 and 3; an unrecognised value leaves the
            // status unchanged.
            if(status != null)
            {
                statusBlock:
                {
                    if(status.equals(encodedStrings[42]))
                    {
                        mibnode.setStatus(2);
                        if(!stopFlag)
                            break statusBlock;
                    }
                    if(status.equals(encodedStrings[12]))
                    {
                        mibnode.setStatus(1);
                        if(!stopFlag)
                            break statusBlock;
                    }
                    if(status.equals(encodedStrings[18]))
                    {
                        mibnode.setStatus(5);
                        if(!stopFlag)
                            break statusBlock;
                    }
                    if(status.equals(encodedStrings[44]))
                    {
                        mibnode.setStatus(4);
                        if(!stopFlag)
                            break statusBlock;
                    }
                    if(status.equals(encodedStrings[40]))
                        mibnode.setStatus(3);
                }
            }
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[15]))
        {
            // Setting the buffer to an empty string turns text collection on, because characters
            // only appends while the buffer is non-null.
            textBuffer = "";
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[19]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String value = attributes.getValue(attributes.getIndex(encodedStrings[29]));
            // A missing value attribute gives a constraint on Integer.MIN_VALUE instead of
            // throwing.
            int intValue = Integer.MIN_VALUE;
            if(value != null)
                intValue = Integer.parseInt(value);
            mibnode.addConstraint(new IntMibConstraint(intValue));
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[2]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            String min = attributes.getValue(attributes.getIndex(encodedStrings[27]));
            // Missing bounds default to the full int range; for example, with only a max of 100
            // the range is [Integer.MIN_VALUE, 100].
            int low = Integer.MIN_VALUE;
            if(min != null)
                low = Integer.parseInt(min);
            String max = attributes.getValue(attributes.getIndex(encodedStrings[20]));
            int high = Integer.MAX_VALUE;
            if(max != null)
                high = Integer.parseInt(max);
            mibnode.addConstraint(new IntRangeMibConstraint(low, high));
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[7]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // The length constraint kind depends on the node's type, so the type attribute on the
            // enclosing node element must already have been read.
            String min = attributes.getValue(attributes.getIndex(encodedStrings[31]));
            int low = Integer.MIN_VALUE;
            if(min != null)
                low = Integer.parseInt(min);
            String max = attributes.getValue(attributes.getIndex(encodedStrings[45]));
            int high = Integer.MAX_VALUE;
            if(max != null)
                high = Integer.parseInt(max);
            lengthBlock:
            {
                // Types 6 and 7 hold strings, everything else is treated as a byte array
                if(mibnode.getType() == 6 || mibnode.getType() == 7)
                {
                    mibnode.addConstraint(new StringLengthMibConstraint(low, high));
                    if(!stopFlag)
                        break lengthBlock;
                }
                mibnode.addConstraint(new ByteArrayLengthMibConstraint(low, high));
            }
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[36]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // The index attribute is split into integers, and the node at that OID is looked up or
            // created through MibNode.getNode before being added as an index.
            String indexParts[] = attributes.getValue(attributes.getIndex(encodedStrings[13])).split(encodedStrings[5]);
            int indexOid[] = new int[indexParts.length];
            for(int i = 0; i < indexParts.length; i++)
            {
                indexOid[i] = Integer.parseInt(indexParts[i]);
                if(stopFlag)
                    break;
            }

            mibnode.addIndex(MibNode.getNode(new AsnObjectIdentifier(indexOid)));
            if(!stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[37]))
        {
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            // Adds a name/value pair, taking both strings from this element's attributes, to the
            // node on top of the stack.
            mibnode.addNamedValue(attributes.getValue(attributes.getIndex(encodedStrings[30])), attributes.getValue(attributes.getIndex(encodedStrings[39])));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        // Entries 46 and 11 are built from the same encoded text, so this end tag pairs with the
        // start tag that pushed the node and extended the OID.
        if(qName.equals(encodedStrings[46]))
        {
            nodeStack.remove(nodeStack.size() - 1);
            int oid[] = currentOid.getOidValue();
            // Dropping the last component restores the parent OID; for example {1,3,6,4} becomes
            // {1,3,6}.
            int parentOid[] = new int[oid.length - 1];
            System.arraycopy(oid, 0, parentOid, 0, parentOid.length);
            currentOid = new AsnObjectIdentifier(parentOid);
            if(!AbstractMibAccess.stopFlag)
                return;
        }
        if(qName.equals(encodedStrings[47]))
        {
            // Entries 47 and 15 come from the same encoded text, so the text gathered since the
            // start tag becomes the description of the top node.
            MibNode mibnode = (MibNode)nodeStack.get(nodeStack.size() - 1);
            mibnode.setDescription(textBuffer);
            // Resetting to null stops collection, so whitespace and text between other elements is
            // ignored.
            textBuffer = null;
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
        // SAX may deliver one text run in several chunks, and appending joins them into a single
        // description.
        if(textBuffer != null)
            textBuffer += new String(ch, start, length);
    }

    /**
     * Only one-character inputs get an extra XOR before decode; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length == 1)
            ac[0] ^= ',';
        return ac;
    }

    // XOR-decodes an entry of the string table
    private static String decode(char ac[])
    {
        // Each character is XORed in place with a key chosen by its position modulo 5, so the
        // input array itself is overwritten.
        char ac1[] = ac;
        int i = ac1.length;
        for(int j = 0; j < i; j++)
        {
            char ac2[] = ac1;
            int k = j;
            char c = ac2[k];
            char c1;
            switch(j % 5)
            {
            case 0:
                c1 = '&';
                break;

            case 1:
                c1 = 'r';
                break;

            case 2:
                c1 = '\026';
                break;

            case 3:
                c1 = '*';
                break;

            default:
                c1 = ',';
                break;
            }
            ac2[k] = (char)(c ^ c1);
        }

        // Interning lets equal decoded entries share one String instance.
        return (new String(ac1)).intern();
    }

    /**
     * Name and module from the latest module-level element, shared by all node elements after it.
     */
    private String nodeName;
    private String moduleName;
    /**
     * OID of the innermost open node; it grows by one on each node start and shrinks by one on
     * each node end.
     */
    private AsnObjectIdentifier currentOid;
    /**
     * Raw list used as a stack of MibNode objects, with the last element as the node now being
     * populated.
     */
    private ArrayList nodeStack = new ArrayList();
    /**
     * Null means text is not being collected; non-null holds the description text so far.
     */
    private String textBuffer;
    /**
     * Lookup table of element names, attribute names and attribute values used by the handler,
     * indexed by fixed positions.
     */
    static final String encodedStrings[];

    static 
    {
        // All 48 slots are filled before the array is published to the static field.
        String as[] = new String[48];
        as[0] = decode(toXorChars("\010\012{F"));
        as[1] = decode(toXorChars("G\021uO_U"));
        as[2] = decode(toXorChars("T\023xMI"));
        as[3] = decode(toXorChars("H\023{O"));
        as[4] = decode(toXorChars("J\023tO@"));
        as[5] = decode(toXorChars("z\\"));
        as[6] = decode(toXorChars("Q\000\177^I\013\035xFU"));
        as[7] = decode(toXorChars("U\033lO"));
        as[8] = decode(toXorChars("T\027wN\001Q\000\177^I"));
        as[9] = decode(toXorChars("B\033eZ@G\013e^^O\034q"));
        as[10] = decode(toXorChars("I\020|OOR"));
        as[11] = decode(toXorChars("H\035rO"));
        as[12] = decode(toXorChars("I\002bCCH\023z"));
        as[13] = decode(toXorChars("I\033r"));
        as[14] = decode(toXorChars("I\021bOXU\006dCBA"));
        as[15] = decode(toXorChars("B\027eI^O\002bCCH"));
        as[16] = decode(toXorChars("T\027wN\001I\034zS"));
        as[17] = decode(toXorChars("U\006w^YU"));
        as[18] = decode(toXorChars("I\020eE@C\006s"));
        as[19] = decode(toXorChars("P\023z_I"));
        as[20] = decode(toXorChars("K\023n"));
        as[21] = decode(toXorChars("O\002wNHT\027eY"));
        as[22] = decode(toXorChars("R\013fO"));
        as[23] = decode(toXorChars("T\027wF"));
        as[24] = decode(toXorChars("U\027g_IH\021sEJ"));
        as[25] = decode(toXorChars("O\034bOKC\000"));
        as[26] = decode(toXorChars("S\034\177^_"));
        as[27] = decode(toXorChars("K\033x"));
        as[28] = decode(toXorChars("G\026{CBU\006dCBA"));
        as[29] = decode(toXorChars("P\023z_I"));
        as[30] = decode(toXorChars("H\023{O"));
        as[31] = decode(toXorChars("K\033x"));
        as[32] = decode(toXorChars("K\035r_@C"));
        as[33] = decode(toXorChars("U\027g_IH\021s"));
        as[34] = decode(toXorChars("H\035xO"));
        as[35] = decode(toXorChars("I\002w[YC"));
        as[36] = decode(toXorChars("O\034rOT"));
        as[37] = decode(toXorChars("C\034cG"));
        as[38] = decode(toXorChars("I\033r"));
        as[39] = decode(toXorChars("P\023z_I"));
        as[40] = decode(toXorChars("E\007dXIH\006"));
        as[41] = decode(toXorChars("z\\"));
        as[42] = decode(toXorChars("K\023xNMR\035dS"));
        as[43] = decode(toXorChars("O\026"));
        as[44] = decode(toXorChars("B\027fXIE\023bOH"));
        as[45] = decode(toXorChars("K\023n"));
        as[46] = decode(toXorChars("H\035rO"));
        as[47] = decode(toXorChars("B\027eI^O\002bCCH"));
        encodedStrings = as;
    }
}
