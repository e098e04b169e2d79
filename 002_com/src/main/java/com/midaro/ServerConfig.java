package com.midaro;

import com.beldara.agent.EvolveConfiguration;
import com.beldara.agent.Reporter;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Thread that handles admin requests (terminate, transfer, usage tracking, session reports),
 * license checks, config reload and session cleanup. The session Vector is static, so all
 * instances share it.
 */
public final class ServerConfig extends Thread {

  private boolean running2 = false;
  private long startTime2 = 0L;
  private String addressPrefix = "";
  private boolean enabled = true;
  private TalteLorLogger logger;
  private boolean active = true, configChanged = true;
  private int bufferSize = 512;

  private EspLinkSocket serverSocket;

  private static Vector sessions;

  private long idCounter = 1000L;

  private int loggedInCount2 = 0, totalSessionCount2 = 0;
  private int authFailures = 0;

  private boolean running = true;

  /**
   * These values are passed to LicenseManager.activateLicense as feature numbers by the license
   * checks below, whatever their names say.
   */
  protected static int dualSessionFeature = 503, ackPort = 702,
                       REPLY_OK = 703, REPLY_DENIED = 603,
                       honeywellTeFeature = 402, authPort = 304,
                       auditPort = 621;

  private boolean shuttingDown = false;
  private boolean autoStart = false;
  private long startTime;

  private ArrayList activeRequests;

  private boolean debugMode3 = false;
  private String authKey="sdmo",
                 productCode="AT60QOZ1H90";

  private boolean checkedSession = false;

  private int maxRetries = 30,
              requestCount = 0;
  private boolean auditEnabled = false;

  private int count = 0;
  private int cleanupInterval = 0;
  private int numLogins = 0;

  protected String deviceGroup = "";
  protected boolean ready = false;
  private ConfigStore config;

  private boolean active2 = true;

  private int errorCount = 0;

  private int state = 0;
  private int inactiveDeviceCount = 0;
  private int activeWorkerTotal = 0;

  private String[] activityNames = new String[3];

  private String protocolVersion = "3", defaultSeats = "3";

  private int listenPort = 2000;

  private boolean trapShutdown = false;

  public class ShutdownHook extends Thread {
    private TalteLorLogger logger;

    public ShutdownHook(TalteLorLogger thisLogger) {
      this.logger = thisLogger;
      try {
        logger.system_out_write("TalteLor Shutdown Hook is installed.");
      } catch (Exception e) {
        logger.system_out_write("TalteLor ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: "
                        + e);
      }
    }

    @Override
    public void run() {
      try {
        // The server end is reported at most once, and only when trapShutdown is set;
        // shutdownTrapped blocks a second send.
        if (trapShutdown && !shutdownTrapped) {
          Reporter.getInstance().sendServerEnd("Shutdown Trapped");
          shutdownTrapped = true;
        }
        logger.system_out_write("TalteLor Shutdown has been trapped.");
      } catch (Exception e) {
        logger.system_out_write("TalteLor ShutdownHook.run() raised an exception: "
                        + e);
      }
    }
  }

  // PrintStream that discards everything written to it
  public class NullPrintStream extends PrintStream {
    public NullPrintStream() {
      super(new OutputStream() {
        @Override
        public void write(int b) {}

        @Override
        public void write(byte[] bytes, int offset, int length) {}
      });
    }
  }

  /**
   * "*ALL" is passed on unchanged. Any other request carries the five-character client id at
   * offsets 6 to 10; a shorter one throws and is only logged.
   */
  private void terminateClient(String thisString) {
    String clientId="", deviceName="";

    try {
      if (thisString.equals("*ALL")) {
        clientId=thisString;
      } else {
        clientId=thisString.substring(6, 11);
      }
      terminateSession(clientId, true, "Admin. Termination");
    } catch (Exception e) {
      logger.system_out_write("Exception in adminTerminateClient(): " + e);
    }
  }

