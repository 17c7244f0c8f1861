/*
 * Exercises MIB XML handling. MibXmlLoader loads a file, a folder or a stream into the tree under
 * MibNode.getRoot(), and MibXmlExporter writes a loaded module back as text. MibPath resolves
 * symbolic and numeric names, and AsnMibConversionHelper converts Java values to and from ASN
 * objects under each node's constraints. testNode loads the test file again on every call, so the
 * tests expect a repeated load to leave lookups working. RESOURCES is relative to the working
 * directory, so the tests must run from the project root.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** MIB XML: loading a file, a folder and a stream, the exporter, MIB names, the conversion rules. */
class MibXmlTest
{
    private static final File RESOURCES = new File("src/test/resources");

    private static String export(String mib, boolean descriptions) throws Exception
    {
        MibXmlExporter exporter = new MibXmlExporter();
        exporter.setExportDescriptions(descriptions);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(mib, out);
        // The export is decoded as UTF-8, the charset Files.readString uses by default, so a file
        // written by the exporter compares equal as a string.
        return out.toString(StandardCharsets.UTF_8);
    }

    private static MibPath path(String name) throws Exception
    {
        return new MibPath(MibNode.getRoot(), name);
    }

    private static MibNode testNode(String name) throws Exception
    {
        MibXmlLoader.loadMib(new File(RESOURCES, "VALTAREX-TEST-MIB.xml"));
        return MibPath.getNode(path(name));
    }

    @Test
    void aFileExportsAsWrittenAndItsExportLoadsBackToTheSameTree() throws Exception
    {
        File file = new File(RESOURCES, "VALTAREX-TEST-MIB.xml");
        MibXmlLoader.loadMib(file);
        String text = Files.readString(file.toPath());
        // The resource file is itself the expected exporter output, so any change to its
        // formatting breaks this assertion.
        assertEquals(text, export("VALTAREX-TEST-MIB", true));
        assertFalse(export("VALTAREX-TEST-MIB", false).contains("second line"));

        // the export, moved to another module and oid, loaded from a stream
        String copy = text.replace("VALTAREX-TEST-MIB", "VALTAREX-COPY-MIB")
            .replace("1.3.6.1.4.1.99999", "1.3.6.1.4.1.99998").replace("\"99999\"", "\"99998\"");
        // The module name and enterprise OID are changed, the OID also where it appears as a
        // quoted arc, so the copy does not overlap the module already loaded; its export must
        // again equal its own text.
        MibXmlLoader.loadMib(new ByteArrayInputStream(copy.getBytes(StandardCharsets.UTF_8)));
        assertEquals(copy, export("VALTAREX-COPY-MIB", true));
        assertTrue(Mib.getAllMibs().containsKey("VALTAREX-COPY-MIB"));
    }

    @Test
    void aFolderLoadsItsMibFilesAndNamesResolve() throws Exception
    {
        // the folder also holds a file that is no MIB XML, which is skipped
        MibXmlLoader.loadMib(new File(RESOURCES, "mibs"));
        assertTrue(Mib.getAllMibs().containsKey("IF-MIB"));
        // A dotted instance, a table plus column, and the bracket form all resolve to OIDs, with
        // the index 3 appended as the last arc.
        assertEquals("1.3.6.1.2.1.1.1.0", MibPath.getOid(path("sysDescr.0")).getStringValue());
        assertEquals("1.3.6.1.2.1.2.2.1.2.3", MibPath.getOid(path("ifTable.ifDescr.3")).getStringValue());
        assertEquals("1.3.6.1.2.1.2.2.1.2.3", MibPath.getOid(path("ifDescr[3]")).getStringValue());
        assertEquals("sysDescr", MibPath.getNode(path("1.3.6.1.2.1.1.1.0")).getName());
        assertFalse(MibPath.isTable(path("sysDescr.0")));
        // Both bad names fail while the MibPath is built, not at a later lookup.
        assertThrows(ExceptionUnknownMibName.class, () -> path("sysDescr.0.ifDescr"));
        assertThrows(ExceptionUnknownMibName.class, () -> path("noSuchObject"));

        MibPath table = path("ifTable");
        assertTrue(MibPath.isTable(table));
        // matchIndex renders an OID relative to the path: from the table it gives the column plus
        // index, from the column only the index, and null for an OID outside the table.
        assertEquals("ifDescr[3]", MibPath.matchIndex(table, MibPath.getOid(path("ifDescr.3"))));
        assertEquals("[3]", MibPath.matchIndex(path("ifDescr"), MibPath.getOid(path("ifDescr.3"))));
        assertNull(MibPath.matchIndex(table, MibPath.getOid(path("sysDescr.0"))));
        // sysDescr lies under 1.3.6.1.2.1.1 and ifTable under 1.3.6.1.2.1.2, so this order follows
        // the OIDs; by name ifTable would sort first.
        assertTrue(path("sysDescr").compareTo(table) < 0);
    }

