package com.midaro;

import com.beldara.agent.EvolveConfiguration;
import com.beldara.agent.Reporter;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.Locale;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import com.beldara.agent.EvolveDataQueue;
import com.beldara.agent.IqCommon;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import com.ibm.as400.access.AS400;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLSession;
import java.util.Properties;
import java.io.InterruptedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import com.ibm.eNetwork.HOD.common.HODVersionBase;
import com.taltelor.VTCL.emulations.emulators.vt.VT;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
import java.security.Provider;
import java.security.Security;
import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.util.Iterator;
import java.util.Map;

/**
 * Thread that handles admin requests (terminate, transfer, usage tracking, session reports),
 * license checks, config reload and session cleanup. The session Vector is static, so all
 * instances share it.
 *
 * Thread that holds the server settings loaded from config/espadmin.xml.
 *
 * Server thread that owns the session list. `sessions` is static, so every instance and every
 * inner handler reads the same Vector.
 *
 * ServerConfig keeps track of the device sessions and answers the
 * UDP administration requests: file and device transfers, connection group
 * lists, session data, user variables, remote program execution and
 * mnemonic commands.
 */
public final class ServerConfig extends Thread {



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
	
	private boolean autoRestart = true;
	private int activeCount2 = 0;
	private String[] encryptKeys = null;
	private int keyRotationInterval = 0;
	private boolean allowUnencrypted = true;
	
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

	private boolean secureSession = false;
	private String protocolVersion = "3";
	private boolean terminalMode = false;
	private String defaultSeats = "3";
	private String idleTimeoutSetting = "3";
	private boolean cacheEnabled = false;
	private String expiryHoursSetting = "24";
	private int listenPort = 2000;
	private boolean dirty = false;
	private int batchSize2 = 500;
	private boolean trapShutdown = false;
	private boolean shutdownTrapped = false;

  private int loggedInCount2 = 0, totalSessionCount2 = 0;
  private int numLogins = 0;

  protected String deviceGroup = "";
	protected static int serviceCode = 802;
	protected static int sessionCode = 611;


   private String statusData = "";
   private int minConnections = 0;
   private boolean refreshNeeded = true;
   private boolean configFileOK = false;
   private int keyType = 0;
   private String[] configValues = new String[3];
   private boolean flag = false;
	protected static int eventPort = 802;
	protected static int alertPort = 611;
	protected boolean acceptingSessions = true;

	private long timestamp = 0L;

	private boolean optionEnabled = false;

	private int counter = 0;

	private int secondaryCount = 0;

	private boolean settingEnabled = false;
  protected static String statusCode = "00";
  protected static int licenseCode702 = 702;
  protected static int licenseCode703 = 703;
  protected static int licenseCode603 = 603;
  protected static int licenseCode304 = 304;
  protected static int licenseCode611 = 611;
  protected static int licenseCode621 = 621;
  private boolean maintenanceMode = false;
  private boolean monitorEnabled = true;
  private int pollCount = 0;
  private boolean demoNotified = false;
  private String modePrefix = "sdmo";
  private String licenseKey = "<LICENSE_KEY>";
  private String altLicenseKey = "<ALT_LICENSE_KEY>";
  private boolean adminMode = false;
  private boolean licenseChecked = false;
  private boolean configLoaded = false;
  private int connectTimeout = 15000;
  private int idleTimeout = 30;
  private int queuedCount = 0;
  private int droppedCount = 0;
  private int rejectedCount = 0;
  protected String statusMessage = "";
  protected boolean partnerFlagA = false;
  protected boolean partnerAdvancedMode = false;
  protected boolean partnerFlagB = false;
  private boolean firstStart = true;
  private int licensedSeats = 0;
  private int peakSessions = 0;
  private ArrayList alertQueue;
  private String[] hostNames = new String[3];
  private boolean restartPending = false;
  private boolean shutdownRequested = false;
  private String minProtocolVersion = "3";
  private int packetDelay = 250;
	private String licenseCode="AT60QOZ1H90";
	private boolean autoLogin = false;
	private int connectCount = 0;
	private int serverIndex = 0;
	private boolean sendViaMail = false;
	private boolean autoShutdown = false;
	private String logTarget = "none";
	private String windowCycling = "3";
	private int pollDelay = 250;
  private boolean verboseLogging = false;
  private int userCount = 0;

	private long lastTimeMillis = 0;
	private boolean listening         = true;
	private String errorText = "";

	protected static String fixLevel = "00";
	protected static int primaryPort = 702;
	protected static int secondaryPort = 703;
	private int licenseCount = 0;
	private Vector clientList = null;
	private boolean traceEnabled = false;
	protected String serverTitle = "";
	private boolean verbose = false;
	private int portOffset = 0;
	private int sessionIndex = 0;
	private String[] primaryHosts = new String[3];
	private String[] backupHosts = new String[3];
	private boolean poolMode = false;
	private boolean licensed = false;
	private String logLevel = "3";
	private String traceLevel = "3";
	private int maxLogSize = 500;

	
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

	/**
	 * Sets up logging, licensing and configuration for the server.
	 */
	public ServerConfig() {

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

			LicenseManager.getInstance().activateLicense(ServerConfig.authenticationPort, null);
			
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
			System.out.println(ServerConfig.COPYRIGHT);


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
   * "*ALL" is passed on unchanged. Any other request carries the five-character client id at
   * offsets 6 to 10; a shorter one throws and is only logged.
   */
  private void terminateClient(String thisString) {
    String clientId="", deviceName="";

    try {
      if (thisString.equals("*ALL")) {
        clientId=thisString;
      } else {
        clientId=thisString.substring(6, 11);
      }
      clientTerminateSession(clientId, true, "Admin. Termination");
    } catch (Exception e) {
      logger.system_out_write("Exception in adminTerminateClient(): " + e);
    }
  }

  /**
   * Replies with one result character: Y when transferred, K when the target is not
   * transfer-ready, S when the session types differ or the source protocol level is below 6006,
   * and N when any session is missing or not alive.
   */
  private void transferSession(InetAddress ipAddress, int port, String srcString) {
    String fromId="";
    String type="";
    DeviceSession fromSession = null;
    DeviceSession toSession = null;
    String toId = "", response = "", userName = "";
    DatagramPacket response1 = null;
    StringBuffer buffer = null;
    boolean okToTransfer = false;

    try {
      logger.system_out_write("Processing Transfer Sessions Request from " + ipAddress.getHostAddress()
                      + ": '" + srcString + "'");
      // Fields sit at fixed offsets: type at 6, source id at 8-12, target id at 14-18, user name
      // at 26-30. A request shorter than 31 characters throws, is logged and gets no reply.
      type = srcString.substring(6, 7);
      fromId = srcString.substring(8, 13);
      toId = srcString.substring(14, 19);
      userName = srcString.substring(26, 31);
      response = "N";

      if (!sessions.isEmpty()) {
        fromSession = getSession(fromId);
        if (fromSession != null) {
          if (fromSession.isAlive()) {
            toSession = getSession(toId);
            if (toSession != null) {
              if (toSession.isAlive()) {
                if (fromSession.getProtocolVersion()>=6006) {
                  // Only the VT flag is compared, so any two non-VT sessions, TACL or TN, count as
                  // alike.
                  if ((fromSession.isAclSession() && toSession.isAclSession())
                              || (!fromSession.isAclSession()
                                      && !toSession.isAclSession())) {
                    if (toSession.isAclSession()) {
                      toSession.getAclHandler().setRetryCount(fromSession.getSlotIndex());
                      okToTransfer = toSession.getAclHandler().isRedirectPending();
                    }
                    else if (toSession.isAltSessionMode()) {
                      toSession.getAltSession().setPosition(fromSession.getSlotIndex());
                      okToTransfer = toSession.getAltSession().isCharMode();
                    }
                    else {
                      toSession.getConnection2().setSeat(fromSession.getSlotIndex());
                      okToTransfer = toSession.getConnection2().isExtendedWait();
                    }
                    if (okToTransfer) {
                      // Usage end and statistics are recorded before setPrompt, so they are charged
                      // to the target's old UID. The target then takes over the source UID.
                      if (toSession.isSecureSession()) {
                        toSession.getLogger().send_to_log("Recording Usage Tracking session ended for UID " + toSession.getPrompt()
                                        + " before Session Transfer.");
                        UsageTracker.getInstance().queueSessionEnded(toSession);
                      }
                      if (toSession.isEncrypted() && (toSession.getAuthMode().equals("database") || toSession.getAuthMode().equals("both"))) {
                        toSession.getLogger().send_to_log("TalteLor Handler pushing session statistics for UID "
                                                + toSession.getPrompt()
                                                + " before Session Transfer.");
                        UsageTracker.getInstance().addStatistics2(toSession, "");
                      }
                      toSession.setPrompt(fromSession.getPrompt());
                      if (isSecureSession()) {
                        // Last-seen is a millisecond value (the report formats it as a Date). It
                        // moves forward by one before the session is registered again under the
                        // new UID.
                        toSession.setStartTime(toSession.getStartTime()+1);
                        toSession.getLogger().send_to_log("Recording Usage Tracking session startup for UID "
                                        + toSession.getPrompt()
                                        + " after Session Transfer.");
                        UsageTracker.getInstance().addSession2(toSession);
                      }
                      toSession.disconnect(false,false,false,true);
                      toSession.setReady(false);
                      // The source hands over to the target before the source is terminated.
                      fromSession.takeControl(type, toId, userName);
                      clientTerminateSession(fromId, false, "Transfer to Session "+userName);
                      response = "Y";
                    }
                    else {
                      logger.system_out_write("Transfer Failure - Required Keyboard Map was not Found");
                      response = "K";
                    }
                  }
                  else {
                    logger.system_out_write("Transfer Failure - From and To Sessions must be like Session Types");
                    response = "S";
                  }
                }
                else {
                  logger.system_out_write("Transfer Failure - Client on target device does not support Session Transfer");
                  response = "S";
                }
              }
              else {
                logger.system_out_write("Transfer Failure - To Session '"+toSession+"' is Not Alive");
              }
            } else {
              logger.system_out_write("Transfer Failed - To Session '"+toSession+"' Not Found");
            }
          } else {
            logger.system_out_write("Transfer Failed - From Session '"+fromSession+"' Not Alive");
          }
        } else {
          logger.system_out_write("Transfer Failed - From Session '"+fromSession+"' Not Found");
        }
      } else {
        logger.system_out_write("Transfer Failed - No Sessions Found");
      }
      logger.system_out_write("Results of Transfer Session Request from "+ipAddress.getHostAddress()
                                +" for "+fromId+" is '"+response+"'");
      response1 = new DatagramPacket(new byte[8], 8);
      response1.setAddress(ipAddress);
      response1.setPort(port);
      buffer = new StringBuffer(8);
      // Inserting at 6 and then at 7 appends, giving "A9~16~" + result + "~", e.g. "A9~16~Y~",
      // which is exactly 8 bytes. The result here is always one character.
      buffer.append("A9~16~");
      buffer.replace(6, 6, response);
      buffer.replace(7, 7, "~");
      response1.setData(buffer.toString().getBytes());
      serverSocket.send(response1);
    } catch (Exception e) {
       logger.system_out_write("Exception in adminTransferSession(): " + e);
    }
  }

  private void usageTrackingRequest(InetAddress ipAddress, int port, String srcString) {
    String type="";
    String uid="";
    int usagePort=0;
    UsageTrackingThread usageTrackingThread = null;

    try {
      logger.system_out_write("Processing Usage Tracking Request from " + ipAddress.getHostAddress() + ": '"
                      + srcString + "'");
      // Type is the character at offset 6. The uid is filled only when the request is longer than
      // 8 characters.
      type = srcString.substring(6, 7);
      uid = "";
      if (srcString.length() > 8) {
        uid = StringUtil.right(srcString, srcString.length() - 7);
      }
      if (!UsageTracker.getInstance().isReady()) {
        logger.system_out_write("Usage Tracking Request: Usage Tracking is not available.");
        // A port of 0 in the reply tells the requester that tracking is unavailable.
        sendFileTransferResponse(ipAddress, port, 0);
      } else {
        usageTrackingThread = new UsageTrackingThread(logger,
                                              type, uid);
        // The port is known once the thread is constructed, so the requester receives it before
        // the thread starts.
        usagePort = usageTrackingThread.getPort();
        sendFileTransferResponse(ipAddress, port, usagePort);
        usageTrackingThread.start();
      }
    } catch (Exception e) {
        logger.system_out_write("Exception in adminUsageTrackingRequest(): " + e);
    }
  }

  // Builds the fixed-width, "~"-delimited status record of one session
  private StringBuffer buildSessionReport(DeviceSession session, String type, String userId) {
    String status="", status2="", delim="";
    SimpleDateFormat formatter = null;
    StringBuffer buffer = null;

    formatter = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");

    status = "Asleep";
    if (session.isLogEnabled()) {
      status = "Awake";
    }

    status2 = session.getStatus();
    if (session.isBusy() && session.isPreLicensed()) {
      status2+="-P";
    }

    delim = "~"; // is field delimiter

    // A plain record ends at index 324, making 325 characters. The IPv6 block adds 200 more, for
    // 525.
    buffer = new StringBuffer(325);
    if (session.isHandled()) {
      buffer = new StringBuffer(525);
    }
    // Every replace below starts at the buffer's current length, so it acts as an append and its
    // end index only marks the intended column. Each value must be exactly its field width (type 2
    // characters, seat text 5, status code 1), or all later columns shift; a start past the
    // current length throws.
    buffer.append("A9~");
    buffer.replace(3, 4, type);
    buffer.replace(5, 5, delim);
    buffer.replace(6, 10, session.getClientId());
    buffer.replace(11, 11, delim);
    buffer.replace(12, 21, StringUtil.left(session.getDeviceName()+"          ", 10));
    buffer.replace(22, 22, delim);
    if (session.isHandled()) {
      // The marker "[is using ipv6]" is exactly 15 characters, the width of this field. The full
      // addresses follow in the block after index 324.
      buffer.replace(23, 37, "[is using ipv6]");
    } else {
      buffer.replace(23, 37, StringUtil.left(session.getClientLocalIp()+"               ", 15));
    }
    buffer.replace(38, 38, delim);
    // The pattern always yields 19 characters (10 for the date, a space, 8 for the time), filling
    // columns 39 to 57.
    buffer.replace(39, 57, formatter.format(new Date(session.getStartTime())));
    buffer.replace(58, 58, delim);
    buffer.replace(59, 77, formatter.format(new Date(session.getDeadline())));
    buffer.replace(78, 78, delim);
    buffer.replace(79, 88, StringUtil.left(session.getSlotIndex()+"          ", 10));
    buffer.replace(89, 89, delim);
    buffer.replace(90, 99, StringUtil.left(session.getDeviceModel()+"          ", 10));
    buffer.replace(100, 100, delim);
    buffer.replace(101, 110, StringUtil.left(status+"          ", 10));
    buffer.replace(111, 111, delim);
    buffer.replace(112, 123, StringUtil.left(session.getUsername()+"            ", 12));
    buffer.replace(124, 124, delim);
    buffer.replace(125, 126, StringUtil.left(session.getConnectionMode()+"  ", 2));
    buffer.replace(127, 127, delim);
    int hexSequence = session.getDisplayWidth();
    // Values up to 99 are written as decimal. Larger ones get 100 added and are written in
    // upper-case hex, so 100 becomes 200 and then "C8". From 100 to 155 this gives C8 to FF, whose
    // leading letter sets them apart from the decimal values.
    if (hexSequence > 99) {
      hexSequence += 100;
      buffer.replace(128,129, StringUtil.right("  "+Integer.toHexString(hexSequence).toUpperCase(), 2));
    } else {
      buffer.replace(128,129, StringUtil.left(hexSequence+"  ", 2));
    }
    buffer.replace(130,130, delim);
    if (session.hasMonitorTarget(userId)) {
      buffer.replace(131,131, "Y");
    } else {
      buffer.replace(131,131, "N");
    }
    buffer.replace(132,132, delim);
    buffer.replace(133,152, StringUtil.left(session.getDeviceLabel()+"                    ", 20));
    buffer.replace(153,153, delim);
    if (session.isBusy()) {
      buffer.replace(154,154, "Y");
    } else {
      buffer.replace(154,154, "N");
    }
    buffer.replace(155,155, delim);
    buffer.replace(156,156, session.getLinkType());
    buffer.replace(157,157, delim);
    if (session.isTrustedHost()) {
      buffer.replace(158,158, "Y");
    } else {
      buffer.replace(158,158, "N");
    }
    buffer.replace(159,159, delim);
    buffer.replace(160,209, StringUtil.left(session.getSessionDescription()+StringUtil.repeat(' ',50), 50));
    buffer.replace(210,210, delim);
    buffer.replace(211,218, StringUtil.left(session.getGroup()+"        ", 8));
    buffer.replace(219,219, delim);
    buffer.replace(220,234, StringUtil.left(status2+StringUtil.repeat(' ',15), 15));
    buffer.replace(235,235, delim);
    if (session.isHandled()) {
      // Two markers joined by "-" make the 31 characters this field needs.
      buffer.replace(236, 266, "[is using ipv6]"+"-"+"[is using ipv6]");
    } else {
      buffer.replace(236,266, StringUtil.left(session.getHostName()+StringUtil.repeat(' ',31), 31));
    }
    buffer.replace(267,267, delim);
    if (session.isHandled()) {
      buffer.replace(268, 282, "[is using ipv6]");
    } else {
      buffer.replace(268, 282, StringUtil.left(session.getClientLocalIp()+"               ", 15));
    }
    buffer.replace(283,283, delim);
    if (session.isHandled()) {
      buffer.replace(284, 298, "[is using ipv6]");
    } else {
      buffer.replace(284, 298, StringUtil.left(session.getClientAddress().getHostAddress()+"               ", 15));
    }
    buffer.replace(299,299, delim);
    // Counts are zero-padded to five digits, e.g. 42 becomes "00042".
    buffer.replace(300,304, StringUtil.right("00000"+session.getTransferCount(), 5));
    buffer.replace(305,305, delim);
    buffer.replace(306,310, StringUtil.right("00000"+session.getReconnectCount(), 5));
    buffer.replace(311,311, delim);
    buffer.replace(312,323, StringUtil.left(session.getPrompt()+"            ", 12));
    buffer.replace(324,324, delim);
    if (session.isHandled()) {
      // 39 characters hold the longest textual IPv6 address.
      buffer.replace(325,363, StringUtil.left(session.getClientAddress().getHostAddress()+"                                       ", 39));
      buffer.replace(364,364, delim);
      buffer.replace(365,403, StringUtil.left(session.getClientLocalIp()+"                                       ", 39));
      buffer.replace(404,404, delim);
      buffer.replace(405,443, StringUtil.left(session.getClientLocalIp()+"                                       ", 39));
      buffer.replace(444,444, delim);
      buffer.replace(445,523, StringUtil.left(session.getHostName()+StringUtil.repeat(' ',79), 79));
      buffer.replace(524,524, delim);
    }

    return buffer;
  }

  private void checkDualSessionLicensing2() {
    try {
      // The flag is cleared first, so a refused activation or an exception leaves it off. Status
      // "1" after activation turns it on.
      setNotifyEnabled(false);
      LicenseManager.getInstance().activateLicense(dualSessionFeature,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setNotifyEnabled(true);
      } else {
        // A second feature number is tried when the first one is not granted.
        LicenseManager.getInstance().activateLicense(REPLY_OK,null);
        if (LicenseManager.getInstance().getStatus().equals("1")) {
          setNotifyEnabled(true);
        }
      }
    } catch (Exception e) {
      logger.system_out_write("Exception in checkDualSessionLicensing(): " + e);
    }
  }

  private void checkHoneywellSmartTELicensing2() {
    try {
      // Same pattern: the flag stays off unless activation reports status "1".
      setAuditEnabled(false);
      LicenseManager.getInstance().activateLicense(honeywellTeFeature,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setAuditEnabled(true);
      }
    }catch(Exception e) {
      logger.system_out_write("Exception in checkHoneywellSmartTELicensing(): "
                     + e);
    }
 }

  private void checkReloadConfig2() {
    File file1=null;
    try {
      // An existing, writable config/reload.xml requests a reload. Every loader is marked stale
      // and then the file is deleted; while it remains, each call repeats the reload.
      file1 = new File("config"+File.separator+"reload.xml");
      if (file1.exists() && file1.canWrite() && file1.isFile()) {
        active = true;
        configChanged = true;
        LicenseManager.getInstance().setLicenseValid(true);
        DeviceConfigLoader.getInstance().setParseRequired(true);
        KeyboardMapLoader.getInstance().setKeyboardsStale(true);
        KeyboardMapLoader.getInstance().setDefaultsStale(true);
        KeyboardMapLoader.getInstance().setTapSpotsStale(true);
        DeployLoader.getInstance().setLoadPending(true);
        SettingsLoader.getInstance().setLoadPending(true);
        PartnerLoader.getInstance().setReloadNeeded(true);
        ManifestLoader.getInstance().setReloadNeeded(true);
        ImageCrcCache.getInstance().clear();
        EvolveConfiguration.getInstance().setLoadPending(true);
        HostLoader.getInstance().setNeedsReload(true);
        SmartTileLoader.getInstance().setNeedsReload(true);
        ConfigStore2.getInstance().setReloadNeeded(true);
        file1.delete();
        logger.system_out_write("External Configuration File Reload Request has been processed");
      }
   }catch(Exception e) {
      logger.system_out_write("Exception in checkReloadConfig(): " + e);
   }
  }

  private void checkSmartTEKLicensing2() {
    try {
      // Same pattern: the flag stays off unless activation reports status "1".
      setAlarmSent(false);
      LicenseManager.getInstance().activateLicense(authPort,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setAlarmSent(true);
      }
    }catch(Exception e) {
      logger.system_out_write("Exception in checkSmartTEKLicensing(): "
                     + e);
    }
  }

  /**
   * Terminates every live session whose client host address equals srcString. A logging failure is
   * swallowed so the termination still happens.
   */
  private void cleanIPSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "";

    try {
      if (!sessions.isEmpty()) {
      for (int i=0;i<sessions.size();i++) {
        sess = (DeviceSession)sessions.elementAt(i);
        if (sess != null) {
          if (sess.isAlive() && sess.getClientAddress().getHostAddress().equals(srcString)) {
            try {
              sess.getSessionLogger().send_to_log("Orphaned Session being terminated by TalteLorManager.cleanIPSessions().");
            } catch (Exception e2) {}
            sess.terminate();
            sess.setRunning(false);
          }
       }
      }
     }
   } catch (Exception e) {
      logger.system_out_write("Exception in cleanIPSessions(): " + e);
   }
  }

  /**
   * Same as cleanIPSessions2, matching on UID instead of address.
   */
  private void cleanMACSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "";

