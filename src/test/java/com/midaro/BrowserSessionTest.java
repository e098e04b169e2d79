/*
 * Starts one server for the class, with its logging mode 0 replaced by 1 so that the session logs
 * are written, and writes its hosts, reload and tiles settings into the shared config directory.
 * Each test then drives Handheld devices into the Tiles host (menu item 3, a BROWSER host) and
 * reads what the server sends back. The second test also writes partners.xml into that same
 * directory before its devices connect.
 */
package com.midaro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaro.DeviceSessionTest.Handheld;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Smart tiles in a BROWSER session, and partnerships, through the server as TalteLor starts it (session logs on). */
@Timeout(120)
class BrowserSessionTest {

    /**
     * Tile 1 has two pages; page 2's second element has no text, which the device receives as
     * [null].
     */
    private static final String TILES = """
        <smarttiles><tile id="1" rows="16" cols="20">Main
          <page number="1">One<element type="button" row="1" col="2" height="3" width="8" caption="Go" trans="0">[enter]</element></page>
          <page number="2">Two<element type="button" row="5" col="6" height="3" width="8" caption="Back" trans="0">[tile_next]</element>
            <element type="button" row="9" col="6" height="3" width="8" caption="Stay" trans="0"/></page>
        </tile></smarttiles>""";

    private static ServerProcess server;
    private static Path config;

    @BeforeAll
    static void start() throws Exception {
        // The first string in the settings is replaced by the second.
        server = ServerProcess.start("<logging mode=\"0\"", "<logging mode=\"1\"");
        config = server.dir.resolve("config");
        Files.writeString(config.resolve("hosts.xml"), DeviceSessionTest.HOSTS);
        // reload.xml makes the next connect reread hosts.xml, so the Tiles host is on the menu.
        Files.writeString(config.resolve("reload.xml"), "<reload/>");
        Files.writeString(config.resolve("smarttiles.xml"), TILES);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void tileShowSendsTheTilePagesToTheDeviceAndAnUnknownTileNothing() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.start();
            // Item 3 is Tiles, the third host in HOSTS; command 62 shows the browser session has
            // begun.
            device.choose(3);
            device.await("62");
            // The element fields are column, row, width and height: col 2, row 1, width 8, height
            // 3 give 002 01 008 03; on page 2, col 6 and row 5 give 006 05.
            String page1 = "~61~1~002010080300000Roboto~Go~[enter]~";   // the font for the device type: the default
            device.send("AH~15~[tile_show 1,1]~");
            assertTrue(device.await("61").endsWith(page1), device.seen.toString());
            device.send("AH~15~[tile_show 1,2]~");
            // the element without text after one with text: [null]
            assertTrue(device.await("61").contains("~61~1~006050080300000Roboto~Back~[tile_next]|")
                && device.seen.get(device.seen.size() - 1).endsWith("~Stay~[null]~"), device.seen.toString());
            device.await("25");
            // Tile 7 is not in the file, so nothing is sent for it; the next frame must be tile
            // 1's page, and the log notes the missing ID.
            device.send("AH~15~[tile_show 7,1]~");
            device.send("AH~15~[tile_show 1,1]~");
            assertTrue(device.next(10_000).endsWith(page1), device.seen.toString());
            // a plain key after the mnemonic does not show the tile again
            device.send("AC~61FF00~");
            // next returns null on timeout; String.valueOf keeps the check from throwing.
            assertFalse(String.valueOf(device.next(3_000)).endsWith(page1), device.seen.toString());
            assertTrue(server.log("BluefieldSmartBrowser." + device.code + ".log").contains("Did not find Tile ID 7"));
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void theMatchedPartnershipsSettingsAreUsed() throws Exception {
        try (Handheld first = new Handheld(server); Handheld partner = new Handheld(server)) {
            // The matched partnership joins without asking; the later one would ask first.
            Files.writeString(config.resolve("partners.xml"), "<partners>" + partnership("false", first.mac, partner.mac)
                + partnership("true", "0011223344CC", "0011223344DD") + "</partners>");
            first.start();
            first.choose(3);
            first.await("62");
            // The partner does not use start(): it connects, registers and configures, then waits
            // for the seat check.
            partner.connect();
            partner.register("A3~" + partner.code + "~");
            partner.answerConfiguration("20");
            // Joined at once: the partner's session goes on to its seat check.
            assertTrue(partner.awaitText("eSP0004", 15_000), partner.seen.toString());
            assertFalse(partner.seen.toString().contains("Partner Session"), partner.seen.toString());
        }
    }

    /**
     * Builds one enabled partnership for two MACs; optional is written exactly as given.
     */
    private static String partnership(String optional, String one, String two) {
        return "<partnership enabled=\"true\" description=\"pair\" optional=\"" + optional + "\"><partnerone mac=\"" + one
            + "\"/><partnertwo mac=\"" + two + "\"/></partnership>";
    }
}
