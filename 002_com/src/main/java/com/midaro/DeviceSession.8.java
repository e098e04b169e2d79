package com.midaro;
import com.taltelor.TCL.TCLSession;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import javax.crypto.Cipher;

/**
 *	The DeviceSession class is the handler thread for one client device session.
 */
public final class DeviceSession extends Thread {
	private DatagramConnection connection;
    private Vector blacklistedPorts;
	private long startTime;
	private boolean ready = false;
	private boolean paused2 = false;
	private int retryCount2 = 0;
	private int screenColumns = 0;
	private boolean closing2 = false;
	private TalteLorLogger logger;
	private TalteLorLogger debugLogger;
	private int counter2 = 0;
	private String clientVersion1 = "";
    private boolean enabled = true;
	private TalteLorSession connection2;
	private TaclSession altSession;
	private boolean closing = false;
	private VtaclSession aclHandler;
	private boolean aclSession = false;
	private String connectionInfo = "";
	private MessageQueue responseQueue = new MessageQueue();
	private String statusText = "";
	private int bufferSize = 0;
	private int lastStatus = 0;
	private boolean encrypted = false;
	private String clientVersion2 = "0";
	private boolean busy = false;
	private boolean cursorEnabled = false;
	private int inputMode = 0;
	private TCLSession tclSession = null;
	private TalteLorHost activeSession;
	private static int blockSize = 450;
	private String displayWidth = "";
	private String displayText = "";
	/** Encryption block size: 8 for client version 6002 and up, 16 below. */
	private int blockSize2 = 8;
    private Cipher blowfishEncipher;
    private String[] backupKeys = null;
	private int keyIndex2 = 0;
	/** Character set used to convert screen buffer text to bytes. */
	private String charsetName = "8859_1";
    private boolean blowfishReady = false;
	private boolean encryptionFlagSupported = false;
	/** Encryption level for twofish encryption. */
	public static final int CIPHER_TWOFISH = 3;

	/** Encryption level for blowfish encryption. */
	public final static int LEVEL_BLOWFISH = 2;

	public final static int DEFAULT_MODE = 1;

	/**
	 * Holds a row, a column, a name and a value.
	 */
	public class CaptionVariable {
		private int row = 0;
		private int column = 0;
		private String name = "";
		private String value = "";

		public CaptionVariable(int row, int column, String name, String value) {
			this.row = row;
			this.column = column;
			this.name = name;
			this.value = value;
		}

		public int getRow() {
			return row;
		}

		public String getName2() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getColumn() {
			return column;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setValue(String value) {
			this.value = value;
		}
	}

