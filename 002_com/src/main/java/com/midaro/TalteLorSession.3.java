package com.midaro;
import com.ibm.eNetwork.ECL.ECLSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

public final class TalteLorSession
{
  private EspLinkDevice connection;
  private DeviceSession screen;
  private TalteLorHost settings;
  private EspLinkKeyboard barcodeValidator;
  private SessionExtension sessionExtension;
  private ReformatListener controller;
  private ECLSession eclSession;
  private TalteLorLogger logger;
  
  protected static final int DEFAULT_MODE = 1;
  protected static final int MAX_RETRIES = 3;



  
  //session startup thread class
  private class StartupThread extends Thread
  {

    /**
     * Flags shared between this thread and its owner. started is true only while run() is
     * executing.
     */
    private boolean started=false, stopRequested=false;

    public StartupThread()
    {
      super("TalteLor Session Startup");
    }      

    public void run()
    {
        logger.send_to_log("TalteLorSessionStartup() running...");
        started=true;

        // Once connect() returns, the session is polled every 20 ms. Polling stops when it is
        // ready, when it is no longer starting, or when requestStop() is called. Interrupts during
        // the sleep are ignored.
        eclSession.connect();        
        logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");

        //wait here until the session is ready, stops starting, or this thread is stopped elsewhere
        do
        { try { Thread.sleep(20); } catch(Exception e) {} }
        while(stopRequested == false && eclSession.IsCommReady() == false && eclSession.IsCommStarted() == true);

        logger.send_to_log("TalteLorSessionStartup() complete. Started="+eclSession.IsCommStarted()+", Ready="+eclSession.IsCommReady());
        started=false;
    }

    public boolean isStarted()
    { return started; }

    public void requestStop()
    { stopRequested=true; }
  
  }

