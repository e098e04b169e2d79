package com.midaro;

import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLSession;
import java.io.IOException;

// Terminal session: scanner and tap spot test screens, session and listener setup, and the device info display.
public final class TalteLorVTACLSession
{

        protected final static int ACTION_SHOW = 1;

	// Connects the session and waits until it is ready, is no longer started, or is told to stop
	private class StartupThread extends Thread
	{

	        private boolean isCompleted = false;
	        private boolean stopCalled = false;

	        public StartupThread()
	        {

			super("TalteLorVTACLSession StartupInternal");
	  	}

	     	public void run()
	     	{
			logger.send_to_log("TalteLorSessionStartupInternal() Run()...");

			// isCompleted is true only from here until the wait below ends, so isCompleted()
			// reports that startup is still in progress, not that it has finished.
			isCompleted = true;

			vtclSession.connect();

			logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, waiting for ready or not started...");

			// Polls every 20 ms. It stops on a stop request, once the link is ready, or once the
			// link is no longer started.
			do
			{
				try {Thread.sleep(20);} catch(Exception ee) { }
			}
			while(!stopCalled && !vtclSession.IsCommReady() && vtclSession.IsCommStarted());

			logger.send_to_log("TalteLorSessionStartupInternal() complete. Started="+vtclSession.IsCommStarted()+", Ready="+vtclSession.IsCommReady());

			isCompleted = false;

	     	}

	        public boolean isCompleted() { return isCompleted; }