	/**
	 * Sends a screen buffer update to the client device, if the device is licensed for SpeechLink.
	 *
	 *	@param pnRows		 number of rows in the screen buffer
	 *	@param pnCols		 number of columns in the screen buffer
	 *	@param psString		text of the screen buffer
	 */
	public void screenBufferUpdate(int pnRows, int pnCols, int pnStart, int pnLines, int pnCap, String psString) {
		int lnSessionNumber;
		StringBuffer lsBuffer;
		byte[] lsHeader;
		byte[] lsRawData;
		byte[] lsPacket;

		try {
			//	Log that we received this request
			logger.send_to_log("esp_ScreenBufferUpdate()");

			//	Is this device licensed for SpeechLink?
			if (cursorEnabled) {
				//	Is there anything to send?
				if (psString.length() == 0) {
					logger.send_to_log("esp_ScreenBufferUpdate() - This call contains nothing to send to the client.");
					return;
				}

				//	Convert the current session string to bytes, using correct charset
				if (charsetName.toLowerCase().equals("*default")) {
					//	Use the platform's default character set
					lsRawData = psString.getBytes();
				} else {
					//	Convert the string to bytes using the current charset
					try {
						// Any charset name that is not supported falls back to the platform
						// default, as "*default" does in any letter case.
						lsRawData = psString.getBytes(charsetName);
					} catch (UnsupportedEncodingException ex) {
						lsRawData = psString.getBytes();
					}
				}

				//	Prepare to send down the message
				lnSessionNumber = getSessionNumber();

				//	Compress the data
				lsPacket = compressSpaces(lsRawData);

				//	Should we encrypt the data?
				if (getEncryptionLevel() == 1) {
					// Compression runs first, so at level 1 the compressed bytes are what gets
					// encrypted.
					lsPacket = transformIfEnabled(lnSessionNumber, lsPacket);
				}

				//	Format the header for the message
				lsBuffer = new StringBuffer(33);
				// The buffer starts empty, so each replace start must equal the current length,
				// and each call then appends. A start past the length throws, and one below it
				// overwrites. The full header is 33 characters, e.g. session 7 with 24 rows gives
				// "AA~007~60~024~".
				lsBuffer.replace(0, 2, "AA~");
				lsBuffer.replace(3, 5, StringUtils.right("000" + Integer.toString(lnSessionNumber), 3));
				lsBuffer.replace(6, 9, "~60~");
				lsBuffer.replace(10, 12, StringUtils.right("000" + Integer.toString(pnRows), 3));
				lsBuffer.replace(13, 13, "~");
				lsBuffer.replace(14, 16, StringUtils.right("000" + Integer.toString(pnCols), 3));
				lsBuffer.replace(17, 17, "~");
				// The length field holds the size of the packet after compression and any
				// encryption, not the size of the raw screen text. It is four digits wide.
				lsBuffer.replace(18, 21, StringUtils.right("0000" + Integer.toString(lsPacket.length), 4));
				lsBuffer.replace(22, 22, "~");
				lsBuffer.replace(23, 25, StringUtils.right("000" + Integer.toString(pnStart), 3));
				lsBuffer.replace(26, 26, "~");
				lsBuffer.replace(27, 29, StringUtils.right("000" + Integer.toString(pnLines), 3));
				lsBuffer.replace(30, 30, "~");
				// Only the last digit of pnCap fits in this one-character field.
				lsBuffer.replace(31, 31, StringUtils.right("0" + Integer.toString(pnCap), 1));
				lsBuffer.replace(32, 32, "~");

				//	Build the byte array to be sent to the client
				lsHeader = lsBuffer.toString().getBytes();
				// One extra byte holds the closing '~' after the data.
				lsRawData = new byte[lsHeader.length + lsPacket.length + 1];
				System.arraycopy(lsHeader, 0, lsRawData, 0, lsHeader.length);
				System.arraycopy(lsPacket, 0, lsRawData, lsHeader.length, lsPacket.length);

				//	Add the tilde to the end
				lsRawData[lsRawData.length - 1] = '~';

				//	Send the packet to the client
				sendPacket(lsRawData);
			} else {
				logger.send_to_log("esp_ScreenBufferUpdate() - This device is not licensed for SpeechLink.");
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Handler exception in esp_ScreenBufferUpdate(): " + ex);
		}
	}

	/**
	 *	sendFiles sends the files that are newer than the last send time to the client device.
	 *
	 *	@param paFiles		status of each entry, "999" marks a file to send
	 *	@param paMemos			"localName|deviceName" of each entry, set to "Y" once sent
	 *	@param paImages			time stamp of each entry
	 *
	 */
	public void sendFiles(Vector paFiles, Vector paMemos, Vector paImages) {
		//	Define local variables
		long lnLastSendTime;
		int lnSent = 0;
		String lsLocalFile = "";
		String lsSendFile = "";
		String lsText = "";
		StringBuffer laText;
		String lsThisPath = "";
		File loThisFile;
		Long lnThisLength;
		int lnThisPosition;

		// A time stamp in paImages that does not parse as a long throws out of the loop, so later
		// entries are not tried in this call.
		try {
			//	Log that we received this request
			logger.send_to_log("esp_SendFiles() running...");

			//	Let's retrieve the last send time from the handler
			lnLastSendTime = getLastSendTime();

			//	Let's find the next file to send
			for (int lnLoop = 0; lnLoop < paFiles.size(); lnLoop++) {
				//	Is this file not sent yet and is it dated newer than the last send time?
				if (((String)paFiles.elementAt(lnLoop)).equals("999")
					&& Long.parseLong((String)paImages.elementAt(lnLoop)) > lnLastSendTime) {
					//	We should be able to send this one to the client
					//	Let's extract the filename from the record value
					lsText = (String)paMemos.elementAt(lnLoop);
					// The three vectors are read by the same index. A '|' at position 0, meaning
					// an empty local name, or no '|' at all, is logged as badly formatted. A sent
					// entry is overwritten with "Y", which has no '|', so it cannot be sent again.
					lnThisPosition = lsText.indexOf("|");

					//	If we found the delimiter continue processing
					if (lnThisPosition > 0) {
						//	Let's retrieve the local and server filenames
						lsLocalFile = StringUtils.left(lsText, lnThisPosition);
						// Everything after the '|' is kept. For "a.txt|/d/a.txt" the position is 5
						// and the length 14, which leaves the 8 characters "/d/a.txt".
						lsSendFile = StringUtils.right(lsText, lsText.length() - lnThisPosition - 1);

						//	Let's get the specified file ready to go
						lsThisPath = "deploy" + File.separator + "files" + File.separator + lsLocalFile;
						// The path is relative to the server's working directory.
						loThisFile = new File(lsThisPath);

						//	Can we read the indicated file?
						if (loThisFile.exists() && loThisFile.isFile() && loThisFile.canRead()) {
							//	Let's get the filesize
							lnThisLength = new Long(loThisFile.length());

							//	Log that we found a file and are sending it
							logger.send_to_log("esp_SendFiles() sending '" + lsSendFile + "' to the device.");

							//	Show the user that a file transfer is happening
							clearScreen();
							// Each 15-character title is padded to the display width so that it
							// fills one row. With 20 columns each line gets 5 trailing spaces.
							laText = new StringBuffer(" * TalteLor *" + StringUtils.repeat(' ', getDisplayColumns() - 15));
							laText.append(" File Transfer " + StringUtils.repeat(' ', getDisplayColumns() - 15));
							sendDisplayText(
								0,
								0,
								laText.toString(),
								2,
								0,
								0,
								3);
							sendDisplayText(
								0,
								2,
								lsSendFile,
								5,
								0,
								0,
								3);

							//	Send the file to the client device
							if (sendDeploymentFile(lsThisPath, lsSendFile, lnThisLength.longValue(), false)) {
								//	File transfer was successful, make note of that
								lnSent = 1;

								//	Mark the entry as sent
								paMemos.set(lnLoop, "Y");
							} else
								logger.send_to_log(
									"esp_SendFiles() '" + lsSendFile + "' could not be sent to the device.");

						} else
							logger.send_to_log(
								"esp_SendFiles() could not open or read the '" + lsThisPath + "' file on the server.");
					} else
						logger.send_to_log(
							"esp_SendFiles() found a badly formatted file transfer value '" + lsText + "'.");
				}
			}

			//	If we didn't send a file this call, log a message about that too
			if (lnSent == 0)
				logger.send_to_log("esp_SendFiles() found no new files for the device.");
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Handler exception in esp_SendFiles(): " + ex);
		}
	}
	
	/**
	 * Waits for a message from the client, ignoring any error.
	*/
	public void sendPoll(int pnReserve) {
		try {
			// Message number "0" is awaited, and any error, including a timeout, is dropped.
			awaitServiceResponse("0", pnReserve, false);
		} catch (Exception ex) {
		}
	}

	/**
	 *	sends the device configuration */
	public void setDeviceConfig() {
		StringBuffer buffer;

		logger.send_to_log("esp_SetDeviceConfig()");

		// These checks run before the message is built, and the level is read again for the
		// message.
		if (getEncryptionLevel() == 2) {
			// Check if Blowfish Encryption is supported
			if (!((getEncryptionSupport() & 1) == 1)) {
				logger.send_to_log(
					"esp_SetDeviceConfig() Blowfish Encryption is not available "
						+ "for this device, using Level 1 instead.");
				setFailureCount(1);
			}
			// Check if Key 1 is null
			else if (backupKeys[0] == null || backupKeys[0].length() == 0) {
				logger.send_to_log("esp_SetDeviceConfig() " + "Blowfish Key 1 is null, using Level 1 instead.");
				setFailureCount(1);
			}
		}
		// Check if Twofish Encryption is supported
		else if (getEncryptionLevel() == 3) {
			// Twofish also requires the BCFIPS security provider to be registered on the server.
			if(Security.getProvider("BCFIPS") == null) {
				logger.send_to_log("esp_SetDeviceConfig() Twofish Encryption is not available on this server, using Level 1 instead.");
				setFailureCount(1);
			} else if (!((getEncryptionSupport() & 2) == 2)) {
				logger.send_to_log(
					"esp_SetDeviceConfig() Twofish Encryption is not available "
						+ "for this device, using Level 1 instead.");
				setFailureCount(1);
			}
			// Check if Key 1 is null
			else if (backupKeys[0] == null || backupKeys[0].length() == 0) {
				logger.send_to_log("esp_SetDeviceConfig() " + "Twofish Key 1 is null, using Level 1 instead.");
				setFailureCount(1);
			}
		}
		buffer = new StringBuffer();
		buffer.append("AA~");
		buffer.append(StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
		buffer.append("~20~");
		buffer.append(StringUtils.right("0000" + Integer.toString(getBlockLimit()), 4));
		buffer.append("~");
		buffer.append(StringUtils.right("000" + Integer.toString(getScreenRows()), 3));
		buffer.append("~");
		// The level field is only sent above version 1001. The next flags are only sent from
		// version 6005 on.
		if (getVersionNumber() > 1001) {
			buffer.append(Integer.toString(getEncryptionLevel()));
			buffer.append("~");
		}
		if (getVersionNumber() >= 6005) {
			if(isForceSend() && isLogEnabled() && !wasConnected())
				buffer.append("1~");
			else
				buffer.append("0~");
			if(isWaiting())
				buffer.append("1~");
			else
				buffer.append("0~");
			// The cursor flag is only added for session id "3".
			if ( getSessionId().equals("3")) {
				if(cursorEnabled) {
					buffer.append("1~");
				} else {
					buffer.append("0~");
				}
			}
		}

		sendString(buffer.toString());

		// setTime runs after the configuration message. It sets the block size and, at levels 2
		// and 3, the session keys.
		setTime();
	}

	/**
	 *	sets the PS size
	 *
	 */
	public void setPsSize(int pnCols, int pnRows) {
		StringBuffer lsHeader;

		logger.send_to_log("esp_SetPSSize(" + pnCols + ", " + pnRows + ")");

		// The message is 18 characters: "AA~", a three-digit session number, "~37~", three-digit
		// columns, '~', three-digit rows and '~'.
		lsHeader = new StringBuffer(18);
		lsHeader.replace(0, 2, "AA~");
		lsHeader.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
		lsHeader.replace(6, 9, "~37~");
		lsHeader.replace(10, 12, StringUtils.right("000" + Integer.toString(pnCols), 3));
		lsHeader.replace(13, 13, "~");
		lsHeader.replace(14, 16, StringUtils.right("000" + Integer.toString(pnRows), 3));
		lsHeader.replace(17, 17, "~");

		sendString(lsHeader.toString());
	}

	/**
	 *	sends the shared key to the device and checks its reply */
	public boolean setSharedKey(String psKey) {
		StringBuffer buffer = null;
		byte[] lsResponse;
		String lsCode;
		boolean flag = false;
		try {
			logger.send_to_log("esp_SetSharedKey()");
			buffer = new StringBuffer(10);
			buffer.replace(0, 2, "AA~");
			buffer.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
			buffer.replace(6, 9, "~47~");
			sendString(buffer.toString() + psKey + "~");
			// The key is sent to the device before the local cipher is set up with it. Each setup
			// failure logs a fall-back to Level 1 and calls setFailureCount(1).
			if (applyBlowfishKey(null)) {
				if (getEncryptionLevel() == LEVEL_BLOWFISH) {
					if (!initBlowfishKey()) {
						logger.send_to_log(
							"esp_SetSharedKey() " 
							+ "blowfish_Initialize() failed, using Level 1 encryption");
						setFailureCount(1);
					}
				} else {
					if (!initTwofishKey()) {
						logger.send_to_log(
							"esp_SetSharedKey() " 
							+ "twofish_Initialize() failed, using Level 1 encryption");
						setFailureCount(1);
					}

				}
			} else {
				logger.send_to_log(
					"esp_SetSharedKey() " 
					+ "setCurrentBFKey() failed, using Level 1 encryption");
				setFailureCount(1);
			}

			//	Wait for the return message and validate it
			lsResponse = awaitServiceResponse("47", 5000, false);
			// Reply layout: bytes 0-1 are "AB", bytes 7-8 the message number "47", and bytes 10-11
			// a two-digit return code, where 0 means success. A reply too short for these reads
			// throws and is handled like any other exception.
			if (lsResponse[0] == 'A' && lsResponse[1] == 'B' && lsResponse[7] == '4' && lsResponse[8] == '7') {
				lsCode = new String(lsResponse, 10, 2).trim();
				if (Integer.parseInt(lsCode) == 0) {
					flag = true;
				} else {
					logger.send_to_log("esp_SetSharedKey() received error return code: '" + lsCode + "'");
				}
			} else {
				logger.send_to_log("esp_SetSharedKey() received unexpected response: '" + (new String(lsResponse)) + "'");
			}
		} catch (Exception exception) {
			 logger.system_out_write("TalteLor Handler exception in esp_SetSharedKey(): " + exception);
		} finally {
			// Because the return is in finally, any exception yields false unless success was
			// already recorded.
			return flag;
		}
	}

	/**
	 *	sets the device time */
	public void setTime() {
		String lsDate;
		String lsTime;
		String lsEncKey;
		StringBuffer buffer;

		logger.send_to_log("esp_SetTime()");
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat simpledateformatkey = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date();

		lsDate = simpledateformat.format(date);
		lsTime = simpledateformatkey.format(date);

		buffer = new StringBuffer(30);
		buffer.replace(0, 2, "AA~");
		buffer.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));

		// Block size is 8 for version 6002 and up, 16 below
		if (getVersionNumber() >= 6002) {
			// The message number also differs by version: 36 for 6002 and up, 18 below.
			buffer.replace(6, 9, "~36~");
			blockSize2 = 8;
		} else {
			buffer.replace(6, 9, "~18~");
			blockSize2 = 16;
		}

		// The date fills characters 10-19 and the time 21-28, making a 30-character message.
		buffer.replace(10, 19, lsDate);
		buffer.replace(20, 20, "~");
		buffer.replace(21, 28, lsTime);
		buffer.replace(29, 29, "~");

		sendString(buffer.toString());
		// The time string just sent to the device is also used to set up the local key block.
		initKeyBlock(lsTime);

		// Initialize the encryption key locally
		if (getEncryptionLevel() == LEVEL_BLOWFISH || getEncryptionLevel() == CIPHER_TWOFISH) {
			try {
				lsEncKey = new String(getSessionKeyBytes(), "8859_1");
				if (applyBlowfishKey(lsEncKey)) {
					if (getEncryptionLevel() == LEVEL_BLOWFISH) {
						if (initBlowfishKey()) {
							// The shared key sent is the backup key at keyIndex2.
							if (!setSharedKey(backupKeys[keyIndex2])) {
								logger.send_to_log(
									"esp_SetTime() " 
									+ "esp_SetSharedKey() failed, using Level 1 encryption");
								setFailureCount(1);
							}
						} else {
							logger.send_to_log(
								"esp_SetTime() " + "blowfish_Initialize() failed, using Level 1 encryption");
							setFailureCount(1);
						}
					} else {
						if (initTwofishKey()) {
							if (!setSharedKey(backupKeys[keyIndex2])) {
								logger.send_to_log(
									"esp_SetTime() " 
									+ "esp_SetSharedKey() failed, using Level 1 encryption");
								setFailureCount(1);
							}
						} else {
							logger.send_to_log(
								"esp_SetTime() " + "twofish_Initialize() failed, using Level 1 encryption");
							setFailureCount(1);
						}
					}
				} else {
					logger.send_to_log(
						"esp_SetTime() " + "setCurrentBFKey() failed, using Level 1 encryption");
					setFailureCount(1);
				}
			}
			catch (UnsupportedEncodingException unsupportedencodingexception) {
				logger.send_to_log("esp_SetTime() UnsupportedEncodingException: " + unsupportedencodingexception);
				setFailureCount(1);
			}
			// The level is read again after any fall-back, so this may log Level 1 even when
			// Blowfish or Twofish was requested.
			switch (getEncryptionLevel()) {
				case 1 :
					logger.send_to_log("Session is running Level 1 Encryption.");
					break;

				case 2 :
					logger.send_to_log("Session is running Blowfish Encryption.");
					break;

				case 3 :
					logger.send_to_log("Session is running Twofish Encryption.");
					break;
			}
		}
	}

