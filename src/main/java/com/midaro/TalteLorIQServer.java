/*
 * Runs an embedded Jetty web server on its own thread that serves a browser dashboard: static
 * files plus JSONP data calls about license seats, sessions, device activity, alerts and history,
 * answered by IQHandler through the private query methods of this class. run() opens the log and
 * starts IntervalProcessor, a second thread that about every five minutes reloads license data,
 * records usage and activity through UsageTracker and raises license-expiry alerts, which
 * EmailProcessor threads may mail. runServerLoop() then builds and joins a Jetty server pass after
 * pass until stopServer() sets stopRequested, and restartServer() stops Jetty so the loop rebuilds
 * it from the current configuration. A login sets an IQAUTH cookie holding a timestamp signed with
 * authCookieKey, which isAuthenticated checks and renews on each protected call. The seat counters
 * are shared state, rewritten by countSeatsInUse2 from both request threads and the interval
 * thread.
 */
package com.midaro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.simple.JSONValue;

/**
 * This class implements the iQ Tech Preview server
 */
public class TalteLorIQServer extends Thread {
  static final String copyrightNotice = "(c) Copyright Example Software Inc. All rights reserved.";
  
  /**
   * Configuration values are read from this object when they are used, so runServerLoop picks up
   * the IP, port and HTTPS choice again on every pass.
   */
  private ServerConfig config;
  /**
   * Created in run(), so it is null until the thread has started; JettyLogger checks for null,
   * while the other methods expect run() to have created it.
   */
  private TalteLorLogger logger;
  /**
   * Started by run() before Jetty; stopServer() clears its running flag and interrupts it.
   */
  private IntervalProcessor intervalProcessor;
  /**
   * Replaced on every loop pass that starts the server; restartServer and stopServer call stop()
   * on whichever instance is current.
   */
  private Server jettyServer;
  /**
   * Ends the do-while in runServerLoop; stopServer sets it and restartServer clears it, so a Jetty
   * stop leads either to an exit or to a rebuild.
   */
  private boolean stopRequested = false;
  /**
   * Set on each loop pass when config.isLogToFile() is false; while it is set, stopServer and
   * restartServer skip jettyServer.stop() and return false.
   */
  private boolean disabled = false;
  /**
   * Set when building, starting or joining Jetty throws; the loop then sleeps an hour per pass
   * instead of starting Jetty, and only an interrupt of that sleep clears it again.
   */
  private boolean inError = false;
 
  /**
   * Filled by countSeatsInUse2 and read through the getters right after; request threads and the
   * interval thread both reset and refill them, so a reader sees the figures of whichever count
   * ran last.
   */
  int singleSessionsInUse = 0;    // single license sessions in use
  int overflowSessions = 0;       // overflow single license sessions in use
  int multiSessionsInUse = 0;     // multi license sessions in use
  
  /**
   * Keystore and truststore are the same file, opened by a path relative to the working directory
   * only when HTTPS is configured.
   */
  private static final String keyStoreFile = "iqserver.jks";
  private static final String keyStorePassword = "KEYSTORE_PASSWORD";
  private static final String trustStoreFile = "iqserver.jks";
  private static final String trustStorePassword = "KEYSTORE_PASSWORD";  
  
  /**
   * HMAC-SHA256 key for IQAUTH cookie signatures, filled once in the constructor with 32 random
   * bytes and kept only in memory, so only cookies issued by this object pass the signature check.
   */
  private final byte[] authCookieKey = new byte[32];
   
  /**
   * Constructor
   * @param config current server configuration
   */
  public TalteLorIQServer(ServerConfig config) {
    super("Acme iQ Tech Preview Server");

    this.config = config;
    // A fresh key per instance means IQAUTH cookies issued before the program was started again
    // fail verification and the user must log in again; restartServer keeps this object and so
    // keeps the key.
    new SecureRandom().nextBytes(authCookieKey);
    
    // Installs JettyLogger as Jetty's global log before any Jetty object exists; until run()
    // creates the log file, Jetty messages are dropped because logger is still null.
    Log.setLog(new JettyLogger());
  }
  
