package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.io.IOException;

/**
 * Runs one TESS/TACL emulation session for a client device: chooses the keyboard map, checks the
 * license and TESS ID, connects to the host and serves the keyboard test and screen redraws.
 */
public final class TaclSession {
    private String sessionLabel;
    private DeviceInfo device;
    private ClientSession session;
    private HostSettings settings;
    private EspLinkKeyboard keyMapper;
    private OiaListener oiaListener;
    private TCLPS tclPs;
    private PsListener psListener;
    private int screenCount = 0;
    private TCLSession tclSession;
    private TalteLorLogger logger;
    private boolean connected = false;
    private boolean deferred = false;
    private boolean hostConnected = false;
    private boolean isWaiting = false;
    private boolean closing = false;
    private long startTime = 0L;
    private long lastActivityTime = 0L;
    private long lastSendTime = 0L;
    private long lastReceiveTime = 0L;
    private int attemptCount = 0;
    protected static final int DEFAULT_ATTEMPTS = 3;

    /**
     * Reloads the keyboard map for the given device name, using the same preference order as
     * session start.
     */
    protected void tryReloadKeyboard(String deviceName) {
        // Prefer an alternate keyboard map of the device group, then of the host, then the original one.
        boolean mappingAlreadySet = false;
        if (device.hasAlternateKeyboard(deviceName, settings.getKeymapName())) {
            logger.send_to_log("Reload Keyboard: Trying Device Group Alternate Device Info...");
            keyMapper.setDevice(device.getAlternateDeviceName(), device.getAlternateKeymapName());
            mappingAlreadySet = keyMapper.loadKeymap();
            // A failed alternate load leaves mappingAlreadySet false, so the original device and
            // keymap are tried next.
            if (!mappingAlreadySet) {
                logger.send_to_log(
                    "Reload Keyboard: Device Group Alternate Keyboard Map Not Found.");
            }
        } else if (settings.hasAlternateKeyboard(deviceName, settings.getKeymapName())) {
            logger.send_to_log("Reload Keyboard: Trying TESS Host Alternate Device Info...");
            keyMapper.setDevice(settings.getAlternateDeviceName(), settings.getAlternateKeymapName());
            mappingAlreadySet = keyMapper.loadKeymap();
            if (!mappingAlreadySet) {
                logger.send_to_log("Reload Keyboard: TESS Host Alternate Keyboard Map Not Found.");
            }
        }
        if (!mappingAlreadySet) {
            logger.send_to_log("Reload Keyboard: Trying Original Device Info...");
            keyMapper.setDevice(deviceName, settings.getKeymapName());
            mappingAlreadySet = keyMapper.loadKeymap();
            if (!mappingAlreadySet) {
                logger.send_to_log(
                    "Reload Keyboard: Original Info Keyboard Map No Longer Exists. Retaining Last Keyboard Map.");
            }
        }
        // Options are applied whichever map was loaded, or none, and always with the original
        // keymap name.
        keyMapper.applyOptions(settings.getKeyboardType(), settings.getKeymapName());
    }

    /**
     * Reloads the keyboard map for the session's device.
     */
    protected void reloadKeyboard() { tryReloadKeyboard(session.getDeviceName()); }

    /**
     * Resends the full current screen, or redraws the test screen that is running.
     */
    protected void resendFullScreen3(boolean isTerminal,
            boolean sendCKLL, boolean sendAction) {
        logger.send_to_log("resendFullScreen() is raising thisPSListener.refreshCurrentScreen(thisPS)");
        // Without a PS listener nothing is refreshed; only the log line is written.
        if (psListener != null) {
            // Reset and gather total number of rows and columns
            device.setRows(session.getRows());
            device.setColumns(session.getColumns());

            // Set whether we are in text mode.
            psListener.setTextMode(session.isTextMode() && device.isTextModeAllowed());
            psListener.setDisplayMode(session.getDisplayMode());

            // Whichever test is in progress owns the screen, so only that test is redrawn; the
            // host screen is refreshed only when no test is active.
            if (deferred) {
                runScannerTest3();

            } else if (hostConnected) {
                // hostConnected is already true here, so runKeyboardTest only redraws its screen
                // once and returns.
                this.runKeyboardTest();

            } else if (isWaiting) {
                runTapSpotTest3();

            } else {
                // Restore the screen size kept by the PS listener.
                session.resizeScreen(psListener.getColumns(), psListener.getRows());

                logger.send_to_log("----------------------------------------------------");
                logger.send_to_log("resendFullScreen() is refreshing the current screen.");

                // Full refresh is set before the refresh call so that it applies to this refresh.
                psListener.setFullRefresh(true);
                psListener.refreshCurrentScreen(tclPs);
                psListener.updateOia(oiaListener);
            }
        }
    }