  /**
   * Replies with one result character: Y when transferred, K when the target is not
   * transfer-ready, S when the session types differ or the source protocol level is below 6006,
   * and N when any session is missing or not alive.
   */
  private void transferSession(InetAddress ipAddress, int port, String srcString) {
    String fromId="";
    String type="";
    DeviceSession fromSession = null;
    DeviceSession toSession = null;
    String toId = "", response = "", userName = "";
    DatagramPacket response1 = null;
    StringBuffer buffer = null;
    boolean okToTransfer = false;

    try {
      logger.system_out_write("Processing Transfer Sessions Request from " + ipAddress.getHostAddress()
                      + ": '" + srcString + "'");
      // Fields sit at fixed offsets: type at 6, source id at 8-12, target id at 14-18, user name
      // at 26-30. A request shorter than 31 characters throws, is logged and gets no reply.
      type = srcString.substring(6, 7);
      fromId = srcString.substring(8, 13);
      toId = srcString.substring(14, 19);
      userName = srcString.substring(26, 31);
      response = "N";

      if (!sessions.isEmpty()) {
        fromSession = getSession2(fromId);
        if (fromSession != null) {
          if (fromSession.isAlive()) {
            toSession = getSession2(toId);
            if (toSession != null) {
              if (toSession.isAlive()) {
                if (fromSession.getProtocolLevel()>=6006) {
                  // Only the VT flag is compared, so any two non-VT sessions, TACL or TN, count as
                  // alike.
                  if ((fromSession.isVtType() && toSession.isVtType())
                              || (!fromSession.isVtType()
                                      && !toSession.isVtType())) {
                    if (toSession.isVtType()) {
                      toSession.getVtSession().setTransferId(fromSession.getSeat());
                      okToTransfer = toSession.getVtSession().isTransferReady();
                    }
                    else if (toSession.isTacl()) {
                      toSession.getTaclSession().setTransferId(fromSession.getSeat());
                      okToTransfer = toSession.getTaclSession().isTransferReady();
                    }
                    else {
                      toSession.getTnSession().setTransferId(fromSession.getSeat());
                      okToTransfer = toSession.getTnSession().isTransferReady();
                    }
                    if (okToTransfer) {
                      // Usage end and statistics are recorded before setUid, so they are charged
                      // to the target's old UID. The target then takes over the source UID.
                      if (toSession.isUsageTrackingActive()) {
                        toSession.getLogger().send_to_log("Recording Usage Tracking session ended for UID " + toSession.getUid()
                                        + " before Session Transfer.");
                        UsageTracker.getInstance().queueSessionEnded(toSession);
                      }
                      if (toSession.isStatsEnabled() && (toSession.getStatsDestination().equals("database") || toSession.getStatsDestination().equals("both"))) {
                        toSession.getLogger().send_to_log("TalteLor Handler pushing session statistics for UID "
                                                + toSession.getUid()
                                                + " before Session Transfer.");
                        UsageTracker.getInstance().addStatistics2(toSession, "");
                      }
                      toSession.setUid(fromSession.getUid());
                      if (isSecureSession()) {
                        // Last-seen is a millisecond value (the report formats it as a Date). It
                        // moves forward by one before the session is registered again under the
                        // new UID.
                        toSession.setLastSeen(toSession.getLastSeen()+1);
                        toSession.getLogger().send_to_log("Recording Usage Tracking session startup for UID "
                                        + toSession.getUid()
                                        + " after Session Transfer.");
                        UsageTracker.getInstance().addSession2(toSession);
                      }
                      toSession.resetState(false,false,false,true);
                      toSession.setReady(false);
                      // The source hands over to the target before the source is terminated.
                      fromSession.transferTo(type, toId, userName);
                      terminateSession(fromId, false, "Transfer to Session "+userName);
                      response = "Y";
                    }
                    else {
                      logger.system_out_write("Transfer Failure - Required Keyboard Map was not Found");
                      response = "K";
                    }
                  }
                  else {
                    logger.system_out_write("Transfer Failure - From and To Sessions must be like Session Types");
                    response = "S";
                  }
                }
                else {
                  logger.system_out_write("Transfer Failure - Client on target device does not support Session Transfer");
                  response = "S";
                }
              }
              else {
                logger.system_out_write("Transfer Failure - To Session '"+toSession+"' is Not Alive");
              }
            } else {
              logger.system_out_write("Transfer Failed - To Session '"+toSession+"' Not Found");
            }
          } else {
            logger.system_out_write("Transfer Failed - From Session '"+fromSession+"' Not Alive");
          }
        } else {
          logger.system_out_write("Transfer Failed - From Session '"+fromSession+"' Not Found");
        }
      } else {
        logger.system_out_write("Transfer Failed - No Sessions Found");
      }
      logger.system_out_write("Results of Transfer Session Request from "+ipAddress.getHostAddress()
                                +" for "+fromId+" is '"+response+"'");
      response1 = new DatagramPacket(new byte[8], 8);
      response1.setAddress(ipAddress);
      response1.setPort(port);
      buffer = new StringBuffer(8);
      // Inserting at 6 and then at 7 appends, giving "A9~16~" + result + "~", e.g. "A9~16~Y~",
      // which is exactly 8 bytes. The result here is always one character.
      buffer.append("A9~16~");
      buffer.replace(6, 6, response);
      buffer.replace(7, 7, "~");
      response1.setData(buffer.toString().getBytes());
      serverSocket.send(response1);
    } catch (Exception e) {
       logger.system_out_write("Exception in adminTransferSession(): " + e);
    }
  }

