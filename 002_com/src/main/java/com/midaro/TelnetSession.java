package com.midaro;

import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.vt.DSVT;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class TelnetSession {

	private TalteLorLogger logger;
	private EspLinkKeyboard barcodeValidator;
	private EspLinkDevice connection;
	private HostSettings settings;
	private ECLSession eclSession;
	private ECLPS presentationSpace;
	private EclOiaStatusListener oiaListener;
	private ReformatListener controller;
	private String lastMessage = "";
	private String hostName = "";
	private boolean closing = false;
	private DeviceSession screen;
	private DSVT vtDisplay = null;
	private String sessionLabel;
	
	private long cursorMoveCount = 0;
	private int retryCount = 0;
	private String currentProgram = "";
	private boolean stateChanged = false;
	private String statusText = "";
	private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364, 1371, 1381, 1388, 1390, 1399};
	
	// Starts telnet session with remote host
	private class StartupThread extends Thread
	{
		private boolean started = false;
		private boolean stopRequested = false;
		
		public StartupThread() {
			super("TermBridge Session Startup");
		}
		
		public void run() {
			logger.send_to_log("TermBridgeSessionStartup() running...");
			started = true;
			eclSession.connect();
			logger.send_to_log("TermBridgeSessionStartup() connect() has completed, waiting for ready or not started...");
			
			while (true) {
				try { Thread.sleep(20); } catch (Exception ex) {}
				// The loop stops on a stop request, when the link becomes ready, or when
				// communication is no longer started. The last case covers a connect that failed
				// or dropped, which would otherwise spin forever.
				if (stopRequested || eclSession.IsCommReady() || !eclSession.IsCommStarted()) {break;}
			}
			
			logger.send_to_log("TermBridgeSessionStartup() complete. Started=" + eclSession.IsCommStarted() + ", Ready=" + eclSession.IsCommReady());
			
			// Cleared however the wait ended, so isStarted() is true only while a startup is
			// running.
			started = false;
		}
		
		public boolean isStarted() { return started; }	
		public void requestStop() { stopRequested = true; }

	}
	

	// Processes the telnet session connection
	private boolean processTelnetSession() {

		String inputReceived = "";
		boolean includeScreen = true;
		boolean exited = false;
		
		// The single & is not short-circuit, so sendStartupScript() always runs, even while the
		// controller is suspended. The first screen is shown only if the session is not suspended
		// and no startup script was sent.
		includeScreen = includeScreen & !controller.isSuspended() & !sendStartupScript();
		
		long throttleTime = new Date().getTime();
		long throttle = settings.getTelnetInputThrottle();
		
		if (includeScreen) {
			controller.triggerScreenBufferUpdate();
		}

		// Main loop
		while (true) {
			
			// Refresh the screen
			if (includeScreen) {

				logger.send_to_log("-----------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() needs to refresh the current screen.");
				controller.refreshCurrentScreen(presentationSpace);
				controller.refreshOiaLine(oiaListener);
				includeScreen = false;
			}

			// Read input from device
			inputReceived = getDeviceInput5();
			
			// Inactivity timeout detected
			if (inputReceived.equals("{INACTIVITY}")) {
				
				processSessionInactivityScript4();
				logger.send_to_log("processSessionTelnet() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
				int msgRow = controller.getMessageLocation(2);
				
				if (screen.usesPopupMessage()) {
					screen.showPopup("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
				}
				else {
					screen.writeText(0, msgRow, " INACTIVITY TIMEOUT", 6);
					screen.writeTextStyled(0, msgRow + 1, " Session Ended ", 6, 0, 0, 3);
				}
				// Waits at most six one-second reads for the user to acknowledge. Socket timeouts
				// retry, any input ends the wait, and an IO error stops it. The session then
				// always ends through {RESET}.
				for (int x = 0; x < 6; x++) {
					try { 
						screen.waitForInput(1000);
						break;
					}
					catch (SocketTimeoutException ex) {}
					catch (IOException ex) {break;}
					catch (Exception ex) {}
				}
				inputReceived = "{RESET}";
			}

			// Exit all requested -- remember the unique id and exit the session
			if (inputReceived.equals("[device-exit-all]")) {
				// The unique id is kept, then handled as a normal exit. currentProgram is cleared
				// again if the exit is not confirmed.
				currentProgram = screen.getUniqueId();
				inputReceived = "[device-exit]";
			}
			
			// Device exit requested
			if (inputReceived.equals("[device-exit]")) {
				inputReceived = handleExitRequest3();
				// handleExitRequest3() may turn the exit into other input. Only an answer of
				// "[device-exit]" counts as a confirmed exit.
				exited = inputReceived.equals("[device-exit]");
				if (exited) {
					// hasExited guards the end reports so they are sent only once per session.
					if (!screen.hasExited()) {
						Reporter.getInstance().sendTelnetEnd(screen.getSessionId(), screen.getUniqueId(), "Exit Session");
						Reporter.getInstance().sendSessionEnd(screen.getSessionId(), screen.getUniqueId(), screen.getUserName(), "Exit Session");
						screen.setExited(true);
					}
				}
				else {currentProgram = "";}
			}
			
			// Reset requested -- terminate session
			if (inputReceived.equals("{RESET}")) {
				// Both the inactivity path and a host-side {RESET} end the loop by becoming
				// [device-exit]. Neither sets exited.
				inputReceived = "[device-exit]";
			}
			
			// Throttle input by sleeping for the time remaining in the throttle interval
			if (throttle > 0) {
				// Example: with a 200 ms throttle, the last pass at 1000 and now 1050, the loop
				// sleeps 150 ms. The clock restarts after every pass, including passes with no
				// input.
				long endTime = throttleTime + throttle;
				long now = new Date().getTime();
				if (endTime - now > 0) {
					logger.send_to_log("processSessionTelnet() is throttling input by " + (endTime - now) + "ms.");
					try {Thread.sleep(endTime - now);}
					catch (Exception ex) {}
				}
				throttleTime = new Date().getTime();
			}

			// No input received -- nothing to refresh
			if (inputReceived.equals("") || inputReceived.equals("[renegotiate]") || inputReceived.equals("[reconnect]")) {}
			else {
				// Refresh the screen after a popup message
				if (controller.getLastIndex() >=0 && !oiaListener.isLocked() && !inputReceived.equals("[reset]")) {
					logger.send_to_log("----------------------------------------------------------------------------");
					logger.send_to_log("processSessionTelnet() is refreshing the current screen after Popup Message.");
					controller.refreshCurrentScreen(presentationSpace);
				}
			}
			
			// Process device controls and input
			if(inputReceived.equals("[device-exit]")) {}
			else if (!inputReceived.equals("")) {
				int status = processDeviceControls3(inputReceived);
				// If return is 1 then the viewport control was processed and the screen is refreshed
				if (status == 1) {
					logger.send_to_log("processSessionTelnet() has processed device viewport control '" + inputReceived + "'");
					includeScreen = true;
				}
				// If return is 2 then an error was found in the viewport control, skip it
				else if (status == 2) {
					logger.send_to_log("processSessionTelnet() found an error in device viewport control '" + inputReceived + "'");
					includeScreen = false;
				}
				else {

					// From here on, catch ECL Errors
					try {				
						boolean wasReset = false;
						
						// Performing auto reset..
						if (oiaListener.isRefreshPending() && (settings.getAutoReset().equals("true") || settings.getAutoReset().equals("default") && connection.getMessageHandlingMethod().equals("popup"))) {
							if (oiaListener.isUnowned() || oiaListener.isLocked()) {
								logger.send_to_log("processSessionTelnet() detected Auto Reset Required, sending [reset] to host.");
								oiaListener.setRefreshPending(false);
								presentationSpace.SendKeys("[reset]");						
								controller.displayCurrentScreen4("");
								// wasReset lets the locked-keyboard check below pass this input,
								// because the reset just sent is expected to unlock it.
								wasReset = true;
							}
							// The pending flag is cleared even when the host needed no reset, so
							// auto reset is tried at most once per pending refresh.
							oiaListener.setRefreshPending(false);
						}

						// Input while locked processing:
						if ((oiaListener.isLocked() && !oiaListener.isHostReady()) && !inputReceived.equals("[reset]") && wasReset == false && !inputReceived.equals("[renegotiate]") && !inputReceived.equals("[reconnect]") && !inputReceived.equals("[redisplay]") && !inputReceived.startsWith("[tile")) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' while Keyboard Locked");
							controller.soundTone();
							
							if (!connection.isDisplayOia()) {
								
								if (connection.getMessageHandlingMethod().equals("popup")) { 
									controller.showPopupMessage("LOCKED: Resetting..");
								}
								else {
									controller.showPopupMessage("LOCKED: press Reset");
								}
							
							}
							
							inputReceived = "";

						}

						// Reject input sent to a protected area of the display
						else if (controller.isMouseEnabled() && canModifyFields(inputReceived) && screen.getInputMode() != 4 && controller.hasReformattedFields() == false && !settings.isAllowInputNotInField()) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a protected area of the display");
							controller.soundTone();
							
							inputReceived = "";
						}

						// Check if the cursor is in a numeric field, if so make sure input does not contain any invalid characters
						else if (isCursorOnNumericField() && (!isAllowedForNumeric(inputReceived)) && screen.getInputMode() != 4) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a numeric field");
							controller.soundTone();
							inputReceived = "";
						}
						else {
							// A custom mnemonic may resolve to {RESET}. That runs the inactivity
							// script and ends the session.
							inputReceived = processCustomMnemonics4(inputReceived);
							if (!inputReceived.equals("{RESET}")) {

								// Check if reject while inhibited is on and inhibited is on, and that [reset] was not entered
								if (settings.getRejectWhileInhibited().equals("1") && oiaListener.isInhibited() && !inputReceived.equals("[reset]")) {
									logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' while host is inhibited");
									controller.soundTone();
									inputReceived = "";
								}

								// Input may have been cleared just above, so voice-script parsing
								// is skipped for empty input.
								if (!inputReceived.equals("")) {

									if (screen.getInputMode() == 4 || screen.getInputMode() == 1) {
										if (inputReceived.indexOf("[cursor ") >= 0 || inputReceived.indexOf("[inputloc ") >= 0) {
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
									else if (screen.getInputMode() == 2) {
										if (!controller.hasReformattedFields() && (inputReceived.indexOf("[cursor ") >= 0 || inputReceived.indexOf("[force") >= 0 || inputReceived.indexOf("recognition]") >= 0 || inputReceived.indexOf("[delay]") >= 0)) { 
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
									else if (screen.getInputMode() == 0) {
										if (inputReceived.indexOf("[force") >= 0 || inputReceived.indexOf("recognition]") >= 0 || inputReceived.indexOf("[delay]") >= 0) { 
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
								}

								// Check if input contains something to be sent to the host
								if (!inputReceived.equals("")) {

									String dsAlias = controller.getFieldMapper().getScreenType();

									// Reset always clears any input buffers on the device
									if (inputReceived.equals("[reset]")) {
										controller.displayCurrentScreen4("");
									}
									// Session is in overstrike mode
									if (isEntryEnabled() && controller.getInputLength(presentationSpace, true) > 1 && !eclSession.GetOIA().IsInsertMode()) {
										// For keyboard input, erase to end of field
										if (screen.getInputMode() == 0) {
											if (inputReceived.length() == 1 && controller.isCursorVisible()) {
												// A single typed character gets [eraseeof] so the
												// old rest of the field is cleared behind it.
												inputReceived = inputReceived + "[eraseeof]";
											}
										}
										// For scan input, erase the field before the data
										else if (screen.getInputMode() == 2) {
											if (!inputReceived.startsWith("[") || inputReceived.startsWith("[[")) {
												// [tab][backtab] puts the cursor at the start of the
												// field before erasing. This applies only to literal
												// data, or data whose leading "[" is escaped as
												// "[[", never to a mnemonic.
												inputReceived = "[tab][backtab][eraseeof]" + inputReceived;
											}
										}
									}
									
									// Reformatted screen application requirements
									if (controller.hasReformattedFields()) {
										
										// Check the type of field cursor is currently in, if not general then disallow 
										// certain types of input via keyboard, voice or barcode
										int fieldType = controller.getCurrentFieldInputType();
										// Field type 0 accepts any input. Types 1, 2 and 3 accept
										// field-changing input only from input modes 0, 2 and 4
										// (keyboard, scan, voice). Rejected input is logged and
										// not sent. Navigation input that cannot modify fields
										// always passes.
										if (fieldType != 0 && canModifyFields(inputReceived) && (fieldType != 1 || screen.getInputMode() != 0) && (fieldType != 2 || screen.getInputMode() != 2) && (fieldType != 3 || screen.getInputMode() != 4)) {
											
											if (fieldType == 1) {
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a keyboard-only field");
											}
											else if (fieldType == 2){
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a scan-only field");
											}
											else if (fieldType == 3){
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a voice-only field");
											}

										}
										else {
											
											// CHECK(FE, RB, RZ) automation:
											// barcode data gets a [fldext] appended, an [enter] gets a [fldext] inserted before it
											if (settings.isAutoCheckFe() && isCursorAtRequiredField(true)) {
												if (screen.getInputMode() == 2) {
													if (canModifyFields(inputReceived) && inputReceived.indexOf("[fldext]") < 0) { 
														logger.send_to_log("processSessionTelnet() is appending a [fldext] to barcode data for CHECK(FE/RB/RZ)");
														inputReceived = inputReceived + "[fldext]";
													}
												}
												else {
													if (inputReceived.equals("[enter]")) {
														logger.send_to_log("processSessionTelnet() is inserting a [fldext] for CHECK(FE/RB/RZ)");
														inputReceived = "[fldext][enter]";
													}
												}
											}
											
											logger.send_to_log("processSessionTelnet() is sending key '" + inputReceived + "' to Reformatted Screen Input Processor");
											controller.processInput(presentationSpace, inputReceived);									
										}
									}
									
									// Not reformatted screen requirements
									else {
										
										if (screen.getInputMode() == 2) {
											
											boolean allowInput = true;
											
											if (canModifyFields(inputReceived)) {
												// On *HOST screens, scan input is refused only in
												// insert mode. Any alias other than *HOST or
												// *SCANONLY refuses field-changing scan data.
												if (dsAlias.equals("*HOST")) {
													if (controller.isInsertMode()) {
														logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a keyboard-only field");
														controller.soundTone();
														allowInput = false;
													}
												}
												else if (!dsAlias.equals("*SCANONLY")) { 
													logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a " + dsAlias + " screen");
													controller.soundTone();
													allowInput = false;
												}
											}
											
											if (allowInput == true) {

												boolean vtScan = false;
												
												// Check if it is a VT Scan DeviceIo code, process with DataStream.send()	
												if (settings.getEmulation().startsWith("VT") && vtDisplay != null) { 
													// Scan data starting with a single "]" (but not
													// "]]") is sent raw through the VT data stream
													// instead of SendKeys. This needs vtDisplay to be
													// set.
													if (inputReceived.length() >= 2 && inputReceived.charAt(0)  == ']' && inputReceived.charAt(1) != ']')  {
														logger.send_to_log("processSessionTelnet() is processing DView scan data.");
														vtScan = true;
													}
												}
												
												// CHECK(FE, RB, RZ) automation: append a [fldext] to barcode data
												if (settings.isAutoCheckFe() && isCursorAtRequiredField(true)) {
													// The [fldext] is appended before the VT mnemonic
													// conversion below, so it is converted along with
													// the scan data.
													if (inputReceived.indexOf("[fldext]") < 0) {
														logger.send_to_log("processSessionTelnet() is appending a [fldext] to barcode data for CHECK(FE/RB/RZ)");	
														inputReceived = inputReceived + "[fldext]"; 
													}
												}

												// VT emulation: convert the input mnemonics
												if (settings.getEmulation().startsWith("VT")) {
													inputReceived = EspUtility.convertVtpfMnemonic(logger, inputReceived);
												}
												
												// VT DataStream support:
												if (vtScan) {
													logger.send_to_log("processSessionTelnet() is sending scan data using DataStream.send('" + inputReceived + "')");
													vtDisplay.send(inputReceived);
												}
												else {
													logger.send_to_log("processSessionTelnet() is sending scan data: '" + inputReceived + "' to host.");
													presentationSpace.SendKeys(inputReceived);
												}
												
												int fieldDelay = controller.getFieldMapper().getPostScanDelay();
												// The post-scan delay blocks this loop, so no device
												// input is read until it ends.
												if (fieldDelay > 0) {
													logger.send_to_log("processSessionTelnet() is processing post scan delay of " + fieldDelay + "ms.");
													closing = true;
													pause(fieldDelay);
												}
											}
											
										}
										else {

											boolean allowInput = true;
											
											if (canModifyFields(inputReceived)) {
												if (dsAlias.equals("*HOST")) {

													if (controller.isSessionLocked()) {
														logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a scan-only field");
														controller.soundTone();
														allowInput = false;											
													}

												}
												else if ((screen.getInputMode() == 0 && !dsAlias.equals("*KEYONLY")) || (screen.getInputMode() == 4 && !dsAlias.equals("*VOICEONLY"))) {
													logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a " + dsAlias + " screen");
													controller.soundTone();
													allowInput = false;										
												}
											}
											
											if (allowInput == true) {
												// CHECK(FE, RB, RZ) automation: insert a [fldext] before an [enter]
												if (inputReceived.equals("[enter]") && settings.isAutoCheckFe() && isCursorAtRequiredField(false)) {

													logger.send_to_log("processSessionTelnet() is inserting a [fldext] for CHECK(FE/RB/RZ)");								
													inputReceived = "[fldext][enter]";

												}

												// VT emulation: convert the input mnemonics
												if (settings.getEmulation().startsWith("VT")) {
													inputReceived = EspUtility.convertVtpfMnemonic(logger, inputReceived);
												}
												
												logger.send_to_log("processSessionTelnet() is sending key: '" + inputReceived + "' to host.");
												
												// Input starting with ESC (27) is a VT escape
												// sequence. It goes through the VT data stream when
												// one exists, otherwise through SendKeys.
												if (inputReceived.length() > 0 && inputReceived.charAt(0) == 27) {
													// VT DataStream support:
													if (vtDisplay == null) {
														presentationSpace.SendKeys(inputReceived);
													}
													else {
														logger.send_to_log("processSessionTelnet() is using DataStream.send('" + inputReceived + "') to host.");
														vtDisplay.send(inputReceived);
													}
												}
												else {
													presentationSpace.SendKeys(inputReceived);
												}
											}
										}
										
									}
									
								}
							}
							else {
								processSessionInactivityScript4();
								
								// Terminate the session
								inputReceived = "[device-exit]";

							}

						}
					}
					catch(ECLErr ex) {
						logger.system_out_write("TermBridge Session ECL Error in processSessionTelnet(): " + ex.toString());
						try {
							presentationSpace.SendKeys("[reset]");
							logger.send_to_log("processSessionTelnet() is sending [reset] after ECL Error.");								
						}
						catch(ECLErr ex2) {
							logger.system_out_write("TermBridge Session ECL Error in processSessionTelnet() ECL Error Recovery: " + ex2.toString());
						}
					}
					catch(Exception ex) {
						logger.system_out_write("TermBridge Session Exception in processSessionTelnet(): " + ex);
					}
				}
			}

			if (inputReceived.equals("[device-exit]")) {
				logger.send_to_log("processSessionTelnet(): [device-exit] has been requested");
			}

			// Leave the loop on exit or when the session has ended
			if (inputReceived.equals("[device-exit]") || screen.isSessionEnded()) {
				break;
			}
		}

		// True only when the exit handler confirmed [device-exit]. Reset and inactivity endings
		// return false.
		return exited;

	}

	
	// Asks the controller to process a screen buffer update
	protected void resetScreen() { 

		controller.processScreenBufferUpdate3();

	}

	
	// ==================================================
	// Dumps the screen contents to a file
	// ==================================================
	protected void dumpScreen(boolean snapShot) {

		try {
			
			// Get current emulation and screen settings
			String emulationString = settings.getEmulation();
			int numCols = controller.getCols();
			int numRows = controller.getEmulationType();
			int presentationSize = numCols * numRows;
			
			// Get the screen content
			char[] presentationArray = new char[presentationSize + 1];		
			presentationSpace.GetScreen(presentationArray, presentationSize + 1, 1);
			
			// Get the attributes
			char[] attributeArray = new char[presentationSize + 1];		
			if (isLocked()) {
				presentationSpace.GetScreen(attributeArray, presentationSize + 1, 4);
			}
			
			// Convert the presentation character array to a string
			String presentationString = new String(presentationArray);

			String filename = "files" + File.separator + "TermBridgeScreenDump." + screen.getSessionId() + ".txt";
			
			// Create a snap shot file if required
			if (snapShot) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String yyyymmddhhmmss = formatter.format(new Date());
				// Snapshots carry a timestamp to the second, so two snapshots in the same second
				// share a file. Without a snapshot, each dump overwrites that session's file.
				filename = "logs" + File.separator + "SnapShot." + screen.getSessionId() + "." + yyyymmddhhmmss + ".TermBridgeScreenDump.txt";
			}
			String ENCODE = screen.getJreEncoding();
			
			String crlf = "\r".concat("\n");
			String blank = "";
			FileOutputStream out = new FileOutputStream(filename);
			
			int cursorRow = presentationSpace.GetCursorRow();
			int cursorCol = presentationSpace.GetCursorCol();
			
			out.write(("Start TermBridge Session Screen Dump" + crlf + blank + crlf).getBytes());
			out.write(("  SL Unique ID = " + screen.getUniqueId() + crlf).getBytes());
			out.write(("    Session ID = " + screen.getSessionId() + crlf).getBytes());
			out.write(("     Client IP = " + screen.getClientIp() + crlf + blank + crlf).getBytes());
			out.write(("Emulation Type = " + emulationString + crlf).getBytes());
			out.write(("   Screen Rows = " + Integer.toString(numRows) + " (" + Integer.toString(screen.getViewRows()) + " @ " + Integer.toString(controller.getStartCol() + 1) + ")" + crlf).getBytes());
			out.write(("   Screen Cols = " + Integer.toString(numCols) + " (" + Integer.toString(screen.getViewCols()) + " @ " + Integer.toString(controller.getStartRow() + 1) + ")" + crlf).getBytes());
			out.write(("    Cursor Row = " + Integer.toString(cursorRow) + crlf).getBytes());
			out.write(("    Cursor Col = " + Integer.toString(cursorCol) + crlf).getBytes());
			out.write(("  JRE Encoding = " + ENCODE + crlf).getBytes());
			out.write(("Host Code Page = " + eclSession.GetCodePage() + crlf + blank + crlf).getBytes());
			
			// Write a two line ruler across the top of the dump
			StringBuffer ruler = new StringBuffer("");
			// Example for 80 columns: the first ruler line shows the tens digit at columns 10, 20
			// ... 80, and the second shows the last digit of every column. The 8-space indent
			// lines up with the row prefix.
			for (int x = 1; x <= numCols; x++) {
				if (x == 1) {ruler.append("        ");}
				if (x % 10 == 0) {
					ruler.append(StringUtils.right(Integer.toString(x / 10), 1));
				}
				else {
					ruler.append(' ');
				}
			}
			ruler.append(crlf);
			out.write(ruler.toString().getBytes());
			
			StringBuffer ruler2 = new StringBuffer("");
			for (int x = 1; x <= numCols; x++) {
				if (x == 1) {ruler2.append("        ");}
				ruler2.append(StringUtils.right(Integer.toString(x), 1));
			}
			ruler2.append(crlf);
			out.write(ruler2.toString().getBytes());
			
			out.write(("        " + StringUtils.repeat('-', numCols) + crlf).getBytes());

			// Loop through each row
			for (int row = 0; row < numRows; row++) {
				
				int rowStart = numCols * row;
				StringBuffer next = new StringBuffer("");
				// Prefix is the 1-based screen position, then the row, for example "0081/02-" for
				// row 2 of an 80-column screen. StringUtils.right keeps only the last 4 and 2
				// digits.
				next.append(StringUtils.right("0000" + (rowStart + 1), 4) + "/" + StringUtils.right("00" + (row + 1), 2) + "-");
				
				for (int col = 0; col < numCols; col++) {
					
					char ch = (char)presentationArray[rowStart + col];
					
					char displayChar = (char)presentationArray[rowStart + col];
					
					// Classify the character by its attribute
					int attributeByte = controller.classifyChar(attributeArray, rowStart + col);
					
					// Cursor row and column are compared 1-based. A blank under the cursor is
					// shown as '_'.
					if (displayChar == ' ' && row + 1 == cursorRow && col + 1 == cursorCol) {
						next.append('_');
					}
					else if (attributeByte == 1) {
						next.append("D");
					}
					else if (attributeByte == 2) {
						next.append("B");
					}
					else if (attributeByte == 3 || attributeByte == 4) {
						next.append(" ");
					}
					else if (displayChar >= 249) {
						next.append("U");
					}
					else {
						next.append(ch);
					}
					
				}

				next.append(crlf);
				byte[] fieldBuffer;

				String section = next.toString();
				// "*default" (any case) and unknown encodings both fall back to the platform
				// default charset. Header lines always use the platform default.
				if (ENCODE.toLowerCase().equals("*default")) {
					fieldBuffer = section.getBytes();
				}
				else {
					try {
						fieldBuffer = section.getBytes(ENCODE);
					}
					catch (UnsupportedEncodingException e) {
						fieldBuffer = section.getBytes();
					}
				}
				out.write(fieldBuffer);
			}
			
			out.write(("        " + StringUtils.repeat('-', numCols) + crlf).getBytes());
			

			// Write a character dump of changed characters, DBCS characters and SO/SI characters
			out.write((crlf + "Pos  Dec   Hex    Chr" + crlf).getBytes());
			out.write(("---- ----- ------ ---" + crlf).getBytes());
			
			// Starting at 255 lists the first cell unless it is 255. After that, a cell is listed
			// only when it differs from the cell before it, except class-2 cells, which are always
			// listed. A run of blanks prints once.
			char priorChar = 255;
			String priorAttribute = "";
			byte[] fieldBuffer;
			
			for (int x = 0; x < presentationSize; x++) {
				String character = new Character((char)presentationArray[x]).toString();
				if (ENCODE.toLowerCase().equals("*default")) {
					fieldBuffer = character.getBytes();
				}
				else {
					try {
						fieldBuffer = character.getBytes(ENCODE);
					}
					catch (UnsupportedEncodingException e) {
						fieldBuffer = character.getBytes();
					}
				}
				
				char dispChar = (char)presentationArray[x];
			
				int attributeByte = controller.classifyChar(attributeArray, x);
				String oneByte = presentationString.substring(x, x + 1);
				boolean display = false;
				
				if (dispChar != priorChar) {
					priorChar = (char)presentationArray[x];
					if (attributeByte == 3) {
						dispChar = ' ';
						oneByte = "SO";
					}
					else if (attributeByte == 4) {
						dispChar = ' ';
						oneByte = "SI";
					}
					else if (attributeByte == 1) {
						dispChar = controller.charFromInt(dispChar, attributeByte);
						oneByte = "DB1";
					}
					else if (attributeByte == 0 && dispChar >= 249) {
						oneByte = "UNI";
					}
					display = true;
				}
				else if (attributeByte == 2) {
					dispChar = controller.charFromInt(dispChar, attributeByte);
					oneByte = "DB2";
					display = true;
				}

				if (display) {
					// Example: position 81 holding 'A' prints "0081 00065 0x0041  A".
					String writeBuffer = StringUtils.right("0000" + (x + 1), 4) + " " + StringUtils.right("00000" + (int)dispChar, 5) + " 0x" + StringUtils.right("0000" + Integer.toHexString(dispChar).toUpperCase(), 4) + "  " + oneByte + crlf;
					if (ENCODE.toLowerCase().equals("*default")) {
						out.write(writeBuffer.getBytes());
					}
					else {
						try {
							out.write(writeBuffer.getBytes(ENCODE));
						}
						catch (UnsupportedEncodingException e) {
							out.write(writeBuffer.getBytes());
						}
					}
				}
			}
			
			out.write((crlf + "End TermBridge Session Screen Dump").getBytes());
			out.flush();
			out.close();

		}
		catch(Exception ex) {
			logger.system_out_write("TermBridge Session Exception in processScreenDump: " + ex);
		}
	}
}