  protected void processGuiSetup()
  {
    //don't process anything for a TalteLor admin session
    if(screen.isAdminSession() == true && screen.getSessionName().equals("SLADMIN") == true) 
      return;
      
    //check to make sure this is a GUI session
    if(screen.isGuiSession() == true)
    {
      // The grid style is sent as a single character, so 0x30..0x33 reach the device as '0'..'3'.
      // '0' is kept unless the device has startup buttons and they are enabled in the settings.
      int grid = 0x30;
      
      //determine default grid style based on startup buttons
      if(connection.hasStartupButtons() == true && settings.isStartupButtonsEnabled() == true)
      {
        grid = 0x31;
        
        //set toggle button grid style
        if(connection.usesToggleButtons() == true)
        {
          //if the host session type is a VT type then use that
          if(settings.getEmulationType().startsWith("VT") == true)
            grid = 0x33;
          else
            grid = 0x32;
        }
      }
      
      //get colors, ensure that they are not the same
      String foreColor = settings.getForegroundColor();
      String backColor = settings.getBackgroundColor();
      // The colors are compared case-insensitively, so "ffffff" and "FFFFFF" count as the same and
      // both are replaced by the fixed pair below.
      if(foreColor.toUpperCase().equals(backColor.toUpperCase()) == true)
      {
        logger.send_to_log("processGUISetup() GUI Foreground and Background Colors are the same. Reverting to defaults.");
        foreColor = "5FBA46";
        backColor = "5C5C5A";
      }
       
      //initialize gui
      screen.setupGui(settings.isColorSchemeGui(), (char)grid, foreColor, backColor);

      //get path for background graphic
      String imagePath = settings.getBackgroundImage().trim();
      
      //check if file entry appears valid-ish
      if(imagePath.length() > 0)
      {
        int opacity = settings.getBackgroundOpacity();
        int alignment = settings.getBackgroundAlignment();
        // From here on, both the local lookup and the name sent to the device use the lower-cased
        // path.
        String lowerImagePath = imagePath.toLowerCase();
        
        //URLs and RGB values are passed directly to the device
        if(lowerImagePath.startsWith("http://") == true || lowerImagePath.startsWith("ftp://") == true || lowerImagePath.startsWith("[rgb ") == true)
        {
          screen.setBackgroundImage(true, opacity, alignment, 0L, imagePath, screen.getDeviceContext());
          return;
        }
        
        //get file name only
        String fileNameOnly = (new File(lowerImagePath)).getName();
        
        //check if full path is given
        if(fileNameOnly.equals(lowerImagePath) == false)
        {
          fileNameOnly = lowerImagePath.replaceAll("\\\\", "");
          fileNameOnly = fileNameOnly.replaceAll("/", "");
          fileNameOnly = fileNameOnly.replaceAll(":", "");
        }
        else
        {
          //set relative path
          lowerImagePath = "images"+File.separator+fileNameOnly;
        }

        //determine if file exists
        File fPtr = new File(lowerImagePath);
        if(fPtr.exists() == true && fPtr.isFile() == true && fPtr.canRead() == true)
        {
          //calculate CRC
          long checksum = ImageCrcCache.getInstance().getGUIImageCRC2(logger, lowerImagePath);
          // A checksum of zero or less means the CRC could not be computed. The image is then
          // neither shown nor sent.
          if(checksum > 0)
          {
            //try to load the image on the device, transfer it when this does not succeed
            if(screen.setBackgroundImage(true, opacity, alignment, checksum, fileNameOnly, screen.getDeviceContext()) == 0)
            {              
              try
              {
                //track success of the transfer
                boolean process = true;
              
                //get file size
                long fileSize = fPtr.length();
                int totalBytesRead;
        
                //store file content
                BufferedInputStream fStream = new BufferedInputStream(new FileInputStream(fPtr),fileBufferSize);
                // The file is sent in pieces of at most fileBufferSize bytes. For example, a
                // 1000-byte file goes as 450, 450 and 100.
                byte[] fBuffer = new byte[fileBufferSize];

                //pipe file over the device            
                int rc = 0;
                if(screen.openFile(0, "imagecache\\" + fileNameOnly, fileSize, screen.getDeviceContext()) == true)
                {
                  //send chunks at a time to the device
                  while((totalBytesRead = fStream.read(fBuffer, 0, fileBufferSize)) != -1)
                  {
                    rc = screen.writeFile(fBuffer, totalBytesRead, screen.getDeviceContext());
                    // The device result is read by its size: at least the bytes sent is success,
                    // fewer but above zero is reported as disk full, and zero or below is an
                    // error. Either failure stops the transfer.
                    if(rc > 0 && rc >= totalBytesRead)
                       continue;
                    else if(rc > 0 && rc < totalBytesRead)
                    { logger.send_to_log("processGUISetup() received error response from esp_FileWrite(): " + rc + " - Device reports Disk Full"); process = false; break; }
                    else
                    { logger.send_to_log("processGUISetup() received error response from esp_FileWrite(): " + rc + " - " + screen.getLastError()); process = false; break; }
                  }
                }
                else
                {
                  logger.send_to_log("processGUISetup() received error response from esp_FileOpen(): " + screen.getLastError());
                  process = false;
                }
                     
                //close file on the device
                logger.send_to_log("processGUISetup() closing file on the device with success = " + process);
                // The success flag tells the device whether to keep the file, so closeFile runs
                // even after a failed open or write.
                screen.closeFile(process, screen.getDeviceContext());
                
                //close stream
                fStream.close();
              
                //display the image once it has been transferred
                if(process == true)
                  screen.setBackgroundImage(true, opacity, alignment, checksum, fileNameOnly, screen.getDeviceContext());
              }
              catch(Exception ioErr)
              { logger.system_out_write("TalteLor Session: Exception in processGUISetup() - "+ioErr); }
            }

          }
          else
            logger.send_to_log("processGUISetup() could not calulate the CRC for the background image file named '"+imagePath+"'.");
        }
        else
          logger.send_to_log("processGUISetup() could not find the background image file named '"+imagePath+"'.");
      }
    }
  }
  protected EspLinkKeyboard getScriptRunner()
  { return barcodeValidator; }

