package com.midaro;

import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import java.util.ArrayList;

public final class TelnetSession
{
    static final String COPYRIGHT_NOTICE = "(c) Copyright 2001-2024 Telvista Inc. All rights reserved.";

    private String hostName2;
    private EspLinkDevice connection;
    private DeviceSession screen;
    private HostEntry settings;
    private EspLinkKeyboard barcodeValidator;
    private EclOiaStatusListener oiaListener;
    private ECLPS presentationSpace;
    private ReformatListener controller;
    private int retryCount2 = 0;
    private ECLSession eclSession;
    private TalteLorLogger logger;
    private boolean alternateMode = false;
    private boolean fullScreenMode = false;
    private boolean deviceManagementOnly = false;
    private boolean browserSession = false;
    private boolean quiet = false;
    private boolean confirmed = false;
    private ArrayList macroList;
    private long startTime = 0L;
    protected static final int DEFAULT_VALUE = 1;
    private boolean backupUsed = false;
    private int errorCode = 0;

    /**
     * Runs one device session from start to end: it validates the device, picks a host or share,
     * builds the keyboard, runs telnet and tears down. Each early rejection reports a telnet start
     * with "Not Selected" and then calls reportError.
     */
    public void startSession() {
        String wsId3 = "";
        // Set only when a share is selected by a client at version 7.02 or later, and passed to
        // finishSession.
        boolean runAsShare = false;
        // Set only after a successful telnet connect. It gates listener and connection teardown in
        // the finally block.
        boolean telnetConnected = false;
        this.logger.send_to_log("**********");
        this.logger.send_to_log("Telvista Starting Session " + this.screen.getSessionId());
        try {
            // The session is begun before any validation, so rejected devices also go through the
            // release and finish steps in the finally block.
            this.screen.beginSession(this.screen.getLogonId(),
                                     this.screen.getLogonPassword());
            if (this.isMultiSession()) {
                if (this.screen.getSessionNumber() == 999) {
                    this.logger.send_to_log("Multi-Session starting.");
                }
                else {
                    this.logger.send_to_log("Second Session (" + this.screen.getSessionNumber() + ") starting.");
                }
            }
            else if (this.screen.isSmartTeSession()) {
                this.logger.send_to_log("Northwind SmartTE Powered by Telvista Session (" + this.screen.getSmartTeLabel() + ") starting.");
            }
            else {
                this.logger.send_to_log("First Session (" + this.screen.getSessionNumber() + ") starting.");
            }
            this.logger.send_to_log("Telvista Server Version " + ServerInfo.productVersion + " Build " + ServerInfo.productCode);
            // A device type of "[connecting]" means the device did not reply to the configuration
            // request, so nothing else is checked.
            if (!this.connection.getDeviceType().equals("[connecting]")) {
                if (this.connection.isAllowConnection()) {
                    // This branch is taken only when this is a multi-session and the screen does
                    // not allow multi-sessions. The second isMultiSession test is always true once
                    // the first one holds.
                    if (this.isMultiSession() && (!this.isMultiSession() || !this.screen.allowsMultiSession())) {
                        wsId3 = this.screen.getWorkstationName();
                        // The workstation name must be exactly five characters and not "00000".
                        // Any other value is denied at once, without trying handleSecondSession3.
                        if (wsId3.length() != 5 || wsId3.equals("00000")) {
                            Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                            this.logger.alert_write("warning", "The device at IP " + this.screen.getClientIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            this.reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                        else if (this.handleSecondSession3()) {
                            this.screen.updateSession("I", wsId3, "00000");
                        }
                        else {
                            Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                            this.logger.alert_write("warning", "The device at IP " + this.screen.getClientIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            this.reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                    }
                    else if (this.screen.getVersionCode() >= 6000) {
                        this.logger.send_to_log("deviceIP = " + this.connection.getDeviceIp());
                        // An empty workstation ID is logged as [automatic]. The empty value is
                        // still stored on the screen and passed to startSessionTelnet2.
                        if (this.connection.getWorkstationId().equals("")) {
                            this.logger.send_to_log("workstationID = [automatic]");
                        }
                        else {
                            this.logger.send_to_log("workstationID = " + this.connection.getWorkstationId());
                        }
                        this.logger.send_to_log("deviceType = " + this.connection.getDeviceType());
                        this.logger.send_to_log("terminalHeight = " + this.connection.getTerminalHeight());
                        this.logger.send_to_log("terminalWidth = " + this.connection.getTerminalWidth());
                        this.logger.send_to_log("clientVersion = " + this.connection.getClientVersion());
                        this.screen.setWorkstationId(this.connection.getWorkstationId());
                        // Shared and monitor sessions reuse the host already held by the screen.
                        // Other sessions build a HostEntry from the device's host group.
                        if (this.screen.isDeviceSession()) {
                            // The license check runs only for a shared session when not paused,
                            // because of short-circuit order. Monitor sessions and the paused
                            // state never call checkConnection.
                            if (!this.isPaused() && !this.screen.isMonitorSession() && !this.checkConnection()) {
                                this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                this.reportError("eSP0004", this.getLastError(), false);
                            }
                            else {
                                if (this.screen.isMonitorSession()) {
                                    this.logger.send_to_log("Setting up to monitor a session...");
                                }
                                else {
                                    this.logger.send_to_log("Setting up to connect to shared session...");
                                }
                                this.settings = this.screen.getHost();
                                // Keyboard maps are tried in this order: device group alternate,
                                // then host alternate, then the original device map. Monitor
                                // sessions always use the original map.
                                if (!this.screen.isMonitorSession()) {
                                    boolean alternateLoaded = false;
                                    if (this.connection.findAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.connection.getAlternateKeyboard2(), this.connection.getAlternateKeyboardName(), this.screen, this.settings.getTapSpots());
                                        // alternateLoaded is true only when the alternate map
                                        // actually loaded. A configured alternate that is not
                                        // found logs a warning and falls back to the original map.
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + this.connection.getGroupDescription() + "' could not find the alternate keyboard map '" + this.connection.getAlternateKeyboard2() + " - " + this.connection.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (this.settings.selectAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.settings.getAlternateDevice(), this.settings.getAlternateEmulation(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + this.settings.getHostName() + "' in Host Group '" + this.settings.getGroup() + "' could not find the alternate keyboard map '" + this.settings.getAlternateDevice() + " - " + this.settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!alternateLoaded) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                    }
                                }
                                else {
                                    this.logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                                    this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                }
                                // Monitor sessions continue even without a loaded keymap. Only a
                                // missing keymap in a shared session is reported.
                                if (!this.screen.isMonitorSession() && !this.barcodeValidator.isAutoLoad()) {
                                    String emulation = this.settings.getEmulation();
                                    // All VT emulations are reported under the single name "VT",
                                    // so "VT100" and "VT220" give the same message.
                                    if (emulation.startsWith("VT")) {
                                        emulation = "VT";
                                    }
                                    this.logger.alert_write("warning", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", "Use Manage Keyboards feature of the Telvista Administrator to define the keyboard for this device.");
                                    this.reportError("eSP0003", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", false);
                                }
                                else {
                                    // VT emulations turn the OIA display off unless debug OIA is
                                    // set on the connection.
                                    if (this.settings.getEmulation().startsWith("VT") && !this.connection.isDebugOia()) {
                                        this.connection.setDisplayOia(false);
                                        this.connection.setDebugOia(false);
                                    }
                                    // Only the exact values "5250" and "3270" get their own key
                                    // menus. Every other emulation loads the VT menu.
                                    if (this.settings.getEmulation().equals("5250")) {
                                        this.barcodeValidator.loadKeyMenu2();
                                    }
                                    else if (this.settings.getEmulation().equals("3270")) {
                                        this.barcodeValidator.loadKeyMenu32702();
                                    }
                                    else {
                                        this.barcodeValidator.loadKeyMenuVT2();
                                    }
                                    // Listeners are registered and printing is turned off only
                                    // after the connect succeeds. initSharedSession runs before
                                    // the start mnemonic.
                                    if (this.startSessionTelnet2(this.settings.getAddress(), this.settings.getPort(false), this.connection.getWorkstationId())) {
                                        telnetConnected = true;
                                        this.registerListeners(this.getEclSession());
                                        this.connection.setPrintEnabled(false);
                                        this.initSharedSession();
                                        // The start and end mnemonics bracket
                                        // processTelnetSession. If processTelnetSession throws,
                                        // the end mnemonic, the end reports and the usage tracking
                                        // end are all skipped.
                                        this.handleMnemonic("start", "");
                                        this.processTelnetSession();
                                        this.handleMnemonic("end", "");
                                        // The isEnded check keeps the session-end report from
                                        // being sent twice. Setting the flag here marks it as
                                        // sent.
                                        if (!this.screen.isEnded()) {
                                            Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceKey(), this.screen.getSessionToken(), "Shared Session Ended Normally");
                                            this.screen.setSessionEnded(true);
                                        }
                                        this.logger.send_to_log("Telnet Session Ending Normally");
                                    }
                                    else if (this.screen.isMonitorSession()) {
                                        this.reportError("eSP0010", "Unable to connect to Monitored Session.", false);
                                    }
                                    else {
                                        this.reportError("eSP0010", "Unable to connect to Shared Session.", false);
                                    }
                                }
                            }
                        }
                        else {
                            this.logger.send_to_log("Instantiating thisHost...");
                            // HostEntry may return a placeholder address instead of a host, such
                            // as *EXIT*, *NO HOSTS*, *HOST NOT FOUND*, *HOST NOT LOADED* or *HOST
                            // MENU TIMEOUT*. The address is trimmed before it is compared.
                            this.settings = new HostEntry(this.logger, this.screen, this.connection, this.connection.getHostGroup());
                            // *EXIT* starts nothing, and the finally block still releases and
                            // finishes the session.
                            if (this.settings.getAddress().trim().equals("*EXIT*")) {
                                // nothing is started when the host selection returned *EXIT*
                            }
                            else if (this.settings.getAddress().trim().equals("*NO HOSTS*") || this.settings.getAddress().trim().equals("*HOST NOT FOUND*") || this.settings.getAddress().trim().equals("*HOST NOT LOADED*") || this.settings.getAddress().trim().equals("*HOST MENU TIMEOUT*")) {
                                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                                if (this.settings.getAddress().trim().equals("*HOST MENU TIMEOUT*")) {
                                    this.logger.alert_write("critical", "Host Menu Timeout", "The device at IP " + this.screen.getClientIp() + " did not respond when requested to create the Host Menu. The assigned 'Host Group' named '" + this.connection.getHostGroup() + "' required that a host selection menu be displayed, but the client did not respond.");
                                    this.reportError("eSP0008", "Host Menu Timeout.", true);
                                }
                                else if (this.settings.getAddress().trim().equals("*HOST NOT FOUND*")) {
                                    this.logger.alert_write("critical", "Host Not Found", "The device at IP " + this.screen.getClientIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which no longer exists. Either the Host Group or Host Entry were removed from the configuration while the Host Menu was displayed on the device.");
                                    this.logger.send_to_log("Host Not Found! The device at IP " + this.screen.getClientIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which no longer exists. Either the Host Group or Host Entry were removed from the configuration while the Host Menu was displayed on the device.");
                                    this.reportError("eSP0001", "Host Not Found. Please try again.", true);
                                }
                                else if (this.settings.getAddress().trim().equals("*HOST NOT LOADED*")) {
                                    this.logger.alert_write("critical", "Host Not Loaded", "The device at IP " + this.screen.getClientIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which could not be loaded. Likely due to the host configuration file being replaced while the session was loading the host properties.");
                                    this.logger.send_to_log("Host Not loaded! The device at IP " + this.screen.getClientIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which could not be loaded. Likely due to the host configuration file being replaced while the session was loading the host properties.");
                                    this.reportError("eSP0001", "Host Not Loaded. Please try again.", true);
                                }
                                else {
                                    this.logger.alert_write("critical", "No Hosts Defined", "The device at IP " + this.screen.getClientIp() + " is reporting that it could not find an emulation host in the assigned 'Host Group' named '" + this.connection.getHostGroup() + "'. Use the Telvista Administrator to define one or more emulation hosts to which your devices can connect.");
                                    this.reportError("eSP0001", "No Hosts Defined.", true);
                                }
                            }
                            else if (this.settings.getEmulation().startsWith("SHARE")) {
                                // When paused, the license check is skipped; otherwise
                                // checkConnection must pass before the prompt is shown.
                                if (this.isPaused() || this.checkConnection()) {
                                    int shareType = 3;
                                    String label = "Device MAC";
                                    if (this.settings.getEmulation().endsWith("IP")) {
                                        shareType = 1;
                                        label = "Device IP";
                                    }
                                    else if (this.settings.getEmulation().endsWith("ID")) {
                                        shareType = 2;
                                        label = "Device ID";
                                    }
                                    else if (this.settings.getEmulation().endsWith("SESSION")) {
                                        shareType = 4;
                                        label = "Session ID";
                                    }
                                    this.logger.send_to_log("EspLinkSession.run() is processing Share Selection Dialog for " + label);
                                    String errorMsg = "";
                                    this.screen.setStatusText("Share By Prompt");
                                    // The prompt repeats, showing the last error, until a usable
                                    // share is picked. An empty reply is the only way to cancel,
                                    // and cancelling marks the session ended.
                                    while (true) {
                                        String shareId = this.processShareSelection2(errorMsg, shareType);
                                        if (shareId.length() == 0) {
                                            this.logger.send_to_log("Share Selection Dialog cancelled.");
                                            Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceKey(), this.screen.getSessionToken(), "Share Selection Dialog cancelled.");
                                            this.screen.setSessionEnded(true);
                                            break;
                                        }
                                        this.logger.send_to_log("Shared " + label + " Selected = " + shareId);
                                        final DeviceSession shareScreen = this.screen.findSession(shareId, shareType);
                                        if (shareScreen == null) {
                                            errorMsg = "Shared " + label + " not active";
                                        }
                                        else {
                                            // Shares of a TESS-type device are refused unless this
                                            // screen allows TESS. The prompt is then shown again
                                            // with that error.
                                            if (shareScreen.getDeviceConfig().getType().equals("TESS") && !this.screen.isTessAllowed()) {
                                                errorMsg = "TESS not allowed";
                                            }
                                            else {
                                                // The shared screen is tied to this device's key
                                                // before the version check, so it is set on both the
                                                // share and the older-client paths.
                                                shareScreen.setSessionKey(this.screen.getDeviceKey());
                                                // The leading part of the client version is parsed
                                                // as a number. A prefix that does not parse throws
                                                // NumberFormatException, which the outer catch
                                                // reports as ESPERR.
                                                final String version = StringUtils.left(this.screen.getClientVersion(), 5);
                                                final double clientVersion = Double.parseDouble(version);
                                                // Clients at version 7.02 or above run as a share,
                                                // and runAsShare is passed to finishSession. A
                                                // client reporting 7.1 passes. Older clients break
                                                // out after updateSession instead.
                                                if (clientVersion >= 7.02) {
                                                    runAsShare = true;
                                                    break;
                                                }
                                                this.screen.updateSession("I", "00000", "00000");
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                    this.reportError("eSP0004", this.getLastError(), false);
                                }
                            }
                            else if (this.settings.getEmulation().equals("PGMCALL")) {
                                // For PGMCALL the host address holds the program string, with
                                // device fields substituted in. A failed call is only logged, and
                                // the session then finishes normally.
                                final String pgm = EspUtility.processSubstitutions(this.settings.getAddress(), this.screen.getClientIp().trim(), this.screen.getDeviceUser(), this.screen.getDeviceLabel(), this.screen.getDeviceGroup(), this.screen.getDeviceLocation(), this.screen.getSessionToken(), this.logger, this.macroList);
                                this.logger.send_to_log("EspLinkSession.run() is calling program '" + pgm + "'");
                                if (!this.screen.runProgram(false, false, pgm, true, false)) {
                                    this.logger.send_to_log("EspLinkSession.run() could not call '" + pgm + "' on device.");
                                }
                                else {
                                    this.logger.send_to_log("EspLinkSession.run() program call has completed");
                                }
                            }
                            else if (this.settings.getEmulation().equals("DMONLY")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected Device Management Only");
                                this.deviceManagementOnly = true;
                            }
                            else if (this.settings.getEmulation().equals("BROWSER")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a Smart Browser Session");
                                this.browserSession = true;
                            }
                            else if (this.settings.getEmulation().equals("TESS")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a TACL Session");
                                this.quiet = true;
                            }
                            else if (this.settings.getEmulation().equals("VT-SMARTTE")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a VTACL Session");
                                this.confirmed = true;
                            }
                            else {
                                // The telnet start is reported with the real group and host name
                                // before the license and keymap checks, so it is sent even when
                                // those checks fail.
                                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), this.settings.getGroup(), this.settings.getHostName());
                                // In the paused state seat counts are recalculated, and the
                                // license check below is bypassed.
                                if (this.isPaused()) {
                                    LicenseManager.getInstance().calcSeatCounts(null);
                                }
                                if (this.isPaused() || this.checkConnection()) {
                                    boolean alternateLoaded = false;
                                    if (this.connection.findAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.connection.getAlternateKeyboard2(), this.connection.getAlternateKeyboardName(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + this.connection.getGroupDescription() + "' could not find the alternate keyboard map '" + this.connection.getAlternateKeyboard2() + " - " + this.connection.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (this.settings.selectAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.settings.getAlternateDevice(), this.settings.getAlternateEmulation(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + this.settings.getHostName() + "' in Host Group '" + this.settings.getGroup() + "' could not find the alternate keyboard map '" + this.settings.getAlternateDevice() + " - " + this.settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!alternateLoaded) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        this.barcodeValidator = new EspLinkKeyboard(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                    }
                                    if (this.barcodeValidator.isAutoLoad()) {
                                        if (this.settings.getEmulation().startsWith("VT") && !this.connection.isDebugOia()) {
                                            this.connection.setDisplayOia(false);
                                            this.connection.setDebugOia(false);
                                        }
                                        if (this.settings.getEmulation().equals("5250")) {
                                            this.barcodeValidator.loadKeyMenu2();
                                        }
                                        else if (this.settings.getEmulation().equals("3270")) {
                                            this.barcodeValidator.loadKeyMenu32702();
                                        }
                                        else {
                                            this.barcodeValidator.loadKeyMenuVT2();
                                        }
                                        if (this.startSessionTelnet2(this.settings.getAddress(), this.settings.getPort(false), this.connection.getWorkstationId())) {
                                            telnetConnected = true;
                                            this.registerListeners(this.getEclSession());
                                            // A backup host is reported only when one was used and
                                            // its index is above zero. The user is warned, and the
                                            // current screen and OIA line are redrawn for the new
                                            // connection.
                                            if (this.backupUsed && this.eclSession.getBackupIndex() > 0) {
                                                this.logger.send_to_log("Running Backup Indx: " + this.eclSession.getBackupIndex());
                                                this.logger.send_to_log("Running Backup Host: " + this.eclSession.getHost(this.eclSession.getBackupIndex()));
                                                this.logger.send_to_log("Running Backup Port: " + this.eclSession.getPort(this.eclSession.getBackupIndex()));
                                                this.logger.alert_write("critical", "Backup Host was Utilized", "The client at IP " + this.screen.getClientIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " which did not respond. The backup host number " + this.eclSession.getBackupIndex() + " at " + this.eclSession.getHost(this.eclSession.getBackupIndex()) + " Port " + this.eclSession.getPort(this.eclSession.getBackupIndex()) + " was used instead.");
                                                this.screen.sendMessage("WARNING: Your primary host was not available. You are now connected to backup host " + this.eclSession.getHost(this.eclSession.getBackupIndex()) + " Port " + this.eclSession.getPort(this.eclSession.getBackupIndex()));
                                                this.logger.send_to_log("-------------------------------------------------------------------------------------");
                                                this.logger.send_to_log("TalteLorSession.run() needs to refresh the current screen for Backup Telnet Server.");
                                                this.controller.refreshCurrentScreen(this.presentationSpace);
                                                this.controller.refreshOiaLine(this.oiaListener);
                                            }
                                            // Usage tracking records the start before the session
                                            // runs and queues the end after it, only when tracking
                                            // is enabled on the screen.
                                            if (this.screen.isUsageTracking()) {
                                                this.logger.send_to_log("Recording Usage Tracking session startup...");
                                                UsageTracker.getInstance().addSession2(this.screen);
                                            }
                                            this.handleMnemonic("start", "");
                                            this.processTelnetSession();
                                            this.handleMnemonic("end", "");
                                            if (this.screen.isUsageTracking()) {
                                                this.logger.send_to_log("Recording Usage Tracking session ended...");
                                                UsageTracker.getInstance().queueSessionEnded(this.screen);
                                            }
                                            if (!this.screen.isEnded()) {
                                                Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceKey(), "Telnet Session Ended Normally");
                                                Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceKey(), this.screen.getSessionToken(), "Telvista Session Ended Normally");
                                                this.screen.setSessionEnded(true);
                                            }
                                            this.logger.send_to_log("Telnet Session Ending Normally");
                                        }
                                        else if (this.errorCode >= 500 && this.errorCode <= 503 ) {
                                            this.reportError("eSP0011", "Bad SSH User/Password", true);
                                        }
                                        else if (this.errorCode == 504) {
                                            this.reportError("eSP0011", "SSH Password Expired", true);
                                        }
                                        else if (this.errorCode >= 505 && this.errorCode <= 507 ) {
                                            this.reportError("eSP0011", "Unsupported Auth.", true);
                                        }
                                        else if (this.errorCode == 508 ) {
                                        this.reportError("eSP0011", "SSH Disconnected", true);
                                        }
                                        else if (this.errorCode == 9999 ) {
                                            this.logger.alert_write("critical", "SSH Not Supported", "SSH support requires support JARs and JRE 1.4 or later. Cannot create SSH session.");
                                            this.reportError("eSP0012", "SSH not supported", true);
                                        }
                                        else if (this.errorCode == 9998) {
                                            this.reportError("eSP0013", "SSH Logon Cancelled", true);
                                        }
                                        else if (this.errorCode == 9) {
                                            this.reportError("eSP0014", "SSL Server Cert Not Trusted", true);
                                        }
                                        else if (this.errorCode == 43) {
                                            this.reportError("eSP0014", "SSL Client Cert Not Provided", true);
                                        }
                                        else if (this.errorCode == 40) {
                                            this.reportError("eSP0014", "SSL Client Cert Not Found", true);
                                        }
                                        else if (this.errorCode == 34) {
                                            this.reportError("eSP0014", "SSL Client Cert Bad Password", true);
                                        }
                                        else if (this.errorCode == 9997) {
                                            this.logger.alert_write("critical", "5250 Workstation ID Not Available", "The client at IP " + this.screen.getClientIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " but the Workstation ID '" + this.connection.getWorkstationId() + "' was not available. Please review the specific device description on the host. This device description might not exist or it might need to be varied on.");
                                            this.reportError("eSP0005", "WSID Not Available", true);
                                        }
                                        else{
                                            this.logger.alert_write("critical", "Emulation Host not Responding", "The client at IP " + this.screen.getClientIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " which did not respond. Please use the Manage Hosts feature of the Telvista Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the Telvista Server.");
                                            this.reportError("eSP0002", "Host not responding.", true);
                                        }
                                    }
                                    else {
                                        String emulation = this.settings.getEmulation();
                                        if (emulation.startsWith("VT")) {
                                            emulation = "VT";
                                        }
                                        this.logger.alert_write("warning", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", "Use Manage Keyboards feature of the Telvista Administrator to define the keyboard for this device.");
                                        this.reportError("eSP0003", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", true);
                                    }
                                }
                                else {
                                    this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                    this.reportError("eSP0004", this.getLastError(), true);
                                }
                            }
                        }
                    }
                    else {
                        Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                        this.logger.alert_write("warning", "The Telvista client software on device at IP " + this.screen.getClientIp() + " is not compatible with the server", "The Telvista client software on this device must be upgraded before it can connect.");
                        this.reportError("eSP0007", "Client Not Compatible", true);
                    }
                }
                else {
                    Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                    this.logger.alert_write("warning", "The device at IP " + this.screen.getClientIp() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the Telvista Server or the device has an incorrect IP address assigned to it.");
                    this.reportError("eSP0006", "Device Not Allowed", true);
                }
            }
            else {
                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceKey(), "Not Selected", "Not Selected");
                this.logger.alert_write("warning", "The device at IP " + this.screen.getClientAddress().getHostAddress() + " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user should make another connection attempt.");
                this.reportError("eSP0008", "Could not get device config.", true);
            }
        }
        catch (Exception ex) {
            this.logger.system_out_write("Telvista Session General Error in run(): " + ex.getMessage());
            this.logger.alert_write("critical", "The device at IP " + this.screen.getClientIp() + " experienced a General Error in Session.run()", ex.getMessage());
            this.reportError("ESPERR", ex.toString(), false);
        }
        finally {
            // releaseSession is skipped when the session is inhibited, confirmed or quiet, and
            // runs for every other outcome.
            if (!this.isInhibited() && !this.isConfirmed() && !this.isQuiet()) {
                this.screen.releaseSession();
            }
            // Teardown of the ECL connection is gated on telnetConnected, which is set only after
            // startSessionTelnet2 succeeds, so a failed or skipped connect never unregisters
            // listeners or disconnects.
            if (telnetConnected) {
                // forceRecognition is called while the listeners are still registered;
                // unregistering first would run it with no listeners attached.
                this.controller.forceRecognition();
                this.unregisterListeners();
                // Only non-device sessions disconnect and dispose the ECL session. Shared and
                // monitor sessions leave it connected and only reset the controls to unpaused,
                // locked and refreshing.
                if (!this.screen.isDeviceSession()) {
                    this.getEclSession().disconnect();
                    this.getEclSession().dispose();
                    if (this.screen.hasCleanup()) {
                        this.screen.getControls().setStopped(true);
                    }
                }
                else if (this.screen.hasCleanup()) {
                    try {
                        this.screen.getControls().setPaused(false);
                        this.screen.getControls().setLocked(true);
                        this.screen.getControls().setRefreshing(true);
                    }
                    catch (Exception ex) {}
                }
            }
            // Device Management Only, browser, TESS and VT-SMARTTE selections only set flags in
            // the host branch. Each flag here skips finishSession, so none of these paths is
            // finished by this method.
            if (!this.deviceManagementOnly && !this.quiet && !this.confirmed && !this.browserSession) {
                this.screen.finishSession(false, runAsShare, true, true);
            }
        }
        // Reached only when nothing escapes the finally block.
        this.logger.send_to_log("Session Ended");
    }

    /**
     * Runs the ECL connect on its own thread, then polls every 20 ms until the connection is
     * ready, stops being started, or a stop is requested.
     */
    private class StartupThread extends Thread
    {
        private boolean started;
        private boolean stopRequested;

        public StartupThread() {
            super("Telvista Session Startup");
            this.started = false;
            this.stopRequested = false;
        }

        @Override
        public void run() {
            TelnetSession.this.logger.send_to_log("TalteLorSessionStartup() running...");
            this.started = true;
            TelnetSession.this.eclSession.connect();
            TelnetSession.this.logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");
            // The do-while always sleeps at least once. Interrupts are swallowed, so only
            // requestStop ends the wait early.
            do {
                try {
                    Thread.sleep(20L);
                }
                catch (Exception ex) {}
            } while (!this.stopRequested && !TelnetSession.this.eclSession.IsCommReady() && TelnetSession.this.eclSession.IsCommStarted());
            TelnetSession.this.logger.send_to_log("TalteLorSessionStartup() complete. Started=" + TelnetSession.this.eclSession.IsCommStarted() + ", Ready=" + TelnetSession.this.eclSession.IsCommReady());
            // started is true only while run is executing, so isStarted reports false both before
            // the thread starts and after it finishes.
            this.started = false;
        }

        public boolean isStarted() {
            return this.started;
        }

        /**
         * Only ends the polling loop. A connect call already in progress is not interrupted.
         */
        public void requestStop() {
            this.stopRequested = true;
        }
    }
}
