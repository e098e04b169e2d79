package com.midaro;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONValue;

// Query builders that read device, user ID and activity data from the usage database,
// plus the IQ activity report methods.
public final class UsageTracker 
{
	static final int DEBUG_LEVEL = 2;
	private ServerConfig settings;
	private TalteLorLogger logger;
	private Connection connection = null;
	private Statement queryStatement = null;
	private Statement statement = null;
	private Statement cleanerStatement = null;
	private Statement dbStatement = null;
	private boolean enabled = true;
	private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private boolean verbose = false;
	private String cleanTimestamp = "";
	private ActivityQueue activities = new ActivityQueue();
	
	// Inner Class keeps the ten most recent activities, newest first
	private class ActivityQueue
	{
		LinkedList activities = new LinkedList();
		
		public int size()
		{
			return activities.size();
		}
		
		public synchronized void add(Object x) 
		{
			// The queue keeps at most ten entries by dropping the oldest from the end before
			// inserting at the front.
			while (activities.size() >= 10)
			{
				activities.removeLast();
			}
			activities.addFirst(x);
		}

		public String get(int index) 
		{
			if (index > activities.size())
			{
				return "";
			}
			return (String)activities.get(index);
		}		
	}


	
	// Returns rows from the USAGE table (all of them, or those matching a
	// device, country, division, location or license flag), or the distinct
	// country/division/location values. Requests starting with ~SESSION|,
	// ~STATISTICS|, ~ACTIVITY| or ~USERID| are handed to their own lists.
	// Each row starts with ~ and its columns are separated by |.
	protected String getDeviceUsageList2(TalteLorLogger logger, String special_info)
	{
		StringBuffer usageList = new StringBuffer();

		if (!enabled)
		{
			return "~Error - Usage Tracking Database is not available.~";
		}

		// If the database is not running, try to restart it...
		if (!isReady())	
		{
			// Only one restart attempt is made before giving up.
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("TalteLorUsage - getDeviceUsageList() says the DB is not running.");
				usageList.append("~Error - Usage Tracking Database is not running.~");
				return usageList.toString();
			}
		}

		// queryStatement is shared, so its use is serialized. getDeviceUserIdList is called inside
		// this lock because it also executes on queryStatement.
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
				// 1 means every USAGE column is read per row; 0 means only the first column, as
				// for the distinct-value lists.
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
					// "~DEVICE|" is 8 characters and the trailing tilde is dropped. For example,
					// "~DEVICE|ABC~" gives ABC.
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

