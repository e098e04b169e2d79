package com.taltelor.VTCL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jcraft.jsch.UserInfo;
import com.taltelor.VTCL.emulations.connections.Connection;
import com.taltelor.VTCL.emulations.connections.NetworkCallback;
import com.taltelor.VTCL.emulations.connections.SSHNetwork;
import com.taltelor.VTCL.emulations.connections.TCPNetwork;
import com.taltelor.VTCL.telnet.Telnet;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import nl.obdalin.jvt220.terminal.vt220.DummyMetrics;
import nl.obdalin.jvt220.terminal.vt220.VT220Terminal;

/**
 * What the VT test terminal (utils.TestApp) joins, without its window: a TCPNetwork or SSHNetwork
 * connection whose data goes through Telnet into a VT220Terminal, and typed keys sent with
 * connection.sendData (Enter as CR LF). The telnet host asks for the terminal type and window size.
 */
class VtTerminalTest {

    @Test
    @Timeout(30)
    void telnetHostScreenAndKeys() throws Exception {
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream fromClient = new ByteArrayOutputStream();
            Thread hostThread = new Thread(() -> {
                try (Socket s = host.accept()) {
                    OutputStream out = s.getOutputStream();
                    // DO TTYPE, DO NAWS, SB TTYPE SEND SE, then the screen
                    out.write(new byte[] {(byte) 255, (byte) 253, 24, (byte) 255, (byte) 253, 31,
                        (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240});
                    out.write("\033[2J\033[3;5HHOST READY\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    echo(s.getInputStream(), out, fromClient);
                } catch (IOException e) {
                    // closed
                }
            });
            hostThread.start();
            Terminal t = new Terminal(false);
            t.connection.connect("127.0.0.1", host.getLocalPort(), null);
            t.waitFor("HOST READY");
            assertEquals("  HOST READY", t.line(2).substring(2, 14));
            t.connection.sendData("hi\r\n".getBytes(StandardCharsets.ISO_8859_1));
            t.waitFor("you typed: hi");
            hostThread.join(5000);
            byte[] sent = fromClient.toByteArray();
            String answers = new String(sent, StandardCharsets.ISO_8859_1);
            // WILL TTYPE, WILL NAWS + window 80x24, terminal type vt220
            assertTrue(answers.contains("\u00ff\u00fb\u0018"), answers);
            assertTrue(answers.contains("\u00ff\u00fb\u001f\u00ff\u00fa\u001f\u0000\u0050\u0000\u0018\u00ff\u00f0"), answers);
            assertTrue(answers.contains("\u00ff\u00fa\u0018\u0000vt220\u00ff\u00f0"), answers);
        }
    }

    @Test
    @Timeout(30)
    void sshHostScreenAndKeysAfterPasswordPrompt() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("vtssh").resolve("key.ser")));
        sshd.setPasswordAuthenticator((user, password, s) -> "vt".equals(user) && "secret".equals(password));
        sshd.setShellFactory(channel -> new Command() {
            private InputStream in;
            private OutputStream out;
            private ExitCallback exit;
            @Override public void setInputStream(InputStream in) { this.in = in; }
            @Override public void setOutputStream(OutputStream out) { this.out = out; }
            @Override public void setErrorStream(OutputStream err) { }
            @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }
            @Override public void destroy(ChannelSession c) { }
            @Override public void start(ChannelSession c, Environment env) {
                new Thread(() -> {
                    try {
                        out.write(("HOST READY " + env.getEnv().get("TERM") + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        echo(in, out, new ByteArrayOutputStream());
                    } catch (IOException e) {
                        // closed
                    }
                    exit.onExit(0);
                }).start();
            }
        });
        sshd.start();
        try {
            Terminal t = new Terminal(true);
            // TestApp passes "user@host" for ssh://vt@127.0.0.1
            t.connection.connect("vt@127.0.0.1", sshd.getPort(), t);
            t.waitFor("HOST READY vt220");
            assertTrue(t.prompt.startsWith("Password for vt@127.0.0.1"), t.prompt);
            t.connection.sendData("hi\r\n".getBytes(StandardCharsets.ISO_8859_1));
            t.waitFor("you typed: hi");
        } finally {
            sshd.stop(true);
        }
    }

    /** Echoes typed characters and answers each line; telnet commands are collected but not shown. */
    private static void echo(InputStream in, OutputStream out, ByteArrayOutputStream all) throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        boolean iac = false;
        int skip = 0;
        while ((b = in.read()) >= 0) {
            all.write(b);
            if (skip > 0 || b == 255 || iac) {
                // IAC x y, or IAC SB ... IAC SE
                if (b == 255 && skip == 0 && !iac) { iac = true; continue; }
                if (iac) { iac = false; skip = (b == 250) ? 1000 : 1; continue; }
                if (skip >= 1000) { if (b == 240) skip = 0; continue; }
                skip--;
                continue;
            }
            if (b == '\r') {
                out.write(("\r\nyou typed: " + line + "\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
                return;
            }
            if (b >= ' ') {
                line.append((char) b);
                out.write(b);
                out.flush();
            }
        }
    }

    /** The objects TestApp joins, its callbacks without the Swing thread. */
    private static final class Terminal implements NetworkCallback, UserInfo {
        final VT220Terminal terminal = new VT220Terminal(80, 24, new DummyMetrics());
        final Connection connection;
        final Telnet telnet;
        String prompt;

        Terminal(boolean ssh) {
            Config config = new Config();
            Log log = new Log(false);
            connection = ssh ? new SSHNetwork(config, this, log) : new TCPNetwork(config, this, log);
            telnet = new Telnet(terminal, connection);
        }

        String screen() {
            return terminal.toString();
        }

        String line(int row) {
            return screen().split("\n")[row];
        }

        void waitFor(String text) throws InterruptedException {
            while (!screen().contains(text))
                Thread.sleep(50);
        }

        @Override
        public synchronized void onData(byte[] data, int count, boolean more) {
            try {
                telnet.process(java.util.Arrays.copyOf(data, count), more);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override public void onConnect() { }
        @Override public void onDisconnect() { }
        @Override public void onConnectFailed() { }
        @Override public void onReset() { }
        @Override public void onConnectFailed(int error, Map<String, Object> info) { }
        @Override public String getPassphrase() { return null; }
        @Override public String getPassword() { return "secret"; }
        @Override public boolean promptPassword(String message) { prompt = message; return true; }
        @Override public boolean promptPassphrase(String message) { return false; }
        @Override public boolean promptYesNo(String message) { return true; }
        @Override public void showMessage(String message) { }
    }
}
