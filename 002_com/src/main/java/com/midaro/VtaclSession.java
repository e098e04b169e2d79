package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public final class VtaclSession {
	static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
	protected static final int ACTION_SHOW = 1;
	protected static final int INPUT_SCAN = 2;
	protected static final int INPUT_TAPSPOT = 3;
	protected static final int INPUT_VOICE = 4;
	protected static final int STATE_CLOSED = 5;
	
	private static int bufferSize = 450;
	
	private EspLinkDevice deviceConfig;
	private DeviceSession terminal;
	
	private TalteLorHost settings;
	private EspLinkKeyboard keyboardMap;
		
	private OiaNotifyHandler oiaListener;
	private VTCLPS presentationSpace;
	private ScreenRecognizer psListener;
	private VTCLSession vtclSession;
	private ProtocolEventHandler protocolListener;
	private PrinterEventHandler printListener;
	private VTCLOIA oia;
	
	private String lastInput = "";
	private String keyCodeText = "";
	private CommEventListener commListener;
	private TalteLorLogger logger;
	private boolean refreshPending = false;
	private boolean connected = false;
	private boolean inKeyboardTest = false;
	private boolean discardOutput = false;
	private ArrayList regexGroups;
	private boolean closing = false;
	private boolean multiSession = false;
	private String statusText = "";
	private long inputTimeout = 0;
	private long idleSince = 0;
	private long commandCount = 0;
	private long lastActivity = 0;
	private long elapsed = 0;
	private long idleTime = 0;
	private int counter = 0;
	private int errorCount = 0;
	private int attemptCount = 0;
	private boolean initialized = false;
	private String label;
	private boolean busy = false;
	private boolean hasStarted = false;
	private boolean paused = false;
	private boolean autoReconnect = false;
	private int retryCount = 0;
	private boolean commStarted = false;
	private boolean binaryMode = false;

	private class StartupThread extends Thread {

		private boolean running = false;
		private boolean stopRequested = false;

		public StartupThread() {
			super("TalteLorVTACLSession StartupInternal");
		}

		/**
		 * connect() is followed by a 20 ms poll until comm is ready, comm stops being started, or
		 * a stop is requested. The do-while sleeps at least once even if comm never started.
		 */
		public void run() {
			logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
			running = true;
			vtclSession.connect();
			logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
			do {
				try {
					sleep(20);
				} catch (Exception e) {
					;
				}
			} while(!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted() );
			logger.send_to_log("TalteLorSessionStartupInternal() complete. Started=" +
					vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady());
			// running stays true for the whole poll, so isRunning() reports whether startup is
			// still waiting.
			running = false;
		} //run

		public boolean isRunning() {
			return running;
		} //isRunning


		public void requestStop() {
			stopRequested = true;
		} //requestStop

	} //StartupThread

	public VtaclSession(DeviceSession terminal, EspLinkDevice group,
							boolean multisession, int lvl, boolean doRefresh, boolean started) {
		super();
		this.terminal = terminal;
		this.deviceConfig = group;
		this.setStartedFlag(multisession);
		this.setRefreshPending(doRefresh);
		this.setPaused(false);
		this.setBusy(started);
		regexGroups = new ArrayList();
		try {
			logger = new TalteLorLogger("logs/TalteLorSession." + terminal.getLogName() + ".log", multisession, lvl);
		} catch (java.io.IOException e) { }
	}

	private void callProgram2(int buttonNumber) {
		try {
			String buttonTitle = deviceConfig.getCallName(buttonNumber);
			String buttonFilename = deviceConfig.getCallArg(buttonNumber);
			String buttonProgram = deviceConfig.getCallValue(buttonNumber);
			// Nothing is displayed, stored or run unless a program is configured for this button
			// number.
			if (!buttonProgram.equals("")) {
				if (!buttonTitle.equals(""))
					terminal.displayAttributedText(0, 0, buttonTitle, 6, 0, 0, 0);
				if (!buttonFilename.equals("")) {
	//	Get the current Presentation Space Screen
					char[] hostScreen = new char[(psListener.getLength() * psListener.getColumns())+1];
					presentationSpace.GetScreen(hostScreen, hostScreen.length, 1);
					logger.send_to_log("callProgram is storing file as '" + buttonFilename + "'");
	//	Store the screen in the file on the device
					if (terminal.openFile(0, buttonFilename, 0L, false)) {
						String result = "";
						int cRecord = 400;
						boolean writeOk = true;
						// The last record is shortened so that new String never reads past the end
						// of the buffer.
						for(int cBegin = 0, cEnd = cRecord; cBegin < hostScreen.length; cBegin += cRecord, cEnd += cRecord) {
							if (cEnd <= hostScreen.length)
								result = new String(hostScreen, cBegin, cRecord);
							else
								result = new String(hostScreen, cBegin, hostScreen.length - cBegin);
							if (terminal.writeFile(result) < 0) {
								logger.send_to_log("callProgram not could write to file '" + buttonFilename + "' on device.");
								writeOk = false;
								break;
							}
						} //for
						// The file is closed even after a failed write. writeOk reports whether
						// every record was written.
						terminal.closeFile(writeOk, false);
						logger.send_to_log("callProgram has stored file");
					}
					else
						logger.send_to_log("callProgram could not open file '" + buttonFilename + "' on device.");
				}

				buttonProgram = EspUtility.processSubstitutions(buttonProgram,
																terminal.getDeviceName().trim(), terminal.getUserName(),
																terminal.getMacAddress(), terminal.getSerialNumber(),
																terminal.getTerminalType(),
																terminal.getClientId(), logger, regexGroups);
				logger.send_to_log("callProgram is calling program '" + buttonProgram + "'");
				if (!terminal.runProgram(false, false, buttonProgram, true, false))
					logger.send_to_log("callProgram could not call '" + buttonProgram + "' on device.");
				else
					logger.send_to_log("callProgram program call has completed");
			} else {
				logger.send_to_log("callProgram number " + buttonNumber + " has no program defined.");
			}
		}
		catch (Exception e) { logger.system_out_write("TalteLorVTACLSession Exception in callProgram: " + e); }
		finally {
			logger.send_to_log("--------------------------------------------------");
			logger.send_to_log("callProgram() needs to refresh the current screen.");
			psListener.refreshCurrentScreen(presentationSpace);
			psListener.refreshOIALine(oiaListener);
		}
	}

	private boolean checkConnection() {
		boolean seatOkay = true;
		String seatText = "Check Connection Failure";
		boolean displayedRequest = false;
		char newRequestType = '1';
		char lastRequestType = '0';
		// The admin console and session number 999 skip seat counting and always connect.
		if (terminal.isAdminConsole()) {
			LicenseManager.getInstance().calcSeatCounts(null);
			logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
			return true;
		} //admin console
		if (terminal.getSessionNumber() == 999) {
			LicenseManager.getInstance().calcSeatCounts(null);
			logger.send_to_log("checkConnection - TE Multi-Session is allowed for this SLUID.");
			return true;
		} //session number 999
//		Check the seat, retrying after each seat pool request
		do {
			String seatCount = LicenseManager.getInstance().calcSeatStatus(isFirstLoad(),
																			terminal.getSessionNumber(), logger,
																			terminal.getClientVersion(), terminal.getDeviceType(),
																			false, terminal.getDeviceModel(), terminal.getPlatform());
			seatOkay = false;
			seatText = "Authenticate Failure";
			setSessionLabel(seatText);
			int availOffset = 0;
			try {
				StringTokenizer st = new StringTokenizer(seatCount, ",");
				// The seat status must be exactly two comma-separated tokens, a result code and a
				// number. Any other shape returns false, leaving the "Authenticate Failure" label
				// set above.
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
			// Codes 1, 2, 3 and 5 grant a seat and store the trailing number through
			// setRetryCount. Code 2 also marks the session as closing.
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
				break;
			}
			logger.send_to_log(seatText);
			if (!LicensePoolProcessor.getInstance().isPoolEnabled()) {
				logger.send_to_log("No Pool Server is available");
				break;
			}
			// The pool request type advances '1', then '2', then '0'. Once a request has been made
			// and the next type is '0', both pool requests have been tried and the loop gives up
			// with the shortage result.
			if (lastRequestType != '0' && newRequestType == '0') {
				logger.send_to_log("Both Pool Requests have already been processed, no further seats available.");
				break;
			}
			if (!displayedRequest) {
				logger.send_to_log("Displaying Pool Request Screen");
				terminal.clearScreen();
				terminal.displayText(0, 0, "Examplesoft", 2);
				terminal.displayText(0, 2, "Requesting Seats", 1);
				terminal.displayText(0, 3, "Please wait...", 1);				
				displayedRequest = true;
			}
			// While the pool is busy, wait up to 10 rounds of a 50 ms keep-alive plus a 950 ms
			// pause, roughly 10 seconds. The continue re-checks the seat without advancing the
			// request type.
			if (LicensePoolProcessor.getInstance().isBusy()) {
				int tCount = 10;
				while(LicensePoolProcessor.getInstance().isBusy() && tCount > 0) {
					logger.send_to_log("Pool Request is busy, waiting...");
					terminal.sendKeepAlive(50);
					pause(950L);
					tCount--;
				}
				if (tCount <= 0) {
					logger.send_to_log("Pool Request busy and expired after waiting 10 seconds, no further seats available.");
					break;
				}
				continue;
			}
			// Record the type being tried before advancing, so the check above can tell that both
			// requests are used up.
			lastRequestType = newRequestType;
			String poolText = "";
			// On a first load no single-session request is sent, but the type still advances to
			// '2', so only the dual-session request goes out.
			if (newRequestType == '1' && !isFirstLoad()) {
				logger.send_to_log("Requesting Single Session Pool Seats Now");
				poolText = LicensePoolProcessor.getInstance().processPoolRequest2('3', newRequestType, 
																					logger, terminal);
			}
			else if (newRequestType == '2') {
				logger.send_to_log("Requesting Dual Session Pool Seats Now");
				poolText = LicensePoolProcessor.getInstance().processPoolRequest2('3', newRequestType,
																					logger, terminal);
			}
			if (poolText.startsWith("ERROR: "))
				logger.send_to_log("Pool Seats Request Processing " + poolText);
			if (newRequestType == '1')
				newRequestType = '2';
			else
				newRequestType = '0';
		}
		while (true);
		return seatOkay;
	}

	/**
	 * Zeroes the per-input counters that getDeviceInput3 increments.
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
		 * After this, methods that use terminal, logger or the listeners throw
		 * NullPointerException.
		 */
		protected void release() {
		deviceConfig = null;
		terminal = null;
		settings = null;
		keyboardMap = null;
		oiaListener = null;
		presentationSpace = null;
		psListener = null;
		setVtclSession(null);
		printListener = null;
		protocolListener = null;
		oia = null;
		logger = null;
		commListener = null;
	}

		protected void clearRegexMatches2() {
			logger.send_to_log("clearRegexMatches() is clearing the Regex Groups.");
			regexGroups.clear();
	}

//	Shows a session start error, then waits for the user
	private void reportError(String eNumber, String eDescription, boolean doLog) {
		logger.send_to_log("Error Code: " + eNumber + ", " + eDescription);
		// Session end is sent to the Reporter at most once, guarded by the terminal's reported
		// flag, which getDeviceInput3 checks as well.
		if (doLog && !terminal.isSessionEndReported()) {
			Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getConnectionId(),
				(eNumber + " - " + eDescription));
			Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
				terminal.getConnectionId(), terminal.getClientId(), eNumber + " - " + eDescription);
			terminal.setSessionEndReported(true);
		}
		if (eNumber.equals("eSP0003"))
			terminal.setScreenTitle(eNumber + "-VT-SMARTTE");
		else
			terminal.setScreenTitle(eNumber);
		if (terminal.supportsDialogs()) {
			String jsError = "";
			if (isFirstLoad() && 
					terminal.getSessionNumber() != 0)
				jsError = "Second Session Failed\n\r\n\r";
			else
				jsError = "Session Start Failed\n\r\n\r";
			jsError += ("Code: " + eNumber);
			jsError += "\n\r" + eDescription;
			if (eNumber.equals("eSP0005"))
				jsError += ("\n\r\n\rAttempted WSID: " + deviceConfig.getWorkstationId());
			terminal.showMessageBox("Examplesoft", jsError, "OK", "[key=003100]", "", "");
		}
		else {
			terminal.clearScreen();
			terminal.displayText(0, 0, "Examplesoft", 2);
			if (isFirstLoad() && 
				terminal.getSessionNumber() != 0)
				terminal.displayText(0, 1, "Second Session Failed", 1);
			else
				terminal.displayText(0, 1, "Session Start Failed", 1);
			terminal.displayText(0, 2, "Code: " + eNumber, 1);
			terminal.displayText(0, 3, eDescription, 1);
			terminal.displayText(0, 5, " Press any key....   ", 1);
		}
		// For eSP0005 the attempted workstation ID is also written on rows 7 and 8, below the
		// error text.
		if (eNumber.equals("eSP0005")) {
			terminal.displayText(0, 7, "Attempted WSID:", 1);
			terminal.displayText(0, 8, deviceConfig.getWorkstationId(), 1);
		}
		// For license, logon, compatibility, menu-timeout and device errors, wait up to 30
		// one-second reads. Any input or an I/O error returns early. All other errors wait for a
		// key.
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
			for( int i = 0; i < 30; i++ ) {
				try {
					terminal.waitForInput(1000);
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

	private String getLastError() {
		return label;
	}

	protected String getDeviceName() {
		return deviceConfig.getGroupDescription();
	} //getDeviceName

	/**
	 * Return contract: "{RESET}" ends the session, "{INACTIVITY}" means the inactivity timeout
	 * expired, "" means the input was consumed or ignored, and a bracketed string is a mnemonic.
	 * Any other string is literal text.
	 */
	private String getDeviceInput3() {
		String _dName = "getDeviceInput()";
		// A field-level inactivity timeout takes precedence. Zero falls back to the host setting,
		// and the value is in seconds, so 30 waits 30000 ms.
		int InactivityTimeout = psListener.getFieldManager().getInactivityTimeout();
		if (InactivityTimeout == 0)
			InactivityTimeout = settings.getInactivityTimeout();
		try {
			String thisCode = "";
			String thisKey = "";
			int barType = 0;
			String scanData = "";
			String tapData = "";
			terminal.waitForInput(InactivityTimeout * 1000);
			if (oiaListener.isDisconnected()) {
				if (!terminal.isSessionEndReported()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getConnectionId(), 
							"Telnet Host Ended the Session");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
							terminal.getConnectionId(), terminal.getClientId(), "Telnet Host Ended the Session");
					terminal.setSessionEndReported(true);
				}
				logger.send_to_log(_dName + " detected Disconnected Session, returning {RESET}.");
				return "{RESET}";
			}
//			Has the Session Entered Protocol Monitor Mode? Respond Only to a Request to Exit the Monitor
			if (terminal.isMonitorEnabled() && terminal.isMonitorActive()) {
				int wdsAction = terminal.getInputType();
				if (wdsAction == 1 && terminal.getInputData().equals("[device-exit]")) {
					logger.send_to_log(_dName + " detected request to terminate Monitor, returning {RESET}.");
					return "{RESET}";
				}
				return "";
			}
			psListener.beginInput();
			thisKey = terminal.getKeyCode();
			// Input type codes: 0 key, 1 command, 2 scan, 3 tap, 4 voice and 5 cursor move.
			int wdsAction = terminal.getInputType();
			if (wdsAction == INPUT_SCAN) {
				barType = terminal.getBarcodeType();
				thisCode = terminal.getInputData();
				if (thisCode == null || thisCode.length() <= 0) {
					// inputTimeout serves here as the running count of scans.
					logger.send_to_log(_dName + " SCAN (#" + (++inputTimeout) + ") barType = " + barType + ", length = 0, Ignoring empty SCAN input.");
					return "";
				}
				// A trailing carriage return from the scanner is dropped before the barcode value
				// is processed.
				if (thisCode.charAt(thisCode.length()-1) == '\r')
					thisCode = StringUtils.left(thisCode, thisCode.length()-1);
				scanData = getScanValue2(thisCode, barType);
				thisKey = terminal.decodeInput(scanData);
				logger.send_to_log(_dName + " SCAN (#" + (++inputTimeout) + ") barType = " + barType + ", length = " + thisKey.length() + ", scanData = '" + thisKey + "'");
			} //SCAN
			else if (wdsAction == 0) {
					// In this method, idleSince counts keys, lastActivity counts taps, elapsed
					// counts taps that produced data, and idleTime counts voice and cursor-move
					// input.
					idleSince += 1;
				thisKey = keyboardMap.translateKey(thisKey);
//			Apply any Key Mapping Overrides
				thisKey = settings.translateSessionKeyMapping(thisKey);
				// A lone NUL key is discarded only when the host is set to reject null characters.
				if (thisKey.length() == 1 && thisKey.charAt(0) == 0 && settings.isRejectNullChars()) {
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") Rejecting null character, keycode = " + thisKey);
					thisKey = "";
				}
				if (thisKey.length() > 0) { //KEYSTROKE
					String keyValue = psListener.getFieldManager().translateKeyMnemonic(thisKey);
					// Any value starting with "[*api" (case-insensitive) is handled here by
					// processMappedHostApi and is not passed to the host.
					if (keyValue.toLowerCase().startsWith("[*api")) {
						logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getKeyCode() + "', thisKey = '" + keyValue + "'");
						processMappedHostApi(keyValue);
						return "";
					}
					// Case rules apply only to single characters. A selected field's case setting
					// wins unless it is "*HOST"; otherwise caps lock upper-cases the character.
					if (keyValue.length() == 1) {
						if (psListener.getFieldManager().isFieldSelected() && !psListener.getFieldManager().getCaseSetting().equals("*HOST"))
							keyValue = psListener.getFieldManager().applyCaseSetting(keyValue);
						else {
							if (settings.isCapsLock())
								keyValue = keyValue.toUpperCase();
						}
					}
					String keyResult = EspUtility.processSubstitutions(keyValue, terminal.getDeviceName().trim(), terminal.getUserName(), terminal.getMacAddress(), terminal.getSerialNumber(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
					thisKey = terminal.decodeInput(keyResult);
				} //KEYSTROKE
				if (thisKey.length() > 0 && thisKey.charAt(0) == 0)
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getKeyCode() + "', thisKey = 0x00");
				else
					logger.send_to_log(_dName + " KEY (#" + idleSince + ") keyCode = '" + terminal.getKeyCode() + "', thisKey = '" + thisKey + "'");
			} //KEYSTROKE
			else if (wdsAction == INPUT_TAPSPOT) {
				lastActivity += 1;
				tapData = "";
				if (psListener.hasActiveField()) {
					// Tapping moves the cursor when the tap setting is "true", or when it is
					// "default" and the keyboard map is enabled.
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
					thisKey = EspUtility.processSubstitutions(tapData, terminal.getDeviceName().trim(), terminal.getUserName(), terminal.getMacAddress(), terminal.getSerialNumber(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
					logger.send_to_log(_dName + " TAPSPOT tapData = '" + thisKey + "'");
					if (thisKey.toLowerCase().startsWith("[*api")) {
						processMappedHostApi(thisKey);
						return "";
					}
					return (thisKey);
				}
				else
					return "";
			} //TAP
			else if (wdsAction == 1) {
				String thisMnemonic = terminal.getInputData();
//	Do Not Translate Certain Commands
				if (!thisMnemonic.equals("[renegotiate]") && !thisMnemonic.equals("[reconnect]") && !thisMnemonic.equals("[redisplay]"))
					thisMnemonic = psListener.getFieldManager().translateCommand(thisMnemonic, regexGroups);
				thisKey = EspUtility.processSubstitutions(thisMnemonic, terminal.getDeviceName().trim(), terminal.getUserName(), terminal.getMacAddress(), terminal.getSerialNumber(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
				commandCount += 1;
				logger.send_to_log(_dName + " COMMAND (#" + commandCount + ") Mnemonic = '" + thisKey + "'");
				if (thisKey.toLowerCase().startsWith("[*api")) {
					processMappedHostApi(thisKey);
					return "";
				}
			} //Mnemonic
			else if (wdsAction == INPUT_VOICE) {
				idleTime += 1;
				thisCode = EspUtility.processSubstitutions(terminal.getInputData(),
															terminal.getDeviceName().trim(), terminal.getUserName(),
															terminal.getMacAddress(), terminal.getSerialNumber(),
															terminal.getTerminalType(),
															terminal.getClientId(), logger, regexGroups);
				thisCode = terminal.decodeInput(thisCode);
				thisKey = psListener.getFieldManager().translateCommand(thisCode, regexGroups);
				logger.send_to_log(_dName + " VOICE Command = '" + thisKey + "'");
			} //VOICE
			else if (wdsAction == 5) {
				idleTime += 1;
				int wdsColumn = terminal.getCursorColumn();
				int wdsRow = terminal.getCursorRow();
				logger.send_to_log(_dName + " CURSORMOVE Column = " + (wdsColumn) + ", Row = " + (wdsRow));
				logger.send_to_log(_dName + " CURSORMOVE not supported for VT Emulation");
				return "";
			} //CURSORMOVE
//	Handle All Keyboard Menu Processing Here
			if (thisKey.equals("[keyboard menu]")) {
				String kbHotspot = terminal.getScreenTitle();
				terminal.setScreenTitle("Key List");
				thisKey = keyboardMap.showKeyMenu2(terminal);
				terminal.setScreenTitle(kbHotspot);
				// "{RESET}" from the key menu runs the inactivity script. Any other choice needs
				// the screen redrawn, because the menu covered it.
				if (thisKey.equals("{RESET}"))
					processSessionInactivityScript2();
				else {
					logger.send_to_log("-------------------------------------------------------------------------");
					logger.send_to_log(_dName + " needs to refresh the current screen after Keyboard Menu.");
					psListener.refreshCurrentScreen(presentationSpace);
					psListener.refreshOIALine(oiaListener);
				}
				if (thisKey.startsWith("[hex "))
					thisKey = EspUtility.processSubstitutions(thisKey, terminal.getDeviceName().trim(), terminal.getUserName(), terminal.getMacAddress(), terminal.getSerialNumber(), terminal.getTerminalType(), terminal.getClientId(), logger, regexGroups);
				String followKey = psListener.getFieldManager().translateKeyMnemonic(thisKey);
				if (followKey.toLowerCase().startsWith("[*api")) {
					processMappedHostApi(followKey);
					return "";
				}
				return (followKey);
			}
			// Bracketed values are mnemonics. A lone bracket is doubled so it is sent as a literal
			// character rather than starting or ending a mnemonic.
			if (thisKey.startsWith("[") && thisKey.endsWith("]"))
				return thisKey;
			if (thisKey.equals("["))
				thisKey = "[[";
			else if (thisKey.equals("]"))
				thisKey = "]]";
			return thisKey;
		} //try
		catch (java.net.SocketTimeoutException e) {
			logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in getDeviceInput: " + e);
			if (InactivityTimeout == 0) {
				InactivityTimeout = psListener.getFieldManager().getInactivityTimeout();
			}
			if (InactivityTimeout > 0) {
				logger.send_to_log("Session for " + terminal.getDeviceName() + " has encountered an inactivity timeout of " + InactivityTimeout + " seconds. This session is being terminated by Examplesoft due to inactivity.");
				logger.alert_write("warning", "The session for " + terminal.getDeviceName() + " has been terminated by Examplesoft due to inactivity.", "The session encountered an inactivity timeout of " + InactivityTimeout + " seconds and the session has been terminated.");
				if (!terminal.isSessionEndReported()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getConnectionId(), "Session Inactivity Timeout");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),
							terminal.getConnectionId(), terminal.getClientId(), "Session Inactivity Timeout");
					terminal.setSessionEndReported(true);
				}
				return "{INACTIVITY}";
			}
			else {
				if (!terminal.isSessionEndReported()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getConnectionId(), "Session Socket Timeout");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), 
							terminal.getConnectionId(), terminal.getClientId(), "Session Socket Timeout");
					terminal.setSessionEndReported(true);
				}
				return "{RESET}";
			}
		}
		catch (java.io.IOException e) {
			if (!terminal.isSessionEndReported()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), 
							terminal.getConnectionId(), "Session IO Exception");
					Reporter.getInstance().sendSessionEnd(terminal.getSessionId(),
							terminal.getConnectionId(), terminal.getClientId(), "Session IO Exception");
					terminal.setSessionEndReported(true);
			}
			logger.send_to_log(_dName + " IOException: " + e);
			return "{RESET}";
		}
		catch (Exception e) {
			if (terminal.isHandlerTerminated()) {
				if (!terminal.isSessionEndReported()) {
					Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(),
							terminal.getConnectionId(), "Handler Terminated");
					Reporter.getInstance().sendSessionEnd(
							terminal.getSessionId(), terminal.getConnectionId(), terminal.getClientId(), "Handler Terminated");
					terminal.setSessionEndReported(true);
				}
				logger.send_to_log("Session for " + terminal.getDeviceName() + " being terminated");
				return "{RESET}";
			}
			logger.system_out_write("TalteLorVTACLSession Exception in getDeviceInput: " + e);
			return "";
		}
	}

	protected TalteLorHost getKeyboard() {
		return settings;
	}

	protected TalteLorLogger getLogger() {
		return logger;
	}

		public String buildLogName(Properties p) {
			String logName = terminal.getDeviceName();
			if (terminal.isIpLogNaming())
				logName = terminal.getDeviceInetAddress().getHostAddress() + "-" + terminal.getDeviceName();
			// log_naming "sid" names the log by session ID alone. "dip.sid" appends the session ID
			// to the device name, or to the address and device name when IP naming is on.
			if (p.getProperty("log_naming") != null) {
				if (p.getProperty("log_naming").equals("sid"))
					logName = terminal.getSessionId();
				else if (p.getProperty("log_naming").equals("dip.sid")) {
					if (terminal.isIpLogNaming())
						logName = terminal.getDeviceInetAddress().getHostAddress() + "-" + terminal.getDeviceName() + "." + terminal.getSessionId();
					else
						logName = terminal.getDeviceName() + "." + terminal.getSessionId();
				}
			}
			// Colons become dots so IPv6 addresses can be used in file names, for example
			// "fe80::1" becomes "fe80..1".
			return logName.replace(":", ".");
		}

	protected String getDeviceAddress() {
		return deviceConfig.getLongAddress();
	}

}