	/**
	 *	pings the client device and waits for its reply */
	public boolean slPing(int pnReserve) {
		boolean lbReturn = false;
		byte[] lsData = null;
		String lsText = "";

		// The response queue is cleared before the ping goes out, so an older queued reply cannot
		// be taken as this ping's answer.
		try {
			//	Log that we received this request
			logger.send_to_log("esp_SLPing()");

			//	Clear the queue before doing anything
			responseQueue.clear();

			//	Format the ping message
			StringBuffer buffer = new StringBuffer(11);
			buffer.replace(0, 2, "AA~");
			buffer.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
			buffer.replace(6, 9, "~45~");
			buffer.replace(10, 10, "~");

			//	Send down the ping message
			sendString(buffer.toString());

			//	Wait for the return message
			lsData = awaitServiceResponse("45", pnReserve, true);

			//	Validate the return bytes
			if (lsData[0] == 'A' && lsData[1] == 'B' && lsData[7] == '4' && lsData[8] == '5') {
				// The return code is the single character at byte 10, after "AB" at bytes 0-1 and
				// "45" at bytes 7-8.
				lsText = new String(lsData, 10, 1);

				//	Should the return code be interpreted as an error?
				if (lsText.equals("0")) {
					//	Return code is good, return true to the caller
					lbReturn = true;
				} else {
					//	We got an error, log that fact
					logger.send_to_log("esp_SLPing() received error return code: '" + lsText + "'");
				}
			} else {
				//	We got an invalid message, log that fact
				logger.send_to_log("esp_SLPing() received unexpected response: '" + (new String(lsData)) + "'");
			}
		} catch (IOException exception) {
			 logger.system_out_write("TalteLor Handler IOException in esp_SLPing(): " + exception);
		} catch (Exception exception) {
			 logger.system_out_write("TalteLor Handler exception in esp_SLPing(): " + exception);
		} finally {
			// Any exception, including a reply too short to check, returns false.
			return lbReturn;
		}
	}

