package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midaro.DeviceSessionTest.Handheld;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Usage tracking from the program's start: every usage_tracking setting on, statistics to the
 * database and the log each minute, device authentication. Two devices at once run BROWSER
 * sessions; the tables are read back through the iQ server's /iq_query.
 */
@Timeout(180)
class UsageTrackingTest {

    private final HttpClient iq = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private ServerProcess server;

    @Test
    void browserSessionsLeaveEachDevicesOwnRowsAndStatisticsLines() throws Exception {
        try (ServerProcess started = ServerProcess.start("oneperip=\"Y\"", "oneperip=\"N\"",
                "usage_enabled=\"N\"", "usage_enabled=\"Y\"", "statistics_enabled=\"none\"", "statistics_enabled=\"both\"",
                "userid_enabled=\"N\"", "userid_enabled=\"Y\"", "<statistics interval=\"0\"", "<statistics interval=\"1\"",
                "<keyring/>", "<keyring/><authenticate device_authentication=\"1\"/>");
             Handheld a = new Handheld(started); Handheld b = new Handheld(started)) {
            server = started;
            Path config = server.dir.resolve("config");
            Files.writeString(config.resolve("hosts.xml"), DeviceSessionTest.HOSTS);
            Files.writeString(config.resolve("reload.xml"), "<reload/>");
            Handheld[] devices = {a, b};
            for (Handheld device : devices) {
                device.connect();
                device.register("A3~" + device.code + "~");
                device.answerConfiguration("20");
                device.await("44");   // the device-management look-up's system information request
                assertTrue(device.awaitText("Enter ID:", 15_000), device.seen.toString());
                // USAGE and USERID have their own updater threads, and a USERID row needs the USAGE row
                // first (foreign key): the ID is typed once the device's USAGE row is there.
                while (!query("SELECT SLUID FROM USAGE WHERE SLUID='" + device.mac + "'").contains(device.mac)) {
                    Thread.sleep(100);
                }
                for (char c : ("ID" + device.mac).toCharArray()) {
                    device.send(String.format("AC~%02XFF00~", (int) c));
                }
                device.send("AH~07~[enter]~");
                device.await("23");
                assertTrue(device.seen.stream().anyMatch(c -> c.endsWith("~Tracking Usage...~")), device.seen.toString());
                device.choose(3);
                device.await("62");
            }
            // The statistics log's row: session id, the device's address and its MAC.
            long end = System.currentTimeMillis() + 90_000;
            while (!(row(a) && row(b)) && System.currentTimeMillis() < end) {
                a.next(200);
                b.next(200);
            }
            assertTrue(row(a) && row(b), server.log("TalteLorStats.log"));
            for (Handheld device : devices) {
                device.send("AA~16~");
                assertTrue(device.sessionEnds());
            }
            for (Handheld device : devices) {
                String uid = "'" + device.mac + "'";
                assertEquals("{\"data\":[{\"MACADDRESS\":\"" + device.mac + "\",\"SUPPORTDM\":\"S\","
                    + "\"LASTSESSIONID\":\"" + device.code + "\",\"DEVICETYPE\":\"DEV\"}]}",
                    query("SELECT MACADDRESS, SUPPORTDM, LASTSESSIONID, DEVICETYPE FROM USAGE WHERE SLUID=" + uid));
                String user = "\"USERNAME\":\"ID" + device.mac + "\",\"USERSTATUS\":\"";
                String session = "\",\"SESSIONID\":\"" + device.code + "\"}";
                assertEquals("{\"data\":[{" + user + "Recorded via Device Authentication" + session + ",{" + user
                    + "Session Ended" + session + "]}",
                    query("SELECT USERNAME, USERSTATUS, SESSIONID FROM USERID WHERE USERUID=" + uid + " ORDER BY USERTIME"));
                assertEquals("{\"data\":[{\"STATSESSION\":\"" + device.code + "\"}]}",
                    query("SELECT DISTINCT STATSESSION FROM STATISTICS WHERE STATUID=" + uid));
            }
        }
    }

    private boolean row(Handheld device) throws Exception {
        return server.log("TalteLorStats.log").contains(device.code + " 127.0.0.1       " + device.mac + " ");
    }

    /** The iQ server's answer to a SELECT, after its login as the administrator the devices database seeds. */
    private String query(String select) throws Exception {
        String base = "http://127.0.0.1:" + server.iqPort;
        get(base + "/iq_login?callback=cb&username=administrator&password=esp");
        String text = get(base + "/iq_query?callback=cb&select=" + URLEncoder.encode(select, StandardCharsets.UTF_8));
        return text.substring(3, text.length() - 1);
    }

    private String get(String url) throws Exception {
        return iq.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
