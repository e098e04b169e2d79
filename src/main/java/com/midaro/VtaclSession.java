/*
 * Runs one VT emulation session for a connected handheld device, from the first checks to
 * teardown. runSession checks the device config, the client protocol and the license seat, and
 * picks a keyboard map. startSession then opens the host connection through a VTCLSession,
 * initListeners wires the presentation space, OIA, protocol, print and comm listeners, and
 * processInput loops until the user exits or the session resets. Each pass of that loop reads one
 * device event through getDeviceInput3, which turns keys, scans, taps, voice and commands into
 * host text or bracketed mnemonics. processDeviceControls2 and processCustomMnemonics2 consume the
 * mnemonics, and the remaining text goes to the host through sendKeys or sendScan. Built-in
 * screens such as the exit prompt, the device menu and the three test panels read the device
 * directly, and they share the counters, regexGroups, the tile position and commErrorCode with the
 * main loop.
 */
package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import com.taltelor.VTCL.VTCLCommNotify;
import com.taltelor.VTCL.VTCLConnection;
import com.taltelor.VTCL.VTCLErr;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance serves one device session. runSession drives it from start to teardown, and the
 * nested StartupThread and CommEventListener read and write its fields directly.
 */
public final class VtaclSession {
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
	/**
	 * Tile action code for showing a tile page. processSmartTileAction turns the next, previous
	 * and cycle codes into this one before it draws.
	 */
	protected static final int ACTION_SHOW = 1;
	/**
	 * These three values, along with INPUT_VOICE, are compared against terminal.getInputType().
	 * Other places use the literals 0 for a key, 1 for a command mnemonic and 5 for a cursor move.
	 */
	protected static final int INPUT_SCAN = 2;
	protected static final int INPUT_TAPSPOT = 3;
	protected static final int INPUT_VOICE = 4;
	protected static final int STATE_CLOSED = 5;
	
	/**
	 * Chunk size in bytes for copying a background image to the device in processGuiSetup. A
	 * 1000-byte file goes out as 450, 450 and 100 bytes.
	 */
	private static int bufferSize = 450;
	
	/**
	 * Device group configuration. It holds the screen size, barcode rules, the VT startup script,
	 * print settings and the alternate keyboards.
	 */
	private EspLinkDevice deviceConfig;
	/**
	 * Link to the handheld. Every screen draw, input read, dialog and device command goes through
	 * it.
	 */
	private DeviceSession terminal;
	
	/**
	 * Host settings such as timeouts, scripts, key mappings, colors and SSH options. In shared
	 * mode runSession replaces it with the settings of the active session.
	 */
	private TalteLorHost settings;
	/**
	 * Keyboard map built in runSession. It translates key codes and tap spots and holds the key
	 * menu, and its isAutoLoad result tells whether a map was found.
	 */
	private PadBuffer keyboardMap;
		
	/**
	 * The listeners below are created and registered in initListeners and removed in
	 * unregisterListeners. psListener drives screen recognition, refresh, scrolling and popups.
	 */
	private OiaNotifyHandler oiaListener;
	private VTCLPS presentationSpace;
	private ScreenRecognizer psListener;
	private VTCLSession vtclSession;
	private ProtocolEventHandler protocolListener;
	private PrinterEventHandler printListener;
	private VTCLOIA oia;
	
	/**
	 * SSH user ID that was typed or scripted in processSshLogon. setStatusText writes it,
	 * getLastInput reads it, and startSession hands it to setUser.
	 */
	private String lastInput = "";
	private CommEventListener commListener;
	/**
	 * Session log. The constructor always assigns one, using a disabled logger when the file
	 * cannot be opened.
	 */
	private TalteLorLogger logger;
	/**
	 * Set from the constructor's doRefresh argument and read only through isFirstLoad, which marks
	 * a multi-session or second session throughout this class.
	 */
	private boolean refreshPending = false;
	/**
	 * Each of these three flags is true while its test panel runs. While any is set,
	 * resendFullScreen2 redraws that test instead of the host screen, and a renegotiation in
	 * processCustomMnemonics2 skips the GUI rebuild.
	 */
	private boolean scannerTestRunning = false;
	private boolean inKeyboardTest = false;
	private boolean tapSpotTestRunning = false;
	/**
	 * Regex capture groups shared by every processSubstitutions call. They are cleared by
	 * [regexgroup 0] or clearRegexMatches2, and getMessageList hands out this same list.
	 */
	private ArrayList regexGroups;
	/**
	 * Set by setClosing and read by isDialogOpen. checkConnection sets it when the seat answer is
	 * "2".
	 */
	private boolean closing = false;
	/**
	 * Makes the SSH smart tile page show only once, across both the password prompts and the
	 * keyboard-interactive prompts.
	 */
	private boolean smartTilesShown = false;
	private String statusText = "";
	/**
	 * These six fields count input events in getDeviceInput3. inputTimeout counts scans, idleSince
	 * counts keystrokes, commandCount counts mnemonics, lastActivity counts taps, elapsed counts
	 * taps that produced text, and idleTime counts voice and cursor-move events. resetCounters
	 * sets them back to zero.
	 */
	private long inputTimeout = 0;
	private long idleSince = 0;
	private long commandCount = 0;
	private long lastActivity = 0;
	private long elapsed = 0;
	private long idleTime = 0;
	/**
	 * Tile id and page last shown, where page 0 means no page yet. Next, previous, cycle and
	 * refresh all work from these two values.
	 */
	private int currentTileId = 0;
	private int currentTilePage = 0;
	/**
	 * Last message number from CommEventListener.NotifyError, or 9998 after the user cancels an
	 * SSH prompt. startSession polls it while connecting, and runSession maps it to an error
	 * screen after a failed start.
	 */
	private int commErrorCode = 0;
	/**
	 * Set from the constructor's multisession argument through setStartedFlag and read through
	 * isSessionActive. It decides whether host log properties are set, what each PadBuffer
	 * receives, and whether Version Info shows logging as on.
	 */
	private boolean initialized = false;
	/**
	 * Seat or license text from checkConnection. getLastError returns it for the eSP0004 report
	 * and its alert.
	 */
	private String label;
	/**
	 * True only during a post-scan delay in processInput; pause clears it in its finally block.
	 * isSharingEnabled returns it.
	 */
	private boolean busy = false;
	/**
	 * True when the start properties carry SSHSession set to "true". It selects the SSH prompts
	 * and the SSH timeout path in startSession and the wording in handleStartTimeout2.
	 */
	private boolean sshSession = false;
	/**
	 * Set true by startSession once the connection is ready and set false after a normal end.
	 * isRedirectPending returns it, and NotifyStop acts only while it is true.
	 */
	private boolean paused = false;
	/**
	 * Written by setBusy with the constructor's started argument.
	 */
	private boolean autoReconnect = false;
	/**
	 * Seat offset from the license answer, saved by setRetryCount. Device Info shows it as the
	 * seat number.
	 */
	private int retryCount = 0;
	private boolean commStarted = false;
	private boolean endProcessed = false;
	/**
	 * SSH password that was typed or scripted in processSshLogon. setMessageText writes it,
	 * getLastTitle reads it, and startSession hands it to setPassword.
	 */
	private String lastTitle = "";
	private boolean sessionReady = false;
	private boolean waitingOnRefresh = false;
	/**
	 * When true, runSession recomputes the seat counts and skips checkConnection.
	 */
	private boolean reconnecting = false;
	private String selectedKeyword = "";
	private long startTime = 0L;
	private long lastRefreshTime = 0L;
	private long totalWait = 0L;
	protected static final int STATE_CONNECTING = 1;
	protected static final int STATE_CONNECTED = 2;
	protected static final int STATE_DISCONNECTED = 3;
	protected static final int STATE_FAILED = 5;
	/**
	 * When true, dumps, prints and screen maps also read the field-type plane (GetScreen type 4).
	 * Otherwise the buffer passed to getCharFieldType stays as allocated.
	 */
	private boolean inputLocked = false;
	private String lastText = "";
	/**
	 * Holds the device id after [device-exit-all], and is cleared again if the user declines the
	 * exit.
	 */
	private String exitRequest="";

	/**
	 * Stores the device link and the group config, and copies the three flags into fields:
	 * multisession into initialized, doRefresh into refreshPending and started into autoReconnect.
	 * It then opens the per-session log named by the session id.
	 */
	public VtaclSession(DeviceSession terminal, EspLinkDevice group,
							boolean multisession, int lvl, boolean doRefresh, boolean started) {
		super();
		this.terminal = terminal;
		this.deviceConfig = group;
		this.setStartedFlag(multisession);
		this.setRefreshPending(doRefresh);
		this.setPaused(false);
		this.setBusy(started);
		// Created before anything can run a substitution, so regexGroups is never null inside this
		// class.
		regexGroups = new ArrayList();
		try {
			// If opening the log file throws, a disabled logger for the same path is used, so
			// later logging calls always have a target.
			logger = new TalteLorLogger("logs/TalteLorSession." + terminal.getSessionId() + ".log", multisession, lvl);
		} catch (java.io.IOException e) {
			logger = TalteLorLogger.disabled("logs/TalteLorSession." + terminal.getSessionId() + ".log");
		}
	}

	/**
	 * Runs the configured program for call button 1, 2 or 3. It shows the button title, optionally
	 * saves the current host screen to a file on the device, fills variables into the command line
	 * and executes it on the device. The finally block redraws the host screen and OIA line
	 * whatever happens, because the title and the program may have overwritten the device display.
	 */
	private void callProgram2(int buttonNumber) {
		try {
			String buttonTitle = deviceConfig.getCallName(buttonNumber);
			String buttonFilename = deviceConfig.getCallArg(buttonNumber);
			String buttonProgram = deviceConfig.getCallValue(buttonNumber);
			// An empty program means there is nothing to run. Only the log line below is written,
			// though finally still redraws the screen.
			if (!buttonProgram.equals("")) {
				if (!buttonTitle.equals(""))
					terminal.sendXYPrintC(0, 0, buttonTitle, 6, 0, 0, 0);
				if (!buttonFilename.equals("")) {
	//	Get the current Presentation Space Screen
					char[] hostScreen = new char[(psListener.getLength() * psListener.getColumns())+1];
					presentationSpace.GetScreen(hostScreen, hostScreen.length, 1);
					logger.send_to_log("callProgram is storing file as '" + buttonFilename + "'");
	//	Store the screen in the file on the device
					if (terminal.openFile(0, buttonFilename, 0L, false)) {
						String result = "";
						// The screen is written in 400-char records. 1921 chars go out as four
						// records of 400 and a last one of 321.
						int cRecord = 400;
						boolean writeOk = true;
						for(int cBegin = 0, cEnd = cRecord; cBegin < hostScreen.length; cBegin += cRecord, cEnd += cRecord) {
							// When cEnd passes the end of the array, the short final record is
							// taken, so no read runs past the last cell.
							if (cEnd <= hostScreen.length)
								result = new String(hostScreen, cBegin, cRecord);
							else
								result = new String(hostScreen, cBegin, hostScreen.length - cBegin);
							// A negative write result stops the copy, and closeFile is then told
							// the write failed.
							if (terminal.writeFileText(result) < 0) {
								logger.send_to_log("callProgram not could write to file '" + buttonFilename + "' on device.");
								writeOk = false;
								break;
							}
						} //for
						terminal.closeFile(writeOk, false);
						logger.send_to_log("callProgram has stored file");
					}
					else
						logger.send_to_log("callProgram could not open file '" + buttonFilename + "' on device.");
				}

				// Variables in the program text are filled from the device name, user, MAC,
				// terminal type, client id and any regex captures.
				buttonProgram = EspUtility.processSubstitutions(buttonProgram,
																terminal.getDeviceName().trim(), terminal.getUsername(),
																terminal.getMacAddress(), terminal.getUsername(),
																terminal.getTerminalType(),
																terminal.getClientId(), logger, regexGroups);
				logger.send_to_log("callProgram is calling program '" + buttonProgram + "'");
				// Only the success result of sendDosExec is used, and only to choose the log line.
				if (!terminal.sendDosExec(false, false, buttonProgram, true, false))
					logger.send_to_log("callProgram could not call '" + buttonProgram + "' on device.");
				else
					logger.send_to_log("callProgram program call has completed");
			} else {
				logger.send_to_log("callProgram number " + buttonNumber + " has no program defined.");
			}
		}
		catch (Exception e) { logger.system_out_write("TalteLorVTACLSession Exception in callProgram: " + e); }
		finally {
			// Runs even after an exception, so the device always gets the host screen and status
			// line back.
			logger.send_to_log("--------------------------------------------------");
			logger.send_to_log("callProgram() needs to refresh the current screen.");
			psListener.refreshCurrentScreen(presentationSpace);
			psListener.refreshOIALine(oiaListener);
		}
	}

	/**
	 * Decides whether this session may take a license seat. Trusted hosts and session counter 999
	 * pass at once. Otherwise it asks LicenseManager for a seat; when the answer is one of three
	 * no-seat messages and a pool server is enabled, it requests single and then dual pool seats,
	 * rechecking the seat after each request. It returns true only for the seat answers 1, 2, 3 or
	 * 5, and leaves the answer text in label for getLastError.
	 */
	private boolean checkConnection() {
		boolean seatOkay = true;
		String seatText = "Check Connection Failure";
		boolean displayedRequest = false;
		// Pool request sequence: '1' asks for single seats, '2' for dual seats, and '0' means none
		// are left. lastRequestType remembers what the previous pass sent.
		char newRequestType = '1';
		char lastRequestType = '0';
		if (terminal.isTrustedHost()) {
			// Seat counts are refreshed even on the paths that need no seat.
			LicenseManager.getInstance().calcSeatCounts(null);
			logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
			return true;
		} //admin console
		if (terminal.getCounter() == 999) {
			LicenseManager.getInstance().calcSeatCounts(null);
			logger.send_to_log("checkConnection - TE Multi-Session is allowed for this SLUID.");
			return true;
		} //session number 999
//		Check the seat, retrying after each seat pool request
		do {
			// The answer has the form "text,offset". For example "1,4" means seat code 1 with
			// offset 4, and Device Info later shows the 4 as the seat number.
			String seatCount = LicenseManager.getInstance().calcSeatStatus(isFirstLoad(),
																			terminal.getCounter(), logger,
																			terminal.isPreLicensed(), terminal.getMessageCount(),
																			false, terminal.getIdleCount(), terminal.getSessionTotal());
			// Failure is assumed until a known seat code is parsed, so every early return reports
			// false with a useful label.
			seatOkay = false;
			seatText = "Authenticate Failure";
			setSessionLabel(seatText);
			int availOffset = 0;
			try {
				StringTokenizer st = new StringTokenizer(seatCount, ",");
				// An answer without exactly two comma-separated parts ends the check as not
				// licensed.
				if (st.countTokens() == 2) {
					seatText = st.nextToken();
					availOffset = Integer.parseInt(st.nextToken());
				}
				else
					return seatOkay;
			}
			catch (Exception e) {
				setSessionLabel(e.toString());
				logger.send_to_log(getLastError());
				return false;
			}
			setSessionLabel(seatText);
			// Seat codes 1, 2, 3 and 5 are accepted, and each saves its offset. Code 2 also sets
			// closing.
			if (seatText.equals("1")) {
				seatOkay = true;
				if (isFirstLoad())
					logger.send_to_log("TalteLorConnect - Using Multi-Session Seat.");
				else
					logger.send_to_log("TalteLorConnect - Using Single-Session Seat.");
				setRetryCount(availOffset);
				break;
			}
			else if (seatText.equals("2")) {
				seatOkay = true;
				logger.send_to_log("TalteLorConnect - Using Honeywell TE Seat.");
				setClosing(true);
				setRetryCount(availOffset);
				break;
			}
			else if (seatText.equals("3")) {
				seatOkay = true;
				logger.send_to_log("TalteLorConnect - Using SmartTEK Seat for Non-TESS Single-Session.");
				setRetryCount(availOffset);
				break;
			}
			else if (seatText.equals("5")) {
				seatOkay = true;
				logger.send_to_log("TalteLorConnect - Using SmartTEK Seat for Non-TESS Multi-Session.");
				setRetryCount(availOffset);
				break;
			}
			else if (!seatText.equals("No Multi Seats Remain") &&
					!seatText.equals("No TE Seats Available") &&
					!seatText.equals("Bad License Key")) {
				// Any other text that is not one of the three no-seat messages ends the loop with
				// seatOkay false. Only those three messages go on to the pool logic.
				break;
			}
			logger.send_to_log(seatText);
			// Without a pool server there is nothing to request, so the failure stands.
			if (!LicensePoolProcessor.getInstance().isPoolEnabled()) {
				logger.send_to_log("No Pool Server is available");
				break;
			}
			// Both requests have gone out once lastRequestType is set and the next type has
			// dropped to '0', so a third failed pass ends here.
			if (lastRequestType != '0' && newRequestType == '0') {
				logger.send_to_log("Both Pool Requests have already been processed, no further seats available.");
				break;
			}
			// The waiting screen is drawn once per check, not on every retry.
			if (!displayedRequest) {
				logger.send_to_log("Displaying Pool Request Screen");
				terminal.clearScreen();
				terminal.sendXYPrint(0, 0, "Examplesoft", 2);
				terminal.sendXYPrint(0, 2, "Requesting Seats", 1);
				terminal.sendXYPrint(0, 3, "Please wait...", 1);				
				displayedRequest = true;
			}
			// While another pool request is running, this waits up to ten rounds of about one
			// second each (a 50 ms device wait plus a 950 ms sleep). It then rechecks the seat
			// without advancing the request type. After ten busy rounds it gives up.
			if (LicensePoolProcessor.getInstance().isBusy()) {
				int tCount = 10;
				while(LicensePoolProcessor.getInstance().isBusy() && tCount > 0) {
					logger.send_to_log("Pool Request is busy, waiting...");
					terminal.waitMillis(50);
					pause(950L);
					tCount--;
				}
				if (tCount <= 0) {
					logger.send_to_log("Pool Request busy and expired after waiting 10 seconds, no further seats available.");
					break;
				}
				continue;
			}
			// Recorded before the request is sent, so the next pass knows a request has been made.
			lastRequestType = newRequestType;
			String poolText = "";
			// Single-seat requests are skipped for a first-load (multi) session. poolText stays
			// empty, and the dual request goes out on the next pass.
			if (newRequestType == '1' && !isFirstLoad()) {
				logger.send_to_log("Requesting Single Session Pool Seats Now");
				poolText = LicensePoolProcessor.getInstance().processPoolRequest('3', newRequestType, 
																					logger, terminal);
			}
			else if (newRequestType == '2') {
				logger.send_to_log("Requesting Dual Session Pool Seats Now");
				poolText = LicensePoolProcessor.getInstance().processPoolRequest('3', newRequestType,
																					logger, terminal);
			}
			// Only an error reply is logged. A successful reply shows up through the next seat
			// check.
			if (poolText.startsWith("ERROR: "))
				logger.send_to_log("Pool Seats Request Processing " + poolText);
			// Advances 1 to 2 and 2 to 0. A full run is: check, request 1, check, request 2,
			// check, stop.
			if (newRequestType == '1')
				newRequestType = '2';
			else
				newRequestType = '0';
		}
		while (true);
		return seatOkay;
	}

	/**
	 * Sets the six input-event counters read by countKeys, countScreens, countCommands and the
	 * activity getters back to zero.
	 */
	public void resetCounters() {
		try {
			inputTimeout = 0;
			idleSince = 0;
			commandCount = 0;
			lastActivity = 0;
			elapsed = 0;
			idleTime = 0;
		}
		catch (Exception e) { }
	}

	/**
	 * Removes the five listeners that initListeners registered. runSession calls it during cleanup
	 * only when the session had started, so all these fields have been set by then.
	 */
	private void unregisterListeners() {
		logger.send_to_log("Unregistering Protocol Listener");
		presentationSpace.UnRegisterProtocolEvent(protocolListener);
		logger.send_to_log("Unregistering OIA Listener");
		oia.UnregisterOIAEvent(oiaListener);
		logger.send_to_log("Unregistering PS Listener");
		presentationSpace.UnRegisterPSEvent(psListener);
		logger.send_to_log("Unregistering VT Print Listener");
		vtclSession.removeTCLPrintListener(printListener);
		logger.send_to_log("Unregistering Comm Listener");
		vtclSession.UnRegisterCommEvent(commListener);
	}

		/**
		 * Drops every reference so the session's objects can be collected. logger becomes null as
		 * well, so any later call on this instance that logs would fail.
		 */
		protected void release() {
		deviceConfig = null;
		terminal = null;
		settings = null;
		keyboardMap = null;
		oiaListener = null;
		presentationSpace = null;
		psListener = null;
		setCommSession(null);
		printListener = null;
		protocolListener = null;
		oia = null;
		logger = null;
		commListener = null;
	}

		/**
		 * Empties the shared regex capture list, the same as the [regexgroup 0] mnemonic.
		 */
		protected void clearRegexMatches2() {
			logger.send_to_log("clearRegexMatches() is clearing the Regex Groups.");
			regexGroups.clear();
	}

//	Shows a session start error, then waits for the user
	private void reportError(String eNumber, String eDescription, boolean doLog) {
		// Logged before any device output, so the code is recorded even if the device link has
		// already gone.
		logger.send_to_log("Error Code: " + eNumber + ", " + eDescription);
		// doLog sends the telnet end and session end reports. The isEnded check and setEnded keep
		// them to one pair per session.
		if (doLog && !terminal.isEnded()) {
			Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getDeviceId(),
				(eNumber + " - " + eDescription));
			Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
				terminal.getDeviceId(), terminal.getDeviceModel(), eNumber + " - " + eDescription);
			terminal.setEnded(true);
		}
		// The device status carries the error code, with the emulation name added as a suffix only
		// for eSP0003.
		if (eNumber.equals("eSP0003"))
			terminal.setStatus(eNumber + "-VT-SMARTTE");
		else
			terminal.setStatus(eNumber);
		// Dialog-capable devices get one dialog whose single button sends a fixed key mnemonic.
		// Other devices get a plain text screen.
		if (terminal.usesDialogs()) {
			String jsError = "";
			// A first-load session with a non-zero counter is reported as a failed second session.
			if (isFirstLoad() && 
					terminal.getCounter() != 0)
				jsError = "Second Session Failed\n\r\n\r";
			else
				jsError = "Session Start Failed\n\r\n\r";
			jsError += ("Code: " + eNumber);
			jsError += "\n\r" + eDescription;
			if (eNumber.equals("eSP0005"))
				jsError += ("\n\r\n\rAttempted WSID: " + deviceConfig.getWorkstationId());
			terminal.sendDialog("Examplesoft", jsError, "OK", "[key=003100]", "", "");
		}
		else {
			terminal.clearScreen();
			terminal.sendXYPrint(0, 0, "Examplesoft", 2);
			if (isFirstLoad() && 
				terminal.getCounter() != 0)
				terminal.sendXYPrint(0, 1, "Second Session Failed", 1);
			else
				terminal.sendXYPrint(0, 1, "Session Start Failed", 1);
			terminal.sendXYPrint(0, 2, "Code: " + eNumber, 1);
			terminal.sendXYPrint(0, 3, eDescription, 1);
			terminal.sendXYPrint(0, 5, " Press any key....   ", 1);
		}
		// For eSP0005 the attempted workstation id is printed at rows 7 and 8 on both kinds of
		// device, in addition to the dialog text.
		if (eNumber.equals("eSP0005")) {
			terminal.sendXYPrint(0, 7, "Attempted WSID:", 1);
			terminal.sendXYPrint(0, 8, deviceConfig.getWorkstationId(), 1);
		}
		// For the seven listed descriptions the screen waits about 30 seconds at most. Any other
		// error waits in waitForAnyKey for a key or a tap.
		if (!eDescription.equals("No Multi Seats Remain") &&
			!eDescription.equals("No TE Seats Available") &&
			!eDescription.equals("Bad License Key") &&
			!eDescription.equals("SSH Logon Cancelled") &&
			!eDescription.equals("Client Not Compatible") &&
			!eDescription.equals("Host Menu Timeout") &&
			!eDescription.equals("Device Not Allowed")) {
			waitForAnyKey();
		}
		else {
			// Up to 30 reads of one second each. The first input or an IO error returns; timeouts
			// and other exceptions try again.
			for( int i = 0; i < 30; i++ ) {
				try {
					terminal.processDeviceInput(1000);
					return;
				}
				catch (java.net.SocketTimeoutException e) { }
				catch (java.io.IOException e) {
					return;
				}
				catch (Exception e) { }
			}
		}
	}

	/**
	 * Returns label, the last seat or license text set during checkConnection.
	 */
	protected String getLastError() {
		return label;
	}

	/**
	 * Returns the device group description, not the device's own name.
	 */
	protected String getDeviceName() {
		return deviceConfig.getGroupDescription();
	} //getDeviceName

	/**
	 * Waits for one device event and turns it into the text processInput acts on: host text, a
	 * bracketed mnemonic, "" for nothing to do, "{RESET}" to end the session, or "{INACTIVITY}"
	 * after a timeout. Scans go through getScanValue2, keys through the keyboard map and session
	 * key mapping, taps through a hot spot lookup, and commands and voice through the field
	 * manager, each followed by variable substitution. Mnemonics starting with [*api run here as
	 * host APIs and give "".
	 */
	private String getDeviceInput3() {
		String _dName = "getDeviceInput()";
		// The timeout in seconds comes from the field manager first, and falls back to the session
		// inactivity timeout when that is 0. It is multiplied by 1000 for the read.
		int InactivityTimeout = psListener.getFieldManager().getScreenIndex();
		if (InactivityTimeout == 0)
			InactivityTimeout = settings.getInactivityTimeout();
		try {
			String thisCode = "";
			String thisKey = "";
			int barType = 0;
			String scanData = "";
			String tapData = "";
			// Blocks until input arrives. A timeout comes back as SocketTimeoutException and is
			// handled in the catch blocks below.
			terminal.processDeviceInput(InactivityTimeout * 1000);
			// A host disconnect reported by the OIA listener ends the session, whatever the device
			// sent.
			if (oiaListener.isDisconnected()) {
				if (!terminal.isEnded()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getDeviceId(), 
							"Telnet Host Ended the Session");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
							terminal.getDeviceId(), terminal.getDeviceModel(), "Telnet Host Ended the Session");
					terminal.setEnded(true);
				}
				logger.send_to_log(_dName + " detected Disconnected Session, returning {RESET}.");
				return "{RESET}";
			}
