/*
 * Walks the whole node tree from MibNode's root, parent before children, and writes one element
 * for each node that belongs to the named mib. That element holds the node's name, its parent's
 * oid and the mib, then a nested element with its id, label, type, access, units and status,
 * followed by child elements for its constraints, indexes and named values. export opens and
 * closes the document, exportNode recurses, and writeNode and its helpers write each element.
 * Every element and attribute name is taken by position from MibXmlLoader's shared array, and
 * descriptions are written only after setExportDescriptions(true).
 */
package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Writes the nodes of one loaded mib as the XML that MibXmlLoader reads,
 * with the element and attribute names of MibXmlLoader.
 */
public class MibXmlExporter
{
    /**
     * Shared with MibXmlLoader so that the names written here are the ones it reads; each use
     * below picks an entry by its position.
     */
    private static final String[] names = MibXmlLoader.encodedStrings;

    /**
     * False by default, so descriptions are left out unless a caller sets this before export.
     */
    private boolean exportDescriptions;

    public void setExportDescriptions(boolean exportDescriptions)
    {
        this.exportDescriptions = exportDescriptions;
    }

    public void export(String mibName, OutputStream out) throws IOException
    {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.println("<mib>");
        exportNode(MibNode.getRoot(), mibName, writer);
        writer.println("</mib>");
        writer.flush();
        // PrintWriter does not throw on a failed write, so the flush comes first and checkError is
        // then the only way a write error shows; without it a failed export would return normally.
        if (writer.checkError())
        {
            throw new IOException("Cannot write mib " + mibName);
        }
    }