	        /**
	         * Only the wait loop reads this flag, so a stop request takes effect after connect()
	         * returns, within about one 20 ms poll.
	         */
	        public void requestStop() { stopCalled = true; }

        }

private boolean runScannerTest2() {

    // connected is held true for the test and reset only on the quit or abort path. origConnected
    // also decides whether the screen size is restored at the end.
    boolean origConnected = connected;
    boolean scannerTestRc = true;
    String scanValue = "";
    String transValue = "";
    String lenValue = "";
    String typeValue = "";
    String codeValue = "";
    String hexValue = "";
    boolean gotExitKeyPress = false;

    // Get Inactivity Timeout to use
    int inactivityTimeout = psListener.getFieldManager().getTimeout();
    // A field manager timeout of 0 falls back to the host setting. The value is in seconds and is
    // converted to milliseconds for waitForInput.
    if ( inactivityTimeout == 0 )
    {
        inactivityTimeout = settings.getInactivityTimeout();
    }

    try
    {
	    connected = true;

	    logger.send_to_log("Scanner Test: Starting.");

	    if ( !terminal.getTtsSetting().equals("0") )
	    {
		    terminal.speak("TTS", "Scanner Test");
	    }

	    int wide = terminal.getWidth();
	    String blank = StringUtil.repeat(' ', wide);
	    String line = StringUtil.repeat('_', wide);

	    terminal.setScreenSize(wide, terminal.getHeight());
	    terminal.clearScreen();

	    terminal.writeText(0, 0, "Scanner Test", 6);

      	    while (true)
	      {

		StringBuffer bufferedMessage = new StringBuffer();

		// The 6 is the width of the "Scan: " label. With wide 20, an 18 character scan shows 14
		// characters after the label and the remaining 4 on the next row. That second row is cut
		// at wide characters.
		if (scanValue.length() <= wide - 6)
		{
		    bufferedMessage.append(StringUtil.left("Scan: " + scanValue + line, wide));
		    bufferedMessage.append(StringUtil.left(line, wide));
		}
		else
		{
		    bufferedMessage.append(StringUtil.left("Scan: " + StringUtil.left(scanValue, wide - 6), wide));
		    bufferedMessage.append(StringUtil.left(StringUtil.right(scanValue, scanValue.length() - (wide - 6)) + line, wide));
		}

                if ( transValue.length() <= wide - 6 )
                { 
			bufferedMessage.append( StringUtil.left("Trns: " + transValue + blank, wide) );
			bufferedMessage.append( StringUtil.left(blank, wide) );
		}
		else
		{
			bufferedMessage.append( StringUtil.left("Trns: " + StringUtil.left(transValue, wide-6), wide) );
			bufferedMessage.append( StringUtil.left(StringUtil.right(transValue, transValue.length() - (wide-6)) + blank, wide) );
                }

		// Every row is padded and cut to exactly wide characters, so each wide-character slice of
		// the buffer is one screen row.
		bufferedMessage.append( StringUtil.left(" Len: " + lenValue + blank, wide) );
		bufferedMessage.append( StringUtil.left("Type: " + typeValue + blank, wide) );
		bufferedMessage.append( StringUtil.left("Code: " + codeValue + " (" + hexValue + ")" + blank, wide) );
		bufferedMessage.append( StringUtil.left("(Q)uit" + blank, wide) );

                terminal.showPanel(0,1,bufferedMessage.toString(),1,6,1,1);

	    	// If the session was already connected on entry, the panel is drawn once and the test
	    	// returns without waiting for input.
	    	if (origConnected)
		{
		    	break;
	    	}

		if (scanValue.length() > 0 )
		{
		    logger.send_to_log("Scanner Test: Scan = " + scanValue);
		    logger.send_to_log("              Trns = " + transValue);
		    logger.send_to_log("               Len = " + lenValue);
		    logger.send_to_log("              Type = " + typeValue);
		    logger.send_to_log("              Code = " + codeValue + " (" + hexValue + ")");
		    logger.send_to_log("---------------------------");		
		}

		// Only an abort, a redisplay or renegotiate message, a scan, a tap on (Q)uit or the Q key
		// leave this loop. Any other input waits again without redrawing.
		while (true)
		{
			terminal.waitForInput(inactivityTimeout * 1000);

			if ( terminal.isAborted() )
			{
				break;
			}
			// input type 1: message
			if ( terminal.getInputType() == 1 && terminal.getInputText().equals("[redisplay]") )
			{
                         	logger.send_to_log("Scanner Test: Processing [redisplay].");

				terminal.clearScreen();
				terminal.writeText(0, 0, "Scanner Test", 6);
				break;
			}
			// input type 2: scanned data
			else if ( terminal.getInputType() == 2 )
			{
		                scanValue = terminal.getInputText();

		                // Len counts the raw input, including any trailing carriage return. "ABC"
		                // plus CR shows Len 4, while Trns is built from "ABC".
		                lenValue = Integer.toString(scanValue.length());
			 	codeValue = Integer.toString(terminal.getCodeId());
			    	// Pads to two hex digits and keeps only the last two, so code 8 gives "0x08",
			    	// 254 gives "0xfe" and 256 gives "0x00".
			    	hexValue = "0x" + StringUtil.right("00" + Integer.toHexString(terminal.getCodeId()), 2);

				// the trailing carriage return is left out of the translation only
				String trimmedValue = scanValue;
			    	if (trimmedValue.charAt(trimmedValue.length() - 1) == (char) 13)
				{
					trimmedValue = StringUtil.left(trimmedValue, trimmedValue.length() - 1);
				}

			        transValue = getScanValue2(trimmedValue, terminal.getCodeId());

				switch (terminal.getCodeId())
				{

					case 8:
						typeValue = "MSI Plessey";
						break;

					case 9:
						typeValue = "Alpha Plessey";
						break;

					case 10:
						typeValue = "ISBN Plessey";
						break;

					case 11:
						typeValue = "Pure Plessey";
						break;

					case 12:
						typeValue = "Sains. Plessey";
						break;

					case 15:
						typeValue = "UCC/EAN 128";
						break;

					case 16:
						typeValue = "UPC A/E";
						break;

					case 17:
						typeValue = "EAN 8/13";
						break;

					case 18:
						typeValue = "UPC/EAN";
						break;

					case 32:
						typeValue = "Codabar";
						break;

					case 40:
						typeValue = "Code 3 of 9";
						break;

					case 41:
						typeValue = "Trioptic 39";
						break;

					case 50:
						typeValue = "Inter. 2 of 5";
						break;

					case 51:
						typeValue = "Indus. 2 of 5";
						break;

					case 52:
						typeValue = "Matrix 2 of 5";
						break;

					case 53:
						typeValue = "IATA 2 of 5";
						break;

					case 48:
						typeValue = "All 2 of 5";
						break;

					case 49:
						typeValue = "Discrete 2 of 5";
						break;

					case 56:
						typeValue = "Code 11";
						break;

					case 64:
						typeValue = "Code 128";
						break;

					case 76:
						typeValue = "RSS-14";
						break;

					case 77:
						typeValue = "RSS-14 Limited";
						break;

					case 78:
						typeValue = "RSS-14 Expanded";
						break;

					case 80:
						typeValue = "Code 93";
						break;

					case 82:
						typeValue = "Code 49";
						break;

					case 88:
						typeValue = "AMES Code";
						break;

					case 128:
						typeValue = "PDF417";
						break;

					case 129:
						typeValue = "MicroPDF417";
						break;

					case 130:
						typeValue = "MacroPDF417";
						break;

					case 131:
						typeValue = "MacroMicroPDF417";
						break;

					case 132:
						typeValue = "MaxiCode";
						break;

					case 133:
						typeValue = "Data Matrix";
						break;

					case 134:
						typeValue = "QR Code";
						break;

					case 135:
						typeValue = "Micro QR Code";
						break;

					case 136:
						typeValue = "Aztec Code";
						break;

					case 137:
						typeValue = "Multi-Dimensional";
						break;

					case 138:
						typeValue = "Code 32";
						break;

					case 139:
						typeValue = "Imager";
						break;

					case 140:
						typeValue = "Signature";
						break;

					case 141:
						typeValue = "Web Code";
						break;

					case 142:
						typeValue = "Cue Code";
						break;

					case 143:
						typeValue = "Composite AB";
						break;

					case 144:
						typeValue = "Composite C";
						break;

					case 145:
						typeValue = "TLC 39";
						break;

					case 146:
						typeValue = "USPost Net";
						break;

					case 147:
						typeValue = "US Planet";
						break;

					case 148:
						typeValue = "UK Postal";
						break;

					case 149:
						typeValue = "Japan Postal";
						break;

					case 150:
						typeValue = "Aust. Postal";
						break;

					case 151:
						typeValue = "Dutch Postal";
						break;

					case 152:
						typeValue = "Canada Postal";
						break;

					case 153:
						typeValue = "Chinese 2of5";
						break;

					case 154:
						typeValue = "Bookland";
						break;

					case 155:
						typeValue = "Coupon";
						break;

					case 156:
						typeValue = "Korean 3of5";
						break;

					case 157:
						typeValue = "US4 State";
						break;

					case 158:
						typeValue = "US4 State FICS";
						break;

					case 159:
						typeValue = "US Post CB";
						break;

					case 160:
						typeValue = "MESA";
						break;

					case 161:
						typeValue = "OCR";
						break;

					case 162:
						typeValue = "ISBT";
						break;

					case 163:
						typeValue = "Codablock";
						break;

					case 164:
						typeValue = "Straight 2 of 5";
						break;

					case 165:
						typeValue = "China Postal";
						break;

					case 166:
						typeValue = "Korean Postal";
						break;

					case 167:
						typeValue = "Telepen";
						break;

					case 168:
						typeValue = "Code 16k";
						break;

					case 169:
						typeValue = "Posi-Code";
						break;

					case 170:
						typeValue = "ID Tag";
						break;

					case 171:
						typeValue = "Label 45";
						break;

					case 252:
						typeValue = "Scale Data";
						break;

					case 253:
						typeValue = "Mag. Stripe";
						break;

					case 254:
						typeValue = "RFID";
						break;

					// Any code not listed above shows as "Unknown Symbology".
					default :
						typeValue = "Unknown Symbology";

				}

			 	break;
		    }

		    // input type 3: screen tap; row 9, columns 1 to 6 hold the (Q)uit text
		    else if ( terminal.getInputType() == 3 )
		    {

			int i1 = terminal.getInputCol();

			int i2 = terminal.getInputRow();

			if ( i2 == 9 && i1 >= 1 && i1 <= 6 )
			{
				gotExitKeyPress = true;
                    		break;
			}

		    }

		    // input type 0: key press
		    else if ( terminal.getInputType() == 0 )
		    {
			    // The match is case-sensitive, so only an upper case Q quits. Any other key sets
			    // the flag back to false.
			    gotExitKeyPress = String.valueOf(terminal.getInputKey()).equals("Q");
			    if ( gotExitKeyPress )
			    {
				    break;
			    }
		    }

		    else if ( terminal.getInputType() == 1 && terminal.getInputText().equals("[renegotiate]") )
		    {
			    logger.send_to_log("Scanner Test: Processing [renegotiate].");
			    processCustomMnemonics2(terminal.getInputText());
			    deviceConfig.setTerminalHeight(terminal.getHeight());
			    deviceConfig.setTerminalWidth(terminal.getWidth());

			    // The device size can change on renegotiation, so the width and both padding
			    // strings are rebuilt before the next redraw.
			    wide = terminal.getWidth();
			    blank = StringUtil.repeat(' ', wide);
			    line = StringUtil.repeat('_', wide);

			    terminal.setScreenSize(wide, terminal.getHeight());
			    terminal.clearScreen();
			    terminal.writeText(0, 0, "Scanner Test", 6);

			    break;

		    }

		}

            if (gotExitKeyPress || terminal.isAborted())
	    	{
			logger.send_to_log("Scanner Test: Ending.");
                 	connected = false;
	    		break;
	 	}

	    }

    }
    catch (IOException ete)
    {
	logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runScannerTest(): " + ete);
        // Both timeout sources may have been 0, so the field manager is read again. The inactivity
        // alert is written only for a positive timeout.
        if ( inactivityTimeout == 0 )
        {
                inactivityTimeout = psListener.getFieldManager().getTimeout();
        }
        if ( inactivityTimeout > 0 )
        {
                logger.send_to_log("Session for "+terminal.getIpAddress()+" has encountered an inactivity timeout of "+Integer.toString(inactivityTimeout)+" seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getIpAddress() + " has been terminated by TalteLor due to inactivity.","The session encountered an inactivity timeout of " + Integer.toString(inactivityTimeout) + " seconds and the session has been terminated.");
        }
        // An IOException is treated as an inactivity timeout and makes the test return false. Any
        // other exception leaves the result true.
        scannerTestRc = false;
    }
    catch (Exception e)
    {
    }
    finally
    {
       	    // The screen size is set back to the presentation space size only when this call
       	    // changed it.
       	    if (!origConnected)
	    {	
		terminal.setScreenSize(psListener.getLength(), psListener.getColumns());
	    }
	    // returning here also ends the test quietly on any other throwable
	    return scannerTestRc;
    }

}

private boolean runTapSpotTest2() {

    // discardOutput plays the part that connected plays in the scanner test. It is held true for
    // the test, and if it was already true on entry, the panel is drawn once without waiting for
    // input.
    boolean origDiscardOutput = discardOutput;
    boolean tapSpotTestRc = true;
    boolean gotExitKey = false;
    int width = 0;
    int height = 0;
    int x = 0;
    int y = 0;
    String blank = "";

    // Get Inactivity Timeout to use
    int inactivityTimeout = psListener.getFieldManager().getTimeout();
    if ( inactivityTimeout == 0 )
    {
        inactivityTimeout = settings.getInactivityTimeout();
    }

    try
    {

      discardOutput = true;

      logger.send_to_log("Tap Spot Test: Starting.");

      if ( !terminal.getTtsSetting().equals("0") )
      {
      	terminal.speak("TTS", "Tap Spot Test");
      }

      width = terminal.getWidth();
      height = terminal.getHeight();
      blank = StringUtil.repeat(' ', width);

      terminal.setScreenSize(width, height);
      terminal.clearScreen();

      terminal.writeText(0, 0, "Tap Spot Test", 6);

      while (true) {

	  StringBuffer buf = new StringBuffer();

	  buf.append(StringUtil.left("  Width: " + Integer.toString(width) + blank, width));
	  buf.append(StringUtil.left(" Height: " + Integer.toString(height) + blank, width));
	  buf.append(StringUtil.left("Tap Col: " + Integer.toString(x) + blank, width));
	  buf.append(StringUtil.left("Tap Row: " + Integer.toString(y) + blank, width));
	  buf.append(StringUtil.left("(Q)uit" + blank, width));

	  // Before the first tap, x and y are 0, so x-1 and y-1 are -1.
	  terminal.showPanel(0,2,buf.toString(),1,x-1,y-1,1);

	  if (origDiscardOutput) {
		    break;
	  }

	  // Logged only after a tap has set both coordinates.
	  if ( x > 0 && y > 0 )
	  {
	      logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(x) + ", Row " + Integer.toString(y) + ".");
	  }

	  while (true)
	  {

		  terminal.waitForInput(inactivityTimeout * 1000);

		  if ( terminal.isAborted() )
 		  {
			  break;
		  }
		  // input type 1: message
		  if ( terminal.getInputType() == 1 && terminal.getInputText().equals("[redisplay]") )
		  {
                         logger.send_to_log("Tap Spot Test: Processing [redisplay].");

	   		terminal.clearScreen();

			terminal.writeText(0, 0, "Tap Spot Test", 6);
			break;
		  }

		  // input type 3: screen tap; row 7, columns 1 to 6 hold the (Q)uit text
		  if ( terminal.getInputType() == 3 )
		  {
			  x = terminal.getInputCol();
			  y = terminal.getInputRow();

        		  // The quit check uses the raw tap position, before it is clamped to the screen
        		  // size.
        		  if ( y == 7 && x >= 1 && x <= 6 )
			  {
				  gotExitKey = true;
			  }

			  // A tap beyond the screen is shown as the last column or row. On a 20 column screen,
			  // a tap at column 25 reads Tap Col: 20.
			  if ( x > width )
			  {
                              x = width;
			  }

			  if ( y > height )
			  {
                              y = height;
			  }
        		  // Every tap leaves the wait, so the panel redraws with the new position.
        		  break;
        	  }
		  // input type 0: key press
		  else if ( terminal.getInputType() == 0 )
		  {
			  gotExitKey = String.valueOf(terminal.getInputKey()).equals("Q");
			  if ( gotExitKey )
			  {
				  break;
			  }
        	  }
		  else if ( terminal.getInputType() == 1 && terminal.getInputText().equals("[renegotiate]") )
		  {
			  logger.send_to_log("Tap Spot Test: Processing [renegotiate].");
				  processCustomMnemonics2(terminal.getInputText());
				  deviceConfig.setTerminalHeight(terminal.getHeight());
				  deviceConfig.setTerminalWidth(terminal.getWidth());
				  // The device size can change on renegotiation, so width, height and the padding
				  // string are rebuilt before the next redraw.
				  width = terminal.getWidth();
				  height = terminal.getHeight();
				  blank = StringUtil.repeat(' ', width);
				  terminal.setScreenSize(width, height);
			          terminal.clearScreen();
                                  terminal.writeText(0, 0, "Tap Spot Test", 6);
			break;
                 }
	}

	if ( gotExitKey || terminal.isAborted() )
	{
		logger.send_to_log("Tap Spot Test: Ending.");
                discardOutput = false;
		break;
	}
      }

    }
    catch (IOException ete)
    {
        logger.send_to_log("TalteLorVTACLSession SocketTimeoutException in runTapSpotTest(): " + ete);
        if ( inactivityTimeout == 0 )
        {
                inactivityTimeout = psListener.getFieldManager().getTimeout();
        }
        if ( inactivityTimeout > 0 )
        {
                logger.send_to_log("Session for "+terminal.getIpAddress()+" has encountered an inactivity timeout of "+Integer.toString(inactivityTimeout)+" seconds. This session is being terminated by TalteLor due to inactivity.");
                logger.alert_write("warning", "The session for " + terminal.getIpAddress() + " has been terminated by TalteLor due to inactivity.","The session encountered an inactivity timeout of " + Integer.toString(inactivityTimeout) + " seconds and the session has been terminated.");
        }
        tapSpotTestRc = false;
    }
    catch (Exception e)
    {
    }
    finally
    {
      if (!origDiscardOutput)
      {
         terminal.setScreenSize(psListener.getLength(), psListener.getColumns());
      }
      // returning here also ends the test quietly on any other throwable
      return tapSpotTestRc;
    }

  }

