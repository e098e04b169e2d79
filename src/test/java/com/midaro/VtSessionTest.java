package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.stream.Stream;
import java.util.concurrent.TimeUnit;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import java.util.List;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * VT-SMARTTE sessions as the server runs them (HostSessionMain), against a host on 127.0.0.1: the
 * host's screens reach a device (a UDP socket here) as print commands, the device's keys reach the
 * host, and the session ends when the host or the device ends it.
 */
class VtSessionTest {

    @Test
    @Timeout(120)
    void telnetSessionEndsWhenTheHostEndsIt() throws Exception {
        try (ServerSocket host = telnetHost(); Device device = new Device()) {
            // the recognized first screen turns the key # into x
            Process server = session(ServerProcess.workingDirectory("vtsession"), host.getLocalPort(), false, device,
                "hosts.xml", recognizing(host.getLocalPort(), "<input type=\"key\">#=x</input>")).start();
            try {
                assertTrue(device.waitFor("VT HOST READY", 30_000), device.text());
                // a bracket typed alone reaches the host as typed (VtaclSession escapes it)
                device.type("a[b]c#\r");
                assertTrue(device.waitFor("you typed: a[b]cx", 10_000), device.text());
                // four print jobs in one write reach the device printer in order, once each
                device.type("print\r");
                for (String job : new String[] {"A", "B", "C", "D"})
                    assertTrue(device.waitFor("~39~0005~JOB-" + job + "~", 10_000), device.text());
                device.type("bye\r");
                // The OIA event of the lost connection shows this; the session ends 30 s later.
                assertTrue(device.waitFor("SESSION TERMINATED", 10_000), device.text());
                assertTrue(server.waitFor(60, TimeUnit.SECONDS), "session did not end");
                assertTrue(new String(server.getInputStream().readAllBytes()).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
        }
    }

    @Test
    @Timeout(90)
    void sshSessionLogsOnFromTheDeviceAndEndsWhenTheDeviceEndsIt() throws Exception {
        try (Ssh ssh = new Ssh(false); Device device = new Device()) {
            Process server = start(ssh.sshd.getPort(), true, device);
            try {
                // Errors 500 and 501 of the SSH login ask the device for the ID and the password.
                assertTrue(device.waitFor("ID: ", 30_000), device.text());
                device.type("vt\r");
                assertTrue(device.waitFor("PW: ", 10_000), device.text());
                device.type("secret\r");
                assertTrue(device.waitFor("VT HOST READY", 10_000), device.text());
                device.type("hello\r");
                assertTrue(device.waitFor("you typed: hello", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(20, TimeUnit.SECONDS), "session did not end");
                assertTrue(new String(server.getInputStream().readAllBytes()).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
        }
    }

    @Test
    @Timeout(90)
    void sshKeyboardInteractiveLogon() throws Exception {
        try (Ssh ssh = new Ssh(true); Device device = new Device()) {
            Process server = start(ssh.sshd.getPort(), true, device);
            try {
                assertTrue(device.waitFor("ID: ", 30_000), device.text());
                device.type("vt\r");
                // Error 509: the server's keyboard-interactive prompt is shown on the device.
                assertTrue(device.waitFor("Password:", 10_000), device.text());
                device.type("secret\r");
                assertTrue(device.waitFor("VT HOST READY", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(20, TimeUnit.SECONDS), "session did not end");
            } finally {
                server.destroyForcibly();
            }
        }
    }

    @Test
    @Timeout(90)
    void telnetSessionIsRecordedInTheUsageTables() throws Exception {
        try (ServerSocket host = telnetHost(); Device device = new Device()) {
            Path dir = ServerProcess.workingDirectory("vtusage");
            String admin = Files.readString(dir.resolve("config/espadmin.xml"))
                .replace("usage_enabled=\"N\"", "usage_enabled=\"Y\"").replace("session_enabled=\"N\"", "session_enabled=\"Y\"")
                .replace("statistics_enabled=\"none\"", "statistics_enabled=\"database\"").replace("activity_enabled=\"N\"", "activity_enabled=\"Y\"");
            // the host's screen records an activity (024) and runs a command with the SLUID and the session id (012)
            ProcessBuilder builder = session(dir, host.getLocalPort(), false, device, "espadmin.xml", admin, "hosts.xml", recognizing(host.getLocalPort(),
                "<hostapi number=\"024\">READY</hostapi><hostapi number=\"012\">run [sluid] [sessionid]</hostapi>"));
            builder.command().add("usage");
            Process server = builder.start();
            try {
                assertTrue(device.waitFor("~run 00AA00000001 0001~", 30_000), device.text());
                assertTrue(device.waitFor("VT HOST READY", 10_000), device.text());
                device.type("hello\r");
                assertTrue(device.waitFor("you typed: hello", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(30, TimeUnit.SECONDS), "session did not end");
                assertTrue(new String(server.getInputStream().readAllBytes()).contains("ENDED"));
            } finally {
                server.destroyForcibly();
            }
            // The tables, read after the session's process has ended (the database's own settings).
            System.setProperty("derby.stream.error.file", dir.resolve("derby-test.log").toString());
            Properties boot = new Properties();
            boot.setProperty("bootPassword", "BOOT_PASSWORD_PLACEHOLDER");
            try (Connection db = DriverManager.getConnection("jdbc:derby:" + dir.resolve("usage"), boot);
                 ResultSet rows = db.createStatement().executeQuery("SELECT U.MACADDRESS, U.LASTSESSIONID,"
                     + " S.SESSIONID, S.HOSTTYPE, S.HOSTPORT, S.SESSIONEND IS NOT NULL, T.STATSESSION, T.KEYS, T.RECONN"
                     + " FROM USAGE U JOIN SESSION S ON S.SESSIONUID = U.SLUID JOIN STATISTICS T ON T.STATUID = U.SLUID")) {
                assertTrue(rows.next());
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= 9; i++)
                    row.append(rows.getString(i).trim()).append(' ');
                // 7 keys: hello, Enter and the exit; no reconnect
                assertEquals("00AA00000001 0001 0001 VT-SMARTTE " + host.getLocalPort() + " true 0001 7 0 ", row.toString());
                assertFalse(rows.next());
                ResultSet activity = db.createStatement().executeQuery("SELECT DISTINCT ACTUID, ACTSESSION FROM ACTIVITY");
                assertTrue(activity.next());
                assertEquals("00AA00000001 0001", activity.getString(1).trim() + " " + activity.getString(2).trim());
                assertFalse(activity.next());
            }
        }
    }

    @Test
    @Timeout(120)
    void smartTilesReachOnlyADeviceThatReportsGraphics() throws Exception {
        for (char graphics : new char[] {'1', '0'}) {
            try (ServerSocket host = telnetHost(); Device device = new Device()) {
                device.version = "6008";
                device.more = "20260101000000~6~mdns           ~0~00~S~0~" + graphics + "~";
                // the host's first screen is recognized; its host API 031 shows page 1 of tile 1
                Process server = session(ServerProcess.workingDirectory("vttiles"), host.getLocalPort(), false, device,
                    "hosts.xml", recognizing(host.getLocalPort(), "<hostapi number=\"031\">[tile_show 1,1]</hostapi>"),
                    "smarttiles.xml", "<smarttiles><tile id=\"1\" rows=\"24\" cols=\"80\">Main<page number=\"1\">One"
                    + "<element type=\"button\" row=\"1\" col=\"2\" height=\"3\" width=\"8\" caption=\"Go\" trans=\"0\">[enter]</element>"
                    + "</page></tile></smarttiles>").start();
                try {
                    // the tile (65, before the recognized screen) reaches the device with graphics only
                    for (int i = 0; i < 600 && device.text().indexOf("VT HOST READY") < 0; i++)
                        Thread.sleep(50);
                    assertTrue(device.text().contains("VT HOST READY"), device.text());
                    assertEquals(graphics == '1', device.text().contains("~65~"), device.text());
                    device.send("AA~16~");
                    assertTrue(server.waitFor(20, TimeUnit.SECONDS), "session did not end");
                } finally {
                    server.destroyForcibly();
                }
            }
        }
    }

    @Test
    @Timeout(90)
    void underscoreFieldsKeepTheirPlaceWhenTheViewFollowsTheCursor() throws Exception {
        try (ServerSocket host = telnetHost(); Device device = new Device()) {
            device.version = "6008"; // a device that shows graphics gets the host's fields
            device.more = "20260101000000~6~mdns           ~0~00~S~0~1~";
            device.size = "16~80"; // the view follows the cursor down to the host's last 16 rows
            Process server = session(ServerProcess.workingDirectory("vtfields"), host.getLocalPort(), false, device,
                "hosts.xml", "<hosts><host address=\"127.0.0.1\" port=\"" + host.getLocalPort()
                + "\" emulation=\"VT-SMARTTE\" size=\"24x80\">VT<gui_telnet constant=\"fieldsVT\" value=\"1\"/></host></hosts>").start();
            try {
                assertTrue(device.waitFor("VT HOST READY", 30_000), device.text());
                device.type("field\r");
                // its field (52): column 6, row 12 of the view (host row 20 less the 8 rows above it), 4 long
                assertTrue(device.waitFor("~00612004", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(20, TimeUnit.SECONDS), "session did not end");
            } finally {
                server.destroyForcibly();
            }
        }
    }

    @Test
    @Timeout(90)
    void aReformattedFieldShowsWhatTheHostWritesThere() throws Exception {
        try (ServerSocket host = telnetHost(); Device device = new Device()) {
            Process server = session(ServerProcess.workingDirectory("vtreformat"), host.getLocalPort(), false, device,
                "hosts.xml", recognizing(host.getLocalPort(), "<reformat device_rows=\"24\" device_cols=\"80\">"
                + "<element type=\"constant\" row=\"2\" col=\"1\">Qty</element>"
                + "<element type=\"input\" row=\"2\" col=\"5\" len=\"4\" host_row=\"20\" host_col=\"6\"/>"
                + "<element type=\"constant\" row=\"2\" col=\"9\">|</element></reformat>")).start();
            try {
                assertTrue(device.waitFor("Qty", 30_000), device.text());
                device.type("field\r");
                assertTrue(device.waitFor("Qty ____|", 10_000), device.text());
                // the key the host echoes into its row 20 at column 6 shows in the field; the text after it stays
                device.type("7");
                assertTrue(device.waitFor("Qty 7___|", 10_000), device.text());
                device.send("AA~16~");
                assertTrue(server.waitFor(20, TimeUnit.SECONDS), "session did not end");
            } finally {
                server.destroyForcibly();
            }
        }
    }

    /** hosts.xml for the VT host on 127.0.0.1 at port, whose first screen is recognized and runs the host APIs. */
    private static String recognizing(int port, String hostApis) {
        return "<hosts><host address=\"127.0.0.1\" port=\"" + port + "\" emulation=\"VT-SMARTTE\" size=\"24x80\">VT"
            + "<recognition enabled=\"true\"><screen id=\"READY\" show=\"true\"><string row=\"1\" col=\"1\">VT HOST READY</string>"
            + hostApis + "</screen></recognition></host></hosts>";
    }

    /** A telnet host on 127.0.0.1 (one connection) running the line-echoing shell. */
    private static ServerSocket telnetHost() throws IOException {
        ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = host.accept()) {
                // WILL ECHO, WILL SGA: the client answers DO twice (skipped by the shell).
                s.getOutputStream().write(new byte[] {(byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3});
                shell(s.getInputStream(), s.getOutputStream(), true);
            } catch (IOException e) {
                // the session ends
            }
        }).start();
        return host;
    }

    /** An SSH server on 127.0.0.1 for user vt, password secret, running the line-echoing shell. */
    private static final class Ssh implements AutoCloseable {
        final SshServer sshd = SshServer.setUpDefaultServer();

        Ssh(boolean keyboardInteractiveOnly) throws IOException {
            sshd.setHost("127.0.0.1");
            sshd.setPort(0);
            sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("vtssh").resolve("hostkey.ser")));
            sshd.setPasswordAuthenticator((user, password, s) -> "vt".equals(user) && "secret".equals(password));
            if (keyboardInteractiveOnly) {
                sshd.setKeyboardInteractiveAuthenticator(new DefaultKeyboardInteractiveAuthenticator());
                sshd.setUserAuthFactories(List.of(new UserAuthKeyboardInteractiveFactory()));
            }
            sshd.setShellFactory(channel -> new Shell());
            sshd.start();
        }

        @Override
        public void close() throws IOException {
            sshd.stop(true);
        }
    }

    /** Starts HostSessionMain in a temporary working directory with config/ for one VT-SMARTTE host. */
    private static Process start(int hostPort, boolean ssh, Device device) throws IOException {
        return session(ServerProcess.workingDirectory("vtsession"), hostPort, ssh, device).start();
    }

    /** HostSessionMain for one VT-SMARTTE host in dir, with more config files (name, text, ...). */
    private static ProcessBuilder session(Path dir, int hostPort, boolean ssh, Device device, String... more) throws IOException {
        return HostSessionMain.process(dir, "VT", device.socket.getLocalPort(), Stream.concat(Stream.of(
                "hosts.xml", "<hosts><host address=\"127.0.0.1\" port=\"" + hostPort
                + "\" emulation=\"VT-SMARTTE\" size=\"24x80\">VT"
                + (ssh ? "<property constant=\"SSHSession\" value=\"true\"/>" : "") + "</host></hosts>",
                // A VT keyboard map must exist for the device type (the device reports dev).
                "keyboards.xml", "<keyboards><keyboard rawdevice=\"dev\" host=\"VT\" name=\"test\">"
                + "<key device=\"1B0001\" host=\"[esc]\">Escape</key></keyboard></keyboards>"), Stream.of(more))
            .toArray(String[]::new));
    }

    /** A line-echoing host: "you typed: LINE" after each line; "bye" ends the session. */
    private static void shell(InputStream in, OutputStream out, boolean telnet) throws IOException {
        out.write("\033[2J\033[HVT HOST READY\r\n$ ".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = in.read()) >= 0) {
            if (telnet && b == 255) {
                in.read();
                in.read();
            } else if (b == '\r') {
                out.write(("\r\nyou typed: " + line + "\r\n$ ").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                if (line.toString().equals("bye"))
                    return;
                if (line.toString().equals("field")) // an input field on row 20, the cursor in it
                    out.write("\033[20;1HQty: ____\033[20;6H".getBytes(StandardCharsets.US_ASCII));
                if (line.toString().equals("print")) // four print jobs in printer controller mode
                    for (String job : new String[] {"A", "B", "C", "D"})
                        out.write(("\033[5iJOB-" + job + "\033[4i").getBytes(StandardCharsets.US_ASCII));
                line.setLength(0);
            } else if (b >= ' ') {
                line.append((char) b);
                out.write(b);
                out.flush();
            }
        }
    }

    private static final class Shell implements Command {
        private InputStream in;
        private OutputStream out;
        private ExitCallback exit;

        @Override public void setInputStream(InputStream in) { this.in = in; }
        @Override public void setOutputStream(OutputStream out) { this.out = out; }
        @Override public void setErrorStream(OutputStream err) { }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        @Override public void destroy(ChannelSession channel) { }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(() -> {
                try {
                    shell(in, out, false);
                } catch (IOException e) {
                    // the session ends
                }
                exit.onExit(0);
            }).start();
        }
    }

    /**
     * A device on 127.0.0.1: acknowledges each data packet (6-byte header: 0xEE, type 2, sequence
     * and acknowledgement, both LE16), answers the configuration request (19) for a device of its size (24x80 unless set) and
     * client version 6000 (display digit: 0 monochrome, 1 colour), ends each print job (40) as printed
     * and keeps the text of what it is sent.
     */
    static final class Device implements AutoCloseable {
        final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        private final StringBuffer text = new StringBuffer();
        private int seq = 0;
        private int ack = 0;
        private int serverPort = 0;
        String version = "6000";   // the client version reported in the configuration
        String more = "";          // the reply's fields after the display digit (date, …, graphics at 117)
        String size = "24~80";     // rows and columns in the reply

        Device() throws IOException {
            this('0');
        }

        Device(char display) throws IOException {
            Thread receiver = new Thread(() -> {
                byte[] buf = new byte[4096];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        if (p.getLength() < 6 || buf[1] != 2)
                            continue;
                        String s = new String(buf, 6, p.getLength() - 6, StandardCharsets.ISO_8859_1);
                        synchronized (this) {
                            ack = (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8;
                            serverPort = p.getPort();
                            send(1, seq, new byte[0]);
                        }
                        if (s.startsWith("AA~") && s.startsWith("~19~", 6))
                            send("AB~" + s.substring(3, 6) + "~19~000~READY     ~" + size + "~01~00~3006~0120~000~eth0        ~dev~" + version + "~" + display + "~" + more);
                        if (s.startsWith("AA~") && s.startsWith("~40~", 6))
                            send("AB~" + s.substring(3, 6) + "~40~00~");
                        text.append(s);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
            receiver.setDaemon(true);
            receiver.start();
        }

        synchronized void send(String payload) throws IOException {
            send(2, ++seq, payload.getBytes(StandardCharsets.ISO_8859_1));
        }

        private void send(int type, int sequence, byte[] body) throws IOException {
            byte[] out = EspLinkSocketTest.packet(type, sequence, ack, body);
            socket.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), serverPort));
        }

        /** Types the characters as key packets (AC~ key code, interval, flags ~). */
        void type(String keys) throws Exception {
            for (char c : keys.toCharArray()) {
                send(String.format("AC~%02X0001~", (int) c));
                Thread.sleep(50);
            }
        }

        boolean waitFor(String wanted, long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                if (text.indexOf(wanted) >= 0) {
                    text.delete(0, text.indexOf(wanted) + wanted.length());
                    return true;
                }
                Thread.sleep(50);
            }
            return false;
        }

        String text() {
            return text.toString();
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
