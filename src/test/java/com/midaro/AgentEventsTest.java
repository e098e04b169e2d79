package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldara.queue.FilePersistentQueue;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import standin.evolve.EvolveServer;

/**
 * The management agent toward the Evolve stand-in, with its token given by override_access_token,
 * behind the licence, serial and credential checks (ServerMain): time sync, the licence status and
 * a device session's events, then admin 23 PN provisioning, once with the stand-in's credentials
 * and once refused by it.
 */
class AgentEventsTest {

    @Test
    void deviceSessionEventsTimeSyncAndProvisioningReachTheManagementServer() throws Exception {
        Path record = Files.createTempDirectory("evolve").resolve("evolve-received.txt");
        int port = ServerProcess.freePort();
        HttpServer evolve = EvolveServer.start(port, "agent", "secret", record, "TOKEN1");
        Process device = null;
        try (ServerProcess server = ServerProcess.start(config -> Files.writeString(config.resolve("evolveserver.xml"),
                "<evolveserver><server enabled=\"Y\" ip=\"127.0.0.1\" port=\"" + port + "\"/><events interval=\"5\">"
                + "<smartte enabled=\"Y\"/><license enabled=\"Y\"/></events>"
                + "<authentication override_access_token=\"TOKEN1\"/></evolveserver>"),
                "com.midaro.ServerMain", "agent", "secret")) {
            device = ServerProcess.java(server.dir, "standin.device.Device", "127.0.0.1", "" + server.port).start();
            String seen = "";
            for (int i = 0; i < 300 && count(seen, "session.update ") < 2; i++) {
                Thread.sleep(100);
                seen = Files.exists(record) ? Files.readString(record) : "";
            }
            assertTrue(seen.contains("GET /evolve/timestamp2?server_sn=TEST0001&_ts="), seen);
            assertTrue(seen.contains("license.status token=TOKEN1 -> 200  {\"_ts\":"), seen);
            assertTrue(seen.contains("\"payload\":{\"server_sn\": \"TEST0001\",\""), seen);
            // One session: its id and the device's uid as session.start gives them, in every event.
            Matcher start = Pattern.compile("session.start .*\"session_id\":\"(\\w{5})\", \"device_uid\":\"(.*?)\"").matcher(seen);
            assertTrue(start.find(), seen);
            String ids = "\"session_id\":\"" + start.group(1) + "\", \"device_uid\":\"" + start.group(2) + "\"";
            assertEquals(2, count(seen, ids + ", \"session_device_group\""), seen);
            // device.details: the rows and columns of the device's configuration reply (16 x 20).
            assertTrue(seen.contains("\"device_rows\":\"16\", \"device_columns\":\"20\""), seen);
            assertTrue(seen.contains("\"device_last_sessionid\":\"" + start.group(1) + "\""), seen);
            // connect.accept, device.details and session.start: the session id, the device's id (empty: the
            // device is not in the DEVICE table) and the device type in their slots
            String uid = start.group(2);
            assertTrue(seen.contains("\"device_uid\":\"" + uid + "\", \"session_id\":\"" + start.group(1) + "\", \"session_port\""), seen);
            assertTrue(seen.contains("\"device_uid\":\"" + uid + "\", \"device_type\":\"DEV\", \"device_id\":\"" + uid + "\", \"device_mac\":\"0011223344AA\""), seen);
            assertTrue(seen.contains(ids + ", \"session_device_type\":\"DEV\""), seen);
            // the host menu cancelled (its quit item) ends the session
            device.getOutputStream().write("menu 4\n".getBytes());
            device.getOutputStream().flush();
            String end = "\"session_id\":\"" + start.group(1) + "\", \"device_uid\":\"" + uid + "\", \"session_device_type\":\"DEV\", \"reason\":\"Host Menu Cancelled\"";
            for (int i = 0; i < 100 && !seen.contains(end); i++) {
                Thread.sleep(100);
                seen = Files.readString(record);
            }
            assertTrue(seen.contains(end), seen);
            assertEquals(0, count(seen, "-> 404") + count(seen, "-> 511"), seen);

            assertEquals("A9~23~S~Provisioning succeeded~", server.request("A8~23~PN~", 10_000));
            evolve.stop(0);
            evolve = EvolveServer.start(port, "agent", "other", record);
            assertEquals("A9~23~F~Provisioning failed: Invalid server credentials~", server.request("A8~23~PN~", 10_000));
            seen = Files.readString(record);
            assertTrue(seen.contains("\"user_id\" : \"agent\", \"password\" : \"secret\", \"server_sn\" : \"TEST0001\""), seen);
            assertEquals(2, count(seen, "POST /provision "), seen);
        } finally {
            evolve.stop(0);
            if (device != null)
                device.destroy();
        }
    }

    @Test
    void aQueueFileCutShortByACrashKeepsItsWholeEntriesAndTakesNewOnes() throws Exception {
        Path dir = Files.createTempDirectory("queue");
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(dir.resolve("iq.dat")))) {
            out.writeLong(8);
            out.writeInt(3);
            out.writeBytes("abc");
            out.writeInt(100);   // an entry whose data never reached the file
            out.writeBytes("xy");
        }
        FilePersistentQueue queue = new FilePersistentQueue(dir.toString(), "iq", 1 << 20, null);
        assertEquals(1, queue.size());
        assertEquals("abc", new String(queue.dequeue()));
        queue.enqueue("def".getBytes());
        assertEquals("def", new String(queue.peek()));
    }

    private static int count(String text, String part) {
        return text.split(Pattern.quote(part), -1).length - 1;
    }
}
