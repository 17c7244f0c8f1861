/*
 * Loads SNMP MIB modules with the Mibble library and turns each object identifier value they
 * define into a MibNode carrying its name, defining module, access, status, indexes, syntax type
 * code and constraints. loadMib parses a file, or the matching files of a directory, through one
 * shared static MibLoader and hands the resulting Mib to registerMibSymbols. That method converts
 * each identifier with toAsnObjectIdentifier and fills nodes from MibNode.findOrCreate, using
 * applyNamedValues and applyConstraint for syntax details. Static initialization runs in textual
 * order: decodedStrings is built first, then the static block creates the loader and adds two
 * resource reference paths, so the class is ready before any public call. Every method reads
 * AbstractMibAccess.stopFlag once on entry.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

/**
 * Loads mib modules from a file or from all the matching files in a directory.
 */

public class MibbleLoader
{
    /**
     * Single loader shared by every call, so directories added through the two add methods stay in
     * effect for all later loads; it is null until the static block near the end of the class
     * runs.
     */
    private static MibLoader loader;
    /**
     * Text used as the file extension, log tags, message fragments and a system property key, each
     * built once at class initialization by xorDecode; code below picks entries by index, so
     * reordering or removing entries changes which text every call uses.
     */
    private static final String[] decodedStrings = new String[]{
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("\023!")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("j`'*8]!%+6M!\004\015\025\011g (2\011")),
            xorDecode(toXorChars("\023\013")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("\007l &")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("j`'*8]!%+6M!\004\015\025\011g (2\011")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("`q\010 3[d:7")),
            xorDecode(toXorChars("fq(5\"L")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("mt9(>J`=!wfH\015d")),
            xorDecode(toXorChars("zo$4\026Ml *\004]s *0")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("Dh+j$Ft;'2")),
            xorDecode(toXorChars("\011n/d$Pl++;\011")),
            xorDecode(toXorChars("mh:4;Hx\0320%@o.")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * Adds a file-system directory to the loader's search path, where imports of later loaded
     * modules are looked up.
     */
    public static void addReferencePath(File path)
    {
        loader.addDir(path);
    }

    /**
     * Like addReferencePath, but adds a classpath resource directory to the search path.
     */
    public static void addResourceReferencePath(String resourcePath)
    {
        loader.addResourceDir(resourcePath);
    }

    /**
     * Same as the two-argument form with stderr output off; errors are still logged through Trace
     * and rethrown.
     */
    public static void loadMib(File sourceFile)
        throws IOException
    {
                loadMib(sourceFile,false);
    }

    /**
     * A directory is walked one level, loading each entry whose name ends with the extension; an
     * entry that is itself a matching directory is walked the same way by the recursive call. A
     * single file goes straight to the loader and registration.
     */
    public static void loadMib(File sourceFile, boolean verboseOutput) throws IOException
    {
        // Sampled once, so a stopFlag change during this call, including during recursive loads,
        // is not seen by this loop.
        boolean stopFlag = AbstractMibAccess.stopFlag;

        // If directory, traverse
        if (sourceFile.isDirectory()) {
            // The loop follows listFiles order, which is whatever the file system returns, so
            // modules are registered in that order.
            File[] files = sourceFile.listFiles();

            for (int i=0; i<files.length; i++) {
                // Check the file extension
                if (files[i].getName().endsWith(decodedStrings[8]))
                {
                    // An IOException from one entry is not caught here, so it ends the whole
                    // traversal and entries after it are not loaded.
                    loadMib(files[i],verboseOutput);
                }
                if(stopFlag)
                {
                    break;
                }
            }

            // In the usual case the directory itself is never given to the loader.
            if(!stopFlag)
            {
                return;
            }
        }

        try {
            // Parsing resolves imports through the reference paths; any exception from
            // registration, such as the duplicate identifier check, is caught by the generic
            // handler below rather than the MibLoaderException one.
            registerMibSymbols(loader.load(sourceFile));
        } catch (MibLoaderException e) {
            // Put error output in log
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The exception's log holds the parse messages; printing it into the StringWriter
            // turns them into one text block used for both Trace and stderr.
            e.getLog().printTo(pw);
            pw.flush();
            Trace.logError(decodedStrings[3],decodedStrings[9] + sourceFile.getName() + decodedStrings[4] + sw.getBuffer().toString(),e);
            // Also output error
            if (verboseOutput) {
                System.err.println(decodedStrings[5] + sourceFile.getName()
                        + decodedStrings[6] + sw.getBuffer().toString());
            }
            // Callers only ever get an IOException built from the cause's toString; the original
            // exception with its stack trace reaches only the Trace log.
            throw new IOException(e.toString());
        } catch (Exception e) {
            // Put error output in log
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // PrintWriter.print writes the text "null" when the message is null, so the log line
            // still gets built.
            pw.print(e.getMessage());
            pw.flush();
            Trace.logError(decodedStrings[0],decodedStrings[7] + sourceFile.getName() + decodedStrings[1] + sw.getBuffer().toString(),e);
            // Also output error
            if (verboseOutput) {
                System.err.println(decodedStrings[10] + sourceFile.getName()
                        + decodedStrings[2] + sw.getBuffer().toString());
            }
            throw new IOException(e.toString());
        }
    }


    /**
     * Walks the Mibble value's parent chain twice: once to count arcs, then again to fill the
     * array from its end, so the root arc lands first. Example: the value for 1.3.6 has parents 3
     * and then 1; the count gives n=3, and the second pass stores 6 in oid[2], 3 in oid[1] and 1
     * in oid[0].
     */
    private static AsnObjectIdentifier toAsnObjectIdentifier(ObjectIdentifierValue value)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;

        int n = 0;
        ObjectIdentifierValue tmp = value;
        while (tmp != null) {
            n++;
            tmp = tmp.getParent();
            if(stopFlag)
            {
                break;
            }
        }

        // The counting pass is needed because the array length must be known before the leaf-first
        // fill starts.
        int[] oid = new int[n];
        tmp = value;
        while (tmp != null) {
            // Decrementing before the store makes the first value written, the leaf, go to index
            // n-1.
            n--;
            oid[n] = tmp.getValue();
            tmp = tmp.getParent();
            if(stopFlag)
            {
                break;
            }
        }
        return new AsnObjectIdentifier(oid);
    }

