/*
 * Keeps one shared gateway to an embedded, encrypted Derby database of managed devices and answers
 * the server's device-management requests against it. getInstance creates the instance and reads
 * encryption settings from the XML config; start must then run, because it sets the server and
 * logger that connect and the request methods use. Each request method checks the enabled flag,
 * reconnects lazily while not ready, and runs SQL on one shared Statement. Enabling and
 * manageability checks first query the device through its session, which fills the shared
 * deviceValues array that the SQL then reads. Replies are tilde-framed strings such as "~Success~"
 * or "~Error - ...~".
 */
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The request methods are synchronized on the one instance, which serializes use of the shared
 * Statement, the SimpleDateFormat and deviceValues.
 */
public final class DeviceManager {

    static final String copyright = "(c) Copyright 2001-2024 Northwind Software Inc. All rights reserved.";
    /**
     * Set by start; supplies the login credentials, the data-available switch for Derby logging,
     * and the hook that removes management from active sessions.
     */
    private ServerConfig server;
    /**
     * Set by start, so methods that log through it need start to have run first.
     */
    private TalteLorLogger logger;
    
    /**
     * Opened by connect and closed by shutdown. The one Statement is reused by every query, and
     * JDBC closes a Statement's open ResultSet when it runs the next query, so each method
     * finishes reading its results before it issues another.
     */
    private Connection connection = null;
    private Statement statement = null;
    /**
     * Cleared only when connect finds a 1.2 or 1.3 JRE; after that every request method returns
     * its default or error reply without touching the database.
     */
    private boolean enabled = true;
    /**
     * Set true only after connect finishes its table checks; shutdown resets it, and request
     * methods call connect again while it is false.
     */
    private boolean ready = false;
    /**
     * Slots 0 to 100 are keyed by the three-digit index in a device reply; getSystemInfo2 fills
     * them and its caller reads slots 1, 72, 75, 78 and 79 right after, within the same
     * synchronized call.
     */
    private String[] deviceValues = new String[101];
    private static DeviceManager instance = null;
    /**
     * Formats the timestamp literals written to the table and parses DisableDate and TempExpire
     * text; SimpleDateFormat is not thread-safe, and every use here runs inside a synchronized
     * method or a private method called from one.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Empty means connect adds no encryptionProvider property; loadConfig may set it.
     */
    private String encryptionProvider = "";
    /**
     * Default cipher passed to Derby as encryptionAlgorithm unless the config's algorithm
     * attribute replaces it.
     */
    private String encryptionAlgorithm = "DESede/CBC/NoPadding";
    

    /**
     * Synchronized so that concurrent first calls create one instance; loadConfig runs only at
     * that creation, so later edits to the config file are not reread.
     */
    public static synchronized DeviceManager getInstance() {    
        // Return a single instance of the Device Manager
        if (null == instance) {
            instance = new DeviceManager();
            instance.loadConfig();
        }
        return instance;
    }

    
    /**
     * Reflects the last connect or shutdown only; it does not probe the connection.
     */
    public boolean isReady() {
        // Check to see if connected to the DM database.
    
        return ready;
    }

    
    /**
     * Meant to be called once after getInstance; a logger that cannot open its file is replaced by
     * a disabled one, so later send_to_log calls still have an object.
     */
    public void start(ServerConfig talteLor) {
        // Start the Device Manager
        
        try {    
            server = talteLor;
            try  {
                logger = new TalteLorLogger("logs/TalteLorDM.log",true,server.getLogger().getMaxLogSize());
            } catch(IOException e) {
                logger = TalteLorLogger.disabled("logs/TalteLorDM.log");
            }

            logger.send_to_log("-------------------------------------");
            logger.send_to_log("TalteLor Device Manager Starting...");
            // Failures inside connect are logged there, so start returns normally with ready left
            // false, and the request methods retry connect later.
            connect();
        }
        catch(Exception e) {
            System.out.print("TalteLorDM - Exception in StartUp(): " + e);
        }
    }

    
    private void connect() {
        // Connect to the DM database.
         
        try {  
            // Returns without retrying once the JRE check has disabled the manager.
            if (!enabled) return;        
            // Prefix match on java.version: "1.3.1" matches and disables management, while "1.4.2"
            // or "17" pass.
            String jreVersion = System.getProperty("java.version");
            if (jreVersion.startsWith("1.2") || jreVersion.startsWith("1.3")) {
                logger.send_to_log("Device Management functions require JRE 1.4 or later.");
                logger.alert_write("critical", "DM Not Supported", "Device Management functions require JRE 1.4 or later.");                
                enabled = false;
                return;
            }
            logger.send_to_log("Connecting to Device Management Interface...");

            // When server data is available, Derby errors go to System.err at every severity with
            // deadlock traces; otherwise Derby's error stream is taken from the static field named
            // in the else branch.
            if (server.isDataAvailable()) {
                System.setProperty("derby.stream.error.field", "java.lang.System.err");
                System.setProperty("derby.stream.error.logSeverityLevel", "0");
                System.setProperty("derby.locks.deadlockTrace", "true"); 
            } else {
                System.setProperty("derby.stream.error.field", "com.midaro.TalteLor.NullLog");
            }
                        
		    // Loading the embedded driver class registers it with DriverManager before
		    // getConnection runs.
		    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
            logger.send_to_log("Device Management Interface is started");
	
            // The user and password come from the server's serial and license codes.
            // dataEncryption and bootPassword are Derby's encryption attributes, and bootPassword
            // is what unlocks an encrypted database at boot. Provider and algorithm are added only
            // when they are non-empty.
            Properties props = new Properties();
	        props.setProperty("user", server.getSerialCode());
	        props.setProperty("password", server.getLicenseCode());
		    props.setProperty("dataEncryption", "true");
            if (encryptionProvider.length() > 0) {
                props.setProperty("encryptionProvider", encryptionProvider);                
            }
            if (encryptionAlgorithm.length() > 0) {		    
		        props.setProperty("encryptionAlgorithm", encryptionAlgorithm);
            }
	        props.setProperty("bootPassword", "BOOT_PASSWORD_PLACEHOLDER");
		    // The URL carries no create attribute, so the devices database must already exist;
		    // otherwise an SQLException is thrown and logged below.
		    connection = DriverManager.getConnection("jdbc:derby:devices", props);
            logger.send_to_log("Device Management Interface connection established");

            statement = connection.createStatement();    
            logger.send_to_log("Device Management Interface is ready");
            
            // Update the DEVICE table if necessary.
            updateDeviceTable();            
            // Creation and upgrade of the table run before the blank-ID cleanup because the DELETE
            // needs the DEVICE table. Both methods catch their own errors, so ready becomes true
            // even if they fail.
            cleanDeviceTable();

            ready = true;
		}
        catch (SQLException e) { 
            // Derby chains several SQLExceptions; each one in the chain is logged in turn.
            SQLException se = e;
            logger.send_to_log("startupDB SQLException: " + se);
            while (se.getNextException() != null) {
                se = se.getNextException();
                logger.send_to_log("Next Exception: " + se);
            }
        }
        catch (Exception e) {
            logger.send_to_log("startupDB Exception: " + e);
        }
        catch (Error e) {
            // Catching Error as well keeps linkage failures while loading Derby from escaping
            // start.
            logger.send_to_log("startupDB Error: " + e);
        }
    }    

    
    /**
     * Runs once per successful connect; rows whose DEVICEID is an empty string are deleted, and
     * the count is logged only when at least one row went.
     */
    private void cleanDeviceTable() {
        // Remove invalid records from DEVICE table.                

        try {
            // Remove records with blank device IDs.
            int result = statement.executeUpdate("DELETE FROM DEVICE WHERE DEVICEID = ''");
            if (result > 0) {
                logger.send_to_log("cleanDB() deleted " + result + " rows with blank deviceids");
            }
        }
        catch (SQLException e) {
            logger.send_to_log("cleanDB() SQLException: " + e);
        } 
        catch (Exception e) {
            logger.send_to_log("cleanDB() Exception: " + e);
        }
    }
  

