package com.midaro;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;
import com.telemetry.agent.IqDataQueue;
import com.beldara.agent.Reporter;

public final class ServerManager extends Thread
{
    private int accessLevel = 0;
    private boolean running2 = false;
    private long startTime2 = 0;
    private long highAddress = 0;
    private String addressPrefix = "";
    private boolean enabled = true;
    private TalteLorLogger logger;
    private TalteLorLogger auditLogger;
    private int retryCount = 0;
    private int sessionCount = 0;
    private String bindAddress2 = "*ALL";
    private int serverPort = 3006;
    private int bufferSize = 512;
    private EspLinkSocket serverSocket;
    private static Vector sessions;
    private ListenerThread listenerThread;
    private AgentThread agentThread;
    private ManagerGui connectionSettings;
    private int authFailures = 0;
    private boolean secureMode = false;
    private ShutdownHook shutdownHook;
    private int errorCount2 = 0;
    private boolean autoRestart = true;
    private int activeCount2 = 0;
    private boolean running = true;
    private String deviceId = "";
    private String bindAddress = "";
    private String statusText = "";
    private boolean debugMode2 = false;
    protected static int REPLY_OK = 703;
    protected static int adminPort = 602;
    protected static int REPLY_DENIED = 603;
    private boolean authRequired = false;
    private boolean shuttingDown = false;
    private boolean autoStart = false;
    private boolean keepAlive = true;
    private int deviceCount = 0;
    private int maxSessionsPerIp = 0;
    private int bootCount = 0;
    private int backlog = 0;
    private Vector activeUsers;
    private boolean demoActive = false;
    private boolean demoExpired = false;
    private boolean debugMode3 = false;
    private String espCode = "esp";
    private String dbName = "dmo";
    private String authKey = "sdmo";
    private String activationCode = "<DEMO_LICENSE_CODE>";
    private String productCode = "<PRODUCT_LICENSE_CODE>";
    private int pendingCount = 0;
    private Vector authorizedAddresses;
    private boolean paused = false;
    private boolean checkedSession = false;
    private boolean debugMode = false;
    private int timeoutMillis = 15000;
    private int bufferSize2 = 1024;
    private int activeCount = 0;
    private int maxRetries = 30;
    private int delaySeconds = 5;
    private String alertMode = "disable";
    private boolean alertsEnabled = false;
    private int requestCount = 0;
    private int bytesRead = 0;
    private int bytesWritten = 0;
    private boolean auditEnabled = false;
    private int count = 0;
    private boolean alarmSent = false;
    private int idleCount = 0;
    private int queueLength = 0;
    private String logDirectory = "";
    private int threadCount = 2;
    private int cleanupInterval = 0;
    private int maxSockets = 0;
    private int authTimeout = 0;
    private String charset = "8859_1";
    private IqServer config;
    private boolean active2 = true;
    private String allowedHosts = "*ALL";
    private int defaultPort = 3006;
    private String serverName = "Contoso Server";
    private boolean alertsOnError = false;
    private boolean autoRestart2 = false;
    private int errorCount = 0;
    private int exitCode = -1;
    private int state = 0;
    private String[] activityNames = new String[3];
    private String[] clientAddresses = new String[3];
    private String protocolVersion = "3";
    private boolean terminalMode = false;
    private String defaultSeats = "3";
    private String licenseType = "3";
    private String expiryHoursSetting = "24";
    private int listenPort = 2000;
    private boolean dirty = false;
    private int batchSize2 = 500;
    private int batchSize = 250;
    private boolean trapShutdown = false;
    private boolean shutdownTrapped = false;

    public class ShutdownHook extends Thread {

        private TalteLorLogger logger;

        public ShutdownHook(TalteLorLogger thisLogger) { //constructor
            logger = thisLogger;
            try {
                logger.system_out_write("Contoso Shutdown Hook is installed.");
            }
            catch (Exception e) {
                logger.system_out_write("Contoso ShutdownHook(EspLinkLogger thisLogger) constructor raised an exception: " + e);
            }        
        } //constructor

        @Override
        public void run() {
            try {
                // Reads the outer server's flags, so a report already sent by a catch block in
                // serve() is not sent a second time when the JVM exits.
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("Shutdown Trapped");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Shutdown has been trapped.");
            }
            catch (Exception e) {
                logger.system_out_write("Contoso ShutdownHook.run() raised an exception: " + e);
            }
        } //run

    }