    private OiaNotifyHandler oiaListener;
    private VTCLPS presentationSpace;
    private VTCLSession vtclSession;
    private ProtocolEventHandler protocolListener;
    private PrinterEventHandler printListener;
    private CommEventListener commListener;
    private VTCLOIA oia;
    private EspLinkDevice deviceConfig;
    private DeviceSession terminal;
    private TalteLorLogger logger;
    private ScreenRecognizer psListener;
    private int retryCount = 0;
    private String lastInput = "";
    private String keyCodeText = "";
    private boolean connected = false;
    private boolean discardOutput = false;
    private boolean hasStarted = false;
    private boolean initialized = false;
    private long idleSince = 0;
    private boolean autoReconnect = false;
    private boolean refreshPending = false;
    private boolean paused = false;
    private int counter = 0;
    private TalteLorHost settings;
    private String label;
    private boolean closing = false;

   protected void handleEvent(Reformatter.ScreenReformat refmt)
    {
    }

protected void setClosing(boolean b1)
    {
	closing = b1;

     }

private void setStartedFlag(boolean b1)
    {
	initialized = b1;
    }

protected void setPaused(boolean b1)
    {
	paused = b1;
    }

    private void setSessionLabel(String s1)
    {
	label = s1;
    }

protected void setSettings(TalteLorHost s1)
    {
	settings = s1;
    }

private void setBusy(boolean b1)
  {
	autoReconnect = b1;
    }