    /**
     * Acts only while ready: it closes the Statement before the Connection, then asks Derby to
     * shut down the whole embedded system.
     */
    public void shutdown() {
        // Shutdown connection to DM database.
        
        try {            
            // Because of this gate, a second shutdown, or one after a failed connect, only logs
            // the end message.
            if (isReady()) {
                statement.close();
                statement = null;
                connection.close();
                connection = null;
                ready = false;
                // Derby reports a successful system shutdown by throwing an SQLException whose
                // text mentions shutdown, so the catch below stays quiet in that case and prints
                // anything else.
                DriverManager.getConnection("jdbc:derby:;shutdown=true");
            }
        }
        catch (Exception e) {
            if (e.toString().indexOf("shutdown") < 0) {
                System.out.print("TalteLorDM - Exception in shutDown(): " + e);
            }
        }
        finally {
            logger.send_to_log("TalteLor Device Manager Ended.");
        }
    }
    
    
    /**
     * Called from connect with the Statement already open; it creates the table if it is missing,
     * and otherwise adds the three newest columns when they are absent.
     */
    private void updateDeviceTable() {
        // Add new columns to the DEVICE table as necessary.            
       
        try {
            logger.send_to_log("Checking for Device table updates...");

            int result;
            ResultSet metarows = null;
            // The metadata lookups use the uppercase name DEVICE because Derby stores unquoted
            // identifiers in uppercase.
            DatabaseMetaData metadata = connection.getMetaData();
            // A new devices database (AdminDatabase creates it) has no DEVICE table yet: it is
            // created here with every column, in the order of the positional insert.
            metarows = metadata.getTables(null, null, "DEVICE", null);
            boolean hasDeviceTable = metarows.next();
            metarows.close();
            if (!hasDeviceTable) {
                // Column positions here are relied on elsewhere: getManagedDeviceList2 reads 19
                // columns of SELECT * by index, and other reads use getBoolean(11) and
                // getString(12).
                statement.executeUpdate("CREATE TABLE DEVICE (DEVICEID varchar(50) NOT NULL, DEVICETYPE varchar(50), " +
                        "DEVICENAME varchar(50), DESCRIPTION varchar(50), DEVICEIP varchar(50), MACADDRESS varchar(50), " +
                        "MFGMODEL varchar(50), ASSETTAG varchar(50), DEVICEENABLED smallint, DISABLEDATE timestamp, " +
                        "DEVICETEMP smallint, TEMPEXPIRE timestamp, LASTUPDATE timestamp, COUNTRY varchar(50), " +
                        "DIVISION varchar(50), LOCATION varchar(50), HORZRES smallint, VERTRES smallint, SLUID varchar(50), " +
                        "Constraint DEVICEID PRIMARY KEY (DEVICEID))");
                logger.send_to_log("The DEVICE table has been created.");
            }
            // HORZRES alone decides: when it is present, VERTRES and SLUID are assumed present
            // too. A fresh table from the CREATE above already has it, so no ALTER runs.
            metarows = metadata.getColumns(null, null, "DEVICE", "HORZRES");
            boolean hasHorzRes = metarows.next();
            metarows.close();
            if (hasHorzRes) {
                logger.send_to_log("Device table updates not required.");
            } else {
                logger.send_to_log("Device table update in process...");
                
                // Add the new columns in the DEVICE table.
                result = statement.executeUpdate("ALTER TABLE DEVICE ADD COLUMN HORZRES smallint");
                // executeUpdate returns 0 for DDL, so any other count counts as failure and skips
                // the remaining ALTERs. Added columns land at the end in the order HORZRES,
                // VERTRES, SLUID, which gives them positions 17 to 19 as in the CREATE.
                if (result == 0) {
                    logger.send_to_log("The HORZRES column has been added to the DEVICE table.");                
                } else {
                    logger.send_to_log("The attempt to ALTER TABLE ADD COLUMN HORZRES returned " + result + ".");
                    return;
                }
                result = statement.executeUpdate("ALTER TABLE DEVICE ADD COLUMN VERTRES smallint");
                if (result == 0) {
                    logger.send_to_log("The VERTRES column has been added to the DEVICE table.");                
                } else {
                    logger.send_to_log("The attempt to ALTER TABLE ADD COLUMN VERTRES returned " + result + ".");
                    return;
                }
                result = statement.executeUpdate("ALTER TABLE DEVICE ADD COLUMN SLUID varchar(50)");
                if (result == 0) {
                    logger.send_to_log("The SLUID column has been added to the DEVICE table.");                
                } else {
                    logger.send_to_log("The attempt to ALTER TABLE ADD COLUMN SLUID returned " + result + ".");
                    return;
                }               
            }
        }
        catch (SQLException e) {
            logger.send_to_log("updateDB() SQLException: " + e);
        } 
        catch (Exception e) {
            logger.send_to_log("updateDB() Exception: " + e);
        }            
    }
    

