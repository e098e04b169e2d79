package com.midaro;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class handles all interaction with the Administration database.<br>
 * <br>
 * It is implemented as a singleton class.<br>
 *
 */
public final class AdminDatabase
{
	static final String copyright = "(c) Copyright 2001-2024 Acme Inc. All rights reserved.";
	private ServerConfig config;
	private TalteLorLogger logger;
	private Connection connection = null;
	private Statement statement = null;
	private boolean enabled = true;
	private boolean ready = false;
	private static AdminDatabase instance = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


	/**
	 * Returns the AdminDatabase instance.
	 *
	 * @return AdminDatabase - instance.
	 */
	public static synchronized AdminDatabase getInstance()
	{
		if (null == instance)
			instance = new AdminDatabase();
		return instance;
	} //end getInstance()



	/**
	 * Returns the Administration Database status.
	 *
	 * @return boolean - if true, the database is ready for requests; if false, the database is not available.
	 */
	public boolean isReady()
	{
		return ready;
	} //end isReady()



	/**
	 * Starts the Administration Database system.
	 * <br>
	 * The initialization sequence is as follows:<br>
	 * 1. Opens the administration log.<br>
	 * 2. Connects to the database manager.<br>
	 * 3. Ensures the database tables are ready.<br>
	 *
	 * @param config ServerConfig - license and product information.
	 */
	public void start(ServerConfig config)
	{
		try
		{
			this.config = config;
			try
				{ logger = new TalteLorLogger("logs/AcmeAdmin.log", true, this.config.getLogger().getMaxLogSize()); }
			catch (IOException e)
				{ logger = TalteLorLogger.disabled("logs/AcmeAdmin.log"); }
			logger.send_to_log("-------------------------------------");
			logger.send_to_log("Acme Administration Starting...");
			startDatabase();
		}
		catch (Exception e)
		{
			System.out.print("Exception in StartUp(): " + e);
		}
	}//end start()



	/**
	 * Starts the Administration Database system.
	 * <br>
	 * The initialization sequence is as follows:<br>
	 * 1. Loads the Derby embedded driver.<br>
	 * 2. Opens the 'devices' database and ensures the administration tables are ready.<br>
	 *
	 */
	private void startDatabase()
	{
		try
		{
			// load the embedded database engine
			String version = System.getProperty("java.version");
			if (version.startsWith("1.2") || version.startsWith("1.3"))
			{
				logger.send_to_log("Administration functions require JRE 1.4 or later.");
				logger.alert_write("critical", "Administration Not Supported", "Administration functions require JRE 1.4 or later.");
				enabled = false;
				return;
			}
			else
			{
				logger.send_to_log("Connecting to Administration Interface...");
				Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
				logger.send_to_log("Administration Interface is started");
			}

			// get connection to the devices database
			Properties props = new Properties();
			props.setProperty("user", config.getSerialCode());
			props.setProperty("password", config.getLicenseCode());
			props.setProperty("dataEncryption", "true");
			props.setProperty("create", "true");
			// if provider is included, set it
			if (DeviceManager.getInstance().getEncryptionProvider().length() > 0)
				props.setProperty("encryptionProvider", DeviceManager.getInstance().getEncryptionProvider());
			// if algorithm is included, set it
			if (DeviceManager.getInstance().getEncryptionAlgorithm().length() > 0)
				props.setProperty("encryptionAlgorithm", DeviceManager.getInstance().getEncryptionAlgorithm());
			props.setProperty("bootPassword", "BOOT_PASSWORD_PLACEHOLDER");
			connection = DriverManager.getConnection("jdbc:derby:devices", props);
			logger.send_to_log("Administration Interface connection established");
			statement = connection.createStatement();

			ready = ensureTables();
			resetAdminUser();
			if (ready)
			{
				updateTables();
				logger.send_to_log("Administration Interface is ready");
			}
			else
				logger.send_to_log("Administration Interface is not available");
		}
		catch (SQLException e)
		{
			SQLException se = e;
			logger.send_to_log("startupDB SQLException: " + se);
			while (se.getNextException() != null)
			{
				se = se.getNextException();
				logger.send_to_log("Next Exception: " + se);
			}
		}
		catch (Exception e)
		{
			logger.send_to_log("startupDB Exception: " + e);
		}
		catch (Error e)
		{
			logger.send_to_log("startupDB Error: " + e);
		}
	} //end startDatabase()



	/**
	 * Stops the Administration Database system.
	 *
	 */
	public void stop()
	{
		try
		{
			if (isReady())
			{
				statement.close();
				statement = null;
				connection.close();
				connection = null;
				ready = false;
			}
		}
		catch (Exception e)
		{
			if (e.toString().indexOf("shutdown") < 0)
				System.out.print("Exception in shutDown(): " + e);
		}
		finally
		{
			logger.send_to_log("Acme Administration Ended");
		}
	} //end stop()



