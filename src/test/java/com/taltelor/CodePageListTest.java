/*
 * Runs each code-page listing `main` with no arguments, captures what it prints and checks the
 * heading line and that a UTF-8 row is listed.
 */
package com.taltelor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CodePageListTest {

    /**
     * Swaps `System.out` for an in-memory UTF-8 stream while the program runs; the `finally` puts
     * the old stream back even if the program throws, so later tests do not print into this
     * buffer.
     */
    private static String run(Runnable program) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            program.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void vtaclListsCodePages() {
        String text = run(() -> VTacl.main(new String[0]));
        assertTrue(text.startsWith("Available VTACL Code Pages"), text);
        // The leading newline ties the UTF-8 entry to the start of a row, and the trailing ", "
        // leaves the last column unchecked.
        assertTrue(text.contains("\nUTF-8, UTF-8, true, "), text);
    }

    @Test
    void taclListsCodePages() {
        String text = run(() -> Tacl.main(new String[0]));
        assertTrue(text.startsWith("Available SmartTEK Code Pages"), text);
        assertTrue(text.contains("\nUTF-8, UTF-8, true, "), text);
    }
}
