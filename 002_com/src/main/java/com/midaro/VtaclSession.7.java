package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLOIA;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Runs one VTACL session for a device: checks the device configuration, picks a keymap, starts the
 * host session, runs it, and always releases and shuts down the terminal.
 */
public final class VtaclSession {
    private EspLinkDevice deviceConfig;
    private HostSettings settings;
    private TalteLorLogger logger;
    private DeviceSession terminal;
    private PrinterEventHandler printListener;
    private CommEventListener commListener;
    private ScreenRecognizer psListener;
    private EspLinkKeyboard keyboardMap;
    private boolean connected = false;
    private boolean inKeyboardTest = false;
    private ArrayList regexGroups;
    private long elapsed = 0;
    private long idleTime = 0;
    protected static final int ACTION_SHOW = 1;
    protected static final int STATE_CLOSED = 5;
    private int attemptCount = 0;
    private VTCLOIA oia;

    private boolean binaryMode = false;

    /**
     * Calls connect() on its own thread and then waits until the connection is ready, has stopped
     * starting, or a stop is requested.
     */
    private class StartupThread extends Thread {
        private boolean running = false;
        private boolean stopRequested = false;

        public StartupThread () {
            super("TalteLorVTACLSession StartupInternal");
        }

        @Override
        public void run() {
            logger.send_to_log("TalteLorSessionStartupInternal() Run()...");

            running = true;
            vtclSession.connect();

            logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
            // Polls every 20 ms. The loop also ends when comm is no longer started, so a failed
            // connect does not leave it waiting.
            do {
                try {
                    // An interrupt is swallowed and polling continues; only requestStop or the
                    // comm state ends the loop.
                    sleep(20);
                } catch (Exception exc) {
                    // ignore
                }
            } while (!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
            logger.send_to_log("TalteLorSessionStartupInternal() complete. Started=" + vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady());
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public void requestStop() {
            stopRequested = true;
        }
    }

    /**
     * Every exit path reports its outcome through reportError or the Reporter, and ends in the
     * same cleanup in finally.
     */
    public void runSession() {
        boolean keepOpen = false;
        boolean sessionStarted = false;

        logger.send_to_log("**********");
        logger.send_to_log("TermBridge Starting VTACL Session " + terminal.getSessionId());

        try {
            // initialize the screen
            terminal.setScreenSize(terminal.getCols(), terminal.getRows());

            // check for multi-session
            if (isFirstLoad()) {
                if (terminal.getSessionIndex() == 999) {
                    logger.send_to_log("Multi-Session starting.");
                }
                else {
                    logger.send_to_log("Second Session (" + terminal.getSessionIndex() + ") starting.");
                }
            }
            else {
                if (terminal.isPartnerSession()) {
                    logger.send_to_log("Acme SmartTE Powered by TermBridge Session (" + terminal.getSessionNumber() + ") starting.");
                }
                else {
                    logger.send_to_log("First Session (" + terminal.getSessionIndex() + ") starting.");
                }
            }
            logger.send_to_log("TermBridge Server Version " + ServerManager.productVersion + " Build " + ServerManager.productCode);

            // check the device configuration settings
            if (!deviceConfig.getDeviceType().equals("[connecting]")) {
                if (deviceConfig.isAllowConnection()) {
                    // This reduces to first load and not multi-session. Only that case goes
                    // through the scan-code check; every other load goes on to version and host
                    // checks.
                    if (isFirstLoad() && !(isFirstLoad() && terminal.isMultiSession())) {
                        String scan = terminal.getSessionCode();
                        // Only a five-character scan code other than "00000" can open a second
                        // session; anything else is denied. When allowed, only the session entry
                        // is updated and no host session is started here, so sessionStarted stays
                        // false.
                        if (((scan.length() == 5) && (!scan.equals("00000")))) {
                            boolean allowMultiSessions = handleSecondSession2();
                            if (allowMultiSessions) {
                                // update the session entry
                                terminal.updateSessionEntry("I", scan, "00000");
                            }
                            else {
                                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), "Not Selected", "Not Selected");
                                logger.alert_write("warning", "The device at IP " + terminal.getClientIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                                reportError("eSP0009", "Multi-Sessions Denied", true);
                            }
                        }
                        else {
                            Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), "Not Selected", "Not Selected");
                            logger.alert_write("warning", "The device at IP " + terminal.getClientIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                    }
                    else {
                        // Clients below version 6000 are rejected as not compatible.
                        if (terminal.getVersionNumber() >= 6000) {
                            logger.send_to_log("deviceIP = " + deviceConfig.getDeviceIp());
                            logger.send_to_log("deviceType = " + deviceConfig.getDeviceType());
                            logger.send_to_log("terminalHeight = " + deviceConfig.getTerminalHeight());
                            logger.send_to_log("terminalWidth = " + deviceConfig.getTerminalWidth());
                            logger.send_to_log("clientVersion = " + deviceConfig.getClientVersion());
                            if (terminal.isSharedMode()) {
                                // Short-circuit order matters: reconnecting or monitor-only
                                // sessions never call checkConnection. Only a failed check leads
                                // to the getLastError license alert below.
                                if (isReconnecting() || terminal.isMonitorOnly() || checkConnection()) {
                                    if (terminal.isMonitorOnly()) {
                                        logger.send_to_log("Setting up to monitor a session...");
                                    } else {
                                        logger.send_to_log("Setting up to connect to shared session...");
                                    }
                                    settings = terminal.getHostSettings();

                                    boolean found = false;
                                    if (terminal.isMonitorOnly() == false) {
                                        // Keymap lookup order is device-group alternate, then host
                                        // alternate, then the original device type. An alternate
                                        // that names a map that does not auto-load only raises a
                                        // warning, and the original is used instead.
                                        if (deviceConfig.findAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                            logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                            keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, deviceConfig.getAlternateKeyboard2(), deviceConfig.getAlternateKeyboardName(), terminal, settings.getTapSpots());
                                            found = keyboardMap.isAutoLoad();
                                            if (!found) {
                                                logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + deviceConfig.getGroupDescription() + "' could not find the alternate keyboard map '" + deviceConfig.getAlternateKeyboard2() + " - " + deviceConfig.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Device Group Alternate Keyboard configuration.");
                                            }
                                        }
                                        else if (settings.selectAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                            logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                            keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, settings.getAlternateDevice(), settings.getAlternateEmulation(), terminal, settings.getTapSpots());
                                            found = keyboardMap.isAutoLoad();
                                            if (!found) {
                                                logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + settings.getHostName() + "' in Host Group '" + settings.getGroup() + "' could not find the alternate keyboard map '" + settings.getAlternateDevice() + " - " + settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Telnet Host Alternate Keyboard configuration.");
                                            }
                                        }
                                        // Also reached when neither alternate applies, since found
                                        // starts false.
                                        if (!found) {
                                            logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                            keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                        }
                                    } else {
                                        logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                                        keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                    }
                                    // Monitor-only sessions skip the keymap requirement and start
                                    // even when the original keymap did not auto-load.
                                    if (!terminal.isMonitorOnly() && (!keyboardMap.isAutoLoad())) {
                                        logger.alert_write("warning", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", "Use Manage Keyboards feature of the TermBridge Administrator to define the keyboard for this device.");
                                        reportError("eSP0003", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", false);
                                    } else {
                                        // force OIA off unless debugging
                                        if (!deviceConfig.isDebugOia()) {
                                            deviceConfig.setDisplayOia(false);
                                            deviceConfig.setDebugOia(false);
                                        }
                                        // load the keyboard menu items
                                        keyboardMap.loadKeyMenuVT2();
                                        if (startSession(settings.getAddress(), settings.getPort(false))) {
                                            sessionStarted = true;
                                            initListeners(getSession());
                                            deviceConfig.setPrintEnabled(false);
                                            prepareSharedSession();
                                            sendCommand("start", "");
                                            processInput();
                                            sendCommand("end", "");
                                            // Guards against sending the end report twice if the
                                            // session was already marked ended elsewhere.
                                            // setEnded(true) closes that window for later callers.
                                            if (!terminal.isEnded()) {
                                                Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getUserId(), terminal.getDeviceName(), "Shared Session Ended Normally");
                                                terminal.setEnded(true);
                                            }
                                            logger.send_to_log("Telnet Session Ending Normally");
                                        } else {
                                            if (terminal.isMonitorOnly()) {
                                                reportError("eSP0010", "Unable to connect to Monitored Session.", false);
                                            } else {
                                                reportError("eSP0010", "Unable to connect to Shared Session.", false);
                                            }
                                        }
                                    }
                                }
                                else {
                                    logger.alert_write("critical", getLastError(), "Please use the TermBridge Administrator to review the license information");
                                    reportError("eSP0004", getLastError(), false);
                                }
                            }
                            else {
                                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), settings.getGroup(), settings.getHostName());
                                if (isReconnecting()) {
                                    // update our seat counts
                                    LicenseManager.getInstance().calcSeatCounts(null);
                                }
                                // A reconnecting session skips checkConnection. Its seat counts
                                // were just recalculated above instead.
                                if(isReconnecting() || checkConnection()) {
                                    boolean found = false;
                                    if (deviceConfig.findAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                        logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, deviceConfig.getAlternateKeyboard2(), deviceConfig.getAlternateKeyboardName(), terminal, settings.getTapSpots());
                                        found = keyboardMap.isAutoLoad();
                                        if (!found) {
                                            logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + deviceConfig.getGroupDescription() + "' could not find the alternate keyboard map '" + deviceConfig.getAlternateKeyboard2() + " - " + deviceConfig.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (settings.selectAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                        logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, settings.getAlternateDevice(), settings.getAlternateEmulation(), terminal, settings.getTapSpots());
                                        found = keyboardMap.isAutoLoad();
                                        if (!found) {
                                            logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + settings.getHostName() + "' in Host Group '" + settings.getGroup() + "' could not find the alternate keyboard map '" + settings.getAlternateDevice() + " - " + settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!found) {
                                        logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        keyboardMap = new EspLinkKeyboard(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                    }
                                    // Unlike the shared path, a non-shared session always needs a
                                    // keymap that auto-loaded.
                                    if (keyboardMap.isAutoLoad()) {
                                        // force OIA off unless debugging
                                        if (!deviceConfig.isDebugOia()) {
                                            deviceConfig.setDisplayOia(false);
                                            deviceConfig.setDebugOia(false);
                                        }
                                        // load the keyboard menu items
                                        keyboardMap.loadKeyMenuVT2();
                                        // initiate the Telnet session
                                        if (startSession(settings.getAddress(), settings.getPort(false))) {
                                            sessionStarted = true;
                                            initListeners(getSession());
                                            if (terminal.isUsageTracking()) {
                                                logger.send_to_log("Recording Usage Tracking session startup...");
                                                UsageTracker.getInstance().addSession2(terminal);
                                            }
                                            sendCommand("start", "");
                                            processInput();
                                            sendCommand("end", "");
                                            if (terminal.isUsageTracking()) {
                                                logger.send_to_log("Recording Usage Tracking session ended...");
                                                UsageTracker.getInstance().queueSessionEnded(terminal);
                                            }
                                            if (!terminal.isEnded()) {
                                                Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getUserId(), "Telnet Session Ended Normally");
                                                Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getUserId(), terminal.getDeviceName(), "TalteLorVTACLSession Ended Normally");
                                                terminal.setEnded(true);
                                            }
                                            logger.send_to_log("Telnet Session Ending Normally");
                                            setPaused(false);
                                        } else {
                                            // attemptCount is read only after startSession failed.
                                            // 500 to 508 and 9998 map to SSH logon outcomes, and
                                            // any other value is reported as the host not
                                            // responding.
                                            if (attemptCount >= 500 && attemptCount <= 503){
                                                // User/pass incorrect
                                                reportError("eSP0011","Bad SSH User/Password",true);
                                            }
                                            else if (attemptCount == 504){
                                                // Password expired
                                                reportError("eSP0011","SSH Password Expired",true);
                                            }
                                            else if (attemptCount >= 505 && attemptCount <= 507) {
                                                // Unsupported auth type and/or cancelled
                                                reportError("eSP0011","Unsupported Auth.",true);
                                            }
                                            else if (attemptCount == 508) {
                                                // User disconnected
                                                reportError("eSP0011","SSH Disconnected",true);
                                            }
                                            else if (attemptCount == 9998) {
                                                // SSH Cancelled
                                                reportError("eSP0013","SSH Logon Cancelled", true);
                                            }
                                            else{
                                                logger.alert_write("critical", "Emulation Host not Responding", "The client at IP " + terminal.getClientIp() + " tried to connect to emulation host '" + settings.getHostName() + "' at " + settings.getAddress() + " Port " + settings.getPort(false) + " which did not respond. Please use the Manage Hosts feature of the TermBridge Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the TermBridge Server.");
                                                reportError("eSP0002", "Host not responding.", true);
                                            }
                                        }
                                    } else {
                                        logger.alert_write("warning", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", "Use Manage Keyboards feature of the TermBridge Administrator to define the keyboard for this device.");
                                        reportError("eSP0003", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", true);
                                    }
                                }
                                else {
                                    logger.alert_write("critical", getLastError(), "Please use the TermBridge Administrator to review the license information");
                                    reportError("eSP0004", getLastError(), true);
                                }
                            }
                        }
                        else {
                            Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), "Not Selected", "Not Selected");
                            logger.alert_write("warning", "The TermBridge client software on device at IP " + terminal.getClientIp() + " is not compatible with the server", "The TermBridge client software on this device must be upgraded before it can connect.");
                            reportError("eSP0007", "Client Not Compatible", true);
                        }
                    }
                } else {
                    Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), "Not Selected", "Not Selected");
                    logger.alert_write("warning", "The device at IP " + terminal.getClientIp() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the TermBridge Server or the device has an incorrect IP address assigned to it.");
                    reportError("eSP0006", "Device Not Allowed", true);
                }
            }
            else {
                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getUserId(), "Not Selected", "Not Selected");
                logger.alert_write("warning", "The device at IP " + terminal.getRemoteAddress().getHostAddress() + " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user should make another connection attempt.");
                reportError("eSP0008", "Could not get device config.", true);
            }
        } catch (Exception exc) {
            // Any failure during setup or the session lands here as ESPERR. The finally block
            // still releases and shuts down the terminal.
            logger.system_out_write("TalteLorVTACLSession General Error in run(): " + exc.getMessage());
            logger.alert_write("critical", "The device at IP " + terminal.getClientIp() + " experienced a General Error in Session.run()", exc.getMessage());
            reportError("ESPERR", exc.toString(), false);
        } finally {
            // tell the session to end
            terminal.release();
            // clean up the started session
            if (sessionStarted) {
                // Listener and host-session cleanup runs only when startSession succeeded, so a
                // failure earlier in setup never touches them.
                psListener.requestStop();
                unregisterListeners();
                // A non-shared session owns its host connection and disconnects and disposes it. A
                // shared session leaves the host connected and only marks a suspended connection
                // as unpaused, connected and closing. Errors there are ignored so shutdown still
                // runs.
                if (!terminal.isSharedMode()) {
                    getSession().disconnect();
                    getSession().dispose();
                    if (terminal.isSuspendedSession()) {
                        terminal.getConnection().setRetryEnabled(true);
                    }
                } else {
                    if (terminal.isSuspendedSession()) {
                        try {
                            terminal.getConnection().setPaused(false);
                            terminal.getConnection().setConnected(true);
                            terminal.getConnection().setClosing(true);
                        } catch (Exception exc) {
                            // ignore
                        }
                    }
                }
            }
            // Reached on every path, including after an exception. keepOpen is never set true in
            // this method, so the session is never kept open.
            terminal.shutdown(false, keepOpen, true, true);
        }
        logger.send_to_log("VTACL Session Ended");
    }

    /**
     * Shows the keycode, mnemonic and modifier state of each key until Quit, exit or a timeout.
     * Returns false only on an I/O timeout.
     */
    private boolean runKeyboardTest() {
        int timeout = 0;
        int cols, rows, mid;
        StringBuffer report = null;
        boolean retval = true;
        String sp = null;
        String line = null;
        int asciiCode = 0;
        char thisChar = 0;
        String mnemonic = null;
        String key = "";
        boolean nested = false;

        // Snapshot of the flag before it is set. A call made while a test is already running draws
        // one screen and returns without waiting for input or clearing the flag.
        nested = inKeyboardTest;

        // determine timeout
        timeout = psListener.getFieldManager().getInactivityTimeout();

        // The field-level inactivity timeout wins. 0 there falls back to the host setting.
        if (timeout == 0) {
            timeout = settings.getInactivityTimeout();
        }

        try {
            inKeyboardTest = true;

            logger.send_to_log("Keyboard Test: Starting.");

            if (terminal.getTtsMode().equals("0") == false) {
                // announce the keyboard test when TTS is on
                terminal.sendTts("TTS", "Keyboard Test");
            }

            // get the terminal screen size
            cols = terminal.getCols();
            rows = terminal.getRows();
            mid = cols / 2;
            // build the reference strings based on screen size
            sp = StringUtils.repeat(' ', cols);
            line = StringUtils.repeat(' ', mid);
            // Resets the screen to the terminal's own size before the first draw.
            terminal.setScreenSize(cols, terminal.getRows());
            terminal.clearScreen();
            terminal.writeWindow(0, 0, "Keyboard Test", 6);

            // keep going until done
            while (true) {
                report = new StringBuffer();
                // get the terminal keydata
                asciiCode = terminal.getAsciiCode();
                thisChar = terminal.getChar();
                // Control characters are shown as a space so the report always shows a printable
                // character.
                if (Character.isISOControl(thisChar)) {
                    thisChar = ' ';
                }
                // translate the key code to its host mnemonic
                String km = keyboardMap.translateKey(terminal.getKeyCode());
                mnemonic = settings.translateSessionKeyMapping(km);
                // filter out a null byte if the host rejects them
                if (mnemonic.length() == 1 && mnemonic.charAt(0) == (char) 0) {
                    if (settings.isRejectNullChars()) {
                        mnemonic = "";
                    }
                }
                if (mnemonic.length() == 1 && Character.isISOControl(mnemonic.charAt(0))) {
                    mnemonic = " ";
                }
                if (terminal.getKeyCode().length() > 0) {
                    logger.send_to_log("Keyboard Test: Keycode = " + terminal.getKeyCode() + ", Mnemonic = '" + mnemonic + "'");
                }
                // screen area of the (Q)uit text
                int firstKey;
                int lastKey;
                int signOffKey;
                // construct the report
                if (cols > 35 && rows > 7) {
                    firstKey = 14;
                    lastKey = 19;
                    signOffKey = 8;
                    // Each row is cut to exactly cols characters so the concatenated report fills
                    // the window one row at a time. The left half is padded with line and cut to
                    // mid, so the right column always starts at mid. With cols 80, mid is 40: "
                    // Scan Code: 30" is padded to 40 characters, " Shift Key: false" follows, and
                    // the whole row is padded and cut to 80.
                    report.append(StringUtils.left(StringUtils.left(" Scan Code: " + terminal.getScanCode() + line, mid) + " Shift Key: " + terminal.isShiftKey() + sp, cols));
                    report.append(StringUtils.left(StringUtils.left("Ascii Code: " + asciiCode + line, mid) + "   Alt Key: " + terminal.isAltKey() + sp, cols));
                    report.append(StringUtils.left(StringUtils.left("Ascii Char: " + thisChar + line, mid) + "  Ctrl Key: " + terminal.isCtrlKey() + sp, cols));
                    report.append(StringUtils.left(StringUtils.left("  Key Code: " + terminal.getKeyCode() + line, mid) + " Func1 Key: " + terminal.isFunc1Key() + sp, cols));
                    terminal.writeWindow(0, 1, report.toString(), 1, 11, 7, 1);
                    report = new StringBuffer();
                    report.append(StringUtils.left(line + " Func2 Key: " + terminal.isFunc2Key() + sp, cols));
                    report.append(StringUtils.left("  Mnemonic: " + mnemonic + sp, cols));
                    report.append(StringUtils.left("Type a key:  (Q)uit" + sp, cols));
                    terminal.writeWindow(0, 5, report.toString(), 1, 11, 7, 1);
                } else if (cols > 17 && rows > 14) {
                    firstKey = 14;
                    lastKey = 19;
                    signOffKey = 15;
                    report.append(StringUtils.left(" Scan Code: " + terminal.getScanCode() + sp, cols));
                    report.append(StringUtils.left("Ascii Code: " + asciiCode + sp, cols));
                    report.append(StringUtils.left("Ascii Char: " + thisChar + sp, cols));
                    report.append(StringUtils.left(" Shift Key: " + terminal.isShiftKey() + sp, cols));
                    report.append(StringUtils.left("   Alt Key: " + terminal.isAltKey() + sp, cols));
                    report.append(StringUtils.left("  Ctrl Key: " + terminal.isCtrlKey() + sp, cols));
                    report.append(StringUtils.left(" Func1 Key: " + terminal.isFunc1Key() + sp, cols));
                    report.append(StringUtils.left(" Func2 Key: " + terminal.isFunc2Key() + sp, cols));
                    report.append(StringUtils.left("  Key Code: " + terminal.getKeyCode() + sp, cols));
                    // "  Mnemonic: " is 12 characters, so a longer mnemonic goes on its own line
                    // under the label. Both branches append three lines, so the tall report is
                    // always 13 lines and the Quit line stays on row 15 where signOffKey expects
                    // it.
                    if ((mnemonic.length() + 12) > cols) {
                        String overview = "  Mnemonic: ";
                        report.append(StringUtils.left(overview + sp, cols));
                        report.append(StringUtils.left(mnemonic + sp, cols));
                        report.append(sp);
                    } else {
                        report.append(StringUtils.left("  Mnemonic: " + mnemonic + sp, cols));
                        report.append(sp);
                        report.append(sp);
                    }
                    report.append(StringUtils.left("Type a key:  (Q)uit" + sp, cols));
                    terminal.writeWindow(0, 2, report.toString(), 1, 11, 14, 1);
                } else {
                    firstKey = 8;
                    lastKey = 13;
                    signOffKey = 4;
                    report.append(StringUtils.left("Code: " + terminal.getKeyCode() + sp, cols));
                    report.append(StringUtils.left("Mnmc: " + mnemonic + sp, cols));
                    report.append(StringUtils.left("Type:  (Q)uit" + sp, cols));
                    terminal.writeWindow(0, 1, report.toString(), 1, 5, 3, 1);
                }

                // A nested call stops after one redraw so the outer test keeps control of input.
                if (nested) {
                    // we are done for nested keyboard test
                    break;
                }

                // wait for the next key
                terminal.setWaitTimeout(timeout * 1000);

                if (terminal.getInputType() == 3) {
                    // a tap counts as Quit only when it hits the (Q)uit text
                    int keyHit = terminal.getInputValue();
                    // A tap counts as Quit only if it lands on the "(Q)uit" text of the Quit line.
                    // Counting from 1, in "Type a key:  (Q)uit" the "(" is at 14 and the "t" at
                    // 19. The Quit line is row 8 in the wide layout (window at row 5, third line),
                    // row 15 in the tall one (window at row 2, thirteenth line) and row 4 in the
                    // narrow one. signOffKey holds that row and is compared with getInputCol;
                    // firstKey to lastKey hold the columns and are compared with getInputValue.
                    if (terminal.getInputCol() == signOffKey && keyHit >= firstKey && keyHit <= lastKey) {
                        key = "Q";
                    } else {
                        // A tap that misses the Quit text clears key so an earlier value cannot
                        // end the test.
                        key = " ";
                    }
                } else if (terminal.getInputType() == 1) {
                    // Command input does not change key. key still holds the previous value, which
                    // cannot be "Q" or the loop would have ended, so the test continues.
                    if (terminal.getCommand().equals("[redisplay]") || terminal.getCommand().equals("[renegotiate]")) {
                        logger.send_to_log("Keyboard Test: Processing command " + terminal.getCommand() + ".");
                        if (terminal.getCommand().equals("[renegotiate]")) {
                            processCustomMnemonics2(terminal.getCommand());
                            // Renegotiation can change the screen size. The device config, the
                            // size values and the padding strings are rebuilt so the next report
                            // fits, and the layout is chosen again on the next pass.
                            this.deviceConfig.setTerminalHeight(terminal.getRows());
                            this.deviceConfig.setTerminalWidth(terminal.getCols());
                            cols = terminal.getCols();
                            rows = terminal.getRows();
                            mid = cols / 2;
                            // build the reference strings based on screen size
                            sp = StringUtils.repeat(' ', cols);
                            line = StringUtils.repeat(' ', mid);
                            terminal.setScreenSize(cols, terminal.getRows());
                        }
                        terminal.clearScreen();
                        terminal.writeWindow(0, 0, "Keyboard Test", 6);
                    } else if (terminal.getCommand().startsWith("[tile_")) {
                        processCustomMnemonics2(terminal.getCommand());
                    }
                } else {
                    key = String.valueOf(terminal.getChar());
                }

                if (key.equals("Q") || terminal.isExitRequested()) {
                    logger.send_to_log("Keyboard Test: Ending.");
                    inKeyboardTest = false;
                    break;
                }
            }
        } catch (IOException ste) {
            // IOException covers a socket timeout while waiting for a key. The test returns false
            // in that case, and the inactivity alert is written only when a positive timeout is
            // known.
            logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runKeyboardTest: " + ste);

            // send message about the timeout
            if (timeout == 0) {
                timeout = psListener.getFieldManager().getInactivityTimeout();
            }
            if (timeout > 0) {
                logger.send_to_log("Session for " + terminal.getClientIp() + " has encountered an inactivity timeout of " + timeout + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getClientIp() + " has been terminated by TermBridge due to inactivity.", "The session encountered an inactivity timeout of " + timeout + " seconds and the session has been terminated.");
            }
            retval = false;
        } catch (Exception exc) {
            // other errors end the test without failing the session
        } finally {
            // restore the session's screen size
           if(!nested)
            terminal.setScreenSize(psListener.getLength(), psListener.getColumns());
        }
        return retval;
    }

}
