package com.midaro;

import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

public final class UsageTracker
{
	// Holds the most recent entries, newest first, up to 10 entries
	private class ActivityHistory
	{
		/**
		 * Raw list; get casts to String, so only strings may be added even though add takes
		 * Object.
		 */
		LinkedList entries = new LinkedList<>();

		public int size()
		{
			return entries.size();
		}

		/**
		 * Only add is synchronized; size and get read the list without this lock.
		 */
		public synchronized void add(Object o)
		{
			// Drop the oldest entries so that at most 10 remain after the add
			while (entries.size() >= 10)
				entries.removeLast();

			entries.addFirst(o);
		}

		public String get(int index)
		{
			// An index past the end returns "" instead of throwing, so a reader can ask for all 10
			// slots of a shorter list. A negative index still throws.
			if (index >= entries.size())
				return "";

			return (String) entries.get(index);
		}
	}

	final static String COPYRIGHT = "(c) Copyright 2001-2024 Acme Corporation. All rights reserved.";

	final static int KIND_BYTE = 1;

	final static int DEBUG_LEVEL = 2;
	final static int LEVEL_HIGH = 3;

	private ServerConfig settings;
	private TalteLorLogger logger;

	// Our main operational thread.
	private DbCleaner mainThread;

	// Secondary threads.
	private ActivityThread activityThread;
	private SessionThread sessionQueue;
	private StatisticsThread statisticsQueue;
	private UsageThread iqThread;
	private UserIdThread alertThread;

	// The DB connections, in most cases one connection per table
	private Connection connection3 = null;
	private Connection usageConnection = null;
	private Connection sessionConnection = null;
	private Connection activityConnection = null;
	private Connection connection2 = null;

	// Special purpose connections
	private Connection useridConnection = null;
	private Connection cleanerConnection = null;
	private Connection connection = null;
	private Connection iqUpdateConnection = null;

	// The query statement
	private Statement queryStatement = null;

	// Each statement is associated with a specific table
	private Statement usageStatement = null;
	private Statement usageStatement2 = null;
	private Statement sessionStatement = null;
	private Statement activityStatement = null;
	private Statement statisticsStatement = null;
	private Statement statement = null;
	private Statement cleanerStatement = null;
	private Statement dbStatement = null;


	private boolean enabled = true;
	private boolean paused = false;

	private boolean shuttingDown = false;

	private static UsageTracker instance = null;

	/**
	 * SimpleDateFormat is not thread-safe; it is used only inside the lock in addActivity2.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private boolean verbose = false;
	private int batchSize = 2000;
	private boolean exportEnabled = false;
	/**
	 * Adds stop when the queue reaches this depth and resume below queueResumeDepth.
	 */
	private int maxQueueDepth = 500;
	private int queueResumeDepth = 250;

	private boolean pauseActive = false;
	private boolean activityPaused = false;
	private boolean sessionPaused = false;
	private boolean statisticsPaused = false;
	private boolean useridPaused = false;

	private DataOutputStream usageExportStream = null;
	private DataOutputStream sessionExportStream = null;
	private DataOutputStream activityExportStream = null;
	private DataOutputStream statisticsExportStream = null;

	private String statusText = "";

	// Counters for the [iqactivity1], [iqactivity2] and [iqactivity3] keyed messages
	private int[] intervalActivityCounts = new int[3];

	// The most recent iqactivity messages
	private ActivityHistory activities = new ActivityHistory();