    try {
      if (!sessions.isEmpty()) {
      for (int i=0;i<sessions.size();i++) {
        sess = (DeviceSession)sessions.elementAt(i);
        if (sess != null) {
          if (sess.isAlive() && sess.getPrompt().equals(srcString)) {
            try {
              sess.getSessionLogger().send_to_log("Orphaned Session being terminated by TalteLorManager.cleanMACSessions().");
            } catch (Exception e2) {}
            sess.terminate();
            sess.setRunning(false);
          }
        }
      }
     }
   } catch (Exception e) {
      logger.system_out_write("Exception in cleanMACSessions(): " + e);
   }
  }

  /**
   * Tallies the eligible sessions into the counters set below. Returns the first remaining seat of
   * the given UID, with "MULTI" appended when that UID has several seats or a disconnected one;
   * returns "" when nothing matches.
   */
  protected String cleanUIDSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "", firstSeat = "", clientUid="", tessUser="";
    int ses=0, mult=0, pend=0, thrd=0, rt=0, st=0, sd=0;
    // These maps serve as sets of UIDs (every value is null), so each UID counts at most once per
    // category.
    HashMap seats=new HashMap(sessions.size()), multi=new HashMap(sessions.size()),
            started=new HashMap(sessions.size()), shutdown=new HashMap(sessions.size());
    int tessMultiSessions=0;
    boolean userSessionClosed = false;

    try {
      if (!sessions.isEmpty()) {
        for (int i=0;i<sessions.size();i++) {
          sess = (DeviceSession)sessions.elementAt(i);
          if (sess != null) {
            // Only live sessions that are not paused, suspended, pending close, terminated, inactive
            // or exited take part.
            if (sess.isAlive() && !sess.isPaused()
                  && !sess.isSuspended()
                  && !sess.isPendingClose()
                  && !sess.getStatus().equals("Terminated") &&
                  !sess.isInactive() && !sess.hasExited()) {
              clientUid = sess.getPrompt();
              userSessionClosed = false;

              if (sess.getCounter() == 999 && sess.isAltSessionMode()) {
                tessMultiSessions++;
              }

              if (sess.isPreLicensed()) {
                thrd++;
              }
              else if (sess.isBusy()) {
                // A further connected session under a UID that already holds a seat counts once
                // per UID in pend.
                if (seats.containsKey(clientUid) && !sess.isDisconnected()) {
                  if (!multi.containsKey(clientUid)) {
                    multi.put(clientUid,null);
                    pend++;
                  }
                }
                else {
                  if (sess.getConnection2() != null
                                && sess.getConnection2().isReady()) {
                    rt++;
                  }
                  else if (sess.getAltSession() != null
                                && sess.getAltSession().isReady()) {
                    rt++;
                  }
                  else if (sess.isDisconnected()) {
                    userSessionClosed = true;
                    // The first disconnected session of a UID records it in started and shutdown,
                    // undoing its earlier ses or pend count. Later ones only add it to shutdown
                    // once.
                    if (started.containsKey(clientUid)) {
                      if (!shutdown.containsKey(clientUid)) {
                        shutdown.put(clientUid, null);
                        sd++;
                      }
                    } else {
                      started.put(clientUid, null);
                      st++;
                      boolean addedToShutdown = false;
                      if (seats.containsKey(clientUid)) {
                        ses--;
                        seats.remove(clientUid);
                        if (!shutdown.containsKey(clientUid)) {
                          shutdown.put(clientUid, null);
                          sd++;
                          addedToShutdown = true;
                        }
                      }
                      if (multi.containsKey(clientUid)) {
                        pend--;
                        multi.remove(clientUid);
                        if (!addedToShutdown) {
                          if (!shutdown.containsKey(clientUid)) {
                            shutdown.put(clientUid, null);
                            sd++;
                          }
                        }
                      }
                    }
                  }
                  else if (!started.containsKey(clientUid)) {
                    ses++;
                  }
                  // Ready sessions also enter seats, but without incrementing ses.
                  if (!sess.isDisconnected()) {
                    if (!started.containsKey(clientUid)) {
                      seats.put(clientUid,null);
                    }
                  }
               }
            }
            else {
              // Sessions that are neither pre-licensed nor printing are not tallied and never match
              // srcString.
              continue;
            }
            if (clientUid.equals(srcString)) {
              if (userSessionClosed) {
                tessUser = "MULTI";
              }
              setLoginUser(sess.getDeviceName());
              if (seat.length()>0) {
                seat += ";"+sess.getClientId();
              } else {
                seat=sess.getClientId();
              }
            }
            }
          }
        }
      }

      setSessionCounter(ses);
      setQueueLimit(pend);
      setThreadLimit(thrd);
      setRetryDelay(rt);
      setStartupDelay(st);
      setShutdownDelay(sd);

    // Overflow beyond both pools is summed. For example, ses 12 against 10 single seats plus pend
    // 3 against 5 multi seats gives mult 2.
    if (isPoolEnabled() && (ses>LicenseManager.getInstance().getSingleSeats() ||
          pend>LicenseManager.getInstance().getMultiSeats())) {
      mult=0;
      if (ses>LicenseManager.getInstance().getSingleSeats()) {
        mult+=ses-LicenseManager.getInstance().getSingleSeats();
      }
      if (pend>LicenseManager.getInstance().getMultiSeats()) {
        mult+=pend-LicenseManager.getInstance().getMultiSeats();
      }
      LicenseManager.getInstance().setAltMultiSeats(mult);
      // An empty srcString recounts without logging.
      if (srcString.length()>0) {
        logger.send_to_log("TalteLorManager.cleanUIDSessions() has found "
                        + mult
                        + " Non-TESS sessions using SmartTEK seats.");
      }
    } else {
      LicenseManager.getInstance().setAltMultiSeats(0);
    }

    setCleanupInterval(tessMultiSessions);

    StringTokenizer st2 = new StringTokenizer(seat, ";");
    // These are read before any token is consumed, because countTokens only counts the tokens
    // still remaining and drops with every nextToken.
    boolean userSessionsFound = (st2.countTokens() > 0);
    boolean userHasMultiSession = (st2.countTokens() > 1);
    String termId = "";
    // Seats are terminated from the front of the list. The next remaining seat becomes firstSeat,
    // or "00000" if none is left.
    if (st2.countTokens() >= (getThreadPriority()-1)) {
      for (int i=0;i<(st2.countTokens()-(getThreadPriority()-1));i++) {
        termId = st2.nextToken();
        logger.send_to_log("Orphaned Multi-Session "+termId+" being terminated by TalteLorManager.cleanUIDSessions().");
        clientTerminateSession(termId, false, "Orphaned Multi-Session");
      }
    }
  
    if (userSessionsFound) {
      if (st2.hasMoreTokens()) {
        firstSeat = st2.nextToken();
      } else {
        firstSeat="00000";
      }
      if (tessUser.equals("MULTI")) {
        firstSeat += "MULTI";
      } else if (userHasMultiSession) {
        firstSeat += "MULTI";
      }
    }
  } catch (Exception e) {
    logger.system_out_write("Exception in cleanUIDSessions(): " + e);
  } finally {
    // Returning from finally hands the caller a string even after an exception. It is "" if the
    // failure came before firstSeat was set.
    return firstSeat;
  }
}

	/**
	 * Rereads config/espadmin.xml, relative to the working directory, and pushes each attribute
	 * into its setter. After one successful parse, later calls return at once unless pForce is
	 * true. pSuppressLogConfig skips reconfiguring the stdout/stderr logs. An absent attribute
	 * reads as "", so numeric settings keep their previous value, while Y/N flags read without a
	 * length check become false.
	 */
	protected void loadConfig(boolean pForce, boolean pSuppressLogConfig) {
		if (!active && !pForce)
			return;
		DocumentBuilderFactory factory = null;
		DocumentBuilder builder = null;
		Document doc = null;
		NodeList nl = null;
		Element el = null;
		String path = "config/espadmin.xml";
		String data = "";
		// The NAT lists are emptied and the key slots replaced before the file is opened. A load
		// that fails to parse therefore still leaves them empty, with all four keys null.
		natOutsideList.clear();
		activeRequests.clear();
		// Four slots, filled by the position of each encrypt_key element under encrypt_keys.
		encryptKeys = new String[4];
		try {
			factory = DocumentBuilderFactory.newInstance();
			// If the parser rejects this feature, parsing still goes ahead without it. Only a
			// message is printed.
			try {factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);} catch (Exception exx) {System.out.println("getConfigData() Unable to setFeature(disallow-doctype-decl): " + exx);}
			builder = factory.newDocumentBuilder();
			doc = builder.parse(new File(path));
			// Cleared only after the parse succeeds. A missing or malformed file leaves active
			// true, so the next unforced call tries again. A failure inside the sections below
			// does not.
			active = false;
			try {
				nl = doc.getElementsByTagName("server");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("mac");
					if (data.length() > 0)
						setDeviceName(data.trim().toUpperCase(Locale.US));
					data = el.getAttribute("sna");
					if (data.length() > 0)
						setHostName(data.trim());
					data = el.getAttribute("ip");
					if (data.length() > 0)
						setBindAddress(data.trim());
					data = el.getAttribute("port");
					try {
						if (data.length() > 0)
							setPort(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Server Port Value: "
										+ data);
					}
					data = el.getAttribute("expand_partitions");
					try {
						setSecurityEnabled(data.toUpperCase(Locale.US).equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Expand Partitions Value: "
										+ data);
					}
					// An absent maintenance attribute explicitly turns the setting off rather than
					// keeping the previous value.
					data = el.getAttribute("maintenance");
					if (data.length() > 0)
						setAuthRequired(data.toUpperCase(Locale.US).equals("Y"));
					else
						setAuthRequired(false);
				}
				nl = doc.getElementsByTagName("logging");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("mode");
					try {
						if (data.length() > 0)
							setMaxSessions(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Debug Mode Value: "
										+ data);
					}
					data = el.getAttribute("maxsize");
					try {
						if (data.length() > 0)
							setRetryCount2(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Max Log Size Value: "
										+ data);
					}
					// Snapshot taken before purgedays is applied. The logger is told the new purge
					// value only when this getter reports a change.
					int originalValue = getSessionTimeout();
					data = el.getAttribute("purgedays");
					try {
						if (data.length() > 0)
							setThreadPriority(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Log Purge Days Value: "
										+ data);
					}
					if (originalValue != getSessionTimeout()
							&& logger != null)
						logger.setPurgeDays(getSessionTimeout());
					// Reset before reading, so removing lowrange from the file clears the old
					// value instead of keeping it. The same holds for highrange and ipv6prefix
					// below.
					setTimeoutMillis(0);
					data = el.getAttribute("lowrange");
					if (data.length() > 0)
						setTimeoutMillis(parseIpToLong(data));
					setIntervalMillis(0);
					data = el.getAttribute("highrange");
					if (data.length() > 0)
						setIntervalMillis(parseIpToLong(data));
					setAuthKey("");
					data = el.getAttribute("ipv6prefix");
					if (data.length() > 0)
						setAuthKey(data.trim());
					data = el.getAttribute("usesessionid");
					try {
						setLoggingEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Use Session ID for Log Value: "
										+ data);
					}
					data = el.getAttribute("reconnectalerts");
					try {
						setLogToFile(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Reconnect Alerts Value: "
										+ data);
					}
					// Snapshot taken so the stdout/stderr logs are reconfigured only when the
					// setting actually changes.
					boolean previous = isRedirectEnabled();
					data = el.getAttribute("logstdouterr");
					try {
						// Exactly one character is accepted. Longer values are reported and
						// ignored, and an empty value leaves the setting unchanged.
						if (data.length() == 1)
							setEnabled(data.toUpperCase().equals("Y"));
						else if (data.length() > 0)
							System.out
									.println("getConfigData() Invalid Log StdOutErr Value: "
											+ data);
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Log StdOutErr Value: "
										+ data);
					}
					// When the caller suppresses log configuration, the new flag is still stored
					// but the logs are not touched.
					if (!pSuppressLogConfig) {
						if (previous != isRedirectEnabled())
							configureStdOutErrLogs();
					}
				}
				nl = doc.getElementsByTagName("statistics");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("interval");
					try {
						if (data.length() > 0)
							setStatsInterval(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Statistics Interval Value: "
										+ data);
					}
					data = el.getAttribute("maxsize");
					try {
						if (data.length() > 0)
							setMaxRetries(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Stats Max Size Value: "
										+ data);
					}
					data = el.getAttribute("counts_only");
					try {
						setTracing(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Stats Counts Only Value: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("sessions");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("oneperip");
					try {
						setVerbose(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid One Session Per IP Value: "
										+ data);
					}
					data = el.getAttribute("orphandetect");
					try {
						setDebugMode(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Orphan Session Detection Value: "
										+ data);
					}
					data = el.getAttribute("encryptlevel");
					try {
						if (data.length() > 0)
							setIdleTimeout(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Encrypt Level Value: "
										+ data);
					}
					data = el.getAttribute("maximum");
					try {
						if (data.length() > 0)
							setThreadCount(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Maximum Sessions Value: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("firewall");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("useportrange");
					try {
						setKeepAlive(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Use Port Range Value: "
										+ data);
					}
					data = el.getAttribute("lowport");
					try {
						if (data.length() > 0)
							setDeviceCount(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Host Port Low Value: "
										+ data);
					}
					data = el.getAttribute("highport");
					try {
						if (data.length() > 0)
							setMaxSessionsPerIp(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Host Port High Value: "
										+ data);
					}
					// When this check fails, only setKeepAlive(false) is applied. The two port
					// values stay as read.
					if (getRequestCount() < getErrorCount()) {
						setKeepAlive(false);
						System.out
								.println("getConfigData() Host Port High is less than Host Port Low.");
					}
					// nat elements are collected from the whole document, but only when a firewall
					// element exists. Entry x of natOutsideList pairs with entry x of
					// activeRequests. A missing attribute is stored as "".
					nl = doc.getElementsByTagName("nat");
					if (nl.getLength() > 0) {
						for (int x = 0; x < nl.getLength(); x++) {
							el = (Element) nl.item(x);
							natOutsideList.add(x, el.getAttribute("outside"));
							activeRequests.add(x, el.getAttribute("inside"));
						}
						natOutsideList.trimToSize();
						activeRequests.trimToSize();
					}
				}
				nl = doc.getElementsByTagName("adminfirewall");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("lowport");
					try {
						if (data.length() > 0)
							setHeartbeat(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Admin Port Low Value: "
										+ data);
					}
					data = el.getAttribute("highport");
					try {
						if (data.length() > 0)
							setBacklog(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Admin Port High Value: "
										+ data);
					}
					// Unlike the host range, a failed check here resets both admin ports to 0.
					if (getCountLimit() < getBootCount()) {
						setHeartbeat(0);
						setBacklog(0);
						System.out
								.println("getConfigData() Admin Port High is less than Admin Port Low.");
					}
				}
				nl = doc.getElementsByTagName("devicenat");
				if (nl.getLength() > 0) {
					data = ((Element) nl.item(0)).getAttribute("server_support");
					try {
						setStopRequested(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Server NAT Support: "
										+ data);
					}
					el = (Element) nl.item(0);
					data = el.getAttribute("use_public_ip");
					try {
						setShowDialog(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid NAT Use Public IP: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("protocol");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("queue_size");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							// Unlike the other protocol values, an out-of-range queue size is not
							// ignored but replaced with 32. Both 20 and 100 become 32.
							if (tenPercent < 32 || tenPercent > 96) {
								System.out.println("getConfigData() Queue Size Value is out of range (32-96), using 32: " + data);
								tenPercent = 32;
							}
							setBlockSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Queue Size Value: "
											+ data);
						}
					data = el.getAttribute("queue_throttle");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							// Out-of-range values here and in the checks below are only reported,
							// and the previous setting stays in force.
							if (tenPercent < 0 || tenPercent > 31) {
								System.out.println("getConfigData() Queue Throttle Value is out of range (0-31): " + data);
							} else
								setRetryCount(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Queue Throttle Value: "
											+ data);
						}
					data = el.getAttribute("dm_timeout");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 15 || tenPercent > 120) {
								System.out.println("getConfigData() DM Timeout Value is out of range (15-120): " + data);
							} else
								setSessionTimeout(tenPercent * 1000);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid DM Timeout Value: "
											+ data);
						}
					data = el.getAttribute("admin_mtu");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 256 || tenPercent > 2048) {
								System.out.println("getConfigData() Admin MTU Value is out of range (256-2048): " + data);
							} else
								setSendBufferSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Admin MTU Value: "
											+ data);
						}
					data = el.getAttribute("traffic_class");
					if (data.length() > 0)
						try {
							int tenPercent = Integer.parseInt(data);
							if (tenPercent < 0 || tenPercent > 255) {
								System.out.println("getConfigData() Traffic Class Value is out of range (0-256): " + data);
							} else
								setReceiveBufferSize(tenPercent);
						} catch (Exception exx) {
							System.out
									.println("getConfigData() Invalid Traffic Class Value: "
											+ data);
						}
				}
				nl = doc.getElementsByTagName("authenticate");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("admin_password");
					if (data.length() > 0)
						setPrefix(data.trim());
					data = el.getAttribute("dmo_password");
					if (data.length() > 0)
						setDemoPrefix(data.trim());
					data = el.getAttribute("sdmo_password");
					if (data.length() > 0)
						setSerialPrefix(data.trim());
					data = el.getAttribute("device_authentication");
					try {
						if (data.length() > 0)
							setMaxSockets(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Device Authentication Level: "
										+ data);
					}
					data = el.getAttribute("authentication_timeout");
					try {
						if (data.length() > 0)
							setAuthTimeout(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Device Authentication Timeout: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("administration");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("fail_action");
					if (data.length() > 0)
						setAlertMode(data.trim());
					data = el.getAttribute("expire_days");
					try {
						if (data.length() > 0)
							setPingInterval(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Administration Password Expiration Days: "
										+ data);
					}
					data = el.getAttribute("max_attempts");
					try {
						if (data.length() > 0)
							setMaxAttempts(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Administration Max Logon Attempts: "
										+ data);
					}
				}
				nl = doc.getElementsByTagName("devmanage");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("dm_user");
					if (data.length() > 0)
						setActivationCode(data.trim());
					data = el.getAttribute("dm_password");
					if (data.length() > 0)
						setProductCode(data.trim());
				}
				nl = doc.getElementsByTagName("jre");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("encoding");
					if (data.length() > 0)
						if (!data.toLowerCase().equals(getEncoding().toLowerCase())) {
							if (logger != null)
								logger.send_to_log("Server will now use the '" + data + "' JRE encoding.");
							setCharset(data.trim());
						}
				}
				nl = doc.getElementsByTagName("encrypt_keys");
				// Runs only when exactly one encrypt_keys element exists. With none or several,
				// keyRotationInterval and allowUnencrypted keep their old values, but the keys
				// stay null.
				if (nl.getLength() == 1) {
					el = (Element) nl.item(0);
					data = el.getAttribute("rotation_interval");
					if (data.length() > 0)
						try {
							keyRotationInterval = Integer.parseInt(data);
							// 0 turns rotation off and is kept as is. Other values must lie in
							// 5..1440. For example, 3 or 2000 becomes 120, and 60 stays 60.
							if (keyRotationInterval != 0 && (keyRotationInterval < 5 || keyRotationInterval > 1440)) {
								System.out.println("getConfigData() Key Rotation Interval Value, " + data + ", is out of range, defaulting to 120.");
								keyRotationInterval = 120;
							}
						} catch (Exception exx) {
							System.out.println("getConfigData() Invalid Key Rotation Interval Value: " + data);
						}
					data = el.getAttribute("allow_unencrypted");
					try {
						allowUnencrypted = data.toUpperCase().equals("Y");
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Allow Unencrypted: " + data);
					}
					int count = 0;
					NodeList nl2 = el.getElementsByTagName("encrypt_key");
					if (nl2.getLength() > 0) {
						for (int i = 0; i < nl2.getLength(); i++) {
							// An empty encrypt_key element leaves its slot null. Only non-empty
							// decrypted values count toward the two-key minimum.
							if (nl2.item(i).getFirstChild() != null) {
								data = nl2.item(i).getFirstChild().getNodeValue();
								encryptKeys[i] = EspUtility.decryptXor(data.trim(), i, logger);
								if (encryptKeys[i].length() > 0)
									count++;
							}
						}
					}
					// Key rotation needs at least two usable keys
					if (count < 2)
						keyRotationInterval = 0;
				}
				nl = doc.getElementsByTagName("usage_tracking");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("usage_enabled");
					try {
						setSendViaMail(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Tracking Enabled Value: "
										+ data);
					}
					data = el.getAttribute("usage_logging");
					try {
						setAutoShutdown(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Tracking Logging Value: "
										+ data);
					}
					data = el.getAttribute("session_enabled");
					try {
						setSecureSession(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Session Enabled Value: "
										+ data);
					}
					data = el.getAttribute("session_days");
					try {
						if (data.length() > 0)
							setProtocolVersion(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Session Age Value: "
										+ data);
					}
					data = el.getAttribute("activity_enabled");
					try {
						setTraceEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Activity Enabled Value: "
										+ data);
					}
					data = el.getAttribute("activity_days");
					try {
						if (data.length() > 0)
							setStatusCode(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Activity Age Value: "
										+ data);
					}
					data = el.getAttribute("statistics_enabled");
					try {
						setLogTarget(data.toLowerCase());
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Statistics Enabled Value: "
										+ data);
					}
					data = el.getAttribute("statistics_days");
					try {
						if (data.length() > 0)
							setIdleTimeoutSetting(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage Statistics Age Value: "
										+ data);
					}
					data = el.getAttribute("userid_enabled");
					try {
						setCacheEnabled(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Usage UserID Enabled Value: "
										+ data);
					}
					data = el.getAttribute("userid_days");
					try {
						if (data.length() > 0)
							setWindowCycling(data.trim().toLowerCase(Locale.US));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage UserID Age Value: " + data);
					}
					data = el.getAttribute("purge_interval");
					try {
						if (data.length() > 0) {
							String sTemp = data.trim().toLowerCase(Locale.US);
							// The worker is interrupted only when the value differs from
							// expiryHoursSetting, so an unchanged file does not disturb it.
							if (!expiryHoursSetting.equals(sTemp)) {
								setTimeoutHours(sTemp);
								UsageTracker.getInstance().interruptWorker();
							}
						}
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Cleanup Interval Value: " + data);
					}
					data = el.getAttribute("purge_batch_size");
					try {
						if (data.length() > 0)
							setPollMillis(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Cleanup Batch Size Value: " + data);
					}
					data = el.getAttribute("purge_export");
					try {
						setDirty(data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Purge Export Value: " + data);
					}
					data = el.getAttribute("queue_depth_max");
					try {
						if (data.length() > 0)
							setBatchSize(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Queue Max Depth Value: " + data);
					}
					data = el.getAttribute("queue_depth_resume");
					try {
						if (data.length() > 0)
							setPollDelay(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out.println("getConfigData() Invalid Usage Tracking Database Queue Resume Depth Value: " + data);
					}
				}
				// These four values are captured here, after the earlier sections have run. Only
				// changes made between this point and the check below can trigger a restart.
				boolean logToFileSetting = isLogToFile();
				String userFilterSetting = getUserFilter();
				int defaultPortSetting = getDefaultPort();
				boolean alertsOnErrorSetting = isAlertsOnError();
				nl = doc.getElementsByTagName("iqserver");
				if (nl.getLength() > 0) {
					el = (Element) nl.item(0);
					data = el.getAttribute("enabled");
					if (data.length() > 0)
						setActive(data.trim().equals("Y"));
					data = el.getAttribute("ip");
					if (data.length() > 0)
						setFilterAddress(data.trim());
					data = el.getAttribute("port");
					try {
						if (data.length() > 0)
							setAlternatePort(Integer.parseInt(data));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid iQ Tech Preview Port Value: "
										+ data);
					}
					if (nl.item(0).getFirstChild() != null)
						setServerName(nl.item(0).getFirstChild().getNodeValue()
								.trim());
				}
				data = el.getAttribute("ssl_enabled");
				if (data.length() > 0)
					setUseSsl(data.trim().equals("Y"));
				data = el.getAttribute("email_alerts");
				if (data.length() > 0)
					setReadOnly(data.trim().equals("Y"));
				data = el.getAttribute("logging");
				try {
					if (data.length() > 0)
						setProtocolMode(Integer.parseInt(data));
				} catch (Exception exx) {
					System.out
							.println("getConfigData() Invalid iQ Tech Preview Logging Value: "
									+ data);
				}
				data = el.getAttribute("session_expiration");
				try {
					if (data.length() > 0)
						setSessionExpiry(Integer.parseInt(data));
				} catch (Exception exx) {
					System.out
							.println("getConfigData() Invalid iQ Tech Preview Session Expiration Value: "
									+ data);
				}
				// propertyKeys and licenseList are parallel lists. A pair is added only when both
				// constant and value are non-empty, which keeps their indices aligned.
				propertyKeys.clear();
				licenseList.clear();
				String key = "";
				String value = "";
				nl = doc.getElementsByTagName("smtpproperty");
				if (nl.getLength() > 0) {
					for (int x = 0; x < nl.getLength(); x++) {
						el = (Element) nl.item(x);
						key = el.getAttribute("constant");
						value = el.getAttribute("value");
						if (key != null && value != null)
							if (key.length() > 0 && value.length() > 0) {
								propertyKeys.add(key);
								licenseList.add(value);
							}
					}
				}
				alertRecipients.clear();
				nl = doc.getElementsByTagName("recipient_alert");
				if (nl.getLength() > 0) {
					for (int i = 0; i < nl.getLength(); i++) {
						key = nl.item(i).getFirstChild().getNodeValue().trim();
						if (key != null)
							if (key.length() > 0)
								alertRecipients.add(key);
					}
				}
				// A label is set only when exactly one such element exists. An empty element
				// throws inside the try, and the label is left unchanged without a message.
				nl = doc.getElementsByTagName("activity1");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(1, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				nl = doc.getElementsByTagName("activity2");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(2, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				nl = doc.getElementsByTagName("activity3");
				try {
					if (nl.getLength() == 1)
						setBoundLabel(3, nl.item(0).getFirstChild().getNodeValue());
				} catch (Exception exx) {
				}
				// If any captured value changed, the server is restarted. When restartServer()
				// returns false, the config thread is interrupted instead.
				if (config != null) {
					if (logToFileSetting != isLogToFile()
							|| !userFilterSetting.equals(getUserFilter())
							|| defaultPortSetting != getDefaultPort()
							|| alertsOnErrorSetting != isAlertsOnError())
						if (!config.restartServer())
							config.interrupt();
				}
				nl = doc.getElementsByTagName("keyboards");
				if (nl.getLength() > 0) {
					data = ((Element) nl.item(0)).getAttribute("usedefaultmaps");
					try {
						KeyboardMapLoader.getInstance().setUseDefaults(
								data.toUpperCase().equals("Y"));
					} catch (Exception exx) {
						System.out
								.println("getConfigData() Invalid Keyboards Use Default Maps: "
										+ data);
					}
				}
				loadAddressInUse();
				LicenseManager.getInstance().setAuthKey(getServerName());
			} catch (Exception exx) {
				System.out.println("getConfigData() XML reading error: " + exx);
			}
		} catch (Exception exx) {
			System.out.println("getConfigData() Parsing error: " + exx);
		}
	}


  protected class ConnectionHandler extends Thread {


    private ServerSocket serverSocket;

    private int attempts = 0;

    private DeviceSession device;
    private String commandCode = "";
    private int commandType = 0;
    private String deviceName = "";

    private int bufferSize = 1024;

    public ConnectionHandler(TalteLorLogger logger, DeviceSession dSession, String commandCode, int commandType, String deviceName) {
      super("TalteLor Device Manager Handler");

      try {

        this.device = dSession;
        this.commandCode = commandCode;
        this.commandType = commandType;
        this.deviceName = deviceName;

        bufferSize = getBufferSize();

        int startRange = getBootCount();
        int endRange = getCountLimit();

        if (startRange != 0 || endRange != 0) {
          logger.send_to_log("TalteLorDeviceManager attempting to open a socket on a TCP port between " + startRange + " and " + endRange);
          // Try each port of the range; fall back to a random port when all are in use
          for (int i = startRange; i <= endRange; i++) {
            try {
              serverSocket = new ServerSocket(i);
              break;
            } catch (BindException ex) {
              if (ex.getMessage().toLowerCase().indexOf("in use") >= 0) {
                if (i >= endRange) {
                  logger.system_out_write("TalteLorDeviceManager could not Create Socket - No further ports available between " + startRange + " and " + endRange + ", attempting random port");
                  serverSocket = new ServerSocket(0);
                  break;
                }
                else {
                  continue;
                }
              }
              else {
                logger.system_out_write("TalteLorDeviceManager Bind Exception - " + ex);
                break;
              }
            } catch (SocketException sockEx) {
              logger.system_out_write("TalteLorDeviceManager Socket Exception - " + sockEx);
              break;
            } catch (UnknownHostException hostEx) {
              logger.system_out_write("TalteLorDeviceManager Unknown Host Exception - " + hostEx);
              break;
            }
          }
        }
        else {
          logger.send_to_log("TalteLorDeviceManager requesting random TCP port");
          serverSocket = new ServerSocket(0);
        }

        setAttempts(serverSocket.getLocalPort());

        logger.system_out_write("TalteLorDeviceManager started and listening on port " + getAttempts());
      }
      catch (IOException iox) {
        logger.system_out_write("IOException in TalteLorDeviceManager() - " + iox);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in TalteLorDeviceManager() - " + ex);
      }
    }


    @Override
    public void run() {
      try {

        serverSocket.setSoTimeout(5000);
        Socket inSocket = serverSocket.accept();

        //  Dispatch the Command 
        if (commandCode.equals("Z")) {
          if (commandType == 1) processLicensingRequest2(inSocket);
          else if ((commandType == 2) || (commandType == 3) || (commandType == 4) || (commandType == 5) || (commandType == 6)) processLicensingRequest2(inSocket);
        }
        else if (commandCode.equals("C")) {
          if (commandType == 1) processSessionControl(inSocket);
          else if (commandType == 2) processCommand2(inSocket);
          else if (commandType == 3) processNoSessionControl(inSocket);
        }
        else if (commandCode.equals("D")) {
          if ((commandType == 1) || (commandType == 6) || (commandType == 15)) processSystemInformation2(inSocket);
          else if ((commandType == 3) || (commandType == 9) || (commandType == 10) || (commandType == 13) || (commandType == 14) || (commandType == 16) || (commandType == 17)) processCommand2(inSocket);
        }
        else if (commandCode.equals("B")) {
          if ((commandType == 5) || (commandType == 9)) processSystemInformation2(inSocket);
          else if ((commandType == 1) || (commandType == 2) || (commandType == 4) || (commandType == 10) || (commandType == 12)) processCommand2(inSocket);
        }
        else if (commandCode.equals("H")) {
          if (commandType != 13) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }
        else if (commandCode.equals("I")) {
          if (commandType < 22) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }
        else if (commandCode.equals("J")) {
          if ((commandType == 7) || (commandType == 8) || (commandType == 15)) processSystemInformation2(inSocket);
          else processCommand2(inSocket);
        }

        //  done:
        inSocket.close();
        serverSocket.close();
      }
      catch (IOException iox) {
        logger.system_out_write("IOException in TalteLorDeviceManager.run(): " + iox);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in TalteLorDeviceManager.run(): " + ex);
      }
      finally {
        EspUtility.closeQuietly(serverSocket);
      }
    }

    private void returnResults2(String msgData, Socket socket) {
      try {

        DataInputStream dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

        OutputStream outputS = socket.getOutputStream();
        int datPtr = 0;
        boolean done = false;
        String curMdat = "";
        int bytesRead = 0;

        //  Ok, send the stuff...
        while (!done) {
          if ((datPtr + bufferSize) <= msgData.length()) {
            curMdat = msgData.substring(datPtr, (datPtr + bufferSize));
            if ((datPtr + bufferSize) == msgData.length()) done = true;
            datPtr = datPtr + bufferSize;
          }
          else {
            curMdat = msgData.substring(datPtr, msgData.length());
            done = true;
          }

          StringBuffer sb = new StringBuffer();
          sb.append("A9~17~").append(commandCode).append("~").append(StringUtil.right("00" + Integer.toString(commandType), 2)).append("~").append(curMdat);

          outputS.write(sb.toString().getBytes());
          outputS.flush();

          //  ACK:
          bytesRead = dis.readByte();
        }

        //  done:
        outputS.close();
        outputS = null;

        dis.close();

        dis = null;
      }
      catch (Exception e) {
        logger.system_out_write("Exception in returnResults(): " + e);
      }
    }

    private void processLicensingRequest2(Socket socket) {
      logger.send_to_log("processLicensingRequest: Starting....");
      try {

        if (commandType == 1) {  //  get Devices Licensed...
          LicenseManager.getInstance().calcSeatCounts(logger);
          int inLicenseCount = LicenseManager.getInstance().getDeviceSeats();
          logger.send_to_log("processLicensingRequest: getLicenseCount is returning " + inLicenseCount + " seats.");
          returnResults2("~Success~" + inLicenseCount + "~", socket);
        }
        else if (commandType == 3) {  //  Disable Device Management...
          String messageCommand = DeviceManager.getInstance().deviceManagementDisable2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.deviceManagementDisable: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.deviceManagementDisable: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 4) {  //  Get Managed Devices List...
          String messageCommand = DeviceManager.getInstance().getManagedDeviceList2(logger, deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.getManagedDevicesList: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.getManagedDevicesList: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 5) {  //  Edit Device Properties...
          String messageCommand = DeviceManager.getInstance().editDeviceProperties2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.editDeviceProperties: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.editDeviceProperties: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 6) {  //  Delete Device Management...
          String messageCommand = DeviceManager.getInstance().deviceManagementDelete2(deviceName);

          if (messageCommand.length() > 0) {
            logger.send_to_log("processLicensingRequest.deviceManagementDelete: Transmitting data to Administrator...");
            returnResults2(messageCommand, socket);
            logger.send_to_log("processLicensingRequest.deviceManagementDelete: Transmition to Administrator completed...");
          }
        }
        else if (commandType == 2) {  //  Enable Device Management...
          if (device == null) {
            logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device Session is not active, notifying Administrator");
            returnResults2("~Error - Device Session is not active.", socket);
          }
          else if (device.isDmEnabled()) {
            logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device is already Managable, notifying Administrator");
            returnResults2("~Error - Device is already enabled for Management.", socket);
          }
          else {
            if (!device.slPing(5000)) {
              logger.send_to_log("processLicensingRequest.deviceManagementEnable: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              String messageCommand = DeviceManager.getInstance().deviceManagementEnable2(device, deviceName, getTimeoutMillis(), true);
              if (messageCommand.length() > 0) {
                logger.send_to_log("processLicensingRequest.deviceManagementEnable: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processLicensingRequest.deviceManagementEnable: Transmition to Administrator completed...");
              }

            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processLicensingRequest(): " + ex);
      }
    }

    private void processSystemInformation2(Socket socket) {
      logger.send_to_log("processSystemInformation: Starting....");
      try {

        if (device != null) {
          if (!device.isDmEnabled()) {
            logger.send_to_log("processSystemInformation: Device Management is not allowed, notifying Administrator");
            returnResults2("~Error - This device is not enabled for Device Management.~", socket);
          }
          else {
            if (!device.slPing(5000)) {
              logger.send_to_log("processSystemInformation: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              logger.send_to_log("processSystemInformation: Requesting data from device...");
              String messageCommand = device.deviceManagerCall(commandCode, commandType, deviceName, true, getTimeoutMillis());
              logger.send_to_log("processSystemInformation: Data = '" + messageCommand + "'");

              if (messageCommand.length() > 0) {
                logger.send_to_log("processSystemInformation: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processSystemInformation: Transmition to Administrator completed...");
              }
            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processSystemInformation(): " + ex);
      }
    }

    private void processCommand2(Socket socket) {
      logger.send_to_log("processCommand: Starting....");
      try {

        if (device != null) {
          if (!device.isDmEnabled()) {
            logger.send_to_log("processCommand: Device Management is not allowed, notifying Administrator");
            returnResults2("~Error - This device is not enabled for Device Management.~", socket);
          }
          else {
            if (!device.slPing(5000)) {
              logger.send_to_log("processCommand: Device is not available, notifying Administrator");
              returnResults2("~TIMEOUT", socket);
            }
            else {
              logger.send_to_log("processCommand: Sending instructions to device '" + deviceName + "'");
              String messageCommand = device.deviceManagerCall(commandCode, commandType, deviceName, true, getTimeoutMillis());
              logger.send_to_log("processCommand: Data = '" + messageCommand + "'");

              if (messageCommand.length() > 0) {
                logger.send_to_log("processCommand: Transmitting data to Administrator...");
                returnResults2(messageCommand, socket);
                logger.send_to_log("processCommand: Transmition to Administrator completed...");
              }
            }
          }
        }
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processCommand(): " + ex);
      }
    }

		public int getAttempts() {
			return attempts;
		}
		private void setAttempts(int i) {
			attempts = i;
		}

		   private void processNoSessionControl(Socket socketA) {
		       logger.send_to_log("processRemoteControlNoSession: Starting....");
		       ServerSocket serverSocket = null;
		       Socket newClientSocket = null;
		       Socket newServerSocket = null;
		       try {
		           if (deviceName.trim().length() > 4) {
		               deviceName = deviceName.substring(1, deviceName.length() - 1);
		               String dim[] = deviceName.split("\\|");
		               InetAddress inetaddress1 = InetAddress.getByName(dim[0].trim());
		               logger.send_to_log("processRemoteControlNoSession: Connecting to client at " + inetaddress1.getHostAddress() + ":7777....");
		               try {
		                   newClientSocket = new Socket();
		                   newClientSocket.setTcpNoDelay(true);
		                   newClientSocket.setReceiveBufferSize(65542);
		                   newClientSocket.setSendBufferSize(4096);
		                   newClientSocket.bind(null);
		                   newClientSocket.connect(new InetSocketAddress(inetaddress1, 7777), 5000);
		                   logger.send_to_log("processRemoteControlNoSession: Connected to client at " + inetaddress1.getHostAddress() + ":7777");
		               } catch (IOException ioexception) {
		                   logger.send_to_log("processRemoteControlNoSession: Device is not available, notifying Administrator");
		                   returnResults2("~TIMEOUT", socketA);
		                   if (newClientSocket != null) {
		                       newClientSocket.close();
		                   }
		                   return;
		               }
		               int i = getBootCount();
		               int j = getCountLimit();
		               
		               logger.send_to_log("processRemoteControlNoSession: Attempting to open a server socket on a TCP port between " + i + " and " + j);
		               // Try each port of the range in turn; once all are in use, fall back to any free port.
		               for (int k = i; k <= j; k++) {
		                   try {
		                       serverSocket = new ServerSocket(k);
		                       break;
		                   } catch (BindException bindexception) {
		                       if (bindexception.getMessage().toLowerCase().indexOf("in use") >= 0) {
		                           if (k < j) {
		                               continue;
		                           }
		                           logger.send_to_log("processRemoteControlNoSession: Could not create server socket - No further ports available between " + i + " and " + j + ", attempting random port");
		                           serverSocket = new ServerSocket(0);
		                       } else {
		                           logger.send_to_log("processRemoteControlNoSession: Bind Exception - " + bindexception);
		                           returnResults2("~Error - Server Socket Bind Exception: " + bindexception, socketA);
		                       }
		                   } catch (SocketException socketexception) {
		                       logger.send_to_log("processRemoteControlNoSession: Socket Exception - " + socketexception);
		                       returnResults2("~Error - Server Socket Exception: " + socketexception, socketA);
		                   } catch (UnknownHostException unknownhostexception) {
		                       logger.send_to_log("processRemoteControlNoSession: Unknown Host Exception - " + unknownhostexception);
		                       returnResults2("~Error - Server Unknown Host Exception: " + unknownhostexception, socketA);
		                   }
		                   break;
		               }
		               if (serverSocket != null) {
		                   logger.send_to_log("processRemoteControlNoSession: Server socket bound to IP " + serverSocket.getLocalSocketAddress().toString());
		                   returnResults2("~" + "Success" + "~" + serverSocket.getLocalPort() + "~", socketA);
		                   logger.send_to_log("processRemoteControlNoSession: Server Socket waiting for accept() ....");
		                   try {
		                       serverSocket.setSoTimeout(5000);
		                       newServerSocket = serverSocket.accept();
		                       logger.send_to_log("processRemoteControlNoSession: accept() is completed.");
		                   } catch (IOException ioexception1) {
		                       logger.send_to_log("processRemoteControlNoSession: ServerSocket IOException - " + ioexception1);
		                   }
		                   if (newServerSocket != null && newServerSocket.isConnected()) {
		                       newServerSocket.setTcpNoDelay(true);
		                       newServerSocket.setSendBufferSize(65542);
		                       newServerSocket.setReceiveBufferSize(4096);
		                       logger.send_to_log("processRemoteControlNoSession: Creating and Starting serverProxy()...");
		                       ProxyThread proxythread = new ProxyThread(serverSocket, newServerSocket, logger, newServerSocket.getLocalAddress().getHostAddress(), newServerSocket.getLocalPort(), "Server");
		                       proxythread.setAppletWidth(dim[1]);
		                       proxythread.setAppletHeight(dim[2]);
		                       logger.send_to_log("processRemoteControlNoSession: Creating and Starting clientProxy()...");
		                       ProxyThread proxythread1 = new ProxyThread(serverSocket, newClientSocket, logger, newServerSocket.getLocalAddress().getHostAddress(), newServerSocket.getLocalPort(), "Client");
		                       proxythread.setPeer(proxythread1);
		                       proxythread1.setPeer(proxythread);
		                       proxythread.start();
		                       proxythread1.start();
		                   } else {
		                       serverSocket.close();
		                       newClientSocket.close();
		                   }
		               }
		           }
		       } catch (Exception exception) {
		           logger.send_to_log("Exception in processRemoteControlNoSession(): " + exception);
		       }
		   }
		   private void processSessionControl(Socket socket1) {
		       device.getLogger().send_to_log("processRemoteControlSession: Starting....");
		       ServerSocket serversocket = null;
		       Socket socket2 = null;
		       Socket socket3 = null;
		       try {
		           if (device != null) {
		               if (!device.isInactive()) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Device Management is not allowed, notifying Administrator");
		                   returnResults2("~Error - This device is not enabled for Device Management.~", socket1);
		                   return;
		               }
		               device.getLogger().send_to_log("processRemoteControlSession: Connecting to client at " + device.getClientAddress().getHostAddress() + ":7777....");
		               try {
		                   socket3 = new Socket();
		                   socket3.setTcpNoDelay(true);
		                   socket3.setReceiveBufferSize(65542);
		                   socket3.setSendBufferSize(4096);
		                   socket3.bind(null);
		                   socket3.connect(new InetSocketAddress(device.getClientAddress(), 7777), 5000);
		                   device.getLogger().send_to_log("processRemoteControlSession: Connected to client at " + device.getClientAddress().getHostAddress() + ":7777");
		               } catch (IOException ioexception) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Device is not available, notifying Administrator");
		                   returnResults2("~TIMEOUT", socket1);
		                   if (socket3 != null) {
		                       socket3.close();
		                   }
		                   return;
		               }
		               int i = getBootCount();
		               int j = getCountLimit();
		               device.getLogger().send_to_log("processRemoteControlSession: Attempting to open a server socket on a TCP port between " + i + " and " + j);
		               // Try each port of the range in turn; once all are in use, fall back to any free port.
		               for (int k = i; k <= j; k++) {
		                   try {
		                       serversocket = new ServerSocket(k);
		                       break;
		                   } catch (BindException bindexception) {
		                       if (bindexception.getMessage().toLowerCase().indexOf("in use") >= 0) {
		                           if (k < j) {
		                               continue;
		                           }
		                           device.getLogger().send_to_log("processRemoteControlSession: Could not create server socket - No further ports available between " + i + " and " + j + ", attempting random port");
		                           serversocket = new ServerSocket(0);
		                       } else {
		                           device.getLogger().send_to_log("processRemoteControlSession: Bind Exception - " + bindexception);
		                           returnResults2("~Error - Server Socket Bind Exception: " + bindexception, socket1);
		                       }
		                   } catch (SocketException socketexception) {
		                       device.getLogger().send_to_log("processRemoteControlSession: Socket Exception - " + socketexception);
		                       returnResults2("~Error - Server Socket Exception: " + socketexception, socket1);
		                   } catch (UnknownHostException unknownhostexception) {
		                       device.getLogger().send_to_log("processRemoteControlSession: Unknown Host Exception - " + unknownhostexception);
		                       returnResults2("~Error - Server Unknown Host Exception: " + unknownhostexception, socket1);
		                   }
		                   break;
		               }
		               if (serversocket != null) {
		                   device.getLogger().send_to_log("processRemoteControlSession: Server socket bound to IP " + serversocket.getLocalSocketAddress().toString());
		                   returnResults2("~" + "Success" + "~" + serversocket.getLocalPort() + "~" + device.getRowCount() + "~" + device.getDisplayWidth() + "~", socket1);
		                   device.getLogger().send_to_log("processRemoteControlSession: Server Socket waiting for accept() ....");
		                   try {
		                       serversocket.setSoTimeout(5000);
		                       socket2 = serversocket.accept();
		                       device.getLogger().send_to_log("processRemoteControlSession: accept() is completed.");
		                   } catch (IOException ioexception1) {
		                       device.getLogger().send_to_log("processRemoteControlSession: ServerSocket IOException - " + ioexception1);
		                   }
		                   if (socket2 != null && socket2.isConnected()) {
		                       socket2.setTcpNoDelay(true);
		                       socket2.setSendBufferSize(65542);
		                       socket2.setReceiveBufferSize(4096);
		                       device.getLogger().send_to_log("processRemoteControlSession: Creating and Starting serverProxy()...");
		                       ProxyThread proxythread = new ProxyThread(serversocket, socket2, device.getLogger(), socket2.getLocalAddress().getHostAddress(), socket2.getLocalPort(), "Server");
		                       device.getLogger().send_to_log("processRemoteControlSession: Creating and Starting clientProxy()...");
		                       ProxyThread proxythread1 = new ProxyThread(serversocket, socket3, device.getLogger(), socket2.getLocalAddress().getHostAddress(), socket2.getLocalPort(), "Client");
		                       proxythread.setPeer(proxythread1);
		                       proxythread1.setPeer(proxythread);
		                       proxythread.start();
		                       proxythread1.start();
		                   } else {
		                       serversocket.close();
		                       socket3.close();
		                   }
		               }
		           }
		       } catch (Exception exception) {
		           device.getLogger().send_to_log("Exception in processRemoteControlSession(): " + exception);
		       }
		   }

		protected class ProxyThread extends Thread {

			ServerSocket serverSocket = null;
			Socket socket = null;
			ProxyThread peer = null;
			OutputStream out;
			TalteLorLogger logger;
			String host = "";
			int port = 0;
			String label = "";
			boolean running = true;
			String appletHeight = "0", appletWidth = "0";

			public ProxyThread(ServerSocket serverSocketA, Socket socketA,
					TalteLorLogger loggerA, String hostA, int portA, String labelA) {
				super("Relaystar Device Remote Control " + labelA + " Proxy");
				serverSocket = serverSocketA;
				socket = socketA;
				logger = loggerA;
				host = hostA;
				port = portA;
				label = labelA;
				if (logger != null) {
					logger.send_to_log(label + " Proxy is instantiated.");
				}
			}

			public void setPeer(ProxyThread proxyThreadA) {
				peer = proxyThreadA;
			}

			public void write2(byte[] abyte, int i, int j)
					throws IOException {
				out.write(abyte, i, j);
			}

			public void shutdown() {
				running = false;
				try {
					socket.close();
				} catch (IOException ioexception) {
				}
			}

			public void run() {
				byte abyte0[] = new byte[65542];
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy is running...");
					}
					InputStream inputstream = socket.getInputStream();
					out = socket.getOutputStream();
					do {
						if (!running) {
							break;
						}
						String s = "";
						int i = inputstream.read(abyte0, 0, abyte0.length);
						if (i > 0) {
							s = new String(abyte0, 0, i);
						}
						if (inputstream.available() != 0 || i > 0) {
							if (label.equals("Client")) {
								if (i > 0) {
									peer.write2(abyte0, 0, i);
								} else if (logger != null) {
									logger.send_to_log(label + " Proxy has no data to send.");
								}
							} else if (s.toLowerCase().startsWith("get /slrc.html")) {
								sendHtml(out, s);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /blank.html")) {
								sendBlank2(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /client.jar")) {
								sendJar(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (s.toLowerCase().startsWith("get /client.class")) {
								send4042(out);
								if (reAccept2()) {
									inputstream.close();
									inputstream = socket.getInputStream();
									out = socket.getOutputStream();
								}
							} else if (i > 0) {
								peer.write2(abyte0, 0, i);
							} else if (logger != null) {
								logger.send_to_log(label + " Proxy has no data to send.");
							}
						} else {
							if (i < 0) {
								if (logger != null) {
									logger.send_to_log(label + " Proxy has detected closed socket, quiting now.");
								}
								break;
							}
							if (logger != null) {
								logger.send_to_log(label + " Proxy read no data and none waiting, quiting now.");
							}
							break;
						}
					} while (true);
				} catch (IOException ioexception) {
					if (logger != null) {
						logger.send_to_log(label
								+ " rcProxy.run() IOException: " + ioexception);
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					if (logger != null) {
						logger.send_to_log(label + " rcProxy.run() ArrayIndexOutOfBoundsException: " + ex);
					}
				} catch (Exception ioexception1) {
					if (logger != null) {
						logger.send_to_log(label
								+ " rcProxy.run() Exception: " + ioexception1);
					}
				} finally {
					try {
						socket.close();
					} catch (IOException ioexception2) {
					}
					try {
						peer.shutdown();
					} catch (Exception e2) {
					}
					if (logger != null) {
						logger.send_to_log(label + " Proxy has ended.");
					}
				}
			}

			private void send4042(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending NOT FOUND...");
					}
					String s = "HTTP/1.0 404 Not Found\r\n";
					s = s + "Date: " + httpDate();
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in send404(): " + exception);
					}
				}
			}

			private void sendBlank2(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending blank page...");
					}
					String s = "HTTP/1.0 200 OK\r\n";
					s = s + "Date: " + httpDate();
					s = s + "<html></html>";
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendBlank(): " + exception);
					}
				}
			}

			private void sendHtml(OutputStream outputstream, String s) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy parsing arguments...");
					}
					String s1 = "16", s2 = "1";
					if (device != null) {
						appletWidth = Integer.toString(device.getDisplayWidth());
						appletHeight = Integer.toString(device.getRowCount());
					}
					if (s.indexOf("?depth=2") >= 0) {
						s1 = "2";
					} else if (s.indexOf("?depth=4") >= 0) {
						s1 = "4";
					} else if (s.indexOf("?depth=8") >= 0) {
						s1 = "8";
					}
					if (s.indexOf("&scale=2") >= 0) {
						s2 = "2";
					}
					if (s2.equals("2")) {
						try {
							appletWidth = Integer.toString(Integer.parseInt(appletWidth) * 2);
						} catch (Exception e1) {
						}
						try {
							appletHeight = Integer.toString(Integer.parseInt(appletHeight) * 2);
						} catch (Exception e1) {
						}
					}
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending slrc.html..." );
					}
					BufferedInputStream bufferedinputstream = new BufferedInputStream(
							new FileInputStream("slrc.html"));
					byte abyte1[] = new byte[1024];
					String s3 = "";
					while (bufferedinputstream.read(abyte1, 0, abyte1.length) != -1) {
						s3 = s3 + new String(abyte1);
						Arrays.fill(abyte1, (byte) 0);
					}
					s3 = s3.replaceAll("\\$\\{Hostip}", host);
					s3 = s3.replaceAll("\\$\\{Hostport}", Integer.toString(port));
					s3 = s3.replaceAll("\\$\\{AppletWidth}", appletWidth);
					s3 = s3.replaceAll("\\$\\{AppletHeight}", appletHeight);
					s3 = s3.replaceAll("\\$\\{Width}", appletWidth);
					s3 = s3.replaceAll("\\$\\{Height}", appletHeight);
					s3 = s3.replaceAll("\\$\\{Depth}", s1);
					s3 = s3.replaceAll("\\$\\{Scale}", s2);
					String s4 = "HTTP/1.0 200 OK\r\n";
					s4 = s4 + "Date: " + httpDate();
					s4 = s4 + "Content-Type: html/text\r\n";
					s4 = s4 + "Content-Length: " + s3.length() + "\r\n\r\n";
					s4 = s4 + s3;
					byte abyte2[] = s4.getBytes();
					outputstream.write(abyte2);
					bufferedinputstream.close();
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendHTML(): " + exception);
					}
				}
			}

			private void sendJar(OutputStream outputstream) {
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy sending Client.jar...");
					}
					String s = "HTTP/1.0 200 OK\r\n";
					s = s + "Date: " + httpDate();
					s = s + "Content-Type: application/java-archive\r\n";
					File file = new File("Client.jar");
					s = s + "Content-Length: " + file.length() + "\r\n\r\n";
					byte abyte0[] = s.getBytes();
					outputstream.write(abyte0);
					BufferedInputStream bufferedinputstream = new BufferedInputStream(
							new FileInputStream("Client.jar"));
					byte abyte1[] = new byte[1024];
					int i;
					while ((i = bufferedinputstream.read(abyte1, 0, abyte1.length)) != -1) {
						outputstream.write(abyte1, 0, i);
					}
					bufferedinputstream.close();
				} catch (Exception exception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy Exception in sendJAR(): " + exception);
					}
				}
			}

			public void setAppletHeight(String s) {
				appletHeight = s;
			}

			public void setAppletWidth(String s) {
				appletWidth = s;
			}
			// Closes the current connection and waits for the next one on the server socket.
			private boolean reAccept2() {
				boolean flag1 = false;
				try {
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() closing inSocket...");
					}
					socket.close();
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() waiting for accept()...");
					}
					serverSocket.setSoTimeout(10000);
					socket = serverSocket.accept();
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() accept() is completed.");
					}
					flag1 = true;
				} catch (IOException ioexception) {
					if (logger != null) {
						logger.send_to_log(label + " Proxy reAccept() IOException - " + ioexception);
					}
				} catch (Throwable throwable) {
				}
				return flag1;
			}
			private String httpDate() {
				SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
				String s = simpledateformat.format(calendar.getTime()) + "\r\n";

				return s;
			}
		}

  };