    /**
     * Handles every symbol of one parsed module. Non-OID values are logged and skipped. A repeated
     * identifier throws and ends the rest of the module, but nodes already touched stay changed.
     * Each accepted symbol adds its module to the node and may name it. Only a node with no module
     * entry yet gets its object type details.
     */
    private static void registerMibSymbols(net.percederberg.mibble.Mib sourceMib) throws Exception {

        boolean stopFlag = AbstractMibAccess.stopFlag;

        // Holds identifier strings seen in this module only; a second module defining the same
        // identifier is not checked here and just adds another module entry to the existing node.
        HashSet idSet = new HashSet();

        // Type symbols and other non-value symbols skip the body and reach only the stopFlag check
        // at the bottom.
        for (MibSymbol symbol : (Collection<MibSymbol>) sourceMib.getAllSymbols()) {
            // Load only object identifier value
            if (symbol instanceof MibValueSymbol) {
                MibValueSymbol valueSymbol = (MibValueSymbol) symbol;
                try {
                    // Value symbols holding something other than an object identifier, such as
                    // plain numeric constants, are logged with their class and value and then
                    // skipped.
                    if (!(valueSymbol.getValue() instanceof ObjectIdentifierValue)) {
                        Trace.logError(decodedStrings[16],decodedStrings[15] + valueSymbol.getValue().getClass().getName()
                                + decodedStrings[19] + valueSymbol.getValue());
                        if(!stopFlag)
                        {
                            continue;
                        }
                    }
                }
                catch(Exception e)
                {
                    throw e;
                }
                AsnObjectIdentifier converted = toAsnObjectIdentifier((ObjectIdentifierValue) valueSymbol.getValue());
                String convertedID = converted.getStringValue();
                try {
                    // Check duplicated oids; a duplicate is logged and aborts the load
                    if (!idSet.add(convertedID)) {
                        Trace.logError(decodedStrings[14],decodedStrings[21] + convertedID);
                        throw new Exception(decodedStrings[17] + convertedID + decodedStrings[23] + valueSymbol.getName() + "");
                    }
                }
                catch(Exception e)
                {
                    throw e;
                }

                // Node for this oid; a node seen for the first time has no mibs yet
                MibNode newNode = MibNode.findOrCreate(converted);
                // A node with no module entries has not been registered by an earlier symbol or
                // load; this must be read before addMib below, which adds the first entry.
                boolean plainNode = (newNode.getMibs().size() == 0);

                // Records the defining module together with a system property value, which is an
                // empty string when the property is unset.
                newNode.addMib(valueSymbol.getMib().getName(),
                        System.getProperties().getProperty(decodedStrings[22], ""));

                try
                {
                    if(valueSymbol.getName() != null)
                    {
                        // The symbol name replaces only a name that still equals the numeric id as
                        // text, so a node with id 6 named "6" gets renamed, while a name set by an
                        // earlier symbol is kept.
                        if(newNode.getName().equals("" + newNode.getId()))
                        {
                            newNode.setName(valueSymbol.getName());
                        }
                    }
                }
                catch (Exception e) {
                    throw e;
                }

                // Only a node seen for the first time gets the object type details
                if (!plainNode && !stopFlag) {
                    continue;
                }

                // Process SNMP Object Type

                MibType type = valueSymbol.getType();
                // Only OBJECT-TYPE definitions carry access, status, index and syntax; other
                // identifier values get just the module entry and name above.
                if (type instanceof SnmpObjectType) {
                    SnmpObjectType snmpObj = (SnmpObjectType) type;

                    SnmpAccess snmpAccess = snmpObj.getAccess();

                    try
                    {
                        // READ_WRITE and READ_CREATE set both flags across this block and the
                        // next; access levels not listed set neither and leave the node's own
                        // defaults.
                        if (snmpAccess == SnmpAccess.READ_ONLY ||
                                snmpAccess == SnmpAccess.READ_CREATE ||
                                snmpAccess == SnmpAccess.READ_WRITE)
                        {
                            newNode.setReadable(true);
                        }
                    }
                    catch(Exception e)
                    {
                        throw e;
                    }

                    try
                    {
                        if (snmpAccess == SnmpAccess.WRITE_ONLY || snmpAccess == SnmpAccess.READ_WRITE ||
                                snmpAccess == SnmpAccess.READ_CREATE)
                        {
                            newNode.setWritable(true);
                        }
                    }
                    catch(Exception e)
                    {
                        throw e;
                    }

                    String snmpDesc = snmpObj.getDescription();
                    try
                    {
                        if(snmpDesc != null)
                        {
                            newNode.setDescription(snmpDesc);
                        }
                    }
                    catch(Exception e)
                    {
                        throw e;
                    }

                    try
                    {
                        SnmpStatus snmpStat = snmpObj.getStatus();

                        // Maps each Mibble status to a fixed number that code reading the node
                        // must match; a status not listed here leaves the node's status as it was.
                        if (snmpStat == SnmpStatus.CURRENT) {
                            newNode.setStatus(3);
                        }
                        else if (snmpStat == SnmpStatus.DEPRECATED) {
                            newNode.setStatus(4);
                        }
                        else if (snmpStat == SnmpStatus.MANDATORY) {
                            newNode.setStatus(2);
                        }
                        else if (snmpStat == SnmpStatus.OBSOLETE) {
                            newNode.setStatus(5);
                        }
                        else if (snmpStat == SnmpStatus.OPTIONAL) {
                            newNode.setStatus(1);
                        }
                    }
                    catch (Exception e) {
                        throw e;
                    }

                    // Index entries that are identifiers are linked as nodes; findOrCreate lets an
                    // index column defined later in the module be referenced before it is
                    // registered.
                    ArrayList indexes = snmpObj.getIndex();

                    for (int k=0; k<indexes.size(); k++) {
                        Object next = indexes.get(k);
                        try
                        {
                            if (next instanceof ObjectIdentifierValue) {
                                newNode.addIndex(MibNode.findOrCreate(toAsnObjectIdentifier((ObjectIdentifierValue) next)));
                            }
                            else {
                                // Raise warning
                                Trace.logError(decodedStrings[20],decodedStrings[11]);
                            }
                        }
                        catch (Exception e) {
                            throw e;
                        }
                        if(stopFlag)
                        {
                            break;
                        }
                    }

                    // The name of the referenced type symbol is stored first because the
                    // StringType branch below reads it back to choose a more specific type code.
                    MibType syntax = snmpObj.getSyntax();
                    if (syntax != null) {
                        MibTypeSymbol typeSymbol = syntax.getReferenceSymbol();
                        try
                        {
                            if (typeSymbol != null) {
                                newNode.setTypeSymbol(typeSymbol.getName());
                            }
                        }
                        catch(Exception e)
                        {
                            throw e;
                        }
                    }

                    try
                    {
                        // Integers get code 1, their enumerated names as named values, and their
                        // range or value constraints.
                        if (syntax instanceof IntegerType) {
                            newNode.setType(1);

                            applyNamedValues(newNode, ((IntegerType) syntax).getAllSymbols());
                            applyConstraint(newNode, ((IntegerType) syntax).getConstraint());
                        }
                        else if (syntax instanceof RealType) {
                            newNode.setType(2);
                        }
                        else if (syntax instanceof StringType) {
                            newNode.setType(3);

                            // Code 3 is narrowed by comparing the type symbol name, ignoring case,
                            // with four strings; a name matching none keeps 3.
                            if (newNode.getTypeSymbol() != null)
                            {
                                if (newNode.getTypeSymbol().equalsIgnoreCase(decodedStrings[18])) {
                                    newNode.setType(7);
                                }
                                else if (newNode.getTypeSymbol().equalsIgnoreCase(decodedStrings[24])) {
                                    newNode.setType(6);
                                }
                                else if (newNode.getTypeSymbol().equalsIgnoreCase(decodedStrings[12])) {
                                    newNode.setType(8);
                                }
                                else if (newNode.getTypeSymbol().equalsIgnoreCase(decodedStrings[13])) {
                                    newNode.setType(9);
                                }
                            }

                            // Must run after the type code is final, because size constraints
                            // produce string-length constraints only for codes 6 and 7.
                            applyConstraint(newNode, ((StringType) syntax).getConstraint());
                        }
                        else if (syntax instanceof SequenceType) {
                            newNode.setType(4);
                        }
                        else if (syntax instanceof SequenceOfType) {
                            newNode.setType(5);
                            applyConstraint(newNode, ((SequenceOfType) syntax).getConstraint());
                        }
                        else if (syntax instanceof BitSetType) {
                            // Bit sets share code 3 with strings and keep their bit names as named
                            // values.
                            newNode.setType(3);
                            applyNamedValues(newNode, ((BitSetType) syntax).getAllSymbols());
                            applyConstraint(newNode, ((BitSetType) syntax).getConstraint());
                        }
                        else {
                            // Any other syntax, including a null one since instanceof is false for
                            // null, gets code 255.
                            newNode.setType(255);
                        }
                    }
                    catch(Exception e)
                    {
                        throw e;
                    }
                }
            }

            if(stopFlag)
            {
                break;
            }
        }
    }