    private void setRefreshPending(boolean b1)
    {
	refreshPending = b1;
    }

private void setStatusText(String s1)
    {
	lastInput = s1;
    }

    private void setMessageText(String s1)
    {
	keyCodeText = s1;
    }

  private void setRetryCount(int i1)
    {
	retryCount = i1;
    }

    public void setCommSession(VTCLSession x1)
    {
	vtclSession = x1;
    }

      private void initListeners(VTCLSession vtclSession1)
    {
	presentationSpace = vtclSession1.GetPS();

	logger.send_to_log("Creating StatusTracking Object");

	oia = vtclSession1.GetOIA();

	logger.send_to_log("Creating Comm Listener");

	commListener = new CommEventListener();

	logger.send_to_log("Registering Comm Listener");

	// The comm and print listeners are registered on the vtclSession field, while the PS and OIA
	// objects come from the argument. setCommSession must already have been called with the same
	// session.
	vtclSession.RegisterCommEvent(commListener,false);

	logger.send_to_log("Creating PS Listener");

	// psListener must exist before the OIA handler is built and before the print check, because
	// both use it.
	psListener = new ScreenRecognizer(terminal, deviceConfig, presentationSpace, logger, isInputLocked());

        psListener.setForceRefresh(settings.isViewportLocked());
        psListener.setStartRow(settings.getLockCol());
        psListener.setStartCol(settings.getLockRow());
        psListener.setReformatEnabled(settings.isFollowCursor());
        psListener.setEchoMode(terminal.isWideMode() && deviceConfig.isAllowColor());
        psListener.setSuspended(terminal.isAutoRefresh());
        psListener.setCursorOn(settings.isScreenRecoEnabled());
        psListener.setMenuItems(settings.getScreens());
        psListener.setMenuMode(settings.isGuiTapSpots());
        psListener.setButtonCount(settings.getVtFieldsMode());
        psListener.setCursorSync(settings.isOiaVisible());
        psListener.setScreenTitle(settings.getNetworkImagePath());
        psListener.setForeground(settings.getSessionFixedForegroundColor(), settings.getSessionFixedBackgroundColor());
        psListener.enableRle(settings.isEnhancedRleAllowed());

	logger.send_to_log("Creating OIA Listener");

	oiaListener = new OiaNotifyHandler(logger, psListener);

	logger.send_to_log("Registering OIA Listener");

	oia.RegisterOIAEvent(oiaListener);

	psListener.setClientHandler(oiaListener);

	logger.send_to_log("Creating Proto Listener");

	protocolListener = new ProtocolEventHandler(logger, terminal);

	logger.send_to_log("Registeringing Proto Listener");

	presentationSpace.RegisterProtocolEvent(protocolListener);

	// Without print permission, printListener stays null.
	if (psListener.isPrintAllowed())
	{

		logger.send_to_log("Registering VT Print Listener");

	        printListener = new PrinterEventHandler(logger, terminal, deviceConfig);
        	vtclSession.addTCLPrintListener(printListener);

	}

	logger.send_to_log("Registering PS Listener");

	// The PS listener is registered last, once its settings and its client handler are in place.
	presentationSpace.RegisterPSEvent(psListener);
    }