  /**
   * Expects a mnemonic such as "[*api 3,7]". The first five characters and the closing bracket are
   * cut off, leaving "3,7". Each id is then matched against action statuses such as "*api3",
   * ignoring case.
   */
  private void processMappedHostApi(String hostMnemonic)
  {
    logger.send_to_log("processMappedHostAPI() Processing Screen Recognition Host API mapped to " + hostMnemonic);
    try
    {
      //make sure mnemonic ends in a bracket
      if(hostMnemonic.endsWith("]") == true)
      { 
        //get parameter
        String apiIds = hostMnemonic.substring(5, hostMnemonic.length()-1).toLowerCase().trim();
       
         //get the object reference to screendata object
         ScreenRecognizer2 recog = controller.getFieldMapper();
      
         //make sure we have actions
         if(recog.getActionCount() > 0)
         {
           //get the individual Ids
           String ids[] = apiIds.split(",", 0);
            
           //check if ids were detected
           if(ids.length > 0)
           {   
             for(String id : ids)
             {
               //make sure we have data
               if(id.trim().length() == 0)
                 continue;
    
               //check to see if any actions were mapped to this id
               boolean isHostApiMapped = false;
               for(int index = 0; index < recog.getActionCount(); index++)
               {
                 String actionStatus = recog.getActionStatus(index).toLowerCase();
                 // A condition or selector that is not numeric throws here and ends the processing
                 // of all remaining ids.
                 int row = Integer.parseInt(recog.getActionCondition(index));
                 int col = Integer.parseInt(recog.getActionSelector(index));
                 String actionName = recog.getActionName(index);
                   
                 //check to see if the hostapiid matches the match condition and that this action has been configured to target anywhere on screen or at that row and column
                 if(actionStatus.startsWith("*api") == true && ("*api"+id.trim()).equals(actionStatus) == true && (row == 0 || col == 0 || ((row == controller.getCursorRow()) && (col == controller.getCursorCol()))))
                 {
                   //set flag
                   isHostApiMapped = true;
                   
                   //process Host API
                   String apiArgument = recog.getActionArgument(index);
                   String apiMatch = recog.getActionMatch(index);
                   
                   controller.processHostApi(apiArgument, apiMatch, recog, false, actionStatus, actionName);
                 }
               }
               
               //let user know if we did not find any HostAPIs mapped to this id
               if(isHostApiMapped == false)
                 logger.send_to_log("processMappedHostAPI() Found no HostAPIs that were mapped to *api"+id.trim());
             }
           }
           else
             logger.send_to_log("processMappedHostAPI() Found no values in the [*api #] mnemonic.");
         }
         else
           logger.send_to_log("processMappedHostAPI() Found no HostAPIs for the current recognized screen.");
  
       }
       else
         logger.send_to_log("processMappedHostAPI() Malformed Host API mapping: "+hostMnemonic);
     }
     catch(Exception ioErr)
     { logger.system_out_write("TalteLor Session: Exception in processMappedHostAPI() - "+ioErr); }
      
  }

  /**
   * An empty reconnect action does nothing. Failures are logged and not passed to the caller.
   */
  protected void processReconnectAction4()
  {
    try
    {
      //get the reconnect script
      String emulationType = settings.getEmulationType();
      String reconnectScript = settings.getReconnectAction();
      
      //if configured, make it happen
      if(reconnectScript.length() > 0)
      {
        logger.send_to_log("processReconnectAction() is sending '"+reconnectScript+"' to the session now.");
        parseScript4(emulationType, reconnectScript);
      }
      else
        logger.send_to_log("processReconnectAction() is not defined, no action taken.");
    }
    catch(Exception ioErr)
    { logger.system_out_write("TalteLor Session: Exception in processReconnectAction() - "+ioErr); }       
  }

