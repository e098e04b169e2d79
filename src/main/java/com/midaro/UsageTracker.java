/*
 * Records device usage, sessions, activity, statistics and user IDs in an embedded, encrypted
 * Derby database, and answers report queries from that data as ~/|-delimited text or JSON. start()
 * opens the database, creates any missing tables, and starts five worker threads. Each worker
 * drains a FIFO of SQL strings through its own connection. A DbCleaner thread purges old rows in
 * batches and reloads the settings. Add and queue methods build SQL text and enqueue it, refusing
 * records once a queue reaches maxQueueDepth until it drains below queueResumeDepth. shutDown2()
 * stops every thread before it closes the statements and connections.
 */
package com.midaro;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import org.json.simple.JSONValue;

/**
 * getInstance() hands out one shared instance. No constructor is declared, so the implicit one has
 * the class's public access, and start() must be called on the instance before any add, queue or
 * report method is used.
 */
public final class UsageTracker
{
	// Holds the most recent entries, newest first, up to 10 entries
	private class ActivityHistory
	{
		/**
		 * Raw LinkedList of id|text|timestamp strings. Index 0 is always the newest entry, because
		 * add() inserts with addFirst and trims with removeLast.
		 */
		LinkedList entries = new LinkedList<>();

		/**
		 * Read without the lock that add() holds. getIQActivities2 rereads it on every loop pass
		 * rather than once.
		 */
		public int size()
		{
			return entries.size();
		}

		/**
		 * Trims before inserting, and the trim and insert happen as one synchronized step.
		 * Example: with 10 entries present, one removeLast leaves 9, then addFirst restores 10
		 * with the new entry at index 0.
		 */
		public synchronized void add(Object o)
		{
			// Drop the oldest entries so that at most 10 remain after the add
			while (entries.size() >= 10)
				entries.removeLast();

			entries.addFirst(o);
		}

		/**
		 * An index at or past the end gives an empty string instead of an exception.
		 * getIQActivities2 then skips that entry, because it does not split into three parts.
		 */
		public String get(int index)
		{
			if (index >= entries.size())
				return "";

			return (String) entries.get(index);
		}
	}

	final static String COPYRIGHT = "(c) Copyright 2001-2024 Acme Corporation. All rights reserved.";

	final static int KIND_BYTE = 1;

	/**
	 * Compared with settings.getMaxIdleTime(). When the two are equal, the IQ add methods also
	 * write their SQL to the caller's log as well as to the tracker's own log.
	 */
	final static int DEBUG_LEVEL = 2;
	final static int LEVEL_HIGH = 3;

	/**
	 * Set by start(). DbCleaner calls loadConfig on it after every pass and copies verbose, batch
	 * size, export and queue-depth values from it into the fields below.
	 */
	private ServerConfig settings;
	/**
	 * Created in start(). The worker thread constructors and the add, purge and report paths all
	 * write through it, so start() has to run before any of them.
	 */
	private TalteLorLogger logger;

	// Our main operational thread.
	private DbCleaner mainThread;

	// Secondary threads.
	private ActivityThread activityThread;
	/**
	 * The SessionThread. addSession2, queueDeviceNameUpdate and queueSessionEnded lock on this
	 * object and enqueue SESSION SQL to it, and purgeDeviceSessions2 queues its DELETE ranges
	 * here.
	 */
	private SessionThread sessionQueue;
	/**
	 * The StatisticsThread. addStatistics2 locks on it and queues inserts, and
	 * purgeDeviceStatistics2 queues its DELETE ranges on it.
	 */
	private StatisticsThread statisticsQueue;
	/**
	 * The UsageThread that applies USAGE inserts, updates and deletes through usageStatement2.
	 * registerDeviceUsage, both license methods and editDeviceProperties3 lock on it, so their
	 * queue checks do not interleave.
	 */
	private UsageThread iqThread;
	/**
	 * The UserIdThread that applies USERID SQL through the statement field. addUserID2 locks on
	 * it, and purgeDeviceUserIDs queues its deletes here.
	 */
	private UserIdThread alertThread;

	// The DB connections, in most cases one connection per table
	private Connection connection3 = null;
	/**
	 * Backs usageStatement2, the only statement the UsageThread writes through.
	 */
	private Connection usageConnection = null;
	/**
	 * Backs sessionStatement. The SessionThread uses it, and cleanupOrphanedSessions uses it once
	 * at start-up.
	 */
	private Connection sessionConnection = null;
	/**
	 * Backs activityStatement, used only from executeActivityUpdate on the ActivityThread.
	 */
	private Connection activityConnection = null;
	/**
	 * Backs statisticsStatement, used by executeStatisticsUpdate on the StatisticsThread.
	 */
	private Connection connection2 = null;

	// Special purpose connections
	private Connection useridConnection = null;
	/**
	 * Backs cleanerStatement, which DbCleaner uses for its per-table row counts after each pass.
	 */
	private Connection cleanerConnection = null;
	/**
	 * Set read-only in startDatabase. The IQ report methods and runIQQuery create and close their
	 * own statements on it, and getLatestAlertDate prepares statements on it.
	 */
	private Connection connection = null;
	/**
	 * Backs dbStatement, on which executeIqUpdate runs IQ inserts and deletes on the caller's
	 * thread.
	 */
	private Connection iqUpdateConnection = null;

	// The query statement
	private Statement queryStatement = null;

	// Each statement is associated with a specific table
	private Statement usageStatement = null;
	/**
	 * Statement on usageConnection. It is executed only by executeUsageUpdate, so USAGE writes
	 * never share a Statement with the SLUID lookup on usageStatement.
	 */
	private Statement usageStatement2 = null;
	/**
	 * Statement on sessionConnection. It is shared by cleanupOrphanedSessions at start-up, before
	 * the SessionThread exists, and by executeSessionUpdate afterwards.
	 */
	private Statement sessionStatement = null;
	/**
	 * Statement on activityConnection, executed only by executeActivityUpdate.
	 */
	private Statement activityStatement = null;
	/**
	 * Statement on connection2 for STATISTICS writes from executeStatisticsUpdate.
	 */
	private Statement statisticsStatement = null;
	/**
	 * Statement on useridConnection, executed by executeUserIdUpdate for USERID inserts and purge
	 * deletes.
	 */
	private Statement statement = null;
	/**
	 * Statement on cleanerConnection for DbCleaner's COUNT queries.
	 */
	private Statement cleanerStatement = null;
	/**
	 * Statement on iqUpdateConnection. executeIqUpdate runs IQ table writes on it directly, not
	 * through a queue.
	 */
	private Statement dbStatement = null;


	/**
	 * Cleared only by startDatabase when the runtime is 1.2 or 1.3. Every entry point returns
	 * early while it is false, and start() then starts no threads.
	 */
	private boolean enabled = true;
	/**
	 * isReady() returns this field. startDatabase sets it from createTablesIfMissing()'s result
	 * before the extra connections are opened, so true means the tables were verified.
	 */
	private boolean paused = false;

	/**
	 * Set first by shutDown2. The execute methods then return without running their statement, and
	 * every purge loop stops at its next check.
	 */
	private boolean shuttingDown = false;

	/**
	 * Lazily filled by getInstance() and never cleared in this class.
	 */
	private static UsageTracker instance = null;

	/**
	 * SimpleDateFormat is not thread-safe; format and parse are synchronized on this instance.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS") {
		// The overrides only add synchronization. All formatting and parsing, from report threads,
		// worker paths and DbCleaner, goes through this one instance.
		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}

		@Override
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};

	/**
	 * Copied from settings.isDataAvailable() at start and after each DbCleaner pass. When it is
	 * true, every enqueue, execute and report step logs its SQL or progress.
	 */
	private boolean verbose = false;
	/**
	 * Maximum rows a purge reads per query. A query that yields exactly this many rows triggers
	 * another query starting after the last timestamp. It is reloaded from getMaxMessageSize().
	 */
	private int batchSize = 2000;
	/**
	 * When true, each purge appends the rows it queues for deletion to a CSV file under logs/. It
	 * is reloaded from isLogRotation().
	 */
	private boolean exportEnabled = false;
	/**
	 * A queue at or above this size refuses the new record, sets that queue's pause flag and
	 * writes a warning alert. It holds 500 until DbCleaner first reloads it from
	 * getQueueCapacity().
	 */
	private int maxQueueDepth = 500;
	/**
	 * A paused queue accepts records again only once its size is below this value. With the
	 * defaults, a queue paused at 500 resumes at 249 or fewer entries. It is reloaded from
	 * getBatchSize().
	 */
	private int queueResumeDepth = 250;

	/**
	 * Pause flag for the USAGE queue. It is shared by registerDeviceUsage and both license
	 * methods, so a pause set by one of them blocks the others.
	 */
	private boolean pauseActive = false;
	/**
	 * Pause flag for the ACTIVITY queue, set and cleared only in addActivity2.
	 */
	private boolean activityPaused = false;
	/**
	 * Pause flag for the SESSION queue, shared by addSession2, queueDeviceNameUpdate and
	 * queueSessionEnded.
	 */
	private boolean sessionQueueFull = false;
	/**
	 * Pause flag for the STATISTICS queue, used only by addStatistics2.
	 */
	private boolean statisticsQueueFull = false;
	/**
	 * Pause flag for the USERID queue, used only by addUserID2.
	 */
	private boolean userIdQueueFull = false;

	/**
	 * Holds the USERID export file while purgeDeviceUserIDs runs. Its finally block closes the
	 * stream and sets the field back to null.
	 */
	private DataOutputStream usageExportStream = null;
	/**
	 * Holds the session export file during purgeDeviceSessions2. It is closed and nulled in that
	 * method's finally block.
	 */
	private DataOutputStream sessionExportStream = null;
	/**
	 * Holds the activity export file during purgeDeviceActivity2. It is closed and nulled in that
	 * method's finally block.
	 */
	private DataOutputStream activityExportStream = null;
	/**
	 * Holds the statistics export file during purgeDeviceStatistics2. It is closed after that
	 * method's try block.
	 */
	private DataOutputStream statisticsExportStream = null;

	private String statusText = "";
	/**
	 * DbCleaner sets this to a yyyyMMddHHmmss string at the start of each pass, so the activity,
	 * session and user ID export files from one pass share one suffix.
	 */
	private String cleanTimestamp = ""; // suffix of the export file names

	// Counters for the [iqactivity1], [iqactivity2] and [iqactivity3] keyed messages
	private int[] intervalActivityCounts = new int[3];

	// The most recent iqactivity messages
	private ActivityHistory activities = new ActivityHistory();



	/**
	 * Reads table metadata and creates whichever of the eight tables are missing, with their
	 * indexes. USAGE comes first because the other device tables declare foreign keys to
	 * USAGE(SLUID) with ON DELETE CASCADE. Returns true only when nothing threw and every recorded
	 * executeUpdate count is 0, which JDBC returns for DDL. Any exception, or any other Throwable,
	 * yields false, and startDatabase then opens none of the extra connections.
	 */
	private boolean createTablesIfMissing()
	{
		boolean tablesValid = false;

		String logPrefix = "";
		// Each of these keeps the update count of one table's last DDL statement. They stay 0 for
		// tables that already exist, so existing tables never make the result false.
		int ir = 0;
		int ia = 0;
		int is = 0;
		int it = 0;
		int iu = 0;
		int ik = 0;
		int iw = 0;
		int ir2 = 0;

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


			// Names are compared exactly and in upper case. getTables was called with null catalog
			// and schema patterns, so a same-named table in any schema sets the flag.
			while(rs.next())
			{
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
			// The metadata result is closed before any DDL runs on queryStatement, which shares
			// connection3.
			rs.close();

			// USAGE holds one row per device, keyed by SLUID. LICENSEFLAGS keeps one Y/N character
			// per license: positions 1, 2 and 3 are what the ~SPEECHLIC~, ~SPEECHDIRECTLIC~ and
			// ~DMLIC~ filters in getDeviceUsageList2 read.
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

				// For ACTIVITY, the value checked at the end is this last index statement's count.
				// The index on (ACTTIME) serves the time-range scans of purgeDeviceActivity2.
				ia = queryStatement.executeUpdate("CREATE INDEX ACTIVITY_ACTPERFUID ON ACTIVITY (ACTTIME, ACTTEXT, ACTUID)");
				logger.send_to_log(logPrefix + "ACTIVITY_ACTPERFUID index has been created");
			}
			else
			{
				// The ACTIVITY table exists, see if it needs an update to add ACTUSERNAME column...
				updateActivityTable();

			}

			// SESSIONEND stays NULL while a session is open. cleanupOrphanedSessions fills
			// leftover NULLs at start-up, queueSessionEnded fills it on disconnect, and the
			// SESSIONEND index serves purgeDeviceSessions2's range scans.
			if (!sessionTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table SESSION was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE SESSION (SESSIONUID varchar(50) NOT NULL, SESSIONSTART timestamp NOT NULL, SESSIONID char(5) NOT NULL, DEVICEGROUP varchar(50), HOSTGROUP varchar(50), HOSTENTRY varchar(50), HOSTIP varchar(50), HOSTPORT varchar(5), HOSTTYPE varchar(50), HOSTSIZE varchar(10), DEVICESIZE varchar(10), DEVICENAME varchar(10), LOGLEVEL smallint, SERVERIPPORT varchar(50), DEVICEIPPORT varchar(50), CLIENTVERSION varchar(50), SESSIONEND timestamp, PRIMARY KEY (SESSIONUID, SESSIONSTART, SESSIONID), FOREIGN KEY (SESSIONUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "SESSION table has been created");

				// Make an index for fast searching
				is = queryStatement.executeUpdate("CREATE INDEX SESSION_SESSIONEND ON SESSION (SESSIONEND)");
				logger.send_to_log(logPrefix + "SESSION_SESSIONEND index has been created");
			}

			// The key (STATUID, STATTIME, STATSESSION) makes a second insert for the same device,
			// time and session fail. executeStatisticsUpdate does not log such integrity
			// violations.
			if (!statisticsTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table STATISTICS was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE STATISTICS (STATUID varchar(50) NOT NULL, STATTIME timestamp NOT NULL, STATSESSION char(5), PKTSENT integer, PKTRECV integer, KBSENT integer, KBRECV integer, PKTOOS integer, PKTRTX integer, PKTDUP integer, SYNCOK integer, TXFULL integer, RECONN integer, SCANS integer, KEYS integer, PRIMARY KEY (STATUID, STATTIME, STATSESSION), FOREIGN KEY (STATUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "STATISTICS table has been created");

				// Create an index for fast searching
				it = queryStatement.executeUpdate("CREATE INDEX STATISTICS_STATTIME ON STATISTICS (STATTIME)");
				logger.send_to_log(logPrefix + "STATISTICS_STATTIME index has been created");
			}

			// The key (USERUID, USERTIME) allows one logon row per device per millisecond.
			// purgeDeviceUserIDs scans by the USERTIME index.
			if (!useridTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table USERID was not found, creating table now...");
				queryStatement.executeUpdate("CREATE TABLE USERID (USERUID varchar(50) NOT NULL, USERTIME timestamp NOT NULL, USERNAME varchar(50), USERSTATUS varchar(50), DEVICENAME varchar(10), SESSIONID char(5), PRIMARY KEY (USERUID, USERTIME), FOREIGN KEY (USERUID) REFERENCES USAGE(SLUID) ON DELETE CASCADE)");
				logger.send_to_log(logPrefix + "USERID table has been created");

				// Create an index for fast searching
				iu = queryStatement.executeUpdate("CREATE INDEX USERID_USERTIME ON USERID (USERTIME)");
				logger.send_to_log(logPrefix + "USERID_USERTIME index has been created");
			}

			// IQINTERVAL has no foreign key and one row per interval time. addIQInterval2 writes
			// it, getLicenseHistory and getWorkerAnalysis read it, and purgeIQInterval drops rows
			// older than seven days.
			if (!iqintervalTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table IQINTERVAL was not found, creating table now...");
				ik = queryStatement.executeUpdate("CREATE TABLE IQINTERVAL (IQITIME timestamp NOT NULL, IQISSPERM integer, IQISSTEMP integer, IQISSPOOL integer, IQIMSPERM integer, IQIMSTEMP integer, IQIMSPOOL integer, IQISSINUSE integer, IQIMSINUSE integer, IQIMMINUSE integer, IQISESSCNT integer, IQIUSERCNT integer, IQIDACTIVE integer, IQIDINACTIVE integer, IQIUACTIVE integer, IQIUINACTIVE integer, PRIMARY KEY (IQITIME))");
				logger.send_to_log(logPrefix + "IQINTERVAL table has been created");
			}

			// IQALERTS is keyed by its timestamp alone, so only one alert can be stored per
			// millisecond.
			if (!iqalertsTableExists)
			{
				logger.send_to_log(logPrefix + "Usage Tracking table IQALERTS was not found, creating table now...");
				iw = queryStatement.executeUpdate("CREATE TABLE IQALERTS (IQATIME timestamp NOT NULL, IQACATEGORY varchar(20), IQAALERT varchar(50), IQATEXT varchar(200), PRIMARY KEY (IQATIME))");
				logger.send_to_log(logPrefix + "IQALERTS table has been created");
			}

			// IQACTINTERVAL is written three rows at a time, types 1 to 3, by
			// addIQActivityInterval2. The key (IQAITIME, IQAITYPE) keeps each time and type pair
			// unique.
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
			return (tablesValid);
		}

		// DB tables tested and/or ready for use
		tablesValid = (ir == 0 && ia == 0 && is == 0 && it == 0 && iu == 0 && ik == 0 && iw == 0 && ir2 == 0);

		// Example: on a fresh database all eight tables are created, each counter holds its last
		// DDL count, normally 0, and the result is true. A nonzero count from any of them makes it
		// false.
		return (tablesValid);

	}

	// Returns or creates the one running instance of this class
	public static synchronized UsageTracker getInstance()
	{

		// The method is synchronized on the class, so two threads making the first call cannot
		// both create an instance.
		if(null == instance)
			instance = new UsageTracker();

		return (instance);

	}

	/**
	 * Returns the paused field, which startDatabase sets from createTablesIfMissing(). Callers
	 * that find it false call startDatabase once more and give up if it is still false.
	 */
	protected boolean isReady()
	{
		// Returns DB is ready flag
		return (paused);
	}

	/**
	 * Stops the cleaner and worker threads, waits for each to finish, then closes every statement
	 * and connection. shuttingDown is set first so the execute methods ignore whatever their
	 * threads still hand them and purge loops exit. Statements left in a queue when its thread
	 * ends are not run. Closing happens only when isReady() is true, and each statement is closed
	 * before its connection.
	 */
	protected void shutDown2()
	{
		try
		{
			shuttingDown = true;

			// Cleanly shut down the DB
			try
			{
				// The cleaner's flag is cleared first so it starts no new pass. It is interrupted
				// and awaited only after the five worker threads have ended.
				if (mainThread != null)
				{
					// Set the shutdown flag
					mainThread.running = false;
				}

				// Close up our threads
				if (activityThread != null)
				{
					// Clearing running and then interrupting wakes take() out of wait(). It finds
					// running false with an empty queue and returns null, which ends run(). The
					// isAlive loop polls every 100 ms until that thread has exited.
					activityThread.running = false;
					activityThread.interrupt();
					while (activityThread.isAlive())
						Thread.sleep(100);
				}

				// Same stop, interrupt and wait sequence for the SessionThread.
				if (sessionQueue != null)
				{
					sessionQueue.running = false;
					sessionQueue.interrupt();
					while (sessionQueue.isAlive())
						Thread.sleep(100);
				}

				// Same sequence for the StatisticsThread.
				if (statisticsQueue != null)
				{
					statisticsQueue.running = false;
					statisticsQueue.interrupt();
					while (statisticsQueue.isAlive())
						Thread.sleep(100);
				}

				// Same sequence for the UsageThread held in iqThread.
				if (iqThread != null)
				{
					iqThread.running = false;
					iqThread.interrupt();
					while (iqThread.isAlive())
						Thread.sleep(100);
				}

				// Same sequence for the UserIdThread held in alertThread.
				if (alertThread != null)
				{
					alertThread.running = false;
					alertThread.interrupt();
					while (alertThread.isAlive())
						Thread.sleep(100);
				}

				if (mainThread != null)
				{
					// The interrupt breaks DbCleaner's sleep in waitAwhile. The loop then sees
					// running false, skips the rest of its work and ends. If the cleaner is
					// mid-purge, the purge's shuttingDown checks end that purge first.
					mainThread.interrupt();
					while (mainThread.isAlive())
						Thread.sleep(100);
				}
			}
			catch (Exception e)
			{
			}


			// If the database never became ready, some of these fields may still be null, so the
			// whole block is skipped. queryStatement and usageStatement both sit on connection3
			// and are closed before it.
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

				// The read-only connection has no statement in a field, because the report methods
				// create and close their own.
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
			// Exceptions whose text contains shutdown are not printed. Any close failure leaves
			// the remaining statements and connections unclosed, because control jumps straight
			// here.
			if (e.toString().indexOf("shutdown") < 0)
				System.out.print("AcmeUsage - Exception in shutDown(): " + e);
		}
		finally
		{
			// Runs whether or not closing threw, so the end of tracking is logged in both cases.
			logger.send_to_log("Acme Usage Tracking Ended");
		}
	}



	/**
	 * Copies settings, opens the log and starts the database. If tracking stays enabled, it then
	 * closes leftover open sessions and starts the five worker threads followed by DbCleaner. The
	 * worker constructors log through logger, and the add methods lock on these thread objects, so
	 * this must run before any add, queue or delete call.
	 */
	protected void start(ServerConfig config)
	{
		try
		{
			// Get the server config settings
			settings = config;
			// These are only the starting values. DbCleaner refreshes these three and both queue
			// depths after every pass.
			verbose = settings.isDataAvailable();
			batchSize = settings.getMaxMessageSize();
			exportEnabled = settings.isLogRotation();

			try
			{
				logger = new TalteLorLogger("logs/AcmeUsage.log", true, settings.getLogger().getMaxLogSize());
			}
			catch (IOException e)
			{
			}

			logger.send_to_log("-------------------------------------");
			logger.send_to_log("Acme Usage Tracking Starting...");

			// Set up the DB
			startDatabase();

			// enabled is false only when startDatabase refused the runtime version. A database
			// that failed to open leaves it true, so the threads still start, and each add call
			// retries startDatabase.
			if (enabled)
			{
				// We proceed to setup our secondary threads if the usage system is enabled...

				cleanupOrphanedSessions();

				// Start up our secondary threads
				activityThread = new ActivityThread();
				// cleanupOrphanedSessions has already run on this thread through sessionStatement,
				// before any worker exists. Each worker starts immediately after construction.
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
				// The cleaner is started last, after every queue it sends deletes to exists.
				mainThread.start();
			}
		}
		catch (Exception e)
		{
			// Failures in start-up go to standard output, not to the log.
			System.out.print("AcmeUsage - Exception in StartUp(): " + e);
		}
	}



	/**
	 * Opens, or creates, the encrypted embedded Derby database named usage, then verifies or
	 * creates its tables. Only when that succeeds does it open the eight further connections used
	 * by the workers, the cleaner and the reports. Every entry point whose isReady() check fails
	 * calls it again. connection3 and queryStatement are reused while open, but the other
	 * connections are opened anew on each successful call.
	 */
	private void startDatabase()
	{
		try
		{
			// We only intend to run on Java versions 1.4 and higher
			String thisVersion = System.getProperty("java.version");
			// Only version strings beginning with 1.2 or 1.3 are refused. Strings such as 1.8.0 or
			// 17.0.2 pass.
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
			// create=true makes the first connect create the database. The user and password come
			// from the server's serial and license codes, and dataEncryption with bootPassword
			// sets up Derby's encrypted storage.
			dbProps.setProperty("create", "true");
			dbProps.setProperty("user", settings.getSerialCode());
			dbProps.setProperty("password", settings.getLicenseCode());
			dbProps.setProperty("dataEncryption", "true");
			// Provider and algorithm are set only when DeviceManager returns non-empty strings.
			// Otherwise Derby's own defaults apply.
			if (DeviceManager.getInstance().getEncryptionProvider().length() > 0)
				dbProps.setProperty("encryptionProvider", DeviceManager.getInstance().getEncryptionProvider());
			if (DeviceManager.getInstance().getEncryptionAlgorithm().length() > 0)
				dbProps.setProperty("encryptionAlgorithm", DeviceManager.getInstance().getEncryptionAlgorithm());
			dbProps.setProperty("bootPassword", "BOOT_PASSWORD_PLACEHOLDER");

			// Open a connection to the database. If it does not exist, it will be created
			if (connection3 == null || connection3.isClosed())
				connection3 = DriverManager.getConnection("jdbc:derby:usage", dbProps);

			logger.send_to_log("Usage Tracking QUERY connection established");

			// Create a statement to use for querying usage data
			if (queryStatement == null || queryStatement.isClosed())
				queryStatement = connection3.createStatement();

			// Create the tables if necessary
			paused = createTablesIfMissing();

			// From here isReady() reports true, even if opening one of the connections below
			// throws and leaves later fields null.
			if (paused)
			{
				// Create a statement to use for adding entries to USAGE table
				usageStatement = connection3.createStatement();

				// Every connection below opens the same database with the same properties. Each
				// worker thread therefore has its own connection and Statement, and no two writers
				// share a Statement.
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
				// Only the report queries use this connection. IQ writes go through
				// iqUpdateConnection.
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
			// Derby chains further causes through getNextException, so the loop logs each one
			// after the first.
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
			// Errors are logged here too. Together with the two catches above, startDatabase never
			// throws to its callers.
			logger.send_to_log("startupDB Error: " + err);

		}
	}



	/**
	 * Adds the ACTUSERNAME column to an existing ACTIVITY table that lacks it. ALTER TABLE appends
	 * the column, making it column 5, which is the position the list methods and the activity
	 * export read. createTablesIfMissing calls this only when ACTIVITY exists. Failures are logged
	 * but not returned, so they do not affect tablesValid.
	 */
	private void updateActivityTable()
	{
		try
		{
			// Check if the ALTER TABLE to add column ACTUSERNAME has already been applied...
			logger.send_to_log("Checking for ACTIVITY table update...");

			ResultSet rs = null;

			// getColumns with the exact upper-case table and column names returns a row only when
			// the column already exists.
			rs = connection3.getMetaData().getColumns(null,null,"ACTIVITY","ACTUSERNAME");
			boolean hasUserName = rs.next();
			rs.close();
			if(hasUserName)
			{
				// The column is already there
				logger.send_to_log("ACTIVITY table update not required.");

			}
			else
			{
				// Need to add the table column...
				logger.send_to_log("ACTIVITY table update in process...");
				// executeUpdate gives 0 for DDL. Any other value is only logged.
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



	/**
	 * Queues an ACTIVITY insert for one device message. Messages keyed [iqactivity1] to
	 * [iqactivity3] are also counted for addIQActivityInterval2 and, once queued, added to the
	 * recent-activity list. ci is the device SLUID, sess its session, proxyName the user and s the
	 * text. The whole method holds the activityThread lock, which addIQActivityInterval2 also
	 * takes to read and reset the counters.
	 */
	protected void addActivity2(TalteLorLogger logger, String ci, String sess, String proxyName, String s)
	{
		// Add activity to the database activity table by pushing it onto the activity queue.

		synchronized(activityThread)
		{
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
					// Each call retries a failed start. If the tables still cannot be verified,
					// the record is dropped and only logged.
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
						// This is the queue's hysteresis. Once paused at maxQueueDepth, it refuses
						// records until its size falls below queueResumeDepth. Example with the
						// defaults 500 and 250: it pauses at 500, a call at size 260 is still
						// refused, and a call at 249 clears the flag and this record is queued.
						this.logger.send_to_log("AcmeUsage - addActivity() queue size (" + this.activityThread.queueSize() + ") is below queue resume depth. Resuming activity adds.");
						this.activityPaused = false;
					}

					// Check if the activity queue is paused...
					if(this.activityPaused == true)
					{
						// The message goes both to the caller-supplied logger and to the tracker's
						// own log.
						logger.send_to_log("AcmeUsage - addActivity() queue is full (" + this.activityThread.queueSize() + "), this activity record for UID " + ci + " is not added.");
						this.logger.send_to_log("AcmeUsage - addActivity() queue is full (" + this.activityThread.queueSize() + "), this activity record for UID " + ci + " is not added.");

					}
					else
					{
						// If the activity queue has reached its maximum size, log an alert and throw this activity entry away...
						if(this.activityThread.queueSize() >= this.maxQueueDepth)
						{
							// The record that finds the queue at maxQueueDepth is dropped as well.
							// Only this call writes the warning alert; later calls while paused
							// only log.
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

							// queueSize()+1 is the position this command will take once it is
							// enqueued.
							if(verbose)
								this.logger.send_to_log("AcmeUsage - addActivity() is pushing Activity data onto the queue (" + (activityThread.queueSize() + 1) + "): " + command);

							// Push op to the command queue.
							activityThread.enqueue(command);

							// Check if this is an iqactivityN keyed message and add it to the recent activity list kept for IQServer
							if(s.startsWith("[iqactivity1]") || s.startsWith("[iqactivity2]") || s.startsWith("[iqactivity3]"))
							{
								// Construct the user ID
								String userid = ci;
								// A trimmed proxy name that is non-blank and not [unidentified]
								// replaces the SLUID as the displayed user. '|' becomes '!' so the
								// field cannot add a separator.
								if(proxyName.trim().length() > 0)
								{
									// Example: proxyName ann with s "[iqactivity2] Picked 4" gives
									// "ann|Picked 4|" followed by the timestamp. substring(13)
									// drops the 13-character key, and getIQActivities2 later
									// splits on '|' into exactly three parts.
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
				// Exceptions go to system output through the caller-supplied logger, and nothing
				// reaches the caller.
				logger.system_out_write("AcmeUsage - Exception in addActivity(): " + e);
			}
		}
	}

	/**
	 * Writes one IQACTINTERVAL row for each activity type 1, 2 and 3, holding the counts
	 * addActivity2 gathered since the last call, all stamped with when. The rows go straight
	 * through executeIqUpdate on the calling thread, not through a queue. Because the counters are
	 * reset as they are read, each call covers only the period since the previous call.
	 */
	protected void addIQActivityInterval2(TalteLorLogger caller, Date when) {

		String mytime = "";
		String sql = "";

		try {
			// when is formatted with the shared timestamp format, the same text form the report
			// methods use for their IQAITIME cutoffs.
			mytime = this.timestampFormat.format(when);

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQActivityInterval() says the DB is not running.");

					return;
				}
			}

			int[] counts;
			// The copy and the reset happen under the activityThread lock that addActivity2 holds
			// while incrementing, so no increment can fall between the clone and the zeroing.
			// Example: counts {4,0,7} are copied and the array becomes {0,0,0}.
			synchronized (this.activityThread) {
				counts = this.intervalActivityCounts.clone();
				this.intervalActivityCounts[0] = 0;
				this.intervalActivityCounts[1] = 0;
				this.intervalActivityCounts[2] = 0;
			}

			// The key (IQAITIME, IQAITYPE) rejects a second call with the same when.
			// executeIqUpdate does not log that integrity error, and counts already reset for that
			// call are not written.
			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 1, " + counts[0] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			// When settings.getMaxIdleTime() equals DEBUG_LEVEL, the caller's own log also gets
			// each statement.
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);

			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 2, " + counts[1] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);

			sql = "INSERT INTO IQACTINTERVAL VALUES('" + mytime + "', 3, " + counts[2] + ")";

			if (this.verbose) {
				this.logger
						.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQActivityInterval() is adding a record to the IQACTINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);
		} catch (Exception e) {

			// The failure is written both to the tracker's log and to the caller's log.
			this.logger.system_out_write("TalteLorUsage - Exception in addIQActivityInterval(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQActivityInterval(): " + e);
		}

	}

	/**
	 * Inserts one IQALERTS row stamped with the current time. title, description and severity go
	 * into IQACATEGORY, IQAALERT and IQATEXT in that order. sqlLiteral doubles quotes and turns
	 * null into an empty string. The insert runs at once through executeIqUpdate; since IQATIME
	 * alone is the key, a second alert in the same millisecond is rejected without a log entry.
	 */
	protected void addIQAlerts2(TalteLorLogger caller, String title, String description, String severity) {

		String mytime = "";
		String sql = "";

		try {
			mytime = this.timestampFormat.format(new Date());

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQAlerts() says the DB is not running.");

					return;
				}

			}

			sql = "INSERT INTO IQALERTS VALUES('" + mytime + "', '" + sqlLiteral(title) + "', '" + sqlLiteral(description) + "', '"
					+ sqlLiteral(severity) + "')";

			if (this.verbose) {
				this.logger.send_to_log("TalteLorUsage - addIQAlerts() is adding a record to the IQALERTS table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQAlerts() is adding a record to the IQALERTS table: " + sql);
			}

			executeIqUpdate(caller, sql);
		} catch (Exception e) {

			this.logger.system_out_write("TalteLorUsage - Exception in addIQAlerts(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQAlerts(): " + e);
		}
	}

	/**
	 * Inserts one IQINTERVAL row. The sixteen int arguments fill IQISSPERM through IQIUINACTIVE by
	 * position, so activeLicenses lands in IQISSPERM and hostLogons in IQIUINACTIVE.
	 * getLicenseHistory and getWorkerAnalysis read these columns back by name, so the argument
	 * order must keep matching the table's column order. A repeated when fails on the IQITIME key
	 * and is not logged.
	 */
	protected void addIQInterval2(TalteLorLogger caller, Date when, int activeLicenses, int issuedLicenses,
			int allotedLicenses, int expiredLicenses, int openSessions, int authenticated, int connections, int disconnects,
			int idleDisconnects, int expiredDisconnects, int appliedDisconnects, int sessionLogons, int sshLogons, int telnetLogons,
			int hostLogons) {

		String mytime = "";
		String sql = "";

		try {
			mytime = this.timestampFormat.format(when);

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addIQInterval() says the DB is not running.");

					return;
				}

			}

			sql = "INSERT INTO IQINTERVAL VALUES('" + mytime + "', " + activeLicenses + ", " + issuedLicenses + ", "
					+ allotedLicenses + ", " + expiredLicenses + ", " + openSessions + ", " + authenticated + ", " + connections + ", "
					+ disconnects + ", " + idleDisconnects + ", " + expiredDisconnects + ", " + appliedDisconnects + ", "
					+ sessionLogons + ", " + sshLogons + ", " + telnetLogons + ", " + hostLogons + ")";

			if (this.verbose) {
				this.logger.send_to_log("TalteLorUsage - addIQInterval() is adding a record to the IQINTERVAL table: " + sql);
			}
			if (this.settings.getMaxIdleTime() == DEBUG_LEVEL) {
				caller.send_to_log("TalteLorUsage - addIQInterval() is adding a record to the IQINTERVAL table: " + sql);
			}

			executeIqUpdate(caller, sql);
		} catch (Exception e) {

			this.logger.system_out_write("TalteLorUsage - Exception in addIQInterval(): " + e);

			caller.system_out_write("TalteLorUsage - Exception in addIQInterval(): " + e);
		}
	}