  /**
   * Build the IQAUTH cookie value for a timestamp, signed with the server key
   * @param time timestamp in milliseconds
   * @return timestamp and its signature
   */
  private String authCookieValue(long time) throws GeneralSecurityException {
    // The decimal timestamp is both the signed data and the visible prefix, so isAuthenticated can
    // split at the last dot, sign the prefix again and compare the two strings.
    String stamp = Long.toString(time);
    // A new Mac is made on every call, so concurrent request threads never share one Mac object,
    // whose internal state changes while it computes.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(authCookieKey, "HmacSHA256"));
    byte[] sig = mac.doFinal(stamp.getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder(stamp).append('.');
    // Each of the 32 signature bytes becomes two lowercase hex digits; masking with 0xff stops
    // negative bytes from printing as eight sign-extended digits. For time 42 the value is "42."
    // followed by 64 hex characters.
    for (byte b : sig) sb.append(String.format("%02x", b & 0xff));
    return sb.toString();
  }
  
  /**
   * Get counts of seats currently in use for iQ server usage
   */
  private void countSeatsInUse2() {
    // Zeroing first means that a failure before any assignment reports zero seats rather than the
    // figures of the previous count.
    singleSessionsInUse = 0;
    overflowSessions = 0;
    multiSessionsInUse = 0;
    
    try {
      // Remove any stale IQUID sessions
      config.cleanUIDSessions2("");
      
      // Seat totals come from LicenseManager's loaded data, so callers that need current totals
      // reload it first, as licenses() and processInterval do.
      int singleSeats = LicenseManager.getInstance().getSingleSeats();                
      int multiSeats = LicenseManager.getInstance().getMultiSeats();
      
      // With alerts enabled, the multi seats are taken out of the single total and single sessions
      // beyond what remains spill into overflowSessions. Example: 10 single and 4 multi seats
      // leave 6; getSessionLimit() 9 minus getBytesRead() 2 gives 7 single sessions, capped at 6
      // with 1 overflow.
      if (config.isAlertsEnabled()) {
        singleSeats = singleSeats - multiSeats;
        singleSessionsInUse = config.getSessionLimit();
        multiSessionsInUse = config.getBytesRead();
        singleSessionsInUse = singleSessionsInUse - multiSessionsInUse;
        if (singleSessionsInUse > singleSeats) {
          overflowSessions = singleSessionsInUse - singleSeats;
          singleSessionsInUse = singleSeats;
        }
      } else {
        // Set all seats in use to the count of single sessions
        singleSessionsInUse = config.getActiveSessionCount();
      }      
    } catch (Exception e) {
      // The error is only logged; the counters keep whatever values had been set before the
      // failure.
      logger.system_out_write("Exception in countSeatsInUse(): " + e);
    }    
  }
  
  /**
   * Check if a license count should be used or zeroed out based on the license expiry
   * @param licenseCount the add-on license count to check
   * @param licenseExpiry license expiry date in MM/dd/yy format
   * @return either the supplied license count, if not expired, or 0 if expired
   */
  private int licenseCountIfValid(int licenseCount, String licenseExpiry) {
    // Check license expiry, an invalid expiry is treated as expired
    Date nowDate = new Date();
    // Returns the count only while the current time is before the parsed expiry.
    Date licenseExpiryDate = null;
    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");

    try {
      // SimpleDateFormat is lenient by default and parses to local midnight at the start of the
      // given day, so a license counts until that day begins and reads 0 from then on.
      licenseExpiryDate = sdf.parse(licenseExpiry);
    } catch (Exception e) {
      // An empty or unparsable expiry becomes 1 ms after the epoch, which lies in the past, so the
      // count is reported as 0.
      licenseExpiryDate = new Date(1);
    }
    
    // Compare expiration date
    if (nowDate.after(licenseExpiryDate)) {
      return 0;
    } else {
      return licenseCount;
    }
  }
  
  /**
   * @return number of single sessions currently in use
   */
  private int getSingleSessionsInUse() {
    return singleSessionsInUse;
  }
  
  /**
   * @return number of overflow sessions currently in use
   */
  private int getOverflowSessions() {
    return overflowSessions;
  }
  
  /**
   * @return number of multi user sessions currently in use
   */
  private int getMultiSessionsInUse() {
    return multiSessionsInUse;
  }
  
  /**
   * Query handler for iq_activitydetails
   * @param configuration the requested part (not used)
   * @return JSONP or Error
   */
  private String activityDetails(String callback, String configuration, String filter, String rowIndex) {
    final String error = "ERROR: Not Available";
    String result = error;
    // Placeholders of length 2; each one is replaced by the split of a config string before use,
    // and any split that does not give exactly two pieces drops that row.
    String[] devices0 = { "", "" };
    String[] devices1 = { "", "" };
    String[] devices2 = { "", "" };
    
    // DateFormat.getDateTimeInstance uses the default style of the JVM's default locale and time
    // zone, so the last_active text depends on where the server runs.
    DateFormat sdf = DateFormat.getDateTimeInstance();
    
    try {      
      config.countIqActivityDetails(logger);
      
      // Filter "active" reads client addresses or user names and any other filter reads session
      // ids or status texts; a null filter or type parameter throws, and the response becomes
      // "ERROR: " plus the exception, not JSONP.
      if (filter.equals("active")) {
        if (rowIndex.equals("device")) {
          devices0 = config.getClientAddress(0).split("~");
          devices1 = config.getClientAddress(1).split("~");
          devices2 = config.getClientAddress(2).split("~");
        } else {
          devices0 = config.getUserName(0).split("~");
          devices1 = config.getUserName(1).split("~");
          devices2 = config.getUserName(2).split("~");
        }
      } else {
        if (rowIndex.equals("device")) {
          devices0 = config.getSessionId(0).split("~");
          devices1 = config.getSessionId(1).split("~");
          devices2 = config.getSessionId(2).split("~");
        } else {
          devices0 = config.getStatusText(0).split("~");
          devices1 = config.getStatusText(1).split("~");
          devices2 = config.getStatusText(2).split("~");
        }
      }
      
      // Each slot string must split on "~" into two parts. With rowIndex "device", the second part
      // is a 5-character session key followed by a millisecond timestamp and the first part is the
      // unique id; otherwise the second part holds a 12-character unique id, the key at offsets 12
      // to 16, and the timestamp from offset 17.
      Map<String, String> m1 = new LinkedHashMap<String, String>();
      if (devices0.length == 2) {
        String detail0;
        Date activityDate0;
        String UID0;
        String[] parts0; 
        
        if (rowIndex.equals("device")) {
          // Session details are "|"-separated and need at least five fields, read as device name,
          // device type, worker name, private IP and public IP; fewer fields or a non-numeric
          // timestamp throws and the whole call returns an error string.
          detail0 = config.getSessionDetails(devices0[1].substring(0,5));
          parts0 = detail0.split("\\|");
          activityDate0 = new Date(Long.parseLong(devices0[1].substring(5)));
          UID0 = devices0[0];
        } else {
          detail0 = config.getSessionDetails(devices0[1].substring(12,17));
          parts0 = detail0.split("\\|");
          activityDate0 = new Date(Long.parseLong(devices0[1].substring(17)));
          UID0 = devices0[1].substring(0,12);
        }
        m1.put("unique_id", UID0);
        m1.put("device_name", parts0[0]);
        m1.put("device_type", parts0[1]);
        m1.put("worker_name", parts0[2]);
        m1.put("last_active", sdf.format(activityDate0));
        m1.put("ip_private", parts0[3]);
        m1.put("ip_public", parts0[4]);
      } else {
        m1.put("unique_id", "");
        m1.put("device_name", "");
        m1.put("device_type", "");
        m1.put("worker_name", "");
        m1.put("last_active", "");
        m1.put("ip_private", "");
        m1.put("ip_public", "");
      }
      
      // Slot 1 is parsed exactly like slot 0.
      Map<String, String> m2 = new LinkedHashMap<String, String>();
      if (devices1.length == 2) {
        String detail1;
        Date activityDate1;
        String UID1;
        String[] parts1; 
        
        if (rowIndex.equals("device")) {
          detail1 = config.getSessionDetails(devices1[1].substring(0,5));
          parts1 = detail1.split("\\|");
          activityDate1 = new Date(Long.parseLong(devices1[1].substring(5)));
          UID1 = devices1[0];
        } else {
          detail1 = config.getSessionDetails(devices1[1].substring(12,17));
          parts1 = detail1.split("\\|");
          activityDate1 = new Date(Long.parseLong(devices1[1].substring(17)));
          UID1 = devices1[1].substring(0,12);
        }
        m2.put("unique_id", UID1);
        m2.put("device_name", parts1[0]);
        m2.put("device_type", parts1[1]);
        m2.put("worker_name", parts1[2]);
        m2.put("last_active", sdf.format(activityDate1));
        m2.put("ip_private", parts1[3]);
        m2.put("ip_public", parts1[4]);
      } else {
        m2.put("unique_id", "");
        m2.put("device_name", "");
        m2.put("device_type", "");
        m2.put("worker_name", "");
        m2.put("last_active", "");
        m2.put("ip_private", "");
        m2.put("ip_public", "");
      }
      
      // Slot 2 is parsed exactly like slot 0.
      Map<String, String> m3 = new LinkedHashMap<String, String>();
      if (devices2.length == 2) {
        String detail2;
        Date activityDate2;
        String UID2;
        String[] parts2; 
        
        if (rowIndex.equals("device")) {
          detail2 = config.getSessionDetails(devices2[1].substring(0,5));
          parts2 = detail2.split("\\|");
          activityDate2 = new Date(Long.parseLong(devices2[1].substring(5)));
          UID2 = devices2[0];
        } else {
          detail2 = config.getSessionDetails(devices2[1].substring(12,17));
          parts2 = detail2.split("\\|");
          activityDate2 = new Date(Long.parseLong(devices2[1].substring(17)));
          UID2 = devices2[1].substring(0,12);
        }
        m3.put("unique_id", UID2);
        m3.put("device_name", parts2[0]);
        m3.put("device_type", parts2[1]);
        m3.put("worker_name", parts2[2]);
        m3.put("last_active", sdf.format(activityDate2));
        m3.put("ip_private", parts2[3]);
        m3.put("ip_public", parts2[4]);
      } else {
        m3.put("unique_id", "");
        m3.put("device_name", "");
        m3.put("device_type", "");
        m3.put("worker_name", "");
        m3.put("last_active", "");
        m3.put("ip_private", "");
        m3.put("ip_public", "");
      }
      
      // Only slots that split into two parts are listed, in slot order, so the data array holds
      // between zero and three rows.
      List<Map> devList = new LinkedList<Map>();
      if (devices0.length == 2) devList.add(m1);
      if (devices1.length == 2) devList.add(m2);
      if (devices2.length == 2) devList.add(m3);
 
      // The list is wrapped as {"data":[...]} and passed to the callback, giving a body such as
      // cb({"data":[{"unique_id":...}]}).
      String data = "{\"data\":" + JSONValue.toJSONString(devList) + "}";
      result = callback + "(" + data + ")";       
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerActivityDetails(): " + e);
      result = "ERROR: " + e;
    }
   
    return result;
  }
  
  /**
   * Query handler for iq_activity_history
   * @param span historical span
   * @return JSONP or Error
   */
  private synchronized String activityHistory(String callback, String span) {
    final String error = "ERROR: Not Available";
    String result = error;
    
    try {
      // UsageTracker builds the JSON; this method only wraps it in callback(...). Being
      // synchronized on the server object, it waits for any other synchronized query method of
      // this class that is running.
      String data = UsageTracker.getInstance().getIQActivityHistory2(logger, callback, span);
      result = callback + "(" + data + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerActivityHistory(): " + e);
      result = "ERROR: " + e;
    }
    
    return result;
  }
  
  /**
   * Query handler for iq_activity_performance
   * @param span historical span
   * @param activity name of activity to get performance bars for
   * @return JSONP or Error
   */
  private synchronized String activityPerformance(String callback, String span, String activity) {
    final String error = "ERROR: Not Available";
    String result = error;
    
    try {
      // Same wrapping and locking as activityHistory; the activity name is passed through
      // unchanged.
      String data = UsageTracker.getInstance().getIQActivityPerformance2(logger, callback, span, activity);
      result = callback + "(" + data + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerActivityPerformance(): " + e);
      result = "ERROR: " + e;
    }
    
    return result;
  }
  
  /**
   * Query handler for iq_activities
   * @return JSONP or Error
   */
  private synchronized String activities(String callback) { 
    String result = "";
    
    try {
      // On failure the caught exception is only logged and an empty body is returned, not an error
      // string.
      result = UsageTracker.getInstance().getIQActivities2(logger, callback);      
      result = callback + "(" + result + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerActivities(): " + e);
    }
    
    return result;   
  }
  
  /**
   * Query handler for iq_alerts
   * @return JSONP or Error
   */
  private synchronized String alerts(String callback) { 
    String result = "";
        
    try {
      // Same pattern as activities(): an exception yields an empty body.
      result = UsageTracker.getInstance().getAlerts(logger, callback);      
      result = callback + "(" + result + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerAlerts(): " + e);
    }
    
    return result;      
   }
  
  /**
   * Query handler for iq_device_interaction
   * @return JSONP or Error
   */
  private synchronized String interactions(String callback) {
    String result = "";

    try {
      // The count string is read as two numbers separated by "~" and turned into shares of their
      // total. Example: "3~1" gives a total of 4, then 75.00 for key presses and 25.00 for scans;
      // "0~0" leaves both at 0.00 because the division is skipped.
      String temp = config.countIqInteractions(logger);
      String[] devices = temp.split("~");
      if (devices.length == 2) {
        double keys = Double.parseDouble(devices[0]);
        double scans = Double.parseDouble(devices[1]);
        double total = keys + scans;

        if (total > 0.0) {
          keys = (keys/total) * 100.0;
          scans = (scans/total) * 100.0;
        }

        List<Map> iadList = new LinkedList<Map>();

        // The pattern always prints two decimals and at least one integer digit, so 12.5 becomes
        // 12.50 and 0 becomes 0.00.
        DecimalFormat df = new DecimalFormat("####0.00");

        Map<String, String> m1 = new LinkedHashMap<String, String>();
        m1.put("di_type", "Key Press");
        m1.put("di_qty", df.format(keys));
        iadList.add(m1);      

        Map<String, String> m2 = new LinkedHashMap<String, String>();
        m2.put("di_type", "Scan");
        m2.put("di_qty", df.format(scans));
        iadList.add(m2);      

        String data = JSONValue.toJSONString(iadList);
        data = "{\"data\":" + data + "}";
        result = data;
      }

      // When the count string does not split into two parts, result is still empty here and the
      // response is just callback().
      result = callback + "(" + result + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerInteractions(): " + e);
    }

    return result;
  }
  
  /**
   * Query handler for iq_licenses
   * @return JSONP or Error
   */
  private String licenses(String callback) {
    final String error = "ERROR: Not Available";
    String result = error;
    
    try {
      // Reload the current license information
      LicenseManager.getInstance().loadIQLicenseData(logger);
      
      // Count current usage
      countSeatsInUse2();

      // Two rows, single first and multi second; each "_active" field repeats its temp or pool
      // count but as 0 once its expiry has passed or cannot be parsed.
      List<Map> licenses = new LinkedList<Map>();
            
      Map<String, String> m1 = new LinkedHashMap<String, String>();
      m1.put("srv_serial", LicenseManager.getInstance().getAuthKey());
      m1.put("license_type", "single");
      m1.put("perm", Integer.toString(LicenseManager.getInstance().getSingleUsers()));
      m1.put("temp", Integer.toString(LicenseManager.getInstance().getSingleTempUsers()));
      m1.put("temp_active", Integer.toString(licenseCountIfValid(LicenseManager.getInstance().getSingleTempUsers(),LicenseManager.getInstance().getSingleExpiry())));
      m1.put("expire", LicenseManager.getInstance().getSingleExpiry());
      m1.put("pool", Integer.toString(LicenseManager.getInstance().getTempSingleUsers()));
      m1.put("pool_active", Integer.toString(licenseCountIfValid(LicenseManager.getInstance().getTempSingleUsers(),LicenseManager.getInstance().getTempSingleExpiry())));
      m1.put("pool_expire", LicenseManager.getInstance().getTempSingleExpiry());
      m1.put("using_single", Integer.toString(getSingleSessionsInUse()));
      // The single row reports no multi usage; single sessions that spill past the single seats
      // appear in the multi row instead.
      m1.put("using_multi", "0");
      
      Map<String, String> m2 = new LinkedHashMap<String, String>();
      m2.put("srv_serial", LicenseManager.getInstance().getAuthKey());
      m2.put("license_type", "multi");
      m2.put("perm", Integer.toString(LicenseManager.getInstance().getMultiUsers()));
      m2.put("temp", Integer.toString(LicenseManager.getInstance().getMultiTempUsers()));
      m2.put("temp_active", Integer.toString(licenseCountIfValid(LicenseManager.getInstance().getMultiTempUsers(),LicenseManager.getInstance().getMultiExpiry())));
      m2.put("expire", LicenseManager.getInstance().getMultiExpiry());
      m2.put("pool", Integer.toString(LicenseManager.getInstance().getTempMultiUsers()));
      m2.put("pool_active", Integer.toString(licenseCountIfValid(LicenseManager.getInstance().getTempMultiUsers(),LicenseManager.getInstance().getTempMultiExpiry())));
      m2.put("pool_expire", LicenseManager.getInstance().getTempMultiExpiry());
      // Overflow single sessions are shown next to the multi sessions in the multi row.
      m2.put("using_single", Integer.toString(getOverflowSessions()));
      m2.put("using_multi", Integer.toString(getMultiSessionsInUse()));
      
      licenses.add(m1);
      licenses.add(m2);

      String json = "{\"data\":" + JSONValue.toJSONString(licenses) + "}";
      result = callback + "(" + json + ")";

    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerLicenses(): " + e);
      result = "ERROR: " + e;
    }
    
    return result;
  }
  
  /**
   * Query handler for iq_license_history
   * @param licenseType single or multi
   * @param span historical span
   * @return JSONP or Error
   */
  private synchronized String licenseHistory(String callback, String licenseType, String span) {
    final String error = "ERROR: Not Available";
    String result = error;
    
    try {
      String data = UsageTracker.getInstance().getLicenseHistory(logger, callback, licenseType, span);
      result = callback + "(" + data + ")";       
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerLicenseHistory(): " + e);
      result = "ERROR: " + e;
    }
   
    return result;
  }
  
  /**
   * Query handler for iq_currentsessions
   * @param callback JSONP callback name
   * @return JSONP or Error
   */
  private String currentSessions(String callback) {
    final String error = "ERROR: Not Available";
    String result = error;

    try {
      // Count current usage
      countSeatsInUse2();

      // Uses the same counters as licenses() but without reloading license data first, so the seat
      // split rests on whatever license data was loaded last.
      Map<String, String> m1 = new LinkedHashMap<String, String>();
      m1.put("single_single", Integer.toString(getSingleSessionsInUse()));
      m1.put("single_multi", Integer.toString(getOverflowSessions()));
      m1.put("multi_multi", Integer.toString(getMultiSessionsInUse()));

      String temp = JSONValue.toJSONString(m1);
      String json = "{\"data\":[" + temp + "]}";
      result = callback + "(" + json + ")";

    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerSessionsCurrent(): " + e);
      result = "ERROR: " + e;
    }

    return result;
  }
  
  /**
   * Query handler for svrstatus
   * @param authenticated true for the user has a valid authentication cookie, false otherwise
   * @return JSONP or Error
   */
  private String statistics(String callback, boolean authenticated) {
    String result = "";
    
    // Calculate how long we've been running
    long upTime = System.currentTimeMillis() - config.getStartTime();
    // Uptime is broken down by integer division: 90,061,000 ms gives 1 day leaving 3,661,000, then
    // 1 hour leaving 61,000, then 1 minute and 1 second, reported as "1:1:1:1" with no zero
    // padding.
    long days = upTime / (long)86400000;
    upTime = upTime - (days * (long)86400000);
    long hours = upTime / (long)3600000;
    upTime = upTime - (hours * (long)3600000);
    long minutes = upTime / (long)(1000 * 60);
    upTime = upTime - (minutes * (long)(1000 * 60)); 
    long seconds = upTime / (long)(1000);
    
    try {
      Map<String, String> m1 = new LinkedHashMap<String, String>();      
      m1.put("srv_name", config.getServerDisplayName());           // display name
      m1.put("srv_serial", config.getServerName());                // server name
      m1.put("srv_version", config.getProductVersion() + " " + "Build" + " " + config.getProtocolVersion());
      m1.put("srv_os", System.getProperty("os.name"));
      m1.put("srv_osver", System.getProperty("os.version"));     
      m1.put("java_ver", System.getProperty("java.version"));
      m1.put("connections", Integer.toString(config.getActiveSessionCount()));
      m1.put("uptime", new String(days + ":" + hours + ":" + minutes + ":" + seconds));
      // Tells the dashboard whether the caller's cookie was valid; this endpoint itself needs no
      // login.
      m1.put("auth", new Boolean(authenticated).toString());
      
      String data = JSONValue.toJSONString(m1);
      data = "{\"data\":[" + data + "]}";
      result = callback + "(" + data + ")";
      
      // A value of 2 from config.getMaxIdleTime() turns on the detailed log lines here and
      // elsewhere, while any value above 0 turns on the per-request start and end lines in
      // IQHandler.
      if (config.getMaxIdleTime() == 2) logger.send_to_log("Server Statistics returns auth = " + authenticated);
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerStatistics(): " + e);
    } 
    
    return result;
  }
  
  /**
   * Send a test alert email
   */
  protected void sendTestEmail() {
    try {
      // The mail is sent on a new EmailProcessor thread, so this returns at once; mail errors are
      // logged by that thread, and nothing is sent unless config.isClientAuthenticated() is true
      // when it runs.
      new EmailProcessor("Acme iQ Test Alert Email", "This is only a test alert email from " + config.getServerDisplayName() + ".").start();
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerTestEmail(): " + e);
    }    
  }
    
  /**
   * Query handler for iq_login
   * @param remoteAddr ip address of the user that is attempting to authenticate
   * @param userID the user id of the user that is attempting to authenticate
   * @param password password to use for authentication
   * @return JSONP or Error
   */
  private String authentication(String callback, String remoteAddr, String userID,
                                String password) {
    String result = "";
    
    try {
      // Authenticate the user credentials
      String answer = AdminDatabase.getInstance().authenticateUser2(userID, password, remoteAddr);
      // The answer starts with a code: "A~" accepted, "X~" expired password, "E~" failure with a
      // reason text. Any other prefix leaves result empty, so the client gets callback() with no
      // argument.
      if (answer.startsWith("A~")) {
        // Are we the Master Administrator?
        if (userID.toLowerCase(Locale.US).equals("administrator")) {
          // The user id "administrator", in any letter case, is accepted without the per-user
          // access check below.
          result = "{\"data\":[{\"authentication\":\"true\",\"description\":\"Master Administrator\"}]}";
        } else {
          result = "{\"data\":[{\"authentication\":\"false\"}]}";

          // Does the user meet iQ server access requirements?
          String userData = AdminDatabase.getInstance().getUserAccountInfo2(userID);
          if (!userData.startsWith("ERROR:")) {
            // Fields 4 and 5 hold two token strings and field 6 an optional description; empty
            // fields are padded with a space first because split drops trailing empty strings and
            // these fields are read by position.
            String[] userInfo = userData.replace("~~", "~ ~").split("~");
            String iqAuth = userInfo[4];
            String worker = userInfo[5];
            // The access flag is the character at index 95 of the first token; 'G' defers to index
            // 95 of the second token, and a token of 95 characters or fewer counts as 'N'. Only
            // 'Y' grants access.
            char checkChar = 'N';
            // If System Token at position 95 is G, then check group
            if (iqAuth.length() > 95) {
              checkChar = iqAuth.charAt(95);
              if (checkChar == 'G') {
                if (worker.length() > 95) {
                  checkChar = worker.charAt(95);
                } else {
                  checkChar = 'N';
                }
              }
            }
            // Are we authorized for iQ use?
            if (checkChar == 'Y') {
              String description = userID;
              if (userInfo.length > 6) {
                description = userInfo[6];
              }
              // Double quotes become single quotes because the description is pasted into
              // hand-built JSON text.
              description = description.replace('\"','\'');
              result = "{\"data\":[{\"authentication\":\"true\",\"description\":\"" + description + "\"}]}";
            } else {
              // No access is allowed
              result = "{\"data\":[{\"authentication\":\"denied\"}]}";
            }
          } else {
            result = "{\"data\":[{\"authentication\":\"error\"}]}";
          }
        }
      } else if (answer.startsWith("X~")) {
        // Password has expired
        result = "{\"data\":[{\"authentication\":\"expired\"}]}";
      } else if (answer.startsWith("E~")) {
        // Authentication failure due to user issues
        if (answer.endsWith("User is Disabled")) {
          // The reason text is matched literally: "User is Disabled" at the end, "Invalid User ID
          // or Password" anywhere; any other reason reports an error.
          result = "{\"data\":[{\"authentication\":\"disabled\"}]}";
        } else if (answer.contains("Invalid User ID or Password")) {
          result = "{\"data\":[{\"authentication\":\"false\"}]}";
        } else {
          // Authentication is not available
          result = "{\"data\":[{\"authentication\":\"error\"}]}";
        }
      }

      // The login handler searches this string for "authentication":"true" to decide whether to
      // issue a signed cookie, so the JSON spelling above must keep matching that check.
      result = callback + "(" + result + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerAuthentication(): " + e);
    }
    
    return result;
  }
  
  /**
   * Query handler for iq_query
   * @param select the select command to perform
   * @return JSONP or Error
   */
  private String query(String callback, String select) {
    String result = "";
    
    try {      
      // The select text from the request is passed to UsageTracker.runIQQuery as given; an
      // exception yields an empty body.
      result = UsageTracker.getInstance().runIQQuery(logger, select);
      result = callback + "(" + result + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerQuery(): " + e);
    }
    
    return result;
  }
  
  /**
   * Query handler for iq_worker_analysis
   * @param span historical span
   * @return JSONP or Error
   */
  private synchronized String workerAnalysis(String callback, String worker, String span) {
    final String error = "ERROR: Not Available";
    String result = error;
    
    try {
      // Same wrapping and locking as the other history queries; the worker value comes from the
      // "type" request parameter.
      String data = UsageTracker.getInstance().getWorkerAnalysis(logger, callback, worker, span);
      result = callback + "(" + data + ")";
    } catch (Exception e) {
      logger.system_out_write("Exception in iqServerWorkerAnalysis(): " + e);
      result = "ERROR: " + e;
    }
    
    return result;
  }
  
  /**
   * Start the server main loop
   */
  public void run() {
    try {
      // The log file lives under "logs/" relative to the working directory, with its size limit
      // taken from the main configuration's logger.
      logger = new TalteLorLogger("logs/" + "TalteLorIQServer.log", true, config.getLogger().getMaxLogSize()); 
      logger.send_to_log("--------------------------------------");      
      logger.send_to_log("Acme iQ Tech Preview Starting...");
      
      // Start the interval thread
      intervalProcessor = new IntervalProcessor();
      // The interval thread runs on its own schedule whether or not Jetty starts; it checks
      // config.isLogToFile() itself before doing any work.
      intervalProcessor.start();
          
      // Start the server
      runServerLoop(); 
    } catch(IOException e) {
      // Printed to standard output because logger may not exist yet when the failure happens.
      System.out.print("IOException in TalteLorIQServer.run(): " + e);
    } catch(Exception e) {
      System.out.print("Exception in TalteLorIQServer.run(): " + e);
    }
  }
    
  /**
   * Restart the server
   */
  public boolean restartServer() {
    logger.send_to_log("-------------------------------------------");
    logger.send_to_log("Acme iQ Tech Preview is restarting...");
    // Cleared so that, once Jetty stops and join returns, the loop builds a new server instead of
    // exiting.
    stopRequested = false;
    
    try {
      // When disabled or in error no Jetty is running; the loop is in its hourly sleep and checks
      // the configuration again when that sleep ends.
      if (inError || disabled) {
        // Don't need to perform the stop processing as we are not running
      } else {
        // Stopping makes join() in runServerLoop return; the loop then waits for the stop to
        // finish and builds a new server from the current configuration.
        jettyServer.stop();
      }
    } catch (Exception e) {
      logger.system_out_write("Exception in serverRestart(): " + e);
      // A failed stop marks the server in error, so the next loop pass sleeps instead of starting
      // Jetty.
      inError = true;
    } finally {
      // With an error or disabled is hopefully configuration related
      if (inError || disabled) return false;
      else return true;
    }    
  }
  
  /**
   * Main loop to keep the server alive
   */
  private void runServerLoop() {
    // Each pass is in one of three states, disabled, in error, or running Jetty until it stops;
    // the loop exits only when stopRequested is true at the end of a pass.
    do {
      try {
        // Reset on every pass so that enabling the server in the configuration takes effect at the
        // next check.
        disabled = false;
        
        // Are we disabled?
        if (config.isLogToFile() == false) {
          disabled = true;
          logger.send_to_log("Acme iQ Tech Preview is disabled, waiting for configuration change...");
          // An interrupt ends this hourly sleep early; the InterruptedException handler clears
          // inError and the next pass checks the configuration at once.
          Thread.sleep(60 * 60 * 1000L);
          
        } else if (inError) {
          // Are we waiting for an invalid configuration to be fixed?
          logger.send_to_log("Acme iQ Tech Preview is in error, waiting for configuration change...");
          // Same hourly wait while in error; only an interrupt or the end of the sleep leads to
          // another attempt, and the flag stays set unless the sleep was interrupted.
          Thread.sleep(60 * 60 * 1000L);
          
        } else {
          // Let's start the server
          String ip = config.getUserFilter();
          // An IP of "*ALL" listens on every interface; any other text is passed to
          // InetSocketAddress as a host name or address.
          int port = config.getDefaultPort();
          
          // Should we use HTTPS?
          if (config.isAlertsOnError()) {
            logger.send_to_log("Acme iQ Tech Preview is configured for HTTPS and will be listening on IP " + ip + " Port " + port);
            
            // HTTPS uses one ServerConnector with TLS handled by SslConnectionFactory in front of
            // an HTTP/1.1 connection factory.
            jettyServer = new Server();
            
            SslContextFactory sslContextFactory = new SslContextFactory.Server();
            sslContextFactory.setKeyStorePath(keyStoreFile);
            sslContextFactory.setKeyStorePassword(keyStorePassword);
            sslContextFactory.setTrustStorePath(trustStoreFile);
            sslContextFactory.setTrustStorePassword(trustStorePassword);
            
            // HTTPS Configuration
            HttpConfiguration httpConfig = new HttpConfiguration();
            httpConfig.setSecureScheme("https");
            httpConfig.setSecurePort(port);
            httpConfig.setOutputBufferSize(32768);
            if (!ip.equals("*ALL")) {
              httpConfig.setLocalAddress(new InetSocketAddress(ip, port));
            }
            
            // The HTTPS configuration copies the base one and adds SecureRequestCustomizer, which
            // marks requests as secure and adds a Strict-Transport-Security header with a max age
            // of 2000 seconds that covers subdomains.
            HttpConfiguration httpsConfig = new HttpConfiguration(httpConfig);
            SecureRequestCustomizer src = new SecureRequestCustomizer();
            src.setStsMaxAge(2000);
            src.setStsIncludeSubDomains(true);
            httpsConfig.addCustomizer(src);
            
            // HTTPS Connector
            ServerConnector sc = new ServerConnector(jettyServer,
                                                     new ConnectionFactory[] {
                                                       new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                                                       new HttpConnectionFactory(httpsConfig) });
            sc.setPort(port);
            // Idle connections are closed after 500,000 ms, a little over eight minutes.
            sc.setIdleTimeout(500000L);
            jettyServer.setConnectors(new Connector[] { sc });
            
          } else {
            logger.send_to_log("Acme iQ Tech Preview is configured for HTTP and will be listening on IP " + ip + " Port " + port);
            if (ip.equals("*ALL")) {
              // Server(int) listens on the port on all interfaces.
              jettyServer = new Server(port);
            } else {
              InetSocketAddress inet = new InetSocketAddress(ip, port);
              jettyServer = new Server(inet);
            }
          }
          
          // Handler for data requests
          IQHandler iqHandler = new IQHandler();
          
          // ResourceHandler to serve up our static resources (js,css,html)
          ResourceHandler resourceHandler = new ResourceHandler();
          // Directory listings are off; a request for a directory serves its index.html when there
          // is one.
          resourceHandler.setDirectoriesListed(false);
          resourceHandler.setWelcomeFiles(new String[]{ "index.html" });
          
          // Check if the static content is packaged in the JAR or in the 'iq' folder
          URL quUrl = this.getClass().getClassLoader().getResource("iq");
          // Static files come from an "iq" resource on the classpath, such as one packed in the
          // JAR, when it exists; otherwise from an "iq" folder relative to the working directory.
          if (quUrl != null) {
            resourceHandler.setResourceBase(quUrl.toExternalForm());
            logger.send_to_log("Acme iQ Tech Preview using iQ JAR for static content");
          } else {
            resourceHandler.setResourceBase("iq");
            logger.send_to_log("Acme iQ Tech Preview using 'iq' folder for static content");
          }
          
          // Handlers for the data and resource server requests
          HandlerList handlers = new HandlerList();
          // HandlerList passes each request to these handlers in turn until one marks it handled,
          // so IQHandler goes first and leaves unknown targets and requests without a valid
          // callback to ResourceHandler, with DefaultHandler answering whatever remains.
          handlers.setHandlers(new Handler[] { iqHandler, resourceHandler,
                                               new DefaultHandler() });          
          jettyServer.setHandler(handlers);
          
          // Start the server
          inError = false;
          jettyServer.start();
          
          // Server is now ready
          logger.send_to_log("Acme iQ Tech Preview is ready");
          // join() blocks this thread until Jetty stops, which is how restartServer and stopServer
          // end a pass.
          jettyServer.join();
          
          // After join returns, waits in 100 ms steps until the stop has finished, so the old
          // server has released its connectors before a new one is built.
          while (jettyServer.isStopping()) {
            try { Thread.sleep(100L); } catch (Exception e) {}    
          }          
        }
      } catch (InterruptedException e) {
        // Comes from an interrupted sleep or join; the pass ends without marking an error.
        logger.system_out_write("serverRun() thread has been interrupted...");
        inError = false;
      } catch (Exception e) {
        logger.system_out_write("Exception in serverRun(): " + e);
        // Any other failure, such as a bad address or keystore, puts the loop into the hourly
        // error wait.
        inError = true;
      } catch (Error e) {
        // Errors are caught as well, so a failure in Jetty setup leaves the loop alive in the
        // error state.
        logger.system_out_write("Error in serverRun(): " + e);
        inError = true;     
      }
    } while (!stopRequested);
    
    logger.send_to_log("Acme iQ Tech Preview Ended");
  }
    
  /**
   * Stop the server
   * @return true if stopped or already stopped, false if error
   */
  public boolean stopServer() {
    logger.send_to_log("Acme iQ Tech Preview stop requested");
    // Set before stopping Jetty so the loop exits once join returns instead of building a new
    // server.
    stopRequested = true;
    
    try {
      // No Jetty is running when disabled or in error, so stop is skipped; in that case the loop
      // exits only when its current hourly sleep ends.
      if (!inError && !disabled) jettyServer.stop();
      
      if (intervalProcessor != null) {
        logger.send_to_log("Acme iQ Terminating iQInterval");
        // Clearing the flag ends the interval loop and the interrupt wakes it from its five-minute
        // sleep; this thread then polls every 10 ms until the interval thread has ended.
        intervalProcessor.running = false;
        intervalProcessor.interrupt();
        
        // Wait for thread to end
        while (intervalProcessor.isAlive()) Thread.sleep(10L);
      }
    } catch (Exception e) {
      logger.system_out_write("Exception in serverStop(): " + e);
      inError = true;
    } finally {
      // With an error or disabled is hopefully configuration related
      if (inError || disabled) return false;
      else return true;
    }
  }
  
  /**
   * Main processor for email alerts
   */  
  public class EmailProcessor extends Thread {
    private String subject = "";
    private String body = "";
    
    /**
     * Subject and body are fixed when the thread is created; run() sends them once and the thread
     * ends.
     */
    public EmailProcessor(String subject, String body) {
      super("Acme iQ Tech Preview Email Processor");
      this.subject = subject;
      this.body = body;
    }
    
    private void sendAlertEmail() {
      // SMTP settings are read each time a mail is sent, so changes apply to the next alert;
      // smtp_auth and smtp_debug count as true only for the exact text "true".
      String smtpHost = config.getSmtpProperty("smtp_host", "");
      String smtpFromAddress = config.getSmtpProperty("smtp_fromaddress", "");
      boolean smtpAuth = config.getSmtpProperty("smtp_auth", "false").equals("true") ? true : false;
      String smtpUser = config.getSmtpProperty("smtp_user", "");
      String smtpPassword = config.getSmtpProperty("smtp_password", "");
      boolean smtpDebug = config.getSmtpProperty("smtp_debug", "false").equals("true") ? true : false;
      
      try {
        Properties props = new Properties();
        // The mail.from property is what msg.setFrom() with no argument uses as the sender
        // address.
        props.put("mail.smtp.host", smtpHost);
        props.put("mail.from", smtpFromAddress);
        if (smtpAuth) props.put("mail.smtp.auth", "true");
        
        // A new session per mail, rather than the shared default session, so each send uses the
        // settings just read.
        Session session = Session.getInstance(props, null);
        session.setDebug(smtpDebug);
        session.setDebugOut(null);
        
        MimeMessage msg = new MimeMessage(session);
        msg.setFrom();
        String alertRecipients = config.getAlertRecipients();
        // The recipient string is parsed as a comma-separated address list; when it is empty
        // nothing is sent and a note is logged instead.
        if (alertRecipients.length() > 0) {
          msg.setRecipients(Message.RecipientType.TO, alertRecipients);
          msg.setSubject(subject);
          msg.setSentDate(new Date());
          msg.setText(body);

          // With authentication the transport is connected with the configured user and password;
          // otherwise Transport.send opens and closes its own connection.
          if (smtpAuth) {
            Transport transport = session.getTransport("smtp");
            transport.connect(smtpUser, smtpPassword);
            transport.sendMessage(msg, msg.getAllRecipients());
            transport.close();
            transport = null;
          } else {
            Transport.send(msg);
          }
        } else {
          logger.send_to_log("iqSendAlert() found that no Alert Recipients have been defined.");
        }
        msg = null;
        session = null;
        props = null;
      } catch (MessagingException e) {
        logger.system_out_write("iqSendAlert() MessagingException send failed:" + e);
      } catch (Exception e) {
        logger.system_out_write("iqSendAlert() Exception: " + e);
      }
    }
    
    public void run() {
      // The enable flag is checked on this thread at send time; processAlerts checks it before
      // starting the thread, while sendTestEmail relies on this check alone.
      if (config.isClientAuthenticated()) {
        sendAlertEmail();
      } else {
        logger.send_to_log("Acme iQ Alert Email Processing is disabled.");
      }
    }
  }
  
  /**
   * The Interval Processor is used to periodically store data into the database
   * or send alerts to the administrator. This processor runs every 5 minutes or 300,000ms.
   */
  protected class IntervalProcessor extends Thread {
    /**
     * Target time from one pass start to the next; run() subtracts the time spent processing from
     * the following wait.
     */
    private int intervalMillis = 300000;  // 300000 ms = 5 minutes
    /**
     * volatile so that the write made by stopServer on another thread is seen by this loop.
     */
    private volatile boolean running = true;    
    
    /**
     * Constructor
     */
    public IntervalProcessor() {
      super("Acme iQ Tech Preview Interval Processor");
    }
    
    /**
     * Query the latest alert date for a specified alert
     */
    private synchronized Date queryDate(String Category, String AlertName, String AlertScope) {
      // UsageTracker returns the latest alert date as yyyy-MM-dd text; a null, empty, "ERROR:" or
      // unparsable answer becomes 1 ms after the epoch, which is before today, so the caller
      // treats the alert as not yet sent today.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      
      Date lastDate = new Date(1);
      String latest = UsageTracker.getInstance().getLatestAlertDate(logger, Category, AlertName, AlertScope);
      
      if (latest != null && latest.length() > 0 && !latest.startsWith("ERROR:")) {
        try {
          lastDate = sdf.parse(latest);
        } catch (Exception e) {
          lastDate = new Date(1);
        }
      }
      
      return lastDate;
    }
    
    /**
     * Check period interval processing
     */
    private void processActivityInterval(Date now) {
      // The current activity is recorded first and old rows are purged after; a failure is logged
      // and does not stop the alert step that follows.
      try {
        // Record current activity
        UsageTracker.getInstance().addIQActivityInterval2(logger, now);
        
        // Purge any activities past the retention point
        UsageTracker.getInstance().purgeIQActivityInterval(logger);
      } catch (Exception e) {
        logger.system_out_write("processIQActivityInterval() Exception: " + e);
      }
    }
    
    /**
     * Check for alerts
     */
    private void processAlerts() {
      try {
        // Expiry texts use MM/dd/yy and parse to midnight of their day.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy");
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // currentDate is today's midnight and checkDate that midnight plus 8 days, so the strict
        // after and before tests select expiries 1 to 7 days ahead; an expiry due today or one
        // that cannot be parsed raises no alert.
        Date currentDate = cal.getTime();
        cal.add(Calendar.DAY_OF_MONTH,8);
        Date checkDate = cal.getTime();
        String expirationDate = null;
        Date exirationDate = null;
        
        String category = "Licensing";
        String alertName = "Temporary License Expiration";
        String alertScope = "";
        
        // Check single license expiration
        expirationDate = LicenseManager.getInstance().getSingleExpiry();
        // An empty expiry is skipped.
        if (expirationDate.length() > 0) {
          Date expirationDateD = null;
          try {
            expirationDateD = sdf.parse(expirationDate);
          } catch (Exception e) {
            expirationDateD = new Date(1);
          }
                    
          // Is it time to alert?
          if (expirationDateD.after(currentDate) && expirationDateD.before(checkDate)) {
            // Any TE Licenses?
            if (LicenseManager.getInstance().getSingleTempUsers() > 0) { 
              
              // Check if it was already alerted on today
              alertScope = "Single Session";
              // An alert is raised at most once per calendar day per scope: only when the last
              // stored alert date for this name and scope is before today's midnight.
              Date lastDate = queryDate(category, alertName, alertScope);
              if (lastDate.before(currentDate)) {
                String alertBody = "Temporary license for " +
                                   LicenseManager.getInstance().getSingleTempUsers() + 
                                   " Single Session TE Licenses is due to expire on " + 
                                   expirationDate;
                // The alert is stored and logged on every match, and mailed only when
                // config.isClientAuthenticated() is true.
                UsageTracker.getInstance().addIQAlerts2(logger, category, alertName, alertBody);
                logger.send_to_log(alertBody);
                
                if (config.isClientAuthenticated()) {
                  new EmailProcessor("Acme iQ Tech Preview Alert - " + category + " - " + alertName, "Alert from " + config.getServerDisplayName() + ": " + alertBody).start();
                }
              }
            }
          }
        }
        
        // Check multi license expiration
        expirationDate = LicenseManager.getInstance().getMultiExpiry();
        // Multi temporary licenses are handled exactly like single ones, with scope "Multi
        // Session".
        if (expirationDate.length() > 0) {
          Date expirationDateD = null;
          try {
            expirationDateD = sdf.parse(expirationDate);
          } catch (Exception e) {
            expirationDateD = new Date(1);
          }
                    
          // Is it time to alert?
          if (expirationDateD.after(currentDate) && expirationDateD.before(checkDate)) {
            // Any TE Licenses?
            if (LicenseManager.getInstance().getMultiTempUsers() > 0) { 
              
              // Check if it was already alerted on today
              alertScope = "Multi Session";
              Date lastDate = queryDate(category, alertName, alertScope);
              if (lastDate.before(currentDate)) {
                String alertBody = "Temporary license for " +
                                   LicenseManager.getInstance().getMultiTempUsers() +
                                   " Multi Session TE Licenses is due to expire on " +
                                   expirationDate;
                UsageTracker.getInstance().addIQAlerts2(logger, category, alertName, alertBody);
                logger.send_to_log(alertBody);
                
                if (config.isClientAuthenticated()) {
                  new EmailProcessor("Acme iQ Tech Preview Alert - " + category + " - " + alertName, "Alert from " + config.getServerDisplayName() + ": " + alertBody).start();
                }
              }
            }
          }
        }
        
        // Pool licenses use a shorter window: midnight plus 4 days selects expiries 1 to 3 days
        // ahead, while currentDate keeps the value computed at the start of this method.
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DAY_OF_MONTH,4);
        checkDate = cal.getTime();
        
        // A different alert name under the same category, so queryDate tracks pool alerts apart
        // from temporary license alerts.
        alertName = "Pool License Expiration";

        // Check single pool expiration
        expirationDate = LicenseManager.getInstance().getTempSingleExpiry();
        if (expirationDate.length() > 0) {
          Date expirationDateD = null;
          try {
            expirationDateD = sdf.parse(expirationDate);
          } catch (Exception e) {
            expirationDateD = new Date(1);
          }
                    
          // Is it time to alert?
          if (expirationDateD.after(currentDate) && expirationDateD.before(checkDate)) {
            // Any Pool Licenses?
            if (LicenseManager.getInstance().getTempSingleUsers() > 0) { 
              
              // Check if it was already alerted on today
              alertScope = "Single Session";
              Date lastDate = queryDate(category, alertName, alertScope);
              if (lastDate.before(currentDate)) {
                String alertBody = "Pool license for " +
                                   LicenseManager.getInstance().getTempSingleUsers() + 
                                   " Single Session TE Licenses is due to expire on " + 
                                   expirationDate;
                UsageTracker.getInstance().addIQAlerts2(logger, category, alertName, alertBody);
                logger.send_to_log(alertBody);
                
                if (config.isClientAuthenticated()) {
                  new EmailProcessor("Acme iQ Tech Preview Alert - " + category + " - " + alertName, "Alert from " + config.getServerDisplayName() + ": " + alertBody).start();
                }
              }
            }
          }
        }
        
        // Check multi pool expiration
        expirationDate = LicenseManager.getInstance().getTempMultiExpiry();
        // Multi pool licenses are handled exactly like single pool ones, with scope "Multi
        // Session".
        if (expirationDate.length() > 0) {
          Date expirationDateD = null;
          try {
            expirationDateD = sdf.parse(expirationDate);
          } catch (Exception e) {
            expirationDateD = new Date(1);
          }
                    
          // Is it time to alert?
          if (expirationDateD.after(currentDate) && expirationDateD.before(checkDate)) {
            // Any Pool Licenses?
            if (LicenseManager.getInstance().getTempMultiUsers() > 0) { 
              
              // Check if it was already alerted on today
              alertScope = "Multi Session";
              Date lastDate = queryDate(category, alertName, alertScope);
              if (lastDate.before(currentDate)) {
                String alertBody = "Pool license for " +
                                   LicenseManager.getInstance().getTempMultiUsers() +
                                   " Multi Session TE Licenses is due to expire on " +
                                   expirationDate;
                UsageTracker.getInstance().addIQAlerts2(logger, category, alertName, alertBody);
                logger.send_to_log(alertBody);
                
                if (config.isClientAuthenticated()) {
                  new EmailProcessor("Acme iQ Tech Preview Alert - " + category + " - " + alertName, "Alert from " + config.getServerDisplayName() + ": " + alertBody).start();
                }
              }
            }
          }
        }
                
        // Purge any alerts past the retention point
        UsageTracker.getInstance().purgeIQAlerts(logger);
      } catch (Exception e) {
        logger.system_out_write("processIQAlert() Exception: " + e);
      }
    }
        
    /**
     * Check period interval processing
     */
    private void processInterval(Date now) {
      // License data is reloaded before the seat count because countSeatsInUse2 reads seat totals
      // from LicenseManager; the recorded row keeps permanent counts as loaded and stores expired
      // temporary or pool counts as 0 through licenseCountIfValid.
      try {
        // Reload the current license information
        LicenseManager.getInstance().loadIQLicenseData(logger);
        
        // Count current usage
        countSeatsInUse2();
                
        // Count workers currently connected to the server          
        config.countIqWorkers(logger);         
        
        // Record current interval
        UsageTracker.getInstance().addIQInterval2(logger, now,
                                          LicenseManager.getInstance().getSingleUsers(),
                                          licenseCountIfValid(LicenseManager.getInstance().getSingleTempUsers(), LicenseManager.getInstance().getSingleExpiry()),
                                          licenseCountIfValid(LicenseManager.getInstance().getTempSingleUsers(), LicenseManager.getInstance().getTempSingleExpiry()),
                                          LicenseManager.getInstance().getMultiUsers(),
                                          licenseCountIfValid(LicenseManager.getInstance().getMultiTempUsers(), LicenseManager.getInstance().getMultiExpiry()),
                                          licenseCountIfValid(LicenseManager.getInstance().getTempMultiUsers(), LicenseManager.getInstance().getTempMultiExpiry()),
                                          getSingleSessionsInUse(),
                                          getOverflowSessions(),
                                          getMultiSessionsInUse(),
                                          config.getReconnectDelay(),
                                          config.getCheckInterval(),
                                          config.getHeartbeatInterval(),
                                          config.getStatusInterval(),
                                          config.getPollInterval(),
                                          config.getRetryDelay());
        
        // Purge any intervals past the retention point
        UsageTracker.getInstance().purgeIQInterval(logger);
      } catch (Exception e) {
        logger.system_out_write("processIQInterval() Exception: " + e);
      }
    }
    
    /**
     * Wait for the interval processor to expire
     */
    public void run() {      
      logger.send_to_log("Acme iQ Interval thread starting");      
      // Holds the previous pass duration, 0 on the first pass, so the first wait is a full five
      // minutes. Example: a pass of 1,200 ms makes the next wait 298,800 ms, keeping pass starts
      // about five minutes apart.
      long processingTime = 0L;

      try {
        while (running) {
          // Wait for the next interval
          waitAwhile(intervalMillis - processingTime);
          // Reused as this pass's start timestamp and turned into its duration after processing.
          processingTime = System.currentTimeMillis();
          // Checked after waking because stopServer interrupts the sleep; continue then tests
          // running again and leaves the loop.
          if (!running) continue;

          // Perform any interval processing, if needed
          if (config.isLogToFile()) {
            // One Date is shared by the interval and activity records so both carry the same
            // timestamp.
            Date now = new Date();
            
            // Process any current interval data
            processInterval(now);
            
            // Process any current interval activity
            processActivityInterval(now);
            
            // Process any alerts
            processAlerts();
          }

          // Get the processing time of this interval
          processingTime = System.currentTimeMillis() - processingTime;
          if (config.getMaxIdleTime() == 2) logger.send_to_log("Acme iQ Interval completed processing in " + processingTime + "ms.");

          // If we processed too long reset the process time 
          // to continue with the current requested wait time
          if (processingTime > intervalMillis) {
            // A pass longer than the interval would make the next wait negative, and Thread.sleep
            // throws IllegalArgumentException for negative values, which would end this loop;
            // resetting to 0 waits one full interval instead.
            processingTime = 0L;
          }
        }
      } catch (Exception e) {
        // An exception escaping a pass ends the thread; each processing step catches and logs its
        // own exceptions.
        logger.system_out_write("TalteLorIQInterval.run() Exception: " + e);
      }

      logger.send_to_log("Acme iQ Interval thread ending");
    }
        
    /**
     * Wait for the specified number of milliseconds
     * @param milliseconds
     */
    private void waitAwhile(long milliseconds) {
      try {
        // An interrupt is logged and swallowed; the caller decides what to do through the running
        // flag.
        Thread.sleep(milliseconds);
      } catch (InterruptedException e) {
        logger.system_out_write("TalteLorIQInterval.waitAwhile(" + milliseconds + ") interrupted");
      }
    }
  }
  
