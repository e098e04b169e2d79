package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The device session from connect to end, through the server as TalteLor starts it; the test plays
 * the hand-held (level 0: plain payloads in 0xEE frames). One server for the class; each test uses
 * its own MAC so that no session is taken for another's.
 */
@Timeout(120)
class DeviceSessionTest {

    static final String HOSTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hosts>\n"
        + "  <host address=\"127.0.0.1\" port=\"23\" emulation=\"5250\" size=\"24x80\">IBM i 5250</host>\n"
        + "  <host address=\"\" port=\"0\" emulation=\"DMONLY\" size=\"24x80\">Device Management</host>\n"
        + "  <host address=\"127.0.0.1\" port=\"0\" emulation=\"BROWSER\" size=\"24x80\">Tiles</host>\n"
        + "</hosts>\n";

    private static ServerProcess server;
    private static int devices;

    @BeforeAll
    static void start() throws Exception {
        server = ServerProcess.start();
        // The server's own reload request: config/reload.xml makes the next connect reread hosts.xml.
        Path config = server.dir.resolve("config");
        Files.writeString(config.resolve("hosts.xml"), HOSTS);
        Files.writeString(config.resolve("reload.xml"), "<reload/>");
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void registrationOpensTheSessionAndTheDevicesExitEndsIt() throws Exception {
        try (Handheld device = new Handheld(server)) {
            String a1 = device.connect();
            assertTrue(a1.matches("A1~\\w{5}~.{15}~\\d{5}~\\d\\d~\\d\\d~\\d{4}~"), a1);
            assertTrue(device.sessionPort != server.port, a1);
            assertEquals("A4~" + device.code + "~", device.register("A3~" + device.code + "~"));
            assertEquals("A9~05~" + device.code + "~Y~", server.request("A8~05~" + device.code + "~", 3000));
            device.answerConfiguration("20");
            device.await("21");
            device.send("AA~16~");
            assertTrue(device.sessionEnds(), server.log("TalteLorStdOut.log"));
        }
    }

    @Test
    void withAPortRangeEachSessionSocketOpensInIt() throws Exception {
        int low = ServerProcess.freePort();
        try (ServerProcess ranged = ServerProcess.start("useportrange=\"N\" lowport=\"0\" highport=\"0\"",
                "useportrange=\"Y\" lowport=\"" + low + "\" highport=\"" + (low + 9) + "\"");
             Handheld one = new Handheld(ranged); Handheld two = new Handheld(ranged)) {
            String a1 = one.connect() + " " + two.connect();
            assertTrue(one.sessionPort >= low && one.sessionPort <= low + 9, a1);
            assertTrue(two.sessionPort >= low && two.sessionPort <= low + 9 && two.sessionPort != one.sessionPort, a1);
        }
    }

    @Test
    void withNoHostsTheDeviceIsToldESP0001() throws Exception {
        try (ServerProcess bare = ServerProcess.start(); Handheld device = new Handheld(bare)) {
            Files.writeString(bare.dir.resolve("config/hosts.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hosts>\n</hosts>\n");
            Files.writeString(bare.dir.resolve("config/reload.xml"), "<reload/>");
            device.graphics = false;   // the error as text
            device.connect();
            device.register("A3~" + device.code + "~");
            device.answerConfiguration("20");
            assertTrue(device.awaitText("eSP0001", 15_000), device.seen.toString());
        }
    }

    @Test
    void shortRegistrationIsRefused() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.connect();
            assertNull(device.register("A3~" + device.code));
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void deviceConfigurationSizesTheScreenAndSetsTheTime() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.connect();
            device.register("A3~" + device.code + "~");
            // Width "C8": hex, less 100, so 100 columns; 16 rows.
            String request = device.answerConfiguration("C8");
            assertEquals("AA~001~19~", request);
            String set = device.await("20");
            assertTrue(set.matches("AA~\\d{3}~20~\\d{4}~016~0~"), set);   // rows, encryption level 0
            String time = device.await("36");
            assertTrue(time.matches("AA~\\d{3}~36~\\d{4}-\\d\\d-\\d\\d~\\d\\d:\\d\\d:\\d\\d~"), time);
            assertTrue(device.await("37").endsWith("~37~100~016~"), device.seen.toString());
            // Every command carries the next sequence number, 001 first.
            for (int i = 0; i < 3; i++) {
                assertEquals(String.format("AA~%03d~", i + 1), device.seen.get(i).substring(0, 7));
            }
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void noConfigurationReplyEndsTheSessionWithESP0008() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.connect();
            device.register("A3~" + device.code + "~");
            device.await("19");
            assertTrue(device.awaitText("eSP0008", 15_000), device.seen.toString());
            device.send("AC~0DFF00~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void hostSessionIsRefusedWithoutALicenceAndTheDeviceIsTold() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.graphics = false;   // the error as text
            device.start();
            device.choose(1);
            assertTrue(device.awaitText("Bad License Key", 15_000), device.seen.toString());
            assertTrue(device.seen.stream().anyMatch(c -> c.contains("~Code: eSP0004~")), device.seen.toString());
            // Three or more spaces go as 0xFE and a count; the length field counts them all.
            String prompt = device.await("14");
            assertTrue(prompt.endsWith("~0020~ Press any key....\u00fe\u0003~"), prompt);
            device.send("AC~0DFF00~");
            device.await("16");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void hostMenuListsTheHostsAndQuitDisconnects() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.start();
            assertTrue(device.seen.stream().anyMatch(c -> c.endsWith("~21~00~00~19~15~03~1~13~Select a Host~")),
                device.seen.toString());
            assertTrue(device.seen.stream().anyMatch(c -> c.endsWith("~22~01~03~034~IBM i 5250,Device Management,Tiles~")),
                device.seen.toString());
            device.choose(4);
            device.await("16");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void deviceManagementOnlyRunsWithoutASeat() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.start();
            assertTrue(device.seen.stream().anyMatch(c -> c.endsWith("~44~1~D~01~00~")), device.seen.toString());
            device.choose(2);
            assertTrue(device.awaitText("Management", 15_000), device.seen.toString());
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void browserSessionRunsWithoutASeat() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.start();
            device.choose(3);
            String browser = device.await("62");
            assertTrue(device.seen.stream().anyMatch(c -> c.endsWith("~Browser~")), device.seen.toString());
            assertTrue(browser.startsWith("AA~"), browser);
            assertEquals("A9~05~" + device.code + "~Y~", server.request("A8~05~" + device.code + "~", 3000));
            device.send("AA~16~");
            assertTrue(device.sessionEnds());
        }
    }

    @Test
    void adminRequestsOnASessionNeedAnAuthorizedSender() throws Exception {
        try (Handheld device = new Handheld(server)) {
            device.start();
            String id = device.code;
            assertEquals("A9~05~ZZZZZ~N~", server.request("A8~05~ZZZZZ~", 3000));
            // Terminate, command, message, session data, transfer: not answered, not acted on.
            for (String request : new String[] {"A8~02~" + id + "~", "A8~03~" + id + "~15~", "A8~04~" + id + "~hi~",
                    "A8~08~", "A8~0A~" + id + "~", "A8~16~" + id + "~127.0.0.1~"}) {
                assertNull(server.request(request, 500), request);
            }
            assertEquals("A9~05~" + id + "~Y~", server.request("A8~05~" + id + "~", 3000));
            device.choose(4);
            device.await("16");
            assertTrue(device.sessionEnds());
        }
    }

    /** The device's side: raw A0/A3 datagrams, then 0xEE frames, each server frame acknowledged. */
    static final class Handheld implements AutoCloseable {
        final ServerProcess server;
        final DatagramSocket socket;
        final List<String> seen = new ArrayList<>();
        final String mac;
        String code;
        boolean graphics = true;   // reported in the configuration: errors and prompts come as dialogs
        int sessionPort;
        int sequence;
        int received;

        Handheld(ServerProcess server) throws IOException {
            this.server = server;
            socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            mac = String.format("00AA%08X", ++devices);
        }

        /** A0 to the server port (fields at their offsets); returns the A1. */
        String connect() throws IOException {
            sequence = 0;
            received = 0;
            String a0 = "A0~00000~" + pad("127.0.0.1", 15) + "~" + mac + "~00000001~" + pad("ESPTEST", 10) + "~"
                + pad("", 11) + "6002~" + pad("127.0.0.1", 15) + "~" + pad("STD", 8) + "~ ~";
            raw(a0, server.port);
            String a1;
            do {   // skipping what an earlier session of this device left
                a1 = receive(10_000);
            } while (!a1.startsWith("A1~"));
            code = a1.substring(3, 8);
            sessionPort = Integer.parseInt(a1.substring(25, 30));
            return a1;
        }

        String register(String a3) throws IOException {
            raw(a3, sessionPort);
            return receive(2_000);
        }

        /** Waits for GetDeviceConfig 19 and answers it at the offsets the server reads. */
        String answerConfiguration(String width) throws IOException {
            String request = await("19");
            send("AB~" + request.substring(3, 6) + "~19~000~" + pad("READY", 10) + "~16~" + width
                + "~06~00~3006~0120~005~" + pad("NETNAME", 12) + "~DEV~6002~0~20260101000000~6~" + pad("mdns", 15)
                + "~0~00~S~0~" + (graphics ? 1 : 0) + "~");   // S: able to take device management; graphics
            return request;
        }

        /** Connect, register, configure, and wait for the host menu. */
        void start() throws IOException {
            connect();
            register("A3~" + code + "~");
            answerConfiguration("20");
            await("23");
        }

        void choose(int item) throws IOException {
            String menu = seen.get(seen.size() - 1);
            send("AB~" + menu.substring(3, 6) + "~23~" + String.format("%02d", item) + "~");
        }

        /** Reads commands until one with this code; answers the menu-building ones on the way. */
        String await(String command) throws IOException {
            while (true) {
                String text = next(20_000);
                if (text == null) {
                    throw new AssertionError("no command " + command + " after " + seen);
                }
                String code = text.length() >= 9 ? text.substring(7, 9) : "";
                if (code.equals("21")) {
                    send("AB~" + text.substring(3, 6) + "~21~01~");
                } else if (code.equals("22")) {
                    send("AB~" + text.substring(3, 6) + "~22~00~");
                }
                if (code.equals(command)) {
                    return text;
                }
            }
        }

        boolean awaitText(String text, int millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                String command = next((int) Math.max(1, end - System.currentTimeMillis()));
                if (command != null && command.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        /** The manager's session list no longer holds the session (admin query 05). */
        boolean sessionEnds() throws Exception {
            for (int i = 0; i < 40; i++) {
                if (("A9~05~" + code + "~N~").equals(server.request("A8~05~" + code + "~", 1000))) {
                    return true;
                }
                Thread.sleep(250);
            }
            return false;
        }

        /** The next new data frame's payload; every data frame is acknowledged by a sync frame. */
        String next(int millis) throws IOException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                byte[] d = p.getData();
                if (p.getLength() < 6 || d[0] != (byte) 0xEE || d[1] != 2) {
                    continue;
                }
                int seq = (d[2] & 0xFF) | (d[3] & 0xFF) << 8;
                boolean fresh = seq == received + 1;
                if (fresh) {
                    received = seq;
                }
                frame(1, new byte[0]);
                if (fresh) {
                    String text = new String(d, 6, p.getLength() - 6, StandardCharsets.ISO_8859_1);
                    seen.add(text);
                    if (text.startsWith("44~", 7)) {   // system information: device ID (75), resolution (78, 79)
                        send("AB~" + text.substring(3, 6) + "~44~0~075ID" + mac + "~078240~079320~0~");
                    }
                    return text;
                }
            }
            return null;
        }

        void send(String text) throws IOException {
            sequence++;
            frame(2, text.getBytes(StandardCharsets.ISO_8859_1));
        }

        private void frame(int type, byte[] body) throws IOException {
            byte[] f = EspLinkSocketTest.packet(type, sequence, received, body);
            socket.send(new DatagramPacket(f, f.length, InetAddress.getLoopbackAddress(), sessionPort));
        }

        private void raw(String text, int port) throws IOException {
            byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
            socket.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }

        /** A reply before the session is queued: the payload after the header, or null. */
        private String receive(int millis) throws IOException {
            socket.setSoTimeout(millis);
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                return null;
            }
            return new String(p.getData(), 6, p.getLength() - 6, StandardCharsets.ISO_8859_1);
        }

        private static String pad(String s, int n) {
            return (s + " ".repeat(n)).substring(0, n);
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
