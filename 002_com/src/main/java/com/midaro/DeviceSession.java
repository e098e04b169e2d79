package com.midaro;
import com.ibm.eNetwork.ECL.ECLSession;
import com.taltelor.TCL.TCLSession;
import com.taltelor.VTCL.VTCLSession;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handler thread for one device session.
 */
public final class DeviceSession extends Thread {

	/**
	 * Simple blocking FIFO queue.
	 */
	private class MessageQueue {
		LinkedList items = new LinkedList<>();

		public synchronized void clear() {
			items.clear();
		}

		public synchronized void add(Object item) {
			items.add(item);
			notify();
		}

		/**
		 * Waits for an item. With a positive timeout, returns null if nothing arrived in time.
		 */
		public synchronized Object take(int timeout) {
			while (items.size() == 0) {
				try {
					wait(timeout);
				} catch (InterruptedException e) {}
				if (items.size() == 0 && timeout > 0) {
					break;
				}
			}
			if (items.size() == 0) {
				return null;
			}
			return items.remove(0);
		}
	}

	public class DataField {
		private int row = 0;
		private int column = 0;
		private int length = 0;
		private int attribute = 0;
		private String name = "";
		private String value = "";
		private int type = 0;

		public DataField(int row, int column, int length, int attribute, String name, String value, int type) {
			this.row = row;
			this.column = column;
			this.length = length;
			this.attribute = attribute;
			this.name = name;
			this.value = value;
			this.type = type;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public int getLength() {
			return length;
		}

		public int getAttribute() {
			return attribute;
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

	private boolean handled = false;

    static final String COPYRIGHT =
		"(c) Copyright 2001-2024 Tessera Corporation. All rights reserved.";
    private boolean running = false;
    private DatagramConnection connection;
    private DatagramConnection monitorSocket;
    private boolean monitorEnabled = false;

    private int retryCount = 0;
    private int protocol = 0;
    private Vector blacklistedPorts;

    private int packetSize = 1018;
    private InetAddress clientAddress = null;
    private int lastPort = 0;
    private int state = 0;

    private String prompt = "";
    private String clientLocalIp = "";
    private boolean natDetected = false;
    private boolean natChecked = false;
    private boolean connected2 = false;
    private boolean stopRequested = false;

    private long lastSeenTime;
    private long startTime;

    private boolean authenticated = false;
    private boolean connected = false;
    private String challenge = "12345";
    private boolean ready = false;
    private boolean paused2 = false;

    private int retryCount2 = 0;
    private boolean stopped = false;
    private int screenColumns = 0;
    private boolean exited = false;
    private int sendFailures = 0;
    private boolean authenticated2 = false;
    private int reconnectDelay = 0;
    private String cursorData = "";
    private boolean closing2 = false;
    private boolean deploymentEnabled = false;
    private int licenseMode = 0;
    private int channelCount = 0;
    private boolean busy2 = false;
    private TalteLorLogger logger;
    private String lastSettings = "";
    private TalteLorLogger debugLogger;
    private int portOffset = 0;
    private boolean listening;
    private Vector monitorTargets = null;
    
    private Vector fieldList = null;
    private DatagramConnection handler;
    private String clientId = "";
    private boolean logEnabled = true;
    private int channel = 0;
    private String lastMessage = "";
    private String deviceName = "";
    private int cycleCount = 0;
    private int currentRow = 0;
    private int errorCount2 = 0;
    private String command = "";
    private String longDataBuffer = "";
    private boolean busy3 = false;
    private boolean exitRequested = false;
    private boolean scanning = false;
    private boolean eventFlag = false;
    private boolean warned = false;
    private int cursorRow = 0;
    private int cursorCol = 0;
    private int keyCount = 0;
    private int counter2 = 0;
    private String deviceModel = "";
    private String espControlFile = "";
    private boolean enabled = true;
    private String realm = "";
    private TalteLorSession connection2;
    private DeviceManagementSession agentWorker;
    private boolean active = false;
    private SmartBrowserSession sessionWorker;
    private boolean closing3 = false;
    private TaclSession altSession;
    private SessionConfig deviceInfo;
    private boolean closing = false;
    private VtaclSession aclHandler;
    private SessionConfig settings;
    private boolean aclSession = false;
    private EspLinkDevice config;
    private boolean paused = false;
    private String connectionInfo = "";
    private long lastActivity = 0L;
    private MessageQueue responseQueue = new MessageQueue();
    private String successMnemonic;
    private String failMnemonic;
    
    private boolean localAddress = false;
    private int monitorBufferSize = 32;
    private int resultCode = 0;
    private Vector listeners;
    private String currentHost = "";
    private int flags = 0;
    private String statusText  = "";
    private boolean keepAlive  = false;
    private boolean pendingReset = false;
    private boolean fastMode = false;
    private String status   = "Starting..";
    private String initialStatus = "Starting..";
    private int errorCode  = 0;
    private int blockCount  = 0;
    private String machineId = "";
    private int dataPort = 0;
    private int heartbeatSeconds = 120;
    private int heartbeatSeconds2 = 30;
    private String hostName2 = "";
    private String hostLabel = "";
    private int lastStatus  = 0;
    
    private boolean cursorFlag = false;
    private boolean hasRemoteAddress = false;
    private long deadline = 0L;
    private String sequenceText = "0";
    private boolean encrypted = false;
    private String proxyHost = "";
    private String protocolVersion = "0";
    private String clientVersion2 = "0";
    private String clientVersion = "";
    private boolean busy = false;
    private boolean dataReady  = false;
    private boolean overflow  = false;
    private byte keyIndex = 0;
    private String sessionId  = "0";
    private String remoteHost = "";
    private boolean cursorEnabled = false;
    private int depth = 0;
    private int inputMode = 0;
    private String userId = "[unidentified]";
    private String deviceLabel = "";
    private boolean awake  = false;
    private boolean wasConnected = false;
    private ECLSession eclSession = null;
    private TCLSession tclSession = null;
    private VTCLSession vtclSession = null;
    private SessionConfig activeSession;
    private boolean resetDone = false;
    private DeviceSession linkedHandler = null;
    private boolean receiving = false;
    private boolean portRangeEnabled = false;
    private boolean shutdown = false;
    private static int blockSize = 450;
    private String filePath = "";
    private boolean recording = false;
    private boolean secure = false;
    private String hostKeyName = "";
    private String lastSent = "";
    private String displayWidth = "";
    private String group = "";
    private String title = "";
    private boolean partnerFlag = false;
    private boolean connectedFlag = false;
    private String credentialType = "";
    private String hostName = "";
    private String displayText = "";
    private String lastError = "";
    private int errorCount = 0;
    private int blockSize2 = 8;
    private byte[] keyBytes;
    private int commandIndex = 0;
    private Cipher blowfishEncipher;
    private Cipher blowfishDecipher;
    private SecretKeySpec keySpec = null;
    private String cipherKey = null;
    private String []keyCandidates = null;
    private int keyIndex2 = 0;
    private int cycle = 0;
    private long keyRotationTime = 0L;
    private boolean autoReconnect = true;
    private Cipher twofishEncipher;
    private Cipher cipher;
    private String charsetName = "8859_1";
    private String []keyTable = new String[10];
    private boolean dmFlag = false;
    private boolean blowfishReady = false;
    private boolean blowfishActive  = false;
    private String authMode = "none";
    private boolean encryptionFlagSupported = false;
    private boolean lastOk = false;
    private int counter = 0;
    private boolean enabled2 = true;

    public static final int MODE_PLAIN = 1;
    public static final int DM_TYPE = 2;
    public static final int CIPHER_TWOFISH = 3;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int STATUS_TWOFISH = 3;
    public static final int FLAG_FOUR = 4;
    public static final int LEVEL_ONE = 1;
    public static final int STATUS_IDLE = 2;
    public static final int LEVEL_THREE = 3;
    public static final int MODE_NONE = 0;
    public static final int MODE_BLOWFISH = 1;
    public static final int LEVEL_BLOWFISH = 2;
    public static final int MODE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_WAIT = 5;
    public static final int DEFAULT_CHANNEL = 1;
    public static final int CIPHER_BLOWFISH = 2;
    public static final int LEVEL_FOUR = 4;
    public static final int STATE_SKIP = 3;
    public static final int CIPHER_BLOWFISH_ALT = 2;
    public static final int DEFAULT_MODE = 1;
    public static final int MODE_UNSET = 0;

    /**
     * Creates the handler for one client session and opens its log.
     */
    public DeviceSession(
		DatagramConnection connection,
		InetAddress address,
		String key,
		String user,
		int timeout,
		String clientId,
		String clientLocalIp,
		int channelCount,
		int logLevel,
		boolean keepAlive,
		int failureCount,
		int counter,
		String prompt,
		String filePath,
		String statusText
		){
		super("Tessera Handler for Session " + clientId);

		setChannelCount(channelCount);
		setKeepAlive(keepAlive);
		setCounter(counter);
		setHandler(connection);
		this.setClientAddress(address);
		setClientLocalIp(clientLocalIp);
		if(address instanceof Inet6Address) {
			handled = true;
			if(address.getHostAddress().equals("0:0:0:0:0:0:0:1")) {
				setClientLocalIp("0:0:0:0:0:0:0:1");
				setReady(false);
			}
			else {
				setReady( !address.getHostAddress().equals(getLocalAddressText()) );
			}
		}
		else {
			if(address.getHostAddress().equals("127.0.0.1")) {
				setClientLocalIp("127.0.0.1");
				setReady(false);
			}
			else {
				setReady( !address.getHostAddress().equals(clientLocalIp) );
			}
		}
		setKeyName(key);
		setLastUser(user);
		setSessionTimeout(timeout);
		setClientId(clientId);
		setFailureCount(failureCount);
		setPrompt(prompt);
		setFilePath(filePath);
		setStatusText(statusText.toUpperCase());

		try{
			logger = new TalteLorLogger("logs/TesseraHandler." + getSessionName() + ".log", channelCount > 1, logLevel);
		}
		catch(IOException e) {}

		logger.send_to_log("**********");
		logger.send_to_log("Tessera Handler Starting Session " + clientId + " for "
			+ address.getHostAddress());
		if(this.isNatDetected()) {
			logger.send_to_log("Device is running behind NAT with Public IP " + address.getHostAddress()
				+ " and Private IP " + getLocalAddressText());
		}
		setRunning(LicenseManager.getInstance().isFullMode());

		if(isStopped()) {
			logger.send_to_log("Handler is running Advanced Session Management");
		}
		else {
			logger.send_to_log("Handler is running Basic Terminal Emulation");
		}

		if(LicenseManager.getInstance().getDeviceSeats() > 0) {
			logger.send_to_log("Handler is running Device Management");
		}

		monitorTargets = new Vector<>();
		fieldList = new Vector<>();
	}

	/**
	 * Prefixes the text with an ESC character.
	 */
	private String escapeSequence(String text) {
		int escape = 27;
		StringBuffer buffer = new StringBuffer();
		buffer.append((char) escape);
		buffer.append(text);
		return buffer.toString();
	}

	/**
	 * Builds 16 bytes from the 8-byte key material repeated twice, each XORed with the mask.
	 */
	private byte[] maskedKey16(byte mask) {
		byte[] bytes = new byte[16];
		System.arraycopy(getKeyMaterial(), 0, bytes, 0, 8);
		System.arraycopy(getKeyMaterial(), 0, bytes, 8, 8);
		for (int i = 0; i < 16; i++) {
			bytes[i] ^= mask;
		}
		return bytes;
	}

	private boolean twofishInitializeKey() {
		boolean result = false;
		try {
			try {
				keySpec = new SecretKeySpec(cipherKey.getBytes("8859_1"), "Twofish");
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("twofish_InitializeKey() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	private boolean twofishInitializeDCipher(byte[] iv) {
		boolean result = false;
		try {
			try {
				if (cipher == null) {
					cipher = Cipher.getInstance("Twofish/GCM/NoPadding");
				}
				IvParameterSpec spec = new IvParameterSpec(iv);
				cipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("twofish_InitializeDCipher() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	private boolean twofishInitializeECipher(byte[] iv) {
		boolean result = false;
		try {
			try {
				if (twofishEncipher == null) {
					twofishEncipher = Cipher.getInstance("Twofish/GCM/NoPadding");
				}
				IvParameterSpec spec = new IvParameterSpec(iv);
				twofishEncipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("twofish_InitializeECipher() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	/**
	 * When the rotation time has passed, switches to the next non-empty key of the four candidates.
	 */
	private boolean blowfishRotateKey() {
		boolean result = false;
		if (getEncryptionType() > 0 && keyRotationTime > 0L && new Date().getTime() >= keyRotationTime
				&& longDataBuffer.length() == 0) {
			logger.send_to_log("blowfish_RotateKey() is processing rotation now");
			int startIndex = this.keyIndex2;
			do {
				this.keyIndex2++;
				if (this.keyIndex2 > 3) {
					this.keyIndex2 = 0;
				}
				if (this.keyIndex2 == startIndex) {
					return result;
				}
			} while (keyCandidates[this.keyIndex2].length() <= 0);
			cipherKey = keyCandidates[this.keyIndex2];
			logger.send_to_log("blowfish_RotateKey() has set a new key");
			result = true;
		}
		return result;
	}

	/**
	 * Builds 8 bytes from the key material, each XORed with the mask.
	 */
	private byte[] maskedKey8(byte mask) {
		byte[] bytes = new byte[8];
		System.arraycopy(getKeyMaterial(), 0, bytes, 0, 8);
		for (int i = 0; i < 8; i++) {
			bytes[i] ^= mask;
		}
		return bytes;
	}

	private boolean blowfishInitializeKey() {
		boolean result = false;
		try {
			try {
				keySpec = new SecretKeySpec(cipherKey.getBytes("8859_1"), "Blowfish");
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("blowfish_InitializeKey() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	private boolean blowfishInitializeDCipher(byte[] iv) {
		boolean result = false;
		try {
			try {
				if (blowfishDecipher == null) {
					blowfishDecipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
				}
				IvParameterSpec spec = new IvParameterSpec(iv);
				blowfishDecipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("blowfish_InitializeDCipher() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	private boolean blowfishInitializeECipher(byte[] iv) {
		boolean result = false;
		try {
			try {
				if (blowfishEncipher == null) {
					blowfishEncipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
				}
				IvParameterSpec spec = new IvParameterSpec(iv);
				blowfishEncipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
				result = true;
			}
			catch(Exception e) {
				logger.send_to_log("blowfish_InitializeECipher() Exception: " + e);
			}
		}
		catch(Throwable t) {
		}
		return result;
	}

	/**
	 * Releases the references held by this handler.
	 */
	protected void clearResources(){
		connection = null;
		monitorSocket = null;
		monitorTargets = null;
		fieldList = null;

		logger = null;
		debugLogger = null;

		handler = null;
		connection2 = null;
		agentWorker = null;
		sessionWorker = null;
		altSession = null;

		responseQueue = null;
		config = null;
		listeners = null;
		blacklistedPorts = null;

		eclSession = null;
		activeSession = null;
		linkedHandler = null;

		blowfishEncipher = null;
		blowfishDecipher = null;
		keySpec = null;
	}//clearResources()

	private boolean checkEvolveLicensing(){
		boolean result = false;

		try{
			LicenseManager.getInstance().activateLicense(ServerConfig.auditPort, null);
			result = LicenseManager.getInstance().getStatus().equals("1");
		}
		catch(Exception e) {
			logger.system_out_write("Exception in checkEvolveDeviceAccessLicensing(): " + e);
		}
		return result;
	}

	private void handleStatusScreen() {

		if(getLinkType().equals("S")) {
			sendPoll(50);
			setEncrypted(DeviceManager.getInstance().isManagable2(this));
		}
	}//handleStatusScreen().

	 public void resetCommandState(){
		licenseMode = 0;
		
		if(connection != null) {
			connection.resetStatistics();
		}
	 }//resetCommandState()

	/**
	 * Applies the XOR transform when the cipher mode is 1; otherwise returns the data unchanged.
	 *
	 * @param offset offset that seeds the transform.
	 * @param msg raw data.
	 * @return transformed data.
	 */
	private byte []transformIfEnabled(int offset, byte []msg){
		switch(getCipherMode()) {
			case 1:
				msg = xorBlockCipher2(offset, msg);
				break;

			default:
				break;
		}//switch

		return msg;
	}//transformIfEnabled()

    private byte []xorBlockCipher2(int value, byte []bytes) {
		int multiplier = 0;
		int toxor = 0;
		int counter = 0;
		byte []key = getKeyMaterial();
		byte []response = new byte[bytes.length];

		//Running XOR value, starting at value modulo 255.
		toxor = value % 0xff;

		if(bytes.length == 1) {//Handle a single byte response or send request.
			multiplier = (key[value % this.blockSize2] & 0xff) ^ (toxor & 0xff) ^ (bytes[0] & 0xff);
			response[0] = (byte)multiplier;
			return response;
		}

		//Starting position in the key.
		multiplier = value % this.blockSize2;
		for(int y = 0; y < bytes.length; y++) {
			if(multiplier >= this.blockSize2) {
				multiplier = 0;
			}

			//Xor toxor, with the key byte.
			counter = ((((int)key[multiplier++]) & 0xff) ^ toxor++) & 0xff;

			//Xor counter with the data byte.
			response[y] = (byte)(bytes[y] ^ (byte)counter);
		}//for.(Xor the offset with each character.)

		return response;
    }//xorBlockCipher2().

    /**
     * Demonstration mode screen display. When the demo has expired, the session is
     * disconnected after a key press.
     *
     * @param done true when the demo has expired.
     */
    private void showDemoScreen(boolean done) {
		clearScreen();

		writeLine(0,0,"Tessera",2);
		writeLine(0,1,"Demonstration Mode",2);

		if(!done) {
			writeLine(0,3,"Demo mode running." ,1);
			writeLine(0,4,this.getTimeRemaining().substring(4) + " minutes remain." ,1);
		}
		else {
			writeLine(0,3,"Demo mode expired." ,1);
			writeLine(0,4,"Restart the server.",1);
		}
		writeLine(0,6,"Press any key...",1);

		try {
			this.processDeviceInput(0);
			if(done) {
				this.disconnect(false,false,true,true);
			}
		}
		catch(IOException e) {
			logger.system_out_write("Tessera Handler IOException in demoScreen: " + e.toString());
		}
		catch(Exception e) {
			logger.system_out_write("Tessera Handler Exception in demoScreen: " + e.toString());
		}
    }// showDemoScreen()

    /**
     * Deploys the client settings to the device when licensed and supported.
     *
     * @param skipReset passed on to the settings deployment; also waits 100 ms first.
     * @return result of the settings deployment.
     */
	 private boolean processClientSettings(boolean skipReset) {
		boolean result = false;

		try {
			try {
				logger.send_to_log("*** Client Settings Processing Start ***");

				//Not necessary to run if license does not support it.
				if(isStopped() || LicenseManager.getInstance().getDeviceSeats() > 0) {
					if(getDeviceFeatures() >= 0L) {
						if(skipReset) {
							sleep(100L);
						}
						result = new TalteLorSettings(this, logger, skipReset).isTransfersEnabled();
					}
					else {
						logger.send_to_log("*** Device does not support Client Settings Management ***");
					}
				}
				else {
					logger.send_to_log("*** Server is not licensed for Client Settings Management ***");
				}
			}
			catch(Exception e) {
				logger.system_out_write("Tessera Handler deploySettings() Exception: " + e);
			}
		}
		catch(Throwable t) {
			// Errors are ignored; the end of processing is still logged.
		}

		logger.send_to_log("*** Client Settings Processing End ***");
		
		return result;
    }//processClientSettings()
}//com.midaro.DeviceSession.
