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
import java.io.FileInputStream;
import java.net.SocketTimeoutException;
import com.beldara.agent.Reporter;
import java.io.File;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import com.ibm.eNetwork.ECL.ECLErr;
import java.text.SimpleDateFormat;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.net.Inet4Address;
import java.io.BufferedInputStream;

/**
 * Handler thread for one device session.
 */
public final class DeviceSession extends Thread {
    private class MessageQueue 
    {
       LinkedList items = new LinkedList(); 
       public synchronized void clear() { items.clear(); }       
       public synchronized void push(Object aValue) 
       {
          items.add(aValue);
          // notify wakes a single waiting pop, which matches the one item added.
          notify();
       }
       /**
        * A timeout of 0 waits until an item arrives, and interrupts do not end the wait. With a
        * positive timeout it waits at most once and returns null if the queue is still empty.
        */
       public synchronized Object pop(int timeout) // waits # milliseconds if necessary
       {
          while (items.size() == 0) 
          {
             try { wait(timeout); } catch (InterruptedException ex) { }
             if (items.size() == 0 && timeout > 0) { break; }
          }
          if (items.size() == 0) { return null; }  
          return items.remove(0);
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

		public synchronized void put(Object item) {
			items.add(item);
			notify();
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
	
	private EspLinkSocket connection;
    private EspLinkSocket monitorSocket;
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
    private String challenge = "12345";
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
    private String licenseMode = "";
    private int channelCount = 0;
    private boolean busy2 = false;
    private TalteLorLogger logger;
    private String lastSettings = "";
    private int portOffset = 0;
    private boolean listening;
    private Vector monitorTargets = null;
    
    private Vector fieldList = null;
	private EspLinkSocket handler;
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

	private TalteLorHost deviceInfo;
    private boolean closing = false;
    private VtaclSession aclHandler;
    private TalteLorHost settings;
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
    private int cursorAttribute = 1;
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
	private TalteLorHost activeSession;
    private boolean resetDone = false;
    private DeviceSession linkedHandler = null;
    private boolean receiving = false;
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
    private int commandIndex = 0;
    private Cipher blowfishEncipher;
    private Cipher blowfishDecipher;
    private SecretKeySpec keySpec = null;
    private String cipherKey = null;
    private int keyIndex2 = 0;
    private int cycle = 0;
    private boolean autoReconnect = true;
    private Cipher twofishEncipher;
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
		EspLinkSocket connection,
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
				setReady( !address.getHostAddress().equals(getClientLocalIp()) );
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
		setHostKeyName(key);
		setLastUser(user);
		setSessionTimeout(timeout);
		setClientId(clientId);
		setFailureCount(failureCount);
		setPrompt(prompt);
		setFilePath(filePath);
		setStatusText(statusText.toUpperCase());

		try{
			logger = new TalteLorLogger("logs/TesseraHandler." + (keepAlive ? clientId : getSessionName()) + ".log", channelCount > 1, logLevel);
		}
		catch(IOException e) {
			logger = TalteLorLogger.disabled("logs/TesseraHandler.log");
		}

		logger.send_to_log("**********");
		logger.send_to_log("Tessera Handler Starting Session " + clientId + " for "
			+ address.getHostAddress());
		if(this.isNatDetected()) {
			logger.send_to_log("Device is running behind NAT with Public IP " + address.getHostAddress()
				+ " and Private IP " + getClientLocalIp());
		}
		setRunning(LicenseManager.getInstance().isFullMode());
		monitorLicensed = isRunning();

		if(isRunning()) {
			logger.send_to_log("Handler is running Advanced Session Management");
		}
		else {
			logger.send_to_log("Handler is running Basic Terminal Emulation");
		}

		if(LicenseManager.getInstance().getDeviceSeats() > 0) {
			logger.send_to_log("Handler is running Device Management");
		}

		monitorTargets = new Vector<>();
		monitorPorts = new Vector<>();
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
		System.arraycopy(getKeyBytes(), 0, bytes, 0, 8);
		System.arraycopy(getKeyBytes(), 0, bytes, 8, 8);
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
				if (twofishDecipher == null) {
					twofishDecipher = Cipher.getInstance("Twofish/GCM/NoPadding");
				}
				IvParameterSpec spec = new IvParameterSpec(iv);
				twofishDecipher.init(Cipher.DECRYPT_MODE, keySpec, spec);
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
		if (getEncryptionLevel() > 0 && nextKeyRotation > 0L && new Date().getTime() >= nextKeyRotation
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
			} while (blowfishKeys[this.keyIndex2].length() <= 0);
			cipherKey = blowfishKeys[this.keyIndex2];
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
		System.arraycopy(getKeyBytes(), 0, bytes, 0, 8);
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
			setManaged(DeviceManager.getInstance().isManagable2(this));
		}
	}//handleStatusScreen().

	 // Resets only the socket statistics; resetCommandState also clears licenseMode (DEMO/DEXP).
	 public void refreshStatistics(){
		if(connection != null) {
			connection.resetStatistics();
		}
	 }