/**
 * Serves one list request over a one-shot TCP connection. The constructor opens the listening
 * socket and run() accepts a single client, streams the records and closes both sockets. If no
 * socket could be opened, getListenPort() stays 0.
 */
protected class ConnectionListHandler extends Thread {
    private ServerSocket serverSocket;
    private int listenPort = 0;
    private String command = "";
    private String deviceFilter = "";
    private String subnetFilter = "";
    private String responseAddress = "1.1.1.1";

    public ConnectionListHandler(TalteLorLogger threadLogger, String command, String deviceFilter, String subnetFilter, String responseAddress) {
        super("TalteLor Connection List Handler");
        try {
            this.command = command;
            this.deviceFilter = deviceFilter;
            this.subnetFilter = subnetFilter;
            this.responseAddress = responseAddress;
            int startPort = 0;
            int endPort = 0;

            // Get allowed port range if configured
            startPort = ServerConfig.this.getBootCount();
            endPort = ServerConfig.this.getCountLimit();

            // Try to find an available port in the specified range
            if (startPort != 0 || endPort != 0) {
                threadLogger.send_to_log("TalteLorConnectionList attempting to open a socket on a TCP port between " + startPort + " and " + endPort);
                for (int port = startPort; port <= endPort; port++) {
                    try {
                        this.serverSocket = new ServerSocket(port);
                        break;
                    } catch (BindException bex) {
                        // Only an "in use" message moves on to the next port. Any other bind
                        // failure ends the scan. The match is on the exception text, so it depends
                        // on the platform's wording.
                        if (bex.getMessage().toLowerCase().indexOf("in use") < 0) {
                            threadLogger.system_out_write("TalteLorConnectionList Bind Exception - " + bex);
                            break;
                        } else if (port >= endPort) {
                            threadLogger.system_out_write("TalteLorConnectionList could not Create Socket - No further ports available between " + startPort + " and " + endPort + ", attempting random port");
                            this.serverSocket = new ServerSocket(0);
                            break;
                        }
                    } catch (SocketException sx) {
                        threadLogger.system_out_write("TalteLorConnectionList Socket Exception - " + sx);
                        break;
                    } catch (UnknownHostException ux) {
                        threadLogger.system_out_write("TalteLorConnectionList Unknown Host Exception - " + ux);
                        break;
                    }
                }
            } else {
                // No range configured, use OS-assigned random port
                threadLogger.send_to_log("TalteLorConnectionList requesting random TCP port");
                this.serverSocket = new ServerSocket(0);
            }

            setListenPort(serverSocket.getLocalPort());
            threadLogger.system_out_write("TalteLorConnectionList started and listening on port " + getListenPort());
        } catch (IOException io) {
            threadLogger.system_out_write("IOException in TalteLorConnectionList() - " + io);
        } catch (Exception ie) {
            threadLogger.system_out_write("Exception in TalteLorConnectionList() - " + ie);
        }
    }

    public void run() {
        Socket aSocket = null;

        try {
            // Set socket timeout for accept operation
            serverSocket.setSoTimeout(5000);
            aSocket = serverSocket.accept();

            // With no filters, S lists subnets, T device types, G device groups and A all
            // sessions. Any other command sends nothing and just closes.
            if (deviceFilter.length() == 0 && subnetFilter.length() == 0) {
                // Both IPv4 and IPv6 subnets go out on the same connection, IPv4 first.
                if (command.equals("S")) {
                    sendSubnets2(aSocket);
                    sendIpv6Subnets(aSocket);
                } else if (command.equals("T")) {
                    sendDeviceTypes2(aSocket);
                } else if (command.equals("G")) {
                    sendDeviceGroups2(aSocket);
                } else if (command.equals("A")) {
                    sendSessions2(aSocket);
                }
            } else {
                // U always lists sessions for that user, whatever the subnet filter holds.
                if (command.equals("U")) {
                    sendSessions2(aSocket);
                } else if (subnetFilter.length() == 0) {
                    sendSubnets2(aSocket);
                    sendIpv6Subnets(aSocket);
                } else {
                    sendSessions2(aSocket);
                }
            }

            aSocket.close();
            serverSocket.close();
        } catch (IOException io) {
            ServerConfig.this.logger.system_out_write("IOException in TalteLorConnectionList.run(): " + io);
        } catch (Exception ex) {
            ServerConfig.this.logger.system_out_write("Exception in TalteLorConnectionList.run(): " + ex);
        } finally {
            EspUtility.closeQuietly(serverSocket);
        }
    }

    /**
     * Sends one report per live, non-terminated session that passes the filters, waiting for the
     * client after each one.
     */
    private void sendSessions2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        DataInputStream input_stream = null;
        OutputStream output_stream = null;
        StringBuffer responseBuffer;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated")) {
                        boolean match = false;
                        String deviceAddr = aDeviceSession.getClientLocalIp();
                        // The session's InetAddress text is preferred only when it has one and is
                        // set to use it. Otherwise the stored device address string is used.
                        if (aDeviceSession.getClientAddress() != null && aDeviceSession.isDynamicNatSupport()) {
                            deviceAddr = aDeviceSession.getClientAddress().getHostAddress();
                        }
                        if (deviceFilter.length() == 0) {
                            if (subnetFilter.length() == 0) {
                                match = true;
                            } else {
                                // This is a plain text prefix test, not a network mask.
                                match = deviceAddr.startsWith(subnetFilter);
                            }
                        } else {
                            // T and G need both the type or group to match and the address to
                            // start with the subnet filter. An empty subnet filter matches every
                            // address, since startsWith("") is true.
                            if (command.equals("T")) {
                                if (deviceFilter.equals(aDeviceSession.getDeviceModel())) {
                                    match = deviceAddr.startsWith(subnetFilter);
                                }
                            } else if (command.equals("G")) {
                                if (deviceFilter.equals(aDeviceSession.getGroup())) {
                                    match = deviceAddr.startsWith(subnetFilter);
                                }
                            } else if (command.equals("U")) {
                                // U compares the user name only; the subnet filter plays no part
                                // here.
                                match = deviceFilter.equals(aDeviceSession.getUsername());
                            }
                        }

                        if (match) {
                            responseBuffer = buildSessionReport(aDeviceSession, "14", responseAddress);
                            output_stream.write(responseBuffer.toString().getBytes());
                            output_stream.flush();
                            // Lockstep: the next record is sent only after one byte comes back. If
                            // the client closes, readByte throws EOFException and the catch ends
                            // the listing.
                            input_stream.readByte();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSessions(): " + e);
        }
    }

    /**
     * Lists each distinct IPv4 subnet of live sessions, in first-seen order. IPv6 sessions are
     * left to sendIpv6Subnets.
     */
    private void sendSubnets2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> uniqueSubnets = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && !aDeviceSession.isHandled()) {
                        boolean match = false;
                        if (deviceFilter.length() == 0) {
                            match = true;
                        } else if (command.equals("T")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceModel());
                        } else if (command.equals("G")) {
                            match = deviceFilter.equals(aDeviceSession.getGroup());
                        }
                        if (match) {
                            String deviceAddr = aDeviceSession.getClientLocalIp();
                            if (aDeviceSession.getClientAddress() != null && aDeviceSession.isDynamicNatSupport()) {
                                deviceAddr = aDeviceSession.getClientAddress().getHostAddress();
                            }
                            // subnet is the address up to its last dot
                            for (int j = deviceAddr.length() - 1; j >= 0; j--) {
                                if (deviceAddr.charAt(j) == '.') {
                                    String subnet = deviceAddr.substring(0, j);
                                    if (!uniqueSubnets.contains(subnet)) {
                                        uniqueSubnets.add(subnet);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Each value goes out as "A9~12~<value>~" and waits for a one-byte acknowledgement,
            // the same as the session records. The type and group lists below use the same format.
            for (int i = 0; i < uniqueSubnets.size(); i++) {
                StringBuffer subnetReply = new StringBuffer();
                subnetReply.append("A9~12~");
                subnetReply.append((String) uniqueSubnets.get(i));
                subnetReply.append("~");
                output_stream.write(subnetReply.toString().getBytes());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSubnets(): " + e);
        }
    }

    /**
     * Same as sendSubnets2, but only for IPv6 sessions.
     */
    private void sendIpv6Subnets(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> uniqueSubnets = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && aDeviceSession.isHandled()) {
                        boolean match = false;
                        if (deviceFilter.length() == 0) {
                            match = true;
                        } else if (command.equals("T")) {
                            match = deviceFilter.equals(aDeviceSession.getDeviceModel());
                        } else if (command.equals("G")) {
                            match = deviceFilter.equals(aDeviceSession.getGroup());
                        }
                        if (match) {
                            String deviceAddr = aDeviceSession.getClientLocalIp();
                            if (aDeviceSession.getClientAddress() != null && aDeviceSession.isDynamicNatSupport()) {
                                deviceAddr = aDeviceSession.getClientAddress().getHostAddress();
                            }
                            // subnet is the address up to its fourth colon
                            int colonCount = 0;
                            for (int j = 0; j < deviceAddr.length(); j++) {
                                if (deviceAddr.charAt(j) == ':') {
                                    colonCount++;
                                    if (colonCount >= 4) {
                                        String subnet = deviceAddr.substring(0, j);
                                        if (!uniqueSubnets.contains(subnet)) {
                                            uniqueSubnets.add(subnet);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < uniqueSubnets.size(); i++) {
                StringBuffer subnetReply = new StringBuffer();
                subnetReply.append("A9~12~");
                subnetReply.append((String) uniqueSubnets.get(i));
                subnetReply.append("~");
                output_stream.write(subnetReply.toString().getBytes());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendSubnets(): " + e);
        }
    }

    /**
     * Lists each distinct device type of live sessions, in first-seen order.
     */
    private void sendDeviceTypes2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> deviceTypes = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated")) {
                        String deviceType = aDeviceSession.getDeviceModel();
                        if (!deviceTypes.contains(deviceType)) {
                            deviceTypes.add(deviceType);
                        }
                    }
                }
            }

            for (int i = 0; i < deviceTypes.size(); i++) {
                StringBuffer typeReply = new StringBuffer();
                typeReply.append("A9~12~");
                typeReply.append((String) deviceTypes.get(i));
                typeReply.append("~");
                output_stream.write(typeReply.toString().getBytes());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendDeviceTypes(): " + e);
        }
    }

    private void sendDeviceGroups2(Socket aSocket) {
        DeviceSession aDeviceSession = null;
        ArrayList<String> deviceGroups = new ArrayList<String>();
        DataInputStream input_stream = null;
        OutputStream output_stream = null;

        try {
            input_stream = new DataInputStream(new BufferedInputStream(aSocket.getInputStream()));
            output_stream = aSocket.getOutputStream();

            if (!sessions.isEmpty()) {
                for (int i = 0; i < sessions.size(); i++) {
                    aDeviceSession = (DeviceSession) sessions.elementAt(i);
                    // Sessions without a group are skipped, so no entry is sent for them.
                    if (aDeviceSession != null && aDeviceSession.isAlive() && !aDeviceSession.getStatus().equals("Terminated") && aDeviceSession.getGroup() != null) {
                        String deviceGroup = aDeviceSession.getGroup();
                        if (!deviceGroups.contains(deviceGroup)) {
                            deviceGroups.add(deviceGroup);
                        }
                    }
                }
            }

            for (int i = 0; i < deviceGroups.size(); i++) {
                StringBuffer groupReply = new StringBuffer();
                groupReply.append("A9~12~");
                groupReply.append((String) deviceGroups.get(i));
                groupReply.append("~");
                output_stream.write(groupReply.toString().getBytes());
                output_stream.flush();
                input_stream.readByte();
            }
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("Exception in sendDeviceGroups(): " + e);
        }
    }

    public int getListenPort() {
        return listenPort;
    }

    private void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }
}


/**
 * Special overload of FileOutputStream that inserts timestamps into the output
 * text to be written to our log files.  Timestamps are in MM/dd/yyyy HH:mm:ss:SSS format.
 */
public class LogFileOutputStream extends FileOutputStream {

	/**
	 * Only the (String, boolean) constructor sets this. With the other constructors it stays null,
	 * writeTimestamp's format call fails inside its catch, and no stamp is written.
	 */
	private SimpleDateFormat timestampFormat;
	private ArrayList excludedPatterns = new ArrayList();

	public LogFileOutputStream(File file, boolean append) throws FileNotFoundException {
		super(file, append);
	}
	public LogFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}
	public LogFileOutputStream(FileDescriptor fd) {
		super(fd);
	}
	public LogFileOutputStream(String name, boolean append) throws FileNotFoundException {
		super(name, append);
		// Exclusions are loaded before the start line is written, so the start line is filtered
		// like any other output.
		this.timestampFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");
		if (name.endsWith("TalteLorStdOut.log") || name.endsWith("TalteLorStdErr.log"))
			loadExclusions();
		if (name.endsWith("TalteLorStdErr.log")) {
			try {
			    write("Starting 'TalteLorStdErr.log' output.\r\n".getBytes());
			} catch (IOException ioe) {
			}
		}
	}
	public LogFileOutputStream(String name) throws FileNotFoundException {
		super(name);
	}

	/**
	 * The closing line goes through write(), so it is filtered and stamped. A failure to write it
	 * does not stop the file from closing.
	 */
	public void close() throws IOException {
		try {
		    write("Closing log file output.\r\n".getBytes());
		} catch (IOException ioe) {
		}
		super.close();
	}
	/**
	 * The whole chunk is dropped if it contains any excluded pattern anywhere in it.
	 */
	public void write(byte[] bytes) throws IOException {
		if (!this.excludedPatterns.isEmpty()) {
			String bString = new String(bytes);
			for (int i=0; i<this.excludedPatterns.size(); i++) {
				if (bString.contains((String)this.excludedPatterns.get(i)))
					return;
			}
		}
		this.writeTimestamp(bytes);
		super.write(bytes);
	}
	public void write(byte[] bytes, int off, int len) throws IOException {
		if (!this.excludedPatterns.isEmpty()) {
			String bString = new String(bytes, off, len);
			for (int i=0; i<this.excludedPatterns.size(); i++) {
				if (bString.contains((String)this.excludedPatterns.get(i)))
					return;
			}
		}
		// A one-byte write gets no stamp. Neither does a two-byte write whose first written byte is
		// CR (13) or LF (10). This way a line ending written on its own does not start a new
		// stamped line.
		if ((len > 2) || (len == 2 && bytes[off] != 13 && bytes[off] != 10))
			this.writeTimestamp(Arrays.copyOfRange(bytes, off, off + len));
		super.write(bytes, off, len);
	}

	private void writeTimestamp(byte[] bytes) {
		// no timestamp if the text already starts with "MM/dd/yyyy HH:mm:ss:SSS - "
		boolean insert = false;
		// Text shorter than the 25-byte stamp prefix cannot already carry one, so it is always
		// stamped.
		if (bytes.length < 25) {
			insert = true;
		} else {
			// The check looks for '/' at 2 and 5, a space at 10, ':' at 13, 16 and 19, and '-' at
			// 24. These are the separators of "MM/dd/yyyy HH:mm:ss:SSS - ".
			if (	(bytes[2] != 47) ||
					(bytes[5] != 47) ||
					(bytes[10] != 32) ||
					(bytes[13] != 58) ||
					(bytes[16] != 58) ||
					(bytes[19] != 58) ||
					(bytes[24] != 45) )
				insert = true;
		}
		if (insert) {
			try {
				// Written with super.write so the stamp itself is not filtered or stamped again.
				super.write((this.timestampFormat.format(new Date())+" - ").getBytes());
			} catch (Exception ignoreMeForNow) {
			}
		}
	}
	/**
	 * Reads excludefromlogs.txt from the working directory, one trimmed pattern per line. If the
	 * file is missing or unreadable, the list stays empty and nothing is excluded.
	 */
	private void loadExclusions() {
		BufferedReader in = null;
		try {
		    in = new BufferedReader(new InputStreamReader(new FileInputStream("excludefromlogs.txt")));
			String thisLine = null;
			while ((thisLine = in.readLine()) != null) {
				// The comment test runs before trimming. An indented "  #x" is therefore kept as
				// the pattern "#x".
				if (!thisLine.startsWith(";") && !thisLine.startsWith("#")) {
					if (thisLine.trim().length() > 0)
						this.excludedPatterns.add(thisLine.trim());
				}
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try
                    {
                        in.close();
                    }
				catch (Exception e1)
                    {
                    }
			}
		}
	}
}


/**
 * Value holder for one license. Only pollCount can change after construction, and it starts at 0.
 */
public static class LicenseInfo {

	public static final String SINGLE_TYPE = "single";
	public static final String MULTI_TYPE = "multi";
	public static final String HWSMARTTE_TYPE = "hwsmartte";
	public static final String TEKTERM_TYPE = "tekterm";
	public static final String EVOLVE_DEVICE_TYPE = "evolvedevice";
	public static final String HWSMARTTE_PRELICENSED_TYPE = "hwsmartteprelicensed";

	private String name = "";
	private long expiresAt = 0l;
	private long issuedAt = 0l;
	private long lastSeen = 0l;
	private long validUntil = 0l;
	private long renewedAt = 0l;
	private long pollCount = 0l;

	public LicenseInfo(String name, long expiresAt, long issuedAt, long lastSeen,
	                   long validUntil, long renewedAt) {
		this.name = name;
		this.expiresAt = expiresAt;
		this.issuedAt = issuedAt;
		this.lastSeen = lastSeen;
		this.validUntil = validUntil;
		this.renewedAt = renewedAt;
	}
	public String getName() {
		return this.name;
	}
	public long getExpiresAt() {
		return this.expiresAt;
	}
	public long getIssuedAt() {
		return this.issuedAt;
	}
	public long getLastSeen() {
		return this.lastSeen;
	}
	public long getValidUntil() {
		return this.validUntil;
	}
	public long getRenewedAt() {
		return this.renewedAt;
	}
	public long getPollCount() {
		return this.pollCount;
	}
	public void setPollCount(long value) {
		this.pollCount = value;
	}
}

/**
 * Re-provisions the Evolve agent on its own thread. It then reports the outcome by datagram to the
 * given address and port.
 */
protected class EvolveProvisionNowProcessor extends Thread {
    InetAddress address;
    int port;

    public EvolveProvisionNowProcessor(InetAddress address, int port) {
        super("Evolve Agent Provision Now Processor");
        this.address = address;
        this.port = port;
    }