	/**
	 * Grants license position 1 of LICENSEFLAGS to a device by queueing a USAGE update, and
	 * returns true once it is queued. It refuses when tracking is disabled or the database is not
	 * ready. It also refuses when the SLUID is blank, when the USAGE queue is paused or full, or
	 * when the other devices already holding position 1 use up LicenseManager's seat count. The
	 * whole method holds the iqThread lock shared by the other USAGE writers.
	 */
	protected boolean addLicenseSpeech2(TalteLorLogger caller, String sluid) {

		synchronized (this.iqThread) {

			boolean result = false;

			String sql = "";

			if (!this.enabled) {
				return result;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addLicenseSpeech() says the DB is not running.");

					return result;
				}

			}

			try {
				if (sluid.equals("")) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() says this device has a blank SLUID.");

					boolean bool = result;return bool;
				}

				// pauseActive belongs to the whole USAGE queue, so a pause triggered by
				// registerDeviceUsage also blocks license grants until that queue drains below
				// queueResumeDepth.
				if ((this.pauseActive) && (this.iqThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") is below queue resume depth. Resuming usage updates.");

					this.pauseActive = false;
				}

				if (this.pauseActive) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					boolean bool = result;return bool;
				}

				if (this.iqThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Usage has exceeded the maximum depth.",
							"The database update queue for Usage tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Usage records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.pauseActive = true;

					boolean bool = result;return bool;
				}

				// countLicensesUsed2 leaves this SLUID out, so a device that already holds the
				// flag does not count against itself. Example: 5 seats and 5 other holders refuse
				// the grant; 4 other holders allow it.
				int seats = LicenseManager.getInstance().getHoneywellTempSeats();

				int used = countLicensesUsed2(caller, 1, sluid);
				if (used >= seats) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeech() has no Speech Seats available.");