  private void usageTrackingRequest(InetAddress ipAddress, int port, String srcString) {
    String type="";
    String uid="";
    int usagePort=0;
    UsageTrackingThread usageTrackingThread = null;

    try {
      logger.system_out_write("Processing Usage Tracking Request from " + ipAddress.getHostAddress() + ": '"
                      + srcString + "'");
      // Type is the character at offset 6. The uid is filled only when the request is longer than
      // 8 characters.
      type = srcString.substring(6, 7);
      uid = "";
      if (srcString.length() > 8) {
        uid = StringUtil.right(srcString, srcString.length() - 7);
      }
      if (!UsageTracker.getInstance().isReady()) {
        logger.system_out_write("Usage Tracking Request: Usage Tracking is not available.");
        // A port of 0 in the reply tells the requester that tracking is unavailable.
        sendFileTransferResponse(ipAddress, port, 0);
      } else {
        usageTrackingThread = new UsageTrackingThread(logger,
                                              type, uid);
        // The port is known once the thread is constructed, so the requester receives it before
        // the thread starts.
        usagePort = usageTrackingThread.getPort();
        sendFileTransferResponse(ipAddress, port, usagePort);
        usageTrackingThread.start();
      }
    } catch (Exception e) {
        logger.system_out_write("Exception in adminUsageTrackingRequest(): " + e);
    }
  }

