/*
 * Loads and initialises every class found under target/classes, so any static initialiser that
 * throws fails the test. The final count check keeps the test from passing after walking an empty
 * or wrong directory.
 */
package com.valtarex.protocols;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** Every compiled class, string tables included, initialises without an exception. */
class ClassLoadingTest
{
    @Test
    void everyClassInitialises() throws IOException, ClassNotFoundException
    {
        Path root = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root))
        {
            files = walk.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : files)
        {
            // A relative path such as a/b/C$D.class becomes a.b.C$D, a name that Class.forName
            // accepts for nested classes too.
            String name = root.relativize(file).toString().replace(".class", "").replace('/', '.');
            // Passing true runs static initialisers, and those are what the test checks.
            Class.forName(name, true, getClass().getClassLoader());
        }
        assertTrue(files.size() > 10);
    }
}
