/*
 * Tests the admin requests that act on live device sessions: terminate, shutdown, mnemonic,
 * takeover and monitor. One shared server, started by authorizedServer with session logs and usage
 * tracking turned on, serves all tests but the shutdown test, which starts its own server because
 * it stops it. browser opens a handheld device on host 3 and returns once the device has seen a 62
 * message. Each test checks its effect through the device's replies, a 05 existence query or the
 * server's log files.
 */
package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaro.DeviceSessionTest.Handheld;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The admin requests on device sessions, from 127.0.0.1 authorized as 0E would authorize it
 * (AuthorizedServerMain); the devices run BROWSER sessions, which need no seat.
 */
@Timeout(180)
class AdminSessionTest {

    private static ServerProcess server;

    @BeforeAll
    static void start() throws Exception {
        server = authorizedServer();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /** Session logs on (mode 2) and usage tracking on, reloaded by admin request 20; BROWSER is host 3. */
    static ServerProcess authorizedServer() throws Exception {
        // hosts.xml and reload.xml are written before espadmin.xml is edited, so the reload
        // requested below reads all three files.
        ServerProcess s = ServerProcess.start(AuthorizedServerMain.class);
        Path config = s.dir.resolve("config");
        Files.writeString(config.resolve("hosts.xml"), DeviceSessionTest.HOSTS);
        Files.writeString(config.resolve("reload.xml"), "<reload/>");
        Path admin = config.resolve("espadmin.xml");
        // The replaceAll keeps the captured prefix, so usage_enabled="N" becomes
        // usage_enabled="Y".
        Files.writeString(admin, Files.readString(admin).replace("mode=\"0\"", "mode=\"2\"")
            .replaceAll("(usage|session|userid)_enabled=\"N\"", "$1_enabled=\"Y\""));
        // The 100 ms timeout waits for no reply; the loop below then polls the log for up to 100 ×
        // 100 ms = 10 s and returns even if the reload line never appears.
        s.request("A8~20~", 100);
        for (int i = 0; i < 100 && !s.log("TalteLorManager.log").contains("Reload of espadmin.xml"); i++) {
            Thread.sleep(100);
        }
        return s;
    }

    static Handheld browser(ServerProcess s) throws Exception {
        Handheld device = new Handheld(s);
        device.start();
        device.choose(3);
        device.await("62");
        return device;
    }

    /** Every log whose name starts so, as one text. */
    static String logs(String prefix) throws Exception {
        StringBuilder text = new StringBuilder();
        // The glob prefix + "*" matches names such as BluefieldSmartBrowser plus any suffix.
        try (DirectoryStream<Path> files = Files.newDirectoryStream(server.dir.resolve("logs"), prefix + "*")) {
            for (Path f : files) {
                text.append(Files.readString(f, StandardCharsets.ISO_8859_1));
            }
        }
        return text.toString();
    }

    @Test
    void terminateDisconnectsTheNamedDeviceOnly() throws Exception {
        try (Handheld one = browser(server); Handheld two = browser(server)) {
            // Only the named device gets a 16 reply carrying 1; the 05 query below still answers Y
            // for the other device.
            server.request("A8~02~" + one.code + "~", 100);
            assertTrue(one.await("16").contains("~16~1~"), one.seen.toString());
            assertTrue(one.sessionEnds());
            assertEquals("A9~05~" + two.code + "~Y~", server.request("A8~05~" + two.code + "~", 3000));
            // The surviving device ends its own session so the shared server has no sessions left.
            two.send("AA~16~");
            assertTrue(two.sessionEnds());
        }
    }

    @Test
    void shutdownWithTheUptimeTellsEveryDeviceAndStopsTheServer() throws Exception {
        try (ServerProcess s = authorizedServer(); Handheld one = browser(s); Handheld two = browser(s)) {
            // The right value is the uptime of the last 06 reply, in milliseconds.
            String[] f = s.request("A8~06~", 3000).split("~");
            // Fields 2 to 5 are days, hours, minutes and seconds; for example 0, 1, 2 and 3 give
            // ((0·24+1)·60+2)·60000 + 3·1000 = 3723000.
            long millis = ((Long.parseLong(f[2]) * 24 + Long.parseLong(f[3])) * 60 + Long.parseLong(f[4])) * 60_000
                + Long.parseLong(f[5]) * 1000;
            // The value one second too high goes first and must be denied, which the log check
            // below proves; only the exact uptime then shuts the server down.
            s.request(String.format("A8~07~%011d~", millis + 1000), 100);
            s.request(String.format("A8~07~%011d~", millis), 100);
            one.await("16");
            two.await("16");
            assertTrue(s.waitFor(30));
            assertTrue(s.log("TalteLorManager.log").contains("~" + String.format("%011d", millis + 1000) + "~' is denied."));
        }
    }

    @Test
    void mnemonicReachesTheBrowserSession() throws Exception {
        try (Handheld device = browser(server)) {
            server.request("A8~1B~" + device.code + "~[tile_next]", 100);
            // Polls for up to 50 × 100 ms = 5 s before the final check.
            for (int i = 0; i < 50 && !logs("BluefieldSmartBrowser").contains("processed a [tile_next]"); i++) {
                Thread.sleep(100);
            }
            assertTrue(logs("BluefieldSmartBrowser").contains("processed a [tile_next] mnemonic"));
            assertTrue(!server.log("TalteLorManager.log").contains("Exception in adminSendMnemonicCommand"));
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void takeoverDisconnectsTheDeviceAndRecordsTheNewOwner() throws Exception {
        try (Handheld device = browser(server)) {
            server.request("A8~0D~" + device.code + "~NEWOWNER0001~", 100);
            device.await("16");
            for (int i = 0; i < 50 && !logs("TesseraHandler").contains("after Session Takeover"); i++) {
                Thread.sleep(100);
            }
            assertTrue(logs("TesseraHandler").contains("Recording Usage Tracking session startup for UID"));
            assertTrue(!server.log("TalteLorManager.log").contains("Exception in adminSessionTakeover"));
            // After a takeover the device is disconnected, but the session still exists and the 05
            // query answers Y.
            assertEquals("A9~05~" + device.code + "~Y~", server.request("A8~05~" + device.code + "~", 3000));
        }
    }

    @Test
    void monitorGetsTheDevicesScreenUntilAskedAgain() throws Exception {
        try (Handheld device = browser(server); DatagramSocket monitor = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Without this timeout, receive would block forever if the server stopped sending.
            monitor.setSoTimeout(10_000);
            // The name is padded to 15 characters and the port to 5 digits, so port 5000 is sent
            // as 05000.
            String request = String.format("A8~09~%s~%-15s~%05d~", device.code, "watcher", monitor.getLocalPort());
            server.request(request, 100);
            StringBuilder seen = new StringBuilder();
            // Screen datagrams are collected until one carries a 62, then checked for a 14 and the
            // browser's text.
            while (!seen.toString().contains("~62~")) {
                DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                monitor.receive(p);
                seen.append(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1)).append('\n');
            }
            assertTrue(seen.toString().contains("~14~") && seen.toString().contains("Browser"), seen.toString());
            device.await("62");
            // Sending the same request again ends the monitoring, which is answered with a 16
            // reply carrying 2.
            server.request(request, 100);
            DatagramPacket end = new DatagramPacket(new byte[2048], 2048);
            monitor.receive(end);
            assertTrue(new String(end.getData(), 0, end.getLength()).contains("~16~2~"));
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }
}