    public void run() {
        try {
            ServerConfig.this.logger.send_to_log("TalteLor Manager: EvolveProvisionNow is running. Removing old Access Token.");
            // The old token is removed before refreshSettings() and provision(), so provisioning does
            // not reuse it.
            EvolveDataQueue.getInstance().getWorker().clearAccessToken();// remove old Access Token
            EvolveDataQueue.getInstance().getWorker().refreshSettings();
            IqCommon.ProvisionStatus newStatus = EvolveDataQueue.getInstance().getWorker().provision();
            String code = "F";

            // "S" on success, "F" otherwise
            if (newStatus == IqCommon.ProvisionStatus.OK) {
                code = "S";
            }
            String detail = IqCommon.describeStatus(newStatus);
            // For unknown_error, the worker's last error message replaces the generic status text.
            if (newStatus == IqCommon.ProvisionStatus.unknown_error) {
                detail = EvolveDataQueue.getInstance().getWorker().getStatusDetail();
            }

            // This 8-byte buffer is only a placeholder. setData below replaces it and sets the
            // length to the whole reply.
            byte[] buffer = new byte[8];
            DatagramPacket reportDatagram = new DatagramPacket(buffer, buffer.length);
            reportDatagram.setAddress(this.address);
            reportDatagram.setPort(this.port);

            StringBuffer requestBuffer = new StringBuffer();
            // Reply format is "A9~23~<S|F>~<detail>~".
            requestBuffer.append("A9~23~");
            requestBuffer.append((String) code);
            requestBuffer.append("~");
            requestBuffer.append(detail);
            requestBuffer.append("~");
            reportDatagram.setData(requestBuffer.toString().getBytes());
            ServerConfig.this.serverSocket.send(reportDatagram);
        }
        catch (IOException io) {
            ServerConfig.this.logger.system_out_write("TalteLor Manager: IOException in EvolveProvisionNow.run() - " + io);
        } catch (Exception e) {
            ServerConfig.this.logger.system_out_write("TalteLor Manager: Exception in EvolveProvisionNow.run() - " + e);
        }
    }
}


	
	protected int getAccessLevel()
	{return this.accessLevel;}

	/**
	 * Returns the configured access level, or 0 when the caller's address fails the configured
	 * filter. A level of 0 is returned at once without any check.
	 */
	private int resolveAccessLevel(String thisString)
	{
		if (this.accessLevel == 0)
		{
			return this.accessLevel;
		}
		// Only filter when an address range or an address prefix is configured
		if ((startTime2 != 0 && highAddress != 0) || addressPrefix.length() != 0)
		{
			// A range counts only when both bounds are nonzero. With only a prefix set, both
			// bounds are 0, so any parsable IPv4 address lies outside the range and gets 0.
			int returnInt = this.accessLevel;
			if (thisString.contains(":"))
			{
				// IPv6 addresses are only checked against the prefix
				if (!thisString.startsWith(this.addressPrefix))
				{returnInt =  0;}
			}
			else
			{
				try
				{
					long longAddress = parseIpToLong(thisString);
					// Both bounds are inclusive and use the encoding of parseIpToLong. An address
					// that fails to parse gives -1, which is below any positive low bound.
					if (longAddress < this.startTime2 || longAddress > this.highAddress)
					{
						returnInt =  0; 
					} 
				}
				catch(Exception e)
				{
					returnInt =  0; 
				}
			}
			return returnInt;
		}

		return this.accessLevel;
	}

	private int getPartnerCount()
	{ return this.maxSockets;}

	private int getClientCount()
	{ return this.authTimeout;}

	private int getTimeoutMillis()
	{
		return this.timeoutMillis;
	}

	private int getLifetime()
	{
		return this.activeCount2;
	}

	private boolean isKeepAlive()
	{
		return this.keepAlive;
	}

	private int getErrorCount()
	{
		return this.deviceCount;
	}

	private int getRequestCount()
	{
		return this.maxSessionsPerIp;
	}

	/**
	 * Off OS/400 this returns the raw java.version. On OS/400 the version is matched exactly, so a
	 * version with an update suffix falls through to the raw string. Any exception, such as a
	 * missing property, gives "(Exception)".
	 */
	private String getJvmDescription()
	{
		String returnString = "(Unknown)";
		try
		{
			returnString = System.getProperty("java.version");
			if (System.getProperty("os.name").equals("OS/400"))
			{
				if (System.getProperty("java.version").equals("1.5.0"))
				{
					if (System.getProperty("os.arch").equals("PowerPC"))
					{
						// A VM version starting with "1" is reported as Classic. Otherwise the
						// com.ibm.vm.bitmode property supplies the bit width.
						if (System.getProperty("java.vm.version").startsWith("1"))
						{
							returnString = "JDK 5.0 Classic";
						}
						else
						{
							returnString = "J2SE 5.0 " +System.getProperty("com.ibm.vm.bitmode")+" bit";
						}
					}
					else if (System.getProperty("os.arch").equals("ppc"))
					{
						returnString = "J2SE 5.0 32 bit";
					}
					else if (System.getProperty("os.arch").equals("ppc64"))
					{
						returnString = "J2SE 5.0 64 bit";
					}
				}
				else if (System.getProperty("java.version").equals("1.6.0"))
				{
					if (System.getProperty("java.vm.version").startsWith("1"))
					{returnString = "Java 6 Classic";}
					else
					{returnString = "JavaSE 6 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}
				}
				else if (System.getProperty("java.version").equals("1.7.0"))
				{returnString = "JavaSE 7 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}
				else if (System.getProperty("java.version").equals("1.8.0"))
				{returnString = "JavaSE 8 "+System.getProperty("com.ibm.vm.bitmode") + " bit";}

			}
		}
		catch (Exception e)
		{
			this.logger.send_to_log("Exception in getIQActivityDetails(): " +e); 
			returnString = "(Exception)";
		}
		return returnString;
		
	}

	/**
	 * Returns name|type|worker|private address|public address for the live, accepted session with this ID,
	 * or "{not found}". The loop has no break, so the last match wins.
	 */
	protected String getSessionDetails(String thisID)
	{

		String returnString = "{not found}";
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
		        		if (thisSession != null &&  thisSession.isAlive() && !thisSession.isTerminatePending() &&
		        				 !thisSession.isDisconnected() && !thisSession.isSessionExpired() && !thisSession.getStatus().equals("Terminated")
		        				 && thisSession.isAccepted() && thisSession.getClientId().equals(thisID))
		        		{
		            		// A '|' inside any field becomes '!', so the result always splits into
		            		// exactly five fields.
		            		returnString = thisSession.getDeviceName().replace('|', '!') +"|" +thisSession.getDeviceModel().replace('|', '!') +
		            			"|" +thisSession.getUsername().replace('|', '!') +"|" +thisSession.getClientLocalIp().trim() +"|"
		            			+thisSession.getClientAddress().getHostAddress();
		        		}
		    		}
				}
			}
			catch (Exception e)
			{
				logger.send_to_log("Exception in getIQActivityDetails(): " +e); 
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns the default
		}
		return returnString;
		
	}
	
	/**
	 * Takes a 1-based index. A blank or unset name falls back to "iQ Activity n". An index outside
	 * 1 to 3 returns an error text rather than throwing.
	 */
	protected String getActivityName(int whatController)
	{
		String returnString = "Invalid Activity Type = " +whatController;
		if (whatController >= 1 && whatController <= 3)
		{
			returnString = this.activityNames[whatController-1];
			if (returnString == null || returnString.length() == 0)
			{
				returnString = "iQ Activity "+whatController;
			}
		}
		return returnString;
	}

	/**
	 * Joins the recipients with ", ", so ["a", "b"] gives "a, b". Any exception returns the part
	 * built so far.
	 */
	protected String getAlertRecipients()
	{
		String returnString = "";
		try
		{
			try
			{

				if (this.alertRecipients.size() > 0)
				{
					for (int i = 0; i < this.alertRecipients.size(); i++)
					{
						// Testing the built text rather than the index means an empty first entry
						// adds no leading separator.
						if (returnString.length() == 0)
						{
							returnString = (String)this.alertRecipients.get(i);
						}
						else
						{
							returnString = returnString + ", " +(String)this.alertRecipients.get(i);
						}
					}
				}
			}
			catch (Exception e)
			{
				this.logger.send_to_log("Exception in getIQAlertRecipients(): " +e); 
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was collected
		}
		return returnString;
		
	}

	protected int getMaxIdleTime()
	{return this.errorCount;}

	protected String getUserFilter()
	{return this.allowedHosts;}

	protected int getDefaultPort()
	{return this.defaultPort;}

	protected String getServerDisplayName()
	{return this.serverName;}

	protected int getExitCode()
	{return this.exitCode;}

	protected int getHeartbeatInterval()
	{return this.state;}

	protected int getStatusInterval()
	{return this.inactiveDeviceCount;}

	protected int getPollInterval()
	{return this.activeWorkerTotal;}

	protected int getRetryDelay()
	{return this.inactiveWorkerTotal;}

	protected int getReconnectDelay()
	{return this.activeSessionCount;}

	protected int getCheckInterval()
	{return this.checkInterval;}

	/**
	 * Takes a 0-based slot from 0 to 2; anything else returns an empty string. getSessionId,
	 * getUserName and getStatusText follow the same rule.
	 */
	protected String getClientAddress(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.clientAddresses[whatController];}
		return returnString;
	}

	protected String getSessionId(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.leastByteSummaries[whatController];}
		return returnString;
	}

	protected String getUserName(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.lastResponses[whatController];}
		return returnString;
	}

	protected String getStatusText(int whatController)
	{
		String returnString = "";
		if (whatController >= 0 && whatController <= 2)
		{returnString = this.leastSessionSummaries[whatController];}
		return returnString;
	}


	private String getEncoding()
	{
		return charset;
	}

	private String getLogDirectory()
	{
		return logDirectory;
	}

	/**
	 * Returns the part after the last '/' or backslash, so "logs/a.txt" gives "a.txt". With no
	 * separator or a trailing one, the whole input is returned.
	 */
	private String getFileNameFromPath(String thisString)
	{
		int i = -1;
		i = thisString.length() - 1;
		while ((i >= 0) && (thisString.charAt(i) != '/') && (thisString.charAt(i) != '\\'))
		{i--;}  // back off until we reach the filename

		if ((i < 0) || (i == (thisString.length()-1)))
		{return thisString;}
		return thisString.substring(i+1);

	}

	/**
	 * Returns everything up to and including the last separator, so "logs/a.txt" gives "logs/".
	 * With no separator or a trailing one, it returns an empty string.
	 */
	private String getDirectoryFromPath(String thisString)
	{
		int i = -1;
		i = thisString.length() - 1;
		while ((i >= 0) && (thisString.charAt(i) != '/') && (thisString.charAt(i) != '\\'))
		{i--;} // back off until we reach the filename

		if ((i < 0) || (i == (thisString.length()-1)))
		{return "";}
		return thisString.substring(0, i+1);

	}

	protected TalteLorLogger getLogger()
	{
		return logger;
	}

	private int getSessionTimeout()
	{
		return sessionCount;
	}

	private boolean isRunning()
	{
		return running2;
	}

	private long parseIpToLong(String thisIp)
	{
		long returnLong = -1;
		try
		{
		      StringTokenizer dottedAddress = new StringTokenizer(thisIp, ".");
		      // StringTokenizer skips empty tokens, so consecutive dots count as one separator.
		      if (dottedAddress.countTokens() != 4)
		      {
					returnLong = -1;
		      }
		      else
		      {
		        // build a numeric value of the dotted address for range comparisons
			    returnLong =(Integer.parseInt(dottedAddress.nextToken()) * 1000000000L) + 
			                (Integer.parseInt(dottedAddress.nextToken()) * 1000000L) + 
	           				(Integer.parseInt(dottedAddress.nextToken()) * 1000L) + Integer.parseInt(dottedAddress.nextToken());
		      }
		}
		catch(Exception e)
		{
			this.logger.system_out_write("getLongAddress error: " +e);
			returnLong = -1;
		}
		return returnLong;
	}

	private int getRetryCount()
	{
		return retryCount;
	}

	private int getThreadPriority()
	{
		return threadCount;
	}

	private String generateSessionId()
	{
		// Builds a five-character session ID from the day of the year and a running counter.
		String returnString = "";
		// Incremented before use, so the first ID carries 1001 (hex 3E9).
		idCounter++;
		int julianDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Day 45 with counter 1001 gives "2D" + "3E9" = "2D3E9". The counter needs four hex digits
		// from 4096 on, and the day needs three from 256 on.
		returnString = Long.toHexString(julianDay).toUpperCase() +Long.toHexString(idCounter).toUpperCase();
		// Days 1 to 15 have one hex digit: day 5 gives "53E9", which is padded to "053E9".
		if (returnString.length() == 4) returnString = "0" + returnString;

		return StringUtil.right(returnString,5);

	}

	/**
	 * Returns the first live, accepted session whose client UID equals partnerUid. It does so only
	 * when matchPartner succeeds for this address and partnerUid is not empty.
	 */
	private DeviceSession getPartnerSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (PartnerLoader.getInstance().matchPartner(this, thisString))
				{
					if (this.partnerUid.length() > 0 && !sessions.isEmpty())
					{
			    		for (int i = 0; i < sessions.size(); i++)
			    		{
			    			thisSession = (DeviceSession)sessions.elementAt(i);
					        if (thisSession.isAlive() && thisSession.isAccepted() &&
					        		thisSession.getPrompt().equals(this.partnerUid))
					        {
					            returnSession = thisSession;
					            break;
					        }
			    		}
					}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getPartnerSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnSession;
	}

 	/**
 	 * Reads the first <pool> element of the XML file into LicensePoolProcessor. Any later <pool>
 	 * elements are ignored.
 	 */
 	private void loadPoolConfig(String tempPath, boolean force)
	{
		// Only reload the pool settings when they have changed, unless forced
		if (!configChanged && !force)
		{
			return;
		}

		DocumentBuilderFactory xmlFactory = null;
		DocumentBuilder xmlBuilder = null;
		File xmlFile = null;
		String debugString = "";
		try
		{
			xmlFactory = DocumentBuilderFactory.newInstance();
			try
			{
				// Rejects documents that contain a DOCTYPE. Parsers that do not know this feature
				// throw, and that exception is ignored, so parsing still goes ahead.
				xmlFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Exception e)
			{
				
			}
		    xmlBuilder = xmlFactory.newDocumentBuilder();		
			xmlFile = new File(tempPath);

			// A missing file leaves configChanged true, so the next call tries again.
			if (!xmlFile.exists()) 
			{ 
				return; 
			}

			// A parse error jumps to the outer catch before configChanged is cleared, so the file
			// is read again on the next call.
			Document thisDocument = xmlBuilder.parse(xmlFile);
			// the settings count as loaded once the file has been parsed
			configChanged = false;  
			try
			{
				NodeList nList = thisDocument.getElementsByTagName("pool");
				if (nList.getLength() > 0)
				{
					Element masterElement = (Element)nList.item(0); 
					// getAttribute returns an empty string for a missing attribute, so a missing
					// enabled flag disables the pool. Both "y" and "Y" enable it.
					debugString = masterElement.getAttribute("enabled");
					try
					{
						if (debugString.toUpperCase().equals("Y"))
						{
							LicensePoolProcessor.getInstance().setPoolEnabled(true);
						}
						else
						{
							LicensePoolProcessor.getInstance().setPoolEnabled(false);
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Use Pool Server Value: "+debugString);
					}
					debugString = masterElement.getAttribute("ip");
					// An empty ip, port or interval leaves the current value in place. A
					// non-numeric port or interval is logged and also leaves the value unchanged.
					if (debugString.length() > 0)
					{
						LicensePoolProcessor.getInstance().setHost(debugString.trim());
					}
					debugString = masterElement.getAttribute("port");
					try
					{
						if (debugString.length() > 0)
						{
							LicensePoolProcessor.getInstance().setPort(Integer.parseInt(debugString));
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Pool Server Port Value: "+debugString);
					}
					debugString = masterElement.getAttribute("interval");
					try
					{
						if (debugString.length() > 0)
						{
							LicensePoolProcessor.getInstance().setCheckInInterval(Integer.parseInt(debugString));
						}
					}
					catch (Exception e)
					{
						this.logger.system_out_write("getPoolData() Invalid Pool Server Interval Value: "+debugString);
					}
				}

			}
			catch (Exception e)
			{
				this.logger.system_out_write("getPoolData() XML reading error: " +e);
			}		
		}
		catch (Exception ex)
		{
			this.logger.system_out_write("getPoolData() Parsing error: " +ex);
		}
	
	}
	
	private String getSystemFilter()
	{
		return bindAddress2;
	}

	public Vector getActiveUsers()
	{ return activeUsers; }

	private int getServerPort()
	{
		return serverPort;
	}

	private String getBindAddress()
	{
		return bindAddress;
	}

	public String getServerName() {
    	return deviceId;
    }

	private String getLocalAddress()
	{
		return statusText;
	}

	/**
	 * Returns the first live session with this ID whose status is not "Terminated", whether it has
	 * been accepted or not.
	 */
	private DeviceSession getSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
			            if (thisSession.isAlive() && !thisSession.getStatus().equals("Terminated")
			            		&& thisSession.getClientId().equals(thisString))
			            {
			            	returnSession = thisSession;
			            	break;
			            }
		    		}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}

		return returnSession;
	}

	/**
	 * Counts every remaining session, whatever its state.
	 */
	public int getTotalSessionCount()
	{
		// Now remove SQueues that are no longer active
		this.removeInactiveSessions2();
		return sessions.size();
	}
	
	/**
	 * Counts only sessions that are live, connected, unexpired and not terminated, and that are
	 * not idle, held or shadow.
	 */
	public int getActiveSessionCount()
	{
		// Now remove SQueues that are no longer active
		this.removeInactiveSessions2();
		int returnInt = 0;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
		        		if (thisSession != null && thisSession.isAlive() && !thisSession.isDisconnected() && !thisSession.isSessionExpired() 
		        			&& !thisSession.getStatus().equals("Terminated") && !thisSession.isInactive() 
		        			&& !thisSession.isHoldScreen() && !thisSession.isSharedSession())
		        		{
		            		returnInt++;
		        		}
		    		}
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSessionCount(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns the count so far
		}
		return returnInt;
		
	}

	public int getBytesRead()
	{ return bytesRead; }


	public int getSessionTotal()
	{ return cleanupInterval; }

	public int getMessageCount()
	{ return count; }

	public int getBytesWritten()
	{ return bytesWritten; }

	public int getSessionLimit()
	{ return requestCount; }

	public int getIdleCount()
	{ return idleCount; }

	public int getQueueLength()
	{ return queueLength; }

	/**
	 * Returns the ID of the first live, non-terminated session for this client UID, or "00000",
	 * which has the same five-character width as a generated ID. With needAccepted set, the
	 * session must also be accepted.
	 */
	protected String findSessionIdByClient(String thisId, boolean needAccepted)
	{
		DeviceSession thisSession = null;
		String returnString = "00000";
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
						if (thisSession.isAlive() && !thisSession.getStatus().equals("Terminated")
								&& thisSession.getPrompt().equals(thisId) && 
								((!needAccepted) || (needAccepted && thisSession.isAccepted())))
						{
							returnString = thisSession.getClientId();
							break;
						}
		    		}
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSessionIDFromClientUID(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnString;
		
	}

	/**
	 * Matches on share key and liveness only. Unlike getSession, it does not check for the
	 * "Terminated" status.
	 */
	private DeviceSession getSharedSession(String thisString)
	{
		DeviceSession returnSession = null;
		DeviceSession thisSession = null;
		try
		{
			try
			{
				if (!sessions.isEmpty())
				{
		    		for (int i = 0; i < sessions.size(); i++)
		    		{
		    			thisSession = (DeviceSession)sessions.elementAt(i);
			            if (thisSession.isAlive() &&
			            		thisSession.getPrompt().equals(thisString))
			            {
			            	returnSession = thisSession;
			            	break;
			            }
		    		}
				}
			}
			catch(Exception e)
			{
				this.logger.system_out_write("Exception in getSharedSession(): " +e);
			}
		}
		catch (Throwable t)
		{
			// any other failure still returns what was found
		}
		return returnSession;
	}


	/**
	 * Keys and values are parallel lists, so the value for a key sits at the key's index. A
	 * missing key returns defaultValue. An index past the end of the value list is logged and also
	 * returns defaultValue.
	 */
	protected String getSmtpProperty(String thisKey, String defaultValue)
	{
		String returnString = defaultValue;
		if (this.propertyKeys.size() > 0 )
		{
			try
			{
				int i = this.propertyKeys.indexOf(thisKey);
				if (i >= 0)
				{
					returnString = (String)this.licenseList.get(i);
				}
			}
			catch (Exception e)
			{
				this.logger.system_out_write("Exception in getSMTPProperty():" +e);
			}
		}
		return returnString;
	}

	public long getStartTime()
	{
		return startTime;
	}

	private int getPoolSize()
	{
		return errorCount2;
	}

	private int getAuthFailures()
	{
		return authFailures;
	}

	private int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * The result is in milliseconds. A negative parse falls back to 3 days (259,200,000 ms), and
	 * zero passes through unchanged.
	 */
	protected long getIdleTimeout()
	{
		long returnLong = EspUtility.parseMilliseconds2(defaultSeats, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L *3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	protected int getMaxMessageSize()
	{
		return listenPort;
	}

	/**
	 * Always returns between 15 minutes (900,000 ms) and 3 days (259,200,000 ms). Zero and any
	 * value outside that range become one day (86,400,000 ms).
	 */
	protected long getExpiryHours()
	{
		long returnLong = EspUtility.parseMilliseconds2(expiryHoursSetting, (long)3600000, this.logger);
		if (returnLong == 0)
		{
			returnLong = 86400000;
		}
		// default to 1 day if the configured value is over 3 days or
		// less than 15 minutes
		if (returnLong < (900000) || returnLong > (86400000L*3))
		{
			returnLong = 86400000;
		}
		return returnLong;
	}

	protected int getQueueCapacity()
	{
		return batchSize2;
	}

	protected int getBatchSize()
	{
		return pollDelay;
	}
	
	/**
	 * Uses the same clamping as getIdleTimeout: a negative value or one over 30 days becomes 3
	 * days, and zero is kept.
	 */
	protected long getCleanupInterval()
	{
		long returnLong = EspUtility.parseMilliseconds2(protocolVersion, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}


	/**
	 * Uses the same clamping as getIdleTimeout.
	 */
	private long getSessionTtl()
	{
		long returnLong = EspUtility.parseMilliseconds2(idleTimeoutSetting, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	/**
	 * Uses the same clamping as getIdleTimeout.
	 */
	protected long getPingInterval()
	{
		long returnLong = EspUtility.parseMilliseconds2(windowCycling, 86400000L, this.logger);
		if (returnLong < 0)
		{
			returnLong = 86400000L*3;
		}
		// default to 3 days if the configured value is over 30 days
		if (returnLong > 86400000L*30)
		{
			returnLong = 86400000L*3;
		}
		return returnLong;
	}

	public String getProtocolVersion()
	{ return productCode; }
	
	public String getBuildRevision()
	{ return buildCode; }
	
	public String getProductVersion()
	{ return productVersion; }
	
	private boolean isInitialized()
	{ return shuttingDown; }
	
	private boolean isDebugMode()
	{ return debugMode2; }

	protected boolean isAlertsEnabled()
	{
		return alertsEnabled;
	}

	protected boolean isRecordingEnabled()
	{
		return auditEnabled;
	}
	protected boolean isClientAuthenticated()
	{
		return autoRestart2;
	}

	
	protected boolean isLogToFile()
	{
		return active2;
	}
	protected boolean isPoolEnabled()
	{
		return  alarmSent;
	}

	protected boolean isAlertsOnError()
	{
		return alertsOnError;
	}
	
	private boolean isRedirectEnabled()
	{
		return enabled;
	}
	
	private boolean isShuttingDown()
	{
		return autoStart;
	}
	
	private boolean isClosing()
	{
		return checkedSession;
	}
		
	private boolean isPaused()
	{
		return paused;
	}
	
	private boolean isAutoRestart()
	{
		return autoRestart;
	}
	
	private boolean isReadOnly()
	{
		return debugMode;
	}
	
	private boolean isSuspended()
	{
		return debugMode3;
	}
	
	private boolean isSecureMode()
	{
		return secureMode;
	}
	
	/**
	 * This method, isSecureSession and isCacheEnabled report true only while connected.
	 */
	protected boolean isTerminalMode()
	{
		return (sendViaMail && this.terminalMode == true);
	}

	protected boolean isLogRotation()
	{
		return dirty;
	}

	protected boolean isSecureSession()
	{
		return (sendViaMail && secureSession);
	}
	
	private String getEncryptionType()
	{
		return this.logTarget;
	}

	protected boolean isConnected()
	{
		return this.sendViaMail;
	}
	

	protected boolean isDataAvailable()
	{
		return this.autoShutdown;
	}
	

	protected boolean isCacheEnabled()
	{
		return (sendViaMail && cacheEnabled);
	}



	/**
	 * Each step has its own try, so a failure in the first is only logged and the second still
	 * runs. Nothing is rethrown.
	 */
	private void preloadClasses()
	{
		ECLSession thisSession = null;
		try
		{
			// Create a throwaway host session so its classes get loaded early
			ECLConnection.setUseJSSENonFIPSMode(true);
			Properties sessionSettings = new Properties();
	        sessionSettings.setProperty("SESSION_HOST","localhost");
	        sessionSettings.setProperty("SESSION_HOST_PORT","1234");
	        sessionSettings.setProperty("SESSION_NAME","");
	        sessionSettings.setProperty("SESSION_TYPE","2");
	        sessionSettings.setProperty("SESSION_PS_SIZE","2");
	        sessionSettings.setProperty("SESSION_AUTOCONNECT","true");
	        sessionSettings.setProperty("SESSION_AUTORECONNECT","false");
	        sessionSettings.setProperty("SESSION_QUIETMODE","true");
	        thisSession = new ECLSession(sessionSettings);
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in preLoadClasses(): ECLSession(): " +e);
		}
		// Preload and resolve the AS400 dependent class
		try
		{
			AS400 localSystem = new AS400("dummy","dummy", "dummy");
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in preLoadClasses(): AS400(): " +e);
		}
	}

    /**
     * Closes every session whose thread has ended and removes it from the shared static list. The
     * list is only shrunk when at least one session was removed.
     */
    private void removeInactiveSessions2() {
      boolean ok = false;
      try {
        DeviceSession session;
        Object thisObj = null;
        int i = 0;
        //Remove sessions whose threads have ended
        synchronized (sessions) {
        for (i = 0; i < sessions.size(); i++) {
           session = (DeviceSession) sessions.elementAt(i);
           if (!session.isAlive()) {
              session.clearResources();
              sessions.setElementAt(null, i);
              sessions.removeElementAt(i);
              //Note: removeElementAt() shifts anything after index up by 1!
              thisObj = null;
              ok = true;
              i--;
           }
        }
        }
        if (ok) sessions.trimToSize();
      } //try
      catch (Exception e) {
        logger.system_out_write("Contoso Manager Exception in removeInactiveSessions(): " + e);
      } //catch
    } //removeInactiveSessions


    public void serve(String[] Args) {

        InetAddress addr;
        String str;
        String msg;
        char requestType;
        char requestCode;
        DatagramPacket datagram = null;
        try {
            try {
                long t;
                long last;
                // Despite its name this is 4 hours, not a day: 1000 * 60 * 60 * 4 = 14,400,000 ms.
                long msperday = 1000 * 60 * 60 * 4;
                Runtime rt = Runtime.getRuntime();
                ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
                double hsize, memused, memfree;
                int p1, p2, p3;
                boolean noGUI = false;

                //Find out as soon as possible if java.lang.Runtime.addShutdownHook() is supported
                try {
                    // Looked up by reflection so that a JRE without addShutdownHook() fails with
                    // NoSuchMethodException, which is logged without stopping startup.
                    rt.getClass().getMethod("addShutdownHook", new Class[] { Thread.class });
                    shutdownHook = new ShutdownHook(logger);
                    rt.addShutdownHook(shutdownHook);
                }
                catch (NoSuchMethodException e) {
                    logger.system_out_write("addShutdownHook() not supported in this JRE");
                }
                catch (Exception e) {
                    logger.system_out_write("addShutdownHook() not enabled due to exception: " + e);
                }

                sessions = new Vector();
                activeUsers = new Vector();
                authorizedAddresses = new Vector();
                str = getSystemFilter();
                p1 = getServerPort();
                logger.system_out_write("Contoso Manager listening on IP " + str + " Port " + p1);

                //-------Bind the receiving socket to all local addresses or to a specific one--------
                if (str.equals("*ALL")) {
                    this.serverSocket = new EspLinkSocket(false, 0, p1, 32);
                } else {
                    this.serverSocket = new EspLinkSocket(false, 0, "", InetAddress.getByName(str), p1, false, 32);
                }
                this.serverSocket.setQueued(false);

                LicensePoolProcessor.getInstance().setSettings(this);

                //Create and run agent thread
                //---------------------------
                agentThread = new PoolIntervalThread();
                agentThread.start();             

                //Create and run statistics thread
                //--------------------------------
                listenerThread = new ListenerThread();
                listenerThread.start();

                // AdminDatabase creates the devices database that DeviceManager connects to
                AdminDatabase.getInstance().start(this);
                DeviceManager.getInstance().start(this);
                UsageTracker.getInstance().start(this);
                LicenseManager.getInstance().calcSeatCounts(logger);

                EvolveDataQueue.getInstance().initialize(getServerName(), this);

                //Start the iQ Tech Preview server
                //---------------------------
                try {
                    config = new TalteLorIQServer(this);
                    config.start();
                } catch (Exception e) {
                    config = null;
                    logger.system_out_write("Contoso iQ Tech Preview is not available: " + e);
                    logger.alert_write("warning", "Contoso iQ Tech Preview is not available", e.getMessage());
                } catch (Error e) {
                    config = null;
                    logger.system_out_write("Contoso iQ Tech Preview is not available: " + e);
                    logger.alert_write("warning", "Contoso iQ Tech Preview is not available", e.getMessage());
                }

                SmartTileLoader.getInstance().initLogger(this);
                ConfigStore2.getInstance().load(logger);
                HostLoader.getInstance().preloadHosts(logger);
                KeyboardMapLoader.getInstance().preloadKeyboardsDefaults(logger);

                // The option is case-insensitive and may be given with or without a leading dash.
                for (int i = 0; i < Args.length; i++) {
                    if (Args[i].toLowerCase().equals("nogui") || Args[i].toLowerCase().equals("-nogui")) {
                        noGUI = true;
                    }
                }

                //Open Configuration Frame
                //-----------------------
                if (!System.getProperty("os.name").startsWith("OS/400") && !noGUI) {
                   try {
                     connectionSettings = new StayLinkGui(this);
                     connectionSettings.start();
                   } catch (Exception e) {
                     logger.system_out_write("Contoso Manager could not display the GUI: " + e.getMessage());
                     logger.alert_write("warning", "Contoso Manager could not display the GUI", e.getMessage());
                   }
                }
		
                //Heap statistics
                //---------------------------------------------------
                hsize = (rt.totalMemory());
                memfree = (rt.freeMemory());
                memused = (hsize - memfree);
                // Percentages are truncated by the int cast. For example, 256 MB total with 64 MB
                // free gives 75% used and 25% free.
                p1 = (int) (memused/hsize*100f);
                p2 = (int) (memfree/hsize*100f);
                logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k");
                logger.system_out_write("JVM Heap Memory Used : " + (int)(memused/1024) + "k (" + p1 + "%)");
                logger.system_out_write("JVM Free Heap Memory : " + (int)(memfree/1024) + "k (" + p2 + "%)");
                logger.system_out_write("JVM Thread Count     : " + threadBean.getThreadCount());

                //Send Server Started report
                //---------------------------------------------------
                Reporter.getInstance().sendServerStart("SmartTE Server", getProductVersion(), getProtocolVersion(),
                                        StringUtil.left(System.getProperty("os.name"),15),
                                        StringUtil.left(System.getProperty("os.version"),10),
                                        StringUtil.left(getJvmDescription(),15));

                // Set only once startup has finished, so a failure during startup never sends a
                // server-end report. From here on, shutdownTrapped makes sure the hook and the
                // catch blocks below send at most one such report between them.
                trapShutdown = true;
                logger.system_out_write("Contoso Manager service started.");
                logger.system_out_write("-----------------------------------");

                //Start loop
                //---------------------------------------------------
                last = 0;
                t = (new Date()).getTime();
                // Ends when running is cleared, or through a break on a fatal IOException. Either
                // way the finally block below shuts everything down and exits.
                while (running) { //Run until the server is stopped
                   try {
                      //Check for Demo Mode expiry
                      //---------------------------------------------------
                      if (demoActive && !demoExpired) { //Check if demo has expired
                         // Measured from t, taken once before the loop, so the demo period counts
                         // from service start and not from the last check. Because the check only
                         // runs after a datagram or a one-minute timeout, expiry can be acted on
                         // up to about a minute late.
                         if (((new Date()).getTime() - t) >= msperday) { //Expired
                             logger.alert_write("warning", "Contoso Demonstration has expired", "All sessions have been terminated. Stop and restart the server to continue the demo.");
                             logger.system_out_write("Contoso Demonstration has expired. All sessions have been terminated. Stop and restart the server to continue the demo.");
                             terminateAllSessions();
                             // Set after terminateAllSessions() so the sessions are terminated and
                             // the alert is sent just once per run. Only a restart clears it.
                             demoExpired = true;
                         }
                      }

                      // A fresh buffer is used for every receive. A datagram longer than
                      // bufferSize (512 by default) is cut to that length by DatagramPacket.
                      datagram = new DatagramPacket(new byte[bufferSize], bufferSize);
                      //In demo mode receive() times out after a minute so the expiry check runs
                      if (demoActive) {
                        this.serverSocket.setSoTimeout(1000 * 60 * 1); //1 minute
                      } else {
                        this.serverSocket.setSoTimeout(0);
                      }
                      this.serverSocket.receive( datagram );
                      msg = (new String(datagram.getData(), 0, datagram.getLength()));
                      // An empty datagram is replaced by a non-empty marker so that charAt(0)
                      // below does not throw. The marker does not start with 'A', so it is logged
                      // as an invalid request.
                      if (msg.length() == 0) msg = "[empty udp packet]";

                      //Primer request: send a response
                      //-------------------------------------------------------------
                      if (msg.startsWith("AZ")) {
                          sendPrimerResponse(datagram); //Send Response
                      }

                      // Dead sessions are cleared before each request is handled, so a device
                      // reconnecting after its thread ended does not find the old session in the
                      // list.
                      removeInactiveSessions2(); //Remove ended sessions
                      addr = datagram.getAddress();
                      str = addr.getHostAddress();
                      p1 = datagram.getPort();
                      requestType = msg.charAt(0); //Get only the first character
                      if (requestType == 'A' && msg.length() > 1) {
                        requestCode = msg.charAt(1);
                        if (!msg.equals("A8~1D~")) {
                            //Display heap stats after every server message, except "A8~1D~"
                            hsize = (rt.totalMemory());
                            memfree = (rt.freeMemory());
                            memused = (hsize - memfree);
                            p2 = (int) (memused/hsize*100f);
                            p3 = (int) (memfree/hsize*100f);
                            logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k, Heap Memory Used: " + (int)(memused/1024) + "k (" + p2 + "%), Free Heap Memory: " + (int)(memfree/1024) + "k (" + p3 + "%), Threads: " + threadBean.getThreadCount() + " (" + threadBean.getPeakThreadCount() + " peak)");
                        }
                        // Only Errors are caught here. Exceptions from processRequest() or
                        // dispatchAdminRequest() fall through to the loop's catch (Exception),
                        // which logs them and keeps the loop running.
                        try { //Catch errors, so that a bad request doesn't kill the server.
                          switch (requestCode) {
                            // Empty on purpose: the primer response for "AZ" has already been sent
                            // above, so it must not be handled again here.
                            case 'Z':
                               break;
                            case '0':
                               clientStartSession(datagram.getAddress(), datagram.getPort(), msg, requestType);
                               //Display heap stats after server message processed
                               hsize = (rt.totalMemory());
                               memfree = (rt.freeMemory());
                               memused = (hsize - memfree);
                               p2 = (int) (memused/hsize*100f);
                               p3 = (int) (memfree/hsize*100f);
                               logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k, Heap Memory Used: " + (int)(memused/1024) + "k (" + p2 + "%), Free Heap Memory: " + (int)(memfree/1024) + "k (" + p3 + "%), Threads: " + threadBean.getThreadCount() + " (" + threadBean.getPeakThreadCount() + " peak)");
                               break;
                            case '8':
                               dispatchAdminRequest(datagram.getAddress(), datagram.getPort(), msg, requestType);
                               break;
                            default:
                               logger.system_out_write("Invalid request from " + str + " Port " + p1 + " - '" + msg + "'");
                         } //switch
                       } catch (Error e) {
                          logger.system_out_write("Contoso Manager Error processing message type '" + requestCode + "': " + e);
                          logger.alert_write("critical", "Server: Error processing message type '" + requestCode + "'", e.getMessage());
                       }
                      } else { //Invalid request
                        logger.system_out_write("Invalid request from " + str + " Port " + p1 + " - '" + msg + "'");
                      }

                   } catch (InterruptedIOException ioe) {
                      // Outside demo mode no timeout is set, so any InterruptedIOException here is
                      // taken as a stop request and shuts the server down.
                      if (!demoActive) {
                          logger.system_out_write("Contoso Manager InterruptedIOException in run(): " + ioe);
                          logger.alert_write("critical", "Server: InterruptedIOException in run()", ioe.getMessage());
                          shutDown("InterruptedIOException in run() while(serverRunning)");
                      }
                   } catch (IOException ioe) {
                      // IOExceptions are told apart by the start of their message text. The first
                      // two are fatal and end the loop; a closed socket is ignored and the loop
                      // continues while running is still true.
                      if (ioe.getMessage().startsWith("The protocol required to support the specified address family")) {
                         logger.alert_write("critical", "Server: IOException in run()", "The TCP/IP Service is not running on the server platform.");
                         break; //Server is terminated
                      } else if (ioe.getMessage().startsWith("Address in use")) {
                         logger.alert_write("critical", "Server: IOException in run()", "The server port, " + getServerPort() + ", is already in use.");
                         break; //Server is terminated
                      } else if (ioe.getMessage().equalsIgnoreCase("socket closed")) {
                         //Ignore a closed socket
                      } else {
                         if (trapShutdown && !shutdownTrapped) {
                             Reporter.getInstance().sendServerEnd("IOException in run() while(serverRunning)");
                             shutdownTrapped = true;
                         } 
                         logger.system_out_write("Contoso Manager IOException in run(): " + ioe);
                         logger.alert_write("critical", "Server: IOException in run()", ioe.getMessage());
                         break;
                      }
                   } catch (Exception e) {
                      if (trapShutdown && !shutdownTrapped) {
                          Reporter.getInstance().sendServerEnd("Exception in run() while(serverRunning)");
                          shutdownTrapped = true;
                      } 
                      logger.system_out_write("Contoso Manager Exception in run(): " + e);
                      logger.alert_write("critical", "Server: Exception in run()", e.getMessage());
                   }
                } //while
            } catch (IOException ioe) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("IOException in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager IOException in run(): " + ioe);
                logger.alert_write("critical", "Server: IOException in run()", ioe.getMessage());
            } catch (Exception e) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("Exception in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager Exception in run(): " + e);
                logger.alert_write("critical", "Server: Exception in run()", e.getMessage());
            } catch (Error e) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("Error in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager Error in run(): " + e);
                logger.alert_write("critical", "Server: Error in run()", e.getMessage());
            }
        } finally {

           // Shutdown runs in the reverse order of startup: helper threads first, then the
           // singletons, then the GUI, and the socket last.
           if (this.agentThread != null) {
              logger.system_out_write("Contoso Manager Terminating Pool Interval");
              this.agentThread.enabled = false;
              this.agentThread.interrupt();
           }

           if (this.listenerThread != null) {
              logger.system_out_write("Contoso Manager Terminating Statistics");
              this.listenerThread.enabled = false;
              this.listenerThread.interrupt();
           }

           if (this.config != null) {
               logger.system_out_write("Contoso Manager Terminating iQ Tech Preview");
               // stopServer() is tried first. The thread is only interrupted if it reports that it
               // did not stop.
               boolean didStop = this.config.stopServer(); //First stop the server
               if (!didStop) this.config.interrupt(); //Then interrupt it if it did not stop
           }

           if (EvolveDataQueue.getInstance().isRunning()) {
              logger.system_out_write("Contoso Manager Terminating iQ Data Processor");
              EvolveDataQueue.getInstance().stopAgent();
           }

           if (UsageTracker.getInstance().isReady()) {
               logger.system_out_write("Contoso Manager Terminating Usage Tracking");
               UsageTracker.getInstance().shutDown2();
           }

           if (AdminDatabase.getInstance().isReady()) {
              logger.system_out_write("Contoso Manager Terminating Administration");
              AdminDatabase.getInstance().stop();
           }

           if (DeviceManager.getInstance().isReady()) {
              logger.system_out_write("Contoso Manager Terminating Device Manager");
              DeviceManager.getInstance().shutdown();
           }

           if (this.connectionSettings != null) {
              logger.system_out_write("Contoso Manager Terminating GUI");
              this.connectionSettings.shutdown();
           }

           try {
             logger.system_out_write("Contoso Manager Closing Socket");
             this.serverSocket.close();
           }
           catch (Exception e) {} //serverSocket close failed

           // The hook is removed before System.exit() so that a normal termination does not also
           // run it. If the JVM is already shutting down, removeShutdownHook() throws
           // IllegalStateException, which is swallowed here.
           try {
             if (shutdownHook != null) {
                logger.system_out_write("Contoso Removing Shutdown Hook");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
             }
           }
           catch (Exception e) {} //hook failed

           logger.system_out_write("Contoso Manager Terminated");
           logger.alert_write("information", "Server Terminated", "The server has been shut down");
           // Always exits with status 0, whether the loop ended through a stop request, a break on
           // an IOException, or a startup failure caught above.
           System.exit(0);

        } //finally

    } //Serve


    //=========================================================================================================
    //   Setters
    //=========================================================================================================

    private void setPingInterval(int newval) { maxRetries = newval; }
    private void setAlertMode(String newval) { alertMode = newval; }
    private void setMaxAttempts(int newval) { delaySeconds = newval; }
    private void setSendBufferSize(int newval) { bufferSize2 = newval; }
    private void setPrefix(String newval) { espCode = newval; }
    private void setBacklog(int newval) { backlog = newval; }
    private void setHeartbeat(int newval) { bootCount = newval; }
    private void setCheckAlive(boolean newval) { shuttingDown = newval; }
    private void setSecurityEnabled(boolean newval) { debugMode2 = newval; }
    private void setProductCode(String newval) { licenseCode = newval; }
    private void setActivationCode(String newval) { activationCode = newval; }
    private void setDemoPrefix(String newval) { dbName = newval; }
    private void setSerialPrefix(String newval) { authKey = newval; }
    private void setMaxSessions(int newval) { accessLevel = newval; }
    private void setIntervalMillis(long newval) { highAddress = newval; }
    private void setTimeoutMillis(long newval) { startTime2 = newval; }
    private void setAuthKey(String newval) { addressPrefix = newval; }
    private void setMaxSockets(int newval) { maxSockets = newval; }
    /**
     * Accepts 0 or 60 to 2073600 seconds. Any other value is reported on stdout and stored as 0.
     */
    private void setAuthTimeout(int newval) {
        if ((newval != 0) && (newval < 60 || newval > 60 * 60 * 24 * 24)) { //2073600 secs = 24 days
            System.out.println("getConfigData() Invalid Device Authentication Timeout: " + newval);
            System.out.println("getConfigData() Valid Device Authentication Timeout is 0 or 60 to 2073600 seconds.");
            newval = 0;
        }
        authTimeout = newval;
    }
    private void setSessionTimeout(int newval) { timeoutMillis = newval; }
    private void setNotifyEnabled(boolean newval) { alertsEnabled = newval; }
    private void setIdleTimeout(int newval) { activeCount2 = newval; }
    private void setAuditEnabled(boolean newval) { auditEnabled = newval; }
    private void setKeepAlive(boolean newval) { keepAlive = newval; }
    private void setDeviceCount(int newval) { deviceCount = newval; }
    private void setMaxSessionsPerIp(int newval) { maxSessionsPerIp = newval; }
    /**
     * itemnum 1 to 3 maps to array index 0 to 2. Other numbers are ignored without notice. Text
     * over 25 characters is cut to its first 25.
     */
    private void setBoundLabel(int itemnum, String newval) {
        if (itemnum >= 1 && itemnum <= 3) {
            if (newval.length() > 25) newval = StringUtil.left(newval, 25);
            activityNames[itemnum-1] = newval;
        }
    }
    private void setReadOnly(boolean newval) { autoRestart2 = newval; }
    /**
     * Only 0, 1 and 2 are kept; anything else is stored as 0.
     */
    private void setProtocolMode(int newval) {
        if (newval != 0 && newval != 1 && newval != 2) newval = 0;
        errorCount = newval;
    } 
    private void setActive(boolean newval) { active2 = newval; }
    /**
     * Stores -1 for 0 and for any value outside 60 to 86400 seconds, so the field only ever holds
     * -1 or 60-86400.
     */
    private void setSessionExpiry(int newval) { 
        if ((newval != 0) && (newval < 60 || newval > 60 * 60 * 24)) { //60 secs to 24 hours
            newval = -1;
        }
        if (newval == 0) newval = -1; //0 is stored as -1
        exitCode = newval;
    } 
    private void setUseSsl(boolean newval) { alertsOnError = newval; }
    private void setFilterAddress(String newval) { allowedHosts = newval; }
    private void setAlternatePort(int newval) { defaultPort = newval; }
    /**
     * Names longer than 60 characters are cut to their first 60.
     */
    private void setServerName(String newval) {
        if (newval.length() > 60) newval = StringUtil.left(newval, 60);
        serverName = newval;
    }
    private void setCharset(String newval) { charset = newval; }
    private void setLoginUser(String newval) { logDirectory = newval; }
    private void setThreadPriority(int newval) { sessionCount = newval; }
    private void setEnabled(boolean newval) { enabled = newval; }
    private void setLoggingEnabled(boolean newval) { running2 = newval; }
    private void setAuthRequired(boolean newval) { authRequired = newval; }
    private void setAutoStart(boolean newval) { autoStart = newval; }
    private void setRetryCount2(int newval) { retryCount = newval; }
    /**
     * For example, 15 is stored as 10 and 0 as 2.
     */
    private void setThreadCount(int newval) {
        if (newval < 2) newval = 2; //Minimum of 2
        if (newval > 10) newval = 10; //Maximum of 10
        threadCount = newval;
    }
    private void setStopRequested(boolean newval) { paused = newval; }
    private void setShowDialog(boolean newval) { checkedSession = newval; }
    private void setDebugMode(boolean newval) { debugMode = newval; }
    private void setVerbose(boolean newval) { autoRestart = newval; }
    private void setLogToFile(boolean newval) { debugMode3 = newval; }
    private void setSessionCounter(int newval) { requestCount = newval; }
    private void setQueueLimit(int newval) { bytesRead = newval; }
	
	private void setCleanupInterval(int cleanupInterval) {
		this.cleanupInterval = cleanupInterval;
	}
    private void setRetryDelay(int newval) { count = newval; }
    private void setThreadLimit(int newval) { bytesWritten = newval; }
    private void setStartupDelay(int newval) { idleCount = newval; }
    private void setShutdownDelay(int newval) { queueLength = newval; }
    private void setBindAddress(String newval) { bindAddress2 = newval; }
    private void setPort(int newval) { serverPort = newval; }
    private void setDeviceName(String newval) { bindAddress = newval; }
    /**
     * If the value equals the local address, its first character is advanced ('0'-'8' to the next
     * digit, '9' to 'A', 'Z' to '0', anything else to the next char) and the rightmost 7
     * characters are kept. For example, "9ABCDEF1" becomes "AABCDEF1".
     */
    private void setDeviceId(String newval) {
        char ch;
        if (newval.equals(getLocalAddress())) { //Same as the local address: advance its first character
           try {
              ch = newval.charAt(0);
              if (ch == '9') {
                 ch = 'A';
              } else if (ch == 'Z') {
                 ch = '0';
              } else {
                 ch++;
              }
              newval = Character.toString(ch) + StringUtil.right(newval, 7);
           } catch (Exception e) {} //do nothing
        }
        deviceId = newval;
    }
    private void setHostName(String newval) { statusText = newval; }
    private void setAlarmSent(boolean newval) { alarmSent = newval; }
    private void setTracing(boolean newval) { secureMode = newval; }

    /**
     * The statistics thread is only interrupted when the interval actually changes, so it picks up
     * the new value straight away. Before serve() has created that thread, only the field is set.
     */
    private void setStatsInterval(int newval) {
        boolean trigger = false;
        if (newval != authFailures) trigger = true;
        authFailures = newval;
        if (trigger && listenerThread != null) {
            try {
                listenerThread.interrupt(); //Kick statistics thread
            } catch (Exception e) {} //do nothing
        }
    }

    private void setMaxRetries(int newval) { errorCount2 = newval; }
    private void setReceiveBufferSize(int newval) { activeCount = newval; }
    private void setTraceEnabled(boolean newval) { terminalMode = newval; }
    private void setStatusCode(String newval) { defaultSeats = newval; }

    /**
     * Out-of-range values are not clamped but replaced by 2000. For example, 500 becomes 2000, not
     * 1000.
     */
    private void setPollMillis(int newval) {
        if (newval < 1000 || newval > 10000) newval = 2000;
        listenPort = newval;
    }

    private void setDirty(boolean newval) { dirty = newval; }
    private void setTimeoutHours(String newval) { expiryHoursSetting = newval; } 

    /**
     * Values outside 100 to 1000 are replaced by 500 rather than clamped. For example, 50 becomes
     * 500.
     */
    private void setBatchSize(int newval) {
        if (newval < 100 || newval > 1000) newval = 500;
        batchSize2 = newval;
    }
    private void setRetryCount(int newval) { pendingCount = newval; }
    private int getRetryCount2() { return pendingCount; }
    private boolean canUseSingleSession() { return true; }

  
  private void handleMonitorRequest(InetAddress clientAddress, String request)
  {
    try
    {
      logger.system_out_write("Processing Monitor Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
      
		if (isInitialized())
		{
			String sessionId = request.substring(6,11);              // session ID of session to monitor
			String monitorUserId = request.substring(12,27);
			String monitorAddress = clientAddress.getHostAddress();  // network address of the monitor device
			int monitorPort = Integer.parseInt(request.substring(28,33));      // device port of the monitor device

			DeviceSession session = getSession(sessionId);  

			if (session != null)
			{
				// If the session is already being monitored by this device, then this request is interpreted as a stop command
				if (session.hasMonitorTarget(clientAddress.getHostAddress()))
				{
					logger.system_out_write("Instantiating Monitor Launcher to stop monitoring for session " + sessionId + 
					                        " to " + monitorAddress + " Port " + monitorPort);
				}
				else
				{
					logger.system_out_write("Instantiating Monitor Launcher to start monitoring for session " + sessionId + 
					                        " to " + monitorAddress + " Port " + monitorPort);
				}
				
				MonitorLaunchThread monitorLauncher = new MonitorLaunchThread(logger, session, monitorAddress, monitorPort);
				logger.system_out_write("Starting Monitor Launcher Thread...");
				monitorLauncher.start();
			}
		}
		else
		{
			logger.system_out_write("Server is not licensed for Session Monitoring, ignoring request.");
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminMonitorStart(): " + e);
    }
  }


  private void sendPrimerResponse(DatagramPacket receivePacket)
  {
    try
    {
      logger.system_out_write("Processing Primer Request from " + receivePacket.getAddress().getHostAddress() + " Port " + receivePacket.getPort() + " '" + new String(receivePacket.getData()) + "'");

      // return the primer request to the sender
	  DatagramPacket replyPacket = new DatagramPacket(receivePacket.getData(), receivePacket.getData().length,
	    									              receivePacket.getAddress(), receivePacket.getPort());
      serverSocket.send(replyPacket);
    }
	catch (IOException ie)
	{
	  logger.system_out_write("Harbor Manager: IOException in adminPrimerResponse() - " + ie);
	}
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminPrimerResponse() - " + e);
    }
  }


  private void dispatchAdminRequest(InetAddress clientAddress, int clientPort, String request, char delimiter)
  {
    try
    {
      if (request.charAt(2) != this.delimiter || request.charAt(5) != this.delimiter)
      {
      	logger.system_out_write("Invalid Admin Request Delimiters");
      	return;
      }

	  if (request.substring(3,5).equals("06"))
	  {
        logger.system_out_write("Processing Query Server Statistics Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		sendServerStats(clientAddress, clientPort);
	  }
	  else if (request.substring(3,5).equals("0E"))
	  {
        logger.system_out_write("Processing Authentication Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		adminAuthenticate2(clientAddress, clientPort, request);
	  }
	  else if (request.substring(3,5).equals("05"))
	  {
        logger.system_out_write("Processing Query Session ID Request from " + clientAddress.getHostAddress() + 
                                ": '" + request + "'");
		sendSessionIdQuery(clientAddress, clientPort, request);
	  }
      else if (request.substring(3,5).equals("18") && (request.substring(6,7).equals("A") || authorizedAddresses.indexOf(clientAddress.getHostAddress()) >= 0))
      {
        logger.system_out_write("Processing User Authentication Request from " + clientAddress.getHostAddress() + 
								": '" + request + "'");
		processAdminRequest(clientAddress, clientPort, request);
      }
	  else if (request.substring(3,5).equals("1D"))
	  {
		sendHeapStats(clientAddress, clientPort);
	  }
	  else
	  {
		// the remaining commands are only accepted from the authorized address list
		boolean validateClientAddress = false; 
   		
   		if (!authorizedAddresses.isEmpty())
   		{
			String clientAddressString = clientAddress.getHostAddress();
			
			for (int y = 0; y < authorizedAddresses.size(); y++)
			{
				if (((String)authorizedAddresses.elementAt(y)).equals(clientAddressString))
				{
					validateClientAddress = true;
					break;
				}
			}
   		}
   		
   		if (validateClientAddress)
   		{
			if (request.substring(3,5).equals("01"))
			{
				logger.system_out_write("View Sessions Request from " + clientAddress.getHostAddress() + " is no longer supported.");
			}
			else if (request.substring(3,5).equals("02"))
			{
				logger.system_out_write("Processing Terminate Client Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				terminateClient(request);
			}
			else if (request.substring(3,5).equals("03"))
			{
				logger.system_out_write("Processing Send Client Command Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				sendDeviceCommand(request);
			}
			else if (request.substring(3,5).equals("04"))
			{
				logger.system_out_write("Processing Send Admin Message Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				sendDeviceMessage(request);
			}
			else if (request.substring(3,5).equals("07"))
			{	        
				logger.system_out_write("Processing Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				  // verify the request before shutting down
				  if (isShutdownAuthorized(request))
				  {
				    shutDown("Terminate Server Request from " + clientAddress.getHostAddress());
					if (connectionSettings != null)
					{
						connectionSettings.shutdown();
					}
				  }
				  else
				  {
				    logger.system_out_write("Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + request + "' is denied.");
				    logger.alert_write("critical", "Shut Down Server Request from " + clientAddress.getHostAddress() + ":'" + 
				                       request + "' is denied.", 
					                   "A unauthorized or malformed shutdown request was rejected.");
				  }
			}
			else if (request.substring(3,5).equals("08"))
			{
				adminGetNextSessionData(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("09"))
			{
				handleMonitorRequest(clientAddress, request);
			}
			else if (request.substring(3,5).equals("0A"))
			{
				adminGetSessionData(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0B"))
			{
				adminFileTransferRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0C"))
			{
				adminDeviceTransferRequest(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0D"))
			{
				takeOverSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("0F"))
			{
				adminExecuteRemoteProgram(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("10"))
			{
				shareSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("11"))
			{
				adminDeviceTransferRequestLongName(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("12"))
			{
				adminGetGroups(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("13"))
			{
				adminGetGroupSubnets(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("14"))
			{
				adminGetGroupSubnetSessions(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("15"))
			{
				adminGetServerDateTime(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("16"))
			{
				this.transferSession(clientAddress, clientPort, request);
			}
			else if (request.substring(3,5).equals("17"))
			{
				this.adminDeviceManagementRequest2(clientAddress, clientPort, request);
			}
      		else if (request.substring(3,5).equals("19"))
      		{
				processAdminRequest(clientAddress, clientPort, request);
      		}
      		else if (request.substring(3,5).equals("1A"))
      		{
				adminGetSessionUserVariables(clientAddress, clientPort, request);
      		}
      		else if (request.substring(3,5).equals("1B"))
      		{
				logger.system_out_write("Processing Send Mnemonic Command Request from " + clientAddress.getHostAddress() + ":'" + request + "'");
				adminSendMnemonicCommand(request);
				logger.system_out_write("Send Mnemonic Command Request completed.");
			}
            else if (request.substring(3,5).equals("1C"))
            {
				this.usageTrackingRequest(clientAddress, clientPort, request);
            }
            else if (request.substring(3,5).equals("1E"))
            {
				this.adminConfigFileCRCRequest2(clientAddress, clientPort, request);
            }
			else if (request.substring(3,5).equals("1F"))
			{
				// the test email is only sent when the iQ server is available
				if (this.config != null)
				{
					logger.system_out_write("Processing Harbor iQ Tech Preview Test Email Request from " + 
						                    clientAddress.getHostAddress());
					this.config.sendTestEmail();
				}
				else
				{
					logger.system_out_write("Rejecting Harbor iQ Tech Preview Test Email Request from " + 
			                                clientAddress.getHostAddress() + ", Harbor iQ Tech Preview is not available.");
				}
			}
			else if (request.substring(3,5).equals("20"))
			{
				// Admin command 20 rereads the configuration files
				logger.system_out_write("Processing delayed espadmin.xml/evolveserver.xml Reload Request from " + 
					                    clientAddress.getHostAddress());
			  	
				try
				{
					sleep(500);  // delay the reload for 0.5 second
				}
				catch (Exception exx)
				{
				}

				loadConfig(true, false);
				com.beldara.agent.EvolveConfiguration.getInstance().loadConfiguration(com.beldara.agent.EvolveDataQueue.getInstance().getLogger(), false);
				logger.system_out_write("Reload of espadmin.xml/evolveserver.xml completed.");
			}
			else if (request.substring(3,5).equals("21"))
			{
				sendAgentInfo(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("22"))
			{
				sendLicenseUsage(clientAddress, clientPort);
			}
			else if (request.substring(3,5).equals("23"))
			{
				if (request.substring(6,8).equals("PN"))
				{
					adminEvolveProvisionNow(clientAddress, clientPort);
				}
				else
				{
		  			logger.system_out_write("Unsupported Evolve Agent Command from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
				}
			}
			else
			{
				logger.system_out_write("Unsupported Administration Request from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
			}
		}
		else
		{
			// requesting IP address is not on the list of authorized administration hosts
			logger.system_out_write("Unauthorized Administration Request from " + clientAddress.getHostAddress() + ":'" + request + "' has been ignored");
		}
	  }
    }
    catch (Exception e2)
    {
		logger.system_out_write("Harbor Manager Exception in adminProcessRequest(): " + e2);
    }
  }
  

  private void sendHeapStats(InetAddress destAddress, int destPort)
  {
	int totalThreads = 0;

    try
    {
	  DatagramPacket packet = new DatagramPacket(new byte[54], 54);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  long totalMemory = Runtime.getRuntime().totalMemory();
	  long freeMemory = Runtime.getRuntime().freeMemory();
	  totalThreads = ManagementFactory.getThreadMXBean().getThreadCount();


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~1D~");
	  sbuf.append(StringUtil.right("00000000000000000000" + Long.toString(totalMemory), 20));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000000000000000" + Long.toString(freeMemory), 20));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000" + Integer.toString(getActiveSessionCount()), 5));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000" + Integer.toString(totalThreads), 5));
	  sbuf.append("~");

	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryHeap() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryHeap() - " + e);
    }
  }



  private void sendAgentInfo(InetAddress destAddress, int destPort)
  {
    try
    {
	  logger.system_out_write("Processing Query iQ Agent Request from " + destAddress.getHostAddress());

	  DatagramPacket packet = new DatagramPacket(new byte[48], 48);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~21~");
	  sbuf.append(com.beldara.agent.EvolveDataQueue.getInstance().getEnqueuedCount());
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getQueueSize()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getOldestEntryAge()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getLastActivityTime()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getSentCount()), 8));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000000" + Long.toString(com.beldara.agent.EvolveDataQueue.getInstance().getRetryCount()), 8));
	  sbuf.append("~");
	  
	  
	  
	  String professionalServicesMessage = com.beldara.agent.EvolveDataQueue.getInstance().getWorkerName() + "~" + com.beldara.agent.EvolveDataQueue.getInstance().getProvisioningStatus();
	  
	  if (professionalServicesMessage.length() == 0)
	  {
		sbuf.append("000~~");
	  }
	  else
	  {
		sbuf.append(StringUtil.right("000" + Integer.toString(professionalServicesMessage.length()), 3));
		sbuf.append("~");
		sbuf.append(professionalServicesMessage);
		sbuf.append("~");
	  }


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryiQAgent() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryiQAgent() - " + e);
    }
  }


  private void sendLicenseUsage(InetAddress destAddress, int destPort)
  {
    try
    {
	  logger.system_out_write("Processing Query License Usage Request from " + destAddress.getHostAddress());

	  DatagramPacket packet = new DatagramPacket(new byte[66], 66);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~22~");
	  
	  // get the license usage
      HashMap licenses = collectLicenseStatus2(logger);
	  
	  sbuf.append("502-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("single")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("503-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("multi")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("402-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("hwsmartte")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("304-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("tekterm")).pollCount), 5));
	  sbuf.append("~");
	  sbuf.append("621-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("evolvedevice")).pollCount), 5));
	  sbuf.append("~");
	  
	  sbuf.append("PRE-");
	  sbuf.append(StringUtil.right("00000" + Long.toString(((LicenseInfo)licenses.get("hwsmartteprelicensed")).pollCount), 5));


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryLicenseUsage() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryLicenseUsage() - " + e);
    }
  }




  private void sendSessionIdQuery(InetAddress destAddress, int destPort, String request)
  {
    DeviceSession s;
    String sessionId = "";
    String verificationResponse = "N";

    try
    {
      DatagramPacket packet = new DatagramPacket(new byte[14], 14);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);

	  // session ID is in the request from the sender
      sessionId = request.substring(6,11);

	  s = getSession(sessionId);
	  
      // let's determine if this session ID exists on this server
	  if (s != null)
	  {
		if (request.length() == 28)
		{
			if (destAddress.equals(s.getClientAddress()))
			{
				verificationResponse = "Y";
			}
		  	
			verificationResponse = "Y";
		}
		else
		{
			// queries from ports 3771 and 3772 must come from the session's own client address
			if (destPort == 3771 || destPort == 3772)
			{
				if (destAddress.equals(s.getClientAddress()))
				{
					verificationResponse = "Y";
				}
			}
			else
			{
				verificationResponse = "Y";
			}
		}
	  }

	  logger.system_out_write("Results of Query Session ID Request from " + destAddress.getHostAddress() + " for " + sessionId + " is '" + verificationResponse + "'");

	  StringBuffer sbuf = new StringBuffer(14);
	  sbuf.append("A9~05~");
	  sbuf.replace(6,10,(StringUtil.right("00000" + sessionId,5)));
	  sbuf.replace(11,11,"~");
	  sbuf.replace(12,12,verificationResponse);
	  sbuf.replace(13,13,"~");

	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQuerySessionID() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQuerySessionID() - " + e);
    }
  }



  private void sendServerStats(InetAddress destAddress, int destPort)
  {
    try
    {
      DatagramPacket packet = new DatagramPacket(new byte[98], 98);
      packet.setAddress(destAddress);
	  packet.setPort(destPort);


	  StringBuffer sbuf = new StringBuffer();
	  sbuf.append("A9~06~");


	  long uptime = System.currentTimeMillis() - getStartTime();
	  long days, hours, minutes, seconds;

	  days = uptime / 86400000;
	  uptime = uptime - (days * 86400000);
	  hours = uptime / 3600000;
	  uptime = uptime - (hours * 3600000);
	  minutes = uptime / 60000;
	  uptime = uptime - (minutes * 60000);
	  seconds = uptime / 1000;
	  lastCheckTime = 0;
	  lastCheckTime = seconds * 1000;
	  lastCheckTime = lastCheckTime + (minutes * 60000);
	  lastCheckTime = lastCheckTime + (hours * 3600000);
	  lastCheckTime = lastCheckTime + (days * 86400000);

	  sbuf.append(StringUtil.right("0000" + Long.toString(days), 4));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00" + Long.toString(hours), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00" + Long.toString(minutes), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00" + Long.toString(seconds), 2));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("000" + Integer.toString(getActiveSessionCount()), 3));
	  sbuf.append("~");
	  sbuf.append(StringUtil.left(getProtocolVersion(), 3));
	  sbuf.append("~");
	  sbuf.append(StringUtil.left(getServerName() + "          ", 10));
	  sbuf.append("~");
	  if (isInitialized())
	  {
		sbuf.append("A"); 
	  }
	  else
	  {
		sbuf.append("B");
	  }
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000" + Integer.toString(getActiveSessionCount()), 5));
	  sbuf.append("~");
	  sbuf.append(StringUtil.right("00000" + Integer.toString(DeviceManager.getInstance().getManagableCount2(logger)), 5));
	  sbuf.append("~");
	  if (AdminDatabase.getInstance().isReady())
	  {
			sbuf.append("Y");
	  }
	  else
	  {
			sbuf.append("N");
	  }
	  sbuf.append("~");
	  
	  sbuf.append(StringUtil.left(System.getProperty("os.name") + "               ", 15));
	  sbuf.append("~");
	  sbuf.append(StringUtil.left(System.getProperty("os.version") + "          ", 10));
	  sbuf.append("~");
	  sbuf.append(StringUtil.left(getJvmDescription() + "               ", 15));
	  sbuf.append("~");


	  packet.setData(sbuf.toString().getBytes());
      serverSocket.send(packet);
    }
    catch (IOException ie)
    {
	  logger.system_out_write("Harbor Manager: IOException in adminQueryStats() - " + ie);
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminQueryStats() - " + e);
    }
  }


  // the command code is at offset 6 and the session ID at offset 9 of the request
  private void sendDeviceCommand(String command)
  {
    try
    {
	    String action = command.substring(6,8);

		if (!isInitialized() && (isInitialized() || !isShuttingDown()) && !action.equals("07"))
		{
			logger.system_out_write("Server is not licensed for Sending Device Commands, ignoring request.");
		}
		else
		{
			// get the session ID and type of command
		  DeviceSession s = getSession(command.substring(9,14));

		  if (s != null)
		  {
			s.deviceCommand(action);
		  }
		}

    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminSendDeviceCommand(): " + e);
    }
  }



  // the session ID is at offset 6 and the message text starts at offset 12 of the request
 private void sendDeviceMessage(String command)
  {
    
    try
    {
		if (!isInitialized() && (isInitialized() || !isShuttingDown()))
		{
			logger.system_out_write("Server is not licensed for Sending Device Messages, ignoring request.");
		}
		else
		{
			// get the session ID and the text of the message
			String sessionID = command.substring(6,11);
			String content = StringUtil.right(command, command.length() - 12);
	  
			DeviceSession s = getSession(sessionID);
	  
			if (s != null)
			{
				s.adminMessage(content);
			}
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Exception in adminSendMessage(): " + e);
    }
  }
  
  
    private void shareSession(InetAddress clientAddress, int clientPort, String request)
  {
    
    try
    {
		logger.system_out_write("Processing Session Share Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
		
		if (!isInitialized())
		{
			logger.system_out_write("Server is not licensed for Session Sharing, ignoring request.");
		}
		else
		{		
			// get the session ID, the user to share with, and the share allowed flag from the request
			String sessionID = request.substring(6,11);
			String shareUserId = request.substring(12,24);
			boolean shareAllowed = false;
			
			// check to verify that the length of the request is sufficient to include the share allowed flag
			if (request.length() >= 27)
			{
				// "1" means sharing is allowed
				shareAllowed = request.substring(25,26).equals("1");
			}
	  
			DeviceSession s = getSession(sessionID);
	  
			if (s != null)
			{
				// only allow session sharing if the session is still active
				if (s.isAwaitingAck())
				{
					s.setSharedWith(shareUserId);
					s.setShareAllowed(shareAllowed);
				}
			}
		}
		
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminSessionShare() - " + e);
    }
  }
  
  
  private void takeOverSession(InetAddress clientAddress, int clientPort, String request)
  {
    
    try
    {	
		logger.system_out_write("Processing Session Takeover Request from " + clientAddress.getHostAddress() + ": '" + request + "'");
		
		if (!isInitialized())
		{
			logger.system_out_write("Server is not licensed for Session Takeover, ignoring request.");
		}
		else
		{
			DatagramPacket takeoverReply = new DatagramPacket(new byte[6], 6);
			  takeoverReply.setAddress(clientAddress);
			  takeoverReply.setPort(clientPort);
  	        
			// get the session ID and the new owner from the request
			String sessionID = request.substring(6,11);
			String newOwner = request.substring(12,24);
	  
			DeviceSession s = getSession(sessionID);
	  
			if (s != null)
			{
				// only allow session takeover if the session is still active
				if (s.isAwaitingAck())
				{
					// stop the usage tracking on the old device with the old user ID
					if (s.isUsageTrackingEnabled())
					{
						s.getSessionLogger().send_to_log("Recording Usage Tracking session ended for UID " + s.getUserId() + " before Session Takeover.");
						UsageTracker.getInstance().queueSessionEnded(s);
					}
										
					if (s.isUsageTrackingEnabled())
					{
						// statistics are only pushed to the database or both destinations
						if (s.getAuthMode().equals("database") || s.getAuthMode().equals("both"))
						{
							s.getSessionLogger().send_to_log("Harbor Handler pushing session statistics for UID " + s.getUserId() + " before Session Takeover.");
							UsageTracker.getInstance().addStatistics2(s, "");
						}
					}										
					
					s.disconnect(false, false, false, true);
					s.setReady(false);
					s.setPrompt(newOwner);
					
					if (this.isSecureSession())
					{
						s.setSessionCounter(s.getSessionCounter() + 1);
						s.getSessionLogger().send_to_log("Recording Usage Tracking session startup for UID " + s.getUserId() + " after Session Takeover.");
						UsageTracker.getInstance().addSession2(s);
					}
				}
			}
		}
    }
    catch (Exception e)
    {
      logger.system_out_write("Harbor Manager: Exception in adminSessionTakeover() - " + e);
    }
  }
  
  
  // the shutdown request is valid when it carries the uptime value last reported by the statistics reply
  private boolean isShutdownAuthorized(String commandText)
  {
	boolean isValid = false;
  	
  	try
  	{
	    try
	    {
	      if (Long.parseLong(commandText.substring(6,17)) == lastCheckTime)
	      {
	        isValid = true;
	      }
	    }
	    catch (Exception e)
	    {
	      logger.system_out_write("Exception in adminSendMessage(): " + e);
	    }
	}
	finally
	{
		return isValid;
	}
  }


 private void terminateAllSessions()
 {
	 this.removeInactiveSessions2();
	 
    logger.system_out_write("adminTerminateAll(): Processing request to terminate all (" + sessions.size() + ") sessions.");
    this.terminateClient("*ALL");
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
				value = StringUtil.right(requestInfo, requestInfo.length() - 7);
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
			LicenseManager.getInstance().activateLicense(ServerConfig.authenticationPort, null); 
			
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

			if (authCode.equals(StringUtil.left(this.getEspCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
				key = 0x31;  // 1
				this.authorizedAddresses.add(from.getHostAddress());
			} else if (authCode.equals(StringUtil.left(this.getDmoCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
				key = 0x32;  // 2			
				this.authorizedAddresses.add(from.getHostAddress());
			} else if (authCode.equals(StringUtil.left(this.getSdmoCode() + "ZZZZZZZZZZ", 10).toUpperCase())) {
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
			replyData.append(StringUtil.right("00000000" + Long.toHexString(crc2).toUpperCase(), 8));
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
				messageText = StringUtil.right(requestInfo, requestInfo.length() - 16);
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

				DeviceSession espDeviceSession = this.getSession(sessionId2);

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
	
	private void adminDeviceTransferRequest(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Device Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String sessionNo = data.substring(6,11);
			String fileType = data.substring(12,14);
			String fileName = data.substring(15,23).trim();
			String fileExtension = data.substring(24,27).trim();
			String fileNameAndExtension = fileName;

			if (fileExtension.length() > 0) {
				fileNameAndExtension = fileNameAndExtension + "." + fileExtension;
			}

			if (sessions.isEmpty()) {
				logger.system_out_write("Device Transfer Request: No Sessions Exist");
				sendFileTransferResponse(senderIAddress, senderPort, replyPort);
			} else {
				DeviceSession session = getSession(sessionNo);
				if (session == null) {
					logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Found");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else if (!session.isAlive()) {
					logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Active");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else {

					FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());

					if (fileTransfer.getPort() > 0) {
						fileTransfer.setBufferSize(getBufferSize());
						sendFileTransferResponse(senderIAddress, senderPort, fileTransfer.getPort());
						fileTransfer.setBackupPath(fileNameAndExtension);
						String fullName = "files" + File.separator + fileName + "." + session.getDeviceName();
						if (fileExtension.length()>0) {
							fullName = fullName + "." + fileExtension;
						}
						fileTransfer.setPath(fullName.replace(":","."));
						fileTransfer.setDevice(session);
						fileTransfer.start();
					}
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminDeviceTransferRequest(): " + e);
		}
	}

	private void adminDeviceTransferRequestLongName(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Long Name Device Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String sessionNo = data.substring(6,11);
			String fileType = data.substring(12,14);

			long crc = 0;
			try {
				crc = Long.parseLong(data.substring(37,45), 16);
			} catch (Exception e) {
			}
			
			int pathLength = Integer.parseInt(data.substring(46,49));
			String fullPath = data.substring(50,50 + pathLength).trim();
			// MP and MG name a file of their own; it must lie inside the server's folder.
			String serverFolder = new File("").getCanonicalPath() + File.separator;

			if ((fileType.equals("MP") || fileType.equals("MG")) && !new File(fullPath.replace('\\', File.separatorChar)).getCanonicalPath().startsWith(serverFolder)) {
				logger.system_out_write("Device Transfer Request: '" + fullPath + "' is outside the server folder");
				sendFileTransferResponse(senderIAddress, senderPort, replyPort);
			} else if (fileType.equals("MP")) {
				FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
				if (fileTransfer.getPort() > 0) {
					fileTransfer.setBufferSize(getBufferSize());
					String completeName = fullPath.replace('\\', File.separatorChar);
					String directoryName = getDirectoryFromPath(completeName);
					logger.system_out_write("File path: " + directoryName);
					File directory = new File(directoryName);
					if (!directory.isDirectory()) {
						logger.system_out_write("File path does not exist, creating path now.");
						directory.mkdirs();
					}
					directory = null;
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					fileTransfer.setPath(completeName);
					fileTransfer.setExpectedCrc(crc);
					fileTransfer.start();
				}
			} else if (fileType.equals("MG")) {
				FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
				if (fileTransfer.getPort() > 0) {
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					fileTransfer.setPath(fullPath);
					fileTransfer.start();
				}
			} else {

				String fileName = getFileNameFromPath(fullPath);

				if (sessions.isEmpty()) {
					logger.system_out_write("Device Transfer Request: No Sessions Exist");
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
				} else {
					DeviceSession session = getSession(sessionNo);
					if (session == null) {
						logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Found");
						sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					} else if (!session.isAlive()) {
						logger.system_out_write("Device Transfer Request: Session " + sessionNo + " Not Active");
						sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					} else {
						FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());
						if (fileTransfer.getPort() > 0) {
							replyPort = fileTransfer.getPort();
							sendFileTransferResponse(senderIAddress, senderPort, replyPort);
							fileTransfer.setBackupPath(fullPath);
							fileTransfer.setPath("files" + File.separator + fileName + "." + session.getDeviceName() + ".tmp");
							fileTransfer.setExpectedCrc(crc);
							fileTransfer.setDevice(session);
							fileTransfer.start();
						}
					}	
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminDeviceTransferRequestLongName(): " + e);
		}
	}

	private void adminEvolveProvisionNow(InetAddress senderIAddress, int senderPort) {

		logger.system_out_write("Processing Evolve Agent Provision Now Command from "+senderIAddress.getHostAddress());
		new EvolveProvisionNowProcessor(senderIAddress, senderPort).start();
	}

	private void adminExecuteRemoteProgram(InetAddress senderIAddress, int senderPort, String data) {
		try {

			boolean executeImmediately = false;
			boolean terminateOnFailure = false;
			logger.system_out_write("Processing Execute Remote Program Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			String sessionNo = data.substring(6,11);

			if (data.substring(12,13).equals("1")) {
				executeImmediately = true;
			}

			if (data.substring(14,15).equals("1")) {
				terminateOnFailure = true;
			}

			int progNameLength = Integer.parseInt(data.substring(16,18));
			if (progNameLength == 0) {
				progNameLength = data.length()-20;
			}

			if (data.length()-19 < progNameLength) {
				logger.system_out_write("adminExecuteRemoteProgram(): Invalid Program Name Length");
			} else {
				String progName = data.substring(19,19+progNameLength).trim();
				if (!sessions.isEmpty()) {
					DeviceSession session = getSession(sessionNo);
					if (session != null && session.isAlive()) {
						session.sendDosExec(executeImmediately, terminateOnFailure, 
								EspUtility.processSubstitutions(progName, session.getDeviceName().trim(), session.getClientLocalIp(), session.getUsername(), session.getUserId(), 
										session.getMacAddress(),session.getHostName(),logger,new ArrayList()), false, false);
					}
				}
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminExecuteRemoteProgram(): " + e);
		}
	}

	private void adminFileTransferRequest(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing File Transfer Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			int replyPort = 0;

			String fileType = data.substring(6,7);

			String fileName = data.substring(8,63).trim();
			if (data.length()>=134)
				fileName = data.substring(8,111).trim();
			if ((fileType.equals("A")) || (fileType.equals("B")))
				fileName = data.substring(8,163).trim();
			if (fileName.matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
				logger.system_out_write("File Transfer Request: '" + fileName + "' is outside the permitted folders");
				sendFileTransferResponse(senderIAddress, senderPort, 0);
				return;
			}

			if (fileType.equals("S") || fileType.equals("R")) {
				fileName = "deploy" + File.separator + "files" + File.separator + fileName;
				File directory = new File("deploy" + File.separator + "files");
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}
				directory = null;
			} else if (fileType.equals("M") || fileType.equals("N") || fileType.equals("O")) {
				fileName = "manifests" + File.separator + fileName;
				File directory = new File("manifests");
				if (!directory.isDirectory()) {
					directory.mkdirs();
				}
				directory = null;
			} else if (fileName.endsWith(".xml") || fileName.endsWith(".xml.tmp")) {
				if ((!fileType.equals("A")) && (!fileType.equals("B")))
					fileName = "config" + File.separator + fileName;
				if (fileType.equals("P") && fileName.endsWith("espadmin.xml")) {
					active = true;
				} else if (fileType.equals("A") && fileName.endsWith("espadmin.xml.tmp")) {
					active = true;
				}
				if (fileType.equals("P") && fileName.endsWith("esppooladmin.xml")) {
					configChanged = true;
				} else if (fileType.equals("A") && fileName.endsWith("esppooladmin.xml.tmp")) {
					configChanged = true;
				}
				if ((fileType.equals("P") && fileName.endsWith("screenmaps.xml")) || 
					(fileType.equals("A") && fileName.endsWith("screenmaps.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'screenmaps.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
				if ((fileType.equals("G") && fileName.endsWith("smarttiles.xml")) || 
						(fileType.equals("B") && fileName.endsWith("smarttiles.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'smarttiles.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
				if ((fileType.equals("G") && fileName.endsWith("evolveserver.xml")) || 
						(fileType.equals("B") && fileName.endsWith("evolveserver.xml.tmp"))) {
					File checkFile = new File(fileName);
					if (!checkFile.exists()) {
						logger.system_out_write("Processing File Transfer Request: Creating 'evolveserver.xml' for the first time.");
						checkFile.createNewFile();
					}
					checkFile = null;
				}
			} else if (fileType.equals("Z")) {
				fileName = "deploy" + File.separator + fileName;
				File directory = new File("deploy");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
			} else if (fileName.startsWith("TalteLorScreenDump")) {
				String sessionNo = StringUtil.right(fileName,5);
				fileName = "files" + File.separator + fileName + ".txt";
				File directory = new File("files");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
				DeviceSession session = getSession(sessionNo);
				if (session != null) {
					if (session.isAwaitingAck()) {
						if (session.isAclSession()) {
							session.getAclHandler().dumpScreen(false);
						} else if (session.isAltSessionMode()) {
							session.getAltSession().dumpScreen(false);
						} else {
							session.getConnection2().dumpScreen(false);
						}
					}
				}
			} else if (fileName.startsWith("TalteLorScreenMap")) {
				String sessionNo = StringUtil.right(fileName,5);
				fileName = "files" + File.separator + fileName + ".xml";
				File directory = new File("files");
				if (!directory.isDirectory()) {
					directory.mkdir();
				}
				directory = null;
				DeviceSession session = getSession(sessionNo);
				if (session != null) {
					if (session.isAwaitingAck()) {
						if (session.isAclSession()) {
							session.getAclHandler().writeScreenMapXml();
						} else if (session.isAltSessionMode()) {
							session.getAltSession().exportScreenMap();
						} else {
							session.getConnection2().processScreenMapAdmin();
						}
					}
				}
			} else {
				fileName = "logs" + File.separator + fileName;
			}
			long crc = 0;
			if (fileType.equals("Z") && (data.length()>=95)) {
				crc = Long.parseLong(data.substring(86,94), 16);
			}
			FileTransfer fileTransfer = new FileTransfer(logger,fileType,getBootCount(),getCountLimit());

			if (fileType.equals("D") || fileType.equals("R")) {
				boolean response = fileTransfer.deleteFile(fileName);
				int mReplyPort = 0;
				if (response)
					mReplyPort = 1;
				sendFileTransferResponse(senderIAddress, senderPort, mReplyPort);
			} else {		
				if (fileTransfer.getPort() > 0) {
					fileTransfer.setBufferSize(getBufferSize());
					replyPort = fileTransfer.getPort();
					sendFileTransferResponse(senderIAddress, senderPort, replyPort);
					if ((!fileType.equals("A")) && (!fileType.equals("B"))) {
						fileTransfer.setPath(fileName);
						fileTransfer.setExpectedCrc(crc);
					} else {
						File current = new File(fileName);
						fileTransfer.setBackupPath(fileName);
						String oldFileName = "config" + File.separator + current.getName().substring(0,current.getName().length()-4);
						current = null;
						fileTransfer.setPath(oldFileName);
					}
					fileTransfer.start();
				}
			}
		} catch (Exception e) {
			logger.system_out_write("Exception in adminFileTransferRequest(): " + e);
		}
	}

	private void sendFileTransferResponse(InetAddress senderIAddress, int senderPort, int replyPort) {
		DatagramPacket packet;
		StringBuffer dataBuffer;

		try {
			packet = new DatagramPacket(new byte[12], 12);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			dataBuffer = new StringBuffer(12); 
			dataBuffer.append("A9~0B~");
			dataBuffer.replace(6,10,StringUtil.right("00000" + replyPort, 5));
			dataBuffer.replace(11,11,"~");
			packet.setData(dataBuffer.toString().getBytes());
			serverSocket.send(packet);
			packet = null;

		} catch (java.io.IOException mIOException) {
			logger.system_out_write("IOException in adminFileTransferResponse() - " + mIOException);
		} catch (Exception mIOException) {
			logger.system_out_write("Exception in adminFileTransferResponse() - " + mIOException);
		}
	}

	private void adminGetGroups(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,"","",senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}
	
	private void sendGroupListResponse(InetAddress senderIAddress, int senderPort, int replyPort, String responseCode) {
		DatagramPacket packet;
		StringBuffer dataBuffer;

		try {
			packet = new DatagramPacket(new byte[12], 12);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			dataBuffer = new StringBuffer(12); 
			dataBuffer.append("A9~");
			dataBuffer.append(responseCode);
			dataBuffer.append("~");
			dataBuffer.replace(6, 10, StringUtil.right("00000" + replyPort, 5));
			dataBuffer.replace(11,11,"~");
			packet.setData(dataBuffer.toString().getBytes());
			serverSocket.send(packet);
			packet = null;

		} catch (java.io.IOException mIOException) {
			logger.system_out_write("IOException in adminFileTransferResponse() - " + mIOException);
		} catch (Exception mIOException) {
			logger.system_out_write("Exception in adminFileTransferResponse() - " + mIOException);
		}
	}
	
	private void adminGetGroupSubnets(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group Subnet List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			String beginningSubnet = data.substring(8,58).trim();
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,beginningSubnet,"",senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}

		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}
	
	private void adminGetGroupSubnetSessions(InetAddress senderIAddress, int senderPort, String data) {
		try {

			logger.system_out_write("Processing Connection Group Subnet Sessions List Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");

			String requestMode = data.substring(6,7);
			String beginningSubnet = data.substring(8,58).trim();
			String groupName = data.substring(59,74).trim();
			if ((groupName.length()==0) && (data.length()>81)) 
				groupName = data.substring(81,data.length()-1).trim();
			
			ConnectionListHandler listManager = 
				new ConnectionListHandler(logger,requestMode,beginningSubnet,groupName,senderIAddress.getHostAddress());
			if (listManager.getListenPort() > 0) {
				sendGroupListResponse(senderIAddress, senderPort, listManager.getListenPort(),"12");
				listManager.start();
			}
			
		} catch (Exception e) {
			logger.system_out_write("Exception in adminGetGroups(): " + e);
		}
	}

	private void adminGetNextSessionData(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[158], 158);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			DeviceSession session = null;
			if (sessionNo.equals("00000")) {
				logger.system_out_write("Processing Reliable Session List Request from " + senderIAddress.getHostAddress() +
						": '" + data + "'");
			}
			if (sessions.isEmpty()) {
				packet.setData("A9~08~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			// Reply with the first live session after the requested one ("00000" means the first one)
			boolean searchMode = false;
			for (int i=0; i<sessions.size(); i++) {
				session = (DeviceSession)sessions.elementAt(i);
				if (session.isAlive() && !session.getStatus().equals("Terminated")) {
					if (sessionNo.equals("00000"))
						searchMode = true;
					if (searchMode) {
						packet.setData(buildSessionReport(session,"08",senderIAddress.getHostAddress()).toString().getBytes());
						serverSocket.send(packet);
						packet = null;
						return;
					}
					
					if (session.getClientId().equals(sessionNo))
						searchMode = true;
				} 
			}
			
			packet.setData("A9~08~     ~".getBytes());
			serverSocket.send(packet);
			packet = null;
			
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetNextSessionData() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetNextSessionData() - " + exception);
		}
	}

	private void adminGetServerDateTime(InetAddress senderIAddress, int senderPort) {
		try {
			String currentDate = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
			logger.system_out_write("Processing Get Server Date/Time request from " + senderIAddress.getHostAddress() + ": " + currentDate);
			DatagramPacket packet = new DatagramPacket(new byte[21], 21);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			packet.setData(("A9~15~" + currentDate + "~").getBytes());
			serverSocket.send(packet);
			packet = null;
		} catch (Exception exception) {
			logger.system_out_write("Exception in adminGetServerDateTime(): " + exception);
		}
	}
	
	private void adminGetSessionData(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[158], 158);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			logger.system_out_write("Processing Get Session Data Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			if (sessions.isEmpty()) {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			DeviceSession session = getSession(sessionNo);
			
			if (session == null) {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			} else if (session.isAlive() && !session.getStatus().equals("Terminated")) {
				packet.setData(buildSessionReport(session,"0A",senderIAddress.getHostAddress()).toString().getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			} else {
				packet.setData("A9~0A~     ~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetThisSessionData() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetThisSessionData() - " + exception);
		}
	}
	
	private void adminGetSessionUserVariables(InetAddress senderIAddress, int senderPort, String data) {
		try {

			DatagramPacket packet = new DatagramPacket(new byte[516], 516);
			packet.setAddress(senderIAddress);
			packet.setPort(senderPort);
			
			String sessionNo = data.substring(6,11);
			logger.system_out_write("Processing Get Session User Variables Request from " + senderIAddress.getHostAddress() +
					": '" + data + "'");
			if (sessions.isEmpty()) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
				packet = null;
				return;
			}
			
			DeviceSession session = getSession(sessionNo);
			
			if (session == null) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
			} else if (!session.isAlive()) {
				packet.setData("A9~1A~~".getBytes());
				serverSocket.send(packet);
			} else {
				StringBuffer dataString = new StringBuffer();
				dataString.append("A9~1A~");
				for (int i=0; i<=9; i++) {
					dataString.append(session.getKeyEntry(i).trim() + "~");
				}
				packet.setData(dataString.toString().getBytes());
				serverSocket.send(packet);
			}
		} catch (IOException ioException) {
			logger.system_out_write("TalteLor Manager: IOException in adminGetThisSessionUserVariables() - " + ioException);
		} catch (Exception exception) {
			logger.system_out_write("TalteLor Manager: Exception in adminGetThisSessionUserVariabled() - " + exception);
		}
	}

	private void adminSendMnemonicCommand(String data) {
		try {

			if (!isInitialized() && (isInitialized() || !isShuttingDown())) {
				logger.system_out_write("Server is not licensed for Sending Mnemonic Commands, ignoring request.");
				return;
			}
			
			String sessionString = data.substring(6,11);
			String mnemonicText = StringUtil.right(data,data.length()-12);
			
			if (mnemonicText.equals("[taltelor menu]") || mnemonicText.startsWith("[call")) {
				logger.system_out_write("The mnemonic command '" + mnemonicText + "' is not allowed. Ignoring request to Send Mnemonic Command.");
				return;
			}
			
			DeviceSession session = getSession(sessionString);
			
			if (session == null) {
				logger.system_out_write("Requested Session " + sessionString + " was not found. Ignoring request to Send Mnemonic Command.");
			} else {
				if (session.isAwaitingAck()) {
					if (session.isAclSession()) {
						session.sendMnemonic(mnemonicText,false);
					} else if (session.isAltSessionMode()) {
						session.sendTaclMnemonic(mnemonicText,false);
					} else {
						session.sendMnemonicCommand(mnemonicText,false);
					}
				} else {
					logger.system_out_write("Session " + sessionString + " is not running a telnet session. Ignoring request to Send Mnemonic Command.");
				}
			}
					
		} catch (Exception exception) {
			logger.system_out_write("Exception in adminSendMnemonicCommand(): " + exception);
		}
	}

  // ============================================================
  // Client-related methods
  // ============================================================
  private void clientStartSession(InetAddress newClientAddress,
      int newClientPort, String connectionInfo, char binaryHexMode) {
    boolean validInfo = true;
    boolean useExisting = false;
    boolean foundExisting = false;
    String sessionID = "";
    String foundHostIP = "";
    String macAddress = "";
    String macAddr1m = "";
    String macAddr2m = "";
    String macAddr3m = "";
    String macAddr4m = "";
    String macAddr5m = "";
    String baseHostIP = "";
    String HostIP = "";
    String ipAddress = "";
    String licenseUID = "";
    String pcFlags = "";
    String productCode = "";
    int serviceVersion = 0;
    String serviceText = "";
    String edition = "";
    boolean preLicensed = false;
    boolean trustedHost = false;
    boolean isOther = false;
    boolean isCient = false;
    int ipVersion = 0;

    try {
      if( newClientAddress instanceof Inet6Address ) {
        ipVersion = 1;  // IPV6
      }

      logger.system_out_write(
          "Processing Connection Request from " +
          newClientAddress.getHostAddress() + " Port " +
          newClientPort + " '" + connectionInfo + "'");

      if( binaryHexMode == 'A' ) {

        // Validate the request format
        if( connectionInfo.charAt(2) == delimiter &&
            connectionInfo.charAt(8) == delimiter &&
            connectionInfo.charAt(24) == delimiter ) {

          // Extract the requested Session ID and Host IP
          sessionID = connectionInfo.substring(3, 8).trim();
          HostIP = connectionInfo.substring(9, 24).trim();

          if( ipVersion == 0 ) {
            if( (HostIP.endsWith(".255")) || (HostIP.endsWith(".000")) ||
                (HostIP.endsWith(".00")) || (HostIP.endsWith(".0")) ) {
              validInfo = false;
              logger.system_out_write(
                  "TalteLor Manager rejecting broadcast to this server at " + HostIP);
            }
          }
          if( validInfo && ipVersion == 1 ) {
            if( connectionInfo.length() >= 193 ) {
              HostIP = connectionInfo.substring(101, 146).trim();

              if( HostIP.toLowerCase().startsWith("ff") ) {
                validInfo = false;
                logger.system_out_write(
                    "TalteLor Manager rejecting multicast originating from " + HostIP);
              }
            }
          }
          if( validInfo ) {
            // extract MAC Address
            if( connectionInfo.length() >= 38 ) {
              macAddress = connectionInfo.substring(25, 37).trim();  // 12-digit MAC Address of client
            }

            // extract PC Flags Field
            if( connectionInfo.length() >= 47 ) {
              pcFlags = connectionInfo.substring(38, 46).trim();
            }

            // extract Product Code
            if( connectionInfo.length() >= 58 ) {
              productCode = connectionInfo.substring(47, 57).trim();
            }

            // extract Service Version
            if( connectionInfo.length() >= 74 ) {
              serviceText = connectionInfo.substring(69, 73).trim();

              try {
                serviceVersion = Integer.parseInt(serviceText);
              } catch( Exception e ) {
                logger.system_out_write("Invalid serviceVersion found in data");
              }
            }

            // extract Client Host Address
            baseHostIP = newClientAddress.getHostAddress();

            if( connectionInfo.length() >= 90 ) {
              ipAddress = connectionInfo.substring(74, 89).trim();  // Base Client IP

              if( ipAddress.equals("127.0.0.1") ) {
                ipAddress = baseHostIP;
              }
            } else {
              ipAddress = baseHostIP;
            }

            // extract Edition Field
            if( connectionInfo.length() >= 99 ) {
              edition = connectionInfo.substring(90, 98).trim();
            }

            // extract the client flag character
            if( connectionInfo.length() >= 101 ) {
              preLicensed = connectionInfo.substring(99, 100).equals("H");
              isOther = connectionInfo.substring(99, 100).equals("h");
              isCient = connectionInfo.substring(99, 100).equals("t");
            }

            // extract IPV6 Host Address
            if( ipVersion == 1 ) {
              if( connectionInfo.length() >= 193 ) {
                ipAddress = connectionInfo.substring(147, 192).trim();
              }
            }

            if( macAddress.equals("000000000000") || macAddress.length() == 0 ) {
              licenseUID = convertIpToUid(ipAddress);
            } else {
              licenseUID = macAddress;
            }

            if( (pcFlags.equals("00000000")) &&
                (productCode.equals("ESPWIN32") ||
                    productCode.equals("SLADMIN")) &&
                authorizedAddresses.indexOf(baseHostIP) >= 0 ) {
              trustedHost = true;

            }

            foundHostIP = HostIP;
            logger.system_out_write("Connection Request is to host " + foundHostIP);
            if( natOutsideList.size() > 0 ) {
              try {
                int nat = natOutsideList.indexOf(foundHostIP);
                if( nat >= 0 ) {
                  foundHostIP = (String) activeRequests.get(nat);
                  logger.system_out_write(
                      "One-to-One NAT Host IP converted to " + foundHostIP);
                }
              } catch( Exception e ) {
                logger.system_out_write(
                    "EspLinkManager One-to-One NAT: Error looking up outsideNAT: " +
                    e);
              }
            }

            if( (isReadOnly()) && sessionID.equals("00000") ) {
              if( !isAlertsEnabled() && !preLicensed ) {
                logger.system_out_write(
                    "Attempting to locate orphaned session for session ID of '" +
                    sessionID + "' and Client UID " + licenseUID);
                sessionID = findSessionIdByClient(licenseUID, true);
                if( sessionID.equals("00000") ) {
                  logger.system_out_write(
                      "No orphaned session found for device with Client UID " + licenseUID);
                } else {
                  logger.system_out_write(
                      "Orphaned session ID '" + sessionID + "' found for device with Client UID " +
                      licenseUID);
                }
              } else {
                if( preLicensed ) {
                  logger.system_out_write(
                      "Orphaned session detection not supported for pre-licensed devices.");
                } else {
                  logger.system_out_write(
                      "Orphaned session detection not supported when multi-session license is installed.");
                }
              }
            }

            DeviceSession existingSession = getSession(sessionID);

            // Aggressive Orphaned Session Detection
            if( isReadOnly() && (existingSession == null) ) {
              if( !isAlertsEnabled() && !preLicensed ) {
                logger.system_out_write(
                    "Attempting to aggressively locate orphaned session for Client UID " +
                    licenseUID);
                sessionID = findSessionIdByClient(licenseUID, true);
                if( sessionID.equals("00000") ) {
                  logger.system_out_write(
                      "No orphaned session found for device with Client UID " + licenseUID);
                } else {
                  logger.system_out_write(
                      "Orphaned session ID '" + sessionID + "' found for device with Client UID " +
                      licenseUID);
                }

                existingSession = getSession(sessionID);
              } else {
                if( preLicensed ) {
                  logger.system_out_write(
                      "Aggressive orphaned session detection not supported for pre-licensed devices.");
                } else {
                  logger.system_out_write(
                      "Aggressive orphaned session detection not supported when multi-session license is installed.");
                }
              }
            }

            if( !(existingSession == null) ) {
              try {

                if( existingSession.isAwaitingAck() ) {
                  logger.system_out_write(
                      "Connection request contains active session ID '" + sessionID + "'");
                } else {
                  logger.system_out_write(
                      "Connection request contains inactive session ID '" + sessionID + "'");
                }

                boolean sameDevice = false;
                if( licenseUID.length() > 0 &&
                    existingSession.getPrompt().equals(licenseUID) ) {
                  sameDevice = true;
                }
                // Without a client UID, fall back to comparing the client IP address
                if( !sameDevice && licenseUID.length() == 0 &&
                    existingSession.getClientAddress().getHostAddress().equals(baseHostIP) ) {
                  sameDevice = true;
                }
                if( sameDevice ) {
                  if( existingSession.isAwaitingAck() ||
                      existingSession.isPendingClose() ||
                      existingSession.isWaiting() ) {
                    if( existingSession.isAccepted() ) {
                      logger.system_out_write(
                          "Restorable Connection Request detected for Session " + sessionID +
                          " and Device IP " + baseHostIP);
                      existingSession.restoreConnection2(foundHostIP, HostIP, newClientAddress,
                          newClientPort, ipAddress);
                      logger.system_out_write("Connection restored for client at " +
                          existingSession.getClientAddress().getHostAddress() +
                          " Port " + existingSession.getLastPort() +
                          " with existing Session ID " + existingSession.getClientId());
                      if( isSuspended() ) {
                        logger.alert_write("information",
                            "Connection restored for client at IP " +
                            existingSession.getClientAddress().getHostAddress(),
                            "The device has been reconnected to an existing session, resuming their processing exactly where they left off.");
                      }
                      return;
                    } else {
                      logger.system_out_write(
                          "Connection in process so request ignored for client at " +
                          existingSession.getClientAddress().getHostAddress() +
                          " Port " + existingSession.getLastPort());
                      return;
                    }
                  } else {
                    logger.system_out_write(
                        "Terminating inactive session ID '" + sessionID + "'");
                    existingSession.terminate(false);
                  }
                }
              } catch( Exception e ) {
                logger.system_out_write(
                    "TalteLor Manager Exception in clientStartSession(): " + e);
                logger.system_out_write(
                    "TalteLor Manager unable to use existing session, starting new session");
              }
            }

            if( !(agentThread == null) ) {
              if( !agentThread.isAlive() ) {
                logger.system_out_write(
                    "Detected Interval Thread is not alive... restarting.");
                agentThread = null;
                agentThread = new PoolIntervalThread();
                agentThread.start();
              }
            } else {
              logger.system_out_write(
                  "Detected Interval Thread is null... restarting.");
              agentThread = new PoolIntervalThread();
              agentThread.start();
            }

            loadConfig(false, false);

            if( maintenanceMode == false && authRequired == true ) {
              maintenanceMode = authRequired;
              logger.system_out_write(
                  "Server is now running in Maintenance Mode");
              logger.alert_write("critical",
                  "Server is now running in Maintenance Mode",
                  "No futher sessions will be allowed to start.");
            } else {
              if( maintenanceMode == true && authRequired == false ) {
                maintenanceMode = authRequired;
                logger.system_out_write("Server has ended Maintenance Mode");
                logger.alert_write("critical",
                    "Server has ended Maintenance Mode",
                    "Sessions will now be allowed to start.");
              }
            }

            loadPoolConfig("config/esppooladmin.xml", false);

            checkReloadConfig2();
            if( demoActive == true ) {
              LicenseManager.getInstance().activateLicense(authenticationPort, logger);
              if( !(LicenseManager.getInstance().getAuthKey().equals("DEMOMODE")) ) {
                demoActive = false;
                demoExpired = false;
                logger.system_out_write("TalteLor Demonstration Mode has ended and server is now using licensing for S/N:" +
                    getServerName() + ".");
              }
            }

            if( authRequired && !trustedHost ) {
              validInfo = false;
              logger.system_out_write(
                  "Connection Request ignored while the Server is in Maintenance Mode");
            } else {
              boolean alertsWasEnabled = isAlertsEnabled();
              checkDualSessionLicensing2();
              if( !alertsWasEnabled && isAlertsEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for Multi Sessions");
              }
              if( alertsWasEnabled && !isAlertsEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for Multi Sessions");
              }

              boolean recordingWasEnabled = isRecordingEnabled();
              checkHoneywellSmartTELicensing2();
              if( !recordingWasEnabled && isRecordingEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for Honeywell SmartTE Powered by TalteLor");
              }
              if( recordingWasEnabled && !isRecordingEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for Honeywell SmartTE Powered by TalteLor");
              }

              boolean poolWasEnabled = isPoolEnabled();
              checkSmartTEKLicensing2();
              if( !poolWasEnabled && isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for TalteLor SmartTEK");
              }
              if( poolWasEnabled && !isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for TalteLor SmartTEK");
              }

              if( !isAlertsEnabled() && isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is licensed for TalteLor SmartTEK so Multi Sessions is allowed");
                alertsEnabled = true;
              }

              boolean monitorWasEnabled = isInitialized();
              setCheckAlive(LicenseManager.getInstance().isFullMode());
              if( !monitorWasEnabled && isInitialized() ) {
                logger.system_out_write(
                    "Server is now running Advanced Session Management");
              }
              if( monitorWasEnabled && !isInitialized() ) {
                logger.system_out_write(
                    "Server is now running Basic Terminal Emulation");
              }

              boolean managementEnabled = isShuttingDown();
              setAutoStart(LicenseManager.getInstance().isKeyLoaded());
              if( !managementEnabled && isShuttingDown() ) {
                logger.system_out_write(
                    "Server is now running a Device Management License");
              }

              DeviceSession sharedSession = getSharedSession(licenseUID);
              if( !(sharedSession == null) ) {
                useExisting = true;
              }

              String secondSessionLabel = "";
              boolean secondSession = false;
              boolean multiSession = false;
              if( !useExisting ) {
                if( preLicensed ) {
                  secondSessionLabel = cleanUIDSessions2(licenseUID);
                  if( secondSessionLabel.endsWith("MULTI") ) {
                    secondSessionLabel = secondSessionLabel.substring(0, 5);
                  }
                } else if( !isAlertsEnabled() &&
                    !isPoolEnabled() &&
                    !isRecordingEnabled() &&
                    LicenseManager.getInstance().getEvolvedSeats() <= 0 ) {
                  if( canUseSingleSession() ) {
                    cleanMACSessions2(licenseUID);
                  } else {
                    if( isAutoRestart() ) {
                      cleanIPSessions2(baseHostIP);
                    }
                  }
                } else {
                  secondSessionLabel = cleanUIDSessions2(licenseUID);
                  secondSession = secondSessionLabel.length() > 0;
                  if( secondSessionLabel.endsWith("MULTI") ) {
                    multiSession = true;
                    secondSessionLabel = secondSessionLabel.substring(0, 5);
                  }
                }
              }

              if( !useExisting && !secondSession ) {
                sharedSession = getPartnerSession(licenseUID);
                foundExisting = !(sharedSession == null);
                useExisting = foundExisting;
                if( foundExisting && sharedSession.isDisconnected() ) {
                  sharedSession = null;
                  foundExisting = false;
                  useExisting = false;
                }
              }

              if( getEncoding().toLowerCase().equals("*default") ) {
                logger.send_to_log(
                    "Session will use the default JRE encoding.");
              } else {
                try {
                  String dummyText = "Test";
                  byte[] dummyBytes = dummyText.getBytes(getEncoding());
                  logger.send_to_log("Session will use the specified '" +
                      getEncoding() + "' JRE encoding.");
                } catch( UnsupportedEncodingException e ) {
                  logger.send_to_log(
                      "Session has detected that this JRE does not support the requested '" +
                      getEncoding() + "' JRE encoding. The default JRE encoding will be used.");
                  logger.alert_write("warning",
                      "Session has detected that this JRE does not support the requested '" +
                      getEncoding() + "' JRE encoding.",
                      "This condition could affect the ability of TalteLor to support color emulation, depending upon the OS language environment");
                  setCharset("*default");
                }
              }
              int clonedSessions;
              if( preLicensed ) {
                // Add to the prelicensed sessions counter
                clonedSessions = getBytesWritten() + 1;
                listenerThread.updateMaxPrelicensedSessions(clonedSessions);

                logger.system_out_write("Creating prelicensed session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("Prelicensed Sessions are now " + clonedSessions);

              } else if( multiSession ) {
                clonedSessions = 999;
                logger.system_out_write("Creating multi session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("First Sessions are now " + getSessionLimit());
                logger.system_out_write("Multi Sessions are now " + getBytesRead());

              } else if( secondSession ) {
                clonedSessions = getBytesRead() + 1;
                listenerThread.updateMaxMultiSessions(clonedSessions);
                logger.system_out_write("Creating second session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("First Sessions are now " + getSessionLimit());
                logger.system_out_write("Multi Sessions are now " + clonedSessions);

              } else {
                if( !useExisting ) {
                  logger.system_out_write("Creating first session for client at " +
                      newClientAddress.getHostAddress() + " Port " +
                      newClientPort);

                } else {
                  if( sharedSession.isMonitorActive() == true ) {
                    logger.system_out_write("Creating monitor session for client at " +
                        newClientAddress.getHostAddress() + " Port " +
                        newClientPort);
                  } else {
                    logger.system_out_write("Creating shared session for client at " +
                        newClientAddress.getHostAddress() + " Port " +
                        newClientPort);
                  }
                }

                if( !isAlertsEnabled() && !isPoolEnabled() && !isRecordingEnabled() ) {
                  clonedSessions = getActiveSessionCount() + 1;
                  listenerThread.updateMaxSingleSessions(clonedSessions);
                  logger.system_out_write("Seats in use are now " + clonedSessions);
                  clonedSessions--;
                } else {
                  clonedSessions = getSessionLimit() + 1;
                  listenerThread.updateMaxSingleSessions(clonedSessions);
                  logger.system_out_write("First Sessions are now " + clonedSessions);
                  logger.system_out_write("Multi Sessions are now " + getBytesRead());
                  if( isRecordingEnabled() ) {
                    logger.system_out_write("Hny TE Sessions in use " + getMessageCount());
                  }

                  if( isPoolEnabled() ) {
                    logger.system_out_write("SmartTEK Sessions in use " + getIdleCount());
                  }
                  clonedSessions--;
                }
              }

              DeviceSession clientSession =
                  new DeviceSession(serverSocket, newClientAddress,
                      foundHostIP, HostIP, newClientPort, generateSessionId(),
                      ipAddress, resolveAccessLevel(ipAddress),
                      getRetryCount(),
                      isRunning(),
                      getLifetime(), clonedSessions, licenseUID,
                      pcFlags, productCode);
              if( !(clientSession == null) ) {
                clientSession.setKeepAlive(isKeepAlive());
                clientSession.setErrorCount(getErrorCount());
                clientSession.setSessionLimit(getRequestCount());
                clientSession.setCharQueue(getActiveUsers());
                clientSession.setClientBuild(Integer.toString(serviceVersion));
                clientSession.setAllowMultiSessions(isAlertsEnabled());
                clientSession.setLicenseMode(secondSessionLabel);

                clientSession.setDataTraceEnabled(secondSession);
                clientSession.setSecondaryName(getLogDirectory());
                clientSession.setAuthCount(getPartnerCount());
                clientSession.setIdTimeout(getClientCount());
                clientSession.setAuditLogger(auditLogger);
                clientSession.setQueueSize(getBlockSize());
                clientSession.setRetryCount2(getRetryCount2());
                clientSession.setTrafficClass(activeCount);
                clientSession.setSingleSessionAllowed(canUseSingleSession());
                clientSession.setDynamicNatSupport(isClosing());
                clientSession.setEncoding(getEncoding());
                clientSession.setListeners(sessions);
                clientSession.setBlowfishKeys(encryptKeys);
                clientSession.setKeyRotationMinutes(keyRotationInterval);
                clientSession.setAllowUnencrypted(allowUnencrypted);
                clientSession.setClientOption(edition);
                clientSession.setTerminalMode(isTerminalMode());
                clientSession.setSecureSession(isSecureSession());
                clientSession.setAuthMode(getEncryptionType());
                clientSession.setConnected(isConnected());
                clientSession.setMacAddress(macAddress);
                clientSession.setUsageTrackingEnabled(isCacheEnabled());
                clientSession.setPreLicensed(preLicensed);
                clientSession.setTrustedHost(trustedHost);
                clientSession.setFlagLowerH(isOther);
                clientSession.setSpecialFlag(isCient || trustedHost);
                clientSession.setIdleCount(getIdleCount());
                clientSession.setQueueLength(getQueueLength());

                clientSession.setMessageCount(getMessageCount() + 1);
                clientSession.setSessionTotal(getSessionTotal());
                clientSession.setRetryCount(getMaxRetries());
                clientSession.setGraylist(addressInUse);

                if( demoExpired ) {
                  clientSession.setLicenseMode("DEXP");
                }
                if( demoActive && !demoExpired ) {
                  Date currentTimestamp = new Date();
                  long currentTime = currentTimestamp.getTime();
                  long minutesLeft = (14400000L - (currentTime - startTime)) / 60000L;
                  clientSession.setLicenseMode("DEMO" + Long.toString(minutesLeft));
                }

                if( useExisting ) {

                  clientSession.setSharedSession(true);
                  if( sharedSession.isPartnerFlag() ) {
                    clientSession.setSlotIndex(sharedSession.getLinkedHandler().getSlotIndex());
                  } else if( sharedSession.hasParent() ) {
                    clientSession.setSlotIndex(sharedSession.getLinkedHandler().getSlotIndex());
                  } else {
                    clientSession.setSlotIndex(sharedSession.getSlotIndex());
                  }
                  clientSession.setSlotIndex(sharedSession.getSlotIndex());
                  clientSession.setMonitorActive(sharedSession.isMonitorActive());

                  if( clientSession.isMonitorActive() ) {
                    clientSession.setSessionDescription("Monitor: " + sharedSession.getClientId());
                  } else {
                    clientSession.setSessionDescription("Share w/" + sharedSession.getClientId());
                  }

                  clientSession.setSharedMode(sharedSession.isShareAllowed());
                  clientSession.setActiveHost(sharedSession.getActiveSession());
                  clientSession.setTclSession(sharedSession.getTclSession());
                  clientSession.setVtclSession(sharedSession.getVtclSession());

                  sharedSession.setCommand("");
                  sharedSession.setMonitorActive(false);

                  // Link the partner sessions to each other
                  if( foundExisting ) {
                    sharedSession.setParentSession(clientSession);
                    sharedSession.setPartnerFlag(true);
                    sharedSession.setInteractive(this.advancedMode);
                    sharedSession.setApiPartner(partnerFlagA);

                    clientSession.setParentSession(sharedSession);
                    clientSession.setPartnerFlag(true);
                    clientSession.setReceiving(sslRequired);
                    clientSession.setInteractive(partnerAdvancedMode);
                    clientSession.setApiPartner(partnerFlagB);
                    clientSession.setSessionDescription("Partner w/" + sharedSession.getClientId());
                  }

                }

                clientSession.start();

                sessions.addElement(clientSession);

                logger.system_out_write("Connection established for client at " +
                    clientSession.getClientAddress().getHostAddress() +
                    " Port " + clientSession.getLastPort() +
                    " using new Session ID " + clientSession.getClientId());
              }
            }
          }
        } else {
          logger.system_out_write( "Invalid Connection Request Delimiters");
        }
      } else {
        logger.system_out_write(
            "Connection Request not available in Binary Format");
      }
    } catch( Exception e ) {
      logger.system_out_write(
          "TalteLor Manager Exception in clientStartSession(): " + e);
    }
  }

  private void clientTerminateSession(String sessionID, boolean oldEnded,
      String endReasoning) {
    DeviceSession clientSession;
    try {
      if( !sessions.isEmpty() ) {
        for( int i = 0; i < sessions.size(); i++ ) {
          clientSession = (DeviceSession) sessions.elementAt(i);

          if( !(clientSession == null) ) {
            if( clientSession.isAlive() ) {
              if( clientSession.getClientId().equals(sessionID) ||
                  sessionID.equals("*ALL") ) {
                boolean stopping = clientSession.isTerminatePending();
                if( !stopping ) {

                  if( clientSession.isAwaitingAck() ) {
                    Reporter.getInstance().sendTelnetEnd(
                        clientSession.getClientId(),
                        clientSession.getDeviceId(), endReasoning);
                  }
                  Reporter.getInstance().sendSessionEnd(
                      clientSession.getClientId(), clientSession.getDeviceId(),
                      clientSession.getDeviceModel(), endReasoning);
                  clientSession.setEnded(true);
                }

                if( !sessionID.equals("*ALL") ) {
                  clientSession.terminate();
                }
                clientSession.terminate(oldEnded);

                if( !sessionID.equals("*ALL") ) {
                  break;
                }
              }
            }
          }
        }
      }
    } catch( Exception e ) {
      logger.system_out_write("Exception in clientTerminateSession(): " + e);
    }
  }
	
	public HashMap collectLicenseStatus2(TalteLorLogger logger3) {
		HashMap map = new HashMap();
		try {
			// Runs before any count is read, so the totals below reflect the session list after
			// this call.
			cleanUIDSessions2("");
			int majorSessionTotal=LicenseManager.getInstance().getSingleSeats();
			int iqInstanceTotal=LicenseManager.getInstance().getMultiSeats();
			
			int idledWorkerTotal=getMessageCount();
			int nonWorkerTotal= getIdleCount();
			int overflowConnectionTotal=getSessionTotal();
			int exceededValue2=0;
			int maxConcurrentValue=0;
			int multiSessionAvailable=0;
			int byteUsage2=0;
			int byteUsage4=0;			
			
			if (this.isAlertsEnabled()) {
				multiSessionAvailable=majorSessionTotal-iqInstanceTotal;
				exceededValue2=this.getSessionLimit();
				byteUsage2=this.getBytesRead();
				
				// The session limit less bytes read is capped at the seats left after multi seats;
				// any excess is moved into the second feature's poll count. Example: single 10,
				// multi 4, limit 9, read 2 gives 7, capped to 6 with 1 overflow, so the second
				// count is 2+1=3.
				maxConcurrentValue=exceededValue2-byteUsage2;
				if (maxConcurrentValue>multiSessionAvailable) {
					byteUsage4=maxConcurrentValue-multiSessionAvailable;
					maxConcurrentValue=multiSessionAvailable;					
				}				
			} else {
				maxConcurrentValue=this.getActiveSessionCount();
			}//if
			
			LicenseInfo licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.authenticationPort, logger3);
			licenseInfo.setPollCount(maxConcurrentValue);
			map.put(licenseInfo.getName(), licenseInfo);
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.dualSessionFeature, logger3);
			licenseInfo.setPollCount(byteUsage2+byteUsage4);
			map.put(licenseInfo.getName(), licenseInfo);
			
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.honeywellTeFeature, logger3);
			licenseInfo.setPollCount(idledWorkerTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.authPort, logger3);
			licenseInfo.setPollCount(nonWorkerTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			licenseInfo = LicenseManager.getInstance().getLicenseInfo(this.auditPort, logger3);
			licenseInfo.setPollCount(overflowConnectionTotal);
			map.put(licenseInfo.getName(), licenseInfo);		
	
			// This entry has no license lookup; it is built locally with zero values and carries
			// only the bytes-written count.
			licenseInfo = new LicenseInfo("hwsmartteprelicensed", 0L, 0L, 0L, 0L, 0L);
			licenseInfo.setPollCount(this.getBytesWritten());
			map.put(licenseInfo.getName(), licenseInfo);		

		} catch (Exception e) {
			logger3.system_out_write("Exception in collectLicenseStatus(): " + e);
		}//try
		return map;
	}//collectLicenseStatus2
	
	
	private void configureStdOutErrLogs() {
		if (this.isRedirectEnabled()) {
			try {
				// Opened in append mode, so each reconfiguration adds to the existing log instead
				// of truncating it.
				FileOutputStream fos = new FileOutputStream("logs/TalteLorStdOut.log",true);
				PrintStream oldOut = System.out;
				System.setOut(new PrintStream(fos));
				oldOut.close();
				System.out.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, TalteLorStdOut.log file is restarted.");
			} catch (IOException e) {
				System.out.println("TalteLorManager.configureStdOutErrLogs(): Unable to change System.out to TalteLorStdOut.log");
			}			
			try {
				FileOutputStream fos = new FileOutputStream("logs/TalteLorStdErr.log",true);
				PrintStream oldErr = System.err;
				System.setErr(new PrintStream(fos));
				oldErr.close();
				System.err.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, TalteLorStdErr.log file is restarted.");
			} catch (IOException e) {
				// System.err could not be replaced, so the failure is reported on System.out,
				// which may already point at the new file.
				System.out.println("TalteLorManagerconfigureStdOutErrLogs(): Unable to change System.err to TalteLorStdErr.log");
			}
		} else {
			// Each closing message is written before its stream is replaced, so it reaches the old
			// destination and not the discarded one.
			System.out.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, shutting down TalteLorStdOut.log file.");			
			PrintStream oldOut = System.out;
			System.setOut(new NullPrintStream());
			oldOut.close();
			System.err.println((new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS")).format(new Date()) + " - Configuration updated, shutting down TalteLorStdErr.log file.");			
			PrintStream oldErr = System.err;
			System.setErr(new NullPrintStream());
			oldErr.close();
		}		
	}//configureStdOutErrLogs
	
	private String convertIpToUid(String address) {
		try {
			if(address.contains(":")) {
				// IPv6 address: strip the colons and keep the last 12 characters, zero-padded on the left.
				address = address.replace(":", "");
				String rString = ("000000000000"+address);

				// Example: "fe80::1" becomes "fe801", padded to "000000000000fe801", and the last
				// 12 characters give "0000000fe801".
				address = rString.substring(rString.length()-12);
				return address;
			}
			StringTokenizer stringtokenizer = new StringTokenizer(address, ".");
			// Anything that is not exactly four dotted parts yields ""; a non-numeric part throws
			// and is also turned into "" by the catch.
			if (stringtokenizer.countTokens() != 4) {
				return "";
			}//if
			return Long.toString(((Integer.parseInt(stringtokenizer.nextToken()) * 256 + Integer.parseInt(stringtokenizer.nextToken())) * 256 + Integer.parseInt(stringtokenizer.nextToken())) * 256L + Integer.parseInt(stringtokenizer.nextToken()));
		} catch (Exception e) {
			logger.system_out_write("convertIPtoUID Exception: " + e);
			return "";
		}//try
	}//convertIpToUid

	protected static int countDeviceGroupSessions2(TalteLorLogger  logger2, String argDevGroup) {
		// Holds the shared vector's lock for the whole scan so its size cannot change between the
		// size check and elementAt.
		synchronized (sessions) {
			DeviceSession session = null;		
			int count=0;
	
			try {
				if (!sessions.isEmpty()) {			
					for (int i = 0; i < sessions.size(); i++) {
						session = (DeviceSession)sessions.elementAt(i);
						if (session != null) {
							if (session.isAlive()) {
								// A null argDevGroup never matches; a session whose group is null
								// throws, and the count gathered so far is returned.
								if (session.getGroup().equals(argDevGroup)) {
									count++;
								}
							}						
						}
					}
				}
			} catch(Exception e) {
				logger2.system_out_write("Exception in countDeviceGroupSessions(): " +e);
			}			
			return count;
		}//synchronized
	}//countDeviceGroupSessions

	protected void countIqActivityDetails(TalteLorLogger logger2) {
		long procStartTime=System.currentTimeMillis();
		HashMap userMap=new HashMap(sessions.size());
		HashMap deviceMap=new HashMap(sessions.size());	
		
		DeviceSession session = null;		
		String userNameX="";
		int userCountX=0;
		int deviceCountX=0;
		String uniqueKeyX="";
		String connectionIDX="";
		long lastActivityX=0;
		long time2=0;
		
		try {
			// Reset all result slots first so a run with fewer than three users or devices, or no
			// sessions, leaves no entries from the previous run.
			clientAddresses[0]="";
			clientAddresses[1]="";
			clientAddresses[2]="";
			lastResponses[0]="";
			lastResponses[1]="";
			lastResponses[2]="";		
			leastByteSummaries[0]="";
			leastByteSummaries[1]="";
			leastByteSummaries[2]="";
			leastSessionSummaries[0]="";
			leastSessionSummaries[1]="";
			leastSessionSummaries[2]="";
			
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check alive sessions...
					if ((session != null)&&(session.isAlive()&&(!session.isTerminatePending())&&(!session.isDisconnected())&&(!session.isTrustedHost())&&(!session.getStatus().equals("Terminated"))&&(session.isAccepted()))) {
						userNameX = session.getUsername().trim();
						if (userNameX.equalsIgnoreCase("[unidentified]")) {
							userNameX = "";
						}//if

						uniqueKeyX = session.getPrompt();
						connectionIDX = session.getClientId();
						lastActivityX = session.getStartTime();
						
						// update userMap regardless of value of deviceGroup.
						if (userNameX.length() > 0) {
							if (!userMap.containsKey(userNameX)) {
								userMap.put(userNameX, uniqueKeyX+connectionIDX+lastActivityX);
								userCountX++;
							} else {							
								// Stored values are SLUID+connectionId+lastActivity, so this
								// assumes key and id together are exactly 17 characters; any other
								// length breaks the parse and the catch below ends the whole pass
								// with the arrays only partly filled.
								time2=Long.parseLong(((String)userMap.get(userNameX)).substring(17));
								if (lastActivityX>time2) {	
									userMap.remove(userNameX);
									userMap.put(userNameX, uniqueKeyX+connectionIDX+lastActivityX);
								}//if
							}//if
						}//if

						if (!deviceMap.containsKey(uniqueKeyX)) {
							deviceMap.put(uniqueKeyX, connectionIDX+lastActivityX);
							deviceCountX++;
						} else {		
							// Device values are connectionId+lastActivity, so this assumes every
							// connection id is exactly 5 characters long.
							time2=Long.parseLong(((String)deviceMap.get(uniqueKeyX)).substring(5));					
							if (lastActivityX>time2) {
								deviceMap.remove(uniqueKeyX);
								deviceMap.put(uniqueKeyX, connectionIDX+lastActivityX);
							}//if
						}//if
					}
				}//for
				

				
				long maxLast2=0;
				long maxLast3=0;
				long maxLast4=0;
				long minLast2=Long.MAX_VALUE;
				long minLast3=Long.MAX_VALUE;
				long minLast4=Long.MAX_VALUE;
				if (userCountX>0) {
					Iterator itr = userMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=Long.parseLong(((String)pairs.getValue()).substring(17));
						// Keeps the three latest timestamps in descending order, shifting older
						// entries down a slot. Strict comparison means a tie with a slot falls
						// through to the next slot rather than displacing it.
						if (time2>maxLast2) {
							maxLast4=maxLast3;
							maxLast3=maxLast2;
							maxLast2=time2;	
							lastResponses[2]=lastResponses[1];
							lastResponses[1]=lastResponses[0];
							// Each slot holds "user~key+id+time"; slots stay "" when fewer than
							// three users were found.
							lastResponses[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast3) {
							maxLast4=maxLast3;
							maxLast3=time2;	
							lastResponses[2]=lastResponses[1];
							lastResponses[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast4) {
							maxLast4=time2;	
							lastResponses[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
						
						// Mirror of the block above for the three oldest timestamps; minimums
						// start at Long.MAX_VALUE so the first entry always lands in slot 0.
						if (time2<minLast2) {
							minLast4=minLast3;
							minLast3=minLast2;
							minLast2=time2;
							leastSessionSummaries[2]=leastSessionSummaries[1];
							leastSessionSummaries[1]=leastSessionSummaries[0];
							leastSessionSummaries[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast3) {
							minLast4=minLast3;
							minLast3=time2;
							leastSessionSummaries[2]=leastSessionSummaries[1];
							leastSessionSummaries[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast4) {
							minLast4=time2;	
							leastSessionSummaries[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
					}//while
				}//if
				
				maxLast2=0;
				maxLast3=0;
				maxLast4=0;
				minLast2=Long.MAX_VALUE;
				minLast3=Long.MAX_VALUE;
				minLast4=Long.MAX_VALUE;
				if (deviceCountX>0) {
					Iterator itr = deviceMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=Long.parseLong(((String)pairs.getValue()).substring(5));
						if (time2>maxLast2) {
							maxLast4=maxLast3;
							maxLast3=maxLast2;
							maxLast2=time2;	
							clientAddresses[2]=clientAddresses[1];
							clientAddresses[1]=clientAddresses[0];
							clientAddresses[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast3) {
							maxLast4=maxLast3;
							maxLast3=time2;	
							clientAddresses[2]=clientAddresses[1];
							clientAddresses[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2>maxLast4) {
							maxLast4=time2;	
							clientAddresses[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if
						
						if (time2<minLast2) {
							minLast4=minLast3;
							minLast3=minLast2;
							minLast2=time2;	
							leastByteSummaries[2]=leastByteSummaries[1];
							leastByteSummaries[1]=leastByteSummaries[0];
							leastByteSummaries[0]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast3) {
							minLast4=minLast3;
							minLast3=time2;	
							leastByteSummaries[2]=leastByteSummaries[1];
							leastByteSummaries[1]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						} else if (time2<minLast4) {
							minLast4=time2;	
							leastByteSummaries[2]=((String)pairs.getKey())+"~"+((String)pairs.getValue());
						}//if						
					}//while
				}//if
			}//if
			long runMillis=System.currentTimeMillis()-procStartTime;
			if (this.getMaxIdleTime()==2) {
				logger2.system_out_write("TalteLorManager.countIQActivityDetails() completed in "+runMillis+"ms.");
			}
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQActivityDetails(): " +e);
		}//try
	}//countIQActivityDetails

	protected String countIqInteractions(TalteLorLogger logger2) {
		DeviceSession session = null;
		long totalInbound=0;
		long totalOutbound=0;
		
		try {
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check active sessions...
					if ((session != null) && (session.isAlive())) {
						// Only the first non-null counter set is used, in primary, secondary,
						// tertiary order. Inbound is the key-press count, outbound the scan count
						// (iq_device_interaction shows them as Key Press and Scan).
						if (session.getAltSession() != null) {
							// If the outbound read throws after the inbound one succeeded, that
							// session's inbound value is still counted.
							try {							
								totalInbound += session.getAltSession().getKeyCount();
								totalOutbound += session.getAltSession().countScreens();
							} catch(Exception e) {
								// ignore
							}//try
						} else if (session.getAclHandler() != null) {
							try {						
								totalInbound += session.getAclHandler().countKeys();
								totalOutbound += session.getAclHandler().countScreens();
							} catch(Exception e) {
								// ignore
							}//try
						} else if (session.getConnection2() !=null) {
							try {						
								totalInbound += session.getConnection2().getEventCount();
								totalOutbound += session.getConnection2().getIdleSince();
							} catch(Exception e) {
								// ignore
							}//try
						}//if
					}
				}//for
			}//if
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQInteractions(): " +e);
		}//try
		// Result format is "inbound~outbound", e.g. "120~95".
		return Long.toString(totalInbound)+"~"+Long.toString(totalOutbound);		
	}//countIQInteractions
	
	protected void countIqWorkers(TalteLorLogger logger2) {
		long procStartTime=System.currentTimeMillis();
		HashMap userMap=new HashMap(sessions.size());
		HashMap deviceMap=new HashMap(sessions.size());		
		DeviceSession session = null;		
		String userNameX="";
		int userCountX=0;
		int deviceCountX=0;
		String uniqueKeyX="";
		long time2=0;
		long cutOffTime=0;
		
		try {
			// Fields are zeroed before counting; if the scan throws, they keep the partial counts
			// reached.
			this.state=0;
			this.inactiveDeviceCount=0;
			this.activeWorkerTotal=0;
			this.inactiveWorkerTotal=0;
			this.activeSessionCount=0;
			this.checkInterval=0;
			
			// activity within the last hour counts as active
			cutOffTime=System.currentTimeMillis()-3600000;
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					// we only check alive sessions...
					if ((session != null)&&(session.isAlive()&&(!session.isTerminatePending())&&(!session.isDisconnected())&&(!session.isTrustedHost())&&(!session.getStatus().equals("Terminated"))&&(session.isAccepted()))) {
						userNameX = session.getUsername().trim();
						// An unidentified user is excluded from the worker counts but still
						// counted as a device by its SLUID.
						if (userNameX.equalsIgnoreCase("[unidentified]")) {
							userNameX = "";
						}//if

						uniqueKeyX = session.getPrompt();
						time2 = session.getStartTime();
						
						// Sessions are counted one by one here, while workers and devices below
						// are counted once each using their latest activity.
						if (time2>cutOffTime) {
							activeSessionCount++;
						} else {
							checkInterval++;
						}//if
						
						// update userMap regardless of value of deviceGroup.
						if (userNameX.length() > 0) {
							if (!userMap.containsKey(userNameX)) {
								userMap.put(userNameX, new Long(time2));
								userCountX++;
							} else {
								if (time2>((Long)userMap.get(userNameX)).longValue()) {
									userMap.remove(userNameX);
									userMap.put(userNameX, new Long(time2));
								}//if
							}//if
						}//if

						if (!deviceMap.containsKey(uniqueKeyX)) {
							deviceMap.put(uniqueKeyX, new Long(time2));
							deviceCountX++;
						} else {							
							if (time2>((Long)deviceMap.get(uniqueKeyX)).longValue()) {
								deviceMap.remove(uniqueKeyX);
								deviceMap.put(uniqueKeyX, new Long(time2));
							}//if
						}//if
					}
				}//for
				
				if (userCountX>0) {
					Iterator itr = userMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();
						time2=((Long)pairs.getValue()).longValue();
						if (time2>cutOffTime) {
							this.activeWorkerTotal++;
						} else {
							this.inactiveWorkerTotal++;
						}//if
					}//while
				}//if
				if (deviceCountX>0) {
					Iterator itr = deviceMap.entrySet().iterator();
					while (itr.hasNext()) {
						Map.Entry pairs = (Map.Entry)itr.next();						
						time2=((Long)pairs.getValue()).longValue();
						if (time2>cutOffTime) {
							// The state field receives the active device count and checkInterval
							// the inactive session count, matching the log lines below.
							this.state++;
						} else {
							this.inactiveDeviceCount++;
						}//if
					}//while
				}//if
			}//if
			long runMillis=System.currentTimeMillis()-procStartTime;
			// Verbose counts and timing are logged only when getMaxIdleTime() returns 2.
			if (this.getMaxIdleTime()==2) {
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.activeWorkerTotal+" active and "+this.inactiveWorkerTotal+" inactive workers.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.state+" active and "+this.inactiveDeviceCount+" inactive devices.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() counted "+this.activeSessionCount+" active and "+this.checkInterval+" inactive sessions.");
				logger2.system_out_write("TalteLorManager.countIQWorkers() completed in "+runMillis+"ms.");
			}
		} catch(Exception e) {
			logger2.system_out_write("Exception in countIQWorkers(): " +e);
		}//try
	}//countIQWorkers
	
	protected void disableDeviceManagement2(String arg2) {
		DeviceSession session = null;
			
		try {
			if (!sessions.isEmpty()) {			
				for (int i = 0; i < sessions.size(); i++) {
					session = (DeviceSession)sessions.elementAt(i);
					if (session != null) {
						// Every session with a matching address is disabled, not just the first
						// one.
						if (arg2.equals(session.getClientLocalIp())) {
							session.setEnabled(false);
						}//if
					}
				}//for
			}//if
		} catch(Exception e) {
			logger.system_out_write("Exception in disableDeviceManagement(): " +e);
		}//try
	}//disableDeviceManagement

	public Vector getSessions() {
		// Returns the shared static vector itself, so changes made by a caller are seen by every
		// user of this class.
		return sessions;
	}

	private void loadAddressInUse() {		
		BufferedReader br = null;
		addressInUse="";
		String strLine=null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream("addressinuse.txt")));
			// Only the first line is used, trimmed; if the file is missing or empty, addressInUse
			// stays "".
			while ((strLine = br.readLine()) != null) {
				addressInUse=strLine.trim();
				break;
			}//while		
		} catch(Exception e) {
		} finally {
			if (br != null) {
				try {
					br.close();
					br=null;
				} catch(Exception e) {}//ignore
			}//if
		}//try
	}//loadAddressInUse
	
	protected int getMaxRetries2() {
		return this.maxRetries;
	}
	
	protected String getMode() {
		return this.alertMode;
	}
	
	protected int getDelaySeconds() {
		return this.delaySeconds;
	}
	
	private int getBufferSize() {
			return this.bufferSize2;
	}
	
	private String getEspCode() {
		String result="";
		// Values longer than 10 characters hold the shift count after the tenth character, which
		// is applied to the first 10; a non-numeric suffix throws NumberFormatException to the
		// caller. Shorter values are returned unchanged.
		if (this.espCode.length()>10) {
			int rnd=Integer.parseInt(StringUtil.right(this.espCode, this.espCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtil.left(this.espCode,10),rnd);
		} else {
			result=this.espCode;
		}//if
		return result;		
	}//getEspCode

	private int getCountLimit() {
		return this.backlog;
	}
	
	private int getBootCount() {
		return this.bootCount;
	}//getBootCount
	
	protected String getLicenseCode() {
		String result="";
		// Only an 11-character value is accepted, so the shift is a single digit; every "Z" is
		// removed from the result and any other length yields "".
		if (this.licenseCode.length()==11) {
			int rnd=Integer.parseInt(StringUtil.right(this.licenseCode, this.licenseCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtil.left(this.licenseCode,10),rnd);
			result=result.replaceAll("Z", "");		
		} else {
			result="";
		}//if
		return result;
	}//getLicenseCode

	protected String getSerialCode() {
		String result="";
		if (this.activationCode.length()==11) {
			int rnd=Integer.parseInt(StringUtil.right(this.activationCode, this.activationCode.length()-10));
			result=EspUtility.shiftCharacters(StringUtil.left(this.activationCode,10),rnd);
			result=result.replaceAll("Z", "");	
			// Same rule as getLicenseCode, with the result also lower-cased.
			result=result.toLowerCase();
		} else {
			result="";
		}//if
		return result;
	}//getSerialCode

	private String getDmoCode() {
		String result="";
		if (this.dbName.length()>10) {
			int rnd=Integer.parseInt(StringUtil.right(this.dbName, this.dbName.length()-10));
			result=EspUtility.shiftCharacters(StringUtil.left(this.dbName,10),rnd);
		} else {
			result=this.dbName;
		}//if
		return result;		
	}//getDmoCode
	
	private String getSdmoCode() {
		String result="";
		if (this.authKey.length()>10) {
			int rnd=Integer.parseInt(StringUtil.right(this.authKey, this.authKey.length()-10));
			result=EspUtility.shiftCharacters(StringUtil.left(this.authKey,10),rnd);
		} else {
			result=this.authKey;
		}//if
		return result;		
	}//getSdmoCode
	
	// Delays outside 50 .. batchSize2 / 2 fall back to 50
	private void setPollDelay(int delay) {
		if (delay < 50 || delay > batchSize2 / 2) {
			delay = 50;
		}
		pollDelay = delay;
	}
	
	private void setSecureSession(boolean secureSession) {
		this.secureSession = secureSession;
	}
	
	private void setProtocolVersion(String protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	// Unknown targets are treated as "none"
	private void setLogTarget(String logTarget) {
		if (!logTarget.equals("log") && !logTarget.equals("database") && !logTarget.equals("both") && !logTarget.equals("none")) {
			logTarget = "none";
		}
		this.logTarget = logTarget;
	}
	
	private void setIdleTimeoutSetting(String idleTimeoutSetting) {
		this.idleTimeoutSetting = idleTimeoutSetting;
	}
	
	private void setSendViaMail(boolean sendViaMail) {
		this.sendViaMail = sendViaMail;
	}
	
	private void setAutoShutdown(boolean enabled) {
		autoShutdown = enabled;
	}
	
	private void setCacheEnabled(boolean cacheEnabled) {
		this.cacheEnabled = cacheEnabled;
	}
	
	private void setWindowCycling(String windowCycling) {
		this.windowCycling = windowCycling;
	}
	
	private void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	private int getBlockSize() {
		return blockSize;
	}
	
	public void shutDown(String reason) {
		// Report the shutdown only once
		if (trapShutdown && !shutdownTrapped) {
			Reporter.getInstance().sendServerEnd(reason);
			shutdownTrapped = true;
		}
		logger.system_out_write("shutDown(): Processing request to shut down server.");
		terminateAllSessions();
		running = false;
		listenerThread.enabled = false;
		listenerThread.interrupt();
		// Closing the socket ends the receive that the serve loop waits in, so the loop sees running.
		this.serverSocket.close();
	}
	
	//
	// Handles a single TalteLor Administrator request on its own TCP port.
	//
	protected class AdministrationThread extends Thread {

		
		private int itemCount = 0;
		private String requestCode = "";
		private String requestArgs = "";
		private ServerSocket serverSocket;
		private int chunkLimit = 1024;
		
		//
		// Opens the listening socket, either on a random port or on the first
		// free port of the configured range.
		//
		public AdministrationThread(TalteLorLogger logger, String requestCode, String requestArgs) {
			super("TalteLor Administration Handler");
			
			try {
				
				this.requestCode = requestCode;
                this.requestArgs = requestArgs;
                
                chunkLimit = getBufferSize();
                
                int startTCPPort = getBootCount();
                int endTCPPort = getCountLimit();
                
                // If connection interval not set, then assign random port
                if ((startTCPPort == 0) && (endTCPPort == 0)) {
                	logger.send_to_log("TalteLorAdministration requesting random TCP port");
                
                	serverSocket = new ServerSocket(0);
            	} else {
            		
            		logger.send_to_log("TalteLorAdministration attempting to open a socket on a TCP port between " + String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort));  
                
	                // Otherwise, scan for available port in specified range
	                for(int tryPort = startTCPPort; tryPort <= endTCPPort; tryPort++) {
	                	try {
	                		
	                		serverSocket = new ServerSocket(tryPort);
	                		
	                		break;
	                		
	                	} catch (BindException bx) {
	                		
	                		// If the exception is not because of a port in use, this we want to log the 
	                		// exception, because it may indicate a network problem.
	                		//
	                		if (bx.getMessage().toLowerCase().indexOf("in use") < 0) {
	                			logger.system_out_write("TalteLorAdministration Bind Exception on Port " + String.valueOf(tryPort) + " - " + bx);
	                		} else {
	                		
	                			if (tryPort < endTCPPort) {
	                				
	                				continue;
	                				
	                			} else {
	                				
	                				logger.system_out_write("TalteLorAdministration could not Create Socket - No further ports available between " +
	                										String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort) + ", attempting random port");
	                				
	                				// No further ports are available - attempt a random port
	                				serverSocket = new ServerSocket(0);
	                			}
	                		}
	                			
	                	} catch (SocketException soe) {
	                		
	                		// Log all socket exceptions, since port is not in use
	                		logger.system_out_write("TalteLorAdministration Socket Exception on Port " + String.valueOf(tryPort) + " - " + soe);
	                		
	                	} catch (UnknownHostException uhe) {
	                		
	                		// Log all unknown host exceptions - this is an unexpected error, and indicates 
	                		// a network problem.
	                		logger.system_out_write("TalteLorAdministration Unknown Host Exception - " + uhe);
	                
	                		break;               		
	                	}
	                }
            	}
            		            	
            	setItemCount(serverSocket.getLocalPort()); 
            	
            	logger.system_out_write("TalteLorAdministration started and listening on port " + 
            							String.valueOf(getItemCount()));

            } catch (IOException io) {
            	logger.system_out_write("IOException in TalteLorAdministration() - " + io);
            	
            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorAdministration() - " + e);
            }
            
		}
		
		//
		// run() is used to process requests for a single administration connection.
		//
		@Override
		public void run() {
			
			try {
				logger.send_to_log("TalteLorAdministration Waiting " + String.valueOf(5000 / 1000) + " seconds for connection from Administrator...");

                serverSocket.setSoTimeout(5000);
                
                Socket socket = serverSocket.accept();
				
				logger.send_to_log("TalteLorAdministration Connection from Administrator is accepted.");
			
				//
				// Check the request code, and call the appropriate
				// method to process this request
				//
				// authenticate[A]
				// change password[X]
				// get user info[G]
				// update user info[E]
				// update group[U]
				// get user connection info[I]
				// get user origin info[O]
				// list users[L]
				// list groups[M]
				// change status[S]
				// update origin IP's[P]
				// update connection filters[J]
				// delete user[D]
				// delete group [H]
				// create group [N]
                // create user [C]
                //
                if (requestCode.equals("A")) {
                    
                	processAuthenticationRequest2(socket);
                    
                } else if (requestCode.equals("X")) {
                    
                	processChangePasswordRequest2(socket);
                    
                } else if (requestCode.equals("G")) {
                    
                	getUserInfo(socket);
                    
                } else if (requestCode.equals("E")) {
                    
                	updateUserInfo(socket);
                    
                } else if (requestCode.equals("U")) {
                    
                	updateGroup(socket);
                	
                } else if (requestCode.equals("I")) {
                    
                	getUserConnectionInfo(socket);
                    
                } else if (requestCode.equals("O")) {
                    
                	getUserOriginInfo(socket);
                    
                } else if (requestCode.equals("L")) {
					
					listUsers(socket);
					
				} else if (requestCode.equals("M")) {
					
					listGroups(socket);
					
				} else if (requestCode.equals("S")) {
					
					processChangeStatus2(socket);
					
				} else if (requestCode.equals("P")) {
					
					updateOriginIPs(socket);
					
				} else if (requestCode.equals("J")) {
					
					updateConnectionFilters(socket);
					
				} else if (requestCode.equals("D")) {
					
					deleteUser(socket);
					
				} else if (requestCode.equals("H")) {
					
					processDeleteGroup2(socket);
					
				} else if (requestCode.equals("N")) {
					
					processCreateGroup2(socket);
					
                } else if (requestCode.equals("C")) {

                    processCreateUser2(socket);
                
                } 
                
                socket.close();
                serverSocket.close();
                
            } catch (IOException ioex) {
            	logger.system_out_write("IOException in TalteLorAdministration.run(): " + ioex);

            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorAdministration.run(): " + e);
            } finally {
            	EspUtility.closeQuietly(serverSocket);
            }
		}
		
		//
		// Sends the result string to the TalteLor Administrator in chunks of
		// chunkLimit characters, waiting for a one-byte acknowledgement after each.
		//
		private void returnResults4(String results, Socket socket) {
			DataInputStream in = null;
			OutputStream out = null;
			
			try {
				
				logger.send_to_log("returnResults: Returning info...");
				
	            in   = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	            out = socket.getOutputStream();
	            
	            int subStringIndex=0;
	            boolean serverFinished=false;
	            String temp;
	            
	            while (!serverFinished) {
	            	if (subStringIndex+chunkLimit <= results.length()) {
	            		temp=results.substring(subStringIndex, subStringIndex+chunkLimit);
	            		if (subStringIndex+chunkLimit == results.length()) serverFinished=true;
	            		subStringIndex=subStringIndex+chunkLimit;
	            	} else {
	            		temp=results.substring(subStringIndex,results.length());
	            		serverFinished=true;
	            	}
	            	StringBuffer sb = new StringBuffer();
	            	sb.append("A9");
	            	sb.append("~"); 
	            	sb.append("19");
	            	sb.append("~");
	                sb.append(temp);
	                
	            	out.write(sb.toString().getBytes(),0,sb.length());
	            	out.flush();
	            	in.readByte();	
	            }              
                
                // Close Output and Input Streams
                out.close();
                out = null;
                in.close();
                in = null;
  
			} catch (Exception e) {
				logger.system_out_write("Exception in returnResults(): " + e);
			}
		}
		
		//
		// processAuthenticationRequest() is used to authenticate a user and a password, before
		// an administrator can issue any other relevant TalteLor Administrator commands.
		//
		private void processAuthenticationRequest2(Socket socket) {
			logger.send_to_log("processAuthenticationRequest: Starting....");
			
			// Reload the configuration in case it has changed
			loadConfig(true, false);
			
			checkReloadConfig2();
			
			EvolveConfiguration.getInstance().loadConfiguration(EvolveDataQueue.getInstance().getLogger(), false);

			// Check the license if it has changed
			LicenseManager.getInstance().activateLicense(authenticationPort, null);
			
			boolean mode = isInitialized();
			
			setCheckAlive(LicenseManager.getInstance().isFullMode());
			
			if(!mode && isInitialized()) logger.system_out_write("Server is now running Advanced Session Management");
			if(mode && !isInitialized()) logger.system_out_write("Server is now running Basic Terminal Emulation");
			
			boolean deviceMode = isShuttingDown();
			
			setAutoStart(LicenseManager.getInstance().isKeyLoaded());
			if(!deviceMode && isShuttingDown()) logger.system_out_write("Server is now running a Device Management License");
			
            String userName = "";
            String password;
            String authenticationReply = "";
            
            String replyString = "";
            
            int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "E~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    // Extract Password from request
                    password = EspUtility.decryptXor(requestArgs.substring(itemIndex[1] + 1, itemIndex[2]), 2, logger);
                    
                    logger.send_to_log("processAuthenticationRequest: Authenticating user '" + userName + "'...");
                    
                    // Authenticate the User against the admin database
                    authenticationReply = AdminDatabase.getInstance().authenticateUser2(userName, password, socket.getInetAddress().getHostAddress()) + "~";
                    
                    // Successful login?
                    if (authenticationReply.startsWith("A~") || authenticationReply.startsWith("X~")) {
						String incomingIp = socket.getInetAddress().getHostAddress();
						
						if (authorizedAddresses.indexOf(incomingIp) >= 0) {
							logger.send_to_log("processAuthenticationRequest: IP: " + incomingIp + " is already authorized");
						} else {
							logger.send_to_log("processAuthenticationRequest: Adding authorized IP: " + incomingIp);
							
							authorizedAddresses.add(incomingIp);
						}
                    }
                    
                    replyString = authenticationReply;
                }
                
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processAuthenticationRequest(): " + tooLarge);
                
            }
        }
		
        //
        // processChangePasswordRequest() is used in order to change a user's password.
        //
        private void processChangePasswordRequest2(Socket socket) {
			logger.send_to_log("processChangePasswordRequest: Starting....");
			
			String userName;
			String password1;
			String password2 = "";
			
			String changePasswordReply;
			
			String replyString;
			
			int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
				if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    // Extract Password from request
                    password1 = EspUtility.decryptXor(requestArgs.substring(itemIndex[1] + 1, itemIndex[2]), 2, logger);
                    
                    logger.send_to_log("processChangePasswordRequest: Changing password for user '" + userName + "'...");
                    
                    // Change User's Password in the admin database
                    changePasswordReply = "0~" + AdminDatabase.getInstance().changePassword2(userName, password1) + "~";
                    
                    replyString = changePasswordReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processChangePasswordRequest(): " + tooLarge);
                
            }
        }
		
		//
		// processChangeStatus() is used in order to update the status of a certain user.
		//
		private void processChangeStatus2(Socket socket) {
			logger.send_to_log("processChangeStatus: Starting....");
			
			String userName;
			String userStatus;
			
			String updateUserStatusReply;
			
			String replyString;
			
			int[] itemIndex = new int[3];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 2) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if ((itemIndex[1] <= itemIndex[0]) || (itemIndex[2] <= itemIndex[1])) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1,itemIndex[1]), 1, logger);
                    
                    // Extract User Status from request
                    userStatus = requestArgs.substring(itemIndex[1] + 1, itemIndex[2]);
                    
                    logger.send_to_log("processChangeStatus: Changing status for user '" + userName + "' to '" + userStatus + "'...");
                    
                    // Change User's Status in the admin database
                    updateUserStatusReply = "0~" + AdminDatabase.getInstance().changeUserStatus2(userName, userStatus) + "~";
                    
                    replyString = updateUserStatusReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);
                                
            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processChangeStatus(): " + tooLarge);
            }
		}
		
		//
        // processCreateUser() is used in order to create a new TalteLor user.
        //
        private void processCreateUser2(Socket socket) {
			logger.send_to_log("processCreateUser: Starting....");
			
			String userName;
			String password2 = "";
			
			String createUserReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0])  {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract User Name from request
                    userName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processCreateUser: Creating user '" + userName + "'...");
                    
                    // Create User in the admin database
                    createUserReply = "0~" + AdminDatabase.getInstance().createUser2(userName) + "~";
                    
                    replyString = createUserReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processCreateUser(): " + tooLarge);
                
            }
        }
		
        //
        // processDeleteGroup() is used in order to delete a TalteLor group.
        //
        private void processDeleteGroup2(Socket socket) {
			logger.send_to_log("processDeleteGroup: Starting....");
			
			String groupName;
			String password2 = "";
			
			String deleteGroupReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
			
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0]) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract Group Name from request
                    groupName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processDeleteGroup: Deleting group '" + groupName + "'...");
                    
                    // Delete Group in the admin database
                    deleteGroupReply = "0~" + AdminDatabase.getInstance().deleteGroup2(groupName) + "~";
                    
                    replyString = deleteGroupReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
                logger.system_out_write("Exception in processDeleteGroup(): " + tooLarge);
                
            }
        }
        
        //
        // processCreateGroup() is used in order to create a new TalteLor group.
        //
        private void processCreateGroup2(Socket socket) {
			logger.send_to_log("processCreateGroup: Starting....");
			
			String groupName;
			
			String createGroupReply;
			
			String replyString;
			
			int[] itemIndex = new int[2];
            
            try {
                // locate the '~' delimiters of the request
                
                int tildaCount = 0;
                
                for(int i = 0; i < requestArgs.length(); i++) {
                	if(requestArgs.charAt(i) == '~') {
                		itemIndex[tildaCount++] = i;
                		
                		if(tildaCount > 1) break;
                	}
                }
                
                // If invalid request received, then immediately return an error
                if (itemIndex[1] <= itemIndex[0]) {
                    
                    replyString = "0~ERROR: Invalid Request~";
                    
                } else {
                    
                    // Extract Group Name from request
                    groupName = EspUtility.decryptXor(requestArgs.substring(itemIndex[0] + 1, itemIndex[1]), 1, logger);
                    
                    logger.send_to_log("processCreateGroup: Creating group '" + groupName + "'...");
                    
                    // Create Group in the admin database
                    createGroupReply = "0~" + AdminDatabase.getInstance().createGroup2(groupName) + "~";
                    
                    replyString = createGroupReply;
                }
                
                // Return results to the Administrator
                returnResults4(replyString, socket);

            } catch (Exception tooLarge) {
                
            	logger.system_out_write("Exception in processCreateGroup(): " + tooLarge);
                
            }
		}


    private void deleteUser(Socket socket) {
      logger.send_to_log("processDeleteUser: Starting....");
      try {

        int tildePositions[] = new int[2];
        String messageCommand = "";
        int j = 0;

        // Locate the '~' delimiters around the user name
        for (int k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processDeleteUser: Deleting user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().deleteUser2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processDeleteUser(): " + ex);
      }
    }


    private void getUserInfo(Socket socket) {
      logger.send_to_log("processGetUserInfo: Starting....");

      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + EspUtility.encryptXor(AdminDatabase.getInstance().getUserAccountInfo2(userName), 1, logger) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processChangeStatus(): " + ex);
      }
    }


    private void getUserConnectionInfo(Socket socket) {
      logger.send_to_log("processGetUserConnectionInfo: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserConnectionInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().getUserConnectionInfo2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserConnectionInfo(): " + ex);
      }
    }


    private void getUserOriginInfo(Socket socket) {
      logger.send_to_log("processGetUserOriginInfo: Starting....");

      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[2];

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 1) break;
          }
        }

        if (tildePositions[1] > tildePositions[0]) {
          String userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          logger.send_to_log("processGetUserOriginInfo: Collecting info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().getUserOriginInfo2(userName) + "~";
        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserOriginInfo(): " + ex);
      }
    }


    private void listGroups(Socket socket) {
      logger.send_to_log("processListGroups: Starting....");
      try {

        String messageCommand = "";

        messageCommand = "0~" + AdminDatabase.getInstance().listGroups2() + "~";

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processListGroups(): " + ex);
      }
    }


    private void listUsers(Socket socket) {
      logger.send_to_log("processListUsers: Starting....");
      try {

        String messageCommand = "";

        messageCommand = "0~" + EspUtility.encryptXor(AdminDatabase.getInstance().listUsers2(), 1, logger) + "~";

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processGetUserInfo(): " + ex);
      }
    }


    private void updateGroup(Socket socket) {
      logger.send_to_log("processUpdateGroup: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[3];
        String userName;
        String permissions;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 2) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          permissions = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);

          logger.send_to_log("processUpdateGroup: Updating group '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateGroup2(userName, permissions) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateGroup(): " + ex);
      }
    }


    private void updateUserInfo(Socket socket) {
      logger.send_to_log("processUpdateUserInfo: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[5];
        String userName;
        String userStatus;
        String userPassword;
        String userPrivileges;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 4) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1] && tildePositions[3] > tildePositions[2] && tildePositions[4] > tildePositions[3]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          userStatus = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);
          userPassword = requestArgs.substring(tildePositions[2] + 1, tildePositions[3]);
          userPrivileges = requestArgs.substring(tildePositions[3] + 1, tildePositions[4]);

          logger.send_to_log("processUpdateUserInfo: Updating info for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserAccountInfo2(userName, userStatus, userPassword, userPrivileges) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateUserInfo(): " + ex);
      }
    }


    private void updateOriginIPs(Socket socket) {
      logger.send_to_log("processUpdateOriginIPs: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[3];
        String userName;
        String ipAddresses;
        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 2) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          ipAddresses = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);

          logger.send_to_log("processUpdateOriginIPs: Updating Origin IPs for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserOriginIPs2(userName, ipAddresses) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateOriginIPs(): " + ex);
      }
    }


    private void updateConnectionFilters(Socket socket) {

      logger.send_to_log("processUpdateConnectionFilters: Starting....");
      try {

        String messageCommand = "";
        int k = 0;
        int j = 0;
        int tildePositions[] = new int[5];
        String userName;
        String userPipePolicy;
        String userPortPolicy;
        String userPorts;

        j = 0;
        for (k = 0; k < requestArgs.length(); k++) {
          if (requestArgs.charAt(k) == '~') {
            tildePositions[j++] = k;
            if (j > 4) break;
          }
        }

        if (tildePositions[1] > tildePositions[0] && tildePositions[2] > tildePositions[1] && tildePositions[3] > tildePositions[2]&& tildePositions[4] > tildePositions[3]) {

          userName = EspUtility.decryptXor(requestArgs.substring(tildePositions[0] + 1, tildePositions[1]), 1, logger);
          userPipePolicy = requestArgs.substring(tildePositions[1] + 1, tildePositions[2]);
          userPortPolicy = requestArgs.substring(tildePositions[2] + 1, tildePositions[3]);
          userPorts = requestArgs.substring(tildePositions[3] + 1, tildePositions[4]);

          logger.send_to_log("processUpdateConnectionFilters: Updating Connection Filters for user '" + userName + "'...");
          messageCommand = "0~" + AdminDatabase.getInstance().updateUserConnectionFilters2(userName, userPipePolicy, userPortPolicy, userPorts) + "~";

        }
        else {
          messageCommand = "0~ERROR: Invalid Request~";
        }

        returnResults4(messageCommand, socket);
      }
      catch (Exception ex) {
        logger.system_out_write("Exception in processUpdateConnectionFilters(): " + ex);
      }
    }


    public int getItemCount() {
      return this.itemCount;
    }

    private void setItemCount(int newItemCount) {
      this.itemCount = newItemCount;
    }

	}
	
	//
	// Handles a single device usage tracking request on its own TCP port.
	//
	protected class UsageTrackingThread extends Thread {
        
        private String requestType = "";
        private int port = 0;
        private ServerSocket serverSocket;
		private int chunkSize = 1024;
        private String userName = "";
        
        //
        // Opens the listening socket, either on a random port or on the first
        // free port of the configured range.
        //
        public UsageTrackingThread(TalteLorLogger logger, String requestType, String userName) {
            super("TalteLor Usage Tracking Handler");
            
            try {
                
                this.requestType = requestType;
                this.userName = userName;
                
                chunkSize = getBufferSize();
                
                int startTCPPort = getBootCount();
                int endTCPPort = getCountLimit();
                
                // If connection interval not set, then assign random port
                if ((startTCPPort == 0) && (endTCPPort == 0)) {
                	logger.send_to_log("TalteLorUsageTracking requesting random TCP port");
                	
                    serverSocket = new ServerSocket(0);
                    
                } else {
                	
                	logger.send_to_log("TalteLorUsageTracking attempting to open a socket on a TCP port between " +
                						String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort));   
                    
	                // Otherwise, scan for available port in specified range
	                for(int tryPort = startTCPPort; tryPort <= endTCPPort; tryPort++) {
	                	try {
	                		
	                		serverSocket = new ServerSocket(tryPort);
	                		
	                		break;
	                		
	                	} catch (BindException bx) {
	                		
	                		// If the exception is not because of a port in use, this we want to log the 
	                		// exception, because it may indicate a network problem.
	                		//
	                		if (bx.getMessage().toLowerCase().indexOf("in use") < 0) {
	                			
	                			logger.system_out_write("TalteLorUsageTracking Bind Exception on Port " + 
	                									String.valueOf(tryPort) + " - " + bx);
	                			
	                		} else {
	                		
	                			if (tryPort < endTCPPort) {
	                				
	                				continue;
	                				
	                			} else {
	                				
	                				logger.system_out_write("TalteLorUsageTracking could not Create Socket - No further ports available between " +
	                										String.valueOf(startTCPPort) + " and " + String.valueOf(endTCPPort) + 
	                										", attempting random port");
	                				
	                				// No further ports are available - attempt a random port
	                				serverSocket = new ServerSocket(0);
	                			}
	                		}
	                		
	                	} catch (SocketException soe) {
	                		
	                		// Log all socket exceptions, since port is not in use
	                		logger.system_out_write("TalteLorUsageTracking Socket Exception on Port " + 
	                								String.valueOf(tryPort) + " - " + soe);
	                		
	                	} catch (UnknownHostException uhe) {
	                		
	                		// Log all unknown host exceptions - this is an unexpected error, and indicates 
	                		// a network problem.
	                		logger.system_out_write("TalteLorUsageTracking Unknown Host Exception - " + uhe);
	                
	                		break;               		
	                	}
	                }
	                
                }
                
                setPort(serverSocket.getLocalPort());
                
                logger.system_out_write("TalteLorUsageTracking started and listening on port " + 
                				   String.valueOf(getPort()));
                
            } catch (IOException io) {
                
            	logger.system_out_write("IOException in TalteLorUsageTracking() - " + io);
                
            } catch (Exception e) {
                
            	logger.system_out_write("Exception in TalteLorUsageTracking() - " + e);
                
            }
            
        }
        
        //
        // run() is used to process requests for a single usage tracking connection.
        //
        @Override
        public void run() {
            
            try {
            	logger.send_to_log("TalteLorUsageTracking " + 
            			   "Waiting " + String.valueOf(5000 / 1000) + " " +
            				   "seconds for connection from Administrator...");
                
                serverSocket.setSoTimeout(5000);
                
                Socket socket = serverSocket.accept();

				logger.send_to_log("TalteLorUsageTracking Connection from Administrator is accepted.");

				//
				// Check the request code, and call the appropriate
				// method to process this request
				//
                if (requestType.equals("L")) {
                
                	processListDeviceUsage2(socket);
                    
                }
                
				if (requestType.equals("U")) {
                
					processListUserId(socket);
                    
				} else if (requestType.equals("P")) {
					
					processEditDeviceUsageProperties(socket);
					
				} else if (requestType.equals("D")) {
					
					processDeleteDeviceUsage(socket);
               
				}

				socket.close();
                serverSocket.close();
                
            } catch (IOException ioex) {
            	logger.system_out_write("IOException in TalteLorUsageTracking.run(): " + ioex);

            } catch (Exception e) {
            	logger.system_out_write("Exception in TalteLorUsageTracking.run(): " + e);
            } finally {
            	EspUtility.closeQuietly(serverSocket);
            }
        }
        
        //
        // Sends the result string to the TalteLor Administrator in chunks of
        // chunkSize characters, waiting for a one-byte acknowledgement after each.
        //
        private void returnResults3(String results, Socket socket) {

			try {
			
                logger.send_to_log("returnResults: Returning info...");
                
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                
                int subStringIndex = 0;
                
                boolean serverFinished = false;
                
                String temp = "";
                
                while (!serverFinished) {
                    
                    if ((subStringIndex + chunkSize) <= results.length()) {
                        
                        temp = results.substring(subStringIndex, (subStringIndex + chunkSize));
                        
                        if((subStringIndex + chunkSize) == results.length()) {
                            serverFinished = true;
                        }
                        
                        subStringIndex = (subStringIndex + chunkSize);
                        
                    } else {
                        
                        temp = results.substring(subStringIndex, results.length());
                        
                        serverFinished=true;
                    }
                    
                    StringBuffer sb = new StringBuffer();

                    sb.append("A9");
                    sb.append("~"); 
                    sb.append("1C");
                    sb.append("~");
                    sb.append(requestType);
                    sb.append("~");
                    sb.append(temp);
                    
                    out.write(sb.toString().getBytes(),0,sb.length());
                    out.flush();
                    in.readByte();
                }              
                
                // Close Output and Input Streams
                out.close();
                out = null;
                in.close();
                in = null;
  
			} catch (Exception e) {
                
                logger.system_out_write("Exception in returnResults(): " + e);
			}
		}
	   
		
		//
		// processListDeviceUsage() is used to return the device usage list.
		//
		private void processListDeviceUsage2(Socket socket) {
		
			logger.send_to_log("processListDeviceUsage: Starting....");

			try {
				String replyString = "";
				
                // Return results to the Administrator
				returnResults3(UsageTracker.getInstance().getDeviceUsageList2(logger, userName), socket);
				
            } catch (Exception e) {
            	
            	logger.system_out_write("Exception in processListDeviceUsage(): " + e);
            }
		}
		
		//
		// processListUserId() is used to return the list of user ids.
		//
		private void processListUserId(Socket socket) {
		
			logger.send_to_log("processListUserID: Starting....");

			try {
				String replyString = "";
				
				// Return results to the Administrator
				returnResults3(UsageTracker.getInstance().getUserIdList(logger, userName), socket);

            } catch (Exception e) {
            	
            	logger.system_out_write("Exception in processListUserID(): " + e);
            }
		}
		
        //
        // processEditDeviceUsageProperties() is used in order to update a 
        // device usage record.
        //
        private void processEditDeviceUsageProperties(Socket socket) {
			logger.send_to_log("editDeviceUsageProperties: Starting....");

            try {
                
            	String replyString = "";
                               
				// Return results to the Administrator
				returnResults3(UsageTracker.getInstance().editDeviceProperties3(logger, userName), socket);
 
           } catch (Exception e) {
                
           	logger.system_out_write("Exception in editDeviceUsageProperties(): " + e);
           }
        }
        
        //
         // processDeleteDeviceUsage() is used in order to delete a 
         // device usage record.
         //
         private void processDeleteDeviceUsage(Socket socket) {
 			logger.send_to_log("deleteDeviceUsage: Starting....");

             try {
                 
             	String replyString = "";
      				               
 				// Return results to the Administrator
 				returnResults3(UsageTracker.getInstance().deleteDevice2(logger, userName), socket);

             } catch (Exception e) {
            	
             	logger.system_out_write("Exception in deleteDeviceUsage(): " + e);
             }
         }
        
        // getter and setter methods
        
        public int getPort() {
            
            return port;
            
        }
        
        private void setPort(int _port) {
            
            port = _port;
            
        }
	}
	
	
	//
	// protected class to start a client monitor session in its own thread.
	//
	protected class MonitorLaunchThread extends Thread {
	
		private String monitorTarget = "";
		private int monitorPortNumber = 0;
		private TalteLorLogger logger;
		private DeviceSession session;
		
        public MonitorLaunchThread(TalteLorLogger logger, DeviceSession session, String target, int portNumber) {
  			super("TalteLor Monitor Launch");
  			
  			try {
  				this.logger = logger;
  				this.session = session;
	  			monitorTarget = target;
	  			monitorPortNumber = portNumber;
  					  				  				  		
	  		} catch (Exception e) {
	  			this.logger.system_out_write("Exception in TalteLorMonitorLaunch() - " + e);
	  		}
  		}
  		
		//
		// run() is used to process requests for a single Monitor connection.
		//
		@Override
		public void run() {
			
			try {
				
  				logger.system_out_write("TalteLorMonitorLaunch.run() calling " +
  										 "monitorStart for Session " + session.getClientId() + " to " + monitorTarget +
  										  " Port " + monitorPortNumber);
  				
  				session.startMonitor(monitorTarget, monitorPortNumber);
  				
  				logger.system_out_write("TalteLorMonitorLaunch.run() monitorStart completed for Session " + session.getClientId());

			} catch (Exception e) {
	  			
	  			logger.system_out_write("Exception in TalteLorMonitorLaunch.run(): " + e);
  		     }
 		}
	}


	/**
	 * Statistics thread. Each cycle reloads configuration, logs mode and interval changes, sleeps,
	 * then pings or reports depending on the mode.
	 */
	protected class ListenerThread extends Thread
	{
		// All logging for the TalteLor Statistics is in logs/TalteLorStats.log

		private TalteLorLogger logger = null;
		private String previousMode = "none";
		private int intervalMs = 0;
		private boolean enabled = true;
		private int maxSingleSessions = 0;
		private int maxMultiSessions = 0;
		private int maxPrelicensedSessions = 0;

		public ListenerThread()
		{
			super("TalteLor Statistics");

			try
			{
				logger = new TalteLorLogger("logs/TalteLorStats.log", true, getPoolSize());

			} catch (IOException e) {

				System.out.println("TalteLorStats: Could not create log file");
				// With a null logger, run() ends on its first check, so no statistics are written.
				logger = null;
			}
		}


		public void run()
		{
			while (logger != null && enabled)
			{
				// Reloading every cycle lets mode, interval and log size changes take effect
				// without a restart.
				ServerConfig.this.loadConfig(false, false);

				if (logger.getMaxLogSize() != getPoolSize())
				{
					logger.setMaxLogSize(getPoolSize());
					logger.system_out_write("New Statistics Log Size = " + getPoolSize() + " KB");
				}

				// Transitions are judged against previousMode before it is overwritten below.
				// Assigning it earlier would suppress the start, end and change messages.
				if (previousMode.equals("none") && !getEncryptionType().equals("none"))
				{
					logger.system_out_write("------------------------------");
					logger.system_out_write("Starting TalteLor Statistics");
					logger.system_out_write("Statistics Interval = " + getAuthFailures() + " min.");
				}
				else if (!previousMode.equals("none") && getEncryptionType().equals("none"))
				{
					logger.system_out_write("TalteLor Statistics Ending");
				}
				else if (!previousMode.equals("none") && intervalMs != getAuthFailures() * 60 * 1000)
				{
					logger.system_out_write("New Statistics Interval = " + getAuthFailures() + " min.");
				}

				previousMode = getEncryptionType();
				// The interval is configured in minutes; 5 gives 300000 ms.
				intervalMs = getAuthFailures() * 60 * 1000;

				// A zero interval reports nothing, but the loop still wakes each minute to pick up
				// configuration changes.
				if (intervalMs == 0)
					waitFor(60 * 1000);	// one minute
				else
				{
					waitFor(intervalMs);

					// This is re-checked because enabled may be cleared while the thread sleeps.
					if (enabled)
					{
						if (isConnected() && (getEncryptionType().equals("database") || getEncryptionType().equals("both")))
						{
							pingSessions();
						}
						
						if (getEncryptionType().equals("log") || getEncryptionType().equals("both"))
						{
							reportSessions();
						}

						if (isConnected())
						{
							UsageTracker.getInstance().purgeDeviceStatistics2(getSessionTtl());
						}
					}
				}
			}
		}



		private void reportSessions()
		{
			try
			{
				ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

				long totalBytesIn = 0;
				long totalBytesOut = 0;
				long totalPktsIn = 0;
				long totalPktsOut = 0;
				long totalOOS = 0;
				long totalRTX = 0;
				long totalDup = 0;
				long totalSOK = 0;
				long totalAgd = 0;
				long totalTXF = 0;
				long totalRco = 0;
				
				long totalKey = 0;
				long totalScn = 0;
				long totalCmd = 0;
				long totalTch = 0;
				long totalSpot = 0;
				long totalVce = 0;

				int terminatingSessions = 0;

				logger.system_out_write("----------------------------");
				logger.system_out_write("Reporting Session Statistics");

				if (isAlertsEnabled())
				{
					if (maxPrelicensedSessions > 0)
					{
						logger.system_out_write("    Maximum Prelicensed Sessions = " + maxPrelicensedSessions);
						logger.system_out_write("Maximum Licensed Single Sessions = " + maxSingleSessions);
						logger.system_out_write(" Maximum Licensed Multi Sessions = " + maxMultiSessions);
						logger.system_out_write("    JVM Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
					else
					{
						logger.system_out_write(" Maximum Single Sessions = " + maxSingleSessions);
						logger.system_out_write("  Maximum Multi Sessions = " + maxMultiSessions);
						logger.system_out_write("Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
				}
				else
				{
					if (maxPrelicensedSessions > 0)
					{
						logger.system_out_write("Maximum Prelicensed Sessions = " + maxPrelicensedSessions);
						logger.system_out_write("   Maximum Licensed Sessions = " + maxSingleSessions);
						logger.system_out_write("JVM Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
					else
					{
						logger.system_out_write("        Maximum Sessions = " + maxSingleSessions);
						logger.system_out_write("Current, Maximum Threads = " + threadMXBean.getThreadCount() + ", " + threadMXBean.getPeakThreadCount());
					}
				}

				// Recomputes the maxima for the next report. The header lines above print the
				// values from the previous count, or values raised since then by the update
				// methods.
				countSessions2();

				// In secure mode, session rows, totals and the port list are all skipped, leaving
				// only the header lines.
				if (!isSecureMode())
				{
					if (sessions.size() > 0)
					{
                                                logger.system_out_write("SesID IP Address      MAC Address   PSNT  PRCV  KBSNT  KBRCV   OOS   RTX   DUP   SOK   AGD   TXF   RCO   KEY   SCN   CMD   TCH  SPOT   VCE");
						for (int i = 0; i < sessions.size(); i++)
						{
							DeviceSession session = (DeviceSession)sessions.elementAt(i);

							if (session.isAlive())
							{
								// Terminated sessions stay in the vector and are counted here, but
								// they are neither listed nor totalled. They still appear in the
								// session count on the total line.
								if (session.getStatus().equals("Terminated"))
								{
									terminatingSessions++;
									continue;
								}

								long bytesIn = session.getBytesReceived();
								long bytesOut = session.getBytesSent();
								long packetsIn = session.getPacketsReceived();
								long packetsOut = session.getPacketsSent();
								int currentOOS = session.getSendCount();
								int currentRTX = session.getRetryCount();
								int currentDuplicate = session.getLinkState();
								int currentSOK = session.getErrorCount();
								int currentAgd = session.getDropCount();
								int currentTXF = session.getSequence();
								int currentRco = session.getReconnectCount();
								// Integer division truncates: 1500 bytes shows as 1K and anything
								// under 1024 shows as 0K.
								long kb_sent = bytesIn / 1024;
								long kb_rcv	 = bytesOut / 1024;

                                                                session.refreshStatistics();
								long key = 0;
								long scn = 0;
								long cmd = 0;
								long tch = 0;
								long spot = 0;
								long vce = 0;
								
								// Only one of the three stat sets is read, chosen by session type.
								// Each count is read before clearCounts(), so every report covers
								// only the activity since the previous report.
								if (session.isAwaitingAck())
								{
									if (session.isAclSession())
									{
										if (session.getAclHandler() != null)
										{
											key = session.getAclHandler().countKeys();
											scn = session.getAclHandler().countScreens();
											cmd = session.getAclHandler().countCommands();
											tch = session.getAclHandler().getLastActivity();
											spot = session.getAclHandler().getElapsed();
											vce = session.getAclHandler().getIdleTime();
											session.getAclHandler().resetCounters();
										}
									}
									else if (session.isAltSessionMode())
									{
										if (session.getAltSession() != null)
										{
											key = session.getAltSession().getKeyCount();
											scn = session.getAltSession().countScreens();
											cmd = session.getAltSession().countCommands();
											tch = session.getAltSession().countTouches();
											spot = session.getAltSession().getTapDataCount();
											vce = session.getAltSession().countVoice();
											session.getAltSession().resetCounters();
										}
									}
									else
									{
										if (session.getConnection2() != null)
										{
											key = session.getConnection2().getEventCount();
											scn = session.getConnection2().getIdleSince();
											cmd = session.getConnection2().getCharCount();
											tch = session.getConnection2().getPendingBytes();
											spot = session.getConnection2().getCounter();
											vce = session.getConnection2().getTotal();
											session.getConnection2().resetCounters();
										}
									}
								} 

								String deviceName = session.getClientLocalIp();

								// A long name keeps its rightmost 15 characters. A shorter one is
								// right-padded, so the column lines up with the header.
								if (deviceName.length() > 15)
									deviceName = StringUtil.right(deviceName, 15);

								if (deviceName.length() < 15)
									deviceName = deviceName + StringUtil.repeat(' ', 15 - deviceName.length());

								String macAddress = session.getMacAddress();
								// The MAC address is padded to 12 but never cut, so a longer value
								// shifts the later columns.
								if (macAddress.length() < 12)
									macAddress = macAddress + StringUtil.repeat(' ', 12 - macAddress.length());

								String line = session.getClientId() + " "
			 						+ deviceName + " "            // 15
			 						+ macAddress + " "            // 12
			 						+ formatPadded(packetsIn, 	5) + " "
			 						+ formatPadded(packetsOut, 	5) + " "
			 						+ formatPadded(kb_sent, 	5) + "K "
			 						+ formatPadded(kb_rcv, 		5) + "K "
			 						+ formatPadded(currentOOS,		5) + " "
			 						+ formatPadded(currentRTX,		5) + " "
			 						+ formatPadded(currentDuplicate,5) + " "
			 						+ formatPadded(currentSOK,		5) + " "
			 						+ formatPadded(currentAgd,		5) + " "
			 						+ formatPadded(currentTXF,		5) + " "
			 						+ formatPadded(currentRco,		5) + " "
			 						+ formatPadded(key,				5) + " "
			 						+ formatPadded(scn,				5) + " "
			 						+ formatPadded(cmd,				5) + " "
			 						+ formatPadded(tch,				5) + " "
			 						+ formatPadded(spot,			5) + " "
			 						+ formatPadded(vce,				5);

								logger.system_out_write(line);
								// deviceName is the device's address in its padded 15-character form here.
								com.beldara.agent.Reporter.getInstance().sendSessionStatistics(getServerName(), session.getClientId(), deviceName, session.getUsername(), 
									packetsIn, packetsOut, bytesIn, bytesOut, currentOOS, currentRTX, currentDuplicate, currentSOK, currentAgd, currentTXF, currentRco, 
									key, scn, cmd, tch, spot, vce);

								// running totals
								totalBytesIn += bytesIn;
								totalBytesOut += bytesOut;
								totalPktsIn += packetsIn;
								totalPktsOut += packetsOut;
								totalOOS += currentOOS;
								totalRTX += currentRTX;
								totalDup += currentDuplicate;
								totalSOK += currentSOK;
								totalAgd += currentAgd;
								totalTXF += currentTXF;
								totalRco += currentRco;
								
								totalKey += key;
								totalScn += scn;
								totalCmd += cmd;
								totalTch += tch;
								totalSpot += spot;
								totalVce += vce;

							}
							else
							{
								if (sessions.removeElement(session))
									session.clearResources();
								i--;
							}
						} //for

						long kb_sent = totalBytesIn / 1024;
						long kb_rcv	 = totalBytesOut / 1024;

						String line = "               "
							+ formatPadded(sessions.size(), 4) + " "
							+ "Session Total: "
							+ formatPadded(totalPktsIn, 5) + " "
							+ formatPadded(totalPktsOut, 5) + " "
							+ formatPadded(kb_sent, 5) + "K "
							+ formatPadded(kb_rcv, 5) + "K "
							+ formatPadded(totalOOS, 5) + " "
							+ formatPadded(totalRTX, 5) + " "
							+ formatPadded(totalDup, 5) + " "
							+ formatPadded(totalSOK, 5) + " "
							+ formatPadded(totalAgd, 5) + " "
							+ formatPadded(totalTXF, 5) + " "
							+ formatPadded(totalRco, 5) + " "
							+ formatPadded(totalKey, 5) + " "
							+ formatPadded(totalScn, 5) + " "
							+ formatPadded(totalCmd, 5) + " "
							+ formatPadded(totalTch, 5) + " "
							+ formatPadded(totalSpot, 5) + " "
							+ formatPadded(totalVce, 5);

						logger.system_out_write(line);

						if (terminatingSessions > 0)
						{
							line = "There are currently " + formatPadded(terminatingSessions, 3)
								+ " terminated sessions that have been isolated in the system.";

							logger.system_out_write(line);
						}
					}
					else
					{
						logger.system_out_write("No active sessions to report");
					}

					if (activeUsers.size() > 0)
					{
						// Above 12 ports, only the count is written, which keeps the line short.
						if (activeUsers.size() > 12)
							logger.system_out_write("Temporarily Blacklisted UDP Port Count: " + activeUsers.size());
						else
						{
							StringBuffer buf = new StringBuffer();

							for (int i=0; i<activeUsers.size(); i++)
							{
								if (i > 0)
									buf.append(',');

								buf.append(activeUsers.get(i));
							}

							logger.system_out_write("Temporarily Blacklisted UDP Ports: " + buf.toString());
						}
					}
					else
						logger.system_out_write("No blacklisted UDP ports to report");

				} // suppressed information for ESP400 Secure users
			}
			catch (Exception e)
			{
				logger.system_out_write("Exception in adminDumpStats(): " + e);
			}
		}


		/**
		 * Hands each live, non-terminated session to UsageTracker. One timestamp is taken per pass
		 * so all rows of the pass share it. The 10 ms pause spaces out the writes.
		 */
		private void pingSessions()
		{
			if (sessions.size() > 0)
			{
				String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());

				for (int i = 0; i < sessions.size(); i++)
				{
					DeviceSession session = (DeviceSession)sessions.elementAt(i);

					if (session.isAlive() && !session.getStatus().equals("Terminated"))
					{
						UsageTracker.getInstance().addStatistics2(session, ts);
						try { Thread.sleep(10); } catch (Exception e) {}
					}
					else
					{
						if (sessions.removeElement(session) && !session.isAlive())
							session.clearResources();
						i--;
					}
				}
			}
		}


		/**
		 * Counts sessions that are live, not terminating and not system sessions, keyed by user
		 * name. Shared sessions count only as prelicensed. The first use of a name adds a single.
		 * A second use moves one from singles to duplicates, and any further copies add nothing.
		 * For example, user names A, A, A, B give 1 single and 1 multi.
		 */
		private void countSessions2()
		{
			HashMap<String,Object> hm = new HashMap<String,Object>(sessions.size());
			HashMap<String,Object> dups = new HashMap<String,Object>(sessions.size());
			int singlesBasic = 0;
			int duplicatesBasic = 0;
			int prelicensed = 0;
			
			try
			{
				if (!sessions.isEmpty())
				{
					for (int i = 0; i < sessions.size(); i++)
					{
						DeviceSession sess = (DeviceSession)sessions.elementAt(i);
	
						if (sess == null || !sess.isAlive() || sess.isTerminatePending() || sess.isTrustedHost()) 
							continue;
						
						String name = sess.getUsername();
						
						if (sess.isSharedSession())
						{
							prelicensed++;  // counts pre-licensed sessions
						}
						else
						{
							if (hm.containsKey(name))
							{
								// see if we already have duplicate sessions
								if (!dups.containsKey(name))
								{										
									dups.put(name, null);
									duplicatesBasic++;	// if someone has been counted twice now 3 times do not want to show 3 duplicates
									
									// if this session is the 2nd 'instance' of a user name/device name then only 1 single
									if (singlesBasic > 0)
										singlesBasic--;
								}
								continue;
							}
							
							// if this user name has never been used then add to single count and save in hash map
							singlesBasic++;
							hm.put(name, null);
						}
					}
				}
	
				// These assignments overwrite the maxima outright, so a value raised by an update
				// method lasts only until the next report.
				maxSingleSessions = singlesBasic;
				maxMultiSessions = duplicatesBasic;
				maxPrelicensedSessions = prelicensed;
			}
			catch (Exception e)
			{
				logger.system_out_write("Exception in countSessions(): " + e);
			}
		}
		
		/**
		 * Right-aligns the value in size columns and never truncates. For example, 42 at size 5
		 * gives "   42", while 123456 stays "123456" and widens the row.
		 */
		private String formatPadded(long value, int size)
		{
			String str = Long.toString(value);
			String spaces = "";
			
			int needed = size - str.length();
			
			if (needed > 0)
				spaces = StringUtil.repeat(' ', needed);

			return spaces + str;
		}


		/**
		 * Only raises the stored maximum; lower values are ignored.
		 */
		protected void updateMaxMultiSessions(int multi)
		{
			if (multi > maxMultiSessions)
				maxMultiSessions = multi;
		}

		protected void updateMaxPrelicensedSessions(int prelicensed)
		{
			if (prelicensed > maxPrelicensedSessions)
				maxPrelicensedSessions = prelicensed;
		}
		
		protected void updateMaxSingleSessions(int single)
		{
			if (single > maxSingleSessions)
				maxSingleSessions = single;
		}


		/** this is a helper method
		 * Waits awhile allowing other threads to execute.
		 */
		private void waitFor(long aLoopCount)
		{
			try
			{
				// An interrupt is logged and ends the wait early; the calling loop carries on.
				Thread.sleep(aLoopCount);
			}
			catch (InterruptedException ex)
			{
				logger.system_out_write("waitAwhile(" + aLoopCount + ") interrupted");
			}
		}

	}



	// pool check-in thread
	protected class PoolIntervalThread extends Thread
	{
		private TalteLorLogger logger = null;
		private int intervalMs = 0;
		private boolean enabled = true;

		public PoolIntervalThread()
		{
			super("TalteLor Pool Interval");

			try
			{
				// Logging is on only while getAccessLevel() is above zero. The run loop switches
				// it as that value changes.
				logger = new TalteLorLogger("logs/TalteLorPoolInterval.log", getAccessLevel() > 0, getRetryCount());

			} catch (IOException e) {

				System.out.println("EspLinkPoolInterval: Could not create log file");
				logger = null;
			}
		}


		/**
		 * Sends one startup request before the loop, then one check-in per interval. A failed
		 * request is only logged, as a result beginning with "ERROR: ".
		 */
		public void run()
		{
			logger.send_to_log("---------------------------------");
			logger.send_to_log("TalteLor Pool Startup Processor");
			
			if (LicensePoolProcessor.getInstance().isPoolEnabled())
			{
				logger.send_to_log("Server IP   = " + LicensePoolProcessor.getInstance().getHost());
				logger.send_to_log("Server Port = " + LicensePoolProcessor.getInstance().getPort());
				
				String result = LicensePoolProcessor.getInstance().processPoolRequest('1', '3', logger, null);
				
				if (result.startsWith("ERROR: "))
					logger.send_to_log("Pool Server Startup Processing " + result);
			}
			else 
				logger.send_to_log("Pool Server Processing is not enabled.");
			
			while (enabled)
			{
				try
				{
					// The previous intervalMs is compared with the configured minutes before being
					// overwritten. This logs a header when the interval goes from zero to
					// non-zero, an end message on the way back, and a change notice otherwise.
					if (intervalMs == 0 && LicensePoolProcessor.getInstance().getCheckInInterval() > 0)
					{
						logger.send_to_log("----------------------------------");
						logger.send_to_log("TalteLor Pool Interval Processor");
						
						if (LicensePoolProcessor.getInstance().isPoolEnabled())
						{
							logger.send_to_log("Server IP   = " + LicensePoolProcessor.getInstance().getHost());
							logger.send_to_log("Server Port = " + LicensePoolProcessor.getInstance().getPort());
						}
						else
							logger.send_to_log("Pool Server Processing is not enabled.");
							
						logger.send_to_log("Interval    = " + LicensePoolProcessor.getInstance().getCheckInInterval() + " min.");
					}
					else if (intervalMs > 0 && LicensePoolProcessor.getInstance().getCheckInInterval() == 0)
					{
						logger.send_to_log("TalteLor Pool Interval Ending");
					}
					else if (intervalMs > 0 && LicensePoolProcessor.getInstance().getCheckInInterval() * 60 * 1000 != intervalMs)
					{
						logger.send_to_log("TalteLor Pool Interval Changed to " + LicensePoolProcessor.getInstance().getCheckInInterval() + " minutes.");
					}
	
					intervalMs = LicensePoolProcessor.getInstance().getCheckInInterval() * 60 * 1000;
	
					logger.send_to_log("TalteLor Pool Interval Processor Waiting " + LicensePoolProcessor.getInstance().getCheckInInterval() + " minutes...");
	
					// A zero interval sleeps for no time, so the loop re-reads the interval at
					// once.
					waitFor(intervalMs); // either once or periodic interval to check pool licensing
	
					if (running)
					{
						// Configuration is reloaded after the wait, so each pass acts on current
						// settings.
						checkReloadConfig2();
						loadPoolConfig("config/esppooladmin.xml", false);
						ServerConfig.this.loadConfig(false, false);
	
						if (logger.isLogEnabled() && getAccessLevel() == 0)
						{
							logger.send_to_log("Logging has been turned off.");
							logger.setLogEnabled(getAccessLevel() > 0);
						}
						else if (!logger.isLogEnabled() && getAccessLevel() > 0)
						{
							// turn logging on
							logger.setLogEnabled(getAccessLevel() > 0);
	
							try
							{
								// A new logger is created when logging is turned back on.
								logger = new TalteLorLogger("logs/TalteLorPoolInterval.log", getAccessLevel() > 0, getRetryCount());
	
							} catch (IOException e) {
	
								System.out.println("EspLinkPoolInterval: Could not create log file");
								logger = null;
							}
	
							logger.send_to_log("----------------------------------");
							logger.send_to_log("TalteLor Pool Interval Processor");
							logger.send_to_log("Logging has been turned on.");
						}
						
						if (LicensePoolProcessor.getInstance().isPoolEnabled())
						{
							logger.send_to_log("TalteLor Pool Interval Processing Now");
	
							// A busy pool processor skips this pass, and the request waits for the
							// next interval.
							if (!LicensePoolProcessor.getInstance().isBusy())
							{
								// ensure all interfaces seat counts are up to date
								LicenseManager.getInstance().calcSeatCounts(logger);
								
								String result = LicensePoolProcessor.getInstance().processPoolRequest('2', '3', logger, null);
								
								if (result.startsWith("ERROR: "))
									logger.send_to_log("Pool Server Interval Processing " + result);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Exceptions are caught per pass, so one failure does not end the thread.
					System.out.println("EspLinkPoolInterval.run() Exception: " + e);
				}
			}
		}


		/** this is a helper method
		 * Waits awhile allowing other threads to execute.
		 */
		private void waitFor(long aLoopCount)
		{
			try
			{
				Thread.sleep(aLoopCount);
			}
			catch (InterruptedException ex)
			{
				logger.send_to_log("waitAwhile(" + aLoopCount + ") interrupted");
			}
		}
	}
}