    /**
     * Runs one session from keyboard selection through host connection to cleanup. Keyboard maps
     * are tried in order: device group alternate, host alternate, then the original device and
     * keymap.
     */
    public void run2() {
        boolean madeEmulatorConnection = false;
        boolean madeTcpConnection = false;
        try {
            // Shared and monitor sessions take their host settings from the session itself. A
            // monitor skips the license check; a non-monitor that fails it gets eSP0004 and never
            // connects.
            if (session.isSharedSession()) {
                // Monitoring or sharing a session of another device.
                if (!session.isMonitor() && !checkConnection()) {

                    logger.alert_write("critical",
                            getLastError(),
                            "Please use the Linkora Administrator to review the license information");

                    reportSessionError("eSP0004",
                            getLastError(),
                            false);

                } else {
                    if (session.isMonitor()) {
                        logger.send_to_log("Setting up to monitor a session...");
                    } else {
                        logger.send_to_log("Setting up to connect to shared session...");
                    }

                    // settings must be assigned here, before the keyboard selection below reads
                    // the keymap name and alternates from it.
                    settings = session.getHostSettings();

                    if (!session.isMonitor()) {
                        // Instantiate thisKeyboard based on potentially modified device name and alternate keymap
                        boolean isValidMapping = false;
                        if (device.hasAlternateKeyboard(device.getDeviceName(),
                                settings.getKeymapName())) {
                            logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                            keyMapper = new EspLinkKeyboard(
                                    isKeyboardEnabled(),
                                    logger,
                                    device.getAlternateDeviceName(),
                                    device.getAlternateKeymapName(),
                                    session,
                                    settings.getKeyboardType());
                            isValidMapping = keyMapper.loadKeymap();
                            if (!isValidMapping) {
                                logger.alert_write("warning",
                                        "Device Group Alternate Keyboard Map Not Found",
                                        "The Device Group '" + device.getGroupName()
                                                + "' could not find the alternate keyboard map '"
                                                + device.getAlternateDeviceName()
                                                + " - "
                                                + device.getAlternateKeymapName()
                                                + "' that is assigned to the original keyboard map '"
                                                + device.getDeviceName()
                                                + " - "
                                                + settings.getKeymapName()
                                                + "'. Please review the Device Group Alternate Keyboard configuration.");
                            }
                        } else if (settings.hasAlternateKeyboard(device.getDeviceName(),
                                settings.getKeymapName())) {
                            logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                            keyMapper = new EspLinkKeyboard(
                                    isKeyboardEnabled(),
                                    logger,
                                    settings.getAlternateDeviceName(),
                                    settings.getAlternateKeymapName(),
                                    session,
                                    settings.getKeyboardType());
                            isValidMapping = keyMapper.loadKeymap();
                            if (!isValidMapping) {
                                logger.alert_write("warning",
                                        "TESS Host Alternate Keyboard Map Not Found",
                                        "The TESS Host '"
                                                + settings.getHostName()
                                                + "' in Host Group '"
                                                + settings.getHostGroupName()
                                                + "' could not find the alternate keyboard map '"
                                                + settings.getAlternateDeviceName()
                                                + " - "
                                                + settings.getAlternateKeymapName()
                                                + "' that is assigned to the original keyboard map '"
                                                + device.getDeviceName()
                                                + " - "
                                                + settings.getKeymapName()
                                                + "'. Please review the TESS Host Alternate Keyboard configuration.");
                            }
                        }
                        // This is reached when no alternate exists or the alternate map failed to
                        // load; either way the original device and keymap are used.
                        if (!(isValidMapping)) {
                            // No alternate keyboard map. Use original device and keymap.
                            logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                            keyMapper = new EspLinkKeyboard(
                                    isKeyboardEnabled(),
                                    logger,
                                    device.getDeviceName(),
                                    settings.getKeymapName(),
                                    session,
                                    settings.getKeyboardType());
                        }
                    } else {
                        logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                        keyMapper = new EspLinkKeyboard(
                                isKeyboardEnabled(),
                                logger,
                                device.getDeviceName(),
                                settings.getKeymapName(),
                                session,
                                settings.getKeyboardType());
                    }
                    // For a monitor session the short-circuit skips loadKeymap, so monitors go
                    // straight to activate and connect without needing a keymap.
                    if (!session.isMonitor() && !keyMapper.loadKeymap()) {
                        String keyName = settings.getKeymapName();

                        logger.alert_write("warning",
                                "No '" + keyName + "' Keymap Found for Device '" + device.getDeviceName() + "'",
                                "Use Manage Keyboards feature of the Linkora Administrator to define the keyboard for this device.");
                        reportSessionError("eSP0003", "No '" + keyName
                                + "' Keymap Found for Device '" + device.getDeviceName() + "'", false);
                    } else {
                        keyMapper.activate();

                        madeEmulatorConnection = startSession(
                            settings.getHostAddress(),
                            settings.getPort(false));
                        if (madeEmulatorConnection) {

                            // Only the shared path attaches to an existing TCL session and runs
                            // the GUI setup before the start mnemonic.
                            attachSession(getTclSession());

                            device.setStarted(false);

                            processGUISetup2();

                            // Run TACL Recognition Logic
                            processMnemonic("start", "");

                            // Process all remaining incoming data
                            processSession();

                            processMnemonic("end", "");

                            // The end is reported only if nothing has marked it as already
                            // reported, and it is then marked, so it is reported once.
                            if (!session.isEndReported()) {
                                Reporter.getInstance().reportSessionEnd(
                                    session.getClientId(),
                                    session.getSessionType(),
                                    session.getDeviceName(),
                                    "Shared Session Ended Normally");
                                session.setEndReported(true);
                            }
                            logger.send_to_log("TESS Session Ending Normally");

                        } else if (session.isMonitor()) {
                            reportSessionError("eSP0010",
                                    "Unable to connect to Monitored Session.",
                                    false);
                        } else {
                            reportSessionError("eSP0010",
                                    "Unable to connect to Shared Session.",
                                    false);
                        }
                    }
                }
            } else {
                // Report session start.
                Reporter.getInstance().reportSessionStart(
                    session.getClientId(),
                    session.getSessionType(),
                    settings.getHostGroupName(),
                    settings.getHostName());

                // The session start has already been reported, so a refused license check still
                // follows a reported start.
                if (checkConnection()) {
                    // Instantiate thisKeyboard based on potentially modified device name and alternate keymap
                    boolean isValidMapping = false;
                    if (device.hasAlternateKeyboard(device.getDeviceName(),
                            settings.getKeymapName())) {
                        logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                        keyMapper = new EspLinkKeyboard(
                                isKeyboardEnabled(),
                                logger,
                                device.getAlternateDeviceName(),
                                device.getAlternateKeymapName(),
                                session,
                                settings.getKeyboardType());
                        isValidMapping = keyMapper.loadKeymap();
                        if (!isValidMapping) {
                            logger.alert_write("warning",
                                    "Device Group Alternate Keyboard Map Not Found",
                                    "The Device Group '" + device.getGroupName()
                                            + "' could not find the alternate keyboard map '"
                                            + device.getAlternateDeviceName()
                                            + " - "
                                            + device.getAlternateKeymapName()
                                            + "' that is assigned to the original keyboard map '"
                                            + device.getDeviceName()
                                            + " - "
                                            + settings.getKeymapName()
                                            + "'. Please review the Device Group Alternate Keyboard configuration.");
                        }
                    } else if (settings.hasAlternateKeyboard(device.getDeviceName(),
                            settings.getKeymapName())) {
                        logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                        keyMapper = new EspLinkKeyboard(
                                isKeyboardEnabled(),
                                logger,
                                settings.getAlternateDeviceName(),
                                settings.getAlternateKeymapName(),
                                session,
                                settings.getKeyboardType());
                        isValidMapping = keyMapper.loadKeymap();
                        if (!isValidMapping) {
                            logger.alert_write("warning",
                                    "TESS Host Alternate Keyboard Map Not Found",
                                    "The TESS Host '" + settings.getHostName()
                                            + "' in Host Group '" + settings.getHostGroupName()
                                            + "' could not find the alternate keyboard map '"
                                            + settings.getAlternateDeviceName()
                                            + " - "
                                            + settings.getAlternateKeymapName()
                                            + "' that is assigned to the original keyboard map '"
                                            + device.getDeviceName()
                                            + " - "
                                            + settings.getKeymapName()
                                            + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                        }
                    }
                    if (!(isValidMapping)) {
                        // No alternate keyboard map. Use original device and keymap.
                        logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                        keyMapper = new EspLinkKeyboard(
                                isKeyboardEnabled(),
                                logger,
                                device.getDeviceName(),
                                settings.getKeymapName(),
                                session,
                                settings.getKeyboardType());
                    }
                    // This load result decides whether the session may start. On failure eSP0003
                    // is reported and no host connection is attempted.
                    if ((keyMapper.loadKeymap())) {
                        // Validate TESS ID
                        boolean isSuccess = false;
                        try {
                            // A blank or non-numeric ID makes parseInt throw, which the catch
                            // below logs; in both that case and the out-of-range case isSuccess
                            // stays false and the session is refused.
                            int tessID = Integer.parseInt(session.getTessId());
                            // The upper bound is 1024 * 3 + 768 = 3072 + 768 = 3840, so valid IDs
                            // run from 1 to 3840 as the log message states; 0, negatives and 3841
                            // or more are refused.
                            if (tessID > 0 && tessID <= 1024 * 3 + 768) {
                                isSuccess = true;
                            } else {
                                logger.send_to_log("Invalid TESS ID of '"
                                        + session.getTessId()
                                        + "' is outside the valid range of 1 to 3840. Cannot start TESS Session.");
                            }
                        } catch (Exception e) {
                            logger.send_to_log("Invalid/Non-Numeric TESS ID of '"
                                    + session.getTessId() + "'. Cannot start TESS Session.");
                        }
                        if (isSuccess) {
                            keyMapper.activate();

                            madeEmulatorConnection = startSession(
                                settings.getHostAddress(),
                                settings.getPort(false));
                            if (madeEmulatorConnection) {

                                processMnemonic("start",
                                        "");

                                // Process all remaining incoming data
                                processSession();

                                processMnemonic("end",
                                        "");

                                // The host-session end is reported before the overall session end,
                                // and both are guarded by the same flag.
                                if (!session.isEndReported()) {
                                    Reporter.getInstance().reportHostSessionEnd(
                                        session.getClientId(),
                                        session.getSessionType(),
                                        "Telnet Session Ended Normally");
                                    Reporter.getInstance().reportSessionEnd(
                                        session.getClientId(),
                                        session.getSessionType(),
                                        session.getDeviceName(),
                                        "Linkora Session Ended Normally");
                                    session.setEndReported(true);
                                }
                                logger.send_to_log("TESS Session Ending Normally");

                            } else {
                                logger.alert_write("critical",
                                        "Emulation Host not Responding",
                                        "The client at IP "
                                            + session.getClientAddress()
                                            + " tried to connect to TESS host '"
                                            + settings.getHostName()
                                            + "' at "
                                            + settings.getHostAddress()
                                            + " Port "
                                            + settings.getPort(false)
                                            + " which did not respond. Please use the Manage Hosts feature of the Linkora Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the Linkora Server.");

                                reportSessionError("eSP0002",
                                        "Host not responding.",
                                        true);

                            }
                        } else {
                            // Report session ending with no valid host selected.
                            Reporter.getInstance().reportSessionStart(
                                session.getClientId(),
                                session.getSessionType(),
                                "Not Selected",
                                "Not Selected");

                            // A TESS ID that trims to empty gets the blank-ID message; any other
                            // rejected ID is echoed back. In both cases the start is reported
                            // again with "Not Selected" for host group and host.
                            if (session.getTessId().trim().length() == 0) {
                                reportSessionError("eSP0010",
                                        "Blank TESS ID. Cannot start TESS Session.",
                                        true);
                            } else {
                                reportSessionError("eSP0010",
                                        "Invalid TESS ID '"
                                                + session.getTessId()
                                                + "'. Cannot start TESS Session.",
                                        true);
                            }
                        }
                    } else {
                        String keyName = settings.getKeymapName();

                        logger.alert_write("warning",
                                "No '"
                                        + keyName
                                        + "' Keymap Found for Device '"
                                        + device.getDeviceName()
                                        + "'",
                                "Use Manage Keyboards feature of the Linkora Administrator to define the keyboard for this device.");
                        reportSessionError("eSP0003",
                                "No '"
                                        + keyName
                                        + "' Keymap Found for Device '"
                                        + device.getDeviceName()
                                        + "'",
                                true);
                    }

                } else {

                    logger.alert_write("critical",
                            getLastError(),
                            "Please use the Linkora Administrator to review the license information");

                    reportSessionError("eSP0004",
                            getLastError(),
                            true);

                }

            }

        } catch (Exception e) {
            // Any exception from setup or the session is logged, alerted and reported to the user
            // as ESPERR; the finally block still cleans up.
            logger.system_out_write("Linkora TACL Session General Error in run(): "
                    + e.getMessage());
            logger.alert_write("critical",
                    "The device at IP "
                            + session.getClientAddress()
                            + " experienced a General Error in TACL Session.run()",
                    e.getMessage());
            // Report error to user.
            reportSessionError("ESPERR", e.toString(), false);

        } finally {
            // This runs on every path, including after the catch, so the session is always ended
            // before cleanup.
            session.endSession();

            // Listener and host cleanup happen only if startSession succeeded. The PS listener is
            // closed and listeners unregistered before any disconnect.
            if (madeEmulatorConnection) {
                psListener.close();

                unregisterListeners();

                // Only a non-shared session disconnects and disposes the host session. A shared
                // session leaves the connection open and marks it linked up and ready again;
                // exceptions from those setters are swallowed so finishSession still runs.
                if (!session.isSharedSession()) {
                    tclSession.disconnect();
                    tclSession.dispose();
                    if (session.hasConnectionInfo())
                        (session.getConnectionInfo()).setClosed(true);
                } else if (session.hasConnectionInfo())
                    try {
                        (session.getConnectionInfo()).setReconnecting(false);
                        (session.getConnectionInfo()).setLinkUp(true);
                        (session.getConnectionInfo()).setReady(true);
                    } catch (Exception ex) {
                        // ignored
                    }
            }

            session.finishSession(
                false,
                madeTcpConnection,
                true,
                true);
        }
        logger.send_to_log("TESS Session Ended");
    }

    /**
     * Runs the interactive keyboard test until "Q" or a quit request. It returns false only when
     * waiting for input throws an IOException; any other Throwable just ends the test and still
     * returns true.
     */
    private boolean runKeyboardTest() {
        boolean ret = true;
        // See if we are already in keyboard test or not.
        boolean alreadyInTest = hostConnected;

        int timeout = (psListener.getCurrentScreen()).getInactivityTimeout();
        // A screen-level timeout of 0 falls back to the host's inactivity timeout.
        if (timeout == 0)
            timeout = settings.getInactivityTimeout();
        try {
            // This is set before anything is drawn so that a resendFullScreen3 arriving during the
            // wait below takes the redraw-only path instead of starting a second test.
            hostConnected = true;
            boolean doRun = true;
            logger.send_to_log("Keyboard Test: Starting.");

            if (!session.getSpeechMode().equals("0")) {
                session.speak("TTS", "Keyboard Test");
            }

            int cols = session.getColumns();
            int rows = session.getRows();
            // With 40 columns, w is 20: each left-hand label is padded to 20 characters before the
            // right-hand key state is appended, and the whole row is cut to 40.
            int w = cols / 2;
            // spc and spc2 are runs of blanks appended after each label so that shorter text still
            // covers the old contents of the row.
            String spc = TextPadding.repeat(' ', cols);
            String spc2 = TextPadding.repeat(' ', w);

            // The test draws at the session's current size; the finally block restores the size
            // held by the PS listener when the outermost call ends.
            session.resizeScreen(cols, session.getRows());
            session.clearScreen();
            session.writeText(0, 0, "Keyboard Test", 6);
            String keys = "";
            while (doRun) {
                StringBuffer s = new StringBuffer();
                int ascii = session.getAsciiCode();
                char asciichar = session.getAsciiChar();
                if (Character.isISOControl(asciichar)) {
                    asciichar = ' ';
                }
                String keycode = keyMapper.translateKeyCode(session.getKeyCode());

                String mnem = settings.getMnemonic(keycode);
                // The NUL check must come before the control-character check below. Otherwise a
                // NUL mnemonic would show as a blank even when suppressNullMnemonic asks for it to
                // be empty.
                if ((mnem.length() == 1) && (mnem.charAt(0) == 0)
                        && (settings.suppressNullMnemonic()))
                    mnem = "";
                // Show control characters as a blank.
                if ((mnem.length() == 1) && (Character.isISOControl(mnem.charAt(0))))
                    mnem = " ";

                if (session.getKeyCode().length() > 0)
                    logger.send_to_log("Keyboard Test: Keycode = " + session.getKeyCode() + ", Mnemonic = '"
                            + mnem + "'");

                // Row and column range of the "(Q)uit" text, where a tap means quit.
                int quitColStart;
                int quitColEnd;
                int quitRow;
                // Wide layout needs at least 36 columns and 8 rows, and tall layout needs at least
                // 18 columns and 15 rows. Anything smaller falls back to the three-line compact
                // layout.
                if ((cols > 35) && (rows > 7)) {
                    // Wide mode
                    s.append(TextPadding.left(
                        TextPadding.left(" Scan Code: " + session.getScanCode() + spc2, w)
                            + " Shift Key: " + session.isShiftDown() + spc, cols));
                    s.append(TextPadding.left(
                        TextPadding.left("Ascii Code: " + ascii + spc2, w) + "   Alt Key: "
                            + session.isAltDown() + spc, cols));
                    s.append(TextPadding.left(
                        TextPadding.left("Ascii Char: " + asciichar + spc2, w) + "  Ctrl Key: "
                            + session.isCtrlDown() + spc, cols));
                    s.append(TextPadding.left(
                        TextPadding.left("  Key Code: " + session.getKeyCode() + spc2, w) + " Func1 Key: "
                            + session.isFunc1Down() + spc, cols));
                    session.writeText(0, 1, s.toString(), 1, 11, 7, 1);
                    s = new StringBuffer();
                    s.append(TextPadding.left(spc2 + " Func2 Key: " + session.isFunc2Down() + spc,
                        cols));
                    s.append(TextPadding.left("  Mnemonic: " + mnem + spc, cols));
                    s.append(TextPadding.left("Type a key:  (Q)uit" + spc, cols));
                    session.writeText(0, 5, s.toString(), 1, 11, 7, 1);

                    // The quit bounds are the written position plus one in both row and column:
                    // "(Q)uit" is written in columns 13-18 of row 7 (first row 5, third line) and
                    // matched as columns 14-19 on row 8.
                    quitColStart = 14;
                    quitColEnd = 19;
                    quitRow = 8;

                } else if ((cols > 17) && (rows > 14)) {
                    // Tall mode
                    s.append(TextPadding.left(" Scan Code: " + session.getScanCode() + spc, cols));
                    s.append(TextPadding.left("Ascii Code: " + ascii + spc, cols));
                    s.append(TextPadding.left("Ascii Char: " + asciichar + spc, cols));
                    s.append(TextPadding.left(" Shift Key: " + session.isShiftDown() + spc, cols));
                    s.append(TextPadding.left("   Alt Key: " + session.isAltDown() + spc, cols));
                    s.append(TextPadding.left("  Ctrl Key: " + session.isCtrlDown() + spc, cols));
                    s.append(TextPadding.left(" Func1 Key: " + session.isFunc1Down() + spc, cols));
                    s.append(TextPadding.left(" Func2 Key: " + session.isFunc2Down() + spc, cols));
                    s.append(TextPadding.left("  Key Code: " + session.getKeyCode() + spc, cols));
                    // "  Mnemonic: " is 12 characters, so a mnemonic that would overflow the row
                    // moves to its own row. Both branches emit exactly three rows, which keeps
                    // "Type a key" on the row that quitRow expects.
                    if (12 + mnem.length() > cols) {
                        s.append(TextPadding.left("  Mnemonic: " + spc, cols));
                        s.append(TextPadding.left(mnem + spc, cols));
                        s.append(spc);
                    } else {
                        s.append(TextPadding.left("  Mnemonic: " + mnem + spc, cols));
                        s.append(spc);
                        s.append(spc);
                    }
                    s.append(TextPadding.left("Type a key:  (Q)uit" + spc, cols));
                    session.writeText(0, 2, s.toString(), 1, 11, 14, 1);
                    // Tall layout: "Type a key" is the 13th line written from row 2, which puts it
                    // on row 14, so the tap row is 15 and the columns are again 14-19.
                    quitColStart = 14;
                    quitColEnd = 19;
                    quitRow = 15;

                } else {
                    // Compact mode
                    s.append(TextPadding.left("Code: " + session.getKeyCode() + spc, cols));
                    s.append(TextPadding.left("Mnmc: " + mnem + spc, cols));
                    s.append(TextPadding.left("Type:  (Q)uit" + spc, cols));
                    session.writeText(0, 1, s.toString(), 1, 5, 3, 1);
                    // Compact layout: "(Q)uit" is written in columns 7-12 of row 3 and matched as
                    // columns 8-13 on row 4.
                    quitColStart = 8;
                    quitColEnd = 13;
                    quitRow = 4;

                }

                if (alreadyInTest) // Only redraw the screen of the test that is already running.
                    doRun = false;
                else {
                    // The timeout is in seconds and waitForInput takes milliseconds, so 30 becomes
                    // 30000.
                    session.waitForInput(timeout * 1000);
                    if (session.getInputMode() == 3) {
                        // Screen tap
                        int tapCol = session.getCursorCol();
                        if ((session.getCursorRow() == quitRow) && (tapCol >= quitColStart)
                                && (tapCol <= quitColEnd))
                            keys = "Q";
                        else
                            keys = " ";
                    } else if (session.getInputMode() == 1) {
                        // Command from the client
                        if (!session.getPendingCommand().equals("[redisplay]")
                                && !session.getPendingCommand().equals("[renegotiate]")) {
                            // Commands other than redisplay and renegotiate are acted on only when
                            // they start with "[tile_"; any other command is ignored and the loop
                            // waits again.
                            if (session.getPendingCommand().startsWith("[tile_")) {
                                processCustomMnemonics3(session.getPendingCommand());
                            }
                        } else {
                            logger.send_to_log("Keyboard Test: Processing command " + session.getPendingCommand() + ".");
                            // A renegotiate can change the screen size, so the columns, half width
                            // and padding strings are recomputed here before the next frame is
                            // drawn at the new size.
                            if (session.getPendingCommand().equals("[renegotiate]")) {
                                processCustomMnemonics3(session.getPendingCommand());
                                // Reset and gather total number of rows and columns
                                device.setRows(session.getRows());
                                device.setColumns(session.getColumns());

                                cols = session.getColumns();
                                rows = session.getRows();
                                w = cols / 2;
                                spc = TextPadding.repeat(' ', cols);
                                spc2 = TextPadding.repeat(' ', w);
                                session.resizeScreen(cols, session.getRows());

                            }
                            // Repaint the title after clearing the screen.
                            session.clearScreen();
                            session.writeText(0, 0, "Keyboard Test", 6);
                        }
                    } else
                        keys = String.valueOf(session.getAsciiChar());

                    // Only an uppercase "Q" typed or a tap inside the quit bounds ends the test; a
                    // lowercase "q" keeps it running. A tap elsewhere sets keys to a blank, which
                    // never quits.
                    if ((keys.equals("Q")) || session.isQuitRequested()) {
                        logger.send_to_log("Keyboard Test: Ending.");
                        hostConnected = false;
                        doRun = false;
                    }
                }
            }

        } catch (IOException e) {
            logger.send_to_log("Linkora TACL Session SocketTimeoutException in runKeyboardTest: "
                    + e);
            if (timeout == 0)
                timeout = (psListener.getCurrentScreen()).getInactivityTimeout();
            // The inactivity message and alert are written only for a positive timeout. Any
            // IOException still makes the method return false.
            if (timeout > 0) {
                logger.send_to_log("Session for "
                        + session.getClientAddress()
                        + " has encountered an inactivity timeout of "
                        + timeout
                        + " seconds. This session is being terminated by Linkora due to inactivity.");
                logger.alert_write("warning",
                        "The session for " + session.getClientAddress()
                                + " has been terminated by Linkora due to inactivity.",
                        "The session encountered an inactivity timeout of " + timeout
                                + " seconds and the session has been terminated.");
            }
            ret = false;
        } catch (Throwable e) {
            // Any other failure just ends the test.
        } finally {
            // Restore the screen size unless an earlier test is still running.
            if (!alreadyInTest)
                session.resizeScreen(psListener.getColumns(), psListener.getRows());
        }
        return ret;
    }

}