    private void exportNode(MibNode node, String mibName, PrintWriter writer)
    {
        // A node outside the mib is not written, but its children are still visited, since nodes
        // of the mib can sit below nodes that belong to other mibs or to none; getChildren returns
        // them in ascending id order from the TreeMap, so the output follows oid order.
        if (node.getMibs().containsKey(mibName))
        {
            writeNode(node, mibName, writer);
        }
        Vector children = node.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            exportNode((MibNode) children.get(i), mibName, writer);
        }
    }

    private void writeNode(MibNode node, String mibName, PrintWriter writer)
    {
        writer.print("  <" + names[10]);
        attribute(writer, names[3], node.getName());
        // The node's place in the tree is given by its parent's dotted oid together with its own
        // id in the nested element.
        attribute(writer, names[38], node.getParent().getOid().getStringValue());
        attribute(writer, names[32], mibName);
        writer.println(">");

        writer.print("    <" + names[11]);
        // Written unsigned, so an arc stored as the negative int -1 comes out as 4294967295.
        attribute(writer, names[43], Integer.toUnsignedString(node.getId()));
        // Label, access, units and status may be null; attribute then leaves that attribute out
        // instead of writing it empty.
        attribute(writer, names[4], node.getLabel());
        attribute(writer, names[22], typeName(node.getType()));
        attribute(writer, names[1], accessName(node));
        attribute(writer, names[26], node.getUnits());
        attribute(writer, names[17], statusName(node.getStatus()));
        writer.println(">");

        if (exportDescriptions && node.getDescription() != null)
        {
            writer.println("      <" + names[15] + ">" + escape(node.getDescription()) + "</" + names[47] + ">");
        }
        // Constraints of a kind that writeConstraint does not know produce no output.
        Vector constraints = node.getConstraints();
        for (int i = 0; i < constraints.size(); i++)
        {
            writeConstraint(constraints.get(i), writer);
        }
        Vector indexes = node.getIndexes();
        for (int i = 0; i < indexes.size(); i++)
        {
            writer.print("      <" + names[36]);
            // Each index is written as its node's oid string, not its name.
            attribute(writer, names[13], ((MibNode) indexes.get(i)).getOid().getStringValue());
            writer.println("/>");
        }
        for (Iterator iterator = node.getNamedValues().entrySet().iterator(); iterator.hasNext();)
        {
            Map.Entry entry = (Map.Entry) iterator.next();
            writer.print("      <" + names[37]);
            attribute(writer, names[30], (String) entry.getKey());
            // Named values come out in the order they were added, as the LinkedHashMap copy keeps
            // it, with each value as its toString text.
            attribute(writer, names[39], entry.getValue().toString());
            writer.println("/>");
        }

        writer.println("    </" + names[46] + ">");
        writer.println("  </" + names[10] + ">");
    }

    private void writeConstraint(Object constraint, PrintWriter writer)
    {
        // String and byte array length constraints get the same element and attribute names, so
        // the output does not tell the two kinds apart. An unknown kind returns before anything is
        // printed, so no open element is left behind.
        if (constraint instanceof IntMibConstraint)
        {
            writer.print("      <" + names[19]);
            attribute(writer, names[29], "" + ((IntMibConstraint) constraint).getValue());
        }
        else if (constraint instanceof IntRangeMibConstraint)
        {
            writer.print("      <" + names[2]);
            attribute(writer, names[27], "" + ((IntRangeMibConstraint) constraint).getLow());
            attribute(writer, names[20], "" + ((IntRangeMibConstraint) constraint).getHigh());
        }
        else if (constraint instanceof StringLengthMibConstraint)
        {
            writer.print("      <" + names[7]);
            attribute(writer, names[31], "" + ((StringLengthMibConstraint) constraint).getLow());
            attribute(writer, names[45], "" + ((StringLengthMibConstraint) constraint).getHigh());
        }
        else if (constraint instanceof ByteArrayLengthMibConstraint)
        {
            writer.print("      <" + names[7]);
            attribute(writer, names[31], "" + ((ByteArrayLengthMibConstraint) constraint).getLow());
            attribute(writer, names[45], "" + ((ByteArrayLengthMibConstraint) constraint).getHigh());
        }
        else
        {
            return;
        }
        writer.println("/>");
    }

    private static String typeName(int type)
    {
        // Type codes 0 to 9 map to names by position; any other code is written as the plain text
        // other.
        switch (type)
        {
            case 0: return names[34];
            case 1: return names[25];
            case 2: return names[23];
            case 3: return names[14];
            case 4: return names[33];
            case 5: return names[24];
            case 6: return names[9];
            case 7: return names[28];
            case 8: return names[21];
            case 9: return names[35];
            default: return "other";
        }
    }

    private static String accessName(MibNode node)
    {
        // Read and write, read only, and write only each have a name; a node that is neither gets
        // null, so the access attribute is left out.
        if (node.isReadable() && node.isWritable())
        {
            return names[8];
        }
        if (node.isReadable())
        {
            return names[16];
        }
        return node.isWritable() ? names[6] : null;
    }

    private static String statusName(int status)
    {
        // Status codes 1 to 5 have names; any other code, including the 0 of a node seen only as a
        // parent, gives null and no status attribute.
        switch (status)
        {
            case 1: return names[12];
            case 2: return names[42];
            case 3: return names[40];
            case 4: return names[44];
            case 5: return names[18];
            default: return null;
        }
    }

    private static void attribute(PrintWriter writer, String name, String value)
    {
        if (value != null)
        {
            writer.print(" " + name + "=\"" + escape(value) + "\"");
        }
    }

    private static String escape(String text)
    {
        // Replaces the four markup characters &, <, > and the double quote, and writes carriage
        // return, line feed and tab as character references, which XML attribute normalization
        // would otherwise turn into spaces; for example a"b<c becomes a&quot;b&lt;c.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': buffer.append("&amp;"); break;
                case '<': buffer.append("&lt;"); break;
                case '>': buffer.append("&gt;"); break;
                case '"': buffer.append("&quot;"); break;
                case '\r': buffer.append("&#13;"); break;
                case '\n': buffer.append("&#10;"); break;
                case '\t': buffer.append("&#9;"); break;
                default: buffer.append(c); break;
            }
        }
        return buffer.toString();
    }
}