    /**
     * Called once by getInstance before start, so errors go to System.out rather than the logger;
     * on any failure both defaults stay.
     */
    protected void loadConfig() {
        // Read the database encryption parameters from the config file.

        Document document = null;
        DocumentBuilder builder = null;
        String fullPath = "config/espadmin.xml";
        String setting = "";

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Rejecting DOCTYPE declarations keeps DTDs and external entities out of the
                // parse; a parser that lacks this feature throws, the exception is ignored and
                // parsing continues.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignore) {
            }
            builder = factory.newDocumentBuilder();
            document = builder.parse(new File(fullPath));
            NodeList nodeList = document.getElementsByTagName("database");
            // Only the first database element is read; a file without one keeps both defaults.
            if (nodeList.getLength() > 0) {
                // Get the database element.
                Element root = (Element) nodeList.item(0);

                // Get the Provider parameter for database encryption.
                setting = root.getAttribute("provider");
                // getAttribute returns an empty string for a missing attribute, so that case keeps
                // the default. A value of only spaces passes the length check and trims to empty,
                // and connect then skips the property.
                if (setting.length() > 0) {
                    encryptionProvider = setting.trim();
                }
                setting = root.getAttribute("algorithm");
                if (setting.length() > 0) {
                    encryptionAlgorithm = setting.trim();
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("getEncryption() XML reading error: " + e);
        }
        
    }


