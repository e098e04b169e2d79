/*
 * Feeds raw byte sequences to `Telnet.process` and reads back what it wrote through a recording
 * connection. The tests cover option replies, a split subnegotiation, data around commands across
 * reads, UTF-8 decoding, and data from an SSH connection that reaches the terminal without any
 * telnet command handling.
 */
package com.taltelor.VTCL.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltelor.VTCL.Config;
import com.taltelor.VTCL.Log;
import com.taltelor.VTCL.emulations.connections.Connection;
import com.taltelor.VTCL.emulations.connections.SSHNetwork;
import com.taltelor.VTCL.emulations.helpers.Message;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import nl.obdalin.jvt220.terminal.vt220.DummyMetrics;
import nl.obdalin.jvt220.terminal.vt220.VT220Terminal;
import org.junit.jupiter.api.Test;

/** Telnet option negotiation and data handling between a connection and the VT terminal. */
class TelnetOptionsTest {

    /**
     * Telnet command bytes as defined by the telnet protocol.
     */
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;

    /** Records what Telnet answers through the connection. */
    private static final class Answers extends Connection {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        Answers() { super(new Config(), null, new Log(false)); }
        /**
         * Collects every reply in `sent` instead of writing to a network.
         */
        @Override public void sendData(byte[] b, int start, int count) { sent.write(b, start, count); }
        @Override public void iDisconnectServer() { }
        @Override public boolean handleMessage(Message msg) { return true; }
        @Override public void disconnect() { }
        /**
         * Returns the same buffer, so replies written through the stream are collected as well.
         */
        @Override public OutputStream getOutputStream() { return sent; }
        @Override public void propertyChange(PropertyChangeEvent evt) { }
        String take() {
            String s = new String(sent.toByteArray(), StandardCharsets.ISO_8859_1);
            sent.reset();
            return s;
        }
    }

    /**
     * Narrows each int to a byte, so 255 becomes the IAC byte 0xFF.
     */
    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    private static String s(int... v) {
        return new String(b(v), StandardCharsets.ISO_8859_1);
    }

    /**
     * Only the first screen row is checked, with the trailing blank cells trimmed.
     */
    private static String line(VT220Terminal t) {
        return t.toString().split("\n")[0].trim();
    }

    @Test
    void acceptsTerminalTypeWindowSizeEchoAndRefusesTheRest() throws Exception {
        Answers c = new Answers();
        Telnet telnet = new Telnet(new VT220Terminal(80, 24, new DummyMetrics()), c);
        telnet.setTType("vt100");
        telnet.setColumns(132);
        // These values appear in the replies: the window size goes out as two-byte numbers, width
        // 0,132 then height 0,50.
        telnet.setRows(50);

        // Option 24 is the terminal type, which is accepted with WILL.
        telnet.process(b(IAC, DO, 24), false);
        assertEquals(s(IAC, WILL, 24), c.take());
        telnet.process(b(IAC, DO, 24), false);
        assertEquals("", c.take(), "an option already agreed is not answered again");
        // Option 31 is the window size: the WILL is followed at once by the size subnegotiation.
        telnet.process(b(IAC, DO, 31), false);
        assertEquals(s(IAC, WILL, 31, IAC, SB, 31, 0, 132, 0, 50, IAC, SE), c.take());
        // Option 5 is not supported, so it is refused with WONT.
        telnet.process(b(IAC, DO, 5), false);
        assertEquals(s(IAC, WONT, 5), c.take());
        // Two DONTs give one WONT, because by the second one the option is already off.
        telnet.process(b(IAC, DONT, 24, IAC, DONT, 24), false);
        assertEquals(s(IAC, WONT, 24), c.take());

        // Echo (1) and suppress go-ahead (3) are accepted with DO, and the repeated WILL 1 is not
        // answered.
        telnet.process(b(IAC, WILL, 1, IAC, WILL, 1, IAC, WILL, 3), false);
        assertEquals(s(IAC, DO, 1, IAC, DO, 3), c.take());
        // Option 39 is refused with DONT.
        telnet.process(b(IAC, WILL, 39), false);
        assertEquals(s(IAC, DONT, 39), c.take());
        // As with DONT, only the first WONT for an option that is on gets a reply.
        telnet.process(b(IAC, WONT, 1, IAC, WONT, 1), false);
        assertEquals(s(IAC, DONT, 1), c.take());

        // SB TTYPE SEND split over two reads
        telnet.process(b(IAC, SB, 24), true);
        // The earlier call passed `true` for more data, so the subnegotiation waits for this part;
        // the SEND byte 1 gets the IS (0) reply with the terminal type set above.
        telnet.process(b(1, IAC, SE), false);
        assertEquals(s(IAC, SB, 24, 0) + "vt100" + s(IAC, SE), c.take());
    }

    @Test
    void textAroundCommandsReachesTheTerminal() throws Exception {
        Answers c = new Answers();
        VT220Terminal t = new VT220Terminal(80, 24, new DummyMetrics());
        Telnet telnet = new Telnet(t, c);
        // NOP and GA are dropped; IAC IAC is a 0xFF data byte; a command may be split over reads.
        telnet.process(b('a', IAC, 241, 'b', IAC), true);
        // The IAC held over from the previous read pairs with 249 (GA) here and is dropped; the
        // IAC IAC pair becomes one 0xFF data byte.
        telnet.process(b(249, 'c', IAC, IAC, 'd'), false);
        assertEquals("abc\u00ffd", line(t));
        // Dropped commands produce no reply on the connection.
        assertEquals("", c.take());

        VT220Terminal u = new VT220Terminal(80, 24, new DummyMetrics());
        Telnet utf8 = new Telnet(u, c);
        utf8.setUTF8(true);
        utf8.process(b('x', 0xC3), true);
        // The lead byte 0xC3 is held from the previous read until 0xA9 arrives, and together they
        // give "é".
        utf8.process(b(0xA9, 'y'), false);
        assertEquals("x\u00e9y", line(u));
    }

    @Test
    void dataFromSshPassesUnchanged() throws Exception {
        VT220Terminal t = new VT220Terminal(80, 24, new DummyMetrics());
        Telnet telnet = new Telnet(t, new SSHNetwork(new Config(), null, new Log(false)));
        // The same bytes that telnet would treat as a DO command show up as text: "a", then 0xFF
        // and 0xFD as characters.
        telnet.process(b('a', IAC, DO, 24), false);
        assertTrue(line(t).startsWith("a\u00ff\u00fd"), line(t));
    }
}
