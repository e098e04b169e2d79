package com.midaro;

import com.taltelor.TCL.TCLSession;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This class handles the communications with a connected device.
 */
public final class DeviceSession extends Thread {
	
	private EspLinkSocket connection;    // Connection to the device.
	private long startTime;
	private boolean ready = false;
	private boolean paused = false;
	private boolean stopped = false;
	private TalteLorLogger logger;
	private boolean listening;           // Listening loop is currently running
	private int retryCount = 0;
	private String hostName = "";
	private boolean enabled = true;
	private TalteLorSession connection2;
	private TaclSession altSession;
	private boolean closing = false;
	private VtaclSession aclHandler;
	private boolean aclSession = false;  // We are running as a VtaclSession.
	private EspLinkDevice config;
	private MessageQueue responseQueue = new MessageQueue();  // Holds service responses until they are read.
	private String  successMnemonic; 
	private String  failMnemonic; 
	private Vector listeners;
	private String deviceModel = "";
	private String status = "Starting..";
	private String statusText = "";
	private long deadline = 0;
	private boolean busy = false;
	private boolean overflow = false;    // Printing waits for service responses.
	private int inputMode = 0;
	private boolean awake = false;
	private TCLSession tclSession = null;
	private static int blockSize = 450;
	private String cipherKey = null;
	private int cycle=0;
	private boolean securityReady = false;
	private int counter = 0;             // Screen Reco Inactivity Timeout in seconds
	public static final int DEFAULT_MODE = 1;
	
	/**
	 * Holds two numbers and two text values.
	 */
	public class Entry {
		private int id = 0;
		private int type = 0;
		private String name = "";
		private String value = "";

		/**
		 * id and type are fixed at construction; only name and value can change.
		 */
		public Entry(int id, int type, String name, String value) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.value = value;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getType() {
			return type;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}
	
	/**
	 * Sends a mnemonic command string to the host. 
	 * @param paramString The mnemonic to send to the host.
	 * @param paramBoolean2 Passed on when the mnemonic script is parsed.
	 */
	public void sendMnemonic(String paramString, boolean paramBoolean2)
	{
	String str1; // paramString after substitutiones are resolved.
	String str2; // Reformatted Script
	try
	{
	  getVtaclSession().getLogger().send_to_log("esp_SendMnemonicVTACLCommand: Processing mnemonic '" + 
	  paramString + "'");

	  // Substitutions are resolved first. Formatting, custom mnemonics and the voice script then
	  // run on the result in that order.
	  str1 = 
	    formatMnemonic(EspUtility.processSubstitutions(paramString, 
	    getTerminalId().trim(), getTerminalName(), 
	    getModeString(), 
	    getUserName(), 
	    getSessionId(), 
	    getHostName(), 
	    logger, getVtaclSession().getMessageList()));
	  str2 = getVtaclSession().processCustomMnemonics2(str1);
	  // Empty output at either stage sends nothing.
	  if (str2.length() > 0) {

	    String myScript = getVtaclSession().parseVoiceScript2(str2,paramBoolean2);

	    if (myScript.length() > 0)
	    {
	      getVtaclSession().getLogger().send_to_log("esp_SendMnemonicVTACLCommand: Sending mnemonic '" 
	        + myScript + "' to host.");
	      getVtaclSession().getSession().GetPS().sendKeys(myScript);
	    }
	  }
	}
	catch (Exception localException) {
	  // Exceptions are only logged, so the caller cannot tell whether any keys were sent.
	  getVtaclSession().getLogger().system_out_write(
	    "Contoso Handler Exception in esp_SendMnemonicVTACLCommand: " + 
	    localException);
	}
	finally {
	  getVtaclSession().getLogger().send_to_log(
	    "esp_SendMnemonicVTACLCommand: Processing completed.");
	}
	}

