package com.midaro;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ReformatListener implements ECLPSListener {
	private TalteLorLogger logger;
	private DeviceSession session;
	private int retryCount = 0;
	private Method alarmCheckMethod = null;
	private boolean active = false;
	private int cursorCol2;
	private char alarmChar = (char)255;
	private static int bufferSize = 450;
	private boolean cursorOverride = false;
	private boolean enabled = false;
	private boolean screenDirty = false;
	ArrayList buttonList;
	ArrayList pendingFields;
	
	private boolean processDeviceName(ECLPS ps, char[] screen) {
		try {
		logger.send_to_log("processAPIDeviceName() starting...");
		// read the data
		int colCnt, k;
		k = getRowCount() + 6;
		int[] blanks = new int[2];
		int i;
		for (colCnt = 0, i = k; i < screen.length; i++) {
			if (screen[i] == getBlankChar()) {
				blanks[colCnt++] = i;
				if (colCnt > 1)
					break;
			}
		}
		if (blanks[1] > blanks[0]) {
			String name = new String(screen, blanks[0] + 1, blanks[1]
					- blanks[0] - 1).trim();
			if (name.length() > 10) name = StringUtils.left(name, 10);
			logger.send_to_log("processAPIDeviceName() is updating Device Name to be '" + name + "'");
			session.setDeviceName(name);
			if (session.isUsageTracking()) {
				logger.send_to_log("processAPIDeviceName() is recording Usage Tracking Device Name...");
				UsageTracker.getInstance().queueDeviceNameUpdate(session);
			}
		}
		// send back the optional [reset][enter]
		String key = buildOptionalResponse(screen, blanks[1]);
		if (!key.equals("[null]")) ps.SendKeys(key);
		return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIDeviceName: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processDisconnectSession(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIDisconnectSession() running...");
			session.sendCommand("07");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIDisconnectSession: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processEchoTest(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIEchoTest() running...");
			session.sendCommand("05");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIEchoTest: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private String buildOptionalResponse(char[] screen, int col) {
		String resp = "[reset][enter]";
		int i;
		int j = 0;
		if (screen[col] == getBlankChar()) {
			for (i = col + 1; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					j = i;
					break;
				}
			}
			if (j > col) {
				String str = new String(screen, col + 1, j - col - 1).trim();
				resp = EspUtility.processSubstitutions(str, session.getDeviceName().trim(), session.getDeviceIp(), session.getSessionTag(), 
						session.getStatusLabel(), session.getTimeoutSeconds(), session.getMaxRetries(), logger, session.getConfig().getCountLimit());
			}
		}
		logger.send_to_log("processAPIOptionalResponse() returning '" + resp + "'");
		return resp;
	}

	private boolean processRadioStats(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRadioStats() running...");
			session.sendCommand("06");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIRadioStats: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReconnectAction(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIReconnectAction() starting...");
			// read the data
			int colCnt, k;
			k = getRowCount() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() > 0) {
					logger.send_to_log("processAPIReconnectAction() is setting new Reconnect Action to '" + name + "'");
					session.getConfig().getHost().setReconnectScript(name);
				} else {
					logger.send_to_log("processAPIReconnectAction() is setting new Reconnect Action to no action.");
					session.getConfig().getHost().setReconnectScript("");
					}
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIReconnectAction: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processRebootDevice(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRebootDevice() running...");
			session.sendCommand("03");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIRebootDevice: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReloadConfig(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIReloadConfig() running...");
			session.sendCommand("01");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIReloadConfig: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processRestartClient(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIRestartClient() running...");
			session.sendCommand("02");
			String key = buildOptionalResponse(screen, 7);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIRestartClient: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processReceiveRemoteFile(ECLPS ps, char[] screen) {
		String optional = "", responseOk = "[enter]", responseErr = "[pf3]", error = "";
		File file;
		int i, colCnt;
		try {
			logger.send_to_log("processAPIReceiveRemoteFile() starting...");
			// read the data
			int k = getRowCount() + 6;
			int[] blanks = new int[7];
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 6)
						break;
				}
			}
			String deviceFileName, serverFileName;
			boolean statusMessages, clearAfter;
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3] 
                    && blanks[5] > blanks[4] && blanks[6] > blanks[5]) {
				deviceFileName = new String(screen, blanks[0] + 1,
						blanks[1] - blanks[0] - 1).trim();
				serverFileName = new String(screen, blanks[1] + 1,
						blanks[2] - blanks[1] - 1).trim();
				responseOk = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim();
				responseErr = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim();
                statusMessages = new String(screen, blanks[4] + 1, blanks[5]
                        - blanks[4] - 1).trim().toUpperCase().equals("Y");
                clearAfter = new String(screen, blanks[5] + 1, blanks[6]
                        - blanks[5] - 1).trim().toUpperCase().equals("Y");
                if (serverFileName.length() > 0 && deviceFileName.length() > 0) {
                    // we have all the parameters, check for errors now
                    logger.send_to_log("processAPIReceiveRemoteFile() parsed the API arguments:");
                    logger.send_to_log("Server File Name '" + serverFileName + "'");
                    logger.send_to_log("Device File Name '" + deviceFileName + "'");
                    logger.send_to_log("Success Mnemonic '" + responseOk + "'");
                    logger.send_to_log("Error Mnemonic   '" + responseErr + "'");
                    logger.send_to_log("Show User Status '" + statusMessages + "'");
                    logger.send_to_log("Clear File After '" + clearAfter + "'");
					file = new File(serverFileName);
					File path = file.getParentFile();
					if (path == null) {
						error = "ERROR: You must provide a Server Path for File '"
								+ serverFileName + "', receive failed.";
					} else {
						if (!path.exists()) {
							error = "ERROR: Server Path for File '"
									+ serverFileName
									+ "' does not exist, receive failed.";
						} else if (!path.canWrite()) {
							error = "ERROR: Server Path for File '"
									+ serverFileName
									+ "' cannot be written, receive failed.";
						} else if (file.exists() && !file.canWrite()) {
							error = "ERROR: Server File '" + serverFileName
                                    + "' cannot be written, receive failed.";
                        }
                    }
					//
					// at this point if error is still empty, we can receive the
					// file
					//
					if (error.length() == 0) {
						// open the file and transfer it
						logger.send_to_log("processAPIReceiveRemoteFile() is receiving the file from the device...");
                        if (statusMessages) {
                            session.prepareBanner();
                            StringBuffer s = new StringBuffer(" * TalteLor *" + StringUtils.repeat(' ', session.getScreenWidth() - 15));
                            s.append(" File Send Active " + StringUtils.repeat(' ', session.getScreenWidth() - 18));
                            session.showText(0, 0, s.toString(), 2, 0, 0, 3);
                        }
                        if (session.openDeviceFile(2, deviceFileName, 0L, true)) {
                            int i2 = session.transferFile(serverFileName, true, null, statusMessages);
                            logger
                                    .send_to_log("processAPIReceiveRemoteFile() closing file on the device.");
							session.closeDeviceFile(true, true);
							if (i2 < 0) {
								error = "ERROR: " + session.getLastError();
							} else {
								if (clearAfter) {
									logger
											.send_to_log("processAPIReceiveRemoteFile() clearing file on the device.");
									if (session.openDeviceFile(
											0, deviceFileName, 0L,
											true)) {
										session.closeDeviceFile(true, true);
									} else 
										logger.send_to_log("processAPIReceiveRemoteFile() error clearing file: " + session.getLastError());
								}
							}
						} else {
							error = "ERROR: " + session.getLastError();
						}
					}
				} else {
					error = "ERROR: Invalid API File Parameters";
				}
			} else {
				error = "ERROR: Invalid API Parameters";
			}
			if (error.length() > 0) {
				logger.send_to_log("processAPIReceiveRemoteFile() ended in error: '" + error + "'");
				optional = error.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} else {
				logger.send_to_log("processAPIReceiveRemoteFile() completed successfully");
				ps.SendKeys("SUCCESS" + responseOk);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in processAPIRetrieveRemoteFile: "
                    + e);
            optional = "ERROR: Exception = '" + e + "'";
			try {
				optional = optional.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processScannerControl(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPIScannerControl() starting...");
			// read the data
			int colCnt, k;
			k = getRowCount() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() == 1) {
					if (name.charAt(0) == '0') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine");
						session.sendCommand("09");
					} else if (name.charAt(0) == '1') {
						logger.send_to_log("processAPIScannerControl() is enabling the scan engine");
						session.sendCommand("10");
					} else if (name.charAt(0) == '2') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and short beeping");
						session.sendCommand("09");
						session.setBeepMode(1);
					} else if (name.charAt(0) == '3') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and long beeping");
						session.sendCommand("09");
						session.setBeepMode(2);
					} else if (name.charAt(0) == '4') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and double beeping");
						session.sendCommand("09");
						session.setBeepMode(3);
					} else if (name.charAt(0) == '5') {
						logger.send_to_log("processAPIScannerControl() is disabling the scan engine and vibrating");
						session.sendCommand("09");
						session.setBeepMode(4);
					} else if (name.charAt(0) == '6') {
						logger.send_to_log("processAPIScannerControl() is enabling the One-Shot scan");
						session.sendCommand("24");
					} else {
						logger.send_to_log("processAPIScannerControl() unknown API argument: '" + name + "'");
					}
				} else {
					logger.send_to_log("processAPIScannerControl() bad API format");
				}
			} else {
				logger.send_to_log("processAPIScannerControl() bad API format");
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPIScannerControl: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendMessage(ECLPS ps, char[] screen) {
		try {
			logger.send_to_log("processAPISendMessage() starting...");
			// read the data
			int colCnt, k;
			k = getRowCount() + 6;
			int[] blanks = new int[2];
			int i;
			for (colCnt = 0, i = k; i < screen.length; i++) {
				if (screen[i] == getBlankChar()) {
					blanks[colCnt++] = i;
					if (colCnt > 1)
						break;
				}
			}
			if (blanks[1] > blanks[0]) {
				String name = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				if (name.length() > 0) {
					logger.send_to_log("processAPISendMessage() is sending message '" + name + "'");
					session.sendMessage(name);
				}
			}
			// send back the optional [reset][enter]
			String key = buildOptionalResponse(screen, blanks[1]);
			if (!key.equals("[null]")) ps.SendKeys(key);
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPISendMessage: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendRemoteCommand(ECLPS ps, char[] screen) {
		try {
			String cmd, responseErr = "[reset][enter]";
			logger.send_to_log("processAPISendRemoteCommand() starting...");
			// read the data
			int i, j, k;
			k = getRowCount() + 6;
			int[] blanks = new int[5];
			boolean showMessages, sendEnter, sendReset;
			for (i = 0, j = k; j < screen.length; j++) {
				if (screen[j] == getBlankChar()) {
					blanks[i++] = j;
					if (i > 4)
						break;
				}
			}
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3]) {
				cmd = new String(screen, blanks[0] + 1, blanks[1] - blanks[0]
						- 1).trim();
				showMessages = new String(screen, blanks[1] + 1, blanks[2]
						- blanks[1] - 1).trim().toUpperCase().equals("Y");
				sendEnter = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim().toUpperCase().equals("Y");
				sendReset = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim().toUpperCase().equals("Y");
				if (cmd.length() > 0) {
					//
					// before sending this string out, we need to process any
					// substitution parameters
					//
					cmd = EspUtility.processSubstitutions(cmd, session
							.getDeviceName().trim(), session.getDeviceIp(),
							session.getSessionTag(), session.getStatusLabel(),
                            session.getTimeoutSeconds(), session.getMaxRetries(), logger, session.getConfig().getCountLimit());
                    logger.send_to_log("processAPISendRemoteCommand() is sending command '" + cmd + "'");
                    session.sendRemoteCommand(showMessages, sendEnter, cmd, sendReset, true);
				}
				// send back the optional [reset][enter]
				String key = buildOptionalResponse(screen, blanks[4]);
				if (!key.equals("[null]")) 
					ps.SendKeys(key);
			} else {
				logger.send_to_log("processAPISendRemoteCommand() found invalid parameters");
				ps.SendKeys(responseErr);
			}
			return true;
		} catch (Exception e) {
			logger.system_out_write("TalteLor PSEvents Exception in processAPISendRemoteCommand: "
					+ e);
			try {
				ps.SendKeys("[reset][enter]");
			} catch (Exception c) {
			}
			return false;
		}
	}

	private boolean processSendRemoteFile(ECLPS ps, char[] screen) {
		String serverFileName, deviceFileName, optional = "", responseOk = "[enter]", responseErr = "[pf3]", error = "";
		BufferedInputStream fs;
		File file;
		int i, j;
		try {
			logger.send_to_log("processAPISendRemoteFile() starting...");
			// read the data
			int k = getRowCount() + 6;
			int[] blanks = new int[6];
			for (i = 0, j = k; j < screen.length; j++) {
				if (screen[j] == getBlankChar()) {
					blanks[i++] = j;
					if (i > 5)
						break;
				}
			}
            boolean statusMessages;
			if (blanks[1] > blanks[0] && blanks[2] > blanks[1]
					&& blanks[3] > blanks[2] && blanks[4] > blanks[3]
                    && blanks[5] > blanks[4]) {
				serverFileName = new String(screen, blanks[0] + 1, blanks[1]
						- blanks[0] - 1).trim();
				deviceFileName = new String(screen, blanks[1] + 1, blanks[2]
						- blanks[1] - 1).trim();
				responseOk = new String(screen, blanks[2] + 1, blanks[3]
						- blanks[2] - 1).trim();
				responseErr = new String(screen, blanks[3] + 1, blanks[4]
						- blanks[3] - 1).trim();
                statusMessages = new String(screen, blanks[4] + 1, blanks[5]
                        - blanks[4] - 1).trim().toUpperCase().equals("Y");
                if (serverFileName.length() > 0 && deviceFileName.length() > 0) {
                    // we have all the parameters, check for errors now
                    logger.send_to_log("processAPISendRemoteFile() parsed the API arguments:");
                    logger.send_to_log("Server File Name '" + serverFileName + "'");
                    logger.send_to_log("Device File Name '" + deviceFileName + "'");
                    logger.send_to_log("Success Mnemonic '" + responseOk + "'");
                    logger.send_to_log("Error Mnemonic   '" + responseErr + "'");
                    logger.send_to_log("Show User Status '" + statusMessages + "'");
                    file = new File(serverFileName);
					if (!file.canRead()) {
						error = "ERROR: Server File '"
								+ serverFileName
								+ "' cannot be read, send failed.";
					} else {
						logger.send_to_log("processAPISendRemoteFile() is sending the file to the device...");
                        if (statusMessages) {
                            session.prepareBanner();
                            StringBuffer s = new StringBuffer(" * TalteLor *" + StringUtils.repeat(' ', session.getScreenWidth() - 15));
                            s.append(" File Receive Active " + StringUtils.repeat(' ', session.getScreenWidth() - 21));
                            session.showText(0, 0, s.toString(), 2, 0, 0, 3);
                        }
                        double c1 = file.length();
                        fs = new BufferedInputStream(new FileInputStream(serverFileName), bufferSize);
                        byte[] buffer = new byte[bufferSize];
                        long x3 = 0;
                        if (session.openDeviceFile(0, deviceFileName, 0L, true)) {
                            int r;
                            while ((r = fs.read(buffer, 0, bufferSize)) != -1) {
                                int m2 = session.writeFileChunk(buffer, r, true);
                                if (m2 > 0 && m2 >= r) {
                                    // the whole chunk was written, report progress
                                    x3 += r;
                                    if (statusMessages) {
                                        int c3 = (int) (x3 / c1 * 100);
                                        if (c3 % 5 == 0 || c3 == 1) {
                                            session.showText(0, 3, "Receiving " + c3 + "%", 5,
                                                    0, 0, 3);
                                        }
                                    }
                                    continue;
                                }
                                if (m2 > 0 && m2 < r) {
                                    error = "ERROR: Device reports Disk Full";
                                } else {
                                    error = "ERROR: " + session.getLastError();
                                }
                                logger
                                        .send_to_log("processAPISendRemoteFile() received error response from esp_FileWrite(): "
                                                + m2);
                                break;
                            }
						} else {
							error = "ERROR: " + session.getLastError();
						}
						//
						// close the file
						//
						logger
								.send_to_log("processAPISendRemoteFile() closing file on the device with success = "
										+ (error.length() == 0));
						session.closeDeviceFile(error.length() == 0, true);
						fs.close();
					}
				} else {
					error = "ERROR: Invalid API File Parameters";
				}
			} else {
				error = "ERROR: Invalid API Parameters";
			}
			if (error.length() > 0) {
				logger.send_to_log("processAPISendRemoteFile() ended in error: '" + error + "'");
				optional = error.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} else {
				logger.send_to_log("processAPISendRemoteFile() completed successfully");
				ps.SendKeys("SUCCESS" + responseOk);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in processAPISendRemoteFile: "
                    + e);
            optional = "ERROR: Exception = '" + e + "'";
			try {
				optional = optional.replace('[', '(').replace(']', ')');
				ps.SendKeys(optional + responseErr);
			} catch (Exception c) {
			}
			return false;
		}
	}

}
