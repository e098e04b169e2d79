package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A TESS session as the server runs it (HostSessionMain): it connects to the Tess host of
 * hosts.xml (the stand-in TessHost) and the host's commands build the screen that reaches the device
 * (VtSessionTest.Device, a UDP socket) as print commands; keys from the device reach the host as
 * the reply frame, and so do a scan (AD packet) once the host has unlocked the field again and a
 * tap on a button (AG packet); a pass-through print job reaches the device printer (38/39/40);
 * the session ends when the host drops the connection (after the code's wait of up to 30 s on its
 * "SESSION TERMINATED" message) or when the device exits. A device that reports a colour display
 * (its configuration reply) gets the screen's colours.
 */
class TessSessionTest {

    @Test
    @Timeout(120)
    void tessSessionRelaysScreenAndKeysAndEndsWithTheHost() throws Exception {
        try (TessHost host = new TessHost(); VtSessionTest.Device device = new VtSessionTest.Device()) {
            Path dir = ServerProcess.workingDirectory("tesssession");
            Process server = start(dir, host.port(), device);
            try {
                assertEquals("7I", host.next(30_000));
                // field 0: fixed text HELLO on row 0; field 1: a 10-wide entry field on row 2, opened
                host.host("zEi000A\u00005u05HELLOi120\u0003\u0000:o1");
                assertEquals("7H", host.next(10_000));
                assertTrue(device.waitFor("HELLO", 10_000), device.text());
                device.type("a\r");
                assertEquals("7RF01=11a", host.next(10_000));
                // the host unlocks field 1; a scan (AD~type~0~length~data~) fills it and, as the
                // device group's last_field_enter asks, sends it with Enter
                host.host("o1");
                assertEquals("7H", host.next(10_000));
                device.send("AD~01~0~05~12345~");
                assertEquals("7RF01=1512345", host.next(10_000));
                // field 2: a button (g n B, no procedure) on row 4; a tap there (AG~col~row~, hex,
                // 1-based) presses it; a pass-through print job (> channel format size data) is
                // spooled by the next open and reaches the device printer
                host.host("i240\u0001\u00002u22OKg2B/>005PRINTo1");
                assertEquals("7H", host.next(10_000));
                assertTrue(device.waitFor("~39~0005~PRINT~", 10_000), device.text());
                assertTrue(device.waitFor("OK", 10_000), device.text());
                device.send("AG~01~05~");
                assertEquals("7RF02", host.next(10_000));
                host.close();
                assertTrue(server.waitFor(90, TimeUnit.SECONDS), "session did not end");
                assertTrue(Files.readString(dir.resolve("console.txt")).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
        }
    }

    @Test
    @Timeout(60)
    void colourDeviceGetsTheScreensColoursAndEndsTheSession() throws Exception {
        try (TessHost host = new TessHost(); VtSessionTest.Device device = new VtSessionTest.Device('1')) {
            Path dir = ServerProcess.workingDirectory("tesssession");
            Process server = start(dir, host.port(), device);
            try {
                assertEquals("7I", host.next(30_000));
                host.host("zEi000A\u00005u05HELLO");
                assertEquals("7H", host.next(10_000));
                // each cell whose colour changes comes as 0xFB and the colour (a monochrome device gets HELLO)
                assertTrue(device.waitFor("\u00fb\u0017H\u00fbpELLO", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(30, TimeUnit.SECONDS), "session did not end");
                assertEquals("<closed>", host.next(10_000));
                assertTrue(Files.readString(dir.resolve("console.txt")).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
        }
    }

    /** Starts HostSessionMain in a temporary working directory with config/ for one TESS host. */
    private static Process start(Path dir, int hostPort, VtSessionTest.Device device) throws IOException {
        return HostSessionMain.process(dir, "TESS", device.socket.getLocalPort(),
                "hosts.xml", "<hosts><host address=\"127.0.0.1\" port=\"" + hostPort
                + "\" emulation=\"TESS\" size=\"24x80\">TESS"
                + "<property constant=\"session_auto_reconnect\" value=\"false\"/>"
                + "<property constant=\"TAP_CURSOR_MOVEMENT\" value=\"true\"/></host></hosts>",
                // A TESS keyboard map must exist for the device type (the device reports dev).
                // Enter maps to LF, the code TCLPS sends for [enter]: mnemonics of 5+ characters do
                // not survive EspUtility.processSubstitutions, whose escape placeholder is a hidden
                // (empty) string.
                "keyboards.xml", "<keyboards><keyboard rawdevice=\"dev\" host=\"TESS\" name=\"test\">"
                + "<key device=\"1B0001\" host=\"[esc]\">Escape</key>"
                + "<key device=\"0D0001\" host=\"&#10;\">Enter</key>"
                + "</keyboard></keyboards>",
                // Scans pass only where the device group allows them: undefined barcode types here.
                "devices.xml", "<devices><device><description>Default Device Group</description>"
                + "<barcodes enable_undefined=\"true\"/><last_field_enter>true</last_field_enter></device></devices>")
            .redirectOutput(dir.resolve("console.txt").toFile())
            .start();
    }
}