  /**
   * This class implements the Jetty logger for traceability
   */
  public class JettyLogger implements Logger {    
    @Override
    public String getName() {
      return "Acme iQ Jetty Logger";
    }

    @Override
    public boolean isDebugEnabled() {
      // Debug output is always reported as off and the debug methods discard their input.
      return false;
    }

    @Override
    public void setDebugEnabled(boolean enabled) {      
    }

    @Override
    public void info(String msg, Object... args) {
      // Messages are dropped while logger is null, which is the case until run() has created it.
      if (logger != null) {
        logger.system_out_write("IQJettyLogger.info(): " + formatMessage(msg, args));
      }
    }

    @Override
    public void info(Throwable thrown) {
      if (logger != null) {
        logger.system_out_write("IQJettyLogger.info(): " + thrown);
      }
    }

    @Override
    public void info(String msg, Throwable thrown) {
      if (logger != null) {
        // Only the throwable's message is logged, not its stack trace.
        logger.system_out_write("IQJettyLogger.info(): " + msg + ", " + thrown.getMessage());
      }
    }

    @Override
    public void debug(String msg, Object... args) {      
    }

    @Override
    public void debug(String msg, Throwable thrown) {    
    }

    @Override
    public void debug(Throwable thrown) {      
    }

    @Override
    public void debug(String msg, long value) {
    }