	/**
	 * Checks to see whether the Administration tables have been created and generates them if they do not exist.
	 */
	private boolean ensureTables()
	{
		boolean status = false;
		try
		{
			logger.send_to_log("Checking for Administration tables...");
			ResultSet rs = null;
			boolean adminTableExists = false;

			// see if the ADMIN table exists
			DatabaseMetaData dbmd = connection.getMetaData();
			rs = dbmd.getTables(null, null, null, new String[] {"TABLE"});
		 	while (rs.next())
			{
				if (rs.getString("TABLE_NAME").equals("ADMIN"))
				{
					logger.send_to_log("Administration tables found");
					adminTableExists = true;
					status = true;
					break;
				}
			}
			rs.close();
			// if it doesn't exist, create the entire database of tables and insert default user
			if (!adminTableExists)
			{
				logger.send_to_log("Creating Administration tables now...");
				int result  = statement.executeUpdate("CREATE TABLE ADMIN (USERID varchar(50) NOT NULL, PASSWORD varchar(50), " +
													  "DESCRIPTION varchar(50), ADMINTYPE char NOT NULL, USERGROUP varchar(50), " +
													  "USERENABLED smallint, USEREXPIRE timestamp, LOGONATTEMPTS smallint, " +
													  "SECFLAGS varchar(200), Constraint USERID PRIMARY KEY (USERID))");
				logger.send_to_log("ADMIN table has been created");
				int result2 = statement.executeUpdate("CREATE UNIQUE INDEX USERID_ADMINTYPE ON ADMIN (USERID, ADMINTYPE)");
				logger.send_to_log("ADMIN index has been created");
				int result3 = statement.executeUpdate("CREATE TABLE ADMINORIGIN (ORIGINUSER varchar(50) NOT NULL, ORIGINIP varchar(15) NOT NULL, " +
													  "ORIGINIPV6 varchar(50), Constraint ORIGINUSER_ORIGINIP PRIMARY KEY (ORIGINUSER, ORIGINIP), " +
													  "FOREIGN KEY (originuser) REFERENCES ADMIN(USERID) ON DELETE CASCADE)");
				logger.send_to_log("ADMINORIGIN table has been created");
				int result4 = statement.executeUpdate("CREATE TABLE ADMINCONNECTION (CONNECTIONUSER varchar(50) NOT NULL, " +
													  "CONNECTIONTYPE char NOT NULL, CONNECTIONFILTER varchar(50) NOT NULL, " +
													  "CONNECTIONFLAGS varchar(200), " +
													  "Constraint CONNECTION_KEY PRIMARY KEY (CONNECTIONUSER, CONNECTIONTYPE, CONNECTIONFILTER), " +
													  "FOREIGN KEY (connectionuser) REFERENCES ADMIN(USERID) ON DELETE CASCADE)");
				logger.send_to_log("ADMINCONNECTION table has been created");
				int result5 = statement.executeUpdate("CREATE TABLE ADMINGROUP (GROUPID varchar(50) NOT NULL, " +
													  "SECFLAGS varchar(200), Constraint GROUPID PRIMARY KEY (GROUPID))");
				logger.send_to_log("ADMINGROUP table has been created");
				int result6 = statement.executeUpdate("INSERT INTO ADMIN VALUES('administrator', 'esp', 'Master Administrator', 'A', '', 1, CURRENT_TIMESTAMP, 0, '')");
				logger.send_to_log("The 'administrator' user has been created");
				status = (result == 0 && result2 == 0 && result3 == 0 && result4 == 0 && result5 == 0 && result6 == 1);
			}
		}
		catch (SQLException e)
		{
			logger.send_to_log("checkDB() SQLException: " + e);
		}
		catch (Exception e)
		{
			logger.send_to_log("checkDB() Exception: " + e);
		}
		catch (Throwable ignore) {};

		return status;
	} //end ensureTables()



	/**
	 * Checks to see whether the Administration tables require updating.
	 */
	private void updateTables()
	{
		try
		{
			logger.send_to_log("Checking for Administration table updates...");
			ResultSet rs = null;

			// see if the ADMINORIGIN table contains the ORIGINIPV6 column
			DatabaseMetaData dbmd = connection.getMetaData();
			rs = dbmd.getColumns(null, null, "ADMINORIGIN", "ORIGINIPV6");
			boolean doIt = true;
			while (rs.next())
			{
				doIt = false;
				logger.send_to_log("Administration Origin table updates not required");
			}
			rs.close();
			if (doIt)
			{
				logger.send_to_log("Administration Origin table update in process...");

				int result = statement.executeUpdate("ALTER TABLE ADMINORIGIN " +
													  "ADD COLUMN ORIGINIPV6 varchar(50)");
				if (result == 0)
					logger.send_to_log("The ORIGINIPV6 column has been added to the ADMINORIGIN table.");
				else
					logger.send_to_log("The attempt to ALTER TABLE returned " + result + ".");
			}

			// see if the ADMIN table contains the DESCRIPTION column
			rs = dbmd.getColumns(null, null, "ADMIN", "DESCRIPTION");
			boolean hasDescription = rs.next();
			rs.close();
			if (hasDescription)
			{
				logger.send_to_log("Administration table updates not required");
				return;
			}
			logger.send_to_log("Administration table update in process...");

			int result = statement.executeUpdate("ALTER TABLE ADMIN ADD COLUMN DESCRIPTION varchar(50)");
			if (result == 0)
			{
				logger.send_to_log("The DESCRIPTION column has been added to the ADMIN table.");
				result = statement.executeUpdate("UPDATE ADMIN SET DESCRIPTION='Master Administrator' WHERE USERID='administrator'");
				if (result == 1)
					logger.send_to_log("The 'administrator' user description has been updated.");
				else
					logger.send_to_log("The attempt to UPDATE the 'administrator' user description returned " + result + ".");
			}
			else
				logger.send_to_log("The attempt to ALTER TABLE returned " + result + ".");
		}
		catch (SQLException e)
		{
			logger.send_to_log("updateDB() SQLException: " + e);
		}
		catch (Exception e)
		{
			logger.send_to_log("updateDB() Exception: " + e);
		}
	} //end updateTables()