    /**
     * Closes every session whose thread has ended and removes it from the shared static list. The
     * list is only shrunk when at least one session was removed.
     */
    private void removeInactiveSessions2() {
      boolean ok = false;
      try {
        DeviceSession session;
        Object thisObj = null;
        int i = 0;
        //Remove sessions whose threads have ended
        for (i = 0; i < sessions.size(); i++) {
           session = (DeviceSession) sessions.elementAt(i);
           if (!session.isAlive()) {
              session.closeSession();
              sessions.setElementAt(null, i);
              sessions.removeElementAt(i);
              //Note: removeElementAt() shifts anything after index up by 1!
              thisObj = null;
              ok = true;
           }
        }
        if (ok) sessions.trimToSize();
      } //try
      catch (Exception e) {
        logger.system_out_write("Contoso Manager Exception in removeInactiveSessions(): " + e);
      } //catch
    } //removeInactiveSessions

    /**
     * A PrintStream that discards everything written to it. Both write() overloads are overridden,
     * so no byte reaches any output.
     */
    public class NullPrintStream extends PrintStream {
        public NullPrintStream() {
            super( new OutputStream() {
                @Override
                public void write(int b) {}
                @Override
                public void write(byte[] b, int i1, int i2) {}
            });
        }
    }


    public void serve(String[] Args) {

        InetAddress addr;
        String str;
        String msg;
        char requestType;
        char requestCode;
        DatagramPacket datagram = null;
        try {
            try {
                long t;
                long last;
                // Despite its name this is 4 hours, not a day: 1000 * 60 * 60 * 4 = 14,400,000 ms.
                long msperday = 1000 * 60 * 60 * 4;
                Runtime rt = Runtime.getRuntime();
                ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
                double hsize, memused, memfree;
                int p1, p2, p3;
                boolean noGUI = false;

                //Find out as soon as possible if java.lang.Runtime.addShutdownHook() is supported
                try {
                    // Looked up by reflection so that a JRE without addShutdownHook() fails with
                    // NoSuchMethodException, which is logged without stopping startup.
                    rt.getClass().getMethod("addShutdownHook", new Class[] { Thread.class });
                    shutdownHook = new ShutdownHook(logger);
                    rt.addShutdownHook(shutdownHook);
                }
                catch (NoSuchMethodException e) {
                    logger.system_out_write("addShutdownHook() not supported in this JRE");
                }
                catch (Exception e) {
                    logger.system_out_write("addShutdownHook() not enabled due to exception: " + e);
                }

                sessions = new Vector();
                activeUsers = new Vector();
                authorizedAddresses = new Vector();
                str = getSystemFilter();
                p1 = getServerPort();
                logger.system_out_write("Contoso Manager listening on IP " + str + " Port " + p1);

                //-------Bind the receiving socket to all local addresses or to a specific one--------
                if (str.equals("*ALL")) {
                    this.serverSocket = new EspLinkSocket(false, 0, p1, 32);
                } else {
                    this.serverSocket = new EspLinkSocket(false, 0, "", InetAddress.getByName(str), p1, false, 32);
                }
                this.serverSocket.setQueued(false);

                LicensePoolProcessor.getInstance().setSettings(this);

                //Create and run agent thread
                //---------------------------
                agentThread = new AgentThread();
                agentThread.start();             

                //Create and run statistics thread
                //--------------------------------
                listenerThread = new ListenerThread();
                listenerThread.start();

                DeviceManager.getInstance().start(this);
                AdminDatabase.getInstance().start(this);
                UsageTracker.getInstance().start(this);
                LicenseManager.getInstance().calcSeatCounts(logger);

                IqDataQueue.getInstance().initialize(getServerName(), this);

                //Start the iQ Tech Preview server
                //---------------------------
                try {
                    config = new IqServer(this);
                    config.start();
                } catch (Exception e) {
                    config = null;
                    logger.system_out_write("Contoso iQ Tech Preview is not available: " + e);
                    logger.alert_write("warning", "Contoso iQ Tech Preview is not available", e.getMessage());
                } catch (Error e) {
                    config = null;
                    logger.system_out_write("Contoso iQ Tech Preview is not available: " + e);
                    logger.alert_write("warning", "Contoso iQ Tech Preview is not available", e.getMessage());
                }

                SmartTileLoader.getInstance().initLogger(this);
                LookupTable.getInstance().load(logger);
                HostLoader.getInstance().preloadHosts(logger);
                KeyboardMapLoader.getInstance().preloadKeyboardsDefaults(logger);

                // The option is case-insensitive and may be given with or without a leading dash.
                for (int i = 0; i < Args.length; i++) {
                    if (Args[i].toLowerCase().equals("nogui") || Args[i].toLowerCase().equals("-nogui")) {
                        noGUI = true;
                    }
                }

                //Open Configuration Frame
                //-----------------------
                if (!System.getProperty("os.name").startsWith("OS/400") && !noGUI) {
                   try {
                     connectionSettings = new ManagerGui(this);
                     connectionSettings.start();
                   } catch (Exception e) {
                     logger.system_out_write("Contoso Manager could not display the GUI: " + e.getMessage());
                     logger.alert_write("warning", "Contoso Manager could not display the GUI", e.getMessage());
                   }
                }
		
                //Heap statistics
                //---------------------------------------------------
                hsize = (rt.totalMemory());
                memfree = (rt.freeMemory());
                memused = (hsize - memfree);
                // Percentages are truncated by the int cast. For example, 256 MB total with 64 MB
                // free gives 75% used and 25% free.
                p1 = (int) (memused/hsize*100f);
                p2 = (int) (memfree/hsize*100f);
                logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k");
                logger.system_out_write("JVM Heap Memory Used : " + (int)(memused/1024) + "k (" + p1 + "%)");
                logger.system_out_write("JVM Free Heap Memory : " + (int)(memfree/1024) + "k (" + p2 + "%)");
                logger.system_out_write("JVM Thread Count     : " + threadBean.getThreadCount());

                //Send Server Started report
                //---------------------------------------------------
                Reporter.getInstance().sendServerStart("SmartTE Server", getProductVersion(), getProtocolVersion(),
                                        StringUtils.left(System.getProperty("os.name"),15),
                                        StringUtils.left(System.getProperty("os.version"),10),
                                        StringUtils.left(getJvmDescription(),15));

                // Set only once startup has finished, so a failure during startup never sends a
                // server-end report. From here on, shutdownTrapped makes sure the hook and the
                // catch blocks below send at most one such report between them.
                trapShutdown = true;
                logger.system_out_write("Contoso Manager service started.");
                logger.system_out_write("-----------------------------------");

                //Start loop
                //---------------------------------------------------
                last = 0;
                t = (new Date()).getTime();
                // Ends when running is cleared, or through a break on a fatal IOException. Either
                // way the finally block below shuts everything down and exits.
                while (running) { //Run until the server is stopped
                   try {
                      //Check for Demo Mode expiry
                      //---------------------------------------------------
                      if (demoActive && !demoExpired) { //Check if demo has expired
                         // Measured from t, taken once before the loop, so the demo period counts
                         // from service start and not from the last check. Because the check only
                         // runs after a datagram or a one-minute timeout, expiry can be acted on
                         // up to about a minute late.
                         if (((new Date()).getTime() - t) >= msperday) { //Expired
                             logger.alert_write("warning", "Contoso Demonstration has expired", "All sessions have been terminated. Stop and restart the server to continue the demo.");
                             logger.system_out_write("Contoso Demonstration has expired. All sessions have been terminated. Stop and restart the server to continue the demo.");
                             terminateAllSessions();
                             // Set after terminateAllSessions() so the sessions are terminated and
                             // the alert is sent just once per run. Only a restart clears it.
                             demoExpired = true;
                         }
                      }

                      // A fresh buffer is used for every receive. A datagram longer than
                      // bufferSize (512 by default) is cut to that length by DatagramPacket.
                      datagram = new DatagramPacket(new byte[bufferSize], bufferSize);
                      //In demo mode receive() times out after a minute so the expiry check runs
                      if (demoActive) {
                        this.serverSocket.setSoTimeout(1000 * 60 * 1); //1 minute
                      } else {
                        this.serverSocket.setSoTimeout(0);
                      }
                      this.serverSocket.receive( datagram );
                      msg = (new String(datagram.getData(), 0, datagram.getLength()));
                      // An empty datagram is replaced by a non-empty marker so that charAt(0)
                      // below does not throw. The marker does not start with 'A', so it is logged
                      // as an invalid request.
                      if (msg.length() == 0) msg = "[empty udp packet]";

                      //Primer request: send a response
                      //-------------------------------------------------------------
                      if (msg.charAt(0) == 'A' && msg.charAt(1) == 'Z') {
                          sendPrimerResponse(datagram); //Send Response
                      }

                      // Dead sessions are cleared before each request is handled, so a device
                      // reconnecting after its thread ended does not find the old session in the
                      // list.
                      removeInactiveSessions2(); //Remove ended sessions
                      addr = datagram.getAddress();
                      str = addr.getHostAddress();
                      p1 = datagram.getPort();
                      requestType = msg.charAt(0); //Get only the first character
                      if (requestType == 'A') {
                        requestCode = msg.charAt(1);
                        if (!msg.equals("A8~1D~")) {
                            //Display heap stats after every server message, except "A8~1D~"
                            hsize = (rt.totalMemory());
                            memfree = (rt.freeMemory());
                            memused = (hsize - memfree);
                            p2 = (int) (memused/hsize*100f);
                            p3 = (int) (memfree/hsize*100f);
                            logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k, Heap Memory Used: " + (int)(memused/1024) + "k (" + p2 + "%), Free Heap Memory: " + (int)(memfree/1024) + "k (" + p3 + "%), Threads: " + threadBean.getThreadCount() + " (" + threadBean.getPeakThreadCount() + " peak)");
                        }
                        // Only Errors are caught here. Exceptions from processRequest() or
                        // dispatchAdminRequest() fall through to the loop's catch (Exception),
                        // which logs them and keeps the loop running.
                        try { //Catch errors, so that a bad request doesn't kill the server.
                          switch (requestCode) {
                            // Empty on purpose: the primer response for "AZ" has already been sent
                            // above, so it must not be handled again here.
                            case 'Z':
                               break;
                            case '0':
                               processRequest(datagram.getAddress(), datagram.getPort(), msg, requestType);
                               //Display heap stats after server message processed
                               hsize = (rt.totalMemory());
                               memfree = (rt.freeMemory());
                               memused = (hsize - memfree);
                               p2 = (int) (memused/hsize*100f);
                               p3 = (int) (memfree/hsize*100f);
                               logger.system_out_write("JVM Current Heap Size: " + (int)(hsize/1024) + "k, Heap Memory Used: " + (int)(memused/1024) + "k (" + p2 + "%), Free Heap Memory: " + (int)(memfree/1024) + "k (" + p3 + "%), Threads: " + threadBean.getThreadCount() + " (" + threadBean.getPeakThreadCount() + " peak)");
                               break;
                            case '8':
                               dispatchAdminRequest(datagram.getAddress(), datagram.getPort(), msg, requestType);
                               break;
                            default:
                               logger.system_out_write("Invalid request from " + str + " Port " + p1 + " - '" + msg + "'");
                         } //switch
                       } catch (Error e) {
                          logger.system_out_write("Contoso Manager Error processing message type '" + requestCode + "': " + e);
                          logger.alert_write("critical", "Server: Error processing message type '" + requestCode + "'", e.getMessage());
                       }
                      } else { //Invalid request
                        logger.system_out_write("Invalid request from " + str + " Port " + p1 + " - '" + msg + "'");
                      }

                   } catch (InterruptedIOException ioe) {
                      // Outside demo mode no timeout is set, so any InterruptedIOException here is
                      // taken as a stop request and shuts the server down.
                      if (!demoActive) {
                          logger.system_out_write("Contoso Manager InterruptedIOException in run(): " + ioe);
                          logger.alert_write("critical", "Server: InterruptedIOException in run()", ioe.getMessage());
                          shutDown3("InterruptedIOException in run() while(serverRunning)");
                      }
                   } catch (IOException ioe) {
                      // IOExceptions are told apart by the start of their message text. The first
                      // two are fatal and end the loop; a closed socket is ignored and the loop
                      // continues while running is still true.
                      if (ioe.getMessage().startsWith("The protocol required to support the specified address family")) {
                         logger.alert_write("critical", "Server: IOException in run()", "The TCP/IP Service is not running on the server platform.");
                         break; //Server is terminated
                      } else if (ioe.getMessage().startsWith("Address in use")) {
                         logger.alert_write("critical", "Server: IOException in run()", "The server port, " + getServerPort() + ", is already in use.");
                         break; //Server is terminated
                      } else if (ioe.getMessage().startsWith("socket closed")) {
                         //Ignore a closed socket
                      } else {
                         if (trapShutdown && !shutdownTrapped) {
                             Reporter.getInstance().sendServerEnd("IOException in run() while(serverRunning)");
                             shutdownTrapped = true;
                         } 
                         logger.system_out_write("Contoso Manager IOException in run(): " + ioe);
                         logger.alert_write("critical", "Server: IOException in run()", ioe.getMessage());
                         break;
                      }
                   } catch (Exception e) {
                      if (trapShutdown && !shutdownTrapped) {
                          Reporter.getInstance().sendServerEnd("Exception in run() while(serverRunning)");
                          shutdownTrapped = true;
                      } 
                      logger.system_out_write("Contoso Manager Exception in run(): " + e);
                      logger.alert_write("critical", "Server: Exception in run()", e.getMessage());
                   }
                } //while
            } catch (IOException ioe) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("IOException in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager IOException in run(): " + ioe);
                logger.alert_write("critical", "Server: IOException in run()", ioe.getMessage());
            } catch (Exception e) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("Exception in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager Exception in run(): " + e);
                logger.alert_write("critical", "Server: Exception in run()", e.getMessage());
            } catch (Error e) {
                if (trapShutdown && !shutdownTrapped) {
                    Reporter.getInstance().sendServerEnd("Error in run()");
                    shutdownTrapped = true;
                } 
                logger.system_out_write("Contoso Manager Error in run(): " + e);
                logger.alert_write("critical", "Server: Error in run()", e.getMessage());
            }
        } finally {

           // Shutdown runs in the reverse order of startup: helper threads first, then the
           // singletons, then the GUI, and the socket last.
           if (this.agentThread != null) {
              logger.system_out_write("Contoso Manager Terminating Pool Interval");
              this.agentThread.running = false;
              this.agentThread.interrupt();
           }

           if (this.listenerThread != null) {
              logger.system_out_write("Contoso Manager Terminating Statistics");
              this.listenerThread.enabled = false;
              this.listenerThread.interrupt();
           }

           if (this.config != null) {
               logger.system_out_write("Contoso Manager Terminating iQ Tech Preview");
               // stopServer() is tried first. The thread is only interrupted if it reports that it
               // did not stop.
               boolean didStop = this.config.stopServer(); //First stop the server
               if (!didStop) this.config.interrupt(); //Then interrupt it if it did not stop
           }

           if (IqDataQueue.getInstance().isRunning()) {
              logger.system_out_write("Contoso Manager Terminating iQ Data Processor");
              IqDataQueue.getInstance().stopAgent();
           }

           if (UsageTracker.getInstance().isReady()) {
               logger.system_out_write("Contoso Manager Terminating Usage Tracking");
               UsageTracker.getInstance().shutDown2();
           }

           if (AdminDatabase.getInstance().isReady()) {
              logger.system_out_write("Contoso Manager Terminating Administration");
              AdminDatabase.getInstance().stop();
           }

           if (DeviceManager.getInstance().isReady()) {
              logger.system_out_write("Contoso Manager Terminating Device Manager");
              DeviceManager.getInstance().shutdown();
           }

           if (this.connectionSettings != null) {
              logger.system_out_write("Contoso Manager Terminating GUI");
              this.connectionSettings.shutdown();
           }

           try {
             logger.system_out_write("Contoso Manager Closing Socket");
             this.serverSocket.close();
           }
           catch (Exception e) {} //serverSocket close failed

           // The hook is removed before System.exit() so that a normal termination does not also
           // run it. If the JVM is already shutting down, removeShutdownHook() throws
           // IllegalStateException, which is swallowed here.
           try {
             if (shutdownHook != null) {
                logger.system_out_write("Contoso Removing Shutdown Hook");
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
             }
           }
           catch (Exception e) {} //hook failed

           logger.system_out_write("Contoso Manager Terminated");
           logger.alert_write("information", "Server Terminated", "The server has been shut down");
           // Always exits with status 0, whether the loop ended through a stop request, a break on
           // an IOException, or a startup failure caught above.
           System.exit(0);

        } //finally

    } //Serve


    //=========================================================================================================
    //   Setters
    //=========================================================================================================

    private void setPingInterval(int newval) { maxRetries = newval; }
    private void setAlertMode(String newval) { alertMode = newval; }
    private void setMaxAttempts(int newval) { delaySeconds = newval; }
    private void setSendBufferSize(int newval) { bufferSize2 = newval; }
    private void setPrefix(String newval) { espCode = newval; }
    private void setBacklog(int newval) { backlog = newval; }
    private void setHeartbeat(int newval) { bootCount = newval; }
    private void setCheckAlive(boolean newval) { shuttingDown = newval; }
    private void setSecurityEnabled(boolean newval) { debugMode2 = newval; }
    private void setProductCode(String newval) { productCode = newval; }
    private void setActivationCode(String newval) { activationCode = newval; }
    private void setDemoPrefix(String newval) { dbName = newval; }
    private void setSerialPrefix(String newval) { authKey = newval; }
    private void setMaxSessions(int newval) { accessLevel = newval; }
    private void setIntervalMillis(long newval) { highAddress = newval; }
    private void setTimeoutMillis(long newval) { startTime2 = newval; }
    private void setAuthKey(String newval) { addressPrefix = newval; }
    private void setMaxSockets(int newval) { maxSockets = newval; }
    /**
     * Accepts 0 or 60 to 2073600 seconds. Any other value is reported on stdout and stored as 0.
     */
    private void setAuthTimeout(int newval) {
        if ((newval != 0) && (newval < 60 || newval > 60 * 60 * 24 * 24)) { //2073600 secs = 24 days
            System.out.println("getConfigData() Invalid Device Authentication Timeout: " + newval);
            System.out.println("getConfigData() Valid Device Authentication Timeout is 0 or 60 to 2073600 seconds.");
            newval = 0;
        }
        authTimeout = newval;
    }
    private void setSessionTimeout(int newval) { timeoutMillis = newval; }
    private void setNotifyEnabled(boolean newval) { alertsEnabled = newval; }
    private void setIdleTimeout(int newval) { activeCount2 = newval; }
    private void setAuditEnabled(boolean newval) { auditEnabled = newval; }
    private void setKeepAlive(boolean newval) { keepAlive = newval; }
    private void setDeviceCount(int newval) { deviceCount = newval; }
    private void setMaxSessionsPerIp(int newval) { maxSessionsPerIp = newval; }
    /**
     * itemnum 1 to 3 maps to array index 0 to 2. Other numbers are ignored without notice. Text
     * over 25 characters is cut to its first 25.
     */
    private void setBoundLabel(int itemnum, String newval) {
        if (itemnum >= 1 && itemnum <= 3) {
            if (newval.length() > 25) newval = StringUtils.left(newval, 25);
            activityNames[itemnum-1] = newval;
        }
    }
    private void setReadOnly(boolean newval) { autoRestart2 = newval; }
    /**
     * Only 0, 1 and 2 are kept; anything else is stored as 0.
     */
    private void setProtocolMode(int newval) {
        if (newval != 0 && newval != 1 && newval != 2) newval = 0;
        errorCount = newval;
    } 
    private void setActive(boolean newval) { active2 = newval; }
    /**
     * Stores -1 for 0 and for any value outside 60 to 86400 seconds, so the field only ever holds
     * -1 or 60-86400.
     */
    private void setSessionExpiry(int newval) { 
        if ((newval != 0) && (newval < 60 || newval > 60 * 60 * 24)) { //60 secs to 24 hours
            newval = -1;
        }
        if (newval == 0) newval = -1; //0 is stored as -1
        exitCode = newval;
    } 
    private void setUseSsl(boolean newval) { alertsOnError = newval; }
    private void setFilterAddress(String newval) { allowedHosts = newval; }
    private void setAlternatePort(int newval) { defaultPort = newval; }
    /**
     * Names longer than 60 characters are cut to their first 60.
     */
    private void setServerName(String newval) {
        if (newval.length() > 60) newval = StringUtils.left(newval, 60);
        serverName = newval;
    }
    private void setCharset(String newval) { charset = newval; }
    private void setLoginUser(String newval) { logDirectory = newval; }
    private void setThreadPriority(int newval) { sessionCount = newval; }
    private void setEnabled(boolean newval) { enabled = newval; }
    private void setLoggingEnabled(boolean newval) { running2 = newval; }
    private void setAuthRequired(boolean newval) { authRequired = newval; }
    private void setAutoStart(boolean newval) { autoStart = newval; }
    private void setRetryCount2(int newval) { retryCount = newval; }
    /**
     * For example, 15 is stored as 10 and 0 as 2.
     */
    private void setThreadCount(int newval) {
        if (newval < 2) newval = 2; //Minimum of 2
        if (newval > 10) newval = 10; //Maximum of 10
        threadCount = newval;
    }
    private void setStopRequested(boolean newval) { paused = newval; }
    private void setShowDialog(boolean newval) { checkedSession = newval; }
    private void setDebugMode(boolean newval) { debugMode = newval; }
    private void setVerbose(boolean newval) { autoRestart = newval; }
    private void setLogToFile(boolean newval) { debugMode3 = newval; }
    private void setSessionCounter(int newval) { requestCount = newval; }
    private void setQueueLimit(int newval) { bytesRead = newval; }
    public void setCleanupInterval(int newval) { cleanupInterval = newval; }
    private void setRetryDelay(int newval) { count = newval; }
    private void setThreadLimit(int newval) { bytesWritten = newval; }
    private void setStartupDelay(int newval) { idleCount = newval; }
    private void setShutdownDelay(int newval) { queueLength = newval; }
    private void setBindAddress(String newval) { bindAddress2 = newval; }
    private void setPort(int newval) { serverPort = newval; }
    private void setDeviceName(String newval) { bindAddress = newval; }
    /**
     * If the value equals the local address, its first character is advanced ('0'-'8' to the next
     * digit, '9' to 'A', 'Z' to '0', anything else to the next char) and the rightmost 7
     * characters are kept. For example, "9ABCDEF1" becomes "AABCDEF1".
     */
    private void setDeviceId(String newval) {
        char ch;
        if (newval.equals(getLocalAddress())) { //Same as the local address: advance its first character
           try {
              ch = newval.charAt(0);
              if (ch == '9') {
                 ch = 'A';
              } else if (ch == 'Z') {
                 ch = '0';
              } else {
                 ch++;
              }
              newval = Character.toString(ch) + StringUtils.right(newval, 7);
           } catch (Exception e) {} //do nothing
        }
        deviceId = newval;
    }
    private void setHostName(String newval) { statusText = newval; }
    private void setAlarmSent(boolean newval) { alarmSent = newval; }
    private void setTracing(boolean newval) { secureMode = newval; }

    /**
     * The statistics thread is only interrupted when the interval actually changes, so it picks up
     * the new value straight away. Before serve() has created that thread, only the field is set.
     */
    private void setStatsInterval(int newval) {
        boolean trigger = false;
        if (newval != authFailures) trigger = true;
        authFailures = newval;
        if (trigger && listenerThread != null) {
            try {
                listenerThread.interrupt(); //Kick statistics thread
            } catch (Exception e) {} //do nothing
        }
    }

    private void setMaxRetries(int newval) { errorCount2 = newval; }
    private void setReceiveBufferSize(int newval) { activeCount = newval; }
    private void setTraceEnabled(boolean newval) { terminalMode = newval; }
    private void setStatusCode(String newval) { defaultSeats = newval; }

    /**
     * Out-of-range values are not clamped but replaced by 2000. For example, 500 becomes 2000, not
     * 1000.
     */
    private void setPollMillis(int newval) {
        if (newval < 1000 || newval > 10000) newval = 2000;
        listenPort = newval;
    }

    private void setDirty(boolean newval) { dirty = newval; }
    private void setTimeoutHours(String newval) { expiryHoursSetting = newval; } 

    /**
     * Values outside 100 to 1000 are replaced by 500 rather than clamped. For example, 50 becomes
     * 500.
     */
    private void setBatchSize(int newval) {
        if (newval < 100 || newval > 1000) newval = 500;
        batchSize2 = newval;
    }

}
