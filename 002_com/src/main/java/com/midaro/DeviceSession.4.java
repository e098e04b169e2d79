package com.midaro;
import com.beldara.agent.Reporter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Handler thread that talks to a device over the ESP protocol: command execution,
// file transfer and reading the device configuration.
public final class DeviceSession extends Thread {

	private long    startTime;
	private boolean connected  = false;
	private String  challenge  = "12345";
	private boolean ready      = false;
	private boolean paused2    = false;

	
	private TalteLorLogger logger;
	private TaclSession      altSession;
	private TalteLorHost   config;
	private EspLinkDevice deviceInfo;
	private long      lastActivity    = 0;
	private MessageQueue responseQueue    = new MessageQueue();
	
    private String    status          = "Starting..";
	private boolean   busy            = false;
	private int       depth           = 0;

	private DeviceSession linkedHandler = null;
	// largest packet sent at once; longer DOSEXEC commands are split into data blocks
	private static int    blockSize     = 450;
	private boolean	      partnerFlag   = false;
	private int           errorCount    = 0;

	public static final int FLAG_FOUR = 4;
    public static final int DEFAULT_CHANNEL = 1;
	
	/**
	* Sends a command to the device using the ESP DOSEXEC protocol (endpoint 29). Commands that
	* do not fit into one block are first sent in pieces as DOSEXEC data. The function either
	* waits for the device's return code if requested or returns after sending the command.
	* @param snd first flag sent in the command header
	* @param wr second flag sent in the command header
	* @param cmd Command to send to the device
	* @param wait Should wait for the device to return a result code
	* @param session passed on when waiting for the response
	* @return true if the device returned code 0 and false if not
	**/
	public boolean sendDosExec(boolean snd, boolean wr, String cmd, boolean wait, boolean session) {
		boolean bReturn   = false;

		try {
			// This rejection runs before the FETCHCORE check, so a CONTROL broadcast only reaches
			// that check once isEnded() returns true; both paths return false.
			if (cmd.startsWith("[broadcast]") && 
				(cmd.contains("com.taltelor.evolve.CONTROL")   ||
				 cmd.contains("com.taltelor.evolve.DISPLAY")   ||
				 cmd.contains("com.taltelor.evolve.WORKFLOW")) &&
				 !isEnded()) {
				logger.send_to_log("esp_DOSExec() rejected an unlicensed Evolve Device Access API");
				int rc = 0;
				return bReturn;
			}

			// FETCHCORE control calls without a device or scan source go out as an iQ message
			if (cmd.startsWith("[broadcast]") && cmd.contains("com.taltelor.evolve.CONTROL")) {
				if (cmd.contains("TARGET=FETCHCORE")) {
					Pattern p = Pattern.compile("VARIABLE\\d+_SOURCE=SCAN");
					Matcher m = p.matcher(cmd);

					// Only a command naming neither CALLFETCHFROM=DEVICE nor any
					// VARIABLEn_SOURCE=SCAN is handed to Reporter, and the method then returns
					// false although the trigger was sent; any other command falls through to the
					// device.
					if (!cmd.contains("CALLFETCHFROM=DEVICE") && !m.find()) {
						logger.send_to_log("esp_DOSExec() sending iQ Message for FETCH Control Acme.io API.");
						Reporter.getInstance().sendFetchTrigger(this, cmd);
						return bReturn;
					} else {
						logger.send_to_log("esp_DOSExec() sending FETCH Control Acme.io API to the SmartTE Client.");
					}
				}
			}

			// does the command need to be sent in multiple blocks?
			if ((cmd.length()+18) > blockSize) {
				String firstFlag = "1";
				
				// if the command exceeds a block then chunk it
				while ((cmd.length()+18) > blockSize) {
					// 13 is the endpoint 64 overhead, the 12-character data header plus the
					// trailing "~", so each data packet is exactly blockSize long. A
					// 1000-character command goes out as two 437-character blocks and a final
					// 126-character DOSEXEC.
					String portion = cmd.substring(0,(blockSize-13));
					cmd = cmd.substring(blockSize-13);
					
					// send this block of data
					sendExecData(firstFlag,portion);
					firstFlag = "0";
				}
			}

			logger.send_to_log("esp_DOSExec()");
			String     outStr  = "0";

			// get send flag
			if (snd  == true) {outStr = "1";};
			String sendFlag    = outStr;

			// get write flag value
			outStr             = "0";
			if (wr   == true) {outStr = "1";};
			String writeFlag   = outStr;

			// get length of the command
			int    commandLen  = cmd.length();
			// The length field holds two digits, so any command of 100 characters or more,
			// including a chunked remainder, is sent with length 00.
			if (commandLen > 99) {
				commandLen = 0;
			}

			// create field header
			StringBuffer cmdBuffer   = new StringBuffer(17);
			// StringBuffer.replace clamps the end index to the current length, so each call here
			// appends, and its start index must equal the length built so far; otherwise text is
			// overwritten or an exception is thrown. Every field must keep its exact width, e.g.
			// sequence 7, send on, write off and command "dir" give "AA~007~29~1~0~03~dir~".
			cmdBuffer.replace( 0,2,"AA~");
			cmdBuffer.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			cmdBuffer.replace( 6,9,"~29~");
			cmdBuffer.replace(10,10,sendFlag);
			cmdBuffer.replace(11,11,"~");
			cmdBuffer.replace(12,12,writeFlag);
			cmdBuffer.replace(13,13,"~");
			cmdBuffer.replace(14,15,StringUtils.right("00" + Integer.toString(commandLen),2));
			cmdBuffer.replace(16,16,"~");
			
			// set header to send to device
			String sendStr = cmdBuffer.toString() + cmd + "~";
			sendString(sendStr);
			
			if (wait) {
				// synchronous mode - wait for a response from the device
				byte[] inBuffer = awaitServiceResponse("29",0,session);
				
				// if the return starts with AB and endpoint 29 the command executed - only a return code of 0 is success
				if ((inBuffer[0] == 65) && (inBuffer[1] == 66) && (inBuffer[7] == 50) && (inBuffer[8] == 57)) {
					String returnCode = new String(inBuffer,10,2).trim();
					if (Integer.parseInt(returnCode) == 0) {
						bReturn = true;
					} else {
						logger.send_to_log("esp_DOSExec() received error return code: '"+returnCode+"'");
					}
				} else {
					logger.send_to_log("esp_DOSExec() received unexpected response: '"+(new String(inBuffer))+"'");
				} 
			}
		} catch  (IOException ioe2) {
			logger.system_out_write("Acme Handler IOException in esp_DOSExec(): "+ioe2);
		} catch  (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_DOSExec(): "+ex);
		} finally {
			// Returning from finally discards any exception, including unchecked ones not caught
			// above, so a caller only ever sees false on failure.
			return bReturn;
		}
	}