    public String getEncryptionProvider() {
        return encryptionProvider;
    }


    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }


    // Escapes single quotes for use inside an SQL string literal.
    private static String sqlQuote(String value) {
        // Doubling quotes keeps a value inside its literal, e.g. O'Neil becomes O''Neil; null
        // stays null, which string concatenation then writes as the text null.
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Refreshes device values through the session. It treats the device as manageable when its row
     * is enabled and either permanent or on an unexpired temporary license, and then copies the ID
     * and resolution into the session and refreshes the row. An expired temporary row is disabled
     * here as a side effect. Returns false when management is off, the database is down, the
     * device does not answer, or SQL fails.
     */
    public synchronized boolean isManagable2(DeviceSession session) {
        // Is the current device manageable?        
        
        boolean isManagable = false;        
        // Lazy reconnect: a connection that failed or was never made is retried on each call.
        if (!enabled) return isManagable;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                session.getLogger().send_to_log("TalteLorDM - isManagable() says the DB is not running.");
                return isManagable;
            }
        }

        try {
            // Uses a fixed 15000 timeout with PJL false; a TIMEOUT, an SLA error or an unparsable
            // reply makes this false and skips the lookup entirely.
            if (getSystemInfo2(session, false, 15000)) {
                // Check for a match of the current device.
                session.getLogger().send_to_log("TalteLorDM - isManagable() checking for DeviceID " + deviceValues[75].trim());
    
                ResultSet results = null;
                results = statement.executeQuery("SELECT * FROM Device WHERE DeviceID='" + sqlQuote(deviceValues[75].trim()) + "' AND DeviceEnabled=1");
                // The query itself requires DeviceEnabled=1, so a disabled or unknown device takes
                // the not-found branch and returns false.
                if (results.next()) {
                    session.getLogger().send_to_log("TalteLorDM - isManagable() found DeviceID " + deviceValues[75].trim());
                    // Column 11 of SELECT * is DEVICETEMP, so this local, despite its name, is the
                    // temporary-license flag that selects the expiry branch below.
                    boolean enabled = results.getBoolean(11);
                    if (enabled) {
                        Date today = new Date();
                        Date expiration = null;
                        try {
                            // Column 12 is TEMPEXPIRE; a null or unparsable value becomes one
                            // millisecond past the epoch, which is before today and so counts as
                            // expired.
                            expiration = dateFormat.parse(results.getString(12));                            
                        } catch (Exception ignore) {
                            expiration = new Date(1);
                        }
                        if (today.before(expiration)) {
                            isManagable = true;
                            session.setDeviceId(deviceValues[75].trim());
                            session.setHorzRes(deviceValues[78].trim());
                            session.setVertRes(deviceValues[79].trim());
                            session.getLogger().send_to_log("TalteLorDM - isManagable() found DeviceID " + deviceValues[75].trim() + " is running a temporary license.");
                        } else {
                            session.getLogger().send_to_log("TalteLorDM - isManagable() found DeviceID " + deviceValues[75].trim() + " temporary license is expired.");
                            session.getLogger().send_to_log("TalteLorDM - isManagable() is disabling management for DeviceID " + deviceValues[75].trim());
                            // The returned string is not checked; the device stays unmanaged for
                            // this call, and the disabled row drops out of later counts.
                            disableDevice2(session.getLogger(), deviceValues[75].trim());                            
                        }
                    } else {
                        isManagable = true;
                        session.setDeviceId(deviceValues[75].trim());
                        session.setHorzRes(deviceValues[78].trim());
                        session.setVertRes(deviceValues[79].trim());
                        session.getLogger().send_to_log("TalteLorDM - isManagable() found DeviceID " + deviceValues[75].trim() + " is running a permanent license.");                        
                    }
                } else {
                    session.getLogger().send_to_log("TalteLorDM - isManagable() did not find DeviceID " + deviceValues[75].trim());                
                }
                results.close();
                results = null;

                // Runs only for a manageable device and keeps type, name, address, model,
                // resolution and SLUID in step with what the device just reported; LastUpdate is
                // spliced in as a formatted timestamp literal.
                if (isManagable) {
                    String update = "UPDATE Device " +
                                    "SET DeviceType=?, " +
                                    "DeviceName=?, " +
                                    "DeviceIP=?, " +
                                    "MacAddress=?, " +
                                    "MfgModel=?, " +
                                    "LastUpdate='" + dateFormat.format(new Date()) + "', " +
                                    "HorzRes=?, " +
                                    "VertRes=?, " +
                                    "SLUID=? " + 
                                    "WHERE DeviceID=?";
                    // Parameter order must match the placeholders: eight SET values, then the
                    // DeviceID in slot 9.
                    PreparedStatement ps = connection.prepareStatement(update);
                    int result;
                    try {
                        ps.setString(1, session.getDeviceModel().trim());
                        ps.setString(2, deviceValues[72].trim());
                        ps.setString(3, session.getClientLocalIp().trim());
                        ps.setString(4, session.getMacAddress().trim());
                        ps.setString(5, deviceValues[1].trim());
                        ps.setString(6, deviceValues[78].trim());
                        ps.setString(7, deviceValues[79].trim());
                        ps.setString(8, session.getPrompt().trim());
                        ps.setString(9, deviceValues[75].trim());
                        result = ps.executeUpdate();
                    } finally {
                        ps.close();
                    }
                    session.getLogger().send_to_log("TalteLorDM - isManagable() updated " + result + " rows.");
                }
            }
        }
        catch (SQLException e) {
            session.getLogger().send_to_log("TalteLorDM - SQLException in isManagable(): " + e);
        } 
        catch (Exception e) {
            // Non-SQL failures go to system_out_write rather than send_to_log.
            session.getLogger().system_out_write("TalteLorDM - Exception in isManagable(): " + e);
        }
        finally {

        }

        return isManagable;
    }

    
    /**
     * Counts rows with DeviceEnabled=1, temporary ones included whether or not they have expired.
     * The same 0 comes back for an empty table and for a disabled, unreachable or failing
     * database, so callers cannot tell these apart.
     */
    public synchronized int getManagableCount2(TalteLorLogger log) {
        // return number of managable device records.           
         
        int rows = 0;
        if (!enabled) return rows;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                log.send_to_log("TalteLorDM - getManagableCount() says the DB is not running.");
                return rows;
            }
        }

        try {
            // Get the number of managable devices.       
            ResultSet results = null; 
            results = statement.executeQuery("SELECT COUNT(DeviceID) FROM Device WHERE DeviceEnabled=1");    
            if (results.next()) { 
                rows = results.getInt(1);
            }
            results.close();
            results = null;
        }
        catch (SQLException e) {
            log.send_to_log("TalteLorDM - SQLException in getManagableCount(): " + e);
        } 
        catch (Exception e) {
            log.system_out_write("TalteLorDM - Exception in getManagableCount(): " + e);
        }
        finally {

        }
        return rows;
    }


    /**
     * Builds a tilde-framed listing: each row starts with ~, its 19 columns are joined by |, and
     * one ~ closes the reply. Two rows give ~r1c1|...|r1c19~r2c1|...|r2c19~, no rows give
     * ~Success~, and any error replaces the buffer with a single ~Error - ...~ message.
     */
    public synchronized String getManagedDeviceList2(TalteLorLogger log, String request) {
        // Returns information about all managed devices.
        
        StringBuffer response = new StringBuffer();
        if (!enabled) return "~Error - DM Database is not available.~";
        if (!isReady()) {
            connect();
            if (!isReady()) {
                log.send_to_log("TalteLorDM - getManagedDeviceList() says the DB is not running.");
                response.append("~Error - DM Database is not running.~");
                return response.toString();
            }
        }

        try {                
            // 19 is the number of columns SELECT * returns in CREATE order; the single-column
            // grouping queries set it to 1.
            int colcount = 19;
            String filter = request;
            String query = "SELECT * FROM Device";
            // Exact tokens select enabled or disabled rows or the distinct COUNTRY, DIVISION or
            // LOCATION values; any other request falls through to all rows with no ORDER BY.
            if (filter.equals("~ENABLED~")) {
                query += " WHERE DeviceEnabled=1";
            } else if (filter.equals("~DISABLED~")) {
                query += " WHERE DeviceEnabled=0";
            } else if (filter.equals("~COUNTRY~")) {
                query = "SELECT COUNTRY FROM Device GROUP BY COUNTRY ORDER BY COUNTRY";
                colcount = 1;
            } else if (filter.equals("~DIVISION~")) {
                query = "SELECT DIVISION FROM Device GROUP BY DIVISION ORDER BY DIVISION";
                colcount = 1;
            } else if (filter.equals("~LOCATION~")) {
                query = "SELECT LOCATION FROM Device GROUP BY LOCATION ORDER BY LOCATION";
                colcount = 1;
            } else if (filter.startsWith("~DEVICE|")) {
                // The prefix is cut off and one trailing character dropped: "~DEVICE|AB12~" gives
                // substring(8, 12) = "AB12".
                String find = filter.substring(8, filter.length() - 1);
                query = "SELECT * FROM Device WHERE DEVICEID = '" + sqlQuote(find) + "' ORDER BY DEVICEID";
            } else if (filter.startsWith("~COUNTRY|")) {
                // For example, "~COUNTRY|Canada~" has length 16, so substring(9, 15) yields
                // "Canada".
                String find = filter.substring(9, filter.length() - 1);
                query = "SELECT * FROM Device WHERE COUNTRY = '" + sqlQuote(find) + "' ORDER BY DEVICEID";
            } else if (filter.startsWith("~DIVISION|")) {
                String find = filter.substring(10, filter.length() - 1);
                query = "SELECT * FROM Device WHERE DIVISION = '" + sqlQuote(find) + "' ORDER BY DEVICEID";
            } else if (filter.startsWith("~LOCATION|")) {            
                String find = filter.substring(10, filter.length() - 1);
                query = "SELECT * FROM Device WHERE LOCATION = '" + sqlQuote(find) + "' ORDER BY DEVICEID";
            }                
            ResultSet results = null;            
            results = statement.executeQuery(query);            
            while (results.next()) {
                response.append("~");
                if (colcount != 1) {
                    for (int col = 1; col <= colcount; col++) {
                        if (col > 1) response.append("|");
                        // Columns 9 and 11 (DEVICEENABLED, DEVICETEMP) print as true or false, and
                        // 17 and 18 (HORZRES, VERTRES) as integers, with JDBC giving false or 0
                        // for SQL NULL. Other columns use getString, and a NULL string appends the
                        // text null.
                        switch (col) {
                            case 9:
                            case 11: {
                                response.append(results.getBoolean(col));
                                break;
                            }
                            case 17:
                            case 18: {
                                response.append(results.getInt(col));                               
                                break;
                            }
                            default: {
                                response.append(results.getString(col));
                                break;                            
                            }
                        }
                    }       
                } else {
                    // Grouped queries emit one value per row, e.g. ~Canada~France~; a group of
                    // NULL values appears as null.
                    response.append(results.getString(1));                
                }
            }
            // Checked before the closing ~ is appended, so an empty result becomes ~Success~.
            if (response.length() == 0) {
                response.append("~Success");
            }
            response.append("~");
            results.close();
            results = null;
        }
        catch (SQLException e) {
            log.send_to_log("TalteLorDM - SQLException in getManagedDeviceList(): " + e);
            response.setLength(0);
            response.append("~Error - SQLException in getManagedDeviceList() call: " + e.toString() + "~");
        } 
        catch (Exception e) {
            log.system_out_write("TalteLorDM - Exception in getManagedDeviceList(): " + e);
            response.setLength(0);
            response.append("~Error - Exception in getManagedDeviceList() call: " + e.toString() + "~");
        }
        finally {

        }
        return response.toString();
    }


    /**
     * Marks the row disabled and stamps DisableDate and LastUpdate with the same time, which
     * starts the 14-day wait checked by delete and enable. Reports ~Success~ even when no row
     * matched. It has no enabled or ready check of its own, and only SQLException is caught, so
     * other exceptions reach the caller.
     */
    private String disableDevice2(TalteLorLogger log, String deviceid) {
        // Disables a device.
              
        String result = "~Success~"; 
        try {
            String now = dateFormat.format(new Date());            
            String update = "UPDATE Device SET " +
                            "DeviceEnabled = 0, DisableDate = '" + now + "', " +
                            "LastUpdate='" + now + "' " +
                            "WHERE DeviceID='" + sqlQuote(deviceid) + "'";
            int rows = statement.executeUpdate(update);
            log.send_to_log("disableDevice() updated " + rows + " rows.");
        }
        catch (SQLException e) {
            log.send_to_log("disableDevice() SQLException: " + e);
            result = "~Error - SQLException in disableDevice() call: " + e.toString() + "~";
        }
        finally {

        }
        return result;
    }

    
    /**
     * Removes a disabled device once its waiting period has passed; the request is tilde-delimited
     * with the device ID as the first token, e.g. "~AB12~".
     */
    public synchronized String deviceManagementDelete2(String request) {
        // Delete a device from device management.
        
        String result = "~Error - Unable to delete Device Management record for this device.~"; 
        if (!enabled) return result;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                logger.send_to_log("deviceManagementDelete() says the DB is not running.");
                return "~Error - DM Database is not running.~";
            }
        }

        try {      
            // StringTokenizer skips empty tokens, so a leading ~ is harmless; an empty request
            // makes nextToken throw NoSuchElementException, which produces the generic Exception
            // reply.
            StringTokenizer tokens = new StringTokenizer(request, "~");
            String deviceid = tokens.nextToken();
            
            ResultSet results = null;
            results = statement.executeQuery("SELECT DeviceEnabled, DisableDate, DeviceTemp, TempExpire FROM Device WHERE DeviceID='" + sqlQuote(deviceid) + "'");
            if (!results.next()) {
                result = "~Error - This device could not be found in the Managed Devices list.~";
                results.close();
                results = null;
                return result;
            }
            // Column 1 is DeviceEnabled; an enabled row must be disabled before it can be deleted.
            if (results.getBoolean(1)) {
                result = "~Error - Device Management for this device must be disabled before the device can be deleted.~";
                results.close();
                results = null;
                return result;
            }
            // The earliest delete time is DisableDate plus 14 days, or the temporary expiry if
            // that is sooner. A row disabled on day 10 becomes deletable on day 24, and a
            // temporary expiry on day 12 moves that to day 12. A NULL DisableDate makes parse
            // throw, giving the Exception reply.
            Date disabledDate = dateFormat.parse(results.getString(2));
            Calendar cal = Calendar.getInstance();
            cal.setTime(disabledDate);
            cal.add(Calendar.DATE, 14);   
            Date deleteDate = cal.getTime();
            boolean temporary = results.getBoolean(3);
            if (temporary) {                        
                Date expiration = null;
                try {
                    expiration = dateFormat.parse(results.getString(4));
                } catch (Exception ignore) {
                    // An unreadable expiry becomes the epoch, which is earlier than any delete
                    // date, so deletion is allowed at once.
                    expiration = new Date(1);
                }
                if (expiration.before(deleteDate)) {
                    deleteDate = expiration;
                }
            } 
            // Until that moment the reply names the earliest delete time in Date.toString form.
            if ((new Date()).before(deleteDate)) {
                result = "~Error - This device cannot be deleted from the Managed Devices list until " + deleteDate.toString() + ".~";
                results.close();
                results = null;
                return result;
            }
            results.close();
            results = null;       

            String delete = "DELETE FROM Device WHERE DeviceID='" + sqlQuote(deviceid) + "'";
            int rows = statement.executeUpdate(delete);
            logger.send_to_log("deviceManagementDelete() deleted " + rows + " rows.");
            result = "~Success~";
        }
        catch (SQLException e) {
            logger.send_to_log("deviceManagementDelete() SQLException: " + e);
            result = "~Error - SQLException in deviceManagementDelete() call: " + e.toString() + "~";
        } 
        catch (Exception e) {
            logger.send_to_log("deviceManagementDelete() Exception: " + e);
            result = "~Error - Exception in deviceManagementDelete() call: " + e.toString() + "~";
        }
        finally {

        }
        return result;
    }


    /**
     * Disables the row and then, only on ~Success~, asks the server to drop management from live
     * sessions of that device. disableDevice2 reports success even for an unknown ID, so the
     * server call runs in that case too.
     */
    public synchronized String deviceManagementDisable2(String request) {
        // Disable device management for this device.
        
        String result = "~Error - Unable to disable Device Management for this device.~"; 
        if (!enabled) return result;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                logger.send_to_log("deviceManagementDisable() says the DB is not running.");
                return "~Error - DM Database is not running.~";
            }
        }
        try {                
            StringTokenizer tokens = new StringTokenizer(request, "~");
            String deviceid = tokens.nextToken();
            result = disableDevice2(logger, deviceid);
            if (result.equals("~Success~")) {
                logger.send_to_log("deviceManagementDisable is disabling Management for active sessions.");
                server.disableDeviceManagement2(deviceid);
                logger.send_to_log("deviceManagementDisable completed disabling Management for active sessions");
            }
        }
        catch (Exception e) {
            logger.send_to_log("deviceManagementDisable Exception: " + e);
            result = "~Error - Exception in deviceManagementDisable() call: " + e.toString() + "~";
        }
        return result;      
    }


    /**
     * Enables management for the session's device after a seat check, inserting a new row or
     * reviving a disabled or expired one. Counts decide the slot type: with 10 seats of which 3
     * are temporary, availableseats is 7. Then 0 to 6 enabled rows give a permanent slot, 7 to 9
     * give a temporary one that expires with the license, and 10 or more return the no-seats
     * error.
     */
    public synchronized String deviceManagementEnable2(DeviceSession session, String assetTag, int timeout, boolean PJL) {
        // Enable device management for this device.        

        String result = "~Error - Unable to enable Management for this device.~";
        String now = dateFormat.format(new Date());
        if (!enabled) return result;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                logger.send_to_log("deviceManagementEnable() says the DB is not running.");
                return "~Error - DM Database is not running.~";
            }
        }
        
        // Check for available seats.
        assetTag = assetTag.replaceAll("~", "");            
        int seats = LicenseManager.getInstance().getDeviceSeats();
        int tempseats = LicenseManager.getInstance().getDeviceTempSeats();
        Date expiration = null;
        // expiration stays null when there are no temporary seats. Then availableseats is at least
        // seats, so after the seat check the temporary branch below, the only user of expiration,
        // cannot be reached.
        if (tempseats > 0) {
            expiration = LicenseManager.getInstance().getExpirationDate();
        }
        int availableseats = seats - tempseats;        
        // Reenters the same monitor, which Java allows; the count is taken before the device is
        // looked up, so the device's own row, if enabled, is included.
        int count = getManagableCount2(session.getLogger());
        if (count >= seats) {
            return "~Error - No remaining seats available for this device.~";
        }
        String temporary = "0";
        // expiredate is spliced into SQL unquoted, so it holds either the keyword null or an
        // already quoted timestamp literal.
        String expiredate = "null";
        if (count >= availableseats) {
            temporary = "1";
            expiredate = "'" + dateFormat.format(expiration) + "'";
        }                

        try {   
            // A false return, from a timeout, an SLA error or a bad reply, leaves the default
            // error message.
            if (getSystemInfo2(session, PJL, timeout)) {
                try {
                    // Was a valid deviceid found? The device might be Windows only.
                    if (!deviceValues[75].trim().equals("")) {

                        // An insert is chosen when no row exists; otherwise the row is updated,
                        // unless it is still actively enabled or still inside its waiting period.
                        boolean insert = false;
                        ResultSet results = null;
                        results = statement.executeQuery("SELECT DeviceEnabled, DisableDate, DeviceTemp, TempExpire FROM Device WHERE DeviceID='" + sqlQuote(deviceValues[75].trim()) + "'");
                        if (!results.next()) {
                            insert = true;
                        } else {
                            // An enabled temporary row counts as active only until its TempExpire;
                            // an expired one falls through to the update below and is re-enabled
                            // under the current slot type.
                            boolean enabled = results.getBoolean(1);
                            if (enabled) {
                                if (results.getBoolean(3)) {
                                    Date today = new Date();
                                    Date expire = null;
                                    try {
                                        expire = dateFormat.parse(results.getString(4));                            
                                    } catch (Exception ignore) {
                                        expire = new Date(1);
                                    }
                                    enabled = today.before(expire);
                                }
                            }
                            if (enabled) {
                                result = "~Error - This device is already enabled for Device Management.~";
                                // The session is still marked managed, so an already-enabled
                                // device is handled as managed for this session.
                                session.setManaged(true);
                                session.setDeviceId(deviceValues[75].trim());
                                results.close();
                                results = null;
                                return result;
                            }
                            // Column 1 is read again because the local was overwritten by the
                            // expiry test; only rows disabled in the table face the 14-day wait.
                            if (!results.getBoolean(1)) {
                                Date disabledDate = dateFormat.parse(results.getString(2));
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(disabledDate);
                                cal.add(Calendar.DATE, 14);   
                                Date deleteDate = cal.getTime();
                                boolean temporary2 = results.getBoolean(3);
                                if (temporary2) {                        
                                    Date expiration2 = null;
                                    // Unlike the delete path, an unparsable TempExpire here throws
                                    // and returns the generic Exception reply, and the expiry
                                    // replaces the wait only when it falls before the disable date
                                    // itself.
                                    expiration2 = dateFormat.parse(results.getString(4));
                                    if (expiration2.before(disabledDate)) {
                                        deleteDate = expiration2;
                                    }
                                } 
                                if ((new Date()).before(deleteDate)) {
                                    result = "~Error - This device will not be available for Device Management until " + deleteDate.toString() + ".~";
                                    results.close();
                                    results = null;
                                    return result;
                                }
                            }   
                        }
                        results.close();
                        results = null;                   

                        // The INSERT lists all 19 columns by position in CREATE order with 10
                        // placeholders; DESCRIPTION, COUNTRY, DIVISION and LOCATION start empty,
                        // DeviceEnabled is 1 and DisableDate is null.
                        if (insert) {           
                            // Manageable device. Insert Device record.
                            String add = "INSERT INTO device " + 
                                         "VALUES(?, " +
                                                "?, " +
                                                "?, " +
                                                "'', " +
                                                "?, " +
                                                "?, " + 
                                                "?, " +
                                                "?, " +
                                                "1, " +
                                                "null, " + 
                                                temporary + ", " + 
                                                expiredate + ", " +
                                                "'" + now + "', " +
                                                "'', " +
                                                "'', " +
                                                "'', " +
                                                "?, " + 
                                                "?, " +
                                                "?)";
                            PreparedStatement ps = connection.prepareStatement(add);
                            int rows;
                            try {
                                // Placeholder order: DeviceID, type, name, IP, MAC, model, asset
                                // tag, then HorzRes, VertRes and SLUID.
                                ps.setString(1, deviceValues[75].trim());
                                ps.setString(2, session.getDeviceModel().trim());
                                ps.setString(3, deviceValues[72].trim());
                                ps.setString(4, session.getClientLocalIp().trim());
                                ps.setString(5, session.getMacAddress().trim());
                                ps.setString(6, deviceValues[1].trim());
                                ps.setString(7, assetTag.trim());
                                ps.setString(8, deviceValues[78].trim());
                                ps.setString(9, deviceValues[79].trim());
                                ps.setString(10, session.getPrompt().trim());
                                rows = ps.executeUpdate();
                            } finally {
                                ps.close();
                            }
                            session.getLogger().send_to_log("deviceManagementEnable inserted " + rows + " rows.");                        
                            result = "~Success~";
                        } else {
                            // Reviving a row clears DisableDate and rewrites DeviceTemp and
                            // TempExpire, so a device that was permanent may come back temporary
                            // when the permanent slots are full.
                            String update = "UPDATE Device " + 
                                         "SET DeviceType=?, " +
                                         "DeviceName=?, " +
                                         "DeviceIP=?, " +
                                         "MacAddress=?, " + 
                                         "MfgModel=?, " +
                                         "AssetTag=?, " +
                                         "DeviceEnabled = 1, " +
                                         "DisableDate = null, " + 
                                         "DeviceTemp = " + temporary + ", " + 
                                         "TempExpire = " + expiredate + ", " +
                                         "LastUpdate='" + dateFormat.format(new Date()) + "', " +
                                         "HorzRes=?, " + 
                                         "VertRes=?, " +
                                         "SLUID=? " +
                                         "WHERE DeviceID=?";  
                            PreparedStatement ps = connection.prepareStatement(update);
                            int rows;
                            try {
                                ps.setString(1, session.getDeviceModel().trim());
                                ps.setString(2, deviceValues[72].trim());
                                ps.setString(3, session.getClientLocalIp().trim());
                                ps.setString(4, session.getMacAddress().trim());
                                ps.setString(5, deviceValues[1].trim());
                                ps.setString(6, assetTag.trim());
                                ps.setString(7, deviceValues[78].trim());
                                ps.setString(8, deviceValues[79].trim());
                                ps.setString(9, session.getPrompt().trim());
                                ps.setString(10, deviceValues[75].trim());
                                rows = ps.executeUpdate();
                            } finally {
                                ps.close();
                            }
                            session.getLogger().send_to_log("deviceManagementEnable updated " + rows + " rows.");                        
                            result = "~Success~";
                        }
                        // Reached after both insert and update, so the session carries the ID and
                        // resolution it just registered.
                        session.setManaged(true);
                        session.setDeviceId(deviceValues[75].trim());                
                        session.setHorzRes(deviceValues[78].trim());
                        session.setVertRes(deviceValues[79].trim());
                    } else {
                        result = "~Error - Unable to acquire a valid Device ID for this device.~";                    
                    }
                }
                catch (SQLException e) {
                    session.getLogger().send_to_log("deviceManagementEnable SQLException: " + e);
                    result = "~Error - SQLException in deviceManagementEnable() call: " + e.toString() + "~";
                } 
            }
        }
        catch (Exception e) {
            session.getLogger().send_to_log("deviceManagementEnable() Exception: " + e);
            result = "~Error - Exception in deviceManagementEnable() call: " + e.toString() + "~";
        }
        finally {

        }
        return result;       
    }

    
    /**
     * Updates the admin-editable properties from a request of five ~-separated fields: device ID,
     * country, division, location and asset tag.
     */
    public synchronized String editDeviceProperties2(String request) {
        // Edit device properties for this device.        

        String result = "~Error - Unable to edit Device Properties for this device.~"; 
        if (!enabled) return result;
        if (!isReady()) {
            connect();
            if (!isReady()) {
                logger.send_to_log("editDeviceProperties() says the DB is not running.");
                return "~Error - DM Database is not running.~";
            }
        }

        try {       
            // StringTokenizer merges adjacent delimiters, so an empty field shifts the rest:
            // "~D1~~North~HQ~T9~" yields only four tokens, and the fifth nextToken throws, giving
            // the Exception reply. An update of zero rows still reports ~Success~.
            StringTokenizer tokens = new StringTokenizer(request, "~");
            String deviceid = tokens.nextToken();
            String country = tokens.nextToken();
            String division = tokens.nextToken();
            String location = tokens.nextToken();
            String assetTag = tokens.nextToken();

            try {
                String update = "UPDATE Device " +
                                "SET AssetTag='" + sqlQuote(assetTag) + "', " +
                                "Country='" + sqlQuote(country) + "', " +
                                "Division='" + sqlQuote(division) + "', " +
                                "Location='" + sqlQuote(location) + "', " +
                                "LastUpdate='" + dateFormat.format(new Date()) + "' " +
                                "WHERE DeviceID='" + sqlQuote(deviceid) + "'";
                int rows = statement.executeUpdate(update);
                logger.send_to_log("editDeviceProperties() updated " + rows + " rows.");
                result = "~Success~";
            }
            catch (SQLException e) {
                logger.send_to_log("editDeviceProperties() SQLException: " + e);
                result = "~Error - SQLException in editDeviceProperties() call: " + e.toString() + "~";
            } 
        }
        catch (Exception e) {
            logger.send_to_log("editDeviceProperties() Exception: " + e);
            result = "~Error - Exception in editDeviceProperties() call: " + e.toString() + "~";
        }
        finally {

        }
        return result;
    }

    
    /**
     * Clears the shared values, asks the device for its system information through the session and
     * stores each reply field by index; returns true only when a normal reply was fully parsed.
     */
    private boolean getSystemInfo2(DeviceSession session, boolean PJL, int timeout) {
        // Get enhanced information about the current device.        

        session.getLogger().send_to_log("getSystemInfo() starting.");
        boolean result = false;
        try {    
            // Initialize the values.
            for (int i = 1; i < deviceValues.length; i++) {
                // The loop skips slot 0, and it resets slots 1 to 100 so that values from an
                // earlier device do not carry over into this one.
                deviceValues[i] = "";    
            }

            // Attempt the request-response.
            String response = session.deviceManagerCall("D", 1, "00", PJL, timeout);
            // The literal TIMEOUT and the ~SLA error prefix are the two failure replies; anything
            // else is parsed as data.
            if (response.equals("TIMEOUT")) {
                session.getLogger().send_to_log("getSystemInfo() TIMEOUT attempting to communicate with device");
            } else if (response.startsWith("~SLA error")) {
                session.getLogger().send_to_log("getSystemInfo() " + response.replaceAll("~", ""));
                session.setStatus("E");
            } else {
                // Get the values.
                String singlevalue;
                StringTokenizer values = new StringTokenizer(response, "~");
                while (values.hasMoreTokens()) { 
                    singlevalue = values.nextToken();
                    // Each token is a three-digit index followed by its value: "075AB12" stores
                    // "AB12" in slot 75. An index above 100, a non-numeric prefix or a token
                    // shorter than three characters throws, so false is returned with the earlier
                    // slots already filled.
                    int index = Integer.parseInt(singlevalue.substring(0, 3));
                    String value = singlevalue.substring(3, singlevalue.length());                    
                    // The 50 passed to StringUtil.left matches the varchar(50) width of the text
                    // columns.
                    deviceValues[index] = StringUtil.left(value, 50);
                }
                result = true;
                session.getLogger().send_to_log("getSystemInfo() completed.");
            }
        } catch (Exception e) {
              session.getLogger().send_to_log("getSystemInfo() Exception: " + e);
        } finally {
        }
        return result;
    }

    
    /**
     * Writes the same four properties as editDeviceProperties2, but from separate arguments and
     * without the enabled and ready checks, so it relies on connect having opened the Statement;
     * only SQLException is caught.
     */
    public synchronized void syncDMWithUsage(TalteLorLogger log, String deviceid, String assetTag, String country, String division, String location) {
        // Usage reported new property values so update local storage.       
         
        try {
            String update = "UPDATE Device " +
                            "SET AssetTag='" + sqlQuote(assetTag) + "', " +
                            "Country='" + sqlQuote(country) + "', " +
                            "Division='" + sqlQuote(division) + "', " +
                            "Location='" + sqlQuote(location) + "', " +
                            "LastUpdate='" + dateFormat.format(new Date()) + "' " +
                            "WHERE DeviceID='" + sqlQuote(deviceid) + "'";
            int rows = statement.executeUpdate(update);                      
            log.send_to_log("TalteLorDM.syncDMWithUsage() updated " + rows + " rows.");
        }
        catch (SQLException e) {
            log.send_to_log("TalteLorDM.syncDMWithUsage() SQLException: " + e);
        } 
    }

    
    /**
     * Returns {country, division, location, asset tag} for the device; a missing row or an
     * SQLException leaves all four as empty strings, and other exceptions are not caught here.
     */
    public synchronized String[] getDMPropertiesForUsage2(TalteLorLogger log, String deviceid) {  
        // Returns device properties for use in usage reporting.  
        
        String[] result = { "", "", "", "" }; 
        try {  
            ResultSet results = null;
            results = statement.executeQuery("SELECT Country, Division, Location, AssetTag FROM Device WHERE DeviceID='" + sqlQuote(deviceid) + "'");                      
            if (results.next()) {
                // Array slots follow the order of the SELECT list.
                result[0] = results.getString(1).trim();
                result[1] = results.getString(2).trim();
                result[2] = results.getString(3).trim();  
                result[3] = results.getString(4).trim();                              
            }
            results.close();
        }
        catch (SQLException e) {
            log.send_to_log("getDMPropertiesForUsage() SQLException: " + e);
        } 
        finally {

        }
        return result;
    }

}
