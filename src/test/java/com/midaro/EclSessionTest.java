package com.midaro;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A 5250 session on the host access stand-in as the server runs it (HostSessionMain), with
 * VtSessionTest.Device: the screen size reaches the device, typed keys reach the presentation
 * space and show on the device, a scan into the last field goes with [enter] (the device group's
 * last_field_enter), whose system wait shows on the OIA line ([INH]) and whose full-screen event
 * is recognized as the hosts.xml screen DONE, whose host API 012 (remote command,
 * after the session's substitutions) reaches the device and whose auto-response "ok" is typed in
 * turn; the session ends when the device exits. A session log that can't be opened doesn't stop it.
 */
class EclSessionTest {

    @Test
    @Timeout(90)
    void eclSessionRelaysScreenKeysAndOiaAndRecognizesAScreen() throws Exception {
        try (VtSessionTest.Device device = new VtSessionTest.Device()) {
            Path dir = ServerProcess.workingDirectory("eclsession");
            // a session log that can't be opened (a folder in its place): the session goes on without it
            Files.createDirectories(dir.resolve("logs").resolve("TermBridgeSession.0001.log"));
            Process server = HostSessionMain.process(dir, "5250", device.socket.getLocalPort(),
                    "hosts.xml", "<hosts><host address=\"127.0.0.1\" port=\"23\" emulation=\"5250\" size=\"24x80\">IBM i"
                    + "<recognition enabled=\"true\"><screen id=\"DONE\" show=\"true\">"
                    + "<string row=\"1\" col=\"1\">abc12345</string><response>ok</response>"
                    + "<hostapi number=\"012\">run.exe</hostapi></screen></recognition>"
                    + "</host></hosts>",
                    // A 5250 keyboard map must exist for the device type (the device reports dev).
                    "keyboards.xml", "<keyboards><keyboard rawdevice=\"dev\" host=\"5250\" name=\"test\">"
                    + "<key device=\"1B0001\" host=\"[up]\">Up</key></keyboard></keyboards>",
                    // a group of other addresses without a description goes first; the default still applies
                    "devices.xml", "<devices><device lowrange=\"10.9.9.1\" highrange=\"10.9.9.9\"/>"
                    + "<device><description>Default Device Group</description>"
                    + "<barcodes enable_undefined=\"true\"/><last_field_enter>true</last_field_enter></device></devices>")
                .redirectOutput(dir.resolve("console.txt").toFile())
                .start();
            try {
                // after the "Connecting to" screen, the listener sizes the device to the host screen
                assertTrue(device.waitFor("IBM i...", 30_000), device.text());
                assertTrue(device.waitFor("~37~080~024~", 10_000), device.text());
                device.type("abc");
                assertTrue(device.waitFor("~abc", 10_000), device.text());
                device.send("AD~01~0~05~12345~");
                assertTrue(device.waitFor("[INH]", 10_000), device.text());
                assertTrue(device.waitFor("~29~0~0~07~run.exe~", 10_000), device.text());
                assertTrue(device.waitFor("~okc12345", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(30, TimeUnit.SECONDS), "session did not end");
                assertTrue(Files.readString(dir.resolve("console.txt")).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
        }
    }
}