	/**
	* Sends one block of a long DOSEXEC command to the device (endpoint 64).
	* @param cFirst "1" for the first block and "0" for the following ones
	* @param cmd Block of command data to send to the device.
	**/
	public void sendExecData(String cFirst,String cmd) {
		try {
			logger.send_to_log("esp_DOSExecData()");

			// create field header
			StringBuffer fieldHeader   = new StringBuffer(12);
			fieldHeader.replace( 0,2,"AA~");
			fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace( 6,9,"~64~");
			fieldHeader.replace(10,10,cFirst);
			fieldHeader.replace(11,11,"~");

			String sendStr = fieldHeader.toString() + cmd + "~";
			sendString(sendStr);
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_DOSExecData(): "+ex);
		}
	}

	/**
	* Sends an echo test packet (endpoint 34) to the device.
	* @param cmd text whose first three characters are dropped before it is sent
	**/
	public void sendEcho(String cmd) { 
		try {
			// create field header
			StringBuffer fieldHeader   = new StringBuffer(10);
			fieldHeader.replace(0,2,"AA~");
			fieldHeader.replace(3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace(6,9,"~34~");

			// Drops the first three characters; no trailing "~" is added after the text.
			String headerStr = StringUtils.right(cmd,cmd.length()-3);
			String sendStr = fieldHeader.toString() + headerStr; 

			sendString(sendStr);
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_EchoTest(): "+ex);
		}
	}

	/**
	* Closes the file opened on the device for a file transfer.
	* @param cancel Is the file is being closed in error
	* @param session passed on when waiting for the response
	* @return the device's return code, or -2 if none was received
	**/							
	public int closeFile(boolean cancel,boolean session) {
		// -2 marks that no valid reply arrived; otherwise the device code is returned as is,
		// including negative ones.
		int bReturn = -2;
		
		try {
			logger.send_to_log("esp_FileClose()");
				
			StringBuffer fieldHeader   = new StringBuffer(12);
			fieldHeader.replace( 0,2,"AA~");
			fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace( 6,9,"~31~");
			if (cancel) {
				// The header is "AA~nnn~31~1~" when cancelling and ends in "0~" otherwise.
				fieldHeader.replace(10,11,"1~");
			} else {
				fieldHeader.replace(10,11,"0~");
			}
	
			// set header to send to device
			sendString(fieldHeader.toString());
	
			byte[] inBuffer = awaitServiceResponse("31",5000,session);
	
			// if the return starts with AB and endpoint 31 the command executed
			if ((inBuffer[0] == 65) && (inBuffer[1] == 66) && (inBuffer[7] == 51) && (inBuffer[8] == 49)) {
				String returnCode   = new String(inBuffer,10,2).trim();
				bReturn             = Integer.parseInt(returnCode);
			} else {
				logger.send_to_log("esp_FileClose() received unexpected response: '"+(new String(inBuffer))+"'");
			} 
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_FileClose(): "+ioe);
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_FileClose(): "+ex);
		} finally {
			return bReturn;
		}
	}

	/**
	* Opens a file on the device for a file transfer.
	* @param type The type of file access
	* @param fileName Name of the file to open
	* @param fileSize size of the file, sent as hex when greater than 0
	* @param showProgress clear the response queue first; also passed on when waiting for the response
	* @return true if successful and false if not
	**/
	public boolean openFile(int type,String fileName,long fileSize,boolean showProgress) {
		boolean bReturn     = false;
		int returnCode      = 0;
		
		try {
			logger.send_to_log("esp_FileOpen("+type+", "+fileName+")");

			// initialize status data
			setConnectionInfo("");
			setLastActivity(0);
			if (showProgress) {
				logger.send_to_log("esp_FileOpen() - Clearing responseQueue");
				responseQueue.clear();
			}
			
			StringBuffer fieldHeader   = new StringBuffer();
			fieldHeader.append("AA~");
			int sequenceNumber = nextSequence();
			fieldHeader.append(StringUtils.right("000" + Integer.toString(sequenceNumber),3));
			fieldHeader.append("~30~");
			// The type field is one character wide.
			fieldHeader.append(StringUtils.right("0" + Integer.toString(type),1));
			fieldHeader.append("~");
			fieldHeader.append(StringUtils.right("00" + Integer.toString(fileName.length()),2));
			fieldHeader.append("~");
			fieldHeader.append(fileName + "~");
			// include the 8-character hex filesize after the name
			if (fileSize > 0) {
				// A size of 1000 gives hex 3e8, sent as 000003e8; Long.toHexString uses lowercase
				// digits.
				fieldHeader.append(StringUtils.right("00000000" + Long.toHexString(fileSize),8));
				fieldHeader.append("~");
			}

	
			// set header to send to device
			sendString(fieldHeader.toString());
	
			String readResponse = null;
			// skip responses that belong to other sequence numbers
			do
			{
				byte[] inBuffer = awaitServiceResponse("30",5000,showProgress);
	
				readResponse = new String(inBuffer);
				// if the return starts with AB and endpoint 30 the command executed
				if (!(readResponse.startsWith("AB") && readResponse.substring(7,9).equals("30"))) {
					logger.send_to_log("esp_FileOpen() received unexpected response: '"+readResponse+"'");
					if (readResponse.equals("TIMEOUT")) {
						setConnectionInfo("Timeout waiting for device. Make sure device is awake.");
					} else {
						setConnectionInfo("Unexpected Response");
					}
					
					return bReturn;
				}
			}
			while (Integer.parseInt(readResponse.substring(3,6)) != sequenceNumber);
			
			String returnValue = readResponse.substring(10,12).trim();
			if (returnValue.equals("00")) {
				bReturn    = true;
				
				// File opened, collect remaining data fields...
				if (readResponse.length() >= 24) {
					String unixTimeData = readResponse.substring(13,23);
					long unixTime = Long.parseLong(unixTimeData);
					setLastActivity(unixTime);
				}
			} else if (returnValue.equals("-1")) {
				setConnectionInfo("File Not Found");
			} else {
				setConnectionInfo("Unspecified Error");
			}
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_FileOpen(): "+ioe);
			setConnectionInfo(ioe.getMessage());
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_FileOpen(): "+ex);
			setConnectionInfo(ex.getMessage());
		} finally {
			return bReturn;
		}
	}

	/**
	* Reads the open file from the device block by block and writes it to a local file.
	* @param fileName Name of the local file to write
	* @param wait passed on when waiting for the responses
	* @param sock socket to report progress on, or null
	* @param showProgress show progress when no socket is given
	* @return the return code of the last block read
	**/
	public int readFile(String fileName, boolean wait, Socket sock, boolean showProgress) {
		// Holds the count of the last block only, not the total written.
		int bytesTransferred = 0;
		
		try {
			logger.send_to_log("esp_FileRead("+fileName+")");
			
			// The local file is created or truncated before the first request, so an existing file
			// is overwritten even when the transfer fails.
			FileOutputStream dataStream = new FileOutputStream(fileName);
			String readPos = "0001";
			int returnCode = 0;
			boolean done = false;

			int packetSize;
			long totalBytesReceived = 0;
			int packetCount = 0;
			double dataSize = this.getTotalBytes();
			
			do 
			{
	
				StringBuffer fieldHeader   = new StringBuffer(20);
				fieldHeader.replace( 0,2,"AA~");
				fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
				fieldHeader.replace( 6,9,"~35~");
				// Only the first request carries 0001; 0380 is sent unchanged on every request.
				fieldHeader.replace(10,13,readPos);
				fieldHeader.replace(14,14,"~");
				fieldHeader.replace(15,18,"0380");
				fieldHeader.replace(19,19,"~");
	
				// set header to send to device
				sendString(fieldHeader.toString());
				
				readPos = "0002"; // every request after the first uses 0002
	
				byte[] inBuffer = awaitServiceResponse("35",5000,wait);
	
				// if the return starts with AB and endpoint 35 the command executed
				if ((inBuffer[0] == 65) && (inBuffer[1] == 66) && (inBuffer[7] == 51) && (inBuffer[8] == 53)) {
					// Characters 10 to 13 hold the byte count or a negative error, character 15 is
					// '1' on the last block and data starts at offset 17, so a reply must hold at
					// least 17 + count bytes.
					String retVal = new String(inBuffer, 10, 4).trim();
					returnCode = Integer.parseInt(retVal);
					bytesTransferred = returnCode;
					packetSize = returnCode;
					done = (inBuffer[15] == '1');
				} else {
					logger.send_to_log("esp_FileRead() received unexpected response: '"+(new String(inBuffer))+"'");
					setConnectionInfo("Unexpected Response");
	
					break;
				}
	
	
				// no data transferred or there was an transfer error
				if (returnCode <= 0) {
					if (returnCode < 0) {
						setConnectionInfo("File Read Error: "+Integer.toString(returnCode));
					}
					done = true;
				} else {
					byte[] tempBuffer = new byte[packetSize];
					System.arraycopy(inBuffer,17,tempBuffer,0,packetSize);
					dataStream.write(tempBuffer,0,packetSize);
					
					totalBytesReceived += packetSize;
					
					packetCount++;
					
					// Reporting failures are caught below and do not stop the transfer; each
					// socket report also sleeps 100 ms.
					if (packetCount % 10 == 0) // report progress on every 10th packet
					{
						if (sock != null)
						{
							try 
							{
								OutputStream ostream = sock.getOutputStream();
								
								StringBuffer sb = new StringBuffer();
								sb.append("A9~");
								sb.append("0B~");
								sb.append("DATA SENT: " + totalBytesReceived);
								sb.append("~");
								
								ostream.write(sb.toString().getBytes(), 0, sb.length());
								ostream.flush();
								
								Thread.sleep(100);
							}
							catch (IOException e)
							{
								logger.system_out_write("Acme Handler IOException in FileTransfer.fileSendStatus(): "+e);
								setConnectionInfo(e.getMessage());
							}
							catch (Exception e)
							{
								logger.system_out_write("Acme Handler Exception in FileTransfer.fileSendStatus(): "+e);
								setConnectionInfo(e.getMessage());
							}
						}
						else if (showProgress)
						{	
							int percentDone = 0;
							
							if (this.lastActivity == 0)
								this.showTransferStatus(0,3,"Sending " + totalBytesReceived + " bytes...",5,0,0,3);
							else
							{
								// dataSize is a double, so the division is not truncated: 5000 of
								// 20000 bytes gives 25. Only multiples of 5 and 1% are shown.
								percentDone = (int)(totalBytesReceived / dataSize * 100.0d);
								
								if (percentDone % 5 == 0 || percentDone == 1)
									this.showTransferStatus(0,3,"Sending " + percentDone + "%",5,0,0,3);
							}
						}
					}
				}
			}
			while (!done);
			
			dataStream.flush();
			dataStream.close();
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_FileRead(): "+ioe);
			setConnectionInfo(ioe.getMessage());
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_FileRead(): "+ex);
			setConnectionInfo(ex.getMessage());
		} finally {
			return bytesTransferred;
		}
	}

    /**
    * Write the passed byte[] to the open file on the device.  
    * @param byData the byte[] to write to the file. 
    * @param len number of bytes of byData to write
    * @param wait passed on when waiting for the response
    * @return the device's return code, or 0 if none was received
    **/
	public int writeFileData(byte[] byData,int len,boolean wait) {
		int bReturn   = 0;
		
		try {
			logger.send_to_log("esp_FileWrite(byte[], int)");
			
			StringBuffer fieldHeader = new StringBuffer(15);
			fieldHeader.replace( 0,2,"AA~");
			int sequenceNumber = nextSequence();
			fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(sequenceNumber),3)); 
			fieldHeader.replace( 6,9,"~32~");
			fieldHeader.replace(10,13,StringUtils.right("0000" + Integer.toString(len),4));
			fieldHeader.replace(14,14,"~");
	
			// set header to send to device
			byte[] headerBuffer = fieldHeader.toString().getBytes();
			// The data follows the 15-character header as raw bytes with no trailing "~", and goes
			// out through sendPacket so it never passes through a String. len must not exceed
			// byData.length, or arraycopy throws and 0 is returned.
			byte[] dataBuffer = new byte[headerBuffer.length + len];
			
			System.arraycopy(headerBuffer,0,dataBuffer,0,headerBuffer.length);
			System.arraycopy(byData,0,dataBuffer,headerBuffer.length,len);
			
			sendPacket(dataBuffer);
	
			byte[] inBuffer = awaitServiceResponse("32",5000,wait);
	
			// if the return starts with AB and endpoint 32 the command executed
			if ((inBuffer[0] == 65) && (inBuffer[1] == 66) && (inBuffer[7] == 51) && (inBuffer[8] == 50)) {
				String retVal = new String(inBuffer, 10, 4).trim();
				int returnCode = Integer.parseInt(retVal);
				
				bReturn = returnCode;
			} else {
				logger.send_to_log("esp_FileWrite(byte[], int) received unexpected response: '"+(new String(inBuffer))+"'");
				// Any unexpected reply, not only a timeout, leaves this message.
				setConnectionInfo("Timeout waiting for device. Make sure device is awake and in range.");
			} 
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_FileWrite(byte[], int): "+ioe);
			setConnectionInfo(ioe.getMessage());
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_FileWrite(byte[], int): "+ex);
			setConnectionInfo(ex.getMessage());
		} finally {
			return bReturn;
		}
	}

	/**
	* Write the line of data passed to the open file on the device. 
	* @param str the String data to write to the file. 
	* @return the device's return code, or 0 if none was received
	**/
	public int writeFileText(String str) {
		int returnCode = 0;

		try {
			logger.send_to_log("esp_FileWrite(String)");
			
			StringBuffer fieldHeader = new StringBuffer(15);
			fieldHeader.replace( 0,2,"AA~");
			fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace( 6,9,"~32~");
			// The length is the character count of str, and unlike writeFileData a trailing "~"
			// follows the text.
			fieldHeader.replace(10,13,StringUtils.right("0000" + Integer.toString(str.length()),4));
			fieldHeader.replace(14,14,"~");
	
			// set header to send to device
			sendString(fieldHeader.toString() + str + "~");
	
			byte[] inBuffer = awaitServiceResponse("32",5000,false);
	
			// if the return starts with AB and endpoint 32 the command executed
			if ((inBuffer[0] == 65) && (inBuffer[1] == 66) && (inBuffer[7] == 51) && (inBuffer[8] == 50)) {
				String retVal = new String(inBuffer, 10, 4).trim();
				returnCode = Integer.parseInt(retVal);
			} else {
				logger.send_to_log("esp_FileWrite(String) received unexpected response: '"+(new String(inBuffer))+"'");
			} 
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_FileWrite(String): "+ioe);
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler exception in esp_FileWrite(String): "+ex);
		} finally {
			return returnCode;
		}
	}

	/**
	* Requests the device configuration (endpoint 19) and stores its settings.
	* @param dummy when true the key and light timeouts are not stored
	* @return true if the configuration was received and stored
	**/
	public boolean getDeviceConfig(boolean dummy) {
		boolean bReturn = false;
		try {
			logger.send_to_log("esp_GetDeviceConfig()");
			
			StringBuffer fieldHeader   = new StringBuffer(10);
			fieldHeader.replace( 0,2,"AA~");
			fieldHeader.replace( 3,5,StringUtils.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace( 6,9,"~19~");
	
			// set header to send to device
			sendString(fieldHeader.toString());
			
			byte[] inBuffer = awaitServiceResponse("19",5000,false);
			String inStr = new String(inBuffer);
			
			String statusText = "";
			int deviceHeight = 0;
			int deviceWidth = 0;
			String majorVersion = "";
			String minorVersion = "";
			String serverVersion = "0";
			String dataPort = "";
			// These defaults are kept when the field is missing or fails to parse.
			int keyTimeout = 120;
			int lightTimeout = 5;
			String networkName = "";
			String deviceName = "";
			String keystroke = "0";
			int versionNumber = 0;
			long timestamp = -1;
			boolean logging = false;
			boolean initializedForUse = false;
			String mDNSName = "";
			boolean acknowledgeText = false;
			boolean useEcho = false;
			byte keyIndex = 0;
			boolean muted = false;
			boolean reconnect = false;
			
			// if the return starts with AB and endpoint 19 the command executed
			if (inStr.startsWith("AB") && inStr.substring(7,9).equals("19")) {
				logger.send_to_log("esp_GetDeviceConfig() returns '"+inStr+"'");
				
				statusText = inStr.substring(14,24).trim();
				
				try {
					deviceHeight = Integer.parseInt(inStr.substring(25,27).trim());
				}
				catch (Exception e) {
					logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid deviceHeight in data '" + inStr + "'");
				}

				// widths starting with C-F are sent as hex offset by 100
				try
				{
					String hexString = inStr.substring(28,30).trim();
					// Only uppercase C to F mark the hex form: "C8" gives 200 - 100 = 100 and "FF"
					// gives 155, so two characters cover widths up to 155. Lowercase hex fails to
					// parse and leaves the width at 0.
					if (hexString.charAt(0) == 'C' || hexString.charAt(0) == 'D' ||
						hexString.charAt(0) == 'E' || hexString.charAt(0) == 'F')
						deviceWidth = Integer.parseInt(hexString, 16) - 100;
					else
						deviceWidth = Integer.parseInt(hexString);
				}
				catch (Exception e)
				{
					logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid deviceWidth in data '" + inStr + "'");
				}
								
				majorVersion = inStr.substring(31,33).trim();
				minorVersion = inStr.substring(34,36).trim();
				dataPort = inStr.substring(37,41).trim();
				
				try {
					keyTimeout = Integer.parseInt(inStr.substring(42,46).trim());
				}
				catch (Exception e) {
					logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid keyTimeout in data '" + inStr + "'");
				}

				try {
					lightTimeout = Integer.parseInt(inStr.substring(47,50).trim());
				}
				catch (Exception e) {
					logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid lightTimeout in data '" + inStr + "'");
				}
				
				networkName = inStr.substring(51,63).trim();
				deviceName = inStr.substring(64,67).trim();

				
				if (inStr.length() >= 73)
				{
					try {
						versionNumber = Integer.parseInt(inStr.substring(68,72).trim());
					}
					catch (Exception e) {
						logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid serviceVersion in data '" + inStr + "'");
						// Unlike the other fields, a bad version number aborts the whole method:
						// false is returned and nothing is stored.
						int rc = 0;
						return bReturn;
					}
				}
								
				if (inStr.length() >= 75)
				{
					// One digit carries both flags: 1 logging, 2 initialized, 3 both.
					logging = (inStr.charAt(73) == '1' || inStr.charAt(73) == '3');
					initializedForUse = (inStr.charAt(73) == '2' || inStr.charAt(73) == '3');
				}
				
				
				if (inStr.length() >= 90) {
					try
					{
						timestamp = Long.parseLong(inStr.substring(75,89).trim());
					}
					catch (Exception e)
					{
						logger.system_out_write("Acme Handler esp_GetDeviceConfig() found invalid timeStamp in data '" + inStr + "'");
					}
				}
				
				if (inStr.length() >= 92) { 
					serverVersion = inStr.substring(90,91); 	
				}

				if (inStr.length() >= 108) mDNSName = inStr.substring(92,107).trim();
				
				if (inStr.length() >= 110)  {
					// 1 enables echo alone, 2 echo with acknowledgement.
					useEcho    = inStr.charAt(108) == '1' || inStr.charAt(108) == '2';
					acknowledgeText = inStr.charAt(108) == '2';
				}

				if (inStr.length() >= 113)  {
					// Not guarded: an invalid hex pair ends the method in the outer catch before
					// anything is stored.
					keyIndex = (byte)Integer.parseInt(inStr.substring(110,112), 16);
				}

				if (inStr.length() >= 115)  {
					keystroke = inStr.substring(113,114);
				}
				
				if (inStr.length() >= 117)  {
					muted = inStr.charAt(115) == '1';
					reconnect = inStr.charAt(115) == '2';
				}

				// update status variable
				setStatusText(statusText.toUpperCase());
				
				// store device width and height
				setMaxBatch(deviceHeight);
				setBufferSize(deviceWidth);

				// store machine_id and data port
				setMachineId(majorVersion + "." + minorVersion + "." + dataPort);
				// The setters above have already run when a non-numeric port throws here, so their
				// values stay stored while false is returned.
				setDataPort(Integer.parseInt(dataPort));
				
				// dummy only skips these two setters; all other settings are stored.
				if (!dummy)
				{
					setHeartbeatSeconds(keyTimeout);
					setIdleTimeout(lightTimeout);
				}
				
				setInterfaceName(networkName);
				setHostLabel(deviceName);
				setPendingCount(versionNumber);
				setDebugMode(logging);
				setInitialized(initializedForUse);
				setDeadline(timestamp);
				setServerVersion(serverVersion);
				setLocalUser(mDNSName);

				setSharing(useEcho);
				setEchoEnabled(acknowledgeText);
				setKeyIndex(keyIndex);
				setHostId(keystroke);
				// Reconnecting is set for either flag value, 1 or 2.
				setReconnecting(reconnect||muted);
				setMuted(muted);

				bReturn = true;
			}
			else
				logger.send_to_log("esp_GetDeviceConfig() received unexpected response: '"+inStr+"'");
		} catch  (IOException ioe) {
			logger.system_out_write("Acme Handler IOException in esp_GetDeviceConfig(): "+ioe);
		} catch (Exception ex) {
			logger.system_out_write("Acme Handler Exception in esp_GetDeviceConfig(): "+ex);
		} finally {
			return bReturn;
		}
	}

}