					boolean bool = result;return bool;
				}

				// Replaces only the first character: 'Y' followed by everything from position 2.
				// Example: "NNY..." becomes "YNY...". The row changes only when the UsageThread
				// later runs the statement.
				sql = "UPDATE USAGE SET LICENSEFLAGS = 'Y' || SUBSTR(LICENSEFLAGS,2) WHERE SLUID='" + sqlLiteral(sluid) + "'";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addLicenseSpeech() is pushing Usage data onto the queue ("
							+ (this.iqThread.queueSize() + 1) + "): " + sql);
				}

				this.iqThread.enqueue(sql);

				result = true;
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addLicenseSpeech(): " + e);
			} finally {
				// Any throwable is swallowed and the current result returned.
				return result;
			}
		}
	}

	/**
	 * Same checks, pause rules and queueing as addLicenseSpeech2, but for license position 2,
	 * checked against LicenseManager's command seat count.
	 */
	protected boolean addLicenseSpeechLink2(TalteLorLogger caller, String sluid) {

		synchronized (this.iqThread) {

			boolean result = false;

			String sql = "";

			if (!this.enabled) {
				return result;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() says the DB is not running.");

					return result;
				}

			}

			try {
				if (sluid.equals("")) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() says this device has a blank SLUID.");

					boolean bool = result;return bool;
				}

				if ((this.pauseActive) && (this.iqThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") is below queue resume depth. Resuming usage updates.");

					this.pauseActive = false;
				}

				if (this.pauseActive) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue is full (" + this.iqThread.queueSize()
							+ "), this usage record for UID " + sluid + " is not updated.");

					boolean bool = result;return bool;
				}

				if (this.iqThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() queue size (" + this.iqThread.queueSize()
							+ ") exceeds the maximum queue depth, this usage record for UID " + sluid + " is not updated.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Usage has exceeded the maximum depth.",
							"The database update queue for Usage tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Usage records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.pauseActive = true;

					boolean bool = result;return bool;
				}

				int seats = LicenseManager.getInstance().getCommandSeats();

				// Counts the devices other than this SLUID that hold position 2, to compare with
				// the seat count.
				int used = countLicensesUsed2(caller, 2, sluid);
				if (used >= seats) {

					caller.send_to_log("TalteLorUsage - addLicenseSpeechLink() has no SpeechLink Seats available.");

					boolean bool = result;return bool;
				}

				// Keeps character 1, writes 'Y' at position 2 and keeps the rest from position 3.
				// Example: "NNY..." becomes "NYY...".
				sql = "UPDATE USAGE SET LICENSEFLAGS = SUBSTR(LICENSEFLAGS,1,1) || 'Y' || SUBSTR(LICENSEFLAGS,3) WHERE SLUID='"
						+ sqlLiteral(sluid) + "'";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addLicenseSpeechLink() is pushing Usage data onto the queue ("
							+ (this.iqThread.queueSize() + 1) + "): " + sql);
				}

				this.iqThread.enqueue(sql);

				result = true;
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addLicenseSpeechLink(): " + e);
			} finally {
				// Any throwable is swallowed and the current result returned.
				return result;
			}
		}
	}

	/**
	 * Queues a SESSION insert for a newly connected device session and records a Session Started
	 * entry in the recent-activity list. Host details come from the regular connection, the ACL
	 * handler or the alternate session, chosen by the session's mode flags. SESSIONEND is inserted
	 * as NULL, and queueSessionEnded later fills it using the same SLUID, start time and session
	 * ID.
	 */
	protected void addSession2(DeviceSession session) {

		synchronized (this.sessionQueue) {

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					session.getLogger().send_to_log("TalteLorUsage - addSession() says the DB is not running.");

					return;
				}

			}

			try {
				// getPrompt() supplies the SLUID here and in every other session method of this
				// class.
				if (session.getPrompt().equals("")) {

					session.getLogger().send_to_log("TalteLorUsage - addSession() says this device has a blank SLUID.");

					return;
				}

				// sessionQueueFull is shared with queueDeviceNameUpdate and queueSessionEnded, so
				// a pause set by any of the three blocks all of them.
				if ((this.sessionQueueFull) && (this.sessionQueue.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
							+ ") is below queue resume depth. Resuming session adds.");

					this.sessionQueueFull = false;
				}

				if (this.sessionQueueFull) {

					session.getLogger().send_to_log("TalteLorUsage - addSession() queue is full (" + this.sessionQueue.queueSize()
							+ "), this session record for UID " + session.getPrompt() + " is not added.");

					this.logger.send_to_log("TalteLorUsage - addSession() queue is full (" + this.sessionQueue.queueSize()
							+ "), this session record for UID " + session.getPrompt() + " is not added.");

					return;
				}

				if (this.sessionQueue.queueSize() >= this.maxQueueDepth) {

					session.getLogger().send_to_log(
							"TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
									+ ") exceeds the maximum queue depth, this session record for UID " + session.getPrompt()
									+ " is not added.");

					this.logger.send_to_log("TalteLorUsage - addSession() queue size (" + this.sessionQueue.queueSize()
							+ ") exceeds the maximum queue depth, this session record for UID " + session.getPrompt()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.",
							"The database update queue for Session tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.sessionQueueFull = true;

					return;
				}

				// queueDeviceNameUpdate and queueSessionEnded match SESSIONSTART against
				// getConnectTime() formatted in exactly this way. Changing the format here breaks
				// their updates.
				String startTime = this.timestampFormat.format(new Date(session.getConnectTime()));

				// Each branch below must append the same number of values, DEVICEGROUP through the
				// first half of DEVICESIZE, so that later values stay in their columns.
				sql = "INSERT INTO SESSION VALUES('" + sqlLiteral(session.getPrompt()) + "', '" + startTime + "', '"
						+ session.getClientId() + "'";

				// Regular sessions use getConnection2()'s settings, ACL sessions use the handler's
				// keyboard, and other sessions use the alternate session's options. Each branch
				// ends with a number and 'x', which the next statement completes with the display
				// width.
				if (!session.isAltSessionMode() && !session.isAclSession()) {
					sql = sql
							+ ", '"
							+ sqlLiteral(StringUtil.left(session.getConnection2().getDeviceType(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getConnection2().getSettings().getGroup(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getConnection2().getSettings().getHostName(), 50))
							+ "', '" + session.getConnection2().getSettings().getAddress() + "', '"
							+ session.getConnection2().getSettings().getPort(false) + "', '"
							+ session.getConnection2().getSettings().getEmulation() + "', '"
							+ session.getConnection2().getSettings().getSize() + "', '"
							+ session.getConnection2().getTimeout() + "x";
				} else if (session.isAclSession()) {
					sql = sql
							+ ", '"
							+ sqlLiteral(StringUtil.left(session.getAclHandler().getDeviceName(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getAclHandler().getKeyboard().getGroup(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getAclHandler().getKeyboard().getHostName(), 50))
							+ "', '" + session.getAclHandler().getKeyboard().getAddress() + "', '"
							+ session.getAclHandler().getKeyboard().getPort(false) + "', '"
							+ session.getAclHandler().getKeyboard().getEmulation() + "', '"
							+ session.getAclHandler().getKeyboard().getSize() + "', '"
							+ session.getAclHandler().getTimeout() + "x";
				} else {
					sql = sql
							+ ", '"
							+ sqlLiteral(StringUtil.left(session.getAltSession().getDeviceName(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getAltSession().getSessionOptions().getGroup(), 50))
							+ "', '"
							+ sqlLiteral(StringUtil.left(session.getAltSession().getSessionOptions().getHostName(), 50))
							+ "', '" + session.getAltSession().getSessionOptions().getAddress() + "', '"
							+ session.getAltSession().getSessionOptions().getPort(false) + "', '"
							+ session.getAltSession().getSessionOptions().getEmulation() + "', '"
							+ session.getAltSession().getSessionOptions().getSize() + "', '"
							+ session.getAltSession().getScreenRows() + "x";
				}

				// Completes DEVICESIZE, so a value 24 and width 80 give 24x80. It then adds
				// DEVICENAME from the username passed through StringUtil.left with 10, LOGLEVEL
				// unquoted, the server and device address:port pairs, the client version and NULL
				// for SESSIONEND.
				sql = sql + session.getDisplayWidth() + "', '" + StringUtil.left(session.getUsername(), 10).replaceAll("'", "''")
						+ "',  " + session.getLogLevel() + ", '" + session.getLocalAddress() + ":" + session.getLocalPort()
						+ "', '" + session.getClientAddress().getHostAddress() + ":" + session.getLastPort() + "', '"
						+ session.getClientVersion() + "', null)";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addSession() is pushing Session data onto the queue ("
							+ (this.sessionQueue.queueSize() + 1) + "): " + sql);
				}

				this.sessionQueue.enqueue(sql);

				// The activity entry names the trimmed username when it is set and not
				// [unidentified], otherwise the SLUID. '|' is replaced so getIQActivities2 still
				// splits the entry into three parts.
				String fromDevice = session.getPrompt();

				if ((session.getUsername().trim().length() > 0)
						&& (!session.getUsername().trim().equals("[unidentified]"))) {

					fromDevice = session.getUsername().trim();
					fromDevice = fromDevice.replace('|', '!');
				}

				String activityLog = fromDevice + "|" + "Session Started";
				activityLog = activityLog + "|" + startTime;

				this.activities.add(activityLog);
			} catch (Exception e) {

				session.getLogger().system_out_write("TalteLorUsage - Exception in addSession(): " + e);
			}
		}
	}

	/**
	 * Queues a STATISTICS insert with a session's traffic counters. when may be a preformatted
	 * timestamp; an empty string means now. Besides the usual enabled, ready, blank-SLUID and
	 * pause checks, it skips sessions whose SLUID is DEADDEADDEAD, as queueSessionEnded does.
	 */
	protected void addStatistics2(DeviceSession session, String when) {

		synchronized (this.statisticsQueue) {

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					this.logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");

					return;
				}

			}

			if (this.connection3 == null) {
				return;
			}

			try {
				if (session.getPrompt().equals("")) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() says this device has a blank SLUID.");

					return;
				}

				// This SLUID is checked after the blank check and before the queue checks, so such
				// a session never touches the pause flag.
				if (session.getPrompt().equals("DEADDEADDEAD")) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() says this device has been isolated.");

					return;
				}

				if ((this.statisticsQueueFull) && (this.statisticsQueue.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue size (" + this.statisticsQueue.queueSize()
							+ ") is below queue resume depth. Resuming statistics adds.");

					this.statisticsQueueFull = false;
				}

				if (this.statisticsQueueFull) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue is full (" + this.statisticsQueue.queueSize()
							+ "), this statistics record for UID " + session.getPrompt() + " is not added.");

					return;
				}

				if (this.statisticsQueue.queueSize() >= this.maxQueueDepth) {

					this.logger.send_to_log("TalteLorUsage - addStatistics() queue size (" + this.statisticsQueue.queueSize()
							+ ") exceeds the maximum queue depth, this statistics record for UID " + session.getPrompt()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for Statistics has exceeded the maximum depth.",
							"The database update queue for Statistics tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. Statistics records will not be added until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.statisticsQueueFull = true;

					return;
				}

				long commStart = 0L;
				long commStop = 0L;

				// The two counters come from whichever source the session has, checked in this
				// order. With none of the three, both stay 0.
				if (session.getAltSession() != null) {

					commStart = session.getAltSession().getKeyCount();
					commStop = session.getAltSession().countScreens();
				} else if (session.getConnection2() != null) {

					commStart = session.getConnection2().getEventCount();
					commStop = session.getConnection2().getIdleSince();
				} else if (session.getAclHandler() != null) {

					commStart = session.getAclHandler().countKeys();
					commStop = session.getAclHandler().countScreens();
				}

				// An empty when is replaced with the current time, formatted like every other
				// stored timestamp.
				if (when.length() == 0) {
					when = this.timestampFormat.format(new Date());
				}

				// The last two values go to SCANS and then KEYS, so commStop fills SCANS and
				// commStart fills KEYS. The other counters follow the column order from PKTSENT
				// through RECONN.
				sql = "INSERT INTO STATISTICS VALUES('" + sqlLiteral(session.getPrompt()) + "', '" + sqlLiteral(when) + "', '"
						+ session.getClientId() + "', " + session.getPacketsSent() + ", " + session.getPacketsReceived() + ", "
						+ session.getBytesSent() + ", " + session.getBytesReceived() + ", " + session.getSendCount() + ", "
						+ session.getRetryCount() + ", " + session.getLinkState() + ", " + session.getErrorCount() + ", "
						+ session.getSequence() + ", " + session.getReconnectCount() + ", " + commStop + ", " + commStart + ")";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addStatistics() is pushing Statistics data onto the queue ("
							+ (this.statisticsQueue.queueSize() + 1) + "): " + sql);
				}

				this.statisticsQueue.enqueue(sql);
			} catch (Exception e) {

				this.logger.system_out_write("TalteLorUsage - Exception in addStatistics(): " + e);
			}
		}
	}

	/**
	 * Queues a USERID row for a logon event. The values written are the SLUID, the current time,
	 * USERNAME from getUsername() cut at 50, USERSTATUS from displayName cut at 50, DEVICENAME
	 * from getUsername() cut at 10, and the session ID.
	 */
	protected void addUserID2(String displayName, DeviceSession session) {

		synchronized (this.alertThread) {

			TalteLorLogger caller = session.getLogger();

			// Sessions without their own logger fall back to the connection logger for every
			// message in this method.
			if (caller == null) {
				caller = session.getConnectionLogger();
			}

			String sql = "";

			if (!this.enabled) {
				return;
			}

			if (!isReady()) {

				startDatabase();

				if (!isReady()) {
					caller.send_to_log("TalteLorUsage - addUserID() says the DB is not running.");

					return;
				}

			}

			try {
				if (session.getPrompt().equals("")) {

					caller.send_to_log("TalteLorUsage - addUserID() says this device has a blank SLUID.");

					return;
				}

				if ((this.userIdQueueFull) && (this.alertThread.queueSize() < this.queueResumeDepth)) {

					this.logger.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") is below queue resume depth. Resuming userID adds.");

					this.userIdQueueFull = false;
				}

				if (this.userIdQueueFull) {

					caller.send_to_log("TalteLorUsage - addUserID() queue is full (" + this.alertThread.queueSize()
							+ "), this userID record for UID " + session.getPrompt() + " is not added.");

					this.logger.send_to_log("TalteLorUsage - addUserID() queue is full (" + this.alertThread.queueSize()
							+ "), this userID record for UID " + session.getPrompt() + " is not added.");

					return;
				}

				if (this.alertThread.queueSize() >= this.maxQueueDepth) {

					caller.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") exceeds the maximum queue depth, this userID record for UID " + session.getPrompt()
							+ " is not added.");

					this.logger.send_to_log("TalteLorUsage - addUserID() queue size (" + this.alertThread.queueSize()
							+ ") exceeds the maximum queue depth, this userID record for UID " + session.getPrompt()
							+ " is not added.");

					this.logger.alert_write(
							"warning",
							"Usage Tracking Database Update Queue for UserIDs has exceeded the maximum depth.",
							"The database update queue for UserID tracking has exceeded the maximum depth of "
									+ this.maxQueueDepth
									+ " entries. UserID records will not be added until the queue is consumed and the depth is reduced to "
									+ this.queueResumeDepth + " entries.");

					this.userIdQueueFull = true;

					return;
				}

				// USERTIME is part of the key with USERUID, so only the first of two logons for
				// one device within the same millisecond is stored.
				String when = this.timestampFormat.format(new Date());

				String deviceName = session.getUsername();

				String userId = session.getUsername();

				sql = "INSERT INTO USERID VALUES('" + sqlLiteral(session.getPrompt()) + "', '" + when + "', '"
						+ sqlLiteral(StringUtil.left(deviceName, 50)) + "', '" + sqlLiteral(StringUtil.left(displayName, 50)) + "', '"
						+ sqlLiteral(StringUtil.left(userId, 10)) + "', '" + session.getClientId() + "')";

				if (this.verbose) {
					this.logger.send_to_log("TalteLorUsage - addUserID() is pushing UserID data onto the queue ("
							+ (this.alertThread.queueSize() + 1) + "): " + sql);
				}

				this.alertThread.enqueue(sql);
			} catch (Exception e) {

				caller.system_out_write("TalteLorUsage - Exception in addUserID(): " + e);
			}
		}
	}


	/**
	 * Tracks device usage in the USAGE, SESSION, ACTIVITY, STATISTICS and USERID tables. Each write
	 * path has its own Statement, so the different kinds of updates do not share a Statement.
	 */
    // Closes orphaned sessions that have no end time
    private void cleanupOrphanedSessions() {
        // Get the timestamp
        String now = timestampFormat.format(new Date());

        // Run the sql
        String sql = "UPDATE SESSION SET SESSIONEND='" + now + "' WHERE SESSIONEND IS NULL";

        // Runs once from start(), before the SessionThread exists, so it executes directly on
        // sessionStatement. Any SESSION row still without an end time at start-up gets the current
        // time as its end. If the database is not ready, sessionStatement is null and the
        // exception is only logged.
        try {
            int i = this.sessionStatement.executeUpdate(sql);
            // Only a nonzero number of closed sessions is logged.
            if (i > 0)
                logger.send_to_log("Usage Tracking Closed " + i + " orphaned open sessions on " + now);
        } catch (SQLException ex) {
            logger.send_to_log("TalteLorUsage - SQLException in cleanupOrphanedOpenSessions(): " + ex);
        } catch (Exception ex) {
            logger.system_out_write("TalteLorUsage - Exception in cleanupOrphanedOpenSessions(): " + ex);
        }
    }

    // Counts the other devices that hold the license flag at position col
    private int countLicensesUsed2(TalteLorLogger log, int col, String uid)
    {
        // Counts USAGE rows whose LICENSEFLAGS has 'Y' at position col, leaving out uid itself. It
        // runs on queryStatement and returns 0 when the database is not ready or the query fails.
        // Example: two other devices and uid all have "YNN...", col 1, which gives 2. WITH CS runs
        // the count at Derby's cursor-stability isolation, reading committed rows only.
        log.send_to_log("TalteLorUsage - countLicensesUsed() is starting...");
        ResultSet rs;
        int used = 0;
        if (!this.isReady()) {
            this.logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");
        } else {
            try {
                String sql = "SELECT COUNT(SLUID) FROM USAGE WHERE SUBSTR(LICENSEFLAGS," + col + ",1) = 'Y' "
                        + "AND SLUID <> '" + uid.replaceAll("'", "''") + "' WITH CS";
                rs = null;
                rs = this.queryStatement.executeQuery(sql);
                // COUNT returns exactly one row, and the loop keeps its value.
                while (rs.next()) {
                    used = rs.getInt(1);
                }
                rs.close();
                rs = null;
            } catch (SQLException ex) {
                log.send_to_log("TalteLorUsage - SQLException in countLicensesUsed(): " + ex);
            } catch (Exception ex) {
                log.system_out_write("TalteLorUsage - Exception in countLicensesUsed(): " + ex);
            } finally {
                log.send_to_log("TalteLorUsage - countLicensesUsed() has completed.");
            }
        }
        return used;
    }

    /**
     * Runs one queued ACTIVITY statement on activityStatement from the ActivityThread. It does
     * nothing once shutdown has begun. Failures whose text contains
     * SQLIntegrityConstraintViolationException, such as duplicate keys, are not logged.
     */
    private void executeActivityUpdate(String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                // queueSize()+1 counts this entry, which take() has already removed from the
                // queue.
                this.logger.send_to_log("TalteLorUsage - dbActivityExecuteUpdate() processing the statement ("
                        + (this.activityThread.queueSize() + 1) + "): " + update);
            }
            int result = this.activityStatement.executeUpdate(update);
            if (this.verbose) {
                // The verbose message chooses deleted, added or updated from the statement's first
                // word. For a purge DELETE it shows how many rows the batch range removed.
                if (update.startsWith("DELETE")) {
                    this.logger.send_to_log("TalteLorUsage - dbActivityExecuteUpdate() deleted "
                            + result + " record(s).");
                } else if (update.startsWith("INSERT")) {
                    this.logger.send_to_log("TalteLorUsage - dbActivityExecuteUpdate() added "
                            + result + " record(s).");
                } else {
                    this.logger.send_to_log("TalteLorUsage - dbActivityExecuteUpdate() updated "
                            + result + " record(s).");
                }
            }

        } catch (SQLException ex) {
            // Other SQL errors are logged only while not shutting down, because closing
            // connections during shutdown makes in-flight statements fail.
            if (!ex.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbActivityExecuteUpdate(): " + ex);
            }

        } catch (Exception ex) {
            logger.system_out_write("TalteLorUsage - Exception in dbActivityExecuteUpdate(): " + ex);
        }
    }

    /**
     * Runs an IQ table statement at once on dbStatement in the calling thread. The IQ add and
     * purge methods use it instead of a queue. Tracing goes to the caller's log only when
     * settings.getMaxIdleTime() returns 2, and the row-count lines also need verbose.
     */
    private void executeIqUpdate(TalteLorLogger log, String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            // The value 2 here is the same value DEBUG_LEVEL holds, compared with getMaxIdleTime()
            // throughout the IQ methods.
            if (this.settings.getMaxIdleTime() == 2) {
                log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() processing the statement:" + update);
            }
            int result = this.dbStatement.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    if (this.settings.getMaxIdleTime() == 2) {
                        log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() deleted "
                                + result + " record(s).");
                    }
                } else if (update.startsWith("INSERT")) {
                    if (this.settings.getMaxIdleTime() == 2) {
                        log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() added "
                                + result + " record(s).");
                    }
                } else if (this.settings.getMaxIdleTime() == 2) {
                    log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() updated "
                            + result + " record(s).");
                }


            }
        } catch (SQLException ex2) {
            if (!ex2.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                log.send_to_log("TalteLorUsage - SQLException in dbIQExecuteUpdate(): " + ex2);
            }

        } catch (Exception ex3) {
            log.system_out_write("TalteLorUsage - Exception in dbIQExecuteUpdate(): " + ex3);
        }
    }

    /**
     * SessionThread's executor on sessionStatement. It follows the same shutdown and duplicate-key
     * rules as executeActivityUpdate.
     */
    private void executeSessionUpdate(String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                this.logger.send_to_log("TalteLorUsage - dbSessionExecuteUpdate() processing the statement ("
                        + (this.sessionQueue.queueSize() + 1) + "): " + update);
            }
            int result = this.sessionStatement.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    this.logger.send_to_log("TalteLorUsage - dbSessionExecuteUpdate() deleted " + result + " record(s).");
                } else if (update.startsWith("INSERT")) {
                    this.logger.send_to_log("TalteLorUsage - dbSessionExecuteUpdate() added " + result + " record(s).");
                } else {
                    this.logger.send_to_log("TalteLorUsage - dbSessionExecuteUpdate() updated " + result + " record(s).");
                }


            }
        } catch (SQLException ex4) {
            if (!ex4.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbSessionExecuteUpdate(): " + ex4);
            }

        } catch (Exception ex5) {
            logger.system_out_write("TalteLorUsage - Exception in dbSessionExecuteUpdate(): " + ex5);
        }
    }

    /**
     * StatisticsThread's executor on statisticsStatement, with the same rules as the other
     * executors.
     */
    private void executeStatisticsUpdate(String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                this.logger.send_to_log("TalteLorUsage - dbStatisticsExecuteUpdate() processing the statement ("
                        + (this.statisticsQueue.queueSize() + 1) + "): " + update);
            }
            int result = this.statisticsStatement.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    this.logger.send_to_log("TalteLorUsage - dbStatisticsExecuteUpdate() deleted " + result + " record(s).");
                } else if (update.startsWith("INSERT")) {
                    this.logger.send_to_log("TalteLorUsage - dbStatisticsExecuteUpdate() added " + result + " record(s).");
                } else {
                    this.logger.send_to_log("TalteLorUsage - dbStatisticsExecuteUpdate() updated " + result + " record(s).");
                }
            }
        } catch (SQLException ex4) {
            if (!ex4.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbStatisticsExecuteUpdate(): " + ex4);
            }
        } catch (Exception ex5) {
            logger.system_out_write("TalteLorUsage - Exception in dbStatisticsExecuteUpdate(): " + ex5);
        }
    }

    /**
     * UsageThread's executor on usageStatement2. registerDeviceUsage can queue a second INSERT for
     * a SLUID whose first INSERT has not run yet; that second one fails on the key, and this
     * method leaves such failures unlogged.
     */
    private void executeUsageUpdate(String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                this.logger.send_to_log("TalteLorUsage - dbUsageExecuteUpdate() processing the statement ("
                        + (this.iqThread.queueSize() + 1) + "): " + update);
            }
            int result = this.usageStatement2.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    this.logger.send_to_log("TalteLorUsage - dbUsageExecuteUpdate() deleted " + result + " record(s).");
                } else if (update.startsWith("INSERT")) {
                    this.logger.send_to_log("TalteLorUsage - dbUsageExecuteUpdate() added " + result + " record(s).");
                } else {
                    this.logger.send_to_log("TalteLorUsage - dbUsageExecuteUpdate() updated " + result + " record(s).");
                }


            }
        } catch (SQLException ex4) {
            if (!ex4.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbUsageExecuteUpdate(): " + ex4);
            }

        } catch (Exception ex5) {
            logger.system_out_write("TalteLorUsage - Exception in dbUsageExecuteUpdate(): " + ex5);
        }
    }

    /**
     * UserIdThread's executor, which runs statements on the statement field over useridConnection.
     */
    private void executeUserIdUpdate(String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                this.logger.send_to_log("TalteLorUsage - dbUserIDExecuteUpdate() processing the statement ("
                        + (this.alertThread.queueSize() + 1) + "): " + update);
            }
            int result = this.statement.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    this.logger.send_to_log("TalteLorUsage - dbUserIDExecuteUpdate() deleted " + result + " record(s).");
                } else if (update.startsWith("INSERT")) {
                    this.logger.send_to_log("TalteLorUsage - dbUserIDExecuteUpdate() added " + result + " record(s).");
                } else {
                    this.logger.send_to_log("TalteLorUsage - dbUserIDExecuteUpdate() updated " + result + " record(s).");
                }


            }
        } catch (SQLException ex4) {
            if (!ex4.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbUserIDExecuteUpdate(): " + ex4);
            }

        } catch (Exception ex5) {
            logger.system_out_write("TalteLorUsage - Exception in dbUserIDExecuteUpdate(): " + ex5);
        }
    }

    /**
     * Queues the deletion of one USAGE row when the device has no blocking child records, and
     * returns "~1~". Otherwise it returns an error string between tildes. The check runs under the
     * queryStatement lock, and the DELETE goes on the USAGE queue, so "~1~" means queued, not yet
     * done.
     */
    protected String deleteDevice2(TalteLorLogger log, String packet) {
        String result = "~Error - Unable to delete Usage Tracking for this device.~";
        if (!this.enabled) {
            return result;
        }
        if (!this.isReady()) {
            this.startDatabase();
            if (!this.isReady()) {
                log.send_to_log("TalteLorUsage - deleteDevice() says the DB is not running.");
                return result;
            }
        }
        synchronized (this.queryStatement) {
            try {

                ResultSet rs = null;

                // The SLUID is the 12 characters after the first one. Example: "~ABCDEF123456~"
                // gives ABCDEF123456. A packet shorter than 13 characters throws and returns the
                // exception error string.
                String uid = packet.substring(1, 13).replaceAll("'", "''");

                // Yields 0 when the device has child records (or does not exist)
                String sql = "select count(*) from usage where sluid = '" + uid + "' and (select count(*) from activity where actuid = '" + uid + "') = 0 and (select count(*) from statistics where statuid = '" + uid + "') = 0 and (select count(*) from session where sessionuid = '" + uid + "' and sessionend IS NOT NULL) = 0 and (select count(*) from userid where useruid = '" + uid + "') = 0";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - deleteDevice() is running query: " + sql);
                }
                // The count is 1 only when the USAGE row exists with no ACTIVITY, STATISTICS or
                // USERID rows and no ended SESSION rows. Sessions still open do not block
                // deletion, and the ON DELETE CASCADE removes them together with the device.
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - deleteDevice() query completed.");
                }
                if (rs.next() && rs.getInt(1) == 0) {
                    if (this.verbose) {
                        this.logger.send_to_log("TalteLorUsage - deleteDevice() cannot delete usage tracking record that has child records.");
                    }
                    log.send_to_log("TalteLorUsage - deleteDevice() cannot delete usage tracking record that has child records.");
                    result = "~Error - Device has child records.~";
                    rs.close();
                    rs = null;
                    return result;
                }
                rs.close();
                rs = null;

                sql = "DELETE FROM USAGE WHERE SLUID = '" + uid + "'";
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - deleteDevice() is pushing delete onto the queue ("
                            + (this.iqThread.queueSize() + 1) + "): " + sql);
                }
                log.send_to_log("TalteLorUsage - deleteDevice() is processing delete.");
                // The DELETE is queued on iqThread, whose thread runs it later through
                // usageStatement2.
                this.iqThread.enqueue(sql);

                result = "~1~";
            } catch (SQLException ex) {
                log.send_to_log("TalteLorUsage - SQLException in deleteDevice(): " + ex);
                result = "~Error - SQLException in deleteDevice(): " + ex + "~";
            } catch (Exception ex) {
                log.system_out_write("TalteLorUsage - Exception in deleteDevice(): " + ex);
                result = "~Error - Exception in deleteDevice(): " + ex + "~";
            }
        }
        return result;
    }

    /**
     * Updates a device's asset tag, country, division, location and first two license flags from a
     * string of eight ~-separated fields: uid, country, division, location, tag, flag 1, flag 2
     * and DM device. A requested Y becomes N when the other devices already fill the seats, and
     * the result reports that. A non-blank DM device is synced through DeviceManager before the
     * update is queued on iqThread.
     */
    protected String editDeviceProperties3(TalteLorLogger log, String dets) {
        String result = "~Error - Unable to edit Device Properties for this device.~";
        if (!this.enabled) {
            return result;
        }
        if (!this.isReady()) {
            this.startDatabase();
            if (!this.isReady()) {
                log.send_to_log("TalteLorUsage - editDeviceProperties() says the DB is not running.");
                return "~Error - Usage Tracking Database is not running.~";
            }
        }
        synchronized (this.iqThread) {
            try {
                boolean exceededspeech = false;
                boolean exceededspeechdir = false;

                // StringTokenizer returns no empty tokens, so all eight fields must be non-empty.
                // With fewer tokens, nextToken throws and the error string is returned.
                StringTokenizer st = new StringTokenizer(dets, "~");
                String uid = st.nextToken();
                String country = st.nextToken();
                String division = st.nextToken();
                String location = st.nextToken();
                String tag = st.nextToken();
                String lt = st.nextToken();
                String rt = st.nextToken();
                String dmDevice = st.nextToken();

                // Example: lt is Y, LicenseManager reports 3 seats and 3 other devices hold
                // position 1, so exceededspeech is set and N is written instead.
                if (lt.equals("Y")) {
                    int speech = LicenseManager.getInstance().getHoneywellTempSeats();
                    if (this.countLicensesUsed2(log, 1, uid) >= speech) {
                        exceededspeech = true;
                        lt = "N";
                    }
                }
                if (rt.equals("Y")) {
                    int speechdir = LicenseManager.getInstance().getCommandSeats();
                    if (this.countLicensesUsed2(log, 2, uid) >= speechdir) {
                        exceededspeechdir = true;
                        rt = "N";
                    }
                }

                // DeviceManager is updated before the USAGE change is queued, so it receives the
                // tag and location values even if queueing later fails.
                if (dmDevice.trim().length() > 0) {
                    DeviceManager.getInstance().syncDMWithUsage(log, dmDevice, tag, country, division, location);
                }

                // The first two flag characters are replaced and everything from position 3 is
                // kept. Example: lt Y and rt N over "NNY..." give "YNY...". Quotes in every value
                // are doubled.
                String sql = "UPDATE USAGE SET ASSETTAG='" + tag.replaceAll("'", "''") + "', COUNTRY='" + country.replaceAll("'", "''") + "', DIVISION='" + division.replaceAll("'", "''") + "', LOCATION='" + location.replaceAll("'", "''") + "', LICENSEFLAGS = '" + lt.replaceAll("'", "''") + "' || '" + rt.replaceAll("'", "''") + "' || SUBSTR(LICENSEFLAGS,3) WHERE SLUID='" + uid.replaceAll("'", "''") + "'";
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - editDeviceUsageProperties() is pushing Usage data onto the queue ("
                            + (this.iqThread.queueSize() + 1) + "): " + sql);
                }
                this.iqThread.enqueue(sql);
                // Example with both downgrades: "~Success~SpeechExceeded~SpeechDirectExceeded~".
                result = "~Success~";
                if (exceededspeech) {
                    result = result + "SpeechExceeded~";
                }
                if (exceededspeechdir) {
                    result = result + "SpeechDirectExceeded~";
                }
            } catch (Exception ex) {
                log.send_to_log("editDeviceUsageProperties() Exception: " + ex);
                result = "~Error - Exception in editDeviceUsageProperties() call: " + ex.toString() + "~";
            }
        }
        return result;
    }

    /**
     * Lists ACTIVITY rows for one device, optionally one session, as ~time|session|text|user rows
     * followed by a final ~. It is reached only from getDeviceUsageList2, which holds the
     * queryStatement lock. A session of 00000 means all sessions.
     */
    private String getDeviceActivityList2(TalteLorLogger log, String packet) {
        	StringBuffer result = new StringBuffer();

            try {
                ResultSet rs = null;
                // "~ACTIVITY|" is 10 characters, so the 12-character SLUID sits at 10 to 21, one
                // separator at 22 and the 5-character session at 23 to 27.
                String uid = packet.substring(10, 22).replaceAll("'", "''");
                String sess = packet.substring(23, 28).replaceAll("'", "''");
                String sql = "SELECT * FROM ACTIVITY WHERE ACTUID='" + uid + "'";
                if (!sess.equals("00000")) {
                    sql += " AND ACTSESSION='" + sess + "'";
                }
                // WITH UR reads at Derby's uncommitted-read isolation and takes no row read locks
                // that could block the worker threads' writes.
                sql += " WITH UR";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceActivityList() is running query: " + sql);
                }
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceActivityList() query completed, building response...");
                }
                while (rs.next()) {
                    result.append("~");
                    // Columns 2 to 5 are ACTTIME, ACTSESSION, ACTTEXT and ACTUSERNAME. A NULL
                    // becomes a space, and '~' and '|' inside values become '-' and '!' so they
                    // cannot break the row format.
                    for (int j = 2; j <= 5; ++j) {
                        if (j > 2) {
                            result.append("|");
                        }
                        try {
                            if (rs.getString(j) == null) {
                                result.append(' ');                                
                            } else {
                                result.append(rs.getString(j).trim().replace('~', '-').replace('|', '!'));
                            }
                        } catch (Exception ex2) {
                            result.append("?");
                        }
                    }
                }
                // No rows give "~Success~". Two rows give "~a|b|c|d~e|f|g|h~".
                if (result.length() == 0) {
                    result.append("~Success");
                }
                result.append("~");
                rs.close();
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceActivityList() returning response.");
                }
            } catch (SQLException ex) {
                log.send_to_log("TalteLorUsage - SQLException in getDeviceActivityList(): " + ex);
            } catch (Exception ex3) {
                log.system_out_write("TalteLorUsage - Exception in getDeviceActivityList(): " + ex3);
            }
            // After an exception, whatever was built so far is returned, possibly an empty string.
            return result.toString();
        
    }

    /**
     * Lists SESSION rows for one device, each starting with ~ and holding columns 2 to 17
     * separated by |. "~SESSION|" is 9 characters, so the SLUID is read from 9 to 20.
     */
    private String getDeviceSessionList2(TalteLorLogger log, String packet) {
        	StringBuffer result = new StringBuffer();
            try {
                ResultSet rs = null;
                String uid = packet.substring(9, 21).replaceAll("'", "''");
                String sql = "SELECT * FROM SESSION WHERE SESSIONUID='" + uid + "' WITH UR";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceSessionList() is running query: " + sql);
                }
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceSessionList() query completed, building response...");
                }
                while (rs.next()) {
                    result.append("~");
                    for (int j = 2; j <= 17; ++j) {
                        if (j > 2) {
                            result.append("|");
                        }
                        // Column 13 is LOGLEVEL, read as a number with 0 on failure. A NULL text
                        // column, such as SESSIONEND of an open session, throws on trim and
                        // becomes a space.
                        switch (j) {
                            case 13: {
                                try {
                                    result.append(rs.getInt(j));
                                } catch (Exception i) {
                                    result.append("0");
                                }
                                break;
                            }
                            default: {
                                try {
                                    result.append(rs.getString(j).trim().replace('~', '-').replace('|', '!'));
                                } catch (Exception i) {
                                    result.append(" ");
                                }
                                break;
                            }
                        }
                    }
                }
                if (result.length() == 0) {
                    result.append("~Success");
                }
                result.append("~");
                rs.close();
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceSessionList() returning response.");
                }
            } catch (SQLException ex) {
                log.send_to_log("TalteLorUsage - SQLException in getDeviceSessionList(): " + ex);
            } catch (Exception ex3) {
                log.system_out_write("TalteLorUsage - Exception in getDeviceSessionList(): " + ex3);
            }
            return result.toString();                        
    }

    /**
     * Lists STATISTICS rows for one device and optionally one session, with 00000 meaning all
     * sessions.
     */
    private String getDeviceStatisticsList2(TalteLorLogger log, String packet) {
    	StringBuffer result = new StringBuffer();            
            try {
                ResultSet rs = null;
                // "~STATISTICS|" is 12 characters, so the SLUID is at 12 to 23, a separator at 24
                // and the session at 25 to 29.
                String uid = packet.substring(12, 24).replaceAll("'", "''");
                String sess = packet.substring(25, 30).replaceAll("'", "''");
                String sql = "SELECT * FROM STATISTICS WHERE STATUID='" + uid + "'";
                if (!sess.equals("00000")) {
                    sql += " AND STATSESSION='" + sess + "'";
                }
                sql += " WITH UR";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceStatisticsList() is running query: " + sql);
                }
                // This list reads through queryStatement, not statisticsStatement.
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceStatisticsList() query completed, building response...");
                }
                while (rs.next()) {
                    result.append("~");
                    for (int j = 2; j <= 15; ++j) {
                        if (j > 2) {
                            result.append("|");
                        }
                        // Columns 2 and 3 are STATTIME and STATSESSION as text, and 4 to 15 are
                        // the integer counters from PKTSENT to KEYS.
                        if (j > 3) {
                            result.append(rs.getInt(j));
                        } else {
                            result.append(rs.getString(j));
                        }
                    }
                }
                if (result.length() == 0) {
                    result.append("~Success");
                }
                result.append("~");
                rs.close();
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceStatisticsList() returning response.");
                }
            } catch (SQLException ex) {
                log.send_to_log("TalteLorUsage - SQLException in getDeviceStatisticsList(): " + ex);
            } catch (Exception ex3) {
                log.system_out_write("TalteLorUsage - Exception in getDeviceStatisticsList(): " + ex3);
            }
            return result.toString();
    }


	// Query builders that read device, user ID and activity data from the usage database,
	// plus the IQ activity report methods.
	// Returns rows from the USAGE table (all of them, or those matching a
	// device, country, division, location or license flag), or the distinct
	// country/division/location values. Requests starting with ~SESSION|,
	// ~STATISTICS|, ~ACTIVITY| or ~USERID| are handed to their own lists.
	// Each row starts with ~ and its columns are separated by |.
	protected String getDeviceUsageList2(TalteLorLogger logger, String special_info)
	{
		// The response stays empty unless the query completes. Each returned row starts with ~,
		// and the whole text ends with ~.
		StringBuffer usageList = new StringBuffer();

		if (!enabled)
		{
			return "~Error - Usage Tracking Database is not available.~";
		}

		// If the database is not running, try to restart it...
		if (!isReady())	
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("TalteLorUsage - getDeviceUsageList() says the DB is not running.");
				usageList.append("~Error - Usage Tracking Database is not running.~");
				return usageList.toString();
			}
		}

		// Every sublist method and the USAGE query share queryStatement, so routing happens inside
		// its lock. A second report caller waits here until the first finishes.
		synchronized (queryStatement)
		{
			if (special_info.startsWith("~SESSION|"))
			{
				return getDeviceSessionList2(logger, special_info);
			}

			if (special_info.startsWith("~STATISTICS|"))
			{
				return getDeviceStatisticsList2(logger, special_info);
			}			
			
			if (special_info.startsWith("~ACTIVITY|"))
			{
				return getDeviceActivityList2(logger, special_info);
			}			
			
			if (special_info.startsWith("~USERID|"))
			{
				return getDeviceUserIdList(logger, special_info);
			}			
			
			try
			{
				// columns is 1 for full 26-column USAGE rows and 0 for the single-column distinct
				// value lists. Any request not matched below lists every USAGE row.
				int columns = 1;
				String statement = "SELECT * FROM USAGE WITH UR";

				if (special_info.equals("~COUNTRY~"))
				{
					statement = "SELECT COUNTRY FROM USAGE GROUP BY COUNTRY ORDER BY COUNTRY WITH UR";
					columns = 0;
				}
				else if (special_info.equals("~DIVISION~"))
				{
					statement = "SELECT DIVISION FROM USAGE GROUP BY DIVISION ORDER BY DIVISION WITH UR";
					columns = 0;
				}
				else if (special_info.equals("~LOCATION~"))
				{
					statement = "SELECT LOCATION FROM USAGE GROUP BY LOCATION ORDER BY LOCATION WITH UR";
					columns = 0;
				}
				else if (special_info.startsWith("~DEVICE|"))
				{
					// quotes are doubled so the value stays a string literal
					String device_uid = special_info.substring(8, special_info.length() - 1).replace("'", "''");
					// Example: "~DEVICE|ABC123~" gives ABC123. substring(8, length-1) drops both
					// the prefix and the closing tilde.
					statement = "SELECT * FROM USAGE WHERE SLUID = '" + device_uid + "' ORDER BY SLUID WITH UR";
				}
				else if (special_info.startsWith("~COUNTRY|"))
				{
					// eight characters for command plus the tilde
					String country = special_info.substring(9, special_info.length() - 1).replace("'", "''");
					statement = "SELECT * FROM USAGE WHERE COUNTRY = '" + country + "' ORDER BY SLUID WITH UR";
				}
				else if (special_info.startsWith("~DIVISION|"))
				{
					// nine characters for command plus the tilde
					String division = special_info.substring(10, special_info.length() - 1).replace("'", "''");
					statement = "SELECT * FROM USAGE WHERE DIVISION = '" + division + "' ORDER BY SLUID WITH UR";
				}
				else if (special_info.startsWith("~LOCATION|"))
				{
					// nine characters for command plus the tilde
					String location = special_info.substring(10, special_info.length() - 1).replace("'", "''");
					statement = "SELECT * FROM USAGE WHERE LOCATION = '" + location + "' ORDER BY SLUID WITH UR";
				}
				else if (special_info.equals("~DMLIC~"))
				{
					// Position 3 is the flag registerDeviceUsage sets from isInactive(). Positions
					// 1 and 2 are the grants made by addLicenseSpeech2 and addLicenseSpeechLink2.
					statement = "SELECT * FROM USAGE WHERE SUBSTR(LICENSEFLAGS,3,1) = 'Y' WITH UR";
				}
				else if (special_info.equals("~SPEECHLIC~"))
				{
					statement = "SELECT * FROM USAGE WHERE SUBSTR(LICENSEFLAGS,1,1) = 'Y' WITH UR";
				}
				else if (special_info.equals("~SPEECHDIRECTLIC~"))
				{
					statement = "SELECT * FROM USAGE WHERE SUBSTR(LICENSEFLAGS,2,1) = 'Y' WITH UR";
				}

				ResultSet rs = null;

				if (verbose)
				{
					this.logger.send_to_log("TalteLorUsage - getDeviceUsageList() is running query: " + statement);
				}				

				rs = queryStatement.executeQuery(statement);

				if (verbose)
				{
					this.logger.send_to_log("TalteLorUsage - getDeviceUsageList() query completed, building response...");
				}				

				// USAGE has 26 columns in CREATE TABLE order. Columns 9 and 10 are DEVICECOLS and
				// DEVICEROWS, read as numbers with 0 on failure, and a NULL text column becomes ?.
				int max_cols = 26;
				while (rs.next())
				{
					// ~ starts each row, | separates the columns
					usageList.append("~");
					if (columns != 0) for (int x = 1; x <= max_cols; x++)
					{
						if (x > 1) usageList.append("|");
						switch (x)
						{
							case 9:		// numeric columns
							case 10:
							{
								try 
								{
									usageList.append( rs.getInt(x) );
								} catch( Exception e ) { usageList.append("0"); }
								break;
							}
							default:
							{
								try 
								{
									String col = rs.getString(x).trim();
									col = col.replace('~', '-');
									col = col.replace('|', '!');
									usageList.append(col);
								} catch( Exception e ) { usageList.append("?"); }
							}
						}
					}
					else
					{
						try
						{
							String col = rs.getString(1).trim();
							col = col.replace('~', '-');
							col = col.replace('|', '!');
							usageList.append(col);
						} catch( Exception e ) { usageList.append("?"); }						
					}
				}
				// An empty result becomes "~Success~". For the distinct lists each row is just
				// ~value, for example "~North~South~".
				if (usageList.length() == 0) usageList.append("~Success");
				usageList.append("~");				
				
				if (verbose)
				{
					this.logger.send_to_log("TalteLorUsage - getDeviceUsageList() returning response.");
				}				
				
				rs.close();
				rs = null;
			}
			catch (SQLException sqlExcept)
			{
				logger.send_to_log("TalteLorUsage - SQLException in getDeviceUsageList(): " + sqlExcept);
			}
			catch (Exception e)
			{
				logger.system_out_write("TalteLorUsage - Exception in getDeviceUsageList(): " + e);
				return usageList.toString();
			}
			finally
			{
				// The finally return overrides every other path, so after an SQLException the
				// caller receives what was built so far, often an empty string.
				return usageList.toString();
			}
		}
	}
	
	
	/**
	 * Lists USERID rows for one device, optionally one session, each as ~ followed by columns 2 to
	 * 6. "~USERID|" is 8 characters, so the SLUID is read from 8 to 19 and the session from 21 to
	 * 25. A session of 00000 means all sessions.
	 */
	private String getDeviceUserIdList(TalteLorLogger logger, String special_info)
	{
		StringBuffer list = new StringBuffer();
		try
		{
			// quotes are doubled so the values stay string literals
			String userUid = special_info.substring(8, 20).replace("'", "''");    // pull out user resource UID
			String sessionId = special_info.substring(21, 26).replace("'", "''"); // pull out session
			String statement = "SELECT * FROM USERID WHERE USERUID='" + userUid + "'";
			
			// if a session ID was inputted, then use it as well.
			if (!sessionId.equals("00000"))
			{
				statement += " AND SESSIONID='" + sessionId + "'";
			}
			
			statement += " WITH UR";

			ResultSet rs = null;

			if (verbose)
			{
				this.logger.send_to_log("TalteLorUsage - getDeviceUserIDList() is running query: " + statement);
			}				

			rs = queryStatement.executeQuery(statement);

			if (verbose)
			{
				this.logger.send_to_log("TalteLorUsage - getDeviceUserIDList() query completed, building response...");
			}				

			while (rs.next())
			{
				// ~ starts each row, | separates columns 2 to 6
				list.append("~");
				for (int x = 2; x <= 6; x++)
				{
					if (x > 2) list.append("|");
					try 
					{
						String col = rs.getString(x).trim();
						col = col.replace('~', '-');
						col = col.replace('|', '!');
						list.append(col);
					} catch( Exception e ) { list.append("?"); }
				}
			}
			if (list.length() == 0) list.append("~Success");
			list.append("~");
			
			if (verbose)
			{
				this.logger.send_to_log("TalteLorUsage - getDeviceUserIDList() returning response.");
			}				
			
			rs.close();
			rs = null;
		}
		catch (SQLException sqlExcept)
		{
			logger.send_to_log("TalteLorUsage - SQLException in getDeviceUserIDList(): " + sqlExcept);
		}
		catch (Exception e)
		{
			logger.system_out_write("TalteLorUsage - Exception in getDeviceUserIDList(): " + e);
			return list.toString();
		}
		finally
		{
			return list.toString();
		}
	}
	

	
	/**
	 * Builds {"data":[...]} of activity counts per time group for the last 1, 8 or 24 hours from
	 * IQACTINTERVAL, with the three activity names on the first entry. Rows are read in time
	 * order, and type 1 to 3 counts are summed until the formatted hh:mm or HH:mm slot has changed
	 * group_hours times. The sums are then emitted under the group's time. Any other hours value
	 * counts as 1, and a non-number gives an error response.
	 */
	protected String getIQActivityHistory2(TalteLorLogger logger, String client_id, String hours)
	{
		StringBuffer message = new StringBuffer();
		List datamap = new LinkedList();
		java.util.Map map = new java.util.LinkedHashMap();
		ResultSet rs;
		String statement;
		String response = "ERROR: Not Available";
		
		if (!enabled) return response;

		// If the database is not running, try to restart it...
		if (!isReady())	
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getIQActivityHistory() says the DB is not running.");
				return response;
			}
		}

		Statement detail_statement = null;
		try
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityHistory(" + client_id + ") is " +
					"processing a time span of " + hours + " hour(s).");
			}

			// Decide the time format based on the time scale
			// ----------------------------------------------
			int time_scale = Integer.parseInt(hours);			
			// Values other than 1, 8 and 24, such as 4, quietly fall back to one hour.
			if (time_scale != 1 && time_scale != 8 && time_scale != 24) time_scale = 1;			
			int group_hours = 1;
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
			// group_hours is the number of slot changes per entry: 1 for one hour, 12 for eight
			// hours and 24 for a day. Only the day view uses the 24-hour clock.
			if (time_scale == 8)
			{
				group_hours = 12;
			}
			else if (time_scale == 24)
			{
				group_hours = 24;
				sdf = new SimpleDateFormat("HH:mm");
			}
				
			// Example: 24 hours is 24 × 3,600,000 = 86,400,000 ms, which still fits the int
			// product before it is widened to long.
			long days = (time_scale * 60 * 60 * 1000);
			Calendar today = Calendar.getInstance();
			today.setTime(new Date());
			today.setTimeInMillis(System.currentTimeMillis() - days);
			String date3 = timestampFormat.format(today.getTime());

			// Prepare the query...
			// --------------------			
			statement =	"SELECT * FROM IQACTINTERVAL WHERE IQAITIME >= '" + date3 + "' ORDER BY IQAITIME WITH UR";
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityHistory(" + client_id + ") is processing SQL Statement: " + statement);
			}
			
			// Run the query...
			// ----------------							
			// make a read-only (faster) forward-only (faster) query statement
			detail_statement = connection.createStatement();			
			// A new statement on the read-only connection. It is closed here on success and again,
			// quietly, in finally.
			rs = detail_statement.executeQuery(statement);			
			
			String grp_timestamp = "";
			String detail_timestamp = "";
			String detail_compare_time = "";
			int groupCount = 0;
			boolean first_one = false;
			int dbElapsed1 = 0;
			int dbElapsed2 = 0;
			int dbElapsed3 = 0;
			while (rs.next())
			{
				// IQACTINTERVAL holds three rows per time, one per type, so each slot normally
				// appears three times in a row.
				detail_timestamp = sdf.format(rs.getTime("IQAITIME"));
				if (grp_timestamp.length() == 0)
				{
					grp_timestamp = detail_timestamp;
				}		
				if (detail_compare_time.length() == 0)
				{
					detail_compare_time = detail_timestamp;
				}
				
				int activity = rs.getInt("IQAITYPE");
				int count = rs.getInt("IQAICOUNT");
				// Trace with group_hours 1 and slots A then B: the first B row raises groupCount
				// to 1, and A's sums are emitted and cleared. That B row's count then starts the
				// new group, and the second B row sets grp_timestamp to B.
				if (!detail_timestamp.equals(detail_compare_time))
				{
					// a new time slot has started
					groupCount++;		
					detail_compare_time = detail_timestamp;
				}				
				
				// Unless we have reached the group-by time frame, we don't want to store any data
				if (groupCount >= group_hours) 
				{
					// Only the first emitted entry carries aa_desc1 to aa_desc3, the names
					// settings gives for types 1 to 3.
					map = new java.util.LinkedHashMap();
					if (!first_one)
					{
						map.put("aa_desc1", settings.getActivityName(1));
						map.put("aa_desc2", settings.getActivityName(2));
						map.put("aa_desc3", settings.getActivityName(3));
						first_one = true;
					}
					map.put("aa_time", grp_timestamp);
					map.put("aa_data1", new Integer(dbElapsed1));
					map.put("aa_data2", new Integer(dbElapsed2));
					map.put("aa_data3", new Integer(dbElapsed3));
					datamap.add( map	);
					
					groupCount = 0;
					grp_timestamp = "";
					dbElapsed1 = 0;
					dbElapsed2 = 0;
					dbElapsed3 = 0;
				}
				
				// Types other than 1 to 3 are read but not summed.
				switch (activity)
				{
					case 1:
						dbElapsed1 += count;
						break;
					case 2:
						dbElapsed2 += count;
						break;
					case 3:
						dbElapsed3 += count;
						break;
				}
			}
			
			// The rows after the last emitted group form the final entry. With no rows at all,
			// this is a single entry with an empty time, zero counts and the three names.
			map = new java.util.LinkedHashMap();
			if (!first_one)
			{
				map.put("aa_desc1", settings.getActivityName(1));
				map.put("aa_desc2", settings.getActivityName(2));
				map.put("aa_desc3", settings.getActivityName(3));
			}
			map.put("aa_time", grp_timestamp);
			map.put("aa_data1", new Integer(dbElapsed1));
			map.put("aa_data2", new Integer(dbElapsed2));
			map.put("aa_data3", new Integer(dbElapsed3));
			datamap.add( map	);
			
			rs.close();
			rs = null;	
			detail_statement.close();
			detail_statement = null;

			// Build the response
			message.append("{\"data\":");
			// JSONValue.toJSONString turns the list of maps into a JSON array, keeping each map's
			// insertion order.
			message.append(JSONValue.toJSONString(datamap));
			message.append("}");
			
			response = message.toString();
		}
		catch (SQLException sqlExcept)
		{
			logger.system_out_write("SQLException in getIQActivityHistory(): " + sqlExcept);
			response = "ERROR: SQLException in getIQActivityHistory(): " + sqlExcept;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in getIQActivityHistory(): " + e);
			response = "ERROR: Exception in getIQActivityHistory(): " + e;
		}
		finally
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityHistory(" + client_id + ") is finished.");
			}
			EspUtility.closeQuietly(detail_statement);
			// Returning from finally discards any exception raised in this method, including one
			// from closeQuietly, and the response built so far is returned.
			return response;
		}
	}

	
	/**
	 * For one activity type over the last 1, 8 or 24 hours, reports which users did it least and
	 * most, as three JSON entries each pairing a least and a most name with their counts. Users
	 * are counted by ACTUSERNAME, leaving out [unidentified]. When that gives no rows, it counts
	 * by device SLUID instead. Counts come from both ends of a result sorted ascending, which is
	 * why a scrollable statement is used.
	 */
	protected String getIQActivityPerformance2(TalteLorLogger logger, String client_id, String hours, String activityID)
	{
		StringBuffer message = new StringBuffer();
		List datamap = new LinkedList();
		java.util.Map map = new java.util.LinkedHashMap();
		String statement;
		String response = "ERROR: Not Available";
		
		if (!enabled) return response;

		// If the database is not running, try to restart it...
		if (!isReady())	
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getIQActivityPerformance() says the DB is not running.");
				return response;
			}
		}

		Statement detail_statement0 = null;
		try
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityPerformance(" + client_id + ") is " +
					"processing a time span of " + hours + " hour(s) for Activity " + activityID + ".");
			}
			
			int time_scale = Integer.parseInt(hours);			
			if (time_scale != 1 && time_scale != 8 && time_scale != 24) time_scale = 1;			
			long days = (time_scale * 60 * 60 * 1000);
			Calendar today = Calendar.getInstance();
			today.setTime(new Date());
			today.setTimeInMillis(System.currentTimeMillis() - days);
			String date3 = timestampFormat.format(today.getTime());

			// quotes are doubled so the activity stays inside the string literal
			String activityText = activityID.replace("'", "''");

			ResultSet rs0 = null;			
			// scrollable so first(), last() and previous() can be used below
			detail_statement0 = connection.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE, 
							ResultSet.CONCUR_READ_ONLY);			
			// activityID is placed inside '[iqactivityN]%', so ID 2 matches text that starts with
			// [iqactivity2].
			statement =	"SELECT ACTUSERNAME AS NAME, COUNT(*) AS PERFORMANCE FROM ACTIVITY WHERE ACTUSERNAME <> '[unidentified]' AND ACTTEXT LIKE '[iqactivity" + activityText + "]%' AND ACTTIME >= '" + date3 + "' GROUP BY ACTUSERNAME ORDER BY PERFORMANCE WITH UR";			
			
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityPerformance(" + client_id + ") is processing SQL Statement: " + statement);
			}
			
			rs0 = detail_statement0.executeQuery(statement);			
			
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityPerformance(" + client_id + ") Query completed.");
			}			
			
			// next() has already moved to the first row, so first() rewinds it before the reads
			// below. The fallback compares the first 13 characters, the length of the key.
			if (!rs0.next())
			{
				// No Logins Detected.  Fall-back to User ID
				
				statement =	"SELECT ACTUID AS NAME, COUNT(*) AS PERFORMANCE FROM ACTIVITY WHERE SUBSTR(ACTTEXT, 1, 13) = '[iqactivity" + activityText + "]' AND ACTTIME >= '" + date3 + "' GROUP BY ACTUID ORDER BY PERFORMANCE WITH UR";			
				if (this.settings.getMaxIdleTime() == 2)
				{
					logger.send_to_log("getIQActivityPerformance(" + client_id + ") No Users, processing SQL Statement: " + statement);
				}
				rs0 = detail_statement0.executeQuery(statement);			
				if (this.settings.getMaxIdleTime() == 2)
				{
					logger.send_to_log("getIQActivityPerformance(" + client_id + ") Query completed.");
				}
			}
			else
			{
				// Reset the PTR back to the front. (so the last() and first()
				// calls will work properly below).
				rs0.first();
			}
			
			String least_one[] = { "", "", "" };
			long least_count[] = { 0, 0, 0 };
			String most_one[] = { "", "", "" };
			long most_count[] = { 0, 0, 0 };
			int count = 0;
			// most_one takes up to three rows from the start of the result, the lowest counts.
			// least_one takes up to three from the end, highest first. Missing rows leave "" and 0
			// in both arrays.
			if (rs0.first()) do
			{
				most_one[count] = rs0.getString("NAME");
				most_count[count] = rs0.getLong("PERFORMANCE");
				if (++count > 2) break;
			} while (rs0.next());
			count = 0;
			if (rs0.last()) do
			{
				least_one[count] = rs0.getString("NAME");
				least_count[count] = rs0.getLong("PERFORMANCE");
				if (++count > 2) break;
			} while (rs0.previous());

			
			// Entry 1 pairs the lowest count with the third highest, and entry 3 pairs the third
			// lowest with the highest. Example with rows A 3 and B 7: entry 1 has least A 3 and
			// most empty 0; entry 2 has least B 7 and most A 3; entry 3 has least empty 0 and most
			// B 7.
			map = new java.util.LinkedHashMap();
			// parseInt makes a non-numeric activityID end in the exception error response.
			map.put("ap_description", settings.getActivityName(Integer.parseInt(activityID)));
			map.put("ap_least_name", most_one[0]);
			map.put("ap_least_count", Long.toString(most_count[0]));
			map.put("ap_most_name", least_one[2]);
			map.put("ap_most_count", Long.toString(least_count[2]));
			datamap.add( map	);
			map = new java.util.LinkedHashMap();
			map.put("ap_least_name", most_one[1]);
			map.put("ap_least_count", Long.toString(most_count[1]));
			map.put("ap_most_name", least_one[1]);
			map.put("ap_most_count", Long.toString(least_count[1]));
			datamap.add( map	);
			map = new java.util.LinkedHashMap();
			map.put("ap_least_name", most_one[2]);
			map.put("ap_least_count", Long.toString(most_count[2]));
			map.put("ap_most_name", least_one[0]);
			map.put("ap_most_count", Long.toString(least_count[0]));
			datamap.add( map	);		
			
			// Cleanup...
			rs0.close();
			rs0 = null;			
			detail_statement0.close();
			detail_statement0 = null;

			// Build the response
			message.append("{\"data\":");
			String data = JSONValue.toJSONString(datamap);
			message.append(data);
			message.append("}");
			
			response = message.toString();
		}
		catch (SQLException sqlExcept)
		{
			logger.system_out_write("SQLException in getIQActivityPerformance(): " + sqlExcept);
			response = "ERROR: SQLException in getIQActivityPerformance(): " + sqlExcept;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in getIQActivityPerformance(): " + e);
			response = "ERROR: Exception in getIQActivityPerformance(): " + e;
		}
		finally
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivityPerformance(" + client_id + ") is finished.");
			}
			EspUtility.closeQuietly(detail_statement0);
			return response;
		}
	}	

	/**
	 * Returns the recent-activity list, newest first, as JSON entries of as_id, as_activity and
	 * the time shown as hh:mm a. Entries are the id|text|timestamp strings added by addActivity2,
	 * addSession2 and queueSessionEnded. Anything that does not split into exactly three parts is
	 * skipped. It reads only memory, so it checks neither the database nor the enabled flag.
	 */
	protected String getIQActivities2(TalteLorLogger logger, String client_id)
	{		
		SimpleDateFormat input_sdf = timestampFormat;
		SimpleDateFormat output_sdf = new SimpleDateFormat("hh:mm a");
		StringBuffer message = new StringBuffer();
		List datamap = new LinkedList();
		java.util.Map map = new java.util.LinkedHashMap();
		String response = "ERROR: Not Available";
		
		try
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivities(" + client_id + ") is returning " +
					activities.size() + " activities.");
			}
			for (int x = 0; x < activities.size(); x++)
			{
				String parts[] = this.activities.get(x).split("\\|");
				if (parts.length != 3) continue;
				map = new java.util.LinkedHashMap();
				map.put("as_id", parts[0]);
				map.put("as_activity", parts[1]);
				// The stored timestamp is parsed back with the format that wrote it. A parse
				// failure stops the loop, and the response stays "ERROR: Not Available".
				map.put("as_time", output_sdf.format(input_sdf.parse(parts[2])));
				datamap.add( map	);
			}

			// Build the response
			message.append("{\"data\":");
			message.append(JSONValue.toJSONString(datamap));
			message.append("}");
			
			response = message.toString();
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in getIQActivities(): " + e);
		}
		finally
		{
			if (this.settings.getMaxIdleTime() == 2)
			{
				logger.send_to_log("getIQActivities(" + client_id + ") is finished.");
			}
			return response;
		}
	}


	static final int LOG_LEVEL_BASIC = 1;
	static final int LOG_LEVEL_DEBUG = 2;
	
	/**
	 * Returns all IQALERTS rows, newest first, as JSON. Each row is tagged Today or Older by
	 * comparing its time with local midnight of the current day, and its time is formatted in the
	 * default locale's date-time style.
	 */
	protected String getAlerts(TalteLorLogger logsend_to_log, String PacketID) {
		StringBuffer result =  new StringBuffer();
		List alerts = new LinkedList();
		LinkedHashMap line = new LinkedHashMap();
		String results = "ERROR: Not Available";
		
		// start of today, used to split alerts into "Today" and "Older"
		Calendar c = Calendar.getInstance();
		// Midnight is computed before the enabled and ready checks. An alert stamped exactly at
		// midnight is not before it and is tagged Today.
		c.setTime(new Date());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date today = c.getTime();
		DateFormat fm = DateFormat.getDateTimeInstance();
		
		if (!enabled) return results;
		
		if (!isReady()) {
			startDatabase();
			if (!isReady()) {
				logsend_to_log.send_to_log("getIQAlerts() says the DB is not running.");
				return results;
			}
		}
		
		Statement currentStatement = null;
		
		try {
			String query = "select * from IQALERTS order by IQATIME DESC WITH UR";
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAlerts("+PacketID+") is processing query: "+query);
			// Uses a fresh statement on the read-only connection, closed on success and again
			// quietly in finally.
			currentStatement = connection.createStatement();
			ResultSet rs = currentStatement.executeQuery(query);
			while (rs.next()) {
				line = new LinkedHashMap();
				Date check = rs.getTimestamp("IQATIME");
				if (check.before(today)) {
				   line.put("alert_group", "Older");
				} else {
				   line.put("alert_group", "Today");
				}
				line.put("alert_time", fm.format(check));
				line.put("alert_category",rs.getString("IQACATEGORY"));
				line.put("alert_alert",rs.getString("IQAALERT"));
				line.put("alert_text",rs.getString("IQATEXT"));
				alerts.add(line);
			}
			rs.close();
			rs = null;
			currentStatement.close();
			currentStatement = null;
			result.append("{\"data\":");
			result.append(JSONValue.toJSONString(alerts));
			result.append("}");
			results = result.toString();
		} catch (SQLException se) {
			logsend_to_log.system_out_write("SQLException in getIQAlerts(): "+se);
			results = "ERROR: SQLException in getIQAlerts(): "+se;
		} catch (Exception e) {
			logsend_to_log.system_out_write("Exception in getIQAlerts(): "+e);
			results = "ERROR: Exception in getIQAlerts(): "+e;
		} finally {
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAlerts("+PacketID+") is finished.");
			EspUtility.closeQuietly(currentStatement);
			return results;
		}
	}
	