  // Builds the fixed-width, "~"-delimited status record of one session
  private StringBuffer buildSessionReport(DeviceSession session, String type, String userId) {
    String status="", status2="", delim="";
    SimpleDateFormat formatter = null;
    StringBuffer buffer = null;

    formatter = new SimpleDateFormat ("MM-dd-yyyy HH:mm:ss");

    status = "Asleep";
    if (session.isAwake()) {
      status = "Awake";
    }

    status2 = session.getStatus();
    if (session.isPrinting() && session.isPassthrough()) {
      status2+="-P";
    }

    delim = "~"; // is field delimiter

    // A plain record ends at index 324, making 325 characters. The IPv6 block adds 200 more, for
    // 525.
    buffer = new StringBuffer(325);
    if (session.isIpv6()) {
      buffer = new StringBuffer(525);
    }
    // Every replace below starts at the buffer's current length, so it acts as an append and its
    // end index only marks the intended column. Each value must be exactly its field width (type 2
    // characters, seat text 5, status code 1), or all later columns shift; a start past the
    // current length throws.
    buffer.append("A9~");
    buffer.replace(3, 4, type);
    buffer.replace(5, 5, delim);
    buffer.replace(6, 10, session.getSeatText());
    buffer.replace(11, 11, delim);
    buffer.replace(12, 21, StringUtil.left(session.getDeviceName()+"          ", 10));
    buffer.replace(22, 22, delim);
    if (session.isIpv6()) {
      // The marker "[is using ipv6]" is exactly 15 characters, the width of this field. The full
      // addresses follow in the block after index 324.
      buffer.replace(23, 37, "[is using ipv6]");
    } else {
      buffer.replace(23, 37, StringUtil.left(session.getIpAddress()+"               ", 15));
    }
    buffer.replace(38, 38, delim);
    // The pattern always yields 19 characters (10 for the date, a space, 8 for the time), filling
    // columns 39 to 57.
    buffer.replace(39, 57, formatter.format(new Date(session.getLastSeen())));
    buffer.replace(58, 58, delim);
    buffer.replace(59, 77, formatter.format(new Date(session.getLoginTime())));
    buffer.replace(78, 78, delim);
    buffer.replace(79, 88, StringUtil.left(session.getSeat()+"          ", 10));
    buffer.replace(89, 89, delim);
    buffer.replace(90, 99, StringUtil.left(session.getDeviceTypeName()+"          ", 10));
    buffer.replace(100, 100, delim);
    buffer.replace(101, 110, StringUtil.left(status+"          ", 10));
    buffer.replace(111, 111, delim);
    buffer.replace(112, 123, StringUtil.left(session.getUserIdText()+"            ", 12));
    buffer.replace(124, 124, delim);
    buffer.replace(125, 126, StringUtil.left(session.getSubtype()+"  ", 2));
    buffer.replace(127, 127, delim);
    int hexSequence = session.getHexSequence();
    // Values up to 99 are written as decimal. Larger ones get 100 added and are written in
    // upper-case hex, so 100 becomes 200 and then "C8". From 100 to 155 this gives C8 to FF, whose
    // leading letter sets them apart from the decimal values.
    if (hexSequence > 99) {
      hexSequence += 100;
      buffer.replace(128,129, StringUtil.right("  "+Integer.toHexString(hexSequence).toUpperCase(), 2));
    } else {
      buffer.replace(128,129, StringUtil.left(hexSequence+"  ", 2));
    }
    buffer.replace(130,130, delim);
    if (session.isAllowedFor(userId)) {
      buffer.replace(131,131, "Y");
    } else {
      buffer.replace(131,131, "N");
    }
    buffer.replace(132,132, delim);
    buffer.replace(133,152, StringUtil.left(session.getDeviceLabel()+"                    ", 20));
    buffer.replace(153,153, delim);
    if (session.isPrinting()) {
      buffer.replace(154,154, "Y");
    } else {
      buffer.replace(154,154, "N");
    }
    buffer.replace(155,155, delim);
    buffer.replace(156,156, session.getStatusCode());
    buffer.replace(157,157, delim);
    if (session.isAuthorized()) {
      buffer.replace(158,158, "Y");
    } else {
      buffer.replace(158,158, "N");
    }
    buffer.replace(159,159, delim);
    buffer.replace(160,209, StringUtil.left(session.getSessionTitle()+StringUtil.repeat(' ',50), 50));
    buffer.replace(210,210, delim);
    buffer.replace(211,218, StringUtil.left(session.getAccessGroup()+"        ", 8));
    buffer.replace(219,219, delim);
    buffer.replace(220,234, StringUtil.left(status2+StringUtil.repeat(' ',15), 15));
    buffer.replace(235,235, delim);
    if (session.isIpv6()) {
      // Two markers joined by "-" make the 31 characters this field needs.
      buffer.replace(236, 266, "[is using ipv6]"+"-"+"[is using ipv6]");
    } else {
      buffer.replace(236,266, StringUtil.left(session.getHostName()+StringUtil.repeat(' ',31), 31));
    }
    buffer.replace(267,267, delim);
    if (session.isIpv6()) {
      buffer.replace(268, 282, "[is using ipv6]");
    } else {
      buffer.replace(268, 282, StringUtil.left(session.getDeviceIp()+"               ", 15));
    }
    buffer.replace(283,283, delim);
    if (session.isIpv6()) {
      buffer.replace(284, 298, "[is using ipv6]");
    } else {
      buffer.replace(284, 298, StringUtil.left(session.getAddress().getHostAddress()+"               ", 15));
    }
    buffer.replace(299,299, delim);
    // Counts are zero-padded to five digits, e.g. 42 becomes "00042".
    buffer.replace(300,304, StringUtil.right("00000"+session.getTransferCount(), 5));
    buffer.replace(305,305, delim);
    buffer.replace(306,310, StringUtil.right("00000"+session.getReconnectCount(), 5));
    buffer.replace(311,311, delim);
    buffer.replace(312,323, StringUtil.left(session.getUid()+"            ", 12));
    buffer.replace(324,324, delim);
    if (session.isIpv6()) {
      // 39 characters hold the longest textual IPv6 address.
      buffer.replace(325,363, StringUtil.left(session.getAddress().getHostAddress()+"                                       ", 39));
      buffer.replace(364,364, delim);
      buffer.replace(365,403, StringUtil.left(session.getIpAddress()+"                                       ", 39));
      buffer.replace(404,404, delim);
      buffer.replace(405,443, StringUtil.left(session.getDeviceIp()+"                                       ", 39));
      buffer.replace(444,444, delim);
      buffer.replace(445,523, StringUtil.left(session.getHostName()+StringUtil.repeat(' ',79), 79));
      buffer.replace(524,524, delim);
    }

    return buffer;
  }

