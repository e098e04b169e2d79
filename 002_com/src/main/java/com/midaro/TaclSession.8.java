package com.midaro;

import com.taltelor.TCL.TCLCommNotify;
import com.taltelor.TCL.TCLConnection;
import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Runs a TACL host session for one mobile device.
 */
public final class TaclSession {

	static final String copyright = "(c) Copyright 2001-2024 Nimbus Corporation. All rights reserved.";

	private EspLinkDevice device; 		// Mobile Terminal
	private SessionConfig settings;		// Session settings
	private DeviceSession session; 		// Mobile Session Object
	private TCLSession tclSession; 		// TACL Host Session Object
	private TaclPrinterHandler printListener;
	private TclOiaStatusListener oiaListener; // TACL OIA Status Listener
	private RecognitionProcessor psListener;  // TACL Recognition Processor
	private TCLPS tclPs;				// Current Host Presentation Space
	private TCLOIA oia;					// Current Host Operator Info Area
	private KeepAliveTimer keepAlive;	// Keep-Alive Timer
	private TalteLorLogger logger;	// Event Logger
	private String deviceName2;

	private int pendingCount = 0;
	private boolean charMode = false;
	private boolean deferred = false;
	private boolean hostConnected = false;
	private boolean inputReady = false;
	private String deviceName = "";
	private long keyCount = 0;
	private long startTime = 0;
	private long deadline = 0;
	private int retryCount = 0;

	protected static final int DEFAULT_TIMEOUT = 3;
	protected static final int INPUT_VOICE = 4;
	private int commErrorCode = 0;		// TACL error message number
	private String statusText = "";		// TACL error message text

	private boolean debug = false;


