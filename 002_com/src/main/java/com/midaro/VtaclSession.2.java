package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public final class VtaclSession
{
	private String _label;
	private boolean _initialized = false;
	private EspLinkDevice _deviceConfig;
	private DeviceSession _terminal;
	private SessionConfig _settings;
	private EspLinkKeyboard _keyboardMap;
	private OiaNotifyHandler _oiaListener;
	private VTCLPS _presentationSpace;
	private ScreenRecognizer _psListener;
	private int _retryCount = 0;
	private VTCLSession vtclSession;
	private CommListener _commListener;
	private boolean hasStarted = false;
	private String _lastInput = "";
	private String _lastTitle = "";
	private CommEventListener _commNotifier;
	private TalteLorLogger logger;
	private boolean _paused = false;
	private boolean _refreshPending = false;
	private boolean _sessionReady = false;
	private boolean _waitingOnRefresh = false;
	private boolean _busy = false;
	private ArrayList _regexGroups;
	private boolean _reconnecting = false;
	private boolean _closing = false;
	private String _selectedKeyword = "";
	private long _startTime = 0L;
	private long _lastRefreshTime = 0L;
	private long _totalWait = 0L;
	private long _lastActivity = 0L;
	private long _elapsed = 0L;
	private long _idleTime = 0L;
	protected static final int STATE_CONNECTING = 1;
	protected static final int STATE_CONNECTED = 2;
	protected static final int STATE_DISCONNECTED = 3;
	protected static final int STATE_FAILED = 5;
	private boolean _inputLocked = false;

	/* class definitions - StartupThread */
    private class StartupThread extends Thread
    {
	    /**
	     * Connects on its own thread so the caller can watch isRunning and call requestStop. The
	     * poll exits when comm becomes ready, a stop is requested, or comm reports it is no longer
	     * started.
	     */
	    public StartupThread()
	    {
    		super("TalteLorVTACLSession StartupInternal");
	    }

        @Override
        public void run()
        {
            logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
            _startupThreadRunning = true;
            vtclSession.connect();
        	logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
            // Polls every 20 ms. An interrupted sleep is ignored and the conditions are simply
            // rechecked.
            do
            	try
            	{
            		sleep(20);
            	}
            	catch(Exception _ex) { }
            while(!_startupThreadStopRequested && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());
        	logger.send_to_log("TalteLorSessionStartupInternal() complete. Started=" + vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady());
            _startupThreadRunning = false;
        }

        public boolean isRunning()
        {
        	return _startupThreadRunning;
        }

        public void requestStop()
        {
            _startupThreadStopRequested = true;
        }

        private boolean _startupThreadRunning = false;
        private boolean _startupThreadStopRequested = false;
	}

	/**
	 * Row for a popup that takes the given number of lines. Bottom is height minus lines, top is
	 * 0, and center halves the bottom row. Example: height 16 and 2 lines give 14 at the bottom or
	 * 7 centered. Any failure gives row 0.
	 */
	private int getMessageRow(int lines) 
	{
		int msgRow = 0;
		try
		{
			try
			{
		       // Step 1: Assume the message is at the bottom 
		       msgRow = this._deviceConfig.getTerminalHeight() - lines;

		       // Step 2: Adjust if the message is on the 'top'
		       if (this._deviceConfig.getPopupMessageLocation().equals("top"))
		          msgRow = 0;

		       // Step 3: Adjust if the message if 'center' is chosen.
		       else if (this._deviceConfig.getPopupMessageLocation().equals("center"))
		          msgRow = msgRow / 2;
		       return msgRow;
			}
			catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in getMessageLocation: " + e); return 0; }
		}
		catch(Throwable th) { return msgRow; }
	}

	private char[] readScreenChars() 
	{
    	int columns = this._psListener.getColumns();
    	int rows = this._psListener.getRows();
       // Sized one past rows times columns to match the length passed to GetScreen. On failure the
       // zero-filled buffer is still returned.
       char[] ps = new char[columns * rows + 1];
	   try { this._presentationSpace.GetScreen(ps, columns * rows + 1, 1); }
	   catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession ECL Error in getPSChars: " + e); }
    	return ps;
	} 

	protected ArrayList getMessageList() 
	{
    	return this._regexGroups;
	} 

	/**
	 * Runs a scanned barcode through the rule picked by its length, in this order: trim mode,
	 * character replacement, control character handling, begin and end cuts, the use-first limit,
	 * regex, prefix and suffix, the screen's scan rules, then [hex ...] expansion. Moving a step
	 * changes what later steps see; a suffix added before the cuts, for example, would be cut too.
	 */
	private String getScanValue2(String scanString, int limit)
	{
		// Holds the scan data while it is transformed
		String work = scanString;
		// Any exception is logged and the data as far as it was transformed is returned. It is not
		// cleared. Only a denied length or an over-long cut returns an empty string.
		try
		{
			// Map the scan length to the matching barcode rule
			limit = this._deviceConfig.checkBarcodeAllowed(limit, scanString.length());
	
			// Check to see if the method requested a full deny condition
			if (limit == -2)
			{
				// A rule result of -2 means the length is denied outright. A tone is played and
				// nothing is sent.
				this.logger.send_to_log("getScanValue() Barcode not allowed. Length = " + scanString.length() + ", Data = '" + scanString + "'");
				_psListener.playTone();
				return "";
			}
	
	       // A known [mnemonic] is passed through as is, with [hex ...] entries expanded
	       if (scanString.startsWith("[") && _keyboardMap.isKnownKey(scanString))
	       {
	      	      // A known [mnemonic] skips every barcode rule. Only [hex ...] entries are
	      	      // expanded; any other known key is returned exactly as scanned.
	      	      if (scanString.startsWith("[hex "))
	      	      {
	              scanString = SubstitutionProcessor.processSubstitutions(scanString, this._terminal.getClientIp().trim(), 
	            		  this._terminal.getDeviceName(), this._terminal.getUserId(), this._terminal.getUserName(), 
	            		  this._terminal.getHostAddress(), this._terminal.getHostPort(), this.logger, this._regexGroups);
	      	      }
	      	      return scanString;
	       }
	       // Unicode escapes are expanded before trimming and replacement so those steps work on
	       // the real characters.
	       if (scanString.contains("[uni ")) {
	           scanString = SubstitutionProcessor.processSubstitutions(scanString, this._terminal.getClientIp().trim(),
	      	      			this._terminal.getDeviceName(), this._terminal.getUserId(), this._terminal.getUserName(),
	      	      			this._terminal.getHostAddress(), this._terminal.getHostPort(), this.logger, this._regexGroups);
	       }
	       
			work = scanString;
      
	       //--- Process Trim() function ---
	       String trim = this._deviceConfig.getTrimSpaces2(limit);
	       // Trim codes are n, b, l and r in either case. Any other code leaves the data
	       // unchanged.
	       if (trim.toLowerCase().equals("n")) { }
	       	else if (trim.toLowerCase().equals("b"))
	       		work = work.trim();
	       	else if (trim.toLowerCase().equals("l")) 
	       		work = StringUtils.trimLeading(work);
	       	else if (trim.toLowerCase().equals("r")) 
	       		work = StringUtils.trimTrailing(work);
	             
	       // Process replacement characters
	       String from = this._deviceConfig.getSubFrom2(limit);
	       if (from.length() > 0)
	       {
	          // Initialize for replacement characters
	          String to = this._deviceConfig.getSubTo2(limit);
	          boolean hexFrom = false;
	          boolean hexTo = false;
	          char fromHex = 0;
	          char toHex = 0;
	          
	          // Use hex order, if specified
	          try
	          {
	             // A 0x value that fails to decode leaves the matching hex flag false, so the text
	             // is then used literally.
	             if (from.startsWith("0x"))
	             {
	                fromHex = (char) (Integer.decode(from).intValue());
	                hexFrom = true;
	             }
	          } 
	          catch (Exception _ex) { }
	          try
	          {
	             if (to.startsWith("0x"))
	             {
	                toHex = (char) (Integer.decode(to).intValue());
	                // A target of 0x00 is turned into "[null]" with hexTo false. This sends it
	                // through the loop below, which deletes each match; the direct char replace
	                // would have inserted NUL characters.
	                if (toHex == 0)
	                {
	                	// Remove the character when the unicode is specified
	                   to = "[null]";
	                   hexTo = false;
	                }
	                else
	                   hexTo = true;
	             }
	          } 
	          catch (Exception _ex) { }
	          
	          // Process the substitution
	          if (!hexFrom || !hexTo)
	          {
	             // Loop on this domain
	             StringBuffer sb1 = new StringBuffer();
	             // Walks the matches, copying the gap before each one and then the replacement. A
	             // hex source advances one character per match, a text source its own length.
	             // Example: from "-" to "[null]" on "12-34" copies "12", skips "-", then appends
	             // the tail "34" to give "1234". When nothing matches, vgood stays 0 and work is
	             // left as it was.
	             int index = 0;
	             int vgood = 0;
	             while (true)
	             { 
	                // Mixing versus null condition for to character
	                if (hexFrom)
	                   index = work.indexOf(fromHex, vgood);
	                else
	                   index = work.indexOf(from, vgood);
	                   
	                // Break if not found
	                if (index < 0)
	                   break;
	                   
	                // Copy up to the index point
	                if (index > vgood)
	                {
	                   sb1.append(work.substring(vgood, index));
	                   vgood = index;
	                }
	
	                // Copy the character unless 0x0000 for hex
	                if (hexTo)
	                {
	                   if (toHex != 0)
	                      sb1.append(toHex);
	                }
	                else
	                {
	                   if (!to.equals("[null]"))
	                      sb1.append(to);
	                }
	                
	                // Finalize this logic
	                if (hexFrom)
	                   vgood++;
	                else
	                   vgood += from.length();
	             }
	
	             // See if we are expecting to make a substitution
	             if (vgood > 0)
	             {
	                // Stuff anything left
	                if (vgood < work.length())
	                   sb1.append(work.substring(vgood, work.length()));
	                   
	                work = sb1.toString();
	             }
	          }
	          else
	          {
	            // Perform direct character substitution
	            work = work.replace(fromHex, toHex);
	             
	          }
	       }
					
	       // Test to strip control characters out of the input
	       String controlChar = this._deviceConfig.getCtlTo2(limit);
	       if (controlChar.length() > 0)
	       {
	          // Initialize the return and and the substitution character
	          StringBuffer sb2 = new StringBuffer();
	          char subChar = 0;
	          
	          try
	          {
	             // A value that fails to decode leaves subChar at 0. Control characters are then
	             // dropped rather than replaced.
	             subChar = (char) (Integer.decode(controlChar).intValue());
	          } 
	          catch (Exception _ex) { }
	          for (int m = 0; m < work.length(); m++)
	             if (Character.isISOControl(work.charAt(m)))
	             {
	                if (subChar > 0)
	                  sb2.append(subChar);
	             }
	             else
	                sb2.append(work.charAt(m));
	                
	          // Take out of the data
	          work = sb2.toString();
	       }
	       
	       // Adjust for trimming at the beginning and end
	       int trim0 = this._deviceConfig.getTrimBegin2(limit);
	       int trim1 = this._deviceConfig.getTrimEnd2(limit);					
	       // Cut counts of 1000 or more are ignored.
	       if ((trim0 > 0 || trim1 > 0) && !false)
	       {
	          int vExploding = 0;
	          if (trim0 > 0 && trim0 < 1000)
	             vExploding += trim0;
	          if (trim1 > 0 && trim1 < 1000)
	             vExploding += trim1;
	          // The combined check runs before either cut, so both cuts leave at least one
	          // character. Example: length 8, begin 2, end 3 gives 8 then 6 then 3 characters.
	          // Begin 5 and end 3 on 8 characters plays a tone and returns empty.
	          if (vExploding >= work.length())
	          {
	             _psListener.playTone();
	             return "";
	          }
	          if (trim0 > 0) 
	             if (trim0 < 1000)
	                work = StringUtils.right(work, work.length() - trim0);
	          if (trim1 > 0) 
	             if (trim1 < 1000)
	                work = StringUtils.left(work, work.length() - trim1);
	       }
	
	       // Now we check for the desired incremental limit, over and above
	       // what the device desires.
	       int useFirst = this._deviceConfig.getUseFirst2(limit);
	        // Shortens only. Data already at or under the limit is kept whole, and 0 means no
	        // limit.
	        if (useFirst > 0 && useFirst < work.length())
	        {
	           work = StringUtils.left(work, useFirst);
	        }

		  // Process the RegEx for this scan
		  String regEx = this._deviceConfig.getRegex2(limit);
		  if (regEx.length() > 0)
		     work = SubstitutionProcessor.processRegEx2(regEx, work, this.logger, this._regexGroups);

		  // Add the prefix and suffix and apply the screen's scan handling
		  work = this._deviceConfig.getBarcodePrefix2(limit) + work + this._deviceConfig.getBarcodeSuffix2(limit);
		  // The screen's scan rules may introduce [hex ...] entries, so expansion has to come
		  // after them.
		  String work2 = this._psListener.getCurrentScreen().applyScanRules(work, this._regexGroups);
		  if (work2.indexOf("[hex ") >= 0)
		  {
	      	 work2 = SubstitutionProcessor.processSubstitutions(work2, this._terminal.getClientIp().trim(),
	      			this._terminal.getDeviceName(), this._terminal.getUserId(), this._terminal.getUserName(),
	      			this._terminal.getHostAddress(), this._terminal.getHostPort(), this.logger, this._regexGroups);
		  }
		  work = work2;

		}
		catch (Exception e) { this.logger.system_out_write("TalteLorVTACLSession TalteLor Error in getScanValue: " + e); }

		// Return the barcode to the caller
  		return work;
	}  // getScanValue2
	
    private String getScreenPrint(boolean header) 
    {
		try
		{
           int columns = this._psListener.getColumns();
           int rows = this._psListener.getRows();
           
  		   // Establish the checkpoint
	       char[] ps = new char[columns * rows + 1];
		   this._presentationSpace.GetScreen(ps, columns * rows + 1, 1);
		   
		   // Establish the checkpoint on all attributes except for bold
		   char[] attrb = new char[columns * rows + 1];
		   // Attributes are read only while input is locked. Otherwise getCharFieldType sees an
		   // all-zero array.
		   if (isInputLocked())
		      this._presentationSpace.GetScreen(attrb, columns * rows + 1, 4);
		   
           // Get the current session encoding type
           String currentEncoding = this._terminal.getEncoding();
           String crlf = "\r\n";
           
           StringBuffer sb1 = new StringBuffer();
           sb1.append(SubstitutionProcessor.processSubstitutions(_settings.getScreenPrintScript(), this._terminal.getClientIp().trim(), this._terminal.getDeviceName(), this._terminal.getUserId(), this._terminal.getUserName(),
        		   				this._terminal.getHostAddress(), this._terminal.getHostPort(), 
				    			this.logger, this._regexGroups));

           if (header)
           {
              sb1.append("Screen Dump" + crlf);
              sb1.append("--------------" + crlf);
              sb1.append("  SL Unique ID = " + this._terminal.getUniqueId() + crlf);
              sb1.append("    Session ID = " + this._terminal.getSessionId() + crlf);
              sb1.append("     Client IP = " + this._terminal.getClientIp() + crlf);
              sb1.append("Emulation Type = " + "VT-SMARTTE" + crlf);
              sb1.append("   Screen Rows = " + Integer.toString(rows) + crlf);
              sb1.append("   Screen Cols = " + Integer.toString(columns) + crlf);
              sb1.append("    Cursor Row = " + Integer.toString(vtclSession.GetPS().GetCursorRow()) + crlf);
              sb1.append("    Cursor Col = " + Integer.toString(vtclSession.GetPS().GetCursorCol()) + crlf);
              sb1.append("   JRE Encodng = " + currentEncoding + crlf);
              sb1.append("--------------" + crlf);
           }
           for (int x = 0; x < rows; x++)
           {
   	          // Capture the starting location of this row
   	          int start = columns * x;
   	          
              // Accumulate the data for this row	
	          StringBuffer sw = new StringBuffer();
   	          for (int y = 0; y < columns; y++) 
   	          {
   	          	// Add the character to the string
   	          	char c1 = ps[start+ y];
   	          	// c1 and c2 both hold the same screen character. c2 is only tested against 0xF9,
   	          	// and c1 is what gets printed.
   	          	char c2 = ps[start + y];
   	          	
                // Get the character type attribute
            	int fieldType = this._psListener.getCharFieldType(attrb, start + y);
            	
            	// Check for a duplicate chracter position
            	if (fieldType == 1)
            	   sw.append("D");
            	
            	// Check for a character that is blinking
            	else if (fieldType == 2)
            	   sw.append("B");
            	
            	// Check for hidden character in its
        	   	else if (fieldType == 3 || fieldType == 4)
               	   sw.append(" ");
            	
            	// Check for the unique bit setting
            	else if (c2 >= 0xF9)
            	   sw.append("U");

            	// Add the character that was obtained from this primary character array
            	else
            	   sw.append(c1);
   	          }
               // Trailing blanks are stripped from each row, so rows in the dump vary in length.
               sb1.append(StringUtils.trimTrailing(sw.toString()) + crlf);
           }
     	   
           // Append the trailer
           if (header)
           {
              sb1.append("--------------" + crlf);
              sb1.append("End of Dump" + crlf);
           }
           // The dump always ends with two blank lines, with or without the header.
           sb1.append(crlf + crlf);
           
           return sb1.toString();
		}
		catch (Exception e) 
		{ 
	       // On failure the error text is returned in place of the dump, so callers get a
	       // non-empty string either way.
	       this.logger.system_out_write("TalteLorVTACLSession Exception in getScreenPrint: " + e); 
	       return "TalteLorVTACLSession Exception in getScreenPrint: " + e;
		} 
    }

	private String getLastInput() 
	{
    	return this._lastInput;
	} 

	private String getLastTitle() 
	{
    	return this._lastTitle;
	} 

	protected int getFieldLimit() 
	{
    	int ll = Integer.MAX_VALUE;
    	// A limit of zero or less means no limit, reported as Integer.MAX_VALUE.
    	if (this._settings.getFieldLengthLimit() > 0)
    	   ll = this._settings.getFieldLengthLimit();
    	return ll;
	} //getFieldLimit 

    private int getLastResult() 
    { 
    	return this._retryCount; 
    } 

    public VTCLSession getSession() 
	{
    	return vtclSession;
    } 

    protected int getTimeout() 
    {
       if (this._deviceConfig == null) 
          return this._terminal.getScreenHeight();
       else
          return this._deviceConfig.getTerminalHeight();
    } 

    public long getTotalWait() 
    { 
    	return this._totalWait; 
    }  

    public long getLastRefreshTime() 
    { 
    	return this._lastRefreshTime; 
    }

    public long getStartTime() 
    { 
    	return this._startTime; 
    }

    public long getLastActivity() 
    { 
    	return this._lastActivity; 
    }

    public long getElapsed() 
    {
       return this._elapsed; 
    }

    public long getIdleTime() 
    { 
    	return this._idleTime; 
    }

    /**
     * Asks the user to confirm leaving the session. Returns "[device-exit]" on yes and on any
     * exception, including an inactivity timeout. Returns "" on no and also when the dialog is
     * disabled.
     */
    private String handleExitRequest2() 
    {
       String savedTitle = this._terminal.getTitle();
       int timeout = this._psListener.getCurrentScreen().getInactivityTimeout();
       
       // Use the session inactivity timeout if the field inactivity timeout not specified.
       if (timeout == 0)
          timeout = this._settings.getInactivityTimeout();
       try
       {
       	this.logger.send_to_log("handleExitRequest() starting...");
		String result = "";
		String fat = "";
			
       	// Don't handle the exit if suppressed
       	if (this._settings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]"))
       	{
            // "[disabled]" is matched after trim and lower-casing, so spacing and case in the
            // setting do not matter.
            this.logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
       	   return result;
       	}

       	// A field index of 0 or more means a popup may be over the screen, so it is redrawn before
       	// the exit prompt is shown.
       	if (this._psListener.getLastFieldIndex() >= 0)
       	{
            this.logger.send_to_log("----------------------------------------------------------------------------");
       	   this.logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
       	   this._psListener.refreshCurrentScreen(this._presentationSpace);
       	}
       	
       	this._terminal.setTitle("EXIT SESSION?");
       	do
       	{
       		
           this.logger.send_to_log("handleExitRequest() displaying options");
	       
		   // Flush the old buffer, display the exit options
           int row = getMessageRow(2);
           if (this._terminal.isGraphicalClient())
           {
              if (this._terminal.isSharedSession())
        	     this._terminal.showDialog("Exit Sharing", "Do you want to quit sharing this session?",
        	                           "Yes", "[key=005900]", "No", "[key=004E00]");
              else
                 this._terminal.showDialog(this._settings.getExitSessionTitle(), this._settings.getExitSessionMessage(),
	                     this._settings.getExitSessionYes(), "[key=005900]", this._settings.getExitSessionNo(), "[key=004E00]");
           }
           else
           {
              if (this._terminal.isSharedSession())
                 this._terminal.displayText(0, row, " QUIT SHARING? ", 6);
    	       else
    	    	   this._terminal.displayText(0, row, " EXIT SESSION? ", 6);
       	      this._terminal.displayPromptText(0, row + 1, " (Y)es or (N)o ", 6, 0, 0, 3);
           }
	        	
	       // Issue a receive
	       this.logger.send_to_log("handleExitRequest() issuing Receive()");

           // The timeout is in seconds and the receive takes milliseconds. Example: 30 becomes
           // 30000.
           this._terminal.receive(timeout * 1000);
			
           // A custom mnemonic may request a new resolution; if so, repost the dialog
           if (this._terminal.getResponseType() == 1 && this._terminal.getResponseText().equals("[renegotiate]"))
           {
              // A renegotiate leaves result unchanged, so the loop repeats and the prompt is
              // redrawn at the new screen size.
              processCustomMnemonics2(this._terminal.getResponseText());
                        
              // Send up the new dimensions
              this._deviceConfig.setTerminalHeight(this._terminal.getScreenHeight());
              this._deviceConfig.setTerminalWidth(this._terminal.getScreenWidth());
              this._terminal.setScreenSize(this._terminal.getScreenWidth(), this._terminal.getScreenHeight());
           }
           
           else if (this._terminal.getResponseType() == 3)
       	   {
              result = "x";
              int place = this._terminal.getClickColumn();
              // Clicks count only on row+2. Columns 2 to 6 mean yes and 11 to 14 mean no. Any
              // other click gives "x" and the prompt is shown again.
              if (this._terminal.getClickRow() == row + 2)
              {
                 if (place >= 2 && place <= 6)
                    result = "y";
                 if (place >= 11 && place <= 14)
                    result = "n";
              }
       	   }
           else 
           	result = String.valueOf(this._terminal.getResponseKey());
	       this.logger.send_to_log("handleExitRequest() Receive() returned '" + result + "'");
       	}
       	while(!(result.toLowerCase().equals("y") || result.toLowerCase().equals("n")));
	        	
       	// Bring back the prompt
       	this._terminal.setTitle(savedTitle);
        		
       	// Determine based on desired decision
       	if (result.toLowerCase().equals("y")) 
       	{
       	   this.logger.send_to_log("handleExitRequest() user confirmed Exit Session");
       	   fat = "[device-exit]";
       	}
       	else 
       	{
       	   this.logger.send_to_log("handleExitRequest() user cancelled Exit Session");
		   // On no, both the screen and the OIA line are redrawn to cover the prompt.
		   _psListener.refreshCurrentScreen(this._presentationSpace);
		   this._psListener.refreshOIALine(this._oiaListener);
       	}
       	
       	// Provide the result
		return fat;
       }
       catch(SocketTimeoutException ste)
       {
       	   this.logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in handleExitRequest: " + ste);
           
       	   // Get the timeout value in case it hasnt been assigned a value
           if (timeout == 0)
              timeout = this._psListener.getCurrentScreen().getInactivityTimeout();
           // Inactivity is logged and alerted only for a positive timeout. The inactivity script
           // runs and the session exits either way.
           if (timeout > 0)
           {
              this.logger.send_to_log("Session for " + this._terminal.getClientIp() +
                              " has encountered an inactivity timeout of " +
                              timeout + " seconds. This session is being " +
                              "terminated by TalteLor due to inactivity.");
              
              this.logger.alert_write("warning", "The session for " + this._terminal.getClientIp() +
                                        " has been terminated by TalteLor due to inactivity.", 
                                        "The session encountered an inactivity timeout of " +
                                        timeout + " seconds and the session has been terminated.");
           }
           
           processSessionInactivityScript2();
           
           return "[device-exit]";
       }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleExitRequest: " + e); return "[device-exit]"; }
       
    }

    /**
     * Asks whether to return to the first session when multiple sessions are denied. Returns true
     * only for yes; any exception gives false.
     */
    private boolean handleSecondSession2() 
    {
       String savedTitle = "";
       String result = "";
		
       // Capture the existing prompt
       savedTitle = this._terminal.getTitle();
       try
       {
       	   this.logger.send_to_log("handleSecondSession(" + this._terminal.getSessionId() + ") starting...");
       	   this._terminal.setTitle("RUN 1ST SESSION?");
       	   do
       	   {
       	      this.logger.send_to_log("handleSecondSession(" + this._terminal.getSessionId() + ") displaying options");
       	      if (this._terminal.isGraphicalClient())
       	    	  this._terminal.showDialog("Multi Sessions Denied", "Return to Session #1?",
    	                                "Yes", "[key=005900]", "No", "[key=004E00]");
       	      
       	      else
       	      {
	      	      this._terminal.clearScreen();
	      	      this._terminal.displayText(0, 0, "Multi Sessions Denied", 6);
	      	      this._terminal.displayPromptText(0, 1, "Return to Session #1?", 6, 0, 0, 3);
	      	      this._terminal.displayPromptText(0, 2, " (Y)es or (N)o ", 6, 0, 0, 3);
       	      }

		      // Read the input
              this.logger.send_to_log("handleSecondSession(" + this._terminal.getSessionId() + ") issuing Receive()");
              // Waits with a receive value of 0, unlike the exit prompt, which passes its
              // inactivity timeout.
              this._terminal.receive(0);
	           
              if (this._terminal.getResponseType() == 3)
              {
                 result = "x";
                 int place = this._terminal.getClickColumn();
                 // The click row is fixed at 3 because this prompt always starts at row 0 on a
                 // cleared screen. Columns match the exit prompt: 2 to 6 yes, 11 to 14 no.
                 if (this._terminal.getClickRow() == 3)
                 {
                    if (place >= 2 && place <= 6)
                       result = "y";
                    if (place >= 11 && place <= 14)
                       result = "n";
                 }
              }
              else
              	result = String.valueOf(this._terminal.getResponseKey());
		      this.logger.send_to_log("handleSecondSession() Receive(" + this._terminal.getSessionId() + ") returned '" + result + "'");
       	   }
       	   while(!(result.toLowerCase().equals("y") || result.toLowerCase().equals("n")));
	           
       	   // Bring back the prompt
       	   this._terminal.setTitle(savedTitle);
	           
       	   // Determine based on desired decision
       	   if (result.toLowerCase().equals("y")) 
       	   {
       	   	  this.logger.send_to_log("handleSecondSession(" + this._terminal.getSessionId() + ") user confirmed return to 1st session");
       	      return true;
       	   }
       	   else 
       	   {
       	   	  this.logger.send_to_log("handleSecondSession(" + this._terminal.getSessionId() + ") user rejected return to 1st session");
       	      return false;
       	   }
       }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleSecondSession(" + this._terminal.getSessionId() + "): " + e); }
       return false;
	}

	/**
	 * Reports a host timeout and returns "retry" or "quit".
	 */
	private String handleStartTimeout2() 
	{
		String result = "quit";
		String savedTitle = this._terminal.getTitle();
       try
       {
       	  // Display and establish the host timeout
       	  this.logger.send_to_log("Processing handleStartTimeout()");
       	  String fat = "";
			
		int msgRow = getMessageRow(2);
		String title = "";
		String message = "";
       	  
       	  // hasStarted selects the SSH wording; otherwise the Telnet wording is used.
       	  if (this.hasStarted)
       	  {
       		if (this._terminal.isGraphicalClient())
       		{
       			title = "SSH TIMEOUT";
       			message = "The connection to the SSH server has timed out.";
       		}
       		else
       			this._terminal.displayText(0, msgRow, "** SSH  TIMEOUT **", 6);
			   
       		this._terminal.setTitle("SSH TIMEOUT");
       	  }
       	  else
       	  {
	       	if (this._terminal.isGraphicalClient())
	       	{
	       		title = "TELNET TIMEOUT";
	       		message = "The connection to the Telnet server has timed out.";
	       	}
	       	else
       			this._terminal.displayText(0, msgRow, "* TELNET TIMEOUT *", 6);
			   
       		this._terminal.setTitle("TELNET TIMEOUT");
		   }
		       	   
       	  if (this._terminal.isGraphicalClient())
       	  {
       		  this._terminal.showDialog(title, message, "Retry", "[key=005200]", "Quit", "[key=005100]");
       	  }
       	  else
       	  {
       	      this._terminal.displayPromptText(0, msgRow + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
       	  }
       		   
       	  String answer;
       	  do
       	  {
       	     this._terminal.receive(0);
             if (this._terminal.getResponseType() == 3)
             {
                answer = "x";
                int place = this._terminal.getClickColumn();
                // Clicks count only on msgRow+2. Columns 3 to 9 mean retry and 11 to 16 mean quit.
                if (this._terminal.getClickRow() == msgRow + 2)
                {
                   if (place >= 3 && place <= 9)
                      answer = "r";
                   if (place >= 11 && place <= 16)
                      answer = "q";
                }
        	  }
        	  else 
        		  answer = String.valueOf(this._terminal.getResponseKey());
       	  }
       	  while(!(answer.toLowerCase().equals("r") || answer.toLowerCase().equals("q")));
       		
          if (answer.toLowerCase().equals("q")) 
	          result = "quit";
	       else 
	          result = "retry";
       }
       catch(IOException ioe) { this.logger.system_out_write("TalteLorVTACLSession IOException in handleStartTimeout: " + ioe.toString()); }
       catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in handleStartTimeout: " + e.toString()); }
       finally
       {
          // Bring back the original title
          this._terminal.setTitle(savedTitle);
      	  this.logger.send_to_log("handleStartTimeout() result is " + result);
          // Returning from finally makes this the result on every path. Any exception leaves the
          // default "quit", and the title is always restored.
          return result;
       }
	}

    /**
     * Order matters here. "[[" must be tested before the leading '[' check, or it would be treated
     * as a mnemonic and refused. Text starting with '[' is accepted only if it contains
     * [backspace] or [delete].
     */
    private boolean isAbleToModifyFields(String buf) 
    {    
    	// Return false if the string is empty
		try
		{
			   if (buf.length() == 0) return false;
               
			   // Return false if its an isoControl character
   		       if (Character.isISOControl(buf.charAt(0))) return false;

			   // Return true if desired, this enables [[ entry
			   if (buf.equals("[[")) return true;

			   // Return true if text other than [
			   if (buf.charAt(0) != '[') return true;

			   // Return true if the backspace character is found
			   if (buf.indexOf("[backspace]") >= 0) return true;

			   // Return true if the delete character is found
			   if (buf.indexOf("[delete]") >= 0) return true;

			   // Return false for others
			   return false;
		}
		catch(Exception e) { this.logger.system_out_write("TalteLorVTACLSession Exception in isAbletoModifyFields: " + e); return false; }
    }

    protected boolean isInputLocked() 
    {
    	return this._inputLocked;
    }

    private boolean isSessionActive() 
    {
    	return this._initialized;
    }

    public String getSelectedKeyword()
    {
    	return this._selectedKeyword;
    }

    protected boolean isDialogOpen() 
    {
    	return this._closing;
    }

    public boolean isFilterPassed() 
    {
    	return this._keyboardMap.isAutoLoad();
    }

    public boolean isSharingEnabled() 
    {
    	return this._busy;
    }

    private boolean isReconnecting() 
    {
    	return this._reconnecting;
    }

    private boolean isFirstLoad() 
    {
    	return this._refreshPending;
    }

    public boolean isRedirectPending() 
    {
    	return this._paused;
    }

	public boolean isDefaultMode() 
	{
	  // True when tap numbers is "true", or when it is "default" and the keyboard map is case
	  // sensitive.
	  if ((this._keyboardMap.isCaseSensitive() && this._settings.getTapNumbers().equals("default")) || this._settings.getTapNumbers().equals("true"))
	     return true;
	  else
	     return false;
	}

}