    /**
     * Turns a Mibble constraint into node constraints. Compound ones are handled member by member.
     * Each size value or range becomes a length constraint, a string-length one for codes 6 and 7
     * and a byte-array one otherwise. A single value becomes an int constraint, and a value range
     * becomes a clamped int range. Anything else is only logged.
     */
    private static void applyConstraint(MibNode node, Constraint constraint) {

        boolean stopFlag = AbstractMibAccess.stopFlag;
        if (constraint == null) {
            return;
        }

        if (constraint instanceof CompoundConstraint) {
            ArrayList list = ((CompoundConstraint) constraint).getConstraintList();
            for (int i=0; i<list.size(); i++) {
                applyConstraint(node, (Constraint) list.get(i));
                if(stopFlag)
                {
                    break;
                }
            }
        }

        else if (constraint instanceof SizeConstraint) {
            ArrayList values = ((SizeConstraint) constraint).getValues();
            for (int i=0; i<values.size(); i++) {
                Constraint con = (Constraint) values.get(i);
                if (con instanceof ValueConstraint) {
                    // Integer.parseInt throws NumberFormatException for text outside int range;
                    // nothing here catches it, so it ends the module load and reaches the caller
                    // as an IOException.
                    int value = Integer.parseInt(
                            ((ValueConstraint) con).getValue().toString());

                    if (node.getType() == 6 ||
                            node.getType() == 7) {
                        node.addConstraint(new StringLengthMibConstraint(value,value));
                    }
                    else {
                        node.addConstraint(new ByteArrayLengthMibConstraint(value,value));
                    }
                }
                else if (con instanceof ValueRangeConstraint) {
                    int min = Integer.parseInt(
                            ((ValueRangeConstraint) con).getLowerBound().toString());
                    int max = Integer.parseInt(
                            ((ValueRangeConstraint) con).getUpperBound().toString());

                    if (node.getType() == 6 ||
                            node.getType() == 7) {
                        node.addConstraint(new StringLengthMibConstraint(min, max));
                    }
                    else {
                        node.addConstraint(new ByteArrayLengthMibConstraint(min, max));
                    }
                }
                if(stopFlag)
                {
                    break;
                }
            }
        }

        else if (constraint instanceof ValueConstraint) {
            int value = Integer.parseInt(
                    ((ValueConstraint) constraint).getValue().toString());

            node.addConstraint(new IntMibConstraint(value));
        }

        else if (constraint instanceof ValueRangeConstraint) {
            // These defaults stand in when a bound's text does not parse as a long, so an open
            // bound still gives a usable range.
            long min = Integer.MIN_VALUE;
            try {
                min = Long.parseLong(((ValueRangeConstraint)
                        constraint).getLowerBound().toString());
            } catch (NumberFormatException e) {}

            long max = Integer.MAX_VALUE;
            try {
                max = Long.parseLong(((ValueRangeConstraint)
                        constraint).getUpperBound().toString());
            } catch (NumberFormatException e) {}

            // Clamping keeps the int casts below from wrapping; a range 0..4294967295 parses fine
            // as long and ends up as 0..Integer.MAX_VALUE.
            if (min < Integer.MIN_VALUE) {
                min = Integer.MIN_VALUE;
            }
            if (max > Integer.MAX_VALUE) {
                max = Integer.MAX_VALUE;
            }

            node.addConstraint(new IntRangeMibConstraint((int) min, (int) max));
        }

        else {
            Trace.logError(decodedStrings[26],decodedStrings[25]);
        }
    }

