/*
 * Checks that Script.start runs an executable script, a compiled Java class directory and a Python
 * file, each under an env precommand that sets GREETING and inside a chosen working directory.
 * Each program prints the greeting and its real working directory. A second test shows that start
 * returns null for a file that does not exist.
 */
package mainclasses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Script.start of each language, with a precommand that sets GREETING and a directory: each AI
 * prints GREETING and its working directory.
 */
class ScriptTest {
    @TempDir
    Path dir;

    String run(Script script) throws Exception {
        // env with the added GREETING=hello argument puts the variable into the program's
        // environment, which the expected output needs.
        script.setPrecommand("env");
        script.addPrecommand("GREETING=hello");
        script.setDirectory(dir.resolve("work").toString());
        Process process = script.start();
        // All output is read before waitFor, so a full pipe cannot stall the child while the test
        // waits for it.
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return output;
    }

    @Test
    void eachLanguageStartsAfterThePrecommandInTheDirectory() throws Exception {
        Path work = Files.createDirectories(dir.resolve("work"));
        // toRealPath resolves symlinks in the temp path, as pwd -P and realpath do inside the
        // programs, so both sides compare the same path.
        String expected = "hello " + work.toRealPath();

        Path c = dir.resolve("ai");
        Files.writeString(c, "#!/bin/sh\necho \"$GREETING $(pwd -P)\"\n");
        c.toFile().setExecutable(true);
        assertEquals(expected, run(new Script(c.toString(), Language.C)));

        Path java = Files.createDirectories(dir.resolve("java"));
        Files.writeString(java.resolve("Main.java"), "public class Main { public static void main(String[] args) throws Exception {"
                + " System.out.println(System.getenv(\"GREETING\") + \" \" + new java.io.File(\".\").toPath().toRealPath()); } }");
        // A result of 0 means Main.class was compiled next to the source, and the Java Script is
        // then given that directory.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, java.resolve("Main.java").toString()));
        assertEquals(expected, run(new Script(java.toString(), Language.Java)));

        Path python = dir.resolve("ai.py");
        Files.writeString(python, "import os\nprint(os.environ['GREETING'], os.path.realpath(os.getcwd()))\n");
        assertEquals(expected, run(new Script(python.toString(), Language.Python3)));
    }

    @Test
    void aScriptThatCannotStartGivesNoProcess() throws IOException {
        // A missing file yields null instead of a Process.
        assertNull(new Script(dir.resolve("absent").toString(), Language.C).start());
    }
}
