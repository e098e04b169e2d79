package com.midaro;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONValue;

/**
 * Reads the usage tracking database and returns each answer as a ready-made string. The JSON
 * readers report failure as text starting with "ERROR:" rather than by throwing.
 */
final public class UsageTracker {

	static final int LOG_LEVEL_BASIC = 1;
	static final int LOG_LEVEL_DEBUG = 2;

	private ServerConfig settings;

	private TalteLorLogger logger;
	private Connection dbConnection = null;
	private Statement dbQuery = null;
	private Statement dbStatement = null;
	private Statement dbUpdate = null;
	
	private boolean statisticsEnabled = true;
	private SimpleDateFormat summaryDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private boolean verbose = false;

	private int queueResumeDepth = 250; 
	
	private boolean flagTry = false;
	private String cleanTimestamp = "";
        
	private ActivityQueue activities = new ActivityQueue();
	
	/**
	 * Returns {"data":[...]} with every IQALERTS row, newest first, each tagged "Today" or
	 * "Older". Returns "ERROR: Not Available" when statistics are off or the database cannot be
	 * started.
	 */
	protected String getAlerts(TalteLorLogger logsend_to_log, String PacketID) {
		StringBuffer result =  new StringBuffer();
		List alerts = new LinkedList();
		LinkedHashMap line = new LinkedHashMap();
		String results = "ERROR: Not Available";
		
		// start of today, used to split alerts into "Today" and "Older"
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		Date today = c.getTime();
		DateFormat fm = DateFormat.getDateTimeInstance();
		
		if (!statisticsEnabled) return results;
		
		if (!isDatabaseRunning()) {
			startDatabase();
			if (!isDatabaseRunning()) {
				logsend_to_log.send_to_log("getIQAlerts() says the DB is not running.");
				return results;
			}
		}
		
		Statement currentStatement = null;
		
		try {
			String query = "select * from IQALERTS order by IQATIME DESC WITH UR";
			// Trace lines are written only when getMaxIdleTime() returns 2, the same value as
			// LOG_LEVEL_DEBUG.
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAlerts("+PacketID+") is processing query: "+query);
			currentStatement = dbConnection.createStatement();
			ResultSet rs = currentStatement.executeQuery(query);
			while (rs.next()) {
				line = new LinkedHashMap();
				Date check = rs.getDate("IQATIME");
				// A null IQATIME throws here, and the whole reply becomes the exception text
				// instead of skipping that row.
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
			// Returning from finally means this method always returns a string and swallows
			// anything thrown above.
			return results;
		}
	}
	
/**
 * Returns the newest IQATIME of alerts matching category and alert whose text contains textSearch.
 * Returns "" when statistics are off or the database is down.
 */
protected String getLatestAlertDate(TalteLorLogger logsend_to_log, String category, String alert, String textSearch) {
		
		String results = "";		
		if (!statisticsEnabled) return results;
		if (!isDatabaseRunning()) {
			startDatabase();
			if (!isDatabaseRunning()) {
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
					
			currentStatement = dbConnection.prepareStatement(query);
			currentStatement.setString(1, category);
			currentStatement.setString(2, alert);
			// % and _ inside textSearch still act as LIKE wildcards. A null textSearch becomes the
			// literal pattern "%null%".
			currentStatement.setString(3, "%"+textSearch+"%");
			
			ResultSet rs = currentStatement.executeQuery();
			
			// MAX always yields one row, so when nothing matches, getString returns null and so
			// does this method.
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
			return results;
		}
	}
	
/**
 * Builds {"data":[...]} of license peaks over the last 1, 8 or 24 hours. "single" reads the IQISS
 * columns; any other kind reads the IQIMS columns and fills using_multi.
 */
protected String getLicenseHistory(TalteLorLogger logsend_to_log, String PacketID, String kind, String timespan) {
	
	StringBuffer result =  new StringBuffer();
	List history = new LinkedList();
	LinkedHashMap line = new LinkedHashMap();
	String results = "ERROR: Not Available";
	if (!statisticsEnabled) return results;	
	if (!isDatabaseRunning()) {
			startDatabase();
			if (!isDatabaseRunning()) {
				logsend_to_log.send_to_log("getIQLicenseHistory() says the DB is not running.");
				return results;
			}
	}
		Statement currentStatement = null;		
		try {
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQLicenseHistory("+PacketID+") is processing a time span of "+timespan+" hour(s).");
			
			// A non-numeric timespan throws NumberFormatException, which becomes an "ERROR:"
			// reply. Any number other than 1, 8 or 24 falls back to 1.
			int hours = Integer.parseInt(timespan);
			if (hours != 1 && hours != 8 && hours != 24) hours = 1;
			// number of interval rows merged into one entry, keeping the peak values
			int groupSize = 1;
			// hh:mm is a 12-hour clock with no AM/PM marker; only the 24-hour span switches to
			// HH:mm.
			SimpleDateFormat fm = new SimpleDateFormat("hh:mm");
			if (hours == 8) {
				groupSize = 12;
			} else if (hours == 24) {
				groupSize = 24;
				fm = new SimpleDateFormat("HH:mm");
			}
			
			// This is int arithmetic, but the largest case fits: 24*60*60*1000 = 86,400,000 ms.
			// For 8 hours it is 28,800,000.
			long hourDelta = hours*60*60*1000;
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.setTimeInMillis(System.currentTimeMillis()-hourDelta);
			Date span = cal.getTime();
			String oldInterval = summaryDateFormat.format(span);			
			// The cutoff is written with summaryDateFormat, so its text must stay in a form the
			// IQITIME comparison accepts.
			String query = "SELECT * FROM IQINTERVAL WHERE IQITIME >= '"+oldInterval+"' ORDER BY IQITIME WITH UR";
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQLicenseHistory("+PacketID+") is processing SQL Statement: "+query);
						
			currentStatement = dbConnection.createStatement();					
			ResultSet rs = currentStatement.executeQuery(query);
			
			int m = 0;
			String time = "";
			int perm = 0;
			int temp = 0;
			int pool = 0;
			int users = 0;
			int used = 0;
			
			while (rs.next()) {
				// Each entry is labelled with the time of its first row.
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
				// After each full group the peaks reset, so every entry holds the maxima of its
				// own rows only.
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
			// A trailing partial group is still emitted. For example, 30 rows with groupSize 12
			// give three entries built from 12, 12 and 6 rows.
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
			return results;
		}
	}

/**
 * Same windowing and grouping as getLicenseHistory. "session" and "device" choose their own
 * columns; any other kind reads the IQIU columns.
 */
protected String getWorkerAnalysis(TalteLorLogger logsend_to_log, String PacketID, String kind, String timespan) {
		
		StringBuffer result =  new StringBuffer();
		List analysis = new LinkedList();
		LinkedHashMap line = new LinkedHashMap();
		String results = "ERROR: Not Available";	
		if (!statisticsEnabled) return results;		
		if (!isDatabaseRunning()) {
			startDatabase();
			if (!isDatabaseRunning()) {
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
			String oldInterval = summaryDateFormat.format(span);			
			String query = "SELECT * FROM IQINTERVAL WHERE IQITIME >= '"+oldInterval+"' ORDER BY IQITIME WITH UR";
			
			if (settings.getMaxIdleTime() == 2) logsend_to_log.send_to_log("getIQAWorkerAnalysis("+PacketID+") is processing SQL Statement: "+query);
						
			currentStatement = dbConnection.createStatement();					
			ResultSet rs = currentStatement.executeQuery(query);
			
			int m = 0;
			String time = "";
			int active = 0;
			int away = 0;
			
			while (rs.next()) {
				// m==0 marks the first row of a group, the same test getLicenseHistory makes with
				// an empty time.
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
			return results;
		}
	}
	
	/**
	 * Returns true only if a USAGE row for userid has 'Y' at the 1-based position in LICENSEFLAGS.
	 * Unlike the other readers, this method does not try to start the database. Any error yields
	 * false.
	 */
	protected	boolean checkLicenseFlag (TalteLorLogger logsend_to_log, int position, String userid) {
		boolean b = false;

		
		if (!isDatabaseRunning()) {
			logger.send_to_log("TalteLorUsage - addStatistics() says the DB is not running.");
			return b;
		}
		
		
		// Holding the lock on dbQuery keeps this query from running at the same time as
		// getUserIdList, which also uses dbQuery.
		synchronized (this.dbQuery) {
			
		   logsend_to_log.send_to_log("TalteLorUsage - getLicenseStatus() is starting...");
		   
		   PreparedStatement licenseQuery = null;
		
		try {
			
			// position is spliced into the SQL text, so it must be a positive int; only userid is
			// bound as a parameter.
			String sqlst = "SELECT SLUID " +
					"FROM USAGE " +
					"WHERE SUBSTR(LICENSEFLAGS,"+position+",1) = 'Y' AND " +
					"SLUID = ?";
			
			licenseQuery = this.dbQuery.getConnection().prepareStatement(sqlst);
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
			if (licenseQuery != null) try { licenseQuery.close(); } catch (SQLException ee) { }
			logsend_to_log.send_to_log("TalteLorUsage - getLicenseStatus() has completed.");
			return b;
		}
		
	}}

/**
 * Returns a ~-delimited list such as "~alice~bob~", or "~Success~" when there are no names.
 * Packets with a known prefix are handed to a specific list builder instead.
 */
protected String getUserIdList(TalteLorLogger packetLogger, String PacketID){
		
		StringBuffer resultList = new StringBuffer();
		
		if (!this.statisticsEnabled) {
			return "~Error - Usage Tracking Database is not available.~";
		}
		
		if (!isDatabaseRunning()) {
			startDatabase();
			if (!isDatabaseRunning()) {
				packetLogger.send_to_log("TalteLorUsage - getUserIDList() says the DB is not running.");
				resultList.append("~Error - Usage Tracking Database is not running.~");
				return resultList.toString();
			}
		}
		
		synchronized (this.dbQuery) {
		
			// these packet prefixes request a specific user list
			if (PacketID.startsWith("~SESSION|")) return this.fetchUserSessionList(packetLogger, PacketID);
			if (PacketID.startsWith("~ACTIVITY|")) return this.fetchUserActivityList(packetLogger, PacketID);
			if (PacketID.startsWith("~DEVICE|")) return this.fetchUserDeviceList(packetLogger, PacketID);
			if (PacketID.startsWith("~LOGONS|")) return this.fetchUserLogonEvents(packetLogger, PacketID);
			
			try {
				String query = "SELECT DISTINCT(USERNAME) FROM USERID ORDER " +
						"       BY USERNAME WITH UR";
				
				if (this.verbose) logger.send_to_log("TalteLorUsage - getUserIDList() is running query: "+query);
				ResultSet rs = this.dbQuery.executeQuery(query);
				if (this.verbose) logger.send_to_log("TalteLorUsage - getUserIDList() query completed, building response...");
				while (rs.next()) {
					resultList.append("~");
					try {
						// ~ and | delimit the reply, so they are replaced inside names. A null
						// name throws and shows as "?".
						resultList.append(rs.getString(1).trim().replace('~','-').replace('|', '!'));
					} catch (Exception e) {
						resultList.append("?");
					}
				}
				// This runs only when no rows were appended, because every name adds a leading
				// "~".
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
				// On an exception this returns whatever was built so far, which may be "".
				return resultList.toString();
			}
		
		}

	}
	
	
}