	 public void resetCommandState(){
		licenseMode = "";
		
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
		switch(getEncryptionLevel()) {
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
		byte []key = getKeyBytes();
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

		sendXYPrint(0,0,"Tessera",2);
		sendXYPrint(0,1,"Demonstration Mode",2);

		if(!done) {
			sendXYPrint(0,3,"Demo mode running." ,1);
			sendXYPrint(0,4,this.getTimeRemaining().substring(4) + " minutes remain." ,1);
		}
		else {
			sendXYPrint(0,3,"Demo mode expired." ,1);
			sendXYPrint(0,4,"Restart the server.",1);
		}
		sendXYPrint(0,6,"Press any key...",1);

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
				if(isRunning() || LicenseManager.getInstance().getDeviceSeats() > 0) {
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
    }

	/**
	 * Holds one id/index pair with a name and value. Only name and value can change after
	 * construction.
	 */
	public class Entry
	{
		private int id = 0;
		private int index = 0;
		private String name = "";
		private String value = "";

		public Entry(int id, int index, String name, String value)
		{
			this.id = id;
			this.index = index;
			this.name = name;
			this.value = value;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public int getIndex()
		{
			return index;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public void setValue(String value)
		{
			this.value = value;
		}
		private int type = 0;

		public int getType() {
			return type;
		}
	}
	
	/**
	 * Returns true when a client or DM package was fully sent, and also when the user picks Quit
	 * at a full-queue prompt. It returns false when nothing was sent or any step threw. DM
	 * software is only checked once the client CRC already matches.
	 */
	private boolean deploySoftware2()
    {
		boolean rc = false;
		try
		{
			logger.send_to_log("*** Client Software Deployment Processing Start ***");

			if (isRunning() || LicenseManager.getInstance().getDeviceSeats() > 0)
			{
				setDeviceName("Checking..");
				// The first five characters are compared as a number, so "6.10" (6.1) passes and
				// "6.01" does not. A prefix that does not parse throws and is caught below,
				// leaving rc false.
				double version = Double.parseDouble(StringUtil.left(getClientVersion(),5));

				if (version >= 6.02)
				{
					if (!(getDeployCrcText().length() == 0 || getDeviceModel().length() == 0))
					{
						DeployLoader.getInstance().loadDeployment(this);

						if (enabled)
						{
							if (!(getDeployPath().length() == 0 || getDeployManifest().length() == 0))
							{
								long deployCrc = DeployLoader.getInstance().computeDeployCrc(logger, getDeviceModel(), getDeployPath(), getDeployManifest(), getDmPackage(), getDmDeployPath());
								// The client reports its CRC as hex text, so "1A2B" parses to
								// 6699. A deploy CRC of zero or less means it could not be
								// computed, and no transfer is attempted.
								long clientCrc = Long.parseLong(getDeployCrcText(), 16);

								logger.send_to_log("Deploy CRC Value: " + deployCrc);
								logger.send_to_log("Client CRC Value: " + clientCrc);
								
								if (deployCrc > 0)
								{
									if (deployCrc != clientCrc)
									{
										// A positive result claims a transfer slot. Every path
										// through this branch reaches releaseTransfer below, which
										// hands the slot back.
										if (DeployLoader.getInstance().nextTransfer() > 0)
										{
											logger.send_to_log("New client software is available.");
		
		    								boolean isForced = false;
		    								
		    								if (isSecure())
		    								{
		    									logger.send_to_log("Client Software Deployment is mandatory.");
		    									isForced = true;
		    								}
		    								else
		    								{
		    									logger.send_to_log("Client Software Deployment is optional.");
		    								}
											
											setStatus("Clnt Updt Prmpt");
											setDeviceName("Confirming");
		
		    								if (confirmDeployment(0, isForced ? 1 : 0))
		    								{		
		    									setStatus("Updating Client");
		    									setDeviceName("Updating..");
		    									
		    									if (!isForced)
		    									{
		    										logger.send_to_log("User has decided to deploy software.");
		    									}
		    									
		    									boolean isOk = false;
		
		    									if (getEspControlFile().length() > 0)
		    									{
		    										logger.send_to_log("Package requires espcontrol.exe update.");
		    										
		    										// The 30000 is only the size used for the percentage
		    										// display. Passing false suppresses the "Software is
		    										// updated" lines, because the main package still
		    										// follows.
		    										isOk = sendDeploymentFile(getEspControlFile(), "espcontrol.exe", 30000, false);
		    										   										
		    										if (isOk)
		    										{
		    											logger.send_to_log("Deployment of espcontrol.exe was successful.");
		    											sleep(2000);
		    										}
		    										else
		    										{
		    											logger.send_to_log("Deployment of espcontrol.exe has failed.");
		    										}
		    									}
		    									
		    									// Boolean's value will always be false if espcontrol.exe wasn't been sent
		    									if (getEspControlFile().length() == 0 || (getEspControlFile().length() > 0 && isOk))
		    									{
		    										long deploySize = DeployLoader.getInstance().getDeploySize2(logger, getDeviceModel());
		    										
		    	    								if (sendDeploymentFile(getDeployManifest(), getDeployDescriptor(), deploySize, true))
		    	    								{
		    	    									rc = true;	    		
		    	    								}
		    									}
		    									
		    									if (!rc)
		    									{
		    										setStatus("Update Failed");
		
		    										logger.send_to_log("Software Deployment Failed.");
		
		    										if (usesDialogs())
		    										{
		    											String errMsg = "Client Software Deployment has failed.";
		    											sendDialog("Client Deployment", errMsg, "OK", "[key=003100]", "", "");
		    										}
	    											else
	    											{
	    												// "Deployment Failed..." is 20 characters. Padding
	    												// to the display width pushes "Press any key" onto
	    												// the next row; at width 20 there is no padding.
	    												StringBuffer line = new StringBuffer("Deployment Failed..." + StringUtil.repeat(' ', getDisplayWidth() - 20));
	    												line.append("Press any key");
	    												sendXYPrintC(0, 3, line.toString(), 1, 0, 0, 3);
	    											}
		    										
		    										beep(3);
		    										// A zero timeout waits for any key before
		    										// continuing, so the failure message stays visible.
		    										processDeviceInput(0);
		    									}
		    								}
		    								else
		    								{
		    									if (!isForced)
		    									{
		    										logger.send_to_log("User has decided NOT to deploy software.");
		    									}
		    								}
		    								
		    								DeployLoader.getInstance().releaseTransfer();
		
		    								// Show the checking screen again when no update was done
		    								if (!rc)
		    								{
		    									clearScreen();
			
		    									int row = 0;
				
		    									sendXYPrint(0, row++, "TalteLor", 2);
		    									sendXYPrint(0, row++, "Checking:", 1);
		    									sendXYPrint(0, row++, "Client Settings...", 1);
		    									
		    									if (getAuthCount() > 0)
		    									{
		    										sendXYPrint(0, row++, "Authentication...", 1);
		    									}
		    					
		    									sendXYPrint(0, row++, "Client Software...", 1);
		    								}		    								
										}
										else
										{
		    								setStatus("Queue is Full");

		    								logger.send_to_log("Software Deployment deferred because queue is full.");

		    								// Here rc is true only if the user answers Quit, so a
		    								// true return does not always mean software was
		    								// updated.
		    								rc = confirmDeployment(1, 2);
										}
									}
									else
									{
										logger.send_to_log("Device is running current client software.");

										// Perform dm updates only if dm supported by both agent and client
										if (getDmCrcString().length() > 0)
										{
											if (getDmPackage().length() > 0)
											{
												logger.send_to_log("Checkling DM Software Deployment...");
												
												if (isDmEnabled())
												{
													long dmDeployCrc = DeployLoader.getInstance().getDmDeployCrc(logger, getDeviceModel());
													long dmClientCrc = Long.parseLong(getDmCrcString(), 16);
													
													logger.send_to_log("Deploy DM CRC Value: " + dmDeployCrc);
													logger.send_to_log("Client DM CRC Value: " + dmClientCrc);
													
													if (dmDeployCrc > 0)
													{
														if (dmDeployCrc != dmClientCrc)
														{
															if (DeployLoader.getInstance().nextTransfer() > 0)
															{
																logger.send_to_log("New DM software is available.");
					
							    								boolean isForced = false;
							    								
							    								if (isSecure())
							    								{
							    									logger.send_to_log("DM Software Deployment is mandatory.");
							    									isForced = true;
							    								}
							    								else
							    								{
							    									logger.send_to_log("DM Software Deployment is optional.");
							    								}
																
																setStatus("DM Updt Prmpt");
																setDeviceName("Confirming");
					
							    								if (confirmDeployment(2, isForced ? 1 : 0))
							    								{		
							    									setStatus("Updating DM");
							    									setDeviceName("Updating..");
							    									
							    									long deploySize = DeployLoader.getInstance().getDmDeploySize(logger, getDeviceModel());
							    									
							    									if (!isForced)
							    									{
							    										logger.send_to_log("User has decided to deploy DM software.");
							    									}
							    									
							    	    							if (sendDeploymentFile(getDmDeployPath(), getDmFileName(), deploySize, true))
							    	    							{
							    	    								rc = true;	    		
							    	    							}
							    	    							else
							    	    							{
							    	    								setStatus("DM Update Failed");

								    									logger.send_to_log("DM Software Deployment Failed.");

							    										// "DM Deployment Failed..." is 23 characters, hence
							    										// width minus 23 spaces of padding.
							    										StringBuffer line = new StringBuffer("DM Deployment Failed..." + StringUtil.repeat(' ', getDisplayWidth() - 23));
							    										line.append("Press any key");
							    										sendXYPrintC(0, 3, line.toString(), 1, 0, 0, 3);
							    										beep(3);
							    	    								processDeviceInput(0);
							    	    							}
							    								}
							    								else
							    								{
							    									if (!isForced)
							    									{
							    										logger.send_to_log("User has decided NOT to deploy DM software.");
							    									}
							    								}
							    								
							    								DeployLoader.getInstance().releaseTransfer();
																										    								
							    								// Show the checking screen again when no update was done
							    								if (!rc)
							    								{
							    									clearScreen();
								
							    									int row = 0;
									
							    									sendXYPrint(0, row++, "TalteLor", 2);
							    									sendXYPrint(0, row++, "Checking:", 1);
							    									sendXYPrint(0, row++, "Client Settings...", 1);
							    									    									
							    									if (getAuthCount() > 0)
							    									{
							    										sendXYPrint(0, row++, "Authentication...", 1);
							    									}
							    					
							    									sendXYPrint(0, row++, "Client Software...", 1);
							    								}
															}
															else
															{
							    								setStatus("Queue is Full");

							    								logger.send_to_log("DM Deployment deferred because queue is full.");

							    								rc = confirmDeployment(2, 2);
															}
														}
														else
														{
															logger.send_to_log("Device is running current DM software.");
														}
													}
													else
													{
														logger.send_to_log("Could not determine Deploy DM CRC, DM Update Unavailable.");
													}													
												}
												else
												{
													logger.send_to_log("DM Deployment is not enabled. Update Skipped.");
												}
											}
											else
											{
												logger.send_to_log("Deployment Package does not contain DM software.");
											}
										}
										else
										{
											logger.send_to_log("Client does not support DM Deployment.");
										}
									}
								}
								else
								{
									logger.send_to_log("Could not determine Deploy CRC, Update Unavailable.");
								}
							}
							else
							{
								logger.send_to_log("Deployment Files are not defined. Update Unavailable.");
							}
						}
						else
						{
							logger.send_to_log("Deployment Descriptor is not enabled. Update Skipped.");
						}
					}
					else
					{
						logger.send_to_log("Could not determine CRC or Type for this device. Update Unavailable.");
					}
				}
				else
				{
					logger.send_to_log("This device is not at least v6.2.0. Update Unavailable.");
				}
			}
			else
			{
				logger.send_to_log("*** Server is not licensed for Software Deployment ***");
			}
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler deploySoftware() Exception: " + e);
		}
		finally
		{
			logger.send_to_log("*** Software Deployment Processing End ***");
			// The return inside finally discards any exception from the try or catch blocks, so
			// callers only ever see rc.
			return rc;
		}
    }
	
	/**
	 * txType 0 is client, 1 is provisioning, and anything else is DM or speech DLL. confirmType 0
	 * asks yes/no, 1 is forced, and 2 is queue full. Returns true for Yes, a forced update or
	 * Quit. Returns false for No, Skip, or any exception.
	 */
	private boolean confirmDeployment(int txType, int confirmType)
	{
		boolean rc = false;
		StringBuffer deployMsg = new StringBuffer("");

		try
		{
			if (!usesDialogs())
			{
				clearScreen();
			}

			StringBuffer line = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', getDisplayWidth() - 16));
			StringBuffer voiceMsg = new StringBuffer("TalteLor ");
			String headerText = "";
			String inputText = "";
			String pressAnyKey = "Press any key";

			if (txType == 0)
			{
				headerText = "Client Deployment";
				inputText = "New Client Software is available.";
				// " Client Deployment" is 18 characters, padded by width minus 18 so the next text
				// starts on a new row.
				line.append(" Client Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 18));
				voiceMsg.append("Client Deployment is available. ");
			}
			else if (txType == 1)  	// Provisioning
			{
				headerText = "Software Provisioning";
				inputText = "New Software is available.";
				line.append("   Provisioning" + StringUtil.repeat(' ', getDisplayWidth() - 15));
				voiceMsg.append("Software Provisioning is available. ");
			}
			else
			{
				// Set Dm Deployment Headers depending on DM type
				if (isSpeechDll())
				{
					headerText = "DLL Deployment";
					inputText = "New Speech DLL is available";
					line.append(" DLL Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 15));
					voiceMsg.append("VoiceDLL Deployment is available. ");
				}
				else
				{
					headerText = "DM Deployment";
					inputText = "New DM Agent Software is available";
					line.append("  DM Deployment" + StringUtil.repeat(' ', getDisplayWidth() - 15));
					voiceMsg.append("DM Agent Deployment is available. ");
				}				
			}

			line.append(" is Available" + StringUtil.repeat(' ', getDisplayWidth() - 13));

			if (!usesDialogs())
			{
				sendXYPrintC(0, 0, line.toString(), 2, 0, 0, 3);
			}

			// Determine appropriate dialog based on confirmType
			if (confirmType == 0)		
			{
				inputText = inputText + "\r\n\r\n" + "Update now?";
				deployMsg = new StringBuffer(" Update now? (y/n)");
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "Yes", "[key=005900]", "No", "[key=004E00]");
				}
				else
				{
					sendXYPrintC(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Press Y to update now. Press N to skip.");	
			}
			else if (confirmType == 1)	// Force deployment
			{
				inputText = inputText + "\r\n\r\n" + "Update is required.";			
				deployMsg = new StringBuffer(" Update is required" + StringUtil.repeat(' ', getDisplayWidth() - 19));
				deployMsg.append(" " + pressAnyKey);
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "OK", "[key=005900]", "", "");
				}
				else
				{
					sendXYPrintC(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Update is required. " + "Press any key to continue.");
			}
			else	// Queue is full
			{
				inputText = inputText + "\r\n\r\n" + "Update Queue is Full.";
				deployMsg = new StringBuffer(" Update Queue Full" + StringUtil.repeat(' ', getDisplayWidth() - 18));
				deployMsg.append(" (S)kip or (Q)uit?");
				
				if (usesDialogs())
				{
					sendDialog(headerText, inputText, "Skip", "[key=005300]", "Quit", "[key=005100]");
				}
				else
				{
					sendXYPrintC(0, 3, deployMsg.toString(), 1, 0, 0, 3);
				}
				
				voiceMsg.append("Update queue is full. Press S to skip or press Q to quit.");	
			}

			beep(3);

			// Speech output is skipped when the device has no voice support ("0").
			if (!getTtsEngine().equals("0"))
			{
				sendVoiceSupport("TTS", voiceMsg.toString());
			}
			
			String answer = "";
			int keyCode;

			// Input is read until a valid answer arrives for types 0 and 2. For a forced update,
			// the first input of any kind ends the wait.
			while(true)
			{
				processDeviceInput(0);    
				answer = String.valueOf(getSelectedChar());     

				// Determine the appropriate validation to be performed for dialog response
				if (confirmType == 0)   // Proceed depending on user response
				{
					// In key mode 3 with key type 4, key codes 14 to 15 count as "y" and 17 to 18
					// as "n".
					if (getKeyMode() == 3)
					{
						keyCode = getKeyCode();

						if (getKeyType() == 4)
						{
							if (keyCode >= 14 && keyCode <= 15)
							{
								answer = "y";
							}

							if (keyCode >= 17 && keyCode <= 18)
							{
								answer = "n";
							}
						}
					}

					// Answers are compared case-insensitively, so "Y" and "y" both accept.
					if (answer.toLowerCase().equals("y") || answer.toLowerCase().equals("n"))
					{
						break;
					}
				}
				else if (confirmType == 2)		// Queue is full
				{
					if (getKeyMode() == 3)
					{
						keyCode = getKeyCode();

						if (getKeyType() == 4)
						{
							// In the same mode, key codes 2 to 7 count as "s" and 12 to 17 as "q".
							if (keyCode >= 2 && keyCode <= 7)
							{
								answer = "s";
							}

							if (keyCode >= 12 && keyCode <= 17)
							{
								answer = "q";
							}
						}
					}

					if (answer.toLowerCase().equals("s") || answer.toLowerCase().equals("q"))
					{
						break;
					}
				}
				else		// Any key continues
				{
					break;
				}
			}

			StringBuffer speakMessage = new StringBuffer("");

			// Provide user feedback based on dialog option and response
			if (confirmType == 0)		
			{
				if (answer.toLowerCase().equals("y"))
				{
					sendXYPrintC(0, 2, "Updating now...", 5, 0, 0, 3);
					speakMessage = new StringBuffer("Updating now.");
					rc = true;					
				}
				else
				{				 
					// Padding of three widths minus the 13 message characters clears rows 2 to 4.
					// At width 20 that is 47 spaces, 60 characters in all.
					sendXYPrintC(0, 2, "Continuing..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 13), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Continuing.");
				}
			}
			else if (confirmType == 1)
			{
				sendXYPrintC(0, 2, "Updating now..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 15), 5, 0, 0, 3);
				speakMessage = new StringBuffer("Updating now.");
				rc = true;				
			}
			else
			{									
				if (answer.toLowerCase().equals("s"))
				{
					sendXYPrintC(0, 2, "Skipping Update..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 18), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Skipping update.");
				}
				else
				{				
					sendXYPrintC(0, 2, "Quiting..." + StringUtil.repeat(' ', getDisplayWidth() * 3 - 10), 5, 0, 0, 3);
					speakMessage = new StringBuffer("Quiting.");
					rc = true;					
				}
			}

			if (!getTtsEngine().equals("0"))
			{
				sendVoiceSupport("TTS", speakMessage.toString());
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in deployConfirm: " + e.toString());
		}

		return rc;
	}
	
	/**
	 * Copies srcFile to destFile on the device in blockSize chunks. Returns true only if every
	 * block was fully written. The close result is logged but does not change the return value.
	 */
	private boolean sendDeploymentFile(String srcFile, String destFile, long deploySize, boolean filterFlag)
	{
		boolean rc = false;

		try
		{
			FileInputStream srcPkg = new FileInputStream(srcFile);

			byte[] buf = new byte[blockSize];

			int rcount = 0;
			int wcount = 0;
			long tcount = 0;
			boolean isError = false;
			double fileSize = deploySize;
			boolean software2Updated = false;
			int lastPercent = 0;
            
			logger.send_to_log("Start deployment file send");

			if (openFile(0, destFile, 0L, false))
			{
				while ((rcount = srcPkg.read(buf, 0, blockSize)) != -1)
				{
					wcount = writeFileData(buf, rcount, false);

					// A positive but short write is reported as disk full. Zero or negative is
					// reported with the device's error message. Either one stops the transfer.
					if (wcount <= 0 || wcount < rcount)
					{
						isError = true;

						if (wcount > 0 && wcount < rcount)
						{
							logger.send_to_log("WRITE ERROR: Device reports Disk Full");
						}
						else							
						{
							logger.send_to_log("WRITE ERROR: " + getConnectionInfo());
						}
						
						logger.send_to_log("deployFile() received error response from esp_FileWrite(): '" + wcount + "'");
						break;
					}
				
					// The manifest transfer shows no progress.
					if (!destFile.equals("manifest.xml"))
					{
						tcount += rcount;

						// BlkSiz(450) * 4 = 1800
						if (deploySize == 0)
						{
							if (tcount % 1800 == 0 || rcount < blockSize)
							{
								sendXYPrintC(0, 3, "Transferring " + tcount, 5, 0, 0, 3);
							}
						}
						else
						{
							// For example, 900 bytes of 18000 gives 5%. Progress is shown at 1%
							// and each multiple of 5, once per value because of lastPercent.
							int percent = (int)((tcount/fileSize) * 100);

							if (((percent % 5 == 0) || percent == 1) && (lastPercent != percent))
							{
								sendXYPrintC(0, 3, "Transferring " + percent + "%", 5, 0, 0, 3);
								setDeviceName("Update " + percent + "%");
								lastPercent = percent;
							}
						}
					}
				}
			
				software2Updated = !isError;
			}
			else
			{
				logger.send_to_log("OPEN ERROR: " + getConnectionInfo());
			}

			srcPkg.close();

			// wcount here is the count of the last block written.
			if (filterFlag && wcount > 0 && software2Updated)
			{
				sendXYPrintC(0, 2, "Software is updated.", 5, 0, 0, 3);				
				sendXYPrintC(0, 3, "Client installing...", 5, 0, 0, 3);				
			}						

			if (software2Updated)
			{
				logger.send_to_log("deployFile(): The file was successfully transferred to the device. Closing file now...");
			}
			else
			{
				logger.send_to_log("deployFile(): The file transfer to the device failed. Closing file now...");
			}

			// The file is closed on both success and failure, passing whether all blocks were
			// written.
			int closeResponse = closeFile(software2Updated, false);

			if (software2Updated)
			{
				if (closeResponse == 0)
				{
					logger.send_to_log("deployFile(): File transfer to the device was successful.");
				}
				else if (closeResponse == -1)
				{
					logger.send_to_log("deployFile(): File could not be saved to the specified folder on the device.");
				}
				else
	            {
					logger.send_to_log("deployFile(): File could not be saved to the device due to client exception or other reason.");
				}
			}

			rc = software2Updated;
			logger.send_to_log("End deployment file send");

		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in deployFile: " + e.toString());
		}
		finally
		{
			// Returning from finally also swallows any exception, leaving rc false.
			return rc;
		}
	}
	
	private void showErrorScreen(String errorCode, String errorText)
	{
		logger.send_to_log("Error Code: " + errorCode + ", " + errorText);

		if (usesDialogs())
		{
			String line1 = "Session Start Failed" + "\r\n\r\n" + "Code: " + errorCode;
			sendDialog("TalteLor", line1 + "\r\n" + errorText, "OK", "[key=003100]", "", "");
		}
		else
		{
			clearScreen();

			sendXYPrint(0, 0, "TalteLor", 2);
			sendXYPrint(0, 1, "Session Start Failed", 1);
			sendXYPrint(0, 2, "Code: " + errorCode, 1);
			sendXYPrint(0, 3, errorText, 1);

			sendXYPrint(0, 5, " Press any key....   ", 1);
		}

		try
		{
			// Process input from device
			if (errorText.equals("Device Group is Full") || errorText.equals("Get Config. Timeout") || errorText.equals("Device Not Allowed"))
			{
				for (int i = 0; i < 30; i++)
				{
					try
					{
						processDeviceInput(1000);
						break;
					}
					catch (SocketTimeoutException e)
					{
						continue;
					}
					catch (IOException e)
					{
						break;
					}
					catch (Exception e)
					{
						continue;
					}
				}
			}
			else
			{
				processDeviceInput(0);
			}

			disconnect(false, false, true, true);
		}
		catch (IOException e)
		{
			logger.system_out_write("TalteLor Handler IOException in errorScreen: " + e.toString());
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Handler Exception in errorScreen: " + e.toString());
		}
	}

	/**
	 * Ends every other live session in listeners whose session key equals realClientId. An empty
	 * id does nothing.
	 */
	private void exitAllSessions2(String realClientId)
	{
		if (realClientId.length() == 0)
		{
			return;
		}

		DeviceSession thread1;

		try
		{
			if (!listeners.isEmpty())
			{
				for (int i = 0; i < listeners.size(); i++ )
				{
					thread1 = (DeviceSession)listeners.elementAt(i);

					if (thread1 != null && thread1.isAlive())
					{
						// Make sure that thread1.clientId != this.clientId to avoid accidentally killing self
						if (!thread1.getClientId().equals(clientId) && thread1.getDeviceId().equals(realClientId))
						{
							// Sessions not marked last-ok get a session-end report first, plus a
							// telnet-end report while awaiting an ack.
							if(!thread1.isLastOk())
							{
								if (thread1.isAwaitingAck())
								{
									Reporter.getInstance().sendTelnetEnd(thread1.getClientId(), thread1.getDeviceId(), "Exit All Sessions");
								}
								
								Reporter.getInstance().sendSessionEnd(thread1.getClientId(), thread1.getDeviceId(), thread1.getDeviceModel(), "Exit All Sessions");
								thread1.setStarted(true);							
							}
							
							logger.send_to_log("exitAllSessions() is terminating session " + thread1.getClientId());
							// Both terminate calls are made, one after the other.
							thread1.terminate();
							thread1.terminate(false);						
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("Exception in exitAllSessions(): " + e);
		}
	}
	private int deviceType = 0;
	private String deviceID = "";
	private String modelName = "";
	private boolean initial = true;
	private boolean blindMode = false;
	private boolean demoMode = false; 
	private int bufferSize = 0;
	private boolean backgroundRefresh = false;
	private String userLevel = "";

	// -----------------------------------------------------------------------------
	// private boolean provisionSoftware()
	//
	// Provisions software to the device using the manifest file found for it in the
	// "manifests" folder.  Returns true when the device was instructed to install,
	// or when the deferral because of a full queue was confirmed.
	// -----------------------------------------------------------------------------
	private boolean provisionSoftware()
	{
		boolean result = false;
		try
		{
			logger.send_to_log("*** Software Provisioning Processing Start ***");
			
			if (!isDmEnabled())
			{
				logger.send_to_log("*** Device is not managed for Software Provisioning ***");
				// This returns false when isDmEnabled() is false, before any screen update or
				// device traffic.
				return result;
			}

			setDeviceName("Checking..");

			// If the manifest file is not found, do not proceed with provisioning.
			String manifestPath = null;
			manifestPath = ManifestLoader.getInstance().findManifest(this);

			// An empty string means no manifest. A null would throw here and end in the catch
			// below with false.
			if (manifestPath.length() > 0)
			{
				logger.send_to_log("Provisioning is available for manifest '" + manifestPath + "'.");

				// Provisioning must be enabled.
				if (enabled)
				{
					String manifestFile = "manifests" + File.separatorChar + manifestPath + ".xml";
					File localManifest;

					// Compare the MD5 of the manifest on the device with the one on the server
					// to know if the "manifest.xml" on the device must be updated or not.
					boolean transfer = true;
					// The device is asked for the MD5 of its manifest.xml. An SLA error or TIMEOUT
					// reply still leaves transfer true, so the manifest is sent anyway.
					String hash = this.deviceManagerCall("B", 5, "~00~manifest.xml|MD5", false, 15000);
					if (hash.startsWith("~SLA error") || hash.equals("TIMEOUT"))
					{
						// If the hash (MD5) of the manifest on the device couldn't be obtained, log and proceed.
						logger.send_to_log("Could not aquire Device Manifest File Hash due to: " + hash);						
					}
					else
					{
						// If the hash (MD5) of the manifest on the device matches the manifest on the server,
						// skip the manifest transfer to the device.
						hash = hash.toUpperCase().replace('~', ' ').trim();
						// The reply comes wrapped in '~' delimiters and may be in lowercase. It is
						// stripped and uppercased above so it can match getManifestHash().
						if (hash.equals(this.getManifestHash()))
						{
							logger.send_to_log("No manifest transfer is required. The manifest on the device already matches the manifest on the server.");
							transfer = false;
						}
					}

					// ok stays true when no transfer is needed, so an unchanged manifest goes
					// straight to analysis.
					boolean ok = true;
					if (transfer)
					{
						logger.send_to_log("Transferring manifest file '" + manifestFile + "' to the device.");
						ok = false;
						localManifest = new File(manifestFile);

						// If the file is found and it is a file type and which is readable, proceed.
						if (localManifest.exists() && localManifest.isFile() && localManifest.canRead())
						{
							// Send the manifest file to the device using the deployment routine, quit on fail.
							ok = this.sendDeploymentFile(manifestFile, "manifest.xml", localManifest.length(), false);

							// If the manifest could not be sent, abort.
							if (!ok)
							{
								logger.send_to_log("Manifest file could not be transferred to the device. Provisioning Skipped.");
							}
						}
						else
						{
							logger.send_to_log("Manifest file does not exist or is not readable. Provisioning Skipped.");
						}
					}

					if (ok)
					{
						// Have the device analyze its manifest.
						logger.send_to_log("Device is analyzing manifest file...");						
						// Mode "01" only evaluates the manifest. Above 0 counts products needing
						// work, 0 means current, and a negative value is a device error code.
						int x = this.checkAppUpdates("01");
						if (x > 0)
						{
							logger.send_to_log("The manifest contains " + x + " products requiring provisioning.");
							// A transfer slot is needed before prompting. Without one the user is
							// told the queue is full (confirmDeployment mode 2), and that answer
							// becomes the result.
							if (ManifestLoader.getInstance().acquireTransfer() > 0)
							{
								ok = false;
								if (this.isSecure())
								{
									logger.send_to_log("Provisioning is mandatory.");
									ok = true;
								}
								else
								{
									logger.send_to_log("Provisioning is optional.");
								}

								setStatus("Sft Prvn Prompt");
								setDeviceName("Confirming");

								// Ask the user to confirm the provisioning.
								logger.send_to_log("Confirming provisioning with user...");
								// The second argument is 1 when isSecure() makes provisioning
								// mandatory and 0 when it is optional. The queue-full branch uses
								// 2.
								if (confirmDeployment(1, ok ? 1 : 0))
								{
									setStatus("Software Update");
									setDeviceName("Updating..");
									// The user acknowledged the deployment.
									if (downloadManifestFiles(manifestPath, this))
									{
										// App Update option "02" installs from the manifest.
										logger.send_to_log("Device is being instructed to install from the manifest file...");

										sendXYPrintC(0, 2, "Now installing", 5, 0, 0, 3);
										sendXYPrintC(0, 3, "your software...", 5, 0, 0, 3);

										// The reply count is not used here. The result becomes
										// true as soon as the install command is sent.
										checkAppUpdates("02");

										logger.send_to_log("Provisioning Complete, ending session...");

										result = true;
									}
									else
									{
										setStatus("Update Failed");
										// Provisioning Failed
										logger.send_to_log("Software Provisioning Failed.");

										if (this.usesDialogs())
										{
											sendDialog("Software Provisioning", "Software Provisioning has failed.", "OK", "[key=003100]", "", "");
										}
										else
										{
											// "Provisioning Failed.." is 21 characters, so padding
											// by the width minus 21 makes "Press any key" start
											// exactly one display width into the text. For
											// example, width 24 adds 3 spaces.
											StringBuffer temp = new StringBuffer("Provisioning Failed.." + StringUtil.repeat(' ', this.getDisplayWidth() - 21));
											temp.append("Press any key");
											sendXYPrintC(0, 3, temp.toString(), 1, 0, 0, 3);
										}

										beep(3);

										processDeviceInput(0);
									}
								}
								else
								{
									if (ok == false)
									{
										// User declined a voluntary provisioning
										logger.send_to_log("User has decided NOT to provision software.");
									}
								}
								// The slot is handed back after the prompt and any download,
								// whatever the user chose.
								ManifestLoader.getInstance().releaseTransfer();
							}
							else
							{
								logger.send_to_log("Software Deployment deferred because queue is full.");
								setStatus("Queue is Full");
								result = confirmDeployment(1, 2);
							}
						}
						else if (x == 0)
						{
							logger.send_to_log("All manifest products are current on the device. Provisioning Skipped.");
						}
						else
						{
							logger.send_to_log("Could not evaluate manifest on the device due to AppUpdate Error " + x + ". Provisioning Skipped.");							
						}
					}          
				}
				else
				{
					// Provisioning is not enabled
					logger.send_to_log("Provisioning Manifest is not enabled. Provisioning Skipped.");
				}
			}
			else
			{
				// No manifest file is defined for this device
				logger.send_to_log("Provisioning Manifest not found. Provisioning Unavailable.");
			}
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler provisionSoftware() Exception: " + ex);
		}
		finally
		{
			logger.send_to_log("*** Software Provisioning Processing End ***");
		}

		return result;
	}

	// Sends every file named by a "hiddenFileTitle" parameter of a "download" action in the
	// manifest to the device's "\temp\" folder.
	private boolean downloadManifestFiles(String manifest, DeviceSession session)
	{
		// Returns true when every listed file was sent or no files are listed. Returns false on a
		// parse failure, the first missing file or the first failed send.
		boolean result = false;
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;				
		NodeList manNode = null;
		NodeList prodNode = null;
		NodeList actionNode = null;
		NodeList paramNode = null;
		Element prod = null;
		Element action = null;
		Element params = null;
		String localFileName = "";
		String tempLocalFileName = "";
		String remoteFileName = "";
		String tempRemoteFileName = "";
		Vector localPaths = new Vector();
		Vector remotePaths = new Vector();

		try
		{
			File localManifest = null;
			long fl = 0;							

			String filepath = "manifests" + File.separatorChar + manifest + ".xml";

			try
			{
				dbf = DocumentBuilderFactory.newInstance();

				// This statement prevents XXE/XEE threats.
				try
				{			
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (Exception ex)
				{
				}
				db = dbf.newDocumentBuilder();

				doc = db.parse(new File(filepath));
			}
			catch (Exception ex)
			{
				logger.system_out_write("provisionSoftwareDownload Parsing error: " + ex);
				return result;
			}

			// Collect the download actions of every product in the manifest.
			manNode  = doc.getElementsByTagName("manifest");
			if (manNode.getLength() == 0)
			{
				logger.send_to_log("provisionSoftwareDownload - Could not find 'manifest' node");
			}
			else
			{
				logger.send_to_log("provisionSoftwareDownload - Checking for Products...");

				// Products are searched in the whole document, not only under the manifest
				// element. The action and param lookups also match nested descendants.
				prodNode = doc.getElementsByTagName("product");

				for (int i = 0 ; i < prodNode.getLength(); i++)
				{
					prod = (Element) prodNode.item(i);

					String prodName = prod.getAttribute("name");
					actionNode = prod.getElementsByTagName("action");

					logger.send_to_log("provisionSoftwareDownload - Checking Product '" + prodName + "' for download actions...");

					for (int j = 0; j < actionNode.getLength(); j++)
					{
						action = (Element) actionNode.item(j);

						if (action.getAttribute("type").toLowerCase().equals("download"))
						{
							logger.send_to_log("provisionSoftwareDownload - Found Download for Product '" + prodName + "', checking for for hiddenFileTitle...");

							paramNode = action.getElementsByTagName("param");
							for (int k = 0; k < paramNode.getLength(); k++)
							{
								params = (Element) paramNode.item(k);

								// Parameter names are compared case-insensitively. A param with no
								// content makes getFirstChild() null, and the resulting exception
								// ends the method with false.
								if (params.getAttribute("name").toLowerCase().equals("hiddenfiletitle"))
								{
									tempLocalFileName = params.getFirstChild().getNodeValue();
									logger.send_to_log("provisionSoftwareDownload - Processing download for '" + tempLocalFileName + "'");

									// Example: manifest "m1", product "p" and title "a.cab" give
									// the local file manifests/m1/p/a.cab and the remote file
									// \temp\a.cab.
									localFileName = "manifests" + File.separatorChar + manifest + File.separatorChar + prodName + File.separatorChar + tempLocalFileName;
									remoteFileName = "\\temp\\" + tempLocalFileName;

									logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "'");
									logger.send_to_log("provisionSoftwareDownload - Remote file name = '" + remoteFileName + "'");

									localPaths.add(localFileName);
									remotePaths.add(remoteFileName);
								}
							}
						}
					}
				}
			}

			// All paths are collected before any send so the "File i of n" count is known, as in
			// "File 1 of 3...".
			if (localPaths.size() > 0)
			{			
				for (int i = 0; i < localPaths.size(); i++)
				{
					localFileName = (String) localPaths.get(i);
					tempRemoteFileName = (String) remotePaths.get(i);

					localManifest = new File(localFileName);

					if (localManifest.exists() && localManifest.isFile() && localManifest.canRead())
					{
						fl = localManifest.length();
						// Update status to Updating for (Installed/Total) files
						this.sendXYPrintC(0, 2, "File " + (i+1) + " of " + localPaths.size() + "...", 5, 0, 0, 3);

						// Send the file to the device using the deployment routine, quit on fail.
						result = this.sendDeploymentFile(localFileName, tempRemoteFileName, fl, false);
						if (result)
						{
							logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' was sent to the device as '" + tempRemoteFileName + "'.");
						}
						else
						{
							logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' could not be sent to the device.");
							// Sending stops at the first failure, and later files are not
							// attempted.
							break;
						}
					}
					else
					{
						logger.send_to_log("provisionSoftwareDownload - Local file name = '" + localFileName + "' was not found, is not a file or cannot be read.");
						result = false;
						break;
					}
				}
			}
			else
			{
				// A manifest with no download parameters counts as success.
				result = true;
			}
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler Exception in deployFile: " + ex.toString());
		}

		return result;
	}

	// -----------------------------------------------------------------------------
	// public void adminMessage(String message)
	// -----------------------------------------------------------------------------
	// Group "AdminMessage"
	// esp_AdminMessage() formats the message text and sends it to the device
	// with the "~27~" command.
	// -----------------------------------------------------------------------------
	public void adminMessage(String message)
	{
		logger.send_to_log("esp_AdminMessage(" + message + ")");

		message = EspUtility.processSubstitutions(message, this.getClientLocalIp().trim(), this.getDeviceName(), this.getMacAddress(), this.getUserId(), this.getConnectionMode(), this.getDeviceModel(), logger, getCaptureList());
		message = this.substituteUserVariables(message);
		StringBuffer cl = new StringBuffer(14);
		// Each replace starts at the buffer's current length, so it appends and its end index is
		// ignored. The constructor capacity does not pre-fill the buffer. A piece of the wrong
		// width moves the next start past the end, which throws StringIndexOutOfBoundsException,
		// or moves it into earlier text. Example: sequence 7 and message "Hi" give
		// "AA~007~27~002~Hi~".
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
		cl.replace(6, 9, "~27~");
		// The length is taken after formatting and substitution, so it counts the text actually
		// sent. More than 999 characters does not fit the three-digit field.
		cl.replace(10, 12, StringUtil.right("000" + Integer.toString(message.length()),3));
		cl.replace(13, 13, "~");

		sendString(cl.toString() + message + "~");
	}             

	// -----------------------------------------------------------------------------
	// public int checkAppUpdates(String mode)
	// -----------------------------------------------------------------------------
	// Group "AppUpdate"
	// esp_AppUpdate() checks and or installs available Updates for applications.
	// Returns the number of products requiring updates, a negative error code,
	// or 0 when current or on failure.
	// -----------------------------------------------------------------------------
	public int checkAppUpdates(String mode)
	{
		int result = 0;
		try
		{

			logger.send_to_log("esp_AppUpdate()");
			StringBuffer cl = new StringBuffer(13);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
			cl.replace(6, 9, "~46~");

			// mode must be exactly two characters. With "1" the buffer stays at 11 characters, the
			// replace at 12 throws, and the method returns 0. With "001" the '~' ends up before
			// the last character.
			cl.replace(10, 11, mode);
			cl.replace(12, 12, "~");

			sendString(cl.toString());

			int time = 10000;
			// A timeout here and any other failure both leave the result at 0.
			if (mode.equals("02"))
			{
				// the install command waits for a shorter time
				time = 1000;
			}
			byte[] responseBytes = this.awaitServiceResponse("46", time, false);
			// Only a reply starting "AB" with service "46" at offsets 7 and 8 is accepted. The two
			// characters at 10 and 11 hold the signed result, so codes run from -9 to 99. A reply
			// shorter than 12 bytes, or one with non-digits there, throws and returns 0, the same
			// as "all current".
			if ((responseBytes[0] == 65) && (responseBytes[1] == 66) && (responseBytes[7] == 52) && (responseBytes[8] == 54))
			{

				String codeStr = new String(responseBytes,10,2);
				result = Integer.parseInt(codeStr);		
				if (result >= 0)
				{
					logger.send_to_log("esp_AppUpdate() completed with " + result + " product updates required.");
				}
				else
				{
					logger.send_to_log("esp_AppUpdate() received error return code: '" + result + "'");
				}
			}
			else
			{
				logger.send_to_log("esp_AppUpdate() received unexpected response: '" + new String(responseBytes) + "'");
			}
		}
		catch (IOException ex)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_AppUpdate(): " + ex);
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler exception in esp_AppUpdate(): " + ex);
		}
		return result;
	}

	// ----------------------------------------------------------------------------------------------------------------
	// public String deviceManagerCall(String servicecode, int xl, String parameters, boolean async, int timeoutMS)
	// ----------------------------------------------------------------------------------------------------------------
	// Group "esp_DM_Service"
	// esp_DM_Service() calls a device manager service on the device.  Responses that
	// continue in further parts are requested again and concatenated.
	// ----------------------------------------------------------------------------------------------------------------
	public String deviceManagerCall(String servicecode, int xl, String parameters, boolean async, int timeoutMS)
	{
		String result = "";
		try
		{

			logger.send_to_log("esp_DM_Service()");
			int xr = 0;
			byte[] responseBytes = null;
			StringBuffer cl; 
			String xt = "1";
			responseQueue.clear();

			do
			{
				cl = new StringBuffer(16);
				cl.replace(0, 2, "AA~");
				cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
				cl.replace(6, 9, "~44~");

				cl.replace(10, 10, xt);
				cl.replace(11, 11, "~");
				// servicecode must be exactly one character, or the '~' added next lands inside
				// it.
				cl.replace(12, 12, servicecode);
				cl.replace(13, 13, "~");
				// xl is sent as two digits, so it must be 0 to 99.
				cl.replace(14, 15, StringUtil.right("00" + Integer.toString(xl),2));
				if (!parameters.startsWith("~")) { cl.append('~'); }
				cl.append(parameters);
				if (!parameters.endsWith("~")) { cl.append('~'); }

				this.sendString(cl.toString());
				// Flag "1" starts a call. Flag "2" asks for the next part of a continued reply.
				xt = "2";

				responseBytes = this.awaitServiceResponse("44", timeoutMS, async);
				// A reply of 12 bytes or fewer is returned raw and ends the loop.
				if (responseBytes.length > 12)
				{
					if ((responseBytes[0] == 65) && (responseBytes[1] == 66) && (responseBytes[2] == 126))
					{
						// A '1' (byte 49) at offset 10 marks a continued reply and makes the loop
						// ask for the next part. This flag is read only from frames that begin
						// with "AB~".
						xr = responseBytes[10] == 49 ? 1 : 0;
					}

					int rbl = responseBytes.length;

					if ((responseBytes[rbl-1] == 126) && (responseBytes[rbl-3] == 126))
					{
						// the response ends with '~', the encryption type and '~'
						int et = responseBytes[rbl-2] & 0xFF;
						if ((this.getEncryptionLevel() == 1) && (et > 0))
						{
							// decryption
							byte v = this.getKeyBytes()[et % this.blockSize2];
							for (int i = 12; i < rbl-3; i++)
							{
								responseBytes[i] = (byte)((responseBytes[i] & 0xFF) ^ (v & 0xFF));
							}
						}
					}
					if (result.length() == 0)
					{
						// The first part is read from offset 11 and continuation parts from offset
						// 12. Both stop before the encryption type byte, so each part keeps the
						// '~' at rbl-3. Example: a 40-byte first reply gives 27 characters, bytes
						// 11 to 37.
						result = new String(responseBytes, 11, rbl-13);
					}
					else
					{				
						result += new String(responseBytes, 12, rbl-14);
					}
				}
				else
				{
					result = new String(responseBytes);
					logger.send_to_log("esp_DM_Service() received unexpected response: '" + result + "'");
					xr = 0;
				}				
			}
			while (xr != 0);
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler Exception in esp_DM_Service: " + ex.toString());
			result = "~Error - Exception in esp_DM_Service() call: " + ex.toString() + "~";
		}
		return result;
	}

	// -----------------------------------------------------------------------------
	// public void beacon(String details)
	// -----------------------------------------------------------------------------
	// Group "Beacon"
	// esp_Beacon() sends the details to the device with the "~63~" command.
	// -----------------------------------------------------------------------------
	public void beacon(String details)
	{
		logger.send_to_log("esp_Beacon()");

		StringBuffer cl = new StringBuffer(14);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
		cl.replace(6, 9, "~63~");
		// The details length is sent in three digits, so more than 999 characters does not fit.
		cl.replace(10, 12, StringUtil.right("000" + Integer.toString(details.length()),3));
		cl.replace(13, 13, "~");

		sendString(cl.toString() + details + "~");
	}
	public void beep(int level)
	{
		switch (level)
		{
		case 1: logger.send_to_log("esp_Beep(" + level + ") SHORT"); break; 
		case 2: logger.send_to_log("esp_Beep(" + level + ") LONG"); break; 
		case 3: logger.send_to_log("esp_Beep(" + level + ") DOUBLE"); break; 
		case 4: logger.send_to_log("esp_Beep(" + level + ") VIBRATE"); break; 
		// Any level outside 1 to 4 is sent as 2. Example: level 3 with sequence 5 gives
		// "AA~005~15~3~".
		default: logger.send_to_log("esp_Beep(" + level + ") INVALID - defaulting to LONG."); level = 2;
		}

		StringBuffer cl = new StringBuffer(12);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
		cl.replace(6, 9, "~15~");

		cl.replace(10, 10, Integer.toString(level));
		cl.replace(11, 11, "~");

		sendString(cl.toString());
	}

	public void beep(String s)
	{
		logger.send_to_log("esp_Beep(" + s + ")");
		int level = 1;
		if (s.toLowerCase().equals("long")) { level = 2; }
		else
			if (s.toLowerCase().equals("double")) { level = 3; }
			else
				if (s.toLowerCase().equals("vibrate")) { level = 4; }
				else
					if (s.contains(".") && !s.contains("~"))
					{
						// this must be a sound file now
						StringBuffer cl = new StringBuffer();
						cl.append("AA~");
						cl.append(StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
						cl.append("~15~");
						cl.append(s);
						cl.append("~");

						sendString(cl.toString());

						return;
					}

		this.beep(level);
	}


	// ----------------------------------------------------------------------------------------------------------------
	// public void clearScreen()
	// ----------------------------------------------------------------------------------------------------------------
	// Group "ClearScreen"
	// esp_ClearScreen() sends the "AA~<sequence number>~12~" command to the device
	// so that the device display screen is cleared.
	public void clearScreen()
	{
		logger.send_to_log("esp_ClearScreen()");
		// The capacity 10 matches the length of "AA~nnn~12~".
		StringBuffer cl = new StringBuffer(10);
		cl.replace(0, 2, "AA~");
		cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
		cl.replace(6, 9, "~12~");

		sendString(cl.toString());
	}

	// ------------------------------------------------------------------------------
	// public void setCursor(int x, int y, int mode)
	// ------------------------------------------------------------------------------
	// Group "Cursor"
	// Positions the cursor on the device with the "AA~<sequence number>~17~" command.
	// Columns above 99 are sent as hex after adding 100; mode must be 1, 2 or 3
	// (anything else becomes 3).  When enabled, the host cursor position is appended.
	//
	public void setCursor(int x, int y, int mode) 
	{
		logger.send_to_log("esp_Cursor()");
		try
		{
			if ((mode != 1) && (mode != 2) && (mode != 3)) { mode = 3; }
			StringBuffer cl = new StringBuffer(25);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
			cl.replace(6, 9, "~17~");

			// Columns above 99 have 100 added and are sent as two hex digits. For example, 120
			// becomes 220, which is sent as "DC".
			if (x > 99) // value above 99 is sent as a hex value
			{	
				x += 100;
				cl.replace(10, 11, StringUtil.right("  " + Integer.toHexString(x).toUpperCase(), 2));
			}
			else
			{
				cl.replace(10, 11, StringUtil.right("00" + Integer.toString(x), 2));
			}
			cl.replace(12, 12, "~");

			// The row is sent as two decimal digits, so it must be 0 to 99.
			cl.replace(13, 14, StringUtil.right("00" + Integer.toString(y), 2));
			cl.replace(15, 15, "~");

			cl.replace(16, 16, StringUtil.right(Integer.toString(mode),1));
			cl.replace(17, 17, "~");

			// The host cursor column (3 digits) and row (2 digits) are appended only when enabled
			// and the terminal's presentation space exists. Otherwise only the first 18 characters
			// are sent, ending after the mode.
			if (this.cursorEnabled && (connection2 != null) && (connection2.getEclSession() != null) && (connection2.getEclSession().GetPS() != null))
			{
				cl.replace(18, 20, StringUtil.right("000" + Integer.toString(connection2.getEclSession().GetPS().GetCursorCol()), 3));
				cl.replace(21, 21, "~");
				cl.replace(22, 23, StringUtil.right("00" + Integer.toString(connection2.getEclSession().GetPS().GetCursorRow()), 2));
				cl.replace(24, 24, "~");

				sendString(cl.toString());
			}
			else
			{
				sendString(cl.substring(0, 18));
			}
		}
		catch(Exception ex) 
		{ 
			logger.system_out_write("TalteLor Handler exception in esp_Cursor(): " + ex); 
		} 
	}

	// ----------------------------------------------------------------------------------------------------------------
	// public boolean deviceCommand(String args)
	// ----------------------------------------------------------------------------------------------------------------
	// Group "DeviceCmd"
	// Sends a device command with the "~25~" command.  The command "08" instead
	// resends all device settings.
	//
	// -----------------------------------------------------------------------------------------------------------
	public boolean deviceCommand(String args)
	{
		boolean result = false;
		try
		{
			// "08" is never sent to the device. It re-runs processClientSettings, and only when
			// isAwaitingAck() is true.
			if (args.equals("08"))
			{
				if (this.isAwaitingAck())
				{
					logger.send_to_log("esp_DeviceCmd() is resending all device settings");
					result = this.processClientSettings(false);
				}
				else
				{
					logger.send_to_log("esp_DeviceCmd() cannot resend all device settings at this time, session is not active.");
				}
			}
			else
			{
				logger.send_to_log("esp_DeviceCmd(" + args + ")");
				StringBuffer cl = new StringBuffer(13);
				cl.replace(0, 2, "AA~");
				cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
				cl.replace(6, 9, "~25~");

				// args is padded with spaces and cut to two characters, so "5" becomes "5 ".
				cl.replace(10, 11, StringUtil.left(args + "  ",2));
				cl.replace(12, 12, "~");
				sendString(cl.toString());
				result = true;
			}
		}
		catch(Exception ex) 
		{ 
			logger.system_out_write("TalteLor Handler exception in esp_DeviceCmd(): " + ex); 
		}
		return result;
	}

	// -----------------------------------------------------------------------------
	// public void disconnect(boolean code2, boolean code3, boolean block, boolean connAlert)
	// -----------------------------------------------------------------------------
	// Group "Disconnect"
	// esp_Disconnect() sends the "AA~<sequence number>~16~" command to the device
	// so that the device knows to end the session.  code2 and code3 select the
	// disconnect codes 2 and 3 (otherwise 1).
	public void disconnect(boolean code2, boolean code3, boolean block, boolean connAlert)
	{
		try
		{
			logger.send_to_log("esp_Disconnect()");
			int code = 1;
			if (code2) { code = 2; } 
			// When both flags are set, code3 wins over code2.
			if (code3) { code = 3; }

			StringBuffer cl = new StringBuffer(14);
			cl.replace(0, 2, "AA~");
			cl.replace(3, 5, StringUtil.right("000" + Integer.toString(this.nextSequence()), 3));
			cl.replace(6, 9, "~16~");
			cl.replace(10, 10, Integer.toString(code));
			cl.replace(11, 11, "~");

			// The last field is '1' when connAlert is set and '0' otherwise.
			if (connAlert) { cl.replace(12, 12, "1"); }
			else { cl.replace(12, 12, "0"); }
			cl.replace(13, 13, "~");

			sendString(cl.toString());

			// wait 333 ms after sending the command
			sleep(333); 
		}
		catch (Exception ex)
		{
			logger.system_out_write("TalteLor Handler exception in esp_Disconnect(): " + ex);
		}
		finally
		{
			// This runs even if sending fails, so the blocked state always follows the block
			// argument.
			setBlockRequested(block);
		}
	}
	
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
			cmdBuffer.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
			cmdBuffer.replace( 6,9,"~29~");
			cmdBuffer.replace(10,10,sendFlag);
			cmdBuffer.replace(11,11,"~");
			cmdBuffer.replace(12,12,writeFlag);
			cmdBuffer.replace(13,13,"~");
			cmdBuffer.replace(14,15,StringUtil.right("00" + Integer.toString(commandLen),2));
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
			fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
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
			fieldHeader.replace(3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace(6,9,"~34~");

			// Drops the first three characters; no trailing "~" is added after the text.
			String headerStr = StringUtil.right(cmd,cmd.length()-3);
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
			fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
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
			fieldHeader.append(StringUtil.right("000" + Integer.toString(sequenceNumber),3));
			fieldHeader.append("~30~");
			// The type field is one character wide.
			fieldHeader.append(StringUtil.right("0" + Integer.toString(type),1));
			fieldHeader.append("~");
			fieldHeader.append(StringUtil.right("00" + Integer.toString(fileName.length()),2));
			fieldHeader.append("~");
			fieldHeader.append(fileName + "~");
			// include the 8-character hex filesize after the name
			if (fileSize > 0) {
				// A size of 1000 gives hex 3e8, sent as 000003e8; Long.toHexString uses lowercase
				// digits.
				fieldHeader.append(StringUtil.right("00000000" + Long.toHexString(fileSize),8));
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
				fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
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
								this.sendXYPrintC(0,3,"Sending " + totalBytesReceived + " bytes...",5,0,0,3);
							else
							{
								// dataSize is a double, so the division is not truncated: 5000 of
								// 20000 bytes gives 25. Only multiples of 5 and 1% are shown.
								percentDone = (int)(totalBytesReceived / dataSize * 100.0d);
								
								if (percentDone % 5 == 0 || percentDone == 1)
									this.sendXYPrintC(0,3,"Sending " + percentDone + "%",5,0,0,3);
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
			fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(sequenceNumber),3)); 
			fieldHeader.replace( 6,9,"~32~");
			fieldHeader.replace(10,13,StringUtil.right("0000" + Integer.toString(len),4));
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
			fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
			fieldHeader.replace( 6,9,"~32~");
			// The length is the character count of str, and unlike writeFileData a trailing "~"
			// follows the text.
			fieldHeader.replace(10,13,StringUtil.right("0000" + Integer.toString(str.length()),4));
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
			fieldHeader.replace( 3,5,StringUtil.right("000" + Integer.toString(nextSequence()),3)); 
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
			boolean graphics = false;
			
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
						return bReturn;
					}
				}
								
				if (inStr.length() >= 75)
				{
					// One digit carries both flags: 1 colour, 2 extended attributes, 3 both.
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

				// 1 when the device can show graphics (smart tiles)
				if (inStr.length() >= 119)  {
					graphics = inStr.charAt(117) == '1';
				}

				// update status variable
				setStatusText(statusText.toUpperCase());
				
				// store device width and height
				setRowCount(deviceHeight);
				setBufferSize(deviceWidth);

				// store machine_id and data port
				setMachineId(majorVersion + "." + minorVersion + "." + dataPort);
				setClientVersion(majorVersion + "." + minorVersion);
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
				// the device type (three characters): keyboard maps, deployment, usage and device management
				setDeviceModel(deviceName);
				setClientBuild(Integer.toString(versionNumber));
				setDebugEnabled(logging);
				setInitialized(initializedForUse);
				setDeadline(timestamp);
				setServerVersion(serverVersion);
				setLocalUser(mDNSName);

				setSharing(useEcho);
				setEchoing(acknowledgeText);
				setKeyIndex(keyIndex);
				// One character: the device's DM support (S, D or E), read by getLinkType and getDeviceCode
				setHostId(keystroke);
				// Reconnecting is set for either flag value, 1 or 2.
				setReconnecting(reconnect||muted);
				setMuted(muted);
				blinking = graphics;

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
    private boolean expectingResponse = false;      
   public class TapSpot 
   {
       private int id = 0;
       private int rate = 0;
       private int retries = 0;
       private int bottom = 0;
       private String host = "";
       private String hint = "";
       private int flagsCode = 0;
               public TapSpot(int i, int r, int n, int b, String m, String h, int f)
               {
                   id = i;
                   rate = r;
                   retries = n;
                   bottom = b;
                   host = m;
                   hint = h;
                   flagsCode = f;
               }
               public int getId() { return id; }
               public int getRate() { return rate; }
               public int getRetries() { return retries; }
               public int getBottom() { return bottom; }
               public String getHost() { return host; }
               public String getHint() { return hint; } 
               public int getFlags() { return flagsCode; }
               /**
                * setName replaces host and setValue replaces hint.
                */
               public void setName(String m) { host = m; } 
               public void setValue(String h) { hint = h; }

		public int getPfk()
		{
			return rate;
		}

		public int getColumn()
		{
			return id;
		}

		public int getRow()
		{
			return rate;
		}

		public String getName()
		{
			return host;
		}

		public String getValue()
		{
			return hint;
		}

    public void setHost(String value)
    {
      host = value;
    }

    public void setHint(String value)
    {
      hint = value;
    }
		public int getY()
		{
			return id;
		}
		public int getX1()
		{
			return rate;
		}
		public String getAppletProgramName()
		{
			return hint;
		} 

   }

    // returns the result code from the service when a size is given, else -1
    public int sendBackground(boolean active, int action, int height, long size, String background, boolean clearQueue) {
        int error = -1;
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Background()");
            if (clearQueue) {
                logger.send_to_log("esp_GUI_Background() - Clearing responseQueue");
                responseQueue.clear();
            }
            // Taken before the header is built because the same number must appear in the header
            // and be passed to transformIfEnabled.
            int sequence = nextSequence();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("57");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();

            if (active) {
                Buffer_data.append('1');
            } else {
                Buffer_data.append('0');
            }
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("000" + Integer.toString(action), 3));
            Buffer_data.append('~');
            // right(..., 1) keeps a single character, so height must be 0–9 to be sent as given.
            Buffer_data.append(StringUtil.right("0" + Integer.toString(height), 1));
            Buffer_data.append('~');
            // Size goes out as eight hex digits, so 4096 becomes '00001000'.
            Buffer_data.append(StringUtil.right("00000000" + Long.toHexString(size), 8));
            Buffer_data.append('~');

            // use the cached image path when a size is given
            if (size > 0) {
                background = "imagecache/" + background;
            }
            Buffer_data.append(background.trim());
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            // Only the data bytes go to transformIfEnabled, together with this packet's sequence
            // number. The header is copied unchanged, and the end tag is added after the
            // transform, so it is never altered.
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionLevel() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
            // Set only after sendPacket returns, so a send that throws leaves the previous value.
            this.expectingResponse = !active;

            // check to see if paused
            if (this.isPaused()) {
                return error;
            }

            // wait for response if the size > 0
            if (size > 0) {
                int timeout = 3000;
                logger.send_to_log("esp_GUI_Background() waiting for service response");
                byte[] response = this.awaitServiceResponse("57", timeout, clearQueue);

                // an AB reply to command 57 carries the result code
                if (response[0] == 'A' && response[1] == 'B' && response[7] == '5' && response[8] == '7') {
                    error = Integer.parseInt(new String(response, 10, 2));
                } else {
                    logger.send_to_log("esp_GUI_Background() received unexpected response: '" + new String(response) + "'");
                }
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Background(): " + x);
        }

        return error;
    }

    /**
     * Sends the buttons as '|'-separated records, split into as many command 51 packets as needed.
     * A null or empty list sends nothing and does not start a set.
     */
    public void sendButtons(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Buttons()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            for (int i = 0; i < arraylist.size(); i++) {
                TapSpot Button_spot = (TapSpot) arraylist.get(i);
                StringBuffer Buffer_button = new StringBuffer();

                // get each button in the list and build command...
                Buffer_button.append(StringUtil.right("000" + Integer.toString(Button_spot.getId()), 3));
                Buffer_button.append(StringUtil.right("00" + Integer.toString(Button_spot.getRate()), 2));
                Buffer_button.append(StringUtil.right("000" + Integer.toString(Button_spot.getRetries()), 3));
                Buffer_button.append(StringUtil.right("00" + Integer.toString(Button_spot.getBottom()), 2));
                // '~' and '|' delimit fields and records, so they go out as the literal text '[hex
                // 7E]' and '[hex 7C]'. Escaping happens before the length checks, and each one
                // adds seven characters, so 'a~b' becomes ten characters.
                Buffer_button.append(Button_spot.getHost().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                Buffer_button.append("~");
                Buffer_button.append(Button_spot.getHint().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                // A single button over 435 characters can never fit, so it is dropped and logged.
                // Without this check, case 3 would send an empty buffer and retry the same button
                // endlessly. The +1 in the next test counts the '|' separator even for the first
                // button, so data stays at most 436 characters: 400 + 35 + 1 = 436 is accepted,
                // and one character more flushes.
                if (Buffer_button.length() > 435) {
                    // case 1: button text will not fit in one message, so skip it
                    logger.send_to_log("esp_GUI_Buttons(): Skipping button because API data size of " + Buffer_button.length() + " is larger than maximum packet size of 435.");
                    logger.send_to_log("esp_GUI_Buttons(): TOO BIG - '" + Buffer_button.toString() + "'");
                } else if (Buffer_data.length() + Buffer_button.length() + 1 < 437) {
                    // case 2: buttons fit nicely into one packet
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_button);
                } else {
                    // case 3: buttons will not all fit in one message, 
                    //         so construct header with what we have and send it
                    //         then process the current button again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequence();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("51");
                    Buffer_header.append("~");
                    // '1~' marks the first packet of a set. Once it is sent, continued becomes
                    // true, so every later packet of this call, including the final one after the
                    // loop, carries '0~'. A caller passing true continues a set started by an
                    // earlier call.
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    buff = Buffer_data.toString().getBytes();
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionLevel() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag
                    this.sendPacket(tiny);
                    Buffer_data = new StringBuffer();
                    // Stepping back rebuilds the same button against the now empty buffer. Case 1
                    // already dropped anything over 435 characters, so it always fits on the
                    // second pass (0 + 435 + 1 = 436).
                    i--;
                }
            }

            // construct header for last loop....
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequence();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("51");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes();
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionLevel() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag
                this.sendPacket(tiny);
            }
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Buttons(): " + x);
        }
    }

    /**
     * Sends six '~'-separated text fields as one command 56 packet. Each text has '~' escaped and
     * is trimmed after escaping. A null argument throws before anything is sent and is only
     * logged.
     */
    public void sendDialog(String text1, String text2, String text3, String text4, String text5, String text6) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Dialog()");
            int sequence = nextSequence();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("56");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();

            // generate message field data
            Buffer_data.append(text1.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text2.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text3.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text4.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text5.replace("~", "[hex 7E]").trim());
            Buffer_data.append("~");
            Buffer_data.append(text6.replace("~", "[hex 7E]").trim());
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionLevel() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_OIA(): " + x);
        }
    }

    /**
     * Uses the same packet splitting and first-packet flag as sendButtons, under command 52.
     */
    public void sendFields(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        boolean isVT = false;
        try {
            logger.send_to_log("esp_GUI_Fields()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }
            if (this.aclHandler != null) {
                // The aclHandler keyboard terminal type wins. connection2 settings are read only
                // when there is neither aclHandler nor altSession, so with only altSession present
                // isVT stays false.
                isVT = aclHandler.getKeyboard().getEmulation().startsWith("VT");
            } else if (this.altSession == null) {
                isVT = (connection2.getSettings().getEmulation().startsWith("VT"));
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            for (int i = 0; i < arraylist.size(); i++) {

                // get each field in the list and build command...
                ScreenField sf = (ScreenField) arraylist.get(i);
                StringBuffer Buffer_field = new StringBuffer();
                Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getRow()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(sf.getColumn()), 2));
                // Both branches give a three-character size. Indent 1 sends maxLength as three
                // digits; otherwise one indent digit is followed by two digits of maxLength *
                // indent, so indent 2 with maxLength 20 gives '240'.
                if (sf.getIndent() == 1) {
                    Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getMaxLength()), 3));
                } else {
                    Buffer_field.append(StringUtil.right("0" + sf.getIndent(), 1));
                    Buffer_field.append(StringUtil.right("00" + Integer.toString(sf.getMaxLength() * sf.getIndent()), 2));
                }
                Buffer_field.append(StringUtil.right("000" + Integer.toString(sf.getColorCode()), 3)); // color
                if (isVT) {
                    Buffer_field.append(sf.getCompressed().replace('_', ' ').replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                } else {
                    Buffer_field.append(sf.getCompressed().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                }
                // The +1 reserves room for the '|' separator even for the first field, so data
                // stays at most 436 characters: 400 + 35 + 1 = 436 is accepted, and one more
                // character flushes.
                if (Buffer_data.length() + Buffer_field.length() + 1 < 437) {
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_field);
                } else {
                    // construct header with what we have now and send it, then process the current field again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequence();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("52");
                    Buffer_header.append("~");
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    // ISO-8859-1 gives one byte per character, so the byte count matches the
                    // character count used in the 437 check. The other commands use the platform
                    // default charset.
                    buff = Buffer_data.toString().getBytes("8859_1");
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionLevel() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag

                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag

                    this.sendPacket(tiny);
                    Buffer_data = new StringBuffer();   //start gathering next set
                    i--;
                }
            }

            // send what is left
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequence();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("52");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes("8859_1");
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionLevel() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag

                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag

                this.sendPacket(tiny);
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Fields(): " + x);
        }
    }

    /**
     * Sends one field as a single command 53 packet. A null field sends nothing.
     */
    public void sendFieldUpdate(ScreenField sf) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_FieldUpdate()");
            if (sf == null) {
                return;
            }

            int sequence = nextSequence();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("53");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();
            Buffer_data.append(StringUtil.right("000" + Integer.toString(sf.getRow()), 3));
            Buffer_data.append(StringUtil.right("00" + Integer.toString(sf.getColumn()), 2));
            Buffer_data.append(StringUtil.right("000" + Integer.toString(sf.getColorCode()), 3));	// color
            // Underscores are kept only when not in plain mode and either Blowfish is in use or
            // the terminal is not VT. connection2 settings are read only when neither plain nor
            // Blowfish applies.
            if (!this.isAclSession() && (this.isAltSessionMode() || (!connection2.getSettings().getEmulation().startsWith("VT")))) {
                Buffer_data.append(sf.getCompressed());
            } else {
                Buffer_data.append(sf.getCompressed().replace('_', ' '));
            }

            // add the 'header' string to the array...
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes("8859_1");
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionLevel() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_FieldUpdate(): " + x);
        }
    } 

    // returns the result code from the service when a size is given, else -1
    public int sendImage(int row, int column, int height, int width, int mode, long size, String imageName, String caption, String firstOption, String secondOption, boolean clearQueue) {
        // Stays -1 unless a size was given, the session is not paused, and a well-formed reply
        // arrived.
        int error = -1;
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Image()");
            if (clearQueue) {
                logger.send_to_log("esp_GUI_Image() - Clearing responseQueue");
                responseQueue.clear();
            }
            int sequence = nextSequence();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer_header = new StringBuffer();
            Buffer_header.append("AA");
            Buffer_header.append("~");
            Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer_header.append("~");
            Buffer_header.append("58");
            Buffer_header.append("~");

            // now build data...
            StringBuffer Buffer_data = new StringBuffer();
            // Column comes before row here, as in sendMenuBlockDefine, while sendFields and
            // sendFieldUpdate send row first.
            Buffer_data.append(StringUtil.right("000" + Integer.toString(column), 3));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00" + Integer.toString(row), 2));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("000" + Integer.toString(width), 3));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00" + Integer.toString(height), 2));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("0" + Integer.toString(mode), 1));
            Buffer_data.append('~');
            Buffer_data.append(StringUtil.right("00000000" + Long.toHexString(size), 8));
            Buffer_data.append('~');
            Buffer_data.append(caption.replace("~", "[hex 7E]").trim());
            Buffer_data.append('~');

            // use the cached image path when a size is given
            if (size > 0) {
                imageName = "imagecache/" + imageName;
            }
            Buffer_data.append(imageName.replace("~", "[hex 7E]").trim());
            // Options are appended only for a version of 14.01 or later, parsed from the first
            // five characters, so '14.02.1' gives 14.02. A version string that does not parse
            // throws before sendPacket, so no packet goes out.
            if (Double.parseDouble(StringUtil.left(this.getClientVersion(), 5)) >= 14.01) {
                // Both options are sent together when either first character is not '0'. An empty
                // option string throws here, and nothing is sent.
                if ((firstOption.charAt(0) != '0') || (secondOption.charAt(0) != '0')) {
                    Buffer_data.append('~');
                    Buffer_data.append(firstOption.charAt(0));
                    Buffer_data.append('~');
                    Buffer_data.append(secondOption.charAt(0));
                }
            }
            skip = Buffer_header.toString().getBytes();
            buff = Buffer_data.toString().getBytes();
            if (this.getProtocolVersion() >= 6004) {
                if (this.getEncryptionLevel() == 1) {
                    buff = this.transformIfEnabled(sequence, buff);
                }
            }
            byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
            System.arraycopy(skip, 0, tiny, 0, skip.length);

            // append the cmd buffer
            System.arraycopy(buff, 0, tiny, skip.length, buff.length);

            // construct message
            tiny[tiny.length - 1] = '~';  //append end tag
            this.sendPacket(tiny);

            // check to see if paused
            if (this.isPaused()) {
                return error;
            }

            // wait for response if the size > 0
            if (size > 0) {
                int timeout = 3000;
                logger.send_to_log("esp_GUI_Image() waiting for service response");
                byte[] response = this.awaitServiceResponse("58", timeout, clearQueue);

                // an AB reply to command 58 carries the result code
                if (response[0] == 'A' && response[1] == 'B' && response[7] == '5' && response[8] == '8') {
                    error = Integer.parseInt(new String(response, 10, 2));
                } else {
                    logger.send_to_log("esp_GUI_Image() received unexpected response: '" + new String(response) + "'");
                }
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Image(): " + x);
        }
        return error;
    }

    /**
     * Like sendButtons, under command 59. Consecutive labels sharing a name carry the name only on
     * the first of them in each packet.
     */
    public void sendLabels(ArrayList arraylist, boolean continued) {
        byte[] skip = null;
        byte[] buff = null;
        try {
            logger.send_to_log("esp_GUI_Labels()");
            if (arraylist == null) {
                return;
            }
            if (arraylist.size() == 0) {
                return;
            }

            // now build cmd...
            StringBuffer Buffer_data = new StringBuffer();
            String label = null;
            String lastLabel = "";
            for (int i = 0; i < arraylist.size(); i++) {

                // get each label in the list and build command...
                GraphicField f = (GraphicField) arraylist.get(i);
                StringBuffer Buffer_field = new StringBuffer();
                Buffer_field.append(StringUtil.right("000" + Integer.toString(f.getId()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(f.getCode()), 2));
                Buffer_field.append(StringUtil.right("000" + Integer.toString(f.getWidth()), 3));
                Buffer_field.append(StringUtil.right("00" + Integer.toString(f.getHeight()), 2));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getX()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getY()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getFlags()), 1));
                Buffer_field.append(StringUtil.right("0" + Integer.toString(f.getKind()), 1));
                // watch the last label to make sure we don't send contiguous labels with the same name
                label = f.getLabel();
                // A label equal to the one just before it in this packet is sent with an empty
                // name; the header and footer still follow.
                if (!label.equals(lastLabel)) {
                    Buffer_field.append(label.replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                    lastLabel = label;
                }

                // add the header and footer
                Buffer_field.append("~");
                Buffer_field.append(f.getHeader().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                Buffer_field.append("~");
                Buffer_field.append(f.getFooter().replace("~", "[hex 7E]").replace("|", "[hex 7C]"));
                if (Buffer_field.length() > 435) {
                    // case 1: label text will not fit in one message, so skip it
                    logger.send_to_log("esp_GUI_Labels(): Skipping label because API data size of " + Buffer_field.length() + " is larger than maximum packet size of 435.");
                    logger.send_to_log("esp_GUI_Labels(): TOO BIG - '" + Buffer_field.toString() + "'");
                } else if (Buffer_data.length() + Buffer_field.length() + 1 < 437) {
                    // case 2: labels fit nicely into one packet
                    if (Buffer_data.length() > 0) {
                        Buffer_data.append('|');	// separating characters
                    }
                    Buffer_data.append(Buffer_field);
                } else {
                    // case 3: labels will not all fit in one message, 
                    //         so construct header with what we have and send it
                    //         then process the current label again
                    StringBuffer Buffer_header = new StringBuffer();
                    Buffer_header.append("AA");
                    Buffer_header.append("~");
                    int sequence = nextSequence();
                    Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                    Buffer_header.append("~");
                    Buffer_header.append("59");
                    Buffer_header.append("~");
                    if (!continued) {				// first packet of the set
                        Buffer_header.append("1~");
                        continued = true;
                    } else {
                        Buffer_header.append("0~");
                    }

                    // add the 'header' string to the array...
                    skip = Buffer_header.toString().getBytes();
                    buff = Buffer_data.toString().getBytes();
                    if (this.getProtocolVersion() >= 6004) {
                        if (this.getEncryptionLevel() == 1) {
                            buff = this.transformIfEnabled(sequence, buff);
                        }
                    }
                    byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                    System.arraycopy(skip, 0, tiny, 0, skip.length);

                    // append the cmd buffer
                    System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                    // construct message
                    tiny[tiny.length - 1] = '~';  //append end tag
                    this.sendPacket(tiny);
                    // Clearing lastLabel means the label rebuilt after i-- keeps its name, so each
                    // packet starts with a named label instead of depending on one sent in an
                    // earlier packet.
                    lastLabel = "";
                    Buffer_data = new StringBuffer();
                    i--;
                }
            }

            // construct header for last loop....
            if (Buffer_data.length() > 0) {
                StringBuffer Buffer_header = new StringBuffer();
                Buffer_header.append("AA");
                Buffer_header.append("~");
                int sequence = nextSequence();
                Buffer_header.append(StringUtil.right("000" + Integer.toString(sequence), 3));
                Buffer_header.append("~");
                Buffer_header.append("59");
                Buffer_header.append("~");
                if (!continued) {				// first packet of the set
                    Buffer_header.append("1~");
                } else {
                    Buffer_header.append("0~");
                }

                // add the 'header' string to the array...
                skip = Buffer_header.toString().getBytes();
                buff = Buffer_data.toString().getBytes();
                if (this.getProtocolVersion() >= 6004) {
                    if (this.getEncryptionLevel() == 1) {
                        buff = this.transformIfEnabled(sequence, buff);
                    }
                }
                byte[] tiny = new byte[skip.length + buff.length + 1];   // data + end tag
                System.arraycopy(skip, 0, tiny, 0, skip.length);

                // append the cmd buffer
                System.arraycopy(buff, 0, tiny, skip.length, buff.length);

                // construct message
                tiny[tiny.length - 1] = '~';  //append end tag
                this.sendPacket(tiny);
            }

        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_Labels(): " + x);
        }
    }

    // tells the client to define a menu block
    public void sendMenuBlockDefine(FieldCapture c) {
        try {
            logger.send_to_log("esp_GUI_MenuBlock_Define()");
            if (c == null) {
                return;
            }

            int sequence = nextSequence();

            // header: AA~<sequence>~<command>~
            StringBuffer Buffer = new StringBuffer();
            Buffer.append("AA");
            Buffer.append("~");
            Buffer.append(StringUtil.right("000" + Integer.toString(sequence), 3));
            Buffer.append("~");
            Buffer.append("66");					// sub command
            Buffer.append("~");

            // now build data...
            Buffer.append(StringUtil.right("000" + Integer.toString(c.getStartCol()), 3));
            Buffer.append(StringUtil.right("00" + Integer.toString(c.getStartRow()), 2));
            Buffer.append(StringUtil.right("000" + Integer.toString(c.getWidth()), 3));
            Buffer.append(StringUtil.right("00" + Integer.toString(c.getLength2()), 2));
            Buffer.append(c.name);
            Buffer.append("~");

            //Send string
            this.sendString(Buffer.toString());
        } catch (Exception x) {
            logger.system_out_write("Acme Handler exception in esp_GUI_MenuBlock_Define(): " + x);
        }
    }
    private boolean            recEncrypted      = false;
    private int                altSessionState   = 0;
    private String             currentText       = "";
    private boolean            showLog           = true;
    private boolean            isIpod            = false;
    private String             lastText          = "";
    private boolean            bfReady           = false;
    private boolean            showKbd           = false;
    private boolean            isMP100           = false;
    public static final int    LEVEL_BASIC       = 1;
   public class CaptionVariable
   {
       private int row = 0;
       private int column = 0;
       private String name = "";
       private String value = "";
       public CaptionVariable(int row, int col, String name, String value) { 
           this.row = row;
           this.column = col;
           this.name = name;
           this.value = value;            
       }
       public int getRow() { return row; }
       public String getName2() { return name; }
       public String getValue() { return value; }
       public int getColumn() { return column; }
       public void setName(String name) { this.name = name; }
       public void setValue(String value) { this.value = value; }

		public String getName()
		{
			return name;
		}
   }

	public void sendMenuItems(int menuNumber, int type, ArrayList items)
	{
		try
		{
			final int maxMessageSize = 437;

			logger.send_to_log("esp_GUI_MenuBlock_Items()");

			StringBuffer msg		= new StringBuffer();
			StringBuffer encryptable	= new StringBuffer();
			byte[] encryptedBytes;
			byte[] byteMessage;
			byte[] finalByteMessage;
			int seqNum = 0;
			int itemIndex = 0;

			for(int i = 0; i < items.size(); i++)
			{
				// '~' delimits frame fields and '|' separates items, so both are escaped before
				// the item is measured or appended.
				String nextItem = ((String)(items.get(i))).replace("~", "[hex 7E]").replace("|", "[hex 7C]");

				// The +1 reserves room for the '|' separator, even for the first item. Items are
				// measured after escaping, so the escape text counts toward the 437-character
				// payload limit.
				if(nextItem.length() + encryptable.length() + 1 < maxMessageSize)
				{
					if(encryptable.length() > 0)
						encryptable.append('|');

					// The length check above used the original empty item. It is replaced by a
					// single space so that two separators never sit next to each other.
					if(nextItem.length() == 0)
						nextItem = " ";

					encryptable.append(nextItem);
				}
				else
				{
					msg.append("AA~");
					seqNum = nextSequence();
					msg.append(StringUtil.right("000" + Integer.toString(seqNum),3));
					msg.append("~67~");
					msg.append(StringUtil.right("000" + Integer.toString(type),3));
					msg.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
					msg.append(StringUtil.right("00" + Integer.toString(itemIndex),2));

					byteMessage = msg.toString().getBytes();

					encryptedBytes = encryptable.toString().getBytes();

					// Only clients at build 6004 or later with cipher level 1 (LEVEL_BASIC) get a
					// transformed payload. The header stays plain text. The transform is keyed by
					// the same sequence number placed in the header.
					if((this.getProtocolVersion() >= 6004) && (getEncryptionLevel() == 1))
					{
						encryptedBytes = transformIfEnabled(seqNum, encryptedBytes);
					}

					// Frame layout: "AA~sss~67~" + 3-digit type + 2-digit menu + 2-digit index,
					// then the payload, then a closing '~'. There is no '~' between header and
					// payload.
					finalByteMessage = new byte[byteMessage.length + encryptedBytes.length + 1];
					System.arraycopy(byteMessage,		0,		finalByteMessage, 0,						byteMessage.length);
					System.arraycopy(encryptedBytes,	0,		finalByteMessage, byteMessage.length,	encryptedBytes.length);
					finalByteMessage[finalByteMessage.length - 1] = (byte) '~';

					sendPacket(finalByteMessage);

					msg				= new StringBuffer();
					encryptable		= new StringBuffer();

					// The item that did not fit is processed again for the next block
					i--;
					itemIndex = i;
				}
			}

			// The last partial block is sent here. An empty items list sends nothing.
			if(encryptable.length() > 0)
			{
				msg.append("AA~");
				seqNum = nextSequence();
				msg.append(StringUtil.right("000" + Integer.toString(seqNum),3));
				msg.append("~67~");
				msg.append(StringUtil.right("000" + Integer.toString(type),3));
				msg.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
				msg.append(StringUtil.right("00" + Integer.toString(itemIndex),2));

				byteMessage = msg.toString().getBytes();

				encryptedBytes		= encryptable.toString().getBytes();

				if((this.getProtocolVersion() >= 6004) && (getEncryptionLevel() == 1))
				{
					encryptedBytes = transformIfEnabled(seqNum, encryptedBytes);
				}

				finalByteMessage = new byte[byteMessage.length + encryptedBytes.length + 1];
				System.arraycopy(byteMessage,		0,		finalByteMessage, 0,						byteMessage.length);
				System.arraycopy(encryptedBytes,	0,		finalByteMessage, byteMessage.length,	encryptedBytes.length);
				finalByteMessage[finalByteMessage.length - 1] = (byte) '~';

				sendPacket(finalByteMessage);
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_MenuBlock_Items(): " + e);
		}
	}

	public void sendMenuSelect(int menuNumber, int type, int item)
	{
		try
		{
			logger.send_to_log("esp_GUI_MenuBlock_Select()");

			int seqNum				= nextSequence();
			StringBuffer byteMessage	= new StringBuffer();

			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(seqNum),3));
			byteMessage.append("~68~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(type),3));
			byteMessage.append(StringUtil.right("00" + Integer.toString(menuNumber),2));
			byteMessage.append(StringUtil.right("00" + Integer.toString(item),2));
			byteMessage.append("~");

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_MenuBlock_Select(): " + e);
		}
	}

	public void sendOiaStatus(boolean respectRequestToSend, boolean connectionsInhibited, boolean insertOn, boolean systemLocked,
	                          char audibleAlarm, int rowCursor, int colCursor, int eclTextState, int msgWaitIcon)
	{
		try
		{
			logger.send_to_log("esp_GUI_OIA()");

			StringBuffer byteMessage = new StringBuffer();

			// Payload layout: four '1'/'0' flags, the alarm character, then row (2), column (3),
			// text state (2) and message icon (3). Example: true,false,false,true,'N',5,12,0,0
			// gives "1001N05012000000".
			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
			byteMessage.append("~54~");

			if(respectRequestToSend)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(connectionsInhibited)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(insertOn)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			if(systemLocked)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			byteMessage.append(audibleAlarm);
			byteMessage.append(StringUtil.right("00" + rowCursor,2));
			byteMessage.append(StringUtil.right("000" + colCursor,3));
			byteMessage.append(StringUtil.right("00" + eclTextState,2));
			byteMessage.append(StringUtil.right("000" + msgWaitIcon,3));

			byteMessage.append("~");

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_OIA(): " + e);
		}
	}

	public void sendRemoveItems(ArrayList siList, ArrayList tsList, ArrayList cList, ArrayList gList, ArrayList fList)
	{
		try
		{
			logger.send_to_log("esp_GUI_Remove()");

			// One running frame and one firstMessage flag are shared across all five lists.
			// Removals of different kinds can therefore be packed into the same "55" frame.
			boolean firstMessage	= true;

			StringBuffer byteMessage = new StringBuffer();

			if((siList != null) && (siList.size() > 0))
			{
				for(int i = 0; i < siList.size(); i++)
				{
					ScreenField field = (ScreenField)siList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + (Integer.toString(nextSequence())),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(field.getRow()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(field.getAttribute()),2));
						firstMessage = false;
					}
					else
					{
						// Each entry is 5 characters, a 3-digit id and a 2-digit type. When the
						// next entry would reach 450, the frame is closed, sent, and the current
						// entry is retried as the first entry of a new frame.
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(field.getRow()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(field.getAttribute()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage = new StringBuffer();
							firstMessage = true;

							i--;
						}
					}
				}
			}

			if((tsList != null) && (tsList.size() > 0))
			{
				for(int i = 0; i < tsList.size(); i++)
				{
					TapSpot tSpot = (TapSpot)tsList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(tSpot.getId()),3));
						// Tap spots send their pfk in the 2-digit type slot.
						byteMessage.append(StringUtil.right("00" + Integer.toString(tSpot.getPfk()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(tSpot.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(tSpot.getPfk()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((cList != null) && (cList.size() > 0))
			{
				for(int i = 0; i < cList.size(); i++)
				{
					CaptionVariable cv = (CaptionVariable)cList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
						byteMessage.append("~55~");
						// Caption variables fill the same 3+2 slot with row and column instead of
						// id and type.
						byteMessage.append(StringUtil.right("000" + Integer.toString(cv.getRow()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(cv.getColumn()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(cv.getRow()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(cv.getColumn()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((gList != null) && (gList.size() > 0))
			{
				for(int i = 0; i < gList.size(); i++)
				{
					GraphicField gField = (GraphicField)gList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(gField.getId()),3));
						byteMessage.append(StringUtil.right("00" + Integer.toString(gField.getKind()),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(gField.getId()),3));
							byteMessage.append(StringUtil.right("00" + Integer.toString(gField.getKind()),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			if((fList != null) && (fList.size() > 0))
			{
				for(int i = 0; i < fList.size(); i++)
				{
					FieldCapture fc = (FieldCapture)fList.get(i);

					if(firstMessage)
					{
						byteMessage.append("AA~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
						byteMessage.append("~55~");
						byteMessage.append(StringUtil.right("000" + Integer.toString(fc.getMatchIndex()),3));
						byteMessage.append(StringUtil.right("00" + fc.getType(),2));
						firstMessage = false;
					}
					else
					{
						if(byteMessage.length() + 5 < 450)
						{
							byteMessage.append(StringUtil.right("000" + Integer.toString(fc.getMatchIndex()),3));
							byteMessage.append(StringUtil.right("00" + fc.getType(),2));
						}
						else
						{
							byteMessage.append("~");

							sendString(byteMessage.toString());

							byteMessage		= new StringBuffer();
							firstMessage	= true;

							i--;
						}
					}
				}
			}

			// A frame is still open only if at least one entry was written. All-null or all-empty
			// lists send nothing.
			if(!firstMessage)
			{
				byteMessage.append("~");

				sendString(byteMessage.toString());
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_Remove(): " + e);
		}
	}

	public void sendGuiSetup(boolean hasForms, char fieldMarker, String primaryValue, String secondaryValue)
	{
		try
		{
			logger.send_to_log("esp_GUI_Setup()");

			StringBuffer byteMessage = new StringBuffer();

			byteMessage.append("AA~");
			byteMessage.append(StringUtil.right("000" + Integer.toString(nextSequence()),3));
			byteMessage.append("~50~");

			if(hasForms)
				byteMessage.append('1');
			else
				byteMessage.append('0');

			byteMessage.append('~');
			byteMessage.append(fieldMarker);
			byteMessage.append('~');
			// Both values are sent as 6-character fields. Example: "42" becomes "000042".
			byteMessage.append(StringUtil.right("000000" + primaryValue,6));
			byteMessage.append('~');
			byteMessage.append(StringUtil.right("000000" + secondaryValue,6));
			byteMessage.append('~');

			sendString(byteMessage.toString());
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_GUI_Setup(): " + e);
		}
	}

	public boolean addMenuItem(int handle, int position, String menuEntry)
	{
		try
		{
			logger.send_to_log("esp_MenuAddItem()");

			StringBuffer byteMessage = new StringBuffer(20);

			// Each replace starts exactly at the current buffer length, so it behaves as an
			// append. This only holds while every field keeps its fixed width. A wider field would
			// shift the offsets, so later calls would overwrite text or throw. Example: handle 3,
			// position 1, entry "Pick" gives "AA~007~22~03~01~004~Pick~".
			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
			byteMessage.replace(6, 9, "~22~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(handle), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(position), 2));
			byteMessage.replace(15, 15, "~");
			byteMessage.replace(16, 18, StringUtil.right("000" + Integer.toString(menuEntry.length()), 3));
			byteMessage.replace(19, 19, "~");

			sendString(byteMessage.toString() + menuEntry + "~");

			byte[] response;

			response	= awaitServiceResponse("22", 5000, false);

			// A reply must begin "AB", with the command code at bytes 7-8 and the result at bytes
			// 10-11, as in "AB~sss~22~rr". A "TIMEOUT" reply fails at the first byte. A reply too
			// short to reach byte 8 throws, which is caught below and returns false.
			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '2')
			{
				logger.send_to_log("esp_MenuAddItem() received unexpected response: '" + new String(response) + "'");
				return false;
			}

			// Only a result of 0 counts as success. A non-numeric result throws
			// NumberFormatException and returns false.
			if(Integer.parseInt((new String(response, 10, 2)).trim()) == 0)
				return true;
			else
				return false;
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuAddItem(): " + ioe);
			return false;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuAddItem(): " + e);
			return false;
		}
		catch(Throwable t)
		{
			return false;
		}
	}

	public int createMenu(int menuNumber, int banner, int second, int type, int title, boolean talk, String menuEntry)
	{
		try
		{
			logger.send_to_log("esp_MenuCreate()");

			String ePrompt = "0";

			// Speech for the menu text is sent before the menu itself whenever the TTS engine
			// setting is not "0".
			if(!getTtsEngine().equals("0"))
				sendVoiceSupport("TTS", menuEntry);

			// Type is capped so it fits its 2-digit field. The other numeric fields are not
			// capped.
			if(type > 99)
				type = 99;

			if(talk)
				ePrompt = "1";

			StringBuffer byteMessage = new StringBuffer(30);

			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
			byteMessage.replace(6, 9, "~21~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(menuNumber), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(banner), 2));
			byteMessage.replace(15, 15, "~");
			byteMessage.replace(16, 17, StringUtil.right("00" + Integer.toString(second), 2));
			byteMessage.replace(18, 18, "~");
			byteMessage.replace(19, 20, StringUtil.right("00" + Integer.toString(type), 2));
			byteMessage.replace(21, 21, "~");
			byteMessage.replace(22, 23, StringUtil.right("00" + Integer.toString(title), 2));
			byteMessage.replace(24, 24, "~");
			byteMessage.replace(25, 25, ePrompt);
			byteMessage.replace(26, 26, "~");
			// Here the entry length has 2 digits, while addMenuItem uses 3.
			byteMessage.replace(27, 28, StringUtil.right("00" + Integer.toString(menuEntry.length()), 2));
			byteMessage.replace(29, 29, "~");

			sendString(byteMessage.toString() + menuEntry + "~");

			byte[] response;

			response	= awaitServiceResponse("21", 10000, false);

			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '1')
			{
				logger.send_to_log("esp_MenuCreate() received unexpected response: '" + new String(response) + "'");
				return -1;
			}

			String handle = (new String(response, 10, 2)).trim();

			// A negative handle is reported as -1, the same value used for every failure.
			if(Integer.parseInt(handle) < 0)
				return -1;
			else
				return Integer.parseInt(handle);
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuCreate(): " + ioe);
			return -1;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuCreate(): " + e);
			return -1;
		}
		catch(Throwable t)
		{
			return -1;
		}
	}

	public int executeMenu(int handle, int banner, int timeout)
	{
		try
		{
			logger.send_to_log("esp_MenuExec()");

			StringBuffer byteMessage = new StringBuffer(16);

			byteMessage.replace(0, 2, "AA~");
			byteMessage.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
			byteMessage.replace(6, 9, "~23~");
			byteMessage.replace(10, 11, StringUtil.right("00" + Integer.toString(handle), 2));
			byteMessage.replace(12, 12, "~");
			byteMessage.replace(13, 14, StringUtil.right("00" + Integer.toString(banner), 2));
			byteMessage.replace(15, 15, "~");

			sendString(byteMessage.toString());

			String response2 = "";
			byte[] response;

			response	= awaitServiceResponse("23", timeout, false);
			response2	= new String(response);

			// A "TIMEOUT" reply with a positive timeout means inactivity and returns -2. With a
			// timeout of 0 or less it returns -1. Example: 300000 ms is reported as 300 seconds.
			if(response2.toString().equals("TIMEOUT"))
			{
				if(timeout > 0)
				{
					getLogger().send_to_log("Session for " + this.getSessionName() + " has encountered an inactivity timeout of " + timeout / 1000 + " seconds. This session is being terminated by TalteLor due to inactivity.");
					logger.alert_write("warning", "The session for " + this.getSessionName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " +  timeout/1000 + " seconds and the session has been terminated.");
					return -2;
				}

				logger.send_to_log("esp_MenuExec() received unexpected response: '" + response2 + "'");
				return -1;
			}

			if(response[0] != 'A' || response[1] != 'B' || response[7] != '2' || response[8] != '3')
			{
				logger.send_to_log("esp_MenuExec() received unexpected response: '" + response2 + "'");
				return -1;
			}

			String handle2 = (new String(response, 10, 2)).trim();

			// The selection is read from bytes 10-11 of the reply. A non-numeric value throws and
			// returns -2.
			return Integer.parseInt(handle2);
		}
		catch(IOException ioe)
		{
			logger.system_out_write("TalteLor Handler IOException in esp_MenuExec(): " + ioe);
			return -2;
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLor Handler exception in esp_MenuExec(): " + e);
			return -2;
		}
		catch(Throwable t)
		{
			return -1;
		}
	}

	public void sendMnemonicCommand(String command, boolean action)
	{
		String newCommandPart1 = "";
		// A browser session has no host session: its own mnemonics (smart tiles) take the command.
		if (isClosing())
		{
			sessionWorker.processCustomMnemonics(command);
			return;
		}

		try
		{
			getConnection2().getLogger().send_to_log("esp_SendMnemonicCommand: Processing mnemonic '" + command + "'");

			// VT emulations other than VT-SMARTTE have their mnemonic converted first
			if(getConnection2().getSettings().getEmulation().startsWith("VT") && !getConnection2().getSettings().getEmulation().equals("VT-SMARTTE"))
				command = EspUtility.convertVtpfMnemonic(logger, command);

			command = substituteUserVariables(EspUtility.processSubstitutions(command, this.getClientLocalIp().trim(), this.getDeviceName(), this.getMacAddress(), this.getUsername(), this.getDeviceId(), this.getDeviceModel(), logger, this.getCaptureList()));
			newCommandPart1 = getConnection2().processCustomMnemonics4(command);

			// Custom mnemonics and the voice script can each reduce the command to an empty
			// string. In that case nothing is sent to the host.
			if(newCommandPart1.length() > 0)
			{
				newCommandPart1 = getConnection2().parseVoiceScript4(newCommandPart1, action);

				if(newCommandPart1.length() > 0)
				{
					// An ESC-led command goes through the VT data stream when a VT object exists.
					// Otherwise it is sent as keys through the presentation space.
					if(newCommandPart1.charAt(0) == '\u001B')
					{
						if(getConnection2().getVTObject() == null)
						{
							getConnection2().getLogger().send_to_log("esp_SendMnemonicCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
							getConnection2().getEclSession().GetPS().SendKeys(newCommandPart1);
						}
						else
						{
							getConnection2().getLogger().send_to_log("esp_SendMnemonicCommand() is using DataStream.send('" + newCommandPart1 + "') to host.");
							getConnection2().getVTObject().send(newCommandPart1);
						}
					}
					else
					{
						getConnection2().getLogger().send_to_log("esp_SendMnemonicCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
						getConnection2().getEclSession().GetPS().SendKeys(newCommandPart1);
					}
				}
			}
		}
		catch(ECLErr e)
		{
			getConnection2().getLogger().system_out_write("TalteLor Handler ECL Error in esp_SendMnemonicCommand: " + e);
		}
		catch(Exception e)
		{
			getConnection2().getLogger().system_out_write("TalteLor Handler Exception in esp_SendMnemonicCommand: " + e);
		}
		finally
		{
			getConnection2().getLogger().send_to_log("esp_SendMnemonicCommand: Processing completed.");
		}
	}

	public void sendTaclMnemonic(String mnemonic, boolean getResponse)
	{
		String newCommandPart1 = "";

		try
		{
			getAltSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Processing mnemonic '" + mnemonic + "'");

			// Substitutions here use the TACL session's regex groups instead of the session's
			// substitution list.
			mnemonic = substituteUserVariables(EspUtility.processSubstitutions(mnemonic, this.getClientLocalIp().trim(), this.getDeviceName(), this.getMacAddress(), this.getUsername(), this.getDeviceId(), this.getDeviceModel(), logger, this.getAltSession().getRegexGroups()));
			newCommandPart1 = getAltSession().processCustomMnemonics3(mnemonic);

			if(newCommandPart1.length() > 0)
			{
				newCommandPart1 = getAltSession().parseVoiceScript3(newCommandPart1, getResponse);

				if(newCommandPart1.length() > 0)
				{
					getAltSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Sending mnemonic '" + newCommandPart1 + "' to host.");
					getAltSession().getTclSession().GetPS().sendKeys(newCommandPart1);
				}
			}
		}
		catch(Exception e)
		{
			getAltSession().getLogger().system_out_write("TalteLor Handler Exception in esp_SendMnemonicTACLCommand: " + e);
		}
		finally
		{
			getAltSession().getLogger().send_to_log("esp_SendMnemonicTACLCommand: Processing completed.");
		}
	}
	private boolean securityReady = false;
	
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
	  getAclHandler().getLogger().send_to_log("esp_SendMnemonicVTACLCommand: Processing mnemonic '" + 
	  paramString + "'");

	  // Substitutions are resolved first. Formatting, custom mnemonics and the voice script then
	  // run on the result in that order.
	  str1 = 
	    substituteUserVariables(EspUtility.processSubstitutions(paramString, 
	    getClientLocalIp().trim(), getDeviceName(), 
	    getMacAddress(), 
	    getUsername(), 
	    getDeviceId(), 
	    getHostName(), 
	    logger, getAclHandler().getMessageList()));
	  str2 = getAclHandler().processCustomMnemonics2(str1);
	  // Empty output at either stage sends nothing.
	  if (str2.length() > 0) {

	    String myScript = getAclHandler().parseVoiceScript2(str2,paramBoolean2);

	    if (myScript.length() > 0)
	    {
	      getAclHandler().getLogger().send_to_log("esp_SendMnemonicVTACLCommand: Sending mnemonic '" 
	        + myScript + "' to host.");
	      getAclHandler().getSession().GetPS().sendKeys(myScript);
	    }
	  }
	}
	catch (Exception localException) {
	  // Exceptions are only logged, so the caller cannot tell whether any keys were sent.
	  getAclHandler().getLogger().system_out_write(
	    "Contoso Handler Exception in esp_SendMnemonicVTACLCommand: " + 
	    localException);
	}
	finally {
	  getAclHandler().getLogger().send_to_log(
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
		  // StringUtil.right keeps the last 3 characters, so sequence 7 becomes "007" and 1234
		  // becomes "234".
		  localStringBuffer.append(StringUtil.right(new StringBuilder("000").append(Integer.toString(seq)).toString(), 
		    3));
		  // The name field that follows is padded or cut to exactly 6 characters, so "AB" is sent
		  // as "AB    " and longer names lose their tail.
		  localStringBuffer.append("~38~");
		  
		  // First parameter is padded with spaces to 6 characters.
		  localStringBuffer.append(StringUtil.left(new StringBuilder(paramString).append("      ").toString(), 6));
		  // Numeric fields below keep only their lowest digits. A count of 1234567 in the 6-digit
		  // field is sent as "234567", and 12 in a 1-digit field as "2".
		  localStringBuffer.append('~');

		  // Second parameter is a 6 digit number.
		  localStringBuffer.append(StringUtil.right(new StringBuilder("000000").append(Long.toString(paramLong)).toString(), 
		    6));
		  localStringBuffer.append('~');

		  // Third parameter is a 1 digit number.
		  localStringBuffer.append(StringUtil.right(new StringBuilder("0").append(Integer.toString(paramInt1)).toString(), 
		    1));
		  localStringBuffer.append('~');

		  // Fourth parameter is a character.
		  localStringBuffer.append(paramChar);
		  localStringBuffer.append('~');

		  // Fifth parameter is a 1 digit number.
		  localStringBuffer.append(StringUtil.right(new StringBuilder("0").append(Integer.toString(paramInt2)).toString(), 
		    1));
		  localStringBuffer.append('~');

		  // Sixth parameter is a character.
		  localStringBuffer.append(paramChar2);
		  localStringBuffer.append('~');

		  // Seventh parameter is a 3 digit number.
		  localStringBuffer.append(StringUtil.right(new StringBuilder("000").append(Integer.toString(paramInt3)).toString(), 
		    3));
		  localStringBuffer.append('~');

		  // Eighth parameter is a character.
		  localStringBuffer.append(paramChar1);
		  localStringBuffer.append('~');

		  // Ninth parameter is a 6 digit number.
		  localStringBuffer.append(StringUtil.right(new StringBuilder("000000").append(Integer.toString(paramInt5)).toString(), 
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
	    localStringBuffer2.replace(3, 5, StringUtil.right(new StringBuilder("000").append(Integer.toString(sequence)).toString(), 3));
	    localStringBuffer2.replace(6, 9, "~39~");
	    // Data length as 4 digits
	    localStringBuffer2.replace(10, 13, 
	        StringUtil.right(new StringBuilder("0000").append(Integer.toString(localStringBuffer1.length())).toString(), 4));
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
	    		getProtocolVersion() >= 6004 && getEncryptionLevel() == 1 ) {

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
	      StringUtil.right(new StringBuilder("000").append(Integer.toString(nextSequence())).toString(), 3));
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
					// blowfishRotateKey() reports a rotation, before the packet is handled.
					if ((getEncryptionLevel() == 2 || getEncryptionLevel() == 3) && cipherKey != null) {
						if (blowfishRotateKey()) {
							this.setSharedKey(cipherKey);
						}
					}

					// "AF~0~" and "AE~0~" switch verbose on and off around the checkSession test.
					// A sleep packet leaves verbose off even if checkSession just turned it on.
					if (packet[0] == 'A' && packet[1] == 'F' &&	packet[2] == '~' && packet[3] == '0' && packet[4] == '~') {
						logger.send_to_log("Client has woke up.");
						setLogEnabled(true);
					} 
					
					if (!checkSession()) {
						logger.send_to_log("Client activity while asleep.");
						setLogEnabled(true);
					} 

					
					if (packet[0] == 'A' && packet[1] == 'E' &&	packet[2] == '~' && packet[3] == '0' && packet[4] == '~') {
						logger.send_to_log("Client has gone to sleep.");
						setLogEnabled(false);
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
					if (parseKeyInput(packet) || parseScanInput2(packet) || parseMouseInput2(packet)
							|| parseMnemonicCommand2(packet) || parseVoiceCommand2(packet) || parseCursorPosition(packet)) {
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

						parseLongData(packet);
						if (packet[0] == 'A' && packet[1] == 'B' && 
								packet[7] == '4' && packet[8] == '0') {
							// espPrintClose RESPONSE 40
							logger.send_to_log("esp_PrintClose() service response received: " + new String(packet));

							// The fail mnemonic is the default. It is replaced only when the 40
							// response carries "00" at bytes 10-11.
							String strMnemonic = EspUtility.processSubstitutions(failMnemonic, getClientLocalIp().trim(), getDeviceName(), 
									getMacAddress(), 
									getUsername(), 
									getDeviceId(), 
									getHostName(),
									logger, getCaptureList());
							
							if (packet[10] == '0' && packet[11] == '0'){
								strMnemonic = EspUtility.processSubstitutions(successMnemonic, getClientLocalIp().trim(), getDeviceName(), 
										getMacAddress(), 
										getUsername(), 
										getDeviceId(), 
										getHostName(),
										logger, getCaptureList());
							}
							setBusy(false);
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
								getLastPort() + ".");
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
					setLogEnabled(true);
				}

				if (!checkSession()) {
					logger.send_to_log("Client activity while asleep.");
					setLogEnabled(true);
				}

				if (new String(packet).equals("AE~0~")) {
					logger.send_to_log("Client has gone to sleep.");
					setLogEnabled(false);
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
							getLastPort() + ".");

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
						String number = StringUtil.right("000" + (String) paramVector1.elementAt(n), 3);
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
					header.replace(3, 5, StringUtil.right("000" + Integer.toString(sequence), 3));
					header.replace(6, 9, "~41~");
					header.replace(10, 11, StringUtil.right("00" + Integer.toString(count), 2));
					header.replace(12, 12, "~");
					header.replace(13, 26, date);
					header.replace(27, 27, "~");
					// The length leaves out the final "~" of the last entry. Entries "005Y~" and
					// "012ABC~" make a 12-character body and send "011".
					header.replace(28, 30, StringUtil.right("000" + Integer.toString(localStringBuffer.length() - 1), 3));
					header.replace(31, 31, "~");
					byte[] pre = header.toString().getBytes();
					byte[] body = localStringBuffer.toString().getBytes();
					// Unlike printWrite, this transform depends only on the link mode.
					if (getEncryptionLevel() == 1) {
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
	private String clientVersion1 = "";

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
				lnSessionNumber = nextSequence();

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
				lsBuffer.replace(3, 5, StringUtil.right("000" + Integer.toString(lnSessionNumber), 3));
				lsBuffer.replace(6, 9, "~60~");
				lsBuffer.replace(10, 12, StringUtil.right("000" + Integer.toString(pnRows), 3));
				lsBuffer.replace(13, 13, "~");
				lsBuffer.replace(14, 16, StringUtil.right("000" + Integer.toString(pnCols), 3));
				lsBuffer.replace(17, 17, "~");
				// The length field holds the size of the packet after compression and any
				// encryption, not the size of the raw screen text. It is four digits wide.
				lsBuffer.replace(18, 21, StringUtil.right("0000" + Integer.toString(lsPacket.length), 4));
				lsBuffer.replace(22, 22, "~");
				lsBuffer.replace(23, 25, StringUtil.right("000" + Integer.toString(pnStart), 3));
				lsBuffer.replace(26, 26, "~");
				lsBuffer.replace(27, 29, StringUtil.right("000" + Integer.toString(pnLines), 3));
				lsBuffer.replace(30, 30, "~");
				// Only the last digit of pnCap fits in this one-character field.
				lsBuffer.replace(31, 31, StringUtil.right("0" + Integer.toString(pnCap), 1));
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
			lnLastSendTime = getLastTime();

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
						lsLocalFile = StringUtil.left(lsText, lnThisPosition);
						// Everything after the '|' is kept. For "a.txt|/d/a.txt" the position is 5
						// and the length 14, which leaves the 8 characters "/d/a.txt".
						lsSendFile = StringUtil.right(lsText, lsText.length() - lnThisPosition - 1);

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
							laText = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', getDisplayWidth() - 15));
							laText.append(" File Transfer " + StringUtil.repeat(' ', getDisplayWidth() - 15));
							sendXYPrintC(
								0,
								0,
								laText.toString(),
								2,
								0,
								0,
								3);
							sendXYPrintC(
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
			else if (blowfishKeys[0] == null || blowfishKeys[0].length() == 0) {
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
			else if (blowfishKeys[0] == null || blowfishKeys[0].length() == 0) {
				logger.send_to_log("esp_SetDeviceConfig() " + "Twofish Key 1 is null, using Level 1 instead.");
				setFailureCount(1);
			}
		}
		buffer = new StringBuffer();
		buffer.append("AA~");
		buffer.append(StringUtil.right("000" + Integer.toString(nextSequence()), 3));
		buffer.append("~20~");
		buffer.append(StringUtil.right("0000" + Integer.toString(getBlockSize()), 4));
		buffer.append("~");
		buffer.append(StringUtil.right("000" + Integer.toString(getRowCount()), 3));
		buffer.append("~");
		// The level field is only sent above version 1001. The next flags are only sent from
		// version 6005 on.
		if (getProtocolVersion() > 1001) {
			buffer.append(Integer.toString(getEncryptionLevel()));
			buffer.append("~");
		}
		if (getProtocolVersion() >= 6005) {
			if(isForceSend() && isLogEnabled() && !wasConnected())
				buffer.append("1~");
			else
				buffer.append("0~");
			if(isWaiting())
				buffer.append("1~");
			else
				buffer.append("0~");
			// The SpeechLink flag (cursorEnabled) is only added when the device reports voice support "3".
			if ( getTtsEngine().equals("3")) {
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
		lsHeader.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
		lsHeader.replace(6, 9, "~37~");
		lsHeader.replace(10, 12, StringUtil.right("000" + Integer.toString(pnCols), 3));
		lsHeader.replace(13, 13, "~");
		lsHeader.replace(14, 16, StringUtil.right("000" + Integer.toString(pnRows), 3));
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
			buffer.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
			buffer.replace(6, 9, "~47~");
			sendString(buffer.toString() + psKey + "~");
			// The key is sent to the device before the local cipher is set up with it. Each setup
			// failure logs a fall-back to Level 1 and calls setFailureCount(1).
			if (setCurrentBlowfishKey(null)) {
				if (getEncryptionLevel() == LEVEL_BLOWFISH) {
					if (!blowfishInitializeKey()) {
						logger.send_to_log(
							"esp_SetSharedKey() " 
							+ "blowfish_Initialize() failed, using Level 1 encryption");
						setFailureCount(1);
					}
				} else {
					if (!twofishInitializeKey()) {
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
		buffer.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));

		// Block size is 8 for version 6002 and up, 16 below
		if (getProtocolVersion() >= 6002) {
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
		initSessionKey(lsTime);

		// Initialize the encryption key locally
		if (getEncryptionLevel() == LEVEL_BLOWFISH || getEncryptionLevel() == CIPHER_TWOFISH) {
			try {
				lsEncKey = new String(getKeyBytes(), "8859_1");
				if (setCurrentBlowfishKey(lsEncKey)) {
					if (getEncryptionLevel() == LEVEL_BLOWFISH) {
						if (blowfishInitializeKey()) {
							// The shared key sent is the current Blowfish key, at keyIndex2.
							if (!setSharedKey(blowfishKeys[keyIndex2])) {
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
						if (twofishInitializeKey()) {
							if (!setSharedKey(blowfishKeys[keyIndex2])) {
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
			buffer.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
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
		String lsToDevice = EspUtility.processSubstitutions(
			psURL,
			this.getClientLocalIp().trim(),
			this.getDeviceName(),
			this.getMacAddress(),
			this.getUsername(),
			this.getDeviceId(),
			this.getDeviceModel(),
			logger,
			this.getCaptureList())
		.replace("~", "%7E");

		//	Build the message
		StringBuffer lsHeader = new StringBuffer(14);
		lsHeader.replace(0, 2, "AA~");
		lsHeader.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
		lsHeader.replace(6, 9, "~62~");
		// The length is counted in characters of the escaped request and sent as three digits.
		lsHeader.replace(10, 12, StringUtil.right("000" + Integer.toString(lsToDevice.length()), 3));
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
		lsHeader.replace(3, 5, StringUtil.right("000" + Integer.toString(nextSequence()), 3));
		lsHeader.replace(6, 9, "~42~");
		// Each field must fill its full width, so the next replace starts at the buffer's current
		// length. The message is 24 characters.
		lsHeader.replace(10, 10, StringUtil.left(psControlFlag, 1));
		lsHeader.replace(11, 11, "~");
		lsHeader.replace(12, 16, StringUtil.left(psExt, 5));
		lsHeader.replace(17, 17, "~");
		lsHeader.replace(18, 22, StringUtil.left(psExtPin, 5));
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
                lsBuffer.append(StringUtil.right("000" + Integer.toString(loButton.getCol()), 3));
                lsBuffer.append(StringUtil.right("00" + Integer.toString(loButton.getRow()), 2));
                lsBuffer.append(StringUtil.right("000" + Integer.toString(loButton.getWidth()), 3));
                lsBuffer.append(StringUtil.right("00" + Integer.toString(loButton.getHeight()), 2));
                lsBuffer.append(loButton.getFont());
                if (loButton.isMenu())
                	lsBuffer.append("1");
                else 
                	lsBuffer.append("0");
                if (loButton.isKeyboard())
                	lsBuffer.append("1");
                else 
                	lsBuffer.append("0");
                lsBuffer.append(StringUtil.right("000" + Integer.toString(loButton.getTransparency()), 3));
                lsBuffer.append(loButton.getCaptionRgb());
                lsBuffer.append(loButton.getBackgroundRgb());
                lsBuffer.append(loButton.getBorderRgb());

                //  Add the font identifier only when it changes
                lsNewFont = loButton.getFontFor(getDeviceModel());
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
                lsNewText = substituteUserVariables(EspUtility.processHostSubstitutions(
                    EspUtility.processSubstitutions(
                        loButton.getCaption(),
                        this.getClientLocalIp().trim(),
                        this.getDeviceName(),
                        this.getMacAddress(),
                        this.getUsername(),
                        this.getDeviceId(),
                        this.getDeviceModel(),
                        this.getLogger(),
                        this.getCaptureList(),
                        true),
                    this.getActiveSession().getHostName(),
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
                lsNewCommand = substituteUserVariables(EspUtility.processSubstitutions(
                    loButton.getText(),
                    this.getClientLocalIp().trim(),
                    this.getDeviceName(),
                    this.getMacAddress(),
                    this.getUsername(),
                    this.getDeviceId(),
                    this.getDeviceModel(),
                    this.getLogger(),
                    this.getCaptureList(),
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
                    lnSessionNumber = nextSequence();
                    laConstruct.add(StringUtil.right("000" + Integer.toString(lnSessionNumber), 3));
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
                    if (getProtocolVersion() >= 6004 && getEncryptionLevel() == 1) {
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
                lnSessionNumber = nextSequence();
                laConstruct.add(StringUtil.right("000" + Integer.toString(lnSessionNumber), 3));
                laConstruct.add("~61~");
                // The last chunk's flag also marks it as final on version 6008 and up. A single
                // chunk is sent as 3 there and as 1 below. A last chunk after earlier ones is sent
                // as 2 there and as 0 below.
                if (lnMessages == 0) {
                    if (getProtocolVersion() >= 6008) 
                        laConstruct.add("3~");
                    else 
                        laConstruct.add("1~");
                } else {
                    if (getProtocolVersion() >= 6008) 
                        laConstruct.add("2~");
                    else
                        laConstruct.add("0~");
                }

                //  Populate the byte array with the data to go down
                lsHeader = ((String)laConstruct.get(0) + laConstruct.get(1)
                                + laConstruct.get(2) + laConstruct.get(3)).getBytes();

                lsData = lsPacket.toString().getBytes();

                //  Should we encrypt the data coming down?
                if (getProtocolVersion() >= 6004 && getEncryptionLevel() == 1) {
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
  private int defaultPort = 1018;
  private boolean registered = false;
  private boolean suspended = false;
  private long lastTimeMs;
  private boolean hostReady = false;
  private boolean debugEnabled = false;
  private String defaultCode = "12345";
  private boolean traceEnabled = false;
  private boolean sharedSession = false;
  private boolean sharedMode = false;
  private boolean shareAllowed = false;
  private String sharedWith = "";
  private String shareKey = "";
  private int sessionCounter = 0;
  private boolean singleSessionAllowed = false;
  private int flagX = 0;
  private int lastKey = 0;
  private boolean appendSuffix = false;
  private TalteLorLogger traceLogger;
  private boolean firstScreen = true;
  private int tokenCount = 0;
  private boolean licenseChecked = false;
  private boolean autoLogon = false;
  private boolean screenDirty = false;
  private boolean keepAliveEnabled = true;
  private TalteLorHost hostSettings;
  private boolean configLoaded = false;
  private boolean monitorActive = false;

  public boolean isMonitorActive() {
    return monitorActive;
  }

  public void setMonitorActive(boolean value) {
    monitorActive = value;
  }
  private int recvCount = 0;
  private String pendingData = "";
  private boolean idleNotified = false;
  private boolean hostConnected = false;
  private String serverVersion = "0";
  private boolean sessionStarted = false;
  private boolean restarting = false;
  private Cipher blowfishCipher;
  private Cipher encryptCipher;
  private Cipher decryptCipher;
  private String[] recentLines = new String[10];
  private boolean waiting = false;
  /**
   * The values 1, 2 and 4 are the modes that findSession matches on.
   */
  public final static int SHARE_BY_CLIENT_ID = 4;
  public final static int SHARE_BY_CLIENT_VERSION = 2;
  public final static int SHARE_BY_LOCAL_IP = 1;
  public final static int MODE_ALTERNATE = 3;

  /**
   * Does nothing when isBlinking() (the device's graphics) is false. Any exception is logged and not rethrown, so callers
   * never see a failure.
   */
  public void showTile(int tileID, int mode, boolean makeVisible) {
    try {
      if (!isBlinking()) {
        logger.send_to_log("esp_TILE_Show() - Device does not support graphics.");
        return;
      }
      logger.send_to_log("esp_TILE_Show()");
      int pkid = nextSequence();
      String license = LicenseManager.getInstance().getAuthKey();
      // The capacity is only a hint and the buffer starts empty. Each replace starts exactly at
      // the current length, so it appends. A start past the length throws, and a start before it
      // overwrites. The result is 29 characters, e.g. pkid 7, license "ABC", tile 12, mode 3,
      // visible: "AA~007~65~ABC     ~012~003~1~".
      StringBuffer outBuf = new StringBuffer(29);
      outBuf = outBuf.replace(0, 2, "AA~");
      outBuf = outBuf.replace(3, 5,
          StringUtil.right("000" + Integer.toString(pkid), 3));
      outBuf = outBuf.replace(6, 9, "~65~");
      // The license is padded with spaces to fill an eight-character field.
      outBuf = outBuf.replace(10, 17, StringUtil.left(license + "        ", 8));
      outBuf = outBuf.replace(18, 18, "~");
      outBuf = outBuf.replace(19, 21,
          StringUtil.right("000" + Integer.toString(tileID), 3));
      outBuf = outBuf.replace(22, 22, "~");
      outBuf = outBuf.replace(23, 25,
          StringUtil.right("000" + Integer.toString(mode), 3));
      outBuf = outBuf.replace(26, 26, "~");
      if (makeVisible) {
        outBuf = outBuf.replace(27, 27, "1");
      } else {
        outBuf = outBuf.replace(27, 27, "0");
      }
      outBuf = outBuf.replace(28, 28, "~");
      sendString(outBuf.toString());
    } catch (Exception e) {
      logger.system_out_write("TalteLor Handler exception in esp_TILE_Show(): " + e);
    }
  }

  /**
   * Tag "1" is sent for TTS, "3" for LANG, and "2" for any other kind. A LANG request also stores
   * its text in remoteHost.
   */
  public void sendVoiceSupport(String kind, String text) {
    logger.send_to_log("esp_VoiceSupport(" + kind + ", " + text + ")");
    int pkid = 0;
    // "0" = no voice support, "1" = TTS only, "2" = ASR only
    String asrtts = getTtsEngine();
    String tag = "1";

    if (asrtts.equals("0")) {
      logger.send_to_log("esp_VoiceSupport() This device is not capable of TTS or ASR.");
      return;
    }

    if (!kind.equals("TTS") && !kind.equals("LANG")) {
      if (asrtts.equals("1")) {
        logger.send_to_log("esp_VoiceSupport() This device is not capable of ASR.");
        return;
      }

      tag = "2";
    } else {
      if (asrtts.equals("2")) {
        logger.send_to_log("esp_VoiceSupport() This device is not capable of TTS.");
        return;
      }

      if (kind.equals("LANG")) {
        tag = "3";
        remoteHost = text;
      }
    }

    // The sequence number is drawn only after the capability checks, so rejected calls do not use
    // one up. It must be drawn before the transform, because the same pkid goes into the transform
    // and into the header.
    pkid = nextSequence();

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, inputData);
    } else {
      outputData = inputData;
    }

    // The header is 16 characters, e.g. pkid 9, tag 1, text "Hi": "AA~009~48~1~002~". The payload
    // follows, and a final 0x7e ('~') ends the packet.
    StringBuffer buffer = new StringBuffer(16);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtil.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~48~");
    buffer = buffer.replace(10, 10, tag);
    buffer = buffer.replace(11, 11, "~");
    buffer = buffer.replace(12, 14,
        StringUtil.right("000" + Integer.toString(text.length()), 3));
    buffer = buffer.replace(15, 15, "~");

    byte[] header = buffer.toString().getBytes();
    byte[] outBytes = new byte[header.length + outputData.length + 1];

    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    outBytes[outBytes.length - 1] = (byte) 0x7e;
    sendPacket(outBytes);
  }

  /**
   * Empty text returns before a sequence number is drawn. The payload is encoded, then
   * space-compressed, then transformed when getTransformMode() is 1. The length field holds the
   * final byte count.
   */
  public void sendXYPrint(int col, int row, String text, int mode) {
    int pkid = 0;
    logger.send_to_log("esp_XYPrint()");
    if (text.length() == 0) {
      logger.send_to_log("This call contains nothing to send to the client.");
      return;
    }
    // mode bit 4: pad the rest of the line with spaces
    if ((mode & 4) == 4) {
      // Padding runs only when the text ends before getBufferSize(), e.g. buffer 80, col 10, five
      // characters gives 65 spaces. It is applied before the reverse-video escapes, so those
      // escapes do not count toward the width.
      if ((col + text.length()) < getBufferSize()) {
        int fillSize = getBufferSize() - (col + text.length());
        text = text + StringUtil.repeat(' ', fillSize);
      }
    }
    // mode bit 2: reverse video
    if ((mode & 2) == 2) {
      text = escapeSequence("[7m") + text + escapeSequence("[0m");
    }

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }

    pkid = nextSequence();
    outputData = compressSpaces(inputData);

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, outputData);
    }

    // The header is 21 characters, e.g. pkid 3, col 5, row 2, 10 bytes: "AA~003~14~05~02~0010~".
    StringBuffer buffer = new StringBuffer(21);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtil.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~14~");
    // columns above 99 are sent as two hex digits of (column + 100)
    if (col > 99) {
      // Col 100 becomes 200, "C8", and col 155 becomes 255, "FF". The shift makes the first
      // character C..F, so it cannot be mistaken for decimal 00..99. Only columns up to 155 fit in
      // two hex digits.
      int c1 = col + 100;
      String hLen = Integer.toHexString(c1);
      hLen = "  " + hLen.toUpperCase();
      buffer = buffer.replace(10, 11, StringUtil.right(hLen, 2));
    } else {
      buffer = buffer.replace(10, 11,
          StringUtil.right("00" + Integer.toString(col), 2));
    }
    buffer = buffer.replace(12, 12, "~");
    // The row is a two-digit decimal field, and the length is four digits, so one packet carries
    // at most 9999 payload bytes.
    buffer = buffer.replace(13, 14,
        StringUtil.right("00" + Integer.toString(row), 2));
    buffer = buffer.replace(15, 15, "~");
    buffer = buffer.replace(16, 19,
        StringUtil.right("0000" + Integer.toString(outputData.length), 4));
    buffer = buffer.replace(20, 20, "~");

    byte[] header = buffer.toString().getBytes();
    byte[] outBytes = new byte[header.length + outputData.length + 1];

    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    outBytes[outBytes.length - 1] = (byte) 0x7e;
    sendPacket(outBytes);
  }

  /**
   * Same framing as sendXYPrint but with type "28". The packet ends with a region trailer in place
   * of the lone 0x7e.
   */
  public void sendXYPrintC(int col, int row, String text, int mode, int regionRightX, int regionBottomY, int repeat) {
    int pkid = 0;
    logger.send_to_log("esp_XYPrintC()");
    if (text.length() == 0) {
      logger.send_to_log("This call contains nothing to send to the client.");
      return;
    }
    // A single character at the last column of the bottom row, without padding, goes out as a
    // plain XYPrint. That call applies its own reverse-video handling.
    if ((row == regionBottomY) && (col == (regionRightX - 1)) && (text.length() == 1)) {
      if ((mode & 4) != 4) {
        logger.send_to_log("Transforming to XYPrint()");
        sendXYPrint(col, row, text, mode);
        return;
      }
    }
    if ((mode & 4) == 4) {
      if ((col + text.length()) < getBufferSize()) {
        int fillSize = getBufferSize() - (col + text.length());
        text = text + StringUtil.repeat(' ', fillSize);
      }
    }

    if ((mode & 2) == 2) {
      text = escapeSequence("[7m") + text + escapeSequence("[0m");
    }

    byte[] inputData;
    byte[] outputData;

    if (charsetName.toLowerCase().equals("*default")) {
      inputData = text.getBytes();
    } else {
      try {
        inputData = text.getBytes(charsetName);
      } catch (UnsupportedEncodingException ue) {
        inputData = text.getBytes();
      }
    }
    pkid = nextSequence();
    outputData = compressSpaces(inputData);

    if (getTransformMode() == 1) {
      outputData = transformIfEnabled(pkid, outputData);
    }

    StringBuffer buffer = new StringBuffer(21);
    buffer = buffer.replace(0, 2, "AA~");
    buffer = buffer.replace(3, 5,
        StringUtil.right("000" + Integer.toString(pkid), 3));
    buffer = buffer.replace(6, 9, "~28~");

    if (col > 99) {
      int c1 = col + 100;
      String hLen = Integer.toHexString(c1);
      hLen = "  " + hLen.toUpperCase();
      buffer = buffer.replace(10, 11, StringUtil.right(hLen, 2));
    } else {
      buffer = buffer.replace(10, 11,
          StringUtil.right("00" + Integer.toString(col), 2));
    }

    buffer = buffer.replace(12, 12, "~");
    buffer = buffer.replace(13, 14,
        StringUtil.right("00" + Integer.toString(row), 2));
    buffer = buffer.replace(15, 15, "~");
    buffer = buffer.replace(16, 19,
        StringUtil.right("0000" + Integer.toString(outputData.length), 4));
    buffer = buffer.replace(20, 20, "~");
    byte[] header = buffer.toString().getBytes();

    // Trailer fields use the same column encoding as the header. The repeat field is one
    // character, e.g. right 80, bottom 24, repeat 1: "80~24~1~".
    StringBuffer buffer2 = new StringBuffer(8);
    if (regionRightX > 99) {
      int c2 = regionRightX + 100;
      String hX = Integer.toHexString(c2);
      hX = "  " + hX.toUpperCase();
      buffer2 = buffer2.replace(0, 1, StringUtil.right(hX, 2));
    } else {
      buffer2 = buffer2.replace(0, 1,
          StringUtil.right("00" + Integer.toString(regionRightX), 2));
    }
    buffer2 = buffer2.replace(2, 2, "~");
    buffer2 = buffer2.replace(3, 4,
        StringUtil.right("00" + Integer.toString(regionBottomY), 2));
    buffer2 = buffer2.replace(5, 5, "~");
    buffer2 = buffer2.replace(6, 6, StringUtil.right(Integer.toString(repeat), 1));
    buffer2 = buffer2.replace(7, 7, "~");
    // The leading '~' closes the payload field, and the trailer's own last '~' ends the packet.
    byte[] repeats = ("~" + buffer2.toString()).getBytes();

    byte[] outBytes = new byte[header.length + outputData.length + repeats.length];
    System.arraycopy(header, 0, outBytes, 0, header.length);
    System.arraycopy(outputData, 0, outBytes, header.length, outputData.length);
    System.arraycopy(repeats, 0, outBytes, header.length + outputData.length, repeats.length);
    sendPacket(outBytes);
  }

  public char getSelectedChar() {
    if (getCurrentRow() == 0) {
      return '\0';
    } else {
      return (char) getCurrentRow();
    }
  }

  public int getCurrentRow() {
    return charCount;
  }

  public int getHeartbeatSeconds2() {
    return heartbeatSeconds2;
  }

  public int getCursorRow() {
    return cursorRow;
  }

  private int getCycle() {
    return cycle;
  }

  public int getDataPort() {
    return dataPort;
  }

  public String getFilePath() {
    return filePath;
  }

  public InetAddress getClientAddress() {
    return clientAddress;
  }

  public String getClientLocalIp() {
    return clientLocalIp;
  }

  public int getLastPort() {
    return lastPort;
  }

  public String getClientId() {
    return clientId;
  }

  public String getConnectionMode() {
    if (isHandshakeDone()) {
      return "HW";
    } else {
      return "SL";
    }
  }

  public String getPrompt() {
    return prompt;
  }

  public String getMachineId() {
    return machineId;
  }

  public int getChannel() {
    return channel;
  }

  protected int getChannelCount() {
    return channelCount;
  }

  public int getErrorCode() {
    return errorCode;
  }

  protected void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }

  private EspLinkSocket getHandler() {
    return handler;
  }

  private String getCurrentHost() {
    return currentHost;
  }

  private String getHostKeyName() {
    return hostKeyName;
  }

  private String getLastSent() {
    return lastSent;
  }

  public int getDisplayWidth() {
    return bufferSize;
  }

  public String getGroup() {
    return group;
  }

  private int getDepth() {
    return depth;
  }

  protected int getInputMode() {
    return inputMode;
  }

  /**
   * A loaded config takes precedence. With no config and none of the four workers present, the
   * placeholder is returned. Otherwise the flags are tested in the order shown.
   */
  public String getSessionDescription() {
    if (config != null) {
      return config.getGroupDescription();
    } else {
      if ((agentWorker == null) && (sessionWorker == null)
          && (connection2 == null) && (altSession == null)) {
        return "[Confirming or Upgrading]";
      }
      if (isWaiting()) {
        return agentWorker.getPendingInput();
      } else if (isClosing()) {
        return sessionWorker.getStatusMessage();
      } else if (isAltSessionMode()) {
        return altSession.getProgramName();
      } else if (isAclSession()) {
        return aclHandler.getDeviceName();
      } else {
        return connection2.getDeviceType();
      }
    }
  }

  public String getClientVersion() {
    return clientVersion;
  }

  public String getServerVersion() {
    return serverVersion;
  }

  public String getProxyHost() {
    return proxyHost;
  }

  public String getClientVersion2() {
    return clientVersion2;
  }

  public int getProtocolVersion() {
    return Integer.parseInt(clientBuild.trim());
  }

  public String getHostLabel() {
    return hostLabel;
  }

  public String getDeviceModel() {
    return deviceModel;
  }

  public long getDeadline() {
    return deadline;
  }

  public String getStatus() {
    return status;
  }

  public String getUserId() {
    return userId;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public byte getKeyIndex() {
    return keyIndex;
  }

  public String getTitle() {
    return title;
  }

  private String getCredentialType() {
    return credentialType;
  }

  protected String getHostName() {
    return hostName;
  }

  private String getDisplayText() {
    return displayText;
  }

  private byte[] getKeyBytes() {
    return sessionKey;
  }

  public boolean isPartnerFlag() {
    return partnerFlag;
  }

  public void setPartnerFlag(boolean value) {
    partnerFlag = value;
  }

  private boolean isConnectedFlag() {
    return connectedFlag;
  }

  private int getTransformMode() {
    return getEncryptionLevel();
  }

  public String getConnectionInfo() {
    return connectionInfo;
  }

  public long getLastActivity() {
    return lastActivity;
  }

  protected String getCursorData() {
    return cursorData;
  }

  protected int getRetryCount2() {
    return retryCount2;
  }

  public void setRetryCount2(int value) {
    retryCount2 = value;
  }

  public int getLocalPort() {
    return connection.getLocalPort();
  }

  // Registration Accept (A4) switches the session socket to queued mode.
  public boolean isAccepted() {
    return connection != null && connection.isQueued();
  }

  private int getProtocol() {
    return protocol;
  }

  protected int getDeviceRetryCount() {
    return retryCount;
  }

  public String getCommand() {
    return command;
  }

  public int getErrorCount2() {
    return errorCount2;
  }

  public String getCharsetName() {
    return charsetName;
  }

  public int getHeartbeatSeconds() {
    return heartbeatSeconds;
  }

  public String getRealm() {
    return realm;
  }

  public String getEspControlFile() {
    return espControlFile;
  }

  private int getHandlerState() {
    return state;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public TalteLorLogger getLogger() {
    return logger;
  }

  public String getHostTag() {
    if (lastSettings.length() == 0) {
      lastSettings = getClientLocalIp();
      if (isNatDetected()) {
        lastSettings = getClientAddress().getHostAddress() + "-" + getClientLocalIp();
      }
      if (appendSuffix) {
        lastSettings = getClientLocalIp() + "." + getClientId();
      }
      lastSettings = lastSettings.replace(":", ".");
    }
    return lastSettings;
  }

  public boolean isAppendSuffix() {
    return appendSuffix;
  }

  public String getHostName2() {
    return hostName2;
  }

  // packet sequence number, cycling through 1..255
  protected int nextSequence() {
    portOffset++;
    if (portOffset > 255) {
      portOffset = 1;
    }
    return portOffset;
  }

  public int getCursorCol() {
    return cursorCol;
  }

  public int getKeyCount() {
    return keyCount;
  }

  /**
   * The arguments are passed positionally, so the TapSpot getters return them in constructor order
   * whatever these parameter names say.
   */
  public TapSpot newTapSpot(int tapPage, int id, int kind, int order, String targetKey, String label, int pauseTime) {
    return new TapSpot(tapPage, id, kind, order, targetKey, label, pauseTime);
  }

  public ScreenField newScreenField(int mapId, int field, int row, int col, int fillMode, int width, int maxLen, boolean yesNo, String fillChar, String code1, String code2) {
    return new ScreenField(mapId, field, row, col, fillMode, width, maxLen, yesNo, fillChar, code1, code2);
  }

  public CaptionVariable newCaptionVariable(int mapId, int page, String label, String defaultValue) {
    return new CaptionVariable(mapId, page, label, defaultValue);
  }

  public GraphicField newGraphicField(int pageNumber, int fileNumber, int wizardId, int mapId, int xPosition, int yPosition, int x, int y, String fgColor, String bgColor, String mask) {
    return new GraphicField(pageNumber, fileNumber, wizardId, mapId, xPosition, yPosition, x, y, fgColor, bgColor, mask);
  }

  public FieldCapture newFieldCapture(int screenNumber, int section, int fieldId, int colWidth, int rowX, int colY, String capReEx, String jmpPageLabel, String capGroup) {
    return new FieldCapture(screenNumber, section, fieldId, colWidth, rowX, colY, capReEx, jmpPageLabel, capGroup);
  }

  protected DeviceSession getLinkedHandler() {
    return linkedHandler;
  }

  public boolean hasParent() {
    return linkedHandler != null;
  }

  protected String getLastError() {
    return connectionInfo;
  }

  private int getMonitorBufferSize() {
    return monitorBufferSize;
  }

  private int getRecvCount() {
    return recvCount;
  }

  /**
   * Uses the same source order as getDeviceSettings and getSessionLogger: closing first, then
   * aclSession, then connection2. The initial empty list is always replaced.
   */
  protected ArrayList getInputList() {
    ArrayList inputList = new ArrayList();
    if (closing) {
      inputList = altSession.getRegexGroups();
    } else if (aclSession) {
      inputList = aclHandler.getMessageList();
    } else {
      inputList = connection2.getMacroList();
    }
    return inputList;
  }

  public String getDeviceName() {
    return deviceName;
  }

  public int getLastStatus() {
    return lastStatus;
  }

  protected TalteLorHost getDeviceSettings() {
    TalteLorHost settings = null;
    if (closing) {
      settings = altSession.getSessionOptions();
    } else if (aclSession) {
      settings = aclHandler.getKeyboard();
    } else {
      settings = connection2.getSettings();
    }
    return settings;
  }

  /**
   * Depends on getDeviceSettings returning a non-null settings object.
   */
  protected int getInactivityTimeout() {
    return getDeviceSettings().getInactivityTimeout();
  }

  /**
   * The selected worker's logger, else (no host session: browser, device management) this
   * handler's own.
   */
  protected TalteLorLogger getSessionLogger() {
    TalteLorLogger l = null;
    try {
      if (closing) {
        l = altSession.getLogger();
      } else if (aclSession) {
        l = aclHandler.getLogger();
      } else {
        l = connection2.getLogger();
      }
    } catch (Exception e) {
      // no host session's logger
    }
    return (l != null) ? l : logger;
  }

  public String getLicenseMode() {
    return licenseMode;
  }

  protected ArrayList getCaptureList() {
    if (closing) {
      return altSession.getRegexGroups();
    } else if (aclSession) {
      return aclHandler.getMessageList();
    } else {
      return connection2.getMacroList();
    }
  }

  // mode 1: local IP, 2: client version, 4: client id, otherwise prompt
  protected DeviceSession findSession(String sid, int mode) {
    DeviceSession usk = null;
    DeviceSession tmpSession = null;
    try {
      try {
        if (!listeners.isEmpty()) {
          for (int i = 0; i < listeners.size(); i++) {
            tmpSession = (DeviceSession) listeners.elementAt(i);
            if (tmpSession.isAlive()) {
              if (tmpSession.isAwaitingAck()) {
                switch (mode) {
                  case 1:
                    if (tmpSession.getClientLocalIp().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  case 2:
                    if (tmpSession.getClientVersion().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  case 4:
                    if (tmpSession.getClientId().equals(sid.toUpperCase())) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                  default:
                    if (tmpSession.getPrompt().equals(sid)) {
                      usk = tmpSession;
                      return usk;
                    }
                    break;
                }
              }
            }
          }
        }
      } catch (Exception e) {
        logger.system_out_write("Exception in getShareSession(): " + e);
      }
    } catch (Throwable t) {
      // any other failure yields no session
    }
    return usk;
  }

  public int getCount() {
    return tokenCount;
  }

  public int getCounter2() {
    return counter2;
  }

  public long getStartTime() {
    return startTime;
  }

  public long getLastTime() {
    return lastTimeMs;
  }

  public String getSecondaryName() {
    return secondaryName;
  }

  public String getDeviceLabel() {
    return deviceLabel;
  }

  /** The host of the session in use: a shared or monitor session is handed the one it joins. */
  public TalteLorHost getActiveSession() {
    return activeSession != null ? activeSession : getDeviceSettings();
  }

  public ECLSession getEclSession() {
    return eclSession;
  }

  public TCLSession getTclSession() {
    return tclSession;
  }

  public VTCLSession getVtclSession() {
    return vtclSession;
  }

  protected int getScreenColumns() {
    return bufferSize;
  }

  protected int getFlagX() {
    return flagX;
  }

  public TalteLorLogger getConnectionLogger() {
    return connection.getLogger();
  }

  public TaclSession getAltSession() {
    return altSession;
  }

  public VtaclSession getAclHandler() {
    return aclHandler;
  }

  public TalteLorSession getConnection2() {
    return connection2;
  }

  /**
   * These packet and byte counters return 0 while no connection is set.
   */
  public long getPacketsSent() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getPacketsSent();
    }
  }

  public long getPacketsReceived() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getPacketsReceived();
    }
  }

  public long getBytesSent() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getBytesSent();
    }
  }

  public long getBytesReceived() {
    if (connection == null) {
      return 0L;
    } else {
      return connection.getBytesReceived();
    }
  }
  private boolean monitorLicensed = false;

  private int sessionMode = 0;

  private int devicePort = 0;

  private boolean pendingClose = false;

  private boolean terminatePending = false;

  private boolean forceSend = false;

  private boolean linkConnected = false;

  private boolean handshakeDone = false;

  private boolean terminateRequested = false;

  private boolean ownerMode = false;

  private boolean ended = false;

  private boolean sendEnabled = false;

  private boolean retrying = false;

  private int packetCount = 0;

  private int droppedCount = 0;

  private Vector monitorPorts = null;

  private String lastHost = "";

  private int pollInterval = 0;

  private int inputState = 0;

  private boolean keyValid = false;

  private int messageCount = 0;

  private boolean preLicensed = false;

  public boolean isPreLicensed() {
    return preLicensed;
  }

  public void setPreLicensed(boolean value) {
    preLicensed = value;
  }

  private boolean flagLowerH = false;

  public void setFlagLowerH(boolean value) {
    flagLowerH = value;
  }

  private boolean specialFlag = false;

  public void setSpecialFlag(boolean value) {
    specialFlag = value;
  }

  private int idleCount = 0;

  private int sessionTotal = 0;

  private int queueLength = 0;

  public void setQueueLength(int value) {
    queueLength = value;
  }

  private int cursorColumn = 0;

  private int columnCount = 0;

  private boolean sessionActive = true;

  private boolean browserActive = false;

  private boolean altSessionMode = false;

  private TalteLorHost sessionConfig;

  private String pendingText = "";

  private long lastReceiveTime = 0L;

  private boolean resetPending = false;

  private int queueSize = 32;

  private Vector pendingPackets;

  private int sessionTimeout = 0;

  private boolean fastModeSet = false;

  private int screenIndex = 0;

  private int heartbeatTimeout = 30;

  private String deviceId = "";

  private int screenCount = 0;

  private boolean hostFlag = false;

  private boolean inactive = false;

  private boolean echoing = false;

  private boolean flushPending = false;

  private String terminalType = "";

  private boolean reconnecting = false;

  private boolean previouslyConnected = false;

  private boolean sendingPending = false;

  private String userName = "";

  private boolean holdScreen = false;

  private String firmwareVersion = "";

  private String emulation = "";

  private String displayName = "";

  private int screenWidth = 0;

  private int xorKeyLength = 8;

  private int randomSeed = 0;

  private String[] keyParts = null;


  private boolean ipDebug = true;

  private Cipher twofishDecipher;

  private int sendAttempts = 0;

  private boolean firstPacket = true;

  public static final int CIPHER_XOR = 1;

  public int getSendCount()
  {
    if (connection == null)
      return 0;
    return connection.getMissedCount();
  }

  public int getRetryCount()
  {
    if (connection == null)
      return 0;
    return connection.getSendCount();
  }

  public int getLinkState()
  {
    if (connection == null)
      return 0;
    return connection.getDupCount();
  }

  public int getErrorCount()
  {
    if (connection == null)
      return 0;
    return connection.getSyncCount();
  }

  public int getDropCount()
  {
    if (connection == null)
      return 0;
    return connection.getDiscardedSyncCount();
  }

  public int getSequence()
  {
    if (connection == null)
      return 0;
    return connection.getOverflowCount();
  }

  private int getSessionTimeout()
  {
    return sessionTimeout;
  }

  protected String getAuthMode()
  {
    return authMode;
  }

  protected void setAuthMode(String authMode)
  {
    this.authMode = authMode;
  }

  public String getKeyEntry(int index)
  {
    if ((index < 0) || (index > 9))
      return "";
    if (keyTable[index] == null)
      return "";
    return keyTable[index];
  }

  public String getSessionId()
  {
    return clientId;
  }

  private void incrementPacketCount()
  {
    packetCount += 1;
  }

  protected boolean isMonitorLicensed()
  {
    return monitorLicensed;
  }

  public boolean isLogEnabled()
  {
    return logEnabled;
  }

  private boolean isDebug()
  {
    return ipDebug;
  }

  public void setAllowUnencrypted(boolean value)
  {
    ipDebug = value;
  }

  public boolean isNatDetected()
  {
    return natDetected;
  }

  public boolean isHostFlag()
  {
    return hostFlag;
  }

  public boolean isCursorFlag()
  {
    return cursorFlag;
  }

  public int getCursorAttribute()
  {
    return cursorAttribute;
  }

  public boolean isEchoing()
  {
    return echoing;
  }

  protected boolean isSuspended()
  {
    return suspended;
  }

  protected boolean isHoldScreen()
  {
    return holdScreen;
  }

  public boolean checkSession()
  {
    if (sessionActive)
    {
      if (getIdleTimeout() > 0)
      {
        long now = new Date().getTime();
        if (getStartTime() + getIdleTimeout() * 1000 < now)
          setSessionActive(false);
      }
    }
    return sessionActive;
  }

  public boolean isInactive()
  {
    return inactive;
  }

  protected boolean isWaiting()
  {
    return waiting;
  }

  protected void setWaiting(boolean value)
  {
    waiting = value;
  }

  private boolean isForceSend()
  {
    return forceSend || isConnected();
  }

  protected boolean isEnded()
  {
    return ended;
  }

  // Reads the flag and clears it.
  protected boolean isFastMode()
  {
    boolean value = fastMode;
    fastMode = false;
    return value;
  }

  protected boolean isFastModeValue()
  {
    return fastModeSet;
  }

  protected boolean isHandshakeDone()
  {
    return handshakeDone;
  }

  private boolean isPortRangeEnabled()
  {
    return keepAlive;
  }

  protected boolean isHandled()
  {
    return handled;
  }

  public boolean isExitRequested()
  {
    return exitRequested;
  }

  public boolean isScanning()
  {
    return scanning;
  }

  public boolean isEventFlag()
  {
    return eventFlag;
  }

  public boolean isWarned()
  {
    return warned;
  }

  public boolean isKeyValid()
  {
    return keyValid;
  }

  public boolean hasMonitorTarget(String host)
  {
    return monitorTargets.indexOf(host) >= 0;
  }

  protected boolean isPendingClose()
  {
    return pendingClose;
  }

  protected boolean isNatChecked()
  {
    return natChecked;
  }

  protected void terminate()
  {
    setMacAddress("DEADDEADDEAD");

    if (altSessionMode) {
      if (altSession != null)
        altSession.setCharMode(false);
    }
    else if (aclSession) {
      if (aclHandler != null)
        aclHandler.setPaused(false);
    } else if (connection2 != null) {
      connection2.setPersistent(false);
    }

    setStatus("Terminated");
  }

  protected boolean isShutdown()
  {
    return shutdown;
  }

  protected boolean isSendingPending()
  {
    return sendingPending;
  }

  private boolean isResetDone()
  {
    return resetDone;
  }

  protected boolean isReceiving()
  {
    return receiving;
  }

  public void setReceiving(boolean value)
  {
    receiving = value;
  }

  protected boolean isConnected()
  {
    return linkConnected;
  }

  protected boolean isReady()
  {
    return natDetected;
  }

  protected boolean isResetPending()
  {
    return resetPending;
  }

  /** While processDeviceInput reads the link, service replies reach other callers through its queue. */
  protected boolean isResumed()
  {
    return listening;
  }

  protected boolean isPaused()
  {
    return paused;
  }

  protected boolean isClosing()
  {
    return browserActive;
  }

  protected boolean isSendEnabled()
  {
    return sendEnabled;
  }

  public boolean isAwaitingAck()
  {
    if (browserActive)
      return true;
    if (altSessionMode)
    {
      if (altSession != null)
        return altSession.isCharMode();
      return false;
    }
    if (aclSession)
    {
      if (aclHandler != null)
        return aclHandler.isRedirectPending();
      return false;
    }
    if (connection2 != null)
      return connection2.isExtendedWait();
    return false;
  }

  public boolean isLegacy()
  {
    return false;
  }

  public boolean isLastOk()
  {
    return lastOk;
  }

  public boolean isRetrying()
  {
    return retrying;
  }

  public boolean isReconnecting()
  {
    return reconnecting;
  }

  public boolean wasConnected()
  {
    return previouslyConnected;
  }

  protected boolean isTerminateRequested()
  {
    return terminateRequested;
  }

  protected void setTerminateRequested(boolean value)
  {
    terminateRequested = value;
  }

  protected boolean isOwnerMode()
  {
    return ownerMode;
  }

  protected boolean isAltSessionMode()
  {
    return altSessionMode;
  }

  protected boolean isAclSession()
  {
    return aclSession;
  }

  public boolean isTerminatePending()
  {
    return terminatePending;
  }

  protected boolean isBlowfishActive()
  {
    return encrypted && blowfishActive;
  }

  protected boolean isBlowfishReady()
  {
    return encrypted && blowfishReady;
  }

  protected boolean isEncrypted()
  {
    return encrypted;
  }

  protected boolean isTwofishReady()
  {
    return encrypted && usageTrackingEnabled;
  }

  public boolean isDataReady()
  {
    return dataReady;
  }

  // Derives a five-character code (0-9, A-Z) from the challenge and the given character.
  private String buildRegistrationCode(char c)
  {
    String str = "";
    try
    {
      for (int i = 0; i < 5; i++)
      {
        int j = 48 + (challenge.charAt(i) + c + i) % 36;
        if ((j >= 58) && (j <= 64))
          j += 7;
        str = str + (char)j;
      }
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in registrationExtension() - " + e);
      str = challenge;
    }
    return str;
  }

  private int nextRandom(int min, int max)
  {
    randomSeed = (randomSeed * 123 % 178570);
    return min + randomSeed % (max - min + 1);
  }

  private void setRandomState(int seed)
  {
    randomSeed = seed;
  }

  public void startMonitor(String host, int port)
  {
    try
    {
      logger.send_to_log("monitorStart() - Processing Start Monitor Request...");
      if (getEncryptionLevel() > 1)
      {
        logger.send_to_log("TalteLor Handler: Could not Start Monitor - Monitor not available for Blowfish/Twofish Encrypted Sessions");
        return;
      }
      if (isTerminatePending())
      {
        logger.send_to_log("TalteLor Handler: Could not Start Monitor - Session Terminate is pending");
        return;
      }
      if (monitorTargets.indexOf(host) >= 0)
      {
        stopMonitor(host);
        logger.system_out_write("TalteLor Handler: Monitor has been stopped for " + host + "...");
        return;
      }
      if (isMonitorLicensed())
      {
        if (!isPaused())
        {
          if (monitorSocket == null)
          {
            if (isPortRangeEnabled())
            {
              int portEnd = getPortRangeEnd();
              int localPort = getPortRangeStart();
              while (localPort <= portEnd)
              {
                try
                {
                  monitorSocket = new EspLinkSocket(false, 0, localPort, 32);
                  break;
                }
                catch (SocketException e)
                {
                  if (localPort >= portEnd)
                  {
                    logger.system_out_write("TalteLor Handler: Could not Create Monitor Socket - No further ports available");
                    logger.alert_write("critical", "Could not create socket for Monitor - No further ports available", "Use the TalteLor Administrator - Firewall Settings to increate the number of available ports.");
                    return;
                  }
                  localPort++;
                }
              }
            }
            else
            {
              try
              {
                monitorSocket = new EspLinkSocket(false, 0, 0, 32);
              }
              catch (SocketException e)
              {
                logger.system_out_write("TalteLor Handler: Could not Create Monitor Socket - " + e);
                return;
              }
            }
            monitorSocket.setThrottling(true);
          }
          monitorTargets.add(host.trim());
          monitorPorts.add(new Integer(port));
          setDeviceConfig();
          if (isClosing())
            sessionWorker.showBanner();
          else if (isAltSessionMode())
            getAltSession().resendFullScreen3(false, false, false);
          else if (isAclSession())
            getAclHandler().resendFullScreen2(false, false, false);
          else
            getConnection2().resendFullScreen4(false, false, false);
          logger.system_out_write("TalteLor Handler: Monitor has been started for " + host + "...");
        }
        else
        {
          logger.send_to_log("TalteLor Handler: Could not Start Monitor - Socket Queue Full");
        }
      }
      else
        logger.send_to_log("TalteLor Handler: Server Not Licensed for Session Monitor, request ingnored");
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in monitorStart() - " + e);
    }
  }

  public void stopMonitor(String host)
  {
    try
    {
      int index = monitorTargets.indexOf(host);
      if (index >= 0)
      {
        // Tell the monitoring host that monitoring has ended.
        StringBuffer buffer = new StringBuffer(12);
        buffer.replace(0, 2, "AA~");
        buffer.replace(3, 5, "000");
        buffer.replace(6, 9, "~16~");
        buffer.replace(10, 10, Integer.toString(2));
        buffer.replace(11, 11, "~");
        DatagramPacket packet = new DatagramPacket(new byte[12], 12);
        packet.setData(buffer.toString().getBytes());
        packet.setLength(12);
        packet.setAddress(InetAddress.getByName(host));
        packet.setPort(((Integer)monitorPorts.get(index)).intValue());
        monitorSocket.send(packet);
        monitorTargets.remove(index);
        monitorPorts.remove(index);
        if (monitorTargets.size() == 0)
        {
          monitorSocket.close();
          monitorSocket = null;
        }
      }
    }
    catch (IOException e)
    {
      logger.system_out_write("TalteLor Handler: IOException in monitorStop() - " + e);
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in monitorStop() - " + e);
    }
  }

  public void stopAllMonitors()
  {
    if (monitorTargets.size() > 0)
    {
      for (int i = monitorTargets.size() - 1; i >= 0; i--)
        stopMonitor((String)monitorTargets.get(i));
      if (monitorSocket != null)
      {
        monitorSocket.close();
        monitorSocket = null;
      }
    }
  }

  private byte[] receivePacket()
    throws IOException, Exception
  {
    DatagramPacket packet = new DatagramPacket(new byte[packetSize], packetSize);
    packet.setLength(packetSize);
    while (true)
    {
      try
      {
        connection.receive(packet);
      }
      catch (IOException e)
      {
        if ((isRetrying()) && (!isTerminatePending()))
        {
          sleep(1000L);
          continue;
        }
        throw e;
      }

      if (packet.getLength() == 5)
      {
        byte[] data = packet.getData();
        String text = new String(data, 0, 5);
        if (text.equals("[int]"))
          return text.getBytes();
      }
      if (isPaused())
      {
        setPaused(false);
        if (isAwaitingAck())
        {
          if (isAltSessionMode())
            getAltSession().resendFullScreen3(false, false, true);
          else if (isAclSession())
            getAclHandler().resendFullScreen2(false, false, true);
          else
            getConnection2().resendFullScreen4(false, false, true);
        }
      }
      int port = packet.getPort();
      setLastPort(port);
      if ((isNatDetected()) && (isNatChecked()) && (port > 0) && (getLastPort() != port))
      {
        logger.send_to_log("NAT TIMEOUT: Device NAT Port changed from " + getLastPort() + " to " + port);
        setLastPort(port);
      }
      // The first byte carries the key selector, the rest is cipher text.
      if ((getEncryptionLevel() == 2) && (cipherKey != null))
      {
        try
        {
          byte[] data = packet.getData();
          if (blowfishInitializeDCipher(maskedKey8(data[0])))
            return blowfishDecipher.doFinal(data, 1, data.length - 1);
          logger.system_out_write("TalteLor Handler: Could not initialize bfDCipher, returning packet data");
          return data;
        }
        catch (Exception e)
        {
          logger.system_out_write("TalteLor Handler: Exception in packetReceiveBytes() blowfish decryption - " + e);
          return packet.getData();
        }
      }
      if ((getEncryptionLevel() == 3) && (cipherKey != null))
      {
        try
        {
          byte[] data = packet.getData();
          if (twofishInitializeDCipher(maskedKey16(data[0])))
            return twofishDecipher.doFinal(data, 1, data.length - 1);
          logger.system_out_write("TalteLor Handler: Could not initialize tfDCipher, returning packet data");
          return data;
        }
        catch (Exception e)
        {
          logger.system_out_write("TalteLor Handler: Exception in packetReceiveBytes() twofish decryption - " + e);
          return packet.getData();
        }
      }
      return packet.getData();
    }
  }

  private synchronized void sendPacket(byte[] data)
  {
    try
    {
      if (!connection.isClosed())
      {
        logger.send_to_log("SEND: (" + toFourDigitHex(connection.getClientSequence()) + ") '" + new String(data) + "'");
        if ((getEncryptionLevel() == 2) && (cipherKey != null))
        {
          try
          {
            byte packetKey = (byte)(connection.getClientSequence() ^ connection.getLocalSeq());
            if (blowfishInitializeECipher(maskedKey8(packetKey)))
            {
              byte[] cipherText = blowfishEncipher.doFinal(data);
              data = new byte[cipherText.length + 1];
              data[0] = packetKey;
              System.arraycopy(cipherText, 0, data, 1, cipherText.length);
            }
            else
            {
              logger.system_out_write("TalteLor Handler: Could not initialize bfECipher, sending unencrypted data");
            }
          }
          catch (Exception e)
          {
            logger.system_out_write("TalteLor Handler: Exception in packetSend() blowfish encryption - " + e);
          }
        }
        else if ((getEncryptionLevel() == 3) && (cipherKey != null))
        {
          try
          {
            byte packetKey = (byte)(connection.getClientSequence() ^ connection.getLocalSeq());
            if (twofishInitializeECipher(maskedKey16(packetKey)))
            {
              byte[] cipherText = twofishEncipher.doFinal(data);
              data = new byte[cipherText.length + 1];
              data[0] = packetKey;
              System.arraycopy(cipherText, 0, data, 1, cipherText.length);
            }
            else
            {
              logger.system_out_write("TalteLor Handler: Could not initialize tfECipher, sending unencrypted data");
            }
          }
          catch (Exception e)
          {
            logger.system_out_write("TalteLor Handler: Exception in packetSend() twofish encryption - " + e);
          }
        }
        int length = data.length;
        DatagramPacket packet = new DatagramPacket(new byte[length], length);
        packet.setData(data);
        packet.setLength(length);
        packet.setAddress(getClientAddress());
        packet.setPort(getLastPort());
        connection.send(packet);
        // Copy the packet to every monitoring host; drop hosts that fail.
        if (monitorTargets.size() > 0)
        {
          for (int j = monitorTargets.size() - 1; j >= 0; j--)
          {
            try
            {
              packet.setAddress(InetAddress.getByName((String)monitorTargets.get(j)));
              packet.setPort(((Integer)monitorPorts.get(j)).intValue());
              monitorSocket.send(packet);
            }
            catch (IOException e)
            {
              logger.system_out_write("TalteLor Handler: IOException in packetSend()/Monitor - " + e);
              monitorTargets.remove(j);
              monitorPorts.remove(j);
            }
            catch (Exception e)
            {
              logger.system_out_write("TalteLor Handler: Exception in packetSend()/Monitor - " + e);
              monitorTargets.remove(j);
              monitorPorts.remove(j);
            }
          }
          if (monitorTargets.size() == 0)
          {
            monitorSocket.close();
            monitorSocket = null;
          }
        }
      }
      else
      {
        logger.send_to_log("SEND: OUT OF CONTEXT '" + new String(data) + "'");
      }
    }
    catch (IOException e)
    {
      if (!isTerminatePending())
      {
        logger.system_out_write("TalteLor Handler: IOException in packetSend() - " + e);
        setPaused(true);
      }
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in packetSend() - " + e);
    }
  }

  private void sendString(String text)
  {
    sendPacket(text.getBytes());
  }

  private boolean parseCursorPosition(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 74))
        return false;
      setInputState(5);
      setCursorRow(Integer.parseInt(new String(data, 3, 2), 16));
      setCursorColumn(Integer.parseInt(new String(data, 6, 2), 16));
      return true;
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseCursorPosition() - " + e);
    }
    return false;
  }

  private boolean parseAck(byte[] data)
  {
    if ((data[0] == 65) && (data[1] == 65) && (data[3] == 49) && (data[4] == 54))
    {
      setTerminatePending(true);
      return true;
    }
    return false;
  }

  private boolean parseKeyInput(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 67))
        return false;

      int offset = 0;
      if (data.length > 10)
      {
        int selector = data[10] & 0xFF;
        // Cipher mode 1: the key data is XOR-masked with one byte of the key.
        if ((getEncryptionLevel() == 1) && (selector > 0))
        {
          byte key = getKeyBytes()[selector % xorKeyLength];
          for (int m = 3; m < 9; m++)
            data[m] = (byte)(char)((byte)(char)data[m] & 0xFF ^ key & 0xFF);
        }
      }
      setRealm(new String(data, 3, 6));
      setCharCount(Integer.parseInt(new String(data, 3, 2), 16));
      int interval = Integer.parseInt(new String(data, 5, 2), 16);
      if (interval == 255)
        interval = 0;
      keyCode = interval;
      int flags = Integer.parseInt(new String(data, 7, 2), 16);
      setKeyValid((flags & 0x1) > 0);
      setScanning((flags & 0x2) > 0);
      setExitRequested((flags & 0x4) > 0);
      setEventFlag((flags & 0x8) > 0);
      setWarned((flags & 0x10) > 0);
      setInputState(0);

      return true;
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseKeyInput() - " + e + " where key data is '" + new String(data) + "'");
    }
    return false;
  }

  private void parseLongData(byte[] data)
  {
    try
    {
      if ((data[0] != 65) || (data[1] != 76))
        return;
      int length = Integer.parseInt(new String(data, 3, 3));
      int offset = 0;
      if (data.length > 8 + length)
      {
        int selector = data[(8 + length)] & 0xFF;
        if ((getEncryptionLevel() == 1) && (selector > 0))
        {
          byte key = getKeyBytes()[selector % xorKeyLength];
          for (int i = 7; i < 7 + length; i++)
            data[i] = (byte)(char)((byte)(char)data[i] & 0xFF ^ key & 0xFF);
        }
      }
      longDataBuffer = longDataBuffer + new String(data, 7, length);
    }
    catch (Exception e)
    {
      logger.system_out_write("TalteLor Handler: Exception in parseLongData() - " + e);
    }
  }
    private long timeDelay;
    private boolean blowfish = false;
    private int cryptoLevel = 0;
    private boolean deviceReady = false;
	private int idleTimeout = 30;
    private EspLinkSocket partnerSocket;
	private byte[] sessionKey;
    private boolean queued = false;
    private boolean mapPanelMode = false;
    private int formUsage = 0;
    private boolean cursorVisible = false;
	private String timeStamp = "0";
    private String password = "";
    private String currentForm = "";
    private String partnerCode = "";
    private String dialogText = "";
    private boolean multiThreadedClient = false;
    private String sessionName = "";
    private boolean performanceMode = false;
    private String versionText = "";
    private int bfCps = 8;
    private int priority = 0;
    private int sequenceNumber = 0;
    private String encoding = "8859_1";
    private String[] actionMenu = new String[10];
    private boolean partnerPendingAction = false;

    public static final int MOUSE_INPUT = 3;

    public class Item
    {
        private int id = 0;
        private int type = 0;
        private String label = "";
        private String value = "";

        public Item(int id, int type, String label, String value)
        {
            this.id = id;
            this.type = type;
            this.label = label;
            this.value = value;
        }

        public int getId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }

        public String getValue()
        {
            return value;
        }

        public int getType()
        {
            return type;
        }

        public void setLabel(String label)
        {
            this.label = label;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }

    /**
       Processes an AH mnemonic command message from the client.
       @param mnSegment The raw message data from the client.
       @return True if the message is an AH message and was parsed successfully.
    */
    private boolean parseMnemonicCommand2(byte[] mnSegment)
    {
        boolean completedSynchronously = false;

        try
        {
            if (mnSegment[0] == (byte) 'A' && mnSegment[1] == (byte) 'H')
            {
                setRetryLimit(1);
                int segLength = Integer.parseInt(new String(mnSegment, 3, 2));
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(mnSegment, 6, segLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(mnSegment, 6, segLength));
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseMnemonicCommand() - " + x);
        }
        return completedSynchronously;
    }

    /**
       Processes an AG mouse input message from the client.
       @param mouseInput The raw message data from the client.
       @return True if the message is an AG message and was parsed successfully.
    */
    private boolean parseMouseInput2(byte[] mouseInput)
    {
        boolean processedSynchronously = false;

        try
        {
            if (mouseInput[0] == (byte) 'A' && mouseInput[1] == (byte) 'G')
            {
                setRetryLimit(3);
                setRetryDelay(Integer.parseInt(new String(mouseInput, 3, 2), 16));
                setRetryCount(Integer.parseInt(new String(mouseInput, 6, 2), 16));
                processedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseMouseInput() - " + x);
        }
        return processedSynchronously;
    }

    /**
       Processes an AD scan input message from the client.
       @param scanInput The raw message data from the client.
       @return True if the message is an AD message and was parsed successfully.
    */
    private boolean parseScanInput2(byte[] scanInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (scanInput[0] == (byte) 'A' && scanInput[1] == (byte) 'D')
            {
                setRetryLimit(2);
                setPending(Integer.parseInt(new String(scanInput, 3, 2), 16));
                int position = 11;
                int segmentLength = 0;
                // A three-digit length moves the data one byte further.
                if (scanInput[10] != (byte) '~' && scanInput[11] == (byte) '~')
                {
                    segmentLength = Integer.parseInt(new String(scanInput, 8, 3));
                    position = 12;
                }
                else
                    segmentLength = Integer.parseInt(new String(scanInput, 8, 2));

                // The byte after the data selects the key byte used to XOR-decode the data.
                if (scanInput.length > position + 1 + segmentLength)
                {
                    int keySelector = scanInput[position + 1 + segmentLength] & 0xff;
                    if (this.getEncryptionLevel() == 1 && keySelector > 0)
                    {
                        byte subKey = this.getKeyBytes()[keySelector % this.bfCps];
                        for (int a = position; a < position + segmentLength; a++)
                            scanInput[a] = (byte)((scanInput[a] & 0xff) ^ (subKey & 0xff));
                    }
                }
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(scanInput, position, segmentLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(scanInput, position, segmentLength));
                com.beldara.agent.Reporter.getInstance().sendSessionScan(getDeviceId(), getClientId());
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseScanInput() - " + x);
        }
        return completedSynchronously;
    }

    /**
       Processes an AS smart tile show message from the client.
       @param smartInput The raw message data from the client.
       @return True if the message is a well-formed AS message and was handled successfully.
    */
    private boolean parseSmartTileShow2(byte[] smartInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (smartInput[0] == (byte) 'A' && smartInput[1] == (byte) 'S')
            {
                // A request holds a 3-digit X and a 3-digit Y.
                if (smartInput.length == 11)
                {
                    int smX = Integer.parseInt(new String(smartInput, 3, 3));
                    int smY = Integer.parseInt(new String(smartInput, 7, 3));
                    if (this.closing)
                        altSession.processSmartTileRequest3(smX, smY);
                    else
                    {
                        if (this.aclSession)
                            aclHandler.processSmartTileRequest2(smX, smY);
                        else
                            connection2.processSmartTileRequest4(smX, smY);
                    }
                    completedSynchronously = true;
                }
                else
                    logger.system_out_write("TalteLor Handler: parseSmartTileShow() found malfomed API data '" + new String(smartInput) + "'");
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseSmartTileShow() - " + x + " where SmartTile data is '" + new String(smartInput) + "'");
        }
        return completedSynchronously;
    }

    /**
       Processes an AI voice command message from the client.
       @param commandInput The raw message data from the client.
       @return True if the message is an AI message and was parsed successfully.
    */
    private boolean parseVoiceCommand2(byte[] commandInput)
    {
        boolean completedSynchronously = false;
        try
        {
            if (commandInput[0] == (byte) 'A' && commandInput[1] == (byte) 'I')
            {
                setRetryLimit(4);
                int segmentLength = Integer.parseInt(new String(commandInput, 3, 3));

                // The byte after the data selects the key byte used to XOR-decode the data.
                if (commandInput.length > 8 + segmentLength)
                {
                    int keySelector = commandInput[8 + segmentLength] & 0xff;
                    if (this.getEncryptionLevel() == 1 && keySelector > 0)
                    {
                        byte subKey = this.getKeyBytes()[keySelector % this.bfCps];
                        for (int a = 7; a < 7 + segmentLength; a++)
                            commandInput[a] = (byte)((commandInput[a] & 0xff) ^ (subKey & 0xff));
                    }
                }
                if (longDataBuffer.length() > 0)
                {
                    setCommand(longDataBuffer + new String(commandInput, 7, segmentLength));
                    longDataBuffer = "";
                }
                else
                    setCommand(new String(commandInput, 7, segmentLength));
                completedSynchronously = true;
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in parseVoiceCommand() - " + x);
        }
        return completedSynchronously;
    }

    /**
     This method creates the challenge used for device registration.
     @param headerByte The character the challenge is derived from.
     @return A 5-character string used for registration.
     */
    private String registrationExtension2(char headerByte)
    {
        String authString = "";
        try
        {
            char currentChar;
            int index = (headerByte % 36);
            // Keep the five lookups inside the 36-character table.
            if (index > 31)
                index -= 5;
            for (int g = 0; g < 5; g++)
            {
                currentChar = "6DKRYUOIC5SG80BMZ2EV3AXN1H9FWQ4JP7LT".charAt(index + g);
                authString += "6DKRYUOIC5SG80BMZ2EV3AXN1H9FWQ4JP7LT".charAt((currentChar + headerByte) % 36);
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in registrationExtension() - " + x);
        }
        return authString;
    }

    /**
        This method optionally opens a new socket for the client (within the configured port range or on a port the
        OS provides) and then sends an A1~ connect accept message back to the client.
        @param monitor True to open a new socket before sending the connect accept.
        @return True if the connect accept was sent.
    */
    private boolean processConnect2(boolean monitor)
    {
        boolean completedSynchronously = false;

        if (monitor)
        {
            if (this.isPortRangeEnabled())
            {
                int minPort = this.getPortRangeStart();
                int maxPort = this.getPortRangeEnd();
                int serverPort = this.getHandler().getLocalPort();
                logger.send_to_log("TalteLor Handler is attempting to open a socket on IP " + this.getLocalAddress() + " on a UDP port between " + minPort + " and " + maxPort);
                for (int controlPort = minPort; controlPort <= maxPort; controlPort++)
                {
                    connection = null;
                    if (controlPort != serverPort)
                    {
                        if (!blacklistedPorts.contains(new Integer(controlPort)))
                        {
                            try
                            {
                                connection = new EspLinkSocket(this.getProtocolVersion() > 2, logger.getMaxLogSize(), this.getLogPrefix(), InetAddress.getByName(this.getLocalAddress()), controlPort, this.isUseDefaultPort(), this.getQueueSize());
                                break;
                            }
                            catch (BindException bx)
                            {
                                // The "address in use" text differs by OS and language.
                                if (bx.getMessage().toLowerCase().indexOf("in use") >= 0
                                    || bx.getMessage().toLowerCase().indexOf("bereits verwendet") >= 0 || bx.getMessage().toLowerCase().indexOf("name does not exist") >= 0
                                    || (this.graylist.length() > 0 && bx.getMessage().indexOf(this.graylist) >= 0))
                                {
                                    if (controlPort >= maxPort)
                                    {
                                        logger.system_out_write("TalteLor Handler: Could not Create Socket - No further ports available between " + minPort + " and " + maxPort);
                                        logger.alert_write("critical", "Could not create socket for client - No further ports available between " + minPort + " and " + maxPort, "Use the TalteLor Administrator - Firewall Settings to increase the number of available client ports.");
                                        if (!blacklistedPorts.isEmpty())
                                        {
                                            logger.system_out_write("TalteLor Handler: Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports. Server is now clearing the port blacklist for reuse.");
                                            logger.alert_write("critical", "Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports.", "Server is now clearing the port blacklist for reuse.");
                                            blacklistedPorts.clear();
                                        }
                                        return false;
                                    }
                                }
                                else
                                {
                                    logger.system_out_write("TalteLor Handler: Socket Exception - " + bx);
                                    return false;
                                }
                            }
                            catch (SocketException sx)
                            {
                                logger.system_out_write("TalteLor Handler: Socket Exception - " + sx);
                                return false;
                            }
                            catch (UnknownHostException ux)
                            {
                                logger.system_out_write("TalteLor Handler: Unknown Host Exception - " + ux);
                                return false;
                            }
                        }
                    }
                    else
                        logger.send_to_log("TalteLor Handler: Skipping Server Port " + serverPort + " found between fixed ports " + minPort + " and " + maxPort);
                }
                if (connection == null)
                {
                    logger.system_out_write("TalteLor Handler: Could not Create Socket - No further ports available between " + minPort + " and " + maxPort);
                    logger.alert_write("critical", "Could not create socket for client - No further ports available between " + minPort + " and " + maxPort, "Use the TalteLor Administrator - Firewall Settings to increase the number of available client ports.");
                    if (!blacklistedPorts.isEmpty())
                    {
                        logger.system_out_write("TalteLor Handler: Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports. Server is now clearing the port blacklist for reuse.");
                        logger.alert_write("critical", "Port BlackList contains " + blacklistedPorts.size() + " temporarily blacklisted ports.", "Server is now clearing the port blacklist for reuse.");
                        blacklistedPorts.clear();
                    }
                    return false;
                }
            }
            else
            {
                logger.send_to_log("TalteLor Handler is attempting to open a socket on IP " + this.getLocalAddress() + " on OS provided UDP port");
                try
                {
                    connection = new EspLinkSocket(this.getProtocolVersion() > 2, logger.getMaxLogSize(), this.getLogPrefix(), InetAddress.getByName(this.getLocalAddress()), this.isUseDefaultPort(), this.getQueueSize());
                }
                catch (UnknownHostException uhx)
                {
                    logger.system_out_write("TalteLor Handler: Unknown Host Exception - " + uhx);
                    return false;
                }
                catch (SocketException sx)
                {
                    logger.system_out_write("TalteLor Handler: Could not Create Socket - " + sx);
                    return false;
                }
            }
            if (this.getProtocolVersion() >= 6001)
                connection.setServerSequence(this.getRetryCount2());
            connection.setQueued(false);
            if (this.getTrafficClass() > 0)
            {
                try
                {
                    this.connection.setTrafficClass(this.getTrafficClass());
                    logger.send_to_log("TalteLor Handler has set Client2Host Socket Traffic Class = 0x" + Integer.toHexString(this.getTrafficClass()));
                }
                catch (Exception x)
                {
                    logger.send_to_log("TalteLor Handler tried to set Client2Host Socket Traffic Class = 0x" + Integer.toHexString(this.getTrafficClass()) + " but trapped an Exception: " + x);
                }
            }
        }

        com.beldara.agent.Reporter.getInstance().sendSessionUpdate(getClientId(), getDeviceId(), getSessionVersion());
        logger.send_to_log("TalteLor Handler is using socket on IP " + connection.getLocalAddress().getHostAddress() + " Port " + connection.getLocalPort());
        DatagramPacket response = new DatagramPacket(new byte[42], 42);

        try
        {
            response.setAddress(this.getClientAddress());
            response.setPort(this.getLastPort());
            StringBuffer authString = new StringBuffer(42);
            // With client authentication the message carries the 5-character challenge as well.
            if (this.isConnected())
                authString = new StringBuffer(48);
            authString.replace(0, 2, "A1~");
            authString.replace(3, 7, this.getClientId());
            authString.replace(8, 8, "~");
            authString.replace(9, 23, StringUtil.left(this.getDeviceLabel() + "               ", 15));
            authString.replace(24, 24, "~");
            authString.replace(25, 29, StringUtil.right("00000" + Integer.toString(connection.getLocalPort()), 5));
            authString.replace(30, 30, "~");
            authString.replace(31, 32, StringUtil.right("00" + ServerConfig.versionMajor, 2));
            authString.replace(33, 33, "~");
            authString.replace(34, 35, StringUtil.right("00" + ServerConfig.patchLevel, 2));
            authString.replace(36, 36, "~");
            authString.replace(37, 40, StringUtil.right("0000" + ServerConfig.productCode, 4));
            authString.replace(41, 41, "~");

            if (this.isConnected())
            {
                this.challenge = this.registrationExtension2(authString.charAt(7));
                authString.replace(42, 46, challenge);
                authString.replace(47, 47, "~");
                this.challenge = this.buildRegistrationCode(authString.charAt(7));
            }

            response.setData(authString.toString().getBytes());
            logger.send_to_log("Sending Connect Accept to " + response.getAddress().getHostAddress() + " Port " + response.getPort());
            getHandler().send(response);
            com.beldara.agent.Reporter.getInstance().sendConnectAccept(getDeviceId(), getClientId(), connection.getLocalPort());
            completedSynchronously = true;
        }
        catch (IOException iox)
        {
            logger.system_out_write("TalteLor Handler: IOException could not Acknowledge Connection - " + iox);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processConnect() - " + x);
        }
        return completedSynchronously;
    }

    /**
     Prompts the user of the device for an ID and records it.  The method loops until the ID is entered,
     the user exits or the input times out.
     @return True if an ID was entered and recorded.
     */
    private boolean processDeviceAuthentication2()
    {
        String capturedData = "";
        boolean success = false;
        int tryCount = 0;
        int inactivityTimeout = idTimeout;   // authentication_timeout: no host settings yet

        try
        {
            setStatus("Requesting ID");
            clearScreen();
            sendXYPrint(0, 0, "TalteLor", 2);
            sendXYPrint(0, 1, "Identification", 2);
            sendXYPrint(0, 3, "Enter ID:", 1);
            do
            {
                if (capturedData.length() == 0)
                    sendXYPrintC(0, 4, " ", 5, 0, 4, 1);
                else
                    sendXYPrintC(0, 4, capturedData, 5, capturedData.length(), 4, 1);
                processDeviceInput(inactivityTimeout * 1000);
                int inputType = this.getInputType();
                if (inputType == 1)
                {
                    if (this.getCommand().equals("[enter]"))
                    {
                        if (capturedData.length() <= 0)
                            continue;
                        success = true;
                        break;
                    }
                    if (this.getCommand().equals("[device-exit]"))
                        break;
                    if (this.getCommand().equals("[redisplay]") || this.getCommand().equals("[renegotiate]"))
                    {
                        // Negotiate the device size.
                        if (this.getCommand().equals("[renegotiate]"))
                        {
                            if (this.getDeviceConfig(true))
                                this.setPsSize(this.getDisplayWidth(), this.getRowCount());
                        }
                        clearScreen();
                        sendXYPrint(0, 0, "TalteLor", 2);
                        sendXYPrint(0, 1, "Identification", 2);
                        sendXYPrint(0, 3, "Enter ID:", 1);
                    }
                }
                else if (inputType == 2)
                {
                    capturedData = this.getCommand();
                    if (capturedData.length() > 20)
                        capturedData = capturedData.substring(0, 20);
                    success = true;
                    break;
                }
                else if (inputType == 0)
                {
                    char mrac = this.readChar();
                    if (Character.isISOControl(mrac))
                    {
                        if (mrac == (char) 8 || mrac == (char) 127)
                        {
                            // Backspace or delete.
                            if (capturedData.length() > 0)
                                capturedData = capturedData.substring(0, capturedData.length() - 1);
                        }
                        else if (mrac == (char) 10 || mrac == (char) 13)
                        {
                            if (capturedData.length() <= 0)
                                continue;
                            success = true;
                            break;
                        }
                        else if (mrac == '\u001b')
                            break;
                    }
                    else if (capturedData.length() < 20)
                        capturedData = capturedData + mrac;
                }
            }
            while (true);
            if (success)
            {
                this.setUsername(capturedData, "Recorded via Device Authentication");
            }
            clearScreen();
            this.setCursor(0, 0, 1);
            return success;
        }
        catch (SocketTimeoutException ex)
        {
            logger.send_to_log("TalteLor Handler: SocketTimeoutException in processDeviceAuthentication() - " + ex);
            // An inactivity timeout of zero means the timeout is disabled.
            if (inactivityTimeout > 0)
            {
                logger.send_to_log("Session for " + this.getDeviceName() + " has encountered an inactivity timeout of " + (inactivityTimeout / 1000) + " seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + this.getDeviceName() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + (inactivityTimeout / 1000) + " seconds and the session has been terminated.");
            }
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processDeviceAuthentication() - " + x);
        }
        return success;
    }

    /**
     Tells the user that a partner session is available, asks whether to join it when a choice is
     allowed, waits for a response and implements the response.
     */
    private void processPartnerPrompt2()
    {
        try
        {
            this.setSessionState(3);
            StringBuffer partnerBuffer = new StringBuffer(" * TalteLor *" + StringUtil.repeat(' ', this.getDisplayWidth() - 15));
            if (this.getLinkedHandler().isAltSessionMode() && !this.isTerminateRequested())
            {
                if (this.usesDialogs())
                    this.sendDialog("TalteLor", "Partnering not allowed on non-TESS device.", "OK", "[key=000D00]", "", "");
                else
                {
                    clearScreen();
                    partnerBuffer.append(" Partner Session" + StringUtil.repeat(' ', this.getDisplayWidth() - 16));
                    partnerBuffer.append(" not Allowed on" + StringUtil.repeat(' ', this.getDisplayWidth() - 15));
                    partnerBuffer.append(" non-TESS device." + StringUtil.repeat(' ', this.getDisplayWidth() - 18));
                    partnerBuffer.append(" Press any key..." + StringUtil.repeat(' ', this.getDisplayWidth() - 18));
                    sendXYPrintC(0, 0, partnerBuffer.toString(), 2, 0, 0, 3);
                }
            }
            else
            {
                if (!this.usesDialogs())
                {
                    clearScreen();
                    partnerBuffer.append(" Partner Session" + StringUtil.repeat(' ', this.getDisplayWidth() - 16));
                    partnerBuffer.append(" is Available" + StringUtil.repeat(' ', this.getDisplayWidth() - 13));
                    sendXYPrintC(0, 0, partnerBuffer.toString(), 2, 0, 0, 3);
                }
                StringBuffer dialogBuffer;
                if (this.isResetDone())
                {
                    dialogBuffer = new StringBuffer(" Would you like to" + StringUtil.repeat(' ', this.getDisplayWidth() - 18));
                    dialogBuffer.append(" (J)oin or (S)kip?");
                    if (this.usesDialogs())
                        this.sendDialog("TalteLor", "Partner Session is Available", "Join", "[key=004A00]", "Skip", "[key=005300]");
                }
                else
                {
                    dialogBuffer = new StringBuffer(" Press any key to" + StringUtil.repeat(' ', this.getDisplayWidth() - 17));
                    dialogBuffer.append(" join session now.");
                    if (this.usesDialogs())
                        this.sendDialog("TalteLor", "Partner Session is Available", "Join Now", "[key=004A00]", "", "");
                }
                if (!this.usesDialogs())
                    this.sendXYPrintC(0, 3, dialogBuffer.toString(), 1, 0, 0, 3);
            }
            String partnerInput = "";
            do
            {
                this.processDeviceInput(0);
                if (this.getLinkedHandler().isAltSessionMode() && !this.isTerminateRequested())
                {
                    logger.send_to_log("processPartnerPrompt: Non-TESS device not allowed to join partner session.");
                    this.setAllowAnonymous(false);
                    this.setConfirmed(false);
                    this.getLinkedHandler().setAllowAnonymous(false);
                    this.getLinkedHandler().setParentSession(null);
                    this.setStatus("");
                    clearScreen();
                    this.setCursor(0, 0, 1);
                    return;
                }
                partnerInput = String.valueOf(this.readChar());
                // Without a choice any key joins the session.
                if (!this.isResetDone())
                    break;
                // A tap on one of the dialog buttons selects join or skip by its column.
                if (this.getInputType() == 3)
                {
                    int cursorXPos = this.getCursorCol();
                    if (this.getPartnerMode() == 4)
                    {
                        if (cursorXPos >= 2 && cursorXPos <= 7)
                            partnerInput = "j";
                        if (cursorXPos >= 11 && cursorXPos <= 18)
                            partnerInput = "s";
                    }
                }
            }
            while (!partnerInput.toLowerCase().equals("j") && !partnerInput.toLowerCase().equals("s"));
            if (this.isResetDone())
            {
                if (partnerInput.toLowerCase().equals("j"))
                    logger.send_to_log("processPartnerPrompt: User has selected to join partner session.");
                else
                {
                    logger.send_to_log("processPartnerPrompt: User has selected not to join partner session.");
                    this.setAllowAnonymous(false);
                    this.setConfirmed(false);
                    this.getLinkedHandler().setAllowAnonymous(false);
                    this.getLinkedHandler().setParentSession(null);
                    this.setStatus("");
                }
            }
            clearScreen();
            this.setCursor(0, 0, 1);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processPartnerPrompt() - " + x);
        }
    }

    /**
        Receives the A3~ registration request from the client and answers it with an A4~ accept message, or
        with an A5~ reject message when the client authentication challenge does not match.
        @return True if the registration request was answered.
    */
    private boolean processRegistration2()
    {
        boolean completedSynchronously = false;
        DatagramPacket response = new DatagramPacket(new byte[9], 9);
        if (this.isConnected())
            response = new DatagramPacket(new byte[15], 15); // The request is 6 bytes longer to contain the challenge.
        DatagramPacket reply = new DatagramPacket(new byte[9], 9);
        try
        {
            reply.setAddress(this.getClientAddress());
            reply.setLength(9);
            if (this.isConnected())
                response.setLength(15);
            else
                response.setLength(9);
            this.connection.setSoTimeout(10000);
            this.connection.receive(response);
            String input = new String(response.getData(), 0, response.getLength());
            this.setSessionTimeout(response.getPort());
            reply.setPort(this.getLastPort());
            logger.send_to_log("TalteLor Handler Processing Registration for " + this.getDeviceName() + " at " + this.getClientAddress().getHostAddress() + " Port " + this.getLastPort());
            if (input.startsWith("A3~"))
            {
                if (input.length() < 9)
                {
                    logger.send_to_log("Invalid Registration Request Length, was " + input.length() + ", should be 9.");
                    return false;
                }
                boolean accept = true;
                if (this.isConnected() && (input.length() < 15 || !input.substring(9, 14).equals(this.challenge)))
                    accept = false;
                StringBuffer tmpBuf = new StringBuffer(9);
                if (accept)
                {
                    tmpBuf.replace(0, 2, "A4~");
                    tmpBuf.replace(3, 7, this.getClientId());
                    tmpBuf.replace(8, 8, "~");
                }
                else
                    tmpBuf.replace(0, 7, "A5~0001~");
                reply.setData(tmpBuf.toString().getBytes());
                if (!accept)
                    logger.send_to_log("Sending Registration Reject to " + reply.getAddress().getHostAddress() + " Port " + reply.getPort());
                else
                    logger.send_to_log("Sending Registration Accept to " + reply.getAddress().getHostAddress() + " Port " + reply.getPort());
                this.connection.send(reply);
                Thread.sleep(100);
                this.connection.setQueued(true);
                completedSynchronously = true;
            }
            else
                logger.send_to_log("Invalid Registration Request: '" + input + "'");
        }
        catch (IOException iox)
        {
            logger.system_out_write("TalteLor Handler: IOException Could not Process Registration - " + iox);
        }
        catch (Exception x)
        {
            logger.system_out_write("TalteLor Handler: Exception in processRegistration() - " + x);
        }
        return completedSynchronously;
    }
	private long deadlineMillis;
	private boolean interactive = false;
	private boolean configured = false;
	private boolean blockRequested = false;
	private Vector messageQueue = null;
	private int socksConfig = 0;
	private boolean recovered = false;
	private int autoSyncMode = 0;
	private int msgByteCount = 0;
	private boolean usePrimary = true;
	private boolean deviceQualified = false;
	private TaclSession taclSession;
	private TalteLorHost deviceProfile;
	private boolean secureOnly = false;
	private boolean readOnly = false;
	private int port = 0;
	private int idTimeout = 0;
	private String hostGroup = "";
	private boolean mnemonicsEnabled = false;
	private boolean bypass = false;
	private String host = "";
	private int displayType = 0;
	private String sessionClass = "";
	private String tickImage = "";
	private String securityInfo = "";
	private Cipher blowfishEncrypt;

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
			setLanguage(host);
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
		setHostKeyName(password);

		setLastUser(user);

		setClientAddress(connectedIP);

		setSessionTimeout(port);

		setClientLocalIp(localAddress);
		reconnectCount++;
		connection.setQueued(false);

		connection.setRecording(true);

		setTunnelled(false);

		setCounter(0);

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
			logger.send_to_log("Relaywave Handler Restoring Registration for " + getClientLocalIp() + " at " + getClientAddress().getHostAddress() + " Port " + getLastPort());
			
			datagram.setAddress(getClientAddress());
			setSessionTimeout(getLastPort());
			datagram.setPort(getLastPort());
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
						registerReply.replace(3, 7, getClientId());
						
						//Adds ~
						registerReply.replace(8, 8, "~");

						datagram.setData(registerReply.toString().getBytes());
						
						logger.send_to_log("Sending Registration Accept to " + datagram.getAddress().getHostAddress() + " Port " + datagram.getPort());
						connection.send(datagram);

						com.beldara.agent.Reporter.getInstance().sendRegisterAccept(getDeviceId());
						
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
							} else if(isAltSessionMode()) {
								setBusy(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getAltSession().reloadKeyboard();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getAltSession().forwardReformattedScreen((ScreenRecognizer2.ScreenReformat)null);
								getAltSession().processGUISetup2();
								// Redraw the screen
								getAltSession().resendFullScreen3(true,true,true);
								getAltSession().processMnemonic("reconnect","");
								getAltSession().processReconnectAction3();
								
							} else if(isAclSession()){
								setBusy(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getAclHandler().reloadCurrentKeyboard();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getAclHandler().setReformattedScreen((ScreenRecognizer2.ScreenReformat)null);
								getAclHandler().processGuiSetup();
								// Redraw the screen
								getAclHandler().resendFullScreen2(true,true,true);
								getAclHandler().sendCommand("reconnect","");
								// In this branch only, the reconnect action is skipped when
								// wasConnected() is true.
								if (!wasConnected()) {
									getAclHandler().processReconnectAction2();
								}
							} else {
								setBusy(false);
								longDataBuffer = "";
								if (isHostFlag() && !getCharsetName().equals("8859_1")) {
									logger.send_to_log("restoreRegistration() setting 8859_1 JRE Encoding required for devices supporting Extended Attributes.");
									setCharsetName("8859_1");
								}
								getConnection2().reloadKeyboardFromSession();
								// Apply host-side Language Processing
								applyLanguage();
								// Ensure the Reformatting buffer is cleared
								getConnection2().setReformattedScreen((ScreenRecognizer2.ScreenReformat)null);
								connection2.processGuiSetup();
								// Redraw the screen
								getConnection2().resendFullScreen4(true,true,true);
								getConnection2().translate("reconnect","");	
								getConnection2().processReconnectAction4();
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
			if (isCursorFlag() && (i>0) && (inputData[i-1] == (byte)0xfb || inputData[i-1] == (byte)0x96))  {
				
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

						logger.alert_write("warning", "The device at IP " + getClientLocalIp() + " did not respond to the Get Device Configuration Request.", "The session for this device with a type of '" + getDeviceName() + "' cannot be processed without the Device Configuration information. The user should make another connection attempt");
						showErrorScreen("eSP0008", "Get Config. Timeout");
						connection.setThrottling(true);
						connection.close();
						// This return is outside the try, so the finally block and the close at
						// the end of run are skipped. The connection is therefore closed here.
						return;
					}
					

					// Update the Device Config
					setDeviceConfig();
					handleStatusScreen();
					
					boolean addedUsageTracking = false;
					
					try {

						// Save last time the device communicated with this server
						setDeadline(new Date().getTime());
						setStartTime(getDeadline());
						setConnectTime(getDeadline());
						
						com.beldara.agent.Reporter.getInstance().sendDeviceDetails(getDeviceId(), getDeviceModel(), getDeviceId(), getMacAddress(), getClientLocalIp(), getClientAddress().getHostAddress(), getClientVersion(), getRowCount(), getDisplayWidth(), Long.toString(getDeadline()), getClientId(), getLocalUser());
						com.beldara.agent.Reporter.getInstance().sendSessionStart(getClientId(), getDeviceId(), getDeviceModel());

						// Drop connection if device does not support the current encryption level
						if ((encryptionLevel > 1) &&  getEncryptionSupport() != DeviceSession.DEFAULT_MODE && getEncryptionSupport() !=  DeviceSession.CIPHER_BLOWFISH && getEncryptionSupport() !=  DeviceSession.CIPHER_TWOFISH && !isDebug()) {

							logger.alert_write("warning", "The device at IP " + getClientLocalIp() + " does not support the current encryption level and is not allowed to connect.", "This device may be incapable of supporting the current encryption level, or it requires the latest version of the client software to support this encyption level.");
							showErrorScreen("eSP0006", "Blowfish Required");

							connection.setThrottling(true);
							connection.close();

							// Returns inside the try still pass through the finally block, so
							// statistics are pushed for these early exits.
							com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0006 - Blowfish Required");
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

							com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "Demo Mode Expired");
							return;
						}
							
						clearScreen();
						int y = 0;
							
							sendXYPrint(0, y++, "Relaywave", 2);
							sendXYPrint(0, y++, "Checking:", 1);
							sendXYPrint(0, y++, "Client Settings...", 1);
							
							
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
										sendXYPrint(0, y++, "Tracking Usage...", 1);
										logger.send_to_log("Registering device in usage tracking database...");
										sendPoll(50);
										UsageTracker.getInstance().registerDeviceUsage(this);
										// This flag keeps the device from being registered a
										// second time below. It also gates the "Session Ended"
										// entry and the statistics push.
										addedUsageTracking = true;
									}
									sendXYPrint(0, y++, "Authentication...", 1);
									doAp = processDeviceAuthentication2();
									clearScreen();
									y = 0;	
									sendXYPrint(0, y++, "Relaywave", 2);
									sendXYPrint(0, y++, "Checking:", 1);
									sendXYPrint(0, y++, "Client Settings...", 1);
									if (isEncrypted()) 
										sendXYPrint(0, y++, "Tracking Usage...", 1);
									sendXYPrint(0, y++, "Authentication...", 1);
								}

								// Only process this if authentication passes
								if (doAp) {

										sendXYPrint(0, y++, "Client Software...", 1);
									if (!deploySoftware2()) {

										sendXYPrint(0, y++, "Provisioning...", 1);
										if (!provisionSoftware()) {

											// With a terminate pending, all device processing is
											// skipped, but the session exit is still logged.
											if (!isTerminatePending()) {
												logger.send_to_log("Relaywave Version " + ServerConfig.productVersion + " Build " + ServerConfig.productCode);

												setDeviceName("");

												logger.send_to_log("Instantiating deviceConfig...");
												config = new EspLinkDevice(this, logger);

												com.beldara.agent.Reporter.getInstance().sendSessionUpdate(getClientId(), getDeviceId(), getStatus());
												
												// Process the device information
												if (!config.getDeviceType().equals("[connecting]")) {

													if (!config.isAllowConnection()) 
													{
														com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0006 - Device Not Allowed");
														logger.alert_write("warning", "The device at IP " + getClientLocalIp() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the Relaywave Server or the device has an incorrect IP address assigned to it.");
														showErrorScreen("eSP0006","Device Not Allowed");
														
													} 
													
													else 
													{

														int currConnections = ServerConfig.countDeviceGroupSessions2(logger,config.getGroupDescription());
														logger.send_to_log("Making connection #" + (currConnections) + " in Device Group '" + config.getGroupDescription()+ "'");

														// A maximum of 0 means no limit. The test is strict,
														// so with a maximum of 5, a count of 5 is allowed
														// and a count of 6 is refused.
														if (config.getMaxConnections() != 0 && currConnections> config.getMaxConnections()) 
														{
															com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0006 - Device Group is Full");
															logger.alert_write("warning", "The device at IP " + getClientLocalIp()+ " is assigned to a device group which has reached it's maximum number of sessions.", "The device group named '"+ config.getGroupDescription()+ "' is only allowed a maximum of "+ config.getMaxConnections()+ " connections.");
															showErrorScreen("eSP0006","Device Group is Full");
														} 														
														else 
														{
															if (isEncrypted()) 
															{
																if (!addedUsageTracking) 
																{
																	sendXYPrint(0, y++,"Tracking Usage...", 1);
																	logger.send_to_log("Registering device in usage tracking database...");
																	sendPoll(50);
																	UsageTracker.getInstance().registerDeviceUsage(this);
																	addedUsageTracking = true;
																}

																// SpeechLink licensing check
																if (getTtsEngine().equals("3")) 
																{
																	if (LicenseManager.getInstance().getCommandSeats() > 0) 
																	{
																		cursorEnabled = UsageTracker.getInstance().checkLicenseFlag(logger, 2, getDeviceId());
																		if (!cursorEnabled && config.isAutoAddSpeechLink() && UsageTracker.getInstance().addLicenseSpeechLink2(logger,getDeviceId())) 
																		{
																			logger.send_to_log("Device has been automatically licensed for SpeechLink.");
																			cursorEnabled = true;
																		}
																	}
																}	
															}

															if (getTtsEngine().equals("3") && cursorEnabled) 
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
																runDeviceManagement();
															} else 
															{

																//Process partner prompt check
																if (isReceiving()) 
																{
																	processPartnerPrompt2();
																}

																//Run the appropriate session for this device
																String cmd = startInitialSession();

																if (cmd.equals("[DMONLY]")) {
																	runDeviceManagement();
																	
																} else if (cmd.startsWith("[BROWSER]")) {																	
																
																	  //Start new worker with type
																		runBrowserSession(cmd.substring(9));
																		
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
																			com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0006 - TESS Session Not Supported");
																			logger.alert_write("critical", "TESS Not Supported", "TESS emulation support requires JRE 1.8. Cannot create a TESS session unless the Server is running Java 8.");
																			showErrorScreen("eSP0006", "TESS Session Not Supported");
																		}
																	} else {
																		com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0006 - Device Does Not Support TESS");
																		logger.alert_write("warning", "The device at IP " + getClientLocalIp() + " is not an authorized SmartTEK device.", "This device is not allowed to run a SmartTEK TESS emulation session.");
																		showErrorScreen("eSP0006", "Device Does Not Support TESS");
																	}
																}
															}
														}
													}

												} else {
													com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "eSP0008 - Could not get device config.");
													logger.alert_write("warning", "The device at IP " + getClientAddress().getHostAddress()+ " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user to make another connection attempt.");
													showErrorScreen("eSP0008","Could not get device config.");
												}
											}
										} else {
											com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "Software Provisioning");
											disconnect(false, false, true, true);
										}
									} else {
										com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(),"Client Deployment");
										disconnect(false, false, true, true);
									}

									// Log the device exit
									if (getAuthCount() > 0 || getUserId().length() > 0 && !getUserId().equals("[unidentified]")) {
										auditLogger.send_to_log("Device '" + getDeviceName() + "' at IP " + getClientLocalIp() + " with MAC " + getMacAddress() + " for User ID '" + getUserId() + "' has ended the session.");
										
										if (isTwofishReady() && addedUsageTracking) {
											logger.send_to_log("Relaywave Handler processing Usage Tracking User ID for '" + getUserId()+ "' with 'Session Ended'.");
											UsageTracker.getInstance().addUserID2("Session Ended", this);
										}
									}

								} else {
									com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(),"Failed Authentication");
									disconnect(false, false, true, true);
								}
							} else {
								com.beldara.agent.Reporter.getInstance().sendSessionEnd(getClientId(), getDeviceId(), getDeviceModel(), "Client Settings");
								setBlockRequested(true);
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
						logger.alert_write("warning", "Could not complete registration for client at IP " + getClientAddress().getHostAddress() + " Port (closed)", "Possible IP routing problem, firewall restrictions or dropped packets during handshake. Closed port is not blacklisted.");
					} else {
						// Log a message to the warnings log
						logger.alert_write("warning", "Could not complete registration for client at IP " + getClientAddress().getHostAddress() + " Port " + connection.getLocalPort(), "Possible IP routing problem, firewall restrictions or dropped packets during handshake. Port " + connection.getLocalPort() + " is temporarily blacklisted.");

						// Ports are blacklisted only while the port range is in use, and each port is
						// added only once.
						if (isPortRangeEnabled()) {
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
			logger.alert_write("warning", "Could not complete connection for client at IP " + getClientAddress().getHostAddress(), "One-to-One NAT may need configuration, possible fixed port range limitations, firewall restrictions or dropped packets during handshake");
		}
	}
	private boolean secureChannel = false;
	private int sessionState = 0;
	private int sessionLimit = 0;
	private int replayDelay = 0;
	private TalteLorLogger auditLogger;
	private String statusMessage = "";
	private int failureCount = 0;
	private String sessionDescription = "";
	private TalteLorHost tessHost;
	private TalteLorHost vtaclHost;
	private Vector charQueue;
	private int commandCount = 0;
	private int batchSize = 0;
	private int refreshInterval = 0;
	private String hostId = "";
	private boolean useHalfDuplex = false;
	private boolean proxyModeActive = false;
	private String clientBuild = "0";
	private String serverKey = "";
	private boolean sessionOpen = false;
	private int rowCount = 0;
	private String username = "[unidentified]";
	private TalteLorHost activeHost;
	private boolean supportsEncryption = false;
	private boolean confirmed = false;
	private String lastUser = "";
	private String nextUser = "";
	private String billingString = "";
	private String extractCommand = "";
	private boolean dirty = false;
	private String pcStatus = "";
	private String keepNumbers = "";
	private int keyLength = 8;
	private int loadedQueries = 0;
	private String[] blowfishKeys = null;
	private long nextKeyRotation = 0L;
	private boolean useDefaultPort = true;
	private boolean useServerKey = false;
	private int inactivityTimeout = 0;
	protected int getTimeoutSeconds() { return inactivityTimeout; }
	private boolean hostTimeoutActive = true;
	public static final int STATUS_WAITING = 2;
	public static final int MODE_DEFAULT = 1;

	public class Variable {
		private int id = 0;
		private int type = 0;
		private String name = "";
		private String value = "";

		public Variable(int id, int type, String name, String value) {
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
   public class ScreenField 
   {
       private int row = 0;
       private int column = 0;
       private int maxLength = 0;
       private int indent = 0; 
       private int padding = 0;
       private int attribute = 0;  
       private int colorCode = 0;
       private String compressed = ""; 
       private boolean padded = false;
       private String text = "";
       private String trimmed = "";
       private String suffix = "";
               public ScreenField(int r, int c, int m, int x, int p, int a, int co, boolean pad, String u, String t, String s)
               {
                   row = r;
                   column = c;
                   maxLength = m;
                   indent = x;
                   padding = p;
                   attribute = a;
                   colorCode = co;
                   padded = pad;
                   // padded must be assigned before this call because setText reads isPadded().
                   // When the field is padded, connection2 must already be set.
                   setText(u);
                   // The limit is tested on the trimmed length, but the cut is taken from the
                   // untrimmed string. For example, m = 3 and "  abcd" gives "  a".
                   if (t.trim().length() > m) { t = t.substring(0,m); } // fix trimmed string to max length
                   trimmed = t;
                   suffix = s;
               }
               public int getRow() { return row; }
               public int getColumn() { return column; }
               public String getSuffix() { return suffix; }
               public int getIndent() { return indent; }
               public int getMaxLength() { return maxLength; }
               public int getPadding() { return padding; }
               public int getAttribute() { return attribute; }
               public int getColorCode() { return colorCode; }
               public String getTrimmed() { return trimmed; }
               public String getText() { return text; } 
               /**
                * The suffix is always prepended to the encoded text, never to the plain text.
                */
               public String getCompressed() { return suffix + compressed; } 
               public boolean isPadded() { return padded; }
               public void setColorCode(int m) { colorCode = m; }
               public void setText(String t)
               { 
                   // Values starting with "[ghost]" are never masked, even in padded fields.
                   if (isPadded() && !t.startsWith("[ghost]"))
                   {
                       char padChar = connection2.getSettings().getHiddenFieldChar();
                       if (padChar == ' ')
                       {
                            // With a blank pad char the whole value becomes maxLength blanks,
                            // whatever its original length.
                            t = StringUtil.repeat(' ', getMaxLength());
                       }
                       else
                       {
                            StringBuffer updatedValue = new StringBuffer(t);
                            for (int i=0; i<updatedValue.length(); i++)
                            {
                                // Blanks stay blanks and every other character becomes padChar, so
                                // the length is unchanged and blank runs still compress.
                                if (updatedValue.charAt(i)==' ') { updatedValue.setCharAt(i, ' '); } else { updatedValue.setCharAt(i, padChar); }
                            }
                            t = updatedValue.toString();
                       }
                   }     
                   // runs of three or more blanks are encoded as 0xFE followed by the run length
                   StringBuffer c = new StringBuffer();
                   int blanks = 0;
                   for (int i=0; i<t.length(); i++)
                   {
                       char next = t.charAt(i);
                       if (next == -2) { next = ' '; }
                       if (next==' ') { blanks++; }
                       else 
                       { 
                           if (blanks > 0) 
                           {
                                // Runs of one or two blanks are copied literally, since the
                                // two-char marker would not be shorter.
                                if (blanks < 3) { c.append(' '); if (blanks == 2) { c.append(' '); } } 
                                else { while (blanks > 255) { c.append((char)0xFE); c.append((char)0xFF); blanks-=255; } c.append((char)0xFE); c.append((char)(blanks & 0xFF)); } 
                                blanks = 0; 
                           }
                           c.append(next);
                       }
                   }
                   // A trailing run of blanks is flushed with the same rules, so the compressed
                   // form keeps trailing blanks too.
                   if (blanks > 0) 
                   {
                       if (blanks < 3) { c.append(' '); if (blanks == 2) { c.append(' '); } } 
                       else { while (blanks > 255) { c.append((char)0xFE); c.append((char)0xFF); blanks-=255; } c.append((char)0xFE); c.append((char)(blanks & 0xFF)); } 
                       blanks = 0; 
                   }       
                   text = t;
                   compressed = c.toString();
               }
		private int length = 0;
		private String name = "";
		private String value = "";
		private int flags = 0;

		public ScreenField(int row, int column, int length, int attribute, String name, String value, int flags) {
			this.row = row;
			this.column = column;
			this.length = length;
			this.attribute = attribute;
			this.name = name;
			this.value = value;
			this.flags = flags;
		}

		public int getLength() {
			return length;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getFlags() {
			return flags;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}
   }

	/**
	 * Runs the first session for the device and returns a tag naming the kind
	 * of session the negotiation asked for, or an empty string.
	 */
	private String startInitialSession() {
		String sessionType = "";
		if (isEmulatorSession() && getTclSession() != null) {
			TaclSession tess = new TaclSession(this, config, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setTessSession(tess);
			setTclActive(true);
			setTessActive(isTessEnabled());
			setSessionDescription("TESSID=" + getTclSession().getProperties().getProperty("id"));
			tess.run2();
			tess.releaseResources();
		} else if (isEmulatorSession() && getVtclSession() != null) {
			VtaclSession vtacl = new VtaclSession(this, config, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setVtaclSession(vtacl);
			setVtaclActive(true);
			vtacl.runSession();
			vtacl.release();
		} else {
			TalteLorSession probe = new TalteLorSession(this, config, getLogLevel() > 0, logger.getMaxLogSize(),
					isDataTraceEnabled(), isScreenTraceEnabled());
			setProbeSession(probe);
			probe.startSession();
			if (probe.isDeviceManagementOnly()) {
				sessionType = "[DMONLY]";
			} else if (probe.isInhibited()) {
				sessionType = "[BROWSER]" + probe.getSettings().getHostName();
			} else if (probe.isQuiet()) {
				tessHost = probe.getSettings();
				sessionType = "[TESS]";
			} else if (probe.isConfirmed()) {
				vtaclHost = probe.getSettings();
				sessionType = "[VTACL]";
			}
			setStatus(probe.getLastError());
			probe.releaseReferences();
		}
		return (sessionType);
	}

	private void runDeviceManagement() {
		agentWorker = new DeviceManagementSession(this, getLogLevel() > 0, logger.getMaxLogSize());
		setManagementActive(true);
		agentWorker.setChannel(getChannel());
		setSessionDescription(config.getGroupDescription());
		config = null;
		agentWorker.run();
		agentWorker.release();
		agentWorker = null;
	}

	private void runBrowserSession(String target) {
		sessionWorker = new SmartBrowserSession(this, getLogLevel() > 0, logger.getMaxLogSize());
		setBrowserActive(true);
		sessionWorker.setChannel(getChannel());
		sessionWorker.setTitle(target);
		setSessionDescription(config.getGroupDescription());
		config = null;
		sessionWorker.run();
		sessionWorker.close();
		sessionWorker = null;
	}

	private void runTessSession() {
		setTclActive(true);
		setTessActive(true);
		TaclSession tess = new TaclSession(this, config, getLogLevel() > 0, logger.getMaxLogSize(),
				isDataTraceEnabled(), isScreenTraceEnabled());
		tess.setConfig(tessHost);
		setTessSession(tess);
		setSessionDescription(getSessionDescription());
		tess.run2();
		setStatus(tess.getLastError());
		tess.releaseResources();
	}

	private void runVtaclSession() {
		setVtaclActive(true);
		VtaclSession vtacl = new VtaclSession(this, config, getLogLevel() > 0, logger.getMaxLogSize(),
				isDataTraceEnabled(), isScreenTraceEnabled());
		vtacl.setSettings(vtaclHost);
		setVtaclSession(vtacl);
		vtacl.runSession();
		setStatus(vtacl.getLastError());
		vtacl.release();
	}

	public void setCharQueue(Vector charQueue) {
		this.blacklistedPorts = charQueue;
	}

	protected void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	protected void setRunning(boolean running) {
		this.running = running;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	protected void setCursorColumn(int cursorColumn) {
		this.cursorCol = cursorColumn;
	}

	protected void setUseDefaultPort(boolean useDefaultPort) {
		this.useDefaultPort = useDefaultPort;
	}

	protected void setClosing(boolean value) {
		closing = value;
	}

	public void setAuditLogger(TalteLorLogger auditLogger) {
		this.auditLogger = auditLogger;
	}

	public void setIdleTimeout(int idleTimeout) {
		this.idleTimeout = idleTimeout;
	}

	private void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	/**
	 * Stores the four Blowfish keys, blanking any key that is shorter than 8
	 * characters or that the cipher rejects even after trimming to 128 bits.
	 */
	protected void setBlowfishKeys(String[] keys) {
		try {
			if (getEncryptionLevel() != 2 && getEncryptionLevel() != 3) {
				return;
			}
			this.blowfishKeys = keys;
			for (int i = 0; i < 4; i++) {
				if (this.blowfishKeys[i] == null) {
					this.blowfishKeys[i] = "";
				}
				if (this.blowfishKeys[i].length() >= 8) {
					while (true) {
						try {
							Cipher.getInstance("Blowfish/ECB/PKCS5Padding")
									.init(1, new SecretKeySpec(this.blowfishKeys[i].getBytes("8859_1"), "Blowfish"));
							break;
						} catch (Exception e) {
							logger.send_to_log("setBFKeys - BFKey[" + i + "] raised Exception: " + e);
							if (this.blowfishKeys[i].length() > 16) {
								logger.send_to_log("setBFKeys - BFKey[" + i + "] failed test, trimming to 128 bit.");
								this.blowfishKeys[i] = StringUtil.left(this.blowfishKeys[i], 16);
								continue;
							}
							logger.send_to_log("setBFKeys - BFKey[" + i + "] failed all tests, setting to null.");
							this.blowfishKeys[i] = "";
							break;
						}
					}
				} else {
					this.blowfishKeys[i] = "";
				}
			}
		} catch (Exception e) {
			logger.send_to_log("setBFKeys Exception: " + e);
			this.blowfishKeys = new String[4];
		}
	}

	protected void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	private void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	private void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	private void setClientAddress(InetAddress clientAddress) {
		this.clientAddress = clientAddress;
	}

	/**
	 * Stores the client's local IP, expanding a compressed IPv6 address ("::")
	 * into its full eight groups.
	 */
	private void setClientLocalIp(String address) {
		if (address.contains("::")) {
			try {
				String[] parts = address.split(":");
				if (parts.length < 8) {
					int missing = 9 - parts.length;
					int gapIndex = address.indexOf("::");
					String head = address.substring(0, gapIndex);
					String tail = address.substring(gapIndex + 1);
					for (int n = 0; n < missing; n++) {
						head = head + ":0";
					}
					address = head + tail;
				}
			} catch (Exception e) {
				logger.system_out_write("setClientLocalIP() Exception while normalizing the IPv6 address - " + e);
			}
		}
		this.clientLocalIp = address;
	}

	public void setNatDetected(boolean value) {
		natDetected = value;
	}

	protected void setSessionState(int value) {
		sessionState = value;
	}

	protected void setHostName(String hostName) {
		this.hostName = hostName;
	}

	protected void setPrompt(String prompt) {
		this.prompt = prompt;
	}

	private void setHostId(String hostId) {
		this.hostId = hostId;
	}

	private void setUseHalfDuplex(boolean useHalfDuplex) {
		this.useHalfDuplex = useHalfDuplex;
	}

	/**
	 * Selects the current Blowfish key, either the one given or, when null, the
	 * configured key at the current index, and schedules the next rotation.
	 * Returns whether the key was accepted by the cipher.
	 */
	private boolean setCurrentBlowfishKey(String key) {
		boolean accepted = false;
		if (key != null) {
			this.cipherKey = key;
		} else {
			if (this.cipherKey == null) {
				keyIndex2 = 0;
			}
			this.cipherKey = blowfishKeys[keyIndex2];
		}
		if (this.cipherKey.length() == 0) {
			return accepted;
		}
		while (true) {
			try {
				Cipher.getInstance("Blowfish/ECB/PKCS5Padding")
						.init(1, new SecretKeySpec(this.cipherKey.getBytes("8859_1"), "Blowfish"));
				accepted = true;
				if (getKeyRotationMinutes() > 0) {
					nextKeyRotation = new Date().getTime() + getKeyRotationMinutes() * 60000;
					logger.send_to_log("setCurrentBFKey() has set BFKeyNextRotation to " + nextKeyRotation);
				}
			} catch (Exception e) {
				logger.send_to_log("setCurrentBFKey() Exception: " + e);
				if (this.cipherKey.length() > 16) {
					this.cipherKey = StringUtil.left(this.cipherKey, 16);
					continue;
				}
			}
			return accepted;
		}
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	private void setSessionOpen(boolean sessionOpen) {
		this.sessionOpen = sessionOpen;
	}

	private void setReplayDelay(int replayDelay) {
		this.replayDelay = replayDelay;
	}

	protected void setSupportsEncryption(boolean supportsEncryption) {
		this.supportsEncryption = supportsEncryption;
	}

	protected void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	protected void setLastUser(String lastUser) {
		this.lastUser = lastUser;
	}

	protected void setNextUser(String nextUser) {
		this.nextUser = nextUser;
	}

	protected void setBillingString(String billingString) {
		this.billingString = billingString;
	}

	protected void setExtractCommand(String extractCommand) {
		this.extractCommand = extractCommand;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void setBatchSize(int batchSize) {
		if (batchSize < 5) {
			batchSize = 5;
		}
		if (batchSize > 50) {
			batchSize = 50;
		}
		this.batchSize = batchSize;
	}

	private void setHandler(EspLinkSocket socket) {
		handler = socket;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	private void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}

	protected void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public void setProxyModeActive(boolean proxyModeActive) {
		this.proxyModeActive = proxyModeActive;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public void setClientBuild(String clientBuild) {
		this.clientBuild = clientBuild;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	protected void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public void setSessionDescription(String description) {
		sessionDescription = description;
	}

	private void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	protected void setStatus(String value) {
		status = value;
	}

	/**
	 * Records the user id for the device, logs the action to the audit log and
	 * forwards it to usage tracking when that is enabled.
	 */
	protected void setUsername(String username, String action) {
		this.username = username;
		if (username.length() > 0) {
			auditLogger.send_to_log("Device '" + getDeviceName() + "' at IP " + getClientLocalIp() + " with MAC "
					+ getMacAddress() + " for User ID '" + username + "' " + action + ".");
			if (isUsageTrackingEnabled()) {
				logger.send_to_log("TalteLor Handler processing Usage Tracking User ID for '" + getDeviceLabel()
						+ "' with '" + action + "'.");
				UsageTracker.getInstance().addUserID2(action, this);
			}
		}
	}

	private void setRefreshInterval(int value) {
		if (value < 10) {
			value = 10;
		}
		if (value > 150) {
			value = 150;
		}
		refreshInterval = value;
	}

	private void setManagementActive(boolean managementActive) {
		this.waiting = managementActive;
	}

	protected void setLastSent(String lastSent) {
		this.lastSent = lastSent;
	}

	protected void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	protected void setPcStatus(String value) {
		pcStatus = value;
	}

	protected void setKeepNumbers(String keepNumbers) {
		this.keepNumbers = keepNumbers;
	}

	protected void setSecure(boolean secure) {
		this.secure = secure;
	}

	protected void setDirty(boolean value) {
		dirty = value;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	private void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setSessionLimit(int sessionLimit) {
		this.sessionLimit = sessionLimit;
	}

	private void setKeyIndex(byte keyIndex) {
		this.keyIndex = keyIndex;
	}

	/**
	 * Sets the clock from an "HH:MM:SS" time and builds the session key: random
	 * bytes for encrypted levels, an all-zero key otherwise.
	 */
	private void initSessionKey(String time) {
		switch (getEncryptionLevel()) {
			case 1:
			case 2:
			case 3:
				setRandomState(Integer.parseInt(time.substring(0, 2)) * 3600
						+ Integer.parseInt(time.substring(3, 5)) * 60 + Integer.parseInt(time.substring(6, 8)));
				sessionKey = new byte[keyLength];
				for (int i = 0; i < keyLength; i++) {
					sessionKey[i] = (byte) nextRandom(1, 255);
				}
				break;
			default:
				sessionKey = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
				break;
		}
	}

	private void setPortOffset(int value) {
		portOffset = value;
	}

	private void setHostLabel(String hostLabel) {
		this.hostLabel = hostLabel;
	}

	private void setLastActivity(long lastActivity) {
		this.lastActivity = lastActivity;
	}

	protected void setClientId(String clientId) {
		this.clientId = clientId;
	}

	private void setFastMode(boolean fastMode) {
		this.fastMode = fastMode;
	}

	protected void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	protected void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	protected void setReconnectDelay(int reconnectDelay) {
		this.reconnectDelay = reconnectDelay;
	}

	protected void setLastPort(int lastPort) {
		this.lastPort = lastPort;
	}

	protected void setRetryCount(int value) {
		retryCount = value;
	}

	protected void setSecureChannel(boolean value) {
		secureChannel = value;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	protected void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	public void setEncoding(String encoding) {
		this.charsetName = encoding;
	}

	public void setHeartbeatSeconds(int heartbeatSeconds) {
		this.heartbeatSeconds = heartbeatSeconds;
	}

	protected void setConnectionInfo(String connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	protected void setGroup(String group) {
		this.group = group;
	}

	protected void setCursorRow(int row) {
		cursorRow = row;
	}

	protected void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	private void setSharing(boolean sharing) {
		this.sharing = sharing;
	}

	protected void setEspControlFile(String espControlFile) {
		this.espControlFile = espControlFile;
	}

	private void setUseTls(boolean useTls) {
		this.useTls = useTls;
	}

	private void setSessionExpired(boolean sessionExpired) {
		this.sessionExpired = sessionExpired;
	}

	private void setContainsMessages(boolean containsMessages) {
		this.containsMessages = containsMessages;
	}

	private void setDisconnecting(boolean disconnecting) {
		this.disconnecting = disconnecting;
	}

	public boolean isDisconnected() {
		return disconnecting;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	public boolean isBusy() {
		return busy;
	}

	protected void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	protected void setZoomColumn(int zoomColumn) {
		this.zoomColumn = zoomColumn;
	}

	protected void setDynamicNatSupport(boolean dynamicNatSupport) {
		this.dynamicNatSupport = dynamicNatSupport;
		if (dynamicNatSupport) {
			logger.send_to_log("Server-Side support for Client Dynamic NAT is enabled");
		} else {
			logger.send_to_log("Server-Side support for Client Dynamic NAT is disabled");
		}
	}

	// Usage tracking on (usage_enabled), read by isEncrypted
	protected void setConnected(boolean value) {
		encrypted = value;
	}

	protected void setParentSession(DeviceSession parentSession) {
		this.linkedHandler = parentSession;
	}

	protected void setSessionInitializationRequired(boolean sessionInitializationRequired) {
		this.sessionInitializationRequired = sessionInitializationRequired;
	}

	protected void setSecureOnly(boolean secureOnly) {
		this.secureOnly = secureOnly;
	}

	protected void setTerminated(boolean value) {
		terminatePending = value;
	}

	protected boolean isTerminated() {
		return terminatePending;
	}

	protected void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	public void setListeners(Vector listeners) {
		this.listeners = listeners;
	}

	protected void setReady(boolean value) {
		natDetected = value;
	}

	protected void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	protected void setQueued(boolean queued) {
		this.queued = queued;
	}

	protected void setGraylist(String graylist) {
		this.graylist = graylist;
	}

	public void setReplayLoopCount(int replayLoopCount) {
		this.replayLoopCount = replayLoopCount;
	}

	public void setDataPort(int dataPort) {
		this.dataPort = dataPort;
	}

	protected void setReplayStatus(boolean value) {
		replayStatus = value;
	}

	protected void setStatusMessage(String value) {
		statusMessage = value;
	}

	private void setBrowserActive(boolean browserActive) {
		this.browserActive = browserActive;
	}

	private void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * Sets the screen recognition inactivity timeout. A zero timeout falls back
	 * to the host's own inactivity timeout, if it has one. Whenever the timeout
	 * changes, the input socket is interrupted so it picks up the new value.
	 */
	public void setScreenRecoInactivityTimeout(TalteLorLogger logger, int seconds) {
		try {
			int changed = 0;
			int hostTimeout = getInactivityTimeout();
			if (seconds == 0 && hostTimeout > 0 && !hostTimeoutActive) {
				seconds = hostTimeout;
				hostTimeoutActive = true;
				changed = 1;
			} else if (seconds > 0) {
				hostTimeoutActive = false;
				changed = 1;
			}
			inactivityTimeout = seconds;
			if (changed != 0) {
				if (hostTimeoutActive) {
					logger.send_to_log("setScreenRecoInactivityTimeout: Interrupting Input Socket to set up a Host Inactivity Timeout of "
							+ seconds + " seconds.");
				} else {
					logger.send_to_log("setScreenRecoInactivityTimeout: Interrupting Input Socket to set up a Screen Reco Inactivity Timeout of "
							+ seconds + " seconds.");
				}
				connection.sendInterrupt2();
			}
		} catch (Exception e) {
			logger.system_out_write("setScreenRecoInactivityTimeout() Exception - " + e);
		}
	}

	protected void setAllowResume(boolean allowResume) {
		this.allowResume = allowResume;
	}

	protected void setCommandLimit(int commandLimit) {
		this.commandLimit = commandLimit;
	}

	private void setFlags(int flags) {
		this.flags = flags;
	}

	protected void setWithSession(boolean value) {
		withSession = value;
	}

	protected void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	protected void setAllowAnonymous(boolean allowAnonymous) {
		this.allowAnonymous = allowAnonymous;
	}

	protected void setConnectTime(long connectTime) {
		this.connectTime = connectTime;
	}

	// The session's start in usage tracking (SESSIONSTART); getStartTime moves with each packet
	protected long getConnectTime() {
		return connectTime;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setKickoff(boolean value) {
		kickoff = value;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setActiveHost(TalteLorHost activeHost) {
		this.activeSession = activeHost;
	}

	public void setEclSession(ECLSession eclSession) {
		this.eclSession = eclSession;
	}

	public void setTclSession(TCLSession tclSession) {
		this.tclSession = tclSession;
	}

	public void setVtclSession(VTCLSession vtclSession) {
		this.vtclSession = vtclSession;
	}

	public void setOneShot(boolean oneShot) {
		this.oneShot = oneShot;
	}

	protected void setLocallyInitiated(boolean locallyInitiated) {
		this.locallyInitiated = locallyInitiated;
	}

	private void setTessActive(boolean tessActive) {
		this.closing = tessActive;
	}

	protected void setInputMode(int inputMode) {
		this.inputMode = inputMode;
	}

	protected void setSlotIndex(int value) {
		slotIndex = value;
	}

	protected int getSlotIndex() {
		return slotIndex;
	}

	private void setTclActive(boolean value) {
		altSessionMode = value;
	}

	private void setVtaclActive(boolean value) {
		aclSession = value;
	}

	private void setConnectedFlag(boolean connectedFlag) {
		this.connectedFlag = connectedFlag;
	}

	private void setTessSession(TaclSession tessSession) {
		this.altSession = tessSession;
	}

	private void setVtaclSession(VtaclSession vtaclSession) {
		this.aclHandler = vtaclSession;
	}

	private void setProbeSession(TalteLorSession probeSession) {
		this.connection2 = probeSession;
	}

	protected void setCommandCount(int commandCount) {
		this.commandCount = commandCount;
	}

	protected void setStarted(boolean started) {
		this.started = started;
	}

	protected void setUseServerKey(boolean useServerKey) {
		this.useServerKey = useServerKey;
	}

	protected void setHostCommand(String hostCommand) {
		this.hostCommand = hostCommand;
	}

	protected void setLogged(boolean logged) {
		this.logged = logged;
	}

	public boolean isLogged() {
		return logged;
	}

	protected void setUseJapaneseProtocol(boolean useJapaneseProtocol) {
		this.useJapaneseProtocol = useJapaneseProtocol;
	}

	protected boolean isUseJapaneseProtocol() {
		return useJapaneseProtocol;
	}

	/** Stores a user variable; only indexes 0 to 9 are accepted. */
	public void setUserVariable(int index, String value) {
		if (index >= 0 && index <= 9) {
			keyTable[index] = value;
		}
	}

	private void setFinished(boolean finished) {
		this.finished = finished;
	}

	private void setAsc(String asc) {
		this.asc = asc;
	}
    public void terminate(boolean disconnectSafeHost)
    {
        // Only one session receives "end", checked in this order: the alternate session first,
        // then the ACL handler, then connection2. A browser or device-management session holds
        // only the released probe as connection2: no host session to end.
        if (closing) { altSession.processMnemonic("end",""); }
        else if (aclSession) { aclHandler.sendCommand("end",""); }
        else if (connection2 != null && !isClosing() && !isWaiting()) { connection2.translate("end",""); }
        if (disconnectSafeHost == true)
        {
            disconnect(false,false,true,true);
        }  
        // An interrupted deployment releases its transfer so it is not left held by this session.
        if (getCurrentOperation().startsWith("Update"))
        {
            logger.send_to_log("Software Deployment terminated by Administrator.");         
            DeployLoader.getInstance().releaseTransfer();
        }
        
        setActive(false);
        if (connection != null)
        {
            // Throttling is switched on before the close.
            connection.setThrottling(true);
            connection.close();
        }
       }
    private String toFourDigitHex(int value_master)
    {
        // The result is padded with leading zeros to four upper-case hex digits, e.g. 255 gives
        // "00FF".
        return StringUtil.right("0000" + Integer.toHexString(value_master),4).toUpperCase(); 
    }
    public void transferGuiImage(int x, int y, int w, int h, int p, String image, String winame, String auto, String fkey)
    {
        BufferedInputStream reader = null;
        try {
            if (image.toLowerCase().startsWith("http://") || image.toLowerCase().startsWith("https://") || image.toLowerCase().startsWith("ftp://"))
            {    
                // URLs are passed through with a CRC of 0 and no local file is read.
                sendImage(x,y,w,h,p,0L,image,winame,auto,fkey,isResumed());
            }
            else
            {
                boolean success = true; // to be set to "false" below if the file transfer pitches an error 
                String image_filename = image.toLowerCase();
                String crcfilename = new File(image_filename).getName(); 
                String devfilename;
                // A bare file name is looked up under the images directory. A path is flattened
                // into a cache name by removing backslashes, slashes and colons, e.g.
                // "c:\pics\a.png" becomes "cpicsa.png". The lookup uses the lowercased path.
                if (crcfilename.equals(image_filename)) { image_filename = "images" + File.separator + crcfilename; } else { crcfilename = image_filename.replaceAll("\\\\","").replaceAll("/","").replaceAll(":",""); }           
                File f = new File(image_filename);
                if (f.exists() && f.isFile() && f.canRead())
                {
                    long crc = ImageCrcCache.getInstance().getGUIImageCRC(logger,image_filename);
                    // The image is only offered when a positive CRC was computed. Otherwise
                    // nothing is sent to the device.
                    if (crc > 0)
                    {
                        // Only a result of 0 here leads to uploading the file. The image is then
                        // sent again only if every block was written.
                        if (sendImage(x,y,w,h,p,crc,crcfilename, winame,auto,fkey,isResumed()) == 0)
                        {
                            long fileSize = f.length();
                            reader = new BufferedInputStream(new FileInputStream(f),blockSize);
                            byte[] buffer = new byte[blockSize];
                            int bytesRead = 0;
                            int bytesSent = 0;
                            devfilename = "imagecache\\" + crcfilename;
                            if (openFile(0, devfilename, fileSize, isResumed()))
                            {
                                while ((bytesRead = reader.read(buffer,0,blockSize)) != -1)
                                {
                                    bytesSent = writeFileData(buffer, bytesRead, isResumed());
                                    // A zero or negative count, or a count shorter than the block,
                                    // stops the upload. A short positive count is reported as disk
                                    // full.
                                    if (bytesSent <= 0 || bytesSent < bytesRead)
                                    {
                                        if (bytesSent > 0 && bytesSent < bytesRead)
                                        {
                                            logger.send_to_log("transferGUIImage() received error response from esp_FileWrite(): " + bytesSent + " - Device reports Disk Full");
                                        }
                                        else
                                        {
                                            logger.send_to_log("transferGUIImage() received error response from esp_FileWrite(): " + bytesSent + " - " + getConnectionInfo());
                                        }
                                        success = false;
                                        break;
                                    }
                                }                
                            }
                            else
                            {
                                logger.send_to_log("transferGUIImage() received error response from esp_FileOpen(): " + getConnectionInfo());
                                success = false;
                            }
                            logger.send_to_log("transferGUIImage() closing file on the device with success = " + success);    
                            // The device file is closed whether or not the open or any write
                            // failed, and the flag tells the device which case applies.
                            closeFile(success, isResumed());
                            reader.close();
                            if (success) { sendImage(x,y,w,h,p,crc,crcfilename, winame,auto,fkey,isResumed()); }
                        }
                    }
                    else
                    {
                        logger.send_to_log("transferGUIImage() could not calulate the CRC for the GUI image file named '" + image + "'.");
                    }                 
                }
                else
                {
                    logger.send_to_log("transferGUIImage() could not find the GUIImage image file named '" + image + "'.");
                    sendImage(x,y,w,h,p, 0L,"[remove_image]", winame,auto,fkey,isResumed()); // removes an image if none was found.
                }
            }            
        } catch (Exception e) 
        { 
               // Every failure in this method is logged here and never reaches the caller.
               logger.system_out_write("transferGUIImage() Exception - " + e);
        }
        finally
        {
            try { if (reader != null) reader.close(); } catch (Exception e) { }
        }
    }
    public class FieldCapture 
    {
                        private int startRow = 0;
                        private int startCol = 0;
                        private int length = 0;
                        private int width = 0;
                        private int offset = 0;
                        private int base = 0;
                        private String type = "";
                        private String value = "";
                        private String name = "";
                        private ArrayList fields = new ArrayList();
                        private int matchIndex = 0;
                        public FieldCapture(int row, int col, int l, int w, int o, int b, String t, String v, String n)
                        {
                            startRow = row;
                            startCol = col;
                            length = l;
                            width = w;
                            offset = o;
                            base = b;
                            type = t;
                            value = v;
                            name = n;
                        }
                        public int getStartRow() { return startRow; }
                        public int getStartCol() { return startCol; }
                        public ArrayList readFields(char[] data, int linesize)
                        {
                            ArrayList results = new ArrayList();                                                     
                            try 
                            {
                                for (int i = 1; i<=length; i++)
                                {
                                    // Each row i is one line below the previous, starting at line
                                    // offset. For example, offset 2, linesize 80, base 5 and i = 1
                                    // give position 85, read from index 84.
                                    int position = (((offset-1)*linesize) + (i-1)*linesize) + base;
                                    results.add(new String(data,position-1,width).trim());
                                }
                            } catch (Exception e) { }                          
                            return results;
                        }
                        public ArrayList getFields() { return fields; }
                        public int getLength2() { return length; }
                        public int getWidth() { return width; }
                        public int getOffset() { return offset; }
                        public int getBase() { return base; }
                        public String getType() { return type; }
                        public String getName3() { return name; }
                        public String getValue() { return value; }
                        public int getMatchIndex() { return matchIndex; }
                        public boolean differsFrom(ArrayList f) 
                        {
                            // f must hold at least as many entries as the stored fields. Entries
                            // beyond that count are not compared.
                            for (int i=0; i<fields.size(); i++) { if (!((String)f.get(i)).equals(fields.get(i))) { return true; }}   
                            return false; 
                        }
                        public void setFields(ArrayList f) { fields = f; }
                        public void setMatchIndex(int i) { matchIndex = i; }
                        public void setType(String t) { type = t; }
                        public void findMatch(char[] chars, char[] attributes, int addr, int linesize)
                        {
                            // matchIndex is 1-based, and 0 means no row matched, including when an
                            // exception cut the scan short.
                            matchIndex = 0;
                            try 
                            {
                                for (int i=1; i<=length; i++)
                                {
                                    int position = (((offset-1)*linesize) + (i-1)*linesize) + base;
                                    int addr2 = offset+(i-1);
                                    if (type.equals("0"))
                                    {
                                        // Type "0" matches the first row whose character has bit
                                        // 0x80 of its low byte set.
                                        if(((byte)chars[position] & 0x80) == 0x80) { matchIndex = i; return; }
                                    }
                                    else if (type.equals("1"))
                                    {
                                        int attr = 0;
                                        char c = attributes[position];          
                                        int extendedAttr = ((c / 0x0100) & 0x0F)%16;
                                        // For these emulations the attribute is the low nibble of
                                        // the cell. For all others it is bits 8 to 11.
                                        if (getActiveSession().getEmulation().equals("5250") || getActiveSession().getEmulation().equals("3270") || getActiveSession().getEmulation().equals("VT-SMARTTE")) 
                                        { 
                                            int upperNibble =  ((c >> 4) & 0x0F);
                                            attr = c & 0xF; 
                                        }           
                                        else 
                                        { 
                                            attr = extendedAttr;
                                        }                          
                                        // Values 0 to 7 each accept two attribute codes. Any other
                                        // number never matches, and a non-numeric value throws and
                                        // leaves matchIndex at 0.
                                        switch (Integer.parseInt(value))
                                        {
                                            case 0 : { if (attr==0 || attr==8) { matchIndex = i; return; } break; }
                                            case 1 : { if (attr==1 || attr==12) { matchIndex = i; return; } break; }
                                            case 2 : { if (attr==2 || attr==10) { matchIndex = i; return; } break; }
                                            case 3 : { if (attr==3 || attr==14) { matchIndex = i; return; } break; }
                                            case 4 : { if (attr==4 || attr==9) { matchIndex = i; return; } break; }
                                            case 5 : { if (attr==5 || attr==13) { matchIndex = i; return; } break; }
                                            case 6 : { if (attr==6 || attr==11) { matchIndex = i; return; } break; }
                                            case 7 : { if (attr==7 || attr==15) { matchIndex = i; return; } break; }
                                        }
                                    }
                                    else // char  
                                    {
                                        // Any other type matches the row whose number, offset + i
                                        // - 1, equals addr.
                                        if (addr2 == addr) { matchIndex = i; return; }
                                    }
                                }  
                            } catch (Exception e) { }                          
                        }
    }          
   public class GraphicField
   {
       private int id = 0;
       private int code = 0;
       private int width = 0;
       private int height = 0;
       private int x = 0;
       private int y = 0;
       private int flags = 0;
       private int kind = 0;
       private String label = "";
       private String header = "";
       private String footer = "";
       public GraphicField(int id, int code, int w, int h, int x, int y, int f, int k, String l, String gheader, String gfooter)
       {
           this.id = id;
           this.code = code;
           this.width = w;
           this.height = h;
           this.x = x;
           this.y = y;
           this.flags = f;
           this.kind = k;
           this.label = l;
           this.header = gheader;
           this.footer = gfooter;
       }
       public int getId() { return id;  }
       public int getCode() { return code;  }
       public int getWidth() { return width; }
       public int getHeight() { return height;  } 
       public int getX() { return x;  }
       public int getY() { return y;  }
       public int getFlags() { return flags;  }
       public  int getKind() { return kind;  }
       public String getLabel() { return label;  }
       public  String getHeader() { return header;  }
       public String getFooter() { return footer;  }
       public void setHeader(String newheader) { header = newheader; }
       public void setFooter(String newfooter) { footer = newfooter; }

   }//processClientSettings()


	private String macAddress = "";
	private String deployCrcText = "";
	private String deployPath = "";
	private String deployManifest = "";
	private String deployDescriptor = "";
	private String dmPackage = "";
	private String dmDeployPath = "";
	private String dmCrcString = "";
	private String dmFileName = "";
	private String manifestHash = "";
	private int authCount = 0;
	private boolean speechDll = false;
	private int keyMode = 0;
	private int keyCode = 0;
	private int keyType = 0;
	private long totalBytes = 0L;
	private String interfaceName = "";
	private String localUser = "";
	private boolean muted = false;
	private String ttsEngine = "0";
	private long lastSettingsTime = 0L;
	private boolean asyncMode = false;
	private String language = "";
	private boolean blinking = false;
	private int charCount = 0;
	private int retryLimit = 0;
	private int retryDelay = 0;
	private int pending = 0;
	private String logPrefix = "";
	private int trafficClass = 0;
	private boolean tunnelled = false;
	private boolean newSocket = false;
	private boolean screenTraceEnabled = false;
	private boolean tessEnabled = false;
	private int keyRotationMinutes = 0;
	private boolean usageTrackingEnabled = false;
	private String timeRemaining = "";
	private long deviceFeatures = 0L;

	public void setCounter(int value) {
		counter = value;
	}

	public int getCounter() {
		return counter;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void setMessageCount(int value) {
		messageCount = value;
	}

	public int getIdleCount() {
		return idleCount;
	}

	public void setIdleCount(int value) {
		idleCount = value;
	}

	public int getSessionTotal() {
		return sessionTotal;
	}

	public void setSessionTotal(int value) {
		sessionTotal = value;
	}

	public void setHostKeyName(String value) {
		hostKeyName = value;
	}

	public void setSessionTimeout(int value) {
		lastPort = value;
	}

	public void setFilePath(String value) {
		filePath = value;
	}

	public String getSessionName() {
		return clientLocalIp;
	}

	public boolean isRunning() {
		return running;
	}

	public int getEncryptionLevel() {
		return failureCount;
	}

	public void setDeviceName(String value) {
		deviceName = value;
	}

	public void setMacAddress(String value) {
		macAddress = value;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public boolean isSecure() {
		return secure;
	}

	/** Dialogs go to devices that report graphics (the capability tiles check too). */
	public boolean usesDialogs() {
		return isBlinking();
	}

	public String getDeployCrcText() {
		return deployCrcText;
	}

	public String getDeployPath() {
		return deployPath;
	}

	public String getDeployManifest() {
		return deployManifest;
	}

	public String getDeployDescriptor() {
		return deployDescriptor;
	}

	public String getDmPackage() {
		return dmPackage;
	}

	public String getDmDeployPath() {
		return dmDeployPath;
	}

	public String getDmCrcString() {
		return dmCrcString;
	}

	public String getDmFileName() {
		return dmFileName;
	}

	public boolean isDmEnabled() {
		return dmFlag;
	}

	public String getManifestHash() {
		return manifestHash;
	}

	// Set by DeployLoader and ManifestLoader from the deployment descriptor and the manifest
	protected void setDeployFile(String value) {
		deployPath = value;
	}

	protected void setCrcFile(String value) {
		deployManifest = value;
	}

	protected void setDeviceFile(String value) {
		deployDescriptor = value;
	}

	protected void setDmDeployFile(String value) {
		dmPackage = value;
	}

	protected void setDmCrcFile(String value) {
		dmDeployPath = value;
	}

	protected void setDmDeviceFile(String value) {
		dmFileName = value;
	}

	protected void setDmVoice(boolean value) {
		speechDll = value;
	}

	protected void setManifestHash(String value) {
		manifestHash = value;
	}

	// Set by DeviceManager when the device is enabled for device management, or found managed on connect
	protected void setManaged(boolean value) {
		dmFlag = value;
	}

	private String horzRes = "";
	private String vertRes = "";

	protected void setHorzRes(String value) {
		horzRes = value;
	}

	protected void setVertRes(String value) {
		vertRes = value;
	}

	// The device settings that EspLinkDevice builds for this session
	protected EspLinkDevice getEspLinkDevice() {
		return config;
	}

	protected boolean isDynamicNatSupport() {
		return dynamicNatSupport;
	}

	// The server address that the device reached
	protected String getServerIp() {
		return connection.getLocalAddress().getHostAddress();
	}

	private boolean allowMultiSessions = true;

	protected void setAllowMultiSessions(boolean value) {
		allowMultiSessions = value;
	}

	protected boolean isAllowMultiSessions() {
		return allowMultiSessions;
	}

	protected void setEnded(boolean value) {
		ended = value;
	}

	public int getAuthCount() {
		return authCount;
	}

	public void setAuthCount(int value) {
		authCount = value;
	}

	public boolean isSpeechDll() {
		return speechDll;
	}

	public char getInputChar() {
		return getSelectedChar();
	}

	public int getKeyMode() {
		return keyMode;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public int getKeyType() {
		return keyType;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setBlockRequested(boolean value) {
		blockRequested = value;
	}

	public void setInterfaceName(String value) {
		interfaceName = value;
	}

	/** The device reports colour (the 19 reply's display digit 1 or 3). */
	public void setDebugEnabled(boolean value) {
		cursorFlag = value;
	}

	/** The device reports extended attributes (the 19 reply's display digit 2 or 3). */
	public void setInitialized(boolean value) {
		hostFlag = value;
	}

	public void setLocalUser(String value) {
		localUser = value;
	}

	public String getLocalUser() {
		return localUser;
	}

	public void setEchoing(boolean value) {
		echoing = value;
	}

	public void setReconnecting(boolean value) {
		reconnecting = value;
	}

	public void setMuted(boolean value) {
		muted = value;
	}

	public String getTerminalType() {
		return terminalType;
	}

	public String getTtsEngine() {
		return ttsEngine;
	}

	public String getUsername() {
		return username;
	}

	public long getLastSettingsTime() {
		return lastSettingsTime;
	}

	public boolean isAsyncMode() {
		return asyncMode;
	}

	/** The ciphers that the device reports in its configuration (19): 1 Blowfish, 2 Twofish, 3 both. */
	public int getEncryptionSupport() {
		return keyIndex;
	}

	public boolean isBlinking() {
		return blinking;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setSessionActive(boolean value) {
		sessionActive = value;
	}

	public boolean isSessionActive() {
		return sessionActive;
	}

	public int getPortRangeEnd() {
		return sessionLimit;
	}

	public int getPortRangeStart() {
		return errorCount;
	}

	public void setInputState(int value) {
		inputMode = value;
	}

	public void setTerminatePending(boolean value) {
		terminatePending = value;
	}

	public void setRealm(String value) {
		realm = value;
	}

	public void setCharCount(int value) {
		charCount = value;
	}

	public void setPollInterval(int value) {
		pollInterval = value;
	}

	public void setKeyValid(boolean value) {
		keyValid = value;
	}

	public void setScanning(boolean value) {
		scanning = value;
	}

	public void setExitRequested(boolean value) {
		exitRequested = value;
	}

	public void setEventFlag(boolean value) {
		eventFlag = value;
	}

	public void setWarned(boolean value) {
		warned = value;
	}

	public void setRetryLimit(int value) {
		inputMode = value;
	}

	public void setRetryDelay(int value) {
		retryDelay = value;
	}

	public int getTapColumn() {
		return retryDelay;
	}

	public void setPending(int value) {
		pending = value;
	}

	public int getPending() {
		return pending;
	}

	public boolean isMonitorEnabled() {
		return monitorEnabled;
	}

	public String getLogPrefix() {
		return logPrefix;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int value) {
		trafficClass = value;
	}

	public String getSessionVersion() {
		return versionText;
	}

	public int getInputType() {
		return inputMode;
	}

	public int getRowCount() {
		return rowCount;
	}

	public char readChar() {
		return getSelectedChar();
	}

	public int getPartnerMode() {
		return sessionMode;
	}

	/** The server address the device reached (its connect request's host IP), where its session socket is opened. */
	public String getLocalAddress() {
		return hostKeyName;
	}

	public void setTunnelled(boolean value) {
		tunnelled = value;
	}

	public void setNewSocket(boolean value) {
		newSocket = value;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getDeviceCode() {
		return hostId;
	}

	public void setCharsetName(String value) {
		charsetName = value;
	}

	public boolean isEmulatorSession() {
		return sharedSession;
	}

	/** The logging mode (espadmin.xml logging mode for this address), stored as channelCount. */
	public int getLogLevel() {
		return channelCount;
	}

	public boolean isDataTraceEnabled() {
		return traceEnabled;
	}

	public void setDataTraceEnabled(boolean value) {
		traceEnabled = value;
	}

	public boolean isScreenTraceEnabled() {
		return screenTraceEnabled;
	}

	public boolean isTessEnabled() {
		return tessEnabled;
	}

	public int getKeyRotationMinutes() {
		return keyRotationMinutes;
	}

	public void setKeyRotationMinutes(int value) {
		keyRotationMinutes = value;
	}

	public boolean isUsageTrackingEnabled() {
		return usageTrackingEnabled;
	}

	public void setUsageTrackingEnabled(boolean value) {
		usageTrackingEnabled = value;
	}

	public String getCurrentOperation() {
		return statusText;
	}

	public void setActive(boolean value) {
		active = value;
	}

	public String getTimeRemaining() {
		return timeRemaining;
	}

	public long getDeviceFeatures() {
		return deviceFeatures;
	}

	public String getLinkType() {
		return hostId;
	}

	public void setEncrypted(boolean value) {
		dmFlag = value;
	}

	private boolean sharing;
	private boolean useTls;
	private boolean sessionExpired;
	private boolean containsMessages;
	private boolean disconnecting;
	private int rowIndex;
	private int zoomColumn;
	private boolean dynamicNatSupport;
	private boolean sessionInitializationRequired;
	private boolean flagged;
	private String graylist = "";
	private int replayLoopCount;
	private boolean replayStatus;
	private int columnIndex;
	private boolean allowResume;
	private int commandLimit;
	private boolean withSession;
	private boolean allowAnonymous;
	private long connectTime;
	private boolean kickoff;
	private boolean oneShot;
	private boolean locallyInitiated;
	private int slotIndex;
	private boolean started;
	private String hostCommand;
	private boolean logged;
	private boolean useJapaneseProtocol;
	private boolean finished;
	private String asc;
	private String secondaryName = "";

	public void setSecondaryName(String value) {
		secondaryName = value;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public boolean isUseDefaultPort() {
		return useDefaultPort;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int value) {
		queueSize = value;
	}

	public void setLanguage(String value) {
		language = value;
	}

	public String getLanguage() {
		return language;
	}

	public void setLicenseMode(String value) {
		licenseMode = value;
	}

	public void waitMillis(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private String workstationId = "";

	public void setWorkstationId(String value) {
		workstationId = value;
	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean value) {
		stopped = value;
	}

	public boolean isColorEnabled() {
		return cursorFlag;
	}

	public boolean isSharedSession() {
		return sharedSession;
	}

	public void setSharedSession(boolean value) {
		sharedSession = value;
	}

	public boolean isSharedMode() {
		return sharedMode;
	}

	public void setSharedMode(boolean value) {
		sharedMode = value;
	}

	public boolean isShareAllowed() {
		return shareAllowed;
	}

	public void setShareAllowed(boolean value) {
		shareAllowed = value;
	}

	public void setSharedWith(String value) {
		sharedWith = value;
	}

	public String getSessionKey() {
		return shareKey;
	}

	public void setSessionKey(String value) {
		shareKey = value;
	}

	public int getSessionCounter() {
		return sessionCounter;
	}

	public void setSessionCounter(int value) {
		sessionCounter = value;
	}

	public void setSingleSessionAllowed(boolean value) {
		singleSessionAllowed = value;
	}

	public boolean isBackgroundPending() {
		return backgroundRefresh;
	}

	private boolean trustedHost = false;
	private boolean terminalMode = false;

	protected void setTrustedHost(boolean value) {
		trustedHost = value;
	}

	protected boolean isTrustedHost() {
		return trustedHost;
	}

	protected void setTerminalMode(boolean value) {
		terminalMode = value;
	}

	protected boolean isTerminalMode() {
		return terminalMode;
	}

	private boolean secureSession = false;

	protected void setSecureSession(boolean value) {
		secureSession = value;
	}

	protected boolean isSecureSession() {
		return secureSession;
	}

	public boolean hasExited() {
		return exited;
	}

	public void setExited(boolean value) {
		exited = value;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public void setInteractive(boolean value) {
		interactive = value;
	}

	private boolean apiPartner = false;

	public boolean isApiPartner() {
		return apiPartner;
	}

	public void setApiPartner(boolean value) {
		apiPartner = value;
	}

	public boolean isSessionExpired() {
		return sessionExpired;
	}

	private int reconnectCount = 0;

	public int getReconnectCount() {
		return reconnectCount;
	}

	private int transferCount = 0;

	public int getTransferCount() {
		return transferCount;
	}

	public void setIdTimeout(int value) {
		idTimeout = value;
	}

	private String clientOption = "";

	public void setClientOption(String value) {
		clientOption = value;
	}

	// No session swap exists in this tree, so the swap flag TclOiaStatusListener checks is never set.
	public boolean isSwapFlagSet() {
		return false;
	}
}//com.midaro.DeviceSession.
