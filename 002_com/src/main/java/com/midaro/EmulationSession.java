package com.midaro;

import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.vt.DSVT;
import com.ibm.eNetwork.ECL.vt.PDVT;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Public class that is instantiated for each emulation session.
 *
 */
public final class EmulationSession {

    private TalteLorLogger logger;

    private ReformatListener controller;
    private VtPrinterHandler printerListener;
    private KeepAliveTimer timer;
    private EclOiaStatusListener oiaListener;
    private PadBuffer barcodeValidator;
    private CommEventHandler commListener;

    private SessionConfig settings;
    private AlarmConfig connection;
    private DeviceSession screen;

    private ECLSession eclSession;
    private ECLPS presentationSpace;
    private ECLOIA oia;

    static final String COPYRIGHT_NOTICE = "(c) Copyright 2001-2024 TermBridge Ltd. All rights reserved.";
    private static int fileBufferSize = 450;

    private String lastError;
    private boolean stopped = false;

    private long deadline = 0L;
    private long eventCount = 0L;
    private long charCount = 0L;
    private long lastKeyTime = 0L;
    private long startTime = 0L;
    private long cursorMoveCount = 0L;

    private int retryCount = 0;
    private int currentTilePage = 0;


    private DSVT vtDisplay = null;

    private boolean persistent = false;
    private boolean suspended = false;
    private boolean running = false;

    private boolean busy = false;
    private boolean encryptionNegotiated = false;

    private boolean fullScreenMode = false;
    private boolean backupUsed = false;
    private boolean deviceManagementOnly = false;
    private boolean browserSession = false;
    private boolean multiSession = false;

    // regex groups, also used for substitutions in program calls
    private ArrayList macroList;

    private boolean encrypted = false;
    private boolean ready = false;

    protected static final int DEFAULT_MODE = 1;
    protected static final int STATE_ACTIVE = 2;

    protected static final int MAX_RETRIES = 3;

    protected static final int DEFAULT_TIMEOUT = 4;
    protected static final int STATE_ENDED = 5;


    private int errorCode = 0;
    private String lastMessage = "";
    private String hostName = "";

    private boolean debug = false;
    private String statusText = "";
    private boolean disconnected = false;
    private boolean reconnecting = false;
    private int keyCount = 0;
    private String pendingInput = "";
    private boolean closed = false;