/**
 * Returns the newest IQATIME among alerts with the given category and alert whose text contains
 * textSearch, or an ERROR string on failure. All three values are bound parameters. MAX over no
 * matching rows still returns one row holding SQL NULL, so the result is then null rather than
 * empty.
 */
protected String getLatestAlertDate(TalteLorLogger logsend_to_log, String category, String alert, String textSearch) {
		
		String results = "";		
		if (!enabled) return results;
		if (!isReady()) {
			startDatabase();
			if (!isReady()) {
				logsend_to_log.send_to_log("getIQLatestAlertDate() says the DB is not running.");
				return results;
			}
		}
		
		PreparedStatement currentStatement = null;
		
		try {
			
			String query = "select max(iqatime) from iqalerts where " +
					"iqacategory = ? and " +
					"iqaalert = ? and " +
					"iqatext like ? WITH UR";
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAlertsLatestDate() is processing query: "+query);
					
			currentStatement = connection.prepareStatement(query);
			currentStatement.setString(1, category);
			currentStatement.setString(2, alert);
			// textSearch is wrapped in % for a substring match, and any % or _ inside it keeps its
			// LIKE meaning.
			currentStatement.setString(3, "%"+textSearch+"%");
			
			ResultSet rs = currentStatement.executeQuery();
			
			if (rs.next()) {
				results = rs.getString(1);
			}
			
			rs.close();
			rs = null;

			currentStatement.close();
			currentStatement = null;
			
		} catch (SQLException se) {
			logsend_to_log.system_out_write("SQLException in getIQLatestAlertDate(): "+se);
			results = "ERROR: SQLException in getIQLatestAlertDate(): "+se;
		} catch (Exception e) {
			logsend_to_log.system_out_write("Exception in getIQLatestAlertDate(): "+e);
			results = "ERROR: Exception in getIQLatestAlertDate(): "+e;
		} finally {
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAlertsLatestDate() is finished.");
			EspUtility.closeQuietly(currentStatement);
			return results;
		}
	}
	
