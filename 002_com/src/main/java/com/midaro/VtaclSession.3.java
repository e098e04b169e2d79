package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.VTCL.VTCLPS;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class VtaclSession
{
	static final String copyright = "(c) Copyright 2001-2024 Northwind Systems. All rights reserved.";
		
	/**
	 * Chunk size for both the read buffer and each device file write during background image
	 * transfers.
	 */
	private static int bufferSize = 450;

	private EspLinkDevice deviceConfig;
	private DeviceSession terminal;
	private HostConfiguration settings;
	private EspLinkKeyboard keyboardMap;
	
    // Listeners
    private OiaNotifyHandler oiaListener;
	private VTCLPS presentationSpace;
    private ScreenRecognizer psListener;
	
	private boolean hasStarted = false;
	private String keyCodeText = "";

	private CommEventListener commListener;
	private TalteLorLogger logger;
	
	private boolean connected = false;
	private boolean inKeyboardTest = false;
	private boolean discardOutput = false;

	/**
	 * Regex matches passed to processSubstitutions for hot-spot text and cleared by the
	 * "[regexgroup 0]" mnemonic.
	 */
	private ArrayList regexGroups;
	private String lastText = "";
	
	protected static final int ACTION_SHOW = 1;
	protected static final int INPUT_SCAN = 2;
	private boolean binaryMode = false;

     /* ************************************************************************
     * The StartupThread class runs the VTCL session connect() method in a
     * separate thread, then waits until the connection is ready, is no longer
     * started, or a stop is requested.
     * ************************************************************************/
    private class StartupThread extends Thread 
    {
        private boolean running = false;
        private boolean stopRequested = false;
        
        public StartupThread ()
        {
            super ("TalteLorVTACLSession StartupInternal"); // Call parent Thread class constructor
        }

        @Override
		public void run ()
        {
            // Begin executing this thread
            logger.send_to_log ("TalteLorSessionStartupInternal() Run()...");
            // running stays true through connect() and the wait that follows, so isRunning covers
            // the whole startup.
            running = true;
        
            // Connect to the host
            vtclSession.connect ();
    
            logger.send_to_log ("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");
    
            // Wait here until CommReady or !CommStarted...
            do
            {
                try
                {
                    // Interruptions are ignored. The wait polls every 20 ms and ends only on a
                    // stop request, a ready connection, or communications that are no longer
                    // started.
                    Thread.sleep (20);
                }
                catch (Exception e) {}
            }
            while ((!stopRequested) && (!vtclSession.IsCommReady()) && vtclSession.IsCommStarted()); // Sleep on this condition...
    
            logger.send_to_log ("TalteLorSessionStartupInternal() complete. Started=" + vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady() ); 

            running = false;
        }
    
        public boolean isRunning ()
        {
            return running;
        }
        
        public void requestStop ()
        {
            stopRequested = true;
        }
    }

	/**
	 * This method gets tapped text at the terminal screen location.
	 * @return Returns the text (word) at the tapped row and col; 
	 * empty String otherwise.
	 */
	private String lookupHotSpot ()
	{
		int row = terminal.getRow ();
		int col = terminal.getColumn ();
		
		if (col < 1)
		{
			return "";
		}

		if (row < 1)
		{
			return "";
		}

		if (col > deviceConfig.getTerminalHeight())
		{
			return "";
		}

		if (row > deviceConfig.getTerminalWidth())
		{
			return "";
		}
		
		String hotSpot = "";
		
		String screenText = keyboardMap.getSeparators ();
		// With no separators configured, no word boundary can be found, so a tap yields nothing.
		if (screenText.trim ().length () == 0)
			return "";
			
		// Read screen
		char[] chars = readScreenChars ();
		int absCol = this.psListener.getRowOffset() + row;
		int absRow = this.psListener.getColOffset() + col;

		if (absRow < 1)
			return "";
			
		if (absCol < 1)
			return "";
			
		if (absRow > this.psListener.getColumns())
			return "";
			
		if (absCol > this.psListener.getLength())
			return "";

		int wordStart = 0; 
		int wordEnd = 0;
		
		try
		{
			// row and col in ESP are one-based, change to zero-based
			wordStart = this.presentationSpace.ConvertRowColToPos (absRow, absCol) - 1;
			// Both ends of the word are then scanned outward from the tapped cell.
			wordEnd = wordStart;
		}
		catch (Exception e)
		{
			logger.system_out_write ("TalteLorVTACLSession Exception in lookupHotSpot: " + e.toString ());
			return "";
		}

		// if the character at this cell is a separator (a space), don't do anything
		if (screenText.indexOf (chars[wordStart]) >= 0)
			return "";

		// Otherwise, find the start (first non-space char to the left)
		for (int x = wordStart - 1; x >= 0; x --)
		{
			if (screenText.indexOf (chars[x]) >= 0)
			{
				// Found it
				wordStart = x + 1;
				break;
			}
			else if (x == 0)
			{
				// Didn't find a space, so wordstart is the beginning of the screen
				wordStart = 0;
				break;
			}
		}


		// and the end...
		for (int x = wordEnd + 1; x <= chars.length; x++)
		{
			if (screenText.indexOf (chars[x]) >= 0)
			{
				// found it
				wordEnd = x;
				break;
			}
		}

		// Make sure the text is sane - not too big
		if ((wordEnd - wordStart) > 132)
		{
			return "";
		}

		// wordEnd points at the separator after the word, so that separator is left out. For
		// example, a start of 10 and an end of 15 copy five characters. Spans over 132 characters
		// were already rejected.
		StringBuffer buffer = new StringBuffer();
		buffer.append(chars, wordStart, wordEnd - wordStart);

		String word = buffer.toString ();
		
		// Let the field manager, then the keyboard map, substitute the tapped text
		String s = word.toUpperCase (Locale.US);
		// The field manager sees the word uppercased in the US locale, which keeps the case
		// mapping from depending on the default locale. The keyboard map and the numeric parse
		// below get the word exactly as it was read from the screen.
		s = this.psListener.getFieldManager ().modifyTapInput (s);
		// An empty result means the field manager made no substitution, so only then does the
		// keyboard map get a try.
		if (s.length () == 0)
		{
			s = keyboardMap.translateTapSpot (word);
		}

		// See if we're supposed to substitute the field number in now	
		if (s.length() == 0 && isDefaultMode() == true)
		{
			// Hotspots are enabled, so process the field number
			try
			{
				// Leading zeros drop out, so "007" becomes "7". A number above getFieldLimit()
				// makes the whole tap return an empty string.
				s = Integer.toString (Integer.parseInt (word));
				if (Integer.parseInt(s) > getFieldLimit())
				{
					return "";
				}
			}
			catch (Exception e)
			{
				// Not a number, so the text stays empty
			}

		}
		
		// Substitutions run on whichever text was chosen, including an empty one.
		s = EspUtility.processSubstitutions (s, terminal.getHostName ().trim (), terminal.getUserId (), terminal.getPassword (), terminal.getDomain (), terminal.getProfile (), terminal.getUsername (), logger, regexGroups);
		
		
		return terminal.formatHotSpotText(s);
	}

	/**
	 * Allow for custom mnemonics.
	 * @param cmd Current mnemonic to be processed.
	 * @return The processed mnemnonic.
	 */
	protected String processCustomMnemonics2 (String cmd)
	{
		try
		{
			// Text not in brackets passes through untouched. In this method an empty result means
			// the mnemonic was consumed, while an unmatched mnemonic comes back as the original
			// cmd.
			if (!cmd.startsWith("["))
				return cmd;

			else if (cmd.equals("[regexgroup 0]")) // Clear the cached regular expression matches
			{
				logger.send_to_log ("processCustomMnemonics() is clearing the Regex Groups.");
				this.regexGroups.clear();
				return "";
			}

			else if (cmd.equals("[esc]"))
			{
				// Character 27 is the ASCII escape control.
				char[] escape = { 27 };
				return new String(escape);
			}		

			else if (cmd.equals("[space]"))
			{
				return " ";
			}		

			else if (cmd.equals("[null]"))
			{
				return "";
			}

			else if (cmd.equals("[taltelor menu]"))
			{
			    int result = this.showMenu ();
			    // On a result of -2 the telnet and session end reports go out only once, because
			    // setMenuShown marks them as sent. "{RESET}" is still returned on every such
			    // result.
			    if (result == -2)
			    {
			        if (!terminal.isMenuShown())
			        {
    			        // Send report now
        				Reporter.getInstance().sendTelnetEnd(terminal.getSessionId(), terminal.getSessionToken(), "Northwind Menu Timeout");
    			        Reporter.getInstance().sendSessionEnd(terminal.getSessionId(), terminal.getSessionToken(), terminal.getUsername(), "Northwind Menu Timeout");
    			        
    			        // Don't send the report again
    			        terminal.setMenuShown(true);
    			    }
			        
			        // Return the reset as well
			        return "{RESET}";
			    }
			    else
			        return "";
			}
			
            // Send menu item call1 response
            else if (cmd.equals ("[call1]"))
            {
                callProgram2 (1);
                return "";
            }

            // Send menu item call2 response
            else if (cmd.equals ("[call2]"))
            {
                callProgram2 (2);
                return "";
            }

            // Send menu item call3 response
            else if (cmd.equals ("[call3]"))
            {
                callProgram2 (3);
                return "";
            }

			else if (cmd.equals("[redisplay]"))
			{
				// Redraw the current screen and the OIA line on the device
				logger.send_to_log("-----------------------------------------------------------------------------");
				logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] for Session ID " + terminal.getSessionId() + ".");

				psListener.refreshCurrentScreen (presentationSpace);
				psListener.refreshOIALine (oiaListener);

				return "";
			}
			
			else if (cmd.equals("[echo_test]"))
			{
				terminal.sendDeviceCode("05");
				return "";
			}

			else if (cmd.equals("[radio_stats]"))
			{
				terminal.sendDeviceCode("06");
				return "";
			}

			else if (cmd.equals("[disconnect_device]"))
			{
				terminal.sendDeviceCode("07");
				return "";
			}

			else if (cmd.equals("[tts_repeat]"))
			{
				terminal.sendDeviceCode("14");
				return "";
			}

			else if (cmd.equals("[tts_louder]"))
			{
				terminal.sendDeviceCode("15");
				return "";
			}

			else if (cmd.equals("[tts_softer]"))
			{
				terminal.sendDeviceCode("16");
				return "";
			}

			else if (cmd.equals("[tts_faster]"))
			{
				terminal.sendDeviceCode("17");
				return "";
			}

			else if (cmd.equals("[tts_slower]"))
			{
				terminal.sendDeviceCode("18");
				return "";
			}

			else if (cmd.equals("[tts_higher]"))
			{
				terminal.sendDeviceCode("19");
				return "";
			}

			else if (cmd.equals("[tts_lower]"))
			{
				terminal.sendDeviceCode("20");
				return "";
			}

			else if (cmd.equals("[tts_reset]"))
			{
				terminal.sendDeviceCode("21");
				return "";
			}

            else if (cmd.equals ("[force_recognition]") || cmd.equals ("[force_reformat]"))
            {
                // Force the current screen to be recognized again, or to be reformatted again
                psListener.processForcedRecognition (cmd.equals ("[force_reformat]"));
                return "";
            }

			else if (cmd.equals("[renegotiate]") || cmd.equals("[reconnect]"))
			{
				logger.send_to_log ("processCustomMnemonics() has processed a " + cmd + " mnemonic for Session ID " + terminal.getSessionId() + ".");

				// try to renegotiate, and if it succeeds (returns true), need to reset the session
				if (terminal.requestRenegotiate(true))
				{
					// set up the terminal for the new session
					terminal.resetSession();

					// This runs only after a successful renegotiation, after resetSession and
					// before resetConnection.
					Reporter.getInstance ().sendDeviceDetails (terminal.getSessionToken (), terminal.getUsername (), terminal.getProfile (), terminal.getPassword (), terminal.getHostName (), terminal.getHostInet ().getHostAddress (), terminal.getConnectionType (), terminal.getPort (), terminal.getTerminalModel (), Long.toString (terminal.getSessionStartTime ()), terminal.getSessionId (), terminal.getSessionMode ());
					terminal.resetConnection ();
					
                    // Clearing the reformatter keeps a reformat chosen for the old session from
                    // being applied to screens of the new one.
                    psListener.setReformatter((ScreenRecognizer2.ScreenReformat)null);

					// The GUI is rebuilt and the screen resent only outside the keyboard test,
					// while connected is false and output is not being discarded. The mnemonic is
					// consumed either way. For "[reconnect]" the reconnect script runs after the
					// screen has been resent.
					if (!inKeyboardTest && !connected && !discardOutput)
					{
						// Set up the GUI again
						processGuiSetup ();

						// Resend the full screen
						resendFullScreen2 (true, false, true);
						
						// See if we should also call the reconnect action
						if (cmd.equals("[reconnect]"))
						{
							processReconnectAction2 ();                        
						}
						return "";
					}
				}
				return "";
			}
			
            // Send menu item soft_trigger response
            else if (cmd.equals ("[soft_trigger]"))
            {
                terminal.sendDeviceCode ("11");
                return "";
            }

			else if (cmd.equals("[screen_print]") || cmd.equals ("[screen_dump]"))
			{
				// "[screen_dump]" and "[screen_print]" differ only in the flag passed to
				// getScreenPrint.
				String s = getScreenPrint (cmd.equals ("[screen_dump]"));
				char[] chars = s.toCharArray ();

				// The print parameters carry the length of the whole rendered text, so they must
				// be set before sendText. Framing is fixed at '0' and the inner border is off.
				terminal.setPrintParams (deviceConfig.getPrintDevice(), 
							deviceConfig.getPrintBaudRate(), 
							deviceConfig.getPrintDataBits(), 
							deviceConfig.getPrintParity(), 
							deviceConfig.getPrintStopBits(), 
							deviceConfig.getPrintFlowControl(), 
							deviceConfig.getPrintTimeout(), 
							'0', // Framing 
							deviceConfig.isPrintThrottling (),
							false,	// innerBorder
							chars.length
						);

                terminal.sendText(chars, deviceConfig.getPrintTimeout(), false);
				terminal.sendTransferInfo ("", "");
				logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");

				return "";
			}
			
			else if (cmd.equals("[save_logs]"))
			{
				// Saving all logs, so check to see if logging is enabled
				if (logger.isLogEnabled())
				{
					psListener.displayPopupMessage ("Saving log files...");
					dumpScreen (true);

					logger.saveSnapShot(terminal.getSessionId());
					terminal.setProgress (50);
					if (terminal.getTelnetLogger().isLogEnabled())
						terminal.getTelnetLogger().saveSnapShot(terminal.getSessionId());

					terminal.setProgress (50);
					if (terminal.getTraceLogger().isLogEnabled())
						terminal.getTraceLogger().saveSnapShot(terminal.getSessionId());

					psListener.displayPopupMessage ("Log files saved...");
				}
				return "";
			}

			else if (cmd.equals("[screen_map]"))
			{
				psListener.displayPopupMessage ("Saving screen map...");
				terminal.setProgress (50);
                updateScreenMapsFile ();
				psListener.displayPopupMessage ("Screen map saved...");
                
				return "";
			}
			
			else if (cmd.equals("[keyboard_qwerty]"))
			{
				terminal.sendDeviceCode("33");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_numsym]"))
			{
				terminal.sendDeviceCode("34");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_numpad]"))
			{
				terminal.sendDeviceCode("35");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_fkeys]"))
			{
				terminal.sendDeviceCode("36");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");
				return "";			
			}
	
			else if (cmd.equals("[keyboard_ctrl]"))
			{
				terminal.sendDeviceCode("37");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[keyboard_cycle]"))
			{
				terminal.sendDeviceCode("38");
				logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[smartmenu]"))
			{
				terminal.sendDeviceCode("29");
				logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_show]"))
			{
				terminal.sendDeviceCode("30");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_hide]"))
			{
				terminal.sendDeviceCode("31");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_toggle]"))
			{
				terminal.sendDeviceCode("32");
				logger.send_to_log("processCustomMnemonics() has processed a [tile_toggle] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[tile_show ") && cmd.endsWith("]"))
			{
				// The trailing space means this only catches forms that carry arguments. The bare
				// "[tile_show]" and "[tile_refresh]" are matched by equals earlier, so the exact
				// checks must stay ahead of these prefix checks.
				processSmartTileShowID2 (cmd, false);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_show id,page] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_next]"))
			{
				dispatchAction (2);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_next] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_prev]"))
			{
				dispatchAction (3);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_prev] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_cycle]"))
			{
				dispatchAction (4);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_cycle] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[tile_refresh]"))
			{
				dispatchAction (5);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[tile_refresh ") && cmd.endsWith("]"))
			{
				processSmartTileShowID2 (cmd, true);
				logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh id,page] mnemonic.");
				return "";			
			}

			else if (cmd.startsWith("[*global") && cmd.endsWith("]"))
			{
				// Global terminal command
				logger.send_to_log("processCustomMnemonics() is processing the " + cmd + " mnemonic.");
				
				// "[*global" is eight characters, so "[*global reset]" leaves "reset". A bare
				// "[*global]" leaves nothing and sends no command.
				String s = cmd.substring (8, cmd.length () - 1).trim ();
				if (s.length () > 0)
				{
					sendCommand ("global", s);
				}
				
				return "";			
			}

			else if (cmd.equals("[menu_show]"))
			{
				terminal.sendDeviceCode("39");
				logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
				return "";			
			}

			else if (cmd.equals("[menu_hide]"))
			{
				terminal.sendDeviceCode("40");
				logger.send_to_log("processCustomMnemonics() has processed a [menu_hide] mnemonic.");
				return "";			
			}	

		}
		catch(Exception e)
		{
			// Any exception falls through to returning cmd unchanged, the same as when no mnemonic
			// matched.
			logger.system_out_write ("TalteLorVTACLSession Exception in processCustomMnemonics: " + e);
		}
		
		// if no commands matched, return the original string
		return cmd;
	}

	/**
	 * Returns 0 when cmd is not a device control, 1 when it was carried out, and 2 when it was
	 * recognized but not applied: no reformatted screen, or a missing, bad or unknown page number.
	 */
	private int processDeviceControls2 (String cmd)
    {
		// process all mnemonics that control where the "window" is for the terminal screen area
		
		if (!cmd.startsWith("["))
			return 0;
		
		if (cmd.equals("[device-fullup]"))
		{
			psListener.scrollLeft (psListener.getColumns ());
			return 1;
		}
		
		else if (cmd.equals("[device-fullleft]")) 
		{
			psListener.scrollUp (psListener.getLength ());
			return 1;
		}
		
		else if (cmd.equals("[device-fullright]"))
		{
			psListener.scrollDown (psListener.getLength ());
			return 1;
		}
		
		else if (cmd.equals("[device-fulldown]"))
		{
			psListener.scrollRight (psListener.getColumns ());
			return 1;
		}
		
		else if (cmd.equals("[device-pageup]"))
		{
			psListener.scrollLeft (deviceConfig.getTerminalHeight());
			return 1;
		}
		
		else if (cmd.equals("[device-pageleft]")) 
		{
			psListener.scrollUp (deviceConfig.getTerminalWidth());
			return 1;
		}
		
		else if (cmd.equals("[device-pageright]"))
		{
			psListener.scrollDown (deviceConfig.getTerminalWidth());
			return 1;
		}
		
		else if (cmd.equals("[device-pagedown]"))
		{
			psListener.scrollRight (deviceConfig.getTerminalHeight());
			return 1;
		}
		
		else if (cmd.equals("[device-up]"))		
		{
			psListener.scrollLeft (1);
			return 1;
		}
		
		else if (cmd.equals("[device-left]")) 
		{
			psListener.scrollUp (1);
			return 1;
		}
		
		else if (cmd.equals("[device-right]"))
		{
			psListener.scrollDown (1);
			return 1;
		}
		
		else if (cmd.equals("[device-down]"))
		{
			psListener.scrollRight (1);
			return 1;
		}

		else if (cmd.equals("[device-followcursor]")) // Toggle the flag and, when set, move the window to the cursor
		{
			psListener.setReformatEnabled (!psListener.isRepeatEnabled ());
			if (psListener.isRepeatEnabled ())
				psListener.correctWindowPosition3 (presentationSpace, presentationSpace.GetCursorRow (), presentationSpace.GetCursorCol ());
			return 1;
		}
		
		// [showpage##]
		else if (cmd.startsWith ("[showpage") && cmd.endsWith("]"))
		{
			if (psListener.hasActiveField ())
			{
				// "[showpage" is nine characters, so "[showpage3]" yields "3" and "[showpage]"
				// yields an empty string.
				String s = cmd.substring (9, cmd.length () - 1).trim ();
				if (s.length () > 0)
				{
					try
					{
						int page = Integer.parseInt (s);
						// Pages are one-based. Zero or a negative number still counts as
						// recognized, but nothing is shown.
						if (page <= 0)
						{
							logger.send_to_log ("processDeviceControls() has found Page = 0 in the [showpage##] mnemonic: " + cmd);
							return 2;
						}
						else if (!psListener.showReformattedPage (page))
						{
							// Could not find the page for the current screen
							return 2;
						}

						logger.send_to_log("processDeviceControls() has processed the " + cmd + " mnemonic.");
						
						// The page has been Shown
						return 1;
					}
					catch (Exception e)
					{
						logger.send_to_log ("processDeviceControls() has found a number format error in the [showpage##] mnemonic: " + cmd);
						return 2;
					}
				}
				else
					logger.send_to_log("processDeviceControls() found an invalid [showpage##] page number: " + cmd);
			}
			else
				logger.send_to_log("processDeviceControls() " + cmd + " mnemonic is ignored because there is no reformatted screen.");				

			// We processed the mnemonic, but didn't do much else
			return 2;
		}

		// No match
		return 0;
	}

	protected void processGuiSetup()
	{
		// Ignore trying to use the terminal for the administration GUI session
		if (terminal.isAdminUser ())
		{
		    // Only an admin user named SLADMIN is skipped. Other admin users still get the GUI
		    // setup.
		    if (terminal.getUsername ().equals ("SLADMIN"))
		        return;
		}
	
		if (terminal.isGuiSession ())
		{
			// Pick the OIA visibility
			int oia = '0';
			if (deviceConfig.isDisplayOia () && settings.isOiaVisible ())
			{
				if (deviceConfig.isDebugOia ())
					oia = '3';
			}
		
			// Copy the GUI colors from the saved host configuration
			String rgb1 = settings.getColorForeground ();
			String rgb2 = settings.getColorBackground ();
			// The colors are compared ignoring case, so "5fba46" and "5FBA46" count as the same.
			// Identical colors fall back to the fixed defaults.
			if (rgb1.toUpperCase ().equals (rgb2.toUpperCase ()))
			{
				logger.send_to_log ("processGUISetup() GUI Foreground and Background Colors are the same. Reverting to defaults.");
				rgb1 = "5FBA46";
				rgb2 = "5C5C5A";
			}
			terminal.applyGuiColors (settings.isColorSchemeGui (), (char) oia, rgb1, rgb2);
			
			// Support for background images
			String fn = settings.getBackgroundImagePath ().trim ();
			if (fn.length () > 0)
			{
				int transOut = settings.getBackgroundOpacity ();
				int osd = settings.getBackgroundStyle ();
				
				// Check to see if the file is an URL that the client must get
				if (fn.toLowerCase ().startsWith ("http://") || fn.toLowerCase ().startsWith ("ftp://") || fn.toLowerCase ().startsWith ("[rgb "))
				{
					// Simply send the setup information to the client
					terminal.setupImageTransfer (true, transOut, osd, 0, fn, terminal.getCacheSession ());
				}
				else
				{
					// A plain file name is looked up in the images folder
					String image = fn.toLowerCase ();
					// The path is lowercased before lookup. A bare name such as "bg.png" is looked
					// up as images/bg.png. A path keeps its location, but the device name has
					// every backslash, slash and colon removed, so "c:\img\bg.png" is stored as
					// "cimgbg.png".
					File f = new File (image);
					String name = f.getName ();
					if (name.equals (fn))
						image = "images" + File.separator + name;
					else
						name = image.replaceAll ("\\\\", "").replaceAll ("/", "").replaceAll (":", "");
				
					f = new File (image);
					if (f.exists () && f.isFile () && f.canRead ())
					{
						// Calculate the CRC of the image and see if a device needs it
						long crc = ImageCrcCache.getInstance ().getGUIImageCRC2 (logger, image);
						// A CRC of 0 or less means it could not be calculated, and nothing is
						// offered to the device.
						if (crc > 0L)
						{
							// There is a CRC, so see if the device wants it
							if (terminal.setupImageTransfer (true, transOut, osd, crc, name, terminal.getCacheSession ()) == 0)
							{
								// If we get here, then the image needs to be sent
								try
								{
									boolean ok = true;
									// The full length is declared when the device file is opened,
									// before any chunk is written.
									long len = f.length ();
									// The file is read and written in chunks of bufferSize bytes,
									// so a 1000-byte image goes out as 450, 450 and 100.
									BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f), VtaclSession.bufferSize);
									byte[] buffer = new byte[VtaclSession.bufferSize];

									// Open the file on the device, then read and write
									int read;
									if (terminal.openDeviceFile (0, "imagecache\\" + name, len, terminal.getCacheSession ()))
									{

										while ((read = bis.read (buffer, 0, VtaclSession.bufferSize)) != -1)
										{
											// write to the device
											int result = terminal.writeDeviceFile (buffer, read, terminal.getCacheSession ());
											// A result of 0 or less is an error reported by the
											// terminal, and a positive but short write is logged
											// as a full disk. Either way the transfer stops, and
											// the device file is closed with ok set to false.
											if (result <= 0 || result < read)
											{
												if (result > 0 && result < read)
													logger.send_to_log ("processGUISetup() received error response from esp_FileWrite(): " + result + " - Device reports Disk Full");
                                            	else
                                            		logger.send_to_log("processGUISetup() received error response from esp_FileWrite(): " + result + " - " + terminal.getErrorMessage());
												
                                            	ok = false;
												break;
											}
										}
									}
									else
									{
                                    	logger.send_to_log("processGUISetup() received error response from esp_FileOpen(): " + terminal.getErrorMessage());
                                    	ok = false;
									}

									logger.send_to_log ("processGUISetup() closing file on the device with success = " + ok);
									// The device file is closed even after a failed open or write,
									// with ok passed on as the outcome.
									terminal.closeDeviceFile (ok, terminal.getCacheSession ());
									bis.close ();
									
									// The image was sent, so send the setup info again
									if (ok)
									{
										terminal.setupImageTransfer (true, transOut, osd, crc, name, terminal.getCacheSession ());
									}
								}
								catch (Exception e)
								{
									logger.system_out_write("TalteLorVTACLSession: Exception in processGUISetup() - " + e);
								}
							}
							
						}
						else
							logger.send_to_log ("processGUISetup() could not calulate the CRC for the background image file named '" + fn + "'.");
					}
					else
						logger.send_to_log ("processGUISetup() could not find the background image file named '" + fn + "'.");
				}
			}
		}
	}
	
	/** Returns the keyboard dictionary. */
	protected EspLinkKeyboard getScreenDictionary ()
	{
		return keyboardMap;
	}


	private void processMappedHostApi (String cmd)
	{
		logger.send_to_log ("processMappedHostAPI() Processing Screen Recognition Host API mapped to " + cmd);
		
		try
		{
			if (cmd.endsWith ("]"))
			{
				// The mnemonic has the form "[*api 1,2]". The five characters of "[*api" and the
				// closing bracket are cut off, so this example leaves "1,2" after lowercasing and
				// trimming.
				String apiID = cmd.substring ("[*api".length (), cmd.length () - 1).toLowerCase ().trim ();

				ScreenRecognizer2 sr = psListener.getFieldManager ();
				if (sr.getMatchCount() > 0)
				{
		            // Each comma-separated id is looked up on its own. Split drops trailing empty
		            // entries, and the check below skips blank ones such as the middle of "1,,2".
		            String words[] = apiID.split (",", 0);
		            if (words.length > 0)
		            {
		            		boolean shown = false;

		                for (String word : words)
		                {
		                    if (word.trim ().length () == 0)
		                        continue;
		                    
		                    // Reset for each id so that the log below names every id that matched
		                    // nothing.
		                    shown = false;
		    
		                	// Search the match table for the APIs defined for the current recognized screen
		                	for (int k = 0; k < sr.getMatchCount(); k ++)
		                	{
		                		String ts = sr.getMatchKey (k);
		                		ts = ts.toLowerCase ();
		                		// A row or column that is not a number throws here, and the outer
		                		// catch then abandons this id and all ids after it.
		                		int row = Integer.parseInt (sr.getMatchRow (k));
		                		int col = Integer.parseInt (sr.getMatchColumn (k));
		                		String action = sr.getMatchAction (k);
		                		
		                		if (ts.startsWith ("*api"))
		                		{
		                			// A key matches only as "*api" plus the trimmed id. A row or
		                			// column of 0 matches anywhere; otherwise the entry must sit
		                			// at the current cursor position. Every matching entry runs,
		                			// not just the first.
		                			if (("*api" + word.trim ()).equals (ts) && 
		                				(row == 0 || col == 0 || 
		                				(row == psListener.getCursorRow2 () && col == psListener.getCursorCol ())))
		                			{
		                				shown = true;
		                				String text = sr.getMatchText(k);
		                				String rgb = sr.getMatchRgb(k);
		                				psListener.runHostApi (text, rgb, sr, false, ts, action);
		            				}
		    					}
		                	}
		                	if (!shown)
		                		logger.send_to_log ("processMappedHostAPI() Found no HostAPIs that were mapped to *api" + word.trim ());
		                }
		            }
		            else
		                logger.send_to_log ("processMappedHostAPI() Found no values in the [*api #] mnemonic.");
				}
				else
					logger.send_to_log ("processMappedHostAPI() Found no HostAPIs for the current recognized screen.");
			}
			else
				logger.send_to_log ("processMappedHostAPI() Malformed Host API mapping: " + cmd);
		}
		catch (Exception e)
		{
		 	logger.system_out_write("TalteLorVTACLSession: Exception in processMappedHostAPI() - " + e);
		}
	}

	protected void processReconnectAction2()
	{
		try
		{
			// An empty reconnect script is only logged, and a non-empty one is passed to
			// parseScript2. Exceptions are logged and never reach the caller.
			String script = this.settings.getReconnectScript();
			
			// If there is an action, process the script now
			if (script.length() > 0)
			{
				logger.send_to_log("processReconnectAction() is sending '" + script + "' to the session now.");
				parseScript2 (script);
			}		
			else
			{
				logger.send_to_log("processReconnectAction() is not defined, no action taken.");
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLorVTACLSession: Exception in processReconnectAction() - " + e);
		}
	}
	
	protected void processSessionInactivityScript2 ()
	{
		try
		{
			// The same rules as the reconnect script apply: an empty inactivity script is only
			// logged, and exceptions are not passed on.
			String script = settings.getInactivityScript();
			
			// If there is an action, process the script now
			if (script.length() > 0)
			{
				logger.send_to_log("processSessionInactivityScript() is sending '" + script + "' to the session now.");
				parseScript2 (script);
			}		
			else
			{
				logger.send_to_log("processSessionInactivityScript() is not defined, no action taken.");
			}
		}
		catch(Exception e)
		{
			logger.system_out_write("TalteLorVTACLSession: Exception in processSessionInactivityScript() - " + e);
		}
	}
}
