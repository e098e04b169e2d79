package com.midaro;

import com.ibm.eNetwork.ECL.ECLCommNotify;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.Transport;
import com.ibm.eNetwork.ECL.vt.DSVT;
import com.ibm.eNetwork.HOD.common.HODVersionBase;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Controller for a single TalteLor host session.
 */
public final class TalteLorSession {

	private EspLinkDevice linkDevice;

	/** TalteLor device session that controls this host session */
	private DeviceSession devSession;

	/** Session settings that control this TalteLor session */
	private TalteLorHost hostProperties;

	private EclOiaStatusListener oiaListener;

	private ReformatListener controller;

	/** Host Access session (PCOMM object) */
	private ECLSession eclSession = null;

	private String hostName = "";

	private String lastMessage = "";

	private DSVT vtDisplay = null;

	/** Local telnet proxy used when the telnet proxy option is set */
	private TelnetProxyThread keepAliveTimer;

	/** Logging class */
	private TalteLorLogger logger;

	private boolean closing2 = false;

	private boolean closing = false;

	private ArrayList macroList;

	private boolean elseBranch = false;

	private boolean extendedWait = false;

	private long deadline = 0;

	private long eventCount = 0;

	protected static final int DEFAULT_TIMEOUT = 4;

	/** Set when the transport provides SSH support */
	private boolean backupUsed = false;

	/** Most recently received error code from Comm Error event handler */
	private int errorCode = 0;

	/** Most recently received error text from Comm Error event handler */
	private String commandBuffer = "";

	private boolean ready = false;