  private void checkDualSessionLicensing2() {
    try {
      // The flag is cleared first, so a refused activation or an exception leaves it off. Status
      // "1" after activation turns it on.
      setNotifyEnabled(false);
      LicenseManager.getInstance().activateLicense(dualSessionFeature,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setNotifyEnabled(true);
      } else {
        // A second feature number is tried when the first one is not granted.
        LicenseManager.getInstance().activateLicense(REPLY_OK,null);
        if (LicenseManager.getInstance().getStatus().equals("1")) {
          setNotifyEnabled(true);
        }
      }
    } catch (Exception e) {
      logger.system_out_write("Exception in checkDualSessionLicensing(): " + e);
    }
  }

  private void checkHoneywellSmartTELicensing2() {
    try {
      // Same pattern: the flag stays off unless activation reports status "1".
      setAuditEnabled(false);
      LicenseManager.getInstance().activateLicense(honeywellTeFeature,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setAuditEnabled(true);
      }
    }catch(Exception e) {
      logger.system_out_write("Exception in checkHoneywellSmartTELicensing(): "
                     + e);
    }
 }

  private void checkReloadConfig2() {
    File file1=null;
    try {
      // An existing, writable config/reload.xml requests a reload. Every loader is marked stale
      // and then the file is deleted; while it remains, each call repeats the reload.
      file1 = new File("config"+File.separator+"reload.xml");
      if (file1.exists() && file1.canWrite() && file1.isFile()) {
        active = true;
        configChanged = true;
        LicenseManager.getInstance().setLicenseValid(true);
        DeviceConfigLoader.getInstance().setParseRequired(true);
        KeyboardMapLoader.getInstance().setKeyboardsStale(true);
        KeyboardMapLoader.getInstance().setDefaultsStale(true);
        KeyboardMapLoader.getInstance().setTapSpotsStale(true);
        DeployLoader.getInstance().setLoadPending(true);
        SettingsLoader.getInstance().setLoadPending(true);
        PartnerLoader.getInstance().setReloadNeeded(true);
        ManifestLoader.getInstance().setReloadNeeded(true);
        ImageCrcCache.getInstance().clear();
        EvolveConfiguration.getInstance().setLoadPending(true);
        HostLoader.getInstance().setNeedsReload(true);
        SmartTileLoader.getInstance().setNeedsReload(true);
        LookupTable.getInstance().setReloadNeeded(true);
        file1.delete();
        logger.system_out_write("External Configuration File Reload Request has been processed");
      }
   }catch(Exception e) {
      logger.system_out_write("Exception in checkReloadConfig(): " + e);
   }
  }

  private void checkSmartTEKLicensing2() {
    try {
      // Same pattern: the flag stays off unless activation reports status "1".
      setAlarmSent(false);
      LicenseManager.getInstance().activateLicense(authPort,null);
      if (LicenseManager.getInstance().getStatus().equals("1")) {
        setAlarmSent(true);
      }
    }catch(Exception e) {
      logger.system_out_write("Exception in checkSmartTEKLicensing(): "
                     + e);
    }
  }

