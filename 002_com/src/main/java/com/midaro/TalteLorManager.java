package com.midaro;

import com.ibm.eNetwork.HOD.common.HODVersionBase;
import com.taltelor.VTCL.emulations.emulators.vt.VT;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Server manager thread.
 */

public final class TalteLorManager extends Thread {

	public static final String COPYRIGHT = "(c) Copyright 2001-2024 Example Software Inc. All rights reserved.";

	private int accessLevel = 0;
		
	private boolean running2 = false;
	private long startTime2 = 0;
	private long highAddress = 0;
	private String addressPrefix = "";

	private boolean enabled = true;
	
	private TalteLorLogger logger;  			// manager log file
	private TalteLorLogger auditLogger;  			// authentication log file

	private boolean active = true;
	private boolean configChanged = true;

	private int retryCount = 0;

	private int sessionCount = 0;

	private String bindAddress2 = "*ALL";
	private int serverPort = 3006;
	private int bufferSize = 512;

	private EspLinkSocket serverSocket;
	private static Vector sessions;
	private char delimiter = '~';
	private long idCounter = 1000;
	private ListenerThread listenerThread;

	private PoolIntervalThread agentThread;

	private StayLinkGui connectionSettings;

	private int authFailures = 0;
		
	private boolean secureMode = false;

	private ShutdownHook shutdownHook;

	private int errorCount2 = 0;
	
	/**
	 * Thread for handling the Shutdown Event. Allows us to control what happens
	 * if someone does a Ctrl-C on the Terminal window to stop the server.
	 */
	public class ShutdownHook extends Thread {
	
		private TalteLorLogger logger;
	
		/**
		 * Sets up the Shutdown Hook.
		 * 
		 * @param logger
		 *            TalteLorLogger to use for logging messages.
		 */
		public ShutdownHook(TalteLorLogger logger) {
	
			this.logger = logger;
	
			try {
				this.logger.system_out_write("TalteLor Shutdown Hook is installed.");
			} catch (Exception e) {
				this.logger
						.system_out_write("TalteLor ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: "
								+ e);
			}
	
		}
	
		/**
		 * Run method called when the Java Virtual Machine (JVM) is shutting
		 * down.
		 */
		@Override
		public void run() {
	
			try {
				// Report the trapped shutdown only once...
				if (trapShutdown && !shutdownTrapped) {

					com.beldara.agent.Reporter.getInstance().sendServerEnd("Shutdown Trapped");

					shutdownTrapped = true;
					
				}

				logger.system_out_write("TalteLor Shutdown has been trapped.");
			} catch (Exception e) {
				logger.system_out_write("TalteLor ShutdownHook.run() raised an exception: " + e);
			}
	
		}
	
	}
	
	private boolean autoRestart = true;
	private int activeCount2 = 0;
	private String[] encryptKeys = null;
	private int keyRotationInterval = 0;
	private boolean allowUnencrypted = true;

	/**
	 * There is no 'empty' method for a PrintStream, so we create an extension
	 * of PrintStream in order to provide a null target for direct "system out
	 * writes" as appropriate.
	 */
	public class NullPrintStream extends PrintStream {
	
		/**
		 * Class Constructor.
		 */
		public NullPrintStream() {
			super(new OutputStream() {
	
				@Override
				public void write(int b) {
				}
	
				@Override
				public void write(byte b[], int off, int len) {
				}
	
			});
		}
	
	}
	
	private boolean running = true;

	private String deviceId = "";

	private String bindAddress = "";

	private String statusText = "";

	private boolean debugMode2 = false;

	protected static String productVersion = "16.0.0";
	protected static String versionMajor = "16";
	protected static String patchLevel = "00";
	protected static String productCode = "222";
	protected static String buildCode = "59";

