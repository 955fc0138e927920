/*
 * Runs ContextFinder.main on source written to a temporary file with a line number, and compares
 * its captured standard output with expected JSON naming the innermost declaration around that
 * line, or with an error message for unparsable input.
 */
package org.example;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ContextFinderTest {

    private static final String SAMPLE = String.join("\n",
            "package demo;",
            "",
            "/**",
            " * A \"sample\" class.",
            " * Second \\ line.",
            " */",
            "public class Sample {",
            "    private int count;",
            "",
            "    /** Adds one. */",
            "    public void add() {",
            "        count++;",
            "    }",
            "",
            "    static class Inner {",
            "        void run() {",
            "            System.out.println(1);",
            "        }",
            "    }",
            "}");

    @TempDir
    Path dir;

    private String run(String content, int line) throws Exception {
        Path file = dir.resolve("Sample.java");
        Files.writeString(file, content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Standard output is swapped for an in-memory stream so that main's printed result can be
        // returned; the finally block restores it even if main throws.
        System.setOut(new PrintStream(out, true));
        try {
            ContextFinder.main(new String[]{file.toString(), String.valueOf(line)});
        } finally {
            System.setOut(original);
        }
        return out.toString().trim();
    }

    @Test
    void printsTheInnermostDeclarationOfALine() throws Exception {
        assertEquals("{\"type\":\"Method\",\"range\":\"16-18\",\"javadoc\":null}", run(SAMPLE, 17));
        assertEquals("{\"type\":\"Method\",\"range\":\"11-13\",\"javadoc\":\"Adds one.\\n\"}", run(SAMPLE, 11));
        // Quotes and backslashes in the Javadoc come out escaped.
        assertEquals("{\"type\":\"class\",\"range\":\"7-20\",\"javadoc\":\"A \\\"sample\\\" class.\\nSecond \\\\ line.\\n\"}",
                run(SAMPLE, 8));
        assertEquals("{\"type\":\"File\"}", run(SAMPLE, 1));
    }

    @Test
    void reportsAFileThatDoesNotParse() throws Exception {
        assertEquals("Error: Unable to parse the file.", run("@@@ ### !!!", 1));
    }
}
