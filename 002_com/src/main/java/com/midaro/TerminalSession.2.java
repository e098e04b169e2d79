package com.midaro;

import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.vt.DSVT;
import com.ibm.eNetwork.ECL.vt.PDVT;
import java.io.IOException;

/**
 * Binds an ECLSession to a device screen: wires the session's listeners to the screen and runs the
 * on-device menu with its info screens and tests.
 */
public final class TerminalSession {
   // Class Variables
   private TalteLorLogger                 logger;                  
   private EclOiaStatusListener             oiaListener;
   private ReformatListener                 controller;
   private KeepAliveTimer                   keepAliveTimer;
   private EspLinkKeyboard                  barcodeValidator;
   protected static final int               MAX_RETRIES = 3;
   
   private String                    lastMessage        = "";
   private String                    hostName           = "";
   private String                    hostName2;
   private int                       retryCount2           = 0;
   private boolean                   running            = false;           // suspended flag
   private boolean                   extendedWait       = false;           // persistent flag 
   /**
    * Held true while the tap spot test runs. The test reads it once at entry, so a test started
    * while it is already true draws one status block and returns.
    */
   private boolean                   closing2           = false;
   private boolean                   ready              = false;
   private boolean                   fullScreenMode     = false;

   private ECLSession                      eclSession;
   private EspLinkDevice              connection;
   private SessionConfig              settings;
   private ECLPS                           presentationSpace;
   private CommEventHandler                commListener;
   private ECLOIA                          oia;
   private DeviceSession             screen;
    private DSVT vtDisplay = null;
   private VtPrinterHandler               printerListener;
   private long                            eventCount         = 0;
   private boolean                   busy               = false;
   private boolean                   closed             = false;
   private boolean                   elseBranch    = false;           // if session is marked as encrypted
     
   public void setSession(ECLSession session)  {
      eclSession = session;
   }
   
   private class StartupThread extends Thread {
      private boolean started = false;
      private boolean stopRequested = false;
      
      public StartupThread() {
         super("Termivo Session Startup");
      }

      /**
       * Connects, then polls every 20 ms until the link is ready, the link stops, or requestStop()
       * is called. `started` is true only while this body runs.
       */
      public void run() {
         logger.send_to_log("TalteLorSessionStartup() running...");
         started = true;
         eclSession.connect();
         logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");
         // connect() can return before the link is ready, so readiness is polled here. The loop
         // also ends as soon as the link drops, so a failed connect cannot hold it open.
         do {
            try {
               Thread.sleep(20);
            }
            catch (Exception e) {    }
         } while (stopRequested==false && eclSession.IsCommReady()==false && eclSession.IsCommStarted()==true);
         logger.send_to_log("TalteLorSessionStartup() complete. Started=" + eclSession.IsCommStarted() + ", Ready=" + eclSession.IsCommReady());
         started = false;
      }
      
      public boolean isStarted() {
         return started;
      }
      
      public void requestStop() {
         stopRequested = true;
      }
   } 