	/**
	 * Show a pop-up menu with info about this device.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showDeviceInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showDeviceInfo: Displaying Device Info");
			StringBuffer display = new StringBuffer();
			display.append("SLUID: " + session.getSluid());
			display.append(",MAC  : " + device.getMacAddress());
			display.append(",IP   : " + session.getIpAddress());
			display.append(",Group: " + device.getGroupDescription());
			// The seat total comes from the multi-seat count or the other seat count depending on
			// the seat mode.
			if(isMultiSeat()) {
				display.append(",Seat : " + getSeatNumber() + " of " + LicenseManager.getInstance().getMultiSeats());
			}
			else {
				display.append(",Seat : " + getSeatNumber() + " of " + LicenseManager.getInstance().getSmartTekSeats());
			}
			display.append(",Type : " + device.getDeviceType());
			// When the session row count differs from the device height, the device height is
			// shown in parentheses.
			if(session.getScreenRows() != device.getTerminalHeight()) {
				display.append(",Rows : " + session.getScreenRows() + " (" + device.getTerminalHeight() + ")");
			}
			else {
				display.append(",Rows : " + session.getScreenRows());
			}
			display.append(",Cols : " + session.getScreenCols());
			display.append(",Memry: " + device.getDeviceLabel());

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getScreenRows() - 1, session.getScreenCols() - 1, 9, false, "Device Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Device Info");

				// Store the menu items and display the device info
				if(session.setMenuText(handle, 9, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Device Info");
					// The inactivity timeout is multiplied by 1000 for the menu wait, for example
					// 300 gives 300000.
					choice = session.waitForMenuChoice(handle, 1, settings.getInactivityTimeout() * 1000);

				}
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in showDeviceInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Show the menu with device, session and version info and the device tests.
	 * @return  The last menu choice; -2 on timeout
	 */
	private int showEspMenu() {
		int choice = -1;
		String oldPrompt = session.getWindowTitle();
		// Captured before any menu is drawn so the recognition state can be put back when the menu
		// loop ends normally; it is not restored if an exception is thrown.
		RecognitionState.ScreenReformat reformat = psListener.getRecognitionState();

		try {

			// Show the menu again while an item returns a positive choice
			while(true) {

				// Set the caption
				session.setWindowTitle("SL Menu");

				// Create the device menu
				logger.send_to_log("Creating Nimbus Menu");
				int handle = session.createMenu(0, 0, session.getScreenRows() - 1, session.getScreenCols() - 1, 7, true, "Nimbus Menu");
				if(handle >= 0) {

					// Populate the menu
					logger.send_to_log("Adding Items to Nimbus Menu");

					// Store the menu items
					StringBuffer display = new StringBuffer();
					display.append("Device Info,");
					display.append("Session Info,");
					display.append("Version Info,");
					display.append("Keyboard Test,");
					display.append("Scanner Test,");
					display.append("Tap Spot Test,");
					display.append("Exit Menu");
					if(session.setMenuText(handle, 7, display.toString())) {

						logger.send_to_log("Nimbus Menu is initialized and stored.");

						// Display the menu
						logger.send_to_log("Displaying Nimbus Menu");
						choice = session.waitForMenuChoice(handle, 1, settings.getInactivityTimeout() * 1000);
						switch (choice) {
							// Timed out
							case -2 :
								// The timed-out message is logged only when an inactivity timeout
								// is configured.
								if(settings.getInactivityTimeout() > 0) {
									logger.send_to_log("showEspMenu: Menu has timed-out due to inactivity");
								}
								break;


							case 1 :
								logger.send_to_log("showEspMenu: User selected Device Info");
								session.setWindowTitle("Device Info");
								choice = showDeviceInfo();
								break;


							case 2 :
								logger.send_to_log("showEspMenu: User selected Session Info");
								session.setWindowTitle("Session Info");
								choice = showSessionInfo();
								break;


							case 3 :
								logger.send_to_log("showEspMenu: User selected Version Info");
								session.setWindowTitle("Version Info");
								choice = showVersionInfo();
								break;


							case 4 :
								logger.send_to_log("showEspMenu: User selected Keyboard Test");
								session.setWindowTitle("Keyboard Test");
								if(!runKeyboardTest()) {
									choice = -2;
								}
								break;


							case 5 :
								logger.send_to_log("showEspMenu: User selected Scanner Test");
								session.setWindowTitle("Scanner Test");
								if(!runScannerTest3()) {
									choice = -2;
								}
								break;


							case 6 :
								logger.send_to_log("showEspMenu: User selected Tap Spot Test");
								session.setWindowTitle("Tap Spot Test");
								if(!runTapSpotTest3()) {
									choice = -2;
								}
								break;


							case 7 :
								logger.send_to_log("showEspMenu: User selected Exit Menu");
								choice = 0;
								break;


							default :
								break;
						}
						// Submenus return their own choice, so any positive value redraws this
						// menu. Exit sets 0 and a failed test sets -2, and both leave the loop.
						if(choice > 0) {
							continue;
						}
					}
				}
				psListener.setReformattedScreen(reformat);
				break;
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session showEspMenu() error: " + ex);
		}
		finally {
			session.setWindowTitle(oldPrompt);
			// A timeout, including a failed test, runs the inactivity script instead of redrawing
			// the host screen. The title is restored in either case.
			if(choice == -2) {
				processSessionInactivityScript3();
			}
			else {
				logger.send_to_log("--------------------------------------------------");
				logger.send_to_log("showEspMenu() needs to refresh the current screen.");
				psListener.refreshCurrentScreen(tclPs);
				psListener.refreshStatusLine(oiaListener);
			}
		}

		return choice;
	}

	/**
	 * Show a pop-up menu with info about the current TESS Session.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showSessionInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showSessionInfo: Displaying Session Info");

			// Breaks the elapsed milliseconds into days, hours, minutes and seconds. For example
			// 93784000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds.
			long elapsed = System.currentTimeMillis() - session.getSessionStart();
			long day = elapsed / (24 * 3600 * 1000);
			long remain = elapsed - (day * 24 * 3600 * 1000);
			long hour = remain / (3600 * 1000);
			remain = remain - (hour * 3600 * 1000);
			long minute = remain / (60 * 1000);
			remain = remain - (minute * 60 * 1000);
			long second = remain / 1000;

			StringBuffer display = new StringBuffer();
			display.append("SID: " + session.getSessionNumber());
			display.append(",Grp: " + settings.getGroup());
			display.append(",Host: " + settings.getHostName());
			display.append(",Addr: " + settings.getAddress());
			display.append(",Port: " + settings.getPort(false));
			display.append(",Type: " + settings.getEmulation());
			display.append(",TID: " + session.getTerminalId());
			display.append(",Size: " + tclPs.GetSizeRows() + "x" + tclPs.GetSizeCols());
			// The name line is added only when the session name is not blank.
			if(session.getSessionName().trim().length() > 0) {
				display.append(",Name: " + session.getSessionName());
			}
			// Zeros are prefixed and the rightmost digits kept to give fixed-width fields, for
			// example day 1 shows as 0001.
			display.append(",Time: " + StringUtil.right("0000" + Long.toString(day),4));
			display.append(":" + StringUtil.right("00" + Long.toString(hour),2));
			display.append(":" + StringUtil.right("00" + Long.toString(minute),2));
			display.append(":" + StringUtil.right("00" + Long.toString(second),2));

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getScreenRows() - 1, session.getScreenCols() - 1, 9, false, "Session Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Session Info");

				// Store the menu items and display the session info
				if(session.setMenuText(handle, 9, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Session Info");
					choice = session.waitForMenuChoice(handle, 1, settings.getInactivityTimeout() * 1000);
				}
			}
		}
		catch (Exception ex) {
			logger.send_to_log("Nimbus TACL Session Exception in showSessionInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Show a pop-up menu with server, client and license version info.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showVersionInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showVersionInfo: Displaying Version Info");
			StringBuffer display = new StringBuffer();
			display.append("Server : " + ServerConfig.productVersion);
			display.append(" (");
			display.append(ServerConfig.productCode);
			// The build is shown only on a 1.8 runtime. NoSuchMethodError is an Error rather than
			// an Exception, so it needs its own catch when Tess has no getTACLBuild.
			if(System.getProperty("java.version").startsWith("1.8")) {
				display.append(")(");
				try {
					display.append(Tess.getTACLBuild());
				}
				catch(NoSuchMethodError err) {
					display.append(45);
				}
				display.append(")");
			}

			display.append(",Client : " + session.getClientName());

			// Report the logging state
			if(isLoggingEnabled()) {
				display.append(",Logging: On");
			}
			else {
				display.append(",Logging: Off");
			}
			display.append(",Lic.S/N: " + LicenseManager.getInstance().getAuthKey().trim());
			display.append(",(c) 2001-2024");
			display.append(",Nimbus Corp.");

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getScreenRows() - 1, session.getScreenCols() - 1, 6, false, "Version Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Version Info");

				// Store the menu items and display the version info
				if(session.setMenuText(handle, 6, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Version Info");
					choice = session.waitForMenuChoice(handle, 1, settings.getInactivityTimeout() * 1000);
				}
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in showVersionInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Close the keep-alive timer's sockets when a telnet proxy is in use and
	 * the timer is running.
	 */
	private void cleanupTerminal() {
		// Any value other than the exact string "false" counts as a telnet proxy in use.
		boolean active = (!settings.getTelnetProxy().equals("false"));
		if(active && keepAlive != null && keepAlive.isRunning()) {
			this.keepAlive.closeSockets();
		}
	}

	/**
	 * Start a TACL Host Session. If shared access is requested, then this method relies
	 * upon the currently active TESS session object and TCL Session object.
	 *
	 * @return  TESS Session Started (or Failed)
	 */
	private boolean startSession(String host, String port) {

		// Worker thread that initiates the TESS host connection
		StartupThread startup = new StartupThread();

		try {
			// Joining reuses the shared TCL session as is: no connect, no wait loop and no startup
			// thread.
			if(session.isJoinExisting()) {
				if(session.isPartnerJoin()) {
					logger.send_to_log("Joining Partner TESS Session.");

				}
				else {
					logger.send_to_log("Starting Shared TESS Session.");
				}

				// Store the shared session in a local session class variable
				setSession(session.getSharedTclSession());

				// Apply the code page of the shared session
				applyCodePage(getTclSession().getProperties());
			}
			else {

				// Start a new TESS session
				logger.send_to_log("Starting TESS Session for Host '" + host + "' using Terminal Number " + session.getTerminalId() + ".");

				// Use the emulation type as the caption for this TESS session
				session.setWindowTitle("TE-" + settings.getEmulation());

				// Clear the device screen and display the header
				this.processGUISetup2();
				session.clearScreen();
				session.writeLine(0, 0, "Nimbus", 2);
				session.writeLine(0, 1, "Connecting to:", 1);
				session.writeLine(0, 2, settings.getHostName() + "...", 1);

				// Create the properties for the TESS connection
				Properties props = new Properties();
				props.setProperty("host", host);
				props.setProperty("port", port);
				props.setProperty("id", session.getTerminalId());

				// Check settings for debug logging
				if(this.isLoggingEnabled()) {
					props.setProperty("log_file_name", "logs/NimbusTESS." + session.getLogId() + ".log");
					props.setProperty("max_log_file_size", Integer.toString(logger.getMaxLogSize()));
				}

				// Set the print stream directory
				props.setProperty("printFileName", System.getProperty("user.dir") + System.getProperty("file.separator") + "files" + System.getProperty("file.separator") + "print" + session.getSessionNumber() + ".prn");

				// Apply other settings to the properties
				logger.system_out_write("Nimbus TACL Session is about to set properties.");
				settings.applyProperties(
										props,
										session.getIpAddress(),
										device.getWorkstationId(),
										session.getTermType(),
										session.getCodePage(),
										session.getTerminalId(),
										session.getLanguage(),
										true
									);
				logger.system_out_write("Nimbus TACL Session has completed setting properties.");
				if(!session.getEncoding().equals("8859_1")) {
					logger.system_out_write("startSessionTACL() using '" + session.getEncoding()
											+ "' JRE Encoding for this session.");
					logger.send_to_log("startSessionTACL() using '" + session.getEncoding()
											+ "' JRE Encoding for this session.");
				}

				// Instantiate the TCL session object using the properties
				logger.system_out_write("startSessionTACL() is instantiaing the tclSession object.");
				this.tclSession = new TCLSession(props);
				if(this.tclSession == null) {
					logger.system_out_write("startSessionTACL() detected a null tclSession object.");
				}

				// Create a comm status listener
				TCLCommNotify listener = new CommNotifyListener();
				this.tclSession.RegisterCommEvent(listener, true);
				// Must be cleared before the startup thread runs. NotifyError sets this code, and
				// the wait loop below gives up only when it is above zero, so a code left from an
				// earlier attempt would end this connect at once.
				this.commErrorCode = 0;

				// Hand the new session on
				attachSession(tclSession);

				// Start a separate thread. Blocking for a response
				startup.start();

				// Wait for the host to respond to the connect
				logger.send_to_log("startSessionTACL() waiting for isCommReady()");
				long timer = new Date().getTime();
				int status = 0;
				boolean reset = false;
				do {
					if(tclSession.GetCommStatus() != status) {
						status = tclSession.GetCommStatus();
						logger.send_to_log("startSessionTACL() GetCommStatus() changed to " + status);
					}

					if(!tclSession.IsCommReady()) {

						// Wake up every 50 ms
						session.waitMillis(50);
						// Failure is judged only after the startup thread has finished, so errors
						// raised while it is still connecting do not end the wait early.
						if(!startup.isStarting()) {
							if(commErrorCode > 0) {

								// One more check for a slow SSL startup...
								if(tclSession.IsCommReady()) {
									commErrorCode = 0;
								}
								else {
									tclSession.disconnect();
									tclSession.dispose();
									cleanupTerminal();
									return false;
								}
							}
						}


						// Every 30 seconds enable a reset to the Session
						if(new Date().getTime() - timer >= 30 * 1000) {
							reset = true;
							if(reset) {

								// Give up when a telnet proxy is in use or the user quits
								if(!settings.getTelnetProxy().equals("false")) {
									startup.cancel();
									this.tclSession.disconnect();
									this.tclSession.dispose();
									cleanupTerminal();
									return false;
								}
								else if(readExitCommand().equals("quit")) {
									startup.cancel();
									this.tclSession.disconnect();
									this.tclSession.dispose();
									return false;
								}
							}
							// Reset so the next poll logs the current comm status again after a
							// retry.
							status = 0;
							timer = new Date().getTime();

							// Redraw the connecting message
							if(reset) {
								session.clearScreen();
								session.writeLine(0, 0, "Nimbus", 2);
								session.writeLine(0, 1, "Connecting to:", 1);
								session.writeLine(0, 2, settings.getHostName() + "...", 1);
							}
							// A new worker is started only when the previous one has finished, so
							// two connect calls never run at once on the same session.
							if(!startup.isStarting()) {
								startup = null;
								startup = new StartupThread();
								startup.start();
							}
						}
					}
				}
				while(!tclSession.IsCommReady());

				// Tell the current session which code page was configured
				applyCodePage(props);

				// Perform necessary String/Byte array conversions
				// using the 8859_1 encoding for double-byte sessions
				if(isDbcsSession()) {
					logger.send_to_log("startSessionTACL() using '8859_1' JRE Encoding, required for a DBCS Session.");
					session.setEncoding("8859_1");
				}

				// Extended attributes require use of 8859_1 String/Byte conversions.
				if(session.isExtendedAttributes()) {
					logger.send_to_log("startSessionTACL() using '8859_1' JRE Encoding, required for devices supporting Extended Attributes.");
					session.setEncoding("8859_1");
				}
			}

			// Set the input mode to character
			setCharMode(true);

		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in startSessionTACL: " + ex);
			return false;
		}
		finally {
			// Reached on every return above as well. It cancels the worker and polls every 20 ms
			// until it stops, so no startup thread outlives this call. The worker's own blocking
			// connect call cannot be cut short this way.
			if(startup.isStarting()) {
				logger.send_to_log("startSessionTACL() waiting for Startup Thread to complete");
				startup.cancel();
				do {
					try {
						if(startup.isStarting()) {
							Thread.sleep(20);
						}
					}
					catch (Exception ex) {
					}
				}
				while(startup.isStarting());
			}
			startup = null;
		}

		return true;
	}

	/**
	 * Convert screen text through the recognizer's reformat rules and the
	 * token expansion of the recognition processor.
	 * @param screenText - text to translate
	 * @return  The translated text, or the text unchanged when no processor is set
	 */
	public String translateText(String screenText) {
		String textStr = screenText;
		if(this.psListener == null) {
			return textStr;
		}

		// Reformat rules are applied before token expansion.
		textStr = psListener.getRecognizer().getReformatFieldText(textStr);
		textStr = psListener.expandTokens(textStr);

		return textStr;
	}

	/**
	 * Pause current execution for a fixed amount of time.
	 * @param ms		idle time: ms interval
	 */
	private void pause(long ms) {
		try {
			Thread.sleep(ms);

		}
		catch (InterruptedException ex) {
			return;
		}
		finally {
			// inputReady is cleared on every exit, including an interrupted sleep.
			inputReady = false;
		}
	}

	/**
	 * Wait for any key. Errors are logged.
	 */
	private void waitForAnyKey() {
		boolean loop = true;

		try {
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");
			// Polls until the key status is 0 or 3; any other status keeps waiting.
			do {
				session.pollInput(0);
				if(session.getKeyStatus() == 0
						|| session.getKeyStatus() == 3) {
					loop = false;
				}
			}
			while(loop);
		}
		catch (IOException ex) {
			logger.system_out_write("Nimbus TACL Session IOException in waitForAnyKey: " + ex.toString());
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in waitForAnyKey: " + ex.toString());
		}
	}

	// Worker thread class to start the TESS session communication
	private class StartupThread extends Thread {
		private boolean starting = false;
		private boolean cancelled = false;

		public StartupThread() {
			super("Nimbus TACL Session Startup");
		}

		@Override
		public void run() {
			logger.send_to_log("NimbusSessionStartup() running...");
			starting = true;
			tclSession.StartCommunicationWithBlocking(5000L);
			logger.send_to_log("NimbusSessionStartup() StartCommunicationWithBlocking() has completed, waiting for ready or not started...");
			do {
				try {
					Thread.sleep(20);
				}
				catch (Exception ex) {
				}
			}
			while(!cancelled && !tclSession.IsCommReady() && tclSession.IsCommStarted());
			logger.send_to_log("NimbusSessionStartup() complete. Started=" + tclSession.IsCommStarted() + ", Ready=" + tclSession.IsCommReady());
			starting = false;
		}

		public boolean isStarting() {
			return this.starting;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	// Communication Event Listener
	private class CommNotifyListener implements TCLCommNotify {

		public CommNotifyListener() {
			super();
		}

		public void NotifyEvent(TCLConnection connection, boolean socket_ready) {
		}

		public void NotifyStop(TCLConnection connection, int stop_id) {
			try {
				// Acts only for a joined session that is still active and only when stop_id is 1.
				// setUnowned(true) comes first so the message is shown once even if the stop is
				// reported again.
				if(session.isJoinExisting() && isSessionActive() && stop_id == 1) {
					if(!oiaListener.isUnowned()) {
						oiaListener.setUnowned(true);

						// Remove the device display and clean up
						int row = psListener.getMessageLocation(2);
						if(session.isMonitored()) {
							logger.send_to_log("Nimbus TACL Session CommStop: Monitored Session Terminated, displaying message");
							session.writeLine(0, row, " MONITOR TERMINATED", 6);
						}
						else {
							logger.send_to_log("Nimbus TACL Session CommStop: Shared Session Terminated, displaying message");
							session.writeLine(0, row, " SHARING TERMINATED", 6);
						}
						session.writeStyledLine(0, row + 1, " Press any key... ", 6,
												0,
												0,
												3);

						// Permit the operator to read this message
						for(int i = 0; i < 30; i++) {
							pause(1000L);
							if(psListener.isDirty()) {
								break;
							}
						}

						// Safely pause until the screen is refreshed
						psListener.setRecognitionPending();

						// Disable the non-existent device display from here on...
						if(session != null) {
							session.setDisplayEnabled(false);
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}

		public void NotifyError(TCLConnection connection, TCLErr error) {
			try {

				// Record the TACL error
				commErrorCode = error.GetMsgNumber();
				statusText = error.GetMsgText();

				// The SSH server requests password authentication
				if(commErrorCode == 500 || commErrorCode == 501) {
					logger.send_to_log("SSH Server requesting Password Authentication: "
										+ commErrorCode + " - " + statusText);
				}

				// The SSH server requests keyboard-interactive authentication
				else if(commErrorCode == 509) {
					logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: "
										+ commErrorCode + " - " + statusText);
				}

				// Something else unexpected has happened
				else {
					logger.send_to_log("Nimbus TACL Session CommError: " + commErrorCode + " - " + statusText);
					logger.send_to_log("err.getLocalizedMessage(): " + error.getLocalizedMessage());
					logger.send_to_log("err.getMessage(): " + error.getMessage());
					logger.send_to_log("err.getLocation(): " + error.GetLocation());
					logger.send_to_log("err.toString(): " + error.toString());

				}
			}
			catch (Exception ex) {
			}
		}

	}

}