	/**
	 * Start the telnet/SSH host connection for this TalteLor session, or
	 * join the shared session.
	 * 
	 * @param host
	 *            Host connect name
	 * @param port
	 *            Host connect port number
	 * @param wsid
	 *            TalteLor device name/WSID
	 * @return true when the shared session was joined or the Comm Ready
	 *         status was reached
	 */
	private boolean startSessionTelnet(String host, String port, String wsid) {

		// Thread that connects the session in the background
		StartupThread starter = new StartupThread();

		// Suffix appended to the WSID when the WSID is not available
		String suffix = "A";

		Properties props = null;

		// True only for the emulation "VT-SSHv2"; it gates the Java version check, the SSH
		// properties and all prompt handling below.
		boolean sshCallback = hostProperties.getEmulation().equals("VT-SSHv2");
		
		int trialNo = 1;

		long timeLast;
		int commStatus = 0;
		int commGood = 0;

		int cnt;
		
		try {
			if (devSession.isSharedSession()) {
				if (devSession.isPartnerSession()) {
					logger.send_to_log("Joining Partner Telnet Session.");
				} else {
					logger.send_to_log("Starting Shared Telnet Session.");
				}

				// No connection is made for shared or partner sessions; applyCodePage runs on the
				// saved state and then on the current session properties.
				applyCodePage(devSession.getSavedState());

				applyCodePage(getEclSession().getProperties());
			} else {

				logger.send_to_log("Starting Telnet Session for " + host);
				
				devSession.setSessionTag("TE-" + hostProperties.getEmulation());

				// SSH is not supported on Java 1.2 and 1.3
				if (sshCallback) {
					String ver = System.getProperty("java.version");
					if (ver.startsWith("1.2") || ver.startsWith("1.3")) {
						// 9999 is the code used here and below when SSH cannot be provided.
						errorCode = 9999;
						return false;
					}
				}

				processGuiSetup();

				// Draw the simple startup screen
				devSession.clearScreen();
				devSession.writeAt(0, 0, "TalteLor", 2);
				devSession.writeAt(0, 1, "Connecting to:", 1);
				devSession.writeAt(0, 2, hostProperties.getHostName() + "...", 1);

				props = new Properties();
				props.setProperty("SESSION_HOST", host);
				props.setProperty("SESSION_HOST_PORT", port);
				props.setProperty("SESSION_NAME", wsid);

				// Only when HODVersionBase reports a version starting with "14" are the JSSE trust
				// store properties added.
				if (HODVersionBase.getVersionStringWithOutJava().startsWith("14")) { //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE_TYPE", "jks"); //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE", "CustomizedCAs.jks"); //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE_PASSWORD", "hodpwd"); //$NON-NLS-1$
				}

				// This pass runs before the defaults below, so they replace any same-named keys it
				// sets; the second pass, with false, runs after them, so its values are the ones
				// ECLSession receives.
				hostProperties.applyProperties(props, devSession
						.getDeviceId(), linkDevice.getWorkstationId(), devSession
						.getUserId(), devSession.getPassword(), devSession
						.getKeyFile(), devSession.getLanguage(), true);

				// The configured port replaces the port argument in props, while the proxy below
				// is still given the port argument; a non-numeric port makes parseInt throw, which
				// ends startup through the catch with false.
				props.setProperty("SESSION_HOST_PORT", hostProperties
						.getPort(true));

				// Route the host connection through the local telnet proxy
				if (!hostProperties.getTelnetProxy().equals("false")) {

					keepAliveTimer = new TelnetProxyThread(this,
							devSession);

					// Proxy mode: "scrub" = 1, "both" = 2, otherwise 0
					if (hostProperties.getTelnetProxy().equals("scrub")) {
						keepAliveTimer.setProxyMode(1);
					} else if (hostProperties.getTelnetProxy().equals("both")) {
						keepAliveTimer.setProxyMode(2);
					} else {
						keepAliveTimer.setProxyMode(0);
					}

					keepAliveTimer.setHostName(host);
					keepAliveTimer.setHostPort(Integer.parseInt(port));

					cnt = keepAliveTimer.getClientPort();

					// Connect to the proxy's local port instead
					props.setProperty("SESSION_HOST", "127.0.0.1");
					props.setProperty("SESSION_HOST_PORT", Integer.toString(cnt));
					keepAliveTimer.start();
				}

				// VT session specific properties
				if (hostProperties.getEmulation().startsWith("VT")) {
					props.setProperty("SESSION_TYPE", "3");

					if (hostProperties.getEmulation().equals("VT100")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "3");
					} else if (hostProperties.getEmulation().equals("VT220_7")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
					} else if (hostProperties.getEmulation().equals("VT220_8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "2");
					} else if (hostProperties.getEmulation().equals("VT420_7")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
					} else if (hostProperties.getEmulation().equals("VT420_8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "2");
					} else if (hostProperties.getEmulation().equals("VT52")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "4");
					} else if (hostProperties.getEmulation().equals("VT-UTF8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "5");
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a VT-UTF8 Session.");
						devSession.setEncoding("8859_1");
					} else if (sshCallback) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
						props.setProperty("SESSION_SECURITY_PROTOCOL",
							"SESSION_PROTOCOL_SSH");
						props.setProperty("userID", "");
						props.setProperty("userPassword", "");
					} else {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "3");
					}
				} // 5250 session specific properties
				else if (hostProperties.getEmulation().equals("5250")) {
					props.setProperty("SESSION_TYPE", "2");

					if (hostProperties.isSessionUnicode()) {
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a 5250 Unicode Session.");
						devSession.setEncoding("8859_1");
					}

					if (!wsid.trim().equals("")) {
						logger.send_to_log("startSessionTelnet() using WSID " + wsid);
						props.setProperty("SESSION_WORKSTATION_ID", wsid);
					} else {
						logger.send_to_log("startSessionTelnet() using system supplied WSID");
					}
				} // Default session type
				else {
					props.setProperty("SESSION_TYPE", "1");
				}

				// 5250 screen size
				if (hostProperties.getEmulation().startsWith("5250")) {
					if (hostProperties.getSize().equals("27x132")) {
						props.setProperty("SESSION_PS_SIZE", "5");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} // 3270 screen size
				else if (hostProperties.getEmulation().equals("3270")) {
					if (hostProperties.getSize().equals("27x132")) {
						props.setProperty("SESSION_PS_SIZE", "5");
					} else if (hostProperties.getSize().equals("43x80")) {
						props.setProperty("SESSION_PS_SIZE", "4");
					} else if (hostProperties.getSize().equals("32x80")) {
						props.setProperty("SESSION_PS_SIZE", "3");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} // VT session specific properties
				else if (hostProperties.getEmulation().startsWith("VT")) {
					if (!hostProperties.getEmulation().equals("VT-UTF8") && hostProperties.isSessionUnicode()) {
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for the 'Host Code Page Unicode Processing' emulation property.");
						devSession.setEncoding("8859_1");
					}
					props.setProperty("separateFiles", "false");
					props.setProperty("printDestination", "false");

					String printFilePath = System.getProperty("user.dir")
							+ System.getProperty("file.separator") + "files"
							+ System.getProperty("file.separator") + "print"
							+ devSession.getPrintJobId() + ".prn";

					props.setProperty("printFileName", printFilePath);

					try {
						File oldFile = new File(printFilePath);
						// Removes output left by an earlier job with the same print job id;
						// failures are ignored so startup goes on.
						oldFile.delete();
					} catch (Exception ignore) {
					}

					if (hostProperties.getSize().equals("24x132")) {
						props.setProperty("SESSION_PS_SIZE", "6");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} else {
					props.setProperty("SESSION_PS_SIZE", "2");
				}

				props.setProperty("SESSION_QUIETMODE", "true");

				hostProperties.applyProperties(props, devSession
						.getDeviceId(), linkDevice.getWorkstationId(), devSession
						.getUserId(), devSession.getPassword(), devSession
						.getKeyFile(), devSession.getLanguage(), false);

				if (!devSession.getEncoding().equals("8859_1")) {
					logger.send_to_log("startSessionTelnet() using '"
							+ devSession.getEncoding()
							+ "' JRE Encoding for this session.");
				}

				eclSession = new ECLSession(props);
				CommEventHandler commHandler = new CommEventHandler();
				eclSession.RegisterCommEvent(commHandler, true);

				// Cleared before the startup thread connects so an error left from an earlier step
				// is not read as a failure of this connection.
				errorCode = 0;
				starter.start();

				Transport transport;
				transport = eclSession.getTransport();

				// Check that the JAR supports SSH
				try {
					// Only a library without getSSHIntf throws NoSuchMethodError; that is fatal
					// for VT-SSHv2 and ignored for other emulations.
					transport.getSSHIntf();
					backupUsed = true;
				} catch (NoSuchMethodError noSuchMethod) {

					if (sshCallback) {
						logger.send_to_log("startSessionTelnet() detected no JAR support for SSH");
						errorCode = 9999;
						return false;
					}
				}

				timeLast = new Date().getTime();

				logger.send_to_log("startSessionTelnet() waiting for isCommReady()");

				do {
					// Trace comm status changes
					if (eclSession.GetCommStatus() != commStatus) {
						commStatus = eclSession.GetCommStatus();
						logger.send_to_log("startSessionTelnet() GetCommStatus() changed to "
								+ commStatus);

						// Any status from 11 to 36 triggers the retry branch below at once instead
						// of after 30 seconds; 11, 14 and 15 may also pick a new WSID.
						if (commStatus >= 11 && commStatus <= 36) {
							commGood = commStatus;
						}
					}

					if (!eclSession.IsCommReady()) {
						devSession.sleepTicks(50);

						// 500 and 501 arrive through CommEventHandler.NotifyError and are acted on
						// only for VT-SSHv2; the code is cleared after the answer is passed on so
						// the loop goes back to waiting.
						if (sshCallback && errorCode == 500) {
							logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for UserID");

							if (!processLogon(true, false)) {
								logger.send_to_log("startSessionTelnet() UserID prompt cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							// If the link dropped while the prompt was shown, 508 is set so the
							// 502-508 check further down ends startup in this same pass.
							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during UserID prompt");
								errorCode = 508;
							} else {
								transport.setUser(getSavedTitle());

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								devSession.setInputReady(true);
							}
						}

						if (sshCallback && errorCode == 501) {
							logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for Password");

							if (!processLogon(false, true)) {
								logger.send_to_log("startSessionTelnet() Password prompt cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during Password prompt");
								errorCode = 508;
							} else {
								transport.setPassword(getSavedMessage());

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								devSession.setInputReady(true);
							}
						}

						// Keyboard interactive
						if (sshCallback && errorCode == 509) {
							logger.send_to_log("startSessionTelnet() processing SSH Keyboard-Interactive Authentication");

							String[] response = processInteractive(transport
									.getSSHIntf()
									.getUserauthInfoRequest());

							// "{RESET}" means the user cancelled the prompt
							if (response[0] != null
									&& response[0].equals("{RESET}")) {
								logger.send_to_log("startSessionTelnet() Keyboard-Interactive cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							// Check for the connection lost during prompt
							// response
							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during Keyboard Interactive prompt");
								errorCode = 508;
							} else {
								transport.getSSHIntf()
										.setUserauthInfoResponse(response);

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								devSession.setInputReady(true);

							}
						}

						// Codes 502 to 508 always end startup; this check follows the prompt
						// blocks so a 508 set by them is handled without another pass.
						if (errorCode >= 502 && errorCode <= 508) {
							logger.send_to_log("startSessionTelnet() Connection Error: "
									+ errorCode);

							// Log the SSH disconnect reason
							if (sshCallback && errorCode == 508) {
								Properties ssh = transport.getSSHIntf()
										.getConnectionStatus();
								String reason = ssh.getProperty("KEY_SSH_DISCONNECT_REASON");
								if (reason == null) {
									reason = "";
								}
								String msg = ssh.getProperty("KEY_SSH_DISCONNECT_DESC");
								if (msg == null) {
									msg = "";
								}
								if (msg.length() > 0) {
									// The disconnect description replaces the NotifyError text
									// only when it is non-empty.
									commandBuffer = msg;
								}
							
								logger.send_to_log("startSessionTelnet() SSH Disconnected: " + reason + " - " + commandBuffer);
							}

							eclSession.disconnect();
							eclSession.dispose();
							pollKeepAlive();

							return false;
						}

						// Startup thread has ended with an error pending
						if (!starter.isStarted()) {
							if (errorCode > 0) {
								if (!eclSession.IsCommReady()) {
									eclSession.disconnect();
									eclSession.dispose();
									pollKeepAlive();

									return false;
								}
								errorCode = 0;
							}
						}

						// Retry after 30 seconds without readiness, or when a
						// comm status in the 11-36 range was seen
						if (new Date().getTime() - timeLast >= 30000 || commGood > 0) {
							// cnt = 1 marks a plain timeout or status retry; the WSID branch sets
							// it to 0, which skips the timeout handling and full redraw below and
							// only shows the new WSID.
							cnt = 1;

							// WSID error - try another WSID
							if (commGood == 11 || commGood == 14 || commGood == 15) {
								if (!wsid.trim().equals("") && hostProperties.isAvoidDuplicateWsid() && hostProperties.getTelnetProxy().equals("false")) {
									eclSession.disconnect();

									// Retries stop once the suffix sequence is used up or trialNo
									// passes the configured maximum; with a maximum of 3, three
									// new WSIDs are tried and the fourth attempt ends startup.
									if (suffix.equals(":A") || trialNo > hostProperties.getMaxWsidAttempts()) {
										starter.requestStop();
										eclSession.disconnect();
										eclSession.dispose();
										
										if (commGood > 0) {
											errorCode = 9997;
										}

										return false;
									}

									// Start new WSID with the current suffix
									String newWsid = "";
									int base = suffix.length();

									// WSID plus suffix is held to 10 characters; with the suffix
									// "1A", a 12-character WSID is cut to 8 before the suffix is
									// added, while a 6-character WSID is kept whole.
									if (wsid.length() > 10 - base) {
										if (hostProperties.getTruncateWsid().equals("beginning")) {
											newWsid = StringUtil.right(wsid, 10
													- base) + suffix;
										} else {
											newWsid = StringUtil.left(wsid, 10
													- base) + suffix;
										}
									} else {
										newWsid = wsid + suffix;
									}

									String err = "VARIED OFF";
									if (commGood == 11) {
										err = "NOT FOUND";
									} else if (commGood == 15) {
										err = "IN USE";
									}

									logger.send_to_log("startSessionTelnet() WSID '"
											+ props
													.getProperty("SESSION_NAME")
											+ "' is not available ("
											+ commGood + "-" + err
											+ "). Now trying '" + newWsid + "'.");

									props.setProperty("SESSION_NAME", newWsid);
									props.setProperty(
											"SESSION_WORKSTATION_ID", newWsid);
									
									eclSession.SetWorkstationID(newWsid);
									eclSession.SetDeviceName(newWsid);
									devSession.setDeviceName(newWsid);

									// Advance the suffix: A..Z, then a leading
									// character followed by A..Z
									int ub = 48;
									// 48 means there is no leading character, so for a
									// one-character suffix that single character is the one
									// advanced.
									int lb = suffix.charAt(0);
									if (suffix.length() > 1) {
										ub = suffix.charAt(0);
										lb = suffix.charAt(1);
									}

									// Advance the last character
									lb = lb + 1;

									// Past 'Z': wrap and advance the leading
									// character
									if (lb > 90) {
										lb = 65;
										ub = ub + 1;
									}

									// ub stays 48 only while the suffix is one character, so the
									// sequence runs A, B ... Z, then 90 + 1 > 90 wraps to "1A" (ub
									// 49), "1B" ... "1Z", "2A", and so on; after "9Z" the leading
									// character becomes ':' and the ":A" check above ends the
									// retries.
									if (ub == 48) {
										suffix = Character.toString((char) lb);
									} else {
										suffix = Character.toString((char) ub)
												+ Character.toString((char) lb);
									}

									// Start a new session with the new WSID
									cnt = 0;
									eclSession = null;
									eclSession = new ECLSession(props);
									eclSession.RegisterCommEvent(commHandler,
											true);

									errorCode = 0;
									trialNo++;
								}
							}

							// With the telnet proxy on there is never a retry, and startup fails
							// here. Otherwise handleStartTimeout3 decides, and any reply other
							// than "quit" keeps waiting.
							if (cnt > 0) {

								// Forward terminations when using telnet proxy
								// option
								if (!hostProperties.getTelnetProxy().equals("false")) {
									starter.requestStop();
									eclSession.disconnect();
									eclSession.dispose();
									pollKeepAlive();

									if (commGood > 0) {
										errorCode = 9997;
									}

									return false;
								}

								if (handleStartTimeout3(commGood)
										.equals("quit")) {
									starter.requestStop();
									eclSession.disconnect();
									eclSession.dispose();

									if (commGood > 0) {
										errorCode = 9997;
									}

									return false;
								}
							}

							commGood = 0;

							commStatus = 0;
							timeLast = new Date().getTime();

							if (cnt > 0) {
								// Draw the simple startup screen
								devSession.clearScreen();
								devSession.writeAt(0, 0, "TalteLor", 2);
								devSession.writeAt(0, 1,
										"Connecting to:", 1);
								devSession.writeAt(0, 2, hostProperties.getHostName()
										+ "...", 1);
							} else {
								devSession.writeAt(0, 3, "WSID="
										+ props
												.getProperty("SESSION_NAME"),
										1);
							}

							// Restart the startup thread if it has ended
							if (!starter.isStarted()) {
								starter = null;
								starter = new StartupThread();
								starter.start();
							}
						}
					}
				} while (!eclSession.IsCommReady());

				// Report actual authentication method used by SSH
				if (sshCallback) {
					// A missing KEY_SSH_AUTHENTICATION value is logged as empty.
					String authType = transport.getSSHIntf().getConnectionStatus().getProperty(
						"KEY_SSH_AUTHENTICATION");
					if (authType == null) {
						authType = "";
					}
					logger.send_to_log("startSessionTelnet() SSH Authentication Method: " + authType);
					if (hostProperties.isTrackSshUserId()) {
						devSession.recordAuthentication(hostName, "Recorded via SSH Login");
					}
				}

				if (hostProperties.getEmulation().equals("5250")) {
					// Wait for the workstation ID, retrying every 10 seconds
					if (wsid.trim().length() > 0) {
						long firstTime = new Date().getTime();
						logger.send_to_log("startSessionTelnet() waiting for IsWorkstationIDReady()");
						do {
							if (!eclSession.IsWorkstationIDReady()) {
								devSession.sleepTicks(50);

								if (new Date().getTime() - firstTime >= 10000) {
									if (handleStartTimeout3(1).equals("quit")) {

										starter.requestStop();
										eclSession.disconnect();
										eclSession.dispose();
										errorCode = 9997;

										return false;
									}

									firstTime = new Date().getTime();

									// Draw the simple startup screen
									devSession.clearScreen();
									devSession.writeAt(0, 0, "TalteLor", 2);
									devSession.writeAt(0, 1,
											"Connecting to:", 1);
									devSession.writeAt(0, 2, hostProperties.getHostName()
											+ "...", 1);
									eclSession.connect();
								}
							}
						} while (!eclSession.IsWorkstationIDReady());
					}
				}

				// Each check below can switch the encoding to 8859_1, and nothing after it
				// switches it back.
				applyCodePage(props);
				if (isLocked()) {
					logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a DBCS Session.");
					devSession.setEncoding("8859_1");
				}

				if (devSession.hasExtendedAttributes()) {
					logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for devices supporting Extended Attributes.");
					devSession.setEncoding("8859_1");
				}
				// Comm errors are no longer polled once the session is ready; the shared-session
				// path never registers this handler.
				eclSession.UnregisterCommEvent(commHandler);
			}
			
			// Reached both for a joined shared session and for a new connection that became ready.
			markPersistent(true);
			return true;

		} catch (Exception comm) {
			// An exception leaves errorCode as it was and falls through to return false after the
			// finally block.
			logger.system_out_write("TalteLor Session Exception in startSessionTelnet: "
					+ comm);
		} finally {
			// Stop the startup thread and wait for it to end
			if (starter.isStarted()) {

				logger
						.send_to_log("startSessionTelnet() waiting for Startup Thread to complete");

				starter.requestStop();

				do {
					try {
						if (starter.isStarted()) {
							Thread.sleep(20);
						}
					} catch (Exception ignore) {
					}
				} while (starter.isStarted());
			}

			props = null;
		}

		return false;
	}

	private void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException badpause) {
		} finally {
			// closing is cleared even when the sleep is interrupted.
			closing = false;
		}
	}

	/**
	 * Translate keys through the field mapper, then expand the template
	 */
	public String translate(String out) {
		// Without a controller the input is returned unchanged.
		if (controller == null) {
			return out;
		}

		String translated = controller.getFieldMapper().translateKeys(out);
		return controller.expandTemplate(translated);
	}

	/**
	 * Process device input until the key state is 0 or 3.
	 */
	private void waitForAnyKey() {
		// Any exception ends the wait after it is logged, and the method returns normally.
		try {
			boolean discarding;
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");

			do {
				devSession.processDeviceInput(0);

				discarding = true;
				if (devSession.getKeyState() == 0
						|| devSession.getKeyState() == 3) {
					discarding = false;
				}
			} while (discarding);
		} catch (IOException io2) {
			logger.system_out_write("TalteLor Session IOException in waitForAnyKey: "
					+ io2.toString());
		} catch (Exception comm) {
			logger.system_out_write("TalteLor Session Exception in waitForAnyKey: "
					+ comm.toString());
		}
	}

	/**
	 * Connects the session in the background and waits until it is ready,
	 * no longer started, or asked to stop
	 */
	private class StartupThread extends Thread {

		/** true if thread is running */
		private boolean started;

		/** true if stop has been requested */
		private boolean stopRequested;

		/** Default constructor */
		public StartupThread() {
			super("TalteLor Session Startup");
			started = false;
			stopRequested = false;
		}

		@Override
		public void run() {
			logger.send_to_log("TalteLorSessionStartup() running...");
			// Set inside run(), not by start(), so isStarted() stays false until the thread
			// actually runs.
			started = true;

			eclSession.connect();

			logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");

			// Ends when a stop is requested, the session becomes ready, or the connection is no
			// longer started, checking every 20 ms.
			do {
				try {
					Thread.sleep(20);
				} catch (Exception ignore) {
				}
			} while (!stopRequested && !eclSession.IsCommReady()
					&& eclSession.IsCommStarted());

			logger.send_to_log("TalteLorSessionStartup() complete. Started="
					+ eclSession.IsCommStarted() + ", Ready="
					+ eclSession.IsCommReady());
			started = false;
		}

		/** @return true if thread is running */
		public boolean isStarted() {
			return started;
		}

		/** Request the thread to stop */
		public void requestStop() {
			stopRequested = true;
		}
	}

	/**
	 * Listens for comm stop and comm error events of the host session
	 */
	private class CommEventHandler implements ECLCommNotify {

		/** Constructor */
		public CommEventHandler() {
		}
		
		public void NotifyEvent(ECLConnection conn, boolean ready) {
			// Ignore all Communication events
		}

		public void NotifyStop(ECLConnection conn, int code) {
			try {
				// Acts only for a shared session in extended wait; all other stop notifications
				// are ignored.
				if (devSession.isSharedSession() && isExtendedWait()) {
					if (code == 1) {
						if (!oiaListener.isHostReady()) {
							// A locked controller is taken to mean the termination was already
							// processed, so it is only logged.
							if (!controller.isLocked()) {
								
								if (devSession.isSharedMode()) {
									logger.send_to_log("TalteLor Session CommStop: SHARED Session Terminated.");
								} else {
									logger.send_to_log("TalteLor Session CommStop: MONITOR Session Terminated.");
								}
								
								controller.setAutoRefresh(true);
								
								oiaListener.setHostReady(true);

								if (devSession != null) {
	                                devSession.setTerminated(true);
	                            }
							} else {
								logger.send_to_log("TalteLor Session CommStop: Detected terminate already processed.");
							}
						}
					}

					return;
				}
			} catch (Exception ignore) {
			}
		}

		public void NotifyError(ECLConnection conn, ECLErr err) {
			try {
				// errorCode and commandBuffer carry the error to startSessionTelnet, which polls
				// them; each new error overwrites the last.
				errorCode = err.GetMsgNumber();
				commandBuffer = err.GetMsgText();


				// 500, 501 and 509 are authentication requests that startSessionTelnet answers, so
				// only one line is logged for them.
				if (errorCode == 500 || errorCode == 501) {
					logger.send_to_log("SSH Server requesting Password Authentication: " + errorCode + " - " + commandBuffer);
				} else if (errorCode == 509) {
					logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: " + errorCode + " - " + commandBuffer);
				} else {
					logger.send_to_log("TalteLor Session CommError: " + errorCode + " - " + commandBuffer);
					logger.send_to_log("err.getLocalizedMessage(): " + err.getLocalizedMessage());
					logger.send_to_log("err.getMessage(): " + err.getMessage());
					logger.send_to_log("err.getLocation(): " + err.GetLocation());
					logger.send_to_log("err.toString(): " + err.toString());
				}
			} catch (Exception ignore) {
			}
		}
	}

};