	/**
		 * Signals the intention to print to the device.
		 * 
		 * @param paramString File or queue name
		 * @param paramLong File or queue Record Count
		 * @param paramInt1 Sent as a 1 digit number
		 * @param paramChar Sent as a character
		 * @param paramInt2 Sent as a 1 digit number
		 * @param paramChar2 Sent as a character
		 * @param paramInt3 Sent as a 3 digit number
		 * @param paramChar1 Sent as a character
		 * @param paramBoolean2 When TRUE, esp_PrintOpen waits for a service response
		 * 		and later print responses are queued.
		 * @param paramBoolean3 When TRUE, the service response is read from the response queue
		 * @param paramInt5 Sent as a 6 digit number
		 * @return boolean Success of the call.
		 */
		public boolean printOpen(String paramString, long paramLong, int paramInt1, 
				char paramChar, int paramInt2, char paramChar2, int paramInt3, char paramChar1, 
				boolean paramBoolean2, boolean paramBoolean3, int paramInt5)
		{
		boolean result = false;
		// overflow stays set after this call. It makes printWrite wait for a 39 response after
		// each packet, and makes processDeviceInput queue 38 and 39 responses instead of ignoring
		// them.
		overflow = paramBoolean2;    
		    
		try
		{
		  this.logger.send_to_log("esp_PrintOpen()");
		  if (overflow) {
		    // Clear the queue for throttled file open operations.
		    logger.send_to_log("esp_PrintOpen() - Clearing responseQueue for throttled printing");
		    // A stale response left in the queue would otherwise be popped as the reply to this
		    // request.
		    responseQueue.clear();
		  }

		  StringBuffer localStringBuffer = new StringBuffer();
		  localStringBuffer.append("AA~");
		  int seq = nextSequence();
		  // StringUtils.right keeps the last 3 characters, so sequence 7 becomes "007" and 1234
		  // becomes "234".
		  localStringBuffer.append(StringUtils.right(new StringBuilder("000").append(Integer.toString(seq)).toString(), 
		    3));
		  // The name field that follows is padded or cut to exactly 6 characters, so "AB" is sent
		  // as "AB    " and longer names lose their tail.
		  localStringBuffer.append("~38~");
		  
		  // First parameter is padded with spaces to 6 characters.
		  localStringBuffer.append(StringUtils.left(new StringBuilder(paramString).append("      ").toString(), 6));
		  // Numeric fields below keep only their lowest digits. A count of 1234567 in the 6-digit
		  // field is sent as "234567", and 12 in a 1-digit field as "2".
		  localStringBuffer.append('~');

		  // Second parameter is a 6 digit number.
		  localStringBuffer.append(StringUtils.right(new StringBuilder("000000").append(Long.toString(paramLong)).toString(), 
		    6));
		  localStringBuffer.append('~');

		  // Third parameter is a 1 digit number.
		  localStringBuffer.append(StringUtils.right(new StringBuilder("0").append(Integer.toString(paramInt1)).toString(), 
		    1));
		  localStringBuffer.append('~');

		  // Fourth parameter is a character.
		  localStringBuffer.append(paramChar);
		  localStringBuffer.append('~');

		  // Fifth parameter is a 1 digit number.
		  localStringBuffer.append(StringUtils.right(new StringBuilder("0").append(Integer.toString(paramInt2)).toString(), 
		    1));
		  localStringBuffer.append('~');

		  // Sixth parameter is a character.
		  localStringBuffer.append(paramChar2);
		  localStringBuffer.append('~');

		  // Seventh parameter is a 3 digit number.
		  localStringBuffer.append(StringUtils.right(new StringBuilder("000").append(Integer.toString(paramInt3)).toString(), 
		    3));
		  localStringBuffer.append('~');

		  // Eighth parameter is a character.
		  localStringBuffer.append(paramChar1);
		  localStringBuffer.append('~');

		  // Ninth parameter is a 6 digit number.
		  localStringBuffer.append(StringUtils.right(new StringBuilder("000000").append(Integer.toString(paramInt5)).toString(), 
		    6));
		  localStringBuffer.append('~');

		  sendString(localStringBuffer.toString());
		  if (overflow) {
		    byte[] response;
		    int timeout = 5000;

		    logger.send_to_log("esp_PrintOpen() waiting for service response");
		    // The response layout is "AB~nnn~38~cc~", with the service ID at bytes 7-8 and the
		    // result code at bytes 10-11.
		    response = awaitServiceResponse("38", timeout, paramBoolean3);
		    // "AB~###~38~00~"
		    if ((response[0] == 'A') && (response[1] == 'B') && 
		      (response[7] == '3') && (response[8] == '8')) {
		      // Indicate the result of the service.
		      String code2 = new String(response, 10, 2);

		      if(code2.equals("00")) {
		        result = true;
		      } else if(code2.equals("-1")) {
		    	  logger.send_to_log("esp_PrintOpen() Printer Not Ready.'");
		      } else {
		    	  logger.send_to_log("esp_PrintOpen() received unspecified error: '" + code2 + "'");
		      }
		    } else {
		      // Log the unexpected response.
		      logger.send_to_log("esp_PrintOpen() received unexpected response: '" + 
		        new String(response) + "'");
		    }
		  } else {
		    result = true;
		  }

		}
		catch (IOException localIOException) {
		  logger.system_out_write("Contoso Handler IOException in esp_PrintOpen(): " + 
		    localIOException);
		}
		catch (Exception localException) {
		  logger.system_out_write("Contoso Handler exception in esp_PrintOpen(): " + 
		    localException);
		}
		finally {
		  // Returning from finally means this method never throws; any exception leaves result
		  // false.
		  return(result);
		}
		}