/**
 * Returns license use peaks over the last 1, 8 or 24 hours from IQINTERVAL as JSON entries of
 * srv_time, perm, temp, pool, using_single and using_multi. kind single reads the IQISS columns,
 * and any other kind reads IQIMS and IQIMMINUSE. Rows are merged groupSize at a time, keeping each
 * column's maximum, and each group takes its first row's time.
 */
protected String getLicenseHistory(TalteLorLogger logsend_to_log, String PacketID, String kind, String timespan) {
	
	StringBuffer result =  new StringBuffer();
	List history = new LinkedList();
	LinkedHashMap line = new LinkedHashMap();
	String results = "ERROR: Not Available";
	if (!enabled) return results;	
	if (!isReady()) {
			startDatabase();
			if (!isReady()) {
				logsend_to_log.send_to_log("getIQLicenseHistory() says the DB is not running.");
				return results;
			}
	}
		Statement currentStatement = null;		
		try {
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQLicenseHistory("+PacketID+") is processing a time span of "+timespan+" hour(s).");
			
			int hours = Integer.parseInt(timespan);
			if (hours != 1 && hours != 8 && hours != 24) hours = 1;
			// number of interval rows merged into one entry, keeping the peak values
			int groupSize = 1;
			SimpleDateFormat fm = new SimpleDateFormat("hh:mm");
			// Example: 24 hours gives groupSize 24, so 30 rows become one entry built from 24 rows
			// and a final entry from 6.
			if (hours == 8) {
				groupSize = 12;
			} else if (hours == 24) {
				groupSize = 24;
				fm = new SimpleDateFormat("HH:mm");
			}
			
			long hourDelta = hours*60*60*1000;
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.setTimeInMillis(System.currentTimeMillis()-hourDelta);
			Date span = cal.getTime();
			String oldInterval = timestampFormat.format(span);			
			// The cutoff is written with timestampFormat, so its text must stay in a form the
			// IQITIME comparison accepts.
			String query = "SELECT * FROM IQINTERVAL WHERE IQITIME >= '"+oldInterval+"' ORDER BY IQITIME WITH UR";
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQLicenseHistory("+PacketID+") is processing SQL Statement: "+query);
						
			currentStatement = connection.createStatement();					
			ResultSet rs = currentStatement.executeQuery(query);
			
			int m = 0;
			String time = "";
			int perm = 0;
			int temp = 0;
			int pool = 0;
			int users = 0;
			int used = 0;
			
			while (rs.next()) {
				if (time.length()==0) time = fm.format(rs.getTime("IQITIME")); 
				if (kind.equals("single")) {
					if (rs.getInt("IQISSPERM") > perm) perm = rs.getInt("IQISSPERM");
					if (rs.getInt("IQISSTEMP") > temp) temp = rs.getInt("IQISSTEMP");
					if (rs.getInt("IQISSPOOL") > pool) pool = rs.getInt("IQISSPOOL");
					if (rs.getInt("IQISSINUSE") > users) users = rs.getInt("IQISSINUSE");
					used = 0; // ignored for single user license
				} else {
					if (rs.getInt("IQIMSPERM") > perm) perm = rs.getInt("IQIMSPERM");
					if (rs.getInt("IQIMSTEMP") > temp) temp = rs.getInt("IQIMSTEMP");
					if (rs.getInt("IQIMSPOOL") > pool) pool = rs.getInt("IQIMSPOOL");
					if (rs.getInt("IQIMSINUSE") > users) users = rs.getInt("IQIMSINUSE");
					if (rs.getInt("IQIMMINUSE") > used) used = rs.getInt("IQIMMINUSE");
				}
				m++;
				if (m >= groupSize) {
					
					  line = new LinkedHashMap();

					  line.put("srv_time",time);
					  line.put("perm",Integer.toString(perm));
					  line.put("temp",Integer.toString(temp));
					  line.put("pool",Integer.toString(pool));
                      line.put("using_single",Integer.toString(users));
                      line.put("using_multi",Integer.toString(used));

					  history.add(line);		
					
				     m=0;
				     time = "";
				     perm = 0;
				     temp = 0;
				     pool = 0;
				     users = 0;
				     used = 0;
					
				}
			}
			// A partial last group is still emitted. With no rows, the data array is empty.
			if (m > 0) {
				  line = new LinkedHashMap();

				  line.put("srv_time",time);
				  line.put("perm",Integer.toString(perm));
				  line.put("temp",Integer.toString(temp));
				  line.put("pool",Integer.toString(pool));
                  line.put("using_single",Integer.toString(users));
                  line.put("using_multi",Integer.toString(used));

				  history.add(line);				
			}
			rs.close();
			rs = null;
			currentStatement.close();
			currentStatement = null;
			result.append("{\"data\":");
			result.append(JSONValue.toJSONString(history));
			result.append("}");
			results = result.toString();
		} catch (SQLException se) {
			logsend_to_log.system_out_write("SQLException in getIQLicenseHistory(): "+se);
			results = "ERROR: SQLException in getIQLicenseHistory(): "+se;
		} catch (Exception e) {
			logsend_to_log.system_out_write("Exception in getIQLicenseHistory(): "+e);
			results = "ERROR: Exception in getIQLicenseHistory(): "+e;
		} finally {
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQLicenseHistory("+PacketID+") is finished.");
			EspUtility.closeQuietly(currentStatement);
			return results;
		}
	}

/**
 * Uses the same cutoff and grouping as getLicenseHistory over IQINTERVAL and returns peak active
 * and inactive values per group. kind session reads IQISESSCNT and IQIUSERCNT, kind device reads
 * IQIDACTIVE and IQIDINACTIVE, and any other kind reads IQIUACTIVE and IQIUINACTIVE.
 */
protected String getWorkerAnalysis(TalteLorLogger logsend_to_log, String PacketID, String kind, String timespan) {
		
		StringBuffer result =  new StringBuffer();
		List analysis = new LinkedList();
		LinkedHashMap line = new LinkedHashMap();
		String results = "ERROR: Not Available";	
		if (!enabled) return results;		
		if (!isReady()) {
			startDatabase();
			if (!isReady()) {
				logsend_to_log.send_to_log("getIQWorkerAnalysis() says the DB is not running.");
				return results;
			}
		}
		Statement currentStatement = null;		
				
		try {
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQWorkerAnalysis("+PacketID+") is processing a time span of "+timespan+" hour(s).");
			
			int hours = Integer.parseInt(timespan);
			if (hours != 1 && hours != 8 && hours != 24) hours = 1;
			// number of interval rows merged into one entry, keeping the peak values
			int groupSize = 1;
			SimpleDateFormat fm = new SimpleDateFormat("hh:mm");
			if (hours == 8) {
				groupSize = 12;
			} else if (hours == 24) {
				groupSize = 24;
				fm = new SimpleDateFormat("HH:mm");
			}
			
			long hourDelta = hours*60*60*1000;
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.setTimeInMillis(System.currentTimeMillis()-hourDelta);
			Date span = cal.getTime();
			String oldInterval = timestampFormat.format(span);			
			String query = "SELECT * FROM IQINTERVAL WHERE IQITIME >= '"+oldInterval+"' ORDER BY IQITIME WITH UR";
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAWorkerAnalysis("+PacketID+") is processing SQL Statement: "+query);
						
			currentStatement = connection.createStatement();					
			ResultSet rs = currentStatement.executeQuery(query);
			
			int m = 0;
			String time = "";
			int active = 0;
			int away = 0;
			
			while (rs.next()) {
				// m is 0 only at a group's first row, so each entry's time is that row's slot.
				if (m==0) time = fm.format(rs.getTime("IQITIME"));
				if (kind.equals("session")) {
					if (rs.getInt("IQISESSCNT") > active) active = rs.getInt("IQISESSCNT");
					if (rs.getInt("IQIUSERCNT") > away) away = rs.getInt("IQIUSERCNT");
				} else if (kind.equals("device")) {
					if (rs.getInt("IQIDACTIVE") > active) active = rs.getInt("IQIDACTIVE");
					if (rs.getInt("IQIDINACTIVE") > away) away = rs.getInt("IQIDINACTIVE");
				} else {
					if (rs.getInt("IQIUACTIVE") > active) active = rs.getInt("IQIUACTIVE");
					if (rs.getInt("IQIUINACTIVE") > away) away = rs.getInt("IQIUINACTIVE");
				}
				m++;
				if (m >= groupSize) {					
					  
					  line = new LinkedHashMap();
					  line.put("srv_time",time);
					  line.put("active",Integer.toString(active));
					  line.put("inactive",Integer.toString(away));

					  analysis.add(line);
					
					
				     m=0;
				     time = "";
				     active = 0;
				     away = 0;					
				}
			}
			if (m > 0) {
				
				  line = new LinkedHashMap();
					  line.put("srv_time",time);
					  line.put("active",Integer.toString(active));
					  line.put("inactive",Integer.toString(away));

				  analysis.add(line);				
			}
			rs.close();
			rs = null;
			currentStatement.close();
			currentStatement = null;
			result.append("{\"data\":");
			result.append(JSONValue.toJSONString(analysis));
			result.append("}");
			results = result.toString();
		} catch (SQLException se) {
			logsend_to_log.system_out_write("SQLException in getIQWorkerAnalysis(): "+se);
			results = "ERROR: SQLException in getIQWorkerAnalysis(): "+se;
		} catch (Exception e) {
			logsend_to_log.system_out_write("Exception in getIQWorkerAnalysis(): "+e);
			results = "ERROR: Exception in getIQWorkerAnalysis(): "+e;
		} finally {
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQWorkerAnalysis("+PacketID+") is finished.");
			EspUtility.closeQuietly(currentStatement);
			return results;
		}
	}
	
	/**
	 * Returns true when device userid has 'Y' at position in LICENSEFLAGS. The query is prepared
	 * on connection3, the connection behind queryStatement, with the SLUID bound and position
	 * written into the SQL text as an int. It returns false when the database is not ready or
	 * anything fails. Unlike the other entry points, it does not try to start the database.
	 */
	protected	boolean checkLicenseFlag (TalteLorLogger logsend_to_log, int position, String userid) {
		boolean b = false;

		
		if (!isReady()) {
			logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");
			return b;
		}
		
		
		// Holding the lock on queryStatement keeps this query from running at the same time as
		// getUserIdList, which also uses queryStatement.
		synchronized (this.queryStatement) {
			
		   logsend_to_log.send_to_log("TalteLorUsage - getLicenseStatus() is starting...");
		   
		   PreparedStatement licenseQuery = null;
		
		try {
			
			String sqlst = "SELECT SLUID " +
					"FROM USAGE " +
					"WHERE SUBSTR(LICENSEFLAGS,"+position+",1) = 'Y' AND " +
					"SLUID = ?";
			
			// A new PreparedStatement on each call, closed quietly in finally.
			licenseQuery = this.queryStatement.getConnection().prepareStatement(sqlst);
			licenseQuery.setString(1, userid);
			ResultSet rs = licenseQuery.executeQuery();
					
			b = rs.next();
			
			rs.close();
			rs = null;
		    sqlst = null;
			
		} catch (SQLException se) {
			logsend_to_log.send_to_log("TalteLorUsage - SQLException in getLicenseStatus(): "+se);
		} catch (Exception e) {
			logsend_to_log.system_out_write("TalteLorUsage - Exception in getLicenseStatus(): "+e);
		} finally {
			EspUtility.closeQuietly(licenseQuery);
			logsend_to_log.send_to_log("TalteLorUsage - getLicenseStatus() has completed.");
			return b;
		}
		
	}}

/**
 * Answers user-centred report requests. The prefixes ~SESSION|, ~ACTIVITY|, ~DEVICE| and ~LOGONS|
 * go to the fetchUser methods, and anything else lists each distinct USERNAME as a ~name row. The
 * ~DEVICE| prefix means a single-device lookup in getDeviceUsageList2 but a user's devices here.
 * All of it runs under the queryStatement lock.
 */
