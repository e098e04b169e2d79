package com.midaro;

import com.taltelor.TCL.TCLSession;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 * Each device session runs on its own thread, and run() carries out the whole session from connect
 * to close.
 */
public final class DeviceSession extends Thread {

	static final String COPYRIGHT = "(c) Copyright 2001-2024 Relaywave Corporation. All rights reserved.";

	private DatagramConnection connection;
	private boolean recording = false;
	private Vector blacklistedPorts;
	private int errorCode = 0;
	private int state = 0;
	private boolean stopRequested = false;
	private long deadlineMillis;
	private boolean interactive = false;
	private String challenge = "12345";
	private boolean configured = false;
	private boolean blockRequested = false;
	private boolean terminatePending = false;
	private boolean terminateRequested = false;
	private int reconnectDelay = 0;
	private boolean paused = false;
	private boolean busy = false;
	private TalteLorLogger logger;
	private String hostKeyName = "";
	private TalteLorLogger debugLogger;
	private boolean ready;
	private Vector messageQueue = null;
	private int socksConfig = 0;
	private String longDataBuffer = "";
	private boolean recovered = false;
	private boolean closing = false;
	private int autoSyncMode = 0;
	private int msgByteCount = 0;
	private String terminalType = "";
	private boolean usePrimary = true;
	private ConnectionSession connection2;
	private AgentWorker agentWorker;
	private SessionWorker sessionWorker;
	private boolean deviceQualified = false;
	private TaclSession taclSession;
	private DeviceProfile deviceProfile;
	private EspLinkDevice config;
	private boolean suspended = false;
	private long lastActivity = 0L;
	private boolean secureOnly = false;
	private String statusText = "";
	private boolean readOnly = false;
	private String status = "Starting..";
	private int port = 0;
	private int idTimeout = 0;
	private String hostGroup = "";
	private boolean mnemonicsEnabled = false;
	private boolean bypass = false;
	private String host = "";
	private boolean cursorEnabled = false;
	private int displayType = 0;
	private TCLSession tclSession = null;
	private boolean monitorEnabled = false;
	private static int blockSize = 450;
	private boolean blowfishReady = false;
	private String sessionClass = "";
	private String tickImage = "";
	private String securityInfo = "";
	private boolean listening = false;
	private String displayName = "";
	private int encryption = 0;
	private Cipher blowfishEncrypt;
	private String cipherKey = null;
	private int keyIndex = 0;
	private Cipher blowfishDecipher;
	private boolean blowfishActive = false;
	private boolean natDetected = false;
	private boolean waiting = false;
	private boolean twofishReady = true;

	public final static int CIPHER_TWOFISH = 3;
	public final static int FLAG_FOUR = 4;
	public final static int STATUS_IDLE = 2;
	public final static int MODE_NONE = 0;
	public final static int STATE_WAIT = 5;
	public final static int CIPHER_BLOWFISH = 2;
	public final static int DEFAULT_MODE = 1;

	/**
	 * The getter names differ from the fields: getRetries returns x2, getBottom returns panelType
	 * and getHost returns dsUrl. setName replaces dsUrl, and setValue replaces appletProgramName.
	 */
	public class TapSpot {
		private int y = 0;
		private int x1 = 0;
		private int x2 = 0;
		private int panelType = 0;
		private String dsUrl = "";
		private String appletProgramName = "";
		private int options = 0;

		public TapSpot(int y, int x1, int x2, int panelType, String dsUrl, String appletPgmName, int options)
		{
			this.y = y;
			this.x1 = x1;
			this.x2 = x2;
			this.panelType = panelType;
			this.dsUrl = dsUrl;
			this.appletProgramName = appletPgmName;
			this.options = options;
		}
		public int getY()
		{
			return y;
		}
		public int getX1()
		{
			return x1;
		}
		public int getRetries()
		{
			return x2;
		}
		public int getBottom()
		{
			return panelType;
		}
		public String getHost()
		{
			return dsUrl;
		}
		public String getAppletProgramName()
		{
			return appletProgramName;
		}
		public int getFlags()
		{
			return options;
		}
		public void setName(String newName)
		{
			dsUrl = newName;
		}
		public void setValue(String newValue)
		{
			appletProgramName = newValue;
		}
	}

