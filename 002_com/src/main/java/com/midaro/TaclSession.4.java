package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

public final class TaclSession
{    
    protected static final int DEFAULT_TIMEOUT          = 3;
    
    private DeviceSession        session                = null;
    private TCLSession           tclSession             = null;
    private SessionConfig        settings               = null;
    private TCLPS                tclPs                  = null;
    private TCLOIA               oia                    = null;
    private EspLinkDevice        device                 = null;
    private TalteLorLogger     logger                 = null;
    private ProtocolEventHandler2   protoListener       = null;
    private RecognitionProcessor         psListener     = null;
    private TclOiaStatusListener      oiaListener       = null;
    private boolean              charMode               = false;
    private boolean              deferred               = false;
    private boolean              inputReady             = false;
    private ArrayList            regexGroups            = null;
    private String               deviceName2;
    private String               deviceName             = "";
    private long                 inputDelay             = 0;
    private long                 lastActivity           = 0;
    private long                 startTime              = 0;
    private int                  retryCount             = 0;
    
	
	private boolean processSession() {
		
        // if the display isn't hidden and the user doesn't have a pending script to run, we need to refresh the screen
        boolean screenChanged = (!this.psListener.isHidden() & !runPendingScript());

        // set when the user has confirmed the exit
        boolean userExit = false;
        
        // The timer starts at entry, so the very first input can already be throttled.
        long input_throttle_timer = new Date().getTime();
        long telnetInputThrottle = this.settings.getTelnetInputThrottle();
        
        String userInput;
        
        // this is where we process each input
        do {
        	
	        // if the screen has changed we need to refresh the current screen
	        if (screenChanged) {
              
	              this.logger.send_to_log("-----------------------------------------------------------");
	              this.logger.send_to_log("processSessionTACL() needs to refresh the current screen.");
	              this.psListener.refreshCurrentScreen(this.tclPs);
	              this.psListener.refreshStatusLine(this.oiaListener);
	              screenChanged = false;
	        }
	
	        // get user input from the device if available
			userInput = getDeviceInput4();
	
	        // if the user has had inactivity timeout we should log them out
	        if (userInput.equals("{INACTIVITY}")) {
	            
	        	processSessionInactivityScript3();
	        	
	            this.logger.send_to_log("processSessionTACL() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
	            
	            // Send message then terminate
	            int startRow2 = this.psListener.getMessageLocation(2);
	            if (this.session.isPopupSupported()){
	                this.session.showPopup("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
	            } else {
	                this.session.writeText(0, startRow2, " INACTIVITY TIMEOUT", 6);
	                this.session.writeStyledText(0, startRow2 + 1, " Session Ended ", 6, 0, 0, 3);
	            }
	                
	            // This waits at most six one-second periods. Any device input or a disconnect ends
	            // the wait early, while timeouts and other errors let it continue.
	            for (int i = 0; i < 6; i++) {
	                try {
	                    this.session.waitForDeviceInput(1000);
	                    break;
	                } catch(SocketTimeoutException ste) {
	                    // ignore this. we only care about the device disconnecting 
	                } catch (IOException ioe) {
	                   break; // The device has disconnected the session
	                } catch (Exception exx) {
	                }
	            }
	
	            // then exit the session to reset
	            userInput = "{RESET}";
	        }
	        
            // remember this device's unique id and exit
            if (userInput.equals("[device-exit-all]")) {
                // The unique id is kept only if the exit is confirmed; otherwise it is cleared
                // further down.
                deviceName = this.session.getUniqueId();
                userInput = "[device-exit]";
            }
            
            // first we determine if the user has requested to exit
	        if (userInput.equals("[device-exit]")) {
	
	        	// confirm that the user has sent [device-exit]
	            userInput = readExitCommand();
	            
	            // we'll only exit if the user really wants to,
	            // otherwise we clear the deviceName property
	            userExit = (userInput.equals("[device-exit]")) ? true : false;
	            
	            if ( userExit ) {
		            // End events are reported at most once per session, whichever path reports
		            // first.
		            if ( !this.session.isSessionEndReported() ) {
		            	
		                Reporter.getInstance().sendTelnetEnd(this.session.getSessionId(), this.session.getUniqueId(), "Exit Session");
		                Reporter.getInstance().sendSessionEnd(this.session.getSessionId(), this.session.getUniqueId(), this.session.getSessionDetails(), "Exit Session");
		                        
		                // the end of this session has now been reported
		                this.session.setSessionEndReported(true);
		            }
	            }
	            else {
	            	this.deviceName = "";
	            }
	        }
	        
	    	// check if the device has sent the RESET mnemonic
	        if ( userInput.equals("{RESET}") ) {
	        	
                // "{RESET}" exits without confirmation and leaves userExit false, so an inactivity
                // timeout ends the method returning false.
                userInput = "[device-exit]";
            }
	        
	        // we process this here after the [device-exit] or exit check above so we can implement telnet input throttling
		    if (telnetInputThrottle > 0) {

    			// The wait is measured from the last accepted input. With a 200 ms throttle and
    			// input arriving 50 ms after the previous one, the loop sleeps 150 ms.
    			long next_throttle_time = input_throttle_timer + telnetInputThrottle;
    			long current_time = new Date().getTime();
    			long throttle = next_throttle_time - current_time;
    			
    			if (throttle > 0) {

    				this.logger.send_to_log("processSessionTACL() is throttling input by " + throttle + "ms.");
    				
    				try { Thread.sleep(throttle); }
    				catch (Exception exx) { }
    			}
    			
    			// The timer restarts after any sleep, so the next input is measured from now.
    			input_throttle_timer = new Date().getTime();
	        }
		    
		    // a popup message is shown, so the screen beneath it is redrawn before the input is processed
		    if (!userInput.equals("") &&
		        !userInput.equals("[renegotiate]") &&
		        !userInput.equals("[reconnect]") &&
		        this.psListener.getPopupRow() >= 0 &&
		        !this.oiaListener.isLocked() &&
		        !userInput.equals("[reset]")) {
		    	
		    	this.logger.send_to_log("----------------------------------------------------------------------------");
		    	this.logger.send_to_log("processSessionTACL() is refreshing the current screen after Popup Message.");
		    	this.psListener.refreshCurrentScreen(this.tclPs);
		    }

        	// we want to do sending and checks only if the user hasn't requested exit
        	if (!userInput.equals("[device-exit]") && !userInput.equals("")) {	        		

// Process REAL Device Viewport Movement Keys
                if ( processDeviceKeyword(userInput) )
                {
                	this.logger.send_to_log("processSessionTACL() has processed device viewport control '" + userInput + "'");

                    screenChanged = true;
                }
                else {

// SEND ARBITRARY TEXT to HOST
	                try {
	
	                    // if we have a pending refresh that needs resolved now is the time.
	                    boolean autoResetSent = false;
	                    // '&&' binds tighter than '||': auto reset applies when the setting is
	                    // "true", or when it is "default" and messages are shown as popups.
	                    if ( oiaListener.isRefreshPending() &&
	                    	 ( this.settings.getAutoReset().equals("true") ||
	                    	   this.settings.getAutoReset().equals("default") && this.device.getMessageHandlingMethod().equals("popup") ) ) {

                    		if ( oiaListener.isHostReady() || oiaListener.isLocked() ) {
		                        this.logger.send_to_log("processSessionTACL() detected Auto Reset Required, sending [reset] to host.");
                                oiaListener.setRefreshPending(false);

                                tclPs.sendKeys("[reset]");
		                        autoResetSent = true;
		                    }

	                    	// The pending flag is cleared whether or not a reset could be sent.
	                    	oiaListener.setRefreshPending(false);
	                    }
	
	                    // While the keyboard is locked, input is discarded unless it is a reset, a
	                    // connection or redisplay command, or a tile command. The cycle's own auto
	                    // reset also lets the input through.
	                    if ( oiaListener.isLocked() &&
	                        !oiaListener.isUnowned() &&
	                        !userInput.equals("[reset]") &&
	                        !autoResetSent &&
	                        !userInput.equals("[renegotiate]") &&
	                        !userInput.equals("[reconnect]") &&
	                        !userInput.equals("[redisplay]") &&
	                        !userInput.startsWith("[tile")) {
	                        
	                        this.logger.send_to_log("processSessionTACL() tried to send '" + userInput + "' while Keyboard Locked");
	                        this.psListener.soundTone();
                        	// The locked message appears only when the OIA is not already shown on
                        	// the device.
                        	if (!this.device.isDisplayOia()){
                        	    if (this.device.getMessageHandlingMethod().equals("popup")) {
                        	        this.psListener.displayPopupMessage("LOCKED: Resetting..");
                        	    } else {
                        	        this.psListener.displayPopupMessage("LOCKED: press Reset");
                        	    }
                        	}
	                        // Emptying the input skips every later send step for this cycle.
	                        userInput = "";
	                    } else if ( this.psListener.isFieldEntry() &&
	                                isProtectedArea(userInput) &&
	                                this.session.getInputType() != 4 &&
	                                !this.psListener.hasReformattedFields() &&
	                                !this.settings.isAllowInputNotInField() ) {
	                    	
	                    	this.logger.send_to_log("processSessionTACL() tried to send '" + userInput + "' to a protected area of the display");
	                    	this.psListener.soundTone();
	                    	userInput = "";
	                    } else {
	
	                        userInput = processCustomMnemonics3(userInput);

	                        // check if there was an error processing the scripts
	                        if (!userInput.equals("{RESET}")) {

		                        // The setting is compared with the string "1", and a reset still
		                        // goes through while the host is inhibited.
		                        if ( this.settings.getRejectWhileInhibited().equals("1") && this.oiaListener.isInhibited() && !userInput.equals("[reset]") ) {
	                        	this.logger.send_to_log("processSessionTACL() tried to send '" + userInput + "' while host is inhibited");
	                        	this.psListener.soundTone();
	                        	userInput = "";
		                        }
		                       
		                        if ( !userInput.equals("") ) {
		                        	// Input types 1 and 4 only get cursor and inputloc parsing.
		                        	// Type 2 parses only when no fields are reformatted, and type
		                        	// 0 parses only force, recognition and delay commands.
		                        	if ( this.session.getInputType() != 4 && this.session.getInputType() != 1 ) {
			                    		if ( this.session.getInputType() == 2 ) {
			                    			
			                    			if ( !this.psListener.hasReformattedFields() &&
			                    				 ( userInput.indexOf("[cursor ") >= 0 ||  
				                          		   userInput.indexOf("[force") >= 0 || 
				                          		   userInput.indexOf("recognition]") >= 0 || 
				                          		   userInput.indexOf("[delay]") >= 0 ) ) {

		                            			userInput = parseVoiceScript3(userInput, true);    	            	                		
			                    			}
			                    		}
			                    		else if ( this.session.getInputType() == 0 &&
			                    				  ( userInput.indexOf("[force") >= 0 || 
	                           			 	        userInput.indexOf("recognition]") >= 0 ||
	                           			 	        userInput.indexOf("[delay]") >= 0 ) ) {
		                    		
		                            		userInput = parseVoiceScript3(userInput, true);    	            	                		
			                    		}
		                        	}
		                        	// handle [cursor x:y] or [inputloc] for the remaining input types
		                        	else if ( userInput.indexOf("[cursor ") >= 0 ||
		                        		      userInput.indexOf("[inputloc ") >= 0 ) {
		                        		
		                        		userInput = parseVoiceScript3(userInput, true);
		                        	}
		                        }
		                        
		                        if (!userInput.equals("")) {
			                      	// SEND device INPUT to the HOST or REFORMATTED FIELD HANDLER
			
		                        	// process a Reformatted Screen field
		                        	if ( this.psListener.hasReformattedFields() ) {
	
		                        		// A field type of 0 accepts any input. Otherwise field
		                        		// type 1 accepts only input type 0, field type 2 only
		                        		// input type 2, and field type 3 only input type 4. For
		                        		// example, scanned input sent to a keyboard-only field is
		                        		// logged and dropped.
		                        		int currentFieldInputType = this.psListener.getCurrentFieldInputType();
		                        		
		                        		// a field restricted to one input type only accepts input from that type
		                    			if ( currentFieldInputType != 0 &&
		                    			     isProtectedArea(userInput) &&
		                    			    (currentFieldInputType != 1 || this.session.getInputType() != 0) &&
		                    			    (currentFieldInputType != 2 || this.session.getInputType() != 2) &&
		                    			    (currentFieldInputType != 3 || this.session.getInputType() != 4) ) {
		                            		
		                            		if (currentFieldInputType == 1) {
		                            			this.logger.send_to_log("processSessionTelnet() tried to send '" + userInput + "' to a keyboard-only field");
		                            		}
		                            		else if (currentFieldInputType == 2) {
		                            			this.logger.send_to_log("processSessionTelnet() tried to send '" + userInput + "' to a scan-only field");
		                            		}
		                            		else if (currentFieldInputType == 3) {
		                            			this.logger.send_to_log("processSessionTelnet() tried to send '" + userInput + "' to a voice-only field");
		                            		}
				                    	}
		                            	else {
		                            		
		                        			this.logger.send_to_log("processSessionTelnet() is sending key '" + userInput + "' to Reformatted Screen Input Processor");
		                            		this.psListener.processInput(this.tclPs, userInput);    	            	                	
		                            	}
		                        	}
		                        	else if  (this.session.getInputType() == 2) {
	                        			
	                        				boolean sendOK = true;
	                        				
			                        		if ( this.oia.isLocked() ) {
			            		                           		
			                    		        this.logger.send_to_log("processSessionTACL() sendScan() is waiting for LOCK-H to clear." );
			                    		        
			                    	            int lockCount	= 0;             			
			                    	            
			                    	            // The loop polls every 100 ms and gives up after 31
			                    	            // tries, roughly 3.1 seconds.
			                    	            while ( oia.isLocked() ) {

				                    	            try { Thread.sleep(100); }
				                    	            catch(Exception exx) { }
				               					
				                    	            lockCount += 1;

				                    	            if (lockCount > 30) {
				                    	            	
				                    	                this.logger.send_to_log("processSessionTACL() sendScan() has timed-out waiting for LOCK-H to clear." );
				                    	            	break;
				                    	            }                     	            
			                    	            }
			                    	            
			                    	            if ( !oia.isLocked() ) {

				                        	        this.logger.send_to_log("processSessionTACL() sendScan() detected that LOCK-H has cleared." );
				                        	        if (telnetInputThrottle > 0) {
				                        	        	// The throttle restarts once the lock clears, so the
				                        	        	// time spent waiting for the lock does not count
				                        	        	// toward the throttle interval.
				                        	        	input_throttle_timer = new Date().getTime(); //reset throttle
				                        	        }
			                    	            }
			                        		}

			                        		// If the keyboard is still locked, the scan is dropped
			                        		// rather than queued, and the device is signalled.
			                        		if ( !oia.isLocked() ) {
			                        		
			                    	        	if (sendOK) {

			                    		        	    logger.send_to_log("processSessionTACL() is sending scan data: '" + userInput + "' to host.");
			                            	  	    	tclPs.sendScan(userInput);
			                    	        	}
			                        		}
			                        		else {

		                        				logger.send_to_log("processSessionTACL() is abandoning scan data: '" + userInput + "'. Not sending scan data to host.");
		                        				this.session.signalDevice(3);
			                        		}
	                        			}
		                        	else {
	                        	  	                            			
		                        		logger.send_to_log("processSessionTACL() is sending key: '" + userInput + "' to host.");
		                        		this.tclPs.sendKeys(userInput);
		                        	}
		                        }
	                        }
		                    else {
		
		                        processSessionInactivityScript3();
		                        userInput = "[device-exit]";
		                    }
	                    }
	                } catch (Exception exx) {
	                    this.logger.system_out_write("TalteLor TACL Session Exception in processSessionTACL(): " + exx);
	                }
                }
            }
        	
	        if (userInput.equals("[device-exit]"))
	        {
	            this.logger.send_to_log("processSessionTACL(): [device-exit] has been requested");
	        }
        
        } while (!userInput.equals("[device-exit]") && !this.session.isTerminated());

        // True only when the user confirmed "[device-exit]" in this call.
        return userExit;
	}
	
	
	/**
      * This method is used to create a full dump of the current screen.
	  */
	protected void dumpScreen(boolean snapshot) {

	    try {
	        String emulation = settings.getEmulationType();
	        
	        int columns = psListener.getColumns();
	        int rows = psListener.getRows(); 

	        // The buffer has one slot more than there are cells, for example 80 x 24 + 1 = 1921.
	        // The listing loop further down stops before that extra slot.
	        int screenLength = (int)(columns * rows) + 1;
	        char[] screenBuf = new char[screenLength];
	        tclPs.GetScreen(screenBuf, screenLength, 1);

	        char[] screenAtr = new char[screenLength];
	        if (hasAttributes())
	        		tclPs.GetScreen(screenAtr, screenLength, 4);
	                
	        String chars = new String(screenBuf);
	        
	        String file_name = "files" + File.separator + "TalteLorScreenDump." + this.session.getSessionId() + ".txt"; 
	        if (snapshot) {
	            String dateTime = new SimpleDateFormat ("yyyyMMddHHmmss").format(new Date());
	            file_name = "logs" + File.separator + "SnapShot." + this.session.getSessionId() + "." + dateTime + ".TalteLorScreenDump.txt";
	        }
	        
	        String encoding = this.session.getEncoding();
	        String endOfLine = "\r\n";    // do not change this value
	        
	        String originalLine = "";

	        FileOutputStream dumpFile = new FileOutputStream(file_name);
	        
	        int cursorRow = tclPs.GetCursorRow();
	        int cursorCol = tclPs.GetCursorCol();
	        
	        dumpFile.write(("Start TalteLor Session Screen Dump" + endOfLine + endOfLine).getBytes());
	                        
	        dumpFile.write(("  SL Unique ID = " + this.session.getUniqueId() + endOfLine).getBytes());
	        dumpFile.write(("    Session ID = " + this.session.getSessionId() + endOfLine).getBytes());
	        dumpFile.write(("     Client IP = " + this.session.getClientIp() + endOfLine + endOfLine).getBytes());
	        dumpFile.write(("Emulation Type = " + emulation + endOfLine).getBytes());
	        dumpFile.write(("   Screen Rows = " + Integer.toString(rows) + " (" + Integer.toString(this.session.getDeviceRows()) + " @ " + Integer.toString(psListener.getStartRow2()+ 1) + ")" + endOfLine).getBytes());
	        dumpFile.write(("   Screen Cols = " + Integer.toString(columns) + " (" + Integer.toString(this.session.getDeviceCols()) + " @ " + Integer.toString(psListener.getStartCol() + 1) + ")" + endOfLine).getBytes());
	        dumpFile.write(("    Cursor Row = " + Integer.toString(cursorRow) + endOfLine).getBytes());
	        dumpFile.write(("    Cursor Col = " + Integer.toString(cursorCol) + endOfLine).getBytes());
	        dumpFile.write(("  JRE Encoding = " + encoding + endOfLine).getBytes());
	        
	        StringBuffer bufferTens = new StringBuffer();
	        for (int col = 1; col <= columns; col++) {
	            
	            if (col == 1)
	                bufferTens.append("        ");
	                
	            // The tens ruler prints the last digit of col/10 every tenth column, so column 10
	            // shows "1" and column 120 shows "2".
	            if (col%10 == 0)
	                bufferTens.append( StringUtils.right(Integer.toString(col/10), 1) );
	            else
	                bufferTens.append( ' ' );
	        }
	        bufferTens.append(endOfLine);
	        dumpFile.write(bufferTens.toString().getBytes());
	        
	        StringBuffer buffer = new StringBuffer();
	        for (int col = 1; col <= columns; col++) {
	            
	            if (col == 1) {
	                buffer.append("        ");
	            }
	            
	            // The units ruler prints the last digit of every column number, so column 13 shows
	            // "3".
	            buffer.append( StringUtils.right(Integer.toString(col), 1) );
	        }
	        buffer.append(endOfLine);
	        dumpFile.write(buffer.toString().getBytes());

	        dumpFile.write( ("        " + StringUtils.repeat('-', columns) + endOfLine).getBytes() );

	        for (int row = 0; row < rows; row++) {
	            
	            int position = columns * row;
	            
	            StringBuffer line = new StringBuffer();
	            
	            // Each row starts with its first 1-based buffer position and its row number,
	            // zero-padded. With 80 columns, row 3 becomes "0161/03-".
	            line.append( StringUtils.right("0000" + (position + 1), 4) + "/" + StringUtils.right("00" + (row + 1), 2) + "-");
	            
	            for (int col = 0; col < columns; col++) {

	                char screenChar  = (char) (screenBuf[position + col]);
	                char bufferChar = (char) (screenBuf[position + col]);
	                int charType = psListener.getCharacterType(screenAtr, position + col);
	                
	                // The cursor is compared with row+1 and col+1, so cursor coordinates are
	                // treated as 1-based. It is marked only on a blank cell.
	                if (bufferChar == ' ' && (row+1) == cursorRow && (col+1) == cursorCol) {
	                    line.append('_');
	                } else if (charType == 1) {
	                    line.append("D");
	                } else if (charType == 2) {
	                    line.append("B");
	                } else if (charType == 3 || charType == 4) {
	                    line.append(" ");
	                } else if (bufferChar >= 249) {
	                    line.append("U");
	                } else {
	                    line.append(screenChar);
	                }
	            }
	            
	            line.append(endOfLine);
	            
	            byte[] screenCharsBytes = null;
	            String screenCharsString = line.toString();
	            try {
	            	
	                // "*default" is matched case-insensitively and uses the platform charset. An
	                // unsupported encoding name falls back to that charset as well.
	                if (encoding.toLowerCase().equals("*default")) {
	                	screenCharsBytes = screenCharsString.getBytes();
	                }
	                else {
	                	screenCharsBytes = screenCharsString.getBytes(encoding);
	                }
	            }
	            catch (UnsupportedEncodingException ue) {
	            
	            	screenCharsBytes = screenCharsString.getBytes();
	            }

	            dumpFile.write(screenCharsBytes);
	        }
	        
	        dumpFile.write( ("        " + StringUtils.repeat('-', columns) + endOfLine).getBytes());
	        dumpFile.write((endOfLine + "Pos  Dec   Hex    Chr" + endOfLine).getBytes());
	        dumpFile.write(("---- ----- ------ ---" + endOfLine).getBytes());
	        
	        // Only positions whose raw character differs from the one before are listed, so a run
	        // of identical characters shows once, at its first position.
	        char lastBufferChar = 0xFF;
	        String chrName = "";
	        byte[] screenCharsBytes = null;
	        for (int position = 0; position < (screenLength - 1); position++) {

	        	String screenCharsString = new Character(screenBuf[position]).toString();
	            try {

	                if (encoding.toLowerCase().equals("*default")) {
	                	screenCharsBytes = screenCharsString.getBytes();
	                }
	                else {
	                	screenCharsBytes = screenCharsString.getBytes(encoding);
	                }
	            }
	            catch (UnsupportedEncodingException ue) {
	            
	            	screenCharsBytes = screenCharsString.getBytes();
	            }
	            
	            char bufferChar = screenBuf[position];

	            int charType = psListener.getCharacterType(screenAtr, position);
	                
	            String chars2 = chars.substring(position, position + 1);
	            boolean b = false;
	            
	            // only list a position when its character differs from the previous one, or for second double-byte halves
	            if (bufferChar != lastBufferChar) {
	                
	                // The raw character is remembered before any double-byte conversion, so
	                // comparisons are always made on screen-buffer values.
	                lastBufferChar = bufferChar;
	                
	                if (charType == 3) {
	                	bufferChar = ' ';
	                	chars2 = "SO";
	                }
	                else if (charType == 4) {
	                	bufferChar = ' ';
	                	chars2 = "SI";
	                }
	                else if (charType == 1) {
	                    bufferChar = psListener.convertDoubleByte(bufferChar, charType);
	                    chars2 = "DB1";
	                }
	                else if (charType == 0 && bufferChar >= 249) {
	                	chars2 = "UNI";
	                }
	                
	                b = true;
	            }
	            else if (charType == 2) {
	                
	                bufferChar = psListener.convertDoubleByte(bufferChar, charType);
	                chars2 = "DB2";
	                b = true;
	            }

	            if (b) {

		            // For example, position 0 holding 'A' becomes "0001 00065 0x0041  A".
		            String s1 = StringUtils.right("0000" + (position + 1), 4) + " " + StringUtils.right("00000" + (int)(bufferChar),5);

	                String s2 = "0x" + StringUtils.right("0000" + Integer.toHexString(bufferChar).toUpperCase(), 4) + "  " + chars2 + endOfLine;

	                if (encoding.toLowerCase().equals("*default")) {
	                    dumpFile.write((s1 + " " + s2).getBytes());
	                }
	                else {
	                	try {
	                		
	                		dumpFile.write((s1 + " " + s2).getBytes(encoding));
		            	}
		            	catch (UnsupportedEncodingException ue) {
	                    
		            		dumpFile.write((s1 + " " + s2).getBytes());
		            	}
	                }
	            }
	        }
	        
	        dumpFile.write((endOfLine + "End TalteLor Session Screen Dump").getBytes());
	        dumpFile.flush();
	        dumpFile.close();
	    }
	    catch (Exception exx) {
	        this.logger.system_out_write("TalteLor TACL Session Exception in processScreenDump: " + exx);
	    }
	}

    /**
     * This method is used to create a xml map of the current screen.
     */
    protected void exportScreenMap() {

        try {
            this.logger.send_to_log("processScreenMapAdmin() creating screen map XML file.");

            // pushScreenMap() reads this file back from the same path and then deletes it, so the
            // two path expressions must stay identical.
            String path  = "files" + File.separator + "TalteLorScreenMap." + this.session.getSessionId() + ".xml";
            Document xmlDoc = buildScreenMapXml();
            if (xmlDoc != null) {
                FileWriter fout = null;
                try {
                    fout = new FileWriter(path);
                    OutputFormat outputFormat = new OutputFormat("XML", "US-ASCII", false);
                    outputFormat.setIndenting(true);
                    // The four-space indent is what pushScreenMap() matches when it finds the
                    // color and attribute layer lines, so both sides must change together.
                    outputFormat.setIndent(4);
                    outputFormat.setLineSeparator("\r\n");
                    outputFormat.setLineWidth(2048);
                    new XMLSerializer(fout, outputFormat).serialize(xmlDoc);
                    this.logger.send_to_log("processScreenMapAdmin() screen map XML file has been created.");
                } catch (IOException ioe) {
                    this.logger.system_out_write("processScreenMapAdmin() XML serialization error: " + ioe);
                    ioe.printStackTrace();
                } finally {
                    if (fout != null) {
                        try { fout.close(); }
                        catch (IOException ignored) { }
                    }
                }
            }

        } catch (Exception exx) {
            this.logger.system_out_write("TalteLor TACL Session Exception in processScreenMapAdmin: " + exx);
        }
    }

    /**
     * Appends the current screen map to config/screenmaps.xml, keeping a dated copy of the previous file.
     */
    private void pushScreenMap() {

        try {
            this.logger.send_to_log("processScreenMapPushButton() updating 'screenmaps.xml' file.");

            // verify that the file exists and if not then create it
            File f = new File("config" + File.separator + "screenmaps.xml");
            // A new file starts as an empty self-closed root, which the reading loop below knows
            // how to expand.
            if (f.exists() == false) {
                this.logger.system_out_write("processScreenMapPushButton() is creating 'screenmaps.xml' for the first time.");
                f.createNewFile();
                Writer out = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
                out.write("<screen_maps/>");
                out.flush();
                out.close();
            }

            // build screen map
            this.exportScreenMap();

            String screenMapPath  = "files" + File.separator + "TalteLorScreenMap." + this.session.getSessionId() + ".xml";
            String filename  = "config" + File.separator + "screenmaps.xml";
            String backup    = "config" + File.separator + "screenmaps_backup.xml";
            String sep       = "\r\n";
            String dateTime  = new SimpleDateFormat ("yyyyMMddHHmmss").format(new Date());
            String prefix    = "PushButtonScreenMap_";
            Scanner scanner  = new Scanner(new FileInputStream(filename), "UTF-8");
            Scanner scanner2 = new Scanner(new FileInputStream(screenMapPath), "UTF-8");
            Writer out       = new OutputStreamWriter(new FileOutputStream(backup), "UTF-8");

            try {

                // Read screenmaps.xml
                while( scanner.hasNextLine() ) {

                    String line = scanner.nextLine();
                    // An empty self-closed root is rewritten as an opening tag. The line then
                    // becomes the closing tag, so the branch below inserts the map before closing
                    // it.
                    if (line.equals("<screen_maps/>")) {
                        out.write( "<screen_maps>" + sep );
                        line = "</screen_maps>";
                    }

                    if (line.equals("</screen_maps>") == false) {
                        out.write( line + sep );

                    } else {
                        // add screenMap to file
                        while( scanner2.hasNextLine() ) {

                            String line2 = scanner2.nextLine();
                            // The map file's XML declaration is dropped because it cannot appear
                            // in the middle of screenmaps.xml.
                            if (line2.startsWith("<?xml") == false) {

                                if (line2.startsWith("    <color_layer>")) {
                                    // 17 is the length of the four-space indent plus
                                    // "<color_layer>", and 14 is the length of "</color_layer>".
                                    // The hex text must therefore sit on one line with both tags,
                                    // indented exactly four spaces.
                                    int start = 17;
                                    int end = line2.length() - 14;
                                    String sub = line2.substring(start, end);
                                    String hex2chars = hexToChars(sub);
                                    line2 = "    <color_layer>" + hex2chars + "</color_layer>";

                                } else if (line2.startsWith("    <attribute_layer>")) {
                                    // 21 is the four-space indent plus "<attribute_layer>", and 18
                                    // is the length of "</attribute_layer>". The same one-line,
                                    // four-space layout is required.
                                    int start = 21;
                                    int end = line2.length() - 18;
                                    String sub = line2.substring(start, end);
                                    String hex2chars = hexToChars(sub);
                                    line2 = "    <attribute_layer>" + hex2chars + "</attribute_layer>";
                                }
                                
                                out.write( line2 + sep );

                                if (line2.startsWith("<screenmap ")) {
                                    // A generated name line goes right after the screenmap start
                                    // tag. It is built from the session id and the same timestamp
                                    // used for the dated copy.
                                    out.write( prefix + session.getSessionId() + "_" + dateTime + sep );
                                }
                            }
                        }

                        // add closing </screen_maps> to file
                        out.write( line + sep );
                    }
                }

            } finally {
                scanner.close();
                scanner2.close();
                out.close();

                // keep the old screenmaps file under a dated name, make the new one current and remove the screen map file
                String filename2 = StringUtils.left(filename, filename.length()-3) + dateTime + ".xml";
                // The current file is moved aside before the rebuilt copy takes its name. This
                // runs only after all three streams are closed.
                new File(filename).renameTo(new File(filename2));
                new File(backup).renameTo(new File(filename));
                new File(screenMapPath).delete();
            }
        } catch (Exception exx) {
            this.logger.system_out_write("TalteLor TACL Session Exception in processScreenMapPushButton: " + exx);
        }
    }
}