  /**
   * Terminates every live session whose client host address equals srcString. A logging failure is
   * swallowed so the termination still happens.
   */
  private void cleanIPSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "";

    try {
      if (!sessions.isEmpty()) {
      for (int i=0;i<sessions.size();i++) {
        sess = (DeviceSession)sessions.elementAt(i);
        if (sess != null) {
          if (sess.isAlive() && sess.getAddress().getHostAddress().equals(srcString)) {
            try {
              sess.getSessionLogger().send_to_log("Orphaned Session being terminated by TalteLorManager.cleanIPSessions().");
            } catch (Exception e2) {}
            sess.terminate();
            sess.setRunning(false);
          }
       }
      }
     }
   } catch (Exception e) {
      logger.system_out_write("Exception in cleanIPSessions(): " + e);
   }
  }

  /**
   * Same as cleanIPSessions2, matching on UID instead of address.
   */
  private void cleanMACSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "";

    try {
      if (!sessions.isEmpty()) {
      for (int i=0;i<sessions.size();i++) {
        sess = (DeviceSession)sessions.elementAt(i);
        if (sess != null) {
          if (sess.isAlive() && sess.getUid().equals(srcString)) {
            try {
              sess.getSessionLogger().send_to_log("Orphaned Session being terminated by TalteLorManager.cleanMACSessions().");
            } catch (Exception e2) {}
            sess.terminate();
            sess.setRunning(false);
          }
        }
      }
     }
   } catch (Exception e) {
      logger.system_out_write("Exception in cleanMACSessions(): " + e);
   }
  }

  /**
   * Tallies the eligible sessions into the counters set below. Returns the first remaining seat of
   * the given UID, with "MULTI" appended when that UID has several seats or a disconnected one;
   * returns "" when nothing matches.
   */
  protected String cleanUIDSessions2(String srcString) {
    DeviceSession sess = null;
    String seat = "", firstSeat = "", clientUid="", tessUser="";
    int ses=0, mult=0, pend=0, thrd=0, rt=0, st=0, sd=0;
    // These maps serve as sets of UIDs (every value is null), so each UID counts at most once per
    // category.
    HashMap seats=new HashMap(sessions.size()), multi=new HashMap(sessions.size()),
            started=new HashMap(sessions.size()), shutdown=new HashMap(sessions.size());
    int tessMultiSessions=0;
    boolean userSessionClosed = false;

    try {
      if (!sessions.isEmpty()) {
        for (int i=0;i<sessions.size();i++) {
          sess = (DeviceSession)sessions.elementAt(i);
          if (sess != null) {
            // Only live sessions that are not dormant, suspended, pending, terminated, inactive or
            // orphaned take part.
            if (sess.isAlive() && !sess.isDormant()
                  && !sess.isSuspended()
                  && !sess.isPending()
                  && !sess.getStatus().equals("Terminated") &&
                  !sess.isInactive() && !sess.isOrphan()) {
              clientUid = sess.getUid();
              userSessionClosed = false;

              if (sess.isMultiUser()) {
                tessMultiSessions++;
              }

              if (sess.isPassthrough()) {
                thrd++;
              }
              else if (sess.isPrinting()) {
                // A further connected session under a UID that already holds a seat counts once
                // per UID in pend.
                if (seats.containsKey(clientUid) && !sess.isDisconnected()) {
                  if (!multi.containsKey(clientUid)) {
                    multi.put(clientUid,null);
                    pend++;
                  }
                }
                else {
                  if (sess.getTnSession() != null
                                && sess.getTnSession().isReady()) {
                    rt++;
                  }
                  else if (sess.getTaclSession() != null
                                && sess.getTaclSession().isReady()) {
                    rt++;
                  }
                  else if (sess.isDisconnected()) {
                    userSessionClosed = true;
                    // The first disconnected session of a UID records it in started and shutdown,
                    // undoing its earlier ses or pend count. Later ones only add it to shutdown
                    // once.
                    if (started.containsKey(clientUid)) {
                      if (!shutdown.containsKey(clientUid)) {
                        shutdown.put(clientUid, null);
                        sd++;
                      }
                    } else {
                      started.put(clientUid, null);
                      st++;
                      boolean addedToShutdown = false;
                      if (seats.containsKey(clientUid)) {
                        ses--;
                        seats.remove(clientUid);
                        if (!shutdown.containsKey(clientUid)) {
                          shutdown.put(clientUid, null);
                          sd++;
                          addedToShutdown = true;
                        }
                      }
                      if (multi.containsKey(clientUid)) {
                        pend--;
                        multi.remove(clientUid);
                        if (!addedToShutdown) {
                          if (!shutdown.containsKey(clientUid)) {
                            shutdown.put(clientUid, null);
                            sd++;
                          }
                        }
                      }
                    }
                  }
                  else if (!started.containsKey(clientUid)) {
                    ses++;
                  }
                  // Ready sessions also enter seats, but without incrementing ses.
                  if (!sess.isDisconnected()) {
                    if (!started.containsKey(clientUid)) {
                      seats.put(clientUid,null);
                    }
                  }
               }
            }
            else {
              // Sessions that are neither passthrough nor printing are not tallied and never match
              // srcString.
              continue;
            }
            if (clientUid.equals(srcString)) {
              if (userSessionClosed) {
                tessUser = "MULTI";
              }
              setLoginUser(sess.getDeviceName());
              if (seat.length()>0) {
                seat += ";"+sess.getSeatText();
              } else {
                seat=sess.getSeatText();
              }
            }
            }
          }
        }
      }

      setSessionCounter(ses);
      setQueueLimit(pend);
      setThreadLimit(thrd);
      setRetryDelay(rt);
      setStartupDelay(st);
      setShutdownDelay(sd);

    // Overflow beyond both pools is summed. For example, ses 12 against 10 single seats plus pend
    // 3 against 5 multi seats gives mult 2.
    if (isPoolEnabled() && (ses>LicenseManager.getInstance().getSingleSeats() ||
          pend>LicenseManager.getInstance().getMultiSeats())) {
      mult=0;
      if (ses>LicenseManager.getInstance().getSingleSeats()) {
        mult+=ses-LicenseManager.getInstance().getSingleSeats();
      }
      if (pend>LicenseManager.getInstance().getMultiSeats()) {
        mult+=pend-LicenseManager.getInstance().getMultiSeats();
      }
      LicenseManager.getInstance().setAltMultiSeats(mult);
      // An empty srcString recounts without logging.
      if (srcString.length()>0) {
        logger.send_to_log("TalteLorManager.cleanUIDSessions() has found "
                        + mult
                        + " Non-TESS sessions using SmartTEK seats.");
      }
    } else {
      LicenseManager.getInstance().setAltMultiSeats(0);
    }

    setCleanupInterval(tessMultiSessions);

    StringTokenizer st2 = new StringTokenizer(seat, ";");
    // These are read before any token is consumed, because countTokens only counts the tokens
    // still remaining and drops with every nextToken.
    boolean userSessionsFound = (st2.countTokens() > 0);
    boolean userHasMultiSession = (st2.countTokens() > 1);
    String termId = "";
    // Seats are terminated from the front of the list. The next remaining seat becomes firstSeat,
    // or "00000" if none is left.
    if (st2.countTokens() >= (getThreadPriority()-1)) {
      for (int i=0;i<(st2.countTokens()-(getThreadPriority()-1));i++) {
        termId = st2.nextToken();
        logger.send_to_log("Orphaned Multi-Session "+termId+" being terminated by TalteLorManager.cleanUIDSessions().");
        terminateSession(termId, false, "Orphaned Multi-Session");
      }
    }
  
    if (userSessionsFound) {
      if (st2.hasMoreTokens()) {
        firstSeat = st2.nextToken();
      } else {
        firstSeat="00000";
      }
      if (tessUser.equals("MULTI")) {
        firstSeat += "MULTI";
      } else if (userHasMultiSession) {
        firstSeat += "MULTI";
      }
    }
  } catch (Exception e) {
    logger.system_out_write("Exception in cleanUIDSessions(): " + e);
  } finally {
    // Returning from finally hands the caller a string even after an exception. It is "" if the
    // failure came before firstSeat was set.
    return firstSeat;
  }
}

}
