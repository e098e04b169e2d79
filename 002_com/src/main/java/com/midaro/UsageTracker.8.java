package com.midaro;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>Records device usage in the usage database and purges expired records.</p>
 * @see DeviceSession
 */
public final class UsageTracker
{
	static final int DEBUG_LEVEL = 2;
	private ServerConfig settings;	// Shared ServerConfig information object
	private TalteLorLogger logger;	// Shared Logger object
	private Connection connection3 = null;
	private Connection connection = null;
	private Statement usageStatement = null;
	private Statement statement = null;
	private Statement dbStatement = null;
	private boolean enabled = true;
	private boolean shuttingDown = false;
	private UserIdThread alertThread;
	private SimpleDateFormat timestampFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean verbose = false;
	private int batchSize = 2000;
	private boolean exportEnabled = false;
	private UsageThread iqThread;
	private int maxQueueDepth = 500;
	private int queueResumeDepth = 250;
	private boolean pauseActive = false;
	private StatisticsThread statisticsQueue;
	private DataOutputStream exportStream = null;
	private String cleanTimestamp = "";

	/**
	 * Queues deletes of the UserID records that are older than the ping interval, optionally
	 * exporting the purged records to a CSV file.
	 */
	private void purgeDeviceUserIDs ()
	{
		try
		{
			// Check if usage tracking is enabled and make sure the database is running
			if (enabled == false) return;
			// If the database is not ready, one start is tried before giving up for this call; the
			// other entry points follow the same rule.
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
					// The file is opened for append, so runs sharing the same cleanTimestamp
					// extend one file rather than replacing it.
					exportStream = new DataOutputStream (new FileOutputStream ("logs/TalteLorExportUserID." + cleanTimestamp + ".csv", true));
				}
				catch (Exception e)
				{
				}
			}

