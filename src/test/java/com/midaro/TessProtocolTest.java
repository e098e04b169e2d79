package com.midaro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taltelor.TCL.TCLCommNotify;
import com.taltelor.TCL.TCLConnection;
import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLOIANotify;
import com.taltelor.TCL.TCLSession;
import com.taltelor.tess.tekterm.Config;
import com.taltelor.tess.tekterm.Log;
import com.taltelor.tess.tekterm.TessSystemFieldDateTimeEvent;
import com.taltelor.tess.tekterm.emulators.Tess.Fields.SystemField;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The Tess wire rules the TESS session rests on, through TCLSession against the stand-in host. */
@Timeout(60)
class TessProtocolTest {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<String> comm = new LinkedBlockingQueue<>();
    private TessHost host;
    private TCLSession tcl;

    @BeforeEach
    void connect() throws Exception {
        host = new TessHost();
        Properties props = new Properties();
        props.setProperty("host", "127.0.0.1");
        props.setProperty("port", Integer.toString(host.port()));
        props.setProperty("id", "7");
        // a host property (hosts.xml): without it the terminal reconnects when the host drops it
        props.setProperty("session_auto_reconnect", "false");
        tcl = new TCLSession(props);
        tcl.setOIAListener(new TCLOIANotify() {
            public void NotifyEvent(TCLOIA oia, int status, int chg, String text) {
                events.add("oia " + oia.GetStatusFlags());
            }
            public void NotifyStop(TCLOIA oia, int reason) { }
            public void NotifyError(TCLOIA oia, TCLErr err) { }
        });
        // registered as TaclSession.startSession registers its listener: before connecting, with the init event
        tcl.RegisterCommEvent(new TCLCommNotify() {
            public void NotifyEvent(TCLConnection c, boolean connected) {
                comm.add("comm " + connected);
            }
            public void NotifyStop(TCLConnection c, int i) { }
            public void NotifyError(TCLConnection c, TCLErr err) { }
        }, true);
        assertEquals("comm false", comm.poll());   // not connected yet
        tcl.StartCommunicationWithBlocking(5000);
        assertEquals("7I", host.next(5000));
    }

    @AfterEach
    void close() throws Exception {
        tcl.disconnect();
        tcl.dispose();
        host.close();
    }

    private String event() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    void keepAliveIsEchoedAndHostCommandsAcknowledged() throws Exception {
        host.send(TessHost.END);
        assertEquals("", host.next(5000));
        host.host("z");
        assertEquals("7H", host.next(5000));
    }

    @Test
    void fieldReadsCarryNumbersAndSizes() throws Exception {
        String x207 = "x".repeat(207);
        // field 1: entry, row 2, size 300 ('!' + base-208 digits); its text 207 long (FF FF); field 2: size 5
        host.host("zEi120\u0003\u0000!1\u008cu1\u00ff\u00ff" + x207 + "i240\u0003\u00005u25abcde");
        assertEquals("7H", host.next(5000));
        host.host("r2");
        assertEquals(Set.of("7H", "7RR=25abcde"), Set.of(host.next(5000), host.next(5000)));
        host.host("R");
        assertEquals(Set.of("7H", "7RR=1\u00ff\u00ff" + x207 + "=25abcde"), Set.of(host.next(5000), host.next(5000)));
    }

    @Test
    void hostFramesSurviveASplitEndAFailedCommandAndAMilestone() throws Exception {
        // FF and EF in two reads still end one frame
        host.send("Hz\u00ff");
        Thread.sleep(300);
        host.send("\u00ef");
        assertEquals("7H", host.next(5000));
        host.host("zEi240\u0003\u00005u25abcde");
        assertEquals("7H", host.next(5000));
        // a Field Copy between fields that don't exist fails; the commands after it still run
        host.host("k89");
        assertEquals("7H", host.next(5000));
        // an Acknowledge Milestone with its one data byte leaves the next command whole
        host.host("N1\u0001r2");
        assertEquals(Set.of("7H", "7RR=25abcde"), Set.of(host.next(5000), host.next(5000)));
    }

    @Test
    void keysAnswerWithFunctionKeyRepliesAndLock() throws Exception {
        // entry field 1 of size 10 (':'), opened as the first focusable field ('/' = -1)
        host.host("zEi120\u0003\u0000:o/");
        assertEquals("7H", host.next(5000));
        assertEquals("oia 0", event());
        tcl.GetPS().sendKeys("ab[pf3]");
        assertEquals("7RF31=12ab", host.next(5000));
        assertEquals("oia " + TCLOIA.TCL_STATUS_LOCK_H, event());
        host.host("o1");
        assertEquals("7H", host.next(5000));
        assertEquals("oia 0", event());
        tcl.GetPS().sendKeys("c[enter]");
        assertEquals("7RF01=11c", host.next(5000));
        assertEquals("oia " + TCLOIA.TCL_STATUS_LOCK_H, event());
    }

    @Test
    void deleteAtTheEndOfTypedTextInInsertModeKeepsTheText() throws Exception {
        host.host("zEi120\u0003\u0000:o/");
        assertEquals("7H", host.next(5000));
        assertEquals("oia 0", event());
        tcl.GetPS().sendKeys("[editmode insert]ab[delete][enter]");
        assertEquals("7RF01=12ab", host.next(5000));
    }

    @Test
    void aGroupSendAiagFieldTypedAndClearedStillTakesItsScan() throws Exception {
        // field 1 also matches AIAG data starting with P, sent as a group (mode 4)
        host.host("zEi120\u0003\u0000:o/y141P");
        assertEquals("7H", host.next(5000));
        assertEquals("oia 0", event());
        tcl.GetPS().sendKeys("1[backspace]");
        tcl.GetPS().sendScan("P123");
        assertEquals("7RF01=14P123", host.next(5000));
    }

    @Test
    void systemFieldsShowTheDateOrTheTimeAsTheirStyleSays() {
        SystemField field = new SystemField(new Tess(new Config(), new Log(false)));
        TessSystemFieldDateTimeEvent now = new TessSystemFieldDateTimeEvent("01-Jan-25", "12:34");
        field.setStyle(2);
        field.DateTimeNotifyEvent(now);
        assertEquals("01-Jan-25", field.getValue());
        field.setStyle(6);
        field.DateTimeNotifyEvent(now);
        assertEquals("12:34", field.getValue());
        field.unRegister();
    }

    @Test
    void commListenersHearConnectAndDisconnect() throws Exception {
        assertEquals("comm true", comm.poll(5, TimeUnit.SECONDS));
        host.close();
        assertEquals("comm false", comm.poll(5, TimeUnit.SECONDS));
        assertEquals("oia 0", event());
    }
}