   /**
    * Shows the screen size and the last tapped cell until the user quits or the session ends.
    * Returns false only on an IOException from the device, which the menu treats as an inactivity
    * timeout.
    */
   private boolean runTapSpotTest4() {
      boolean returnValue = true;
      boolean eclr = false;
      boolean quit = false;
      int tappedCol = 0;
      int tappedRow = 0;
      int tempWidth = 0;
      int tempHeight = 0;
      int timeoutValue = 0;
      StringBuffer tempBuffer;
      String cmd = "";
      String spaces;
      // Captured before closing2 is set below. A test entered while closing2 was already true
      // exits after one redraw and leaves the screen size as it is.
      boolean localClosing = closing2;

      // Determine inactivity time-out
      timeoutValue = controller.getProfile().getInactivityTimeout();
      // A profile timeout of 0 falls back to the session setting. Both are in seconds.
      if (timeoutValue == 0)  {
         timeoutValue = settings.getInactivityTimeout();
      }
      try {
         // Start test
         closing2 = true;
         logger.send_to_log("Tap Spot Test: Starting.");
         if (screen.getTtsMode().equals("0") == false)  {
            screen.speakText("TTS", "Tap Spot Test");
         }
         tempWidth = screen.getColumns();
         tempHeight = screen.getRows();
         spaces = StringUtil.repeat(' ',tempWidth);
         screen.setScreenSize(tempWidth, tempHeight);
         screen.clearScreen();
         screen.writeText(0, 0, "Tap Spot Test", 6);
         cmd = "";
         while (true) {
            tempBuffer = new StringBuffer();
            tempBuffer.append(StringUtil.left("  Width: " + Integer.toString(tempWidth) + spaces,tempWidth));
            tempBuffer.append(StringUtil.left(" Height: " + Integer.toString(tempHeight) + spaces,tempWidth));
            tempBuffer.append(StringUtil.left("Tap Col: " + Integer.toString(tappedCol) + spaces,tempWidth));
            tempBuffer.append(StringUtil.left("Tap Row: " + Integer.toString(tappedRow) + spaces,tempWidth));
            tempBuffer.append(StringUtil.left("(Q)uit" + spaces,tempWidth));
            // Taps are 1-based and the marker is 0-based, hence the -1. Before the first tap both
            // are -1.
            screen.writeTextMarked(0,2,tempBuffer.toString(),1,tappedCol-1,tappedRow-1,1);
            if (localClosing) {
               break;
            }   
            else if (tappedCol > 0 && tappedRow > 0) {
               logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(tappedCol) + ", Row " + Integer.toString(tappedRow) + ".");
            }
            while (true) {
               // Seconds to milliseconds, e.g. 300 s waits 300000 ms. An expired wait surfaces as
               // the IOException handled below.
               screen.waitForInput(timeoutValue * 1000);
               // A session that is ending leaves the inner loop with quit false. The outer check
               // then sees isSessionEnding() and ends the test.
               eclr = screen.isSessionEnding();
               if (eclr) {
                  quit = false;
                  break;
               }
               // Check for special [redisplay] and [renegotiate] mnemonics that may be safely processed
               else if (screen.getInputType() == 1) {
                  if (screen.getMnemonic().equals("[redisplay]")) {
                     logger.send_to_log("Tap Spot Test: Processing [redisplay].");
                     screen.clearScreen();
                     screen.writeText(0, 0, "Tap Spot Test", 6);
                     quit = false;
                     break;
                  }
                  else if (screen.getMnemonic().equals("[renegotiate]")) {
                     logger.send_to_log("Tap Spot Test: Processing [renegotiate].");
                     // Renegotiation can change the device size, so the size is re-read and the
                     // layout rebuilt from it.
                     processCustomMnemonics4(screen.getMnemonic());
                     connection.setTerminalHeight(screen.getRows());
                     connection.setTerminalWidth(screen.getColumns());
                     tempWidth = screen.getColumns();
                     tempHeight = screen.getRows();
                     spaces = StringUtil.repeat(' ',tempWidth);
                     screen.setScreenSize(tempWidth, tempHeight);
                     screen.clearScreen();
                     screen.writeText(0, 0, "Tap Spot Test", 6);
                     quit = false;
                     break;
                  }                 
               }
               else if (screen.getInputType() == 3) {
                  tappedCol = screen.getTapColumn();
                  tappedRow = screen.getTapRow();
                  // The five lines start on row 2 (0-based), so "(Q)uit" is on 1-based row 7,
                  // columns 1 to 6.
                  if (tappedRow == 7 && tappedCol >= 1 && tappedCol <= 6) {
                     quit = true;
                  }
                  // Clamped so the redrawn marker stays inside the current screen.
                  if (tappedCol > tempWidth) {
                     tappedCol = tempWidth;
                  }
                  if (tappedRow > tempHeight) {
                     tappedRow = tempHeight;
                  }
                  break;
               }
               else if (screen.getInputType() == 0) {
                  cmd = String.valueOf(screen.getInputChar());
                  // Only an uppercase Q quits.
                  if (cmd.equals("Q")) {
                     quit = true;
                     break;
                  }
               }
            } 
            if (quit || screen.isSessionEnding()) {
               logger.send_to_log("Tap Spot Test: Ending.");
               closing2 = false;
               break;
            }            
         }
      }
      catch (IOException e2)  {
          logger.send_to_log("Termivo Session SocketTimeoutException in runTapSpotTest(): " + e2);
         // The timeout is re-read here when it is still 0, so the warning below is logged only for
         // a positive profile timeout.
         if (timeoutValue == 0) {
            timeoutValue = controller.getProfile().getInactivityTimeout();
         }
         if (timeoutValue > 0) {
             logger.send_to_log("Session for " + screen.getIpAddress() + " has encountered an inactivity timeout of " + timeoutValue + " seconds. This session is being terminated by Termivo due to inactivity.");
             logger.alert_write("warning","The session for " + screen.getIpAddress() + " has been terminated by Termivo due to inactivity.","The session encountered an inactivity timeout of " + timeoutValue + " seconds and the session has been terminated.");
         }
         // false makes showEspMenu3 return -2, which runs the session inactivity script.
         returnValue = false;
      }
      catch (Exception e3)   {  
      }
      finally {
         // The return inside finally discards any exception thrown in the block above. Other
         // exceptions are swallowed by the empty catch and still return true.
         if (localClosing == false)  {
            screen.setScreenSize(controller.getCols(),controller.getEmulationType());
         }
         return returnValue;
      }
   }


   private void setLastMessage(String argLastMessage) {
      hostName2 = argLastMessage;
   }

   protected void restoreState(ReformatData.ReformattedScreen argState) {
      controller.restoreScreen(argState);
   }

   private void setConnected(boolean newstate) {
      closed = newstate;
   }

   private void setBusy(boolean newState) {
      busy = newState;
   }

   protected void setReady(boolean argState) {
      ready = argState;
   }

   private void setEncrypted(boolean argValue) {
      elseBranch = argValue;
   }

   private void setSuspended(boolean argValue) {
      running = argValue;
   } 

   protected void setPersistent(boolean argValue) {
      extendedWait = argValue;
   } 

   private void setSessionLabel(String argValue) {
      lastMessage = argValue;
   }

   private void setSessionTitle(String argValue) {
      hostName = argValue;
   }

   private void setSeat(int argValue) {
      retryCount2 = argValue;
   }


   /**
    * Order matters. The PS listener needs the presentation space, the OIA listener takes the PS
    * listener, and setContext needs the OIA listener.
    */
   private void registerListeners(ECLSession session)  {
      // Get Presentation Space
      presentationSpace = session.GetPS();
      
      // Get OIA
      logger.send_to_log("Creating StatusTracking Object");
      oia = session.GetOIA();

      // Create Comm-Link Listener
      logger.send_to_log("Creating Comm Listener");
      commListener = new CommEventHandler();
    
      // Add Comm-Link Listener to Session
      logger.send_to_log("Registering Comm Listener");
      eclSession.RegisterCommEvent(commListener, false);
    
      // Create Presentation-Space Listener
      logger.send_to_log("Creating PS Listener");
      // Every setter below must run before RegisterPSEvent, so the listener is fully set up before
      // it receives events.
      controller = new ReformatListener(screen, connection, presentationSpace, logger, settings.getEmulation(), isLocked());

      // Add Configuration settings to Presentation-Space Listener
      controller.setSendPending(settings.isViewportLocked()); 
      controller.setPromptRow(settings.getLockCol());
      controller.setPromptCol(settings.getLockRow());
      controller.setHostApiAvailable(settings.isFollowCursor());
      controller.setRecognitionEnabled(screen.isColorCapable() && connection.isAllowColor());
      controller.setRecognized(screen.getRecognitionSetting());
      controller.setLimitCount(settings.getScanOnly());
      controller.setFullRedraw(settings.getKeyboardOnly());
      controller.setUtf8Enabled(settings.isSessionUnicode());
      controller.setHostApiFlag(settings.getCsToUl());
      controller.setHostApiMode(settings.getConvertHi());
      controller.setFillChar(settings.getHiddenFieldChar());
      controller.setAtFieldStart(settings.getBeepAfterInhibited());
      controller.setHostApiSeparator(settings.getHostApiSeparator());
      controller.setHostApiLocation(settings.getHostApiRow(), settings.getHostApiCol());
      controller.setLongMode(settings.isHostApiAlwaysDisplay());
      controller.setHostApiEnabled(settings.isScreenRecoEnabled());
      controller.scrollDown(settings.getScreens());
      controller.setSendFields(settings.isGuiTapSpots());
      controller.setSendLines(settings.isGui5250Fields());
      controller.setDoScreenRecognition(settings.getVtFieldsMode());
      controller.setSendAll(settings.isOiaVisible());
      controller.setHostName(settings.getNetworkImagePath());
      // Bold colours apply only to VT emulations.
      if (settings.getEmulation().startsWith("VT") == true) {
       controller.combineColors(settings.getVtBoldForegroundColor(),settings.getVtBoldBackgroundColor());
      }
      controller.buildHostKey(settings.getSessionFixedForegroundColor(),settings.getSessionFixedBackgroundColor());
      controller.setEnhancedRle(settings.isEnhancedRleAllowed());
      controller.setModeName(settings.getScreenPrintDataMod());
      
      // Add Presentation-Space Listener to Session
      logger.send_to_log("Registering PS Listener");
      presentationSpace.RegisterPSEvent(controller);
 
      // Create OIA Listener
      logger.send_to_log("Creating OIA Listener");
      oiaListener = new EclOiaStatusListener(logger, controller);
   
      // Add OIA Listener to Session
      logger.send_to_log("Registering OIA Listener");
      oia.RegisterOIAEvent(oiaListener);
      
      // Set context information for presentation-space listener
      controller.setContext(oiaListener);
 
      // Add Print-Job Listener to Session
      if (settings.getEmulation().startsWith("VT") == true && controller.isInteractive() == true) {
         logger.send_to_log("Registering VT Print Listener");
         printerListener = new VtPrinterHandler(logger, screen, connection);
         ((PDVT)session.getVTPrintObject()).addVTPrinterListener(printerListener);
      }
      // The VT display space is passed to the controller only when enabled. Otherwise vtDisplay
      // stays null.
      if (settings.getEmulation().startsWith("VT") == true && settings.isVtDisplaySpaceEnabled() == true) {
          vtDisplay = (DSVT) presentationSpace.GetDS();
          controller.setVtScreen(vtDisplay);
       }
   } 

   /**
    * Returns the menu result, or -1 if the menu could not be built or an exception occurred.
    */
   private int showDeviceInfo() {
      int returnValue = -1;
      int menuID;
      StringBuffer tempBuffer;
      try  {
         logger.send_to_log("showDeviceInfo: Displaying Device Info");
         tempBuffer = new StringBuffer();
         // Items are comma-separated. The 9 passed below matches the nine entries: SLUID, MAC, IP,
         // Group, Seat, Type, Rows, Cols, Memry.
         tempBuffer.append("SLUID: " + screen.getSluid());
         tempBuffer.append(",MAC  : " + connection.getMacAddress());
         tempBuffer.append(",IP   : " + screen.getIpAddress());
         tempBuffer.append(",Group: " + connection.getGroupDescription());         
         if (isMultiSession()) {
           tempBuffer.append(",Seat : " + getRetryCount() + " of " + LicenseManager.getInstance().getMultiSeats());
         }
         else {
           tempBuffer.append(",Seat : " + getRetryCount() + " of " + LicenseManager.getInstance().getSingleSeats());
         }
         tempBuffer.append(",Type : " + connection.getDeviceType());
         // When the screen rows differ from the configured terminal height, both are shown, e.g.
         // "Rows : 16 (24)".
         if (screen.getRows() != connection.getTerminalHeight()) {
            tempBuffer.append(",Rows : " + screen.getRows() + " (" + connection.getTerminalHeight() + ")");
         }
         else {
            tempBuffer.append(",Rows : " + screen.getRows());
         }
         tempBuffer.append(",Cols : " + screen.getColumns());
         tempBuffer.append(",Memry: " + connection.getDeviceLabel());
         // The menu covers the whole screen: rows 0 to rows-1, columns 0 to columns-1.
         menuID = screen.createMenu(0, 0, screen.getRows()-1, screen.getColumns()-1, 9, false, "Device Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Device Info");
            if (screen.addMenuItems(menuID, 9, tempBuffer.toString())) {
               logger.send_to_log("Displaying Device Info");
               returnValue = screen.showMenu(menuID,1,settings.getInactivityTimeout() * 1000);
            }
         }
      }
      catch (Exception e)  {
          logger.system_out_write("Termivo Session Exception in showDeviceInfo: " + e);
      }
      return returnValue;
   }
   
   /**
    * Loops on the main menu. Any positive result from a submenu or test redisplays it. 0 (Exit),
    * -1 (failure) or -2 (timeout or a failed test) leaves the loop.
    */
   private int showEspMenu3() {
      int returnValue = -1;
      String oldTitle = screen.getTitle();
      // Saved so the host screen can be restored when the menu closes.
      ReformatData.ReformattedScreen oldState = controller.getCurrentField();
      
      try {
         while (true) {
            screen.setTitle("SL Menu");
            // Create Main Menu
            logger.send_to_log("Creating Termivo Menu");
            int menuID = screen.createMenu(0, 0, screen.getRows()-1, screen.getColumns()-1, 7, true, "Termivo Menu");
            if (menuID >= 0) {
               logger.send_to_log("Adding Items to Termivo Menu");
               if (screen.addMenuItems(menuID, 7, "Device Info,Session Info,Version Info,Keyboard Test,Scanner Test,Tap Spot Test,Exit Menu")) {
                  logger.send_to_log("Termivo Menu is initialized and stored.");
                  logger.send_to_log("Displaying Termivo Menu");
                  returnValue = screen.showMenu(menuID, 1, settings.getInactivityTimeout() * 1000);
                  switch (returnValue) {
                     // -2 from showMenu means the inactivity wait expired.
                     case -2:
                        if (settings.getInactivityTimeout() > 0) {
                           logger.send_to_log("showEspMenu: Menu has timed-out due to inactivity");
                        }
                        break;
                     case 1:
                        logger.send_to_log("showEspMenu: User selected Device Info");
                        screen.setTitle("Device Info");
                        returnValue = showDeviceInfo();
                        break;
                     case 2:
                        logger.send_to_log("showEspMenu: User selected Session Info");
                        screen.setTitle("Session Info");
                        returnValue = showSessionInfo();
                        break;
                     case 3:
                        logger.send_to_log("showEspMenu: User selected Version Info");
                        screen.setTitle("Version Info");
                        returnValue = showVersionInfo();
                        break;
                     case 4:
                        logger.send_to_log("showEspMenu: User selected Keyboard Test");
                        screen.setTitle("Keyboard Test");
                        if (runKeyboardTest() == false) {
                           returnValue = -2;
                        }
                        break;
                     case 5:
                        logger.send_to_log("showEspMenu: User selected Scanner Test");
                        screen.setTitle("Scanner Test");
                        if (runScannerTest4() == false) {
                           returnValue = -2;
                        }
                        break;
                     case 6:
                        logger.send_to_log("showEspMenu: User selected Tap Spot Test");
                        screen.setTitle("Tap Spot Test");
                        if (runTapSpotTest4() == false) {
                            returnValue = -2;
                        }
                        break;
                     case 7:
                        logger.send_to_log("showEspMenu: User selected Exit Menu");
                        returnValue = 0; // Ends the menu
                  }
                  // Exit sets 0 and a timeout leaves -2, so neither loops back here.
                  if (returnValue > 0)
                     continue;
               }
            }
            // User timed-out, exited, or some other error.
            controller.restoreScreen(oldState);
            break;
         }
      }
      catch (Exception e) {
          logger.system_out_write("Termivo Session showEspMenu() error: " + e);
      } 
      finally {
         // Restore original title
         screen.setTitle(oldTitle);
         // Only a timeout runs the inactivity script. Every other exit repaints the host screen
         // and status.
         if (returnValue == -2) {
            // Process inactivity script
            processSessionInactivityScript4();
         }
         else   {
            // Tell controller to refresh existing screen
            logger.send_to_log("--------------------------------------------------");
            logger.send_to_log("showEspMenu() needs to refresh the current screen.");
            controller.refreshScreen(presentationSpace);
            controller.refreshStatus(oiaListener);
         }
         // Returning from finally discards any exception not already caught above.
         return returnValue;
      }
   }
   
   private int showSessionInfo() {
      int returnValue = -1;
      int menuID;
      long sessionTime;
      long days;
      long hours;
      long minutes;
      long seconds;
      long temp1;
      long temp2;
      StringBuffer tempBuffer;
      try  {
         logger.send_to_log("showSessionInfo: Displaying Session Info");
         // Elapsed time split into d:h:m:s. For example, 90061000 ms gives 1 day, 1 h, 1 min, 1 s,
         // shown as "0001:01:01:01".
         temp2 = System.currentTimeMillis() - screen.getStartTime();
         days = temp2 / (24*3600*1000);
         temp1 = temp2 - (days * (24*3600*1000));
         hours = temp1 / (3600*1000);
         temp1 = temp1 - (hours * (3600*1000));
         minutes = temp1 / (60*1000);
         temp1 = temp1 - (minutes * (60*1000));
         seconds = temp1 / 1000;
         tempBuffer = new StringBuffer();
         // Nine comma-separated entries, matching the 9 passed below: SID, Grp, Host, Addr, Port,
         // Type, Size, one of WSID/Name/ID, and Time.
         tempBuffer.append("SID: " + screen.getSessionId());
         tempBuffer.append(",Grp: " + settings.getGroup());
         tempBuffer.append(",Host: " + settings.getHostName());
         tempBuffer.append(",Addr: " + settings.getAddress());
         tempBuffer.append(",Port: " + settings.getPort(false));
         tempBuffer.append(",Type: " + settings.getEmulation());
         tempBuffer.append(",Size: " + settings.getSize());
         if (settings.getEmulation().equals("5250")) {
             String workstationId = connection.getWorkstationId();
             // An empty workstation ID is shown as "[Automatic]".
             if (workstationId.equals(""))  {
                 workstationId = "[Automatic]";
             }
            tempBuffer.append(",WSID: " + workstationId);
         }
         else   {
            // Non-5250 sessions show the session name if it is not blank, otherwise the terminal
            // ID.
            if (screen.getSessionName().trim().length() > 0)  {
               tempBuffer.append(",Name: " + screen.getSessionName());
            }
            else  {
               tempBuffer.append(",ID: " + screen.getTerminalId());
            }
         }
         tempBuffer.append(",Time: " + StringUtil.right("0000" + Long.toString(days), 4));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(hours), 2));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(minutes), 2));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(seconds), 2));
         menuID = screen.createMenu(0, 0, screen.getRows()-1, screen.getColumns()-1, 9, false, "Session Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Session Info");
            if (screen.addMenuItems(menuID, 9, tempBuffer.toString())) {
               logger.send_to_log("Displaying Session Info");
               returnValue = screen.showMenu(menuID,1,settings.getInactivityTimeout() * 1000);
            }
         }
      }
      catch (Exception e)  {
          logger.send_to_log("Termivo Session Exception in showSessionInfo: " + e);
      } 
      return returnValue;
   }
   
   private int showVersionInfo() {
      int returnValue = -1;
      StringBuffer tempBuffer;
      int menuID;
      try  {
         logger.send_to_log("showVersionInfo: Displaying Version Info");
         tempBuffer = new StringBuffer();
         tempBuffer.append("Server : " + ServerConfig.productVersion);
         tempBuffer.append(" (");
         tempBuffer.append(ServerConfig.productCode);
         tempBuffer.append(")");
         tempBuffer.append(",Client : " + screen.getClientVersion());
         if (isOpen()) {
            tempBuffer.append(",Logging: On");
         }
         else {
            tempBuffer.append(",Logging: Off");
         }
         tempBuffer.append(",Lic.S/N: " + LicenseManager.getInstance().getAuthKey().trim());
         tempBuffer.append(",(c) 2001-2024");  
         tempBuffer.append(",Termivo Corp.");  
         menuID = screen.createMenu(0, 0, screen.getRows()-1, screen.getColumns()-1, 6, false, "Version Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Version Info");
            if (screen.addMenuItems(menuID, 6, tempBuffer.toString())) {
               logger.send_to_log("Displaying Version Info");
               returnValue = screen.showMenu(menuID,1,settings.getInactivityTimeout() * 1000);
            }
         }
      }
      catch (Exception e)  { 
         logger.system_out_write("Termivo Session Exception in showVersionInfo: " + e);
      }
      return returnValue;
   }
   
   private void pollKeepAlive() {
      
      // Check to see if connected via Telnet Proxy
      if (settings.getTelnetProxy().equals("false")==false && keepAliveTimer!=null && keepAliveTimer.isRunning()) {
         keepAliveTimer.closeSockets();
      }
   }

}