			// Initialize the UserID expiration timestamp based on the Ping Interval
			Calendar now = Calendar.getInstance ();
			now.setTime (new Date ());
			// Only USERID rows older than one ping interval qualify. The interval is subtracted as
			// milliseconds, so a value of 300000 puts the cutoff five minutes back.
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
					// Later passes start strictly after the last timestamp taken, because the
					// deletes are only queued and those rows can still be in the table when the
					// next query runs.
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
				// The row count is checked after next() has moved the cursor, so the row following
				// a full batch is read past but not taken or counted.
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
							// Each exported row is six quoted, trimmed columns ended by CR LF.
							exportStream.write((csvBuffer.toString() + (char) 13 + (char) 10).getBytes());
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
					alertThread.enqueue (sqlString);
				}
				// A short batch means the query ran out of qualifying rows, while a full batch of
				// batchSize rows (2000 by default) triggers another pass. A shutdown break leaves
				// rowsFound false, so that partial batch is never queued for deletion.
				if ((rowsFound == false) || (numRows < batchSize))
					done = true;
			} // End While not done)

			resultSet.close ();
			resultSet = null;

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
					if (exportStream != null)
					{
						exportStream.close ();
						exportStream = null;
					}
					File exportFile = new File ("logs/TalteLorExportUserID." + cleanTimestamp + ".csv");
					if (exportFile.exists())
					{
						// An export file that received no rows is removed, and only a nonempty
						// file is logged.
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
		// A max idle time setting of exactly 2 turns on this extra console trace, here and in the
		// other iQ methods.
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
			// Seven days is 86400000 * 7 = 604800000 ms, which still fits in an int (limit
			// 2147483647). A larger day count would need a long literal to avoid overflow.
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
			// Same seven-day cutoff as purgeIQActivityInterval.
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
			// Same seven-day cutoff as purgeIQActivityInterval.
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
	
		// Locking on iqThread makes the pause checks, the lookup on the shared usageStatement and
		// the enqueue one step, so concurrent registrations cannot both pass the depth check or
		// interleave on the statement.
		synchronized (iqThread)
		{
			try
			{
				String uid = deviceSession.getSluid().trim();
				// SLUID is the lookup key for the usage row, so a device without one is not
				// recorded.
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
					// The record that trips the limit is dropped too. The alert is written once
					// per pause, because later calls return at the pause check before reaching
					// here.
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
				if ((deviceSession.isEchoing() == true) &&
					(deviceSession.isDataReady() == true))
					dbcsSupport = 0x32;
				else if (deviceSession.isEchoing() == true)
					dbcsSupport = 0x31;

				// Initialize the usage encryption value
				int usageEncrypt = 76;
				if (deviceSession.getEncryptMode() == 1)
				{
					usageEncrypt = 66;
				}
				else
					if ((deviceSession.getEncryptMode() == 2) ||
						(deviceSession.getEncryptMode() == 3))
					{
						usageEncrypt = 84;
					}

				ResultSet resultSet = null;
				// Check if the device already has a usage record	
				logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is querying SLUID " + uid + "...");
				// Only this lookup runs here; the insert or update it selects is queued on
				// iqThread and written later.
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
					String stringFlags = TextUtil.repeat ('N',50);
					String dataField = "";
					String dmId = deviceSession.getDmId().trim();
					String dataValue = "";
					String dataText = "";
					String siDevice = deviceSession.getDeviceId().trim();

					if (deviceSession.isInactive() == true)
						{
							// License flags are 50 characters, and an inactive device gets 'Y' in
							// the third position only.
							stringFlags = "NNY" + TextUtil.repeat ('N',47);
						}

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
					sqlString = "INSERT INTO USAGE VALUES('" + sqlText(uid) + "', '" + sqlText(deviceSession.getDeviceType().trim()) + "', '" + sqlText(deviceSession.getDeviceId().trim()) + "', '" + sqlText(deviceSession.getMacAddress().trim()) + "', '" + sqlText(deviceSession.getRemoteAddress().getHostAddress()) + "', '" + sqlText(deviceSession.getPrivateIp().trim()) + "', '" + sqlText(deviceSession.getClientVersion()) + "', '" + sqlText(deviceSession.getServiceVersion()) + "', " + deviceSession.getDeviceCols() + ", " + deviceSession.getDeviceRows() + ", '" + sqlText(deviceSession.getClientCrc()) + "', '" + sqlText(deviceSession.getDmAgentCrc()) + "', '" + (char) usedColor + "', '" + sqlText(deviceSession.getDmSupport()) + "', '" + (char) dbcsSupport + "', '" + sqlText(deviceSession.getSessionId()) + "', '" + (char) usageEncrypt + "', '" + Long.toString(deviceSession.getConfigUpdated ()) + "', '" + sqlText(deviceSession.getLastSessionId ()) + "', '" + timestamp + "', '" + stringFlags + "', '" + sqlText(dataField) + "', '" + sqlText(dataValue) + "', '" + sqlText(dataText) + "', '" + sqlText(siDevice) + "', '" + sqlText(deviceSession.getDmId()) + "')";
					// push the Insert record onto the Usage DB queue
					if (verbose) logger.send_to_log ("TalteLorUsage - registerDeviceUsage() is pushing Usage Insert data onto the queue (" + (iqThread.queueSize() + 1) + "): " + sqlString);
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
					// Only the third license flag is rewritten, keeping positions 1-2 and 4 onward
					// (SUBSTR is 1-based), so other flags already in the row survive.
					sqlString = "UPDATE USAGE SET DEVICETYPE='" + sqlText(deviceSession.getDeviceType().trim()) + "', DEVICEID='" + sqlText(deviceSession.getDeviceId().trim()) + "', MACADDRESS='" + sqlText(deviceSession.getMacAddress().trim()) + "', IPPUBLIC='" + sqlText(deviceSession.getRemoteAddress().getHostAddress()) + "', IPPRIVATE='" + sqlText(deviceSession.getPrivateIp().trim()) + "', VERSIONCLIENT='" + sqlText(deviceSession.getClientVersion()) + "', VERSIONSERVICE='" + sqlText(deviceSession.getServiceVersion()) + "', DEVICECOLS=" + deviceSession.getDeviceCols() + ", DEVICEROWS=" + deviceSession.getDeviceRows() + ", CRCCLIENT='" + sqlText(deviceSession.getClientCrc()) + "', CRCDMAGENT='" + sqlText(deviceSession.getDmAgentCrc()) + "', SUPPORTCOLOR='" + (char) usedColor + "', SUPPORTDM='" + sqlText(deviceSession.getDmSupport()) + "', SUPPORTDBCS='" + (char) dbcsSupport + "', SUPPORTSPEECH='" + sqlText(deviceSession.getSessionId()) + "', SUPPORTENCRYPT='" + (char) usageEncrypt + "', CONFIGUPDATED='" + Long.toString(deviceSession.getConfigUpdated ()) + "', LASTSESSIONID='" + sqlText(deviceSession.getLastSessionId ()) + "', LASTCONNECTION='" + timestamp + "', LICENSEFLAGS = SUBSTR(LICENSEFLAGS,1,2) || '" + flagValue + "' || SUBSTR(LICENSEFLAGS,4), DMID='" + sqlText(deviceSession.getDmId()) + "' WHERE SLUID='" + sqlText(uid) + "'";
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
		// Doubling each single quote keeps the value inside its literal. A null becomes the text
		// "null" through String.valueOf.
		return String.valueOf (value).replace ("'", "''");
	}

	// Run a passed-in SQL statement and return the data in JSON format
	protected String runIQQuery (TalteLorLogger logger, String sqlString)
	{
		StringBuffer reportString = null;
		reportString = new StringBuffer ();
		// This value is also returned when tracking is disabled or the database cannot be started.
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

		try
		{
			if (verbose) this.logger.send_to_log ("runIQQuery() is running SQL Select Statement: " + sqlString);
			if (settings.getMaxIdleTime() == 2) logger.send_to_log ("runIQQuery() is running SQL Select Statement: " + sqlString);
			// The output has the form {"data":[{"COL":value,...},...]}, and a query with no rows
			// gives {"data":[]}.
			reportString.append ("{\"data\":[");

			Statement statement = connection.createStatement ();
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
					reportString.append ("\"" + resultSetMetaData.getColumnName(row) + "\"");
					reportString.append (":");
					switch (resultSetMetaData.getColumnType(row))
					{
					case Types.BOOLEAN:
						// Booleans are written bare, as true or false.
						reportString.append (resultSet.getBoolean(row));
						break;
					case Types.INTEGER:
					case Types.SMALLINT:
						// getInt yields 0 for SQL NULL, so integer columns are never empty in the
						// output.
						columnValue = Integer.toString(resultSet.getInt (row));
						if (columnValue == null) columnValue = "";
						reportString.append (columnValue);
						break;
					default:
						columnValue = resultSet.getString (row);
						// SQL NULL in other columns becomes an empty string, and values are
						// wrapped in quotes as read.
						if (columnValue == null) columnValue = "";
						reportString.append ("\"" + columnValue + "\"");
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
			// Returning from finally makes the method always return jsonString, either the JSON or
			// an "ERROR:" text, and discards any exception still propagating.
			return jsonString;
		}
	}
}