	/**
	 * Returns true only if the metadata could be read and every create succeeded. A failure
	 * returns false but leaves tables already created in this call in place, and the next call
	 * skips them.
	 */
	private boolean createTablesIfMissing()
	{
		boolean tablesValid = false;

		String logPrefix = "";

		try
		{
			logger.send_to_log(logPrefix + "Checking for Usage Tracking tables...");

			// Run a query to get metadata

			ResultSet rs = connection3.getMetaData().getTables(null,null,null,new String[]{"TABLE"});

			boolean usageTableExists = false;
			boolean activityTableExists = false;
			boolean sessionTableExists = false;
			boolean statisticsTableExists = false;
			boolean useridTableExists = false;
			boolean iqintervalTableExists = false;
			boolean iqalertsTableExists = false;
			boolean iqactintervalTableExists = false;


			// These receive update counts from the create steps and are compared with 0 at the
			// end.
			int ir = 0;
			int ia = 0;
			int is = 0;
			int it = 0;
			int iu = 0;
			int ik = 0;
			int iw = 0;
			int ir2 = 0;

			while(rs.next())
			{
				// Names are compared in uppercase, which is how Derby stores unquoted identifiers.
				// No schema pattern is given, so a table of the same name in any schema counts as
				// present.
				String tableName = rs.getString("TABLE_NAME");

				// Set the tableExists flag for that table
				if(tableName.equals("USAGE")) usageTableExists = true;
				else if(tableName.equals("ACTIVITY")) activityTableExists = true;
				else if(tableName.equals("SESSION")) sessionTableExists = true;
				else if(tableName.equals("STATISTICS")) statisticsTableExists = true;
				else if(tableName.equals("USERID")) useridTableExists = true;
				else if(tableName.equals("IQINTERVAL")) iqintervalTableExists = true;
				else if(tableName.equals("IQALERTS")) iqalertsTableExists = true;
				else if(tableName.equals("IQACTINTERVAL")) iqactintervalTableExists = true;
			}

			// USAGE is created first because ACTIVITY, SESSION, STATISTICS and USERID reference
			// USAGE(SLUID) with ON DELETE CASCADE. Deleting a USAGE row removes that device's rows
			// in those four tables; the IQ tables have no such key.
			if (!usageTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table USAGE was not found, creating table now...");
				ir = queryStatement.executeUpdate("CREATE TABLE USAGE (SLUID varchar(50) NOT NULL, DEVICETYPE varchar(50), DEVICEID varchar(50), MACADDRESS varchar(50), IPPUBLIC varchar(50), IPPRIVATE varchar(50), VERSIONCLIENT varchar(50), VERSIONSERVICE varchar(50), DEVICECOLS smallint, DEVICEROWS smallint, CRCCLIENT varchar(50), CRCDMAGENT varchar(50), SUPPORTCOLOR char, SUPPORTDM char, SUPPORTDBCS char, SUPPORTSPEECH char, SUPPORTENCRYPT char, CONFIGUPDATED varchar(50), LASTSESSIONID varchar(50), LASTCONNECTION timestamp, LICENSEFLAGS varchar(50), COUNTRY varchar(50), DIVISION varchar(50), LOCATION varchar(50), ASSETTAG varchar(50), DMID varchar(50), PRIMARY KEY (SLUID))");
				logger.send_to_log(logPrefix + "USAGE table has been created");
			}

			if (!activityTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table ACTIVITY was not found, creating table now...");

				// Create the table
				queryStatement.executeUpdate("CREATE TABLE ACTIVITY (ACTUID varchar(50) NOT NULL, ACTTIME timestamp NOT NULL, ACTSESSION char(5), ACTTEXT varchar(512), ACTUSERNAME varchar(50), PRIMARY KEY (ACTUID, ACTTIME), FOREIGN KEY (ACTUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "ACTIVITY table has been created");

				// Make some indexes for fast searching
				queryStatement.executeUpdate("CREATE INDEX ACTIVITY_ACTTIME ON ACTIVITY (ACTTIME)");
				logger.send_to_log(logPrefix + "ACTIVITY_ACTTIME index has been created");

				queryStatement.executeUpdate("CREATE INDEX ACTIVITY_ACTPERFUSER ON ACTIVITY (ACTTIME, ACTTEXT, ACTUSERNAME)");
				logger.send_to_log(logPrefix + "ACTIVITY_ACTPERFUSER index has been created");

				ia = queryStatement.executeUpdate("CREATE INDEX ACTIVITY_ACTPERFUID ON ACTIVITY (ACTTIME, ACTTEXT, ACTUID)");
				logger.send_to_log(logPrefix + "ACTIVITY_ACTPERFUID index has been created");
			}
			else
			{
				// The ACTIVITY table exists, see if it needs an update to add ACTUSERNAME column...
				updateActivityTable();

			}

			if (!sessionTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table SESSION was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE SESSION (SESSIONUID varchar(50) NOT NULL, SESSIONSTART timestamp NOT NULL, SESSIONID char(5) NOT NULL, DEVICEGROUP varchar(50), HOSTGROUP varchar(50), HOSTENTRY varchar(50), HOSTIP varchar(50), HOSTPORT varchar(5), HOSTTYPE varchar(50), HOSTSIZE varchar(10), DEVICESIZE varchar(10), DEVICENAME varchar(10), LOGLEVEL smallint, SERVERIPPORT varchar(50), DEVICEIPPORT varchar(50), CLIENTVERSION varchar(50), SESSIONEND timestamp, PRIMARY KEY (SESSIONUID, SESSIONSTART, SESSIONID), FOREIGN KEY (SESSIONUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "SESSION table has been created");

				// Make an index for fast searching
				is = queryStatement.executeUpdate("CREATE INDEX SESSION_SESSIONEND ON SESSION (SESSIONEND)");
				logger.send_to_log(logPrefix + "SESSION_SESSIONEND index has been created");
			}

			if (!statisticsTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table STATISTICS was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE STATISTICS (STATUID varchar(50) NOT NULL, STATTIME timestamp NOT NULL, STATSESSION char(5), PKTSENT integer, PKTRECV integer, KBSENT integer, KBRECV integer, PKTOOS integer, PKTRTX integer, PKTDUP integer, SYNCOK integer, TXFULL integer, RECONN integer, SCANS integer, KEYS integer, PRIMARY KEY (STATUID, STATTIME, STATSESSION), FOREIGN KEY (STATUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "STATISTICS table has been created");

				// Create an index for fast searching
				it = queryStatement.executeUpdate("CREATE INDEX STATISTICS_STATTIME ON STATISTICS (STATTIME)");
				logger.send_to_log(logPrefix + "STATISTICS_STATTIME index has been created");
			}

			if (!useridTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table USERID was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE USERID (USERUID varchar(50) NOT NULL, USERTIME timestamp NOT NULL, USERNAME varchar(50), USERSTATUS varchar(50), DEVICENAME varchar(10), SESSIONID char(5), PRIMARY KEY (USERUID, USERTIME), FOREIGN KEY (USERUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "USERID table has been created");

				// Create an index for fast searching
				iu = queryStatement.executeUpdate("CREATE INDEX USERID_USERTIME ON USERID (USERTIME)");
				logger.send_to_log(logPrefix + "USERID_USERTIME index has been created");
			}

			if (!iqintervalTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table IQINTERVAL was not found, creating table now...");
				ik = queryStatement.executeUpdate("CREATE TABLE IQINTERVAL (IQITIME timestamp NOT NULL, IQISSPERM integer, IQISSTEMP integer, IQISSPOOL integer, IQIMSPERM integer, IQIMSTEMP integer, IQIMSPOOL integer, IQISSINUSE integer, IQIMSINUSE integer, IQIMMINUSE integer, IQISESSCNT integer, IQIUSERCNT integer, IQIDACTIVE integer, IQIDINACTIVE integer, IQIUACTIVE integer, IQIUINACTIVE integer, PRIMARY KEY (IQITIME))");
				logger.send_to_log(logPrefix + "IQINTERVAL table has been created");
			}

			if (!iqalertsTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table IQALERTS was not found, creating table now...");
				iw = queryStatement.executeUpdate("CREATE TABLE IQALERTS (IQATIME timestamp NOT NULL, IQACATEGORY varchar(20), IQAALERT varchar(50), IQATEXT varchar(200), PRIMARY KEY (IQATIME))");
				logger.send_to_log(logPrefix + "IQALERTS table has been created");
			}

			if (!iqactintervalTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table IQACTINTERVAL was not found, creating table now...");
				ir2 = queryStatement.executeUpdate("CREATE TABLE IQACTINTERVAL (IQAITIME timestamp NOT NULL, IQAITYPE integer NOT NULL, IQAICOUNT integer, PRIMARY KEY (IQAITIME, IQAITYPE))");
				logger.send_to_log(logPrefix + "IQACTINTERVAL table has been created");
			}

		}
		catch (SQLException s)
		{
			logger.send_to_log(logPrefix + "checkDB() SQLException: " + s);
			return (tablesValid);
		}
		catch (Exception e)
		{
			logger.send_to_log(logPrefix + "checkDB() Exception: " + e);
			return (tablesValid);
		}
		// Any other failure leaves the tables unusable
		catch (Throwable t)
		{
			// A Throwable that is not an Exception returns false with no log entry.
			return (tablesValid);
		}

		// DB tables tested and/or ready for use
		tablesValid = (ir == 0 && ia == 0 && is == 0 && it == 0 && iu == 0 && ik == 0 && iw == 0 && ir2 == 0);

		return (tablesValid);

	}

	// Returns or creates the one running instance of this class
	public static synchronized UsageTracker getInstance()
	{

		// Synchronized so that concurrent first calls all get the same single instance.
		if(null == instance)
			instance = new UsageTracker();

		return (instance);

	}

	/**
	 * Readiness is the paused flag, which startDatabase sets from the result of
	 * createTablesIfMissing.
	 */
	protected boolean isReady()
	{
		// Returns DB is ready flag
		return (paused);
	}

	protected void shutDown2()
	{
		try
		{
			shuttingDown = true;

			// Cleanly shut down the DB
			try
			{
				// The cleaner's flag is cleared first, but it is interrupted and waited for only
				// after the five queue threads have ended.
				if (mainThread != null)
				{
					// Set the shutdown flag
					mainThread.running = false;
				}

				// Close up our threads
				if (activityThread != null)
				{
					activityThread.running = false;
					activityThread.interrupt();
					// Each wait polls every 100 ms with no timeout, so shutdown blocks until the
					// thread ends. An InterruptedException here goes to the empty catch and skips
					// stopping the remaining threads; the closing below still runs.
					while (activityThread.isAlive())
						Thread.sleep(100);
				}

				if (sessionQueue != null)
				{
					sessionQueue.running = false;
					sessionQueue.interrupt();
					while (sessionQueue.isAlive())
						Thread.sleep(100);
				}

				if (statisticsQueue != null)
				{
					statisticsQueue.running = false;
					statisticsQueue.interrupt();
					while (statisticsQueue.isAlive())
						Thread.sleep(100);
				}

				if (iqThread != null)
				{
					iqThread.running = false;
					iqThread.interrupt();
					while (iqThread.isAlive())
						Thread.sleep(100);
				}

				if (alertThread != null)
				{
					// This thread's run flag is the queue field.
					alertThread.queue = false;
					alertThread.interrupt();
					while (alertThread.isAlive())
						Thread.sleep(100);
				}

				if (mainThread != null)
				{
					mainThread.interrupt();
					while (mainThread.isAlive())
						Thread.sleep(100);
				}
			}
			catch (Exception e)
			{
			}


			// Statements are closed before their connections. A close that throws skips every
			// close after it and goes to the outer catch.
			if (isReady())
			{
				queryStatement.close();
				queryStatement = null;

				usageStatement.close();
				usageStatement = null;

				connection3.close();
				connection3 = null;

				usageStatement2.close();
				usageStatement2 = null;

				usageConnection.close();
				usageConnection = null;

				sessionStatement.close();
				sessionStatement = null;

				sessionConnection.close();
				sessionConnection = null;

				activityStatement.close();
				activityStatement = null;

				activityConnection.close();
				activityConnection = null;

				statisticsStatement.close();
				statisticsStatement = null;

				connection2.close();
				connection2 = null;

				statement.close();
				statement = null;

				useridConnection.close();
				useridConnection = null;

				cleanerStatement.close();
				cleanerStatement = null;

				cleanerConnection.close();
				cleanerConnection = null;

				connection.close();
				connection = null;

				dbStatement.close();
				dbStatement = null;

				iqUpdateConnection.close();
				iqUpdateConnection = null;

			}
		}
		catch (Exception e)
		{
			// Exceptions whose text contains "shutdown" are not printed. The end message is logged
			// in every case.
			if (e.toString().indexOf("shutdown") < 0)
				System.out.print("AcmeUsage - Exception in shutDown(): " + e);
		}
		finally
		{
			logger.send_to_log("Acme Usage Tracking Ended");
		}
	}



	protected void start(ServerConfig config)
	{
		try
		{
			// Get the server config settings
			settings = config;
			verbose = settings.isDataAvailable();
			batchSize = settings.getMaxMessageSize();
			exportEnabled = settings.isLogRotation();

			try
			{
				// If the log file cannot be opened, logger keeps its earlier value. On a first
				// start that value is null, so the next line throws into the outer catch and no
				// threads start.
				logger = new TalteLorLogger("logs/AcmeUsage.log", true, settings.getLogger().getMaxLogSize());
			}
			catch (IOException e)
			{
			}

			logger.send_to_log("-------------------------------------");
			logger.send_to_log("Acme Usage Tracking Starting...");

			// Set up the DB
			startDatabase();

			// enabled is cleared only by the Java version check, so the threads start even when
			// the tables could not be prepared. Orphaned sessions are cleaned before any thread
			// starts, and the cleaner starts last.
			if (enabled)
			{
				// We proceed to setup our secondary threads if the usage system is enabled...

				cleanupOrphanedSessions();

				// Start up our secondary threads
				activityThread = new ActivityThread();
				activityThread.start();

				sessionQueue = new SessionThread();
				sessionQueue.start();

				statisticsQueue = new StatisticsThread();
				statisticsQueue.start();

				iqThread = new UsageThread();
				iqThread.start();

				alertThread = new UserIdThread();
				alertThread.start();

				// Fire up our DB cleanup thread
				mainThread = new DbCleaner();
				mainThread.start();
			}
		}
		catch (Exception e)
		{
			System.out.print("AcmeUsage - Exception in StartUp(): " + e);
		}
	}



	private void startDatabase()
	{
		try
		{
			// We only intend to run on Java versions 1.4 and higher
			String thisVersion = System.getProperty("java.version");
			// Only version strings starting with 1.2 or 1.3 are rejected; "1.4", "1.8" and "11"
			// all go on.
			if (thisVersion.startsWith("1.2") || thisVersion.startsWith("1.3"))
			{
				// We are running a version below JRE 1.4, so we disable usage tracking functions

				logger.send_to_log("Usage Tracking functions require JRE 1.4 or later.");
				logger.alert_write("critical", "Usage Tracking Not Supported", "Usage Tracking functions require JRE 1.4 or later.");

				// Disable the usage tracking functions
				this.enabled = false;

				return;
			}

			// Our DB manager expects to be running on Java 1.4 or higher

			logger.send_to_log("Connecting to Usage Tracking Interface...");

			// Start up the embedded driver
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

			logger.send_to_log("Usage Tracking Interface is started");

			// Setup credentials and options for database encryption
			Properties dbProps = new Properties();
			// create=true makes the database on first connect, and the encryption settings apply
			// at that creation. Later boots of the encrypted database need the same bootPassword.
			dbProps.setProperty("create", "true");
			dbProps.setProperty("user", settings.getSerialCode());
			dbProps.setProperty("password", settings.getLicenseCode());
			dbProps.setProperty("dataEncryption", "true");
			// The provider and algorithm are set only when non-empty; otherwise Derby's defaults
			// apply.
			if (DeviceManager.getInstance().getEncryptionProvider().length() > 0)
				dbProps.setProperty("encryptionProvider", DeviceManager.getInstance().getEncryptionProvider());
			if (DeviceManager.getInstance().getEncryptionAlgorithm().length() > 0)
				dbProps.setProperty("encryptionAlgorithm", DeviceManager.getInstance().getEncryptionAlgorithm());
			dbProps.setProperty("bootPassword", "BOOT_PASSWORD_PLACEHOLDER");

			// Open a connection to the database. If it does not exist, it will be created
			connection3 = DriverManager.getConnection("jdbc:derby:usage", dbProps);

			// Every connection below opens this same "usage" database with the same properties.
			logger.send_to_log("Usage Tracking QUERY connection established");

			// Create a statement to use for querying usage data
			queryStatement = connection3.createStatement();

			// Create the tables if necessary
			paused = createTablesIfMissing();

			// The other connections open only after the tables are ready. If one fails, paused
			// stays true and the later connections stay null.
			if (paused)
			{
				// Create a statement to use for adding entries to USAGE table
				usageStatement = connection3.createStatement();

				usageConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				usageStatement2 = usageConnection.createStatement();

				logger.send_to_log("Usage Tracking USAGE connection established");

				// Create a statement to use for SESSION table tasks
				sessionConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				sessionStatement = sessionConnection.createStatement();

				logger.send_to_log("Usage Tracking SESSION connection established");

				// Create a statement to use for adding entries to ACTIVITY table
				activityConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				activityStatement = activityConnection.createStatement();

				logger.send_to_log("Usage Tracking ACTIVITY connection established");

				// Create a statement to use for adding entries to STATISTICS table
				connection2 = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				statisticsStatement = connection2.createStatement();

				logger.send_to_log("Usage Tracking STATISTICS connection established");

				// Create a statement to use for adding entries to USERID table
				useridConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				statement = useridConnection.createStatement();

				logger.send_to_log("Usage Tracking USERID connection established");

				// Create a statement to use for garbage collection tasks
				cleanerConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				cleanerStatement = cleanerConnection.createStatement();

				logger.send_to_log("Usage Tracking CLEANER connection established");

				connection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				// Used only for IQServer queries, and read-only so it cannot change the tables.
				connection.setReadOnly(true);

				logger.send_to_log("Usage Tracking IQServer Query connection established");

				iqUpdateConnection = DriverManager.getConnection("jdbc:derby:usage", dbProps);
				dbStatement = iqUpdateConnection.createStatement();

				logger.send_to_log("Usage Tracking IQServer Update connection established");

				logger.send_to_log("Usage Tracking Interface is ready");

			}
			else
			{
				// Alert that DB is not running
				logger.send_to_log("Usage Tracking Interface is not available");

			}


		}
		catch (SQLException s)
		{
			// Every chained exception is logged, not only the first.
			SQLException e = s;
			logger.send_to_log("startupDB SQLException: " + e);

			while (e.getNextException() != null)
			{
				e = e.getNextException();
				logger.send_to_log("Next Exception: " + e);

			}
		}
		catch (Exception e)
		{
			logger.send_to_log("startupDB Exception: " + e);
		}
		catch (Error err)
		{
			// Errors are logged and not rethrown, so start() carries on.
			logger.send_to_log("startupDB Error: " + err);

		}
	}



	private void updateActivityTable()
	{
		try
		{
			// Check if the ALTER TABLE to add column ACTUSERNAME has already been applied...
			logger.send_to_log("Checking for ACTIVITY table update...");

			ResultSet rs = null;

			// A returned row means the ACTUSERNAME column already exists.
			rs = connection3.getMetaData().getColumns(null,null,"ACTIVITY","ACTUSERNAME");
			if(rs.next())
			{
				// The column is already there
				logger.send_to_log("ACTIVITY table update not required.");

			}
			else
			{
				// Need to add the table column...
				logger.send_to_log("ACTIVITY table update in process...");
				// ADD COLUMN appends the column after ACTTEXT, which is where the INSERT in
				// addActivity2 expects it.
				int err = queryStatement.executeUpdate("ALTER TABLE ACTIVITY ADD COLUMN ACTUSERNAME varchar(50)");
				if (err == 0)
				{
					logger.send_to_log("The ACTUSERNAME column has been added to the ACTIVITY table.");
				}
				else
					logger.send_to_log("The attempt to ALTER TABLE ADD COLUMN ACTUSERNAME returned " + err + ".");
			}
		}
		catch (SQLException s)
		{
			logger.send_to_log("updateDB() SQLException: " + s);
		}
		catch (Exception e)
		{
			logger.send_to_log("updateDB() Exception: " + e);
		}
	}



	protected void addActivity2(TalteLorLogger logger, String ci, String sess, String proxyName, String s)
	{
		// Add activity to the database activity table by pushing it onto the activity queue.

		synchronized(activityThread)
		{
			// The lock is the activityThread object, which exists only after start() ran with
			// tracking enabled. The lock also serializes use of timestampFormat, the interval
			// counters and the history list. The logger parameter shadows the field, so some
			// messages go to both the caller's logger and this.logger.
			try
			{
				// Construct the timestamp
				String t = timestampFormat.format(new java.util.Date());

				// First, make sure we are enabled
				if (!enabled)
					return;

				// Now, make sure the DB is running
				if (!isReady())
				{
					// While the tables are not ready, each call retries the whole database startup
					// before dropping this record.
					startDatabase();
					if (!isReady())
					{
						logger.send_to_log("AcmeUsage - addActivity() says the DB is not running.");
						return;
					}
				}

				// The device must have a SLUID
				if (ci.equals(""))
					logger.send_to_log("AcmeUsage - addActivity() says this device has a blank SLUID.");
				else
				{
					// We have a valid SLUID.

					// Check if this an iqactivityN keyed message and increment its counter...
					if(s.startsWith("[iqactivity"))
					{
						// Is it type 1
						if(s.startsWith("[iqactivity1]"))
							this.intervalActivityCounts[0]++;
						// Is it type 2
						else if(s.startsWith("[iqactivity2]"))
							this.intervalActivityCounts[1]++;
						// Is it type 3
						else if(s.startsWith("[iqactivity3]"))
							this.intervalActivityCounts[2]++;
					}

					// Check if the activity queue is paused, and if it is below the resume depth, resume adds to the queue...
					if(this.activityPaused == true && this.activityThread.queueSize() < this.queueResumeDepth)
					{
						// Adds that stopped at maxQueueDepth (500) resume only after the consumer
						// drains the queue below queueResumeDepth (250). This check runs before
						// the paused check, so the first record after the drain is kept.
						this.logger.send_to_log("AcmeUsage - addActivity() queue size (" + this.activityThread.queueSize() + ") is below queue resume depth. Resuming activity adds.");
						this.activityPaused = false;
					}

					// Check if the activity queue is paused...
					if(this.activityPaused == true)
					{
						logger.send_to_log("AcmeUsage - addActivity() queue is full (" + this.activityThread.queueSize() + "), this activity record for UID " + ci + " is not added.");
						this.logger.send_to_log("AcmeUsage - addActivity() queue is full (" + this.activityThread.queueSize() + "), this activity record for UID " + ci + " is not added.");

					}
					else
					{
						// If the activity queue has reached its maximum size, log an alert and throw this activity entry away...
						if(this.activityThread.queueSize() >= this.maxQueueDepth)
						{
							// The record that reaches the limit is itself dropped. The alert is
							// written once per pause, because later calls take the paused branch
							// above.
							logger.send_to_log("AcmeUsage - addActivity() queue size (" + this.activityThread.queueSize() + ") exceeds the maximum queue depth, this activity record for UID " + ci + " is not added.");
							this.logger.send_to_log("AcmeUsage - addActivity() queue size (" + this.activityThread.queueSize() + ") exceeds the maximum queue depth, this activity record for UID " + ci + " is not added.");

							this.logger.alert_write("warning", "Usage Tracking Database Update Queue for Activity has exceeded the maximum depth.", "The database update queue for Activity tracking has exceeded the maximum depth of " + this.maxQueueDepth + " entries. Activity records will not be added until the queue is consumed and the depth is reduced to " + this.queueResumeDepth + " entries.");

							// Set the flag to prevent adding to the queue until the depth is below the resume depth threshold...
							this.activityPaused = true;
						}
						else
						{
							// This is a legitimate activity record.

							// Escape any single quotation marks and enclose values in quotations.
							String command = "INSERT INTO ACTIVITY VALUES('" + ci.replaceAll("'", "''") + "', '" + t + "', '" + String.valueOf(sess).replaceAll("'", "''") + "', '" + StringUtil.left(s, 512).replaceAll("'", "''") + "', '" + proxyName.trim().replaceAll("'", "''") + "')";

							// Values are placed by position, so they must follow the column order
							// ACTUID, ACTTIME, ACTSESSION, ACTTEXT, ACTUSERNAME. Single quotes are
							// doubled as SQL literal escapes. The text is cut to 512 characters
							// before escaping, to fit ACTTEXT varchar(512). ACTTIME is part of the
							// primary key at millisecond resolution, so two records for one UID in
							// the same millisecond share a key.
							if(verbose)
								this.logger.send_to_log("AcmeUsage - addActivity() is pushing Activity data onto the queue (" + (activityThread.queueSize() + 1) + "): " + command);

							// Push op to the command queue.
							activityThread.enqueue(command);

							// Check if this is an iqactivityN keyed message and add it to the recent activity list kept for IQServer
							if(s.startsWith("[iqactivity1]") || s.startsWith("[iqactivity2]") || s.startsWith("[iqactivity3]"))
							{
								// Construct the user ID
								String userid = ci;
								// The user ID falls back to the SLUID when proxyName is blank or
								// is the literal "[unidentified]".
								if(proxyName.trim().length() > 0)
								{
									if(!proxyName.trim().equals("[unidentified]"))
									{
										// There is a name available.
										userid = proxyName.trim().replace('|', '!');
									}
								}

								// Build the message
								String message = userid + "|" + s.substring(13).trim().replace('|', '!');
								// Append the timestamp
								message = message + "|" + t;

								// Add it to the list, which keeps the 10 newest entries
								this.activities.add((Object)message);
							}
						}
					}
				}

			}
			catch (Exception e)
			{
				logger.system_out_write("AcmeUsage - Exception in addActivity(): " + e);
			}
		}
	}


} // End of UsageTracker class