    @Test
    void integersKeepTheirRangesValuesAndNames() throws Exception
    {
        MibNode level = testNode("testLevel");
        // 10 and the string "20" are accepted while 11 throws, so the node's allowed values have a
        // gap between 10 and 20.
        assertEquals(10, ((AsnInteger32) AsnMibConversionHelper.convertFromJavaToAsn(10, level)).getIntegerValue());
        assertEquals(20, ((AsnInteger32) AsnMibConversionHelper.convertFromJavaToAsn("20", level)).getIntegerValue());
        assertThrows(IllegalArgumentException.class, () -> AsnMibConversionHelper.convertFromJavaToAsn(11, level));

        MibNode mode = testNode("testMode");
        // Named values convert both ways. A number with no name comes back as the Integer itself,
        // while an unknown name throws IllegalArgumentException caused by ExceptionBadEnumValue.
        assertEquals(2, ((AsnInteger32) AsnMibConversionHelper.convertFromJavaToAsn("off", mode)).getIntegerValue());
        assertEquals("on", AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(1), mode));
        assertEquals(7, AsnMibConversionHelper.convertFromAsnToJava(new AsnInteger32(7), mode));
        IllegalArgumentException x = assertThrows(IllegalArgumentException.class,
            () -> AsnMibConversionHelper.convertFromJavaToAsn("dim", mode));
        assertInstanceOf(ExceptionBadEnumValue.class, x.getCause());
    }

    @Test
    void octetsKeepTheirLengthsAndTypes() throws Exception
    {
        MibNode name = testNode("testName");
        assertEquals("abc", AsnMibConversionHelper.convertFromAsnToJava(
            AsnMibConversionHelper.convertFromJavaToAsn("abc", name), name));
        // Empty and nine-character strings are refused while "abc" passes.
        assertThrows(IllegalArgumentException.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("", name));
        assertThrows(IllegalArgumentException.class, () -> AsnMibConversionHelper.convertFromJavaToAsn("abcdefghi", name));

        MibNode key = testNode("testKey");
        // Byte arrays stay byte arrays on the way back, and three bytes are refused where four
        // pass.
        AsnObject asn = AsnMibConversionHelper.convertFromJavaToAsn(new byte[] {1, 2, 3, 4}, key);
        assertInstanceOf(byte[].class, AsnMibConversionHelper.convertFromAsnToJava(asn, key));
        assertThrows(IllegalArgumentException.class,
            () -> AsnMibConversionHelper.convertFromJavaToAsn(new byte[3], key));

        MibNode address = testNode("testAddress");
        // testAddress turns a dotted string into an AsnIpAddress and back, while byte arrays for
        // testBlob become AsnOpaque.
        asn = AsnMibConversionHelper.convertFromJavaToAsn("10.1.2.3", address);
        assertInstanceOf(AsnIpAddress.class, asn);
        assertEquals("10.1.2.3", AsnMibConversionHelper.convertFromAsnToJava(asn, address));
        assertInstanceOf(AsnOpaque.class, AsnMibConversionHelper.convertFromJavaToAsn(new byte[2], testNode("testBlob")));
    }
}