  /**
   * An empty inactivity script does nothing. Failures are logged and not passed to the caller.
   */
  protected void processSessionInactivityScript4()
  {
    try
    {
      //get the inactivity script
      String emulationType = settings.getEmulationType();
      String inactivityScript = settings.getInactivityScript();
      
      //if configured, make it happen
      if(inactivityScript.length() > 0)
      {
        logger.send_to_log("processSessionInactivityScript() is sending '"+inactivityScript+"' to the session now.");
        parseScript4(emulationType, inactivityScript);
      }
      else
        logger.send_to_log("processSessionInactivityScript() is not defined, no action taken.");
    }
    catch(Exception ioErr)
    { logger.system_out_write("TalteLor Session: Exception in processSessionInactivityScript() - "+ioErr); }       
  }

  /**
   * Text-mode prompt for a sharing target. Type 1 asks for an IP, 2 a device ID, 3 a MAC and 4 a
   * session ID. Returns "" when cancelled with Escape or [device-exit].
   */
  private String processShareSelection2(String message, int type)
  {
    //get started
    String sharedValue = "";
    int id = 0;
      
    //GUI sessions use the graphical version
    if(screen.isGuiSession() == true)
      return processShareSelectionGui(message, type);

    //start processing the data
	try
	{
      //clear buffers and display pretty panel
      screen.clearScreen();
      screen.displayText(0, 0, "TalteLor", 2);

      //show the prompt for the requested type (1=IP, 2=device ID, 3=MAC, 4=session ID)
      switch(type)
      {
        case 1:
          screen.displayText(0, 1, "Enter Shared IP", 1);
          break;
        case 2:
          screen.displayText(0, 1, "Enter Shared Dev ID", 1);
          break;
        case 4:
          screen.displayText(0, 1, "Enter Shared Sess ID", 1);
          break;
        default:
          screen.displayText(0, 1, "Enter Shared MAC", 1);
          break;
      }
      
    sharing:
      while(true)
      {
        //set error message
        if(message.length() == 0)
          screen.displayField(0, 3, " ", 5, sharedValue.length(), 2, 1);
        else
        {
          screen.displayField(0, 3, message, 2, sharedValue.length(), 2, 1);
          screen.alert(1);
          message = "";
        }
          
        //set input field
        if(sharedValue.length() == 0)
          screen.displayField(0, 2, " ", 5, 0, 2, 1);
        else
          screen.displayField(0, 2, sharedValue, 5, sharedValue.length(), 2, 1);
          
        //wait for data to be entered
        screen.waitForInput(0);
           
        //decide what to do based on the data
        switch(screen.getInputType())
        {
          case 1:
            //get button pressed
            String pressedButton = screen.getInputText();
            //decide action to take based on button
            if(pressedButton.equals("[renegotiate]") == true || pressedButton.equals("[redisplay]") == true)
            {
              //re-get the screen size if renegotiate was pressed
              if(pressedButton.equals("[renegotiate]") == true)
              {
                //semi-manually renegotiate screen only
                processCustomMnemonics4(pressedButton);                         
                               
                //set new sizes returned from renegotiate call
                connection.setScreenHeight(screen.getScreenHeight());
                connection.setScreenWidth(screen.getScreenWidth());
                     
                //resend setup data
                screen.sendScreenSize(screen.getScreenWidth(), screen.getScreenHeight());
              }
                  
              //clear screen and redraw
              screen.clearScreen();
              screen.displayText(0, 0, "TalteLor", 2);

              //show the prompt for the requested type
              switch(type)
              {
                case 1:
                  screen.displayText(0, 1, "Enter Shared IP", 1);
                  break;
                case 2:
                  screen.displayText(0, 1, "Enter Shared Dev ID", 1);
                  break;
                case 4:
                  screen.displayText(0, 1, "Enter Shared Sess ID", 1);
                  break;
                default:
                  screen.displayText(0, 1, "Enter Shared MAC", 1);
                  break;
              }
            }
            else if(pressedButton.equals("[enter]"))
            {
              //check mac address
              if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
              {
                message = "Invalid MAC";
                break;
              }

              //exit loop, we are done
              break sharing;
            }
            else if(pressedButton.equals("[device-exit]") == true)
            {
              sharedValue = "";
              break sharing;
            }
            break;
          case 2:
            //get the text entered
            sharedValue = screen.getInputText();
              
            //check if it has been five characters the user must be finished
            if(type == 4 && sharedValue.length() != 5)
            {
              sharedValue = "";
              message = "Invalid Session ID";
              break;
            }
                   
            //check mac address
            if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
            {
              sharedValue = "";
              message = "Invalid MAC";
              break;
            }
                   
            //exit loop, we are done
            break sharing;
          case 0:
            //get the key pressed
            char key = screen.getKeyPressed();
            if(Character.isISOControl(key) == true)
            {
              // Both backspace and DEL remove the last character. On an empty value they do
              // nothing.
              if(key == '\b' || key == '\u007f')
              {
                //handle backspace situation
                if(sharedValue.length() > 0)
                  sharedValue = sharedValue.substring(0, sharedValue.length()-1);
              }
              else if(key == '\r' || key == '\n')
              {
                //check if it has been five characters the user must be finished
                if(type == 4 && sharedValue.length() != 5)
                {
                  sharedValue = "";
                  message = "Invalid Session ID";
                  break;
                }
                   
                //check mac address
                if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
                {
                  message = "Invalid MAC";
                  break;
                }
                  
                //exit loop, we are done
                break sharing;
              }
              else if(key == '\u001b')
              {
                sharedValue = "";
                break sharing;
              }

            }
            else
            {
              if(type == 3)
              {
                // A MAC accepts only 0-9, a-f and A-F, stored in upper case, and stops growing at
                // 12 characters. Any other printable key only sets "Invalid Key".
                if(sharedValue.length() >= 12)
                  break;
                      
                //check for legal characters
                if((key >= 97 && key <= 102) || (key >= 65 && key <= 70) || (key >= 48 && key <= 57))
                  sharedValue += Character.toUpperCase(key);
                else
                  message = "Invalid Key";
              }
              else if(type == 4)
              {
                // A session ID is capped at 5 characters, and the other types at 20.
                if(sharedValue.length() < 5)
                  sharedValue += key;
              }
              else
              {
                if(sharedValue.length() < 20)
                  sharedValue += key;
              }
            }
            break;
        }
      }
      
      //clear the screen and return the text
      screen.clearScreen();
      screen.setCursorPosition(0, 0, 1);
    }	
    catch(Exception ioErr)
    { logger.system_out_write("TalteLor Session: Exception in processShareSelection() - "+ioErr); }
    
    // Returns the value at the point of exit. If an exception ends the loop, that is whatever had
    // been typed so far.
    return sharedValue;
  }