    /**
     * Returns the panel input result. Returns -1 when the panel cannot be opened or written, or on
     * any exception.
     */
    private int showDeviceInfo()
    {
	int result = -1;

	try
	{

		logger.send_to_log("showDeviceInfo: Displaying Device Info");

		StringBuffer message = new StringBuffer();
		// Labels are padded to five characters so the values line up, and items are separated by
		// commas.
		message.append("SLUID: " + terminal.getSluid());
		message.append(",MAC  : " + deviceConfig.getMacAddress());
		message.append(",IP   : " + terminal.getIpAddress());
		message.append(",Group: " + deviceConfig.getGroupDescription());

		// The seat total is the multi-seat count when isFirstLoad() is true and the single-seat
		// count otherwise.
		if ( isFirstLoad() )
		{
			message.append(",Seat : " + getLastResult() + " of " + LicenseManager.getInstance().getMultiSeats());
		}
		else
		{
			message.append(",Seat : " + getLastResult() + " of " + LicenseManager.getInstance().getSingleSeats());
		}

		message.append(",Type : " + deviceConfig.getDeviceType());

		// When the live height differs from the configured one, both are shown, as in "Rows : 16
		// (20)".
		if ( terminal.getHeight() != deviceConfig.getTerminalHeight() )
		{
			message.append(",Rows : " + terminal.getHeight() + " (" + deviceConfig.getTerminalHeight() + ")");
		}
		else
		{
			message.append(",Rows : " + terminal.getHeight());
		}

		message.append(",Cols : " + terminal.getWidth());

		message.append(",Memry: " + deviceConfig.getDeviceLabel());

        	// height-1 and width-1 are passed as the last row and column index, so on a 16 by 20
        	// screen the panel spans rows 0 to 15 and columns 0 to 19.
        	int panelId = terminal.openPanel(0,0,terminal.getHeight()-1,terminal.getWidth()-1,9,false,"Device Info");

		if ( panelId >= 0 )
		{

 		    logger.send_to_log("Adding Items to Device Info");

                    if ( terminal.writePanelText(panelId, 9, message.toString()) ) 
                    {

		    	logger.send_to_log("Displaying Device Info");

                    	// Uses the host inactivity setting directly, not the field manager timeout
                    	// the test screens prefer, converted from seconds to milliseconds.
                    	result = terminal.waitPanelInput(panelId, 1, settings.getInactivityTimeout() * 1000);

                    }

		}

	}
	catch (Exception e)
	{
		// Failures here go to system output, not to the session log.
		logger.system_out_write("TalteLorVTACLSession Exception in showDeviceInfo: " + e);
	}

	return result;

    }

}
