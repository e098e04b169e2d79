package com.midaro;

import com.taltelor.VTCL.VTCLCommNotify;
import com.taltelor.VTCL.VTCLConnection;
import com.taltelor.VTCL.VTCLErr;
import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * Runs a VT session on a device terminal: connects to the host, handles SSH logon prompts and
 * shows the built-in menu and info screens.
 */
public final class VtaclSession {

  static final String copyright = "(c) Copyright 2001-2024 Examplesoft Inc. All rights reserved.";

  private OiaNotifyHandler oiaListener;
  private VTCLSession vtclSession;
  private boolean hasStarted = false;
  private long idleSince = 0;
  private long commandCount = 0;
  private static int bufferSize = 450;
  private int counter = 0;
  private int errorCount = 0;
  private String lastInput = "";
  private TalteLorLogger logger;
  private boolean busy = false;
  private PrinterEventHandler printListener;
  private boolean binaryMode = false;
  private int attemptCount = 0;
  private DeviceSession terminal;
  private EspLinkDevice deviceConfig;
  private TalteLorHost settings;
  private VTCLPS presentationSpace;
  private ScreenRecognizer psListener;
  private VTCLOIA oia;
  private CommEventListener commListener;

  /**
   * Shows the menu until the user exits, times out or the window cannot be built, then restores
   * the screen that was showing before.
   */
  private int showMenu() {
    String preMenuTitle = terminal.getTitle();
    ReformattedScreen preMenuScreen = psListener.getCurrentField();
    int rc = -1;
    try {
      while (true) {
        terminal.setTitle("SL Menu");
        logger.send_to_log("Creating Examplesoft Menu");
        int windowId = terminal.openWindow(0, 0, terminal.getWidth()-1, terminal.getHeight()-1, 7, true, "Examplesoft Menu");
        if (windowId >= 0) {
          logger.send_to_log("Adding Items to Examplesoft Menu");
          if (terminal.addMenuItems(windowId, 7, "Device Info,Session Info,Version Info,Keyboard Test,Scanner Test,Tap Spot Test,Exit Menu")) {
            logger.send_to_log("Examplesoft Menu is initialized and stored.");
            logger.send_to_log("Displaying Examplesoft Menu");
            // The timeout is in seconds and passed in milliseconds, e.g. 120 becomes 120000.
            rc = terminal.waitForChoice(windowId, 1, settings.getInactivityTimeout()*1000);
            switch (rc) {
            case -2:
              // A -2 is logged as a timeout only when an inactivity timeout is configured.
              if (settings.getInactivityTimeout() > 0) {
                logger.send_to_log("showEspMenu: Menu has timed-out due to inactivity");
              }
              break;
              
            case 1: // Device Info
              logger.send_to_log("showEspMenu: User selected Device Info");
              terminal.setTitle("Device Info");
              rc = showDeviceInfo();
              break;
            case 2: // Session Info 
              logger.send_to_log("showEspMenu: User selected Session Info");
              terminal.setTitle("Session Info");
              rc = showSessionInfo();
              break;
            case 3: // Version Info 
              logger.send_to_log("showEspMenu: User selected Version Info");
              terminal.setTitle("Version Info");
              rc = showVersionInfo();
              break;
            case 4: // Keyboard Test
              logger.send_to_log("showEspMenu: User selected Keyboard Test");
              terminal.setTitle("Keyboard Test");
              if (!runKeyboardTest()) {
                rc = -2;
              }
              break;
            case 5: // Scanner Test
              logger.send_to_log("showEspMenu: User selected Scanner Test");
              terminal.setTitle("Scanner Test");
              if (!runScannerTest2()) {
                rc = -2;
              }
              break;
            case 6: // Tap Spot Test
              logger.send_to_log("showEspMenu: User selected Tap Spot Test");
              terminal.setTitle("Tap Spot Test");
              if (!runTapSpotTest2()) {
                rc = -2;
              }
              break;
            case 7: // Exit Menu
              logger.send_to_log("showEspMenu: User selected Exit Menu");
              rc = 0;
              break;
            }
            // A positive rc means a sub-screen ended with a choice, so the menu is shown again. 0
            // (Exit Menu), -1 (no window or no items) and -2 (timeout or failed test) restore the
            // pre-menu screen and leave.
            if (rc > 0) {
              continue;
            }
          }
        }
        psListener.restoreScreen(preMenuScreen);
        break;
      }
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession showEspMenu() error: " + ex);
    }
    finally {
      // Returning from finally makes rc the result even when the try threw; a -2 hands over to
      // inactivity handling instead of repainting the screen.
      terminal.setTitle(preMenuTitle);
      if (rc == -2) {
        handleInactivityTimeout();
      }
      else {
        logger.send_to_log("--------------------------------------------------");
        logger.send_to_log("showEspMenu() needs to refresh the current screen.");
        psListener.refreshCurrentScreen(presentationSpace);
        psListener.refreshOIALine(oiaListener);
      }
      return rc;
    }
  }

