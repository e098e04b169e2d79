package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLInputFieldAttribute;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.vt.DSVT;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public final class TalteLorSession
{
    private DeviceSession screen;;
    private TalteLorHost settings;
    private TalteLorLogger logger;
    private ReformatListener controller;
    private ArrayList macroList;
    private EspLinkDevice connection;
    private EspLinkKeyboard barcodeValidator;
    private EclOiaStatusListener oiaListener;
    private ECLSession eclSession;
    private ECLPS presentationSpace;

    private long scanCount = 0L;
    private long keyCount = 0L;
    private long charCount = 0L;
    private long tapCount = 0L;
    private long commandCount = 0L;
    private long mouseCount = 0L;
    private int status = 0;

    protected static final int SESSION_ACTIVE = 2;

    private boolean sessionActive = false;
    private String sessionText = "";
    private boolean sessionEnded = false;

    /**
     * Runs the ECL connect and waits for the link off the calling thread. isStarted() is true only
     * while run() is connecting or waiting, and requestStop() ends the wait early.
     */
    private class StartupThread extends Thread
    {
        private boolean started;
        private boolean stopRequested;

        public StartupThread()
        {
            super("TalteLor Session Startup");
            this.started = false;
            this.stopRequested = false;
        }

        @Override
        public void run()
        {
            TalteLorSession.this.logger.send_to_log("TalteLorSessionStartup() running...");

            this.started = true;

            TalteLorSession.this.eclSession.connect();

            TalteLorSession.this.logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");

            do
            {
                try { Thread.sleep(20); } catch(Exception e) { }
            }
            while(!this.stopRequested && !TalteLorSession.this.eclSession.IsCommReady() && TalteLorSession.this.eclSession.IsCommStarted());

            TalteLorSession.this.logger.send_to_log("TalteLorSessionStartup() complete. Started=" + TalteLorSession.this.eclSession.IsCommStarted() + ", Ready=" + TalteLorSession.this.eclSession.IsCommReady());

            this.started = false;
        }

        public boolean isStarted() { return(this.started); }

        public void requestStop() { this.stopRequested = true; }
    }

    private DSVT vtDisplay = null;


    /**
     * Reads one input from the device and turns it into a key, mnemonic or command string. ""
     * means nothing to send. {RESET} and {INACTIVITY} mean the session has ended.
     */
    private String getDeviceInput()
    {
        long maxWaitTime;
        int inputType;
        String thisKey;

        int screenTimeoutSecs = this.controller.getFieldMapper().getTimeoutSeconds();
        // A screen-specific timeout of 0 means none was set, so the host inactivity timeout
        // applies.
        if(screenTimeoutSecs == 0) screenTimeoutSecs = this.settings.getInactivityTimeout();

        try
        {
            thisKey = "";
            inputType = 0;
            String barcodeTermCode;
            String scanType;
            String scanData;

            int loopCount = 0;

            // Deadline for the print-rejection loop: 5 seconds from now.
            maxWaitTime = (new Date()).getTime() + 5000L;

            // Leaves at once when the device is not printing or the emulation is VT. While
            // printing, it beeps and repeats until the 5-second deadline passes. Input is then
            // read either way.
            while(true)
            {
                // device input is rejected while printing
                this.screen.setPollTimeout(screenTimeoutSecs * 1000);

                if( !this.screen.isPrinting() || this.settings.getEmulationType().startsWith("VT") )
                {
                    break;
                }
                else
                {
                    this.logger.send_to_log("getDeviceInput() rejected device input while printing, sending double-beep.");
                    this.screen.sendBeep(3);
                }

                // give up after 5 seconds
                if((new Date()).getTime() > maxWaitTime) break;
            }

            // check for a disconnected host session

            if(this.oiaListener.isHostDisconnected())
            {
                if(!this.screen.isTerminated())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getClientId(), "Telnet Host Ended the Session");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getClientId(), this.screen.getUserId(), "Telnet Host Ended the Session");
                    this.screen.setEnded(true);
                }
                this.logger.send_to_log("getDeviceInput() detected Disconnected Session, returning {RESET}.");
                return("{RESET}");
            }

            // a Monitor session with suspended input only accepts the exit command

            if(this.screen.isMonitor() && this.screen.isInputSuspended())
            {
                if(this.screen.getInputType() == 1 && this.screen.getInputData().equals("[device-exit]"))
                {
                    this.logger.send_to_log("getDeviceInput() detected request to terminate Monitor, returning {RESET}.");
                    return("{RESET}");
                }
                else
                {
                    return("");
                }
            }


            // read input from the device socket

            this.controller.resetRequestCount();    // reset the request counter for each input

            thisKey = this.screen.getKeyCode();
            inputType = this.screen.getInputType();

            // Input type codes: 0 key, 1 command, 2 scan, 3 tap, 4 voice, 5 cursor move. Any other
            // type falls through with the raw key code.
            if(inputType == 2)      // scan
            {
                int sType = this.screen.getBarType();
                scanType = this.screen.getInputData();

                if(scanType != null && scanType.length() > 0)
                {
                    // trim a trailing carriage return

                    if(scanType.charAt( scanType.length() - 1 ) == '\r')
                    {
                        scanType = StringUtil.left(scanType, scanType.length() - 1);
                    }
                    scanData = this.getScanValue3(scanType, sType);

                    thisKey = this.screen.applyMapping(scanData);

                    this.scanCount += 1;

                    this.logger.send_to_log("getDeviceInput() SCAN (#" + this.scanCount + ") barType = " + sType + ", length = " + thisKey.length() + ", scanData = '" + thisKey + "'");
                }
                else
                {
                    // An empty scan is still counted, and thisKey stays "", so "" is returned.
                    this.scanCount += 1;

                    this.logger.send_to_log("getDeviceInput() SCAN (#" + this.scanCount + ") barType = " + sType + ", length = 0, Ignoring empty SCAN input.");

                    thisKey = "";
                }
            }
            else if(inputType == 0)     // key press
            {
                this.keyCount += 1;

                // Order matters: the keyboard translation runs first, then the session key
                // mapping, then the field mapper translation below.
                barcodeTermCode = this.barcodeValidator.translateKey(thisKey);

                thisKey = this.settings.translateSessionKeyMapping(barcodeTermCode);

                // A single NUL is dropped only when the host setting asks for it. The key is still
                // counted in keyCount.
                if(thisKey.length() == 1 && thisKey.charAt(0) == '\0' && this.settings.isRejectNullChars() == true)
                {
                    this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") Rejecting null character, keycode = " + thisKey);
                    thisKey = "";
                }

                if(thisKey.length() > 0)
                {
                    thisKey = this.controller.getFieldMapper().translateKeyCode(thisKey);

                    // The [*api prefix is matched case-insensitively. The call is run here and ""
                    // is returned, so nothing is sent to the host for it.
                    if(thisKey.toLowerCase().startsWith("[*api") == true)
                    {
                        this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" + this.screen.getKeyCode() + "', thisKey = '" + thisKey + "'");
                        this.processMappedHostApi(thisKey);
                        return("");
                    }

                    if(thisKey.length() == 1)
                    {
                        // Caps lock applies only when key mapping is off or the keyboard mode is
                        // *HOST. Otherwise the field mapper decides how the single character maps.
                        if(controller.getFieldMapper().isKeyMapping() == false || controller.getFieldMapper().getKeyboardMode().equals("*HOST"))
                        {
                            if(this.settings.isCapsLock() == true) thisKey = thisKey.toUpperCase();
                        }
                        else
                        {
                            thisKey = controller.getFieldMapper().mapKeyCode(thisKey);
                        }
                    }

                    // Substitution Mnemonics
                    thisKey = EspUtility.processSubstitutions(thisKey, this.screen.getSessionName().trim(),
                                    this.screen.getCodePage(), this.screen.getLanguageCode(),
                                    this.screen.getRegionCode(), this.screen.getDeviceType(),
                                    this.screen.getUserId(),
                                    this.logger, this.macroList);

                    thisKey = this.screen.applyMapping(thisKey);
                }

                // The NUL is logged as 0x00 so the raw character is not written into the log.
                if(thisKey.length() > 0 && thisKey.charAt(0) == '\0')
                {
                    this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" + this.screen.getKeyCode() + "', thisKey = 0x00");
                }
                else
                {
                    this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" +  this.screen.getKeyCode() + "', thisKey = '" + thisKey + "'");
                }
            }
            else if(inputType == 3)     // screen tap
            {
                this.tapCount += 1;

                if( !this.getSettings().getTapCursorAction().equals("") )
                {
                    // ONLY ALLOW THIS WITH 5250/3270 AND ONLY WHEN THE SCREEN IS NOT REFORMATTED

                    if( (this.settings.getEmulationType().equals("5250") || this.settings.getEmulationType().equals("3270")) &&
                        this.controller.isReformatted() == false )
                    {
                        // Tap coordinates are device-relative. Adding the controller offsets maps
                        // them onto the host screen grid so they can be compared with the
                        // presentation space cursor.
                        int tapCharGridCol = this.screen.getTapColumn() + this.controller.getColumnOffset();
                        int tapCharGridRow = this.screen.getTapRow() + this.controller.getRowOffset();
                        int cursorCol = this.presentationSpace.GetCursorCol();
                        int cursorRow = this.presentationSpace.GetCursorRow();
                        int allowTapCursorGrid = this.settings.getTapCursorGrid();

                        // Accepts a tap within allowTapCursorGrid cells of the cursor in both
                        // directions. For example, with grid 1 and the cursor at row 5, column 10,
                        // rows 4-6 and columns 9-11 all count as tapping the cursor.
                        if(tapCharGridRow >= (cursorRow - allowTapCursorGrid) && tapCharGridRow <= (cursorRow + allowTapCursorGrid) &&
                           tapCharGridCol >= (cursorCol - allowTapCursorGrid) && tapCharGridCol <= (cursorCol + allowTapCursorGrid) )
                        {
                            logger.send_to_log("getDeviceInput() User tapped on cursor, processing action '" + this.settings.getTapCursorAction() + "'");

                            return( this.settings.getTapCursorAction() );
                        }
                    }
                }

                // TAP-SPOTS: look up a tap spot at the tapped location
                String tapData = "";

                if(controller.isReformatted() == true)
                {
                    // The mouse move option "true" forces moves on. "default" defers to the
                    // keyboard's own setting.
                    tapData = this.controller.lookupHotSpotText(this.presentationSpace, this.barcodeValidator, (barcodeValidator.isMouseMoveEnabled() && getSettings().getMouseMoveOption().equals("default")) || getSettings().getMouseMoveOption().equals("true") );
                }
                else
                {
                    tapData = lookupHotSpot();
                }

                if(tapData.length() > 0)
                {
                    // SEND THE COMMAND IF ONE IS SPECIFIED IN INPUT DATA

                    this.commandCount += 1;

                    tapData = EspUtility.processSubstitutions(tapData, this.screen.getSessionName().trim(),
                                    this.screen.getCodePage(), this.screen.getLanguageCode(), this.screen.getRegionCode(), this.screen.getDeviceType(),
                                    this.screen.getUserId(), this.logger, this.macroList);

                    this.logger.send_to_log("getDeviceInput() TAPSPOT tapData = '" + tapData + "'");

                    // Tap spot text beginning with [*api is run locally instead of being returned
                    // as input.
                    if(tapData.toLowerCase().startsWith("[*api") == true)
                    {
                        this.processMappedHostApi(tapData);
                        return("");
                    }

                    return(tapData);
                }

                // option to pass mouse move to the terminal emulator

                if(this.settings.getEmulationType().equals("5250") || this.settings.getEmulationType().equals("3270"))
                {
                    if(this.controller.isReformatted() == false)
                    {
                        if( (this.barcodeValidator.isMouseMoveEnabled() && getSettings().getMouseMoveOption().equals("default")) || getSettings().getMouseMoveOption().equals("true") )
                        {
                            this.logger.send_to_log("getDeviceInput() MOUSEMOVE Column = " + this.screen.getTapColumn() + ", Row = " + this.screen.getTapRow());

                            this.controller.moveMouse(this.presentationSpace, true);
                        }
                        else
                        {
                            this.logger.send_to_log("getDeviceInput() MOUSEMOVE is not allowed");
                        }
                    }
                }

                return("");
            }
            else if(inputType == 1)     // command
            {
                scanData = this.screen.getInputData();

                // These three control commands bypass mnemonic expansion, so they reach the caller
                // unchanged apart from substitution.
                if( !scanData.equals("[renegotiate]") &&
                    !scanData.equals("[reconnect]") &&
                    !scanData.equals("[redisplay]"))
                    scanData = this.controller.getFieldMapper().expandMnemonic(scanData, this.macroList);

                // Substitution Mnemonics
                thisKey = EspUtility.processSubstitutions(scanData, this.screen.getSessionName().trim(),
                                this.screen.getCodePage(), this.screen.getLanguageCode(), this.screen.getRegionCode(), this.screen.getDeviceType(),
                                this.screen.getUserId(), this.logger, this.macroList);

                this.charCount += 1;

                this.logger.send_to_log("getDeviceInput() COMMAND (#" + this.charCount + ") Mnemonic = '" + thisKey + "'");

                if(thisKey.toLowerCase().startsWith("[*api") == true)
                {
                    this.processMappedHostApi(thisKey);
                    return("");
                }
            }
            else if(inputType == 4)     // voice
            {
                // Voice input shares mouseCount with cursor moves. It has no counter of its own.
                this.mouseCount += 1;

                scanData = EspUtility.processSubstitutions(this.screen.getInputData(), this.screen.getSessionName().trim(),
                                this.screen.getCodePage(), this.screen.getLanguageCode(), this.screen.getRegionCode(), this.screen.getDeviceType(),
                                this.screen.getUserId(), this.logger, this.macroList);

                // Voice input runs substitution, then mapping, then mnemonic expansion. This is
                // the reverse of the command path, which expands before substituting.
                scanType = this.screen.applyMapping(scanData);

                thisKey = this.controller.getFieldMapper().expandMnemonic(scanType, this.macroList);

                this.logger.send_to_log("getDeviceInput() VOICE Command = '" + thisKey + "'");
            }
            else if(inputType == 5)     // cursor move
            {
                this.mouseCount += 1;

                this.logger.send_to_log("getDeviceInput() CURSORMOVE Column = " + this.screen.getTapColumn() + ", Row = " + this.screen.getTapRow());

                this.controller.moveMouse(this.presentationSpace, false);

                this.logger.send_to_log("getDeviceInput() CURSORMOVE waiting 100ms.");

                // Pause after a cursor move. Nothing is returned to send to the host.
                this.pause(100L);

                return( "" );
            }


            /*
             *  PROCESSING MAPPED HOST KEYS
             */

            if(thisKey.equals("[keyboard menu]"))
            {
                // The title is saved and restored around the menu so the session title survives
                // it.
                String saveTitle = this.screen.getTitle();

                this.screen.setTitle("Key List");

                thisKey = this.barcodeValidator.showKeyMenu2(this.screen);

                this.screen.setTitle(saveTitle);

                // A {RESET} from the key menu runs the inactivity script and is still returned
                // below. Any other choice needs a redraw, because the menu overwrote the device
                // display.
                if(thisKey.equals("{RESET}"))
                {
                    this.processSessionInactivityScript4();
                }
                else
                {
                    this.logger.send_to_log("-------------------------------------------------------------------------");
                    this.logger.send_to_log("getDeviceInput() needs to refresh the current screen after Keyboard Menu.");

                    this.controller.refreshCurrentScreen(this.presentationSpace);

                    this.controller.refreshOiaLine(this.oiaListener);
                }

                // translate [hex ..] key codes

                if(thisKey.startsWith("[hex "))
                {
                    thisKey = EspUtility.processSubstitutions(thisKey, this.screen.getSessionName().trim(),
                                this.screen.getCodePage(), this.screen.getLanguageCode(), this.screen.getRegionCode(), this.screen.getDeviceType(),
                                this.screen.getUserId(), this.logger, this.macroList);
                }

                // RUN THE [*API] COMMAND IMMEDIATELY
                thisKey = this.controller.getFieldMapper().translateKeyCode(thisKey);

                if(thisKey.toLowerCase().startsWith("[*api") == true)
                {
                    this.processMappedHostApi(thisKey);
                    return("");
                }

                // allow any mnemonic normally entered from the keyboard
                return(thisKey);
            }


            /*
             *  PROCESSING MAPPED KEYPAD KEYS
             */

            // mnemonics are returned as they are
            if(thisKey.startsWith("[") && thisKey.endsWith("]"))
            {
                return(thisKey);
            }

            // ESCAPE LEFT AND RIGHT SQUARE BRACKETS
            if(thisKey.equals("["))
            {
                thisKey = "[[";
            }
            else if(thisKey.equals("]"))
            {
                thisKey = "]]";
            }

            // normal key is returned here
            return(thisKey);
        }
        catch(SocketTimeoutException ste)
        {
            this.logger.send_to_log("TalteLor Session SocketTimeoutException in getDeviceInput: " + ste);

            // screenTimeoutSecs has already fallen back to the host inactivity timeout. If it is
            // still 0, no inactivity limit applies, and the timeout is reported as a plain socket
            // timeout ending in {RESET}, not {INACTIVITY}.
            if(screenTimeoutSecs == 0) screenTimeoutSecs = controller.getFieldMapper().getTimeoutSeconds();

            if(screenTimeoutSecs > 0)
            {
                this.logger.send_to_log("Session for " + this.screen.getSessionName() + " has encountered an inactivity timeout of " + screenTimeoutSecs + " seconds. " +
                                "This session is being terminated by TalteLor due to inactivity.");

                logger.alert_write("warning", "The session for " + this.screen.getSessionName() + " has been terminated by TalteLor due to inactivity.",
                                                "The session encountered an inactivity timeout of " + screenTimeoutSecs + " seconds and the session has been terminated.");

                if(!this.screen.isTerminated())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getClientId(), "Session Inactivity Timeout");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getClientId(), this.screen.getUserId(), "Session Inactivity Timeout");
                    this.screen.setEnded(true);
                }

                return("{INACTIVITY}");
            }

            if(!this.screen.isTerminated())
            {
                com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getClientId(), "Session Socket Timeout");
                com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getClientId(), this.screen.getUserId(), "Session Socket Timeout");
                this.screen.setEnded(true);
            }

            return("{RESET}");
        }
        catch(IOException ie)
        {
            if(!this.screen.isTerminated())
            {
                com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getClientId(), "Session IO Exception");
                com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getClientId(), this.screen.getUserId(), "Session IO Exception");
                this.screen.setEnded(true);
            }

            this.logger.send_to_log("getDeviceInput() IOException: " + ie);

            return("{RESET}");
        }
        catch(Exception ex)
        {
            if(this.screen.isHandlerTerminated())
            {
                if(!this.screen.isTerminated())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getClientId(), "Handler Terminated");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getClientId(), this.screen.getUserId(), "Handler Terminated");
                    this.screen.setEnded(true);
                }
                this.logger.send_to_log("Session for " + this.screen.getSessionName() + " being terminated");
                return("{RESET}");
            }

            this.logger.system_out_write("TalteLor Session Exception in getDeviceInput: " + ex);

            return("");
        }
    }

    protected TalteLorHost getSettings()
    {
        return(this.settings);
    }

    protected TalteLorLogger getLogger()
    {
        return(this.logger);
    }

    private int getMessageLocation(int rowCount)
    {
        int thisRow = 0;

        try
        {
            // By default, this is the row that leaves rowCount rows at the bottom, for example
            // height 16 and 3 rows gives row 13. "top" gives 0, and "center" halves the bottom
            // row, giving 6.
            thisRow = this.connection.getTerminalHeight() - rowCount;
            if(this.connection.getPopupMessageLocation().equals("top"))
            {
                thisRow = 0;
            }
            else if(this.connection.getPopupMessageLocation().equals("center"))
            {
                thisRow = thisRow / 2;
            }
        }
        catch(Exception ex)
        {
            this.logger.system_out_write("TalteLor Session Exception in getMessageLocation: " + ex);
            return(0);
        }
        catch(Throwable t)
        {
            return(thisRow);
        }

        return(thisRow);
    }

    private char[] getScreenChars()
    {
        // One slot more than the screen has cells, for example 80 by 24 gives 1921. On an ECL
        // error the array is returned unfilled.
        int psSize = (this.controller.getColumns() * this.controller.getRows()) + 1;
        char[] psChars = new char[psSize];

        try
        {
            this.presentationSpace.GetScreen(psChars, psSize, 1);
        }
        catch(ECLErr err)
        {
            this.logger.system_out_write("TalteLor Session ECL Error in getPSChars: " + err.toString());
        }

        return(psChars);
    }

    /**
     * Returns null when the ECL field list cannot be read.
     */
    private ECLFieldList getScreenFields()
    {
        try
        {
            return(this.presentationSpace.GetFieldList());
        }
        catch(ECLErr err)
        {
            this.logger.system_out_write("TalteLor Session ECL Error in getPSFields: " + err.toString());
            return(null);
        }
    }

    /**
     * Returns the first input field whose inclusive start-to-end range holds cursorPOS, or null if
     * there is none. 3270 always yields null.
     */
    protected ECLInputFieldAttribute getFieldAttributes(int cursorPOS)
    {
        ECLInputFieldAttribute ecl = null;

        /*
         * IBM FIELD ATTRIBUTES CONTAIN THEIR OWN START AND END POSITIONS.
         * 3270 FIELDS ARE NOT CHECKED.
         */

        if(this.settings.getEmulationType().equals("3270")) return(ecl);

        try
        {
            Vector collectVector = this.presentationSpace.GetECLInputFields();

            if(collectVector.size() > 0)
            {
                for(int m = 0; m < collectVector.size(); ++m)
                {
                    ecl = (ECLInputFieldAttribute) collectVector.get(m);

                    if(cursorPOS >= ecl.getStartPos() && cursorPOS <= ecl.getEndPos())
                    {
                        return(ecl);
                    }
                }
            }
        }
        catch(Exception fne)
        {
            this.logger.system_out_write("TalteLor Session Exception in getFieldAttributes: " + fne);
            return(ecl);
        }
        catch(Throwable t)
        {
            return(ecl);
        }

        return(null);
    }


    /**
     * isCursorAtRequiredField method checks whether the cursor is in a 5250 field that
     * requires a field exit or is right-adjusted.
     */
    private boolean isCursorAtRequiredField(boolean onlyAtFieldStart)
    {
        if(this.settings.getEmulationType().equals("5250"))
        {
            ECLInputFieldAttribute ecl = this.getFieldAttributes(this.presentationSpace.GetCursorPos());
            if(ecl != null)
            {
                // Unless onlyAtFieldStart is set, a cursor at the field start or one past it
                // counts as not yet in the field. For example, with a start of 100, positions 100
                // and 101 return false.
                if(onlyAtFieldStart == false && this.presentationSpace.GetCursorPos() <= (ecl.getStartPos() + 1))
                {
                    // cursor is not yet in field, return false
                    return(false);
                }
                else
                {
                    return(ecl.isFieldExitRequiredField() || ecl.isRightAdjustBlankFillField() || ecl.isRightAdjustZeroFillField() );
                }
            }
            else
            {
                return(false);
            }
        }
        else
        {
            return(false);
        }
    }



    /**
     * isCursorOnNumericField method checks whether the cursor is on a numeric 5250 field.
     */
    private boolean isCursorOnNumericField()
    {
        if(this.settings.getEmulationType().equals("5250"))
        {
            // When field attributes are checked, the ECL numeric flags decide. Otherwise the
            // controller's own check is used. Only 5250 can return true.
            if(this.settings.isCheckFieldAttributes())
            {
                ECLInputFieldAttribute ecl = this.getFieldAttributes(this.presentationSpace.GetCursorPos());
                if(ecl != null)
                {
                    return(ecl.isNumericOnlyField() || ecl.isDigitsOnlyField() || ecl.isNumericShiftField() || ecl.isSignedNumericField() );
                }
                else
                {
                    return(false);
                }
            }
            else
            {
                return(this.controller.isCursorOnNumericField());
            }
        }
        else
        {
            return(false);
        }
    }

    /**
     * getMacroList method provides access to the session's macro list
     */
    protected ArrayList getMacroList()
    {
        return(this.macroList);
    }

} // END CLASS TalteLorSession