	/**
	 * This function sends print data to the device in chunks.
	 * 
	 * @param paramChars Data which will be sent to the device.  
	 * @param paramInt3 This parameter is not used.
	 * @param paramBoolean3 When TRUE, the service responses are read from the response queue
	 * @return The size of the last packet sent, or the value returned by the device when
	 * 		service responses are awaited.
	 */
	public int printWrite(char[] paramChars, int paramInt3, boolean paramBoolean3)
	{
	int result = 0; 

	try
	{
	  this.logger.send_to_log("esp_PrintWrite(char[])");

	  StringBuffer localStringBuffer1 = new StringBuffer();

	  // Copy the actual input data
	  int j = 430; 
	  // An empty array skips the loop and returns 0.
	  int k = paramChars.length;         

	  for (int m = 0; m < k; m += j)
	  {
	    if (m + j <= k)
	    {
	      localStringBuffer1.append(paramChars, m, j);
	    } else {
	      localStringBuffer1.append(paramChars, m, k - m);
	    }

	    StringBuffer localStringBuffer2 = new StringBuffer(15);
	    // The buffer starts empty, so each replace() lands at the current end and appends, and end
	    // indexes past the length are clipped. The header is always 15 characters: sequence 12
	    // with a full chunk gives "AA~012~39~0430~".
	    localStringBuffer2.replace(0, 2, "AA~");
	    int sequence = nextSequence();
	    localStringBuffer2.replace(3, 5, StringUtils.right(new StringBuilder("000").append(Integer.toString(sequence)).toString(), 3));
	    localStringBuffer2.replace(6, 9, "~39~");
	    // Data length as 4 digits
	    localStringBuffer2.replace(10, 13, 
	        StringUtils.right(new StringBuilder("0000").append(Integer.toString(localStringBuffer1.length())).toString(), 4));
	    localStringBuffer2.replace(14, 14, "~");

	    //  Insert the message to send.
	    byte[] pre = localStringBuffer2.toString().getBytes();
	    // ISO-8859-1 gives one byte per character, so the byte count matches the 4-digit length in
	    // the header. Characters outside Latin-1 are sent as '?'.
	    byte[] body = new byte[localStringBuffer1.toString().getBytes("8859_1").length];

	    System.arraycopy(localStringBuffer1.toString().getBytes("8859_1"), 0, body, 0, 
	      localStringBuffer1.toString().getBytes("8859_1").length);


	    // Transform the body for protocol 6004 and later in link mode 1
	    if (
	    		getProtocolVersion() >= 6004 && getLinkMode() == 1 ) {

	    		// The header length was taken from the text before this transform.
	    		byte[] cipherText = transformIfEnabled(sequence, body);
	    		body = cipherText;
	    }
	    
	    byte[] buf = new byte[pre.length + body.length + 1];

	    System.arraycopy(pre, 0, buf, 0, pre.length);                   
	    System.arraycopy(body, 0, buf, pre.length, body.length);
	    // A trailing '~' (126) closes the packet after the body.
	    buf[buf.length - 1] = 126; 
	    sendPacket(buf);
	    // Only the size of the last packet survives, unless a 39 response replaces it.
	    result = buf.length;    // return the # of chars sent.
	    localStringBuffer1 = new StringBuffer();            
	    if (overflow) {
	      byte[] localByte;
	      // Each chunk waits about 200 ms for its 39 response before the next chunk is sent.
	      int timeout = 200;

	      logger.send_to_log("esp_PrintWrite() waiting for service response");
	      localByte = awaitServiceResponse("39", timeout, paramBoolean3);
	      // "AB~###~39~####~"
	      if ((localByte[0] == 'A') && (localByte[1] == 'B') && (localByte[7] == '3') && (localByte[8] == '9')) {
	        // Use the number returned by the device.
	        result = Integer.parseInt(new String(localByte, 10, 4));
	      } else {
	      
	        logger.send_to_log("esp_PrintWrite(char[]) received unexpected response: '" + 
	          new String(localByte) + "'");
	      }
	    }
	  }
	}
	catch (IOException localIOException)
	{
	  logger.system_out_write(
	    "Contoso Handler IOException in esp_PrintWrite(char[]): " + 
	    localIOException);
	}
	catch (Exception localException) {
	  logger.system_out_write(
	    "Contoso Handler exception in esp_PrintWrite(char[]): " + 
	    localException);
	}
	finally
	{
	  return(result);
	}
	}

	
	/**
	 * Ends a print service operation.
	 * @param successMnemonic  Mnemonic that will be sent if the print operation succeeded
	 * @param failMnemonic  	Mnemonic that will be sent if the print operation did not succeed
	 * @return TRUE if the request was sent.
	 */
	public boolean printClose(String successMnemonic, String failMnemonic) {
	  boolean result = false;

	  try
	  {
	    logger.send_to_log("esp_PrintClose()");

	    // Kept for processDeviceInput, which sends one of them when the 40 response arrives.
	    this.successMnemonic = successMnemonic;
	    this.failMnemonic = failMnemonic;

	    StringBuffer localStringBuffer = new StringBuffer(10);
	    // The header is "AA~nnn~40~", 10 characters, built by appending as in printWrite.
	    localStringBuffer.replace(0, 2, "AA~");
	    localStringBuffer.replace(3, 5, 
	      StringUtils.right(new StringBuilder("000").append(Integer.toString(nextSequence())).toString(), 3));
	    localStringBuffer.replace(6, 9, "~40~");

	    sendString(localStringBuffer.toString());

	    result = true;
	  }
	  catch (Exception localException) {
	    logger.system_out_write(
	      "Contoso Handler exception in esp_PrintClose(): " + 
	      localException);
	  }
	  finally
	  {
	    return(result);
	  }
	}

	
	/**
	 * The main routine, which processes incoming messages from the device.
	 * @param paramInt 	The length of time in ms to wait for received input.
	 */
	public void processDeviceInput(int paramInt) throws SocketTimeoutException, IOException, Exception
	{
		listening = true;		
		int nTimeout = paramInt;

		do {

			// Wait for the next packet.
			connection.setSoTimeout(nTimeout);
			byte[] packet = receivePacket();

			// SCREEN RECO TIMER 
			if (packet.length == 5 && new String(packet).equals("[int]")) {	
				logger.send_to_log("esp_ProcessDeviceInput() - Setting a new Screen Reco Inactivity Timeout of " + counter +
						" seconds.");
				// counter is in seconds, so 30 gives 30000 ms. A value of 0 makes later reads wait
				// without limit, because a socket timeout of 0 is infinite.
				nTimeout = counter * 1000;
				 
			} else {

				// Packets over 100 bytes are logged as '...', except AD, AL, AH and AI packets,
				// which are logged in full.
				if (packet.length > 100 
						&& !(packet[0] == 'A' && packet[1] == 'D') 
						&& !(packet[0] == 'A' && packet[1] == 'L') 
						&& !(packet[0] == 'A' && packet[1] == 'H') 
						&& !(packet[0] == 'A' && packet[1] == 'I')) {
					this.logger.send_to_log("esp_ProcessDeviceInput() - RECV: (" + toFourDigitHex(connection.getLocalSeq()) + ") '...'");
				} else {
					this.logger.send_to_log("esp_ProcessDeviceInput() - RECV: (" + toFourDigitHex(connection.getLocalSeq()) + ") '" + new String(packet) + "'");
				}
				setStartTime((new Date()).getTime());

				// Normal traffic is handled only on a queued connection. Otherwise only a restore
				// request (A3) is acted on.
				if (connection.isQueued()) {
					
					// In link modes 2 and 3 with a key set, the shared key is renewed whenever
					// rotateBlowfishKey() reports a rotation, before the packet is handled.
					if ((getLinkMode() == 2 || getLinkMode() == 3) && cipherKey != null) {
						if (rotateBlowfishKey()) {
							this.setSharedKey(cipherKey);
						}
					}

					// "AF~0~" and "AE~0~" switch verbose on and off around the checkSession test.
					// A sleep packet leaves verbose off even if checkSession just turned it on.
					if (packet[0] == 'A' && packet[1] == 'F' &&	packet[2] == '~' && packet[3] == '0' && packet[4] == '~') {
						logger.send_to_log("Client has woke up.");
						setVerbose(true);
					} 
					
					if (!checkSession()) {
						logger.send_to_log("Client activity while asleep.");
						setVerbose(true);
					} 

					
					if (packet[0] == 'A' && packet[1] == 'E' &&	packet[2] == '~' && packet[3] == '0' && packet[4] == '~') {
						logger.send_to_log("Client has gone to sleep.");
						setVerbose(false);
					} 
					

					if (packet[0] == 'A' && packet[1] == 'T' && packet[2] == '~') {
						sendEcho(new String(packet));
					} 

					if (packet[0] == 'A' && packet[1] == 'K' && packet[2] == '~') {
						
						if (closing) {
							logger.send_to_log("esp_ProcessDeviceInput() is not calling processScreenBufferUpdate() for TACL Session");

						} else {

							if (aclSession) {
								logger.send_to_log(
										"esp_ProcessDeviceInput() is calling processScreenBufferUpdate()");
								aclHandler.refreshScreen();
							} else {
								logger.send_to_log(
										"esp_ProcessDeviceInput() is calling processScreenBufferUpdate()");
								connection2.resetScreen();
							}
						}
					} 

					// The parsers run in this order and stop at the first one that returns true.
					// That ends the loop and returns to the caller.
					if (parseKeyInput2(packet) || parseScanInput2(packet) || parseMouseInput2(packet)
							|| parseMnemonicCommand2(packet) || parseVoiceCommand2(packet) || parseCursorPosition2(packet)) {
						break;
					} 
				
					// A packet the SmartTile parse consumes skips the exit check and the response
					// routing below.
					if (!parseSmartTileShow2(packet)) {

						if (parseAck(packet)) {
							
							// They want to quit.
							this.logger.send_to_log("Client has requested to exit.");
							connection.setThrottling(true);
							connection.close();
							break;
						}

						parseLongData2(packet);
						if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '4' && packet[8] == '0') {
							// espPrintClose RESPONSE 40
							logger.send_to_log("esp_PrintClose() service response received: " + new String(packet));

							// The fail mnemonic is the default. It is replaced only when the 40
							// response carries "00" at bytes 10-11.
							String strMnemonic = EspUtility.processSubstitutions(failMnemonic, getTerminalId().trim(), getTerminalName(), 
									getModeString(), 
									getUserName(), 
									getSessionId(), 
									getHostName(),
									logger, getPendingItems());
							
							if (packet[10] == '0' && packet[11] == '0'){
								strMnemonic = EspUtility.processSubstitutions(successMnemonic, getTerminalId().trim(), getTerminalName(), 
										getModeString(), 
										getUserName(), 
										getSessionId(), 
										getHostName(),
										logger, getPendingItems());
							}
							setSecureOnly(false);
							if (strMnemonic.length() > 0) {
								logger.send_to_log("esp_PrintClose() sending mnemonic_command(" + strMnemonic + ").");
								setRetryLimit(1);
								setCommand(strMnemonic);
								break;
							} else {
								logger.send_to_log("esp_PrintClose() has no mnemonic defined.");
							}
							
						} else if (packet[0] == 'A' && (packet[1] == 'B' || packet[1] == 'U') && 
								packet[7] == '3' && (packet[8] == '0' || packet[8] == '1' || packet[8] == '2' || packet[8] == '5')) {
							// espFile RESPONSES 30, 31, 32, 35
							logger.send_to_log("esp_ProcessDeviceInput() queued a espFileXXXXX() service response: '" +
									new String(packet) + "'");
							// Held for awaitServiceResponse with doWait set. This loop owns the
							// socket, so without the queue these responses would not reach that
							// reader.
							responseQueue.push(packet);

						} else if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '2' && packet[8] == '9') {
							// Command RESPONSE 29
							logger.send_to_log("esp_ProcessDeviceInput() queued an espCommand() service response: '" +
									new String(packet) + "'");
							responseQueue.push(packet);

						} else if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '4' && packet[8] == '5') {
							// espSLPing RESPONSE 45
							logger.send_to_log("esp_ProcessDeviceInput() queued an espSLPing() service response: '" +
									new String(packet) + "'");
							responseQueue.push(packet);

						} else if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '3' && (packet[8] == '8' || packet[8] == '9')) {
							// Command espPrintOpen RESPONSE 38, espPrintWrite 39
							if (overflow) {
								logger.send_to_log("esp_ProcessDeviceInput() queued an espPrintOpen() or espPrintWrite() service response: '" +
										new String(packet) + "'");
								responseQueue.push(packet);
							} else {
								logger.send_to_log("esp_ProcessDeviceInput() ignored an espPrintOpen() or espPrintWrite() service response: '" +
										new String(packet) + "'");
							}

						} else if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '4' && packet[8] == '4') {
							// espDMService RESPONSE 44
							logger.send_to_log("esp_ProcessDeviceInput() queued a espDMService() service response: '" +
									new String(packet) + "'");
							responseQueue.push(packet);

						} else if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '5' && (packet[8] == '7' || packet[8] == '8')) {
							// espGUI RESPONSES 57, 58
							logger.send_to_log("esp_ProcessDeviceInput() queued an esp_GUI_Background() or esp_GUI_Image() service response: '" +
									new String(packet) + "'");
							responseQueue.push(packet);

						} 

					}
					
				} else { // not queued
					if (packet[0] == 'A' && packet[1] == '3' && packet[2] == '~') {
						logger.send_to_log("esp_ProcessDeviceInput() detected a Restore Registration Request from port " +
								getPeerPort() + ".");
						// listening is cleared before the restore runs, but the loop keeps going
						// until termination is pending.
						listening = false;
						restoreRegistration2(new String(packet));
					} else { // Not a valid restore request
						logger.send_to_log("esp_ProcessDeviceInput() detected a packet out of context.");
					}
				}
			}
		} while (!this.isTerminatePending());
		listening = false;
	}

		
	/**
	 * Waits for the response to the current service request, either from the
	 * response queue or from the device connection.
	 * @param name 	The two-digit ID of the service
	 * @param paramInt2 The length of time in ms to wait for new input.
	 * @param doWait When set to TRUE, the response is read from the response queue
	 * @return A service response packet beginning with "AB~" or "AU~", 
	 * 		or "TIMEOUT" or "RESTORE".
	 */
	private byte[] awaitServiceResponse(String name, int paramInt2, boolean doWait)
			throws IOException, Exception {
		byte[] retryMsg = {'T', 'I', 'M', 'E', 'O', 'U', 'T'};
		byte[] restartMsg = {'R', 'E', 'S', 'T', 'O', 'R', 'E'};

		// Bytes 7-8 of a response are compared with the first two bytes of name, so name needs at
		// least two characters.
		byte[] namebyte = name.getBytes();

		// Monitor the time for a possible timeout.
		long startTime = (new Date()).getTime();
		long timeDiff = 0;;
		do {
			byte[] packet;
			// With doWait, the reply comes only from the queue that processDeviceInput fills, and
			// the socket is not read here.
			if (doWait) {
				packet = (byte[]) responseQueue.pop(paramInt2);
				if (packet == null) {
					logger.send_to_log("esp_ProcessServiceResponse: Queue Timeout waiting for response from device");
					return retryMsg;
				}
			} else {
				
				connection.setSoTimeout(paramInt2);
				try {
					packet = receivePacket();
				} catch (SocketTimeoutException e) {
					// Timeouts of 50 and 1 ms are treated as polls and are not logged.
					if ((paramInt2 != 50) && (paramInt2 != 1)) logger.send_to_log("esp_ProcessServiceResponse: Socket Timeout waiting for response from device");
					return retryMsg;
				} catch (IOException e) {
					logger.send_to_log("esp_ProcessServiceResponse: IOException - " + e);
					return retryMsg;
				}
			}

			// Packets of 30 bytes or more are logged as '...'.
			if (packet.length < 30) {
				logger.send_to_log("esp_ProcessServiceResponse() - RECV: (" + toFourDigitHex(connection.getLocalSeq()) + ") '" + new String(packet) + "'");
			} else {
				logger.send_to_log("esp_ProcessServiceResponse() - RECV: (" + toFourDigitHex(connection.getLocalSeq()) + ") '...'");
			}

			setStartTime((new Date()).getTime());

			if (connection.isQueued()) {
				// Keep track of client activity to prevent sleep mode.
				if (new String(packet).equals("AF~0~")) {
					logger.send_to_log("Client has woke up.");
					setVerbose(true);
				}

				if (!checkSession()) {
					logger.send_to_log("Client activity while asleep.");
					setVerbose(true);
				}

				if (new String(packet).equals("AE~0~")) {
					logger.send_to_log("Client has gone to sleep.");
					setVerbose(false);
				}
				
				if (packet.length > 16 && 
						packet[0] == 'A' && packet[1] == 'H' && packet[6] == '[' && packet[7] == 't' 
						&& packet[8] == 'i' && packet[9] == 'l' && packet[10] == 'e'  
						&& packet[11] == '_' && packet[12] == 's'  
						&& packet[13] == 'h' && packet[14] == 'o' && packet[15] == 'w') { 

					this.logger.send_to_log("esp_ProcessServiceResponse() Processing Startup SmartTile ID.");
					if (closing) {
						// The tile text drops the 6-byte prefix and the final byte of the packet.
						altSession.processSmartTileShowID3(new String(packet, 6, packet.length - 7), false);
					} else if (aclSession) {
						aclHandler.processSmartTileShowID2(new String(packet, 6, packet.length - 7), false);
					} else {
						connection2.showTileFromMnemonic(new String(packet, 6, packet.length - 7), false);
				 }

				// SmartTile Response
				} else if (packet[0] == 'A' && packet[1] == 'S') {
					parseSmartTileShow2(packet);
				}

				// Let them terminate.
				if (parseAck(packet)) {
					this.logger.send_to_log("Client has requested to exit.");
					connection.setThrottling(true);
					connection.close();
					// An exit request closes the connection and reports TIMEOUT.
					return retryMsg;
				}

				// Keep the service response if it is the one we expected.
				if ((packet[0] == 'A' && packet[1] == 'B') && 
						(packet[7] == namebyte[0] && packet[8] == namebyte[1])) {

					return(packet);

				} else if ((packet[0] == 'A' && packet[1] == 'U') && 
						(packet[7] == namebyte[0] && packet[8] == namebyte[1])) {

					return(packet);

				} else if ((!doWait) && 
						(packet[0] == 'A' && (packet[1] == 'B' || packet[1] == 'U') && 
								(packet[7] == '3' && (packet[8] == '0' || packet[8] == '1' || packet[8] == '5')))) {
					// While the socket is read directly, file responses 30, 31 and 35 are queued
					// for a later queue read. Any other unmatched packet is dropped.
					responseQueue.push(packet);

				} 

			} else { // not queued
				if (packet[0] == 'A' && packet[1] == '3' && packet[2] == '~') {
					logger.send_to_log("esp_ProcessServiceResponse() detected a Restore Registration Request from port " +
							getPeerPort() + ".");

					restoreRegistration2(new String(packet));
					// After a re-registration, RESTORE is returned in place of TIMEOUT.
					return restartMsg;

				} else { // Not a valid restore request
					logger.send_to_log("esp_ProcessServiceResponse() detected a packet out of context.");
				}
			}
			// A timeout of 0 or less keeps waiting until termination is pending. Otherwise
			// paramInt2 bounds the total loop time, but one socket read started just before the
			// limit can run past it.
			timeDiff = (new Date()).getTime() - startTime;
		} while ((paramInt2 <= 0 || timeDiff < paramInt2) && !this.isTerminatePending());
		return(retryMsg);
	}

	
	/**
	 * Sends device settings to the device in packets of up to 430 characters.
	 * @param paramVector1 Setting numbers.
	 * @param paramVector2 Setting values.
	 * @param paramVector3 Setting times, compared with the time of the last save.
	 * @param paramBoolean When TRUE, only settings newer than the last save are sent
	 * 		and the current time is sent with the last packet.
	 * @return TRUE if the last packet was sent.
	 */
	public boolean saveSettings(Vector paramVector1, Vector paramVector2, 
			Vector paramVector3, boolean paramBoolean)
	{
		boolean result = false;
		try
		{
			this.logger.send_to_log("esp_SaveSettings() running...");

			StringBuffer localStringBuffer = new StringBuffer();
			int maxLength = 430;
			int count = 0;
			String entry = "";
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
			// With paramBoolean false, the last packet carries the stored save time instead of the
			// current time.
			if (!paramBoolean) {
				timeStamp = Long.toString(getLastSettingsTime());
			}
			long lastSaved = getLastSettingsTime();
			// Runs one step past the end so the last pass flushes whatever is still in the buffer.
			// When n equals the size, the vectors are not read.
			for (int n = 0; n <= paramVector1.size(); n++) {
				if (n < paramVector1.size()) {
					// paramVector2 and paramVector3 need at least as many elements as
					// paramVector1. A non-numeric time ends the method through the exception
					// handler with false.
					if (Long.parseLong((String) paramVector3.elementAt(n)) <= lastSaved && paramBoolean) {
						entry = "";
					} else {
						String number = StringUtils.right("000" + (String) paramVector1.elementAt(n), 3);
						String value = (String) paramVector2.elementAt(n);
						// Setting 999 is only sent with the value "Y".
						if (number.equals("999") && !value.equals("Y")) {
							entry = "";
						} else {
							entry = number + value + "~";
						}
					}
				}
				// An entry is added only while the packet stays within 430 characters. Otherwise
				// the buffer is sent first and the entry is carried into the next packet.
				if (n < paramVector1.size() && localStringBuffer.length() + entry.length() <= maxLength) {
					if (entry.length() > 0) {
						count++;
						localStringBuffer.append(entry);
					}
				} else if (localStringBuffer.length() > 0) {
					// Only the last packet carries the time stamp.
					String date = "00000000000000";
					if (n >= paramVector1.size()) {
						date = timeStamp;
						result = true;
					}
					StringBuffer header = new StringBuffer(32);
					// Built by appending as in printWrite, the header is 32 characters: "AA~" +
					// 3-digit sequence + "~41~" + 2-digit count + "~" + 14-character date + "~" +
					// 3-digit length + "~".
					header.replace(0, 2, "AA~");
					int sequence = nextSequence();
					header.replace(3, 5, StringUtils.right("000" + Integer.toString(sequence), 3));
					header.replace(6, 9, "~41~");
					header.replace(10, 11, StringUtils.right("00" + Integer.toString(count), 2));
					header.replace(12, 12, "~");
					header.replace(13, 26, date);
					header.replace(27, 27, "~");
					// The length leaves out the final "~" of the last entry. Entries "005Y~" and
					// "012ABC~" make a 12-character body and send "011".
					header.replace(28, 30, StringUtils.right("000" + Integer.toString(localStringBuffer.length() - 1), 3));
					header.replace(31, 31, "~");
					byte[] pre = header.toString().getBytes();
					byte[] body = localStringBuffer.toString().getBytes();
					// Unlike printWrite, this transform depends only on the link mode.
					if (getLinkMode() == 1) {
						body = transformIfEnabled(sequence, body);
					}
					byte[] buf = new byte[pre.length + body.length];
					System.arraycopy(pre, 0, buf, 0, pre.length);
					System.arraycopy(body, 0, buf, pre.length, body.length);
					logger.send_to_log("esp_SaveSettings() sending " + count + " setting(s) to the device.");
					sendPacket(buf);
					localStringBuffer = new StringBuffer();
					count = 0;
					// Start the next packet with the setting that did not fit.
					if (n < paramVector1.size() && entry.length() > 0) {
						count++;
						localStringBuffer.append(entry);
					}
					// In synchronous mode each packet waits up to 3 s for its 41 reply. The
					// returned code is only logged and does not change result.
					if (!isAsyncMode()) {
						String response = new String(awaitServiceResponse("41", 3000, false));
						if (response.startsWith("AB") && response.substring(7, 9).equals("41")) {
							String code = response.substring(10, 12).trim();
							logger.send_to_log("esp_SaveSettings() received return code '" + code + "' from the device.");
						} else {
							logger.send_to_log("esp_SaveSettings() received unexpected response: '" + new String(response)
									+ "'");
						}
					}
				} else {
					// Also reached on the last pass when no setting was collected; result then
					// stays false.
					logger.send_to_log("esp_SaveSettings() found no new settings for the device.");
				}
			}
		}
		catch (Exception localException) {
			logger.system_out_write("Contoso Handler exception in esp_SaveSettings(): " + localException);
			result = false;
		}
		finally {
			return(result);
		}
	}
}