	/**
	 * Each pass rescans from the start of the line. "[var N]" with N from 1 to 10 becomes
	 * getKeyEntry(N - 1), and any other tag is removed. For example, "A[var 3]B" gives "A" +
	 * getKeyEntry(2) + "B". "[var 0]", "[var 11]", "[var x]" and "[var 123]" are all dropped.
	 */
	public String substituteUserVariables(String varLine){
		int len, initPos, endPos, dif;
		int parmNumber;

		try {
			while (true) {
				initPos = varLine.indexOf("[var ");

				if (initPos >= 0) {
					// The search for "]" starts after "[var ". An unterminated tag returns the
					// line unchanged, including any substitutions already made.
					endPos = varLine.indexOf("]", initPos + 5);
					if (endPos < 0)
						return varLine;

					parmNumber = -1;
					len = endPos - (initPos + 5);

					if (len != 1 && len != 2) {
						dif = (endPos - initPos);
						varLine = StringUtil.left(varLine, initPos) + StringUtil.right(varLine, varLine.length() - (initPos + dif) - 1);
					} else {
						try {
							parmNumber = Integer.parseInt(varLine.substring(initPos + 5, initPos + 5 + len));
						} catch(Exception e6) {
							parmNumber = -1;
						}

						if (parmNumber >= 1 && parmNumber <= 10) {
							parmNumber--;
							dif = (endPos - initPos);
							varLine = StringUtil.left(varLine, initPos) + getKeyEntry(parmNumber) + StringUtil.right(varLine, varLine.length() - (initPos + dif) - 1);
						} else {
						
							dif = (endPos - initPos);
							varLine = StringUtil.left(varLine, initPos) + StringUtil.right(varLine, varLine.length() - (initPos + dif) - 1);
						}
					}
				} else { 
					break;
					}
			}
		} catch (Exception e) { 
		// On an exception the partly substituted line is returned.
		logger.system_out_write("Relaywave Handler Exception in " + "processUserVariableSubstitutions for script '" + varLine + "': " + e);
		}

		return varLine;
	}
	
	protected void applyLanguage() {

		// Only apply host-side processing if a language settings was passed
		if (host.length() > 0) {
			setSessionProperty("LANG",host);
		}
	}

	public void restoreConnection2(String password, String user, InetAddress connectedIP, int port ,String localAddress) {

		logger.send_to_log("**********");
		logger.send_to_log("Relaywave Handler Restoring Connection for " + localAddress + " at " + connectedIP.getHostAddress() + " Port " + port);

		setStartTime(new Date().getTime());
		// existingSocket is true when the stored local address differs from the new key name. That
		// case closes the connection and reconnects with a new socket, and an equal name reuses
		// the current one.
		boolean existingSocket =  !getLocalAddress().equals(password);
		setKeyName(password);

		setLastUser(user);

		setClientAddress(connectedIP);

		setSessionTimeout(port);

		setClientLocalIp(localAddress);
		connection.setQueued(false);

		connection.setRecording(true);

		setTunnelled(false);

		resetCounter();

		cipherKey = null;

		// Ready is set only for IPv4 clients, and only when the public address differs from the
		// device's own local address.
		if (connectedIP instanceof Inet4Address) {
			setReady(!connectedIP.getHostAddress().equals(localAddress));
		}

		if (isNatDetected()) {
			logger.send_to_log("Device is running behind NAT with Public IP " + connectedIP.getHostAddress() + " and Private IP " + localAddress);
		}

		if (!existingSocket) {
			logger.send_to_log("restoreConnection() using existing Socket for host: " + getLocalAddress());
			processConnect2(false);
		} else {
			logger.send_to_log("restoreConnection() creating new Socket for new host: " + getLocalAddress());
			setNewSocket(true);
			connection.setThrottling(true);
			connection.close();
			processConnect2(true);
		}
	}

