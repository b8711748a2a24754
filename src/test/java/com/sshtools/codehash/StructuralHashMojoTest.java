/*
 * Tests a Maven goal that finds classes carrying a given annotation in the compile source roots
 * and writes a properties file mapping each class name to a hex hash. Each test writes Java
 * sources into a temporary folder, runs a freshly configured mojo through run, and reads back the
 * file it wrote. The hash must survive comment edits but change when code changes, and no file may
 * appear when nothing matches.
 */
package com.sshtools.codehash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.maven.project.MavenProject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StructuralHashMojoTest {

    /**
     * JUnit makes a new folder per test, so repeated runs within one test overwrite the same
     * output file.
     */
    @TempDir
    Path dir;

    /**
     * Runs a fresh mojo over the given source roots, with its fields set by reflection as Maven does.
     *
     * @param sourceRoots the compile source roots
     * @return the properties file the goal writes (it may not exist)
     * @throws Exception if the goal or the reflection fails
     */
    private Path run(Path... sourceRoots) throws Exception {
        var project = new MavenProject();
        // The written file is expected under META-INF inside this output directory, as the
        // returned path shows.
        project.getBuild().setOutputDirectory(dir.resolve("classes").toString());
        for (var root : sourceRoots) {
            project.addCompileSourceRoot(root.toString());
        }
        var mojo = new StructuralHashMojo();
        set(mojo, "project", project);
        set(mojo, "annotationName", "com.example.Tracked");
        set(mojo, "outputFile", "hashes.properties");
        mojo.execute();
        return dir.resolve("classes/META-INF/hashes.properties");
    }

    /**
     * getDeclaredField sees only fields declared on the class itself, not inherited ones.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        var field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Path write(Path root, String file, String source) throws IOException {
        var path = root.resolve(file);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, source);
    }

    private static Properties read(Path file) throws IOException {
        var properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void hashesAnnotatedClassesIgnoringComments() throws Exception {
        var src = dir.resolve("src");
        var a = write(src, "p/A.java", "package p;\n@Tracked\npublic class A { int x; }\n");
        write(src, "p/B.java", "package p;\n@com.example.Tracked\nclass B {}\n");
        write(src, "p/C.java", "package p;\nclass C {}\n");
        write(src, "D.java", "@Tracked\nclass D {}\n");

        var hashes = read(run(src));
        // Only A and B count: C has no annotation, and D, though annotated, sits in the default
        // package.
        assertEquals(2, hashes.size());
        var hash = hashes.getProperty("p.A");
        // 64 lowercase hex digits is a 256-bit digest.
        assertTrue(hash.matches("[0-9a-f]{64}"), hash);
        assertTrue(hashes.getProperty("p.B").matches("[0-9a-f]{64}"));

        // Adding doc, line and block comments must leave the hash unchanged.
        Files.writeString(a, "/** Doc. */\npackage p;\n// note\n@Tracked\npublic class A { /* c */ int x; }\n");
        assertEquals(hash, read(run(src)).getProperty("p.A"));

        Files.writeString(a, "package p;\n@Tracked\npublic class A { long x; }\n");
        // Changing int to long is a structural change, so the hash must differ.
        assertNotEquals(hash, read(run(src)).getProperty("p.A"));
    }

    @Test
    void writesNothingWithoutAnnotatedClasses() throws Exception {
        var src = dir.resolve("src");
        write(src, "p/C.java", "package p;\nclass C {}\n");

        // A nonexistent root is passed too; the goal must not fail on it.
        assertFalse(Files.exists(run(src, dir.resolve("missing"))));
    }
}