	protected static int authenticationPort = 502;
	protected static int dualSessionFeature = 503;
	protected static int ackPort = 702;
	protected static int REPLY_OK = 703;
	protected static int adminPort = 602;
	protected static int REPLY_DENIED = 603;
	protected static int adminExtensionCode = 802;
	protected static int statusPort = 505;
	protected static int commandPort = 506;
	protected static int honeywellTeFeature = 402;
	protected static int authPort = 304;
	protected static int adminOptionCode = 611;
	protected static int auditPort = 621;

	private boolean authRequired = false;
	private boolean maintenanceActive = false;
	
	private boolean shuttingDown = false;
	private boolean autoStart = false;

	private long startTime;
	private long lastCheckTime = 0;
	private boolean keepAlive = true;

	private int deviceCount = 0;
	private int maxSessionsPerIp = 0;
	private int bootCount = 0;
	private int backlog = 0;
	
	private Vector activeUsers;

	private ArrayList natOutsideList;

	private ArrayList activeRequests;
	
	/*
	 * Demo Mode duration of four hours.
	 */
	static final long DEMO_DURATION_MS = 4 * 60 * 60 * 1000;
	
	private boolean demoActive = false;
	
	private boolean demoExpired = false;
	
	private boolean debugMode3 = false;
	
	private String espCode = "esp";

	private String dbName = "dmo";

	private String authKey = "sdmo";

	private String activationCode = "3S728XRV639";

	private String productKey = "AT60QOZ1H90";
		
	private int blockSize = 32;
	private int pendingCount = 0;
	private Vector authorizedAddresses;
	private boolean paused = false;
	private boolean checkedSession = false;
	private boolean debugMode = false;
	private int timeoutMillis = 15000;
	private int bufferSize2 = 1024;
	private int activeCount = 0;
	private String addressInUse = "";
	private int maxRetries = 30;
	private int delaySeconds = 5;
	private String alertMode = "disable";
	private boolean alertsEnabled = false;
	
	private int requestCount = 0;
	private int bytesRead = 0;
	private int bytesWritten = 0;
	private boolean auditEnabled = false;
	private int count = 0;
	private boolean alarmSent = false;
	private int idleCount = 0;
	private int queueLength = 0;
	private String logDirectory = "";
	private int threadCount = 2;
	private int cleanupInterval = 0;
	private int maxSockets = 0;
	private int authTimeout = 0;
	private String charset = "8859_1";

	protected String pathPrefix = "";

	protected boolean sslRequired = true;
	
	protected String partnerUid = "";

	protected boolean advancedMode = false;

	protected boolean legacyMode = false;

	protected boolean proxyEnabled = false;

	
	protected boolean ready = false;
	private TalteLorIQServer config;
	private boolean active2 = true;
	private String allowedHosts = "*ALL";
	private int defaultPort = 3006;
	private String serverName = "TalteLor Server";
	private boolean alertsOnError = false;
	private boolean autoRestart2 = false;

	private int errorCount = 0;
	private int exitCode = -1;
	private int state = 0;
	private int inactiveDeviceCount = 0;
	private int activeWorkerTotal = 0;
	private int inactiveWorkerTotal = 0;
	private int activeSessionCount = 0;
	private int checkInterval = 0;

	private ArrayList propertyKeys;

	private ArrayList licenseList;

	private ArrayList alertRecipients;

	private String[] activityNames = new String[3];
	private String[] clientAddresses = new String[3];
	private String[] lastResponses = new String[3];
	private String[] leastByteSummaries = new String[3];
	private String[] leastSessionSummaries = new String[3];

	private boolean connected = false;
	private boolean dataAvailable = false;
	private boolean secureSession = false;
	private String protocolVersion = "3";
	private boolean terminalMode = false;
	private String defaultSeats = "3";
	private String encryptionType = "none";
	private String idleTimeoutSetting = "3";
	private boolean cacheEnabled = false;
	private String licenseType = "3";
	private String expiryHoursSetting = "24";
	private int listenPort = 2000;
	private boolean dirty = false;
	private int batchSize2 = 500;
	private int batchSize = 250;
	private boolean trapShutdown = false;
	private boolean shutdownTrapped = false;

