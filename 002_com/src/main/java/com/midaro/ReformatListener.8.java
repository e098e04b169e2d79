package com.midaro;

import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

/**
 * This class listens for updates on the Host screen.
 */
public final class ReformatListener implements ECLPSListener {
	private TalteLorLogger logger;
	private EspLinkDevice alarmConfig;
	private DeviceSession session;
	private EclOiaStatusListener apiRegistry;
	
	private int retryCount = 0;
	
	private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(logger, this);
	/**
	 * An empty value means the last screen was not recognized. The "*UNRECOGNIZED" matches rely on
	 * this.
	 */
	private String lastScreenName = "";
	private int autoResponseCount = 0;
	/**
	 * Set by API 028 and cleared at the start of processHostApis.
	 */
	private boolean smartMenuPending = false;
	private int updateCount = 0;

	/*********************************************************************************
	// Process Host API
	 ********************************************************************************/
	protected void processHostApi(String command, String data,
								  ScreenRecognizer2 recognition,
								  boolean logMessage,
								  String keyword,
								  String apiDeviceType) {
		// Runs a single Host API. Unknown command codes fall through with no action. Any
		// exception, including a bad number or empty data, is logged here and not rethrown. This
		// lets a caller looping over several actions go on to the next one.
		try {
			boolean processApi = true;
			// Device type filter. Empty uses the partner setting from isApiDisplayable(). "*ALL"
			// always runs. A leading "!" runs only when the session device type name does not
			// start with the rest. Any other value must be a prefix of that name. For example,
			// "!AB" skips a device named "ABC1" and "AB" runs on it.
			if (apiDeviceType.length() == 0) {
				processApi = isApiDisplayable();
			} else if (apiDeviceType.equals("*ALL")) {
				processApi = true;
			} else if (apiDeviceType.startsWith("!")) {
				processApi = !session.getDeviceTypeName().startsWith(apiDeviceType.substring(1));
			} else {
				processApi = session.getDeviceTypeName().startsWith(apiDeviceType);
			}
			if (!processApi) {
				if (apiDeviceType.length() == 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): API Number " + command +
														" is not processed because of partner configuration.");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): API Number " + command +
														" is not processed because of Device Type Filter value of '" + apiDeviceType + "'.");
				}
				return;
			}
			if (command.equals("004")) {
				// Send Message
				data = expandTemplate(recognition.substituteVariables(data));
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Send Message '" + data + "'");
				session.sendText(data);
			} else if (command.equals("005")) {
				// Client Restart
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Client Restart");
				session.sendCommand("02");
			} else if (command.equals("006")) {
				// Device Reboot
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Device Reboot");
				session.sendCommand("03");
			} else if (command.equals("007")) {
				// Device Disconnect
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Device Disconnect");
				session.sendCommand("07");
			} else if (command.equals("008")) {
				// Terminate Session
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Terminate Session");
				session.terminateSession(true);
			} else if (command.equals("009")) {
				// Radio Stats
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Radio Stats");
				session.sendCommand("06");
			} else if (command.equals("010")) {
				// Echo Test
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Echo Test");
				session.sendCommand("05");
			} else if (command.equals("011")) {
				// Reload Configuration
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Reload Device Configuration");
				session.sendCommand("01");
			} else if (command.equals("012")) {
				// Remote Command
				boolean commandProcessed = true;
				// A leading "[type]" limits the remote command to matching devices. "[intent]" and
				// "[broadcast]" are command prefixes, not filters, so they are left alone.
				if (!data.startsWith("[intent]") && !data.startsWith("[broadcast]") && data.startsWith("[")) {
					// Device type filter
					String deviceType;
					int pos = data.indexOf(']', 1);
					// pos > 1 requires at least one character between the brackets. "[]..." is
					// therefore not a filter and is sent unchanged.
					if (pos > 1) {
						deviceType = data.substring(1, pos);
						// A trailing "*" is dropped, so "[AB*]" and "[AB]" both prefix-match. For
						// "[AB*]cmd" on a device of type "AB2", the command sent is "cmd".
						if (deviceType.endsWith("*")) {
							deviceType = deviceType.substring(0, deviceType.length() - 1);
						}
						// This is matched against the device configuration type, not the session
						// device type name used by the filter above.
						if (!alarmConfig.getDeviceType().startsWith(deviceType)) {
							logger.send_to_log("recognitionProcessHostAPI(" + keyword +
																"): Remote Command for Device Type '" + deviceType +
																"' does not apply to this device.");
							commandProcessed = false;
						} else {
							data = data.substring(pos + 1);
						}
					}
				}
				if (commandProcessed) {
					// The broadcast flag is taken before substitution. Line 124 tests the prefix
					// again on the substituted text.
					boolean sendingBroadcast = data.startsWith("[broadcast]");
					data = recognition.substituteVariables(data, sendingBroadcast);
					// Order is recognition variables, then template, then session substitutions,
					// then IQ variables. Each stage sees the output of the previous one.
					data = IqCommon.substituteIqVariables(EspUtility.processSubstitutions(
																						expandTemplate(data, data.startsWith("[broadcast]")),
																						session.getUserId().trim(),
																						session.getHostName(),
																						session.getAccountId(),
																						session.getUserName(),
																						session.getDeviceId(),
																						session.getDeviceTypeName(),
																						logger,
																						session.getTaclSession().getRegexGroups(),
																						true),
																						session.getSessionName(),
																						session.getTaclSession().getReconnectSettings().getReconnectScript(),
																						session.getSessionGroup(),
																						logger);
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Remote Command = '" + data + "'");
					session.sendRemoteCommand(false, false, data, false, logMessage);
				}
			} else if (command.equals("013")) {
				// Scanner Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Scanner Control = '" + data + "'");
				// Only '0', '1' and '2' map to commands. Other characters do nothing. Empty data
				// throws and is logged by the outer catch.
				if (data.charAt(0) == '0') {
					session.sendCommand("09");
				} else if (data.charAt(0) == '1') {
					session.sendCommand("10");
				} else if (data.charAt(0) == '2') {
					session.sendCommand("24");
				}
			} else if (command.equals("014")) {
				// Beeper Volume
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Beeper = '" + data + "'");
				// Non-numeric data throws here, so the volume is left unchanged.
				int volume = Integer.parseInt(data);
				session.setBeeperVolume(volume);
			} else if (command.equals("016")) {
				//Update User Name
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				// Truncated to 20 characters before the blank check, so only an empty result is
				// rejected.
				if (data.length() > 20) {
					data = StringUtils.left(data, 20);
				}
				if (data.length() > 0) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Update User Name = '" + data + "'");
					session.setUserIdentity(data, "Recorded via Screen Recognition");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Name cannot record a blank User ID");
				}
			} else if (command.equals("017")) {
				// Scanner Soft-Trigger
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Scanner Soft-Trigger");
				session.sendCommand("11");
			} else if (command.equals("018")) {
				// Set TTS
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing TTS = '" + data + "'");
				session.setSpeechParam("TTS", data);
			} else if (command.equals("019")) {
				// Set ASR
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing ASR = '" + data + "'");
				session.setSpeechParam("ASR", data);
			} else if (command.equals("020")) {
				// Set Reconnect Script
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Reconnect Script = '" + data + "'");
				session.getTaclSession().getReconnectSettings().setReconnectScript(data);
			} else if (command.equals("021")) {
				// Update Device Name
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				// Capped at 10 characters. Unlike 016, an empty name is still applied.
				if (data.length() > 10) {
					data = StringUtils.left(data, 10);
				}
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Update Device Name = '" + data + "'");
				session.setDeviceName(data);
				if (session.isUsageTrackingDevice()) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Recording Usage Tracking Device Name...");
					// Only usage-tracking devices queue the name update.
					UsageTracker.getInstance().queueDeviceNameUpdate(session);
				}
			} else if (command.equals("022")) {
				//Update User Variable
				int varIndex = -1;
				String varData = "";
				try {
					// Expects "N~value" or "NN~value". "3~abc" gives index 3 and value "abc".
					// "10~x" gives index 10 and value "x". Shorter data or a non-digit prefix
					// throws, is caught, and leaves the index at -1.
					if (data.charAt(1) == '~') {
						varIndex = Integer.parseInt(StringUtils.left(data, 1));
						varData = StringUtils.right(data, data.length() - 2);
					} else if (data.charAt(2) == '~') {
						varIndex = Integer.parseInt(StringUtils.left(data, 2));
						varData = StringUtils.right(data, data.length() - 3);
					}
				} catch (Exception e) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Variable Parsing Exception in '" + data + "'");
				}
				// Only 1 to 10 are accepted. -1 from a parse failure or a missing '~' lands here
				// and is logged.
				if (varIndex < 1 || varIndex > 10) {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Update User Variable found invalid index of " + varIndex);
				} else {
					varIndex = varIndex - 1; //Range 1-10 is converted to zero-based
					varData = expandTemplate(recognition.substituteVariables(varData));
					data = EspUtility.processSubstitutions(varData,
																									session.getUserId().trim(),
																									session.getHostName(),
																									session.getAccountId(),
																									session.getUserName(),
																									session.getDeviceId(),
																									session.getDeviceTypeName(),
																									logger,
																									session.getTaclSession().getRegexGroups());
					// The stored value is capped at 50 characters after substitution.
					if (data.length() > 50) {
						data = StringUtils.left(data, 50);
					}
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Update User Variable Index = " + varIndex +
														", Value = '" + data + "'");
					session.setUserVariable(varIndex, data);
				}
			} else if (command.equals("023")) {
				// Set TTS Language
				data = recognition.substituteVariables(data);
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Set TTS Language = '" + data + "'");
				session.setSpeechParam("LANG", data);
			} else if (command.equals("024")) {
				// Record Usage Activity
				if (session.isUsageEnabled()) {
					data = expandTemplate(recognition.substituteVariables(data));
					data = EspUtility.processSubstitutions(data,
																								session.getUserId().trim(),
																								session.getHostName(),
																								session.getAccountId(),
																								session.getUserName(),
																								session.getDeviceId(),
																								session.getDeviceTypeName(),
																								logger,
																								session.getTaclSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Usage Activity '" + data + "'");
					UsageTracker.getInstance().addActivity2(logger, session.getSessionName(), session.getSessionGroup(),
																																session.getUserName(), data);
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Usage Activity is not enabled.");
				}
			} else if (command.equals("025")) {
				// SIP Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing SIP Control = '" + data + "'");
				// Values '0' to '5' each map to one command. Anything else is logged as invalid.
				if (data.charAt(0) == '0') {
					session.sendCommand("23");
				} else if (data.charAt(0) == '1') {
					session.sendCommand("22");
				} else if (data.charAt(0) == '2') {
					session.sendCommand("25");
				} else 	if (data.charAt(0) == '3') {
					session.sendCommand("26");
				} else if (data.charAt(0) == '4') {
					session.sendCommand("27");
				} else if (data.charAt(0) == '5') {
					session.sendCommand("28");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): SIP Control = '" + data + "' is an invalid value.");
				}
			} else if (command.equals("026")) {
				// Clear User Name
				String currentUserId = session.getUserName().trim();
				// "[unidentified]" counts as no user, the same as blank.
				if (currentUserId.length() > 0 && !currentUserId.equals("[unidentified]")) {
					String reason = expandTemplate(recognition.substituteVariables(data));
					reason = EspUtility.processSubstitutions(reason,
																									session.getUserId().trim(),
																									session.getHostName(),
																									session.getAccountId(),
																									session.getUserName(),
																									session.getDeviceId(),
																									session.getDeviceTypeName(),
																									logger,
																									session.getTaclSession().getRegexGroups());
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Processing Clear User Name = '" + currentUserId +
														"', Reason = '" + reason + "'");
					// The current user is recorded again with the clear reason before the identity
					// is blanked. Reversing the two calls would attach the reason to an empty
					// identity.
					session.setUserIdentity(currentUserId, reason);
					session.setUserIdentity("", "");
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Clear User Name API cannot be processed when no user is currently recorded.");
				}
			} else if (command.equals("027")) {
				//Show Image Dialog
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				String filename = "";
				// Text before the first '~' is passed as data and the rest as the filename.
				// "A~b.png" gives "A" and "b.png". Without a '~' the filename stays empty.
				int pos = data.indexOf('~');
				if (pos >= 0) {
					filename = data.substring(pos + 1);
					data = data.substring(0, pos);
				}
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Image Dialog for '" + data + "'");
				session.showImageDialog(0, 0, 0, 0, 0, data, filename, "0", "0");
			} else if (command.equals("028")) {
				// Show SmartMenu
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Show SmartMenu (Pending Screen Update)");
				// This only sets the flag. processHostApis clears it before each run, so it
				// reflects only the current set of actions.
				smartMenuPending = true;
			} else if (command.equals("029")) {
				// Evolve Server Send
				if (LicenseManager.getInstance().getExtraSeats() != 1) {
					logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
					return;
				}
				// Format is "uri|json", split at the first '|'. The JSON gets recognition
				// variables, template, session substitutions and IQ variables, in that order. Data
				// with no '|' is logged and nothing is sent.
				int delimPos = data.indexOf("|");
				String uri = "";
				String json = "";
				if (delimPos >= 0) {
					uri = data.substring(0, delimPos);
					if (delimPos < data.length()) {
						json = data.substring(delimPos + 1);
						json = recognition.substituteVariables(json);
						json = expandTemplate(json);
						json = EspUtility.processSubstitutions(json,
																									 session.getUserId().trim(),
																									 session.getHostName(),
																									 session.getAccountId(),
																									 session.getUserName(),
																									 session.getDeviceId(),
																									 session.getDeviceTypeName(),
																									 logger,
																									 session.getTaclSession().getRegexGroups());
						json = IqCommon.substituteIqVariables(json,
																									session.getSessionName(),
																									session.getTaclSession().getReconnectSettings().getReconnectScript(),
																									session.getSessionGroup(),
																									logger);
					}
					logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
					Reporter.getInstance().sendMessage(uri, json);
				} else {
					logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + data);
				}
			} else if (command.equals("030")) {
				// Print and Automation
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				// The job is opened with the length of the fully substituted text, so the
				// substitutions must finish before this call. The job is reset right after
				// printing.
				session.startPrintJob(alarmConfig.getPrintDevice(),
																	alarmConfig.getPrintBaudRate(),
																	alarmConfig.getPrintDataBits(),
																	alarmConfig.getPrintParity(),
																	alarmConfig.getPrintStopBits(),
																	alarmConfig.getPrintFlowControl(),
																	alarmConfig.getPrintTimeout(),
																	'0',
																	alarmConfig.isPrintThrottling(),
																	logMessage,
																	data.length());
				session.printText(data.toCharArray(), alarmConfig.getPrintTimeout(), logMessage);
				session.resetPrinting("", "");
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Printing and Automation '" + data + "'");
			} else if (command.equals("031")) {
				// SmartTiles Command
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing SmartTiles Command '" + data + "'");
				if (data.equals("[tile_show]")) {
					session.sendCommand("30");
				} else if (data.equals("[tile_hide]")) {
					session.sendCommand("31");
				} else if (data.equals("[tile_toggle]")) {
					session.sendCommand("32");
				} else if (data.startsWith("[tile_show ") && data.endsWith("]")) {
					session.getTaclSession().showSmartTile(data, false);
				} else if (data.startsWith("[tile_refresh ") && data.endsWith("]")) {
					session.getTaclSession().showSmartTile(data, true);
				} else if (data.equals("[tile_next]")) {
					session.getTaclSession().navigateTiles(2);
				} else if (data.equals("[tile_prev]")) {
					session.getTaclSession().navigateTiles(3);
				} else if (data.equals("[tile_cycle]")) {
					session.getTaclSession().navigateTiles(4);
				} else {
					logger.send_to_log("recognitionProcessHostAPI(" + keyword +
														"): Ignoring Unknown SmartTiles Command '" + data + "'");
				}
			} else if (command.equals("032")) {
				// Menu Control
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Menu Control = " + data);
				// '0' sends one command and any other first character sends the other.
				if (data.charAt(0) == '0') {
					session.sendCommand("39");
				} else {
					session.sendCommand("40");
				}
			} else if (command.equals("033")) {
				// Play Custom Sound File
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Play Custom Sound File = " + data);
				data = expandTemplate(recognition.substituteVariables(data));
				data = EspUtility.processSubstitutions(data,
																							 session.getUserId().trim(),
																							 session.getHostName(),
																							 session.getAccountId(),
																							 session.getUserName(),
																							 session.getDeviceId(),
																							 session.getDeviceTypeName(),
																							 logger,
																							 session.getTaclSession().getRegexGroups());
				session.playSoundFile(data);
			} else if (command.equals("034")) {
				// Send host input
				logger.send_to_log("recognitionProcessHostAPI(" + keyword +
													"): Processing Send Host Input = " + data);
				session.sendHostInput(data, true);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPI(" + keyword + "): " + e);
		}
	}

	/*********************************************************************************
	// Process the Host APIs of the recognized screen
	 ********************************************************************************/
	private void processHostApis(ScreenRecognizer2 recognition, boolean logMessage, ECLPS ps) {
		// Runs the recognized screen's Host APIs in list order. Entries whose keyword starts with
		// "*api" and "*exit" entries are skipped here.
		int actionCount;
		try {
			if (session.isStopped()) return;
			// Cleared before the actions run, so only a 028 action in this pass can set it again.
			smartMenuPending = false;

			actionCount = recognition.getActionCount();
			if (actionCount > 0) {
				// The count is re-read on each pass rather than using actionCount.
				for (int i = 0; i < recognition.getActionCount(); i++) {
					String command = recognition.getActionArgument(i);
					String data = recognition.getActionMatch(i);
					String keyword = recognition.getActionStatus(i);
					//Skip *api and *exit entries here
					if (keyword.toLowerCase().startsWith("*api") || keyword.toLowerCase().equals("*exit")) continue;
					boolean actionRequired = recognition.isActionRequired(i);
					String screenName = recognition.getActionTrigger(i);
					// Row and column must be numeric. A parse failure jumps to the outer catch and
					// skips all remaining actions.
					int actionRow = Integer.parseInt(recognition.getActionCondition(i));
					int actionCol = Integer.parseInt(recognition.getActionSelector(i));
					String deviceTypeLimite = recognition.getActionName(i);
					// Required actions run only when logMessage is true. Optional actions always
					// run. This is the same as !actionRequired || logMessage.
					if ((!actionRequired) || (actionRequired && logMessage)) {
						// The entry applies to any screen, to an unrecognized screen (an empty
						// last name), or to the exact last screen name.
						if (screenName.equals("*ANY")
								|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
								|| screenName.equals(lastScreenName)) {
							if (recognition.performAction(keyword, "Host API", logger)) {
								// A row or column of 0 turns off the cursor check. Otherwise the
								// cursor must be at exactly that position.
								if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
									// Always logs, whatever logMessage was passed in.
									this.processHostApi(command, data, recognition, true, keyword, deviceTypeLimite);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIs: " + e);
		}
	}
	
	
	/*********************************************************************************
	// Process the *exit Host APIs
	 ********************************************************************************/
	private void processHostApisOnExit(boolean logMessage, ECLPS ps) {
		// Runs only "*exit" entries from the field recognizer. Unlike processHostApis, there is no
		// performAction check before running.
		int actionCount;
		try {
			if (session.isStopped()) return;

			actionCount = screenRecognizer.getActionCount();
			if (actionCount > 0) {
				for (int i = 0; i < screenRecognizer.getActionCount(); i++) {
					String keyword = screenRecognizer.getActionStatus(i);
					if (keyword.toLowerCase().equals("*exit")) {
						String command = screenRecognizer.getActionArgument(i);
						String data = screenRecognizer.getActionMatch(i);
						boolean actionRequired = screenRecognizer.isActionRequired(i);
						String screenName = screenRecognizer.getActionTrigger(i);
						int actionRow = Integer.parseInt(screenRecognizer.getActionCondition(i));
						int actionCol = Integer.parseInt(screenRecognizer.getActionSelector(i));
						String deviceTypeLimite = screenRecognizer.getActionName(i);
						if ((!actionRequired) || (actionRequired && logMessage)) {
							if (screenName.equals("*ANY")
									|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
									|| screenName.equals(lastScreenName)) {
								if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
									this.processHostApi(command, data, screenRecognizer, true, keyword, deviceTypeLimite);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIsOnExit: " + e);
		}
	}
	
	
	
	/**
	 * Sends at most one auto-response per call: the first matcher that passes the checks.
	 */
	private void processAutoResponses(ECLPS ps, ScreenRecognizer2 recognition, boolean logMessage) {
		String autoResponse = "";

		try {
			//Allow auto-responses to be disabled
			if (session.isAutoResponseBlocked()) return;

			if (recognition.getMatcherCount() > 0) {
				// At most 10 auto-responses are sent in a row. Reaching the limit logs and resets
				// the count, so the next call can start over. A screen with no matchers also
				// resets it.
				if (autoResponseCount < 10) {
					for (int i = 0; i < recognition.getMatcherCount(); i++) {
						boolean actionRequired = recognition.isMatcherRequired(i);
						String screenName = recognition.getMatcherTarget(i);
						// A non-numeric row or column ends the whole scan through the outer catch.
						int actionRow = Integer.parseInt(recognition.getMatcherCondition(i));
						int actionCol = Integer.parseInt(recognition.getMatcherSelector(i));
						if ((!actionRequired) || (actionRequired && logMessage)) {
							if (screenName.equals("*ANY")
									|| (screenName.equals("*UNRECOGNIZED") && lastScreenName.length() == 0)
									|| screenName.equals(lastScreenName)) {
								if (recognition.performAction(recognition.getMatcherArgument(i), "Auto Response", logger)) {
									if (actionRow == 0 || actionCol == 0 || (actionRow == ps.GetCursorRow() && actionCol == ps.GetCursorCol())) {
										try {
											autoResponse = recognition.getMatcherText(i);
											logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + autoResponse + "'");
											//Remove [force_recognition] and [force_reformat]
											if (autoResponse.contains("[force_recognition]")) {
												logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
												autoResponse = autoResponse.replace("[force_recognition]", "");
											}
											if (autoResponse.contains("[force_reformat]")) {
												logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
												autoResponse = autoResponse.replace("[force_reformat]", "");
											}
											if (autoResponse.length() != 0) {
												// "[regexgroup 0]" clears the stored regex groups
												// and sends nothing else. It still counts toward the
												// limit.
												if (autoResponse.equals("[regexgroup 0]")) {
													session.getTaclSession().clearRegexGroup();
													autoResponse = "";
												}
												// Session substitutions run before recognition
												// variables and the template. This is the reverse of
												// the Host API order.
												autoResponse = EspUtility.processSubstitutions(autoResponse,
																															 session.getUserId().trim(),
																															 session.getHostName(),
																															 session.getAccountId(),
																															 session.getUserName(),
																															 session.getDeviceId(),
																															 session.getDeviceTypeName(),
																															 logger,
																															 session.getTaclSession().getRegexGroups());
												autoResponse = this.expandTemplate(recognition.substituteVariables(autoResponse));
												autoResponse = session.filterResponse(autoResponse);
												// Only the part returned as remaining is typed to
												// the host. An empty result sends no keys.
												String newAutoResponse = session.getTaclSession().sendRemainingInput(autoResponse, false);
												if (newAutoResponse.length() > 0) {
													logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + newAutoResponse + "' to host.");
													ps.SendKeys(newAutoResponse);
												}
												autoResponseCount++;
												// Returning here stops later matchers from firing on
												// the same screen update.
												return;
											} else {
												logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
											}
										} catch (ECLErr e) {

										}
									}
								}
							}
						}
					}
				} else {
					logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
					autoResponseCount = 0;
				}
			} else {
				autoResponseCount = 0;
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in recognitionProcessAutoResponse: " + e);
		}
	}

}