	/**
	 *	creates the command to launch a web page on the client device */
	public void smartBrowser(String psURL) {
		logger.send_to_log("esp_SmartBrowser(" + psURL + ")");

		//	The ~ is the message delimiter, so it is escaped
		String lsToDevice = EspUtility.buildSmartBrowserRequest(
			psURL,
			this.getPartnerName().trim(),
			this.getSessionLabel(),
			this.getLanguageCode(),
			this.getBrowserMode(),
			this.getDeviceLabel(),
			this.getModelName(),
			logger,
			this.getFieldList())
		.replace("~", "%7E");

		//	Build the message
		StringBuffer lsHeader = new StringBuffer(14);
		lsHeader.replace(0, 2, "AA~");
		lsHeader.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
		lsHeader.replace(6, 9, "~62~");
		// The length is counted in characters of the escaped request and sent as three digits.
		lsHeader.replace(10, 12, StringUtils.right("000" + Integer.toString(lsToDevice.length()), 3));
		lsHeader.replace(13, 13, "~");

		//	Build the next section of the message
		lsToDevice = lsHeader.toString() + lsToDevice + "~";

		//	Send the message
		sendString(lsToDevice);
	}

	/**
	 *	Creates the take control command.
	 *
	 *	@param psControlFlag		control flag, first character is sent
	 *	@param psExt				first 5 characters are sent
	 *	@param psExtPin			first 5 characters are sent
	 *
	 */
	public void takeControl(String psControlFlag, String psExt, String psExtPin) {
		//	Log the request
		logger.send_to_log("esp_TakeControl('" + psControlFlag + "', '" + psExt + "', '" + psExtPin + "')");

		//	Build and send the take control message
		StringBuffer lsHeader = new StringBuffer(24);
		lsHeader.replace(0, 2, "AA~");
		lsHeader.replace(3, 5, StringUtils.right("000" + Integer.toString(getSessionNumber()), 3));
		lsHeader.replace(6, 9, "~42~");
		// Each field must fill its full width, so the next replace starts at the buffer's current
		// length. The message is 24 characters.
		lsHeader.replace(10, 10, StringUtils.left(psControlFlag, 1));
		lsHeader.replace(11, 11, "~");
		lsHeader.replace(12, 16, StringUtils.left(psExt, 5));
		lsHeader.replace(17, 17, "~");
		lsHeader.replace(18, 22, StringUtils.left(psExtPin, 5));
		lsHeader.replace(23, 23, "~");
		sendString(lsHeader.toString());
	}