//			Has the Session Entered Protocol Monitor Mode? Respond Only to a Request to Exit the Monitor
			if (terminal.isMonitorEnabled() && terminal.isMonitorActive()) {
				int wdsAction = terminal.getInputType();
				if (wdsAction == 1 && terminal.getCommand().equals("[device-exit]")) {
					logger.send_to_log(_dName + " detected request to terminate Monitor, returning {RESET}.");
					return "{RESET}";
				}
				return "";
			}
			// Any real input clears the listener's retry count.
			psListener.resetRetryCount();
			// The key code of the event is the starting value for the keystroke path.
			thisKey = terminal.getRealm();
			int wdsAction = terminal.getInputType();
			if (wdsAction == INPUT_SCAN) {
				barType = terminal.getPending();
				thisCode = terminal.getCommand();
				// An empty scan is counted and logged but produces nothing.
				if (thisCode == null || thisCode.length() <= 0) {
					logger.send_to_log(_dName + " SCAN (#" + (++inputTimeout) + ") barType = " + barType + ", length = 0, Ignoring empty SCAN input.");
					return "";
				}
				// A trailing carriage return from the scanner is dropped before the barcode rules
				// run.
				if (thisCode.charAt(thisCode.length()-1) == '\r')
					thisCode = StringUtil.left(thisCode, thisCode.length()-1);
				scanData = getScanValue2(thisCode, barType);
				thisKey = terminal.substituteUserVariables(scanData);
				logger.send_to_log(_dName + " SCAN (#" + (++inputTimeout) + ") barType = " + barType + ", length = " + thisKey.length() + ", scanData = '" + thisKey + "'");
			} //SCAN
			else if (wdsAction == 0) {
					// Counts the keystroke for countKeys.
					idleSince += 1;
				thisKey = keyboardMap.translateKey(thisKey);
//			Apply any Key Mapping Overrides
				thisKey = settings.translateSessionKeyMapping(thisKey);
				// A lone NUL character is dropped when the host setting rejects null characters.
				if (thisKey.length() == 1 && thisKey.charAt(0) == 0 && settings.isRejectNullChars()) {
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") Rejecting null character, keycode = " + thisKey);
					thisKey = "";
				}
				if (thisKey.length() > 0) { //KEYSTROKE
					String keyValue = psListener.getFieldManager().modifyKeyInput(thisKey);
					// An [*api mapping from the field manager runs its host APIs here instead of
					// being sent.
					if (keyValue.toLowerCase().startsWith("[*api")) {
						logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getRealm() + "', thisKey = '" + keyValue + "'");
						processMappedHostApi(keyValue);
						return "";
					}
					// Case rules apply only to a single character. Repeat mode with a case
					// modifier other than *HOST uses the field manager's case; otherwise caps lock
					// upper-cases it.
					if (keyValue.length() == 1) {
						if (psListener.getFieldManager().isRepeatMode() && !psListener.getFieldManager().getCaseModifier().equals("*HOST"))
							keyValue = psListener.getFieldManager().modifyCase(keyValue);
						else {
							if (settings.isCapsLock())
								keyValue = keyValue.toUpperCase();
						}
					}
					String keyResult = EspUtility.processSubstitutions(keyValue, terminal.getDeviceName().trim(), terminal.getUsername(), terminal.getMacAddress(), terminal.getUsername(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
					thisKey = terminal.substituteUserVariables(keyResult);
				} //KEYSTROKE
				// A NUL key is logged as 0x00 so the log line stays printable.
				if (thisKey.length() > 0 && thisKey.charAt(0) == 0)
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getRealm() + "', thisKey = 0x00");
				else
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getRealm() + "', thisKey = '" + thisKey + "'");
			} //KEYSTROKE
			else if (wdsAction == INPUT_TAPSPOT) {
				// Counts every tap. elapsed below counts only the taps that produced text.
				lastActivity += 1;
				tapData = "";
				// On a recognized screen the listener finds the hot spot. Cursor movement on tap
				// applies when the keyboard map is enabled and the setting is "default", or when
				// the setting is "true". Without a recognized screen, the local word lookup is
				// used.
				if (psListener.hasActiveField()) {
					if ((keyboardMap.isEnabled() && getKeyboard().getTapCursorMovement().equals("default")) ||
								getKeyboard().getTapCursorMovement().equals("true"))
						tapData = psListener.lookupHotSpot(presentationSpace, keyboardMap, true);
					else
						tapData = psListener.lookupHotSpot(presentationSpace, keyboardMap, false);
				}
				else
					tapData = lookupHotSpot();
				if (tapData.length() > 0) {
					elapsed += 1;
					thisKey = EspUtility.processSubstitutions(tapData, terminal.getDeviceName().trim(), terminal.getUsername(), terminal.getMacAddress(), terminal.getUsername(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
					logger.send_to_log(_dName + " TAPSPOT tapData = '" + thisKey + "'");
					if (thisKey.toLowerCase().startsWith("[*api")) {
						processMappedHostApi(thisKey);
						return "";
					}
					// Tap text returns at once and skips the keyboard menu and bracket handling
					// below.
					return (thisKey);
				}
				else
					return "";
			} //TAP
			else if (wdsAction == 1) {
				// Renegotiate, reconnect and redisplay are kept literal so the field manager
				// cannot rewrite them, because processInput and the test panels look for these
				// exact strings.
				String thisMnemonic = terminal.getCommand();
//	Do Not Translate Certain Commands
				if (!thisMnemonic.equals("[renegotiate]") && !thisMnemonic.equals("[reconnect]") && !thisMnemonic.equals("[redisplay]"))
					thisMnemonic = psListener.getFieldManager().modifyCommandInput(thisMnemonic, regexGroups);
				thisKey = EspUtility.processSubstitutions(thisMnemonic, terminal.getDeviceName().trim(), terminal.getUsername(), terminal.getMacAddress(), terminal.getUsername(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
				commandCount += 1;
				logger.send_to_log(_dName + " COMMAND (#" + commandCount + ") Mnemonic = '" + thisKey + "'");
				if (thisKey.toLowerCase().startsWith("[*api")) {
					processMappedHostApi(thisKey);
					return "";
				}
			} //Mnemonic
			else if (wdsAction == INPUT_VOICE) {
				// Voice and cursor-move events share the idleTime counter.
				idleTime += 1;
				thisCode = EspUtility.processSubstitutions(terminal.getCommand(),
															terminal.getDeviceName().trim(), terminal.getUsername(),
															terminal.getMacAddress(), terminal.getUsername(),
															terminal.getTerminalType(),
															terminal.getClientId(), logger, regexGroups);
				thisCode = terminal.substituteUserVariables(thisCode);
				thisKey = psListener.getFieldManager().modifyCommandInput(thisCode, regexGroups);
				logger.send_to_log(_dName + " VOICE Command = '" + thisKey + "'");
			} //VOICE
			else if (wdsAction == 5) {
				// Cursor moves are counted and logged, then ignored in this emulation.
				idleTime += 1;
				int wdsColumn = terminal.getCursorCol();
				int wdsRow = terminal.getCursorRow();
				logger.send_to_log(_dName + " CURSORMOVE Column = " + (wdsColumn) + ", Row = " + (wdsRow));
				logger.send_to_log(_dName + " CURSORMOVE not supported for VT Emulation");
				return "";
			} //CURSORMOVE
//	Handle All Keyboard Menu Processing Here
			if (thisKey.equals("[keyboard menu]")) {
				// [keyboard menu] shows the key list under a temporary title. A {RESET} from the
				// menu runs the inactivity script; any other choice redraws the host screen. The
				// chosen key then goes through [hex expansion and the field manager like a normal
				// key.
				String kbHotspot = terminal.getTitle();
				terminal.setTitle("Key List");
				thisKey = keyboardMap.showKeyMenu2(terminal);
				terminal.setTitle(kbHotspot);
				if (thisKey.equals("{RESET}"))
					processSessionInactivityScript2();
				else {
					logger.send_to_log("-------------------------------------------------------------------------");
					logger.send_to_log(_dName + " needs to refresh the current screen after Keyboard Menu.");
					psListener.refreshCurrentScreen(presentationSpace);
					psListener.refreshOIALine(oiaListener);
				}
				if (thisKey.startsWith("[hex "))
					thisKey = EspUtility.processSubstitutions(thisKey, terminal.getDeviceName().trim(), terminal.getUsername(), terminal.getMacAddress(), terminal.getUsername(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
				String followKey = psListener.getFieldManager().modifyKeyInput(thisKey);
				if (followKey.toLowerCase().startsWith("[*api")) {
					processMappedHostApi(followKey);
					return "";
				}
				return (followKey);
			}
			// Complete bracketed mnemonics pass through unchanged.
			if (thisKey.startsWith("[") && thisKey.endsWith("]"))
				return thisKey;
			// A lone bracket is doubled; "[[" is the form isAbleToModifyFields treats as field
			// text.
			if (thisKey.equals("["))
				thisKey = "[[";
			else if (thisKey.equals("]"))
				thisKey = "]]";
			return thisKey;
		} //try
		catch (java.net.SocketTimeoutException e) {
			// Read timeout. With a positive inactivity timeout the session ends as inactive, and
			// {INACTIVITY} lets processInput show the timeout message. With 0 it is reported as a
			// socket timeout and the session resets.
			logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in getDeviceInput: " + e);
			if (InactivityTimeout == 0) {
				InactivityTimeout = psListener.getFieldManager().getScreenIndex();
			}
			if (InactivityTimeout > 0) {
				logger.send_to_log("Session for " + terminal.getDeviceName() + " has encountered an inactivity timeout of " + InactivityTimeout + " seconds. This session is being terminated by Examplesoft due to inactivity.");
				logger.alert_write("warning", "The session for " + terminal.getDeviceName() + " has been terminated by Examplesoft due to inactivity.", "The session encountered an inactivity timeout of " + InactivityTimeout + " seconds and the session has been terminated.");
				if (!terminal.isEnded()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getDeviceId(), "Session Inactivity Timeout");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),
							terminal.getDeviceId(), terminal.getDeviceModel(), "Session Inactivity Timeout");
					terminal.setEnded(true);
				}
				return "{INACTIVITY}";
			}
			else {
				if (!terminal.isEnded()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getDeviceId(), "Session Socket Timeout");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
							terminal.getDeviceId(), terminal.getDeviceModel(), "Session Socket Timeout");
					terminal.setEnded(true);
				}
				return "{RESET}";
			}
		}
		catch (java.io.IOException e) {
			// Any other IO failure on the device link sends the end reports once and resets the
			// session.
			if (!terminal.isEnded()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getDeviceId(), "Session IO Exception");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),
							terminal.getDeviceId(), terminal.getDeviceModel(), "Session IO Exception");
					terminal.setEnded(true);
			}
			logger.send_to_log(_dName + " IOException: " + e);
			return "{RESET}";
		}
		catch (Exception e) {
			// An exception while the handler is terminated also ends the session. Any other
			// exception is logged and treated as no input.
			if (terminal.isTerminated()) {
				if (!terminal.isEnded()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(),
							terminal.getDeviceId(), "Handler Terminated");
					Reporter.getInstance().sendSessionEnd(
							terminal.getSessionId(), terminal.getDeviceId(), terminal.getDeviceModel(), "Handler Terminated");
					terminal.setEnded(true);
				}
				logger.send_to_log("Session for " + terminal.getDeviceName() + " being terminated");
				return "{RESET}";
			}
			logger.system_out_write("TalteLorVTACLSession Exception in getDeviceInput: " + e);
			return "";
		}
	}

	/**
	 * Returns the host settings object. getDeviceInput3 reads the tap cursor movement option from
	 * it.
	 */
	protected TalteLorHost getKeyboard() {
		return settings;
	}

	protected TalteLorLogger getLogger() {
		return logger;
	}

		/**
		 * Builds the name part of the host and trace log files from the property log_naming. Unset
		 * gives the device name, "sid" gives the session id, and "dip.sid" gives the device name
		 * and session id, with the client IP prefixed when NAT was detected. For device D1 and
		 * session 42 without NAT, "dip.sid" gives "D1.42".
		 */
		public String buildLogName(Properties p) {
			String logName = terminal.getDeviceName();
			if (terminal.isNatDetected())
				logName = terminal.getClientAddress().getHostAddress() + "-" + terminal.getDeviceName();
			if (p.getProperty("log_naming") != null) {
				if (p.getProperty("log_naming").equals("sid"))
					logName = terminal.getSessionId();
				else if (p.getProperty("log_naming").equals("dip.sid")) {
					if (terminal.isNatDetected())
						logName = terminal.getClientAddress().getHostAddress() + "-" + terminal.getDeviceName() + "." + terminal.getSessionId();
					else
						logName = terminal.getDeviceName() + "." + terminal.getSessionId();
				}
			}
			// Colons become dots, so the name contains none.
			return logName.replace(":", ".");
		}

	protected String getDeviceAddress() {
		return deviceConfig.getDeviceIp();
	}

/**
 * Shows a live scanner test panel. Each scan is displayed raw and as translated by getScanValue2,
 * with its length, symbology name and code, until Q is typed, (Q)uit is tapped or the terminal is
 * ending. It returns false only after an IO error such as a read timeout, which showMenu turns
 * into -2.
 */