				// Always 26 columns are read. A column index past the row or a NULL value makes
				// the catch below append "?".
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
							// Columns 9 and 10 are read as numbers. A failed read appends "0".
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
									// '~' and '|' are the row and column separators, so they are
									// replaced to keep values from breaking the framing.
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
				// No rows gives "~Success~". Otherwise the last tilde closes the final row, as in
				// "~a|b~c|d~".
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
				// Returning from finally means the caller always gets text. After an SQLException
				// this is whatever was built so far, possibly an empty string.
				return usageList.toString();
			}
		}
	}
	
	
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
				// Column 1 is left out; only columns 2 to 6 are sent.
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
			// No matching rows gives "~Success~".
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
			// Any other hour value falls back to 1. A non-numeric value throws
			// NumberFormatException, which the generic catch turns into an "ERROR: Exception"
			// response.
			if (time_scale != 1 && time_scale != 8 && time_scale != 24) time_scale = 1;			
			int group_hours = 1;
			SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
			if (time_scale == 8)
			{
				// group_hours counts changes of time slot, not rows. In an 8-hour span, a map is
				// emitted every 12 slot changes.
				group_hours = 12;
			}
			else if (time_scale == 24)
			{
				group_hours = 24;
				// A 24-hour clock keeps labels from the morning and afternoon of a one-day span
				// from reading the same.
				sdf = new SimpleDateFormat("HH:mm");
			}
				
			// 24 hours gives 24*60*60*1000 = 86,400,000 ms. This is computed in int arithmetic; at
			// most 24 hours it stays within int range.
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
			Statement detail_statement = connection.createStatement();			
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
				// Only hours and minutes are compared, so a new slot is detected only when this
				// label differs from the previous row's.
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
				if (!detail_timestamp.equals(detail_compare_time))
				{
					// a new time slot has started
					groupCount++;		
					detail_compare_time = detail_timestamp;
				}				
				
				// Unless we have reached the group-by time frame, we don't want to store any data
				if (groupCount >= group_hours) 
				{
					map = new java.util.LinkedHashMap();
					// The activity descriptions are placed only in the first map of the list.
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
			
			// A final map is always added, even when no rows came back. In that case it holds an
			// empty aa_time and zero counts.
			map = new java.util.LinkedHashMap();
			// first_one is still false here if no group was flushed, so this last map carries the
			// descriptions instead.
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
			// Returning from finally means a thrown exception never reaches the caller; the
			// response text is returned instead.
			return response;
		}
	}

	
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
			Statement detail_statement0 = connection.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE, 
							ResultSet.CONCUR_READ_ONLY);			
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
			
			if (!rs0.next())
			{
				// No Logins Detected.  Fall-back to User ID
				
				statement =	"SELECT ACTUID AS NAME, COUNT(*) AS PERFORMANCE FROM ACTIVITY WHERE SUBSTR(ACTTEXT, 1, 13) = '[iqactivity" + activityText + "]' AND ACTTIME >= '" + date3 + "' GROUP BY ACTUID ORDER BY PERFORMANCE WITH UR";			
				if (this.settings.getMaxIdleTime() == 2)
				{
					logger.send_to_log("getIQActivityPerformance(" + client_id + ") No Users, processing SQL Statement: " + statement);
				}
				// Running a new query on the same Statement closes rs0 from the first query, so
				// rs0 must be reassigned here.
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
			if (rs0.first()) do
			{
				most_one[count] = rs0.getString("NAME");
				most_count[count] = rs0.getLong("PERFORMANCE");
				// Stopping after the third row keeps count within the three-slot arrays. With
				// fewer rows, the unused slots stay "" and 0.
				if (++count > 2) break;
			} while (rs0.next());
			count = 0;
			// Reading backwards from last() needs the scrollable statement. With a single row,
			// both loops fill slot 0 from the same row.
			if (rs0.last()) do
			{
				least_one[count] = rs0.getString("NAME");
				least_count[count] = rs0.getLong("PERFORMANCE");
				if (++count > 2) break;
			} while (rs0.previous());

			
			map = new java.util.LinkedHashMap();
			// A non-numeric activityID throws here, after the queries have run, and the response
			// becomes the "ERROR: Exception" text.
			map.put("ap_description", settings.getActivityName(Integer.parseInt(activityID)));
			// The query sorts PERFORMANCE ascending, so most_one holds the lowest counts (first
			// rows) and least_one holds the highest (last rows, read backwards). This is why
			// most_one feeds the ap_least fields.
			map.put("ap_least_name", most_one[0]);
			map.put("ap_least_count", Long.toString(most_count[0]));
			// The ap_most column runs in reverse down the three maps: third highest, second
			// highest, then the highest in the last map.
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
			return response;
		}
	}	

	protected String getIQActivities2(TalteLorLogger logger, String client_id)
	{		
		SimpleDateFormat input_sdf = timestampFormat;
		// A 12-hour clock with an AM/PM marker is used for display.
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
				// Entries must be "id|activity|timestamp". Others are skipped.
				String parts[] = this.activities.get(x).split("\\|");
				if (parts.length != 3) continue;
				map = new java.util.LinkedHashMap();
				map.put("as_id", parts[0]);
				map.put("as_activity", parts[1]);
				// The timestamp must parse with timestampFormat. One failed parse abandons the
				// whole list, and "ERROR: Not Available" is returned.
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
}