  /**
   * Shows the session ID, group, host, address, port, type, size, name or number and elapsed
   * session time, and returns the choice or -1 on failure.
   */
  private int showSessionInfo() {
    int rc = -1;
    try {
      logger.send_to_log("showSessionInfo: Displaying Session Info");
      long sessionMillis = System.currentTimeMillis() - terminal.getSessionStartTime();
      // Elapsed time is split into days, hours, minutes and seconds, e.g. 90061000 ms gives 1 day,
      // 1 hour, 1 minute and 1 second.
      long sessionDays = (sessionMillis/(24*3600*1000));
      sessionMillis -= (sessionDays*24*3600*1000);
      long sessionHours = sessionMillis/(3600*1000);
      sessionMillis -= (sessionHours*3600*1000);
      long sessionMinutes = (sessionMillis/(60*1000));
      sessionMillis -= (sessionMinutes*60*1000);
      long sessionSeconds = sessionMillis/1000;
      StringBuffer menuBuf = new StringBuffer();
      menuBuf.append("SID: " + terminal.getSessionId());
      menuBuf.append(",Grp: " + settings.getGroup());
      menuBuf.append(",Host: " + settings.getHostName());
      menuBuf.append(",Addr: " + settings.getAddress());
      menuBuf.append(",Port: " + settings.getPort(false));
      menuBuf.append(",Type: " + "VT-SMARTTE");
      menuBuf.append(",Size: " + settings.getSize());
      // A blank session name falls back to the session number.
      if (terminal.getSessionName().trim().length() > 0) {
        menuBuf.append(",Name: " + terminal.getSessionName());
      }
      else {
        menuBuf.append(",ID: " + terminal.getSessionNumber());
      }
      menuBuf.append(",Time: " + StringUtil.right("0000" + Long.toString(sessionDays), 4));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionHours), 2));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionMinutes), 2));
      menuBuf.append(":" + StringUtil.right("00" + Long.toString(sessionSeconds), 2));
      int windowId = terminal.openWindow(0, 0, terminal.getWidth()-1, terminal.getHeight()-1, 9, false, "Session Info");
      if (windowId >= 0) {
        logger.send_to_log("Adding Items to Session Info");
        if (terminal.addMenuItems(windowId, 9, menuBuf.toString())) {
          logger.send_to_log("Displaying Session Info");
          rc = terminal.waitForChoice(windowId, 1, settings.getInactivityTimeout()*1000);
        }
      }
    }
    catch (Exception ex) {
      logger.send_to_log("TalteLorVTACLSession Exception in showSessionInfo: " + ex);
    }
    return rc;
  }

  /**
   * Shows server and client versions, logging state and the license key, and returns the choice or
   * -1 on failure.
   */
  private int showVersionInfo() {
    int rc = -1;
    try {
      logger.send_to_log("showVersionInfo: Displaying Version Info");
      StringBuffer menuBuf = new StringBuffer();
      menuBuf.append("Server : " + ServerConfig.productVersion);
      menuBuf.append(" (" + ServerConfig.productCode + ")");
      menuBuf.append(",Client : " + terminal.getClientVersion());
      if (isSessionActive()) {
        menuBuf.append(",Logging: " + "On");
      }
      else {
        menuBuf.append(",Logging: " + "Off");
      }
      menuBuf.append(",Lic.S/N: " + LicenseManager.getInstance().getAuthKey().trim());
      menuBuf.append(",(c) 2001-2024");
      menuBuf.append(",Examplesoft Inc.");
      int windowId = terminal.openWindow(0, 0, terminal.getWidth()-1, terminal.getHeight()-1, 6, false, "Version Info");
      if (windowId >= 0) {
        logger.send_to_log("Adding Items to Version Info");
        if (terminal.addMenuItems(windowId, 6, menuBuf.toString())) {
          logger.send_to_log("Displaying Version Info");
          rc = terminal.waitForChoice(windowId, 1, settings.getInactivityTimeout()*1000);
        }
      }
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in showVersionInfo: " + ex);
    }
    return rc;
  }

  /**
   * Returns true once the session is ready or a shared session is attached; false when a prompt is
   * cancelled, the connection fails, the start times out or an exception occurs.
   */
  private boolean startSession(String sessionHost, String portNumber) {
    StartupThread startupThread = new StartupThread();
    try {
      // A shared session reuses the existing VTCL session and skips the connect loop.
      if (terminal.isSharedSession()) {
        if (terminal.isPartnerSession()) {
          logger.send_to_log("Joining Partner VT-SMARTTE Session.");
        }
        else {
          logger.send_to_log("Starting Shared VT-SMARTTE Session.");
        }
        setCommSession(terminal.getVtclSession());
      }
      else {
        logger.send_to_log("Starting VT-SMARTTE Session for " + sessionHost + " Port " + portNumber);
        terminal.setTitle("TE-VT-SMARTTE");
        constructAsciiMap();
        terminal.clearScreen();
        terminal.writeText(0, 0, "Examplesoft", 2);
        terminal.writeText(0, 1, "Connecting to:", 1);
        terminal.writeText(0, 2, settings.getHostName() + "...", 1);
        Properties startProperties = new Properties();
        startProperties.setProperty("SESSION_HOST", sessionHost);
        startProperties.setProperty("SESSION_HOST_PORT", portNumber);
        startProperties.setProperty("SL_SESSION_ID", terminal.getSessionId());
        settings.applyProperties(startProperties, terminal.getDeviceKey(), deviceConfig.getWorkstationId(), terminal.getLoginId(), terminal.getLoginName(), terminal.getSessionNumber(), terminal.getTerminalType(), true);
        if (isSessionActive()) {
          startProperties.setProperty("log_file_name", "logs/" + "TalteLorVT." + buildLogName(startProperties) + ".log");
          startProperties.setProperty("max_log_file_size", Integer.toString(logger.getMaxLogSize()));
        }
        if (startProperties.getProperty("SSHSession") != null) {
          // hasStarted is true only when SSHSession is "true"; it switches the loop to the SSH
          // prompt and timeout handling.
          hasStarted = (startProperties.getProperty("SSHSession").equals("true"));
        }
        String networkTraceFileName = "logs/" + "TalteLorVTTrace." + buildLogName(startProperties) + ".log";
        startProperties.setProperty("networkTraceFileName", networkTraceFileName);
        // The port is replaced only after the log and trace names have been built from the earlier
        // properties.
        startProperties.setProperty("SESSION_HOST_PORT", settings.getPort(true));
        if (settings.isSessionUnicode()) {
          logger.send_to_log("startSessionTelnet() using '" + "8859_1" + "' JRE Encoding, required for the 'Host Code Page Unicode Processing' emulation property.");
          terminal.setEncoding("8859_1");
        }
        String printFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "files" + System.getProperty("file.separator") + "print" + terminal.getSessionId() + ".prn";
        startProperties.setProperty("printFileName", printFileName);
        try {
          // A print file left under this session ID is removed; failure to delete is ignored.
          new File(printFileName).delete();
        }
        catch (Exception os) {}   
        // Properties are applied a second time, now that the log, trace and print names are set.
        settings.applyProperties(startProperties, terminal.getDeviceKey(), deviceConfig.getWorkstationId(), terminal.getLoginId(), terminal.getLoginName(), terminal.getSessionNumber(), terminal.getTerminalType(), false);
        if (!terminal.getEncoding().equals("8859_1")) {
          logger.send_to_log("startSessionTelnet() using '" + terminal.getEncoding() + "' JRE Encoding for this session.");
        }
        vtclSession = new VTCLSession(startProperties);
        // This local listener, not the field of the same name, is the one registered here and
        // checked after startup.
        CommEventListener commListener = new CommEventListener();
        vtclSession.RegisterCommEvent(commListener, true);
        attemptCount = 0;
        startupThread.start();
        long startTimer = new Date().getTime();
        long millis = 0;
        logger.send_to_log("startSessionTelnet() waiting for isCommReady()");
        int commStatus = 0;
        // Polls every 50 ms until the session is ready. attemptCount is written by NotifyError
        // from the error's message number: 500 asks for a user ID, 501 for a password, 509 for
        // keyboard-interactive answers, and 502 to 508 end the startup.
        do {
          if (vtclSession.GetCommStatus() != commStatus) {
            commStatus = vtclSession.GetCommStatus();
            logger.send_to_log("startSessionTelnet() GetCommStatus() changed to " + commStatus);
          }
          if (!vtclSession.IsCommReady()) {
            terminal.waitMillis(50);
            if (hasStarted) {
              // 500: SSH server asks for the user ID
              if (attemptCount == 500) {
                logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for UserID");
                if (!processSshLogon(true, false)) {
                  logger.send_to_log("startSessionTelnet() UserID prompt cancelled");
                  // 9998 makes NotifyError ignore any further errors from this session while it is
                  // being torn down.
                  attemptCount = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during UserID prompt");
                  attemptCount = 508;
                }
                else {
                  // The user ID is taken from the last input, and it is what recordLogin stores
                  // after an SSH login.
                  vtclSession.setUser(getLastInput());
                  attemptCount = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
              // 501: SSH server asks for the password
              if (attemptCount == 501) {
                logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for Password");
                if (!processSshLogon(false, true)) {
                  logger.send_to_log("startSessionTelnet() Password prompt cancelled");
                  attemptCount = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during Password prompt");
                  attemptCount = 508;
                }
                else {
                  vtclSession.setPassword(getLastTitle());
                  attemptCount = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
            }
            if (hasStarted) {
              // 509: SSH server asks for keyboard-interactive authentication
              if (attemptCount == 509) {
                logger.send_to_log("startSessionTelnet() processing SSH Keyboard-Interactive Authentication");
                String[] userAuthResponse = processSshInteractive(vtclSession.getUserauthInfoRequest());
                if (userAuthResponse[0] != null && userAuthResponse[0].equals("{RESET}")) {
                  logger.send_to_log("startSessionTelnet() Keyboard-Interactive cancelled");
                  attemptCount = 9998;
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
                else if (!vtclSession.IsCommReady() && !vtclSession.IsCommStarted()) {
                  logger.send_to_log("startSessionTelnet() SSH connection terminated during Keyboard Interactive prompt");
                  attemptCount = 508;
                }
                else {
                  vtclSession.setUserauthInfoResponse(userAuthResponse);
                  attemptCount = 0;
                  vtclSession.notifyUserAction();
                  startTimer = new Date().getTime();
                  terminal.setWaiting(true);
                }
              }
            }
            // This runs after the prompt checks so that a 508 set by a dropped prompt is handled
            // in the same pass, which disconnects and returns false.
            if (attemptCount >= 502 &&
              attemptCount <= 508) {
              logger.send_to_log("startSessionTelnet() Connection Error: " + attemptCount);
              if (hasStarted) {
                if (attemptCount == 508) {
                  String connectReason = vtclSession.getProperties().getProperty("KEY_SSH_DISCONNECT_REASON");
                  if (connectReason == null) {
                    connectReason = "(unknown)";
                  }
                  logger.send_to_log("startSessionTelnet() SSH Disconnected: " + connectReason);
                }
              }
              vtclSession.disconnect();
              vtclSession.dispose();
              return false;
            }
            // The startup thread has finished with an error code pending. If the session is still
            // not ready it is abandoned; if it is ready the code is cleared and the loop ends.
            if (!startupThread.isRunning() && attemptCount > 0) {
              if (!vtclSession.IsCommReady()) {
                vtclSession.disconnect();
                vtclSession.dispose();
                return false;
              }
              else {
                attemptCount = 0;
              }
            }
            // The 10-second window restarts after every answered SSH prompt. Over SSH a timeout
            // always ends the attempt; otherwise the user chooses, and any answer but "quit"
            // restarts the timer, redraws the banner and relaunches the startup thread if it has
            // ended.
            if ((new Date().getTime()-startTimer) >= 10000) {
              if (hasStarted) {
                startupThread.requestStop();
                vtclSession.disconnect();
                vtclSession.dispose();
                return false;
              }
              else {
                String response = handleStartTimeout2();
                if (response.equals("quit")) {
                  startupThread.requestStop();
                  vtclSession.disconnect();
                  vtclSession.dispose();
                  return false;
                }
              }
              commStatus = 0;
              startTimer = new Date().getTime();
              terminal.clearScreen();
              terminal.writeText(0, 0, "Examplesoft", 2);
              terminal.writeText(0, 1, "Connecting to:", 1);
              terminal.writeText(0, 2, settings.getHostName() + "...", 1);
              if (!startupThread.isRunning()) {
                startupThread = null;
                startupThread = new StartupThread();
                startupThread.start();
              }
            }
          }
        } while (!vtclSession.IsCommReady());
        if (hasStarted) {
          // Gives the comm event half a second to arrive before connected is checked.
          try {Thread.sleep(500);} catch(InterruptedException e) {}
          if (!commListener.isConnected()) {
            logger.send_to_log("startSessionTelnet() SSH Session is not connected.");
            vtclSession.disconnect();
            vtclSession.dispose();
            return false;
          } 
          else {
            String connectMethod = vtclSession.getProperties().getProperty("KEY_SSH_AUTHENTICATION");
            if (connectMethod == null) {
              connectMethod = "";
            }
            logger.send_to_log("startSessionTelnet() SSH Authentication Method: " + connectMethod);
            if (settings.isTrackSshUserId()) {
              terminal.recordLogin(lastInput, "Recorded via SSH Login");
            }
          }
        }
        if (terminal.isExtendedAttributes()) {
          logger.send_to_log("startSessionTelnet() using '8859_1" + "' JRE Encoding, required for devices supporting Extended Attributes.");
          terminal.setEncoding("8859_1");
        }
        // The listener is used only during startup.
        vtclSession.UnRegisterCommEvent(commListener);
      }
      setPaused(true);
      return true;
    }
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in startSessionTelnet: " + ex);
    }
    finally {
      // On every path, including success and exceptions, the startup thread is asked to stop and
      // is waited for, checking every 20 ms, before this method returns.
      if (startupThread.isRunning()) {
        logger.send_to_log("startSessionTelnet() waiting for Startup Thread to complete");
        startupThread.requestStop();
        do {
          try {
            if (startupThread.isRunning()) {
              Thread.sleep(20);
            }
          }
          catch (Exception ex) {} 
        }
        while (startupThread.isRunning());
      }
	    startupThread = null;
    }
    // Reached only when an exception was caught above.
    return false;
  }

  public String translate(String textValue) {
    // Without a screen recognizer the text is returned unchanged.
    if (psListener == null) {
      return textValue;
    }
    String result = textValue;
    // Field manager variables are substituted before the recognizer's own.
    result = psListener.getFieldManager().substituteVariables(result);
    result = psListener.substituteVariables(result);
    return result;
  }

  private void pause(long timeMillis) {
    try {
      Thread.sleep(timeMillis);
    }
    catch (InterruptedException ie) {}
    finally {
      // busy is cleared whether the sleep completes or is interrupted.
      busy = false; 
    }
  }

  private void waitForAnyKey() {
    try {
      logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");
      boolean finished = false;
      do {
        terminal.processDeviceInput(0);
        // Keeps reading device input until the input state is 0 or 3.
        if (terminal.getInputState() == 0 ||
            terminal.getInputState() == 3) {
          finished = true;
        }
      } while (!finished);
    }
    catch (IOException ioe) {
      logger.system_out_write("TalteLorVTACLSession IOException in waitForAnyKey: " + ioe.toString());
    }      
    catch (Exception ex) {
      logger.system_out_write("TalteLorVTACLSession Exception in waitForAnyKey: " + ex.toString());
    }      
  }  

  // ===============
  // VTACL Listeners
  // ===============

	private class StartupThread extends Thread {		
    private boolean running = false;
	  private boolean stopRequested = false;
		/**
		 * running becomes true only once run() begins, so right after start() isRunning() can
		 * still report false.
		 */
		public StartupThread() {
			super("TalteLorVTACLSession StartupInternal");
		}
    @Override
    public void run() {
      logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
      running = true;
      vtclSession.connect();
      logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
      // Waits until a stop is requested, the session is ready, or it is no longer started,
      // checking every 20 ms.
      do {
        try {
          Thread.sleep(20);
        }
        catch (Exception ex) {}
      } while (!stopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
      logger.send_to_log("TalteLorSessionStartupInternal() complete." +
                         " Started=" + vtclSession.IsCommStarted() +
                         ", Ready=" + vtclSession.IsCommReady());		
      running = false;
    }
		public boolean isRunning() {
			return running;
		}
		public void requestStop() {
			stopRequested = true;
		}
	}

  private class CommEventListener implements VTCLCommNotify {
    boolean connected = false;
    public CommEventListener() {
      super();
    }
    public boolean isConnected() {
      return connected;
    }
    public void NotifyEvent(VTCLConnection conn, boolean commIsReady) {
      // called when the communication becomes ready or unready.
      try {
        connected = commIsReady;
        logger.send_to_log("TalteLorVTACLSession CommEvent: connected = " + connected);
      }
      catch (Exception ex) {}
    }
    /**
     * Handles the end of a shared session whose owner has gone.
     */
    public void NotifyStop(VTCLConnection conn, int reason) {
      // The comm session terminated with the specified reason.
      try {
        logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Reason = " + reason);
        // Acts only once per shared session: setting unowned keeps a later stop from showing the
        // message again.
        if (terminal.isSharedSession() &&
            isRedirectPending() &&
            reason == 1 &&
            !oiaListener.isUnowned()) {
          oiaListener.setUnowned(true);
          int displayRow = psListener.getMessageLocation(2);
          if (terminal.isMonitored()) {
            logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Monitored Session Terminated, displaying message");
            terminal.writeText(0, displayRow, " MONITOR TERMINATED", 6);
          }
          else {
            logger.send_to_log("TalteLorVTCLCommEvents NotifyStop: Shared Session Terminated, displaying message");
            terminal.writeText(0, displayRow, " SHARING TERMINATED", 6);
          }
          terminal.writeTextStyled(0, displayRow+1, " Press any key... ", 6, 0, 0, 3);
          // Waits up to 30 seconds, one second at a time, or until the screen becomes dirty.
          for (int i = 0; i < 30; i++) {
            pause(1000);
            if (psListener.isDirty()) {
              break;
            }
          }
          psListener.requestStop();
          if (terminal != null) {
            terminal.setInputLocked(false);
          }
          return;
        }
      }
      catch (Exception exOIA) {}
    }
    /**
     * Records the message number as the current attempt code, which the startup loop acts on.
     */
    public void NotifyError(VTCLConnection conn, VTCLErr errObject) {
      // Called when the communication layer reports an error.
      try {
        // 9998 is set once startup has been cancelled; the code already recorded must not be
        // overwritten.
        if (attemptCount == 9998) {
          return;
        }
        else {
          attemptCount = errObject.GetMsgNumber();
          if (attemptCount == 500 ||
              attemptCount == 501) {
            logger.send_to_log("SSH Server requesting Password Authentication: " + attemptCount);
          } 
          else if (attemptCount == 509) {
              logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: " + attemptCount);
          } 
          else {
            logger.send_to_log("TalteLorVTACLSession CommError: " + attemptCount);
          }
        }
      }
      catch (Exception ex) {}
    }
  }

}