    @Override
    public void warn(String msg, Object... args) {
      if (logger != null) {
        logger.system_out_write("IQJettyLogger.warn(): " + formatMessage(msg, args));
      }
    }

    @Override
    public void warn(Throwable thrown) {
      if (logger != null) {
        logger.system_out_write("IQJettyLogger.warn(): " + thrown);
      }
    }

    @Override
    public void warn(String msg, Throwable thrown) {
      if (logger != null) {
        logger.system_out_write("IQJettyLogger.warn(): " + msg + ", " + thrown.getMessage());
      }
    }

    @Override
    public void ignore(Throwable thrown) {      
    }

    @Override
    public Logger getLogger(String name) {
      // Every named Jetty logger resolves to this one instance, so all Jetty output goes to the
      // same log.
      return this;
    }
    
    /**
     * Format a message into a string
     * @param msg0 the message template
     * @param msg1 the message elements
     * @return the formatted message
     */
    private String formatMessage(String msg0, Object[] msg1) {
      // String.valueOf turns a null template into the text "null".
      String msg2 = String.valueOf(msg0);
      String replace = "{}";
      
      StringBuilder builder = new StringBuilder();
      
      int index = 0;
      
      int len = msg1.length;
      // Each argument fills the next "{}" in order; once no placeholder is left, the argument is
      // appended after a space. Example: "a {} b" with 1 and 2 gives "a 1", then " b", " " and
      // "2", producing "a 1 b 2". Placeholders beyond the argument count stay as literal "{}".
      for (int i = 0; i < len; i++) {
        Object arg = msg1[i];
        int j = msg2.indexOf(replace, index);
        if (j < 0) {
          builder.append(msg2.substring(index));
          builder.append(" ");
          builder.append(arg);
          index = msg2.length();
        } else {
          builder.append(msg2.substring(index, j));
          builder.append(String.valueOf(arg));
          index = j + replace.length();
        }
      }
      
      // Appends the text after the last placeholder used, which is empty once index has reached
      // the end.
      builder.append(msg2.substring(index));
      
      return builder.toString();
    }
  }
  
