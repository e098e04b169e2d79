package com.midaro;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Tracks device usage in the USAGE, SESSION, ACTIVITY, STATISTICS and USERID tables. Each write
 * path has its own Statement, so the different kinds of updates do not share a Statement.
 */
public final class UsageTracker {
	
    static final int DEBUG_LEVEL = 2;
    private ServerConfig settings;
    private Statement queryStatement = null;
    private Statement usageStatement2 = null;
    private Statement sessionStatement = null;
    private Statement activityStatement = null;
    private Statement statisticsStatement = null;
    private Statement statement = null;
    private Statement dbStatement = null;
    private TalteLorLogger logger;
    private UsageThread iqThread;
    private UserIdThread alertThread;
    private SessionThread sessionQueue;
    private ActivityThread activityThread;
    private StatisticsThread statisticsQueue;
    private boolean enabled = true;
    private boolean shuttingDown = false;
    /**
     * Timestamps include milliseconds, for example "2024-01-31 13:05:09.042".
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private boolean verbose = false;
    private String cleanTimestamp = "";

    // Closes orphaned sessions that have no end time
    private void cleanupOrphanedSessions() {
        // Get the timestamp
        String now = timestampFormat.format(new Date());

        // Run the sql
        String sql = "UPDATE SESSION SET SESSIONEND='" + now + "' WHERE SESSIONEND IS NULL";

        try {
            // executeUpdate returns the number of sessions closed. Nothing is logged when that
            // number is 0.
            int i = this.sessionStatement.executeUpdate(sql);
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
        log.send_to_log("TalteLorUsage - countLicensesUsed() is starting...");
        ResultSet rs;
        // Stays 0 when the DB is not ready or the query fails. Callers then see no seats in use.
        int used = 0;
        if (!this.isReady()) {
            this.logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");
        } else {
            try {
                // col is the 1-based flag position in LICENSEFLAGS. The device uid is left out of
                // the count, so saving a device that already holds the flag does not count against
                // itself. With 3 seats and 2 other devices at 'Y', the count is 2 and the device
                // keeps its 'Y'.
                String sql = "SELECT COUNT(SLUID) FROM USAGE WHERE SUBSTR(LICENSEFLAGS," + col + ",1) = 'Y' "
                        + "AND SLUID <> '" + uid.replaceAll("'", "''") + "' WITH CS";
                rs = null;
                rs = this.queryStatement.executeQuery(sql);
                // COUNT returns a single row, so this loop runs once.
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

    private void executeActivityUpdate(String update) {
        // Once shutdown has begun, queued statements are discarded without running.
        if (this.shuttingDown) {
            return;
        }
        try {
            if (this.verbose) {
                this.logger.send_to_log("TalteLorUsage - dbActivityExecuteUpdate() processing the statement ("
                        + (this.activityThread.queueSize() + 1) + "): " + update);
            }
            int result = this.activityStatement.executeUpdate(update);
            if (this.verbose) {
                // The prefix test is case-sensitive. A lower-case "delete" or "insert" is logged
                // as "updated".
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
            // Integrity constraint violations, such as a duplicate key on insert, are dropped
            // without logging. Other SQL errors are logged only while not shutting down.
            if (!ex.toString().contains("SQLIntegrityConstraintViolationException") && !this.shuttingDown) {
                this.logger.send_to_log("TalteLorUsage - SQLException in dbActivityExecuteUpdate(): " + ex);
            }

        } catch (Exception ex) {
            logger.system_out_write("TalteLorUsage - Exception in dbActivityExecuteUpdate(): " + ex);
        }
    }

    private void executeIqUpdate(TalteLorLogger log, String update) {
        if (this.shuttingDown) {
            return;
        }
        try {
            // This path logs the statement whenever the debug level is 2, without checking
            // verbose. The row counts need both verbose and debug level 2.
            if (this.settings.getDebugLevel() == 2) {
                log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() processing the statement:" + update);
            }
            // IQ updates go through dbStatement, which is a different Statement from the one
            // executeUsageUpdate uses.
            int result = this.dbStatement.executeUpdate(update);
            if (this.verbose) {
                if (update.startsWith("DELETE")) {
                    if (this.settings.getDebugLevel() == 2) {
                        log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() deleted "
                                + result + " record(s).");
                    }
                } else if (update.startsWith("INSERT")) {
                    if (this.settings.getDebugLevel() == 2) {
                        log.send_to_log("TalteLorUsage - dbIQExecuteUpdate() added "
                                + result + " record(s).");
                    }
                } else if (this.settings.getDebugLevel() == 2) {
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
        // Reads on the shared queryStatement run one at a time in this method, because a Statement
        // holds one open ResultSet and executing again closes the earlier one.
        synchronized (this.queryStatement) {
            try {

                ResultSet rs = null;

                // Characters 1 to 12 of the packet are the uid. A packet shorter than 13
                // characters throws, and the catch returns the error reply. Single quotes are
                // doubled to keep the SQL literal intact.
                String uid = packet.substring(1, 13).replaceAll("'", "''");

                // Yields 0 when the device has child records (or does not exist)
                String sql = "select count(*) from usage where sluid = '" + uid + "' and (select count(*) from activity where actuid = '" + uid + "') = 0 and (select count(*) from statistics where statuid = '" + uid + "') = 0 and (select count(*) from session where sessionuid = '" + uid + "' and sessionend IS NOT NULL) = 0 and (select count(*) from userid where useruid = '" + uid + "') = 0";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - deleteDevice() is running query: " + sql);
                }
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - deleteDevice() query completed.");
                }
                // A zero count means either child records exist or no USAGE row has this uid. Both
                // cases get the child-records error. Only sessions with an end time block the
                // delete, so open sessions do not.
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
                // The delete is only queued, and "~1~" is returned before it runs. A failure when
                // it later executes is only logged by the update path.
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
        // Edits are serialized on iqThread, which also receives the resulting UPDATE.
        synchronized (this.iqThread) {
            try {
                boolean exceededspeech = false;
                boolean exceededspeechdir = false;

                // The fields arrive in order uid~country~division~location~tag~lt~rt~dmDevice.
                // StringTokenizer skips empty fields, so a blank field shifts the later ones.
                // Fewer than eight fields throws, and the catch returns the error reply.
                StringTokenizer st = new StringTokenizer(dets, "~");
                String uid = st.nextToken();
                String country = st.nextToken();
                String division = st.nextToken();
                String location = st.nextToken();
                String tag = st.nextToken();
                String lt = st.nextToken();
                String rt = st.nextToken();
                String dmDevice = st.nextToken();

                if (lt.equals("Y")) {
                    int speech = LicenseManager.getInstance().getSpeechSeats();
                    // If the other devices already fill the seats (count >= seats), the speech
                    // flag is forced to 'N' and the reply gets "SpeechExceeded~". With 5 seats and
                    // 5 other holders, this device is refused.
                    if (this.countLicensesUsed2(log, 1, uid) >= speech) {
                        exceededspeech = true;
                        lt = "N";
                    }
                }
                if (rt.equals("Y")) {
                    int speechdir = LicenseManager.getInstance().getWSeats();
                    // Same seat rule as above, but for flag position 2 against the W seat count. A
                    // refusal adds "SpeechDirectExceeded~" to the reply.
                    if (this.countLicensesUsed2(log, 2, uid) >= speechdir) {
                        exceededspeechdir = true;
                        rt = "N";
                    }
                }

                // StringTokenizer never returns an empty token, so this check only skips a
                // dmDevice that is all whitespace.
                if (dmDevice.trim().length() > 0) {
                    DeviceManager.getInstance().syncDMWithUsage(log, dmDevice, tag, country, division, location);
                }

                // Only the first two characters of LICENSEFLAGS are rebuilt, from lt and rt.
                // Everything from position 3 on is kept as stored. For example, stored "YNYY" with
                // lt "N" and rt "Y" becomes "NYYY".
                String sql = "UPDATE USAGE SET ASSETTAG='" + tag.replaceAll("'", "''") + "', COUNTRY='" + country.replaceAll("'", "''") + "', DIVISION='" + division.replaceAll("'", "''") + "', LOCATION='" + location.replaceAll("'", "''") + "', LICENSEFLAGS = '" + lt.replaceAll("'", "''") + "' || '" + rt.replaceAll("'", "''") + "' || SUBSTR(LICENSEFLAGS,3) WHERE SLUID='" + uid.replaceAll("'", "''") + "'";
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - editDeviceUsageProperties() is pushing Usage data onto the queue ("
                            + (this.iqThread.queueSize() + 1) + "): " + sql);
                }
                this.iqThread.enqueue(sql);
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

    private String getDeviceActivityList2(TalteLorLogger log, String packet) {
        	StringBuffer result = new StringBuffer();

            try {
                ResultSet rs = null;
                // The uid is packet characters 10 to 21 and the session is 23 to 27. A session of
                // "00000" lists activity for every session of the device.
                String uid = packet.substring(10, 22).replaceAll("'", "''");
                String sess = packet.substring(23, 28).replaceAll("'", "''");
                String sql = "SELECT * FROM ACTIVITY WHERE ACTUID='" + uid + "'";
                if (!sess.equals("00000")) {
                    sql += " AND ACTSESSION='" + sess + "'";
                }
                // WITH UR reads uncommitted rows, so the list can show rows that are not yet
                // committed.
                sql += " WITH UR";
                rs = null;
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceActivityList() is running query: " + sql);
                }
                rs = this.queryStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceActivityList() query completed, building response...");
                }
                // Each row is written as "~" followed by columns 2 to 5 joined by "|". Column 1 is
                // not sent. Two rows give "~a|b|c|d~e|f|g|h~".
                while (rs.next()) {
                    result.append("~");
                    for (int j = 2; j <= 5; ++j) {
                        if (j > 2) {
                            result.append("|");
                        }
                        try {
                            if (rs.getString(j) == null) {
                                result.append(' ');                                
                            } else {
                                // '~' and '|' in the data are replaced by '-' and '!' so they
                                // cannot break the field framing. A null column becomes a single
                                // space.
                                result.append(rs.getString(j).trim().replace('~', '-').replace('|', '!'));
                            }
                        } catch (Exception ex2) {
                            result.append("?");
                        }
                    }
                }
                // When there are no rows the reply is "~Success~". If an exception is thrown,
                // whatever was built so far is returned, without the closing "~".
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
            return result.toString();
        
    }

    private String getDeviceSessionList2(TalteLorLogger log, String packet) {
        	StringBuffer result = new StringBuffer();
            try {
                ResultSet rs = null;
                // The uid is packet characters 9 to 20. All sessions of the device are listed,
                // columns 2 to 17 of each row.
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
                        switch (j) {
                            // Column 13 is sent as a number, with "0" if it cannot be read.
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
                                    // A null column makes trim() throw, and the catch writes a
                                    // single space in its place.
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

    private String getDeviceStatisticsList2(TalteLorLogger log, String packet) {
    	StringBuffer result = new StringBuffer();            
            try {
                ResultSet rs = null;
                // The uid is packet characters 12 to 23 and the session is 25 to 29. "00000" means
                // all sessions.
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
                // This list reads through statisticsStatement, not queryStatement.
                rs = this.statisticsStatement.executeQuery(sql);
                if (this.verbose) {
                    this.logger.send_to_log("TalteLorUsage - getDeviceStatisticsList() query completed, building response...");
                }
                while (rs.next()) {
                    result.append("~");
                    for (int j = 2; j <= 15; ++j) {
                        if (j > 2) {
                            result.append("|");
                        }
                        // Columns 2 and 3 are written as strings without replacing '~' or '|', and
                        // a null shows as "null". Columns 4 to 15 are ints, so SQL NULL is written
                        // as 0.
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
}
