package com.midaro;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Answers per-user usage queries as '~'/'|' delimited text and purges old activity records in
 * batches, queueing the deletes for a separate thread.
 */
public final class UsageTracker {
	static final int KIND_BYTE = 1;
	static final int DEBUG_LEVEL = 2;

	private ServerConfig settings = null; // settings configuration
	private TalteLorLogger logger = null; // logger for notifications
	private DbCleaner mainThread = null; // cleans usage db records
	private QueueThread activityThread; // runs queued purge commands

	private Connection connection3 = null; // DB connection
	private Statement queryStatement = null; // statement for query requests
	private Statement statement = null;
	private Statement dbStatement = null;

	private boolean enabled = true; // are we enabled
	private boolean shuttingDown = false; // set when shutting down

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance must not be used from several
	 * threads at once.
	 */
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private boolean verbose = false;
	private int batchSize = 2000; // batch size for purging activity records
	
	private boolean exportEnabled = false;
	private DataOutputStream exportStream2 = null;
	private String cleanTimestamp = ""; // suffix of the activity export file name

	private ActivityQueue activities = new ActivityQueue();

	// Fetches a single userID's activity records
	private String fetchUserActivityList(TalteLorLogger logger, String cmd) {
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			// Drops a fixed 10-character prefix and the final character of cmd; a cmd shorter than
			// 11 characters throws and the method returns an empty string.
			String userID = cmd.substring(10, len - 1);
			// Single quotes are doubled so the user ID stays inside the SQL string literal.
			String query = "SELECT * FROM ACTIVITY WHERE" + " ACTUSERNAME='"
					+ userID.trim().replaceAll("'", "''") + "'";
			// WITH UR reads with uncommitted-read isolation, so results may include changes not
			// yet committed.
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

			// Each row begins with '~' and its fields are joined by '|', e.g. two rows give
			// ~a|b|c|d~e|f|g|h~; no rows gives ~Success~.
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
						// Columns 2 to 5 are sent and column 1 is skipped; a SQL NULL becomes a
						// single space, a read error '?'.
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
			// Returning from finally ends every exception here; the caller always gets a string,
			// possibly partial and without the closing '~'.
			return response.toString();
		}
	}


	// Queries for single user's user device associations
	private String fetchUserDeviceList(TalteLorLogger logger, String cmd) {
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			// 8-character prefix here; matches USAGE rows whose SLUID has a USERID row with that
			// name.
			String userID = cmd.substring(8, len - 1);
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
					// Read as integers, so a SQL NULL appears as 0.
					case 9:
					case 10: // integer fields
						try {
							response.append(rs.getInt(i));
						} catch (Exception e) {
							response.append("0");
						}
						break;
					default: // treat all others as string
						// A NULL string column throws on trim() and is sent as '?'.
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
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			String userID = cmd.substring(8, len - 1);
			// The user ID is not trimmed here, so leading or trailing spaces must match USERNAME
			// exactly.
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
		StringBuffer response = new StringBuffer();

		try {
			int len = cmd.length();
			// 9-character prefix here.
			String userID = cmd.substring(9, len - 1);
			String query = "select distinct sessionuid, sessionstart,"
					+ " session.sessionid, devicegroup, hostgroup, hostentry,"
					+ " hostip, hostport, hosttype, hostsize, devicesize,"
					+ " session.devicename, loglevel, serveripport, deviceipport,"
					+ " clientversion, sessionend"
					+ " from session join userid"
					+ " on session.sessionid = userid.sessionid"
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
					// The loop starts at 2, so sessionuid is not sent; column 13 is loglevel and
					// goes out as an integer, NULL as 0.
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
							// A NULL or unreadable column is sent as a space here, not '?'.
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


	protected void interruptWorker() {
		// A disabled tracker leaves its worker uninterrupted.
		if (enabled && mainThread != null)
			mainThread.interrupt();
	}


	/**
	 * Walks ACTIVITY rows older than now minus the idle timeout in batches of batchSize,
	 * optionally appends them to a CSV export, and queues one inclusive-range DELETE per batch.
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
				// One start attempt is made; if the database is still not ready the purge is
				// skipped.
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
					// Append mode, so purges sharing a cleanTimestamp add to one file. If opening
					// fails the stream stays null and the first export write throws, ending the
					// purge via the outer catch.
					this.exportStream2 = new DataOutputStream(
							new FileOutputStream("logs/TalteLorExportActivity."
									+ this.cleanTimestamp + ".csv", true));
				} catch (Exception e) {
				}

			Calendar cal = Calendar.getInstance();
			// The idle timeout is taken as milliseconds: 86400000 puts the cutoff one day back.
			cal.setTimeInMillis(System.currentTimeMillis()
					- settings.getIdleTimeout());
			// The cutoff goes into SQL as a timestamp literal, so this format has to be one
			// ACTTIME comparisons accept.
			String cutoff = timestampFormat.format(cal.getTime());
			boolean queryData = true;
			int countQuery = 0;
			boolean didWork = false;

			query = "SELECT * FROM ACTIVITY WHERE ACTTIME < '" + cutoff
					+ "' ORDER BY ACTTIME WITH UR";
			// One Statement serves every batch; each executeQuery closes the previous ResultSet,
			// so only the last is closed below.
			stmt = this.connection3.createStatement();
			// With batchSize 2000, 4500 old rows take three queries (2000, 2000, 500) and three
			// DELETEs; exactly 4000 rows need a third, empty query to stop.
			while (queryData) {
				// run the query in batches, continuing after the last
				// timestamp of the previous batch
				if (this.shuttingDown)
					break;

				if (queryLast.length() > 0) {
					// Strictly after the previous batch's last timestamp; rows with that exact
					// time lie inside the previous DELETE range.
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
				
			    // rs.next() runs before the count check, so a full batch moves one row past its
			    // end; the next query restarts after queryLast.
			    while (rs.next() && countRows < this.batchSize) {
					if (this.shuttingDown) {
						// A shutdown mid-batch leaves didWork false, so rows read so far are not
						// queued for deletion, though they may already be exported.
						didWork = false;
						break;
					}
					
					didWork = true;
					
					// mark the from/to timestamps for the deletions
					if (queryFirst.length() == 0)
						queryFirst = rs.getString(2).trim();
					queryLast = rs.getString(2).trim();
					
					countRows++;
					totalRows++;

					// if exporting is on, add this row's values
					if (this.exportEnabled) {
						// clear the string buffer for use with activity
						// data
						if (sb.length() > 0)
							sb.delete(0, sb.length());

						// Column 1 is not null-checked; a NULL there throws and ends the whole
						// purge.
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

						// getBytes() uses the platform default charset; lines end in CRLF.
						this.exportStream2.write((sb.toString() + '\r' + '\n')
								.getBytes());
					}
				}
			    
				// write the command to purge activity records to the queue with its queue number
				if (didWork) {
					// Both ends inclusive, so rows beyond batchSize sharing queryLast's ACTTIME
					// are deleted too.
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
					// The delete runs on activityThread, so rows may still exist when this method
					// returns.
					this.activityThread.enqueue(updateStr);
				}

				// keep on doing this until the query comes back smaller than
				// the max row count, or we didn't do work in the last
				// pass
				if (!didWork || countRows < this.batchSize)
					queryData = false;
			}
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
			if (this.exportEnabled)
				try {
					if (this.exportStream2 != null) {
						this.exportStream2.close();
						this.exportStream2 = null;
					}

					File myExportFile = new File("logs/TalteLorExportActivity."
							+ this.cleanTimestamp + ".csv");
					if (myExportFile.exists()) {
						// A file with no exported rows is removed, so a file remains only when
						// something was written.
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

}