	private boolean restoreRegistration2(String rawData) {

		boolean status = false;
		setNewSocket(false);
		DatagramPacket datagram = new DatagramPacket(new byte[9], 9);
		
		try {
			logger.send_to_log("Relaywave Handler Restoring Registration for " + getIpAddress() + " at " + getRemoteAddress().getHostAddress() + " Port " + getListenPort());
			
			datagram.setAddress(getRemoteAddress());
			setSessionTimeout(getListenPort());
			datagram.setPort(getRemotePort());
			datagram.setLength(9);

				if (rawData.startsWith("A3~")) {
					
					// A request that is too short is only logged, and the method returns false.
					if (rawData.length() < 9) {
						logger.send_to_log("Invalid Restore Registration Request Length, was " + rawData.length() + ", should be 9.");
					} else {
						// Each replace starts at the current length, so these calls append. With a
						// five-character device key the reply is "A4~" + key + "~", nine bytes,
						// which matches the datagram length. A shorter key makes the last replace
						// throw, the catch below takes it, and the method returns false.
						StringBuffer registerReply = new StringBuffer(9);

						//Adds A4~
						registerReply.replace(0, 2, "A4~");
						
						//Adds Device Key
						registerReply.replace(3, 7, getDeviceKey());
						
						//Adds ~
						registerReply.replace(8, 8, "~");

						datagram.setData(registerReply.toString().getBytes());
						
						logger.send_to_log("Sending Registration Accept to " + datagram.getAddress().getHostAddress() + " Port " + datagram.getPort());
						connection.send(datagram);

						com.beldara.agent.Reporter.getInstance().sendRegisterAccept(getAgentId());
						
						Thread.sleep(100);
						
						connection.setQueued(true);
						
						//Get Device Config Data
						if(getDeviceConfig(true)) {
							
							//Set Device Config Data
							setDeviceConfig();
								 
							if (isWaiting()) {
								// Only device codes S, D and E can show the device-only screen.
								// Any other code gets error eSP0015.
								if((getDeviceCode().equals("S")) || (getDeviceCode().equals("D")) || (getDeviceCode().equals("E"))) {
									agentWorker.showDeviceOnlyScreen();
								} else {
									showErrorScreen("eSP0015","Device Not DM Capable");
								}
							} else if (isClosing()){
								sessionWorker.showBanner();
							} else if(isUsingBlowfish()) {
								setSecureOnly(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getTaclSession().reloadKeyboard();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getTaclSession().setReformattedScreen((ReformattedScreen)null);
								getTaclSession().processGUISetup2();
								// Redraw the screen
								getTaclSession().resendFullScreen3(true,true,true);
								getTaclSession().processMnemonic("reconnect","");
								getTaclSession().processReconnectAction3();
								
							} else if(isUsingPlain()){
								setSecureOnly(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getVtaclSession().reloadCurrentKeyboard();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getVtaclSession().setReformattedScreen((ReformattedScreen)null);
								getVtaclSession().processGuiSetup();
								// Redraw the screen
								getVtaclSession().resendFullScreen2(true,true,true);
								getVtaclSession().sendCommand("reconnect","");
								// In this branch only, the reconnect action is skipped when
								// wasConnected() is true.
								if (!wasConnected()) {
									getVtaclSession().processReconnectAction2();
								}
							} else {
								setSecureOnly(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getConnectionSession().reloadKeyboardFromSession();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getConnectionSession().setReformattedScreen((ReformattedScreen)null);
								connection2.processGuiSetup();
								// Redraw the screen
								getConnectionSession().resendFullScreen4(true,true,true);
								getConnectionSession().handleMnemonic("reconnect","");	
								getConnectionSession().processReconnectAction4();
							}
							status = true;
						}
					}
				} else {
					logger.send_to_log("Invalid Restore Registration Request: '" + rawData + "'");
				}

		} catch (IOException ioe) { 
			logger.system_out_write("Relaywave Handler: IOException in restoreRegistration() - " + ioe);
		} catch (Exception e) { 
			logger.system_out_write("Relaywave handler: Exception in restoreRegistration() - " + e);
		}
		return status;
	}
	
	/**
	 * Spaces are run-length encoded, so the output is never longer than the input and a buffer of
	 * input length is enough. One or two spaces are copied as they are, and three or more become
	 * 0xFE followed by a count byte. For example, 600 spaces become FE FF, FE FF, FE 5A, because
	 * 600 - 255 - 255 = 90 = 0x5A.
	 */
	private byte[] compressSpaces(byte[] inputData) {
		
		boolean processingDoubleByte = false;
		
		byte[] buffer = new byte[inputData.length];
		byte firstEscapeByte = 0;
		boolean cursorAhead = false;
		int spaceCount = 0;
		int bufferIndex = 0;
		
		for (int i = 0, l = inputData.length; i < l; i++){

			byte currentDataByte = inputData[i];
			
			boolean isEvenIndex = ((i%2) == 0);
			
			//Start of double-byte escape sequence
			if ((!processingDoubleByte && currentDataByte == (byte)0xFA) || currentDataByte == (byte)0xFD) {
				// firstEscapeByte is 1 when the sequence starts at an even index. The end test
				// compares it with the parity of the 0xFC, so an 0xFC at an odd distance from the
				// start does not close the sequence. 0xFD starts a sequence even when one is
				// already open.
				firstEscapeByte = (byte)(i%2==0? 1:0);
				processingDoubleByte = true;
			}
			
			//End of double-byte escape sequence, on the same index parity as its start
			else if (processingDoubleByte && currentDataByte == (byte)0xFC && (isEvenIndex ? 1 : 0) == firstEscapeByte) {
				processingDoubleByte = false;
			}
			
			//Replace spaces as long as we're not processing a double byte sequence
			if(currentDataByte == (byte)0xFE && !processingDoubleByte && inputData[i-1] != (byte)0xFB) {
				
				currentDataByte = (byte)0x20;
				
			}
			
			//The byte following a cursor marker is kept as it is
			if (getCursorFlag() && (i>0) && (inputData[i-1] == (byte)0xfb || inputData[i-1] == (byte)0x96))  {
				
				buffer[bufferIndex - 1] = (byte)0xfb;//Cursor
				buffer[bufferIndex++] = currentDataByte;
				cursorAhead = true;
				
			} else
				cursorAhead = false;
			
			if(!cursorAhead) {


				//If the current data byte is a space, increment the space count and don't increment the end of buffer offset
				if(currentDataByte == 0x20) {

					spaceCount++;

				//This case is the first non-space character following one or more spaces	
				} else {

					if (spaceCount > 0) {
						
						if(spaceCount < 0x03) {
							
							buffer[bufferIndex++] = 0x20;
							
							if(spaceCount == 0x02)
								buffer[bufferIndex++] = 0x20;
							
						} else {
						
							// A count byte can hold at most 255, so longer runs are emitted in
							// chunks of 255 and the remainder goes out last.
							while(spaceCount > 0xff) {
								buffer[bufferIndex++] = (byte)0xfe;
								buffer[bufferIndex++] = (byte)0xff;
								spaceCount -= 0xff;
							}
	
							buffer[bufferIndex++] = (byte)0xfe;
							buffer[bufferIndex++] = (byte)(spaceCount & 0xff);
						
						}
						spaceCount = 0;
					}

					//Out buffer
					buffer[bufferIndex++] = currentDataByte;
				}
			}
		}

		//Handle the case of no further non-space characters in the datagram
		if (spaceCount > 0) {
			
			if(spaceCount < 0x03) {
				
				buffer[bufferIndex++] = 0x20;

				if(spaceCount == 0x02)
					buffer[bufferIndex++] = 0x20;				
			
			} else {
				
				while(spaceCount > 0xff) {
					buffer[bufferIndex++] = (byte)0xfe;
					buffer[bufferIndex++] = (byte)0xff;
					spaceCount -= 0xff;
				}

				buffer[bufferIndex++] = (byte)0xfe;
				buffer[bufferIndex++] = (byte)(spaceCount & 0xff);

			}

			spaceCount = 0;
		}

		byte[] returnVal = new byte[bufferIndex];
		System.arraycopy(buffer, 0, returnVal,0,bufferIndex);

		return returnVal;

	}

	// The main thread for a session handler, called by the start() method on this object
	@Override
	public void run(){

			if (processConnect2(true)) 
			{
				int encryptionLevel = getEncryptionLevel();

				// Process and validate the incoming initialization request
				if (processRegistration2()) 
				{
					// After registration, device configuration is needed           
					if (!getDeviceConfig(false)) {

						logger.alert_write("warning", "The device at IP " + getIpAddress() + " did not respond to the Get Device Configuration Request.", "The session for this device with a type of '" + getDeviceName() + "' cannot be processed without the Device Configuration information. The user should make another connection attempt");
						showErrorScreen("eSP0008", "Get Config. Timeout");
						connection.setThrottling(true);
						connection.close();
						// This return is outside the try, so the finally block and the close at
						// the end of run are skipped. The connection is therefore closed here.
						return;
					}
					

					// Update the Device Config
					setDeviceConfig();
					
					boolean addedUsageTracking = false;
					
					try {

						// Save last time the device communicated with this server
						setDeadlineMillis(new Date().getTime());
						setStartTime(getTimeoutMillis());
						
						com.beldara.agent.Reporter.getInstance().sendDeviceDetails(getAgentId(), getDeviceName(), getModelName(), getMacAddress(), getIpAddress(), getRemoteAddress().getHostAddress(), getCipherName(), getKeyIndex(), getProtocolInfo(), Long.toString(getBootTime()), getDeviceKey(), getLocalUser());
						com.beldara.agent.Reporter.getInstance().sendSessionStart(getDeviceKey(), getAgentId(), getDeviceName());

						// Drop connection if device does not support the current encryption level
						if ((encryptionLevel > 1) &&  getCipherType() != DeviceSession.DEFAULT_MODE && getCipherType() !=  DeviceSession.CIPHER_BLOWFISH && getCipherType() !=  DeviceSession.CIPHER_TWOFISH && !isDebug()) {

							logger.alert_write("warning", "The device at IP " + getIpAddress() + " does not support the current encryption level and is not allowed to connect.", "This device may be incapable of supporting the current encryption level, or it requires the latest version of the client software to support this encyption level.");
							showErrorScreen("eSP0006", "Blowfish Required");

							connection.setThrottling(true);
							connection.close();

							// Returns inside the try still pass through the finally block, so
							// statistics are pushed for these early exits.
							com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0006 - Blowfish Required");
							return;
						}

						// Check for Trial Period Expiry
						if (getLicenseMode().startsWith("DEMO")) {
							// Put Demo Mode banner on the device
							showDemoScreen(false);
						} else if (getLicenseMode().equals("DEXP")) {
							// Put Demo Expired banner on the device
							showDemoScreen(true);
							connection.setThrottling(true);
							connection.close();

							com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "Demo Mode Expired");
							return;
						}
							
						clearScreen();
						int y = 0;
							
							showStatusLine(0, y++, "Relaywave", 2);
							showStatusLine(0, y++, "Checking:", 1);
							showStatusLine(0, y++, "Client Settings...", 1);
							
							
							// A true result from processClientSettings, deploySoftware2 or
							// provisionSoftware2 ends the session. Only false lets setup continue.
							if (!processClientSettings(true)) {

								// Do any required login processing
								boolean doAp = true;
								// Authentication runs only when an auth count is set and this is
								// not a reconnect. Otherwise doAp stays true. The status lines are
								// redrawn afterwards because the login clears the screen.
								if (getAuthCount() > 0 && !wasConnected()) {
									if (isEncrypted()) {
										showStatusLine(0, y++, "Tracking Usage...", 1);
										logger.send_to_log("Registering device in usage tracking database...");
										sendPoll(50);
										UsageTracker.getInstance().registerDeviceUsage2(this);
										// This flag keeps the device from being registered a
										// second time below. It also gates the "Session Ended"
										// entry and the statistics push.
										addedUsageTracking = true;
									}
									showStatusLine(0, y++, "Authentication...", 1);
									doAp = processDeviceAuthentication2();
									clearScreen();
									y = 0;	
									showStatusLine(0, y++, "Relaywave", 2);
									showStatusLine(0, y++, "Checking:", 1);
									showStatusLine(0, y++, "Client Settings...", 1);
									if (isEncrypted()) 
										showStatusLine(0, y++, "Tracking Usage...", 1);
									showStatusLine(0, y++, "Authentication...", 1);
								}

								// Only process this if authentication passes
								if (doAp) {

										showStatusLine(0, y++, "Client Software...", 1);
									if (!deploySoftware2()) {

										showStatusLine(0, y++, "Provisioning...", 1);
										if (!provisionSoftware2()) {

											// With a terminate pending, all device processing is
											// skipped, but the session exit is still logged.
											if (!isTerminatePending()) {
												logger.send_to_log("Relaywave Version " + Server.productVersion + " Build " + Server.productCode);

												setDeviceName("");

												logger.send_to_log("Instantiating deviceConfig...");
												config = new EspLinkDevice(this, logger);

												com.beldara.agent.Reporter.getInstance().sendSessionUpdate(getDeviceKey(), getAgentId(), getSessionStatus());
												
												// Process the device information
												if (!config.getDeviceType().equals("[connecting]")) {

													if (!config.isAllowConnection()) 
													{
														com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0006 - Device Not Allowed");
														logger.alert_write("warning", "The device at IP " + getIpAddress() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the Relaywave Server or the device has an incorrect IP address assigned to it.");
														showErrorScreen("eSP0006","Device Not Allowed");
														
													} 
													
													else 
													{

														int currConnections = Server.countDeviceGroupSessions2(logger,config.getGroupDescription());
														logger.send_to_log("Making connection #" + (currConnections) + " in Device Group '" + config.getGroupDescription()+ "'");

														// A maximum of 0 means no limit. The test is strict,
														// so with a maximum of 5, a count of 5 is allowed
														// and a count of 6 is refused.
														if (config.getMaxConnections() != 0 && currConnections> config.getMaxConnections()) 
														{
															com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0006 - Device Group is Full");
															logger.alert_write("warning", "The device at IP " + getIpAddress()+ " is assigned to a device group which has reached it's maximum number of sessions.", "The device group named '"+ config.getGroupDescription()+ "' is only allowed a maximum of "+ config.getMaxConnections()+ " connections.");
															showErrorScreen("eSP0006","Device Group is Full");
														} 														
														else 
														{
															if (isEncrypted()) 
															{
																if (!addedUsageTracking) 
																{
																	showStatusLine(0, y++,"Tracking Usage...", 1);
																	logger.send_to_log("Registering device in usage tracking database...");
																	sendPoll(50);
																	UsageTracker.getInstance().registerDeviceUsage2(this);
																	addedUsageTracking = true;
																}

																// SpeechLink licensing check
																if (getSessionId().equals("3")) 
																{
																	if (LicenseManager.getInstance().getWSeats() > 0) 
																	{
																		cursorEnabled = UsageTracker.getInstance().checkLicenseFlag(logger, 2, getAgentId());
																		if (!cursorEnabled && config.isAutoAddSpeechLink() && UsageTracker.getInstance().addLicenseSpeechLink2(logger,getAgentId())) 
																		{
																			logger.send_to_log("Device has been automatically licensed for SpeechLink.");
																			cursorEnabled = true;
																		}
																	}
																}	
															}

															if (getSessionId().equals("3") && cursorEnabled) 
															{
																setDeviceConfig();
															}

															//Check for Evolve Device Access licensing
															if (config.isAutoAddEvolveDeviceAccess()) 
															{
																if (checkEvolveLicensing()) 
																{
																	//Check if the maximum number of Evolve device access seats has been reached
																	if (reconnectDelay < LicenseManager.getInstance().getEvolvedSeats()) 
																	{
																		setAuthenticated(true);
																		logger.send_to_log("Evolve Device Access: Session has been issued seat number " +(reconnectDelay + 1)+".");
																	} 
																	else 
																	{
																		logger.send_to_log("Evolve Device Access: No seats are available.");
																	}
																} 
																else 
																{
																	logger.send_to_log("Evolve Device Access: Server is not licensed.");
																}
															}

															//Check if the Host Group is DM only
															if (config.getHostGroup().equals("[DMONLY]")) 
															{
																startAgent();
															} else 
															{

																//Process partner prompt check
																if (isReceiving()) 
																{
																	processPartnerPrompt2();
																}

																//Run the appropriate session for this device
																String cmd = runSession();

																if (cmd.equals("[DMONLY]")) {
																	startAgent();
																	
																} else if (cmd.startsWith("[BROWSER]")) {																	
																
																	  //Start new worker with type
																		startNewWorker(cmd.substring(9));
																		
																} else if (cmd.startsWith("[VTACL]")) {

																	// Launch a new VT session
																	runVtaclSession();

																} else if (cmd.startsWith("[TESS]")) {

																	// TESS needs isTerminateRequested() to be true and a
																	// "java.version" that starts with "1.8".
																	if (isTerminateRequested()) {

																		// Launch a new TESS session, which requires JRE 1.8
																		if (System.getProperty("java.version").startsWith("1.8")) {
																			runTessSession();
																		} else {
																			com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0006 - TESS Session Not Supported");
																			logger.alert_write("critical", "TESS Not Supported", "TESS emulation support requires JRE 1.8. Cannot create a TESS session unless the Server is running Java 8.");
																			showErrorScreen("eSP0006", "TESS Session Not Supported");
																		}
																	} else {
																		com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0006 - Device Does Not Support TESS");
																		logger.alert_write("warning", "The device at IP " + getIpAddress() + " is not an authorized SmartTEK device.", "This device is not allowed to run a SmartTEK TESS emulation session.");
																		showErrorScreen("eSP0006", "Device Does Not Support TESS");
																	}
																}
															}
														}
													}

												} else {
													com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "eSP0008 - Could not get device config.");
													logger.alert_write("warning", "The device at IP " + getRemoteAddress().getHostAddress()+ " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user to make another connection attempt.");
													showErrorScreen("eSP0008","Could not get device config.");
												}
											}
										} else {
											com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "Software Provisioning");
											disconnect(false, false, true, true);
										}
									} else {
										com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(),"Client Deployment");
										disconnect(false, false, true, true);
									}

									// Log the device exit
									if (getAuthCount() > 0 || getUserId().length() > 0 && !getUserId().equals("[unidentified]")) {
										debugLogger.send_to_log("Device '" + getDeviceName() + "' at IP " + getIpAddress() + " with MAC " + getMacAddress() + " for User ID '" + getUserId() + "' has ended the session.");
										
										if (isTwofishReady() && addedUsageTracking) {
											logger.send_to_log("Relaywave Handler processing Usage Tracking User ID for '" + getUserId()+ "' with 'Session Ended'.");
											UsageTracker.getInstance().addUserID2("Session Ended", this);
										}
									}

								} else {
									com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(),"Failed Authentication");
									disconnect(false, false, true, true);
								}
							} else {
								com.beldara.agent.Reporter.getInstance().sendSessionEnd(getDeviceKey(), getAgentId(), getDeviceName(), "Client Settings");
								setBlocked(true);
							}
					}
					
					catch (Exception e) 
					{
						// Exceptions raised after a stop request are not logged.
						if (!stopRequested) {
							logger.system_out_write("Relaywave Handler exception in run(): " + e);
						}
					} 				
						finally {

						// If usage tracking was enabled, push the session statistics to the database
						if (isEncrypted() && (getAuthMode().equals("database") || getAuthMode().equals("both"))) {
							if (addedUsageTracking) {
								logger.send_to_log("Relaywave Handler pushing session statistics.");
								UsageTracker.getInstance().addStatistics2(this,"");
							}
						}
						logger.send_to_log("Relaywave Handler Session terminated");
					}
				} else {
					logger.send_to_log("Relaywave Handler: Registration failed, terminating handler");

					// Log a message to the warnings log
					if (connection.getLocalPort() < 0) {
						logger.alert_write("warning", "Could not complete registration for client at IP " + getRemoteAddress().getHostAddress() + " Port (closed)", "Possible IP routing problem, firewall restrictions or dropped packets during handshake. Closed port is not blacklisted.");
					} else {
						// Log a message to the warnings log
						logger.alert_write("warning", "Could not complete registration for client at IP " + getRemoteAddress().getHostAddress() + " Port " + connection.getLocalPort(), "Possible IP routing problem, firewall restrictions or dropped packets during handshake. Port " + connection.getLocalPort() + " is temporarily blacklisted.");

						// Ports are blacklisted only while monitoring is enabled, and each port is
						// added only once.
						if (isMonitorEnabled()) {
							if (!blacklistedPorts.contains(new Integer(connection.getLocalPort()))) {
								// Add the port to the blacklist
								blacklistedPorts.add(new Integer(connection.getLocalPort()));
								logger.send_to_log("Relaywave Handler: Port " + connection.getLocalPort() + " is temporarily added to the blacklist.");
							}
						}
					}
				}

				// Close off the connection
				connection.setThrottling(true);
				connection.close();

		} else {
			logger.send_to_log("Relaywave Handler: Connect failed, terminating handler");
			logger.alert_write("warning", "Could not complete connection for client at IP " + getRemoteAddress().getHostAddress(), "One-to-One NAT may need configuration, possible fixed port range limitations, firewall restrictions or dropped packets during handshake");
		}
	}

	
}
