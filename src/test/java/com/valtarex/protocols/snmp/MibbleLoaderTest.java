/*
 * Loads ASN.1 MIB modules from test resources through MibbleLoader and checks the resulting
 * MibNode entries by OID. Each check covers the name, a numeric type, an access string, a numeric
 * status and the exact constraint list. checkTree is public and takes the root as a parameter, so
 * TEST-MIB's expectations can be applied under another root. A folder registered with
 * addReferencePath supplies TEST-MIB's imports. A syntax error or a duplicated OID must make the
 * load throw IOException.
 */
package com.valtarex.protocols.snmp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** ASN.1 MIB modules loaded through MibbleLoader into the MIB tree. */
public class MibbleLoaderTest
{
    static File asn(String name) throws Exception
    {
        // getResource returns null for a missing resource, which makes toURI throw
        // NullPointerException. The resource must also resolve to a file URI for the File
        // constructor, not to an entry inside a jar.
        return new File(MibbleLoaderTest.class.getResource("/asn/" + name).toURI());
    }

    public static MibNode node(String oid)
    {
        // Non-numeric parts throw NumberFormatException from parseInt.
        return MibNode.getNode(new AsnObjectIdentifier(
            Arrays.stream(oid.split("\\.")).mapToInt(Integer::parseInt).toArray()));
    }

    private static MibNode check(String oid, String name, int type, String access, int status,
        MibConstraint... constraints)
    {
        MibNode node = node(oid);
        assertEquals(name, node.getName());
        assertEquals(type, node.getType(), name);
        // Access is folded into "r", "w", "rw" or "", so one comparison covers both flags; tables,
        // entries and the index expect "".
        assertEquals(access, (node.isReadable() ? "r" : "") + (node.isWritable() ? "w" : ""), name);
        assertEquals(status, node.getStatus(), name);
        // Constraints compare as lists, so order and count both matter and the constraint classes
        // must define equals.
        assertEquals(Arrays.asList(constraints), node.getConstraints(), name);
        return node;
    }

    /** Checks the nodes of asn/TEST-MIB.mib, with root the OID of its module identity. */
    public static void checkTree(String root)
    {
        assertTrue(node(root).getMibs().containsKey("TEST-MIB"));
        assertEquals("The name.",
            check(root + ".1", "testName", 6, "rw", 3, new StringLengthMibConstraint(0, 32)).getDescription());
        check(root + ".2", "testLevel", 1, "r", 4, new IntRangeMibConstraint(0, 10), new IntRangeMibConstraint(20, 30));
        assertEquals(Map.of("off", "0", "on", "1"), check(root + ".3", "testMode", 1, "rw", 3).getNamedValues());
        check(root + ".4", "testAddr", 8, "r", 5, new ByteArrayLengthMibConstraint(4, 4));
        check(root + ".5", "testFixed", 3, "r", 3, new ByteArrayLengthMibConstraint(6, 6));
        assertEquals(Map.of("red", "0", "green", "1"), check(root + ".6", "testFlags", 3, "r", 3).getNamedValues());
        check(root + ".7", "testTable", 5, "", 3);
        MibNode index = check(root + ".7.1.1", "testIndex", 1, "", 3, new IntMibConstraint(7));
        assertEquals(List.of(index), check(root + ".7.1", "testEntry", 4, "", 3).getIndexes());
        check(root + ".7.1.2", "testLabel", 3, "rw", 3, new ByteArrayLengthMibConstraint(1, 16));
        // A row that AUGMENTS testEntry has its index
        assertEquals(List.of(index), check(root + ".8.1", "testExtEntry", 4, "", 3).getIndexes());
    }

    @Test
    void loadsAModuleWithImportsFromTheSmiAndAReferenceFolder() throws Exception
    {
        MibbleLoader.addReferencePath(asn("ref"));
        MibbleLoader.loadMib(asn("TEST-MIB.mib"));
        checkTree("1.3.6.1.4.1.99970.1");
        // getTypeSymbol keeps the declared type name, while checkTree asserts only the numeric
        // type 1 for this node.
        assertEquals("Integer32", node("1.3.6.1.4.1.99970.1.2").getTypeSymbol());
    }

    @Test
    void loadsTheModulesOfAFolderWrittenInSmiV1() throws Exception
    {
        MibbleLoader.loadMib(asn("ref"));
        check("1.3.6.1.4.1.99970.2", "refCount", 1, "r", 2, new IntRangeMibConstraint(0, Integer.MAX_VALUE));
        check("1.3.6.1.4.1.99970.3", "refSpare", 1, "w", 1, new IntRangeMibConstraint(0, 7));
    }

    @Test
    void aSyntaxErrorOrADuplicatedOidAbortsTheLoad() throws Exception
    {
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(asn("ref/bad.txt")));
        // The duplicate load throws, yet dupOne, registered before the failure, stays in the tree,
        // and the node at .2 is not named dupAfter.
        assertThrows(IOException.class, () -> MibbleLoader.loadMib(asn("DUP-MIB.mib")));
        assertEquals("dupOne", node("1.3.6.1.4.1.99971.1").getName());
        assertNotEquals("dupAfter", node("1.3.6.1.4.1.99971.2").getName());
    }
}