  /**
   * GUI form of the same prompt, with the same length and character rules per type. The width is
   * capped at 21 columns.
   */
  private String processShareSelectionGui(String message, int type)
  { 
    //get started
    String sharedValue = "";
    int id = 0;
    ArrayList labels = new ArrayList();
    ArrayList inputFields = new ArrayList();
    ArrayList button = new ArrayList();
    DeviceSession.ScreenField textField;
    
    //get the screen width
    int width = screen.getScreenWidth();
    
    //limit the width of the fields
	if(width > 21) 
	  width = 21;
	
    //startup tasks
	try
    {
      //set color scheme
      screen.setupGui(true, '0', "0000FF", "51B138");
      screen.clearScreen();
      
      //Heading
      labels.add(screen.createLabel(1, 1, width, 1, 0, 1, 0, 0, "Roboto", "Share TalteLor Session", ""));
      labels.add(screen.createLabel(1, 3, width, 1, 0, 1, 0, 0, "Roboto", "Scan the sharing barcode", ""));
      labels.add(screen.createLabel(1, 4, width, 1, 0, 1, 0, 0, "Roboto", "  on the target device  ", ""));
      
      //show the prompt for the requested type (1=IP, 2=device ID, 3=MAC, 4=session ID)
      switch(type)
      {
        case 1:
          labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared IP", ""));
          break;            
        case 2:
          labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Device ID", ""));
          break;
        case 4:
          labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Session ID", ""));
          break;
        default:
          labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared MAC", ""));
            break;
      }
      
      //add new fields to screen
      screen.addLabels(labels, false);

      //input field for the shared value
      textField = screen.createInputField(1, 6, width, 1, 0, 0, 1, false, "", "", "");
      inputFields.add(textField);
      
      //add new fields to screen
      screen.addInputFields(inputFields, false);

      //modify buttons to support even and odd screen sizes
      int rowButtonWidth = (int)(width/2);
      int rowButtonWidthOverloadFlagOffset = width - (rowButtonWidth*2);
      rowButtonWidthOverloadFlagOffset += 1;
        
      //add custom accept / cancel buttons
      button.add(screen.createButton(1, 8, rowButtonWidth, 1, "[rgb ,FF0000][uni F00D]", "[device-exit]", 0));
      button.add(screen.createButton(rowButtonWidth+rowButtonWidthOverloadFlagOffset, 8, rowButtonWidth, 1, "[rgb ,00FF00][uni F00C]", "[enter]", 0));
       
      //set buttons
      screen.addButtons(button, false);

      //wait for input
   sharing:
      while(true)
      {       
        //clear fields from any previous iterations
        labels.clear();
        inputFields.clear();
        
        //update appropriate error message field
        if(message.length() == 0)
        {
          labels.add(screen.createLabel(1, 7, width, 1, 2, 1, 0, 0, "Roboto", " ", ""));
          //update error message field
          screen.updateFields(null, null, null, labels, null);
        }
        else
        {
          labels.add(screen.createLabel(1, 7, width, 1, 2, 6, 0, 0, "Roboto", message, ""));
          screen.addLabels(labels, true);
          screen.alert(1);
          message = "";
        }
          
        //set input field text and cursor offset
        if(sharedValue.length() == 0)
        {
          textField.setText("");
          // Cursor offsets are one-based and sit just past the text. For example, "" gives 1 and
          // "ABC" gives 4.
          textField.setCursorOffset(1);
        }
        else
        {
          textField.setText(sharedValue);
          textField.setCursorOffset(sharedValue.length()+1);
        }
 
        //update the field
        screen.updateInputField(textField);
           
        //wait for data to be entered
        screen.waitForInput(0);
 
        //decide what to do based on the data
        switch(screen.getInputType())
        {
          case 1:
            //get pressed button
            String pressedButton = screen.getInputText();
            //exit or redraw
            if(pressedButton.equals("[renegotiate]") == true || pressedButton.equals("[redisplay]") == true)
            {
              //re-get the screen size if renegotiate was pressed
              if(pressedButton.equals("[renegotiate]") == true)
              {
                //semi-manually renegotiate screen only
                processCustomMnemonics4(pressedButton);

                //set new sizes returned from renegotiate call
                connection.setScreenHeight(screen.getScreenHeight());
                connection.setScreenWidth(screen.getScreenWidth());

                //resend setup data
                screen.sendScreenSize(screen.getScreenWidth(), screen.getScreenHeight());
              }
                  
              //clear screen and redraw
              screen.clearScreen();
              
              //update Heading
              labels.add(screen.createLabel(1, 1, width, 1, 0, 1, 0, 0, "Roboto", "Share TalteLor Session", ""));
              labels.add(screen.createLabel(1, 3, width, 1, 0, 1, 0, 0, "Roboto", "Scan the sharing barcode", ""));
              labels.add(screen.createLabel(1, 4, width, 1, 0, 1, 0, 0, "Roboto", "on the target device", ""));
              
              //show the prompt for the requested type
              switch(type)
              {
                case 1:
                  labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared IP", ""));
                  break;            
                case 2:
                  labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Device ID", ""));
                  break;
                case 4:
                  labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Session ID", ""));
                  break;
                default:
                  labels.add(screen.createLabel(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared MAC", ""));
                  break;
              }
              
              //add new fields to screen
              screen.addLabels(labels, false);

              //input field for the shared value
              textField = screen.createInputField(1, 6, width, 1, 0, 0, 1, false, "", "", "");
              inputFields.add(textField);
            
              //add new fields to screen
              screen.addInputFields(inputFields, false);

              //modify buttons to support even and odd screen sizes
              rowButtonWidth = (int)(width/2);
              rowButtonWidthOverloadFlagOffset = width - (rowButtonWidth*2);
              rowButtonWidthOverloadFlagOffset += 1;
        
              //add custom accept / cancel buttons
              button.add(screen.createButton(1, 8, rowButtonWidth, 1, "[rgb ,FF0000][uni F00D]", "[device-exit]", 0));
              button.add(screen.createButton(rowButtonWidth+rowButtonWidthOverloadFlagOffset, 8, rowButtonWidth, 1, "[rgb ,00FF00][uni F00C]", "[enter]", 0));
       
              //set buttons
              screen.addButtons(button, false);
            }
            else if(pressedButton.equals("[enter]"))
            {
              // [enter] applies the same checks as the Enter key. A failed check keeps the typed
              // value and only shows the message.
              if(type == 4 && sharedValue.length() != 5)
              { message = "Invalid Session ID"; break; }         
              if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
              { message = "Invalid MAC"; break; }
              break sharing;
            }
            else if(pressedButton.equals("[device-exit]") == true)
            {
              sharedValue = "";
              break sharing;
            }
            break;
          case 2:
            sharedValue = screen.getInputText();             
            if(type == 4 && sharedValue.length() != 5)
            { sharedValue = ""; message = "Invalid Session ID";  break; }           
            if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
            { sharedValue = ""; message = "Invalid MAC";  break; }              
            break sharing;
          case 0:
            char key = screen.getKeyPressed();
            if(Character.isISOControl(key) == true)
            {
              if(key == '\b' || key == '\u007f')
              {
                if(sharedValue.length() > 0)
                  sharedValue = sharedValue.substring(0, sharedValue.length()-1);
              }
              else if(key == '\r' || key == '\n')
              {
                if(type == 4 && sharedValue.length() != 5)
                { message = "Invalid Session ID"; break; }         
                if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
                { message = "Invalid MAC"; break; }
                break sharing;
              }
              else if(key == '\u001b')
              {
                sharedValue = "";
                break sharing;
              }
            }
            else
            {
              if(type == 3)
              {
                if(sharedValue.length() >= 12)
                  break;
                      
                //check for legal characters
                if((key >= 97 && key <= 102) || (key >= 65 && key <= 70) || (key >= 48 && key <= 57))
                  sharedValue += Character.toUpperCase(key);
                else
                  message = "Invalid Key";
              }
              else if(type == 4)
              {
                if(sharedValue.length() < 5)
                  sharedValue += key;
              }
              else
              {
                if(sharedValue.length() < 20)
                  sharedValue += key;
              }
            }
            break;   
        }
      }
 
      //clear the screen and return the text
      screen.clearScreen();
      screen.setCursorPosition(0, 0, 1);
    }	
    catch(Exception ioErr)
    { logger.system_out_write("TalteLor Session: Exception in processShareSelectionGUI() - "+ioErr); }
            
    return sharedValue;
  }

  /**
   * Chunk size, in bytes, for sending a background image to the device.
   */
  private static int  fileBufferSize                = 450;
}