	/**
	 * Authenticates an administration user and returns the authentication result.<br>
	 * <br>
	 * If the user is not authenticated, an error message is returned.
	 *
	 */
	public synchronized String authenticateUser2(String userID, String password, String ipAddress)
	{
		String result = "E~ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("authenticateUser() says the DB is not running.");
				return result;
			}
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			int usersFound = 0;
			boolean isEnabled = false;
			int logonAttempts = 0;

			logger.send_to_log("authenticateUser() is authenticating '" + userID + "'");

			// look up the password and enabled for the username
			ps = prepare("SELECT PASSWORD, USERENABLED, USEREXPIRE, LOGONATTEMPTS FROM ADMIN WHERE " +
										"USERID=? AND ADMINTYPE<>'G'", userID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("authenticateUser() found userID '" + userID + "'");
				usersFound++;
				logonAttempts = rs.getInt("LOGONATTEMPTS");
				isEnabled = rs.getBoolean("USERENABLED");
				String passwordDB = rs.getString("PASSWORD").trim();
				String useExpireString = rs.getString("USEREXPIRE");
				Date useExpire;
				try
				{
					useExpire = dateFormat.parse(useExpireString);
				}
				catch (Exception e)
				{
					useExpire = new Date(1);
				}

				// compare the password
				if (password.equals(passwordDB))
				{
					// verify that the ip address is allowed to be used by the user
					if (isAdminOriginAllowed2(userID, ipAddress))
					{
						if (isEnabled)
						{
							// verify that the password is not expired
							Calendar calDate = Calendar.getInstance();
							calDate.setTime(useExpire);
							calDate.set(Calendar.HOUR_OF_DAY, 0);
							calDate.set(Calendar.SECOND, 0);
							calDate.set(Calendar.MINUTE, 0);
							if (!useExpireString.equals("0001-01-01 00:00:00.0"))
								calDate.add(Calendar.DATE, config.getMaxRetries2());
							Date expireDate = calDate.getTime();
							Date nowDate = Calendar.getInstance().getTime();
							if (useExpireString.equals("0001-01-01 00:00:00.0") || (config.getMaxRetries2() != 0 && !nowDate.before(expireDate)))
							{
								logger.send_to_log("authenticateUser() found userID '" + userID + "' is expired.");
								result = "X~ERROR: User is Expired";
							}
							else
							{
								logger.send_to_log("authenticateUser() userID '" + userID + "' has been authenticated.");
								result = "A~AUTHENTICATED";
							}
						}
						else
						{
							logger.send_to_log("authenticateUser() found userID '" + userID + "' is disabled.");
							result = "E~ERROR: User is Disabled";
							if (userID.equals("administrator") && password.equals("esp"))
								resetAdminUser();
						}
					}
					else
					{
						logger.send_to_log("authenticateUser() found userID '" + userID + "' is not allowed from " + ipAddress + ".");
						result = "E~ERROR: Admin IP address is not allowed";
					}
				}
				else
				{
					logger.send_to_log("authenticateUser() userID '" + userID + "' invalid password.");
					result = "E~ERROR: Invalid User ID or Password";
				}
			}
			if (usersFound == 0)
			{
				logger.send_to_log("authenticateUser() userID '" + userID + "' was not found.");
				result = "E~ERROR: Invalid User ID or Password";
			}
			rs.close();
			rs = null;
			ps.close();
			// if the user was authenticated, reset the logon attempts to 0
			if (result.equals("A~AUTHENTICATED"))
			{
				String sql = "UPDATE ADMIN SET LOGONATTEMPTS = 0 WHERE USERID = ?";
				int numRows = executeUpdate(sql, userID);
				logger.send_to_log("authenticateUser() updated " + numRows + " rows.");
			}
			else
			// if the user was found, and was enabled, deal with logon attempts and disabling
			if (usersFound != 0 && isEnabled && result.startsWith("E~"))
			{
				boolean updateEnableFlag = isEnabled;
				if (config.getMode().equals("disable"))
				{
					logonAttempts++;
					if (config.getDelaySeconds() > 0 && logonAttempts >= config.getDelaySeconds())
					{
						isEnabled = false;
					}
					else if (config.getDelaySeconds() > 0)
						result += "~" + (config.getDelaySeconds() - logonAttempts);

				}
				String sql = "UPDATE ADMIN SET USERENABLED = " + (isEnabled ? 1 : 0) + ", LOGONATTEMPTS = " + logonAttempts + " WHERE USERID = ?";
				int numRows = executeUpdate(sql, userID);
				logger.send_to_log("authenticateUser() updated " + numRows + " rows.");
				if (updateEnableFlag && !isEnabled)
				{
					logger.send_to_log("authenticateUser() changed userID '" + userID + "' to disabled.");
					logger.alert_write("critical", "Administrator User '" + userID + "' has been disabled.",
										"Maximum logon attempts of " + config.getDelaySeconds() + " has been exceeded from Acme Administrator running at " + ipAddress + ".");
					result = "E~ERROR: User is Disabled";
				}
			}
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in authenticateUser(): " + se);
			return "E~ERROR: SQLException in authenticateUser(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in authenticateUser(): " + e);
			return "E~ERROR: Exception in authenticateUser(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end authenticateUser2()



	/**
	 * Changes the user's password to the specified new value.
	 *
	 */
	public synchronized String changePassword2(String userName, String password)
	{
		String result = "ERROR: Not Available";

		try
		{
			// if the admins should not be considered, exit now
			if (!enabled)
				return result;

			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("changePassword() says the DB is not running.");
					return result;
				}
			}

			logger.send_to_log("changePassword() is changing password for '" + userName + "'");
			String sql = "UPDATE ADMIN SET PASSWORD = ?, USEREXPIRE = CURRENT_TIMESTAMP WHERE USERID = ?";
			int numRows = executeUpdate(sql, password, userName);
			logger.send_to_log("changePassword() updated " + numRows + " rows.");
			result = "" + numRows;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in changePassword(): " + se);
			return "ERROR: SQLException in changePassword(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in changePassword(): " + e);
			return "ERROR: Exception in changePassword(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end changePassword2()



	/**
	 * Creates a group.
	 *
	 * @param groupID String - name of group.
	 * @return String - number of records inserted or error message.
	 */
	public synchronized String createGroup2(String groupID)
	{
		String result = "ERROR: Not Available";

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			// if the admin should not be considered, exit now
			if (!enabled)
				return result;
			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("createGroup() says the DB is not running.");
					return result;
				}
			}

			logger.send_to_log("createGroup() is checking usage for '" + groupID + "'...");
			String sql = "SELECT * FROM ADMINGROUP WHERE GROUPID=?";
			ps = prepare(sql, groupID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("createGroup() cannot create group, it already exists.");
				result = "ERROR: The group already exists.";
			}
			else
			{
				sql = "INSERT INTO ADMINGROUP VALUES(?, '" + StringUtil.repeat('N', 200) + "')";
				int numRows = executeUpdate(sql, groupID);
				logger.send_to_log("createGroup() added " + numRows + " rows.");
				result = "" + numRows;
			}
			rs.close();
			rs = null;
			ps.close();
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in createGroup(): " + se);
			return "ERROR: SQLException in createGroup(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in createGroup(): " + e);
			return "ERROR: Exception in createGroup(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end createGroup2()



	/**
	 * Creates a user.
	 *
	 * @param userID String - the user ID.
	 * @return String - the number of records inserted or error message.
	 */
	public synchronized String createUser2(String userID)
	{
		String result = "ERROR: Not Available";

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			// if the admin should not be considered, exit now
			if (!enabled)
				return result;
			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("createUser() says the DB is not running.");
					return result;
				}
			}

			logger.send_to_log("createUser() is checking usage for '" + userID + "'...");
			String sql = "SELECT * FROM ADMIN WHERE USERID=?";
			ps = prepare(sql, userID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("createUser() cannot create user, it already exists.");
				result = "ERROR: The user already exists.";
			}
			else
			{
				sql = "INSERT INTO ADMIN (USERID, PASSWORD, DESCRIPTION, ADMINTYPE, USERGROUP, USERENABLED, USEREXPIRE, LOGONATTEMPTS, SECFLAGS) " +
						"VALUES(?, ?, ?, 'U', '*NONE', 1, '0001-01-01 00:00:00', 0, '" + StringUtil.repeat('N', 200) + "')";
				int numRows = executeUpdate(sql, userID, userID, userID);
				logger.send_to_log("createUser() added " + numRows + " rows.");
				result = "" + numRows;
			}
			rs.close();
			rs = null;
			ps.close();
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in createUser(): " + se);
			return "ERROR: SQLException in createUser(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in createUser(): " + e);
			return "ERROR: Exception in createUser(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end createUser2()



	/**
	 * Changes a user's status to enabled, disabled, or expired.
	 *
	 * @param userID String - the user ID.
	 * @param action String - enable, disable, or expire.
	 * @return String - the number of records updated.
	 */
	public synchronized String changeUserStatus2(String userID, String action)
	{
		String result = "ERROR: Not Available";

		try
		{
			// if the admin should not be considered, exit now
			if (!enabled)
				return result;
			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("changeUserStatus() says the DB is not running.");
					return result;
				}
			}

			String sql = "";
			if (action.equals("enable"))
			{
				logger.send_to_log("changeUserStatus() is enabling user '" + userID + "'");
				sql = "UPDATE ADMIN SET USERENABLED = 1, USEREXPIRE = CURRENT_TIMESTAMP, LOGONATTEMPTS = 0";
			}
			else if (action.equals("disable"))
			{
				logger.send_to_log("changeUserStatus() is disabling user '" + userID + "'");
				sql = "UPDATE ADMIN SET USERENABLED = 0";
			}
			else if (action.equals("expire"))
			{
				logger.send_to_log("changeUserStatus() is setting user '" + userID + "' to expired");
				sql = "UPDATE ADMIN SET USEREXPIRE = '0001-01-01 00:00:00'";
			}
			sql += " WHERE USERID = ?";
			int numRows = executeUpdate(sql, userID);
			logger.send_to_log("changeUserStatus() updated " + numRows + " rows.");
			result = "" + numRows;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in changeUserStatus(): " + se);
			return "ERROR: SQLException in changeUserStatus(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in changeUserStatus(): " + e);
			return "ERROR: Exception in changeUserStatus(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end changeUserStatus2()



	/**
	 * Deletes a group.
	 *
	 * @param groupID String - the group.
	 * @return String - the result. An error is returned if the group is currently in use.
	 */
	public synchronized String deleteGroup2(String groupID)
	{
		String result = "ERROR: Not Available";

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			// if the admin should not be considered, exit now
			if (!enabled)
				return result;
			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("deleteGroup() says the DB is not running.");
					return result;
				}
			}

			logger.send_to_log("deleteGroup() is checking usage for '" + groupID + "'...");
			String sql = "SELECT * FROM ADMIN WHERE USERGROUP = ? AND ADMINTYPE='U'";
			ps = prepare(sql, groupID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("deleteGroup() cannot delete group in use.");
				result = "ERROR: This group is in use and cannot be deleted.";
			}
			else
			{
				sql = "DELETE FROM ADMINGROUP WHERE GROUPID = ?";
				int numRows = executeUpdate(sql, groupID);
				logger.send_to_log("deleteGroup() deleted " + numRows + " rows.");
				result = "" + numRows;
			}
			rs.close();
			rs = null;
			ps.close();
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in deleteGroup(): " + se);
			return "ERROR: SQLException in deleteGroup(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in deleteGroup(): " + e);
			return "ERROR: Exception in deleteGroup(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end deleteGroup2()



	/**
	 * Deletes a user.
	 *
	 * @param userID String - the user.
	 * @return String - the result.
	 */
	public synchronized String deleteUser2(String userID)
	{
		String result = "ERROR: Not Available";

		try
		{
			// if the admin should not be considered, exit now
			if (!enabled)
				return result;
			// if the database is not running, attempt to restart it
			if (!isReady())
			{
				startDatabase();
				if (!isReady())
				{
					logger.send_to_log("deleteUser() says the DB is not running.");
					return result;
				}
			}

			if (userID.equals("administrator"))
			{
				logger.send_to_log("deleteUser() cannot delete 'administrator'.");
				result = "ERROR: The 'administrator' user cannot be deleted.";
			}
			else
			{
				String sql = "DELETE FROM ADMIN WHERE USERID = ? AND ADMINTYPE='U'";
				int numRows = executeUpdate(sql, userID);
				logger.send_to_log("deleteUser() deleted " + numRows + " rows.");
				result = "" + numRows;
			}
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in deleteUser(): " + se);
			return "ERROR: SQLException in deleteUser(): " + se;
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in deleteUser(): " + e);
			return "ERROR: Exception in deleteUser(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end deleteUser2()



	/**
	 * Returns the security flags that apply to the user.
	 *
	 * @param userID String - the user ID.
	 * @return String - the group's flags if the user belongs to a known group, otherwise the user's flags, or error.
	 */
	public synchronized String getUserSecFlags2(String userID)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getUserSecFlags() says the DB is not running.");
				return result;
			}
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			logger.send_to_log("getUserSecFlags() is gathering security flags for '" + userID + "'");
			String sql = "SELECT USERGROUP, SECFLAGS FROM ADMIN WHERE USERID=? AND ADMINTYPE<>'G'";
			ps = prepare(sql, userID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("getUserSecFlags() found userID '" + userID + "'");
				result = rs.getString("SECFLAGS");
				String group = rs.getString("USERGROUP").trim();
				if (!group.equals("*NONE") && !group.equals(""))
				{
					rs.close();
					ps.close();
					ps = prepare("SELECT SECFLAGS FROM ADMINGROUP WHERE GROUPID=?", group);
					rs = ps.executeQuery();
					if (rs.next())
						result = rs.getString("SECFLAGS");
				}
			}
			else
			{
				result = "ERROR: User Info Not Found";
			}
			rs.close();
			rs = null;
			ps.close();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in getUserSecFlags(): " + se);
			return "ERROR: SQLException in getUserSecFlags(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in getUserSecFlags(): " + e);
			return "ERROR: Exception in getUserSecFlags(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end getUserSecFlags2()



	/**
	 * Returns the user's account information.
	 *
	 * @param userID String - the user ID.
	 * @return String - the account information or error.
	 */
	public synchronized String getUserAccountInfo2(String userID)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getUserAccountInfo() says the DB is not running.");
				return result;
			}
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			logger.send_to_log("getUserAccountInfo() is gathering account info for '" + userID + "'");
			String sql = "SELECT DESCRIPTION, ADMINTYPE, USERGROUP, USERENABLED, USEREXPIRE, SECFLAGS FROM ADMIN WHERE USERID=? AND ADMINTYPE<>'G'";
			ps = prepare(sql, userID);
			rs = ps.executeQuery();
			if (rs.next())
			{
				logger.send_to_log("getUserAccountInfo() found userID '" + userID + "'");
				// adminType~userGroup~userEnabled~userExpire~secFlags~groupFlags~description
				result = rs.getString("ADMINTYPE") + "~" + rs.getString("USERGROUP") + "~" + rs.getInt("USERENABLED") + "~" + rs.getString("USEREXPIRE") + "~" + rs.getString("SECFLAGS");
				String group = rs.getString("USERGROUP").trim();
				String description = "";
				try { description = rs.getString("DESCRIPTION").trim(); } catch (Exception ignore) {}
				if (!group.equals("*NONE"))
				{
					rs.close();
					ps.close();
					ps = prepare("SELECT * FROM ADMINGROUP WHERE GROUPID=?", group);
					rs = ps.executeQuery();
					if (rs.next())
						result += "~" + rs.getString("SECFLAGS");
					else
						result += "~";
				}
				else
					result += "~";
				result += "~" + description;
			}
			else
			{
				result = "ERROR: User Info Not Found";
			}
			rs.close();
			rs = null;
			ps.close();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in getUserAccountInfo(): " + se);
			return "ERROR: SQLException in getUserAccountInfo(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in getUserAccountInfo(): " + e);
			return "ERROR: Exception in getUserAccountInfo(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end getUserAccountInfo2()



	/**
	 * Returns the user's connection filters.
	 *
	 * @param userID String - the user ID.
	 * @return String - the filters (delimited list of "type|filter|flags") or error.
	 */
	public synchronized String getUserConnectionInfo2(String userID)
	{
		StringBuffer sb = new StringBuffer();
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getUserConnectionInfo() says the DB is not running.");
				return result;
			}
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			logger.send_to_log("getUserConnectionInfo() collecting origin IPs for user '" + userID + "'");
			String sql = "SELECT CONNECTIONTYPE, CONNECTIONFILTER, CONNECTIONFLAGS FROM ADMINCONNECTION WHERE CONNECTIONUSER=?";
			ps = prepare(sql, userID);
			rs = ps.executeQuery();
			while (rs.next())
			{
				if (sb.length() > 0)
					sb.append("~");
				sb.append(rs.getString("CONNECTIONTYPE"));
				sb.append("|");
				sb.append(rs.getString("CONNECTIONFILTER"));
				sb.append("|");
				sb.append(rs.getString("CONNECTIONFLAGS"));
			}
			// if nothing found, say successful
			if (sb.length() == 0)
			{
				sb.append("Success");
			}
			rs.close();
			rs = null;
			ps.close();
			result = sb.toString();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in getUserConnectionInfo(): " + se);
			return "ERROR: SQLException in getUserOriginInfo(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in getUserConnectionInfo(): " + e);
			return "ERROR: Exception in getUserOriginInfo(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end getUserConnectionInfo2()



	/**
	 * Returns the user's allowed origin addresses.
	 *
	 * @param userID String - the user ID.
	 * @return String - the IP addresses or error.
	 */
	public synchronized String getUserOriginInfo2(String userID)
	{
		StringBuffer sb = new StringBuffer();
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("getUserOriginInfo() says the DB is not running.");
				return result;
			}
		}

		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			logger.send_to_log("getUserOriginInfo() collecting origin IPs for user '" + userID + "'");
			String sql = "SELECT ORIGINIP, ORIGINIPV6 FROM ADMINORIGIN WHERE ORIGINUSER=?";
			ps = prepare(sql, userID);
			rs = ps.executeQuery();
			while (rs.next())
			{
				if (sb.length() > 0)
					sb.append("~");
				if (rs.getString("ORIGINIPV6") != null && rs.getString("ORIGINIPV6").trim().length() > 0)
					sb.append(rs.getString("ORIGINIPV6"));
				else
					sb.append(rs.getString("ORIGINIP"));
			}
			// if nothing found, say successful
			if (sb.length() == 0)
			{
				sb.append("Success");
			}
			rs.close();
			rs = null;
			ps.close();
			result = sb.toString();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in getUserOriginInfo(): " + se);
			return "ERROR: SQLException in getUserOriginInfo(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in getUserOriginInfo(): " + e);
			return "ERROR: Exception in getUserOriginInfo(): " + e;
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return result;
	} //end getUserOriginInfo2()



	/**
	 * Returns true if the origin IP address is allowed for the user. If there are no specific
	 * IP addresses specified for the user, true is returned.
	 *
	 * @param userID String - The user ID.
	 * @param ipAddr String - The origin IP address.
	 * @return boolean - true if allowed; false if not allowed.
	 */
	private boolean isAdminOriginAllowed2(String userID, String ipAddr)
	{
		boolean isPresent = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try
		{
			// only check when the database is running
			if (isReady())
			{
				boolean isV6 = ipAddr.contains(":");
				boolean hasList = false;
				logger.send_to_log("isAdminOriginAllowed() is checking '" + userID + "' at Origin IP " + ipAddr);
				String sql = "SELECT ORIGINIP, ORIGINIPV6 FROM ADMINORIGIN WHERE ORIGINUSER=?";
				ps = prepare(sql, userID);
				rs = ps.executeQuery();
				while (rs.next())
				{
					hasList = true;
					String originIP = rs.getString("ORIGINIP");
					if (isV6)
					{
						originIP = rs.getString("ORIGINIPV6");
						if (originIP != null && originIP.trim().length() > 0)
							if (originIP.equals(ipAddr))
								{ isPresent = true; break; }
					}
					else
						if (originIP.equals(ipAddr))
							{ isPresent = true; break; }
				}
				if (!hasList)
					isPresent = true;
				rs.close();
				rs = null;
				ps.close();
				return isPresent;
			}
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in isAdminOriginAllowed(): " + se);
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in isAdminOriginAllowed(): " + e);
		}
		catch (Throwable ignore) {}
		finally
		{
			EspUtility.closeQuietly(rs); EspUtility.closeQuietly(ps);
		}

		return isPresent;
	} //end isAdminOriginAllowed2()



	/**
	 * Collects the groups list.
	 *
	 * @return String - delimited groups list or error.
	 */
	public synchronized String listGroups2()
	{
		StringBuffer sb = new StringBuffer();
		String result = "ERROR: Not Available";

		// if the admin should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("listGroups() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("listGroups() is gathering groups...");
			ResultSet rs = null;
			rs = statement.executeQuery("SELECT * FROM ADMINGROUP");
			while (rs.next())
			{
				if (sb.length() > 0)
					sb.append("~");
				sb.append(rs.getString("GROUPID"));
				sb.append("|");
				sb.append(rs.getString("SECFLAGS"));
			}
			// if nothing found, say successful
			if (sb.length() == 0)
			{
				sb.append("Success");
			}
			rs.close();
			rs = null;
			result = sb.toString();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in listGroups(): " + se);
			return "ERROR: SQLException in listGroups(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in listGroups(): " + e);
			return "ERROR: Exception in listGroups(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end listGroups2()



	/**
	 * Collects the users list.
	 *
	 * @return String - delimited users list or error.
	 */
	public synchronized String listUsers2()
	{
		StringBuffer sb = new StringBuffer();
		String result = "ERROR: Not Available";

		// if the admin should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("listUsers() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("listUsers() is gathering users...");
			ResultSet rs = null;
			String sql = "SELECT USERID, DESCRIPTION, ADMINTYPE, USERGROUP, USERENABLED, USEREXPIRE FROM ADMIN WHERE ADMINTYPE<>'G'";
			rs = statement.executeQuery(sql);
			while (rs.next())
			{
				if (sb.length() > 0)
					sb.append("~");
				sb.append(rs.getString("USERID"));
				sb.append("|");
				sb.append(rs.getString("ADMINTYPE"));
				sb.append("|");
				sb.append(rs.getString("USERGROUP"));
				sb.append("|");
				sb.append(rs.getInt("USERENABLED"));
				sb.append("|");
				sb.append(rs.getString("USEREXPIRE"));
				sb.append("|");
				sb.append(rs.getString("DESCRIPTION"));
			}
			// if nothing found, say successful
			if (sb.length() == 0)
			{
				sb.append("Success");
			}
			rs.close();
			rs = null;
			result = sb.toString();
			return result;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in listUsers(): " + se);
			return "ERROR: SQLException in listUsers(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in listUsers(): " + e);
			return "ERROR: Exception in listUsers(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end listUsers2()



	/**
	 * Updates an existing group.
	 *
	 * @param groupID    String - group name.
	 * @param secFlags	 String - delimited list of security flags.
	 * @return String - status message.
	 */
	public synchronized String updateGroup2(String groupID, String secFlags)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("updateGroup() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("updateGroup() is updating group info for '" + groupID + "'");

			// update the ADMINGROUP row with the specified flags
			String sql = "UPDATE ADMINGROUP SET SECFLAGS=? WHERE GROUPID=?";
			int numRows = executeUpdate(sql, secFlags, groupID);
			if (numRows == 1)
			{
				logger.send_to_log("updateGroup() updated " + numRows + " rows.");
				result = "" + numRows;
			}
			else
				result = "ERROR: Group Not Found";
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in updateGroup(): " + se);
			return "ERROR: SQLException in updateGroup(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in updateGroup(): " + e);
			return "ERROR: Exception in updateGroup(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end updateGroup2()



	/**
	 * Updates an existing user's account info.
	 *
	 * @param userID     String - user login ID.
	 * @param description String - user description.
	 * @param userGroup  String - user group.
	 * @param secFlags	 String - delimited list of security flags.
	 * @return String - status message.
	 */
	public synchronized String updateUserAccountInfo2(String userID, String description, String userGroup, String secFlags)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("updateUserAccountInfo() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("updateUserAccountInfo() is updating account info for '" + userID + "'");

			// update the ADMIN row with currently specified info for the user
			String sql = "UPDATE ADMIN SET USERGROUP=?, DESCRIPTION=?, SECFLAGS=? " +
							"WHERE USERID=? AND ADMINTYPE='U'";
			int numRows = executeUpdate(sql, userGroup, description, secFlags, userID);
			if (numRows == 1)
			{
				logger.send_to_log("updateUserAccountInfo() updated " + numRows + " rows.");
				result = "" + numRows;

				// remove any ADMINORIGIN and ADMINCONNECTION rows for the user
				sql = "DELETE FROM ADMINORIGIN WHERE ORIGINUSER=?";
				numRows = executeUpdate(sql, userID);
				logger.send_to_log("updateUserAccountInfo() deleted " + numRows + " old Origin IPs.");
				sql = "DELETE FROM ADMINCONNECTION WHERE CONNECTIONUSER=?";
				numRows = executeUpdate(sql, userID);
				logger.send_to_log("updateUserAccountInfo() deleted " + numRows + " old Filters.");
			}
			else
				result = "ERROR: User Info Not Found";
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in updateUserAccountInfo(): " + se);
			return "ERROR: SQLException in updateUserAccountInfo(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in updateUserAccountInfo(): " + e);
			return "ERROR: Exception in updateUserAccountInfo(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end updateUserAccountInfo2()



	/**
	 * Updates an existing user's origin IPs.
	 *
	 * @param userID String - user login ID.
	 * @param originIPs    String - list of origin IPs.
	 * @return String - status message.
	 */
	public synchronized String updateUserOriginIPs2(String userID, String originIPs)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("updateUserOriginIPs() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("updateUserOriginIPs() is updating origin IPs for '" + userID + "'");

			// insert the ADMINORIGIN rows
			StringTokenizer listTokens = new StringTokenizer(originIPs, "|");
			String originIP = "";
			String originIPV6 = "";
			int numRows = 0;
			while (listTokens.hasMoreTokens())
			{
				originIP = listTokens.nextToken();
				if (originIP.contains(":"))
				{
					originIPV6 = originIP;
					if (originIP.length() > 15)
						originIP = StringUtil.right(originIP, 15);
				}
				else
					originIPV6 = "";
				String sql = "INSERT INTO ADMINORIGIN VALUES(?, ?, ?)";
				numRows += executeUpdate(sql, userID, originIP, originIPV6);
			}
			logger.send_to_log("updateUserOriginIPs() inserted " + numRows + " new IPs.");
			result = "" + numRows;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in updateUserOriginIPs(): " + se);
			return "ERROR: SQLException in updateUserOriginIPs(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in updateUserOriginIPs(): " + e);
			return "ERROR: Exception in updateUserOriginIPs(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end updateUserOriginIPs2()



	/**
	 * Updates an existing user's connection filters.
	 *
	 * @param userID String - user login ID.
	 * @param filterType    String - connection type.
	 * @param filterValue String - filter to apply.
	 * @param filterFlags String - flags to apply.
	 * @return String - status message.
	 */
	public synchronized String updateUserConnectionFilters2(String userID, String filterType, String filterValue, String filterFlags)
	{
		String result = "ERROR: Not Available";

		// if the admins should not be considered, exit now
		if (!enabled)
			return result;

		// if the database is not running, attempt to restart it
		if (!isReady())
		{
			startDatabase();
			if (!isReady())
			{
				logger.send_to_log("updateUserConnectionFilters() says the DB is not running.");
				return result;
			}
		}

		try
		{
			logger.send_to_log("updateUserConnectionFilters() is updating filters info for '" + userID + "'");

			// insert the ADMINCONNECTION rows
			String sql = "INSERT INTO ADMINCONNECTION VALUES(?, ?, ?, ?)";
			int numRows = executeUpdate(sql, userID, filterType, filterValue, filterFlags);
			logger.send_to_log("updateUserConnectionFilters() inserted " + numRows + " new Filters.");
			result = "" + numRows;
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in updateUserConnectionFilters(): " + se);
			return "ERROR: SQLException in updateUserConnectionFilters(): " + se;
		}
		catch (Exception e)
		{
			logger.send_to_log("Exception in updateUserConnectionFilters(): " + e);
			return "ERROR: Exception in updateUserConnectionFilters(): " + e;
		}
		catch (Throwable ignore) {};

		return result;
	} //end updateUserConnectionFilters2()



	/**
	 * Resets the administrator user to default values if a resetadmin.xml file is found.
	 */
	private void resetAdminUser()
	{
		// nothing to do if the database is not running
		if (!isReady())
			return;

		try
		{
			File resetFlag = new File("config" + File.separator + "resetadmin.xml");
			if (resetFlag.exists() && resetFlag.canWrite() && resetFlag.isFile())
			{
				logger.system_out_write("Reset Administrator User is requested...");
				int numRows = statement.executeUpdate("UPDATE ADMIN SET PASSWORD = 'esp', USERENABLED = 1, LOGONATTEMPTS = 0, USEREXPIRE = CURRENT_TIMESTAMP " +
														"WHERE USERID = 'administrator'");
				if (numRows == 1)
				{
					logger.system_out_write("Reset Administrator User Request was successful");
					logger.alert_write("critical", "Reset Administrator User request was successful.",
										"The 'resetadmin.xml' file was processed and the 'administrator' user was reset to defaults.");
				}
				else
					logger.system_out_write("Reset Administrator User Request has failed");
				// delete the reset file
				resetFlag.delete();
			}
		}
		catch (SQLException se)
		{
			logger.send_to_log("SQLException in checkResetAdmin(): " + se);
		}
		catch (Exception e)
		{
			logger.system_out_write("Exception in checkResetAdmin(): " + e);
		}
	} //end resetAdminUser()



	/**
	 * Prepares a statement and binds the given values to its parameters in order.
	 */
	private PreparedStatement prepare(String sql, String... values) throws SQLException
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			ps.setString(i + 1, values[i]);
		return ps;
	} //end prepare()



	/**
	 * Executes an update statement with the given parameter values and returns the number of rows affected.
	 */
	private int executeUpdate(String sql, String... values) throws SQLException
	{
		PreparedStatement ps = prepare(sql, values);
		try
		{
			return ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	} //end executeUpdate()
}
