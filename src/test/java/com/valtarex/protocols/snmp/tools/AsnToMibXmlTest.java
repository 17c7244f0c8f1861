/*
 * Runs AsnToMibXml as a separate JVM process in a fresh temporary folder and checks what it writes
 * there. A MIB module is turned into XML and a Java descriptor source. The XML is loaded directly,
 * and again through the compiled descriptor class, each time under its own OID so that the two
 * loads can be told apart in the shared MIB tree. An unknown option must make the program print
 * its usage, exit with 1 and write no file.
 */
package com.valtarex.protocols.snmp.tools;

import static com.valtarex.protocols.snmp.MibbleLoaderTest.checkTree;
import static com.valtarex.protocols.snmp.MibbleLoaderTest.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.valtarex.protocols.snmp.MibXmlLoader;

/** The program AsnToMibXml, run as its users run it, in a folder of its own. */
class AsnToMibXmlTest
{
    @TempDir
    Path dir;

    /**
     * Holds the last run's standard output and error together; it serves as the assertion message.
     */
    private String output;

    private int run(String... args) throws Exception
    {
        // The child uses the running JVM's java and the test's class path, so it runs the classes
        // under test.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), AsnToMibXml.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading all the output before waitFor keeps the child from blocking on a full pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return process.waitFor();
    }

    private static List<Path> files(Path folder) throws Exception
    {
        try (Stream<Path> list = Files.list(folder))
        {
            // Only regular files are kept, so the descriptor's package folders under the run
            // folder are left out and the first file at the top is the XML.
            return list.filter(Files::isRegularFile).toList();
        }
    }

    @Test
    void writesTheXmlOfAMibAndADescriptorClassThatLoadsIt() throws Exception
    {
        Path mib = Path.of(getClass().getResource("/asn/TEST-MIB.mib").toURI());
        assertEquals(0, run("-d", "-p", "com.acme.TestMib", "-rr", "asn/ref", mib.toString()), output);

        // The XML loads to the tree that MibbleLoader makes (under another OID, the tree being shared)
        Path xml = files(dir).get(0);
        String text = Files.readString(xml);
        MibXmlLoader.loadMib(new ByteArrayInputStream(text.replace("99970", "99972").getBytes(StandardCharsets.UTF_8)));
        checkTree("1.3.6.1.4.1.99972.1");

        // The descriptor compiles and, once loaded, has loaded its XML from beside it
        Path classes = Files.createDirectories(dir.resolve("classes"));
        Path source = files(dir.resolve("com/acme")).get(0);
        // The system compiler returns 0 when the descriptor compiles against the test's class
        // path.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", System.getProperty("java.class.path"), "-d", classes.toString(), source.toString()));
        // The XML beside the class gets a third OID, 99973, so the node checked below can only
        // come from the descriptor's own loading.
        Files.writeString(classes.resolve("com/acme").resolve(xml.getFileName()), text.replace("99970", "99973"));
        // The test's class loader is the parent, so the descriptor sees the same MibXmlLoader and
        // tree as the test.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() }, getClass().getClassLoader()))
        {
            // The true flag initializes the class, which runs its static initializers, rather than
            // only loading it.
            Class.forName("com.acme.TestMib", true, loader);
        }
        assertEquals("testName", node("1.3.6.1.4.1.99973.1.1").getName());
    }

    @Test
    void anUnknownOptionPrintsTheUsageAndExits1() throws Exception
    {
        assertEquals(1, run("-x", "TEST-MIB.mib"));
        assertTrue(output.contains(AsnToMibXml.class.getName()), output);
        // The failed run wrote nothing into its folder.
        assertEquals(List.of(), files(dir));
    }
}