    /**
     * Copies each symbol's name and value text onto the node; a null array means there are no
     * names and nothing is added.
     */
    private static void applyNamedValues(MibNode node,
                                         MibValueSymbol[] symbols)
    {
        boolean stopFlag = AbstractMibAccess.stopFlag;
        if (symbols == null) {
            return;
        }

        for (int i=0; i<symbols.length; i++) {
            node.addNamedValue(symbols[i].getName(),
                    symbols[i].getValue().toString());
            if(stopFlag)
            {
                break;
            }
        }
    }

    static {

        // Runs after the decodedStrings initializer because static initializers execute in textual
        // order; loader is null until this line.
        loader = new MibLoader();

        // add the default reference paths
        addResourceReferencePath(xorDecode(toXorChars("Dh+7xZl 2e")));
        addResourceReferencePath(xorDecode(toXorChars("Dh+7xZl 2f")));
    }

    /**
     * Returns a fresh char array of the string, with one extra XOR applied only when it has
     * exactly one character; an empty string gives an empty array.
     */
    private static char[] toXorChars(final String s)
    {
        final char[] chars = s.toCharArray();
        if (chars.length == 1) chars[0] ^= 0x57;
        return chars;
    }

    /**
     * XORs each character in place with one of five masks chosen by index modulo 5, so the array
     * passed in is changed and must not be reused.
     */
    private static String xorDecode(final char[] obfuscated)
    {
        final char[] decoded = obfuscated;

        for (int i = 0, len = decoded.length ; i < len ; i++)
        {
            final int mask;
            switch (i % 5)
            {
                case 0: mask = 0x29; break;
                case 1: mask = 0x01; break;
                case 2: mask = 0x49; break;
                case 3: mask = 0x44; break;
                default: mask = 0x57; break;
            }
            decoded[i] ^= mask;
        }

        // Interning makes equal results share one String instance.
        return new String(decoded).intern();
    }
}