  /**
   * This class implements the Jetty handler for web client REST API calls
   */
  public class IQHandler extends AbstractHandler {
    /**
     * Every known target follows one pattern: match the path case-insensitively, write JSONP or
     * the plain text "AUTHENTICATION ERROR", flush, log the end and mark the request handled. Any
     * other target stays unhandled and passes to the next handler in the list.
     */
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) 
                       throws IOException, ServletException {
      
      try {
        String callback = request.getParameter("callback");
        
        // Left unhandled until a known target matches, so a request without a callback, as static
        // file requests usually are, or with one containing anything but letters, digits,
        // underscore, dollar sign or dot falls through to the ResourceHandler.
        baseRequest.setHandled(false);
        // Only plain JSONP callback names are answered
        if (callback == null || !callback.matches("[\\w$.]+")) return;
        
        // Log the call unless it is for static files
        if (!target.endsWith(".js") && !target.endsWith(".json") && !target.endsWith(".css") &&
            !target.endsWith(".png") && !target.endsWith(".gif") && !target.endsWith(".jpg") && 
            !target.endsWith(".ico") && config.getMaxIdleTime() > 0) {
          // "(S)" marks the start of a logged request; the matching "(E)" lines mark its end.
          logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (S)");
        }
        
        if (target.equalsIgnoreCase("/svrstatus")) {
          // Server status is an open call and we can request if the current cookie is authenticated
          String data = statistics(callback, isAuthenticated(baseRequest, response, target));
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_logout")) {
          // Logout call and we simply delete the cookie
          Cookie[] cookies = baseRequest.getCookies();

          // Giving the received cookie a max age of 0 and sending it back tells the browser to
          // delete it.
          for (int i = 0; i < cookies.length; i++) {
            Cookie c = cookies[i];
            String n = c.getName();
            if (n.equals("IQAUTH")) {
              c.setMaxAge(0);
              response.addCookie(c);
              
              if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler has deleted the IQAUTH cookie.");              
              break;
            }
          }
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_login")) {
          // Login call which authenticates the user and sets the cookie
          String userID = request.getParameter("username");
          String password = request.getParameter("password");
          String remoteAddr = baseRequest.getRemoteAddr();
          
          // Authenticate the user credentials
          String data = authentication(callback, remoteAddr, userID, password);
          
          // Default cookie is deleted by the browser
          long loginTime = new Date().getTime();
          // The cookie starts as an unsigned timestamp with max age 0, so a failed login deletes
          // any IQAUTH cookie the browser held.
          Cookie c = new Cookie("IQAUTH", Long.toString(loginTime));
          c.setMaxAge(0);
          
          // If authenticated keep the cookie until the browser is closed
          if (data.contains("\"authentication\":\"true\"")) {
            // On success it carries the signed value and max age -1, making it a browser-session
            // cookie with no fixed expiry; the idle timeout is enforced by isAuthenticated
            // instead.
            c.setValue(authCookieValue(loginTime));
            c.setMaxAge(-1);
            if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler has authenticated the user and has added the IQAUTH cookie with a current session expiration of " + 
                                                                config.getExitCode() + " seconds.");
          }
          
          response.addCookie(c);        
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_activitydetails")) {
          // Query the recent activity of devices
          String data = "AUTHENTICATION ERROR";  
          // When the cookie check fails, protected endpoints return the plain text "AUTHENTICATION
          // ERROR", not JSONP.
          if (isAuthenticated(baseRequest, response, target)) {
            String part = request.getParameter("part"); 
            String filter = request.getParameter("category");
            String rowIndex = request.getParameter("type");
                        
            // The request parameters "part", "category" and "type" map onto activityDetails'
            // configuration, filter and rowIndex.
            data = activityDetails(callback, part, filter, rowIndex);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
         } else if (target.equalsIgnoreCase("/iq_activities")) {
          // Query the list of all activities
          String data = "AUTHENTICATION ERROR";  
          // This endpoint also requires a login here, although isAuthenticated skips the failure
          // log line for it.
          if (isAuthenticated(baseRequest, response, target)) data = activities(callback);
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_activity_history")) {
          // Query the activity history for a span
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) {
            String span = request.getParameter("span"); 
            data = activityHistory(callback, span);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_activity_performance")) {
          // Query the performance for a specific activity
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) {
            String span = request.getParameter("span"); 
            String activityName = request.getParameter("activity");
            data = activityPerformance(callback, span, activityName);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_alerts")) {
          // Query the recent alerts
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) data = alerts(callback);
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_query")) {
          // Run a select query
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) {
            String select = request.getParameter("select");                        
            data = query(callback, select);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_licenses")) {
          // Query the license information
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) data = licenses(callback);
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_license_history")) {
          // Query the history for the specific license type
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) {
            // Here "type" carries the license type, single or multi.
            String license = request.getParameter("type"); 
            String span = request.getParameter("span");
            data = licenseHistory(callback, license, span);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);
          
        } else if (target.equalsIgnoreCase("/iq_worker_analysis")) {
            // Query the history for the specific worker type
            String data = "AUTHENTICATION ERROR";  
            if (isAuthenticated(baseRequest, response, target)) {
              String worker = request.getParameter("type"); 
              String span = request.getParameter("span");
              data = workerAnalysis(callback, worker, span);
            }
            response.getWriter().write(data);
            response.flushBuffer();
            
            if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
            baseRequest.setHandled(true);
            
        } else if (target.equalsIgnoreCase("/iq_device_interaction")) {
            // Query the total user interaction of all active devices
            String data = "AUTHENTICATION ERROR";  
            if (isAuthenticated(baseRequest, response, target)) {
              data = interactions(callback);
            }
            response.getWriter().write(data);
            response.flushBuffer();
            
            if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
            baseRequest.setHandled(true);
                        
        } else if (target.equalsIgnoreCase("/iq_currentsessions")) {
            // Query the current session counts
          String data = "AUTHENTICATION ERROR";  
          if (isAuthenticated(baseRequest, response, target)) {
            data = currentSessions(callback);
          }
          response.getWriter().write(data);
          response.flushBuffer();
          
          if (config.getMaxIdleTime() > 0) logger.send_to_log("IQHandler " + request.getRemoteAddr() + ": " + target + "&callback=" + callback + " (E)");
          baseRequest.setHandled(true);                        
        }
      } catch(Exception e) {
        // The exception is logged and the request stays unhandled unless a branch had already
        // marked it, so later handlers in the list may still answer it.
        logger.system_out_write("Exception in IQHandler.handle(" + target + "): " + e + "(" + request.getParameter("callback") + ")");
      }
    }
    
    /**
     * Utility method to verify that the iqauth cookie is valid. This verification also
     * implements the login timeout feature.
     * @param baseRequest the base request
     * @return true for authenticated, false otherwise
     */
    private synchronized boolean isAuthenticated(Request baseRequest, HttpServletResponse response, String target) {
      // Synchronized on the IQHandler instance, so cookie checks from concurrent requests run one
      // at a time.
      boolean authenticated = false;
      
      try {
        Cookie[] cookies = baseRequest.getCookies();
        
        // Search the cookies for our authentication cookie
        for (int i = 0; i < cookies.length; i++) {
          Cookie c = cookies[i];
          String n = c.getName();
          if (n.equals("IQAUTH")) {
            // Check the cookie signature
            String value = c.getValue();
            // The value must read "timestamp.signature": the part before the last dot is signed
            // again and the whole string compared with MessageDigest.isEqual. A missing dot or
            // mismatch deletes the cookie and stops the search with authenticated false; a
            // non-numeric timestamp throws into the catch below, which deletes it too.
            int sep = (value == null) ? -1 : value.lastIndexOf('.');
            if (sep < 0 || !MessageDigest.isEqual(value.getBytes(StandardCharsets.UTF_8),
                  authCookieValue(Long.parseLong(value.substring(0, sep))).getBytes(StandardCharsets.UTF_8))) {
              c.setMaxAge(0);
              response.addCookie(c);
              break;
            }
            
            // Check if the cookie has expired
            int seconds = config.getExitCode();           // Expiration timeout in seconds or -1 for none
            Date cookieDate = new Date(Long.parseLong(value.substring(0, sep)));
            Date currentDate = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            cal.add(Calendar.SECOND, (config.getExitCode() * -1));
            Date cutOffDate = cal.getTime(); 

            // The cutoff is now minus the timeout. Example: with 900 seconds, a cookie stamped
            // 1,000 seconds ago falls before the cutoff and is deleted, while one stamped 600
            // seconds ago passes; -1 skips the test entirely.
            if (seconds != -1 && cookieDate.compareTo(cutOffDate) < 0) {
              // Cookie has expired, so delete it
              if (config.getMaxIdleTime() == 2) logger.send_to_log("IQHandler " + baseRequest.getRemoteAddr() + ": " + target + "&callback=" + baseRequest.getParameter("callback") + 
                                                                   " (COOKIE) Has Expired - " + cookieDate + " < " + cutOffDate);
              
              c.setMaxAge(0); 
              response.addCookie(c);
            } else {
              // Cookie is within timeout, so update the timestamp if needed
              String timer = baseRequest.getParameter("timer");
              // Requests with timer=1 are accepted without renewing the timestamp, so they do not
              // extend the idle timeout; any other request reissues the cookie signed with the
              // current time, giving a sliding expiry.
              if (timer == null || (timer != null && !timer.equals("1"))) {
                if (config.getMaxIdleTime() == 2) {
                  if (seconds == -1) {
                    logger.send_to_log("IQHandler " + baseRequest.getRemoteAddr() + ": " + target + "&callback=" + baseRequest.getParameter("callback") + 
                                       " (COOKIE) Cannot Expire");
                  } else {
                    logger.send_to_log("IQHandler " + baseRequest.getRemoteAddr() + ": " + target + "&callback=" + baseRequest.getParameter("callback") + 
                                       " (COOKIE) Not Expired - " + cookieDate + " >= " + cutOffDate);
                  }
                }
                c.setValue(authCookieValue(new Date().getTime())); 
                response.addCookie(c);
              }
              authenticated = true;
            }
            // Only the first IQAUTH cookie found is examined.
            break;
          }
        }
        
        // Log failed authentication for calls other than the open ones
        if (!authenticated) {
          // Failures on /svrstatus and /iq_activities are not logged.
          if (!target.equals("/svrstatus") && !target.equals("/iq_activities")) {
            if (config.getMaxIdleTime() == 2) {
              logger.send_to_log("IQHandler " + baseRequest.getRemoteAddr() + ": " + target + "&callback=" + baseRequest.getParameter("callback") + 
                                 " (ERROR) Not Authenticated with " + cookies.length + " cookies tested. Browser: " + baseRequest.getHeader("User-Agent"));
            }
          }
        }
      } catch (Exception e) {
        logger.system_out_write("Exception in IQHandler.isAuthenticated(): " + e);
        
        // Delete the bad cookie
        Cookie c = new Cookie("IQAUTH", Long.toString(new Date().getTime()));
        c.setMaxAge(0);
        response.addCookie(c);
      } finally {
        return authenticated;
      }
    }
  }
}