	/**
	 * Sets up logging, licensing and configuration for the server.
	 */
	public TalteLorManager() {

		super("TalteLor Manager");

		try {

			// Verify the 'logs' and 'images' folders exist and log files are
			// not too large...
			try {

				File temp = new File("logs");

				if (!temp.exists()) {
					temp.mkdir();
				}

				temp = null;

			} catch (Exception e) {
				System.out.println("TalteLorManager: Unable to verify or create logs folder");
			}

			try {

				File temp = new File("logs/TalteLorStdOut.log");

				if (temp.exists() && temp.length() > (1024 * 1024 * 2)) {
					if (temp.canWrite()) {
						temp.delete();
					}
				}

			} catch (Exception e) {
				System.out.println("TalteLorManager: Unable to cleanup TalteLorStdOut.log");
			}

			try {

				File temp = new File("logs/TalteLorStdErr.log");

				if (temp.exists() && temp.length() > (1024 * 1024 * 2)) {
					if (temp.canWrite()) {
						temp.delete();
					}
				}

			} catch (Exception e) {
				System.out.println("TalteLorManager: Unable to cleanup TalteLorStdErr.log");
			}

			// We also do this for the images folder...
			try {

				File temp = new File("images");

				if (!temp.exists()) {
					temp.mkdir();
				}

				temp = null;

			} catch (Exception e) {
				System.out.println("TalteLorManager: Unable to verify or create images folder");
			}


			// Point System.out at a "null" stream until the log stream is set...
			System.setOut(new NullPrintStream());

			preloadClasses();

			try {

				LogFileOutputStream testPrint = new LogFileOutputStream("logs/TalteLorStdOut.log", true);

				System.setOut(new PrintStream(testPrint));

			} catch (IOException e) {
				System.out.println("TalteLorManager: Unable to change System.out to TalteLorStdOut.log");
			}

			try {

				LogFileOutputStream testPrint = new LogFileOutputStream("logs/TalteLorStdErr.log", true);

				System.setErr(new PrintStream(testPrint));

			} catch (IOException e) {
				System.out.println("TalteLorManager: Unable to change System.err to TalteLorStdErr.log");
			}


			// Verify the required XML classes exist in the classpath...
			try {

				Class.forName("org.apache.xml.serialize.Serializer");

			} catch (Exception e) {

				System.err.println("Cannot start TalteLor. Missing XML classes (org.apache.xml.serialize.Serializer). You must use the newer 'sli.jar' file.");
				System.exit(0);

			}

			try {

				Class.forName("org.w3c.dom.ranges.DocumentRange");

			} catch (Exception e) {

				System.err.println("Cannot start TalteLor. Missing XML classes (org.w3c.dom.ranges.DocumentRange). You must use the newer 'sli.jar' file.");
				System.exit(0);

			}

			startTime = System.currentTimeMillis();
			natOutsideList = new ArrayList(20);
			activeRequests = new ArrayList(20);

			propertyKeys = new java.util.ArrayList();
			licenseList = new java.util.ArrayList();
			alertRecipients = new java.util.ArrayList();

			this.loadConfig(true, true);


			try {

				logger = new TalteLorLogger("logs/TalteLorManager.log", true, this.getRetryCount());

				// Set number of days that old logs will be retained...
				logger.setPurgeDays(this.getSessionTimeout());
				
				logger.runOldLogCleanup();

			} catch (IOException e) {
			}

			try {

				// Cleanup the 'files' directory of old, stale files...
				File folder = new File("files");

				if (folder.exists() && folder.isDirectory()) {

					// If the directory exists and is actually a folder, check
					// to see if there are any files in it...
					if (folder.list().length > 0) {

						logger.system_out_write("TalteLorManager: Cleaning up the 'files' directory...");

						new FileTransfer(logger, "D", 0, 0);

						FileTransfer.deleteFiles2(logger, folder, "*.*");

					}

					folder = null;

				}

				folder = null;

			} catch (Exception e) {
				logger.system_out_write("TalteLorManager: Unable to clean up the 'files' directory");
			}

			// Adjust our file encoding if we are running on CP437...
			if (System.getProperty("file.encoding").toLowerCase().equals("cp437")) {
				setCharset("*default");
			}

			setDeviceId(EspUtility.getMacAddress(this.getBindAddress(), logger, this.isDebugMode()));

			logger.system_out_write("------------------------------------");
			logger.system_out_write("Starting TalteLor Manager service.");
			logger.system_out_write("TalteLor Version " + productVersion + " Build " + this.getProtocolVersion() + "-" + this.getBuildRevision());
			logger.system_out_write("O/S Name   : " + System.getProperty("os.name"));
			logger.system_out_write("O/S Arch   : " + System.getProperty("os.arch"));
			logger.system_out_write("O/S Version: " + System.getProperty("os.version"));
			logger.system_out_write("TE Version : " + HODVersionBase.getVersionStringWithOutJava());

			try {

				if (System.getProperty("java.version").startsWith("1.8")) {
					try {
						logger.system_out_write("TACL Build : " + Tess.getTACLBuild());
					} catch (java.lang.NoSuchMethodError e) {
						logger.system_out_write("TACL Build : 45 (static)");
					}
				} else {
					logger.system_out_write("TACL Build : n/a");
				}

			} catch (Exception e) {
				logger.system_out_write("TACL Build : 45 (static)");
			}

			try {
				
				if (System.getProperty("java.version").startsWith("1.8")) {
					logger.system_out_write("VTACL Build: " + VT.getVTACLBuild());
				} else {
					logger.system_out_write("VTACL Build: n/a");
				}

			} catch (Exception e) {
				logger.system_out_write("VTACL Build: 20 (static)");
			}
			
			logger.system_out_write("JRE Version: " + System.getProperty("java.version"));
			logger.system_out_write("JVM Version: " + System.getProperty("java.vm.version"));
			logger.system_out_write("JRE Vendor : " + System.getProperty("java.vendor"));
			logger.system_out_write("JRE Work Dir.: " + System.getProperty("user.dir"));
			logger.system_out_write("JRE Time Zone: " + System.getProperty("user.timezone"));
			logger.system_out_write("JRE File Encoding: " + System.getProperty("file.encoding"));
			logger.system_out_write("Override Encoding: " + this.getEncoding());
			logger.system_out_write("Server Serial Number: " + this.getServerName());

			if (System.getProperty("os.name").startsWith("OS/400")) {
				logger.system_out_write("Partition Number    : " + EspUtility.getAs400PartitionId(logger));
			}

			if (System.getProperty("os.name").startsWith("AIX")) {
				logger.system_out_write("Partition Number    : " + EspUtility.getAixPartitionId(logger));
			}

			// Activate our License Manager...
			
			LicenseManager.initWithKey(this.getBindAddress(), this.isDebugMode()).setAuthKey(this.getServerName());

			LicenseManager.getInstance().activateLicense(TalteLorManager.authenticationPort, null);
			
			// Initialize the demo mode if it's active...
			if (LicenseManager.getInstance().getAuthKey().equals("DEMOMODE")) {
				
				this.demoActive = true;
				
				logger.system_out_write("Server is running in Demonstration Mode");
				logger.alert_write("information", "Demonstration Mode", "The server is currently running in Demonstration Mode allowing 3 sessions for 4 hours.");
				
			}
			
			// Set the networkaddress.cache.ttl to disable DNS caching...
			try {
				
				Security.setProperty("networkaddress.cache.ttl","0");
				
				logger.system_out_write("networkaddress.cache.ttl: " + Security.getProperty("networkaddress.cache.ttl"));
				
			} catch (Exception e) {
				System.out.println("Exception in TalteLor Manager Constructor attempting to set networkaddress.cache.ttl: " + e);
			}

			
			// Register the Bouncy Castle FIPS provider...
			try {

				Security.insertProviderAt(new BouncyCastleFipsProvider(), 10);
				
				// Invoke the getProvider method for BCFIPS...
				Provider bc = Security.getProvider("BCFIPS");

				if (bc == null) {
					logger.system_out_write("Twofish encryption provider not installed");
				} else {
					logger.system_out_write("Twofish encryption provider is installed");
				}


			} catch (Exception e) {
				System.out.println("Exception in TalteLor Manager Constructor attempting to insert Twofish Encryption Provider: " + e);
			}

			
			this.loadPoolConfig("config/esppooladmin.xml", true);

			// Check to see if we are licensed for Multi Sessions...
			this.checkDualSessionLicensing2();

			if (this.isAlertsEnabled()) {
				logger.system_out_write("Server is licensed for Multi Sessions");	
			}

			// Check to see if we are licensed for Honeywell SmartTE...
			this.checkHoneywellSmartTELicensing2();
			
			if (this.isRecordingEnabled()) {
				logger.system_out_write("Server is licensed for Honeywell SmartTE Powered by TalteLor");
			}
			
			// Check to see if we are licensed for TalteLor SmartTEK...
			this.checkSmartTEKLicensing2();
			
			if (this.isPoolEnabled()) {
				logger.system_out_write("Server is licensed for TalteLor SmartTEK");
			}
			

			this.setCheckAlive(LicenseManager.getInstance().isFullMode());

			if (this.isInitialized()) {
				logger.system_out_write("Server is running Advanced Session Management");
			} else {
				logger.system_out_write("Server is running Basic Terminal Emulation");
			}

			this.setAutoStart(LicenseManager.getInstance().isKeyLoaded());

			// Device Management License...
			if (this.isShuttingDown()) {
				logger.system_out_write("Server is running a Device Management License");
			}

			// Create Authentication Log...
			try {
				auditLogger = new TalteLorLogger("logs/TalteLorAuthentication.log", true, 0);
			} catch (IOException e) {
				logger.system_out_write("Could not open Authentication Log: " + e);
				logger.alert_write("critical", "Failed to open Authentication Log", "The server failed to open the Authentication Log");
			}

			if (this.authRequired) {

				this.maintenanceActive = this.authRequired;

				logger.system_out_write("Server is started in Maintenance Mode");
				logger.alert_write("critical", "Server is started in Maintenance Mode", "No sessions will be allowed to start.");

			}
			
			// Write a log message to the log file...
			logger.alert_write("information", "Server Started", "The server was successfully started using S/N " + this.getServerName() + ".");

			System.out.println("TalteLor Server Version " + productVersion + " Build " + this.getProtocolVersion() + "-" + this.getBuildRevision() + " with S/N " + this.getServerName());
			System.out.println("O/S Name   : " + System.getProperty("os.name"));
			System.out.println("O/S Arch   : " + System.getProperty("os.arch"));
			System.out.println("O/S Version: " + System.getProperty("os.version"));
			System.out.println("TE Version : " + HODVersionBase.getVersionStringWithOutJava());

			try {

				if (System.getProperty("java.version").startsWith("1.8")) {
					try {
						System.out.println("TACL Build : " + Tess.getTACLBuild());
					} catch (java.lang.NoSuchMethodError e) {
						System.out.println("TACL Build : 45 (static)");
					}
				} else {
					System.out.println("TACL Build : n/a");
				}

			} catch (Exception e) {
				System.out.println("TACL Build : 45 (static)");
			}

			try {

				if (System.getProperty("java.version").startsWith("1.8")) {
					System.out.println("VTACL Build: " + VT.getVTACLBuild());
				} else {
					System.out.println("VTACL Build: n/a");
				}

			} catch (Exception e) {
				System.out.println("VTACL Build: 20 (static)");
			}
	
			System.out.println("JRE Version: " + System.getProperty("java.version"));
			System.out.println("JVM Version: " + System.getProperty("java.vm.version"));
			System.out.println("JRE Vendor : " + System.getProperty("java.vendor"));
			System.out.println(TalteLorManager.COPYRIGHT);


			// Turn off the System Out and Err if appropriate...
			if (!this.isRedirectEnabled()) {

				System.out.println("TalteLor Server Started, shutting down TalteLorStdOut.log file.");
				System.setOut(new NullPrintStream());

				SimpleDateFormat fd = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

				System.err.println(fd.format(new java.util.Date()) + " - " + "TalteLor Server Started, shutting down TalteLorStdErr.log file.");
				System.setErr(new NullPrintStream());

			}

		} catch (Exception e) {
			System.out.println("Exception in TalteLor Manager Constructor: " + e);
		}

	}
	
	
	/**
	 * Handles an administration request and starts an administration thread
	 * for it.
	 * 
	 * @param from
	 *            Address the request was received from.
	 * @param remotePort
	 *            Port the request was received from.
	 * @param requestInfo
	 *            Request message received from client.
	 */
	private void processAdminRequest(InetAddress from, int remotePort, String requestInfo) {

		try {

			logger.system_out_write("Processing Administration Request from " + from.getHostAddress() + ": '" + requestInfo + "'");

			// Substring the message so we know what action to take...
			String action = requestInfo.substring(6, 7);
			String value = "";

			// Is there an additional value?  If so, fetch it off the line...
			if (requestInfo.length() > 8) {
				value = StringUtils.right(requestInfo, requestInfo.length() - 7);
			}

			// First, if Administration has NOT been initialized, reject this request...
			if (!AdminDatabase.getInstance().isReady()) {

				logger.system_out_write("Administration Request: Administration is not available.");

				// Return a packet to the client stating we are NOT ready for Administration...
				sendFileTransferResponse(from, remotePort, 0);

			} else {

				AdministrationThread administrationThread = new AdministrationThread(logger, action, value);

				// Send the response packet with the results of this action...
				sendFileTransferResponse(from, remotePort, administrationThread.getItemCount());

				// Start the thread...
				administrationThread.start();
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminAdministrationRequest(): " + e);
		}

	}
	

	/**
	 * Receives an administration authentication request and responds with a valid or not valid
	 * 
	 * @param from
	 *            Address the request was received from.
	 * @param remotePort
	 *            Port the request was received from.
	 * @param requestInfo
	 *            Request message received from client.
	 */
	private void adminAuthenticate2(InetAddress from, int remotePort, String requestInfo) {

		try {

			int key = 0x30;  // 0

			// Force reloading of the Config File
			this.loadConfig(true, false);
			
			checkReloadConfig2();
			
			// Reload the agent configuration...
			com.beldara.agent.EvolveConfiguration.getInstance().loadConfiguration(com.beldara.agent.EvolveDataQueue.getInstance().getLogger(), false);
						
			// Reconfirm what we are licensed for...
			LicenseManager.getInstance().activateLicense(TalteLorManager.authenticationPort, null); 
			
			// Quickly compare our old status to our new status...
			boolean oldStatus2 = this.isInitialized();

			this.setCheckAlive(LicenseManager.getInstance().isFullMode());

			if (!oldStatus2 && this.isInitialized()) {
				logger.system_out_write("Server is now running Advanced Session Management");
			}

			if (oldStatus2 && !this.isInitialized()) {
				logger.system_out_write("Server is now running Basic Terminal Emulation");
			}


			// Device Management License...
			oldStatus2 = this.isShuttingDown();

			this.setAutoStart(LicenseManager.getInstance().isKeyLoaded());

			if (!oldStatus2 && this.isShuttingDown()) {
				logger.system_out_write("Server is now running a Device Management License");
			}


			// Force an update of the Maintenance Mode status from the config...
			if (!this.maintenanceActive && this.authRequired) {

				this.maintenanceActive = this.authRequired;

				logger.system_out_write("Server is now running in Maintenance Mode");
				logger.alert_write("critical", "Server is now running in Maintenance Mode", "No futher sessions will be allowed to start.");

			}


			// Update Maintenance Mode...
			if (this.maintenanceActive && !this.authRequired) {

				this.maintenanceActive = this.authRequired;

				logger.system_out_write("Server has ended Maintenance Mode");
				logger.alert_write("critical", "Server has ended Maintenance Mode", "Sessions will now be allowed to start.");

			}


			String authCode = EspUtility.shiftCharacters(requestInfo.substring(6, 16), (int) ((this.lastCheckTime / 1000) % 10));

			if (authCode.equals(StringUtils.left(this.getEspCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
				key = 0x31;  // 1
				this.authorizedAddresses.add(from.getHostAddress());
			} else if (authCode.equals(StringUtils.left(this.getDmoCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
				key = 0x32;  // 2			
				this.authorizedAddresses.add(from.getHostAddress());
			} else if (authCode.equals(StringUtils.left(this.getSdmoCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
				key = 0x33;  // 3			
				this.authorizedAddresses.add(from.getHostAddress());
			}
			
			// Send a "Pong" to the administration client
			DatagramPacket replyPacket = new DatagramPacket(new byte[17], 17);

			replyPacket.setAddress(from);
			replyPacket.setPort(remotePort);

			StringBuffer replyData = new StringBuffer();

			replyData.append("A9");
			replyData.append("~");
			replyData.append("0E");
			replyData.append("~");
			replyData.append((char) key);
			replyData.append("~");

			replyPacket.setData(replyData.toString().getBytes());

			serverSocket.send(replyPacket);

		} catch (Exception e) {
			logger.system_out_write("TalteLor Manager: Exception in adminAuthenticate() - " + e);
		}

	}
	

	/**
	 * Receives an administration CRC Config File request and responds with the current CRC, or 0 if it can't be found.
	 * 
	 * @param from
	 *            Address the request was received from.
	 * @param remotePort
	 *            Port the request was received from.
	 * @param requestInfo
	 *            Request message received from client.
	 */
	private void adminConfigFileCRCRequest2(InetAddress from, int remotePort, String requestInfo) {

		try {

			String csvFileUri = requestInfo.substring(6, 61).trim();

			String path = "config" + File.separator + csvFileUri;
			long crc2 = 0;

			try {

				logger.system_out_write("Config File CRC Request from " + from.getHostAddress() + " for '" + path + "' is starting.");

				// Only files within the config folder are checked...
				if (!isWithinFolder(new File("config"), new File(path))) {
					throw new FileNotFoundException(path);
				}

				// Run the CRC Checksum on the config file...
				crc2 = EspUtility.getFileChecksum(path);

			} catch (FileNotFoundException fnfe) {
				
				// Skip this log entry if this is the pool file...
				if (!path.endsWith("esppool.xml")) {
					logger.system_out_write("TalteLor Manager: CRC Config File Not Found - " + path);
				}
			}
			
			logger.system_out_write("Results of Config File CRC Request from " + from.getHostAddress() + " for '" + path + "' is " + crc2);


			// Send a "Pong" to the administration client
			StringBuffer replyData = new StringBuffer();

			replyData.append("A9");
			replyData.append("~");
			replyData.append("1E");
			replyData.append("~");
			replyData.append(StringUtils.right("00000000" + Long.toHexString(crc2).toUpperCase(), 8));
			replyData.append('~');

			DatagramPacket replyPacket = new DatagramPacket(new byte[15], 15);

			replyPacket.setAddress(from);
			replyPacket.setPort(remotePort);
			replyPacket.setData(replyData.toString().getBytes());

			serverSocket.send(replyPacket);

		} catch (Exception e) {
			logger.system_out_write("TalteLor Manager: Exception in adminConfigFileCRCRequest() - " + e);
		}

	}
	

	/**
	 * Determines whether a file resolves to a location inside the given folder.
	 * 
	 * @param folder
	 *            Folder the file must be located in.
	 * @param file
	 *            File to check.
	 * @return true if the file is located inside the folder.
	 * @throws IOException
	 *             if a canonical path cannot be determined.
	 */
	private static boolean isWithinFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.startsWith(prefix);
	}


	/**
	 * Receives a "message" request and converts the requested command parameters into
	 * an appropriate control request for a specific session by invoking the 
	 * ConnectionHandler Thread...
	 * 
	 * @param from
	 *            Address the request was received from.
	 * @param remotePort
	 *            Port the request was received from.
	 * @param requestInfo
	 *            Request message received from client.
	 */
	private void adminDeviceManagementRequest2(InetAddress from, int remotePort, String requestInfo) {

		try {

			logger.system_out_write("Processing Device Management Request from " + from.getHostAddress() + ": '" + requestInfo + "'");

			// Parse the request into SessionID and command (action + MessageID)...
			String sessionId2 = requestInfo.substring(6, 11);
			String action2 = requestInfo.substring(12, 13);
			int messageId2 = Integer.parseInt(requestInfo.substring(14, 16));

			// Is there additional message text?  If so, strip it off and save it...
			String messageText = "";

			if (requestInfo.length() > 17) {
				messageText = StringUtils.right(requestInfo, requestInfo.length() - 16);
			}


			// First, if not licensed for Device Management, reject this request...
			if (!this.isShuttingDown()) {

				logger.system_out_write("Device Management Request: Not licensed for Device Management.");

				// Return a packet to the client stating we are NOT ready for Message...
				sendFileTransferResponse(from, remotePort, 0);

			} else if (sessions.isEmpty() && !sessionId2.equals("ZZZZZ") && !action2.equals("C") && messageId2 != 3) {

				logger.system_out_write("Device Management Request: No Sessions Exist");

				// Return a packet to the client stating we are NOT ready for Message...
				sendFileTransferResponse(from, remotePort, 0);

			} else if (sessionId2.equals("ZZZZZ")) {

				ConnectionHandler connectionHandler = new ConnectionHandler(logger, null, action2, messageId2, messageText);

				// Send the response packet with the results of this action...
				sendFileTransferResponse(from, remotePort, connectionHandler.getAttempts());

				// Start the thread...
				connectionHandler.start();

			} else if (action2.equals("C") && messageId2 == 3) {

				ConnectionHandler connectionHandler = new ConnectionHandler(logger, null, action2, messageId2, messageText);

				if (connectionHandler.getAttempts() > 0) {
					
					// Send the response packet with the results of this action...
					sendFileTransferResponse(from, remotePort, connectionHandler.getAttempts());

					// Start the thread...
					connectionHandler.start();
				}
				
			} else {

				DeviceSession espDeviceSession = this.getSession2(sessionId2);

				if (espDeviceSession == null) {

					logger.system_out_write("Device Management Request: Session " + sessionId2 + " Not Found");

					// Return a packet to the client stating we are NOT ready for Message...
					sendFileTransferResponse(from, remotePort, 0);

				} else if (espDeviceSession.isAlive()) {

					ConnectionHandler connectionHandler = new ConnectionHandler(logger, espDeviceSession, action2, messageId2, messageText);

					if (connectionHandler.getAttempts() > 0) {
						
						// Send the response packet with the results of this action...
						sendFileTransferResponse(from, remotePort, connectionHandler.getAttempts());

						// Start the thread...
						connectionHandler.start();

					}
					
				} else {

					logger.system_out_write("Device Management Request: Session " + sessionId2 + " Not Active");

					// Return a packet to the client stating we are NOT ready for Message...
					sendFileTransferResponse(from, remotePort, 0);

				}

			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminDeviceManagementRequest(): " + e);
		}

	}
	

}