    // code pages that need double-byte character support
    private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364, 1371, 1381, 1388, 1390, 1399};

    /**
     * dagxMode and watchdog also go to the logger. useExpress sets suspended and useIpcon sets
     * encrypted.
     */
    public EmulationSession(DeviceSession screen, AlarmConfig connection, boolean dagxMode, int watchdog, boolean useExpress, boolean useIpcon) {

        this.screen = screen;
        this.connection = connection;

        setBusy(dagxMode);
        setSuspended(useExpress);
        setPersistent(false);
        setEncrypted(useIpcon);

        macroList = new ArrayList<>();

        try {
            // If the log file cannot be opened, the exception is ignored and logger stays null.
            logger = new TalteLorLogger("logs/TermBridgeSession." + this.screen.getSettings() + ".log", dagxMode, watchdog);
        } catch (IOException e4) {
        }

    }


    protected String getDeviceType() {
        return connection.getGroupDescription();
    }

    /**
     * Runs the program call with the given number on the device, optionally storing the
     * current screen in a device file first, then refreshes the screen.
     */
    private void callProgram(int jobno) {

        // Any exception ends the call early. The finally block still refreshes the screen, so the
        // device always gets redrawn.
        try {

            String callName = connection.getCallName(jobno);    // name assigned to this program call
            String callArg = connection.getCallArg(jobno);      // file to store the current screen
            String callPgm = connection.getCallValue(jobno);    // program to call

            /* Program Call */
            if (!callPgm.equals("")) {

                // place the Name assigned to this call on the screen (Screen ROW,COL=0,0).
                if (!callName.equals("")) {
                    screen.writeField(0, 0, callName, 6, 0, 0, 0);
                }

                // store the current screen in device file
                if (!callArg.equals("")) {

                    int width = this.controller.getCols();
                    int height = this.controller.getRows();

                    char[] buffer;          // the chars parsed from the screen
                    // The buffer holds the whole presentation space plus one extra char, for
                    // example 24 x 80 + 1 = 1921 chars.
                    buffer = new char[(width * height) + 1];

                    presentationSpace.GetScreen(buffer, (width * height) + 1, 1);
                    logger.send_to_log("callProgram is storing file as '" + callArg + "'");

                    if (screen.openDeviceFile(0, callArg, 0L, false)) {

                        // write to file until done.
                        boolean validWrite = true;
                        String stringd = "";
                        // The screen is written in 400-char pieces. For 1921 chars that is four
                        // writes of 400 and one of 321.
                        int k = 400;
                        for (int i = 0, l = buffer.length; i < l; i += k) {
                            if (i + k <= l) {
                                stringd = new String(buffer, i, k);
                            } else {
                                stringd = new String(buffer, i, l - i);
                            }
                            if (screen.writeDeviceFile(stringd) < 0) {
                                logger.send_to_log("callProgram not could write to file '" + callArg + "' on device.");
                                validWrite = false;
                                break;
                            }
                        }

                        // The file is closed even after a failed write, and validWrite tells the
                        // device whether the write succeeded.
                        screen.closeDeviceFile(validWrite, false);
                        logger.send_to_log("callProgram has stored file");

                    } else {
                        logger.send_to_log("callProgram could not open file '" + callArg + "' on device.");
                    }

                }


                // perform any substitutions in callPgm.

                callPgm = EspUtility.processSubstitutions(callPgm,
                        screen.getHostAddress().trim(),
                        screen.getDeviceUser(),
                        screen.getUserId(),
                        screen.getPassword(),
                        screen.getCodePage(),
                        screen.getWorkstation(),
                        logger,
                        macroList);

                // call the program
                logger.send_to_log("callProgram is calling program '" + callPgm + "'");

                if (!screen.runProgram(false, false, callPgm, true, false)) {
                    logger.send_to_log("callProgram could not call '" + callPgm + "' on device.");
                } else {
                    logger.send_to_log("callProgram program call has completed");
                }

            } // end if job has the program call

            // job has no program call
            else {
                logger.send_to_log("callProgram number " + jobno + " has no program defined.");
            }

        } catch (Exception ex) {
            // This will catch any exception, because they are all derived from Exception
            // This should catch NullPointerException or any other that the system might throw.
            logger.system_out_write("TermBridge Session Exception in callProgram: " + ex);
            // Returning here still runs the finally block below.
            return;

        } finally {
            // This runs on success, on an empty program and after an exception. It depends on
            // controller, presentationSpace and oiaListener not yet being released.
            logger.send_to_log("--------------------------------------------------");
            logger.send_to_log("callProgram() needs to refresh the current screen.");
            controller.refreshCurrentScreen(presentationSpace);
            controller.refreshOiaLine(oiaListener);
        }
    }

    /**
     * Returns true once a seat is granted. Returns false on a malformed seat status, an
     * unrecognised level, no pool server, or no pool seats left. Admin clients and a seat count of
     * 999 skip the seat check.
     */
    private boolean checkConnection() {

        boolean poolScreenShown = false;
        boolean semaphoreFetched = false;
        // pool seats to request next: '1' single session, '2' dual session, '0' none left
        int allowedSeats = '1';

        if (screen.isAdminClient()) {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
            return true;
        } else if (screen.getSeatCount() == 999) {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - TE Multi-Session is allowed for this SLUID.");
            return true;
        } else {
            // Each pass re-reads the seat status. A pool request only helps if a later pass sees a
            // granted level. The passes go: request single seats, request dual seats, then give
            // up, so there are at most three status checks after requests.
            do {
                String cs = LicenseManager.getInstance().calcSeatStatus(isMultiSession(),
                        screen.getSeatCount(),
                        logger,
                        screen.getLicenseLevel(),
                        screen.getMaxSessions(),
                        false,
                        screen.getAllowedSessions(),
                        screen.getLicenseKey());

                // This is set before parsing, so a status with the wrong token count returns false
                // with this message left in place.
                setLastMessage("Authenticate Failure");

                String prodLevel;
                int seatCount;
                try {
                    StringTokenizer tok = new StringTokenizer(cs, ",");
                    // The status must be exactly "level,count". Anything else fails, and a
                    // non-numeric count throws and is handled below.
                    if (tok.countTokens() != 2) {
                        return false;
                    } else {
                        prodLevel = tok.nextToken();
                        seatCount = Integer.parseInt(tok.nextToken());
                    }

                } catch (Exception e) {
                    setLastMessage(e.toString());
                    logger.send_to_log(getLastError());
                    return false;
                }

                setLastMessage(prodLevel);

                if (prodLevel.equals("1")) {
                    if (isMultiSession()) {
                        logger.send_to_log("TermBridgeConnect - Using Multi-Session Seat.");
                    } else {
                        logger.send_to_log("TermBridgeConnect - Using Single-Session Seat.");
                    }
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("2")) {
                    logger.send_to_log("TermBridgeConnect - Using Honeywell TE Seat.");
                    // Only level "2" marks the session ready. The other granted levels just record
                    // the seat count.
                    setReady(true);
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("3")) {
                    logger.send_to_log("TermBridgeConnect - Using SmartTEK Seat for Non-TESS Single-Session.");
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("5")) {
                    logger.send_to_log("TermBridgeConnect - Using SmartTEK Seat for Non-TESS Multi-Session.");
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("No Multi Seats Remain")
                        || prodLevel.equals("No TE Seats Available")
                        || prodLevel.equals("Bad License Key")) {

                    logger.send_to_log(prodLevel);

                    // if no pool server's available, then report errors
                    if (!LicensePoolProcessor.getInstance().isPoolEnabled()) {
                        logger.send_to_log("No Pool Server is available");
                        return false;
                    } else {
                        // allowedSeats reaches '0' only after both pool requests have been made. A
                        // further failing status then ends the loop.
                        if (semaphoreFetched) {
                            if (allowedSeats == '0') {
                                logger.send_to_log("Both Pool Requests have already been processed, no further seats available.");
                                return false;
                            }
                        }

                        // display "Requesting Seats" screen once.
                        if (!poolScreenShown) {
                            logger.send_to_log("Displaying Pool Request Screen");
                            screen.clearScreen();
                            screen.writeLine(0, 0, "TermBridge", 2);
                            screen.writeLine(0, 2, "Requesting Seats", 1);
                            screen.writeLine(0, 3, "Please wait...", 1);
                            poolScreenShown = true;
                        }

                        // wait up to 10 seconds for prior request to complete, then check again
                        if (LicensePoolProcessor.getInstance().isBusy()) {
                            // This is about 10 passes of a 950 ms pause, roughly 10 seconds.
                            // Running out returns false even if the processor frees up on the last
                            // pass.
                            int busyCount = 10;

                            while (LicensePoolProcessor.getInstance().isBusy() && busyCount > 0) {
                                logger.send_to_log("Pool Request is busy, waiting...");
                                screen.setPollDelay(50);
                                pause(950L);
                                busyCount--;
                            }

                            if (busyCount <= 0) {
                                logger.send_to_log("Pool Request busy and expired after waiting 10 seconds, no further seats available.");
                                return false;
                            }
                            // This goes back to a fresh seat status check without sending a
                            // request or advancing allowedSeats. The earlier request may already
                            // have freed a seat.
                            continue;
                        }

                        semaphoreFetched = true;

                        // request pool seats
                        String poolReply;
                        // A multi-session client sends nothing on the single-seat step and moves
                        // straight to the dual-seat request on the next pass.
                        if ((allowedSeats == '1') && !isMultiSession()) {
                            logger.send_to_log("Requesting Single Session Pool Seats Now");
                            poolReply = LicensePoolProcessor.getInstance().processPoolRequest2('3', (char) allowedSeats, logger, screen);
                        } else if (allowedSeats == '2') {
                            logger.send_to_log("Requesting Dual Session Pool Seats Now");
                            poolReply = LicensePoolProcessor.getInstance().processPoolRequest2('3', (char) allowedSeats, logger, screen);
                        } else {
                            poolReply = "";
                        }

                        // check for error on request
                        if (poolReply.startsWith("ERROR: ")) {
                            logger.send_to_log("Pool Seats Request Processing " + poolReply);

                        }

                    }

                    // next request
                    if (allowedSeats == '1') {
                        allowedSeats = '2';
                    } else {
                        allowedSeats = '0';
                    }

                } else {
                    return false;
                }

            } while (true);    // loop until reply or done

        }

    }

    /**
     * Only 5250, 3270 and VT-UTF8 sessions are checked. A missing, non-numeric or non-positive
     * SESSION_CODE_PAGE changes nothing.
     */
    private void applyCodePage(Properties props) {
        if (settings.getEmulation().equals("5250") || settings.getEmulation().equals("3270") || settings.getEmulation().equals("VT-UTF8")) {
            String s1 = props.getProperty("SESSION_CODE_PAGE");
            if (s1 == null) {
                return;
            }
            int i = 0;
            try {
                i = Integer.parseInt(s1);
            } catch (Exception localException) {
            }
            if (i > 0) {
                for (int j = 0; j < dbcsCodePages.length; j++) {
                    if (dbcsCodePages[j] == i) {
                        // A match against the double-byte code page list turns on setDebug(true).
                        // A non-matching page leaves it as it was.
                        setDebug(true);
                        logger.send_to_log("Telnet Session running DBCS Code Page " + i);
                        return;
                    }
                }

            }
        }
    }

    public void resetCounters() {
        try {
            this.deadline = 0L;
            this.eventCount = 0L;
            this.charCount = 0L;
            this.lastKeyTime = 0L;
            this.startTime = 0L;
            this.cursorMoveCount = 0L;
        } catch (Exception e) {
        }
    }

    /**
     * The listeners are removed from the same ECL objects they were registered on, so this must
     * run before releaseReferences() nulls them.
     */
    private void unregisterListeners() {
        logger.send_to_log("Unregistering OIA Listener");
        oia.UnregisterOIAEvent(oiaListener);

        logger.send_to_log("Unregistering PS Listener");
        presentationSpace.UnregisterPSEvent(controller);

        // The printer listener exists only for VT emulations, and the print object is cast to PDVT
        // for them.
        if (settings.getEmulation().startsWith("VT")) {
            logger.send_to_log("Unregistering VT Print Listener");
            ((PDVT) getEclSession().getVTPrintObject()).removeVTPrinterListener(printerListener);
        }

        logger.send_to_log("Unregistering Comm Listener");
        eclSession.UnregisterCommEvent(commListener);
    }

    /**
     * After this, any method that logs or touches the screen or settings will throw a
     * NullPointerException. Call it only when the session is finished.
     */
    protected void releaseReferences() {
        this.connection = null;
        this.screen = null;
        this.settings = null;
        this.barcodeValidator = null;
        this.oiaListener = null;
        this.presentationSpace = null;
        this.controller = null;
        this.setSession(null);
        this.printerListener = null;
        this.oia = null;
        this.logger = null;
        this.commListener = null;
        this.vtDisplay = null;
        this.timer = null;
    }

    /**
     * Later program calls will substitute without any of the cleared groups.
     */
    protected void clearRegexMatches() {

        logger.send_to_log("clearRegexMatches() is clearing the Regex Groups.");

        macroList.clear();

    }

    /**
     * The failure is sent to Reporter at most once per device session, guarded by the screen's
     * reported flag.
     */
    private void reportError(String errorCode, String message, boolean sendToReporting) {
        logger.send_to_log("Error Code: " + errorCode + ", " + message);
        if ((sendToReporting) && !screen.isReported()) {
            Reporter.getInstance().sendTelnetEnd(screen.getSessionId(), screen.getLogonId(), errorCode + " - " + message);
            Reporter.getInstance().sendSessionEnd(screen.getSessionId(), screen.getLogonId(), screen.getWorkstation(), errorCode + " - " + message);
            screen.setReported(true);
        }

        // eSP0003 carries the emulation type in the status, for example "eSP0003-5250".
        if (errorCode.equals("eSP0003")) {
            screen.setStatus(errorCode + "-" + settings.getEmulation());
        } else {
            screen.setStatus(errorCode);
        }

        if (screen.isDialogMode()) {
            String appTitle = "TermBridge";
            String event = "";
            if (isMultiSession() && (screen.getSeatCount() != 0)) {
                event = "Second Session Failed";
            } else {
                event = "Session Start Failed";
            }

            event += "\n\r\n\rCode: " + errorCode;
            event += "\n\r" + message;
            if (errorCode.equals("eSP0005")) {
                event += "\n\r\n\rAttempted WSID: " + connection.getWorkstationId();
            }
            screen.showDialog(appTitle, event, "OK", "[key=003100]", "", "");
        } else {
            screen.clearScreen();
            screen.writeLine(0, 0, "TermBridge", 2);
            if (isMultiSession() && (screen.getSeatCount() != 0)) {
                screen.writeLine(0, 1, "Second Session Failed", 1);
            } else {
                screen.writeLine(0, 1, "Session Start Failed", 1);
            }
            screen.writeLine(0, 2, "Code: " + errorCode, 1);
            screen.writeLine(0, 3, message, 1);
            screen.writeLine(0, 5, " Press any key....   ", 1);
        }
        // These lines are written in both dialog and screen mode.
        if (errorCode.equals("eSP0005")) {
            screen.writeLine(0, 7, "Attempted WSID:", 1);
            screen.writeLine(0, 8, connection.getWorkstationId(), 1);
        }
        // Seat, licence and similar refusals wait for a device reply instead of a key.
        if (message.equals("No Multi Seats Remain")
                || message.equals("No TE Seats Available")
                || message.equals("Bad License Key")
                || message.equals("SSH Logon Cancelled")
                || message.equals("Client Not Compatible")
                || message.equals("Host Menu Timeout")
                || message.equals("Device Not Allowed")) {
            // wait up to 30 seconds for a reply from the device
            int count = 0;
            // Up to 30 one-second waits, about 30 seconds. A reply or an I/O error ends the wait
            // at once, while timeouts and other exceptions try again.
            while (count++ < 30) {
                try {
                    screen.awaitReply(1000);
                    return;
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    return;
                } catch (Exception e) {
                }
            }
        } else {
            waitForAnyKey();
        }
    }

    private String getLastError() {
        return this.lastError;
    }

    protected DSVT getVTObject() {
        return this.vtDisplay;
    }

    /**
     * Runs the blocking ECL connect on its own thread so the caller can poll isStarted() or call
     * requestStop().
     */
    private class StartupThread extends Thread {

        private boolean started = false;
        private boolean stopRequested = false;

        public StartupThread() {
            super("TermBridge Session Startup");
        }

        @Override
        public void run() {
            logger.send_to_log("TermBridgeSessionStartup() running...");

            // started stays true from here until the ready wait below finishes.
            started = true;

            // this call is blocking
            eclSession.connect();

            logger.send_to_log("TermBridgeSessionStartup() connect() has completed, waiting for ready or not started...");

            // Polls every 20 ms until a stop is requested, communication becomes ready, or
            // communication is no longer started.
            do {
                try {
                    sleep(20L);
                } catch (Exception e) {
                }
            } while (!stopRequested && !eclSession.IsCommReady() && eclSession.IsCommStarted());

            logger.send_to_log("TermBridgeSessionStartup() complete. Started=" + eclSession.IsCommStarted() + ", Ready=" + eclSession.IsCommReady());

            started = false;
        }

        public boolean isStarted() {
            return started;
        }

        public void requestStop() {
            stopRequested = true;
        }
    }
}