    /**
     * Creates the command to display tiled buttons on the client device's display.
     */
    public void tileButtons(ArrayList paTiles) {
        StringBuffer lsBuffer;
        StringBuffer lsPacket;
        byte[] lsHeader;
        byte[] lsData;
        byte[] lsMessage;
        ArrayList laConstruct;
        SmartTileLoader.TileElement loButton;
        String lsNewFont = "";
        String lsOldFont = "";
        String lsNewText = "";
        String lsNewCommand = "";
        int lnMessages = 0;
        int lnSessionNumber;

        try {
            //  Verify that device supports graphics.
            if (!this.isBlinking()) {
                logger.send_to_log("esp_TILE_Buttons() - Device does not support graphics.");
                return;
            }
            
            //  Log that we received this request
            logger.send_to_log("esp_TILE_Buttons()");

            // A null or empty list sends nothing.
            if (paTiles == null) return;
            if (paTiles.size() == 0) return;

            //  Loop through each button declared
            laConstruct = new ArrayList();
            lsPacket = new StringBuffer();
            for (int lnButton = 0; lnButton < paTiles.size(); lnButton++) {
                //  Retrieve the button object 
                loButton = (SmartTileLoader.TileElement)paTiles.get(lnButton);

                //  Build this button's entry
                lsBuffer = new StringBuffer();
                lsBuffer.append(StringUtils.right("000" + Integer.toString(loButton.getCol()), 3));
                lsBuffer.append(StringUtils.right("00" + Integer.toString(loButton.getRow()), 2));
                lsBuffer.append(StringUtils.right("000" + Integer.toString(loButton.getWidth()), 3));
                lsBuffer.append(StringUtils.right("00" + Integer.toString(loButton.getHeight()), 2));
                lsBuffer.append(loButton.getFont());
                if (loButton.isMenu())
                	lsBuffer.append("1");
                else 
                	lsBuffer.append("0");
                if (loButton.isKeyboard())
                	lsBuffer.append("1");
                else 
                	lsBuffer.append("0");
                lsBuffer.append(StringUtils.right("000" + Integer.toString(loButton.getTransparency()), 3));
                lsBuffer.append(loButton.getCaptionRgb());
                lsBuffer.append(loButton.getBackgroundRgb());
                lsBuffer.append(loButton.getBorderRgb());

                //  Add the font identifier only when it changes
                lsNewFont = loButton.getFontFor(getModelName());
                if (!lsNewFont.equals(lsOldFont)) {
                	lsOldFont = lsNewFont;
                	// '~' ends a field and '|' separates button entries, so both are escaped.
                	// lsOldFont already holds the unescaped name, so the next comparison is made
                	// on raw font names.
                	lsNewFont = lsNewFont.replace("~", "[hex 7E]").replace("|", "[hex 7C]");
                	lsBuffer.append(lsNewFont);
                }
                lsBuffer.append("~");

                //  Add the button's caption
                lsNewText = prepareText(EspUtility.substituteHostValues(
                    EspUtility.substituteVariables(
                        loButton.getCaption(),
                        this.getPartnerName().trim(),
                        this.getSessionLabel(),
                        this.getLanguageCode(),
                        this.getBrowserMode(),
                        this.getDeviceLabel(),
                        this.getModelName(),
                        this.getLogger(),
                        this.getTileVariables(),
                        true),
                    this.getHost().getSubstitutionTable(),
                    this.getLogger()));
                // The translator is picked in a fixed order: altSession when closing is set, then
                // aclHandler for ACL sessions, otherwise connection2.
                if (closing)
                    lsNewText = altSession.translateText(lsNewText);
                else if (aclSession) {
                    lsNewText = aclHandler.translate(lsNewText);
                }else {
                    lsNewText = connection2.translate(lsNewText);
                }
                // Escaping runs after translation, so the escape text itself is never passed
                // through the translator.
                lsNewText = lsNewText.replace("~", "[hex 7E]").replace("|", "[hex 7C]");
                lsBuffer.append(lsNewText);
                lsBuffer.append("~");

                //  Add the button's command
                lsNewCommand = prepareText(EspUtility.substituteVariables(
                    loButton.getCommand(),
                    this.getPartnerName().trim(),
                    this.getSessionLabel(),
                    this.getLanguageCode(),
                    this.getBrowserMode(),
                    this.getDeviceLabel(),
                    this.getModelName(),
                    this.getLogger(),
                    this.getTileVariables(),
                    true));
                lsNewCommand = lsNewCommand.replace("~", "[hex 7E]").replace("|", "[hex 7C]");
                lsBuffer.append(lsNewCommand);
                
                // The limit counts the '|' separator this entry would add. If the entry fits, it
                // joins the current chunk. If not, the chunk built so far is sent first and the
                // same button is tried again in an empty chunk.
                if (lsPacket.length() + lsBuffer.length() + 1 < 437) {
                    //  Doesn't look to be an issue, go ahead and add it to the buffer building now
                    if (lsPacket.length() > 0) lsPacket.append('|');
                    lsPacket.append(lsBuffer);
                } else {
                    //  Approaching max size, we will need to send this chunk down now
                    
                    //  Format this message chunk for sending down
                    laConstruct.clear();
                    laConstruct.add("AA~");
                    lnSessionNumber = getSessionNumber();
                    laConstruct.add(StringUtils.right("000" + Integer.toString(lnSessionNumber), 3));
                    laConstruct.add("~61~");
                    // Only the first chunk sent from inside the loop is flagged 1. Every later one
                    // is flagged 0.
                    if (lnMessages == 0) {
                        laConstruct.add("1~");
                        lnMessages = 1;
                    }
                    else 
                        laConstruct.add("0~");

                    //  Populate the byte array with the data to go down
                    lsHeader = ((String)laConstruct.get(0) + laConstruct.get(1)
                                    + laConstruct.get(2) + laConstruct.get(3)).getBytes();

                    lsData = lsPacket.toString().getBytes();

                    //  Encrypt the packet's data, if necessary
                    if (getVersionNumber() >= 6004 && getEncryptionLevel() == 1) {
                        // Tile data is encrypted only for version 6004 and up at level 1. The
                        // header bytes and the trailing '~' always stay plain.
                        lsData = transformIfEnabled(lnSessionNumber, lsData);
                    }

                    lsMessage = new byte[lsHeader.length + lsData.length + 1];
                    System.arraycopy(lsHeader, 0, lsMessage, 0, lsHeader.length);
                    System.arraycopy(lsData, 0, lsMessage, lsHeader.length, lsData.length);
                    lsMessage[lsMessage.length - 1] = '~';

                    //  Send the chunk down
                    sendPacket(lsMessage);

                    //  Clear out the packet buffer to start building the next chunk
                    lsPacket = new StringBuffer();

                    //  Decrement the index number so we can send the current button again next time
                    lnButton--;

                    // lnButton was stepped back so the loop repeats this button. The font memory
                    // is cleared so that the button starting the new chunk carries its font
                    // identifier again, instead of relying on the chunk already sent.
                    lsOldFont = "";
                }
                
            }

            //  Add the final send flag to the last packet
            if (lsPacket.length() > 0) {
                //  Format this message chunk for sending down
                laConstruct = new ArrayList();
                laConstruct.add("AA~");
                lnSessionNumber = getSessionNumber();
                laConstruct.add(StringUtils.right("000" + Integer.toString(lnSessionNumber), 3));
                laConstruct.add("~61~");
                // The last chunk's flag also marks it as final on version 6008 and up. A single
                // chunk is sent as 3 there and as 1 below. A last chunk after earlier ones is sent
                // as 2 there and as 0 below.
                if (lnMessages == 0) {
                    if (getVersionNumber() >= 6008) 
                        laConstruct.add("3~");
                    else 
                        laConstruct.add("1~");
                } else {
                    if (getVersionNumber() >= 6008) 
                        laConstruct.add("2~");
                    else
                        laConstruct.add("0~");
                }

                //  Populate the byte array with the data to go down
                lsHeader = ((String)laConstruct.get(0) + laConstruct.get(1)
                                + laConstruct.get(2) + laConstruct.get(3)).getBytes();

                lsData = lsPacket.toString().getBytes();

                //  Should we encrypt the data coming down?
                if (getVersionNumber() >= 6004 && getEncryptionLevel() == 1) {
                    lsData = transformIfEnabled(lnSessionNumber, lsData);
                }

                lsMessage = new byte[lsHeader.length + lsData.length + 1];
                System.arraycopy(lsHeader, 0, lsMessage, 0, lsHeader.length);
                System.arraycopy(lsData, 0, lsMessage, lsHeader.length, lsData.length);
                lsMessage[lsMessage.length - 1] = '~';

                //  Send the chunk down
                sendPacket(lsMessage);
            }
        } catch (Exception ex) {
            logger.system_out_write("TalteLor Handler exception in esp_TILE_Buttons(): " + ex);
        }
    }
}