private boolean runScannerTest2() {

    // scannerTestRunning is held true for the test and reset only on the quit or abort path. origScannerTestRunning
    // also decides whether the screen size is restored at the end.
    boolean origScannerTestRunning = scannerTestRunning;
    boolean scannerTestRc = true;
    String scanValue = "";
    String transValue = "";
    String lenValue = "";
    String typeValue = "";
    String codeValue = "";
    String hexValue = "";
    boolean gotExitKeyPress = false;

    // Get Inactivity Timeout to use
    int inactivityTimeout = psListener.getFieldManager().getTimeout();
    // This test takes its timeout from getTimeout on the field manager, while getDeviceInput3 uses
    // getScreenIndex. A value of 0 falls back to the session setting.
    if ( inactivityTimeout == 0 )
    {
        inactivityTimeout = settings.getInactivityTimeout();
    }

    try
    {
	    scannerTestRunning = true;

	    logger.send_to_log("Scanner Test: Starting.");

	    // Any TTS engine value other than "0" gets the test name spoken.
	    if ( !terminal.getTtsEngine().equals("0") )
	    {
		    terminal.sendVoiceSupport("TTS", "Scanner Test");
	    }

	    // The panel is laid out to the device width. line is a row of underscores used as the
	    // empty scan field, and blank pads the other rows.
	    int wide = terminal.getDisplayWidth();
	    String blank = StringUtil.repeat(' ', wide);
	    String line = StringUtil.repeat('_', wide);

	    // The presentation space is resized to the device so the panel is not clipped. finally
	    // restores the host size.
	    terminal.setPsSize(wide, terminal.getRowCount());
	    terminal.clearScreen();

	    terminal.sendXYPrint(0, 0, "Scanner Test", 6);

      	    while (true)
	      {

		StringBuffer bufferedMessage = new StringBuffer();

		// A scan longer than wide - 6 is split over two rows. With width 20, a 30-char scan shows
		// its first 14 chars after "Scan: " and the last 16 on the next row.
		if (scanValue.length() <= wide - 6)
		{
		    bufferedMessage.append(StringUtil.left("Scan: " + scanValue + line, wide));
		    bufferedMessage.append(StringUtil.left(line, wide));
		}
		else
		{
		    bufferedMessage.append(StringUtil.left("Scan: " + StringUtil.left(scanValue, wide - 6), wide));
		    bufferedMessage.append(StringUtil.left(StringUtil.right(scanValue, scanValue.length() - (wide - 6)) + line, wide));
		}

                // The translated value uses the same two-row split, padded with spaces instead of
                // underscores.
                if ( transValue.length() <= wide - 6 )
                { 
			bufferedMessage.append( StringUtil.left("Trns: " + transValue + blank, wide) );
			bufferedMessage.append( StringUtil.left(blank, wide) );
		}
		else
		{
			bufferedMessage.append( StringUtil.left("Trns: " + StringUtil.left(transValue, wide-6), wide) );
			bufferedMessage.append( StringUtil.left(StringUtil.right(transValue, transValue.length() - (wide-6)) + blank, wide) );
                }

		bufferedMessage.append( StringUtil.left(" Len: " + lenValue + blank, wide) );
		bufferedMessage.append( StringUtil.left("Type: " + typeValue + blank, wide) );
		bufferedMessage.append( StringUtil.left("Code: " + codeValue + " (" + hexValue + ")" + blank, wide) );
		bufferedMessage.append( StringUtil.left("(Q)uit" + blank, wide) );

                // The panel starts at row 1, under the title.
                terminal.sendXYPrintC(0,1,bufferedMessage.toString(),1,6,1,1);

	    	// If a scanner test was already running on entry, the panel is drawn once and the test
	    	// returns without waiting for input.
	    	if (origScannerTestRunning)
		{
		    	break;
	    	}

		// Each scan shown is also written to the log.
		if (scanValue.length() > 0 )
		{
		    logger.send_to_log("Scanner Test: Scan = " + scanValue);
		    logger.send_to_log("              Trns = " + transValue);
		    logger.send_to_log("               Len = " + lenValue);
		    logger.send_to_log("              Type = " + typeValue);
		    logger.send_to_log("              Code = " + codeValue + " (" + hexValue + ")");
		    logger.send_to_log("---------------------------");		
		}

		// The inner loop reads events until one needs a redraw (scan, redisplay or renegotiate),
		// an exit is seen, or the terminal is ending. Taps outside the quit area and other keys
		// just read again.
		while (true)
		{
			terminal.processDeviceInput(inactivityTimeout * 1000);

			// A pending termination leaves the inner loop, and the check after it leaves the outer
			// one.
			if ( terminal.isTerminatePending() )
			{
				break;
			}
			// input type 1: message
			if ( terminal.getInputType() == 1 && terminal.getCommand().equals("[redisplay]") )
			{
                         	logger.send_to_log("Scanner Test: Processing [redisplay].");

				terminal.clearScreen();
				terminal.sendXYPrint(0, 0, "Scanner Test", 6);
				break;
			}
			// input type 2: scanned data
			else if ( terminal.getInputType() == 2 )
			{
		                scanValue = terminal.getCommand();

		                // The length counts the raw data, including any trailing carriage return.
		                lenValue = Integer.toString(scanValue.length());
			 	codeValue = Integer.toString(terminal.getPending());
			    	// The code is shown as two lower-case hex digits, so code 15 shows as 0x0f.
			    	hexValue = "0x" + StringUtil.right("00" + Integer.toHexString(terminal.getPending()), 2);

				// the trailing carriage return is left out of the translation only
				String trimmedValue = scanValue;
			    	// Only the translation drops the trailing carriage return, the same as
			    	// getDeviceInput3 does before it translates a real scan.
			    	if (trimmedValue.length() > 0 && trimmedValue.charAt(trimmedValue.length() - 1) == (char) 13)
				{
					trimmedValue = StringUtil.left(trimmedValue, trimmedValue.length() - 1);
				}

			        transValue = getScanValue2(trimmedValue, terminal.getPending());

				// Maps the symbology code to a display name. Any code not listed shows "Unknown
				// Symbology".
				switch (terminal.getPending())
				{

					case 8:
						typeValue = "MSI Plessey";
						break;

					case 9:
						typeValue = "Alpha Plessey";
						break;

					case 10:
						typeValue = "ISBN Plessey";
						break;

					case 11:
						typeValue = "Pure Plessey";
						break;

					case 12:
						typeValue = "Sains. Plessey";
						break;

					case 15:
						typeValue = "UCC/EAN 128";
						break;

					case 16:
						typeValue = "UPC A/E";
						break;

					case 17:
						typeValue = "EAN 8/13";
						break;

					case 18:
						typeValue = "UPC/EAN";
						break;

					case 32:
						typeValue = "Codabar";
						break;

					case 40:
						typeValue = "Code 3 of 9";
						break;

					case 41:
						typeValue = "Trioptic 39";
						break;

					case 50:
						typeValue = "Inter. 2 of 5";
						break;

					case 51:
						typeValue = "Indus. 2 of 5";
						break;

					case 52:
						typeValue = "Matrix 2 of 5";
						break;

					case 53:
						typeValue = "IATA 2 of 5";
						break;

					case 48:
						typeValue = "All 2 of 5";
						break;

					case 49:
						typeValue = "Discrete 2 of 5";
						break;

					case 56:
						typeValue = "Code 11";
						break;

					case 64:
						typeValue = "Code 128";
						break;

					case 76:
						typeValue = "RSS-14";
						break;

					case 77:
						typeValue = "RSS-14 Limited";
						break;

					case 78:
						typeValue = "RSS-14 Expanded";
						break;

					case 80:
						typeValue = "Code 93";
						break;

					case 82:
						typeValue = "Code 49";
						break;

					case 88:
						typeValue = "AMES Code";
						break;

					case 128:
						typeValue = "PDF417";
						break;

					case 129:
						typeValue = "MicroPDF417";
						break;

					case 130:
						typeValue = "MacroPDF417";
						break;

					case 131:
						typeValue = "MacroMicroPDF417";
						break;

					case 132:
						typeValue = "MaxiCode";
						break;

					case 133:
						typeValue = "Data Matrix";
						break;

					case 134:
						typeValue = "QR Code";
						break;

					case 135:
						typeValue = "Micro QR Code";
						break;

					case 136:
						typeValue = "Aztec Code";
						break;

					case 137:
						typeValue = "Multi-Dimensional";
						break;

					case 138:
						typeValue = "Code 32";
						break;

					case 139:
						typeValue = "Imager";
						break;

					case 140:
						typeValue = "Signature";
						break;

					case 141:
						typeValue = "Web Code";
						break;

					case 142:
						typeValue = "Cue Code";
						break;

					case 143:
						typeValue = "Composite AB";
						break;

					case 144:
						typeValue = "Composite C";
						break;

					case 145:
						typeValue = "TLC 39";
						break;

					case 146:
						typeValue = "USPost Net";
						break;

					case 147:
						typeValue = "US Planet";
						break;

					case 148:
						typeValue = "UK Postal";
						break;

					case 149:
						typeValue = "Japan Postal";
						break;

					case 150:
						typeValue = "Aust. Postal";
						break;

					case 151:
						typeValue = "Dutch Postal";
						break;

					case 152:
						typeValue = "Canada Postal";
						break;

					case 153:
						typeValue = "Chinese 2of5";
						break;

					case 154:
						typeValue = "Bookland";
						break;

					case 155:
						typeValue = "Coupon";
						break;

					case 156:
						typeValue = "Korean 3of5";
						break;

					case 157:
						typeValue = "US4 State";
						break;

					case 158:
						typeValue = "US4 State FICS";
						break;

					case 159:
						typeValue = "US Post CB";
						break;

					case 160:
						typeValue = "MESA";
						break;

					case 161:
						typeValue = "OCR";
						break;

					case 162:
						typeValue = "ISBT";
						break;

					case 163:
						typeValue = "Codablock";
						break;

					case 164:
						typeValue = "Straight 2 of 5";
						break;

					case 165:
						typeValue = "China Postal";
						break;

					case 166:
						typeValue = "Korean Postal";
						break;

					case 167:
						typeValue = "Telepen";
						break;

					case 168:
						typeValue = "Code 16k";
						break;

					case 169:
						typeValue = "Posi-Code";
						break;

					case 170:
						typeValue = "ID Tag";
						break;

					case 171:
						typeValue = "Label 45";
						break;

					case 252:
						typeValue = "Scale Data";
						break;

					case 253:
						typeValue = "Mag. Stripe";
						break;

					case 254:
						typeValue = "RFID";
						break;

					default :
						typeValue = "Unknown Symbology";

				}

			 	// Leaves the read loop so the panel is redrawn with the new values.
			 	break;
		    }

		    // input type 3: screen tap; row 9, columns 1 to 6 hold the (Q)uit text
		    else if ( terminal.getInputType() == 3 )
		    {

			// getTapColumn gives the tapped column, and getDeviceRetryCount is compared as the
			// tapped row.
			int i1 = terminal.getTapColumn();

			int i2 = terminal.getDeviceRetryCount();

			if ( i2 == 9 && i1 >= 1 && i1 <= 6 )
			{
				gotExitKeyPress = true;
                    		break;
			}

		    }

		    // input type 0: key press
		    else if ( terminal.getInputType() == 0 )
		    {
			    // Only an upper-case Q quits. Every other key is ignored.
			    gotExitKeyPress = String.valueOf(terminal.getSelectedChar()).equals("Q");
			    if ( gotExitKeyPress )
			    {
				    break;
			    }
		    }

		    else if ( terminal.getInputType() == 1 && terminal.getCommand().equals("[renegotiate]") )
		    {
			    // A renegotiation processes the mnemonic, stores the new size in the device config
			    // and rebuilds the panel strings for the new width.
			    logger.send_to_log("Scanner Test: Processing [renegotiate].");
			    processCustomMnemonics2(terminal.getCommand());
			    deviceConfig.setTerminalHeight(terminal.getRowCount());
			    deviceConfig.setTerminalWidth(terminal.getDisplayWidth());

			    wide = terminal.getDisplayWidth();
			    blank = StringUtil.repeat(' ', wide);
			    line = StringUtil.repeat('_', wide);

			    terminal.setPsSize(wide, terminal.getRowCount());
			    terminal.clearScreen();
			    terminal.sendXYPrint(0, 0, "Scanner Test", 6);

			    break;

		    }

		}

            // An exit or pending termination clears the running flag and leaves the test.
            if (gotExitKeyPress || terminal.isTerminatePending())
	    	{
			logger.send_to_log("Scanner Test: Ending.");
                 	scannerTestRunning = false;
	    		break;
	 	}

	    }

    }
    catch (IOException ete)
    {
	// The IO error is logged, with an inactivity warning when a timeout is set, and the test
	// reports failure.
	logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runScannerTest(): " + ete);
        if ( inactivityTimeout == 0 )
        {
                inactivityTimeout = psListener.getFieldManager().getTimeout();
        }
        if ( inactivityTimeout > 0 )
        {
                logger.send_to_log("Session for "+terminal.getClientLocalIp()+" has encountered an inactivity timeout of "+Integer.toString(inactivityTimeout)+" seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getClientLocalIp() + " has been terminated by TalteLor due to inactivity.","The session encountered an inactivity timeout of " + Integer.toString(inactivityTimeout) + " seconds and the session has been terminated.");
        }
        scannerTestRc = false;
    }
    catch (Exception e)
    {
    }
    finally
    {
       	    // The host presentation-space size is restored unless this was a nested redraw call,
       	    // in which case the outer test keeps its size.
       	    if (!origScannerTestRunning)
	    {	
		terminal.setPsSize(psListener.getLength(), psListener.getColumns());
	    }
	    // returning here also ends the test quietly on any other throwable
	    return scannerTestRc;
    }

}

/**
 * Shows a tap spot test panel with the screen size and the last tapped column and row, and puts
 * the cursor on the tapped cell. It runs until Q is typed, (Q)uit is tapped or the terminal is
 * ending, and returns false only after an IO error such as a read timeout.
 */
private boolean runTapSpotTest2() {

    // tapSpotTestRunning plays the part that scannerTestRunning plays in the scanner test. It is held true for
    // the test, and if it was already true on entry, the panel is drawn once without waiting for
    // input.
    boolean origTapSpotTestRunning = tapSpotTestRunning;
    boolean tapSpotTestRc = true;
    boolean gotExitKey = false;
    // x and y hold the last tap. They start at 0, so nothing is logged before the first tap.
    int width = 0;
    int height = 0;
    int x = 0;
    int y = 0;
    String blank = "";

    // Get Inactivity Timeout to use
    int inactivityTimeout = psListener.getFieldManager().getTimeout();
    if ( inactivityTimeout == 0 )
    {
        inactivityTimeout = settings.getInactivityTimeout();
    }

    try
    {

      tapSpotTestRunning = true;

      logger.send_to_log("Tap Spot Test: Starting.");

      if ( !terminal.getTtsEngine().equals("0") )
      {
      	terminal.sendVoiceSupport("TTS", "Tap Spot Test");
      }

      width = terminal.getDisplayWidth();
      height = terminal.getRowCount();
      blank = StringUtil.repeat(' ', width);

      terminal.setPsSize(width, height);
      terminal.clearScreen();

      terminal.sendXYPrint(0, 0, "Tap Spot Test", 6);

      while (true) {

	  StringBuffer buf = new StringBuffer();

	  // Five rows are drawn from screen row 2. x - 1 and y - 1 are passed as the cursor position,
	  // so the cursor lands on the tapped cell.
	  buf.append(StringUtil.left("  Width: " + Integer.toString(width) + blank, width));
	  buf.append(StringUtil.left(" Height: " + Integer.toString(height) + blank, width));
	  buf.append(StringUtil.left("Tap Col: " + Integer.toString(x) + blank, width));
	  buf.append(StringUtil.left("Tap Row: " + Integer.toString(y) + blank, width));
	  buf.append(StringUtil.left("(Q)uit" + blank, width));

	  terminal.sendXYPrintC(0,2,buf.toString(),1,x-1,y-1,1);

	  if (origTapSpotTestRunning) {
		    break;
	  }

	  if ( x > 0 && y > 0 )
	  {
	      logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(x) + ", Row " + Integer.toString(y) + ".");
	  }

	  while (true)
	  {

		  terminal.processDeviceInput(inactivityTimeout * 1000);

		  if ( terminal.isTerminatePending() )
 		  {
			  break;
		  }
		  // input type 1: message
		  if ( terminal.getInputType() == 1 && terminal.getCommand().equals("[redisplay]") )
		  {
                         logger.send_to_log("Tap Spot Test: Processing [redisplay].");

	   		terminal.clearScreen();

			terminal.sendXYPrint(0, 0, "Tap Spot Test", 6);
			break;
		  }

		  // input type 3: screen tap; row 7, columns 1 to 6 hold the (Q)uit text
		  if ( terminal.getInputType() == 3 )
		  {
			  x = terminal.getTapColumn();
			  y = terminal.getDeviceRetryCount();

        		  // A tap on the quit text is remembered, but the position is still clamped and
        		  // the loop exits through the check after it.
        		  if ( y == 7 && x >= 1 && x <= 6 )
			  {
				  gotExitKey = true;
			  }

			  // Taps beyond the screen are clamped, so a tap at column 30 on a 20-column screen
			  // shows as 20.
			  if ( x > width )
			  {
                              x = width;
			  }

			  if ( y > height )
			  {
                              y = height;
			  }
        		  break;
        	  }
		  // input type 0: key press
		  else if ( terminal.getInputType() == 0 )
		  {
			  gotExitKey = String.valueOf(terminal.getSelectedChar()).equals("Q");
			  if ( gotExitKey )
			  {
				  break;
			  }
        	  }
		  else if ( terminal.getInputType() == 1 && terminal.getCommand().equals("[renegotiate]") )
		  {
			  // Same renegotiation handling as the scanner test: the new size goes into the device
			  // config, the presentation space and the panel padding.
			  logger.send_to_log("Tap Spot Test: Processing [renegotiate].");
				  processCustomMnemonics2(terminal.getCommand());
				  deviceConfig.setTerminalHeight(terminal.getRowCount());
				  deviceConfig.setTerminalWidth(terminal.getDisplayWidth());
				  width = terminal.getDisplayWidth();
				  height = terminal.getRowCount();
				  blank = StringUtil.repeat(' ', width);
				  terminal.setPsSize(width, height);
			          terminal.clearScreen();
                                  terminal.sendXYPrint(0, 0, "Tap Spot Test", 6);
			break;
                 }
	}

	if ( gotExitKey || terminal.isTerminatePending() )
	{
		logger.send_to_log("Tap Spot Test: Ending.");
                tapSpotTestRunning = false;
		break;
	}
      }

    }
    catch (IOException ete)
    {
        logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runTapSpotTest(): " + ete);
        if ( inactivityTimeout == 0 )
        {
                inactivityTimeout = psListener.getFieldManager().getTimeout();
        }
        if ( inactivityTimeout > 0 )
        {
                logger.send_to_log("Session for "+terminal.getClientLocalIp()+" has encountered an inactivity timeout of "+Integer.toString(inactivityTimeout)+" seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getClientLocalIp() + " has been terminated by TalteLor due to inactivity.","The session encountered an inactivity timeout of " + Integer.toString(inactivityTimeout) + " seconds and the session has been terminated.");
        }
        tapSpotTestRc = false;
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (!origTapSpotTestRunning)
      {
         terminal.setPsSize(psListener.getLength(), psListener.getColumns());
      }
      // returning here also ends the test quietly on any other throwable
      return tapSpotTestRc;
    }

  }

   /**
    * Empty handler for screen reformat events.
    */
   protected void handleEvent(ScreenRecognizer2.ScreenReformat refmt)

    {
    }

   /**
    * Makes refmt the listener's active reformatted screen.
    */
   protected void setReformattedScreen(ScreenRecognizer2.ScreenReformat refmt)
    {
	psListener.setActiveField(refmt);
    }

/**
 * Sets the flag that isDialogOpen returns.
 */
protected void setClosing(boolean b1)
    {
	closing = b1;

     }

/**
 * Stores the multisession constructor flag in initialized, which isSessionActive returns.
 */
private void setStartedFlag(boolean b1)
    {
	initialized = b1;
    }

protected void setPaused(boolean b1)
    {
	paused = b1;
    }

    /**
     * Sets label, the text getLastError returns.
     */
    private void setSessionLabel(String s1)
    {
	label = s1;
    }

protected void setSettings(TalteLorHost s1)
    {
	settings = s1;
    }

/**
 * Stores its argument in autoReconnect.
 */
private void setBusy(boolean b1)
  {
	autoReconnect = b1;
    }

    /**
     * Stores doRefresh in refreshPending, which isFirstLoad returns.
     */
    private void setRefreshPending(boolean b1)
    {
	refreshPending = b1;
    }

/**
 * Stores the SSH user ID in lastInput.
 */
private void setStatusText(String s1)
    {
	lastInput = s1;
    }

    /**
     * Stores the SSH password in lastTitle.
     */
    private void setMessageText(String s1)
    {
	lastTitle = s1;
    }

  /**
   * Stores the seat offset that came with the license answer.
   */
  protected void setRetryCount(int i1)
    {
	retryCount = i1;
    }

    /**
     * Replaces the connection object; release passes null.
     */
    public void setCommSession(VTCLSession x1)
    {
	vtclSession = x1;
    }

      /**
       * Wires the started connection into this session. It takes the presentation space and OIA,
       * registers a comm listener, builds the screen recognizer and configures it from host and
       * device settings, then creates and registers the OIA, protocol and, if printing is allowed,
       * print listeners. The presentation-space listener is registered last, once its settings and
       * OIA handler are in place. It must run after startSession and before processInput, which
       * use these fields.
       */
      private void initListeners(VTCLSession vtclSession1)
    {
	presentationSpace = vtclSession1.GetPS();

	logger.send_to_log("Creating StatusTracking Object");

	oia = vtclSession1.GetOIA();

	logger.send_to_log("Creating Comm Listener");

	commListener = new CommEventListener();

	logger.send_to_log("Registering Comm Listener");

	// Registered on the vtclSession field. runSession passes getSession(), so this is the same
	// connection as the parameter.
	vtclSession.RegisterCommEvent(commListener,false);

	logger.send_to_log("Creating PS Listener");

	// The recognizer receives isInputLocked, the flag that also decides elsewhere whether the
	// field-type plane is read.
	psListener = new ScreenRecognizer(terminal, deviceConfig, presentationSpace, logger, isInputLocked());

        psListener.setForceRefresh(settings.isViewportLocked());
        psListener.setStartRow(settings.getLockCol());
        psListener.setStartCol(settings.getLockRow());
        psListener.setReformatEnabled(settings.isFollowCursor());
        // Color echo needs both the device and its group to allow color.
        psListener.setEchoMode(terminal.isColorEnabled() && deviceConfig.isAllowColor());
        psListener.setSuspended(terminal.isSuspended());
        psListener.setCursorOn(settings.isScreenRecoEnabled());
        psListener.setMenuItems(settings.getScreens());
        psListener.setMenuMode(settings.isGuiTapSpots());
        psListener.setButtonCount(settings.getVtFieldsMode());
        psListener.setCursorSync(settings.isOiaVisible());
        psListener.setScreenTitle(settings.getNetworkImagePath());
        psListener.setForeground(settings.getSessionFixedForegroundColor(), settings.getSessionFixedBackgroundColor());
        psListener.enableRle(settings.isEnhancedRleAllowed());

	logger.send_to_log("Creating OIA Listener");

	// getDeviceInput3 and processInput later ask this handler for isDisconnected and
	// isKeyboardLocked. setClientHandler links it back to the recognizer.
	oiaListener = new OiaNotifyHandler(logger, psListener);

	logger.send_to_log("Registering OIA Listener");

	oia.RegisterOIAEvent(oiaListener);

	psListener.setClientHandler(oiaListener);

	logger.send_to_log("Creating Proto Listener");

	protocolListener = new ProtocolEventHandler(logger, terminal);

	logger.send_to_log("Registeringing Proto Listener");

	presentationSpace.RegisterProtocolEvent(protocolListener);

	// The print listener exists only when the recognizer allows printing; otherwise printListener
	// stays null.
	if (psListener.isPrintAllowed())
	{

		logger.send_to_log("Registering VT Print Listener");

	        printListener = new PrinterEventHandler(logger, terminal, deviceConfig);
        	vtclSession.addTCLPrintListener(printListener);

	}

	logger.send_to_log("Registering PS Listener");

	presentationSpace.RegisterPSEvent(psListener);
    }

    /**
     * Shows device details as one read-only menu, with the items joined by commas and passed to
     * addMenuItem. It returns executeMenu's result, which showMenu treats as "show the menu again"
     * when positive, or -1 if the menu could not be built or an exception occurred.
     */
    private int showDeviceInfo()
    {
	int result = -1;

	try
	{

		logger.send_to_log("showDeviceInfo: Displaying Device Info");

		StringBuffer message = new StringBuffer();
		message.append("SLUID: " + terminal.getPrompt());
		message.append(",MAC  : " + deviceConfig.getMacAddress());
		message.append(",IP   : " + terminal.getClientLocalIp());
		message.append(",Group: " + deviceConfig.getGroupDescription());

		// The seat line shows getLastResult against the multi-seat or single-seat total, chosen by
		// isFirstLoad.
		if ( isFirstLoad() )
		{
			message.append(",Seat : " + getLastResult() + " of " + LicenseManager.getInstance().getMultiSeats());
		}
		else
		{
			message.append(",Seat : " + getLastResult() + " of " + LicenseManager.getInstance().getSingleSeats());
		}

		message.append(",Type : " + deviceConfig.getDeviceType());

		// When the device reports a row count different from its group config, both appear, with
		// the config value in parentheses.
		if ( terminal.getRowCount() != deviceConfig.getTerminalHeight() )
		{
			message.append(",Rows : " + terminal.getRowCount() + " (" + deviceConfig.getTerminalHeight() + ")");
		}
		else
		{
			message.append(",Rows : " + terminal.getRowCount());
		}

		message.append(",Cols : " + terminal.getDisplayWidth());

		message.append(",Memry: " + deviceConfig.getDeviceLabel());

        	// The menu window covers the whole device screen.
        	int panelId = terminal.createMenu(0,0,terminal.getRowCount()-1,terminal.getDisplayWidth()-1,9,false,"Device Info");

		if ( panelId >= 0 )
		{

 		    logger.send_to_log("Adding Items to Device Info");

                    if ( terminal.addMenuItem(panelId, 9, message.toString()) ) 
                    {

		    	logger.send_to_log("Displaying Device Info");

                    	// Waits at most the inactivity timeout, converted to milliseconds.
                    	result = terminal.executeMenu(panelId, 1, settings.getInactivityTimeout() * 1000);

                    }

		}

	}
	catch (Exception e)
	{
		logger.system_out_write("TalteLorVTACLSession Exception in showDeviceInfo: " + e);
	}

	return result;

    }

	/**
	 * Returns the top row for a message of the given height, from the group's popup location: the
	 * bottom by default, 0 for "top", and half the bottom row for "center". On a 16-row device
	 * with 2 lines this gives 14 for bottom, 7 for center and 0 for top.
	 */
	private int getMessageRow(int lines) 
	{
		int msgRow = 0;
		try
		{
			try
			{
		       // Step 1: Assume the message is at the bottom 
		       msgRow = this.deviceConfig.getTerminalHeight() - lines;

		       // Step 2: Adjust if the message is on the 'top'
		       if (this.deviceConfig.getPopupMessageLocation().equals("top"))
		          msgRow = 0;

		       // Step 3: Adjust if the message if 'center' is chosen.
		       else if (this.deviceConfig.getPopupMessageLocation().equals("center"))
		          msgRow = msgRow / 2;
		       return msgRow;
			}
			catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in getMessageLocation: " + e); return 0; }
		}
		catch(Throwable th) { return msgRow; }
	}

	/**
	 * Copies the host screen into an array of columns times rows plus one. If the read fails, the
	 * array is still returned, unfilled.
	 */
	private char[] readScreenChars() 
	{
    	int columns = this.psListener.getColumns();
    	int rows = this.psListener.getLength();
       char[] ps = new char[columns * rows + 1];
	   try { this.presentationSpace.GetScreen(ps, columns * rows + 1, 1); }
	   catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession ECL Error in getPSChars: " + e); }
    	return ps;
	} 

	/**
	 * Returns the live regex capture list itself, so a caller's changes are seen by later
	 * substitutions.
	 */
	protected ArrayList getMessageList() 
	{
    	return this.regexGroups;
	} 

	/**
	 * Applies the barcode rule chosen for the scan's symbology and length, in this order: deny
	 * check, mnemonic passthrough, [uni expansion, space trimming, character substitution,
	 * control-character handling, fixed trims, first-N limit, regex, prefix and suffix, and
	 * finally the screen's command handling. It returns "" with a tone when the barcode is denied
	 * or trimmed away. After an exception it returns the text as transformed so far.
	 */
	private String getScanValue2(String scanString, int limit)
	{
		// Holds the scan data while it is transformed
		String work = scanString;
		// checkBarcodeAllowed maps symbology and length to a rule index, which replaces limit for
		// every lookup below. A result of -2 denies the scan.
		try
		{
			// Map the scan length to the matching barcode rule
			limit = this.deviceConfig.checkBarcodeAllowed(limit, scanString.length());
	
			// Check to see if the method requested a full deny condition
			if (limit == -2)
			{
				this.logger.send_to_log("getScanValue() Barcode not allowed. Length = " + scanString.length() + ", Data = '" + scanString + "'");
				// A denied scan beeps and returns nothing.
				psListener.playTone();
				return "";
			}
	
	       // A known [mnemonic] is passed through as is, with [hex ...] entries expanded
	       if (scanString.startsWith("[") && keyboardMap.isKnownKey(scanString))
	       {
	      	      // A scan that is a known key mnemonic skips every rule and is returned, with any
	      	      // [hex entry expanded first.
	      	      if (scanString.startsWith("[hex "))
	      	      {
	              scanString = EspUtility.processSubstitutions(scanString, this.terminal.getClientLocalIp().trim(), 
	            		  this.terminal.getDeviceName(), this.terminal.getUserId(), this.terminal.getUsername(), 
	            		  this.terminal.getDeviceId(), this.terminal.getDeviceModel(), this.logger, this.regexGroups);
	      	      }
	      	      return scanString;
	       }
	       // [uni sequences anywhere in the data are expanded before the rules run.
	       if (scanString.contains("[uni ")) {
	           scanString = EspUtility.processSubstitutions(scanString, this.terminal.getClientLocalIp().trim(),
	      	      			this.terminal.getDeviceName(), this.terminal.getUserId(), this.terminal.getUsername(),
	      	      			this.terminal.getDeviceId(), this.terminal.getDeviceModel(), this.logger, this.regexGroups);
	       }
	       
			work = scanString;
      
	       //--- Process Trim() function ---
	       String trim = this.deviceConfig.getTrimSpaces2(limit);
	       // Trim mode n leaves the data alone, b trims both ends, l the leading spaces and r the
	       // trailing ones. Any other value acts like n.
	       if (trim.toLowerCase().equals("n")) { }
	       	else if (trim.toLowerCase().equals("b"))
	       		work = work.trim();
	       	else if (trim.toLowerCase().equals("l")) 
	       		work = StringUtil.trimLeading(work);
	       	else if (trim.toLowerCase().equals("r")) 
	       		work = StringUtil.trimTrailing(work);
	             
	       // Process replacement characters
	       String from = this.deviceConfig.getSubFrom2(limit);
	       // Character substitution runs only when the rule has a from value.
	       if (from.length() > 0)
	       {
	          // Initialize for replacement characters
	          String to = this.deviceConfig.getSubTo2(limit);
	          boolean hexFrom = false;
	          boolean hexTo = false;
	          char fromHex = 0;
	          char toHex = 0;
	          
	          // Use hex order, if specified
	          try
	          {
	             // A value starting with 0x is decoded as one character. If decoding fails, the
	             // plain-text form stays in use.
	             if (from.startsWith("0x"))
	             {
	                fromHex = (char) (Integer.decode(from).intValue());
	                hexFrom = true;
	             }
	          } 
	          catch (Exception _ex) { }
	          try
	          {
	             if (to.startsWith("0x"))
	             {
	                toHex = (char) (Integer.decode(to).intValue());
	                // A 0x target equal to zero means "delete the matched text", marked as [null].
	                if (toHex == 0)
	                {
	                	// Remove the character when the unicode is specified
	                   to = "[null]";
	                   hexTo = false;
	                }
	                else
	                   hexTo = true;
	             }
	          } 
	          catch (Exception _ex) { }
	          
	          // Process the substitution
	          if (!hexFrom || !hexTo)
	          {
	             // Loop on this domain
	             StringBuffer sb1 = new StringBuffer();
	             // Text replacement is used unless both sides are single hex characters. It walks
	             // the matches left to right, copying the gap before each one and then the
	             // replacement. With from "-" and to "/", "A-B-C" becomes "A/B/C"; with to [null]
	             // it becomes "ABC".
	             int index = 0;
	             int vgood = 0;
	             while (true)
	             { 
	                // Mixing versus null condition for to character
	                if (hexFrom)
	                   index = work.indexOf(fromHex, vgood);
	                else
	                   index = work.indexOf(from, vgood);
	                   
	                // Break if not found
	                if (index < 0)
	                   break;
	                   
	                // Copy up to the index point
	                if (index > vgood)
	                {
	                   sb1.append(work.substring(vgood, index));
	                   vgood = index;
	                }
	
	                // Copy the character unless 0x0000 for hex
	                if (hexTo)
	                {
	                   if (toHex != 0)
	                      sb1.append(toHex);
	                }
	                else
	                {
	                   if (!to.equals("[null]"))
	                      sb1.append(to);
	                }
	                
	                // Finalize this logic
	                if (hexFrom)
	                   vgood++;
	                else
	                   vgood += from.length();
	             }
	
	             // See if we are expecting to make a substitution
	             if (vgood > 0)
	             {
	                // Stuff anything left
	                if (vgood < work.length())
	                   sb1.append(work.substring(vgood, work.length()));
	                   
	                // vgood stays 0 only when nothing matched, and then the data is left as it
	                // was. Otherwise the tail after the last match has been appended.
	                work = sb1.toString();
	             }
	          }
	          else
	          {
	            // Perform direct character substitution
	            work = work.replace(fromHex, toHex);
	             
	          }
	       }
					
	       // Test to strip control characters out of the input
	       String controlChar = this.deviceConfig.getCtlTo2(limit);
	       // Control characters (by Character.isISOControl) are dropped, or replaced by the rule's
	       // character when it decodes to a value above zero.
	       if (controlChar.length() > 0)
	       {
	          // Initialize the return and and the substitution character
	          StringBuffer sb2 = new StringBuffer();
	          char subChar = 0;
	          
	          try
	          {
	             subChar = (char) (Integer.decode(controlChar).intValue());
	          } 
	          catch (Exception _ex) { }
	          for (int m = 0; m < work.length(); m++)
	             if (Character.isISOControl(work.charAt(m)))
	             {
	                if (subChar > 0)
	                  sb2.append(subChar);
	             }
	             else
	                sb2.append(work.charAt(m));
	                
	          // Take out of the data
	          work = sb2.toString();
	       }
	       
	       // Adjust for trimming at the beginning and end
	       int trim0 = this.deviceConfig.getTrimBegin2(limit);
	       // Fixed trims from the start and the end; values of 1000 or more are ignored. If the
	       // counted trims cover the whole scan, it beeps and returns nothing. For "12345678" with
	       // trims of 2 and 3, five chars go and "345" remains.
	       int trim1 = this.deviceConfig.getTrimEnd2(limit);					
	       if ((trim0 > 0 || trim1 > 0) && !false)
	       {
	          int vExploding = 0;
	          if (trim0 > 0 && trim0 < 1000)
	             vExploding += trim0;
	          if (trim1 > 0 && trim1 < 1000)
	             vExploding += trim1;
	          if (vExploding >= work.length())
	          {
	             psListener.playTone();
	             return "";
	          }
	          if (trim0 > 0) 
	             if (trim0 < 1000)
	                work = StringUtil.right(work, work.length() - trim0);
	          if (trim1 > 0) 
	             if (trim1 < 1000)
	                work = StringUtil.left(work, work.length() - trim1);
	       }
	
	       // Now we check for the desired incremental limit, over and above
	       // what the device desires.
	       int useFirst = this.deviceConfig.getUseFirst2(limit);
	        // A positive first-N limit shorter than the data keeps only the first N chars.
	        if (useFirst > 0 && useFirst < work.length())
	        {
	           work = StringUtil.left(work, useFirst);
	        }

		  // Process the RegEx for this scan
		  String regEx = this.deviceConfig.getRegex2(limit);
		  // The rule's regex may rewrite the data and store capture groups in regexGroups.
		  if (regEx.length() > 0)
		     work = EspUtility.processRegEx2(regEx, work, this.logger, this.regexGroups);

		  // Add the prefix and suffix and apply the screen's scan handling
		  work = this.deviceConfig.getBarcodePrefix2(limit) + work + this.deviceConfig.getBarcodeSuffix2(limit);
		  // Prefix and suffix wrap the result. The current screen's command handling may then
		  // rewrite it, and any [hex in the result is expanded last.
		  String work2 = this.psListener.getFieldManager().modifyCommandInput(work, this.regexGroups);
		  if (work2.indexOf("[hex ") >= 0)
		  {
	      	 work2 = EspUtility.processSubstitutions(work2, this.terminal.getClientLocalIp().trim(),
	      			this.terminal.getDeviceName(), this.terminal.getUserId(), this.terminal.getUsername(),
	      			this.terminal.getDeviceId(), this.terminal.getDeviceModel(), this.logger, this.regexGroups);
		  }
		  work = work2;

		}
		catch (Exception e) { this.logger.system_out_write("TalteLorVTACLSession TalteLor Error in getScanValue: " + e); }

		// Return the barcode to the caller
  		return work;
	}  // getScanValue2
	
    /**
     * Builds a text print of the host screen, optionally with header and trailer, for
     * [screen_print] and [screen_dump]. Each cell shows D or B for field types 1 and 2, a blank
     * for types 3 and 4, U for chars at or above 0xF9, and the character otherwise. Rows lose
     * trailing spaces and end in CRLF. On error the error text itself is returned, so something is
     * still printed.
     */
    private String getScreenPrint(boolean header) 
    {
		try
		{
           int columns = this.psListener.getColumns();
           int rows = this.psListener.getLength();
           
  		   // Establish the checkpoint
	       char[] ps = new char[columns * rows + 1];
		   this.presentationSpace.GetScreen(ps, columns * rows + 1, 1);
		   
		   // Establish the checkpoint on all attributes except for bold
		   char[] attrb = new char[columns * rows + 1];
		   // The field-type plane is read only when input is locked; otherwise attrb stays as
		   // allocated.
		   if (isInputLocked())
		      this.presentationSpace.GetScreen(attrb, columns * rows + 1, 4);
		   
           // Get the current session encoding type
           String currentEncoding = this.terminal.getCharsetName();
           String crlf = "\r\n";
           
           StringBuffer sb1 = new StringBuffer();
           // The output starts with the host's screen print script after variable substitution.
           sb1.append(EspUtility.processSubstitutions(settings.getScreenPrintScript(), this.terminal.getClientLocalIp().trim(), this.terminal.getDeviceName(), this.terminal.getUserId(), this.terminal.getUsername(),
        		   				this.terminal.getDeviceId(), this.terminal.getDeviceModel(), 
				    			this.logger, this.regexGroups));

           if (header)
           {
              sb1.append("Screen Dump" + crlf);
              sb1.append("--------------" + crlf);
              sb1.append("  SL Unique ID = " + this.terminal.getDeviceId() + crlf);
              sb1.append("    Session ID = " + this.terminal.getSessionId() + crlf);
              sb1.append("     Client IP = " + this.terminal.getClientLocalIp() + crlf);
              sb1.append("Emulation Type = " + "VT-SMARTTE" + crlf);
              sb1.append("   Screen Rows = " + Integer.toString(rows) + crlf);
              sb1.append("   Screen Cols = " + Integer.toString(columns) + crlf);
              sb1.append("    Cursor Row = " + Integer.toString(vtclSession.GetPS().GetCursorRow()) + crlf);
              sb1.append("    Cursor Col = " + Integer.toString(vtclSession.GetPS().GetCursorCol()) + crlf);
              sb1.append("   JRE Encodng = " + currentEncoding + crlf);
              sb1.append("--------------" + crlf);
           }
           // Row x starts at cell columns * x, so with 80 columns row 2 starts at cell 160.
           for (int x = 0; x < rows; x++)
           {
   	          // Capture the starting location of this row
   	          int start = columns * x;
   	          
              // Accumulate the data for this row	
	          StringBuffer sw = new StringBuffer();
   	          for (int y = 0; y < columns; y++) 
   	          {
   	          	// Add the character to the string
   	          	char c1 = ps[start+ y];
   	          	char c2 = ps[start + y];
   	          	
                // Get the character type attribute
            	int fieldType = this.psListener.getCharFieldType(attrb, start + y);
            	
            	// Check for a duplicate chracter position
            	if (fieldType == 1)
            	   sw.append("D");
            	
            	// Check for a character that is blinking
            	else if (fieldType == 2)
            	   sw.append("B");
            	
            	// Check for hidden character in its
        	   	else if (fieldType == 3 || fieldType == 4)
               	   sw.append(" ");
            	
            	// Check for the unique bit setting
            	else if (c2 >= 0xF9)
            	   sw.append("U");

            	// Add the character that was obtained from this primary character array
            	else
            	   sw.append(c1);
   	          }
               sb1.append(StringUtil.trimTrailing(sw.toString()) + crlf);
           }
     	   
           // Append the trailer
           if (header)
           {
              sb1.append("--------------" + crlf);
              sb1.append("End of Dump" + crlf);
           }
           // Two blank lines end every print.
           sb1.append(crlf + crlf);
           
           return sb1.toString();
		}
		catch (Exception e) 
		{ 
	       this.logger.system_out_write("TalteLorVTACLSession Exception in getScreenPrint: " + e); 
	       return "TalteLorVTACLSession Exception in getScreenPrint: " + e;
		} 
    }

	private String getLastInput() 
	{
    	return this.lastInput;
	} 

	private String getLastTitle() 
	{
    	return this.lastTitle;
	} 

	/**
	 * Upper bound for numeric tap values: the host's tap number maximum when it is positive,
	 * otherwise Integer.MAX_VALUE.
	 */
	protected int getFieldLimit() 
	{
    	int ll = Integer.MAX_VALUE;
    	if (this.settings.getTapNumberMaxValue() > 0)
    	   ll = this.settings.getTapNumberMaxValue();
    	return ll;
	} //getFieldLimit 

    /**
     * Returns retryCount, the seat offset saved by checkConnection.
     */
    private int getLastResult() 
    { 
    	return this.retryCount; 
    } 

    public VTCLSession getSession() 
	{
    	return vtclSession;
    } 

    /**
     * Returns a row count: the group's terminal height, or the device's row count when there is no
     * group config.
     */
    protected int getTimeout() 
    {
       if (this.deviceConfig == null) 
          return this.terminal.getRowCount();
       else
          return this.deviceConfig.getTerminalHeight();
    } 

    public long getTotalWait() 
    { 
    	return this.totalWait; 
    }  

    public long getLastRefreshTime() 
    { 
    	return this.lastRefreshTime; 
    }

    public long getStartTime() 
    { 
    	return this.startTime; 
    }

    public long getLastActivity() 
    { 
    	return this.lastActivity; 
    }

    public long getElapsed() 
    {
       return this.elapsed; 
    }

    public long getIdleTime() 
    { 
    	return this.idleTime; 
    }

    /**
     * countKeys, countScreens and countCommands return the keystroke, scan and mnemonic counters
     * kept by getDeviceInput3.
     */
    public long countKeys() { return this.idleSince; }
    public long countScreens() { return this.inputTimeout; }
    public long countCommands() { return this.commandCount; }

    /**
     * Asks the user to confirm leaving the session, or to stop sharing for a shared session. It
     * returns "[device-exit]" on yes, and "" on no or when the dialog title setting is [disabled].
     * A read timeout runs the inactivity script and exits, and any other exception also exits.
     */
    private String handleExitRequest2() 
    {
       String savedTitle = this.terminal.getTitle();
       // Timeout in seconds: the field setting first, and the session setting when that is 0.
       int timeout = this.psListener.getFieldManager().getScreenIndex();
       
       // Use the session inactivity timeout if the field inactivity timeout not specified.
       if (timeout == 0)
          timeout = this.settings.getInactivityTimeout();
       try
       {
       	this.logger.send_to_log("handleExitRequest() starting...");
		String result = "";
		String fat = "";
			
       	// Don't handle the exit if suppressed
       	if (this.settings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]"))
       	{
            this.logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
       	   return result;
       	}

       	// If a popup is showing, the host screen is redrawn first so the prompt appears over real
       	// content.
       	if (this.psListener.getLastFieldIndex() >= 0)
       	{
            this.logger.send_to_log("----------------------------------------------------------------------------");
       	   this.logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
       	   this.psListener.refreshCurrentScreen(this.presentationSpace);
       	}
       	
       	this.terminal.setTitle("EXIT SESSION?");
       	// Repeats until y or n in either case. Other taps give "x" and a renegotiation leaves the
       	// result unchanged, so both cases show the prompt again.
       	do
       	{
       		
           this.logger.send_to_log("handleExitRequest() displaying options");
	       
		   // Flush the old buffer, display the exit options
           int row = getMessageRow(2);
           // Two-line prompt placed by the popup location. With a 16-row bottom layout the title
           // is at row 14 and the choices at row 15.
           if (this.terminal.usesDialogs())
           {
              if (this.terminal.isSharedSession())
        	     this.terminal.sendDialog("Exit Sharing", "Do you want to quit sharing this session?",
        	                           "Yes", "[key=005900]", "No", "[key=004E00]");
              else
                 this.terminal.sendDialog(this.settings.getExitSessionTitle(), this.settings.getExitSessionMessage(),
	                     this.settings.getExitSessionYes(), "[key=005900]", this.settings.getExitSessionNo(), "[key=004E00]");
           }
           else
           {
              if (this.terminal.isSharedSession())
                 this.terminal.sendXYPrint(0, row, " QUIT SHARING? ", 6);
    	       else
    	    	   this.terminal.sendXYPrint(0, row, " EXIT SESSION? ", 6);
       	      this.terminal.sendXYPrintC(0, row + 1, " (Y)es or (N)o ", 6, 0, 0, 3);
           }
	        	
	       // Issue a receive
	       this.logger.send_to_log("handleExitRequest() issuing Receive()");

           this.terminal.processDeviceInput(timeout * 1000);
			
           // A custom mnemonic may request a new resolution; if so, repost the dialog
           if (this.terminal.getInputType() == 1 && this.terminal.getCommand().equals("[renegotiate]"))
           {
              // Renegotiation updates the stored size and the presentation space, and the next
              // pass redraws the prompt.
              processCustomMnemonics2(this.terminal.getCommand());
                        
              // Send up the new dimensions
              this.deviceConfig.setTerminalHeight(this.terminal.getRowCount());
              this.deviceConfig.setTerminalWidth(this.terminal.getDisplayWidth());
              this.terminal.setPsSize(this.terminal.getDisplayWidth(), this.terminal.getRowCount());
           }
           
           else if (this.terminal.getInputType() == 3)
       	   {
              // Taps count only when getDeviceRetryCount equals row + 2. Columns 2 to 6 mean yes
              // and columns 11 to 14 mean no; any other tap is "x" and the prompt repeats.
              result = "x";
              int place = this.terminal.getTapColumn();
              if (this.terminal.getDeviceRetryCount() == row + 2)
              {
                 if (place >= 2 && place <= 6)
                    result = "y";
                 if (place >= 11 && place <= 14)
                    result = "n";
              }
       	   }
           else 
           	result = String.valueOf(this.terminal.getSelectedChar());
	       this.logger.send_to_log("handleExitRequest() Receive() returned '" + result + "'");
       	}
       	while(!(result.toLowerCase().equals("y") || result.toLowerCase().equals("n")));
	        	
       	// Bring back the prompt
       	this.terminal.setTitle(savedTitle);
        		
       	// Determine based on desired decision
       	if (result.toLowerCase().equals("y")) 
       	{
       	   // Yes returns the exit mnemonic for processInput to act on.
       	   this.logger.send_to_log("handleExitRequest() user confirmed Exit Session");
       	   fat = "[device-exit]";
       	}
       	else 
       	{
       	   // No restores the host screen and OIA line and returns "".
       	   this.logger.send_to_log("handleExitRequest() user cancelled Exit Session");
		   psListener.refreshCurrentScreen(this.presentationSpace);
		   this.psListener.refreshOIALine(this.oiaListener);
       	}
       	
       	// Provide the result
		return fat;
       }
       catch(SocketTimeoutException ste)
       {
       	   this.logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in handleExitRequest: " + ste);
           
       	   // Get the timeout value in case it hasnt been assigned a value
           if (timeout == 0)
              timeout = this.psListener.getFieldManager().getScreenIndex();
           if (timeout > 0)
           {
              this.logger.send_to_log("Session for " + this.terminal.getClientLocalIp() +
                              " has encountered an inactivity timeout of " +
                              timeout + " seconds. This session is being " +
                              "terminated by TalteLor due to inactivity.");
              
              this.logger.alert_write("warning", "The session for " + this.terminal.getClientLocalIp() +
                                        " has been terminated by TalteLor due to inactivity.", 
                                        "The session encountered an inactivity timeout of " +
                                        timeout + " seconds and the session has been terminated.");
           }
           
           // The inactivity script runs before the session is ended.
           processSessionInactivityScript2();
           
           return "[device-exit]";
       }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleExitRequest: " + e); return "[device-exit]"; }
       
    }

    /**
     * Asks whether to return to the first session when a second one is refused, and returns true
     * only for yes. Taps on row 3 at columns 2 to 6 mean yes and columns 11 to 14 mean no. An
     * exception returns false.
     */
    private boolean handleSecondSession2() 
    {
       String savedTitle = "";
       String result = "";
		
       // Capture the existing prompt
       savedTitle = this.terminal.getTitle();
       try
       {
       	   this.logger.send_to_log("handleSecondSession(" + this.terminal.getSessionId() + ") starting...");
       	   this.terminal.setTitle("RUN 1ST SESSION?");
       	   do
       	   {
       	      this.logger.send_to_log("handleSecondSession(" + this.terminal.getSessionId() + ") displaying options");
       	      if (this.terminal.usesDialogs())
       	    	  this.terminal.sendDialog("Multi Sessions Denied", "Return to Session #1?",
    	                                "Yes", "[key=005900]", "No", "[key=004E00]");
       	      
       	      else
       	      {
	      	      this.terminal.clearScreen();
	      	      this.terminal.sendXYPrint(0, 0, "Multi Sessions Denied", 6);
	      	      this.terminal.sendXYPrintC(0, 1, "Return to Session #1?", 6, 0, 0, 3);
	      	      this.terminal.sendXYPrintC(0, 2, " (Y)es or (N)o ", 6, 0, 0, 3);
       	      }

		      // Read the input
              this.logger.send_to_log("handleSecondSession(" + this.terminal.getSessionId() + ") issuing Receive()");
              // The read is given 0 as its timeout argument, unlike the inactivity-based reads
              // elsewhere.
              this.terminal.processDeviceInput(0);
	           
              if (this.terminal.getInputType() == 3)
              {
                 result = "x";
                 int place = this.terminal.getTapColumn();
                 if (this.terminal.getDeviceRetryCount() == 3)
                 {
                    if (place >= 2 && place <= 6)
                       result = "y";
                    if (place >= 11 && place <= 14)
                       result = "n";
                 }
              }
              else
              	result = String.valueOf(this.terminal.getSelectedChar());
		      this.logger.send_to_log("handleSecondSession() Receive(" + this.terminal.getSessionId() + ") returned '" + result + "'");
       	   }
       	   while(!(result.toLowerCase().equals("y") || result.toLowerCase().equals("n")));
	           
       	   // Bring back the prompt
       	   this.terminal.setTitle(savedTitle);
	           
       	   // Determine based on desired decision
       	   if (result.toLowerCase().equals("y")) 
       	   {
       	   	  this.logger.send_to_log("handleSecondSession(" + this.terminal.getSessionId() + ") user confirmed return to 1st session");
       	      return true;
       	   }
       	   else 
       	   {
       	   	  this.logger.send_to_log("handleSecondSession(" + this.terminal.getSessionId() + ") user rejected return to 1st session");
       	      return false;
       	   }
       }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleSecondSession(" + this.terminal.getSessionId() + "): " + e); }
       return false;
	}

	/**
	 * Asks retry or quit when the host has not answered in time, with SSH or Telnet wording chosen
	 * by sshSession. It returns "retry" or "quit". The result starts as "quit", so an exception
	 * quits, and the finally block restores the title and returns the result.
	 */
	private String handleStartTimeout2() 
	{
		String result = "quit";
		String savedTitle = this.terminal.getTitle();
       try
       {
       	  // Display and establish the host timeout
       	  this.logger.send_to_log("Processing handleStartTimeout()");
       	  String fat = "";
			
		// The two-line message sits where the popup location puts it.
		int msgRow = getMessageRow(2);
		String title = "";
		String message = "";
       	  
       	  // sshSession selects the SSH wording; otherwise the Telnet wording is used.
       	  if (this.sshSession)
       	  {
       		if (this.terminal.usesDialogs())
       		{
       			title = "SSH TIMEOUT";
       			message = "The connection to the SSH server has timed out.";
       		}
       		else
       			this.terminal.sendXYPrint(0, msgRow, "** SSH  TIMEOUT **", 6);
			   
       		this.terminal.setTitle("SSH TIMEOUT");
       	  }
       	  else
       	  {
	       	if (this.terminal.usesDialogs())
	       	{
	       		title = "TELNET TIMEOUT";
	       		message = "The connection to the Telnet server has timed out.";
	       	}
	       	else
       			this.terminal.sendXYPrint(0, msgRow, "* TELNET TIMEOUT *", 6);
			   
       		this.terminal.setTitle("TELNET TIMEOUT");
		   }
		       	   
       	  if (this.terminal.usesDialogs())
       	  {
       		  this.terminal.sendDialog(title, message, "Retry", "[key=005200]", "Quit", "[key=005100]");
       	  }
       	  else
       	  {
       	      this.terminal.sendXYPrintC(0, msgRow + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
       	  }
       		   
       	  String answer;
       	  // Only r or q, in either case, ends the loop. Taps count when getDeviceRetryCount equals
       	  // msgRow + 2: columns 3 to 9 retry and columns 11 to 16 quit.
       	  do
       	  {
       	     this.terminal.processDeviceInput(0);
             if (this.terminal.getInputType() == 3)
             {
                answer = "x";
                int place = this.terminal.getTapColumn();
                if (this.terminal.getDeviceRetryCount() == msgRow + 2)
                {
                   if (place >= 3 && place <= 9)
                      answer = "r";
                   if (place >= 11 && place <= 16)
                      answer = "q";
                }
        	  }
        	  else 
        		  answer = String.valueOf(this.terminal.getSelectedChar());
       	  }
       	  while(!(answer.toLowerCase().equals("r") || answer.toLowerCase().equals("q")));
       		
          if (answer.toLowerCase().equals("q")) 
	          result = "quit";
	       else 
	          result = "retry";
       }
       catch(IOException ioe) { this.logger.system_out_write("TalteLorVTACLSession IOException in handleStartTimeout: " + ioe.toString()); }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleStartTimeout: " + e.toString()); }
       finally
       {
          // Bring back the original title
          this.terminal.setTitle(savedTitle);
      	  this.logger.send_to_log("handleStartTimeout() result is " + result);
          return result;
       }
	}

    /**
     * Tells whether input is field text rather than a command. It returns false for empty input or
     * input starting with a control character, and true for "[[", any text not starting with [,
     * and mnemonics containing [backspace] or [delete]. So "abc" and "[[" count as field text and
     * "[enter]" does not.
     */
    private boolean isAbleToModifyFields(String buf) 
    {    
    	// Return false if the string is empty
		try
		{
			   if (buf.length() == 0) return false;
               
			   // Return false if its an isoControl character
   		       if (Character.isISOControl(buf.charAt(0))) return false;

			   // Return true if desired, this enables [[ entry
			   if (buf.equals("[[")) return true;

			   // Return true if text other than [
			   if (buf.charAt(0) != '[') return true;

			   // Return true if the backspace character is found
			   if (buf.indexOf("[backspace]") >= 0) return true;

			   // Return true if the delete character is found
			   if (buf.indexOf("[delete]") >= 0) return true;

			   // Return false for others
			   return false;
		}
		catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in isAbletoModifyFields: " + e); return false; }
    }

    protected boolean isInputLocked() 
    {
    	return this.inputLocked;
    }

    /**
     * Returns initialized, set from the multisession argument; it is passed to each PadBuffer and
     * controls the host log properties.
     */
    private boolean isSessionActive() 
    {
    	return this.initialized;
    }

    public String getSelectedKeyword()
    {
    	return this.selectedKeyword;
    }

    /**
     * Returns closing.
     */
    protected boolean isDialogOpen() 
    {
    	return this.closing;
    }

    /**
     * Returns whether the keyboard map loaded.
     */
    public boolean isFilterPassed() 
    {
    	return this.keyboardMap.isAutoLoad();
    }

    /**
     * Returns busy, which is true only during a post-scan delay.
     */
    public boolean isSharingEnabled() 
    {
    	return this.busy;
    }

    private boolean isReconnecting() 
    {
    	return this.reconnecting;
    }

    /**
     * Returns refreshPending. When true, runSession, checkConnection, reportError and
     * showDeviceInfo treat the session as a multi-session or second session.
     */
    private boolean isFirstLoad() 
    {
    	return this.refreshPending;
    }

    /**
     * Returns paused, which is set once the connection is ready.
     */
    public boolean isRedirectPending() 
    {
    	return this.paused;
    }

	/**
	 * True when numeric tap values are on: tap numbers set to "true", or set to "default" with a
	 * case-sensitive keyboard map.
	 */
	public boolean isDefaultMode() 
	{
	  if ((this.keyboardMap.isCaseSensitive() && this.settings.getTapNumbers().equals("default")) || this.settings.getTapNumbers().equals("true"))
	     return true;
	  else
	     return false;
	}

	/**
	 * This method gets tapped text at the terminal screen location.
	 * @return Returns the text (word) at the tapped row and col; 
	 * empty String otherwise.
	 */
	private String lookupHotSpot ()
	{
		// Uses the cursor row together with the tap column. Both must lie inside the group's
		// terminal size, counting from 1.
		int row = terminal.getCursorRow ();
		int col = terminal.getTapColumn ();
		
		if (col < 1)
		{
			return "";
		}

		if (row < 1)
		{
			return "";
		}

		if (col > deviceConfig.getTerminalWidth())
		{
			return "";
		}

		if (row > deviceConfig.getTerminalHeight())
		{
			return "";
		}
		
		String hotSpot = "";
		
		// Word separators come from the keyboard map; with none defined, a tap yields nothing.
		String screenText = keyboardMap.getSeparators ();
		if (screenText.trim ().length () == 0)
			return "";
			
		// Read screen
		char[] chars = readScreenChars ();
		// Screen offsets from the recognizer turn the device position into a host-screen position,
		// which must also lie inside the host screen.
		int absCol = this.psListener.getRowOffset() + row;
		int absRow = this.psListener.getColOffset() + col;

		if (absRow < 1)
			return "";
			
		if (absCol < 1)
			return "";
			
		if (absRow > this.psListener.getColumns())
			return "";
			
		if (absCol > this.psListener.getLength())
			return "";

		int wordStart = 0; 
		int wordEnd = 0;
		
		try
		{
			// row and col in ESP are one-based, change to zero-based
			wordStart = this.presentationSpace.ConvertRowColToPos (absRow, absCol) - 1;
			// Both word boundaries start at the tapped cell. A separator under the tap gives
			// nothing.
			wordEnd = wordStart;
		}
		catch (Exception e)
		{
			logger.system_out_write ("TalteLorVTACLSession Exception in lookupHotSpot: " + e.toString ());
			return "";
		}

		// if the character at this cell is a separator (a space), don't do anything
		if (screenText.indexOf (chars[wordStart]) >= 0)
			return "";

		// Otherwise, find the start (first non-space char to the left)
		for (int x = wordStart - 1; x >= 0; x --)
		{
			// Scans left to the nearest separator, and the word starts just after it, or at cell 0
			// if there is none.
			if (screenText.indexOf (chars[x]) >= 0)
			{
				// Found it
				wordStart = x + 1;
				break;
			}
			else if (x == 0)
			{
				// Didn't find a space, so wordstart is the beginning of the screen
				wordStart = 0;
				break;
			}
		}


		// and the end...
		for (int x = wordEnd + 1; x < chars.length; x++)
		{
			// Scans right to the nearest separator, which is not part of the word. If there is
			// none, the word runs to the array's last cell. Tapping the 2 in " 12 AB" gives "12".
			if (screenText.indexOf (chars[x]) >= 0)
			{
				// found it
				wordEnd = x;
				break;
			}
			else if (x == chars.length - 1)
			{
				// Didn't find a separator, so the word runs to the end of the screen
				wordEnd = x;
				break;
			}
		}

		// Make sure the text is sane - not too big
		if ((wordEnd - wordStart) > 132)
		{
			// Words longer than 132 cells are rejected.
			return "";
		}

		StringBuffer buffer = new StringBuffer();
		buffer.append(chars, wordStart, wordEnd - wordStart);

		String word = buffer.toString ();
		
		// Let the field manager, then the keyboard map, substitute the tapped text
		String s = word.toUpperCase (Locale.US);
		// The upper-cased word goes to the field manager's tap table. If that gives nothing, the
		// keyboard map translates the word as it appears on screen.
		s = this.psListener.getFieldManager ().modifyTapInput (s);
		if (s.length () == 0)
		{
			s = keyboardMap.translateTapSpot (word);
		}

		// See if we're supposed to substitute the field number in now	
		if (s.length() == 0 && isDefaultMode() == true)
		{
			// Hotspots are enabled, so process the field number
			try
			{
				// With numeric taps on, a numeric word is sent as its number, so "007" becomes
				// "7", and a value above getFieldLimit gives nothing. A word that is not a number
				// leaves s empty.
				s = Integer.toString (Integer.parseInt (word));
				if (Integer.parseInt(s) > getFieldLimit())
				{
					return "";
				}
			}
			catch (Exception e)
			{
				// Not a number, so the text stays empty
			}

		}
		
		// Substitution and user variables apply to the result, empty or not.
		s = EspUtility.processSubstitutions (s, terminal.getHostName ().trim (), terminal.getUserId (), terminal.getMacAddress (), terminal.getUserId (), terminal.getDeviceId (), terminal.getUsername (), logger, regexGroups);
		
		
		return terminal.substituteUserVariables(s);
	}

	/**
	 * Allow for custom mnemonics.
	 * @param cmd Current mnemonic to be processed.
	 * @return The processed mnemnonic.
	 */
	protected String processCustomMnemonics2 (String cmd)
	{
		try
		{
			// Plain text comes back untouched. Consumed mnemonics return "", and unknown ones come
			// back as given for processInput to send.
			if (!cmd.startsWith("["))
				return cmd;

			else if (cmd.equals("[regexgroup 0]")) // Clear the cached regular expression matches
			{
				logger.send_to_log ("processCustomMnemonics() is clearing the Regex Groups.");
				this.regexGroups.clear();
				return "";
			}

			else if (cmd.equals("[esc]"))
			{
				// [esc] becomes the single ESC character and is sent as text.
				char[] escape = { 27 };
				return new String(escape);
			}		

			else if (cmd.equals("[space]"))
			{
				return " ";
			}		

			else if (cmd.equals("[null]"))
			{
				return "";
			}

			else if (cmd.equals("[taltelor menu]"))
			{
			    // The device menu returns -2 on timeout or a failed test, and that ends the
			    // session.
			    int result = this.showMenu ();
			    // On a result of -2 the telnet and session end reports go out only once, because
			    // setLogged marks them as sent. "{RESET}" is still returned on every such
			    // result.
			    if (result == -2)
			    {
			        if (!terminal.isLogged())
			        {
    			        // Send report now
        				Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getDeviceId(), "Northwind Menu Timeout");
    			        Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getDeviceId(), terminal.getDeviceModel(), "Northwind Menu Timeout");
    			        
    			        // Don't send the report again
    			        terminal.setLogged(true);
    			    }
			        
			        // Return the reset as well
			        return "{RESET}";
			    }
			    else
			        return "";
			}
			
            // Send menu item call1 response
            else if (cmd.equals ("[call1]"))
            {
                // Call buttons run the configured device program and then redraw the screen.
                callProgram2 (1);
                return "";
            }

            // Send menu item call2 response
            else if (cmd.equals ("[call2]"))
            {
                callProgram2 (2);
                return "";
            }

            // Send menu item call3 response
            else if (cmd.equals ("[call3]"))
            {
                callProgram2 (3);
                return "";
            }

			else if (cmd.equals("[redisplay]"))
			{
				// Redraw the current screen and the OIA line on the device
				logger.send_to_log("-----------------------------------------------------------------------------");
				logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] for Session ID " + terminal.getSessionId() + ".");

				psListener.refreshCurrentScreen (presentationSpace);
				psListener.refreshOIALine (oiaListener);

				return "";
			}
			
			else if (cmd.equals("[echo_test]"))
			{
				// Each of the following mnemonics sends one fixed two-digit device command and is
				// consumed.
				terminal.deviceCommand("05");
				return "";
			}

			else if (cmd.equals("[radio_stats]"))
			{
				terminal.deviceCommand("06");
				return "";
			}

			else if (cmd.equals("[disconnect_device]"))
			{
				terminal.deviceCommand("07");
				return "";
			}

			else if (cmd.equals("[tts_repeat]"))
			{
				terminal.deviceCommand("14");
				return "";
			}

			else if (cmd.equals("[tts_louder]"))
			{
				terminal.deviceCommand("15");
				return "";
			}

			else if (cmd.equals("[tts_softer]"))
			{
				terminal.deviceCommand("16");
				return "";
			}

			else if (cmd.equals("[tts_faster]"))
			{
				terminal.deviceCommand("17");
				return "";
			}

			else if (cmd.equals("[tts_slower]"))
			{
				terminal.deviceCommand("18");
				return "";
			}

			else if (cmd.equals("[tts_higher]"))
			{
				terminal.deviceCommand("19");
				return "";
			}

			else if (cmd.equals("[tts_lower]"))
			{
				terminal.deviceCommand("20");
				return "";
			}

			else if (cmd.equals("[tts_reset]"))
			{
				terminal.deviceCommand("21");
				return "";
			}

            else if (cmd.equals ("[force_recognition]") || cmd.equals ("[force_reformat]"))
            {
                // Force the current screen to be recognized again, or to be reformatted again
                psListener.processForcedRecognition (cmd.equals ("[force_reformat]"));
                return "";
            }

			else if (cmd.equals("[renegotiate]") || cmd.equals("[reconnect]"))
			{
				// Renegotiate and reconnect re-read the device configuration, and only a
				// successful read changes anything.
				logger.send_to_log ("processCustomMnemonics() has processed a " + cmd + " mnemonic for Session ID " + terminal.getSessionId() + ".");

				// try to renegotiate, and if it succeeds (returns true), need to reset the session
				if (terminal.getDeviceConfig(true))
				{
					// set up the terminal for the new session
					terminal.setDeviceConfig();

					// This runs only after a successful renegotiation, after setDeviceConfig and
					// before resetCommandState.
					Reporter.getInstance ().sendDeviceDetails (terminal.getDeviceId (), terminal.getDeviceModel (), terminal.getDeviceId (), terminal.getMacAddress (), terminal.getClientLocalIp (), terminal.getClientAddress ().getHostAddress (), terminal.getClientVersion (), terminal.getRowCount (), terminal.getDisplayWidth (), Long.toString (terminal.getDeadline ()), terminal.getSessionId (), terminal.getLocalUser ());
					// Clearing the command state and the active field drops any reformatted screen
					// from before the change.
					terminal.resetCommandState ();
					
                    psListener.setActiveField((ScreenRecognizer2.ScreenReformat)null);

					// The GUI is rebuilt and the screen resent only outside the keyboard test,
					// while scannerTestRunning and tapSpotTestRunning are false. The mnemonic is
					// consumed either way. For "[reconnect]" the reconnect script runs after the
					// screen has been resent.
					if (!inKeyboardTest && !scannerTestRunning && !tapSpotTestRunning)
					{
						// Set up the GUI again
						processGuiSetup ();

						// Resend the full screen
						resendFullScreen2 (true, false, true);
						
						// See if we should also call the reconnect action
						if (cmd.equals("[reconnect]"))
						{
							processReconnectAction2 ();                        
						}
						// Either way the mnemonic is consumed, including when the re-read fails or
						// a test is running, in which case the test redraws its own panel.
						return "";
					}
				}
				return "";
			}
			
            // Send menu item soft_trigger response
            else if (cmd.equals ("[soft_trigger]"))
            {
                terminal.deviceCommand ("11");
                return "";
            }

			else if (cmd.equals("[screen_print]") || cmd.equals ("[screen_dump]"))
			{
				// [screen_dump] adds the header. The text goes to the group's serial printer in
				// one write.
				String s = getScreenPrint (cmd.equals ("[screen_dump]"));
				char[] chars = s.toCharArray ();

				// Printer settings come from the device group, and the final argument is the char
				// count of the print.
				terminal.printOpen (deviceConfig.getPrintDevice(), 
							deviceConfig.getPrintBaudRate(), 
							deviceConfig.getPrintDataBits(), 
							deviceConfig.getPrintParity(), 
							deviceConfig.getPrintStopBits(), 
							deviceConfig.getPrintFlowControl(), 
							deviceConfig.getPrintTimeout(), 
							'0', // Framing 
							deviceConfig.isPrintThrottling (),
							false,	// innerBorder
							chars.length
						);

                terminal.printWrite(chars, deviceConfig.getPrintTimeout(), false);
				terminal.printClose ("", "");
				logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");

				return "";
			}
			
			else if (cmd.equals("[save_logs]"))
			{
				// Saving all logs, so check to see if logging is enabled
				if (logger.isLogEnabled())
				{
					// Logs are saved only when session logging is on: first a screen snapshot
					// file, then this log, the connection log and the terminal log, each only if
					// enabled, with short pauses in between.
					psListener.displayPopupMessage ("Saving log files...");
					dumpScreen (true);

					logger.saveSnapShot(terminal.getSessionId());
					terminal.waitMillis (50);
					if (terminal.getConnectionLogger().isLogEnabled())
						terminal.getConnectionLogger().saveSnapShot(terminal.getSessionId());

					terminal.waitMillis (50);
					if (terminal.getLogger().isLogEnabled())
						terminal.getLogger().saveSnapShot(terminal.getSessionId());

					psListener.displayPopupMessage ("Log files saved...");
				}
				return "";
			}

			else if (cmd.equals("[screen_map]"))
			{
				psListener.displayPopupMessage ("Saving screen map...");
				terminal.waitMillis (50);
                // Appends the current screen map to the shared screen map file.
                updateScreenMapsFile ();
				psListener.displayPopupMessage ("Screen map saved...");
                
				return "";
			}
			
			else if (cmd.equals("[keyboard_qwerty]"))
			{
				terminal.deviceCommand("33");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_numsym]"))
			{
				terminal.deviceCommand("34");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_numpad]"))
			{
				terminal.deviceCommand("35");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_fkeys]"))
			{
				terminal.deviceCommand("36");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_ctrl]"))
			{
				terminal.deviceCommand("37");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[keyboard_cycle]"))
			{
				terminal.deviceCommand("38");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[smartmenu]"))
			{
				terminal.deviceCommand("29");
				logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_show]"))
			{
				terminal.deviceCommand("30");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_hide]"))
			{
				terminal.deviceCommand("31");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_toggle]"))
			{
				terminal.deviceCommand("32");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_toggle] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[tile_show ") && cmd.endsWith("]"))
			{
				// [tile_show id] and [tile_show id,page] go to processSmartTileShowID2.
				processSmartTileShowID2 (cmd, false);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_show id,page] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_next]"))
			{
				// Tile navigation codes are 2 for next, 3 for previous, 4 for cycle and 5 for
				// refresh, all handled by processSmartTileAction.
				dispatchAction (2);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_next] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_prev]"))
			{
				dispatchAction (3);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_prev] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_cycle]"))
			{
				dispatchAction (4);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_cycle] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_refresh]"))
			{
				dispatchAction (5);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[tile_refresh ") && cmd.endsWith("]"))
			{
				// [tile_refresh id,page] works like [tile_show id,page] but passes true as
				// setInStartup.
				processSmartTileShowID2 (cmd, true);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh id,page] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[*global") && cmd.endsWith("]"))
			{
				// Global terminal command
				logger.send_to_log("processCustomMnemonics() is processing the " + cmd + " mnemonic.");
				
				// The text after "[*global" up to the closing bracket is trimmed and passed as the
				// value, so "[*global end]" sends "end" with the mnemonic "global".
				String s = cmd.substring (8, cmd.length () - 1).trim ();
				if (s.length () > 0)
				{
					sendCommand ("global", s);
				}
				
				return "";			
			}

			else if (cmd.equals("[menu_show]"))
			{
				terminal.deviceCommand("39");
				logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[menu_hide]"))
			{
				terminal.deviceCommand("40");
				logger.send_to_log("processCustomMnemonics() has processed a [menu_hide] mnemonic.");
				return "";			
			}	

		}
		catch(Exception e)
		{
			// On an exception the input is returned as if it had not matched.
			logger.system_out_write ("TalteLorVTACLSession Exception in processCustomMnemonics: " + e);
		}
		
		// if no commands matched, return the original string
		return cmd;
	}

	/**
	 * Handles viewport mnemonics that move the device window over the larger host screen. It
	 * returns 0 when the input is not one of them, 1 when it was handled and a redraw is needed,
	 * and 2 when it was handled without a redraw (a bad or unusable [showpage##]).
	 */
	private int processDeviceControls2 (String cmd)
    {
		// process all mnemonics that control where the "window" is for the terminal screen area
		
		if (!cmd.startsWith("["))
			return 0;
		
		// Full moves use the host width or height, page moves use the group's terminal size, and
		// single moves use one cell. Each mnemonic is tied to one scroll call on psListener.
		if (cmd.equals("[device-fullup]"))
		{
			psListener.scrollLeft (psListener.getColumns ());
			return 1;
		}
		
		else if (cmd.equals("[device-fullleft]")) 
		{
			psListener.scrollUp (psListener.getLength ());
			return 1;
		}
		
		else if (cmd.equals("[device-fullright]"))
		{
			psListener.scrollDown (psListener.getLength ());
			return 1;
		}
		
		else if (cmd.equals("[device-fulldown]"))
		{
			psListener.scrollRight (psListener.getColumns ());
			return 1;
		}
		
		else if (cmd.equals("[device-pageup]"))
		{
			psListener.scrollLeft (deviceConfig.getTerminalHeight());
			return 1;
		}
		
		else if (cmd.equals("[device-pageleft]")) 
		{
			psListener.scrollUp (deviceConfig.getTerminalWidth());
			return 1;
		}
		
		else if (cmd.equals("[device-pageright]"))
		{
			psListener.scrollDown (deviceConfig.getTerminalWidth());
			return 1;
		}
		
		else if (cmd.equals("[device-pagedown]"))
		{
			psListener.scrollRight (deviceConfig.getTerminalHeight());
			return 1;
		}
		
		else if (cmd.equals("[device-up]"))		
		{
			psListener.scrollLeft (1);
			return 1;
		}
		
		else if (cmd.equals("[device-left]")) 
		{
			psListener.scrollUp (1);
			return 1;
		}
		
		else if (cmd.equals("[device-right]"))
		{
			psListener.scrollDown (1);
			return 1;
		}
		
		else if (cmd.equals("[device-down]"))
		{
			psListener.scrollRight (1);
			return 1;
		}

		else if (cmd.equals("[device-followcursor]")) // Toggle the flag and, when set, move the window to the cursor
		{
			// Flips the value through setReformatEnabled, based on isRepeatEnabled. When
			// isRepeatEnabled then reports true, the window moves to the host cursor.
			psListener.setReformatEnabled (!psListener.isRepeatEnabled ());
			if (psListener.isRepeatEnabled ())
				psListener.correctWindowPosition (presentationSpace, presentationSpace.GetCursorRow (), presentationSpace.GetCursorCol ());
			return 1;
		}
		
		// [showpage##]
		else if (cmd.startsWith ("[showpage") && cmd.endsWith("]"))
		{
			if (psListener.hasActiveField ())
			{
				// The page number sits between "[showpage" and "]", so "[showpage3]" gives 3. It
				// needs a reformatted screen, a page above 0 and a page the recognizer can show.
				String s = cmd.substring (9, cmd.length () - 1).trim ();
				if (s.length () > 0)
				{
					try
					{
						int page = Integer.parseInt (s);
						if (page <= 0)
						{
							logger.send_to_log ("processDeviceControls() has found Page = 0 in the [showpage##] mnemonic: " + cmd);
							return 2;
						}
						else if (!psListener.showReformattedPage (page))
						{
							// Could not find the page for the current screen
							return 2;
						}

						logger.send_to_log("processDeviceControls() has processed the " + cmd + " mnemonic.");
						
						// The page has been Shown
						return 1;
					}
					catch (Exception e)
					{
						logger.send_to_log ("processDeviceControls() has found a number format error in the [showpage##] mnemonic: " + cmd);
						return 2;
					}
				}
				else
					logger.send_to_log("processDeviceControls() found an invalid [showpage##] page number: " + cmd);
			}
			else
				logger.send_to_log("processDeviceControls() " + cmd + " mnemonic is ignored because there is no reformatted screen.");				

			// We processed the mnemonic, but didn't do much else
			return 2;
		}

		// No match
		return 0;
	}

	/**
	 * Sends GUI colors, OIA mode and an optional background image to dialog-capable devices; a
	 * shared session of the SLADMIN user is skipped. An image given as an http or ftp URL or an
	 * [rgb value is passed on for the client to use. A local file is looked up and its CRC offered
	 * to the device, which gets the file only when it asks for it.
	 */
	protected void processGuiSetup()
	{
		// Ignore trying to use the terminal for the administration GUI session
		if (terminal.isSharedSession ())
		{
		    if (terminal.getUsername ().equals ("SLADMIN"))
		        return;
		}
	
		if (terminal.usesDialogs ())
		{
			// Pick the OIA visibility
			int oia = '0';
			if (deviceConfig.isDisplayOia () && settings.isOiaVisible ())
			{
				if (deviceConfig.isDebugOia ())
					oia = '3';
			}
		
			// Copy the GUI colors from the saved host configuration
			String rgb1 = settings.getColorForeground ();
			String rgb2 = settings.getColorBackground ();
			// Foreground and background colors that are identical, ignoring case, are replaced by
			// fixed defaults.
			if (rgb1.toUpperCase ().equals (rgb2.toUpperCase ()))
			{
				logger.send_to_log ("processGUISetup() GUI Foreground and Background Colors are the same. Reverting to defaults.");
				rgb1 = "5FBA46";
				rgb2 = "5C5C5A";
			}
			terminal.sendGuiSetup (settings.isColorSchemeGui (), (char) oia, rgb1, rgb2);
			
			// Support for background images
			String fn = settings.getBackgroundImagePath ().trim ();
			if (fn.length () > 0)
			{
				int transOut = settings.getBackgroundOpacity ();
				int osd = settings.getBackgroundStyle ();
				
				// Check to see if the file is an URL that the client must get
				if (fn.toLowerCase ().startsWith ("http://") || fn.toLowerCase ().startsWith ("ftp://") || fn.toLowerCase ().startsWith ("[rgb "))
				{
					// Simply send the setup information to the client
					terminal.sendBackground (true, transOut, osd, 0, fn, terminal.isResumed ());
				}
				else
				{
					// A plain file name is looked up in the images folder
					String image = fn.toLowerCase ();
					// A bare lower-case file name is looked up under images. A path is used as
					// given, and its device name is the path with separators and colons removed,
					// so "img/bg.png" becomes "imgbg.png".
					File f = new File (image);
					String name = f.getName ();
					if (name.equals (fn))
						image = "images" + File.separator + name;
					else
						name = image.replaceAll ("\\\\", "").replaceAll ("/", "").replaceAll (":", "");
				
					f = new File (image);
					if (f.exists () && f.isFile () && f.canRead ())
					{
						// Calculate the CRC of the image and see if a device needs it
						long crc = ImageCrcCache.getInstance ().getGUIImageCRC (logger, image);
						if (crc > 0L)
						{
							// There is a CRC, so see if the device wants it
							if (terminal.sendBackground (true, transOut, osd, crc, name, terminal.isResumed ()) == 0)
							{
								// If we get here, then the image needs to be sent
								BufferedInputStream bis = null;
								try
								{
									boolean ok = true;
									long len = f.length ();
									bis = new BufferedInputStream(new FileInputStream(f), VtaclSession.bufferSize);
									byte[] buffer = new byte[VtaclSession.bufferSize];

									// Open the file on the device, then read and write
									int read;
									// Copies the file in bufferSize chunks. A write that returns 0
									// or less, or fewer bytes than were read, stops the copy; a
									// short positive count is logged as disk full.
									if (terminal.openFile (0, "imagecache\\" + name, len, terminal.isResumed ()))
									{

										while ((read = bis.read (buffer, 0, VtaclSession.bufferSize)) != -1)
										{
											// write to the device
											int result = terminal.writeFileData (buffer, read, terminal.isResumed ());
											if (result <= 0 || result < read)
											{
												if (result > 0 && result < read)
													logger.send_to_log ("processGUISetup() received error response from esp_FileWrite(): " + result + " - Device reports Disk Full");
                                            	else
                                            		logger.send_to_log("processGUISetup() received error response from esp_FileWrite(): " + result + " - " + terminal.getConnectionInfo());
												
                                            	ok = false;
												break;
											}
										}
									}
									else
									{
                                    	logger.send_to_log("processGUISetup() received error response from esp_FileOpen(): " + terminal.getConnectionInfo());
                                    	ok = false;
									}

									logger.send_to_log ("processGUISetup() closing file on the device with success = " + ok);
									// closeFile gets the success flag. After a full copy the
									// background setup is sent again so the device uses the new
									// file.
									terminal.closeFile (ok, terminal.isResumed ());
									bis.close ();
									
									// The image was sent, so send the setup info again
									if (ok)
									{
										terminal.sendBackground (true, transOut, osd, crc, name, terminal.isResumed ());
									}
								}
								catch (Exception e)
								{
									logger.system_out_write("TalteLorVTACLSession: Exception in processGUISetup() - " + e);
								}
								finally
								{
									EspUtility.closeQuietly(bis);
								}
							}
							
						}
						else
							logger.send_to_log ("processGUISetup() could not calulate the CRC for the background image file named '" + fn + "'.");
					}
					else
						logger.send_to_log ("processGUISetup() could not find the background image file named '" + fn + "'.");
				}
			}
		}
	}
	
	/** Returns the keyboard dictionary. */
	protected PadBuffer getScreenDictionary ()
	{
		return keyboardMap;
	}


	/**
	 * Runs the host APIs mapped to an [*api ids] mnemonic on the current recognized screen. The
	 * ids are the comma-separated, lower-cased text between "[*api" and "]". For each id, every
	 * action whose status equals "*api" plus the id runs when its row or column is 0 or both match
	 * the cursor. "[*api 2,3]" runs the entries for *api2 and then those for *api3.
	 */
	private void processMappedHostApi (String cmd)
	{
		logger.send_to_log ("processMappedHostAPI() Processing Screen Recognition Host API mapped to " + cmd);
		
		try
		{
			if (cmd.endsWith ("]"))
			{
				String apiID = cmd.substring ("[*api".length (), cmd.length () - 1).toLowerCase ().trim ();

				ScreenRecognizer2 sr = psListener.getFieldManager ();
				if (sr.getActionCount() > 0)
				{
		            String words[] = apiID.split (",", 0);
		            if (words.length > 0)
		            {
		            		boolean shown = false;

		                for (String word : words)
		                {
		                    if (word.trim ().length () == 0)
		                        continue;
		                    
		                    shown = false;
		    
		                	// Search the match table for the APIs defined for the current recognized screen
		                	for (int k = 0; k < sr.getActionCount(); k ++)
		                	{
		                		String ts = sr.getActionStatus (k);
		                		ts = ts.toLowerCase ();
		                		// Row and column are parsed for every entry before the status
		                		// check, so a non-numeric value in any entry ends the call through
		                		// the catch below.
		                		int row = Integer.parseInt (sr.getActionCondition (k));
		                		int col = Integer.parseInt (sr.getActionSelector (k));
		                		String action = sr.getActionName (k);
		                		
		                		if (ts.startsWith ("*api"))
		                		{
		                			if (("*api" + word.trim ()).equals (ts) && 
		                				(row == 0 || col == 0 || 
		                				(row == psListener.getCursorRow () && col == psListener.getCursorCol ())))
		                			{
		                				shown = true;
		                				String text = sr.getActionArgument(k);
		                				String rgb = sr.getActionMatch(k);
		                				psListener.runHostApi (text, rgb, sr, false, ts, action);
		            				}
		    					}
		                	}
		                	if (!shown)
		                		logger.send_to_log ("processMappedHostAPI() Found no HostAPIs that were mapped to *api" + word.trim ());
		                }
		            }
		            else
		                logger.send_to_log ("processMappedHostAPI() Found no values in the [*api #] mnemonic.");
				}
				else
					logger.send_to_log ("processMappedHostAPI() Found no HostAPIs for the current recognized screen.");
			}
			else
				logger.send_to_log ("processMappedHostAPI() Malformed Host API mapping: " + cmd);
		}
		catch (Exception e)
		{
		 	logger.system_out_write("TalteLorVTACLSession: Exception in processMappedHostAPI() - " + e);
		}
	}

	/**
	 * Runs the host's reconnect script through parseScript2 if one is set. processCustomMnemonics2
	 * calls it after a successful [reconnect].
	 */
	protected void processReconnectAction2()
	{
		try
		{
			String script = this.settings.getReconnectScript();
			
			// If there is an action, process the script now
			if (script.length() > 0)
			{
				logger.send_to_log("processReconnectAction() is sending '" + script + "' to the session now.");
				parseScript2 (script);
			}		
			else
			{
				logger.send_to_log("processReconnectAction() is not defined, no action taken.");
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLorVTACLSession: Exception in processReconnectAction() - " + e);
		}
	}
	
	/**
	 * Runs the host's inactivity script through parseScript2 if one is set. It is called before
	 * the session ends for inactivity, a menu timeout or a reset.
	 */
	protected void processSessionInactivityScript2 ()
	{
		try
		{
			String script = settings.getInactivityScript();
			
			// If there is an action, process the script now
			if (script.length() > 0)
			{
				logger.send_to_log("processSessionInactivityScript() is sending '" + script + "' to the session now.");
				parseScript2 (script);
			}		
			else
			{
				logger.send_to_log("processSessionInactivityScript() is not defined, no action taken.");
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLorVTACLSession: Exception in processSessionInactivityScript() - " + e);
		}
	}

	/**
	 * Main session loop. It reads input with getDeviceInput3 and passes it on until an exit is
	 * confirmed, the input resets the session, or the terminal is terminated. Each pass handles
	 * timeouts and exit requests, throttles reads and clears popups. It then tries viewport
	 * controls, custom mnemonics and voice scripts before sending text to a reformatted field, as
	 * a scan or as keys. Returns true only when the user confirmed an exit.
	 */
	private boolean processInput()
	{
		String input="";
		boolean result=false;
		// The single & evaluates both sides, so the startup script always runs. The screen is
		// refreshed only when the listener is unlocked and no script was sent.
		boolean refreshNeeded=!psListener.isLocked() & !runStartupScript();
		long previousTime=new Date().getTime();
		// Minimum gap in milliseconds between reads; 0 turns throttling off.
		long inputDelay=settings.getTelnetInputThrottle();
		if(refreshNeeded)
		{
			psListener.triggerBufferUpdate();
		}
		while(true)
		{
			if(refreshNeeded)
			{
				logger.send_to_log("-----------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() needs to refresh the current screen.");
				psListener.refreshCurrentScreen(presentationSpace);
				psListener.refreshOIALine(oiaListener);
				refreshNeeded=false;
			}
			input=getDeviceInput3();

			// Inactivity runs the inactivity script and shows a timeout message. It then waits up
			// to six one-second reads for any input and ends the session.
			if(input.equals("{INACTIVITY}"))
			{
				processSessionInactivityScript2();
				logger.send_to_log("processSessionTelnet() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
				int row=psListener.getMessageLocation(2);
				if(terminal.usesDialogs())
				{
					terminal.sendDialog("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
				}
				else
				{
					terminal.sendXYPrint(0,row," INACTIVITY TIMEOUT",6);
					terminal.sendXYPrintC(0,row+1," Session Ended ",6, 0, 0, 3);
				}
				//wait for keypress or exit if device times out
				for(int i=0; i<6; i++)
				{
					try
					{
						terminal.processDeviceInput(1000);
						break;
					}
					catch(SocketTimeoutException ste){}
					catch(IOException ioe){break;}
					catch(Exception ex){}
				}
				input="{RESET}";
			}
			// [device-exit-all] stores the device id in exitRequest and is then handled like
			// [device-exit].
			if(input.equals("[device-exit-all]"))
			{
				exitRequest=terminal.getDeviceId();
				input="[device-exit]";
			}
			// The user is asked to confirm. Yes sends the end reports once; no clears exitRequest
			// and leaves "".
			if(input.equals("[device-exit]"))
			{
				input=handleExitRequest2();
				result=input.equals("[device-exit]");
				if(result)
				{
					if(!terminal.isEnded())
					{
						Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(),terminal.getDeviceId(),"Exit Session");
						Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),terminal.getDeviceId(),terminal.getDeviceModel(),"Exit Session");
						terminal.setEnded(true);
					}
				}
				else
				{
					exitRequest="";
				}
			}
			// A reset ends the loop without asking.
			if(input.equals("{RESET}"))
			{
				input="[device-exit]";
			}

			//maintain sleep time before pulling next chunk of input from device
			if(inputDelay>0)
			{
				// Sleeps only for the rest of the gap. With a 200 ms throttle and 80 ms since the
				// last read, it sleeps 120 ms.
				long ms=(previousTime+inputDelay)-new Date().getTime();
				if(ms>0)
				{
					logger.send_to_log("processSessionTelnet() is throttling input by "+ms+"ms.");
          try{Thread.sleep(ms);}catch(Exception ex){}
				}
				previousTime=new Date().getTime();
			}
			//refresh-clear popup
			if(!input.equals("") && !input.equals("[renegotiate]") && !input.equals("[reconnect]") && psListener.getLastFieldIndex()>=0 && !oiaListener.isKeyboardLocked() && !input.equals("[reset]"))
			{
				// Any real input except empty, renegotiate, reconnect and reset clears a shown
				// popup by redrawing the host screen, unless the keyboard is locked.
				logger.send_to_log("----------------------------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() is refreshing the current screen after Popup Message.");
				psListener.refreshCurrentScreen(presentationSpace);
			}
			if(!input.equals("[device-exit]") & !input.equals(""))
			{
				// Viewport controls come first. A result of 1 asks for a redraw on the next pass;
				// 2 means no redraw.
				int vpc=processDeviceControls2(input);
				if(vpc==1)
				{
					//viewport control and should refresh
					logger.send_to_log("processSessionTelnet() has processed device viewport control '"+input+"'");
					refreshNeeded=true;
				}
				else if(vpc==2)
				{
					//viewport control and should NOT refresh
					logger.send_to_log("processSessionTelnet() found an error in device viewport control '"+input+"'");
					refreshNeeded=false;
				}
				else
				{
					//process custom mnemonics
					try
					{
						//process custom mnemonics
						input=processCustomMnemonics2(input);
						// Custom mnemonics are either consumed to "", turned into {RESET}, or
						// returned to be sent.
						if(!input.equals("{RESET}"))
						{
							//process voice commands
							if(!input.equals(""))
							{
								// Voice scripts are parsed according to input mode. Modes 4 and 1
								// handle [cursor and [inputloc. Mode 2 handles cursor, force,
								// recognition and delay tags only when there is no reformatted
								// field, and mode 0 handles force, recognition and delay tags.
								// parseVoiceScript2 sends the segments and returns what is left.
								if(terminal.getInputMode()==4 || terminal.getInputMode()==1)
								{
									if(input.indexOf("[cursor ")>=0 || input.indexOf("[inputloc ")>=0)
									{
										input=parseVoiceScript2(input, true);
									}
								}
								else if(terminal.getInputMode()==2)
								{
									if(!psListener.hasActiveField())
									{
										if(input.indexOf("[cursor ")>=0 || input.indexOf("[force")>=0 || input.indexOf("recognition]")>=0 || input.indexOf("[delay]")>=0)
										{
											input=parseVoiceScript2(input, true);
										}
									}
								}
								else if(terminal.getInputMode()==0)
								{
									if(input.indexOf("[force")>=0 || input.indexOf("recognition]")>=0 || input.indexOf("[delay]")>=0)
									{
										input=parseVoiceScript2(input, true);
									}
								}
							}
							if(!input.equals(""))
							{
								String findType=psListener.getFieldManager().getScreenType();
								//is there an active field
								if(psListener.hasActiveField())
								{
									//is this an allowable entry type for the field
									int ft=psListener.getCurrentFieldInputType();
									// On a reformatted field, input goes to the field processor
									// when the field takes any input (type 0), when it is not
									// field text, or when field type and input mode agree: type 1
									// with keys (mode 0), type 2 with scans (mode 2), type 3 with
									// voice (mode 4). Otherwise it is logged and dropped.
									if(ft==0 || !isAbleToModifyFields(input) || (ft==1 && terminal.getInputMode()==0) || (ft==2 && terminal.getInputMode()==2) || (ft==3 && terminal.getInputMode()==4))
									{
										logger.send_to_log("processSessionTelnet() is sending key '"+input+"' to Reformatted Screen Input Processor");
										psListener.processInput(presentationSpace,input);
									}
									else
									{
										if(ft==1)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a keyboard-only field");
										}
										else if(ft==2)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a scan-only field");
										}
										else if(ft==3)
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a voice-only field");
										}
									}
								}
								else if(terminal.getInputMode()==2)
								{
									// In scan mode, field text is refused with a tone on a *HOST
									// screen when isScrollEnabled is true, and on any other screen
									// type except *SCANONLY.
									boolean sendEnabled=true;
									if(isAbleToModifyFields(input))
									{
										if(findType.equals("*HOST"))
										{
											if(psListener.isScrollEnabled())
											{
												logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a keyboard-only field");
												psListener.playTone();
												sendEnabled=false;
											}
										}
										//otherwise only scan-only reformatted screens are accepted
										else if (!(findType.equals("*SCANONLY")))
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a "+findType+" screen");
											psListener.playTone();
											sendEnabled=false;
										}
									}
									if(sendEnabled)
									{
										//determine if this was a DView scan entry
										if(input.length()>=2 && input.charAt(0)==']' && input.charAt(1)!=']')
										{
											logger.send_to_log("processSessionTelnet() is processing DView scan data.");
										}
										// Scan text, including data flagged as DView above, goes
										// to the host as a scan.
										logger.send_to_log("processSessionTelnet() is sending scan data: '"+input+"' to host.");
										presentationSpace.sendScan(input);
										//post scan delay for subsequent input
										int delay=psListener.getFieldManager().getPostScanDelay();
										// A post-scan delay sets busy and sleeps, and pause clears
										// busy afterwards.
										if(delay>0)
										{
											logger.send_to_log("processSessionTelnet() is processing post scan delay of "+delay+"ms.");
											busy=true;
											pause((long)delay);
										}
									}
								}
								else
								{
									// In other modes, field text is refused with a tone on a *HOST
									// screen when isBlinking is true, in key mode (0) on a screen
									// type other than *KEYONLY, and in voice mode (4) on a screen
									// type other than *VOICEONLY.
									boolean sendEnabled=true;
									if(isAbleToModifyFields(input))
									{
										if(findType.equals("*HOST"))
										{
											if(psListener.isBlinking())
											{
												logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a scan-only field");
												psListener.playTone();
												sendEnabled=false;
											}
										}
										//only screens matching the input mode are accepted
										else if((terminal.getInputMode()==0 && !findType.equals("*KEYONLY")) || (terminal.getInputMode()==4 && !findType.equals("*VOICEONLY")))
										{
											logger.send_to_log("processSessionTelnet() tried to send '"+input+"' to a "+findType+" screen");
											psListener.playTone();
											sendEnabled=false;
										}
									}
									if(sendEnabled)
									{
										logger.send_to_log("processSessionTelnet() is sending key: '"+input+"' to host.");
										presentationSpace.sendKeys(input);
									}
								}
							}
						}
						else
						{
							// A {RESET} from a mnemonic runs the inactivity script and ends the
							// loop.
							processSessionInactivityScript2();
							input="[device-exit]";
						}
					}
					catch(Exception ex)
          {
						logger.system_out_write("TalteLorVTACLSession Exception in processSessionTelnet(): "+ex);
          }
				}
			}
			if(input.equals("[device-exit]"))
			{
				logger.send_to_log("processSessionTelnet(): [device-exit] has been requested");
			}
			// The loop ends on an exit, or when the terminal has been terminated from elsewhere.
			if(input.equals("[device-exit]") || terminal.isTerminated())
			{
				break;
			}
		}
		return result;
	}
	/**
	 * Asks the recognizer to process a screen buffer update.
	 */
	protected void refreshScreen()
	{
		psListener.processScreenBufferUpdate2();
	}
	/**
	 * Writes a detailed text dump of the host screen. It contains a header with ids, sizes, window
	 * offsets, cursor and encodings, a column ruler, each row with its position and row number,
	 * and a table of cells whose value differs from the one before. Plain dumps go under files,
	 * named by session id; snapshots go under logs with a timestamp, so earlier ones are kept.
	 */
	protected void dumpScreen(boolean snapshot)
	{
		FileOutputStream filestream=null;
		try
		{
			int i=0;
			int totalColumns=psListener.getColumns();
			int rows=psListener.getLength();
			int size=(totalColumns*rows)+1;
			char buffer[]=new char[size];
			presentationSpace.GetScreen(buffer,buffer.length,1);

			char bufferA[]=new char[size];
			if(isInputLocked())
			{
				presentationSpace.GetScreen(bufferA,bufferA.length,4);
			}

			String data=new String(buffer);
			char c;

			//create local screen log file
			String fileName="files"+File.separator+"TalteLorScreenDump."+terminal.getSessionId()+".txt";
			if(snapshot==true)
			{
				String timestamp=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				String path2="logs"+File.separator;
				fileName=path2+"SnapShot."+terminal.getSessionId()+"."+timestamp+".TalteLorScreenDump.txt";
			}
			String encoding=terminal.getCharsetName();
			String crlf="\r\n";
			filestream=new FileOutputStream(fileName);
			String u;

			int cRow=presentationSpace.GetCursorRow();
			int cCol=presentationSpace.GetCursorCol();

			filestream.write(("Start TalteLor Session Screen Dump"+crlf+crlf).getBytes());
			filestream.write(("  SL Unique ID = "+terminal.getDeviceId()+crlf).getBytes());
			filestream.write(("    Session ID = "+terminal.getSessionId()+crlf).getBytes());
			filestream.write(("     Client IP = "+terminal.getClientLocalIp()+crlf+crlf).getBytes());
			filestream.write(("Emulation Type = "+"VT-SMARTTE"+crlf).getBytes());
			// Rows and columns show the host size, then the device size and the one-based offset
			// of the device window.
			filestream.write(("   Screen Rows = "+Integer.toString(rows)+" ("+Integer.toString(terminal.getRowCount())+" @ "+Integer.toString(psListener.getRowOffset()+1)+")"+crlf).getBytes());
			filestream.write(("   Screen Cols = "+Integer.toString(totalColumns)+" ("+Integer.toString(terminal.getDisplayWidth())+" @ "+Integer.toString(psListener.getColOffset()+1)+")"+crlf).getBytes());
			filestream.write(("    Cursor Row = "+Integer.toString(cRow)+crlf).getBytes());
			filestream.write(("    Cursor Col = "+Integer.toString(cCol)+crlf).getBytes());
			filestream.write(("  JRE Encoding = "+encoding+crlf).getBytes());
			filestream.write(("Host Code Page = "+vtclSession.getCodePage()+crlf+crlf).getBytes());

			StringBuffer sb1=new StringBuffer();
			// Tens ruler: a digit at every tenth column, so column 10 shows 1 and column 20 shows
			// 2.
			for(i=1; i<=totalColumns; i++)
			{
				if(i==1)
				{
					sb1.append("        ");
				}
				if((i%10)==0)
				{
					sb1.append(StringUtil.right(Integer.toString(i/10),1));
				}
				else
				{
					sb1.append(' ');
				}
			}
			sb1.append(crlf);
			filestream.write(sb1.toString().getBytes());

			StringBuffer sb2=new StringBuffer();
			// Units ruler: the last digit of each column number.
			for(i=1;i<=totalColumns;i++)
			{
				if(i==1)
				{
					sb2.append("        ");
				}
				sb2.append(StringUtil.right(Integer.toString(i),1));
			}
			sb2.append(crlf);
			filestream.write(sb2.toString().getBytes());

			//display it grouped into lines ...
			filestream.write(("        "+StringUtil.repeat('-',totalColumns)+crlf).getBytes());
			for(int line=0;line<rows;line++)
			{
				int offset=line * totalColumns;
				{
					//line-header
					StringBuffer sb3=new StringBuffer();
					// The row header is the one-based position of the row's first cell plus the
					// row number, so row 2 of an 80-column screen starts "0081/02-".
					sb3.append( StringUtil.right("0000"+(offset+1), 4)+"/"+StringUtil.right("00"+(line+1), 2) + "-");
					for(int n=0;n<totalColumns;n++)
					{
						c=buffer[offset+n];
						int type=psListener.getCharFieldType(bufferA,offset+n);
						//just a space with cursor
						if(c==' ' && line+1==cRow && n+1==cCol)
						{
							// A blank cell under the cursor shows as an underscore. Cursor row and
							// column are compared counting from 1.
							sb3.append('_');
						}
            else if(type==1)
            {
                sb3.append("D");
            }
            else if(type==2)
            {
                sb3.append("B");
            }
            else if(type==3 || type==4)
            {
                sb3.append(" ");
            }
						else if(c>=249)
						{
							sb3.append("U");
						}
						else
						{
							sb3.append(c);
						}
					}
					sb3.append(crlf);
					byte[] bytesOut=null;
					String str=sb3.toString();
					// "*default", or a charset the JRE does not support, writes with the platform
					// default encoding.
					if(encoding.toLowerCase().equals("*default"))
					{
						bytesOut=str.getBytes();
					}
					else
					{
						try
						{
							bytesOut=str.getBytes(encoding);
						}
						catch(UnsupportedEncodingException uex)
						{
							bytesOut=str.getBytes();
						}
					}
					filestream.write(bytesOut);
				}
			}
			filestream.write(("        "+StringUtil.repeat('-',totalColumns)+crlf).getBytes());

			filestream.write((crlf+"Pos  Dec   Hex    Chr"+crlf).getBytes());
			filestream.write(("---- ----- ------ ---"+crlf).getBytes());

			// Starts at 0xFF, so the first cell is listed unless it holds that value. After that a
			// cell is listed only when it differs from the last listed value, except type 2 cells,
			// which are always listed.
			char lastChar=(char)0x000000ff;
			for(i=0;i<size-1;i++)
			{
				byte[] bytesOutBuf=null;
				String ustrBuf=new Character(buffer[i]).toString();
				if(encoding.toLowerCase().equals("*default"))
				{
					bytesOutBuf=ustrBuf.getBytes();
				}
				else
				{
					try
					{
						bytesOutBuf=ustrBuf.getBytes(encoding);
					}
					catch(UnsupportedEncodingException uex)
					{
						bytesOutBuf=ustrBuf.getBytes();
					}
				}
				int type=psListener.getCharFieldType(bufferA,i);
				boolean include=false;
				c=buffer[i];
				u=data.substring(i,i+1);
				//filter out duplicate charaters
				if(c!=lastChar)
				{
					lastChar=c;
					//shift codes are shown by name
					if(type==3)
					{
						c=' ';
						u="SO";
					}
					else if(type==4)
					{
						c=' ';
						u="SI";
					}
					else if(type==1)
					{
						c=psListener.extractByteOfWord(c,type);
						u="DB1";
					}
					else if(type==0 && c>=249)
					{
						u="UNI";
					}
					include=true;
				}
				else if(type==2)
				{
          			c=psListener.extractByteOfWord(c,type);
					include=true;
					u="DB2";
				}
				if(include==true)
				{
					// Each entry holds the one-based position, the decimal value, four hex digits
					// and the label. Cell 1 holding 65 gives "0001 00065 0x0041  A".
					String skey=StringUtil.right("0000"+(i+1), 4)+" "+StringUtil.right("00000"+(int)c,5)+" 0x"+StringUtil.right("0000"+Integer.toHexString(c).toUpperCase(),4)+"  "+u+crlf;
					bytesOutBuf=null;
					if(encoding.toLowerCase().equals("*default"))
					{
						bytesOutBuf=skey.getBytes();
						filestream.write(bytesOutBuf);
					}
					else
					{
						try
						{
							bytesOutBuf=skey.getBytes(encoding);
							filestream.write(bytesOutBuf);
						}
						catch(UnsupportedEncodingException uex)
						{
							bytesOutBuf=skey.getBytes();
							filestream.write(bytesOutBuf);
						}
					}
				}
			}

			filestream.write((crlf+"End TalteLor Session Screen Dump").getBytes());
			filestream.flush();
			filestream.close();
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenDump: "+ex);
		}
		finally
		{
			if(filestream!=null)
			{
				try{filestream.close();}catch(IOException e){}
			}
		}
	}
	/**
	 * Builds the current screen map and writes it as indented ASCII XML with CRLF lines to a
	 * per-session file under files; updateScreenMapsFile reads that file back. If buildScreenMap
	 * returns null, nothing is written.
	 */
	protected void writeScreenMapXml()
	{
		try
		{
			logger.send_to_log("processScreenMapAdmin() creating screen map XML file.");

			//build XML screenmap snapshot file for the administrator
			String mapFile="files"+File.separator+"TalteLorScreenMap."+terminal.getSessionId()+".xml";
        	Document document=buildScreenMap();
        	if(document!=null)
        	{
        		FileWriter wr=null;
        		try
        		{
        			wr=new FileWriter(mapFile);
        			OutputFormat format=new OutputFormat("XML","US-ASCII",false);
        			format.setIndenting(true);
        			format.setIndent(4);
        			format.setLineSeparator("\r\n");
					format.setLineWidth(2048);
					XMLSerializer serializer=new XMLSerializer(wr,format);
					serializer.serialize(document);
					wr.close();
					logger.send_to_log("processScreenMapAdmin() screen map XML file has been created.");
				}
				catch(IOException ex)
				{
					logger.system_out_write("processScreenMapAdmin() XML serialization error: "+ex);
					ex.printStackTrace();
				}
				finally
				{
					if(wr!=null)
					{
						try{wr.close();}catch(IOException e){}
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapAdmin: "+ex);
		}
	}
	/**
	 * Appends the current screen map to config/screenmaps.xml. It creates the file as an empty
	 * <screen_maps/> if absent and writes the session map. It then copies the old file line by
	 * line into a backup file with the map inserted before the closing tag, renames the old file
	 * to a timestamped name and moves the backup into its place. The session map file is deleted
	 * at the end.
	 */
	private void updateScreenMapsFile()
	{
		try
		{
			logger.send_to_log("processScreenMapPushButton() updating 'screenmaps.xml' file.");
			File file=new File("config"+File.separator+"screenmaps.xml");
			if(file.exists()==false)
			{
				logger.system_out_write("processScreenMapPushButton() is creating 'screenmaps.xml' for the first time.");
				file.createNewFile();
				Writer output=null;
		        output=new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
				output.write("<screen_maps/>");
				output.flush();
				output.close();
				output=null;
			}

			//create XML screenmap file from current screen buffer
			writeScreenMapXml();

			String fn1="files"+File.separator+"TalteLorScreenMap."+terminal.getSessionId()+".xml";

			//read in screenmaps file
			//append current screenmap to it
			//rename current file
			//write new file to it

			String mapFileName="config"+File.separator+"screenmaps.xml";
			String backupFileName="config"+File.separator+"screenmaps_backup.xml";
			String crlf="\r\n";

    			//create unique screenmap name with timestamp
    			String sTimestamp=new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        		// If either of the other files cannot be opened, the streams opened so far are
        		// closed and the error goes to the outer catch.
        		Scanner inputFile=new Scanner(new FileInputStream(mapFileName),"UTF-8");
        		Scanner screenMapFile=null;
        		Writer output=null;
        		try
        		{
        			screenMapFile=new Scanner(new FileInputStream(fn1),"UTF-8");
        			output=new OutputStreamWriter(new FileOutputStream(backupFileName),"UTF-8");
        		}
        		catch(IOException openEx)
        		{
        			inputFile.close();
        			if(screenMapFile!=null)
        				screenMapFile.close();
        			throw openEx;
        		}
        		String text=null;
        		boolean copied=false;
				try
				{
					while(inputFile.hasNextLine())
					{
						text=inputFile.nextLine();

							// An empty root element is written as an opening tag, and the line is
							// then treated as the closing tag so the map is inserted inside it.
							if(text.equals("<screen_maps/>") == true)
							{
								output.write("<screen_maps>"+crlf);
								text="</screen_maps>";
							}
							if(text.equals("</screen_maps>"))
							{
								//append screenmap XML file on new lines
								//inside of <screen_maps> element
								while(screenMapFile.hasNextLine())
								{
									String screenText=screenMapFile.nextLine();
									// The session map's XML declaration is skipped. The color and
									// attribute layers are turned back from hex digits into
									// characters before copying.
									if(screenText.startsWith("<?xml") == false)
									{
										if(screenText.startsWith("    <color_layer>"))
										{
											String hex1=screenText.substring("    <color_layer>".length(),screenText.length()-"</color_layer>".length());
											//decode hex to string
											hex1=hexToString (hex1);
											//reconstruct XML line and then write to backup file below
											screenText="    <color_layer>"+hex1+"</color_layer>";
										}
										else if(screenText.startsWith("    <attribute_layer>"))
										{
											String hex1=screenText.substring("    <attribute_layer>".length(),screenText.length()-"</attribute_layer>".length());
											//decode hex to string
											hex1=hexToString (hex1);
											//reconstruct XML line and then write to backup file below
											screenText="    <attribute_layer>"+hex1+"</attribute_layer>";
										}

                						output.write(screenText+crlf);
                						// After the <screenmap line, a generated name built from
                						// the session id and the timestamp is written on its own
                						// line.
                						if(screenText.startsWith("<screenmap ")==true)
                						{
                							String newname="PushButtonScreenMap_"+terminal.getSessionId()+"_"+sTimestamp;
                							output.write(newname+crlf);
                						}
                					}
								}
							}
            	            // Every input line, including the closing tag, is copied after any
            	            // inserted map.
            	            output.write(text+crlf);
					}
					copied=true;
				}
				finally
				{
					// The files are closed in finally, so they are also closed when the copy loop throws. The renames run only after a complete copy.
					inputFile.close();
					screenMapFile.close();
					output.close();

					//rename screenmaps.xml to screenmaps.<timestamp>.xml
					String fnNew=StringUtil.left(mapFileName,mapFileName.length()-3)+sTimestamp+".xml";
					// The old file keeps its base name with the timestamp inserted before xml. The
					// renames run only when copied is true, so a failed copy leaves screenmaps.xml
					// as it was.
					File f1=new File(mapFileName);
					File f2=new File(fnNew);
					if(copied)
					{
						f1.renameTo(f2);

						//overwrite screenmaps.xml with backup file
						f1=new File(backupFileName);
						f2=new File(mapFileName);
						f1.renameTo(f2);
					}

					//delete current screen file
					f1=new File(fn1);
					f1.delete();
				}
		}
		catch(Exception ex)
		{
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapPushButton: "+ex);
		}
	}

	/**
	 * Builds a screen map DOM document with three layers: text_layer holds the screen characters
	 * in quotes, and color_layer and attribute_layer hold two hex digits per cell. It returns null
	 * if building fails before the document exists, or a partial document if a later step throws.
	 */
	private Document buildScreenMap() {
		Document screenMapDoc = null;
		// now process the screen map...
		try {
			char[] screenMapAttributes = null;
			logger.send_to_log("processScreenMap() creating screen map XML Document.");
			// create a screenmap XML document...
			int screenMapLength = psListener.getLength();
			int screenMapColumns = psListener.getColumns();
			// create an XML Document, screenmap root element container...
			int textLength = screenMapLength * screenMapColumns + 1;
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

			// disallow DOCTYPE declarations...
			try {
				// DOCTYPE declarations are refused when the parser supports that feature; if it
				// does not, the error is ignored.
				docFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
			}

			DocumentBuilder builder = docFactory.newDocumentBuilder();
			screenMapDoc = builder.newDocument();
			Element masterElement = screenMapDoc.createElement("screenmap");
			masterElement.setAttribute("host_emulation", "VT-SMARTTE");
			masterElement.setAttribute("host_rows", Integer.toString(screenMapColumns));
			masterElement.setAttribute("host_cols", Integer.toString(screenMapLength));
			// create the text_layer...
			char[] screenText = new char[textLength];
			presentationSpace.GetScreen(screenText, textLength, 1);
			// also start with the color layer, this is above the text layer and painted on top...
			char[] colorLayer = new char[textLength];
			presentationSpace.GetScreen(colorLayer, textLength, 2);
			char[] attributeLayer = new char[textLength];
			// read the screen attributes used to build the final attribute layer...
			screenMapAttributes = new char[textLength];
			// Attribute plane 32 gives the bits tested below. Plane 4 gives field types and is
			// read only when input is locked.
			presentationSpace.GetScreen(screenMapAttributes, textLength, 32);
			// read the field types...
			char[] pflBuffer = new char[textLength];
			if (isInputLocked())
				presentationSpace.GetScreen(pflBuffer, textLength, 4);
			// generate the attribute buffer...
			Arrays.fill(attributeLayer, (char) 240); // hex F0
			for (int i = 0; i < screenMapAttributes.length; i++) {
				// process the background...
				if ((((byte) screenMapAttributes[i]) & psListener.flagAlpha) == psListener.colSpacing) {
					attributeLayer[i] += 8;
				}
				// process reverse video...
				if ((((byte) screenMapAttributes[i]) & psListener.flagNumeric) == psListener.rowSpacing) {
					attributeLayer[i] += 4;
				}
				// process Brightness...
				if ((((byte) screenMapAttributes[i]) & psListener.boldMask) == psListener.boldFlag) {
					attributeLayer[i] += 1;
				}
			}
			// foreground colors are encoded when reverse video is set before applying to the color layer...
			for (int i = 0; i < screenMapAttributes.length; i++) {
				// In reverse video cells the two color nibbles swap, so 0x27 becomes 0x72.
				if ((((byte) screenMapAttributes[i]) & psListener.flagNumeric) == psListener.rowSpacing) {
					// swap bytes for backgound color to be painted and foreground color to the show through...
					char destChar = colorLayer[i];
					colorLayer[i] = (char) (((destChar & 0xf) * 16) + ((destChar & 0xf0) / 16));
				}
			}
			// field types 1 and 2 are shown as D and B, types 3 and 4 as blanks, characters from hex F9 up as U...
			StringBuffer screenTextLayer = new StringBuffer();
			// Cells become text as in the screen print: D, B, a blank for field types 3 and 4, U
			// at or above 249, and the character otherwise. The whole layer is one string between
			// double quotes.
			for (int i = 0; i < screenMapColumns; i++) {
				int textOffset = screenMapLength * i;
				StringBuffer sbText = new StringBuffer();
				if (screenTextLayer.length() == 0) // first row
					sbText.append('"'); // add the first quote character
				for (int j = 0; j < screenMapLength; j++) {
					// process the source buffer as a map character by character...
					char correctedHostChar = screenText[j + textOffset];
					char modifiedHostChar = screenText[j + textOffset];
					int fieldType = psListener.getCharFieldType(pflBuffer, j + textOffset);
					if (fieldType == 1)
						sbText.append("D");
					else if (fieldType == 2)
						sbText.append("B");
					else if (fieldType == 3 || fieldType == 4)
						sbText.append(" ");
					else {
						if (correctedHostChar >= 249) sbText.append("U");
						else sbText.append(modifiedHostChar);
					}
				}
				screenTextLayer.append(sbText);
			}
			screenTextLayer.append('"'); // add the ending double-quote character
			Element textElement = screenMapDoc.createElement("text_layer");
			textElement.appendChild(screenMapDoc.createTextNode(screenTextLayer.toString()));
			masterElement.appendChild(textElement);
			Element attributeElement;
			// process the attribute layer containing color as a map...
			attributeElement = screenMapDoc.createElement("color_layer");
			StringBuffer sbAttr = new StringBuffer();
			// Two upper-case hex digits per cell, including the extra last cell, so 1921 cells
			// give 3842 digits.
			for (int i = 0; i < colorLayer.length; i++) {
				sbAttr.append(StringUtil.right("00" + Integer.toHexString(colorLayer[i]).toUpperCase(), 2));
			}
			attributeElement.appendChild(screenMapDoc.createTextNode(sbAttr.toString()));
			masterElement.appendChild(attributeElement);
			// now process the attribute layer containing a map...
			attributeElement = screenMapDoc.createElement("attribute_layer");
			sbAttr = new StringBuffer();
			for (int i = 0; i < attributeLayer.length; i++) {
				sbAttr.append(StringUtil.right("00" + Integer.toHexString(attributeLayer[i]).toUpperCase(), 2));
			}
			attributeElement.appendChild(screenMapDoc.createTextNode(sbAttr.toString()));
			masterElement.appendChild(attributeElement);
			// now add master element to the document...
			screenMapDoc.appendChild(masterElement);
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMap: " + e);
		}
		return screenMapDoc;
	}

	/**
	 * Turns pairs of hex digits back into chars, so "F0F5" gives the chars 0xF0 and 0xF5. An odd
	 * length or a bad digit logs an error and returns the chars decoded so far.
	 */
	private String hexToString(String hex) {
		StringBuffer result = new StringBuffer(hex.length() / 2);
		try {
			for (int i = 0; i < hex.length(); i += 2) {
				result.append((char) (Integer.parseInt(hex.substring(i, i + 2), 16)));
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processScreenMapLayerConversion: " + e);
		}
		return result.toString();
	}

	public void sendCommand(String mnemonic, String timeoutValue) {
		// "end" is processed only once. After the first one endProcessed is set, and later "end"
		// commands return here.
		if ((mnemonic.equals("end") && endProcessed)) return;
		// Forwards the mnemonic and value, with the session settings, logger, terminal and device
		// config, to the shared session API handler.
		EspUtility.processSessionApis(mnemonic, timeoutValue, settings, logger, terminal, deviceConfig, 2);
		if ((mnemonic.equals("end"))) {
			endProcessed = true;
		}
	}

	/**
	 * Runs a tile navigation code on the current tile, with id and page 0.
	 */
	protected void dispatchAction(int nativeAction) {
		// dispatch the action to the smart tile processing...
		processSmartTileAction(nativeAction, 0, 0, false);
	}

	/**
	 * Shows page 1 of the given tile.
	 */
	private void showTile(int tileActionCode, int tileID) {
		processSmartTileAction(tileActionCode, tileID, 1, false);
	}

	/**
	 * currentTileId holds the tile id shown and currentTilePage its page, where 0 means no page yet. Code 2
	 * steps forward and code 3 back, both wrapping. Code 4 steps forward, and past the last page
	 * it resets to 0 and sends "31". Code 5 redisplays the current page.
	 */
	protected void processSmartTileAction(int tileActionCode, int tileID, int tileNumber, boolean setInStartup) {
		try {
			switch (tileActionCode) {
				case 2:
					// Codes 2 to 4 do nothing until a tile has been shown, because they need
					// currentTileId.
					if (currentTileId > 0) {
						tileID = currentTileId;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						// Next goes from no page to page 1, forward by one, or back to 1 after the
						// last page; with 3 pages, page 3 goes to 1.
						if (currentTilePage == 0) {
							currentTilePage = 1; // set tileNumber to first tile page
						} else if (currentTilePage < tileCount) {
							currentTilePage++;
						} else {
							currentTilePage = 1; // wrap to first tile page
						}
						tileNumber = currentTilePage;
						tileActionCode = ACTION_SHOW;
					}
					break;
				case 3:
					if (currentTileId > 0) {
						tileID = currentTileId;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						// Previous goes from no page to the last page, back by one, or from page 1
						// round to the last page.
						if (currentTilePage == 0) {
							currentTilePage = tileCount; // set tileNumber to last tile page
						} else if (currentTilePage > 1) {
							currentTilePage--;
						} else {
							currentTilePage = tileCount; // wrap to last page
						}
						tileNumber = currentTilePage;
						tileActionCode = ACTION_SHOW;
					}
					break;
				case 4:
					if (currentTileId > 0) {
						tileID = currentTileId;
						int tileCount = SmartTileLoader.getInstance().getPageCount(tileID, logger);
						// Cycle goes from no page to page 1 and then forward by one. After the
						// last page it resets to 0 and sends command 31 instead of showing a page.
						if (currentTilePage == 0) {
							currentTilePage = 1;
							tileNumber = currentTilePage;
							tileActionCode = ACTION_SHOW;
						} else if (currentTilePage < tileCount) {
							currentTilePage++;
							tileNumber = currentTilePage;
							tileActionCode = ACTION_SHOW;
						} else {
							currentTilePage = 0;
							terminal.deviceCommand("31");
						}
					}
					break;
				case 5:
					// Refresh redraws the current page, taking page 1 when none is set.
					if (currentTilePage == 0) currentTilePage = 1;
					// protocol level 6008 and above displays the tile directly...
					if (terminal.getProtocolVersion() >= 6008) {
						// Protocol 6008 or later shows the tile by id on the device; older devices
						// get the built button list.
						terminal.showTile(currentTileId, currentTilePage, setInStartup);
						return;
					} else {
						ArrayList menuArray = SmartTileLoader.getInstance().getElements(currentTileId, currentTilePage, terminal.getRowCount(), terminal.getDisplayWidth(), logger);
						if (menuArray != null) {
							// display new tile...
							terminal.tileButtons(menuArray);
						}
					}
					break;
			}
			if (tileActionCode == ACTION_SHOW) {
				// A page above 0 from the caller sets lockInputAfterTile, and page 0 means page 1.
				boolean lockInputAfterTile = (tileNumber > 0);
				if (tileNumber == 0) tileNumber = 1;
				// older smart tile code below protocol level 6008...
				if (terminal.getProtocolVersion() < 6008) {
					// Older protocols build the buttons here. The current tile is stored only if
					// the tile exists, and command 30 follows when a page was given.
					ArrayList menuArray = SmartTileLoader.getInstance().getElements(tileID, tileNumber, terminal.getRowCount(), terminal.getDisplayWidth(), logger);
					if (menuArray != null) {
						currentTileId = tileID;
						currentTilePage = tileNumber;
						// display new tile...
						terminal.tileButtons(menuArray);
						if (lockInputAfterTile) terminal.deviceCommand("30");
					}
					return;
				}
				// display new tile...
				terminal.showTile(tileID, tileNumber, setInStartup);
				// Newer protocols receive the id and page, and the position is stored without
				// checking that the tile exists.
				currentTileId = tileID;
				currentTilePage = tileNumber;
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processSmartTileAction: " + e);
		}
	}

	/**
	 * Shows a given tile page with the older button-list method, remembers it for next, previous
	 * and refresh, and sends command 30. An unknown tile is only logged.
	 */
	protected void processSmartTileRequest2(int tileID, int tileNumber) {
		try {
			ArrayList menuArray = SmartTileLoader.getInstance().getElements(tileID, tileNumber, terminal.getRowCount(), terminal.getDisplayWidth(), logger);
			if (menuArray != null) {
				// save these for refresh/next/back commands...
				currentTileId = tileID;
				currentTilePage = tileNumber;
				// display the tile...
				terminal.tileButtons(menuArray);
				terminal.deviceCommand("30");
			} else {
				logger.send_to_log("processSmartTileRequest() did not find tileID " + tileID + ", tilePage " + tileNumber);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
		}
	}

	/**
	 * Parses [tile_show ...] or [tile_refresh ...] and shows the tile. After refresh is renamed to
	 * show, the text between "[tile_show " and "]" is read. "[tile_refresh 4,2]" shows tile 4 page
	 * 2, "[tile_show ,2]" shows page 2 of the current tile, and "[tile_show 4]" shows page 1.
	 * delayAfterTile is passed on as setInStartup, and ids of 0 or less are only logged.
	 */
	protected void processSmartTileShowID2(String mnemonicText, boolean delayAfterTile) {
		logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + mnemonicText);
		try {
			String revisedMnemonicText = mnemonicText.replace("tile_refresh", "tile_show");
			String mnemonicParam = revisedMnemonicText.substring(11, revisedMnemonicText.length() - 1);
			if (mnemonicParam.contains(",")) {
				// [tile_show id,page] mnemonic...
				String[] mnemonicParts = mnemonicParam.split(",");
				if (mnemonicParts.length == 2) {
					try {
						// an empty id keeps the current tile id...
						int tileID = currentTileId;
						if (!mnemonicParts[0].equals(""))
							tileID = Integer.parseInt(mnemonicParts[0].trim());
						int tileNumber = Integer.parseInt(mnemonicParts[1].trim());
						if (tileID > 0) {
							processSmartTileAction(ACTION_SHOW, tileID, tileNumber, delayAfterTile);
							logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + tileID + "," + tileNumber + "] mnemonic.");
						} else {
							logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
						}
					} catch (Exception ne) {
						logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
					}
				} else {
					// syntax error in custom mnemonic...
					logger.send_to_log("processSmartTileShowID() has found a syntax error in the [tile_show id,page] mnemonic: " + revisedMnemonicText);
				}
			} else {
				// [tile_show id] mnemonic...
				try {
					int tileID = Integer.parseInt(mnemonicParam);
					if (tileID > 0) {
						showTile(1, tileID); // show first page of tile...
						logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + tileID + "] mnemonic.");
					} else {
						logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id] mnemonic: " + revisedMnemonicText);
					}
				} catch (Exception ne) {
					logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id] mnemonic: " + revisedMnemonicText);
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession Exception in processSmartTileShowID: " + e);
		}
	}

	/**
	 * Answers an SSH keyboard-interactive request. The callback array holds the caption at index 0
	 * and prompt and echo pairs from index 3. Answers come first from the startup script, split on
	 * [enter], and then from the user, one screen per prompt. It returns one answer per prompt,
	 * "{RESET}" as the first entry when the user escapes at the first prompt or the read times
	 * out, and a one-slot array holding null after any other error.
	 */
	private String[] processSshInteractive(Object[] callbackDataArrayRef) {
		// intialize some variables...
		String[] callbackReplyArray = new String[0];
		int callbackDataArrayLength = 0;
		int dynamicRowPrompt = 0;
		int dynamicRowLocation = 0;
		int receiveTimeout = settings.getInactivityTimeout();
		try {
			// open the tile page for session, if provided...
			if ((settings.getSshSmartTiles().length() > 0) && !smartTilesShown) {
				// Smart tiles for SSH are shown once per session.
				processSmartTileShowID2("[tile_show " + settings.getSshSmartTiles() + "]", false);
				smartTilesShown = true;
			}
			// next process the call-back array...
			String scriptText = "";
			boolean isDeviceScript = false;
			// The script is used only when keyboard-interactive is not enforced. The device group
			// script comes before the host script, and isDeviceScript records which of the two to
			// shorten.
			if (!(settings.isSshEnforceKeyboardInteractive())) {
				scriptText = deviceConfig.getStartupScriptVt();
				if (scriptText.length() == 0) {
					scriptText = settings.getStartupScript();
				} else {
					isDeviceScript = true;
				}
			}
			// default caption...
			String rootCaption = "SSH Authentication";
			if (callbackDataArrayRef != null && callbackDataArrayRef.length >= 1 && callbackDataArrayRef[0] instanceof String && ((String) callbackDataArrayRef[0]).length() > 0) {
				rootCaption = ((String) callbackDataArrayRef[0]).trim(); // [text]
			}
			String[] prompts;
			boolean[] echos;
			String[] userInput;
			// Seven entries give (7 - 3) / 2 = 2 prompts, at indexes 3 and 5, with echo flags at 4
			// and 6.
			if (callbackDataArrayRef != null && callbackDataArrayRef.length >= 5) {
				// prompt/echo pairs follow the first 3 entries...
				callbackDataArrayLength = (callbackDataArrayRef.length - 3) / 2;
				prompts = new String[callbackDataArrayLength]; // one or more prompt/echo variables...
				echos = new boolean[prompts.length];
				userInput = new String[prompts.length];
				for (int i = 0; i < callbackDataArrayLength; i++) {
					echos[i] = (Boolean) callbackDataArrayRef[3 + (i * 2) + 1];
					prompts[i] = (String) callbackDataArrayRef[3 + (i * 2)];
				}
			} else {
				// create empty prompt/echo/userinput arrays...
				prompts = new String[0];
				echos = new boolean[0];
				userInput = new String[0];
			}
			// trap for a zero argument return here...
			if (callbackDataArrayLength == 0) return userInput;
			// process the startup script variables here...
			int scriptLocation = 0;
			if (callbackDataArrayLength > 0 && scriptText.length() > 0) {
				String pendingScript = EspUtility.processSubstitutions(scriptText, terminal.getSessionName().trim(), terminal.getDeviceName(), terminal.getMacAddress(), terminal.getUsername(), terminal.getDeviceId(), terminal.getDeviceModel(), logger, regexGroups);
				String currentLetter;
				String scriptRemainder;
				// Each script part up to [enter] answers one prompt, after [delay] and
				// [long_delay] tags are removed. The rest of the script is saved back to its
				// source, so used answers are not sent again later.
				do {
					currentLetter = "";
					scriptRemainder = "";
					int pos = pendingScript.indexOf("[enter]");
					if (pos >= 0) {
						currentLetter = pendingScript.substring(0, pos);
						pos += 7;
						if (pendingScript.length() > pos) scriptRemainder = pendingScript.substring(pos);
					} else {
						currentLetter = pendingScript;
					}
					// remove any embedded delays...
					do {
						pos = currentLetter.indexOf("[delay]");
						if (pos >= 0)
							if (currentLetter.length() > (pos + 7))
								currentLetter = currentLetter.substring(0, pos) + currentLetter.substring(pos + 7);
							else
								currentLetter = currentLetter.substring(0, pos);
					} while (pos >= 0);
					// remove any embedded long delays...
					do {
						pos = currentLetter.indexOf("[long_delay]");
						if (pos >= 0)
							if (currentLetter.length() > (pos + 12))
								currentLetter = currentLetter.substring(0, pos) + currentLetter.substring(pos + 12);
							else
								currentLetter = currentLetter.substring(0, pos);
					} while (pos >= 0);
					// save reduced script for next iteration...
					if (isDeviceScript)
						deviceConfig.setStartupScriptVt(scriptRemainder);
					else
						settings.setStartupScript(scriptRemainder);
					userInput[scriptLocation++] = currentLetter;
					if (scriptLocation >= callbackDataArrayLength) break;
					pendingScript = scriptRemainder;
				} while (scriptRemainder.length() != 0);
			}
			// When the script answered every prompt, no screen is shown.
			if (scriptLocation >= callbackDataArrayLength) return userInput;
			// now navigate the prompt...
			int cols = terminal.getDisplayWidth();
			// set up the presentation space...
			terminal.clearScreen();
			terminal.sendXYPrint(0, 0, "TalteLor", 2);
			terminal.sendXYPrint(0, 1, rootCaption, 2);
			int promptRWe = 0;
			do {
				// calculate the length of the prompt and the starting cursor location...
				promptRWe = 3 + prompts[scriptLocation].length() / cols;
				// Prompt row count: with 20 columns, a 30-char prompt takes rows 3 and 4 and input
				// goes on row 5. A prompt with line breaks is printed line by line instead.
				if (prompts[scriptLocation].length() % cols > 0) promptRWe += 1;
				// output the prompt...
				String[] promptLines = prompts[scriptLocation].split("\n");
				if (promptLines.length == 1)
					terminal.sendXYPrint(0, 3, prompts[scriptLocation], 5);
				else {
					// support multi-line prompts...
					promptRWe = 3;
					for (int i = 0; i < promptLines.length; i++) {
						terminal.sendXYPrint(0, promptRWe, promptLines[i], 5);
						promptRWe += promptLines[i].length() / cols;
						if (promptLines[i].length() % cols > 0) promptRWe += 1;
					}
				}
				// now accept the user input via either a character or bulk mode...
				String inputText = userInput[scriptLocation];
				boolean inputFinished = false;
				char key = 0;
				if (inputText == null) inputText = "";
				// The input line shows stars when echo is off, or the text itself otherwise.
				// Longer input shows only its last cols - 1 chars.
				do {
					// display the current input...
					if (inputText.length() == 0) {
						terminal.sendXYPrintC(0, promptRWe, " ", 5, 0, promptRWe, 1);
					} else if (!echos[scriptLocation]) {
						if (inputText.length() < cols) {
							int offsetBase = inputText.length();
							terminal.sendXYPrintC(0, promptRWe, StringUtil.repeat('*', inputText.length()), 5, offsetBase, promptRWe, 1);
						} else {
							terminal.sendXYPrintC(0, promptRWe, StringUtil.repeat('*', cols - 1), 5, (cols - 1), promptRWe, 1);
						}
					} else {
						if (inputText.length() < cols) {
							int offsetBase = inputText.length();
							terminal.sendXYPrintC(0, promptRWe, inputText, 5, offsetBase, promptRWe, 1);
						} else {
							terminal.sendXYPrintC(0, promptRWe, StringUtil.right(inputText, cols - 1), 5, cols, promptRWe, 1);
						}
					}
					// process the input...
					key = 0;
					// Each read waits up to the inactivity timeout, and a timeout ends with
					// {RESET}.
					terminal.processDeviceInput(receiveTimeout * 1000);
					int tt = terminal.getInputType();
					// A scan supplies the whole answer at once.
					if (tt == 2) {
						// process bulk character input...
						inputText = terminal.getCommand();
						inputFinished = true;
					} else if (tt == 0) {
						// process the individual character input...
						key = terminal.getSelectedChar();
						if (!(Character.isISOControl(key))) {
							inputText += key;
						} else if (key == '\b' || key == '\u007F') {
							if (inputText.length() > 0) inputText = inputText.substring(0, inputText.length() - 1);
						} else if (((key == '\r' || key == '\n' || (key == '\t' && promptRWe == 3)) && inputText.length() > 0) || key == '\033') {
							inputFinished = true;
						}
					} else if (tt == 1) {
						String cmd = terminal.getCommand();
						if (cmd.startsWith("[hex ") || cmd.startsWith("[uni ")) {
							// process converted special character mnemonics...
							cmd = EspUtility.processSubstitutions(cmd, terminal.getSessionName().trim(), terminal.getDeviceName(), terminal.getMacAddress(), terminal.getUsername(), terminal.getDeviceId(), terminal.getDeviceModel(), logger, regexGroups);
						}
						// Renegotiate and redisplay redraw the caption and the prompt as a single
						// line. The other commands mirror the key handling.
						if (cmd.equals("[renegotiate]") || cmd.equals("[redisplay]")) {
							if (cmd.equals("[renegotiate]")) {
								processCustomMnemonics2(terminal.getCommand());
								// renegotiate size...
								deviceConfig.setTerminalHeight(terminal.getRowCount());
								deviceConfig.setTerminalWidth(terminal.getDisplayWidth());
								terminal.setPsSize(terminal.getDisplayWidth(), terminal.getRowCount());
							}
							// redisplay the caption and prompt...
							terminal.clearScreen();
							terminal.sendXYPrint(0, 0, "TalteLor", 2);
							terminal.sendXYPrint(0, 1, rootCaption, 2);
							terminal.sendXYPrint(0, 3, prompts[scriptLocation], 5); // reprint prompt...
						} else if (cmd.equals("[enter]")) {
							if (inputText.length() > 0) inputFinished = true;
						} else if (cmd.equals("[device-exit]")) {
							// [device-exit] acts as escape.
							key = 0x1B;
							inputFinished = true;
						} else if (cmd.startsWith("[tile_")) {
							// process smart tile actions...
							processCustomMnemonics2(cmd);
						} else if (cmd.length() == 1) {
							if (!Character.isISOControl(cmd.charAt(0))) inputText += cmd.charAt(0);
						} else if (cmd.equals("[backspace]") && inputText.length() > 0)
							inputText = inputText.substring(0, inputText.length() - 1);
					} else
						continue;
					if (inputFinished) break;
				} while (true);
				// escape goes back to the previous prompt, or resets at the first prompt...
				if (key == 0x1B) {
					// Escape goes back to the previous prompt; at the first prompt it makes
					// {RESET} the reply.
					if (scriptLocation == 0) {
						userInput[0] = "{RESET}";
						callbackReplyArray = userInput;
						break;
					}
					scriptLocation--;
				} else {
					userInput[scriptLocation++] = inputText;
					if (scriptLocation >= callbackDataArrayLength) {
						callbackReplyArray = userInput;
						break;
					}
				}
			} while (true);
		} catch (SocketTimeoutException ste) {
			logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in processSSHInteractive: " + ste);
			if (receiveTimeout > 0) {
				logger.send_to_log("Session for " + terminal.getSessionName() + " has encountered an inactivity timeout of " + receiveTimeout + " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning", "The session for " + terminal.getSessionName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + receiveTimeout + " seconds and the session has been terminated.");
			}
			callbackReplyArray = new String[1];
			callbackReplyArray[0] = "{RESET}";
		} catch (Exception e) {
			logger.system_out_write("TalteLorVTACLSession: Exception in processSSHInteractive() - " + e);
			callbackReplyArray = new String[1];
		}
		return callbackReplyArray;
	}

    /**
     * Gets an SSH user ID (askId) or password (askPw) for password authentication. If the stored
     * value is already present, the script is skipped; otherwise the startup script's first part
     * fills it, and with [enter] in the script no screen is shown. Otherwise a logon screen reads
     * the value, with the password masked. Returns true for a value that was entered or scripted
     * with [enter], and false on escape, timeout or error.
     */
    private boolean processSshLogon(boolean askId, boolean askPw)
    {
        String id = "";
        String password = "";
        boolean loggedOn = false;
        int maxInput;
        int inputRow = 3;
        int timeoutSeconds = settings.getInactivityTimeout();
        char ch = 0;

        try {
            /* ------------------------------------------------------------------------
             * Process the startup script
             * ------------------------------------------------------------------------ */

            boolean usingDefault = false;
            // Input is shown from column 4, so four columns are reserved.
            maxInput = terminal.getDisplayWidth() - 4;
            String startupScript = deviceConfig.getStartupScriptVt();

            if (startupScript.length() == 0) {
                startupScript = settings.getStartupScript();
                usingDefault = true;
            }

            if (startupScript.length() > 0) {
                try {
                    String usernameSent = "";

                    // The script is consumed only when the value it would supply is still empty.
                    if ((askId == true && getLastInput().length() == 0) ||
                        (askPw == true && getLastTitle().length() == 0)) {
                        /* ----------------------------------------------------
                         * Process the startup script
                         * ---------------------------------------------------- */

                        startupScript = EspUtility.processSubstitutions(startupScript,
                            terminal.getSessionName().trim(), terminal.getHostName(),
                            terminal.getUsername(), terminal.getUserId(),
                            terminal.getDeviceId(), terminal.getDeviceModel(), logger,
                            regexGroups);
                        String remainingScript = ""; // Assume script stops after auto-logon
                        int delimiter;

                        // Detect the [enter] tag, if present
                        delimiter = startupScript.indexOf("[enter]");

                        // With [enter] the script logs on without a prompt, and the remainder is
                        // kept for later.
                        if (delimiter >= 0) {
                            // Auto-login and then process remaining script
                            loggedOn = true;

                            // Get the logon value
                            usernameSent = startupScript.substring(0, delimiter);
                            delimiter += 7;

                            // Get the remaining script
                            if (startupScript.length() > delimiter) {
                                // Got some remaining script to process
                                remainingScript = startupScript.substring(delimiter);
                            }
                        }
                        else {
                            usernameSent = startupScript;
                        }


                        // Strip [delay] tags from the logon value
                        do {
                            delimiter = usernameSent.indexOf("[delay]");

                            if (delimiter >= 0) {
                                int endPos = delimiter + 7;

                                if (usernameSent.length() > endPos) {
                                    usernameSent = usernameSent.substring(0, delimiter) +
                                        usernameSent.substring(endPos);
                                }
                                else {
                                    usernameSent = usernameSent.substring(0, delimiter);
                                }
                            }
                        } while (delimiter >= 0);


                        // Strip [long_delay] tags from the logon value
                        do {
                            delimiter = usernameSent.indexOf("[long_delay]");

                            if (delimiter >= 0) {
                                int endPos = delimiter + 12;

                                if (usernameSent.length() > endPos) {
                                    usernameSent = usernameSent.substring(0, delimiter) +
                                        usernameSent.substring(endPos);
                                }
                                else {
                                    usernameSent = usernameSent.substring(0, delimiter);
                                }
                            }
                        } while (delimiter >= 0);


                        // An empty first part leaves the field empty. A part without [enter]
                        // pre-fills the field shown below.
                        if (usernameSent.length() >= 1) {
                            if (askId == true) {
                                id = usernameSent;
                            }
                            else if (askPw == true) {
                                password = usernameSent;
                            }
                        }

                        // The remainder replaces the script it came from.
                        if (usingDefault == true) {
                            settings.setStartupScript(remainingScript);
                        }
                        else {
                            deviceConfig.setStartupScriptVt(remainingScript);
                        }
                    }
                } catch (Exception e) {
                    logger.system_out_write("TalteLorVTACLSession: " +
                        "Exception in processSSHLogon() during script processing - " + e);
                }
            }



            // Display the ID/password fields
            String inputBuf = "";

            if (loggedOn == false) {
                // Smart tiles are shown only once per session. smartTilesShown blocks repeats on
                // later logon prompts.
                if (settings.getSshSmartTiles().length() > 0 && smartTilesShown == false) {
                    processSmartTileShowID2("[tile_show " + settings.getSshSmartTiles() + "]",
                        false);
                    smartTilesShown = true;
                }

                terminal.clearScreen();
                terminal.sendXYPrint(0, 0, "TalteLor", 2);
                terminal.sendXYPrint(0, 1, "SSH Logon", 2);

                // ID entry starts on row 3. Password entry shows the stored ID and starts on row
                // 4.
                if (askId == true) {
                    terminal.sendXYPrint(0, 3, "ID: " + id, 1);
                    inputBuf = String.copyValueOf(id.toCharArray());
                }
                else {
                    terminal.sendXYPrint(0, 3, "ID: " + getLastInput(), 1);
                    terminal.sendXYPrint(0, 4, "PW: " + password, 1);
                    inputRow = 4;
                    inputBuf = String.copyValueOf(password.toCharArray());
                }
            }



            /* ------------------------------------------------------------------------
             * Input loop
             * ------------------------------------------------------------------------ */

            while (loggedOn == false) {
                // Redraw the entry field
                if (inputBuf.length() == 0) {
                    // Clear the entry field
                    terminal.sendXYPrintC(4, inputRow, " ", 5, 4, inputRow, 1);
                }
                else {
                    // Long input shows only its last maxInput - 1 chars, with the cursor just
                    // after them.
                    if (inputRow == 4) {
                        // Process password line
                        if (inputBuf.length() < maxInput) {
                            terminal.sendXYPrintC(4, inputRow, StringUtil.repeat('*', inputBuf.length()),
                                5, 4 + inputBuf.length(), inputRow, 1);
                        }
                        else {
                            terminal.sendXYPrintC(4, inputRow,
                                StringUtil.repeat('*', maxInput - 1),
                                5, 3 + maxInput, inputRow, 1);
                        }
                    }
                    else {
                        if (inputBuf.length() < maxInput) {
                            terminal.sendXYPrintC(4, inputRow, inputBuf, 5,
                                4 + inputBuf.length(), inputRow, 1);
                        }
                        else {
                            terminal.sendXYPrintC(4, inputRow,
                                StringUtil.right(inputBuf, maxInput - 1),
                                5, 3 + maxInput, inputRow, 1);
                        }
                    }
                }



                // Handle input event
                ch = 0;
                terminal.processDeviceInput(timeoutSeconds * 1000);
                int type = terminal.getInputType();

                // A scan replaces the whole field. Because ch stays 0, the loop then treats it as
                // entered.
                if (type == 2) {
                    inputBuf = terminal.getCommand();
                }
                else if (type == 0) {
                    // Get a keypress
                    ch = terminal.getSelectedChar();

                    if (Character.isISOControl(ch) == false) {
                        // Printable character
                        inputBuf += ch;
                        continue;
                    }
                    else if (ch == 8 || ch == 127) {
                        // Backspace
                        if (inputBuf.length() > 0) {
                            inputBuf = inputBuf.substring(0, inputBuf.length() - 1);
                        }
                        continue;
                    }
                    else if (ch == 13 || ch == 10 || (ch == 9 && inputRow == 3)) {
                        // Enter, or tab on the ID line, needs some input
                        if (inputBuf.length() <= 0) continue;
                    }
                    else if (ch != 27) {
                        // Other control characters are ignored
                        continue;
                    }
                }
                else if (type == 1) {
                    // Read a mnemonic
                    String mn = terminal.getCommand();

                    if (mn.startsWith("[hex ") || mn.startsWith("[uni ")) {
                        // Expand hex and unicode mnemonics before processing
                        mn = EspUtility.processSubstitutions(mn, terminal.getSessionName().trim(),
                            terminal.getHostName(), terminal.getUsername(),
                            terminal.getUserId(), terminal.getDeviceId(),
                            terminal.getDeviceModel(), logger, regexGroups);
                    }

                    if (mn.equals("[renegotiate]") || mn.equals("[redisplay]")) {
                        if (mn.equals("[renegotiate]")) {
                            // Processed differently
                            String customMn = terminal.getCommand();
                            processCustomMnemonics2(customMn);
                            deviceConfig.setTerminalHeight(terminal.getRowCount());
                            deviceConfig.setTerminalWidth(terminal.getDisplayWidth());
                            terminal.setPsSize(terminal.getDisplayWidth(), terminal.getRowCount());
                        }

                        terminal.clearScreen();
                        terminal.sendXYPrint(0, 0, "TalteLor", 2);
                        terminal.sendXYPrint(0, 1, "SSH Logon", 2);

                        if (askId == true) {
                            inputRow = 3;
                            terminal.sendXYPrint(0, 3, "ID: " + id, 1);
                            inputBuf = String.copyValueOf(id.toCharArray());
                        }
                        else {
                            inputRow = 4;
                            terminal.sendXYPrint(0, 3, "ID: " + getLastInput(), 1);
                            terminal.sendXYPrint(0, 4, "PW: " + password, 1);
                            inputBuf = String.copyValueOf(password.toCharArray());
                        }

                        continue;
                    }
                    else if (mn.equals("[enter]")) {
                        // Interpret as enter
                        if (inputBuf.length() <= 0) continue;
                    }
                    else if (mn.equals("[device-exit]")) {
                        // Treat like esc
                        ch = 27;
                    }
                    else {
                        if (mn.startsWith("[tile_") == true) {
                            processCustomMnemonics2(mn);
                        }
                        else if (mn.length() == 1) {
                            // Treat like character
                            if (Character.isISOControl(mn.charAt(0)) == false) inputBuf += mn.charAt(0);
                        }
                        else if (mn.equals("[backspace]")) {
                            // Treat like backspace
                            if (inputBuf.length() > 0) inputBuf = inputBuf.substring(0, inputBuf.length() - 1);
                        }
                        continue;
                    }
                }
                else {
                    continue;
                }


                // After an entry, escape on the ID line gives up. On the password line it goes
                // back to the ID line if an ID is being asked for, and gives up otherwise. Enter
                // on the password line, or on the ID line when no password is asked for, finishes.
                if (ch == 27) {
                    // Esc goes back to the ID line or gives up
                    if (inputRow == 3) {
                        break; // No goback mechanism at this point
                    }
                    else if (inputRow == 4) {
                        // Goback to id
                        if (askId == false) break;
                        inputRow = 3;
                    }
                }
                else if (inputRow >= 4) {
                    password = inputBuf;
                    loggedOn = true;
                    break;
                }
                else {
                    // Keep the ID and move to the next field
                    id = inputBuf;
                    inputRow++;

                    if (askPw == false) {
                        loggedOn = true;
                        break;
                    }
                }
            }


            // If successful logon, pass on the ID and password
            if (loggedOn == true) {
                // Values are stored only on success: the ID in lastInput and the password in
                // lastTitle.
                if (askId == true) setStatusText(id);
                if (askPw == true) setMessageText(password);
            }
        } catch (SocketTimeoutException e) {
            logger.send_to_log("TalteLorVTACLSession " +
                "SocketTimeoutException in processSSHLogon: " + e);

            if (timeoutSeconds > 0) {
                logger.send_to_log("Session for " + terminal.getSessionName() +
                    " has encountered an inactivity timeout of " + timeoutSeconds +
                    " seconds. This session is being terminated by TalteLor due to inactivity.");

                logger.alert_write("warning", "The session for " + terminal.getSessionName() +
                    " has been terminated by TalteLor due to inactivity.",
                    "The session encountered an inactivity timeout of " + timeoutSeconds +
                    " seconds and the session has been terminated.");
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLSession: Exception in " +
                "processSSHLogon() - " + e);
        }

        return loggedOn;
    }

    /**
     * Sends the device group startup script if one is set, otherwise the host startup script, and
     * returns whether one was sent. Suspended terminals send nothing, and the SSH logon code may
     * already have shortened both scripts.
     */
    private boolean runStartupScript()
    {
        /* --------------------------------------------------------------------
         * Run any startup script defined in the device config or the settings
         * -------------------------------------------------------------------- */
	
    	if (terminal.isSuspended() == true) return false;

    	String startupScript = "";
        boolean processedScript = false;
        
        if ((startupScript = deviceConfig.getStartupScriptVt()) != null && startupScript.length() > 0) {
            parseScript2(startupScript);
            processedScript = true;
        }

        if (processedScript == false) {
            if ((startupScript = settings.getStartupScript()) != null && startupScript.length() > 0) {
                parseScript2(startupScript);
                processedScript = true;
            }
        }

        return processedScript;
    }

    private void parseScript2(String script)
    {
    	/* -------------------------------------------------------------------------------------
         * Processes VT script data, using the delimiters "[delay]" and "[long_delay]"
         * as commands to wait between segments.
         * The delimiters are stripped out of the transmitted data.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        try {
        	// Variables and user variables are filled in before the script is split.
        	script = EspUtility.processSubstitutions(script, terminal.getSessionName().trim(),
                    terminal.getHostName(), terminal.getUsername(), terminal.getUserId(),
                    terminal.getDeviceId(), terminal.getDeviceModel(), logger,
                    regexGroups);
            
            script = terminal.substituteUserVariables(script);
            
        	logger.send_to_log("parseScript() is processing VT script '" + script + "'");
            int delimiter = -1;
            int delay = 0;
            String segment = "";
            
            do {
                // Detect the [delay] delimiter, if any
                delimiter = script.indexOf("delay]");

                // Both tags end in "delay]", so one search finds either: a segment ending in [
                // means [delay] (100 ms) and one ending in [long_ means [long_delay] (1000 ms).
                // "abc[delay]def[long_delay]ghi" sends abc, waits 100 ms, sends def, waits 1000
                // ms, then sends ghi. A tag at index 0 is not taken as a delimiter.
                if (delimiter >= 1) {
                    segment = StringUtil.left(script, delimiter);
                    if (segment.length() >= 1) {
                        if (segment.endsWith("[") == true) {
                            delay = 100;
                            segment = StringUtil.left(script, delimiter - 1);
                        }
                        else if (segment.endsWith("[long_") == true) {
                            delay = 1000;
                            segment = StringUtil.left(script, delimiter - 6);
                        }
                    }

                    // Drops everything up to and including the six chars of "delay]".
                    script = StringUtil.right(script, script.length() - delimiter - 6);

                    if (segment.length() > 0) {
                        logger.send_to_log("parseScript() is sending VT script segment '" +
                            segment + "' to host.");

                        // Scan and voice input types send the text as a scan, the others as keys.
                        // sendPoll follows each send.
                        if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                            // Send standard ascii segment
                        	presentationSpace.sendKeys(segment);
                        }
                        else {
                            // Send scan code segment
                        	presentationSpace.sendScan(segment);
                        }

                        terminal.sendPoll(1);
                    }

                    logger.send_to_log("parseScript() is waiting " + delay +
                        " milliseconds");

                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                    }

                    terminal.sendPoll(1);
                }
            }
            while (delimiter >= 1);

            if (script.length() > 0) {
                // Send rest of script
                logger.send_to_log("parseScript() is sending VT script '" + script +
                    "' to host.");

                if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                    // Send standard ascii script
                	presentationSpace.sendKeys(script);
                }
                else {
                    // Send scan code script
                	presentationSpace.sendScan(script);
                }

                terminal.sendPoll(1);
            }
        }
        catch (Exception e) {
            logger.system_out_write("TalteLorVTACLSession Exception in parseScript(): " + e);
            logger.alert_write("warning", "Parse Script Error",
                "Probable syntax error in Script for VT Host '" + script + "'");
        }
    }

    protected String parseVoiceScript2(String script, boolean passOnDelay)
    {
    	/* ------------------------------------------------------------------------------------
         * Send script data to the presentation space, processing any imbedded [delay] tags
         * while sending the data.<br>
         * <br>
         * If the special tag [defer_recognition] is found at the start of the script,
         * the data is returned for later processing.<br>
         * <br>
         * If the special tag [force_recognition] or [force_reformat] appears at the end of the
         * data, the data before it is sent to the host and then the current presentation space
         * is processed or reformatted, respectively, and an empty string is returned.<br>
         * <br>
         * Otherwise the remaining script is returned.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        try {
            logger.send_to_log("parseVoiceScript() is processing script '" + script +
                "'");
            int delimiter = -1;
            String remainingText = "";
            String segment = "";
            int delay = 100;
            boolean processing = true;
            boolean sentData = false;

            do {
                // [defer_recognition] at the start returns the whole script unsent.
                if (script.startsWith("[defer_recognition]") == true) {
                    // Return the data for later processing
                    logger.send_to_log("parseVoiceScript() is deferring recognition " +
                        "to next PS Event.");
                    remainingText = script;
                    return remainingText;
                }

                processing = false;

                // Detect the [delay] delimiter, if any
                delimiter = script.indexOf("[delay]");

                // Each [delay] sends the text before it and waits 100 ms, so "12[delay]34" sends
                // 12 and leaves "34".
                if (delimiter >= 0) {
                    // Send segment to host before the delay
                    processing = true;
                    segment = StringUtil.left(script, delimiter);
                    script = StringUtil.right(script, script.length() - delimiter - 7);

                    if (segment.length() > 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" +
                            segment + "' to host.");

                        if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                            // Send standard ascii segment
                        	presentationSpace.sendKeys(segment);
                        }
                        else {
                            // Send scan code segment
                        	presentationSpace.sendScan(segment);
                        }
                    }

                    // Just wait default 100ms. between delays
                    logger.send_to_log("parseVoiceScript() is waiting " + delay +
                        " milliseconds.");

                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                    }
                }
            }
            while (processing == true);

            // A trailing [force_recognition] or [force_reformat] sends the text before it, waits
            // 100 ms if anything was sent, forces recognition, and leaves nothing to return.
            if (script.endsWith("[force_recognition]") == true ||
                script.endsWith("[force_reformat]") == true) {
                // Force new objects to be detected in current screen after sending any data
                boolean reformat = false;

                delimiter = script.indexOf("[force_recognition]");

                if (delimiter >= 0) {
                    // Format regular screen recognition
                    logger.send_to_log("parseVoiceScript() is processing a " +
                        "[force_recognition]");
                    segment = StringUtil.left(script, delimiter);
                }
                else {
                    // Format alternate screen recognition
                    logger.send_to_log("parseVoiceScript() is processing a " +
                        "[force_reformat]");
                    delimiter = script.indexOf("[force_reformat]");
                    reformat = true;
                    segment = StringUtil.left(script, delimiter);
                }

                script = "";

                if (segment.length() > 0) {
                    // Send segment to host before the force
                    logger.send_to_log("parseVoiceScript() is sending script segment '" +
                        segment + "' to host before the force.");

                    if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                        // Send standard ascii segment
                    	presentationSpace.sendKeys(segment);
                    }
                    else {
                        // Send scan code segment
                    	presentationSpace.sendScan(segment);
                    }

                    sentData = true;
                }

                // Just wait a bit to let any previous script settle if needed
                if (sentData) {
                    logger.send_to_log("parseVoiceScript() is waiting 100ms. " +
                        "for previous script to settle.");
                    pause(100L);
                }

                // Run regular screen recognition before continuing
                logger.send_to_log("parseVoiceScript() is forcing screen recognition " +
                    "and ending.");
                psListener.processForcedRecognition(reformat);
                remainingText = script;
            }

            // remainingText stays empty on the plain path, but the caller still gets the unsent
            // rest, because the finally block returns script. That return also overrides every
            // other return and swallows exceptions.
            return remainingText;
        }
        catch (Exception e) {
            logger.system_out_write("TalteLorVTACLSession Exception in " +
                "parseVoiceScript(): " + e);
        }
        finally {
            // Whatever is left of the script is always returned
            return script;
        }
    }

    /**
     * Reloads the keyboard map for a device type. It tries the group's alternate map, then the
     * host's alternate map, then the map for the device type itself; if none loads, the previous
     * map stays. Tap spots from the host settings are loaded every time.
     */
    protected void reloadKeyboard(String deviceInfo)
    {
        boolean tempLoaded = false;

        if (deviceConfig.findAlternateKeyboard(deviceInfo, "VT-SMARTTE")) {
            logger.send_to_log("Reload Keyboard: Trying Device Group Alternate Device " +
                "Info...");

            keyboardMap.loadKeys(deviceConfig.getAlternateKeyboard2(),
                deviceConfig.getAlternateKeyboardName());

            tempLoaded = keyboardMap.isAutoLoad();

            if (tempLoaded == false) {
                logger.send_to_log("Reload Keyboard: Device Group Alternate Keyboard " +
                    "Map Not Found.");
            }
        }
        else if (settings.selectAlternateKeyboard(deviceInfo, "VT-SMARTTE") == true) {
            logger.send_to_log("Reload Keyboard: Trying Telnet Host Alternate Device " +
                "Info...");

            keyboardMap.loadKeys(settings.getAlternateDevice(),
                settings.getAlternateEmulation());

            tempLoaded = keyboardMap.isAutoLoad();

            if (tempLoaded == false) {
                logger.send_to_log("Reload Keyboard: Telnet Host Alternate Keyboard " +
                    "Map Not Found.");
            }
        }

        if (tempLoaded == false) {
            logger.send_to_log("Reload Keyboard: Trying Original Device Info...");
            keyboardMap.loadKeys(deviceInfo, "VT-SMARTTE");

            if (keyboardMap.isAutoLoad() == false) {
                logger.send_to_log("Reload Keyboard: Original Info Keyboard Map " +
                    "No Longer Exists. Retaining Last Keyboard Map.");
            }
        }

        // Load the tap spots from the session settings
        keyboardMap.loadTapSpots(settings.getTapSpots(), "VT-SMARTTE");
    }

    /**
     * Reloads for the device's own model.
     */
    protected void reloadCurrentKeyboard()
    {
    	reloadKeyboard(terminal.getDeviceModel());
    }

    protected void resendFullScreen2(boolean realScreenStart, boolean newDevice,
        boolean recheck)
    {
    	/* -------------------------------------------------------------------------------------
         * Re-Process the current screen, unless a scanner, keyboard or tap spot test
         * is running.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        // Send a full screen refresh update
        logger.send_to_log("resendFullScreen() is raising thisPSListener." +
            "refreshCurrentScreen(thisPS)");

        // Does nothing before initListeners has created the recognizer.
        if (psListener != null) {
            deviceConfig.setTerminalHeight(terminal.getRowCount());
            deviceConfig.setTerminalWidth(terminal.getDisplayWidth());
            psListener.setEchoMode(terminal.isColorEnabled() &&
                    deviceConfig.isAllowColor());
            psListener.setSuspended(terminal.isSuspended());

            // Size, echo and suspend state are updated first. Then scannerTestRunning, inKeyboardTest and
            // tapSpotTestRunning are checked in that order, and the first one set runs its test instead
            // of a screen refresh.
            if (scannerTestRunning == true) {
                runScannerTest2();
                return;
            }
            else if (inKeyboardTest == true) {
                runKeyboardTest();
                return;
            }
            else if (tapSpotTestRunning == true) {
                runTapSpotTest2();
                return;
            }

            // realScreenStart resets recognition; recheck is not read here.
            if (realScreenStart == true) {
                // Reset the screen recognition
            	psListener.resetRecognition();
            }

            // A reformatted screen refreshes its fields first. Otherwise the presentation space
            // returns to the host size and the whole screen and OIA line are sent.
            if (psListener.hasActiveField() == true) {
                // Refresh the field data without clearing the recognition entries
            	psListener.refreshDisplay(newDevice);
                psListener.refreshCurrentScreen(presentationSpace);
            }
            else {
                this.terminal.setPsSize(psListener.getLength(),
                    psListener.getColumns());
                logger.send_to_log("----------------------------------------------------");
                logger.send_to_log("resendFullScreen() is refreshing the current screen.");

                // Enable receiver and send full screen to the device
                psListener.setBufferEnabled(true);
                psListener.refreshCurrentScreen(presentationSpace);
                psListener.refreshOIALine(oiaListener);
            }
        }
    }

    /**
     * Runs the whole session. It checks the device config, permission and client protocol, handles
     * a refused second session, checks the license seat, picks the keyboard map, starts the
     * connection, wires listeners and runs processInput, then reports the end. Every failure shows
     * a coded error screen through reportError. The finally block terminates the terminal, tears
     * down a started connection and disconnects the device.
     */
    public void runSession() {
        boolean keepOpen = false;
        boolean sessionStarted = false;

        logger.send_to_log("**********");
        logger.send_to_log("TermBridge Starting VTACL Session " + terminal.getSessionId());

        try {
            // initialize the screen
            terminal.setPsSize(terminal.getDisplayWidth(), terminal.getRowCount());

            // check for multi-session
            if (isFirstLoad()) {
                // Counter 999 marks a multi-session; other first-load counters are second
                // sessions.
                if (terminal.getCounter() == 999) {
                    logger.send_to_log("Multi-Session starting.");
                }
                else {
                    logger.send_to_log("Second Session (" + terminal.getCounter() + ") starting.");
                }
            }
            else {
                if (terminal.isPartnerFlag()) {
                    logger.send_to_log("Acme SmartTE Powered by TermBridge Session (" + terminal.getCounter() + ") starting.");
                }
                else {
                    logger.send_to_log("First Session (" + terminal.getCounter() + ") starting.");
                }
            }
            logger.send_to_log("TermBridge Server Version " + ServerConfig.productVersion + " Build " + ServerConfig.productCode);

            // check the device configuration settings
            if (!deviceConfig.getDeviceType().equals("[connecting]")) {
                // This point is reached only with a device config. A group that does not allow the
                // connection gets eSP0006, and no config at all gives eSP0008.
                if (deviceConfig.isAllowConnection()) {
                    // A second session (first load, counter not 999) is not run here. A client id
                    // of five chars other than "00000" offers a return to the first session;
                    // otherwise eSP0009 is shown.
                    if (isFirstLoad() && !(isFirstLoad() && terminal.getCounter() == 999)) {
                        String scan = terminal.getClientId();
                        if (((scan.length() == 5) && (!scan.equals("00000")))) {
                            // Yes hands control back through takeControl. Either way this session
                            // then ends through finally.
                            boolean allowMultiSessions = handleSecondSession2();
                            if (allowMultiSessions) {
                                // update the session entry
                                terminal.takeControl("I", scan, "00000");
                            }
                            else {
                                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), "Not Selected", "Not Selected");
                                logger.alert_write("warning", "The device at IP " + terminal.getClientLocalIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                                reportError("eSP0009", "Multi-Sessions Denied", true);
                            }
                        }
                        else {
                            Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), "Not Selected", "Not Selected");
                            logger.alert_write("warning", "The device at IP " + terminal.getClientLocalIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                    }
                    else {
                        // Protocol 6000 or later is required, and older clients get eSP0007.
                        if (terminal.getProtocolVersion() >= 6000) {
                            logger.send_to_log("deviceIP = " + deviceConfig.getDeviceIp());
                            logger.send_to_log("deviceType = " + deviceConfig.getDeviceType());
                            logger.send_to_log("terminalHeight = " + deviceConfig.getTerminalHeight());
                            logger.send_to_log("terminalWidth = " + deviceConfig.getTerminalWidth());
                            logger.send_to_log("clientVersion = " + deviceConfig.getClientVersion());
                            // Shared and monitor sessions reuse the active session's settings and
                            // connection.
                            if (terminal.isSharedMode()) {
                                // The license is checked unless the session is reconnecting or
                                // monitoring.
                                if (isReconnecting() || terminal.isMonitorActive() || checkConnection()) {
                                    if (terminal.isMonitorActive()) {
                                        logger.send_to_log("Setting up to monitor a session...");
                                    } else {
                                        logger.send_to_log("Setting up to connect to shared session...");
                                    }
                                    settings = terminal.getActiveSession();

                                    boolean found = false;
                                    // Keyboard choice order: group alternate, host alternate, then
                                    // the device type's own map. Monitors always use the device
                                    // type's own map.
                                    if (terminal.isMonitorActive() == false) {
                                        if (deviceConfig.findAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                            logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                            keyboardMap = new PadBuffer(isSessionActive(), logger, deviceConfig.getAlternateKeyboard2(), deviceConfig.getAlternateKeyboardName(), terminal, settings.getTapSpots());
                                            found = keyboardMap.isAutoLoad();
                                            if (!found) {
                                                logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + deviceConfig.getGroupDescription() + "' could not find the alternate keyboard map '" + deviceConfig.getAlternateKeyboard2() + " - " + deviceConfig.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Device Group Alternate Keyboard configuration.");
                                            }
                                        }
                                        else if (settings.selectAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                            logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                            keyboardMap = new PadBuffer(isSessionActive(), logger, settings.getAlternateDevice(), settings.getAlternateEmulation(), terminal, settings.getTapSpots());
                                            found = keyboardMap.isAutoLoad();
                                            if (!found) {
                                                logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + settings.getHostName() + "' in Host Group '" + settings.getGroup() + "' could not find the alternate keyboard map '" + settings.getAlternateDevice() + " - " + settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Telnet Host Alternate Keyboard configuration.");
                                            }
                                        }
                                        if (!found) {
                                            logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                            keyboardMap = new PadBuffer(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                        }
                                    } else {
                                        logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                                        keyboardMap = new PadBuffer(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                    }
                                    // When no map loads, a shared session stops with eSP0003, but
                                    // a monitor does not.
                                    if (!terminal.isMonitorActive() && (!keyboardMap.isAutoLoad())) {
                                        logger.alert_write("warning", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", "Use Manage Keyboards feature of the TermBridge Administrator to define the keyboard for this device.");
                                        reportError("eSP0003", "No VT Keymap Found for Device '" + deviceConfig.getDeviceType() + "'", false);
                                    } else {
                                        // force OIA off unless debugging
                                        if (!deviceConfig.isDebugOia()) {
                                            // OIA display is forced off unless the group is set to
                                            // debug it.
                                            deviceConfig.setDisplayOia(false);
                                            deviceConfig.setDebugOia(false);
                                        }
                                        // load the keyboard menu items
                                        keyboardMap.loadKeyMenuVT2();
                                        if (startSession(settings.getAddress(), settings.getPort(false))) {
                                            sessionStarted = true;
                                            initListeners(getSession());
                                            // Printing is turned off for shared sessions.
                                            deviceConfig.setPrintEnabled(false);
                                            processGuiSetup();
                                            // The start and end session commands frame
                                            // processInput.
                                            sendCommand("start", "");
                                            processInput();
                                            sendCommand("end", "");
                                            if (!terminal.isEnded()) {
                                                Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getDeviceId(), terminal.getDeviceModel(), "Shared Session Ended Normally");
                                                terminal.setEnded(true);
                                            }
                                            logger.send_to_log("Telnet Session Ending Normally");
                                        } else {
                                            if (terminal.isMonitorActive()) {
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
                                // A normal session reports the telnet start, with host group and
                                // name, before the license check.
                                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), settings.getGroup(), settings.getHostName());
                                if (isReconnecting()) {
                                    // update our seat counts
                                    LicenseManager.getInstance().calcSeatCounts(null);
                                }
                                // The keyboard map order is the same as for shared sessions: group
                                // alternate, host alternate, then the device type's own map.
                                if(isReconnecting() || checkConnection()) {
                                    boolean found = false;
                                    if (deviceConfig.findAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                        logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        keyboardMap = new PadBuffer(isSessionActive(), logger, deviceConfig.getAlternateKeyboard2(), deviceConfig.getAlternateKeyboardName(), terminal, settings.getTapSpots());
                                        found = keyboardMap.isAutoLoad();
                                        if (!found) {
                                            logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + deviceConfig.getGroupDescription() + "' could not find the alternate keyboard map '" + deviceConfig.getAlternateKeyboard2() + " - " + deviceConfig.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (settings.selectAlternateKeyboard(deviceConfig.getDeviceType(), "VT-SMARTTE")) {
                                        logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        keyboardMap = new PadBuffer(isSessionActive(), logger, settings.getAlternateDevice(), settings.getAlternateEmulation(), terminal, settings.getTapSpots());
                                        found = keyboardMap.isAutoLoad();
                                        if (!found) {
                                            logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + settings.getHostName() + "' in Host Group '" + settings.getGroup() + "' could not find the alternate keyboard map '" + settings.getAlternateDevice() + " - " + settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + deviceConfig.getDeviceType() + " - VT-SMARTTE'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!found) {
                                        logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        keyboardMap = new PadBuffer(isSessionActive(), logger, deviceConfig.getDeviceType(), "VT-SMARTTE", terminal, settings.getTapSpots());
                                    }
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
                                            // Usage tracking records start and end for secure
                                            // sessions.
                                            if (terminal.isSecureSession()) {
                                                logger.send_to_log("Recording Usage Tracking session startup...");
                                                UsageTracker.getInstance().addSession2(terminal);
                                            }
                                            sendCommand("start", "");
                                            processInput();
                                            sendCommand("end", "");
                                            if (terminal.isSecureSession()) {
                                                logger.send_to_log("Recording Usage Tracking session ended...");
                                                UsageTracker.getInstance().queueSessionEnded(terminal);
                                            }
                                            if (!terminal.isEnded()) {
                                                Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getDeviceId(), "Telnet Session Ended Normally");
                                                Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getDeviceId(), terminal.getDeviceModel(), "TalteLorVTACLSession Ended Normally");
                                                terminal.setEnded(true);
                                            }
                                            logger.send_to_log("Telnet Session Ending Normally");
                                            // paused is cleared after a normal end.
                                            setPaused(false);
                                        } else {
                                            // commErrorCode is read only after startSession failed.
                                            // 500 to 508 and 9998 map to SSH logon outcomes, and
                                            // any other value is reported as the host not
                                            // responding.
                                            if (commErrorCode >= 500 && commErrorCode <= 503){
                                                // User/pass incorrect
                                                reportError("eSP0011","Bad SSH User/Password",true);
                                            }
                                            else if (commErrorCode == 504){
                                                // Password expired
                                                reportError("eSP0011","SSH Password Expired",true);
                                            }
                                            else if (commErrorCode >= 505 && commErrorCode <= 507) {
                                                // Unsupported auth type and/or cancelled
                                                reportError("eSP0011","Unsupported Auth.",true);
                                            }
                                            else if (commErrorCode == 508) {
                                                // User disconnected
                                                reportError("eSP0011","SSH Disconnected",true);
                                            }
                                            else if (commErrorCode == 9998) {
                                                // SSH Cancelled
                                                reportError("eSP0013","SSH Logon Cancelled", true);
                                            }
                                            else{
                                                logger.alert_write("critical", "Emulation Host not Responding", "The client at IP " + terminal.getClientLocalIp() + " tried to connect to emulation host '" + settings.getHostName() + "' at " + settings.getAddress() + " Port " + settings.getPort(false) + " which did not respond. Please use the Manage Hosts feature of the TermBridge Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the TermBridge Server.");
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
                            Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), "Not Selected", "Not Selected");
                            logger.alert_write("warning", "The TermBridge client software on device at IP " + terminal.getClientLocalIp() + " is not compatible with the server", "The TermBridge client software on this device must be upgraded before it can connect.");
                            reportError("eSP0007", "Client Not Compatible", true);
                        }
                    }
                } else {
                    Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), "Not Selected", "Not Selected");
                    logger.alert_write("warning", "The device at IP " + terminal.getClientLocalIp() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the TermBridge Server or the device has an incorrect IP address assigned to it.");
                    reportError("eSP0006", "Device Not Allowed", true);
                }
            }
            else {
                Reporter.getInstance().sendTelnetStart(terminal.getSessionId(), terminal.getDeviceId(), "Not Selected", "Not Selected");
                logger.alert_write("warning", "The device at IP " + terminal.getClientAddress().getHostAddress() + " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user should make another connection attempt.");
                reportError("eSP0008", "Could not get device config.", true);
            }
        } catch (Exception exc) {
            logger.system_out_write("TalteLorVTACLSession General Error in run(): " + exc.getMessage());
            logger.alert_write("critical", "The device at IP " + terminal.getClientLocalIp() + " experienced a General Error in Session.run()", exc.getMessage());
            reportError("ESPERR", exc.toString(), false);
        } finally {
            // tell the session to end
            terminal.terminate();
            // clean up the started session
            if (sessionStarted) {
                // Only a started session has listeners and a connection to tear down.
                psListener.requestStop();
                unregisterListeners();
                // A private connection is disconnected and disposed. A shared one is left open,
                // and if this terminal was suspended its linked handler is marked unpaused,
                // connected and closing.
                if (!terminal.isSharedMode()) {
                    getSession().disconnect();
                    getSession().dispose();
                    // A suspended terminal also stops its linked handler.
                    if (terminal.isSuspended()) {
                        terminal.getLinkedHandler().setStopped(true);
                    }
                } else {
                    if (terminal.isSuspended()) {
                        try {
                            terminal.getLinkedHandler().setPaused(false);
                            terminal.getLinkedHandler().setConnected(true);
                            terminal.getLinkedHandler().setClosing(true);
                        } catch (Exception exc) {
                            // ignore
                        }
                    }
                }
            }
            // The device link is closed in every case.
            terminal.disconnect(false, keepOpen, true, true);
        }
        logger.send_to_log("VTACL Session Ended");
    }

    /**
     * Shows a live keyboard test with the last key's codes, modifier flags and the host mnemonic
     * it maps to. It runs until Q is typed, (Q)uit is tapped or the terminal reports an exit
     * request. When a test is already running it only draws the panel. Returns false only after an
     * IO error such as a read timeout.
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

        // nested is true when a keyboard test is already running, for example when
        // resendFullScreen2 calls in after a renegotiation.
        nested = inKeyboardTest;

        // determine timeout
        timeout = psListener.getFieldManager().getScreenIndex();

        if (timeout == 0) {
            timeout = settings.getInactivityTimeout();
        }

        try {
            inKeyboardTest = true;

            logger.send_to_log("Keyboard Test: Starting.");

            if (terminal.getTtsEngine().equals("0") == false) {
                // announce the keyboard test when TTS is on
                terminal.sendVoiceSupport("TTS", "Keyboard Test");
            }

            // get the terminal screen size
            cols = terminal.getDisplayWidth();
            rows = terminal.getRowCount();
            mid = cols / 2;
            // build the reference strings based on screen size
            sp = StringUtil.repeat(' ', cols);
            line = StringUtil.repeat(' ', mid);
            terminal.setPsSize(cols, terminal.getRowCount());
            terminal.clearScreen();
            terminal.sendXYPrint(0, 0, "Keyboard Test", 6);

            // keep going until done
            while (true) {
                report = new StringBuffer();
                // get the terminal keydata
                asciiCode = terminal.getCurrentRow();
                thisChar = terminal.getSelectedChar();
                if (Character.isISOControl(thisChar)) {
                    thisChar = ' ';
                }
                // translate the key code to its host mnemonic
                String km = keyboardMap.translateKey(terminal.getRealm());
                // The mnemonic is found as in getDeviceInput3: keyboard map, then session key
                // mapping, with NUL rejection.
                mnemonic = settings.translateSessionKeyMapping(km);
                // filter out a null byte if the host rejects them
                if (mnemonic.length() == 1 && mnemonic.charAt(0) == (char) 0) {
                    if (settings.isRejectNullChars()) {
                        mnemonic = "";
                    }
                }
                // A single control character shows as a space.
                if (mnemonic.length() == 1 && Character.isISOControl(mnemonic.charAt(0))) {
                    mnemonic = " ";
                }
                if (terminal.getRealm().length() > 0) {
                    logger.send_to_log("Keyboard Test: Keycode = " + terminal.getRealm() + ", Mnemonic = '" + mnemonic + "'");
                }
                // screen area of the (Q)uit text
                int firstKey;
                int lastKey;
                int signOffKey;
                // construct the report
                if (cols > 35 && rows > 7) {
                    // Layout depends on screen size. Wider than 35 and taller than 7 uses two
                    // columns, with (Q)uit matched on row 8, columns 14 to 19. Wider than 17 and
                    // taller than 14 uses one column, with row 15. Anything smaller uses a
                    // three-line panel, with row 4, columns 8 to 13.
                    firstKey = 14;
                    lastKey = 19;
                    signOffKey = 8;
                    report.append(StringUtil.left(StringUtil.left(" Scan Code: " + terminal.getKeyCode() + line, mid) + " Shift Key: " + terminal.isKeyValid() + sp, cols));
                    report.append(StringUtil.left(StringUtil.left("Ascii Code: " + asciiCode + line, mid) + "   Alt Key: " + terminal.isScanning() + sp, cols));
                    report.append(StringUtil.left(StringUtil.left("Ascii Char: " + thisChar + line, mid) + "  Ctrl Key: " + terminal.isExitRequested() + sp, cols));
                    report.append(StringUtil.left(StringUtil.left("  Key Code: " + terminal.getRealm() + line, mid) + " Func1 Key: " + terminal.isEventFlag() + sp, cols));
                    terminal.sendXYPrintC(0, 1, report.toString(), 1, 11, 7, 1);
                    report = new StringBuffer();
                    report.append(StringUtil.left(line + " Func2 Key: " + terminal.isWarned() + sp, cols));
                    report.append(StringUtil.left("  Mnemonic: " + mnemonic + sp, cols));
                    report.append(StringUtil.left("Type a key:  (Q)uit" + sp, cols));
                    terminal.sendXYPrintC(0, 5, report.toString(), 1, 11, 7, 1);
                } else if (cols > 17 && rows > 14) {
                    firstKey = 14;
                    lastKey = 19;
                    signOffKey = 15;
                    report.append(StringUtil.left(" Scan Code: " + terminal.getKeyCode() + sp, cols));
                    report.append(StringUtil.left("Ascii Code: " + asciiCode + sp, cols));
                    report.append(StringUtil.left("Ascii Char: " + thisChar + sp, cols));
                    report.append(StringUtil.left(" Shift Key: " + terminal.isKeyValid() + sp, cols));
                    report.append(StringUtil.left("   Alt Key: " + terminal.isScanning() + sp, cols));
                    report.append(StringUtil.left("  Ctrl Key: " + terminal.isExitRequested() + sp, cols));
                    report.append(StringUtil.left(" Func1 Key: " + terminal.isEventFlag() + sp, cols));
                    report.append(StringUtil.left(" Func2 Key: " + terminal.isWarned() + sp, cols));
                    report.append(StringUtil.left("  Key Code: " + terminal.getRealm() + sp, cols));
                    if ((mnemonic.length() + 12) > cols) {
                        String overview = "  Mnemonic: ";
                        report.append(StringUtil.left(overview + sp, cols));
                        report.append(StringUtil.left(mnemonic + sp, cols));
                        report.append(sp);
                    } else {
                        report.append(StringUtil.left("  Mnemonic: " + mnemonic + sp, cols));
                        report.append(sp);
                        report.append(sp);
                    }
                    report.append(StringUtil.left("Type a key:  (Q)uit" + sp, cols));
                    terminal.sendXYPrintC(0, 2, report.toString(), 1, 11, 14, 1);
                } else {
                    firstKey = 8;
                    lastKey = 13;
                    signOffKey = 4;
                    report.append(StringUtil.left("Code: " + terminal.getRealm() + sp, cols));
                    report.append(StringUtil.left("Mnmc: " + mnemonic + sp, cols));
                    report.append(StringUtil.left("Type:  (Q)uit" + sp, cols));
                    terminal.sendXYPrintC(0, 1, report.toString(), 1, 5, 3, 1);
                }

                // A nested call stops after drawing.
                if (nested) {
                    // we are done for nested keyboard test
                    break;
                }

                // wait for the next key
                terminal.processDeviceInput(timeout * 1000);

                // A tap counts as Q only inside the quit area; any other tap becomes a space.
                if (terminal.getInputType() == 3) {
                    // a tap counts as Quit only when it hits the (Q)uit text
                    int keyHit = terminal.getTapColumn();
                    if (terminal.getDeviceRetryCount() == signOffKey && keyHit >= firstKey && keyHit <= lastKey) {
                        key = "Q";
                    } else {
                        key = " ";
                    }
                } else if (terminal.getInputType() == 1) {
                    // Redisplay redraws the title, and renegotiate also resizes the panel.
                    if (terminal.getCommand().equals("[redisplay]") || terminal.getCommand().equals("[renegotiate]")) {
                        logger.send_to_log("Keyboard Test: Processing command " + terminal.getCommand() + ".");
                        if (terminal.getCommand().equals("[renegotiate]")) {
                            processCustomMnemonics2(terminal.getCommand());
                            this.deviceConfig.setTerminalHeight(terminal.getRowCount());
                            this.deviceConfig.setTerminalWidth(terminal.getDisplayWidth());
                            cols = terminal.getDisplayWidth();
                            rows = terminal.getRowCount();
                            mid = cols / 2;
                            // build the reference strings based on screen size
                            sp = StringUtil.repeat(' ', cols);
                            line = StringUtil.repeat(' ', mid);
                            terminal.setPsSize(cols, terminal.getRowCount());
                        }
                        terminal.clearScreen();
                        terminal.sendXYPrint(0, 0, "Keyboard Test", 6);
                    } else if (terminal.getCommand().startsWith("[tile_")) {
                        processCustomMnemonics2(terminal.getCommand());
                    }
                } else {
                    // A key sets key to the typed char. Command input leaves the previous value in
                    // place.
                    key = String.valueOf(terminal.getSelectedChar());
                }

                // isExitRequested also ends the test; it is the same flag the panel shows for the
                // Ctrl key.
                if (key.equals("Q") || terminal.isExitRequested()) {
                    logger.send_to_log("Keyboard Test: Ending.");
                    inKeyboardTest = false;
                    break;
                }
            }
        } catch (IOException ste) {
            logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runKeyboardTest: " + ste);

            // send message about the timeout
            if (timeout == 0) {
                timeout = psListener.getFieldManager().getScreenIndex();
            }
            if (timeout > 0) {
                logger.send_to_log("Session for " + terminal.getClientLocalIp() + " has encountered an inactivity timeout of " + timeout + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getClientLocalIp() + " has been terminated by TermBridge due to inactivity.", "The session encountered an inactivity timeout of " + timeout + " seconds and the session has been terminated.");
            }
            retval = false;
        } catch (Exception exc) {
            // other errors end the test without failing the session
        } finally {
            // restore the session's screen size
           if(!nested)
            terminal.setPsSize(psListener.getLength(), psListener.getColumns());
        }
        return retval;
    }

  /**
   * Shows the device menu and runs the chosen item until Exit, a timeout, or an item result of 0
   * or less. It returns -2 on a timeout or a failed test; that runs the inactivity script and
   * makes processCustomMnemonics2 end the session. Otherwise the previous reformatted screen is
   * restored and the host screen redrawn.
   */
  private int showMenu() {
    String preMenuTitle = terminal.getTitle();
    ScreenRecognizer2.ScreenReformat preMenuScreen = psListener.getCurrentField();
    int rc = -1;
    try {
      while (true) {
        terminal.setTitle("SL Menu");
        logger.send_to_log("Creating Examplesoft Menu");
        int windowId = terminal.createMenu(0, 0, terminal.getRowCount()-1, terminal.getDisplayWidth()-1, 7, true, "Examplesoft Menu");
        if (windowId >= 0) {
          logger.send_to_log("Adding Items to Examplesoft Menu");
          // The seven items are numbered 1 to 7 in this order, matching the switch below.
          if (terminal.addMenuItem(windowId, 7, "Device Info,Session Info,Version Info,Keyboard Test,Scanner Test,Tap Spot Test,Exit Menu")) {
            logger.send_to_log("Examplesoft Menu is initialized and stored.");
            logger.send_to_log("Displaying Examplesoft Menu");
            rc = terminal.executeMenu(windowId, 1, settings.getInactivityTimeout()*1000);
            switch (rc) {
            case -2:
              if (settings.getInactivityTimeout() > 0) {
                logger.send_to_log("showEspMenu: Menu has timed-out due to inactivity");
              }
              break;
              
            case 1: // Device Info
              logger.send_to_log("showEspMenu: User selected Device Info");
              terminal.setTitle("Device Info");
              rc = showDeviceInfo();
              break;
            case 2: // Session Info 
              logger.send_to_log("showEspMenu: User selected Session Info");
              terminal.setTitle("Session Info");
              rc = showSessionInfo();
              break;
            case 3: // Version Info 
              logger.send_to_log("showEspMenu: User selected Version Info");
              terminal.setTitle("Version Info");
              rc = showVersionInfo();
              break;
            case 4: // Keyboard Test
              logger.send_to_log("showEspMenu: User selected Keyboard Test");
              terminal.setTitle("Keyboard Test");
              if (!runKeyboardTest()) {
                rc = -2;
              }
              break;
            case 5: // Scanner Test
              logger.send_to_log("showEspMenu: User selected Scanner Test");
              terminal.setTitle("Scanner Test");
              if (!runScannerTest2()) {
                rc = -2;
              }
              break;
            case 6: // Tap Spot Test
              logger.send_to_log("showEspMenu: User selected Tap Spot Test");
              terminal.setTitle("Tap Spot Test");
              if (!runTapSpotTest2()) {
                rc = -2;
              }
              break;
            case 7: // Exit Menu
              logger.send_to_log("showEspMenu: User selected Exit Menu");
              rc = 0;
              break;
            }
            // A positive result shows the menu again. That covers an info screen's positive result
            // and a test that passed, since rc then still holds the menu number 4, 5 or 6.
            if (rc > 0) {
              continue;
            }
          }
        }
        psListener.setActiveField(preMenuScreen);
        break;
      }
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession showEspMenu() error: " + ex);
    }
    finally {
      terminal.setTitle(preMenuTitle);
      // The inactivity script runs only for -2; every other result redraws the host screen.
      if (rc == -2) {
        processSessionInactivityScript2();
      }
      else {
        logger.send_to_log("--------------------------------------------------");
        logger.send_to_log("showEspMenu() needs to refresh the current screen.");
        psListener.refreshCurrentScreen(presentationSpace);
        psListener.refreshOIALine(oiaListener);
      }
      return rc;
    }
  }

  /**
   * Shows session details, including the time elapsed since terminal.getDeadline(), as a read-only
   * menu. An elapsed 90061000 ms shows as 0001:01:01:01, in days, hours, minutes and seconds.
   * Returns executeMenu's result, or -1.
   */
  private int showSessionInfo() {
    int rc = -1;
    try {
      logger.send_to_log("showSessionInfo: Displaying Session Info");
      long sessionMillis = System.currentTimeMillis() - terminal.getDeadline();
      long sessionDays = (sessionMillis/(24*3600*1000));
      sessionMillis -= (sessionDays*24*3600*1000);
      long sessionHours = sessionMillis/(3600*1000);
      sessionMillis -= (sessionHours*3600*1000);
      long sessionMinutes = (sessionMillis/(60*1000));
      sessionMillis -= (sessionMinutes*60*1000);
      long sessionSeconds = sessionMillis/1000;
      StringBuffer menuBuf = new StringBuffer();
      menuBuf.append("SID: " + terminal.getSessionId());
      menuBuf.append(",Grp: " + settings.getGroup());
      menuBuf.append(",Host: " + settings.getHostName());
      menuBuf.append(",Addr: " + settings.getAddress());
      menuBuf.append(",Port: " + settings.getPort(false));
      menuBuf.append(",Type: " + "VT-SMARTTE");
      menuBuf.append(",Size: " + settings.getSize());
      // The session name is shown when there is one, otherwise the device id.
      if (terminal.getSessionName().trim().length() > 0) {
        menuBuf.append(",Name: " + terminal.getSessionName());
      }
      else {
        menuBuf.append(",ID: " + terminal.getDeviceId());
      }
      menuBuf.append(",Time: " + StringUtil.right("0000" + Long.toString(sessionDays), 4));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionHours), 2));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionMinutes), 2));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionSeconds), 2));
      int windowId = terminal.createMenu(0, 0, terminal.getRowCount()-1, terminal.getDisplayWidth()-1, 9, false, "Session Info");
      if (windowId >= 0) {
        logger.send_to_log("Adding Items to Session Info");
        if (terminal.addMenuItem(windowId, 9, menuBuf.toString())) {
          logger.send_to_log("Displaying Session Info");
          rc = terminal.executeMenu(windowId, 1, settings.getInactivityTimeout()*1000);
        }
      }
    }
    catch (Exception ex) {
      logger.send_to_log("TalteLorVTACLSession Exception in showSessionInfo: " + ex);
    }
    return rc;
  }

  /**
   * Shows server and client versions, logging state and license key as a read-only menu. Logging
   * shows as on when isSessionActive is true. Returns executeMenu's result, or -1.
   */
  private int showVersionInfo() {
    int rc = -1;
    try {
      logger.send_to_log("showVersionInfo: Displaying Version Info");
      StringBuffer menuBuf = new StringBuffer();
      menuBuf.append("Server : " + ServerConfig.productVersion);
      menuBuf.append(" (" + ServerConfig.productCode + ")");
      menuBuf.append(",Client : " + terminal.getClientVersion());
      if (isSessionActive()) {
        menuBuf.append(",Logging: " + "On");
      }
      else {
        menuBuf.append(",Logging: " + "Off");
      }
      menuBuf.append(",Lic.S/N: " + LicenseManager.getInstance().getAuthKey().trim());
      menuBuf.append(",(c) 2001-2024");
      menuBuf.append(",Examplesoft Inc.");
      int windowId = terminal.createMenu(0, 0, terminal.getRowCount()-1, terminal.getDisplayWidth()-1, 6, false, "Version Info");
      if (windowId >= 0) {
        logger.send_to_log("Adding Items to Version Info");
        if (terminal.addMenuItem(windowId, 6, menuBuf.toString())) {
          logger.send_to_log("Displaying Version Info");
          rc = terminal.executeMenu(windowId, 1, settings.getInactivityTimeout()*1000);
        }
      }
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in showVersionInfo: " + ex);
    }
    return rc;
  }

  /**
   * Connects to the host. A shared session takes the terminal's existing VTCLSession. Otherwise it
   * builds the start properties, creates the VTCLSession, runs StartupThread to connect, and polls
   * every 50 ms until the connection is ready, handling SSH prompts, error codes and a 10-second
   * timer that restarts whenever the user supplies a logon answer. Returns true once ready and
   * sets paused; returns false on any failure, after disconnecting and disposing the new session.
   */
  private boolean startSession(String sessionHost, String portNumber) {
    StartupThread startupThread = new StartupThread();
    try {
      if (terminal.isSharedSession()) {
        if (terminal.isPartnerFlag()) {
          logger.send_to_log("Joining Partner VT-SMARTTE Session.");
        }
        else {
          logger.send_to_log("Starting Shared VT-SMARTTE Session.");
        }
        setCommSession(terminal.getVtclSession());
      }
      else {
        logger.send_to_log("Starting VT-SMARTTE Session for " + sessionHost + " Port " + portNumber);
        terminal.setTitle("TE-VT-SMARTTE");
        processGuiSetup();
        terminal.clearScreen();
        terminal.sendXYPrint(0, 0, "Examplesoft", 2);
        terminal.sendXYPrint(0, 1, "Connecting to:", 1);
        terminal.sendXYPrint(0, 2, settings.getHostName() + "...", 1);
        // The properties pass through applyProperties twice, first with true and then with false
        // as the last argument, and the log and trace names are set between the two calls.
        Properties startProperties = new Properties();
        startProperties.setProperty("SESSION_HOST", sessionHost);
        startProperties.setProperty("SESSION_HOST_PORT", portNumber);
        startProperties.setProperty("SL_SESSION_ID", terminal.getSessionId());
        settings.applyProperties(startProperties, terminal.getClientId(), deviceConfig.getWorkstationId(), terminal.getUserId(), terminal.getSessionId(), terminal.getDeviceId(), terminal.getTerminalType(), true);
        if (isSessionActive()) {
          // Host log properties are set only when initialized is true, and the maximum size
          // follows this session's logger.
          startProperties.setProperty("log_file_name", "logs/" + "TalteLorVT." + buildLogName(startProperties) + ".log");
          startProperties.setProperty("max_log_file_size", Integer.toString(logger.getMaxLogSize()));
        }
        if (startProperties.getProperty("SSHSession") != null) {
          // sshSession is true only when SSHSession is "true"; it switches the loop to the SSH
          // prompt and timeout handling.
          sshSession = (startProperties.getProperty("SSHSession").equals("true"));
        }
        String networkTraceFileName = "logs/" + "TalteLorVTTrace." + buildLogName(startProperties) + ".log";
        startProperties.setProperty("networkTraceFileName", networkTraceFileName);
        // The port is set again from getPort(true) before the second pass.
        startProperties.setProperty("SESSION_HOST_PORT", settings.getPort(true));
        // Unicode host code pages force the 8859_1 JRE encoding.
        if (settings.isSessionUnicode()) {
          logger.send_to_log("startSessionTelnet() using '" + "8859_1" + "' JRE Encoding, required for the 'Host Code Page Unicode Processing' emulation property.");
          terminal.setEncoding("8859_1");
        }
        // Any old print file for this session id is deleted.
        String printFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "files" + System.getProperty("file.separator") + "print" + terminal.getSessionId() + ".prn";
        startProperties.setProperty("printFileName", printFileName);
        try {
          new File(printFileName).delete();
        }
        catch (Exception os) {}   
        settings.applyProperties(startProperties, terminal.getClientId(), deviceConfig.getWorkstationId(), terminal.getUserId(), terminal.getSessionId(), terminal.getDeviceId(), terminal.getTerminalType(), false);
        if (!terminal.getCharsetName().equals("8859_1")) {
          logger.send_to_log("startSessionTelnet() using '" + terminal.getCharsetName() + "' JRE Encoding for this session.");
        }
        vtclSession = new VTCLSession(startProperties);
        terminal.setVtclSession(vtclSession);
        // A local listener, separate from the field set up later in initListeners. It tracks
        // connection state during startup and is unregistered at the end.
        CommEventListener commListener = new CommEventListener();
        vtclSession.RegisterCommEvent(commListener, true);
        // Cleared before connecting, so an earlier code cannot end the new attempt.
        commErrorCode = 0;
        startupThread.start();
        long startTimer = new Date().getTime();
        long millis = 0;
        logger.send_to_log("startSessionTelnet() waiting for isCommReady()");
        int commStatus = 0;
        // Polls every 50 ms until the session is ready. commErrorCode is written by NotifyError
        // from the error's message number: 500 asks for a user ID, 501 for a password, 509 for
        // keyboard-interactive answers, and 502 to 508 end the startup.
        do {
          if (vtclSession.GetCommStatus() != commStatus) {
            commStatus = vtclSession.GetCommStatus();
            logger.send_to_log("startSessionTelnet() GetCommStatus() changed to " + commStatus);
          }
          // Each pass waits 50 ms while the connection is not ready.
          if (!vtclSession.IsCommReady()) {
            terminal.waitMillis(50);
            if (sshSession) {
              // 500: SSH server asks for the user ID
              if (commErrorCode == 500) {
                logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for UserID");
                // A cancelled prompt sets 9998, which NotifyError then keeps from being
                // overwritten, and the start fails.
                if (!processSshLogon(true, false)) {
                  logger.send_to_log("startSessionTelnet() UserID prompt cancelled");
                  commErrorCode = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during UserID prompt");
                  commErrorCode = 508;
                }
                else {
                  // The answer is handed over, the code cleared and the 10-second timer restarted,
                  // so time spent typing does not count.
                  vtclSession.setUser(getLastInput());
                  commErrorCode = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
              // 501: SSH server asks for the password
              if (commErrorCode == 501) {
                logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for Password");
                if (!processSshLogon(false, true)) {
                  logger.send_to_log("startSessionTelnet() Password prompt cancelled");
                  commErrorCode = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during Password prompt");
                  commErrorCode = 508;
                }
                else {
                  vtclSession.setPassword(getLastTitle());
                  commErrorCode = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
            }
            if (sshSession) {
              // 509: SSH server asks for keyboard-interactive authentication
              if (commErrorCode == 509) {
                logger.send_to_log("startSessionTelnet() processing SSH Keyboard-Interactive Authentication");
                // Keyboard-interactive answers come from processSshInteractive, and a first answer
                // of {RESET} cancels.
                String[] userAuthResponse = processSshInteractive(vtclSession.getUserauthInfoRequest());
                if (userAuthResponse[0] != null && userAuthResponse[0].equals("{RESET}")) {
                  logger.send_to_log("startSessionTelnet() Keyboard-Interactive cancelled");
                  commErrorCode = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during Keyboard Interactive prompt");
                  commErrorCode = 508;
                }
                else {
                  vtclSession.setUserauthInfoResponse(userAuthResponse);
                  commErrorCode = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
            }
            // Codes 502 to 508 end the attempt; for an SSH 508 the disconnect reason property is
            // also logged.
            if (commErrorCode >= 502 &&
              commErrorCode <= 508) {
              logger.send_to_log("startSessionTelnet() Connection Error: " + commErrorCode);
              if (sshSession) {
                if (commErrorCode == 508) {
                  String connectReason = vtclSession.getProperties().getProperty("KEY_SSH_DISCONNECT_REASON");
                  if (connectReason == null) {
                    connectReason = "(unknown)";
                  }
                  logger.send_to_log("startSessionTelnet() SSH Disconnected: " + connectReason);
                }
              }
              vtclSession.disconnect();
              vtclSession.dispose();
              return false;
            }
            // When the startup thread has stopped and an error code is set, the attempt fails
            // unless the connection became ready anyway.
            if (!startupThread.isRunning() && commErrorCode > 0) {
              if (!vtclSession.IsCommReady()) {
                vtclSession.disconnect();
                vtclSession.dispose();
                return false;
              }
              else {
                commErrorCode = 0;
              }
            }
            // After 10 s without progress, SSH fails at once. Telnet asks retry or quit, and retry
            // restarts the timer, redraws the connecting screen and restarts the thread if it has
            // finished.
            if ((new Date().getTime()-startTimer) >= 10000) {
              if (sshSession) {
                startupThread.requestStop();
                vtclSession.disconnect();
                vtclSession.dispose();
                return false;
              }
              else {
                String response = handleStartTimeout2();
                if (response.equals("quit")) {
                  startupThread.requestStop();
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
              }
              commStatus = 0;
              startTimer = new Date().getTime();
              terminal.clearScreen();
              terminal.sendXYPrint(0, 0, "Examplesoft", 2);
              terminal.sendXYPrint(0, 1, "Connecting to:", 1);
              terminal.sendXYPrint(0, 2, settings.getHostName() + "...", 1);
              if (!startupThread.isRunning()) {
                startupThread = null;
                startupThread = new StartupThread();
                startupThread.start();
              }
            }
          }
        } while (!vtclSession.IsCommReady());
        // SSH waits 500 ms and then needs the local listener to report connected.
        if (sshSession) {
          try {Thread.sleep(500);} catch(InterruptedException e) {}
          if (!commListener.isConnected()) {
            logger.send_to_log("startSessionTelnet() SSH Session is not connected.");
            vtclSession.disconnect();
            vtclSession.dispose();
            return false;
          } 
          else {
            String connectMethod = vtclSession.getProperties().getProperty("KEY_SSH_AUTHENTICATION");
            if (connectMethod == null) {
              connectMethod = "";
            }
            logger.send_to_log("startSessionTelnet() SSH Authentication Method: " + connectMethod);
            // The SSH user ID can be recorded as the terminal's user name.
            if (settings.isTrackSshUserId()) {
              terminal.setUsername(lastInput, "Recorded via SSH Login");
            }
          }
        }
        // Devices with the host flag need the 8859_1 encoding.
        if (terminal.isHostFlag()) {
          logger.send_to_log("startSessionTelnet() using '8859_1" + "' JRE Encoding, required for devices supporting Extended Attributes.");
          terminal.setEncoding("8859_1");
        }
        vtclSession.UnRegisterCommEvent(commListener);
      }
      // Marks the session as started; NotifyStop and isRedirectPending rely on it.
      setPaused(true);
      return true;
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in startSessionTelnet: " + ex);
    }
    finally {
      // On every path, the startup thread is asked to stop and waited for in 20 ms steps before
      // returning.
      if (startupThread.isRunning()) {
        logger.send_to_log("startSessionTelnet() waiting for Startup Thread to complete");
        startupThread.requestStop();
        do {
          try {
            if (startupThread.isRunning()) {
              Thread.sleep(20);
            }
          }
          catch (Exception ex) {} 
        }
        while (startupThread.isRunning());
      }
	    startupThread = null;
    }
    return false;
  }

  /**
   * Replaces variables in text, first with the field manager's values and then with the
   * recognizer's. Before initListeners the text is returned unchanged.
   */
  public String translate(String textValue) {
    if (psListener == null) {
      return textValue;
    }
    String result = textValue;
    result = psListener.getFieldManager().substituteVariables(result);
    result = psListener.substituteVariables(result);
    return result;
  }

  /**
   * Sleeps for the given time and always clears busy afterwards, which ends a post-scan delay.
   */
  private void pause(long timeMillis) {
    try {
      Thread.sleep(timeMillis);
    }
    catch (InterruptedException ie) {}
    finally {
      busy = false; 
    }
  }

  /**
   * Waits until a key or tap arrives; commands and scans are ignored, and an IO error ends the
   * wait.
   */
  private void waitForAnyKey() {
    try {
      logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");
      boolean finished = false;
      do {
        terminal.processDeviceInput(0);
        if (terminal.getInputType() == 0 ||
            terminal.getInputType() == 3) {
          finished = true;
        }
      } while (!finished);
    }
    catch (IOException ioe) {
      logger.system_out_write("TalteLorVTACLSession IOException in waitForAnyKey: " + ioe.toString());
    }      
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in waitForAnyKey: " + ex.toString());
    }      
  }  

  // ===============
  // VTACL Listeners
  // ===============

	private class StartupThread extends Thread {		
    /**
     * Connects on its own thread so startSession can keep polling and prompting. running and
     * stopRequested are volatile because startSession reads and writes them from the session
     * thread.
     */
    private volatile boolean running = false;
	  private volatile boolean stopRequested = false;
		public StartupThread() {
			super("TalteLorVTACLSession StartupInternal");
		}
    @Override
    public void run() {
      logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
      // running becomes true only once run starts, and false again when the wait below ends.
      running = true;
      vtclSession.connect();
      logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
      // Waits in 20 ms steps until a stop is requested, the connection is ready, or it is no
      // longer started.
      do {
        try {
          Thread.sleep(20);
        }
        catch (Exception ex) {}
      } while (!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
      logger.send_to_log("TalteLorSessionStartupInternal() complete." +
                         " Started=" + vtclSession.IsCommStarted() +
                         ", Ready=" + vtclSession.IsCommReady());		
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
   * Receives connection callbacks. NotifyEvent keeps the connected flag, NotifyStop shows a
   * message when a joined shared or monitored session stops, and NotifyError stores the error
   * number in commErrorCode for startSession and runSession.
   */
  private class CommEventListener implements VTCLCommNotify {
    boolean connected = false;
    public CommEventListener() {
      super();
    }
    public boolean isConnected() {
      return connected;
    }
    public void NotifyEvent(VTCLConnection conn, boolean commIsReady) {
      // called when the communication becomes ready or unready.
      try {
        connected = commIsReady;
        logger.send_to_log("TalteLorVTACLSession CommEvent: connected = " + connected);
      }
      catch (Exception ex) {}
    }
    public void NotifyStop(VTCLConnection conn, int reason) {
      // The comm session terminated with the specified reason.
      try {
        logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Reason = " + reason);
        // Acts only for a shared session that has started (paused is true), with stop reason 1,
        // and only once, because setUnowned marks it.
        if (terminal.isSharedSession() &&
            isRedirectPending() &&
            reason == 1 &&
            !oiaListener.isUnowned()) {
          oiaListener.setUnowned(true);
          int displayRow = psListener.getMessageLocation(2);
          if (terminal.isMonitorActive()) {
            logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Monitored Session Terminated, displaying message");
            terminal.sendXYPrint(0, displayRow, " MONITOR TERMINATED", 6);
          }
          else {
            logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Shared Session Terminated, displaying message");
            terminal.sendXYPrint(0, displayRow, " SHARING TERMINATED", 6);
          }
          terminal.sendXYPrintC(0, displayRow+1, " Press any key... ", 6, 0, 0, 3);
          // Waits up to 30 s in one-second pauses, leaving early once the screen listener reports
          // a change. It then stops the listener and unsuspends the terminal.
          for (int i = 0; i < 30; i++) {
            pause(1000);
            if (psListener.isDirty()) {
              break;
            }
          }
          psListener.requestStop();
          if (terminal != null) {
            terminal.setSuspended(false);
          }
          return;
        }
      }
      catch (Exception exOIA) {}
    }
    public void NotifyError(VTCLConnection conn, VTCLErr errObject) {
      // Called when the communication layer reports an error.
      try {
        // After a user cancel (9998), later errors are ignored so runSession reports the cancel.
        if (commErrorCode == 9998) {
          return;
        }
        else {
          // 500 and 501 ask for a user ID and a password, and 509 asks for keyboard-interactive
          // answers. All are logged and left for startSession to act on.
          commErrorCode = errObject.GetMsgNumber();
          if (commErrorCode == 500 ||
              commErrorCode == 501) {
            logger.send_to_log("SSH Server requesting Password Authentication: " + commErrorCode);
          } 
          else if (commErrorCode == 509) {
              logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: " + commErrorCode);
          } 
          else {
            logger.send_to_log("TalteLorVTACLSession CommError: " + commErrorCode);
          }
        }
      }
      catch (Exception ex) {}
    }
  }

}