protected String getUserIdList(TalteLorLogger packetLogger, String PacketID){
		
		StringBuffer resultList = new StringBuffer();
		
		if (!this.enabled) {
			return "~Error - Usage Tracking Database is not available.~";
		}
		
		if (!isReady()) {
			startDatabase();
			if (!isReady()) {
				packetLogger.send_to_log("TalteLorUsage - getUserIDList() says the DB is not running.");
				resultList.append("~Error - Usage Tracking Database is not running.~");
				return resultList.toString();
			}
		}
		
		synchronized (this.queryStatement) {
		
			// these packet prefixes request a specific user list
			if (PacketID.startsWith("~SESSION|")) return this.fetchUserSessionList(packetLogger, PacketID);
			// The fetchUser methods run inside this lock and share queryStatement, so executing a
			// query there closes no other caller's open result.
			if (PacketID.startsWith("~ACTIVITY|")) return this.fetchUserActivityList(packetLogger, PacketID);
			if (PacketID.startsWith("~DEVICE|")) return this.fetchUserDeviceList(packetLogger, PacketID);
			if (PacketID.startsWith("~LOGONS|")) return this.fetchUserLogonEvents(packetLogger, PacketID);
			
			try {
				String query = "SELECT DISTINCT(USERNAME) FROM USERID ORDER " +
						"       BY USERNAME WITH UR";
				
				if (this.verbose) logger.send_to_log("TalteLorUsage - getUserIDList() is running query: "+query);
				ResultSet rs = this.queryStatement.executeQuery(query);
				if (this.verbose) logger.send_to_log("TalteLorUsage - getUserIDList() query completed, building response...");
				while (rs.next()) {
					resultList.append("~");
					try {
						resultList.append(rs.getString(1).trim().replace('~','-').replace('|', '!'));
					} catch (Exception e) {
						resultList.append("?");
					}
				}
				// No user names give "~Success~"; two names give "~ann~bob~".
				if (resultList.length() == 0) resultList.append("~Success");
				resultList.append("~");
				if (this.verbose) logger.send_to_log("TalteLorUsage - getUserIDList() returning response.");
				rs.close();
				rs = null;
			} catch (SQLException se) {
				packetLogger.send_to_log("TalteLorUsage - SQLException in getUserIDList(): "+se);
			} catch (Exception e) {
				packetLogger.system_out_write("TalteLorUsage - Exception in getUserIDList(): "+e);
			} finally {
				return resultList.toString();
			}
		
		}

	}


	/**
	 * Answers per-user usage queries as '~'/'|' delimited text and purges old activity records in
	 * batches, queueing the deletes for a separate thread.
	 */
	// Fetches a single userID's activity records
	private String fetchUserActivityList(TalteLorLogger logger, String cmd) {
		// Lists ACTIVITY rows whose ACTUSERNAME equals the trimmed name between "~ACTIVITY|" (10
		// characters) and the final tilde. Rows are written as ~time|session|text|user. Example:
		// "~ACTIVITY|ann~" lists ann's activity.
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			// length-1 drops the closing tilde, so the request must end with one character after
			// the name.
			String userID = cmd.substring(10, len - 1);
			String query = "SELECT * FROM ACTIVITY WHERE" + " ACTUSERNAME='"
					+ userID.trim().replaceAll("'", "''") + "'";
			query = query + " WITH UR";

			ResultSet rs = null;
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDActivityList() is running query: "
								+ query);
			rs = this.queryStatement.executeQuery(query);
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDActivityList() query completed, building response...");

			while (rs.next()) {
				// csv lines are terminated by "~" characters, remove
				// any that might be in the database records
				response.append("~");
				// csv field values are separated by "|" characters,
				// remove any that might be in the database records
				for (int i = 2; i <= 5; i++) {
					if (i > 2)
						response.append("|");
					try {
						if (rs.getString(i) == null)
							response.append(' ');
						else
							response.append(rs.getString(i).trim()
									.replace('~', '-').replace('|', '!'));
					} catch (Exception e) {
						response.append("?");
					}
				}
			}
			if (response.length() == 0)
				response.append("~Success");
			response.append("~");
			rs.close();
			rs = null;

			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDActivityList() returning response.");

		} catch (SQLException e) {
			logger
					.send_to_log("TalteLorUsage - SQLException in getUserIDActivityList(): "
							+ e);
		} catch (Exception e) {
			logger
					.system_out_write("TalteLorUsage - Exception in getUserIDActivityList(): "
							+ e);
		} finally {
			return response.toString();
		}
	}


	// Queries for single user's user device associations
	private String fetchUserDeviceList(TalteLorLogger logger, String cmd) {
		// Lists full 26-column USAGE rows for every device on which the named user has a USERID
		// row. The name follows "~DEVICE|" (8 characters). Columns 9 and 10 are numeric, as in
		// getDeviceUsageList2.
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			String userID = cmd.substring(8, len - 1);
			// EXISTS lists each device once, however many logons the user has on it.
			String query = "select * from USAGE where exists"
					+ "(select * from USERID where USERNAME = " + "'"
					+ userID.trim().replaceAll("'", "''")
					+ "' and SLUID = USERUID) order by SLUID WITH UR";

			ResultSet rs = null;
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDDeviceList() is running query: "
								+ query);
			rs = this.queryStatement.executeQuery(query);
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDDeviceList() query completed, building response...");

			while (rs.next()) {
				response.append("~");
				for (int i = 1; i <= 26; i++) {
					if (i > 1)
						response.append("|");
					switch (i) {
					case 9:
					case 10: // integer fields
						try {
							response.append(rs.getInt(i));
						} catch (Exception e) {
							response.append("0");
						}
						break;
					default: // treat all others as string
						try {
							response.append(rs.getString(i).trim().replace('~',
									'-').replace('|', '!'));
						} catch (Exception e) {
							response.append("?");
						}
					}
				}
			}
			if (response.length() == 0)
				response.append("~Success");
			response.append("~");
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDDeviceList() returning response.");
			rs.close();
			rs = null;

		} catch (SQLException e) {
			logger
					.send_to_log("TalteLorUsage - SQLException in getUserIDDeviceList(): "
							+ e);
		} catch (Exception e) {
			logger
					.system_out_write("TalteLorUsage - Exception in getUserIDDeviceList(): "
							+ e);
		} finally {
			return response.toString();
		}
	}


	// Fetch single userID's logon events log
	private String fetchUserLogonEvents(TalteLorLogger logger, String cmd) {
		// Lists the user's USERID rows oldest first, columns 2 to 6. The name after "~LOGONS|" (8
		// characters) is used without trimming.
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			// Example: "~LOGONS|ann~" gives ann. A NULL column becomes ? in the output.
			String userID = cmd.substring(8, len - 1);
			String query = "SELECT * FROM USERID WHERE USERNAME='" + userID.replaceAll("'", "''")
					+ "' ORDER BY USERTIME WITH UR";

			ResultSet rs = null;
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDLogonEvents() is running query: "
								+ query);
			rs = this.queryStatement.executeQuery(query);
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDLogonEvents() query completed, building response...");

			while (rs.next()) {
				response.append("~");
				for (int i = 2; i <= 6; i++) {
					if (i > 2)
						response.append("|");
					try {
						response.append(rs.getString(i).trim().replace('~', '-')
								.replace('|', '!'));
					} catch (Exception e) {
						response.append("?");
					}
				}
			}
			if (response.length() == 0)
				response.append("~Success");
			response.append("~");
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDLogonEvents() returning response.");
			rs.close();
			rs = null;

		} catch (SQLException e) {
			logger
					.send_to_log("TalteLorUsage - SQLException in getUserIDLogonEvents(): "
							+ e);
		} catch (Exception e) {
			logger
					.system_out_write("TalteLorUsage - Exception in getUserIDLogonEvents(): "
							+ e);
		} finally {
			return response.toString();
		}
	}


	// Queries for the sessions a single userID is mapped to
	private String fetchUserSessionList(TalteLorLogger logger, String cmd) {
		// Lists the sessions in which a user logged on, by joining SESSION to USERID on session ID
		// and SLUID. DISTINCT drops repeats when the user has several USERID rows for one session.
		// The name follows "~SESSION|" (9 characters). Columns 2 to 17 are written, skipping the
		// SLUID, with LOGLEVEL at 13 written as a number.
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			String userID = cmd.substring(9, len - 1);
			String query = "select distinct sessionuid, sessionstart,"
					+ " session.sessionid, devicegroup, hostgroup, hostentry,"
					+ " hostip, hostport, hosttype, hostsize, devicesize,"
					+ " session.devicename, loglevel, serveripport, deviceipport,"
					+ " clientversion, sessionend"
					+ " from session join userid"
					+ " on session.sessionid = userid.sessionid and session.sessionuid = userid.useruid"
					+ " where userid.username = " + "'"
					+ userID.trim().replaceAll("'", "''") + "' WITH UR";

			ResultSet rs = null;
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDSessionList() is running query: "
								+ query);
			rs = this.queryStatement.executeQuery(query);
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDSessionList() query completed, building response...");

			while (rs.next()) {
				response.append("~");
				// CSV field values are separated by "|" characters,
				// remove any that might be in the database records
				for (int i = 2; i <= 17; i++) {
					if (i > 2)
						response.append("|");
					switch (i) {
					case 13:
						try {
							response.append(rs.getInt(i));
						} catch (Exception e) {
							response.append("0");
						}
						break;
					default:
						try {
							response.append(rs.getString(i).trim().replace('~',
									'-').replace('|', '!'));
						} catch (Exception e) {
							response.append(" ");
						}
						break;
					}
				}
			}
			if (response.length() == 0)
				response.append("~Success");
			response.append("~");
			rs.close();
			rs = null;

			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - getUserIDSessionList() returning response.");

		} catch (SQLException e) {
			if (verbose)
				this.logger
						.send_to_log("TalteLorUsage - SQLException in getUserIDSessionList(): "
								+ e);
			logger
					.send_to_log("TalteLorUsage - SQLException in getUserIDSessionList(): "
							+ e);
		} catch (Exception e) {
			if (verbose)
				this.logger
						.system_out_write("TalteLorUsage - Exception in getUserIDSessionList(): "
								+ e);
			logger
					.system_out_write("TalteLorUsage - Exception in getUserIDSessionList(): "
							+ e);
		} finally {
			return response.toString();
		}
	}


	/**
	 * Interrupts DbCleaner's sleep. The cleaner then skips purging and counting, reloads its
	 * settings, and sleeps for the rest of the interval measured from the last pass's start, so
	 * new settings take effect without an extra purge.
	 */
	protected void interruptWorker() {
		if (enabled && mainThread != null)
			mainThread.interrupt();
	}


	/**
	 * Deletes ACTIVITY rows older than settings.getIdleTimeout() milliseconds in batches of up to
	 * batchSize, optionally appending each purged row to a CSV export. Each pass reads rows in
	 * ACTTIME order and queues, on the ActivityThread, a DELETE for the range from its first to
	 * its last time. The next pass starts strictly after that last time, because the queued
	 * deletes may not have run yet. It stops after a short or empty pass, or on shutdown.
	 */
	private void purgeDeviceActivity2() {
		// queue deletion of activity records older than the configured age
		String updateStr = null;
		long totalRows = 0;
		String query = null;
		Statement stmt = null;
		ResultSet rs = null;
		String queryFirst = "";
		String queryLast = "";

		StringBuffer sb = new StringBuffer();

		try {
			if (!enabled)
				return;

			if (!this.isReady()) {
				startDatabase();
				if (!this.isReady()) {
					logger
							.send_to_log("DBCleaner - purgeDeviceActivity() says the DB is not running.");
					return;
				}
			}
			if (this.connection3 == null)
				return;

			if (this.exportEnabled)
				try {
					// Appends to the activity export file named with this pass's cleanTimestamp.
					// If it cannot be opened, the stream stays null.
					this.activityExportStream = new DataOutputStream(
							new FileOutputStream("logs/TalteLorExportActivity."
									+ this.cleanTimestamp + ".csv", true));
				} catch (Exception e) {
				}

			// Example: an idle timeout of 604,800,000 ms puts the cutoff seven days back, and only
			// rows strictly older than that are read.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis()
					- settings.getIdleTimeout());
			String cutoff = timestampFormat.format(cal.getTime());
			boolean queryData = true;
			int countQuery = 0;
			boolean didWork = false;

			query = "SELECT * FROM ACTIVITY WHERE ACTTIME < '" + cutoff
					+ "' ORDER BY ACTTIME WITH UR";
			// A separate statement on connection3, not queryStatement, so this scan holds no lock
			// that the report methods wait on.
			stmt = this.connection3.createStatement();
			while (queryData) {
				// run the query in batches, continuing after the last
				// timestamp of the previous batch
				if (this.shuttingDown)
					break;

				if (queryLast.length() > 0) {
					query = "SELECT * FROM ACTIVITY WHERE ACTTIME > '"
							+ queryLast
							+ "' AND ACTTIME < '"
							+ cutoff
							+ "' ORDER BY ACTTIME WITH UR";
					queryLast = "";
				}

				queryFirst = "";
				didWork = false;
				int countRows = 0; // batch size counter

				countQuery++;
				if (verbose)
					logger
							.send_to_log("TalteLorUsage - purgeDeviceActivity() is running query #"
									+ countQuery + ": " + query);
				rs = stmt.executeQuery(query);
				
			    // next() is called before the count test, so reading stops after batchSize rows.
			    // Example with batchSize 2000 and 4500 old rows: passes of 2000, 2000 and 500
			    // queue three DELETEs, and the short 500-row pass ends the loop.
			    while (rs.next() && countRows < this.batchSize) {
					if (this.shuttingDown) {
						didWork = false;
						break;
					}
					
					didWork = true;
					
					// mark the from/to timestamps for the deletions
					if (queryFirst.length() == 0)
						queryFirst = rs.getString(2).trim();
					// ACTTIME is column 2. Its trimmed text bounds both the queued DELETE and the
					// next pass's query.
					queryLast = rs.getString(2).trim();
					
					countRows++;
					totalRows++;

					// if exporting is on, add this row's values
					if (this.exportEnabled) {
						// clear the string buffer for use with activity
						// data
						if (sb.length() > 0)
							sb.delete(0, sb.length());

						// Each export line has the five columns in double quotes, separated by
						// commas and ended with CR LF. NULL columns 2 to 5 give empty quotes.
						sb.append('"').append(rs.getString(1).trim()).append(
								'"').append(',');
						sb.append('"');
						if (rs.getString(2) == null)
							sb.append("");
						else
							sb.append(rs.getString(2).trim());
						sb.append('"').append(',');
						sb.append('"');
						if (rs.getString(3) == null)
							sb.append("");
						else
							sb.append(rs.getString(3).trim());
						sb.append('"').append(',');
						sb.append('"');
						if (rs.getString(4) == null)
							sb.append("");
						else
							sb.append(rs.getString(4).trim());
						sb.append('"').append(',');
						sb.append('"');
						if (rs.getString(5) == null)
							sb.append("");
						else
							sb.append(rs.getString(5).trim());
						sb.append('"');

						this.activityExportStream.write((sb.toString() + '\r' + '\n')
								.getBytes());
					}
				}
			    
				// write the command to purge activity records to the queue with its queue number
				if (didWork) {
					// The range is inclusive at both ends, so the first and last timestamps of the
					// pass are deleted as well.
					updateStr = "DELETE FROM ACTIVITY WHERE ACTTIME >= '"
							+ queryFirst + "'" + " AND ACTTIME <= '"
							+ queryLast + "'";
					if (verbose)
						logger
								.send_to_log("TalteLorUsage - purgeDeviceActivity() is pushing "
										+ countRows
										+ " rows onto the queue ("
										+ (this.activityThread.queueSize() + 1)
										+ "): " + updateStr);
					this.activityThread.enqueue(updateStr);
				}

				// keep on doing this until the query comes back smaller than
				// the max row count, or we didn't do work in the last
				// pass
				if (!didWork || countRows < this.batchSize)
					queryData = false;
			}
			// Only the last pass's result set is closed here. stmt itself is closed in finally.
			rs.close();
			rs = null;

			if (this.shuttingDown)
				logger
						.send_to_log("DBCleaner - purgeDeviceActivity() is shutting down.");
			else if (!didWork)
				logger
						.send_to_log("DBCleaner - purgeDeviceActivity() found no activity records qualified for purging.");
			else
				logger
						.send_to_log("DBCleaner - purgeDeviceActivity() is purging "
								+ totalRows + " activity records.");
		} catch (Exception e) {
			if (!this.shuttingDown)
				logger
						.system_out_write("DBCleaner - Exception in purgeDeviceActivity(): "
								+ e);
		} finally {
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e3) {
				}
			// An export file left empty is deleted, so a pass with nothing to purge leaves no file
			// behind.
			if (this.exportEnabled)
				try {
					if (this.activityExportStream != null) {
						this.activityExportStream.close();
						this.activityExportStream = null;
					}

					File myExportFile = new File("logs/TalteLorExportActivity."
							+ this.cleanTimestamp + ".csv");
					if (myExportFile.exists()) {
						if (myExportFile.length() == 0)
							myExportFile.delete();
						else
							logger
									.send_to_log("DBCleaner - purgeDeviceActivity() created export file 'TalteLorExportActivity."
											+ this.cleanTimestamp + ".csv'.");
					}
				} catch (Exception e2) {
				}
		}

		return;
	}


	/**
	 * Deletes ended SESSION rows whose SESSIONEND is older than settings.getCleanupInterval()
	 * milliseconds. It batches like purgeDeviceActivity2 and queues each DELETE range on the
	 * SessionThread. USAGE is joined only so each export line carries the device's details; the
	 * deletes touch SESSION alone. Open sessions have a NULL SESSIONEND and never match the
	 * cutoff.
	 */
	private void purgeDeviceSessions2() {
		try {
			if (!enabled) {
				return;
			}

			//Verify database is running
			if (!isReady()) {
				startDatabase();
				if(!isReady()) {
					logger.send_to_log("DBCleaner - purgeDeviceSessions() says the DB is not running.");
					return;
				}
			}
			//If no known connection exists, just return
			if (connection3 == null) {
				return;
			}
			
			if (this.exportEnabled) {
				try {
					sessionExportStream = new DataOutputStream(new FileOutputStream("logs/NorbixExportSession." + cleanTimestamp + ".csv",true));
				} catch (Exception e4) {
				}
			}

			//This subtracts milliseconds, not days.
			Calendar check = Calendar.getInstance();
			check.setTime(new Date());
			// Example: a cleanup interval of 86,400,000 ms keeps the last day of ended sessions.
			check.setTimeInMillis(System.currentTimeMillis() - settings.getCleanupInterval());
			String checkTimestamp = timestampFormat.format(check.getTime());

			String deleteSESSION2 = "";
			
			String selectAudit2 = "SELECT * FROM SESSION " +
					"LEFT JOIN USAGE ON SESSION.SESSIONUID = USAGE.SLUID " +
					"WHERE SESSIONEND < '" + checkTimestamp + "' " +
					"ORDER BY SESSIONEND WITH UR";

			// This local Statement on connection3 hides the queryStatement field, so the scan
			// never waits on the report methods' lock.
			Statement queryStatement = connection3.createStatement();
			ResultSet auditRs10 = null;

			long rowCounter = 0;
			int runningQueryCounter = 0;
			boolean commit = false;
			StringBuffer lineBuffer = new StringBuffer();
			
			while (!shuttingDown) {
				//Continue after the last session end of the previous batch
				if (deleteSESSION2.length() > 0) {
					selectAudit2 = "SELECT * FROM SESSION " +
							"LEFT JOIN USAGE ON SESSION.SESSIONUID = USAGE.SLUID " +
							"WHERE SESSIONEND > '" + deleteSESSION2 + "' " +
							"AND SESSIONEND < '" + checkTimestamp + "' " +
							"ORDER BY SESSIONEND WITH UR";
					deleteSESSION2 = "";
				}
	
				String rollBackId10 = "";
				commit = false;
				int batchCounter = 0;
				runningQueryCounter++;

				if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceSessions() is running query #" + runningQueryCounter + ": " + selectAudit2);
				auditRs10 = queryStatement.executeQuery(selectAudit2);

				while (auditRs10.next()) {
					if (batchCounter >= batchSize) break;
					// Column 17 is SESSIONEND in the joined SESSION-then-USAGE column order.
					// Columns 18 to 43 are USAGE's 26 columns.
					String tmpRollback = auditRs10.getString(17).trim();
					if (tmpRollback.length() > 0) {
						if (shuttingDown) {
							commit = false;
							break;
						}
						commit = true;
						if (rollBackId10.length() == 0) rollBackId10 = tmpRollback;
						deleteSESSION2 = tmpRollback;
						batchCounter++;
						rowCounter++;

						//Export record to comma-separated text file
						if (this.exportEnabled) {
							if (lineBuffer.length() > 0) lineBuffer.delete(0, lineBuffer.length());
							// A comma is added only when the buffer does not already end in one,
							// so skipped columns leave no empty fields. Columns 8 and 13 are
							// HOSTPORT and LOGLEVEL, and 26 and 27 are DEVICECOLS and DEVICEROWS.
							for (int columnPointer=1; columnPointer<=43; columnPointer++) {
								if (columnPointer>1 && lineBuffer.charAt(lineBuffer.length()-1) != ',') lineBuffer.append(',');
								switch (columnPointer) {
									case 8:  //INTEGER
									case 13: //INTEGER
									case 26: //INTEGER
									case 27: //INTEGER
										try {
											lineBuffer.append(auditRs10.getInt(columnPointer));
										} catch (Exception e1) {
											lineBuffer.append('0');
										}
										break;
									case 18: //Not exported
									case 23:
									case 24:
									case 25:
									case 28:
									case 29:
									case 30:
									case 31:
									case 32:
									case 33:
									case 34:
										break;
									// Columns 22 and 23 are IPPUBLIC and IPPRIVATE. They form one
									// quoted field, joined as public-private only when they
									// differ, and double quotes inside are turned into single
									// quotes.
									case 22:
										//Column 22, followed by column 23 when the two differ
										lineBuffer.append('"');
										try {
											lineBuffer.append(auditRs10.getString(22).trim().replace('"','\''));
											if (!auditRs10.getString(22).trim().equals(auditRs10.getString(23).trim())) {
												lineBuffer.append('-');
												lineBuffer.append(auditRs10.getString(23).trim().replace('"','\''));
											}
										} catch (Exception e1) {
											lineBuffer.append(' ');
										}
										lineBuffer.append('"');
										break;
									// Column 38 is LICENSEFLAGS. Its first three characters become
									// three quoted fields, with 'Y' written as true and anything
									// else as false.
									case 38: //Three Y/N flags
										for (int i=0; i<=2; i++) {
											lineBuffer.append('"');
											char flag = auditRs10.getString(columnPointer).charAt(i);
											if (flag == 'Y') lineBuffer.append("true");
											else lineBuffer.append("false");
											lineBuffer.append('"');
											if (i<2) lineBuffer.append(',');
										}
										break;
									// Column 43 is DMID, which is not exported. The comma already
									// added before it is removed, so the line has no trailing
									// comma.
									case 43:
										//Remove last comma
										lineBuffer.setLength(lineBuffer.length()-1);
										break;
									default:
										lineBuffer.append('"');
										try {
											lineBuffer.append(auditRs10.getString(columnPointer).trim().replace('"','\''));
										} catch (Exception e1) {
											lineBuffer.append(' ');
										}
										lineBuffer.append('"');
										break;
								}
							}
							sessionExportStream.write((lineBuffer.toString() + '\r' + '\n').getBytes());
						}
					}
				}

				if (commit) {
					// Both ends come from this pass's first and last SESSIONEND, and the range is
					// inclusive.
					String deleteSESSION = "DELETE FROM SESSION WHERE SESSIONEND >= '" + rollBackId10 + "' AND SESSIONEND <= '" + deleteSESSION2 + "'";
					if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceSessions() is pushing " + batchCounter + " rows onto the queue (" + (sessionQueue.queueSize()+1) + "): " + deleteSESSION);
					sessionQueue.enqueue(deleteSESSION);
				}
				// The loop repeats only after a full batch. A short or empty pass ends the purge.
				if (!commit || batchCounter != batchSize) break;
			}
			auditRs10.close();
			queryStatement.close();


			if (shuttingDown) {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() is shutting down.");

			} else if (!commit) {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() found no session records qualified for purging.");

			} else {
				logger.send_to_log("DBCleaner - purgeDeviceSessions() is purging " + rowCounter + " session records.");

			}
		}

		catch (Exception e1) {
			if (!shuttingDown) logger.system_out_write("DBCleaner - Exception in purgeDeviceSessions(): " + e1);
		} finally {
			if (exportEnabled) {
				try {
					//Close export file
					if (this.sessionExportStream != null) {
						this.sessionExportStream.close();
						sessionExportStream = null;
					}
					File tmpOutputFile = new File("logs/NorbixExportSession." + cleanTimestamp + ".csv");
					if (tmpOutputFile.exists()) {
						if (tmpOutputFile.length() == 0) tmpOutputFile.delete();
						else logger.send_to_log("DBCleaner - purgeDeviceSessions() created export file 'NorbixExportSession." + cleanTimestamp + ".csv'.");
					}
				}
				catch (Exception e4) {}
			}

		}

	}


	/**
	 * Deletes STATISTICS rows older than the given number of milliseconds, batched and queued on
	 * the StatisticsThread like the other purges, with an optional CSV export. DbCleaner's pass
	 * does not call it, and it takes its age as an argument. Its own local cleanTimestamp names
	 * the export file.
	 */
	protected void purgeDeviceStatistics2(long milliseconds) {
		// This local hides the field, so the statistics export gets its own suffix, taken when the
		// method is called.
		String cleanTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		logger.system_out_write("DBCleaner - Purging Statistics");
		try {
			if (!enabled) return;

			//Verify database is running
			if (!isReady()) {
				startDatabase();
				if(!isReady()) {
					logger.send_to_log("purgeDeviceStatistics() says the DB is not running.");
					return;}
			}

			//If no known connection exists, just return
			if (connection3 == null) return;

			if (this.exportEnabled) {
				try {
					statisticsExportStream = new DataOutputStream(new FileOutputStream("logs/NorbixExportStatistics." + cleanTimestamp + ".csv",true));
				} catch (Exception e4) {
				}
			}

			//This subtracts milliseconds, not days.
			Calendar check = Calendar.getInstance();
			check.setTime(new Date());
			check.setTimeInMillis(System.currentTimeMillis() - milliseconds);
			String checkTimestamp = timestampFormat.format(check.getTime()); 

			String deleteSTATISTICS = "";
			
			String selectAudit2 = "SELECT * FROM STATISTICS WHERE STATTIME < '" + checkTimestamp + "' ORDER BY STATTIME WITH UR";

			Statement queryStatement = connection3.createStatement();
			ResultSet auditRs3 = null;

			long rowCounter = 0;
			int runningQueryCounter = 0;
			boolean commit = false;
			StringBuffer lineBuffer = new StringBuffer();
			
			while (!shuttingDown) {
				//Continue after the last statistics time of the previous batch
				if (deleteSTATISTICS.length() > 0) {
					selectAudit2 = "SELECT * FROM STATISTICS WHERE STATTIME > '" + deleteSTATISTICS + "' AND STATTIME < '" + checkTimestamp + "' ORDER BY STATTIME WITH UR";
					deleteSTATISTICS = "";
				}
	
				String rollBackId3 = "";
				commit = false;
				int batchCounter = 0;
				runningQueryCounter++;

				if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceStatistics() is running query #" + runningQueryCounter + ": " + selectAudit2);
				auditRs3 = queryStatement.executeQuery(selectAudit2);

				while (auditRs3.next()) {
					if (batchCounter >= batchSize) break;
					if (shuttingDown) {
						commit = false;
						break;
					}
					commit = true;
					// STATTIME is column 2, and its trimmed text bounds the DELETE range and the
					// next query.
					if (rollBackId3.length() == 0) rollBackId3 = auditRs3.getString(2).trim();
					deleteSTATISTICS = auditRs3.getString(2).trim();
					batchCounter++;
					rowCounter++;

					//Export record to comma-separated text file
					if (this.exportEnabled) {
						if (lineBuffer.length() > 0) lineBuffer.delete(0, lineBuffer.length());
						// Columns 1 to 3 are written as quoted text. Columns 4 to 15 are the
						// integer counters, with 0 on failure.
						for (int columnPointer=1; columnPointer<=15; columnPointer++) {
							if (columnPointer>1) lineBuffer.append(',');
							if (columnPointer>3) {
								try {
									lineBuffer.append(auditRs3.getInt(columnPointer));
								} catch (Exception e1) {
									lineBuffer.append('0');
								}
							} else {
								lineBuffer.append('"');
								try {
									lineBuffer.append(auditRs3.getString(columnPointer).trim());
								} catch (Exception e1) {
									lineBuffer.append(' ');
								}
								lineBuffer.append('"');
							}
						}
						statisticsExportStream.write((lineBuffer.toString() + '\r' + '\n').getBytes());
					}
				}

				if (commit) {
					// Example: a pass that reads STATTIME values from t1 through t2 queues DELETE
					// ... STATTIME >= t1 AND STATTIME <= t2.
					String deleteSTATISTICS2 = "DELETE FROM STATISTICS WHERE STATTIME >= '" + rollBackId3 + "' AND STATTIME <= '" + deleteSTATISTICS + "'";
					if (verbose) logger.send_to_log("TalteLorUsage - purgeDeviceStatistics() is pushing " + batchCounter + " rows onto the queue (" + (statisticsQueue.queueSize()+1) + "): " + deleteSTATISTICS2);
					statisticsQueue.enqueue(deleteSTATISTICS2);
				}
				if (!commit || batchCounter != batchSize) {
					break;
				}
			}
			auditRs3.close();
			queryStatement.close();


			if (shuttingDown) {
				logger.send_to_log("DBCleaner - purgeDeviceStatistics() is shutting down.");

			} else if (!commit) {
				logger.send_to_log("DBCleaner - purgeDeviceStatistics() found no statistics records qualified for purging.");
			} else logger.send_to_log("DBCleaner - purgeDeviceStatistics() is purging " + rowCounter + " statistics records.");

		}
		catch (Exception e1) {
			if (!shuttingDown) logger.system_out_write("Exception in purgeDeviceStatistics(): " + e1);
		}

		// The export file is closed after the try block rather than in a finally, which still runs
		// after a caught exception.
		if (exportEnabled) {
			try {
				//Close export file
				if (this.statisticsExportStream != null) { 
					this.statisticsExportStream.close();
					statisticsExportStream = null;
				}
				File tmpOutputFile = new File("logs/NorbixExportStatistics." + cleanTimestamp + ".csv");
				if (tmpOutputFile.exists()) {
					if (tmpOutputFile.length() == 0) tmpOutputFile.delete();
					else logger.send_to_log("DBCleaner - purgeDeviceStatistics() created export file 'NorbixExportStatistics." + cleanTimestamp + ".csv'.");
				}
			}
			catch (Exception e4) {}
		}

	}


	/**
	 * <p>Records device usage in the usage database and purges expired records.</p>
	 * @see DeviceSession
	 */
	/**
	 * Queues deletes of the UserID records that are older than the ping interval, optionally
	 * exporting the purged records to a CSV file.
	 */
	private void purgeDeviceUserIDs ()
	{
		// Uses the same batching as the other purges, with USERTIME as column 2 and the cutoff
		// taken from settings.getPingInterval() milliseconds. DELETE ranges go on the UserIdThread
		// queue, and each purged row's six columns go to the user ID export file named with the
		// pass's cleanTimestamp.
		try
		{
			// Check if usage tracking is enabled and make sure the database is running
			if (enabled == false) return;
			if (isReady() == false)
			{
				startDatabase ();
				if (isReady() == false)
				{
					logger.send_to_log ("DBCleaner - purgeDeviceUserIDs() says the DB is not running.");
					return;
				}
			}
			if (connection3 == null) return;

			// Open the export file if export is enabled
			if (exportEnabled)
			{
				try
				{
					usageExportStream = new DataOutputStream (new FileOutputStream ("logs/TalteLorExportUserID." + cleanTimestamp + ".csv", true));
				}
				catch (Exception e)
				{
				}
			}

			// Initialize the UserID expiration timestamp based on the Ping Interval
			Calendar now = Calendar.getInstance ();
			now.setTime (new Date ());
			// Example: a ping interval of 3,600,000 ms selects USERID rows more than one hour old.
			now.setTimeInMillis (System.currentTimeMillis() - settings.getPingInterval ());
			String userIDExpirationTimestamp = timestampFormat.format (now.getTime ());
			String lastDeletedTimestamp = "";	// Initialize the high (last) usertime for the delete statement
			String newLastDeletedTimestamp = "";	// Initialize the low (first) usertime for the delete statement
			String sqlString = "SELECT * FROM USERID WHERE USERTIME < '" + userIDExpirationTimestamp + "' ORDER BY USERTIME WITH UR";
			Statement statement = connection3.createStatement ();
			ResultSet resultSet = null;
			boolean rowsFound = false; // Rows meet purge criteria
			boolean done = false; // Capture until the last set of rows meeting purge criteria
			int numRows = 0;
			int queryCount = 0;
			long totalRows = 0;	// Set the total number of related rows purged
			StringBuffer csvBuffer = new StringBuffer ();

			// Execute the query until we get all of the rows that meet the purge criteria, taking into account the Batch Size
			while ((done == false) && (shuttingDown == false))
			{
				// Construct the query string, adjusting the low date to the last deleted date and the high date to the userIDExpirationTimestamp
				if (lastDeletedTimestamp.length() > 0)
				{
					sqlString = "SELECT * FROM USERID WHERE USERTIME > '" + lastDeletedTimestamp + "' AND USERTIME < '" + userIDExpirationTimestamp + "' ORDER BY USERTIME WITH UR";
					lastDeletedTimestamp = ""; // Reset it for the next pass
				}
				// Reset the counters
				newLastDeletedTimestamp = "";
				numRows = 0;
				rowsFound = false;
				++queryCount;
				if (verbose) logger.send_to_log ("TalteLorUsage - purgeDeviceUserIDs() is running query #" + queryCount + ": " + sqlString);

				resultSet = statement.executeQuery (sqlString);
				// As in the other purges, next() runs before the batch test, so at most batchSize
				// rows are handled per query.
				while ((resultSet.next() == true) && (numRows < batchSize))
				{
					if (shuttingDown == false)
					{
						// At least one row was found
						rowsFound = true;
						// Save the low last deleted timestamp
						if (newLastDeletedTimestamp.length() == 0) newLastDeletedTimestamp = resultSet.getString (2).trim();
						// Save the current timestamp (the "last" row deleted when done)
						lastDeletedTimestamp = resultSet.getString (2).trim();
						++numRows;
						++totalRows;
						// If the export file is open, write a line
						if (exportEnabled == true)
						{
							if (csvBuffer.length() > 0) csvBuffer.delete (0,csvBuffer.length()); // Reset it
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (1).trim());
							csvBuffer.append ('\"');
							csvBuffer.append (',');
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (2).trim());
							csvBuffer.append ('\"');
							csvBuffer.append (',');
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (3).trim());
							csvBuffer.append ('\"');
							csvBuffer.append (',');
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (4).trim());
							csvBuffer.append ('\"');
							csvBuffer.append (',');
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (5).trim());
							csvBuffer.append ('\"');
							csvBuffer.append (',');
							csvBuffer.append ('\"');
							csvBuffer.append (resultSet.getString (6).trim());
							csvBuffer.append ('\"');
							// Each of the six columns is trimmed without a null check, so a NULL
							// column throws and ends the purge through the outer catch.
							usageExportStream.write((csvBuffer.toString() + (char) 13 + (char) 10).getBytes());
						}
					}
					else
					{
						// Cause the enclosing loop to exit
						rowsFound = false;
						break;
					}
				}
				if (rowsFound == true)
				{
					// Push the purge onto the asynchronous update queue
					sqlString = "DELETE FROM USERID WHERE USERTIME >= '" + newLastDeletedTimestamp + "' AND USERTIME <= '" + lastDeletedTimestamp + "'";
					if (verbose) logger.send_to_log ("TalteLorUsage - purgeDeviceUserIDs() is pushing " + numRows + " rows onto the queue (" + (alertThread.queueSize() + 1) + "): " + sqlString);
					// The DELETE runs later on the UserIdThread through the statement field.
					alertThread.enqueue (sqlString);
				}
				// Ends after a short or empty pass, or after a pass cut short by shutdown.
				if ((rowsFound == false) || (numRows < batchSize))
					done = true;
			} // End While not done)

			resultSet.close ();
			resultSet = null;
			statement.close ();

			if (shuttingDown == true)
				logger.send_to_log ("DBCleaner - purgeDeviceUserIDs() is shutting down.");
			else if (rowsFound == false)
				logger.send_to_log ("DBCleaner - purgeDeviceUserIDs() found no userid records qualified for purging.");
			else
				logger.send_to_log ("DBCleaner - purgeDeviceUserIDs() is purging " + totalRows + " userid records.");
			return;
		}
		catch (Exception e)
		{
			if (shuttingDown == false) logger.system_out_write ("DBCleaner - Exception in purgeDeviceUserIDs(): " + e);
			return;
		}
		finally
		{
			// Close the csv file if it is open
			if (exportEnabled == true)
			{
				try
				{
					if (usageExportStream != null)
					{
						usageExportStream.close ();
						usageExportStream = null;
					}
					File exportFile = new File ("logs/TalteLorExportUserID." + cleanTimestamp + ".csv");
					if (exportFile.exists())
					{
						if (exportFile.length() == 0) exportFile.delete();
						else logger.send_to_log ("DBCleaner - purgeDeviceUserIDs() created export file 'TalteLorExportUserID." + cleanTimestamp + ".csv'.");
					}
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Deletes IQActInterval records from the database that are older than seven days.
	 */
	protected void purgeIQActivityInterval (TalteLorLogger logger)
	{
		// Removes IQACTINTERVAL rows older than seven days. The delete runs at once through
		// executeIqUpdate rather than a queue.
		if (settings.getMaxIdleTime() == 2) logger.system_out_write ("TalteLor iQ Interval purging IQActInterval");
		try
		{
			// Check if usage tracking is enabled and make sure the database is running
			if (enabled == false) return;
			if (isReady() == false)
			{
				startDatabase ();
				if (isReady() == false)
				{
					logger.send_to_log ("purgeIQActivityInterval() says the DB is not running.");
					return;
				}
			}
			if (connection3 == null) return;

			// Initialize the record expiration timestamp based on seven days
			Calendar now = Calendar.getInstance ();
			now.setTime (new Date());
			// 7 × 86,400,000 = 604,800,000 ms, which fits in an int, so the product needs no long
			// arithmetic.
			now.setTimeInMillis(System.currentTimeMillis() - (86400000 * 7));
			String recordExpirationTimestamp = timestampFormat.format(now.getTime());

			// Run the delete statement
			executeIqUpdate (logger,"DELETE FROM IQACTINTERVAL WHERE IQAITIME < '" + recordExpirationTimestamp + "'");
		}
		catch (Exception e)
		{
			if (shuttingDown == false) logger.system_out_write ("Exception in purgeIQActivityInterval(): " + e);
		}
	}
	
	/**
	 * Deletes IQAlerts records from the database that are older than seven days.
	 */
	protected void purgeIQAlerts (TalteLorLogger logger)
	{
		// Removes IQALERTS rows older than seven days, directly through executeIqUpdate.
		if (settings.getMaxIdleTime() == 2) logger.system_out_write ("TalteLor iQ Interval purging IQAlerts");
		try
		{
			// Check if usage tracking is enabled and make sure the database is running
			if (enabled == false) return;
			if (isReady() == false)
			{
				startDatabase ();
				if (isReady() == false)
				{
					logger.send_to_log ("purgeIQAlerts() says the DB is not running.");
					return;
				}
			}
			if (connection3 == null) return;

			// Initialize the record expiration timestamp based on seven days
			Calendar now = Calendar.getInstance ();
			now.setTime (new Date());
			// Same seven-day cutoff of 604,800,000 ms as purgeIQActivityInterval.
			now.setTimeInMillis(System.currentTimeMillis() - (86400000 * 7));
			String recordExpirationTimestamp = timestampFormat.format(now.getTime());

			// Run the delete statement
			executeIqUpdate (logger,"DELETE FROM IQALERTS WHERE IQATIME < '" + recordExpirationTimestamp + "'");
		}
		catch (Exception e)
		{
			if (shuttingDown == false) logger.system_out_write ("Exception in purgeIQAlerts(): " + e);
		}
	}

	/**
	 * Deletes IQInterval records from the database that are older than seven days.
	 */
	protected void purgeIQInterval (TalteLorLogger logger) 
	{
		// Removes IQINTERVAL rows older than seven days, directly through executeIqUpdate. That
		// limits how far back getLicenseHistory and getWorkerAnalysis can ever read.
		if (settings.getMaxIdleTime() == 2) logger.system_out_write ("TalteLor iQ Interval purging IQInterval");
		try
		{
			// Check if usage tracking is enabled and make sure the database is running
			if (enabled == false) return;
			if (isReady() == false)
			{
				startDatabase ();
				if (isReady() == false)
				{
					logger.send_to_log ("purgeIQInterval() says the DB is not running.");
					return;
				}
			}
			if (connection3 == null) return;

			// Initialize the record expiration timestamp based on seven days
			Calendar now = Calendar.getInstance ();
			now.setTime (new Date());
			// Same 604,800,000 ms cutoff as the other IQ purges.
			now.setTimeInMillis(System.currentTimeMillis() - (86400000 * 7));
			String recordExpirationTimestamp = timestampFormat.format(now.getTime());
			executeIqUpdate (logger,"DELETE FROM IQINTERVAL WHERE IQITIME < '" + recordExpirationTimestamp + "'");
		}
		catch (Exception e)
		{
			if (shuttingDown == false) logger.system_out_write ("Exception in purgeIQInterval(): " + e);
		}
	}
	
	/**
	 * <p>Queues an insert or an update of the usage record for the given device.</p>
	 * @see DeviceSession
	 */
	protected void registerDeviceUsage (DeviceSession deviceSession)
	{	
		// Looks up the SLUID with usageStatement, then queues an INSERT for an unknown device or
		// an UPDATE for a known one on the USAGE queue, all under the iqThread lock. The row
		// appears only once UsageThread runs the INSERT, so two registrations close together can
		// both queue an INSERT. The second fails on the SLUID key, and executeUsageUpdate does not
		// log it.
		logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is starting...");

		String sqlString;
		String timestamp;

		// Initialize the system timestamp
		timestamp = timestampFormat.format (new Date ());

		// Check if usage tracking is enabled and make sure the database is running
		if (enabled == false) return;
		if (isReady() == false)
		{
			startDatabase ();
			if (isReady() == false)
			{
				deviceSession.getLogger().send_to_log ("TalteLorUsage - registerDeviceUsage() says the DB is not running.");
				return;
			}
		}
	
		synchronized (iqThread)
		{
			try
			{
				String uid = deviceSession.getPrompt().trim();
				if (uid.equals("") == true)
				{
					deviceSession.getLogger().send_to_log ("TalteLorUsage - This device has a blank SLUID. Cannot register.");
					return;
				}
				
				// Check if the queue has been paused but the queue size has dropped below the resume value
				// If so, resume adds to the usage database
				if ((pauseActive == true) && (iqThread.queueSize() < queueResumeDepth))
				{
					logger.send_to_log ("TalteLorUsage - registerDeviceUsage() queue size (" + iqThread.queueSize() + ") is below queue resume depth. Resuming usage adds.");
					pauseActive = false;
				}	
				// Check if we are paused
				if (pauseActive == true)
				{
					deviceSession.getLogger().send_to_log ("TalteLorUsage - registerDeviceUsage() queue is full (" + iqThread.queueSize() + "), this usage record for UID " + uid + " is not added.");
					logger.send_to_log ("TalteLorUsage - registerDeviceUsage() queue is full (" + iqThread.queueSize() + "), this usage record for UID " + uid + " is not added.");
					return;
				}
				// Check if the database update queue depth has been exceeded.
				if (iqThread.queueSize() >= maxQueueDepth)
				{
					deviceSession.getLogger().send_to_log ("TalteLorUsage - registerDeviceUsage() queue size (" + iqThread.queueSize() + ") exceeds the maximum queue depth, this usage record for UID " + uid + " is not added.");
					logger.send_to_log ("TalteLorUsage - registerDeviceUsage() queue size (" + iqThread.queueSize() + ") exceeds the maximum queue depth, this usage record for UID " + uid + " is not added.");
			        logger.alert_write ("warning","Usage Tracking Database Update Queue for Usage has exceeded the maximum depth.","The database update queue for Usage tracking has exceeded the maximum depth of " + maxQueueDepth + " entries. Usage records will not be added or updated until the queue is consumed and the depth is reduced to " + queueResumeDepth + " entries.");
					// Set the flag and return
					pauseActive = true;
					return;
				}

				// Initialize the usage color value
				int usedColor = 0x30;
				if ((deviceSession.isCursorFlag() == true) &&
					(deviceSession.isHostFlag() == true))
					usedColor = 0x33;
				else if (deviceSession.isHostFlag() == true)
					usedColor = 0x32;
				else if (deviceSession.isCursorFlag() == true)
					usedColor = 0x31;

				// Initialize the DBCS support value
				int dbcsSupport = 0x30;
				// SUPPORTDBCS uses the same scheme: '0' by default, '1' when echoing, and '2' when
				// echoing and data is ready.
				if ((deviceSession.isEchoing() == true) &&
					(deviceSession.isDataReady() == true))
					dbcsSupport = 0x32;
				else if (deviceSession.isEchoing() == true)
					dbcsSupport = 0x31;

				// Initialize the usage encryption value
				int usageEncrypt = 76;
				// SUPPORTENCRYPT gets one of three character codes: one for level 1, one shared by
				// levels 2 and 3, and the default for any other level.
				if (deviceSession.getEncryptionLevel() == 1)
				{
					usageEncrypt = 66;
				}
				else
					if ((deviceSession.getEncryptionLevel() == 2) ||
						(deviceSession.getEncryptionLevel() == 3))
					{
						usageEncrypt = 84;
					}

				ResultSet resultSet = null;
				// Check if the device already has a usage record	
				logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is querying SLUID " + uid + "...");
				// WITH CS reads committed rows only, so INSERTs still waiting in the queue are not
				// seen here.
				resultSet = usageStatement.executeQuery ("SELECT SLUID FROM USAGE WHERE SLUID='" + sqlText(uid) + "' WITH CS");
				if (resultSet.next() == false)
				{
//********************************************* Insert Usage Record Begin ***********************************************
					// Close the result set
					resultSet.close();
					resultSet = null;
					// Insert a new usage record if one does not already exist
					logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is adding usage data for " + uid + ".");
					// Initialize the license flags
					String stringFlags = StringUtil.repeat ('N',50);
					String dataField = "";
					String dmId = deviceSession.getDeviceId().trim();
					String dataValue = "";
					String dataText = "";
					String siDevice = deviceSession.getDeviceId().trim();

					// A new device starts with 50 'N' flags, or with 'Y' at position 3 when the
					// session is inactive.
					if (deviceSession.isInactive() == true)
						{
							stringFlags = "NNY" + StringUtil.repeat ('N',47);
						}

					// The four DeviceManager values fill COUNTRY, DIVISION, LOCATION and ASSETTAG.
					// If the lookup fails, the first three stay empty and ASSETTAG stays the
					// device ID.
					if (dmId.length() > 0)
					{
						try
						{
							// Get DM Usage values assigned to a device.
							String deviceValues[] = DeviceManager.getInstance().getDMPropertiesForUsage2(deviceSession.getLogger(), dmId);
							// Populate the fields that come from the DM Personality into the Usage Table
							dataField = deviceValues[0].trim();
							dataValue = deviceValues[1].trim();
							dataText = deviceValues[2].trim();
							siDevice = deviceValues[3].trim();
						}
						catch (Exception e)
						{
						}
					}

					// Insert a new usage record if the SLUID is not in the DB already	
					sqlString = "INSERT INTO USAGE VALUES('" + sqlText(uid) + "', '" + sqlText(deviceSession.getDeviceModel().trim()) + "', '" + sqlText(deviceSession.getDeviceId().trim()) + "', '" + sqlText(deviceSession.getMacAddress().trim()) + "', '" + sqlText(deviceSession.getClientAddress().getHostAddress()) + "', '" + sqlText(deviceSession.getClientLocalIp().trim()) + "', '" + sqlText(deviceSession.getClientVersion()) + "', '" + sqlText(deviceSession.getServerVersion()) + "', " + deviceSession.getDisplayWidth() + ", " + deviceSession.getRowCount() + ", '" + sqlText(deviceSession.getDeployCrcText()) + "', '" + sqlText(deviceSession.getDmCrcString()) + "', '" + (char) usedColor + "', '" + sqlText(deviceSession.getLinkType()) + "', '" + (char) dbcsSupport + "', '" + sqlText(deviceSession.getTtsEngine()) + "', '" + (char) usageEncrypt + "', '" + Long.toString(deviceSession.getLastSettingsTime ()) + "', '" + sqlText(deviceSession.getClientId()) + "', '" + timestamp + "', '" + stringFlags + "', '" + sqlText(dataField) + "', '" + sqlText(dataValue) + "', '" + sqlText(dataText) + "', '" + sqlText(siDevice) + "', '" + sqlText(deviceSession.getDeviceId()) + "')";
					// push the Insert record onto the Usage DB queue
					if (verbose) logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is pushing Usage Insert data onto the queue (" + (iqThread.queueSize() + 1) + "): " + sqlString);
					// The INSERT's 26 values follow USAGE's column order, from SLUID to DMID.
					iqThread.enqueue (sqlString);
				}
//******************************************** Insert Usage Record End **************************************************
				else
//******************************************** Update Usage Record Begin ************************************************
				{
					// 	Close the result set
					resultSet.close();
					resultSet = null;
					// Update the existing usage record if one already exists
					logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is updating usage data for " + uid + ".");
					String flagValue = "N";
					
					if (deviceSession.isInactive() == true)
						{
							flagValue = "Y";
						}
					// The update leaves COUNTRY through ASSETTAG alone, so values set by
					// editDeviceProperties3 survive. It rewrites only flag 3, from isInactive(),
					// and keeps flags 1 and 2.
					sqlString = "UPDATE USAGE SET DEVICETYPE='" + sqlText(deviceSession.getDeviceModel().trim()) + "', DEVICEID='" + sqlText(deviceSession.getDeviceId().trim()) + "', MACADDRESS='" + sqlText(deviceSession.getMacAddress().trim()) + "', IPPUBLIC='" + sqlText(deviceSession.getClientAddress().getHostAddress()) + "', IPPRIVATE='" + sqlText(deviceSession.getClientLocalIp().trim()) + "', VERSIONCLIENT='" + sqlText(deviceSession.getClientVersion()) + "', VERSIONSERVICE='" + sqlText(deviceSession.getServerVersion()) + "', DEVICECOLS=" + deviceSession.getDisplayWidth() + ", DEVICEROWS=" + deviceSession.getRowCount() + ", CRCCLIENT='" + sqlText(deviceSession.getDeployCrcText()) + "', CRCDMAGENT='" + sqlText(deviceSession.getDmCrcString()) + "', SUPPORTCOLOR='" + (char) usedColor + "', SUPPORTDM='" + sqlText(deviceSession.getLinkType()) + "', SUPPORTDBCS='" + (char) dbcsSupport + "', SUPPORTSPEECH='" + sqlText(deviceSession.getTtsEngine()) + "', SUPPORTENCRYPT='" + (char) usageEncrypt + "', CONFIGUPDATED='" + Long.toString(deviceSession.getLastSettingsTime ()) + "', LASTSESSIONID='" + sqlText(deviceSession.getClientId()) + "', LASTCONNECTION='" + timestamp + "', LICENSEFLAGS = SUBSTR(LICENSEFLAGS,1,2) || '" + flagValue + "' || SUBSTR(LICENSEFLAGS,4), DMID='" + sqlText(deviceSession.getDeviceId()) + "' WHERE SLUID='" + sqlText(uid) + "'";
					// push the update record onto the Usage DB queue
					if (verbose) logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is pushing Usage Update data onto the queue (" + (iqThread.queueSize() + 1) + "): " + sqlString);
					iqThread.enqueue (sqlString);
				}
//******************************************** Update Usage Record End **************************************************
			}
			catch (SQLException e)
			{
				deviceSession.getLogger().send_to_log ("usageRegisterDevice SQLException: " + e);
				return;
			}
			catch (Exception e)
			{
				deviceSession.getLogger().system_out_write ("usageRegisterDevice Exception: " + e);
				return;
			}
			finally
			{
				logger.send_to_log ("TalteLorUsage - registerDeviceUsage() has completed.");
			}
		} // End Synchronized (iqThread)
	}
	
	// Render a value as the text of a single-quoted SQL string literal
	private static String sqlText (Object value)
	{
		// String.valueOf turns null into the text null, whereas sqlLiteral turns null into an
		// empty string.
		return String.valueOf (value).replace ("'", "''");
	}

	// Run a passed-in SQL statement and return the data in JSON format
	protected String runIQQuery (TalteLorLogger logger, String sqlString)
	{
		StringBuffer reportString = null;
		reportString = new StringBuffer ();
		String jsonString = "ERROR: Not Available";
		// Check if usage tracking is enabled and make sure the database is running
		if (enabled == false) return jsonString;
		if (isReady() == false)
		{
			startDatabase ();
			if (isReady() == false)
			{
				logger.send_to_log ("runIQQuery() says the DB is not running.");
				return jsonString;
			}
		}

		Statement statement = null;
		try
		{
			if (verbose) this.logger.send_to_log ("runIQQuery() is running SQL Select Statement: " + sqlString);
			if (settings.getMaxIdleTime() == 2) logger.send_to_log ("runIQQuery() is running SQL Select Statement: " + sqlString);
			reportString.append ("{\"data\":[");

			// Runs the given SQL on the read-only connection, with a statement made here and
			// closed again in finally.
			statement = connection.createStatement ();
			ResultSet resultSet = statement.executeQuery (sqlString);
			if (settings.getMaxIdleTime() == 2) logger.send_to_log ("runIQQuery() Query completed.");
			// Get the field names from the resultSet metadata
			ResultSetMetaData resultSetMetaData = resultSet.getMetaData ();
			// Determine how many columns are in the result set
			int numberColumns = resultSetMetaData.getColumnCount ();

			// Initialize the first record Boolean
			boolean firstRecord = true;
			String columnValue = "";
			while (resultSet.next() == true)
			{
				// append the records to the string
				if (firstRecord == false)
				{
					reportString.append (",");
				} 
				else 
				{
					firstRecord = false;
				}
				reportString.append ("{");
				// Run through the columns of the current row
				for (int row=1; row<=numberColumns; row++)
				{
					// append the records to the string
					if (row > 1)
						{
						reportString.append (",");
					}
					// Column names are JSON-escaped and used as the keys, so each row becomes one
					// object.
					reportString.append ("\"" + JSONValue.escape(resultSetMetaData.getColumnName(row)) + "\"");
					reportString.append (":");
					// BOOLEAN is written bare, INTEGER and SMALLINT as numbers with NULL read as 0
					// by getInt. Every other type, BIGINT and TIMESTAMP included, becomes an
					// escaped quoted string. Example row:
					// {"IQAITYPE":1,"IQAICOUNT":4,"IQAITIME":"..."}.
					switch (resultSetMetaData.getColumnType(row))
					{
					case Types.BOOLEAN:
						reportString.append (resultSet.getBoolean(row));
						break;
					case Types.INTEGER:
					case Types.SMALLINT:
						columnValue = Integer.toString(resultSet.getInt (row));
						if (columnValue == null) columnValue = "";
						reportString.append (columnValue);
						break;
					default:
						columnValue = resultSet.getString (row);
						// SQL NULL in other columns becomes an empty string, and values are
						// escaped and wrapped in quotes.
						if (columnValue == null) columnValue = "";
						reportString.append ("\"" + JSONValue.escape(columnValue) + "\"");
						break;
					}
				}
				reportString.append ("}");
			}
        	reportString.append ("]}");
        	resultSet.close ();
        	resultSet = null;
        	statement.close ();
        	statement = null;
			jsonString = reportString.toString();
		}
		catch (SQLException sqle)
		{
			this.logger.system_out_write ("SQLException in runIQQuery(): " + sqle);
			logger.system_out_write ("SQLException in runIQQuery(): " + sqle);
			jsonString = "ERROR: SQLException in runIQQuery(): " + sqle;
		}
		catch (Exception e)
		{
			this.logger.system_out_write ("Exception in runIQQuery(): " + e);
			logger.system_out_write ("Exception in runIQQuery(): " + e);
			jsonString = "ERROR: Exception in runIQQuery(): " + e;
		}
		finally
		{
			if (settings.getMaxIdleTime() == 2) logger.send_to_log ("runIQQuery() is finished.");
			// Closes the statement again if an exception stopped the close inside the try.
			if (statement != null) try { statement.close (); } catch (SQLException e) { }
			return jsonString;
		}
	}


    private static String sqlLiteral(String value) {
        // Doubles single quotes so the value stays inside a quoted SQL literal, and maps null to
        // an empty string.
        return value == null ? "" : value.replace("'", "''");
    }

    protected void queueDeviceNameUpdate(DeviceSession session) {
        // Queues an update of DEVICENAME on the SESSION row identified by SLUID, start time and
        // session ID, using the same pause rules and flag as addSession2. It adds no activity
        // entry.
        String method = "updateSessionDeviceName() ";
        if (this.enabled) {
            if (!this.isReady()) {
                this.startDatabase();
                if (!this.isReady()) {
                    session.getLogger().send_to_log("TalteLorUsage - " + method + "says the DB is not running.");
                    return;
                }
            }

            synchronized(this.sessionQueue) {
                try {
                    if (session.getPrompt().equals("")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has a blank SLUID.");
                        return;
                    }

                    // Once the queue has overflowed, updates stay suspended until it drains below the resume depth.
                    if (this.sessionQueueFull && this.sessionQueue.queueSize() < this.queueResumeDepth) {
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") is below queue resume depth. Resuming device name updates.");
                        this.sessionQueueFull = false;
                    }

                    if (!this.sessionQueueFull) {
                        // At or above maxQueueDepth, this update is dropped, sessionQueueFull is
                        // set and a warning alert is written.
                        if (this.sessionQueue.queueSize() < this.maxQueueDepth) {
                            String connectTime = this.timestampFormat.format(new Date(session.getConnectTime()));
                            // The connect time is formatted exactly as addSession2 wrote
                            // SESSIONSTART, so both must keep the same format or the update
                            // matches no row.
                            String sqlStatement = "UPDATE SESSION SET DEVICENAME='" + session.getDeviceName().replaceAll("'", "''") + "' WHERE SESSIONUID='" + this.sqlLiteral(session.getPrompt()) + "' AND SESSIONSTART='" + connectTime + "' AND SESSIONID='" + this.sqlLiteral(session.getClientId()) + "'";
                            if (this.verbose) {
                                this.logger.send_to_log("TalteLorUsage - " + method + "is pushing Session data onto the queue (" + (this.sessionQueue.queueSize() + 1) + "): " + sqlStatement);
                            }

                            this.sessionQueue.enqueue(sqlStatement);
                        } else {
                            session.getLogger().send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the device name for UID " + session.getPrompt() + " is not updated.");
                            this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the device name for UID " + session.getPrompt() + " is not updated.");
                            this.logger.alert_write("warning", "Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.", "The database update queue for Session tracking has exceeded the maximum depth of " + this.maxQueueDepth + " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to " + this.queueResumeDepth + " entries.");
                            this.sessionQueueFull = true;
                        }
                    } else {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the device name for UID " + session.getPrompt() + " is not updated.");
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the device name for UID " + session.getPrompt() + " is not updated.");
                    }
                } catch (Exception e) {
                    session.getLogger().system_out_write("TalteLorUsage - Exception in updateSessionDeviceName(): " + e);
                }

            }
        }
    }

    protected void queueSessionEnded(DeviceSession session) {
        // Queues the SESSIONEND update for a disconnected session and adds a Session Ended entry
        // to the recent-activity list. The row is found by SLUID, SESSIONSTART formatted from the
        // connect time, and SESSIONID. If addSession2's insert was dropped, the update matches
        // nothing. DEADDEADDEAD SLUIDs are skipped, as in addStatistics2.
        String method = "updateSessionEnded() ";
        if (this.enabled) {
            if (!this.isReady()) {
                this.startDatabase();
                if (!this.isReady()) {
                    session.getLogger().send_to_log("TalteLorUsage - " + method + "says the DB is not running.");
                    return;
                }
            }

            synchronized(this.sessionQueue) {
                try {
                    if (session.getPrompt().equals("")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has a blank SLUID.");
                        return;
                    }

                    if (session.getPrompt().equals("DEADDEADDEAD")) {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "says this device has been isolated.");
                        return;
                    }

                    if (this.sessionQueueFull && this.sessionQueue.queueSize() < this.queueResumeDepth) {
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") is below queue resume depth. Resuming session ended updates.");
                        this.sessionQueueFull = false;
                    }

                    if (!this.sessionQueueFull) {
                        // The update that finds the queue full is dropped and triggers the pause
                        // and alert.
                        if (this.sessionQueue.queueSize() >= this.maxQueueDepth) {
                            session.getLogger().send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the session ended for UID " + session.getPrompt() + " is not updated.");
                            this.logger.send_to_log("TalteLorUsage - " + method + "queue size (" + this.sessionQueue.queueSize() + ") exceeds the maximum queue depth, the session ended for UID " + session.getPrompt() + " is not updated.");
                            this.logger.alert_write("warning", "Usage Tracking Database Update Queue for Sessions has exceeded the maximum depth.", "The database update queue for Session tracking has exceeded the maximum depth of " + this.maxQueueDepth + " entries. Session records will not be added or updated until the queue is consumed and the depth is reduced to " + this.queueResumeDepth + " entries.");
                            this.sessionQueueFull = true;
                            return;
                        }

                        String connectTime = this.timestampFormat.format(new Date(session.getConnectTime()));
                        String disconnectTime = this.timestampFormat.format(new Date());
                        // The same disconnectTime text is used in the SQL and in the activity
                        // entry, so both show the same moment.
                        String sqlStatement = "UPDATE SESSION SET SESSIONEND='" + disconnectTime + "' WHERE SESSIONUID='" + this.sqlLiteral(session.getPrompt()) + "' AND SESSIONSTART='" + connectTime + "' AND SESSIONID='" + this.sqlLiteral(session.getClientId()) + "'";
                        if (this.verbose) {
                            this.logger.send_to_log("TalteLorUsage - " + method + "is pushing Session data onto the queue: (" + (this.sessionQueue.queueSize() + 1) + "): " + sqlStatement);
                        }

                        this.sessionQueue.enqueue(sqlStatement);
                        String uid = session.getPrompt();
                        // The activity entry shows getUserId() when it is set and not
                        // [unidentified], otherwise the SLUID.
                        if (session.getUserId().trim().length() > 0 && !session.getUserId().trim().equals("[unidentified]")) {
                            uid = session.getUserId().trim().replace('|', '!');
                        }

                        String caption = uid + "|Session Ended";
                        String msgTracker = caption + "|" + disconnectTime;
                        this.activities.add(msgTracker);
                    } else {
                        session.getLogger().send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the session ended for UID " + session.getPrompt() + " is not updated.");
                        this.logger.send_to_log("TalteLorUsage - " + method + "queue is full (" + this.sessionQueue.queueSize() + "), the session ended for UID " + session.getPrompt() + " is not updated.");
                    }
                } catch (Exception e) {
                    session.getLogger().system_out_write("TalteLorUsage - Exception in updateSessionEnded(): " + e);
                }

            }
        }
    }

    /**
     * Worker thread that takes USERID statements from its queue one at a time in FIFO order and
     * runs them through executeUserIdUpdate until running is cleared.
     */
    private class UserIdThread extends Thread {
        private volatile boolean running = true;
        /**
         * Each worker owns one queue. Producers reach it only through enqueue and queueSize.
         */
        private UserIdThread.UserIdQueue queue = new UserIdThread.UserIdQueue();

        public UserIdThread() {
            super("Usage Tracking UserID Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking UserID Updater - Starting up...");
        }

        /**
         * Read without the queue's lock, and used for depth checks and log numbering.
         */
        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            // A null from take() means the thread woke with nothing queued, which happens when
            // shutDown2 clears running and interrupts.
            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeUserIdUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking UserID Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class UserIdQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                // notify wakes the single consumer thread waiting in take().
                this.items.add(item);
                this.notify();
            }

            /**
             * Blocks while the queue is empty, waiting with no timeout until add's notify or an
             * interrupt. After waking it returns the head item if one arrived, or null once
             * running is false. An interrupt while running with nothing queued only leads to
             * another wait.
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UserIdThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Worker thread for the USAGE queue. It runs each statement through executeUsageUpdate in
     * arrival order, so an INSERT always runs before a later UPDATE for the same SLUID.
     */
    private class UsageThread extends Thread {
        private volatile boolean running = true;
        private UsageThread.UsageQueue queue = new UsageThread.UsageQueue();

        public UsageThread() {
            super("Usage Tracking Usage Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Usage Updater - Starting up...");
        }

        /**
         * Read without the lock, and used by the USAGE pause checks and for log numbering.
         */
        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            // Loops until running is cleared. A null entry means the thread was woken with nothing
            // to run.
            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeUsageUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Usage Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class UsageQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                // Wakes the waiting UsageThread after appending to the tail.
                this.notify();
            }

            /**
             * Same blocking and shutdown rules as UserIdQueue.take().
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UsageThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Worker thread for STATISTICS inserts and purge DELETEs, run in arrival order through
     * executeStatisticsUpdate.
     */
    private class StatisticsThread extends Thread {
        private volatile boolean running = true;
        private StatisticsThread.StatisticsQueue queue = new StatisticsThread.StatisticsQueue();

        public StatisticsThread() {
            super("Usage Tracking Statistics Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Statistics Updater - Starting up...");
        }

        /**
         * Read without the lock, and compared with maxQueueDepth and queueResumeDepth by
         * addStatistics2.
         */
        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            // Exits once running is false and take() returns without an item.
            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeStatisticsUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Statistics Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class StatisticsQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                // Wakes the single waiting consumer.
                this.notify();
            }

            /**
             * Same blocking and shutdown rules as the other queues' take().
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !StatisticsThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Worker thread for SESSION inserts, updates and purge DELETEs, run in arrival order through
     * executeSessionUpdate. Because the order is kept, an end-time update queued after its insert
     * runs after it.
     */
    private class SessionThread extends Thread {
        private volatile boolean running = true;
        private SessionThread.SessionQueue queue = new SessionThread.SessionQueue();

        public SessionThread() {
            super("Usage Tracking Session Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Session Updater - Starting up...");
        }

        /**
         * Read without the lock, and shared by the three session producers' pause checks.
         */
        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            // Exits once running is false and take() returns without an item.
            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeSessionUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Session Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class SessionQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                // Wakes the single waiting consumer.
                this.notify();
            }

            /**
             * Same blocking and shutdown rules as the other queues' take().
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !SessionThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Worker thread for ACTIVITY inserts and purge DELETEs, run in arrival order through
     * executeActivityUpdate.
     */
    private class ActivityThread extends Thread {
        private volatile boolean running = true;
        private UsageTracker.ActivityThread.ActivityQueue queue = new UsageTracker.ActivityThread.ActivityQueue();

        public ActivityThread() {
            super("Usage Tracking Activity Updater");
            UsageTracker.this.logger.system_out_write("Usage Tracking Activity Updater - Starting up...");
        }

        /**
         * Read without the lock, and used by addActivity2's pause checks and purge logging.
         */
        public int queueSize() {
            return this.queue.size();
        }

        @Override
        public void run() {
            String entry = "";

            // Exits once running is false and take() returns without an item.
            while(this.running) {
                entry = (String)this.queue.take();
                if (entry != null) {
                    UsageTracker.this.executeActivityUpdate(entry);
                }
            }

            UsageTracker.this.logger.system_out_write("Usage Tracking Activity Updater - Shutdown");
        }

        public void enqueue(String sql) {
            this.queue.add(sql);
        }

        private class ActivityQueue {
            LinkedList items = new LinkedList();

            public int size() {
                return this.items.size();
            }

            public synchronized void add(Object item) {
                this.items.add(item);
                // Wakes the single waiting consumer.
                this.notify();
            }

            /**
             * Same blocking and shutdown rules as the other queues' take().
             */
            public synchronized Object take() {
                while(this.items.size() == 0) {
                    try {
                        this.wait(0L);
                    } catch (InterruptedException e) {
                    }

                    if (this.items.size() > 0 || !UsageTracker.ActivityThread.this.running) {
                        break;
                    }
                }

                if (this.items.size() == 0) {
                    return null;
                } else {
                    Object item = this.items.remove(0);
                    return item;
                }
            }
        }
    }

    /**
     * Background thread that, on each pass, purges old sessions, activity and user IDs when
     * settings.isConnected() is true, logs each table's row count, reloads settings and sleeps
     * until the next pass. Passes are spaced cleanIntervalMs apart, measured from a pass's start.
     * An interrupt cuts the sleep short and leads to a settings reload and a shorter sleep instead
     * of a purge.
     */
    private class DbCleaner extends Thread {
        /**
         * Taken from settings.getExpiryHours() and used as milliseconds. The log divides it by
         * 1000 to show seconds.
         */
        private long cleanIntervalMs = 0L;
        private volatile boolean running = true;
        /**
         * Set by waitAwhile when the sleep was interrupted. The next loop then skips the purge and
         * count block.
         */
        private boolean wasInterrupted = false;

        public DbCleaner() {
            super("TalteLor Usage DB Cleaner");
            // The constructor reads settings, so start() must have set them before creating the
            // cleaner.
            this.cleanIntervalMs = UsageTracker.this.settings.getExpiryHours();
            UsageTracker.this.logger.system_out_write("DBCleaner - Starting up...");
        }

        @Override
        public void run() {
            long thisCleanStartTime = 0L;
            long lastCleanEndTime = 0L;
            ResultSet rs = null;

            while(this.running) {
                if (!this.wasInterrupted) {
                    thisCleanStartTime = System.currentTimeMillis();
                    // Every export file written in this pass shares this second-resolution suffix.
                    UsageTracker.this.cleanTimestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
                    if (UsageTracker.this.settings.isConnected()) {
                        // running is checked before each purge, so shutDown2 can stop the pass
                        // between steps.
                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging Sessions");
                            UsageTracker.this.purgeDeviceSessions2();
                        }

                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging Activity");
                            UsageTracker.this.purgeDeviceActivity2();
                        }

                        if (this.running) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - Purging UserIDs");
                            UsageTracker.this.purgeDeviceUserIDs();
                        }
                    }

                    try {
                        rs = null;
                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Usage records...");
                        }

                        // The counts run on cleanerStatement. Each new executeQuery closes that
                        // statement's previous result set, as JDBC specifies.
                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(SLUID) FROM USAGE WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Usage records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Session records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(SESSIONUID) FROM SESSION WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Session records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Activity records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(ACTUID) FROM ACTIVITY WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Activity records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting User ID records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(USERUID) FROM USERID WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " User ID records remaining in the database.");
                        }

                        if (UsageTracker.this.verbose) {
                            UsageTracker.this.logger.send_to_log("DBCleaner - Counting Statistics records...");
                        }

                        rs = UsageTracker.this.cleanerStatement.executeQuery("SELECT COUNT(STATUID) FROM STATISTICS WITH UR");

                        while(rs.next()) {
                            UsageTracker.this.logger.system_out_write("DBCleaner - There are " + rs.getLong(1) + " Statistics records remaining in the database.");
                        }

                        rs.close();
                        rs = null;
                    } catch (SQLException e) {
                        UsageTracker.this.logger.send_to_log("DBCleaner SQLException while reporting Database Records: " + e);
                    } catch (Exception e) {
                        UsageTracker.this.logger.system_out_write("DBCleaner Exception while reporting Database Records: " + e);
                    }
                }

                if (this.running) {
                    // Applies edited settings to verbose, batchSize, exportEnabled and both queue
                    // depths. maxQueueDepth comes from getQueueCapacity() and queueResumeDepth
                    // from getBatchSize().
                    UsageTracker.this.settings.loadConfig(false, false);
                    UsageTracker.this.verbose = UsageTracker.this.settings.isDataAvailable();
                    UsageTracker.this.batchSize = UsageTracker.this.settings.getMaxMessageSize();
                    UsageTracker.this.exportEnabled = UsageTracker.this.settings.isLogRotation();
                    UsageTracker.this.maxQueueDepth = UsageTracker.this.settings.getQueueCapacity();
                    UsageTracker.this.queueResumeDepth = UsageTracker.this.settings.getBatchSize();
                    long tempLong = UsageTracker.this.settings.getExpiryHours();
                    if (tempLong != this.cleanIntervalMs) {
                        this.cleanIntervalMs = tempLong;
                        UsageTracker.this.logger.system_out_write("DBCleaner - Clean Interval has been changed to " + this.cleanIntervalMs / 1000L + " seconds");
                    }

                    lastCleanEndTime = System.currentTimeMillis();
                    long thisCleanElapsedTime = lastCleanEndTime - thisCleanStartTime;
                    // Example: a 3,600,000 ms interval and a 60,000 ms pass give a 3,540,000 ms
                    // sleep. If that sleep is interrupted after 1,000,000 ms, elapsed from the
                    // same start is about 1,060,000, so the next sleep is about 2,540,000 and the
                    // following pass keeps its schedule. A pass longer than the interval sleeps a
                    // full interval.
                    long sleepTime = this.cleanIntervalMs - thisCleanElapsedTime;
                    if (sleepTime < 0L) {
                        sleepTime = this.cleanIntervalMs;
                    }

                    UsageTracker.this.logger.system_out_write("DBCleaner - Sleeping " + this.cleanIntervalMs / 1000L + " seconds...");
                    this.waitAwhile(sleepTime);
                }
            }

            UsageTracker.this.logger.system_out_write("DBCleaner - Shutdown");
        }

        /**
         * Sleeps for the given time. wasInterrupted records whether the sleep ended early, so
         * run() knows whether a purge pass is due.
         */
        private void waitAwhile(long millis) {
            try {
                Thread.sleep(millis);
                this.wasInterrupted = false;
            } catch (InterruptedException e) {
                UsageTracker.this.logger.system_out_write("DBCleaner - waitAwhile(" + millis + ") interrupted");
                this.wasInterrupted = true;
            }

        }
    }

} // End of UsageTracker class
