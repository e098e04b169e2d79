package com.midaro;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public final class TalteLorManager extends Thread {

  private long startTime2 = 0;
  private boolean enabled = true;
  private TalteLorLogger logger;
  private TalteLorLogger auditLogger;
  private boolean active = true;
  private int bufferSize = 512;
  private EspLinkSocket serverSocket;
  private static Vector sessions;
  private char delimiter = '~';
  private long idCounter = 1000;
  private ListenerThread listenerThread;
  private PoolIntervalThread agentThread;
  private int authFailures = 0;
  private ShutdownHook shutdownHook;
  private int errorCount2 = 0;
  private int activeCount2 = 0;
  private String[] encryptKeys = null;
  private int keyRotationInterval = 0;
  private boolean allowUnencrypted = true;
  private boolean running = true;
  private String bindAddress = "";
  private boolean debugMode2 = false;
  protected static String statusCode = "00";
  protected static int authenticationPort = 502;
  protected static int licenseCode702 = 702;
  protected static int licenseCode703 = 703;
  protected static int licenseCode603 = 603;
  protected static int licenseCode304 = 304;
  protected static int licenseCode611 = 611;
  protected static int licenseCode621 = 621;
  private boolean authRequired = false;
  private boolean maintenanceMode = false;
  private long startTime;
  private boolean monitorEnabled = true;
  private int pollCount = 0;
  private ArrayList natOutsideList;
  private ArrayList activeRequests;
  private boolean demoActive = false;
  private boolean demoExpired = false;
  private boolean demoNotified = false;
  private String modePrefix = "sdmo";
  private String licenseKey = "<LICENSE_KEY>";
  private String altLicenseKey = "<ALT_LICENSE_KEY>";
  private int pendingCount = 0;
  private Vector authorizedAddresses;
  private boolean adminMode = false;
  private boolean licenseChecked = false;
  private boolean configLoaded = false;
  private int connectTimeout = 15000;
  private String addressInUse = "";
  private int idleTimeout = 30;
  private int maxAttempts = 5;
  private boolean alertsEnabled = false;
  private int queuedCount = 0;
  private int droppedCount = 0;
  private int rejectedCount = 0;
  protected String statusText = "";
  protected boolean sslRequired = true;
  protected String statusMessage = "";
  protected boolean advancedMode = false;
  protected boolean partnerFlagA = false;
  protected boolean partnerAdvancedMode = false;
  protected boolean partnerFlagB = false;
  private AgentSettings agentSettings;
  private boolean firstStart = true;
  private int licensedSeats = 0;
  private int peakSessions = 0;
  private int sessionCount = 0;
  private ArrayList alertQueue;
  private String[] hostNames = new String[3];
  private boolean restartPending = false;
  private boolean shutdownRequested = false;
  private String protocolVersion = "3";
  private String minProtocolVersion = "3";
  private int packetDelay = 250;

  public class ShutdownHook extends Thread {

    private TalteLorLogger logger;

    public ShutdownHook(TalteLorLogger thisLogger) {
      this.logger = thisLogger;
      try {
        this.logger.system_out_write(
            "TalteLor Shutdown Hook is installed.");
      } catch (Exception e) {
        logger.system_out_write(
            "TalteLor ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: " + e);
      }
    }

    public void run() {
      try {
        if( trapShutdown ) {
          if( !shutdownTrapped ) {
            com.events.agent.EventReporter.getInstance().sendServerEnd("Shutdown Trapped");
            shutdownTrapped = true;
          }
        }
        logger.system_out_write(
            "TalteLor Shutdown has been trapped.");
      } catch (Exception e) {
        logger.system_out_write(
            "TalteLor ShutdownHook.run() raised an exception: " + e);
      }
    }
  }  // end class ShutdownHook

  public class NullPrintStream extends PrintStream {

    public NullPrintStream() {
      super(new OutputStream() {
        public void write(int b) {
        }

        public void write(byte buf[], int off, int len) {
        }
      });
    }
  }

  // ============================================================
  // Client-related methods
  // ============================================================
  private void clientStartSession(InetAddress newClientAddress,
      int newClientPort, String connectionInfo, char binaryHexMode) {
    boolean validInfo = true;
    boolean useExisting = false;
    boolean foundExisting = false;
    String sessionID = "";
    String foundHostIP = "";
    String macAddress = "";
    String macAddr1m = "";
    String macAddr2m = "";
    String macAddr3m = "";
    String macAddr4m = "";
    String macAddr5m = "";
    String baseHostIP = "";
    String HostIP = "";
    String ipAddress = "";
    String licenseUID = "";
    String pcFlags = "";
    String productCode = "";
    int serviceVersion = 0;
    String serviceText = "";
    String edition = "";
    boolean preLicensed = false;
    boolean trustedHost = false;
    boolean isOther = false;
    boolean isCient = false;
    int ipVersion = 0;

    try {
      if( newClientAddress instanceof Inet6Address ) {
        ipVersion = 1;  // IPV6
      }

      logger.system_out_write(
          "Processing Connection Request from " +
          newClientAddress.getHostAddress() + " Port " +
          newClientPort + " '" + connectionInfo + "'");

      if( binaryHexMode == 'A' ) {

        // Validate the request format
        if( connectionInfo.charAt(2) == delimiter &&
            connectionInfo.charAt(8) == delimiter &&
            connectionInfo.charAt(24) == delimiter ) {

          // Extract the requested Session ID and Host IP
          sessionID = connectionInfo.substring(3, 8).trim();
          HostIP = connectionInfo.substring(9, 24).trim();

          if( ipVersion == 0 ) {
            if( (HostIP.endsWith(".255")) || (HostIP.endsWith(".000")) ||
                (HostIP.endsWith(".00")) || (HostIP.endsWith(".0")) ) {
              validInfo = false;
              logger.system_out_write(
                  "TalteLor Manager rejecting broadcast to this server at " + HostIP);
            }
          }
          if( validInfo && ipVersion == 1 ) {
            if( connectionInfo.length() >= 193 ) {
              HostIP = connectionInfo.substring(101, 146).trim();

              if( HostIP.toLowerCase().startsWith("ff") ) {
                validInfo = false;
                logger.system_out_write(
                    "TalteLor Manager rejecting multicast originating from " + HostIP);
              }
            }
          }
          if( validInfo ) {
            // extract MAC Address
            if( connectionInfo.length() >= 38 ) {
              macAddress = connectionInfo.substring(25, 37).trim();  // 12-digit MAC Address of client
            }

            // extract PC Flags Field
            if( connectionInfo.length() >= 47 ) {
              pcFlags = connectionInfo.substring(38, 46).trim();
            }

            // extract Product Code
            if( connectionInfo.length() >= 58 ) {
              productCode = connectionInfo.substring(47, 57).trim();
            }

            // extract Service Version
            if( connectionInfo.length() >= 74 ) {
              serviceText = connectionInfo.substring(69, 73).trim();

              try {
                serviceVersion = Integer.parseInt(serviceText);
              } catch( Exception e ) {
                logger.system_out_write("Invalid serviceVersion found in data");
              }
            }

            // extract Client Host Address
            baseHostIP = newClientAddress.getHostAddress();

            if( connectionInfo.length() >= 90 ) {
              ipAddress = connectionInfo.substring(74, 89).trim();  // Base Client IP

              if( ipAddress.equals("127.0.0.1") ) {
                ipAddress = baseHostIP;
              }
            } else {
              ipAddress = baseHostIP;
            }

            // extract Edition Field
            if( connectionInfo.length() >= 99 ) {
              edition = connectionInfo.substring(90, 98).trim();
            }

            // extract the client flag character
            if( connectionInfo.length() >= 101 ) {
              preLicensed = connectionInfo.substring(99, 100).equals("H");
              isOther = connectionInfo.substring(99, 100).equals("h");
              isCient = connectionInfo.substring(99, 100).equals("t");
            }

            // extract IPV6 Host Address
            if( ipVersion == 1 ) {
              if( connectionInfo.length() >= 193 ) {
                ipAddress = connectionInfo.substring(147, 192).trim();
              }
            }

            if( macAddress.equals("000000000000") || macAddress.length() == 0 ) {
              licenseUID = convertIpToUid(ipAddress);
            } else {
              licenseUID = macAddress;
            }

            if( (pcFlags.equals("00000000")) &&
                (productCode.equals("ESPWIN32") ||
                    productCode.equals("SLADMIN")) &&
                authorizedAddresses.indexOf(baseHostIP) >= 0 ) {
              trustedHost = true;

            }

            foundHostIP = HostIP;
            logger.system_out_write("Connection Request is to host " + foundHostIP);
            if( natOutsideList.size() > 0 ) {
              try {
                int nat = natOutsideList.indexOf(foundHostIP);
                if( nat >= 0 ) {
                  foundHostIP = (String) activeRequests.get(nat);
                  logger.system_out_write(
                      "One-to-One NAT Host IP converted to " + foundHostIP);
                }
              } catch( Exception e ) {
                logger.system_out_write(
                    "EspLinkManager One-to-One NAT: Error looking up outsideNAT: " +
                    e);
              }
            }

            if( (isReadOnly()) && sessionID.equals("00000") ) {
              if( !isAlertsEnabled() && !preLicensed ) {
                logger.system_out_write(
                    "Attempting to locate orphaned session for session ID of '" +
                    sessionID + "' and Client UID " + licenseUID);
                sessionID = findSessionIdByClient(licenseUID, true);
                if( sessionID.equals("00000") ) {
                  logger.system_out_write(
                      "No orphaned session found for device with Client UID " + licenseUID);
                } else {
                  logger.system_out_write(
                      "Orphaned session ID '" + sessionID + "' found for device with Client UID " +
                      licenseUID);
                }
              } else {
                if( preLicensed ) {
                  logger.system_out_write(
                      "Orphaned session detection not supported for pre-licensed devices.");
                } else {
                  logger.system_out_write(
                      "Orphaned session detection not supported when multi-session license is installed.");
                }
              }
            }

            DeviceSession existingSession = getSession2(sessionID);

            // Aggressive Orphaned Session Detection
            if( isReadOnly() && (existingSession == null) ) {
              if( !isAlertsEnabled() && !preLicensed ) {
                logger.system_out_write(
                    "Attempting to aggressively locate orphaned session for Client UID " +
                    licenseUID);
                sessionID = findSessionIdByClient(licenseUID, true);
                if( sessionID.equals("00000") ) {
                  logger.system_out_write(
                      "No orphaned session found for device with Client UID " + licenseUID);
                } else {
                  logger.system_out_write(
                      "Orphaned session ID '" + sessionID + "' found for device with Client UID " +
                      licenseUID);
                }

                existingSession = getSession2(sessionID);
              } else {
                if( preLicensed ) {
                  logger.system_out_write(
                      "Aggressive orphaned session detection not supported for pre-licensed devices.");
                } else {
                  logger.system_out_write(
                      "Aggressive orphaned session detection not supported when multi-session license is installed.");
                }
              }
            }

            if( !(existingSession == null) ) {
              try {

                if( existingSession.isActive() ) {
                  logger.system_out_write(
                      "Connection request contains active session ID '" + sessionID + "'");
                } else {
                  logger.system_out_write(
                      "Connection request contains inactive session ID '" + sessionID + "'");
                }

                boolean sameDevice = false;
                if( licenseUID.length() > 0 &&
                    existingSession.getClientUid().equals(licenseUID) ) {
                  sameDevice = true;
                }
                // Without a client UID, fall back to comparing the client IP address
                if( !sameDevice && licenseUID.length() == 0 &&
                    existingSession.getClientAddress().getHostAddress().equals(baseHostIP) ) {
                  sameDevice = true;
                }
                if( sameDevice ) {
                  if( existingSession.isActive() ||
                      existingSession.isPending() ||
                      existingSession.isWaiting() ) {
                    if( !existingSession.isInProgress() ) {
                      logger.system_out_write(
                          "Restorable Connection Request detected for Session " + sessionID +
                          " and Device IP " + baseHostIP);
                      existingSession.restore(foundHostIP, HostIP, newClientAddress,
                          newClientPort, ipAddress);
                      logger.system_out_write("Connection restored for client at " +
                          existingSession.getClientAddress().getHostAddress() +
                          " Port " + existingSession.getClientPort() +
                          " with existing Session ID " + existingSession.getSessionId());
                      if( isSuspended() ) {
                        logger.alert_write("information",
                            "Connection restored for client at IP " +
                            existingSession.getClientAddress().getHostAddress(),
                            "The device has been reconnected to an existing session, resuming their processing exactly where they left off.");
                      }
                      return;
                    } else {
                      logger.system_out_write(
                          "Connection in process so request ignored for client at " +
                          existingSession.getClientAddress().getHostAddress() +
                          " Port " + existingSession.getClientPort());
                      return;
                    }
                  } else {
                    logger.system_out_write(
                        "Terminating inactive session ID '" + sessionID + "'");
                    existingSession.terminate(false);
                  }
                }
              } catch( Exception e ) {
                logger.system_out_write(
                    "TalteLor Manager Exception in clientStartSession(): " + e);
                logger.system_out_write(
                    "TalteLor Manager unable to use existing session, starting new session");
              }
            }

            if( !(agentThread == null) ) {
              if( !agentThread.isAlive() ) {
                logger.system_out_write(
                    "Detected Interval Thread is not alive... restarting.");
                agentThread = null;
                agentThread = new PoolIntervalThread();
                agentThread.start();
              }
            } else {
              logger.system_out_write(
                  "Detected Interval Thread is null... restarting.");
              agentThread = new PoolIntervalThread();
              agentThread.start();
            }

            loadConfig(false, false);

            if( maintenanceMode == false && authRequired == true ) {
              maintenanceMode = authRequired;
              logger.system_out_write(
                  "Server is now running in Maintenance Mode");
              logger.alert_write("critical",
                  "Server is now running in Maintenance Mode",
                  "No futher sessions will be allowed to start.");
            } else {
              if( maintenanceMode == true && authRequired == false ) {
                maintenanceMode = authRequired;
                logger.system_out_write("Server has ended Maintenance Mode");
                logger.alert_write("critical",
                    "Server has ended Maintenance Mode",
                    "Sessions will now be allowed to start.");
              }
            }

            loadPoolConfig("config/esppooladmin.xml", false);

            checkReloadConfig2();
            if( demoActive == true ) {
              LicenseManager.getInstance().activateLicense(authenticationPort, logger);
              if( !(LicenseManager.getInstance().getAuthKey().equals("DEMOMODE")) ) {
                demoActive = false;
                demoExpired = false;
                logger.system_out_write("TalteLor Demonstration Mode has ended and server is now using licensing for S/N:" +
                    getServerName() + ".");
              }
            }

            if( authRequired && !trustedHost ) {
              validInfo = false;
              logger.system_out_write(
                  "Connection Request ignored while the Server is in Maintenance Mode");
            } else {
              boolean alertsWasEnabled = isAlertsEnabled();
              checkDualSessionLicensing2();
              if( !alertsWasEnabled && isAlertsEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for Multi Sessions");
              }
              if( alertsWasEnabled && !isAlertsEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for Multi Sessions");
              }

              boolean recordingWasEnabled = isRecordingEnabled();
              checkHoneywellSmartTELicensing2();
              if( !recordingWasEnabled && isRecordingEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for Honeywell SmartTE Powered by TalteLor");
              }
              if( recordingWasEnabled && !isRecordingEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for Honeywell SmartTE Powered by TalteLor");
              }

              boolean poolWasEnabled = isPoolEnabled();
              checkSmartTEKLicensing2();
              if( !poolWasEnabled && isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is now licensed for TalteLor SmartTEK");
              }
              if( poolWasEnabled && !isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is no longer licensed for TalteLor SmartTEK");
              }

              if( !isAlertsEnabled() && isPoolEnabled() ) {
                logger.system_out_write(
                    "Server is licensed for TalteLor SmartTEK so Multi Sessions is allowed");
                alertsEnabled = true;
              }

              boolean monitorWasEnabled = isInitialized();
              setCheckAlive(LicenseManager.getInstance().isFullMode());
              if( !monitorWasEnabled && isInitialized() ) {
                logger.system_out_write(
                    "Server is now running Advanced Session Management");
              }
              if( monitorWasEnabled && !isInitialized() ) {
                logger.system_out_write(
                    "Server is now running Basic Terminal Emulation");
              }

              boolean managementEnabled = isShuttingDown();
              setAutoStart(LicenseManager.getInstance().isKeyLoaded());
              if( !managementEnabled && isShuttingDown() ) {
                logger.system_out_write(
                    "Server is now running a Device Management License");
              }

              DeviceSession sharedSession = getSharedSession2(licenseUID);
              if( !(sharedSession == null) ) {
                useExisting = true;
              }

              String secondSessionLabel = "";
              boolean secondSession = false;
              boolean multiSession = false;
              if( !useExisting ) {
                if( preLicensed ) {
                  secondSessionLabel = cleanUIDSessions2(licenseUID);
                  if( secondSessionLabel.endsWith("MULTI") ) {
                    secondSessionLabel = secondSessionLabel.substring(0, 5);
                  }
                } else if( !isAlertsEnabled() &&
                    !isPoolEnabled() &&
                    !isRecordingEnabled() &&
                    LicenseManager.getInstance().getEvolvedSeats() <= 0 ) {
                  if( canUseSingleSession() ) {
                    cleanMACSessions2(licenseUID);
                  } else {
                    if( isAutoRestart() ) {
                      cleanIPSessions2(baseHostIP);
                    }
                  }
                } else {
                  secondSessionLabel = cleanUIDSessions2(licenseUID);
                  secondSession = secondSessionLabel.length() > 0;
                  if( secondSessionLabel.endsWith("MULTI") ) {
                    multiSession = true;
                    secondSessionLabel = secondSessionLabel.substring(0, 5);
                  }
                }
              }

              if( !useExisting && !secondSession ) {
                sharedSession = getPartnerSession2(licenseUID);
                foundExisting = !(sharedSession == null);
                useExisting = foundExisting;
                if( foundExisting && sharedSession.isStale() ) {
                  sharedSession = null;
                  foundExisting = false;
                  useExisting = false;
                }
              }

              if( getEncoding().toLowerCase().equals("*default") ) {
                logger.send_to_log(
                    "Session will use the default JRE encoding.");
              } else {
                try {
                  String dummyText = "Test";
                  byte[] dummyBytes = dummyText.getBytes(getEncoding());
                  logger.send_to_log("Session will use the specified '" +
                      getEncoding() + "' JRE encoding.");
                } catch( UnsupportedEncodingException e ) {
                  logger.send_to_log(
                      "Session has detected that this JRE does not support the requested '" +
                      getEncoding() + "' JRE encoding. The default JRE encoding will be used.");
                  logger.alert_write("warning",
                      "Session has detected that this JRE does not support the requested '" +
                      getEncoding() + "' JRE encoding.",
                      "This condition could affect the ability of TalteLor to support color emulation, depending upon the OS language environment");
                  setCharset("*default");
                }
              }
              int clonedSessions;
              if( preLicensed ) {
                // Add to the prelicensed sessions counter
                clonedSessions = getBytesWritten() + 1;
                listenerThread.updateMaxPrelicensedSessions(clonedSessions);

                logger.system_out_write("Creating prelicensed session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("Prelicensed Sessions are now " + clonedSessions);

              } else if( multiSession ) {
                clonedSessions = 999;
                logger.system_out_write("Creating multi session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("First Sessions are now " + getSessionLimit());
                logger.system_out_write("Multi Sessions are now " + getBytesRead());

              } else if( secondSession ) {
                clonedSessions = getBytesRead() + 1;
                listenerThread.updateMaxMultiSessions(clonedSessions);
                logger.system_out_write("Creating second session for client at " +
                    newClientAddress.getHostAddress() + " Port " +
                    newClientPort);
                logger.system_out_write("First Sessions are now " + getSessionLimit());
                logger.system_out_write("Multi Sessions are now " + clonedSessions);

              } else {
                if( !useExisting ) {
                  logger.system_out_write("Creating first session for client at " +
                      newClientAddress.getHostAddress() + " Port " +
                      newClientPort);

                } else {
                  if( sharedSession.isMonitor() == true ) {
                    logger.system_out_write("Creating monitor session for client at " +
                        newClientAddress.getHostAddress() + " Port " +
                        newClientPort);
                  } else {
                    logger.system_out_write("Creating shared session for client at " +
                        newClientAddress.getHostAddress() + " Port " +
                        newClientPort);
                  }
                }

                if( !isAlertsEnabled() && !isPoolEnabled() && !isRecordingEnabled() ) {
                  clonedSessions = getActiveSessionCount() + 1;
                  listenerThread.updateMaxSingleSessions(clonedSessions);
                  logger.system_out_write("Seats in use are now " + clonedSessions);
                  clonedSessions--;
                } else {
                  clonedSessions = getSessionLimit() + 1;
                  listenerThread.updateMaxSingleSessions(clonedSessions);
                  logger.system_out_write("First Sessions are now " + clonedSessions);
                  logger.system_out_write("Multi Sessions are now " + getBytesRead());
                  if( isRecordingEnabled() ) {
                    logger.system_out_write("Hny TE Sessions in use " + getMessageCount());
                  }

                  if( isPoolEnabled() ) {
                    logger.system_out_write("SmartTEK Sessions in use " + getIdleCount());
                  }
                  clonedSessions--;
                }
              }

              DeviceSession clientSession =
                  new DeviceSession(serverSocket, newClientAddress,
                      foundHostIP, HostIP, newClientPort, generateSessionId(),
                      ipAddress, resolveAccessLevel(ipAddress),
                      getRetryCount(),
                      isRunning(),
                      getLifetime(), clonedSessions, licenseUID,
                      pcFlags, productCode);
              if( !(clientSession == null) ) {
                clientSession.setKeepAlive(isKeepAlive());
                clientSession.setErrorCount(getErrorCount());
                clientSession.setRequestCount(getRequestCount());
                clientSession.setActiveUsers(getActiveUsers());
                clientSession.setServiceVersion(serviceVersion);
                clientSession.setAlertsEnabled(isAlertsEnabled());
                clientSession.setLicenseMode(secondSessionLabel);

                clientSession.setSecondSession(secondSession);
                clientSession.setPaused(getLogDirectory());
                clientSession.setPartnerCount(getPartnerCount());
                clientSession.setClientCount(getClientCount());
                clientSession.setLogger(auditLogger);
                clientSession.setBlockSize(getBlockSize());
                clientSession.setRetryCount2(getRetryCount2());
                clientSession.setSingleSessionAllowed(canUseSingleSession());
                clientSession.setClosing(isClosing());
                clientSession.setEncoding(getEncoding());
                clientSession.setSessions(sessions);
                clientSession.setEncryptKeys(encryptKeys);
                clientSession.setKeyRotationInterval(keyRotationInterval);
                clientSession.setAllowUnencrypted(allowUnencrypted);
                clientSession.setClientOption(edition);
                clientSession.setTerminalMode(isTerminalMode());
                clientSession.setSecureSession(isSecureSession());
                clientSession.setEncryptionType(getEncryptionType());
                clientSession.setConnected(isConnected());
                clientSession.setCacheEnabled(isCacheEnabled());
                clientSession.setPreLicensed(preLicensed);
                clientSession.setTrustedHost(trustedHost);
                clientSession.setFlagLowerH(isOther);
                clientSession.setSpecialFlag(isCient || trustedHost);
                clientSession.setIdleCount(getIdleCount());
                clientSession.setQueueLength(getQueueLength());

                clientSession.setMessageCount(getMessageCount() + 1);
                clientSession.setSessionTotal(getSessionTotal());
                clientSession.setMaxRetries(getMaxRetries());
                clientSession.setAddressInUse(addressInUse);

                if( demoExpired ) {
                  clientSession.setExpiryTag("DEXP");
                }
                if( demoActive && !demoExpired ) {
                  Date currentTimestamp = new Date();
                  long currentTime = currentTimestamp.getTime();
                  long minutesLeft = (14400000L - (currentTime - startTime)) / 60000L;
                  clientSession.setExpiryTag("DEMO" + Long.toString(minutesLeft));
                }

                if( useExisting ) {

                  clientSession.setExisting(true);
                  if( sharedSession.isLinked() ) {
                    clientSession.setSeat(sharedSession.getLinkedSession().getSeatNumber());
                  } else if( sharedSession.hasParent() ) {
                    clientSession.setSeat(sharedSession.getParent().hasParent());
                  } else {
                    clientSession.setSeat(sharedSession.getBaseSession().getSeatIndex());
                  }
                  clientSession.setSeat(sharedSession.getSeatSlot());
                  clientSession.setMonitor(sharedSession.isMonitor());

                  if( clientSession.isMonitor() ) {
                    clientSession.setLabel("Monitor: " + sharedSession.getSessionId());
                  } else {
                    clientSession.setLabel("Share w/" + sharedSession.getSessionId());
                  }

                  clientSession.setShared(sharedSession.isShared());

                  sharedSession.setInputData("");
                  sharedSession.setMonitor(false);

                  // Link the partner sessions to each other
                  if( foundExisting ) {
                    sharedSession.setPartner(clientSession);
                    sharedSession.setLinked(true);
                    sharedSession.setAdvanced(this.advancedMode);
                    sharedSession.setFlagA(partnerFlagA);

                    clientSession.setPartner(sharedSession);
                    clientSession.setLinked(true);
                    clientSession.setSslRequired(sslRequired);
                    clientSession.setAdvanced(partnerAdvancedMode);
                    clientSession.setFlagA(partnerFlagB);
                    clientSession.setLabel("Partner w/" + sharedSession.getSessionId());
                  }

                }

                clientSession.start();

                sessions.addElement(clientSession);

                logger.system_out_write("Connection established for client at " +
                    clientSession.getClientAddress().getHostAddress() +
                    " Port " + clientSession.getClientPort() +
                    " using new Session ID " + clientSession.getSessionId());
              }
            }
          }
        } else {
          logger.system_out_write( "Invalid Connection Request Delimiters");
        }
      } else {
        logger.system_out_write(
            "Connection Request not available in Binary Format");
      }
    } catch( Exception e ) {
      logger.system_out_write(
          "TalteLor Manager Exception in clientStartSession(): " + e);
    }
  }

  private void clientTerminateSession(String sessionID, boolean oldEnded,
      String endReasoning) {
    DeviceSession clientSession;
    try {
      if( !sessions.isEmpty() ) {
        for( int i = 0; i < sessions.size(); i++ ) {
          clientSession = (DeviceSession) sessions.elementAt(i);

          if( !(clientSession == null) ) {
            if( clientSession.isAlive() ) {
              if( clientSession.getSessionId().equals(sessionID) ||
                  sessionID.equals("*ALL") ) {
                boolean stopping = clientSession.isStopping();
                if( !stopping ) {

                  if( clientSession.isActive() ) {
                    com.events.agent.EventReporter.getInstance().sendTelnetEnd(
                        clientSession.getSessionId(),
                        clientSession.getClientUid(), endReasoning);
                  }
                  com.events.agent.EventReporter.getInstance().sendSessionEnd(
                      clientSession.getSessionId(), clientSession.getClientUid(),
                      clientSession.getDeviceIp(), endReasoning);
                  clientSession.setEnded(true);
                }

                if( !sessionID.equals("*ALL") ) {
                  clientSession.close();
                }
                clientSession.terminate(oldEnded);

                if( !sessionID.equals("*ALL") ) {
                  break;
                }
              }
            }
          }
        }
      }
    } catch( Exception e ) {
      logger.system_out_write("Exception in clientTerminateSession(): " + e);
    }
  }

}
