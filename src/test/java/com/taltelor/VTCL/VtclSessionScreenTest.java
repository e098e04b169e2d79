/*
 * Drives a `VTCLSession` against a one-connection loopback host thread that paints a screen, reads
 * keys up to CR and then closes. Latches pass progress from the host thread and the PS, comm and
 * OIA listeners to the test thread. A second test builds a session for the testing_mock host and
 * checks that an arithmetic rows expression gives the right size.
 */
package com.taltelor.VTCL;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltelor.VTCL.event.VTCLPSEvent;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The presentation space rules the server's VT sessions read (VTCLSession over telnet to a host on
 * 127.0.0.1): 1-based rows, columns and positions, the text and style planes, keys with mnemonics
 * to the host, and the comm and OIA events when the host closes the connection.
 */
class VtclSessionScreenTest {

    /**
     * Each wait is bounded, and the whole test is also capped at 30 seconds, so a host that never
     * answers fails the test instead of hanging it.
     */
    @Test
    @Timeout(30)
    void presentationSpaceKeysAndEvents() throws Exception {
        // Port 0 takes a free ephemeral port and a backlog of 1 is enough for the single session;
        // binding to loopback keeps the host local.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ByteArrayOutputStream typed = new ByteArrayOutputStream();
            // Released by the host thread once it has read a CR or the input has ended.
            CountDownLatch gotKeys = new CountDownLatch(1);
            Thread hostThread = new Thread(() -> {
                try (Socket s = host.accept()) {
                    // Clear screen, cursor to row 2 column 3, "AB", reverse video on for "C" and
                    // off again, then cursor to row 24 column 78 and "YZ"; no telnet commands are
                    // sent, so the session sees plain VT data.
                    s.getOutputStream().write("\033[2J\033[2;3HAB\033[7mC\033[0m\033[24;78HYZ".getBytes(StandardCharsets.US_ASCII));
                    s.getOutputStream().flush();
                    InputStream in = s.getInputStream();
                    int b;
                    // Records every byte the session types until CR or end of stream; leaving the
                    // `try` then closes the socket, which produces the not-ready and unowned
                    // events the test waits for.
                    while ((b = in.read()) >= 0) {
                        typed.write(b);
                        if (b == '\r')
                            break;
                    }
                    // An exception in the read skips this, so the test then waits its 10 seconds
                    // on `gotKeys` and fails.
                    gotKeys.countDown();
                } catch (Exception e) {
                    // closed
                }
            });
            hostThread.start();

            Properties p = new Properties();
            p.setProperty("SESSION_HOST", "127.0.0.1");
            p.setProperty("SESSION_HOST_PORT", Integer.toString(host.getLocalPort()));
            // `rows` and `cols` are given as strings and are worked out by the session.
            p.setProperty("SL_SESSION_ID", "1");
            p.setProperty("rows", "24");
            p.setProperty("cols", "80");
            VTCLSession session = new VTCLSession(p);
            StringBuffer events = new StringBuffer();
            CountDownLatch drawn = new CountDownLatch(1);
            // Every not-ready comm event and every OIA event carrying the unowned bit counts down;
            // the not-ready report given at registration takes one of the three counts.
            CountDownLatch down = new CountDownLatch(3);
            VTCLPS ps = session.GetPS();
            ps.RegisterPSEvent(new VTCLPSListener() {
                @Override public void PSNotifyEvent(VTCLPSEvent e) {
                    // The cursor reaches row 24 only after "YZ" has been drawn, so this releases
                    // once the whole screen has arrived.
                    if (ps.GetCursorRow() == 24) drawn.countDown();
                }
                @Override public void PSNotifyStop(VTCLPS p2, int reason) { }
                @Override public void PSNotifyError(VTCLPS p2, VTCLErr err) { }
            });
            session.RegisterCommEvent(new VTCLCommNotify() {
                @Override public void NotifyEvent(VTCLConnection c, boolean ready) {
                    events.append("comm ").append(ready).append(';');
                    if (!ready) down.countDown();
                }
                @Override public void NotifyStop(VTCLConnection c, int reason) { }
                @Override public void NotifyError(VTCLConnection c, VTCLErr err) { }
            }, true);
            session.GetOIA().RegisterOIAEvent(new VTCLOIANotify() {
                @Override public void NotifyEvent(VTCLOIA oia, int status, int mask, String data) {
                    // `mask` holds the bits that changed, so this counts a change of ownership
                    // rather than a steady state.
                    if ((mask & VTCLOIA.TCL_STATUS_UNOWNED) != 0) {
                        events.append("unowned;");
                        down.countDown();
                    }
                }
                @Override public void NotifyStop(VTCLOIA oia, int reason) { }
                @Override public void NotifyError(VTCLOIA oia, VTCLErr err) { }
            });
            // Connecting only after every listener is registered means no event from the
            // connection is missed.
            session.connect();
            assertTrue(drawn.await(10, TimeUnit.SECONDS));
            assertTrue(session.IsCommReady());

            char[] text = new char[80 * 24];
            // Plane 1 is the text plane; positions are 1-based, so the array index of a position
            // is one less.
            ps.GetScreen(text, text.length, 1);
            assertEquals("ABC", new String(text, ps.ConvertRowColToPos(2, 3) - 1, 3));
            char[] part = new char[3];
            // Reads 3 cells starting at a position instead of the whole screen; here row 2 column
            // 3, position 83.
            ps.GetScreen(part, 3, ps.ConvertRowColToPos(2, 3), 3, 1);
            assertEquals("ABC", new String(part));
            char[] style = new char[80 * 24];
            ps.GetScreen(style, style.length, 32);
            // Bit 2 of the style plane marks reverse video: column 4 holds the normal "B", column
            // 5 the reversed "C".
            assertEquals(0, style[ps.GetPos(2, 4) - 1] & 2);
            assertEquals(2, style[ps.GetPos(2, 5) - 1] & 2);   // reverse video
            // (2 - 1) * 80 + 3 = 83, and the reverse conversions give back row 2 and column 3.
            assertEquals(83, ps.ConvertRowColToPos(2, 3));
            assertEquals(2, ps.ConvertPosToRow(83));
            assertEquals(3, ps.ConvertPosToCol(83));
            // "YZ" at row 24, columns 78-79: the cursor is in the last cell.
            assertEquals(24, ps.GetCursorRow());
            // Writing "YZ" at columns 78 and 79 leaves the cursor at column 80; position (24 - 1)
            // * 80 + 80 = 1920, the last cell.
            assertEquals(80, ps.GetCursorCol());
            assertEquals(1920, ps.GetCursorPos());

            // The "[enter]" mnemonic reaches the host as a single CR, so the host sees "hi\r".
            ps.sendKeys("hi[enter]");
            assertTrue(gotKeys.await(10, TimeUnit.SECONDS));
            assertEquals("hi\r", typed.toString(StandardCharsets.ISO_8859_1));
            // The host has closed the connection.
            assertTrue(down.await(10, TimeUnit.SECONDS), events.toString());
            // not ready when registered, ready once connected, then down
            assertTrue(events.toString().startsWith("comm false;comm true;comm false;"), events.toString());
            // Disconnect comes before dispose, which ends the session object after the connection
            // is already down.
            session.disconnect();
            session.dispose();
        }
    }

    @Test
    void theTestingMockHostNeedsNoConnectionAndSizesAreWorkedOut() {
        Properties p = new Properties();
        p.setProperty("SESSION_HOST", "testing_mock");
        p.setProperty("SESSION_HOST_PORT", "23");
        p.setProperty("SL_SESSION_ID", "2");
        p.setProperty("rows", "2*3^2");   // ^ binds before *
        p.setProperty("cols", "80");
        VTCLSession session = new VTCLSession(p);
        // 3 ^ 2 = 9 is taken first, then 2 * 9 = 18 rows.
        assertEquals(18, session.GetPS().GetSizeRows());
        session.dispose();
    }
}
