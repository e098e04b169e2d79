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
import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLCommNotify;
import com.ibm.eNetwork.ECL.ECLConnection;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLOIA;
import com.ibm.eNetwork.ECL.Transport;
import com.ibm.eNetwork.ECL.vt.PDVT;
import com.ibm.eNetwork.HOD.common.HODVersionBase;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class TalteLorSession
{
    private DeviceSession screen;
    private TalteLorHost settings;
    private TalteLorLogger logger;
    private ReformatListener controller;
    private ArrayList macroList;
    private EspLinkDevice connection;
    private PadBuffer barcodeValidator;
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

    private DSVT vtDisplay = null;
    private VtPrinterHandler printerListener;
    private TelnetProxyThread keepAliveTimer;
    private CommEventHandler commListener;
    private ECLOIA oia;

    static final String COPYRIGHT_NOTICE = "(c) Copyright 2001-2024 TermBridge Ltd. All rights reserved.";
    private static int fileBufferSize = 450;

    private String lastError = "";
    private boolean stopped = false;


    private int currentTileId = 0;
    private int currentTilePage = 0;

    private boolean persistent = false;
    private boolean suspended = false;
    private boolean running = false;

    private boolean busy = false;
    private boolean encryptionNegotiated = false;

    private boolean keyboardTestRunning = false;
    private boolean backupUsed = false;
    private boolean deviceManagementOnly = false;
    private boolean browserSession = false;
    private boolean multiSession = false;

    private boolean encrypted = false;
    private boolean ready = false;

    protected static final int DEFAULT_MODE = 1;
    protected static final int STATE_ACTIVE = 2;

    protected static final int MAX_RETRIES = 3;

    protected static final int DEFAULT_TIMEOUT = 4;
    protected static final int STATE_ENDED = 5;


    private int errorCode = 0;
    private String lastMessage = "";
    private String hostName = "";

    private String statusText = "";
    private boolean disconnected = false;
    private boolean reconnecting = false;
    private String pendingInput = "";
    private boolean closed = false;

    // code pages that need double-byte character support
    private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364, 1371, 1381, 1388, 1390, 1399};
  private int retryCount2                  = 0;
  private int pendingCount                 = 0;

  protected static final int DEFAULT_TIMEOUT_SECONDS    = 5;


  private String commErrorText                          = "";

  private boolean scannerTestRunning                   = false;
  private boolean tapSpotTestRunning            = false;
  private boolean closing                         = false;
  private boolean elseBranch                  = false;
	private String messageText = "";
	private boolean byteMode = false;

	private boolean modified = false;

	private boolean extendedWait = false;
    private String sessionId =              "";
    private String espServer =              "";
    private boolean fieldsChanged =         false;
    private boolean quiet =                 false;
    private boolean confirmed =             false;
    private boolean paused =                false;
    private long lastPsInfoTime =           0;
    private long lastActivityTime =         0;
    private long lastHostConnectionTime =   0;
    private boolean initialized =           false;
    private String currentProgram =         "";
    private String lastCommand =            "";
	private String sessionLabel;
	private boolean stateChanged = false;
    protected static final int DEFAULT_VALUE = 1;

    /**
     * dagxMode and watchdog also go to the logger. useExpress sets suspended and useIpcon sets
     * encrypted.
     */
    public TalteLorSession(DeviceSession screen, EspLinkDevice connection, boolean dagxMode, int watchdog, boolean useExpress, boolean useIpcon) {

        this.screen = screen;
        this.connection = connection;

        setBusy(dagxMode);
        setSuspended(useExpress);
        setPersistent(false);
        setEncrypted(useIpcon);

        macroList = new ArrayList<>();

        try {
            logger = new TalteLorLogger("logs/TermBridgeSession." + this.screen.getClientId() + ".log", dagxMode, watchdog);
        } catch (IOException e4) {
            logger = TalteLorLogger.disabled("logs/TermBridgeSession." + this.screen.getClientId() + ".log");
        }

    }


    /**
     * Reads one input from the device and turns it into a key, mnemonic or command string. ""
     * means nothing to send. {RESET} and {INACTIVITY} mean the session has ended.
     */
    private String getDeviceInput()
    {
        long maxWaitTime;
        int inputType;
        String thisKey;

        int screenTimeoutSecs = this.controller.getScreenRecognizer().getScreenIndex();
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
                this.screen.processDeviceInput(screenTimeoutSecs * 1000);

                if( !this.screen.isBusy() || this.settings.getEmulation().startsWith("VT") )
                {
                    break;
                }
                else
                {
                    this.logger.send_to_log("getDeviceInput() rejected device input while printing, sending double-beep.");
                    this.screen.beep(3);
                }

                // give up after 5 seconds
                if((new Date()).getTime() > maxWaitTime) break;
            }

            // check for a disconnected host session

            if(this.oiaListener.isHostDisconnected())
            {
                if(!this.screen.isTerminated())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Telnet Host Ended the Session");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Telnet Host Ended the Session");
                    this.screen.setEnded(true);
                }
                this.logger.send_to_log("getDeviceInput() detected Disconnected Session, returning {RESET}.");
                return("{RESET}");
            }

            // a Monitor session with suspended input only accepts the exit command

            if(this.screen.isMonitorActive() && this.screen.isSuspended())
            {
                if(this.screen.getInputType() == 1 && this.screen.getCommand().equals("[device-exit]"))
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

            thisKey = this.screen.getRealm();
            inputType = this.screen.getInputType();

            // Input type codes: 0 key, 1 command, 2 scan, 3 tap, 4 voice, 5 cursor move. Any other
            // type falls through with the raw key code.
            if(inputType == 2)      // scan
            {
                int sType = this.screen.getPending();
                scanType = this.screen.getCommand();

                if(scanType != null && scanType.length() > 0)
                {
                    // trim a trailing carriage return

                    if(scanType.charAt( scanType.length() - 1 ) == '\r')
                    {
                        scanType = StringUtil.left(scanType, scanType.length() - 1);
                    }
                    scanData = this.getScanValue3(scanType, sType);

                    thisKey = this.screen.substituteUserVariables(scanData);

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
                    thisKey = this.controller.getScreenRecognizer().modifyKeyInput(thisKey);

                    // The [*api prefix is matched case-insensitively. The call is run here and ""
                    // is returned, so nothing is sent to the host for it.
                    if(thisKey.toLowerCase().startsWith("[*api") == true)
                    {
                        this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" + this.screen.getRealm() + "', thisKey = '" + thisKey + "'");
                        this.processMappedHostApi(thisKey);
                        return("");
                    }

                    if(thisKey.length() == 1)
                    {
                        // Caps lock applies only when key mapping is off or the keyboard mode is
                        // *HOST. Otherwise the field mapper decides how the single character maps.
                        if(controller.getScreenRecognizer().isRepeatMode() == false || controller.getScreenRecognizer().getCaseModifier().equals("*HOST"))
                        {
                            if(this.settings.isCapsLock() == true) thisKey = thisKey.toUpperCase();
                        }
                        else
                        {
                            thisKey = controller.getScreenRecognizer().modifyCase(thisKey);
                        }
                    }

                    // Substitution Mnemonics
                    thisKey = EspUtility.processSubstitutions(thisKey, this.screen.getSessionName().trim(),
                                    this.screen.getDeviceName(), this.screen.getMacAddress(),
                                    this.screen.getUserId(), this.screen.getDeviceModel(),
                                    this.screen.getUserId(),
                                    this.logger, this.macroList);

                    thisKey = this.screen.substituteUserVariables(thisKey);
                }

                // The NUL is logged as 0x00 so the raw character is not written into the log.
                if(thisKey.length() > 0 && thisKey.charAt(0) == '\0')
                {
                    this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" + this.screen.getRealm() + "', thisKey = 0x00");
                }
                else
                {
                    this.logger.send_to_log("getDeviceInput() KEY (#" + this.keyCount + ") keyCode = '" +  this.screen.getRealm() + "', thisKey = '" + thisKey + "'");
                }
            }
            else if(inputType == 3)     // screen tap
            {
                this.tapCount += 1;

                if( !this.getSettings().getTapCursorAction().equals("") )
                {
                    // ONLY ALLOW THIS WITH 5250/3270 AND ONLY WHEN THE SCREEN IS NOT REFORMATTED

                    if( (this.settings.getEmulation().equals("5250") || this.settings.getEmulation().equals("3270")) &&
                        this.controller.hasReformattedFields() == false )
                    {
                        // Tap coordinates are device-relative. Adding the controller offsets maps
                        // them onto the host screen grid so they can be compared with the
                        // presentation space cursor.
                        int tapCharGridCol = this.screen.getTapColumn() + this.controller.getStartCol();
                        int tapCharGridRow = this.screen.getDeviceRetryCount() + this.controller.getStartRow();
                        int cursorCol = this.presentationSpace.GetCursorCol();
                        int cursorRow = this.presentationSpace.GetCursorRow();
                        int allowTapCursorGrid = this.settings.getTapCursorProximity();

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

                if(controller.hasReformattedFields() == true)
                {
                    // The mouse move option "true" forces moves on. "default" defers to the
                    // keyboard's own setting.
                    tapData = this.controller.lookupHotSpotText(this.presentationSpace, this.barcodeValidator, (barcodeValidator.isEnabled() && getSettings().getTapCursorMovement().equals("default")) || getSettings().getTapCursorMovement().equals("true") );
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
                                    this.screen.getDeviceName(), this.screen.getMacAddress(), this.screen.getUserId(), this.screen.getDeviceModel(),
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

                if(this.settings.getEmulation().equals("5250") || this.settings.getEmulation().equals("3270"))
                {
                    if(this.controller.hasReformattedFields() == false)
                    {
                        if( (this.barcodeValidator.isEnabled() && getSettings().getTapCursorMovement().equals("default")) || getSettings().getTapCursorMovement().equals("true") )
                        {
                            this.logger.send_to_log("getDeviceInput() MOUSEMOVE Column = " + this.screen.getTapColumn() + ", Row = " + this.screen.getDeviceRetryCount());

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
                scanData = this.screen.getCommand();

                // These three control commands bypass mnemonic expansion, so they reach the caller
                // unchanged apart from substitution.
                if( !scanData.equals("[renegotiate]") &&
                    !scanData.equals("[reconnect]") &&
                    !scanData.equals("[redisplay]"))
                    scanData = this.controller.getScreenRecognizer().modifyCommandInput(scanData, this.macroList);

                // Substitution Mnemonics
                thisKey = EspUtility.processSubstitutions(scanData, this.screen.getSessionName().trim(),
                                this.screen.getDeviceName(), this.screen.getMacAddress(), this.screen.getUserId(), this.screen.getDeviceModel(),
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

                scanData = EspUtility.processSubstitutions(this.screen.getCommand(), this.screen.getSessionName().trim(),
                                this.screen.getDeviceName(), this.screen.getMacAddress(), this.screen.getUserId(), this.screen.getDeviceModel(),
                                this.screen.getUserId(), this.logger, this.macroList);

                // Voice input runs substitution, then mapping, then mnemonic expansion. This is
                // the reverse of the command path, which expands before substituting.
                scanType = this.screen.substituteUserVariables(scanData);

                thisKey = this.controller.getScreenRecognizer().modifyCommandInput(scanType, this.macroList);

                this.logger.send_to_log("getDeviceInput() VOICE Command = '" + thisKey + "'");
            }
            else if(inputType == 5)     // cursor move
            {
                this.mouseCount += 1;

                this.logger.send_to_log("getDeviceInput() CURSORMOVE Column = " + this.screen.getTapColumn() + ", Row = " + this.screen.getDeviceRetryCount());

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
                                this.screen.getDeviceName(), this.screen.getMacAddress(), this.screen.getUserId(), this.screen.getDeviceModel(),
                                this.screen.getUserId(), this.logger, this.macroList);
                }

                // RUN THE [*API] COMMAND IMMEDIATELY
                thisKey = this.controller.getScreenRecognizer().modifyKeyInput(thisKey);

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
            if(screenTimeoutSecs == 0) screenTimeoutSecs = controller.getScreenRecognizer().getScreenIndex();

            if(screenTimeoutSecs > 0)
            {
                this.logger.send_to_log("Session for " + this.screen.getSessionName() + " has encountered an inactivity timeout of " + screenTimeoutSecs + " seconds. " +
                                "This session is being terminated by TalteLor due to inactivity.");

                logger.alert_write("warning", "The session for " + this.screen.getSessionName() + " has been terminated by TalteLor due to inactivity.",
                                                "The session encountered an inactivity timeout of " + screenTimeoutSecs + " seconds and the session has been terminated.");

                if(!this.screen.isTerminated())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Session Inactivity Timeout");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Session Inactivity Timeout");
                    this.screen.setEnded(true);
                }

                return("{INACTIVITY}");
            }

            if(!this.screen.isTerminated())
            {
                com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Session Socket Timeout");
                com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Session Socket Timeout");
                this.screen.setEnded(true);
            }

            return("{RESET}");
        }
        catch(IOException ie)
        {
            if(!this.screen.isTerminated())
            {
                com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Session IO Exception");
                com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Session IO Exception");
                this.screen.setEnded(true);
            }

            this.logger.send_to_log("getDeviceInput() IOException: " + ie);

            return("{RESET}");
        }
        catch(Exception ex)
        {
            if(this.screen.isTerminated())
            {
                if(!this.screen.isEnded())
                {
                    com.beldara.agent.Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Handler Terminated");
                    com.beldara.agent.Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Handler Terminated");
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
        int psSize = (this.controller.getCols() * this.controller.getRows()) + 1;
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

        if(this.settings.getEmulation().equals("3270")) return(ecl);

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
        if(this.settings.getEmulation().equals("5250"))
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
        if(this.settings.getEmulation().equals("5250"))
        {
            // When field attributes are checked, the ECL numeric flags decide. Otherwise the
            // controller's own check is used. Only 5250 can return true.
            if(this.settings.isStrictNumericOnly())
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


    protected String getDeviceType() {
        return connection.getGroupDescription();
    }

    /**
     * Runs the program call with the given number on the device, optionally storing the
     * current screen in a device file first, then refreshes the screen.
     */
    private void callProgram(int jobno) {

        // Any exception ends the call early. The finally block still refreshes the screen, so the
        // device always gets redrawn.
        try {

            String callName = connection.getCallName(jobno);    // name assigned to this program call
            String callArg = connection.getCallArg(jobno);      // file to store the current screen
            String callPgm = connection.getCallValue(jobno);    // program to call

            /* Program Call */
            if (!callPgm.equals("")) {

                // place the Name assigned to this call on the screen (Screen ROW,COL=0,0).
                if (!callName.equals("")) {
                    screen.sendXYPrintC(0, 0, callName, 6, 0, 0, 0);
                }

                // store the current screen in device file
                if (!callArg.equals("")) {

                    int width = this.controller.getCols();
                    int height = this.controller.getRows();

                    char[] buffer;          // the chars parsed from the screen
                    // The buffer holds the whole presentation space plus one extra char, for
                    // example 24 x 80 + 1 = 1921 chars.
                    buffer = new char[(width * height) + 1];

                    presentationSpace.GetScreen(buffer, (width * height) + 1, 1);
                    logger.send_to_log("callProgram is storing file as '" + callArg + "'");

                    if (screen.openFile(0, callArg, 0L, false)) {

                        // write to file until done.
                        boolean validWrite = true;
                        String stringd = "";
                        // The screen is written in 400-char pieces. For 1921 chars that is four
                        // writes of 400 and one of 321.
                        int k = 400;
                        for (int i = 0, l = buffer.length; i < l; i += k) {
                            if (i + k <= l) {
                                stringd = new String(buffer, i, k);
                            } else {
                                stringd = new String(buffer, i, l - i);
                            }
                            if (screen.writeFileText(stringd) < 0) {
                                logger.send_to_log("callProgram not could write to file '" + callArg + "' on device.");
                                validWrite = false;
                                break;
                            }
                        }

                        // The file is closed even after a failed write, and validWrite tells the
                        // device whether the write succeeded.
                        screen.closeFile(validWrite, false);
                        logger.send_to_log("callProgram has stored file");

                    } else {
                        logger.send_to_log("callProgram could not open file '" + callArg + "' on device.");
                    }

                }


                // perform any substitutions in callPgm.

                callPgm = EspUtility.processSubstitutions(callPgm,
                        screen.getClientLocalIp().trim(),
                        screen.getDeviceName(),
                        screen.getUserId(),
                        screen.getMacAddress(),
                        screen.getDeviceId(),
                        screen.getDeviceModel(),
                        logger,
                        macroList);

                // call the program
                logger.send_to_log("callProgram is calling program '" + callPgm + "'");

                if (!screen.sendDosExec(false, false, callPgm, true, false)) {
                    logger.send_to_log("callProgram could not call '" + callPgm + "' on device.");
                } else {
                    logger.send_to_log("callProgram program call has completed");
                }

            } // end if job has the program call

            // job has no program call
            else {
                logger.send_to_log("callProgram number " + jobno + " has no program defined.");
            }

        } catch (Exception ex) {
            // This will catch any exception, because they are all derived from Exception
            // This should catch NullPointerException or any other that the system might throw.
            logger.system_out_write("TermBridge Session Exception in callProgram: " + ex);
            // Returning here still runs the finally block below.
            return;

        } finally {
            // This runs on success, on an empty program and after an exception. It depends on
            // controller, presentationSpace and oiaListener not yet being released.
            logger.send_to_log("--------------------------------------------------");
            logger.send_to_log("callProgram() needs to refresh the current screen.");
            controller.refreshCurrentScreen(presentationSpace);
            controller.refreshOiaLine(oiaListener);
        }
    }

    /**
     * Returns true once a seat is granted. Returns false on a malformed seat status, an
     * unrecognised level, no pool server, or no pool seats left. Admin clients and a seat count of
     * 999 skip the seat check.
     */
    private boolean checkConnection() {

        boolean poolScreenShown = false;
        boolean semaphoreFetched = false;
        // pool seats to request next: '1' single session, '2' dual session, '0' none left
        int allowedSeats = '1';

        if (screen.isTrustedHost()) {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
            return true;
        } else if (screen.getCounter() == 999) {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - TE Multi-Session is allowed for this SLUID.");
            return true;
        } else {
            // Each pass re-reads the seat status. A pool request only helps if a later pass sees a
            // granted level. The passes go: request single seats, request dual seats, then give
            // up, so there are at most three status checks after requests.
            do {
                String cs = LicenseManager.getInstance().calcSeatStatus(isMultiSession(),
                        screen.getCounter(),
                        logger,
                        screen.isPreLicensed(),
                        screen.getMessageCount(),
                        false,
                        screen.getIdleCount(),
                        screen.getSessionTotal());

                // This is set before parsing, so a status with the wrong token count returns false
                // with this message left in place.
                setLastMessage("Authenticate Failure");

                String prodLevel;
                int seatCount;
                try {
                    StringTokenizer tok = new StringTokenizer(cs, ",");
                    // The status must be exactly "level,count". Anything else fails, and a
                    // non-numeric count throws and is handled below.
                    if (tok.countTokens() != 2) {
                        return false;
                    } else {
                        prodLevel = tok.nextToken();
                        seatCount = Integer.parseInt(tok.nextToken());
                    }

                } catch (Exception e) {
                    setLastMessage(e.toString());
                    logger.send_to_log(getLastError());
                    return false;
                }

                setLastMessage(prodLevel);

                if (prodLevel.equals("1")) {
                    if (isMultiSession()) {
                        logger.send_to_log("TermBridgeConnect - Using Multi-Session Seat.");
                    } else {
                        logger.send_to_log("TermBridgeConnect - Using Single-Session Seat.");
                    }
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("2")) {
                    logger.send_to_log("TermBridgeConnect - Using Honeywell TE Seat.");
                    // Only level "2" marks the session ready. The other granted levels just record
                    // the seat count.
                    setReady(true);
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("3")) {
                    logger.send_to_log("TermBridgeConnect - Using SmartTEK Seat for Non-TESS Single-Session.");
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("5")) {
                    logger.send_to_log("TermBridgeConnect - Using SmartTEK Seat for Non-TESS Multi-Session.");
                    this.setSeat(seatCount);
                    return true;
                } else if (prodLevel.equals("No Multi Seats Remain")
                        || prodLevel.equals("No TE Seats Available")
                        || prodLevel.equals("Bad License Key")) {

                    logger.send_to_log(prodLevel);

                    // if no pool server's available, then report errors
                    if (!LicensePoolProcessor.getInstance().isPoolEnabled()) {
                        logger.send_to_log("No Pool Server is available");
                        return false;
                    } else {
                        // allowedSeats reaches '0' only after both pool requests have been made. A
                        // further failing status then ends the loop.
                        if (semaphoreFetched) {
                            if (allowedSeats == '0') {
                                logger.send_to_log("Both Pool Requests have already been processed, no further seats available.");
                                return false;
                            }
                        }

                        // display "Requesting Seats" screen once.
                        if (!poolScreenShown) {
                            logger.send_to_log("Displaying Pool Request Screen");
                            screen.clearScreen();
                            screen.sendXYPrint(0, 0, "TermBridge", 2);
                            screen.sendXYPrint(0, 2, "Requesting Seats", 1);
                            screen.sendXYPrint(0, 3, "Please wait...", 1);
                            poolScreenShown = true;
                        }

                        // wait up to 10 seconds for prior request to complete, then check again
                        if (LicensePoolProcessor.getInstance().isBusy()) {
                            // This is about 10 passes of a 950 ms pause, roughly 10 seconds.
                            // Running out returns false even if the processor frees up on the last
                            // pass.
                            int busyCount = 10;

                            while (LicensePoolProcessor.getInstance().isBusy() && busyCount > 0) {
                                logger.send_to_log("Pool Request is busy, waiting...");
                                screen.waitMillis(50);
                                pause(950L);
                                busyCount--;
                            }

                            if (busyCount <= 0) {
                                logger.send_to_log("Pool Request busy and expired after waiting 10 seconds, no further seats available.");
                                return false;
                            }
                            // This goes back to a fresh seat status check without sending a
                            // request or advancing allowedSeats. The earlier request may already
                            // have freed a seat.
                            continue;
                        }

                        semaphoreFetched = true;

                        // request pool seats
                        String poolReply;
                        // A multi-session client sends nothing on the single-seat step and moves
                        // straight to the dual-seat request on the next pass.
                        if ((allowedSeats == '1') && !isMultiSession()) {
                            logger.send_to_log("Requesting Single Session Pool Seats Now");
                            poolReply = LicensePoolProcessor.getInstance().processPoolRequest('3', (char) allowedSeats, logger, screen);
                        } else if (allowedSeats == '2') {
                            logger.send_to_log("Requesting Dual Session Pool Seats Now");
                            poolReply = LicensePoolProcessor.getInstance().processPoolRequest('3', (char) allowedSeats, logger, screen);
                        } else {
                            poolReply = "";
                        }

                        // check for error on request
                        if (poolReply.startsWith("ERROR: ")) {
                            logger.send_to_log("Pool Seats Request Processing " + poolReply);

                        }

                    }

                    // next request
                    if (allowedSeats == '1') {
                        allowedSeats = '2';
                    } else {
                        allowedSeats = '0';
                    }

                } else {
                    return false;
                }

            } while (true);    // loop until reply or done

        }

    }

    /**
     * Only 5250, 3270 and VT-UTF8 sessions are checked. A missing, non-numeric or non-positive
     * SESSION_CODE_PAGE changes nothing.
     */
    private void applyCodePage(Properties props) {
        if (settings.getEmulation().equals("5250") || settings.getEmulation().equals("3270") || settings.getEmulation().equals("VT-UTF8")) {
            String s1 = props.getProperty("SESSION_CODE_PAGE");
            if (s1 == null) {
                return;
            }
            int i = 0;
            try {
                i = Integer.parseInt(s1);
            } catch (Exception localException) {
            }
            if (i > 0) {
                for (int j = 0; j < dbcsCodePages.length; j++) {
                    if (dbcsCodePages[j] == i) {
                        // A match against the double-byte code page list turns on the DBCS flag
                        // that isLocked() reads. A non-matching page leaves it as it was.
                        setConnected(true);
                        logger.send_to_log("Telnet Session running DBCS Code Page " + i);
                        return;
                    }
                }

            }
        }
    }

    public void resetCounters() {
        try {
            this.scanCount = 0L;
            this.keyCount = 0L;
            this.charCount = 0L;
            this.tapCount = 0L;
            this.commandCount = 0L;
            this.mouseCount = 0L;
        } catch (Exception e) {
        }
    }

    /**
     * The listeners are removed from the same ECL objects they were registered on, so this must
     * run before releaseReferences() nulls them.
     */
    private void unregisterListeners() {
        logger.send_to_log("Unregistering OIA Listener");
        oia.UnregisterOIAEvent(oiaListener);

        logger.send_to_log("Unregistering PS Listener");
        presentationSpace.UnregisterPSEvent(controller);

        // The printer listener exists only for VT emulations, and the print object is cast to PDVT
        // for them.
        if (settings.getEmulation().startsWith("VT")) {
            logger.send_to_log("Unregistering VT Print Listener");
            ((PDVT) getEclSession().getVTPrintObject()).removeVTPrinterListener(printerListener);
        }

        logger.send_to_log("Unregistering Comm Listener");
        eclSession.UnregisterCommEvent(commListener);
    }

    /**
     * After this, any method that logs or touches the screen or settings will throw a
     * NullPointerException. Call it only when the session is finished.
     */
    protected void releaseReferences() {
        this.connection = null;
        this.screen = null;
        this.settings = null;
        this.barcodeValidator = null;
        this.oiaListener = null;
        this.presentationSpace = null;
        this.controller = null;
        this.setSession(null);
        this.printerListener = null;
        this.oia = null;
        this.logger = null;
        this.commListener = null;
        this.vtDisplay = null;
        this.keepAliveTimer = null;
    }

    /**
     * Later program calls will substitute without any of the cleared groups.
     */
    protected void clearRegexMatches() {

        logger.send_to_log("clearRegexMatches() is clearing the Regex Groups.");

        macroList.clear();

    }

    /**
     * The failure is sent to Reporter at most once per device session, guarded by the screen's
     * reported flag.
     */
    private void reportError(String errorCode, String message, boolean sendToReporting) {
        logger.send_to_log("Error Code: " + errorCode + ", " + message);
        if ((sendToReporting) && !screen.isLogged()) {
            Reporter.getInstance().sendTelnetEnd(screen.getSessionId(), screen.getDeviceId(), errorCode + " - " + message);
            Reporter.getInstance().sendSessionEnd(screen.getSessionId(), screen.getDeviceId(), screen.getDeviceModel(), errorCode + " - " + message);
            screen.setLogged(true);
        }

        // eSP0003 carries the emulation type in the status, for example "eSP0003-5250".
        if (errorCode.equals("eSP0003")) {
            screen.setStatus(errorCode + "-" + settings.getEmulation());
        } else {
            screen.setStatus(errorCode);
        }

        if (screen.usesDialogs()) {
            String appTitle = "TermBridge";
            String event = "";
            if (isMultiSession() && (screen.getCounter() != 0)) {
                event = "Second Session Failed";
            } else {
                event = "Session Start Failed";
            }

            event += "\n\r\n\rCode: " + errorCode;
            event += "\n\r" + message;
            if (errorCode.equals("eSP0005")) {
                event += "\n\r\n\rAttempted WSID: " + connection.getWorkstationId();
            }
            screen.sendDialog(appTitle, event, "OK", "[key=003100]", "", "");
        } else {
            screen.clearScreen();
            screen.sendXYPrint(0, 0, "TermBridge", 2);
            if (isMultiSession() && (screen.getCounter() != 0)) {
                screen.sendXYPrint(0, 1, "Second Session Failed", 1);
            } else {
                screen.sendXYPrint(0, 1, "Session Start Failed", 1);
            }
            screen.sendXYPrint(0, 2, "Code: " + errorCode, 1);
            screen.sendXYPrint(0, 3, message, 1);
            screen.sendXYPrint(0, 5, " Press any key....   ", 1);
        }
        // These lines are written in both dialog and screen mode.
        if (errorCode.equals("eSP0005")) {
            screen.sendXYPrint(0, 7, "Attempted WSID:", 1);
            screen.sendXYPrint(0, 8, connection.getWorkstationId(), 1);
        }
        // Seat, licence and similar refusals wait for a device reply instead of a key.
        if (message.equals("No Multi Seats Remain")
                || message.equals("No TE Seats Available")
                || message.equals("Bad License Key")
                || message.equals("SSH Logon Cancelled")
                || message.equals("Client Not Compatible")
                || message.equals("Host Menu Timeout")
                || message.equals("Device Not Allowed")) {
            // wait up to 30 seconds for a reply from the device
            int count = 0;
            // Up to 30 one-second waits, about 30 seconds. A reply or an I/O error ends the wait
            // at once, while timeouts and other exceptions try again.
            while (count++ < 30) {
                try {
                    screen.processDeviceInput(1000);
                    return;
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    return;
                } catch (Exception e) {
                }
            }
        } else {
            waitForAnyKey();
        }
    }

    protected String getLastError() {
        return this.lastError;
    }

    protected DSVT getVTObject() {
        return this.vtDisplay;
    }

  /**
   * Perform processing and validation of the barcode scan value.
   * @param  scanValue  Barcode data.
   * @param  deviceNum  The device number of the barcode device.
   */
  private String getScanValue3(String scanValue, int deviceNum)
  {
    try
    {
        // -------------------------------------------------------------------------------
        // Check that the barcode is allowed for this device.
        // -------------------------------------------------------------------------------
      int barcodeDefNdx = connection.checkBarcodeAllowed(deviceNum, scanValue.length());
      // -2 is the only index treated as "not allowed". Any other value is passed to the
      // per-definition getters below.
      if (barcodeDefNdx == -2)                                                                  // barcode not allowed, exit
      {
        logger.send_to_log("getScanValue() Barcode not allowed. Length = "+scanValue.length()+", Data = '"+scanValue+"'");
        controller.soundTone();
        return "";
      }
        // -------------------------------------------------------------------------------
      if (scanValue.startsWith("["))
      {
        if (barcodeValidator.isKnownKey(scanValue))
        {
          if (scanValue.startsWith("[hex "))
          {
              scanValue = EspUtility.processSubstitutions(scanValue,screen.getClientLocalIp().trim(),
                                                       screen.getDeviceId(),screen.getDeviceName(),screen.getUsername(),
                                                       screen.getHostName(),screen.getDeviceModel(),logger,macroList);
          }
          return scanValue;
        }
      }
        // -------------------------------------------------------------------------------
        // Expand "[uni ]" substitutions.
        // -------------------------------------------------------------------------------
      if (scanValue.contains("[uni "))
      {
        scanValue = EspUtility.processSubstitutions(scanValue,screen.getClientLocalIp().trim(),
                                                 screen.getDeviceId(),screen.getDeviceName(),screen.getUsername(),
                                                 screen.getHostName(),screen.getDeviceModel(),logger,macroList);
      }


        // -------------------------------------------------------------------------------
        // Trim the leading and/or trailing spaces as required.
        // -------------------------------------------------------------------------------
      String trimSpaces2 = connection.getTrimSpaces2(barcodeDefNdx);
      if (!trimSpaces2.toLowerCase().equals("n"))
      {
        if (trimSpaces2.toLowerCase().equals("b"))
        {
          scanValue = scanValue.trim();
        }
        else if (trimSpaces2.toLowerCase().equals("l"))
        {
          scanValue = StringUtil.trimLeading(scanValue);
        }
        else if (trimSpaces2.toLowerCase().equals("r"))
        {
          scanValue = StringUtil.trimTrailing(scanValue);
        }
      }

        // -------------------------------------------------------------------------------
        // Perform Character Substitutions if required.
        // -------------------------------------------------------------------------------

      String subString2 = connection.getSubFrom2(barcodeDefNdx);
      if (subString2.length() > 0)
      {
        String subRepl2 = connection.getSubTo2(barcodeDefNdx);
        char subString = 0;
        boolean canUseString = false;
        char subRepl = 0;
        boolean canUseRepl = false;
        try
        {
          if (subString2.startsWith("0x"))
          {
            subString = (char)Integer.decode(subString2).intValue();
            canUseString = true;
          }
        }
        catch (Exception ex)
        {
        }
        try
        {
          if (subRepl2.startsWith("0x"))
          {
            subRepl = (char)Integer.decode(subRepl2).intValue();
            if (subRepl == 0)
            {
              // A replacement decoding to zero means "delete the match". The "[null]" marker makes
              // the loop below append nothing, so from "0x09" with to "0x00" strips every tab.
              subRepl2 = "[null]";
              canUseRepl = false;                     // not a problem because we need to strip out character
            }
            else
            {
              canUseRepl = true;
            }
          }
        }
        catch (Exception ex)
        {
        }
        // Hex codes are used only when both sides decode; otherwise the loop below searches and
        // replaces literally. For example, from "-" and to "/" turn "AB-CD" into "AB/CD". A "0x"
        // value that fails to decode, such as "0xZZ", is searched for as literal text.
        if ((!canUseString) || (!canUseRepl))
        {
          StringBuffer subValue = new StringBuffer();
          int fromPos = 0;
          int findPos = 0;
          while (true)
          {
            if (canUseString)
            {
              findPos = scanValue.indexOf(subString, fromPos);
            }
            else
            {
              findPos = scanValue.indexOf(subString2, fromPos);
            }
            if (findPos >= 0)
            {
              if (findPos > fromPos)
              {
                subValue.append(scanValue.substring(fromPos,findPos));
                fromPos = findPos;
              }
              if (canUseRepl)
              {
                if (subRepl != 0)
                {
                  subValue.append(subRepl);
                }
              }
              else
              {
                // A literal replacement that is exactly "[null]" also deletes the match, the same
                // as a zero hex code.
                if (!subRepl2.equals("[null]"))
                {
                  subValue.append(subRepl2);
                }
              }
              // Advance past the match: one position for a decoded char, or the full literal
              // length. This keeps the search moving forward on adjacent matches such as "--".
              if (canUseString)
              {
                fromPos++;
              }
              else
              {
                fromPos = fromPos + subString2.length();
              }
            }
            else
            {
              break;
            }
          }
          // fromPos stays 0 only when nothing matched, and then scanValue is left untouched. Any
          // match moves fromPos past zero, even one at index 0.
          if (fromPos > 0)
          {
              // -------------------------------------------------------------------------------
              // If we made any replacements, there is an excellent chance that there is still
              // a portion of the scanValue remaining unprocessed, we need to add it to subValue.
              // -------------------------------------------------------------------------------
            if (fromPos < scanValue.length())
            {
                subValue.append(scanValue.substring(fromPos,scanValue.length()));
            }
            scanValue = subValue.toString();
          }
        }
        else
        {
          scanValue = scanValue.replace(subString,subRepl);
        }
      }


        // -------------------------------------------------------------------------------
        // Replace or remove Control Characters - here we can use: Character.isISOControl()
        // -------------------------------------------------------------------------------
      String ctlTo2 = connection.getCtlTo2(barcodeDefNdx);
      if (ctlTo2.length() > 0)
      {
            char ctlVal = 0;
            StringBuffer subValue = new StringBuffer();
            try
            {
              // Integer.decode accepts decimal, "0x", "#" or leading-zero octal forms. If decoding
              // fails or gives 0, control characters are removed rather than replaced.
              ctlVal = (char)Integer.decode(ctlTo2).intValue();
            }
            catch (Exception ex)
            {
            }
            for (int pos = 0;pos < scanValue.length(); pos++)
            {
              if (Character.isISOControl(scanValue.charAt(pos)))
              {
                if (ctlVal > 0)
                {
                  subValue.append(ctlVal);                           // replace not append
                }
              }
              else
              {
                subValue.append(scanValue.charAt(pos));
              }
            }
            scanValue = subValue.toString();
      }

          // ----------------------------------------------------
          // Trim Character Positions From Beginning or End
          // ----------------------------------------------------
          // NOTE: If the Barcode Trim Begin or End value is 9999 AND
          //       the session type is 5250, read/use the actual field's length.
          // ----------------------------------------------------
        int trimBegin = connection.getTrimBegin2(barcodeDefNdx);
        int trimEnd = connection.getTrimEnd2(barcodeDefNdx);
        boolean usedField = false;
        if ((trimBegin > 0) || (trimEnd > 0))
        {
          // The value 9999 means "use the 5250 field's length" and is not a count. Values from
          // 1000 to 9998 are ignored on both paths. Outside 5250, or when the field length is 0,
          // 9999 falls through to the count-only trim below and has no effect there.
          if (((trimBegin == 9999) || (trimEnd == 9999)) && (settings.getEmulation().equals("5250")))
          {
            int isEnabled = controller.getInputLength(presentationSpace,isEntryEnabled());
            if (isEnabled > 0)
            {
              int trimTotal = 0;
              if ((trimBegin > 0) && (trimBegin < 1000))
              {
                trimTotal = trimTotal + trimBegin;
              }
              if ((trimEnd > 0) && (trimEnd < 1000))
              {
                trimTotal = trimTotal + trimEnd;
              }
              if (trimTotal >= scanValue.length())
              {
                controller.soundTone();
                return "";
              }
              // Counted trims run before the 9999 cut. For example, trimBegin=9999, trimEnd=2,
              // field=6 and "ABCDEFGHIJ" give "ABCDEFGH" and then the right 6, "CDEFGH".
              if ((trimBegin > 0) && (trimBegin < 1000))
              {
                scanValue = StringUtil.right(scanValue,(scanValue.length() - trimBegin));
              }
              if ((trimEnd > 0) && (trimEnd < 1000))
              {
                scanValue= StringUtil.left(scanValue,(scanValue.length() - trimEnd));
              }
              // A 9999 begin keeps the rightmost field-length characters. Otherwise, since trimEnd
              // is 9999, the leftmost ones are kept.
              if (trimBegin == 9999)
              {
                scanValue = StringUtil.right(scanValue,isEnabled);
              }
              else
              {
                scanValue = StringUtil.left(scanValue,isEnabled);
              }
              usedField = true;
            }
          }
          if (!usedField)
          {
            int trimTotal = 0;
            if ((trimBegin > 0) && (trimBegin < 1000))
            {
              trimTotal = trimTotal + trimBegin;
            }
            if ((trimEnd > 0) && (trimEnd < 1000))
            {
              trimTotal = trimTotal + trimEnd;
            }
            // Trimming that would leave nothing rejects the scan with a tone. For example, length
            // 10, trimBegin 2 and trimEnd 3 give a total of 5, so the result is "CDEFGHIJ" and
            // then "CDEFG". A total of 10 or more returns "".
            if (trimTotal >= scanValue.length())
            {
              controller.soundTone();
              return "";
            }
            if ((trimBegin > 0) && (trimBegin < 1000))
            {
              scanValue = StringUtil.right(scanValue,(scanValue.length() - trimBegin));
            }
            if ((trimEnd > 0) && (trimEnd < 1000))
            {
              scanValue = StringUtil.left(scanValue,(scanValue.length() - trimEnd));
            }
          }
        }

          // ----------------------------------------------------
          // Conditionally Process The "Use Only First XXX Characters Of Scan" setting.
          // ----------------------------------------------------
        int useFirst = connection.getUseFirst2(barcodeDefNdx);
        if ((useFirst > 0) && (useFirst < scanValue.length()))
        {
          scanValue = StringUtil.left(scanValue,useFirst);
        }

          // ----------------------------------------------------
          // Is there a RegEx string to be processed?
          // ----------------------------------------------------
      String optionRegex = connection.getRegex2(barcodeDefNdx);
      if (optionRegex.length() > 0)
      {
        scanValue = EspUtility.processRegEx2(optionRegex,scanValue,logger,macroList);
      }

        // -------------------------------------------------------------------------------
        // Now add on the prefix and suffix strings.
        // -------------------------------------------------------------------------------
        String barcodeValue = connection.getBarcodePrefix2(barcodeDefNdx) + scanValue + connection.getBarcodeSuffix2(barcodeDefNdx);

        // Pass the value through the field mapper.
        // -------------------------------------------------------------------------------
      String mappedValue = controller.getScreenRecognizer().modifyCommandInput(barcodeValue,macroList);

        // -------------------------------------------------------------------------------
        // Expand any [hex nn] substitution strings present after mapping.
        // -------------------------------------------------------------------------------
      if (mappedValue.indexOf("[hex ") >= 0)
      {
          mappedValue = EspUtility.processSubstitutions(mappedValue,screen.getClientLocalIp().trim(),
                                                   screen.getDeviceId(),screen.getDeviceName(),screen.getUsername(),
                                                   screen.getHostName(),screen.getDeviceModel(),logger,macroList);
      }

        // -------------------------------------------------------------------------------
        // If it is 3270 or 5250...
        // -------------------------------------------------------------------------------
      if (!settings.getEmulation().startsWith("VT"))
      {
        int isEnabled2 = controller.getInputLength(presentationSpace,isEntryEnabled());
        if (isEnabled2 > 0)
        {
          // Rejection applies only when the setting is "1". It sets status "09" and returns "", so
          // nothing is typed.
          if ((settings.getRejectScanTooLong().equals("1")) && (mappedValue.length() > isEnabled2))
          {
            screen.setErrorCode(9);
            screen.setStatusMessage("Scan Rejected: Too long for field.");
            logger.send_to_log("getScanValue() Scan Rejected: Barcode data length "+mappedValue.length()+" is too long for field length "+isEnabled2+".");
            return "";
          }
          // A short scan gets "[fldext]" on 5250 when the fill setting is on. Otherwise it gets
          // the configured short-scan mnemonic, if any.
          if (mappedValue.length() < isEnabled2)
          {
            if ((connection.isBarcodeFillShortScan()) && (settings.getEmulation().equals("5250")))
            {
              mappedValue = mappedValue +  "[fldext]";
            }
            else if (settings.getShortScanMnemonic().length() > 0)
            {
               mappedValue = mappedValue +  settings.getShortScanMnemonic();
            }
          }
          // "[enter]" goes after any short-scan suffix, so the field is completed before the
          // enter.
          if ((connection.isBarcodeLastFieldEnter()) && (controller.isLastField(presentationSpace)))
          {
            mappedValue = mappedValue + "[enter]";
          }
        }
      }
      scanValue = mappedValue;
    }
    catch (Exception d)
    {
      logger.system_out_write("TalteLor Session TalteLor Error in getScanValue: " + d);
    }

    return scanValue;
  }

  /**
   * Produce a text dump of the current Presentation Space. Characters at or above
   * 0xF9 are displayed as 'U's.
   * @param  showStats          If TRUE, show the statistics in an easy to read format.
   */
  private String getScreenPrint(boolean showStats)
  {
    try
    {
        // -------------------------------------------------------------------------------
        // Get the screen size.
        // Read in the Presentation Space
        // -------------------------------------------------------------------------------
      String emulationType      = settings.getEmulation();
      int cols                  = controller.getCols();
      int rows                  = controller.getRows();
      int ps_bytes              = cols * rows;

      // One extra element beyond rows*cols. For example, a 24x80 screen reads into a buffer of
      // 1921, and the same length is passed to GetScreen.
      char[] character_array    = new char[ps_bytes + 1];
      presentationSpace.GetScreen( character_array, ps_bytes + 1, 1 );

      char[] attribute_array    = new char[ps_bytes + 1];
      // The attribute plane is read only while locked. Otherwise getAttributeType sees the array
      // as freshly allocated.
      if (isLocked())
      {
        presentationSpace.GetScreen( attribute_array, ps_bytes + 1, 4 );
      }
        // -------------------------------------------------------------------------------
        // Writer header info.
        // -------------------------------------------------------------------------------
      String encoding           = screen.getCharsetName();
      String crlf               = "\r\n";
      StringBuffer output       = new StringBuffer();

        // -------------------------------------------------------------------------------
      output.append(EspUtility.processSubstitutions(settings.getScreenPrintScript(),
                    screen.getClientLocalIp().trim(),screen.getDeviceId(),screen.getDeviceName(),screen.getUsername(),
                    screen.getHostName(),screen.getDeviceModel(),logger,macroList));
        // -------------------------------------------------------------------------------

      if (showStats)
      {
        output.append("Screen Dump" + crlf);
        output.append("--------------" + crlf);
        output.append("  SL Unique ID = " + screen.getDeviceId() + crlf);
        output.append("    Session ID = " + screen.getSessionId() + crlf);
        output.append("     Client IP = " + screen.getClientLocalIp() + crlf);
        output.append("Emulation Type = " + emulationType + crlf);
        output.append("   Screen Rows = " + Integer.toString(rows) + crlf);
        output.append("   Screen Cols = " + Integer.toString(cols) + crlf);
        output.append("    Cursor Row = " + Integer.toString(eclSession.GetPS().GetCursorRow()) + crlf);
        output.append("    Cursor Col = " + Integer.toString(eclSession.GetPS().GetCursorCol()) + crlf);
        output.append("   JRE Encodng = " + encoding + crlf);
        output.append("Host Code Page = " + eclSession.GetCodePage() + crlf);
        output.append("--------------" + crlf);
      }

        // -------------------------------------------------------------------------------
        // Write out the Presentation Space.
        // -------------------------------------------------------------------------------
      for ( int rowPos = 0; rowPos < rows; rowPos++ )
      {
        int start = rowPos * cols;
        StringBuffer result = new StringBuffer();
        for ( int colPos = 0; colPos < cols; colPos++)
        {
          char currentChar              = character_array[start + colPos];
          char currentReadRawByte       = character_array[start + colPos];
          int attributeType             = controller.classifyChar(attribute_array,(start + colPos));
          if (attributeType == 1)
          {
            result.append( "D");
          }
          else if (attributeType == 2)
          {
            result.append( "B");
          }
          else if ((attributeType == 3) || (attributeType == 4))
          {
            result.append( " ");
          }
          else if (currentReadRawByte >= 249)
          {
            result.append( "U");  // EG
          }
          else
          {
            result.append(currentChar);
          }
        }
        // Trailing blanks are trimmed per row, so rows in the dump can differ in length.
        output.append(StringUtil.trimTrailing(result.toString()) + crlf);
      }
      if (showStats)
      {
        output.append("--------------" + crlf);
        output.append("End of Dump" + crlf);
      }
      output.append(crlf+crlf);

      return output.toString();
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in getScreenPrint: " + d);
      return "TalteLor Session Exception in getScreenPrint: " + d;
    }
  }

  private String getSavedTitle()
  {
    return lastMessage;
  }

  private String getSavedMessage()
  {
    return hostName;
  }

  protected int getMaxFieldLength()
  {
    // A non-positive tap-number maximum means no limit, so Integer.MAX_VALUE is returned.
    int maxField = Integer.MAX_VALUE;
    if (settings.getTapNumberMaxValue() > 0)
    {
      maxField = settings.getTapNumberMaxValue();
    }
    return maxField;
  }

  private int getRetryCount()
  {
    return retryCount2;
  }

  public ECLSession getEclSession()
  {
    return eclSession;
  }

  protected int getTimeout()
  {
    // Without a connection, the value comes from the device session instead.
    if (connection == null)
    {
      return screen.getRowCount();
    }
    else
    {
      return connection.getTerminalHeight();
    }
  }

  public long getCharCount()
  {
    return charCount;
  }

  public long getEventCount()
  {
    return keyCount;
  }


  public long getIdleSince()
  {
    return scanCount;
  }

  public long getPendingBytes()
  {
    return tapCount;
  }

  public long getCounter()
  {
    return commandCount;
  }

  public long getTotal()
  {
    return mouseCount;
  }

  /**
   * This method asks the user to confirm an [exit_session] request.
   */
  private String handleExitRequest3()
  {
    String oldTitle = screen.getTitle();
    String answer = "";
    int dialogTimeout = controller.getScreenRecognizer().getScreenIndex();
    // A mapper timeout of 0 falls back to the session inactivity timeout. The value is in seconds
    // and converted to milliseconds for receive().
    if (dialogTimeout == 0)
    {
      dialogTimeout = settings.getInactivityTimeout();
    }
    try
    {
      logger.send_to_log("handleExitRequest() starting...");
      // Compared trimmed and case-insensitively, so " [Disabled] " also turns the exit request
      // into a no-op.
      if (settings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]"))
      {
        logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
        return "";
      }
      else
      {
        // A non-negative last index means a popup was shown, so the host screen is repainted
        // before the prompt is drawn over it.
        if (controller.getLastIndex() >= 0)
        {
          logger.send_to_log("----------------------------------------------------------------------------");
          logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
          controller.refreshCurrentScreen(presentationSpace);
        }
        screen.setTitle("EXIT SESSION?");
        do
        {
          logger.send_to_log("handleExitRequest() displaying options");

          int row = getMessageLocation(2);
          if (screen.usesDialogs())
          {
            if (screen.isSharedSession())
            {
              screen.sendDialog("Exit Sharing", "Do you want to quit sharing this session?",
                           "Yes","[key=005900]", "No", "[key=004E00]");
            }
            else
            {
              screen.sendDialog(settings.getExitSessionTitle(),settings.getExitSessionMessage(),
                           settings.getExitSessionYes(),"[key=005900]", settings.getExitSessionNo(), "[key=004E00]");
            }
          }
          else
          {
            if (screen.isSharedSession())
            {
              screen.sendXYPrint(0, row, " QUIT SHARING? ", 6);
            }
            else
            {
              screen.sendXYPrint(0, row, " EXIT SESSION? ", 6);
            }
            screen.sendXYPrintC(0, (row + 1), " (Y)es or (N)o ", 6, 0, 0, 3);
          }
          logger.send_to_log("handleExitRequest() issuing Receive()");
          screen.processDeviceInput(dialogTimeout * 1000);
          // A renegotiation is not an answer. The new size is stored on both the connection and
          // the screen, and the loop shows the prompt again at the new message row.
          if ((screen.getInputType() == 1) && (screen.getCommand().equals("[renegotiate]")))
          {
              // -------------------------------------------------------------------------------
              // The display size was renegotiated; update the connection settings.
              // -------------------------------------------------------------------------------
            processCustomMnemonics4(screen.getCommand());
            connection.setTerminalHeight(screen.getRowCount());
            connection.setTerminalWidth(screen.getDisplayWidth());
            screen.setPsSize(screen.getDisplayWidth(),screen.getRowCount());
          }
          else if (screen.getInputType() == 3)
          {
            answer = "x";
            int byteClicked = screen.getTapColumn();
            // A click counts only on row+2: columns 2 to 6 answer yes and 11 to 14 answer no. Any
            // other click gives "x", and the loop asks again.
            if (screen.getDeviceRetryCount() == row + 2)
            {
              if ((byteClicked >= 2) && (byteClicked <= 6))
              {
                answer = "y";
              }
              if ((byteClicked >= 11) && (byteClicked <= 14))
              {
                answer = "n";
              }
            }
          }
          else
          {
            answer = String.valueOf(screen.getSelectedChar());
          }
          logger.send_to_log("handleExitRequest() Receive() returned '" + answer+"'");
        }
        while ((!answer.toLowerCase().equals("y")) && (!answer.toLowerCase().equals("n")));

        screen.setTitle(oldTitle);
      }
      if (answer.toLowerCase().equals("y"))
      {
        logger.send_to_log("handleExitRequest() user confirmed Exit Session");
        return "[device-exit]";
      }
      logger.send_to_log("handleExitRequest() user cancelled Exit Session");
      // Cancelling repaints both the screen and the OIA line, because the prompt overwrote them.
      controller.refreshCurrentScreen(presentationSpace);
      controller.refreshOiaLine(oiaListener);
      return "";
    }
    catch (SocketTimeoutException s)
    {
      logger.send_to_log("TalteLor Session SocketTimeoutException in handleExitRequest: " + s);

      if (dialogTimeout == 0)
      {
        dialogTimeout = controller.getScreenRecognizer().getScreenIndex();
      }
      if (dialogTimeout > 0)
      {
        logger.send_to_log("Session for " + screen.getClientLocalIp() + " has encountered an inactivity timeout of " + dialogTimeout + " seconds. This session is being terminated by TalteLor due to inactivity.");
        logger.alert_write("warning", "The session for " + screen.getClientLocalIp() + " has been terminated by TalteLor due to inactivity.", "The session encountered an inactivity timeout of " + dialogTimeout + " seconds and the session has been terminated.");
      }

      processSessionInactivityScript4();

      return "[device-exit]";
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in handleExitRequest: " + d);
      return "[device-exit]";
    }
  }

  /**
   * This method asks the user whether to return to the first session when
   * multiple sessions are denied.
   */
  private boolean handleSecondSession3()
  {
    String oldTitle = screen.getTitle();
    String answer = "";
    try
    {
      logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") starting...");

      screen.setTitle("RUN 1ST SESSION?");

      do
      {
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") displaying options");
       if (screen.usesDialogs())
        {
          screen.sendDialog("Multi Sessions Denied", "Return to Session #1?","Yes",
                       "[key=005900]", "No", "[key=004E00]");
        }
        else
        {
          screen.clearScreen();
          int row = 0;
          screen.sendXYPrint(0, row++, "Multi Sessions Denied", 6);
          screen.sendXYPrintC(0, row++, "Return to Session #1?", 6, 0, 0, 3);
          screen.sendXYPrintC(0, row++, " (Y)es or (N)o ", 6, 0, 0, 3);
        }
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") issuing Receive()");
        // Receives with a timeout of 0, and the loop repeats until y or n.
        screen.processDeviceInput(0);
        if (screen.getInputType() == 3)
        {
          answer = "x";
          int byteClicked = screen.getTapColumn();
          // Clicks count only on row 3, using the same column ranges as the exit prompt: 2 to 6
          // for yes and 11 to 14 for no.
          if (screen.getDeviceRetryCount() == 3)
          {
            if ((byteClicked >= 2) && (byteClicked <= 6))
            {
              answer = "y";
            }
            if ((byteClicked >= 11) && (byteClicked <= 14))
            {
              answer = "n";
            }
          }
        }
        else
        {
          answer = String.valueOf(screen.getSelectedChar());
        }
        logger.send_to_log("handleSecondSession() Receive(" + screen.getSessionId() + ") returned '" + answer+"'");
      }
      while ((!answer.toLowerCase().equals("y")) && (!answer.toLowerCase().equals("n")));

      screen.setTitle(oldTitle);
      if (answer.toLowerCase().equals("y"))
      {
        logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") user confirmed return to 1st session");
        return true;
      }
      logger.send_to_log("handleSecondSession(" + screen.getSessionId() + ") user rejected return to 1st session");
      return false;
    }
    catch ( Exception d )
    {
      logger.system_out_write("TalteLor Session Exception in handleSecondSession(" + screen.getSessionId() + "): " + d);
      return false;
    }
  }

  /**
   * This method handles the [start_timeout] request from the host or a timeout
   * that occurred during the initial communications startup.
   * @param errorCode1 error code, 0 for a connection timeout
   */
  private String handleStartTimeout3(int errorCode1)
  {
    // Preset to "quit", so any exception before an answer ends in quit.
    String rc = "quit";
    String oldTitle = screen.getTitle();
    try
    {
      logger.send_to_log("Processing handleStartTimeout()");

      String answer = "";
      String wsidError = "";
      int row = getMessageLocation(2);
      String displayTitle = "";
      String displayMsg = "";

      // Code 0 is a connection timeout, labelled SSH only for "VT-SSHv2" and Telnet for every
      // other emulation.
      if (errorCode1 == 0)
      {
        if (settings.getEmulation().equals("VT-SSHv2"))
        {
          if (screen.usesDialogs())
          {
            displayTitle = "SSH TIMEOUT";
            displayMsg = "The connection to the SSH server has timed out.";
          }
          else
          {
            screen.sendXYPrint(0, row, "** SSH  TIMEOUT **", 6);
          }
          screen.setTitle("SSH TIMEOUT");
        }
        else
        {
          if (screen.usesDialogs())
          {
            displayTitle = "TELNET TIMEOUT";
            displayMsg = "The connection to the Telnet server has timed out.";
          }
          else
          {
            screen.sendXYPrint(0, row, "* TELNET TIMEOUT *", 6);
          }
          screen.setTitle("TELNET TIMEOUT");
        }
      }
      else
      {
        String prefixSpaces = "";
        switch (errorCode1)
        {
          case 11:
            wsidError = "** WSID NOT FOUND **"; break;
          case 14:
            wsidError = "** WSID VARIED OFF **"; break;
          case 15:
            wsidError = "** WSID IS IN USE **"; break;
          case 16:
            wsidError = "** WSID NOT VALID **"; break;
          case 35:
            wsidError = "** AUTOCFG IS OFF **"; break;
          // Unlisted codes are shown as a WSID timeout.
          default:
            wsidError = "** WSID TIMED OUT **";
        }
        logger.send_to_log("handleStartTimeout() WSID Error is " + wsidError);
        // Strips the three-character decoration on each side. For example, "** WSID NOT FOUND **"
        // becomes "WSID NOT FOUND".
        screen.setTitle(wsidError.substring(3, wsidError.length() - 3));
        if (screen.usesDialogs())
        {
          displayTitle = "WSID ERROR";
          displayMsg = wsidError;
        }
        else
        {
          screen.sendXYPrint(0, row, wsidError, 6);
        }
      }
      if (screen.usesDialogs())
      {
        screen.sendDialog(displayTitle, displayMsg, "Retry", "[key=005200]", "Quit", "[key=005100]");
      }
      else
      {
        screen.sendXYPrintC(0, row + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
      }
      do
      {
        screen.processDeviceInput(0);
        if (screen.getInputType() == 3)
        {
          answer = "x";
          int byteClicked = screen.getTapColumn();
          if (screen.getDeviceRetryCount() == row + 2)
          {
            // Clicks count only on row+2: columns 3 to 9 retry and 11 to 16 quit. Only r or q, in
            // either case, ends the loop.
            if ((byteClicked >= 3) && (byteClicked <= 9))
            {
              answer = "r";
            }
            if ((byteClicked >= 11) && (byteClicked <= 16))
            {
              answer = "q";
            }
          }
        }
        else
        {
          answer = String.valueOf(screen.getSelectedChar());
        }
      }
      while ((!answer.toLowerCase().equals("r")) && (!answer.toLowerCase().equals("q")));

      if (answer.toLowerCase().equals("q"))
      {
        rc = "quit";
      }
      else
      {
        rc = "retry";
      }
    }
    catch (IOException e)
    {
      logger.system_out_write("TalteLor Session IOException in handleStartTimeout: " + e.toString());
    }
    catch ( Exception e )
    {
      logger.system_out_write("TalteLor Session Exception in handleStartTimeout: " + e.toString());
    }
    finally
    {
      // Always restore the title and return the result, whatever was thrown.
      screen.setTitle(oldTitle);
      // The return inside finally also discards any exception or error thrown from the try or
      // catch blocks.
      logger.send_to_log("handleStartTimeout() result is " + rc);
      return rc;
    }
  }

  protected void processGuiSetup()
  {
    //don't process anything for a TalteLor admin session
    if(screen.isSharedSession() == true && screen.getSessionName().equals("SLADMIN") == true) 
      return;
      
    //check to make sure this is a GUI session
    if(screen.usesDialogs() == true)
    {
      // The grid style is sent as a single character, so 0x30..0x33 reach the device as '0'..'3'.
      // '0' is kept unless the device has startup buttons and they are enabled in the settings.
      int grid = 0x30;
      
      //determine default grid style based on startup buttons
      if(connection.isDisplayOia() == true && settings.isOiaVisible() == true)
      {
        grid = 0x31;
        
        //set toggle button grid style
        if(connection.isDebugOia() == true)
        {
          //if the host session type is a VT type then use that
          if(settings.getEmulation().startsWith("VT") == true)
            grid = 0x33;
          else
            grid = 0x32;
        }
      }
      
      //get colors, ensure that they are not the same
      String foreColor = settings.getColorForeground();
      String backColor = settings.getColorBackground();
      // The colors are compared case-insensitively, so "ffffff" and "FFFFFF" count as the same and
      // both are replaced by the fixed pair below.
      if(foreColor.toUpperCase().equals(backColor.toUpperCase()) == true)
      {
        logger.send_to_log("processGUISetup() GUI Foreground and Background Colors are the same. Reverting to defaults.");
        foreColor = "5FBA46";
        backColor = "5C5C5A";
      }
       
      //initialize gui
      screen.sendGuiSetup(settings.isColorSchemeGui(), (char)grid, foreColor, backColor);

      //get path for background graphic
      String imagePath = settings.getBackgroundImagePath().trim();
      
      //check if file entry appears valid-ish
      if(imagePath.length() > 0)
      {
        int opacity = settings.getBackgroundOpacity();
        int alignment = settings.getBackgroundStyle();
        // From here on, both the local lookup and the name sent to the device use the lower-cased
        // path.
        String lowerImagePath = imagePath.toLowerCase();
        
        //URLs and RGB values are passed directly to the device
        if(lowerImagePath.startsWith("http://") == true || lowerImagePath.startsWith("ftp://") == true || lowerImagePath.startsWith("[rgb ") == true)
        {
          screen.sendBackground(true, opacity, alignment, 0L, imagePath, screen.isResumed());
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
          long checksum = ImageCrcCache.getInstance().getGUIImageCRC(logger, lowerImagePath);
          // A checksum of zero or less means the CRC could not be computed. The image is then
          // neither shown nor sent.
          if(checksum > 0)
          {
            //try to load the image on the device, transfer it when this does not succeed
            if(screen.sendBackground(true, opacity, alignment, checksum, fileNameOnly, screen.isResumed()) == 0)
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
                try
                {
                // The file is sent in pieces of at most fileBufferSize bytes. For example, a
                // 1000-byte file goes as 450, 450 and 100.
                byte[] fBuffer = new byte[fileBufferSize];

                //pipe file over the device            
                int rc = 0;
                if(screen.openFile(0, "imagecache\\" + fileNameOnly, fileSize, screen.isResumed()) == true)
                {
                  //send chunks at a time to the device
                  while((totalBytesRead = fStream.read(fBuffer, 0, fileBufferSize)) != -1)
                  {
                    rc = screen.writeFileData(fBuffer, totalBytesRead, screen.isResumed());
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
                screen.closeFile(process, screen.isResumed());
                
                }
                finally
                {
                  //close stream
                  fStream.close();
                }
              
                //display the image once it has been transferred
                if(process == true)
                  screen.sendBackground(true, opacity, alignment, checksum, fileNameOnly, screen.isResumed());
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
  protected PadBuffer getScriptRunner()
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
         ScreenRecognizer2 recog = controller.getScreenRecognizer();
      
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
      String emulationType = settings.getEmulation();
      String reconnectScript = settings.getReconnectScript();
      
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
      String emulationType = settings.getEmulation();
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
    if(screen.usesDialogs() == true)
      return processShareSelectionGui(message, type);

    //start processing the data
	try
	{
      //clear buffers and display pretty panel
      screen.clearScreen();
      screen.sendXYPrint(0, 0, "TalteLor", 2);

      //show the prompt for the requested type (1=IP, 2=device ID, 3=MAC, 4=session ID)
      switch(type)
      {
        case 1:
          screen.sendXYPrint(0, 1, "Enter Shared IP", 1);
          break;
        case 2:
          screen.sendXYPrint(0, 1, "Enter Shared Dev ID", 1);
          break;
        case 4:
          screen.sendXYPrint(0, 1, "Enter Shared Sess ID", 1);
          break;
        default:
          screen.sendXYPrint(0, 1, "Enter Shared MAC", 1);
          break;
      }
      
    sharing:
      while(true)
      {
        //set error message
        if(message.length() == 0)
          screen.sendXYPrintC(0, 3, " ", 5, sharedValue.length(), 2, 1);
        else
        {
          screen.sendXYPrintC(0, 3, message, 2, sharedValue.length(), 2, 1);
          screen.beep(1);
          message = "";
        }
          
        //set input field
        if(sharedValue.length() == 0)
          screen.sendXYPrintC(0, 2, " ", 5, 0, 2, 1);
        else
          screen.sendXYPrintC(0, 2, sharedValue, 5, sharedValue.length(), 2, 1);
          
        //wait for data to be entered
        screen.processDeviceInput(0);
           
        //decide what to do based on the data
        switch(screen.getInputType())
        {
          case 1:
            //get button pressed
            String pressedButton = screen.getCommand();
            //decide action to take based on button
            if(pressedButton.equals("[renegotiate]") == true || pressedButton.equals("[redisplay]") == true)
            {
              //re-get the screen size if renegotiate was pressed
              if(pressedButton.equals("[renegotiate]") == true)
              {
                //semi-manually renegotiate screen only
                processCustomMnemonics4(pressedButton);                         
                               
                //set new sizes returned from renegotiate call
                connection.setTerminalHeight(screen.getRowCount());
                connection.setTerminalWidth(screen.getDisplayWidth());
                     
                //resend setup data
                screen.setPsSize(screen.getDisplayWidth(), screen.getRowCount());
              }
                  
              //clear screen and redraw
              screen.clearScreen();
              screen.sendXYPrint(0, 0, "TalteLor", 2);

              //show the prompt for the requested type
              switch(type)
              {
                case 1:
                  screen.sendXYPrint(0, 1, "Enter Shared IP", 1);
                  break;
                case 2:
                  screen.sendXYPrint(0, 1, "Enter Shared Dev ID", 1);
                  break;
                case 4:
                  screen.sendXYPrint(0, 1, "Enter Shared Sess ID", 1);
                  break;
                default:
                  screen.sendXYPrint(0, 1, "Enter Shared MAC", 1);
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
            sharedValue = screen.getCommand();
              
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
            char key = screen.getSelectedChar();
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
      screen.setCursor(0, 0, 1);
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
    int width = screen.getDisplayWidth();
    
    //limit the width of the fields
	if(width > 21) 
	  width = 21;
	
    //startup tasks
	try
    {
      //set color scheme
      screen.sendGuiSetup(true, '0', "0000FF", "51B138");
      screen.clearScreen();
      
      //Heading
      labels.add(screen.newGraphicField(1, 1, width, 1, 0, 1, 0, 0, "Roboto", "Share TalteLor Session", ""));
      labels.add(screen.newGraphicField(1, 3, width, 1, 0, 1, 0, 0, "Roboto", "Scan the sharing barcode", ""));
      labels.add(screen.newGraphicField(1, 4, width, 1, 0, 1, 0, 0, "Roboto", "  on the target device  ", ""));
      
      //show the prompt for the requested type (1=IP, 2=device ID, 3=MAC, 4=session ID)
      switch(type)
      {
        case 1:
          labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared IP", ""));
          break;            
        case 2:
          labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Device ID", ""));
          break;
        case 4:
          labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Session ID", ""));
          break;
        default:
          labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared MAC", ""));
            break;
      }
      
      //add new fields to screen
      screen.sendLabels(labels, false);

      //input field for the shared value
      textField = screen.newScreenField(1, 6, width, 1, 0, 0, 1, false, "", "", "");
      inputFields.add(textField);
      
      //add new fields to screen
      screen.sendFields(inputFields, false);

      //modify buttons to support even and odd screen sizes
      int rowButtonWidth = (int)(width/2);
      int rowButtonWidthOverloadFlagOffset = width - (rowButtonWidth*2);
      rowButtonWidthOverloadFlagOffset += 1;
        
      //add custom accept / cancel buttons
      button.add(screen.newTapSpot(1, 8, rowButtonWidth, 1, "[rgb ,FF0000][uni F00D]", "[device-exit]", 0));
      button.add(screen.newTapSpot(rowButtonWidth+rowButtonWidthOverloadFlagOffset, 8, rowButtonWidth, 1, "[rgb ,00FF00][uni F00C]", "[enter]", 0));
       
      //set buttons
      screen.sendButtons(button, false);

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
          labels.add(screen.newGraphicField(1, 7, width, 1, 2, 1, 0, 0, "Roboto", " ", ""));
          //update error message field
          screen.sendRemoveItems(null, null, null, labels, null);
        }
        else
        {
          labels.add(screen.newGraphicField(1, 7, width, 1, 2, 6, 0, 0, "Roboto", message, ""));
          screen.sendLabels(labels, true);
          screen.beep(1);
          message = "";
        }
          
        //set input field text and cursor offset
        if(sharedValue.length() == 0)
        {
          textField.setText("");
          // Cursor offsets are one-based and sit just past the text. For example, "" gives 1 and
          // "ABC" gives 4.
          textField.setColorCode(1);
        }
        else
        {
          textField.setText(sharedValue);
          textField.setColorCode(sharedValue.length()+1);
        }
 
        //update the field
        screen.sendFieldUpdate(textField);
           
        //wait for data to be entered
        screen.processDeviceInput(0);
 
        //decide what to do based on the data
        switch(screen.getInputType())
        {
          case 1:
            //get pressed button
            String pressedButton = screen.getCommand();
            //exit or redraw
            if(pressedButton.equals("[renegotiate]") == true || pressedButton.equals("[redisplay]") == true)
            {
              //re-get the screen size if renegotiate was pressed
              if(pressedButton.equals("[renegotiate]") == true)
              {
                //semi-manually renegotiate screen only
                processCustomMnemonics4(pressedButton);

                //set new sizes returned from renegotiate call
                connection.setTerminalHeight(screen.getRowCount());
                connection.setTerminalWidth(screen.getDisplayWidth());

                //resend setup data
                screen.setPsSize(screen.getDisplayWidth(), screen.getRowCount());
              }
                  
              //clear screen and redraw
              screen.clearScreen();
              
              //update Heading
              labels.add(screen.newGraphicField(1, 1, width, 1, 0, 1, 0, 0, "Roboto", "Share TalteLor Session", ""));
              labels.add(screen.newGraphicField(1, 3, width, 1, 0, 1, 0, 0, "Roboto", "Scan the sharing barcode", ""));
              labels.add(screen.newGraphicField(1, 4, width, 1, 0, 1, 0, 0, "Roboto", "on the target device", ""));
              
              //show the prompt for the requested type
              switch(type)
              {
                case 1:
                  labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared IP", ""));
                  break;            
                case 2:
                  labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Device ID", ""));
                  break;
                case 4:
                  labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared Session ID", ""));
                  break;
                default:
                  labels.add(screen.newGraphicField(1, 5, width, 1, 1, 1, 0, 0, "Roboto", "or enter Shared MAC", ""));
                  break;
              }
              
              //add new fields to screen
              screen.sendLabels(labels, false);

              //input field for the shared value
              textField = screen.newScreenField(1, 6, width, 1, 0, 0, 1, false, "", "", "");
              inputFields.add(textField);
            
              //add new fields to screen
              screen.sendFields(inputFields, false);

              //modify buttons to support even and odd screen sizes
              rowButtonWidth = (int)(width/2);
              rowButtonWidthOverloadFlagOffset = width - (rowButtonWidth*2);
              rowButtonWidthOverloadFlagOffset += 1;
        
              //add custom accept / cancel buttons
              button.add(screen.newTapSpot(1, 8, rowButtonWidth, 1, "[rgb ,FF0000][uni F00D]", "[device-exit]", 0));
              button.add(screen.newTapSpot(rowButtonWidth+rowButtonWidthOverloadFlagOffset, 8, rowButtonWidth, 1, "[rgb ,00FF00][uni F00C]", "[enter]", 0));
       
              //set buttons
              screen.sendButtons(button, false);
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
            sharedValue = screen.getCommand();             
            if(type == 4 && sharedValue.length() != 5)
            { sharedValue = ""; message = "Invalid Session ID";  break; }           
            if(type == 3 && (type != 3 || sharedValue.length() != 12 ))
            { sharedValue = ""; message = "Invalid MAC";  break; }              
            break sharing;
          case 0:
            char key = screen.getSelectedChar();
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
      screen.setCursor(0, 0, 1);
    }	
    catch(Exception ioErr)
    { logger.system_out_write("TalteLor Session: Exception in processShareSelectionGUI() - "+ioErr); }
            
    return sharedValue;
  }

	
	/**
	 * processScreenMapAdmin(): creates a screen map xml file of the
	 *   current screen in the 'files' folder.
	 */	
	protected void processScreenMapAdmin() {
		Document doc;
		
		try {
	        
			logger.send_to_log("processScreenMapAdmin() creating screen map XML file.");
			// This name must match userScreenMapFile in processScreenMapPushButton, which reads
			// and then deletes this file.
			String screenMapFile = "files" + File.separator
					+ "TalteLorScreenMap." + this.screen.getSessionId() + ".xml";

			// build a screen map xml document
			doc = processScreenMap();

			// write the xml document
			if (doc != null) {
				// create a FileWriter
	            try {
					FileWriter fw = new FileWriter(screenMapFile);
					try {
					// The file is written as US-ASCII and read back as UTF-8 by
					// processScreenMapPushButton. ASCII bytes read the same under both encodings.
					OutputFormat format = new OutputFormat("XML", "US-ASCII", false);
					format.setIndenting(true);
					// processScreenMapPushButton finds the layer lines by a four-space prefix, so
					// changing the indent breaks that copy.
					format.setIndent(4);
					format.setLineSeparator("\r\n");
					format.setLineWidth(2048);
					XMLSerializer serializer = new XMLSerializer(fw, format);
			        serializer.serialize(doc);
					} finally {
			        fw.close();
					}
			        logger.send_to_log("processScreenMapAdmin() screen map XML file has been created.");
				} catch (IOException e) {
					logger.system_out_write("processScreenMapAdmin() XML serialization error: " + e);
					e.printStackTrace();
				}
	        }
			
		}  catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMapAdmin: " + e);
		}
	}
	
	
	/**
	 * processScreenMapPushButton(): adds a screen map of the current
	 *   screen to the 'screenmaps.xml' file and keeps the previous
	 *   'screenmaps.xml' as a time stamped copy.
	 */	
		private void processScreenMapPushButton() {

			try {
				logger.send_to_log("processScreenMapPushButton() updating 'screenmaps.xml' file.");
				
		    File screenMapFile = new File("config" + File.separator + "screenmaps.xml");
		    
		  	// ##-- if the 'screenmaps.xml' file does not exist, 
		  	// ##--   create the file with its base structure
		    if(!screenMapFile.exists()) {
		    	logger.system_out_write("processScreenMapPushButton() is creating 'screenmaps.xml' for the first time.");
		    	screenMapFile.createNewFile();
		    	FileOutputStream fos = new FileOutputStream(screenMapFile);
		    	Writer output = new OutputStreamWriter(fos, "UTF-8");
		    	output.write("<screen_maps/>");
		    	output.flush();
		    	output.close();
		    }		    
		    
		    // ##-- create the screen map xml for this session
		    this.processScreenMapAdmin();
		    
		  // ##-- construct input/output file names
		    String userScreenMapFile = "files" + File.separator
					+ "TalteLorScreenMap." + this.screen.getSessionId() + ".xml";
				String screenMapsFile = "config" + File.separator + "screenmaps.xml";
				String updatedScreenMapsFile = "config" + File.separator + "screenmaps_backup.xml";
				String newLine = "\r\n";
				String currSysDateTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new java.util.Date());
				
		  // ##-- open the input/output files
				// **open the ORIGINAL 'screenmaps.xml' for input
				Scanner screenMapsFileInput = new Scanner(
						new FileInputStream(screenMapsFile), "UTF-8");
		        // **open the screen map xml of this session for input
		    Scanner userScreenMapFileInput = null;
		    FileOutputStream fos;
		    Writer outputFile;
		    try {
		    userScreenMapFileInput = new Scanner(
		    		new FileInputStream(userScreenMapFile), "UTF-8");
				// **create or overwrite the '*_backup.xml' screenmap file for output
				fos = new FileOutputStream(updatedScreenMapsFile);
				outputFile = new OutputStreamWriter(fos, "UTF-8");
		    } catch (IOException e) {
		    	screenMapsFileInput.close();
		    	if (userScreenMapFileInput != null) userScreenMapFileInput.close();
		    	throw e;
		    }
				boolean copied = false;
				try {
		  // ##-- scan the original 'screenmaps.xml' file for its closing tag
					while (screenMapsFileInput.hasNextLine()) {
						String currLine = screenMapsFileInput.nextLine();
						
						// Only the exact self-closed form written on first creation matches here,
						// with no leading whitespace. It is split into an opening tag, and the
						// line is then treated as the closing tag so the first map lands between
						// the two.
						if(currLine.equals("<screen_maps/>")) { // first entry (no screen_maps)
							outputFile.write("<screen_maps>" + newLine);
							currLine = "</screen_maps>";
						}
						
						// insert the new screen map in front of the closing tag
						if(currLine.equals("</screen_maps>")) {
							// ##-- copy the new screen map to the '*_backup.xml' file
							while(userScreenMapFileInput.hasNextLine()) {
								String line = userScreenMapFileInput.nextLine();
		        
		        // ##-- skip the xml declaration
		              if(line.startsWith("<?xml")) continue;
		        
		        // ##-- color layer conversion
		              if(line.startsWith("    <color_layer>")) {
		              	// The prefix "    <color_layer>" is 17 characters and "</color_layer>" is
		              	// 14, so this keeps only the hex digits between the tags. This only works
		              	// because the serializer's indent of 4 puts each layer on its own line
		              	// with four leading spaces.
		              	line = line.substring(17, line.length() - 14);
		        			String line2 = hexToChars(line);
		        			line = "    <color_layer>" + line2 + "</color_layer>";
		        		}

		        		// ##-- attribute layer conversion
						    else if(line.startsWith("    <attribute_layer>")) {
		          		// The prefix "    <attribute_layer>" is 21 characters and
		          		// "</attribute_layer>" is 18. Stripping both leaves the hex digits alone
		          		// for hexToChars.
		          		line = line.substring(21, line.length() - 18);
		          		String line2 = hexToChars(line);
		          		line = "    <attribute_layer>" + line2 + "</attribute_layer>";
		          	}
		        
		        // ##--  write the line to the '*_backup.xml' file
		              outputFile.write(line + newLine);
		        
		        // ##-- write the name of the screen map
		              if(line.startsWith("<screenmap ")) {
		              	// The name is written as a text line directly after the opening
		              	// "<screenmap " line, so it becomes text content of that element. Like the
		              	// backup file name, it uses the single time stamp taken above.
		              	outputFile.write("PushButtonScreenMap_" + this.screen.getSessionId() + "_" + currSysDateTimeStamp + newLine);
		              }
		        
		        	}
		        
		        // ##-- copy the closing tag onto the '*_backup.xml' file
						outputFile.write(currLine + newLine);
					}
				}
					copied = true;
			}
			
			// no matter what happens, close all files; swap them only after a complete copy
				finally {
					screenMapsFileInput.close();
					userScreenMapFileInput.close();
					outputFile.close();
					String fileName = screenMapsFile;
					// Dropping the last 3 characters removes "xml" but keeps the dot, so
					// "config/screenmaps.xml" becomes "config/screenmaps.<yyyyMMddHHmmss>.xml".
					String newExtension = StringUtil.left(fileName, fileName.length() - 3) + currSysDateTimeStamp + ".xml";
					// keep the original 'screenmaps.xml' under a time stamped name
					File oldName = new File(fileName);
					File newName = new File(newExtension);
					if (copied) {
						// The original has to be moved away before the backup can take the name
						// 'screenmaps.xml'. Swapping these two renames would leave both files where
						// they were.
						oldName.renameTo(newName);
						newName = new File(updatedScreenMapsFile);
						newName.renameTo(oldName);
					}
					oldName = new File(userScreenMapFile);
					oldName.delete();
				}
			} catch (Exception e) {
				logger.system_out_write("TalteLor Session Exception in processScreenMapPushButton: " + e);
			}
		}
	
	
	/**
	 * processScreenMap(): creates an xml screen map document of the
	 *   current screen with text, color, attribute and input field layers.
	 */	
	private Document processScreenMap() {
		Document doc = null;
		Element root = null;
		Element textLayer = null;
		Element colorLayer = null;
		Element attributeLayer = null;				
		Element inputFields = null;
		Element field = null;
		Vector<?> fV;
		ECLFieldList flist;
		ECLField fieldToShow;
		ECLInputFieldAttribute curECLInputFieldAttribute;

		try {
			logger.send_to_log("processScreenMap() creating screen map XML Document.");
			int columns = this.controller.getCols();
			int rows = this.controller.getRows();
			// The buffers hold one extra position, so 24x80 gives 1921 entries. The color and
			// attribute layers cover every entry, which gives 3842 hex digits each for 24x80.
			int ecl_size = rows * columns + 1;
			
			// create an xml document cleanly
			DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
			try {
				fact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			DocumentBuilder db = fact.newDocumentBuilder();
			doc = db.newDocument();

			// create xml root element with root attributes
			root = doc.createElement("screenmap");
			root.setAttribute("host_emulation", this.settings.getEmulation());
			root.setAttribute("host_rows", Integer.toString(rows));
			root.setAttribute("host_cols", Integer.toString(columns));

			// get the current char set
			char[] currentScreenChars = new char[ecl_size];
			this.presentationSpace.GetScreen(currentScreenChars, ecl_size, 1);

			// get the current color set
			char[] currentScreenColorChars = new char[ecl_size];
			if ((this.settings.getEmulation().startsWith("VT"))) {
				this.presentationSpace.GetScreen(currentScreenColorChars, ecl_size, 512);
			} else {
				this.presentationSpace.GetScreen(currentScreenColorChars, ecl_size, 2);
			}

			// get the current attribute set
			char[] currentScreenAttributeChars = new char[ecl_size];
			char[] currentScreenAttrChars = new char[ecl_size];
			this.presentationSpace.GetScreen(currentScreenAttrChars, ecl_size, 32);

			// get the current field set
			char[] currentATTRSET = new char[ecl_size];
			// When not locked, this array stays all '\0' for classifyChar.
			if (this.isLocked()) this.presentationSpace.GetScreen(currentATTRSET, ecl_size, 4);

			// default screenATTRSET to preset value 240
			Arrays.fill(currentScreenAttributeChars, '\u00f0');

			// loop through the screenATTR character array and modify
			for (int j = 0; j < currentScreenAttrChars.length; j++) {
				// The cast keeps only the low 8 bits of each attribute character before masking.
				if (((byte) currentScreenAttrChars[j] & this.controller.attrMask2) == this.controller.attrValue) {
					currentScreenAttributeChars[j] += 8;
				}
				if (((byte) currentScreenAttrChars[j] & this.controller.altAttrMask) == this.controller.altAttrValue) {
					currentScreenAttributeChars[j] += 4;
				}
				if (((byte) currentScreenAttrChars[j] & this.controller.columns) == this.controller.viewCols) {
					currentScreenAttributeChars[j] += 1;
				}
			}
			
			// if 5250 or 3270 emulation from this device's session configuration settings
			if (this.settings.getEmulation().startsWith("5250") || this.settings.getEmulation().startsWith("3270")) {
				// clear the attribute position in front of each field
				ECLFieldList list = this.presentationSpace.GetFieldList();
				for (int i = 0; i < list.GetFieldCount(); i++) {
					ECLField fieldToHide = (ECLField) list.get(i);
					// GetStart() is 1-based, so GetStart() - 2 is the 0-based index just before
					// the field. A field starting at 81 clears index 79. The > 1 check keeps the
					// index from becoming -1.
					if(fieldToHide.GetLength() > 0 && fieldToHide.GetStart() > 1) {
						// This runs before the color loop, so a cleared attribute position is
						// never color-inverted.
						currentScreenAttrChars[fieldToHide.GetStart() - 2] = 0;
						currentScreenAttributeChars[fieldToHide.GetStart() - 2] = '\u00f0';
					}
				}
			}

			// perform color conversion based on this device's session configuration settings
			for (int j = 0; j < currentScreenAttrChars.length; j++) {
				// VT emulation color bytes
				if ((this.settings.getEmulation().startsWith("VT"))) {
					currentScreenColorChars[j] = controller.convertVTColor(currentScreenColorChars[j]);
				} else {
					// 5250 and 3270 colors bytes
					currentScreenColorChars[j] = (char)(currentScreenColorChars[j] & 0x77);
				}
				// inversion of color bits
				if (((byte) currentScreenAttrChars[j] & this.controller.altAttrMask) == this.controller.altAttrValue) {
					char dummy = currentScreenColorChars[j];
					// This swaps the two nibbles, so 0x27 becomes 0x72.
					currentScreenColorChars[j] = (char) (((dummy & 0x0F) * 16) + ((dummy & 0xF0) / 16));
				}
			}

			// start textLayer processing
			StringBuffer mapBuffer = new StringBuffer();
			// Process mapping data for every row
			for (int rowNum = 0; rowNum < rows; rowNum++) { // for each row
				int rowstart = columns * rowNum;
				StringBuffer mapbuffer2 = new StringBuffer();
				// The opening quote is added only before the first row and the closing quote after
				// the last. The text layer is therefore one quoted string of rows*cols characters
				// with no line breaks, for example 1920 characters for 24x80.
				if(mapBuffer.length() == 0)  mapbuffer2.append('"');
				// process every char in this row
				for (int colCount = 0; colCount < columns; colCount++) {	
					char c1 = currentScreenChars[rowstart + colCount];
					char c2 = currentScreenChars[rowstart + colCount];
					// apply filters
					int mapCharValue = controller.classifyChar(currentATTRSET, rowstart + colCount);
					// The checks apply in this order: classifyChar codes 1, 2, then 3 or 4, then
					// characters of 249 and above. Only a position matching none of these keeps
					// its own character.
					if (mapCharValue == 1) {
						mapbuffer2.append("D");
					}
					else if ( mapCharValue == 2) {
						mapbuffer2.append("B");
					}					
					else if ((mapCharValue == 3) || (mapCharValue == 4)) {
						mapbuffer2.append(" ");
					}
					else if (c2 >= 249) {
						mapbuffer2.append("U");
					}
					else {
						mapbuffer2.append(c1);
					}
				}
				mapBuffer.append(mapbuffer2);
			}
			// write out the text layer map
			mapBuffer.append('"');
			textLayer = doc.createElement("text_layer");
			textLayer.appendChild(doc.createTextNode(mapBuffer.toString()));
			root.appendChild(textLayer);
			
			// write out the color layer map
			colorLayer = doc.createElement("color_layer");
			StringBuffer colorBuffer = new StringBuffer();
			for (int j = 0; j < currentScreenColorChars.length; j++) {
				// Each value becomes two hex digits so that hexToChars can read the layer back in
				// pairs.
				colorBuffer.append(StringUtil.right("00" + Integer.toHexString(currentScreenColorChars[j]).toUpperCase(), 2));
			}
			colorLayer.appendChild(doc.createTextNode(colorBuffer.toString()));
			root.appendChild(colorLayer);

			// write out the attribute layer map
			attributeLayer = doc.createElement("attribute_layer");
			StringBuffer attributeBuffer = new StringBuffer();
			for (int j = 0; j < currentScreenAttributeChars.length; j++) {
				attributeBuffer.append(StringUtil.right("00" + Integer.toHexString(currentScreenAttributeChars[j]).toUpperCase(), 2));
			}
			attributeLayer.appendChild(doc.createTextNode(attributeBuffer.toString()));
			root.appendChild(attributeLayer);

			// write out the 5250 emulation field locations in the screen map
			if (this.settings.getEmulation().startsWith("5250")) {
				inputFields = doc.createElement("input_fields");
				fV = presentationSpace.GetECLInputFields();
				for (int i = 0; i < fV.size(); i++) {
					curECLInputFieldAttribute = (ECLInputFieldAttribute) fV.get(i);
					if (!curECLInputFieldAttribute.isENPTUIField()) {
						//produce the component
						field = doc.createElement("field");
						field.setAttribute("start_pos", Integer.toString(curECLInputFieldAttribute.getStartPos()));
						field.setAttribute("end_pos", Integer.toString(curECLInputFieldAttribute.getEndPos()));
						inputFields.appendChild(field);
					}
				}
				root.appendChild(inputFields);
			}
			// write out the 3270 emulation field locations in the screen map
			else if (this.settings.getEmulation().startsWith("3270")) {
				inputFields = doc.createElement("input_fields");
				flist = this.presentationSpace.GetFieldList(16);
				if (flist.GetFieldCount() > 0) {
					fieldToShow = flist.GetFirstField(8192);
					while (fieldToShow != null) {
						//produce the component
						field = doc.createElement("field");
						// GetStart() and GetEnd() are 1-based, as the start-2 indexing above
						// relies on. Subtracting 1 writes 0-based positions.
						field.setAttribute("start_pos", Integer.toString(fieldToShow.GetStart() - 1));
						field.setAttribute("end_pos", Integer.toString(fieldToShow.GetEnd() - 1));
						inputFields.appendChild(field);
						fieldToShow = flist.GetNextField(fieldToShow, 8192);
					}
				}
				root.appendChild(inputFields);
			}
			// If an exception occurs after the document is created, the caller still receives a
			// document, but without this root. doc is null only if creation itself failed.
			doc.appendChild(root);
			
		}  catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMap: " + e);
		}
		// return our document
		return doc;
	}
	
	
	// ##### FROM HEXADECIMAL VALUES TO CHARACTER ENCODED BYTES #####	
	/**
	 * hexToChars(): converts a string of two digit hexadecimal values
	 *   into a string with one character per value.
	 */	
	private String hexToChars(String hexString) {
		StringBuffer byteToString = new StringBuffer(hexString.length() / 2);
		try {
			for (int i = 0; i < hexString.length(); i += 2) {
				int x = Integer.parseInt(hexString.substring(i, i + 2), 16);
				byteToString.append((char) x);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processScreenMapLayerConversion: " + e);
		}
		return byteToString.toString();
	}
	
	/**
	 * translate()
	 * 
	 * Passes a session command on to the session API processing.
	 * Once the "end" command has been processed, further "end"
	 * commands are ignored.
	 * 
	 * @param command the session command.
	 */	
	public void translate(String command, String commandIF0501) {
		
		// After the first "end", byteMode is true, and any further "end" returns here. Other
		// commands are still passed on.
		if (command.equals("end") && byteMode) return;
		
		EspUtility.processSessionApis(command, commandIF0501, this.settings, this.logger , this.screen, this.connection, 0);

		// the on-going interactive session with host has been ended
		if (command.equals("end")) {			
    		this.byteMode = true;
    	}
	}
   
	
	/**
	 * Performs a smart tile action (such as paging) on the current tile.
	 */	
	protected void performTileAction(int action) {

		processSmartTileAction(action, 0, 0, false);
		
	}
	
	
	
	/**
	 * Display the first page of the tile with the tileID passed to the method.
	 */	
	private void showTile(int action, int tileId) {
		processSmartTileAction(action, tileId, 1, false);
	}
	
	
	private void processSmartTileAction(int smartTileAction, int tileID, int tilePage, boolean isURL) {
        
		ArrayList elements = null;
		
		try {

			switch (smartTileAction) {
			
			case 5: // showTile: forceReload
				// A reload with no page shown yet loads page 1.
				if (this.currentTilePage == 0) {
					this.currentTilePage = 1;
				}
				if (this.screen.getProtocolVersion() >= 6008) {
					this.screen.showTile(this.currentTileId, this.currentTilePage, isURL);
				} else {
					elements = SmartTileLoader.getInstance().getElements(this.currentTileId, this.currentTilePage, this.screen.getRowCount(), this.screen.getDisplayWidth(), logger);
					if (elements != null) {
						this.screen.tileButtons(elements);
					}
				}
				return;
				
			case 2: // tilePageNext
				if(this.currentTileId > 0) {
					tileID = this.currentTileId;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = 1;
					}
					else if(this.currentTilePage < totalPages) {
						this.currentTilePage++;
					} else {
						// Next wraps around: with 3 pages, page 3 goes back to 1.
						this.currentTilePage = 1;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}
				break;
			
			case 3: // tilePagePrevious
				if(this.currentTileId > 0) {
					tileID = this.currentTileId;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = totalPages;
					}
					else if(this.currentTilePage > 1) {
						this.currentTilePage--;
					} else {
						// Previous wraps around: page 1, or no page yet, goes to the last page.
						this.currentTilePage = totalPages;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}				
				break;
			case 4: // tilePageStep (after the last page the tile is left)
				if (this.currentTileId > 0) {
					tileID = currentTileId;
					int totalPages = SmartTileLoader.getInstance().getPageCount(tileID, logger);
					if (this.currentTilePage == 0) {
						this.currentTilePage = 1;
					} else if(this.currentTilePage < totalPages) {
						this.currentTilePage++;
					} else {
						// After the last page, the page resets to 0 and mnemonic "31" is sent
						// instead of showing a tile.
						this.currentTilePage = 0;
						this.screen.deviceCommand("31");
						return;
					}
					tilePage = this.currentTilePage;
					smartTileAction = 1;
				}
				break;
			}

			if (smartTileAction == 1) {
				// Only a caller-supplied page above 0 sends mnemonic "30". A page of 0 is shown as
				// page 1 without it.
				boolean isEnterAction = ((tilePage > 0) ? true: false);
				if (tilePage == 0) {
					tilePage = 1;
				}
				if (this.screen.getProtocolVersion() >= 6008) {
					// On this path the tile ID and page are recorded unconditionally. On the other
					// path they are recorded only when elements were found.
					this.screen.showTile(tileID, tilePage, isURL);
					this.currentTileId = tileID;
					this.currentTilePage = tilePage;
				} else {
					elements = SmartTileLoader.getInstance().getElements(tileID, tilePage, this.screen.getRowCount(), this.screen.getDisplayWidth(), logger);
					if(elements != null) {
						this.currentTileId = tileID;
						this.currentTilePage = tilePage;
						this.screen.tileButtons(elements);
						if(isEnterAction) {
							this.screen.deviceCommand("30");
						}
					}
				}
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileAction: " + e);
		}
	}
		

	protected void processSmartTileRequest4(int tileID, int tilePage) {

		ArrayList elements = null;
		
		try {
			
			// This always uses the loader, whatever the screen version, and always sends "30" on
			// success.
			elements = SmartTileLoader.getInstance().getElements(tileID, tilePage, this.screen.getRowCount(), this.screen.getDisplayWidth(), logger);
			if(elements != null) {
				this.currentTileId = tileID;
				this.currentTilePage = tilePage;
				this.screen.tileButtons(elements);
				this.screen.deviceCommand("30");
			} else {
				logger.send_to_log("processSmartTileRequest() did not find tileID " + tileID 
						+ ", tilePage " + tilePage);
			}

		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
		}
	}
	
	

	protected void showTileFromMnemonic(String mnemonic, boolean isURL) {

		logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + mnemonic);
			
		try {
			
			// Both mnemonic forms share the "[tile_show " prefix after this replace.
			String newMnemonic = mnemonic.replace("tile_refresh", "tile_show");
			// parameters between the "[tile_show " prefix and the closing bracket
			String parameters = newMnemonic.substring(11, newMnemonic.length() - 1);
			
			// find parameter with one or two parts
			if (parameters.contains(",")) {
				// split drops trailing empty parts, so "5," gives one part and is reported as a
				// syntax error.
				String[] mnemonicVector = parameters.split(",");

				if (mnemonicVector.length == 2) {
					try {
						int tileID = this.currentTileId;
						// An empty ID, as in "[tile_show ,2]", reuses the current tile ID.
						if (!mnemonicVector[0].equals("")) {
						  tileID = Integer.parseInt(mnemonicVector[0].trim());
						}
						int tilePage = Integer.parseInt(mnemonicVector[1].trim());

						if (tileID > 0) {
							processSmartTileAction(1, tileID, tilePage, isURL);							
							logger.send_to_log("processSmartTileShowID() has processed a [tile_show " 
														+ tileID + "," + tilePage + "] mnemonic.");
						} else {
							logger.send_to_log("processSmartTileShowID() has found ID = 0 in the"
														+ " [tile_show id,page] mnemonic: " + newMnemonic);
						}
					} catch (Exception ex) {
						logger.send_to_log("processSmartTileShowID() has found a number format error"
								+ " in the [tile_show id,page] mnemonic: "
								+ newMnemonic);
					}
				} else {
					logger.send_to_log("processSmartTileShowID() has found a syntax error in the "
							+ "[tile_show id,page] mnemonic: " + newMnemonic);
				}
			// only one part in the parameter
			} else {

				try {
					// This part is not trimmed, so surrounding spaces make it a number format
					// error.
					int tileID = Integer.parseInt(parameters);
					if (tileID > 0) {
						showTile(1, tileID);
						logger.send_to_log("processSmartTileShowID() has processed a "
								+ "[tile_show " + tileID + "] mnemonic.");
					} else {
						logger.send_to_log("processSmartTileShowID() has found ID = 0 in the "
								+ "[tile_show id] mnemonic: " + newMnemonic);
					}
				} catch (Exception ex) {
					logger.send_to_log("processSmartTileShowID() has found a number format error "
							+ "in the [tile_show id] mnemonic: " + newMnemonic);
				}
			}
			
		} catch (Exception e) {
			logger.system_out_write("TalteLor Session Exception in processSmartTileShowID: " + e);
		}
		
	}

	// process ssh prompts to obtain entry by user for parms receved in the call
	private String[] processInteractive(Object[] parms)
	{
		int matchlen;
		int col;
		int timeout = settings.getInactivityTimeout();
		try
		{
			// display smart tiles if any
			if (settings.getSshSmartTiles().length() > 0 && !modified)
			{
				showTileFromMnemonic("[tile_show " + settings.getSshSmartTiles() + "]", false);
				modified = true;
			}
			boolean forceDefault = false;
			String startupScript = "";
			if (!settings.isSshEnforceKeyboardInteractive())
			{
				// check for prot::vt startup script first
				startupScript = connection.getStartupScriptVt();
				if (startupScript.length() == 0)
				{
					startupScript = settings.getStartupScript();
					forceDefault = true;
				}
			}
			// try to obtain a header before we start
			String sshHeader = "SSH Authentication";
			if (parms == null || parms.length < 1 || !(parms[0] instanceof String)
					|| ((String) parms[0]).length() <= 0)
			{
				sshHeader = "SSH Authentication";
			}
			else
			{
				sshHeader = ((String) parms[0]).trim();
			}
			int i = 0;
			int j;
			String[] answers;
			String[] prompts;
			boolean[] echos;
			if (parms == null || parms.length < 5)
			{
				prompts = new String[0];
				echos = new boolean[0];
				answers = new String[0];
			}
			else
			{
				// there are one or more prompts in parms, set up the arrays
				i = (parms.length - 3) / 2;
				prompts = new String[i];
				echos = new boolean[i];
				answers = new String[i];
				for (j = 0; j < i; j++)
				{
					echos[j] = ((Boolean) parms[3 + (j * 2) + 1]).booleanValue();
					prompts[j] = (String) parms[3 + (j * 2)];
				}
			}
			if (prompts.length == 0)
				return answers; // no prompts
			String stringResult = "";
			j = 0;
			String remainderScript;
			// try to use a startup script if one is available
			if (i > 0 && startupScript.length() > 0)
			{
				startupScript = EspUtility.processSubstitutions(startupScript, screen.getHostName().trim(),
						screen.getUserId(), screen.getMacAddress(), screen.getClientLocalIp(),
						screen.getDeviceId(), screen.getDeviceModel(), logger, macroList);
				// process until script is exhausted or we used up all prompts
				do
				{
					// get the next script segment
					int len = 0;
					// and set the remainder
					String scriptLine = "";
					matchlen = startupScript.indexOf("[enter]");
					if (matchlen >= 0)
					{
						scriptLine = startupScript.substring(0, matchlen);
						len = 7;
						if (startupScript.length() > matchlen + len)
							remainderScript = startupScript.substring(matchlen + len);
						else
							remainderScript = "";
					}
					else
					{
						scriptLine = startupScript;
						remainderScript = "";
					}
					// now remove all delay directives from the answer
					int k;
					do
					{
						k = scriptLine.indexOf("[delay]");
						if (k >= 0)
						{
							matchlen = k + 7;
							if (scriptLine.length() > matchlen)
								scriptLine = scriptLine.substring(0, k) + scriptLine.substring(matchlen);
							else
								scriptLine = scriptLine.substring(0, k);
						}
					} while (k >= 0);
					// now remove all long_delay directives from the answer
					do
					{
						k = scriptLine.indexOf("[long_delay]");
						if (k >= 0)
						{
							matchlen = k + 12;
							if (scriptLine.length() > matchlen)
								scriptLine = scriptLine.substring(0, k) + scriptLine.substring(matchlen);
							else
								scriptLine = scriptLine.substring(0, k);
						}
					} while (k >= 0);
					// setup the startup script for the next round
					if (forceDefault)
						settings.setStartupScript(remainderScript);
					else
						connection.setStartupScriptVt(remainderScript);
					// add the answer to the array
					answers[j++] = scriptLine;
					startupScript = remainderScript;
				} while (j < i && remainderScript.length() != 0);
			}
			if (j >= i)
				return answers; // used up all prompts
			// otherwise end processing but retain the remainder of the script
			// get screen width
			int screenWidth = screen.getDisplayWidth();
			int row;
			boolean active;
			String displayString;
			char key = (char) 0;
			screen.clearScreen();
			screen.sendXYPrint(0, 0, "TalteLor", 2);
			screen.sendXYPrint(0, 1, sshHeader, 2);
			do
			{
				row = 3 + (prompts[j].length() / screenWidth);
				if ((prompts[j].length() % screenWidth) > 0)
					row++;
				// check for newlines in the string
				String[] parts = prompts[j].split("\n");
				if (parts.length == 1)
				{
					col = 0;
					screen.sendXYPrint(col, 3, prompts[j], 5);
				}
				else
				{
					row = 3;
					col = 0;
					for (int parti = 0; parti < parts.length; parti++)
					{
						screen.sendXYPrint(col, row, parts[parti], 5);
						row += (parts[parti].length() / screenWidth);
						if ((parts[parti].length() % screenWidth) > 0)
							row++;
					}
				}
				stringResult = answers[j];
				// show the current answer in the input field
				if (stringResult == null)
					stringResult = "";
				active = true;
				while (active)
				{
					displayString = null;
					if (stringResult.length() == 0)
					{
						// set an empty input field
						screen.sendXYPrintC(0, row, " ", 5, col, row, 1);
					}
					else
					{
						if (echos[j])
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = stringResult;
								screen.sendXYPrintC(0, row, displayString, 5, col + displayString.length(), row, 1);
							}
							else
							{
								displayString = StringUtil.right(stringResult, screenWidth - 1);
								screen.sendXYPrintC(0, row, displayString, 5, col + screenWidth, row, 1);
							}
						}
						else
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = StringUtil.repeat('*', stringResult.length());
								screen.sendXYPrintC(0, row, displayString, 5, col + displayString.length(), row, 1);
							}
							else
							{
								displayString = StringUtil.repeat('*', screenWidth - 1);
								screen.sendXYPrintC(0, row, displayString, 5, col + screenWidth - 1, row, 1);
							}
						}
					}
					key = (char) 0;
					screen.processDeviceInput(timeout * 1000);
					int event = screen.getInputType();
					if (event == 2)
					{
						// complete input replaces the answer
						stringResult = screen.getCommand();
						break;
					}
					else if (event == 0)
					{
						// single character
						key = screen.readChar();
						if (Character.isISOControl(key))
						{
							// text control key pressed. Check for a few special
							// processes
							if (key == '\b' || key == '\u007f')
							{
								// handle backspace
								if (stringResult.length() > 0)
									stringResult = stringResult.substring(0, stringResult.length() - 1);
							}
							else if (key == '\r' || key == '\n' || (key == '\u0009' && row == 3))
							{
								// submit this page
								if (stringResult.length() <= 0)
									continue;
								active = false;
							}
							else if (key == '\u001B')
								active = false;
						}
						else
						{
							// append the character to the string
							stringResult += key;
						}
					}
					else if (event == 1)
					{
						// mnemonic input
						String command = screen.getCommand();
						if (command.startsWith("[hex ") || command.startsWith("[uni "))
						{
							command = EspUtility.processSubstitutions(command, screen.getHostName().trim(),
									screen.getUserId(), screen.getMacAddress(), screen.getClientLocalIp(),
									screen.getDeviceId(), screen.getDeviceModel(), logger, macroList);
						}
						if (command.equals("[renegotiate]") || command.equals("[redisplay]"))
						{
							if (command.equals("[renegotiate]"))
							{
								// read and process the pending input
								processCustomMnemonics4(screen.getCommand());
								// update the terminal width and height in the
								// connection, also resize the screen
								connection.setTerminalHeight(screen.getRowCount());
								connection.setTerminalWidth(screen.getDisplayWidth());
								screen.setPsSize(screen.getDisplayWidth(), screen.getRowCount());
							}
							// redraw this screen
							screen.clearScreen();
							screen.sendXYPrint(0, 0, "TalteLor", 2);
							screen.sendXYPrint(0, 1, sshHeader, 2);
							screen.sendXYPrint(0, 3, prompts[j], 5);
						}
						else if (command.equals("[enter]"))
						{
							// submit this page
							if (stringResult.length() <= 0)
								continue;
							active = false;
						}
						else if (command.equals("[device-exit]"))
						{
							// exit this device
							key = '\u001B';
							active = false;
						}
						else if (command.startsWith("[tile_"))
						{
							processCustomMnemonics4(command);
						}
						else if (command.length() == 1)
						{
							if (!Character.isISOControl(command.charAt(0)))
								stringResult += command.charAt(0);
						}
						else if (command.equals("[backspace]"))
						{
							if (stringResult.length() > 0)
								stringResult = stringResult.substring(0, stringResult.length() - 1);
						}
					}
				}
				if (key == '\u001B')
				{
					if (j == 0)
					{
						answers[0] = "{RESET}";
						return answers;
					}
					else
					{
						j--;
					}
				}
				else
				{
					// store the answer and advance to the next prompt
					answers[j] = stringResult;
					j++;
					if (j >= i)
						return answers;
				}
			} while (true);
		} // end of try
		catch (SocketTimeoutException e)
		{
			logger.send_to_log(
					"TalteLor Session SocketTimeoutException in processSSHInteractive: " + e.toString());
			if (timeout > 0)
			{
				logger.send_to_log("Session for " + screen.getHostName()
						+ " has encountered an inactivity timeout of " + timeout
						+ " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning",
						"The session for " + screen.getHostName()
								+ " has been terminated by TalteLor due to inactivity.",
						"The session encountered an inactivity timeout of " + timeout
								+ " seconds and the session has been terminated.");
			}
			String[] answers = new String[1];
			answers[0] = "{RESET}";
			return answers;
		} // end of catch
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Session: Exception in processSSHInteractive() - " + e);
			return new String[1];
		} // end of catch
	} // end of processInteractive

	// process ssh logon screens to pass userid and password in response
	private boolean processLogon(boolean needID, boolean needPassword)
	{
		int matchlen;
		int col;
		String userid = "";
		String password = "";
		boolean success = false;
		int timeout = settings.getInactivityTimeout();
		try
		{
			boolean forceDefault = false;
			int screenWidth = screen.getDisplayWidth() - 4;
			// check for prot::vt startup script first
			String startupScript = connection.getStartupScriptVt();
			if (startupScript.length() == 0)
			{
				startupScript = settings.getStartupScript();
				forceDefault = true;
			}
			if (startupScript.length() > 0)
			{
				try
				{
					if ((needID && getSavedTitle().length() == 0)
							|| (needPassword && getSavedMessage().length() == 0))
					{
						startupScript = EspUtility.processSubstitutions(startupScript, screen.getHostName().trim(),
								screen.getUserId(), screen.getMacAddress(), screen.getClientLocalIp(),
								screen.getDeviceId(), screen.getDeviceModel(), logger, macroList);
						String answer = "";
						String nextScript = "";
						// try to find the first substring up to "[enter]"
						matchlen = startupScript.indexOf("[enter]");
						if (matchlen >= 0)
						{
							success = true;
							answer = startupScript.substring(0, matchlen);
							if (startupScript.length() > matchlen + 7)
								nextScript = startupScript.substring(matchlen + 7);
						}
						else
						{
							answer = startupScript;
						}
						// now remove all delay directives from the answer
						int k;
						do
						{
							k = answer.indexOf("[delay]");
							if (k >= 0)
							{
								matchlen = k + 7;
								if (answer.length() > matchlen)
									answer = answer.substring(0, k) + answer.substring(matchlen);
								else
									answer = answer.substring(0, k);
							}
						} while (k >= 0);
						// now remove all long_delay directives from the answer
						do
						{
							k = answer.indexOf("[long_delay]");
							if (k >= 0)
							{
								matchlen = k + 12;
								if (answer.length() > matchlen)
									answer = answer.substring(0, k) + answer.substring(matchlen);
								else
									answer = answer.substring(0, k);
							}
						} while (k >= 0);
						// if we obtained an answer then store userid or
						// password as indicated
						if (answer.length() >= 1)
						{
							if (needID)
								userid = answer;
							else if (needPassword)
								password = answer;
						}
						// setup the startup script for the next round
						if (forceDefault)
							settings.setStartupScript(nextScript);
						else
							connection.setStartupScriptVt(nextScript);
					} // end of if any areas are not filled in
				} // end of try
				catch (Exception ex)
				{
					logger.system_out_write("TalteLor Session: Exception in processSSHLogon() during script processing - " + ex);
				} // end of catch
			} // end of if script len > 0
			// fall back to logon prompts if script processing did not obtain an answer
			if (!success)
			{
				// display smart tiles if any
				if (settings.getSshSmartTiles().length() > 0 && !modified)
				{
					showTileFromMnemonic("[tile_show " + settings.getSshSmartTiles() + "]", false);
					modified = true;
				}
				boolean active;
				String stringResult;
				String displayString;
				char key;
				screen.clearScreen();
				screen.sendXYPrint(0, 0, "TalteLor", 2);
				screen.sendXYPrint(0, 1, "SSH Logon", 2);
				col = 3;
				if (needID)
				{
					screen.sendXYPrint(0, col, "ID: " + userid, 1);
					stringResult = userid;
				}
				else
				{
					// no user id needed
					// but display it for instructional purposes
					screen.sendXYPrint(0, col, "ID: " + getSavedTitle(), 1);
					col++;
					screen.sendXYPrint(0, col, "PW: " + password, 1);
					stringResult = password;
				}
				active = true;
				while (active)
				{
					displayString = null;
					if (stringResult.length() == 0)
					{
						// set an empty input field
						screen.sendXYPrintC(4, col, " ", 5, 4, col, 1);
					}
					else
					{
						if (col != 4)
						{
							// display entered userid
							if (stringResult.length() < screenWidth)
								displayString = stringResult;
							else
								displayString = StringUtil.right(stringResult, screenWidth - 1);
							screen.sendXYPrintC(4, col, displayString, 5, 4 + displayString.length(), col, 1);
						}
						else
						{
							if (stringResult.length() < screenWidth)
							{
								displayString = StringUtil.repeat('*', stringResult.length());
								screen.sendXYPrintC(4, col, displayString, 5, 4 + stringResult.length(), col, 1);
							}
							else
							{
								displayString = StringUtil.repeat('*', screenWidth - 1);
								screen.sendXYPrintC(4, col, displayString, 5, 3 + screenWidth, col, 1);
							}
						}
					}
					key = (char) 0;
					screen.processDeviceInput(timeout * 1000);
					int event = screen.getInputType();
					if (event == 2)
						// complete input replaces the entry
						stringResult = screen.getCommand();
					else if (event == 0)
					{
						// single character
						key = screen.readChar();
						if (Character.isISOControl(key))
						{
							// text control key pressed. Check for a few special
							// processes
							if (key == '\b' || key == '\u007f')
							{
								// handle backspace
								if (stringResult.length() > 0)
									stringResult = stringResult.substring(0, stringResult.length() - 1);
								continue;
							}
							else if (key == '\r' || key == '\n' || (key == '\u0009' && col == 3))
							{
								// submit this page
								if (stringResult.length() <= 0)
									continue;
							}
							else if (key != '\u001B')
								continue;
						}
						else
						{
							// append the character to the string
							stringResult += key;
							continue;
						}
					}
					else if (event == 1)
					{
						// mnemonic input
						String command = screen.getCommand();
						if (command.startsWith("[hex ") || command.startsWith("[uni "))
						{
							command = EspUtility.processSubstitutions(command, screen.getHostName().trim(),
									screen.getUserId(), screen.getMacAddress(), screen.getClientLocalIp(),
									screen.getDeviceId(), screen.getDeviceModel(), logger, macroList);
						}
						if (command.equals("[renegotiate]") || command.equals("[redisplay]"))
						{
							if (command.equals("[renegotiate]"))
							{
								// read and process the pending input
								processCustomMnemonics4(screen.getCommand());
								// update the terminal width and height in the
								// connection, also resize the screen
								connection.setTerminalHeight(screen.getRowCount());
								connection.setTerminalWidth(screen.getDisplayWidth());
								screen.setPsSize(screen.getDisplayWidth(), screen.getRowCount());
							}

							// redraw this screen
							screen.clearScreen();
							screen.sendXYPrint(0, 0, "TalteLor", 2);
							screen.sendXYPrint(0, 1, "SSH Logon", 2);
							col = 3;
							if (needID)
							{
								screen.sendXYPrint(0, col, "ID: " + userid, 1);
								stringResult = userid;
								continue;
							}
							// no user id needed
							// but display it for instructional purposes
							screen.sendXYPrint(0, col, "ID: " + getSavedTitle(), 1);
							screen.sendXYPrint(0, 4, "PW: " + password, 1);
							stringResult = password;
							col = 4;
							continue;
						}
						else if (command.equals("[enter]"))
						{

							// submit this page
							if (stringResult.length() <= 0)
								continue;
						}
						else if (command.equals("[device-exit]"))
							// exit this device
							key = '\u001B';
						else if (command.startsWith("[tile_"))
						{
							processCustomMnemonics4(command);
							continue;
						}
						else if (command.length() == 1)
						{
							if (!Character.isISOControl(command.charAt(0)))
								stringResult += command.charAt(0);
							continue;
						}
						else
						{
							if (command.equals("[backspace]") && stringResult.length() > 0)
								stringResult = stringResult.substring(0, stringResult.length() - 1);
							continue;
						}
					}
					else
						continue;
					if (key == '\u001B')
					{
						if (col == 3)
							return false;
						else if (needID)
							// step back to the user id row
							col--;
						else
							return false;
					}
					else
					{
						// store the userid and advance to the next prompt
						// or finish processing as directed
						if ((col >= 4))
						{
							password = stringResult;
							active = false;
							success = true;
						}
						else
						{
							userid = stringResult;
							col++;
							if (!needPassword)
							{
								active = false;
								success = true;
							}
						}
					}
				} // end of while active
			} // end of if success
			if (success)
			{
				if (needID)
					setSessionLabel(userid);
				if (needPassword)
					setSessionTitle(password);
			}
		} // end of try
		catch (SocketTimeoutException e)
		{
			logger.send_to_log("TalteLor Session SocketTimeoutException in processSSHLogon: " + e.toString());
			if (timeout > 0)
			{
				logger.send_to_log("Session for " + screen.getHostName()
						+ " has encountered an inactivity timeout of " + timeout
						+ " seconds. This session is being terminated by TalteLor due to inactivity.");
				logger.alert_write("warning",
						"The session for " + screen.getHostName()
								+ " has been terminated by TalteLor due to inactivity.",
						"The session encountered an inactivity timeout of " + timeout
								+ " seconds and the session has been terminated.");
			}
		} // end of catch
		catch (Exception e)
		{
			logger.system_out_write("TalteLor Session: Exception in processSSHLogon() - " + e);
		} // end of catch
		return success;
	} // end of processLogon

	// method to check for autostart macros and play for protocol
	// given
	private boolean sendStartupScript()
	{
		// don't accidentally send to closed session
		if (screen.isInactive())
			return false;
		String connectType;
		String startupScript = "";
		boolean sent = false;
		// set starupScript based on connectType
		connectType = settings.getEmulation();
		if (connectType.equals("5250"))
			startupScript = connection.getStartupScript5250();
		else if (connectType.startsWith("VT"))
			startupScript = connection.getStartupScriptVt();
		else if (connectType.equals("3270"))
			startupScript = connection.getStartupScript3270();
		if (startupScript != null && startupScript.length() > 0)
		{
			parseScript4(connectType, startupScript);
			sent = true;
		}
		// otherwise fall back to the host's startup script
		if (!sent)
		{
			startupScript = settings.getStartupScript();
			if (startupScript != null && startupScript.length() > 0)
			{
				parseScript4(connectType, startupScript);
				sent = true;
			}
		}
		return sent;
	} // end of sendStartupScript

	// method to tokenize and parse a script and send to host
	private void parseScript4(String connectType, String script)
	{
		String segment;
		int position = -1;
		int waitTime = 0;
		try
		{
			// try to apply any substitutions to the startup script
			script = EspUtility.processSubstitutions(script, screen.getHostName().trim(), screen.getUserId(),
					screen.getMacAddress(), screen.getClientLocalIp(), screen.getDeviceId(),
					screen.getDeviceModel(), logger, macroList);

			// expand session variables in the script
			script = screen.substituteUserVariables(script);

			logger.send_to_log(
					"parseScript() is processing " + connectType + " script of " + script.length() + " characters");
			do
			{
				position = script.indexOf("delay]");
				if (position >= 1)
				{
					segment = StringUtil.left(script, position);
					if (segment.length() >= 1)
					{
						if (segment.endsWith("["))
						{
							waitTime = 100;
							segment = StringUtil.left(script, position - 1);
						}
						else if (segment.endsWith("[long_"))
						{
							waitTime = 1000;
							segment = StringUtil.left(script, position - 6);
						}
					}
					script = StringUtil.right(script, script.length() - position - 6);
					if (segment.length() > 0)
					{
						logger.send_to_log("parseScript() is sending " + connectType + " script segment of "
								+ segment.length() + " characters to host.");
						presentationSpace.SendKeys(segment);
						screen.sendPoll(1);
					}
					logger.send_to_log("parseScript() is waiting " + waitTime + " milliseconds");
					try
					{
						Thread.sleep(waitTime);
					} // end of try
					catch (Exception e)
					{
						// ignore exception
					} // end of catch
					screen.sendPoll(1);
				}
			} while (position >= 1);
			if (script.length() > 0)
			{
				logger.send_to_log("parseScript() is sending " + connectType + " script of " + script.length()
						+ " characters to host.");
				presentationSpace.SendKeys(script);
				screen.sendPoll(1);
			}
		} // end of try
		catch (ECLErr e)
		{
			logger.system_out_write("TalteLor Session ECL Error in parseScript(): " + e);
			logger.alert_write("warning", "Parse Script Error",
					"Probable syntax error in Script for Host " + connectType);
		} // end of catch
	} // end of parseScript4
    
    /**
     * Sends the text between bracket tags to the host and acts on each tag. Returns the text left
     * unsent, or "" when a force tag ended it or the rest went to an [inputloc] position.
     */
    protected String parseVoiceScript4(String script, boolean pendingkeys) {
    try {
        logger.send_to_log("parseVoiceScript() is processing script '" + script + "'");
        int balance = 0;
        int strpos  = -1;
        int inputrow    = 0;
        int inputcolumn  = 0;
        String tmpstr = "";
        int handled = 0;
        boolean sentScript = false;
        int delay       = 0;
        // Each pass handles at most one tag, checked in the order [delay], [inputloc ],
        // [reset_host_cursor], [cursor ], and the loop repeats until a pass finds none. [delay] is
        // always looked for first, so every delay in the script is consumed before any other tag.
        do {
            // This tag is honoured only at the very start of the remaining script. The script is
            // returned with the tag still in it, and nothing more is sent.
            if(script.startsWith("[defer_recognition]")) {
                //ignore all previous attempts at recognition till next PS Event
                logger.send_to_log("parseVoiceScript() is deferring recognition to next PS Event.");
                controller.setQueued(true);
                tmpstr = "";
                return script;
            }
            handled = 0;
            strpos = script.indexOf("[delay]");
            if (strpos >= 0) {
                handled = 1;
                tmpstr = StringUtil.left(script, strpos);
                // 7 is the length of "[delay]". This drops the tag together with the text before
                // it, which was sent above.
                script = StringUtil.right(script, script.length() - strpos - 7);
                if (tmpstr.length() > 0) {
                    logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to host.");
                    presentationSpace.SendKeys(tmpstr);
                }
                logger.send_to_log("parseVoiceScript() is waiting 100 milliseconds.");
                try { Thread.sleep(100); } catch (Exception e) {}
            }
            
            strpos = -1;
            if(handled==0)
                strpos = script.indexOf("[inputloc ");
            if (strpos >= 0) {
                handled = 1;
                tmpstr = StringUtil.left(script, strpos);
                if (tmpstr.length() > 0) {
                    if (inputrow == 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to host.");
                        presentationSpace.SendKeys(tmpstr);
                    } else {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to Row " + inputrow + ", Column " + inputcolumn);
                        presentationSpace.SendKeys(tmpstr, inputrow, inputcolumn);
                    }
                    // Each segment sent is followed by a brief poll of the device.
                    if (pendingkeys) 
                        screen.sendPoll(1);
                    sentScript = true;
                }
                
                inputrow    = 0;
                inputcolumn  = 0;
                // 10 is the length of "[inputloc ". If there is no comma after at least one
                // character, row and column stay 0 and the tag is rejected below.
                script = StringUtil.right(script, script.length() - strpos - 10);
                int comma = script.indexOf(',');
                if (comma >= 1) {
                    inputrow   = Integer.parseInt(StringUtil.left(script, comma).trim());
                    int rbrace = script.indexOf(']');
                    if (rbrace  >= 1) {
                        inputcolumn = Integer.parseInt(StringUtil.mid(script, comma + 1, rbrace - comma - 1).trim());
                        script  = StringUtil.right(script, script.length() - rbrace - 1);
                    }
                }
                // getRows() serves as the row count here, as it does for the screen size
                // in resendFullScreen4.
                if ((inputrow >= 1) && (inputrow <= controller.getRows()) && (inputcolumn >= 1) && (inputcolumn <= controller.getCols())) {
                    logger.send_to_log("parseVoiceScript() will send next input to row " + inputrow + ", column  " + inputcolumn);
                    // A valid [inputloc r,c] becomes a leading [cursor r,c] tag, so the next pass
                    // moves the cursor first. inputrow and inputcolumn stay set, so the text
                    // before the next tag is sent to that position.
                    script  = "[cursor " + inputrow + "," + inputcolumn + "]" + script;
                } else {
                    logger.send_to_log("parseVoiceScript() INVALID next input row " + inputrow + ", column  " + inputcolumn + " is ignored");
                    inputrow    = 0;
                    inputcolumn  = 0;
                }
            }
            
            strpos = -1;
            if(handled==0)
                strpos = script.indexOf("[reset_host_cursor]");
            if (strpos >= 0) {
                handled = 1;
                tmpstr = StringUtil.left(script, strpos);
                // 19 is the length of "[reset_host_cursor]". The tag is replaced in place, so the
                // text before it is kept for the [cursor] pass.
                script = StringUtil.right(script, script.length() - strpos - 19);
                ScreenRecognizer2.ScreenReformat.ScreenInputField op = controller.getCurrentFieldInfo();
                if (op != null) {
                    int setrow   = op.getRow();
                    int setcolumn = op.getColumn();
                    logger.send_to_log("parseVoiceScript() is resetting host cursor to position to Row " + setrow + ", Column " + setcolumn);
                    script  = tmpstr + "[cursor " + setrow + "," + setcolumn + "]" + script;
                } else {
                    logger.send_to_log("parseVoiceScript() is ignoring [reset_host_cursor] for non-reformatted screen/field.");
                    script  = tmpstr + script;
                }
            }
            
            strpos = -1;
            if(handled==0)
                strpos = script.indexOf("[cursor ");
            if (strpos >= 0) {
                handled = 1;
                int setrow   = 0;
                int setcolumn = 0;
                tmpstr = StringUtil.left(script, strpos);
                if (tmpstr.length() > 0) {
                    if (inputrow == 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to host.");
                        presentationSpace.SendKeys(tmpstr);
                    } else {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to Row " + inputrow + ", Column " + inputcolumn);
                        presentationSpace.SendKeys(tmpstr, inputrow, inputcolumn);
                        inputrow    = 0;
                        inputcolumn  = 0;
                    }
                    if (pendingkeys)
                        screen.sendPoll(1);
                    sentScript = true;
                }
                // 8 is the length of "[cursor ".
                script = StringUtil.right(script, script.length() - strpos - 8);
                int comma = script.indexOf(',');
                if (comma >= 1) {
                    setrow   = Integer.parseInt(StringUtil.left(script, comma).trim());
                    int rbrace = script.indexOf(']');
                    if (rbrace  >= 1) {
                        setcolumn = Integer.parseInt(StringUtil.mid(script, comma + 1, rbrace - comma - 1).trim());
                        script  = StringUtil.right(script, script.length() - rbrace - 1);
                    }
                }
                // validate row is within screen
                if ((setrow >= 1) && (setrow <= controller.getRows()) && (setcolumn >= 1) && (setcolumn <= controller.getCols())) {
                    logger.send_to_log("parseVoiceScript() is moving cursor to Row " + setrow + ", Column  " + setcolumn);
                    screen.setCursorColumn(setcolumn);
                    screen.setCursorRow(setrow);
                    controller.moveMouse(presentationSpace, false);
                    logger.send_to_log("parseVoiceScript() is waiting 100ms.");
                    pause(100);
                } else
                    logger.send_to_log("parseVoiceScript() INVALID cursor row " + setrow + ", column  " + setcolumn + " is ignored");
            }
        } while (handled==1);
        // Force tags count only at the end of the script. When both are present,
        // [force_recognition] wins because it is searched first.
        if (script.endsWith("[force_recognition]") || script.endsWith("[force_reformat]")) {
            boolean isreformat = false;
            strpos = script.indexOf("[force_recognition]");
            if (strpos >= 0) {
                // [force_recognition] in text
                logger.send_to_log("parseVoiceScript() is processing a [force_recognition]");
                tmpstr = StringUtil.left(script, strpos);
                isreformat = false;
            } else {
                logger.send_to_log("parseVoiceScript() is processing a [force_reformat]");
                strpos = script.indexOf("[force_reformat]");
                isreformat = true;
                tmpstr = StringUtil.left(script, strpos);
            }
            
            script = "";
            if (tmpstr.length() > 0) {
                logger.send_to_log("parseVoiceScript() is sending script segment '" + tmpstr + "' to host before the force.");
                presentationSpace.SendKeys(tmpstr);
                sentScript = true;
            }
            // The pause also covers segments that earlier passes of the loop sent.
            if (sentScript) {
                logger.send_to_log("parseVoiceScript() is waiting 100ms. for previous script to settle.");
                pause(100);
            }
            logger.send_to_log("parseVoiceScript() is forcing screen recognition and ending.");
            controller.processForcedRecognition(isreformat);
            script = "";
        } else if (inputrow > 0) {
            if (script.length() > 0) {
                logger.send_to_log("parseVoiceScript() is sending remaining script '" + script + "' to Row " + inputrow + ", Column " + inputcolumn);
                presentationSpace.SendKeys(script, inputrow, inputcolumn);
                script = "";
            }
        }
    } catch (ECLErr e) {
        logger.system_out_write("TalteLor Session ECL Error in parseVoiceScript(): " + e);
    } catch (Exception e) {
        logger.system_out_write("TalteLor Session Exception in parseVoiceScript(): " + e);
    } finally {
        // The return in finally also ends the method after a caught exception, for example a
        // non-numeric row in a tag. In that case the caller gets whatever script remained
        // unprocessed when it failed.
        return (script);
    }
    }
    
    
    // Loads the keyboard map, preferring the device group alternate, then the telnet host alternate, then the original.
    protected void reloadKeyboard(String original_keyboard) {
        // tryagain becomes true only if an alternate map actually loaded, with isAutoLoad() used
        // as the success flag. If it stays false, the original keyboard is tried.
        boolean tryagain = false;
        if (connection.findAlternateKeyboard(original_keyboard,settings.getEmulation())) {
            logger.send_to_log("Reload Keyboard: Trying Device Group Alternate Device Info...");
            barcodeValidator.loadKeys(connection.getAlternateKeyboard2(), connection.getAlternateKeyboardName());
            tryagain = barcodeValidator.isAutoLoad();
            if (!tryagain)
                logger.send_to_log("Reload Keyboard: Device Group Alternate Keyboard Map Not Found.");
        } else if (settings.selectAlternateKeyboard(original_keyboard,settings.getEmulation())) {
            logger.send_to_log("Reload Keyboard: Trying Telnet Host Alternate Device Info...");
            barcodeValidator.loadKeys(settings.getAlternateDevice(), settings.getAlternateEmulation());
            tryagain = barcodeValidator.isAutoLoad();
            if (!tryagain)
                logger.send_to_log("Reload Keyboard: Telnet Host Alternate Keyboard Map Not Found.");
        }
        
        if (!tryagain) {
            logger.send_to_log("Reload Keyboard: Trying Original Device Info...");
            barcodeValidator.loadKeys(original_keyboard, settings.getEmulation());
            if (!barcodeValidator.isAutoLoad())
                logger.send_to_log("Reload Keyboard: Original Info Keyboard Map No Longer Exists. Retaining Last Keyboard Map.");
        }
        // reload TapSpots too
        barcodeValidator.loadTapSpots(settings.getTapSpots(), settings.getEmulation());
    }
    
    
    
    // fetches the default device type from the session
    protected void reloadKeyboardFromSession() {
        String original_keyboard = screen.getDeviceModel();
        reloadKeyboard(original_keyboard);
    }
    
    
    /**
     * The mode flags take precedence in the order scannerTestRunning, keyboardTestRunning, tapSpotTestRunning. In any
     * of these modes, no host screen is refreshed.
     */
    protected void resendFullScreen4(boolean refreshRecognition, boolean onlyRefreshInitialResponse, boolean clearBuffer) {
        logger.send_to_log("resendFullScreen() is raising thisPSListener.refreshCurrentScreen(thisPS)");
        if (controller != null) {
            // update device info without a reconnect.
            connection.setTerminalHeight(screen.getRowCount());
            connection.setTerminalWidth(screen.getDisplayWidth());
            
            // Color is used only when the device reports color and the connection allows it.
            controller.setRecognitionEnabled(screen.isColorEnabled() && connection.isAllowColor());
            controller.setRecognized(screen.isHostFlag());
            
            if (scannerTestRunning) {
                // alternate screen version menu
                runScannerTest4();
            }
            else if (keyboardTestRunning) {
                // full screen version menu
                runKeyboardTest();
            }
            else if (tapSpotTestRunning) {
                // tap spot editor
                runTapSpotTest4();
            }
            else {
                
                // If printing and a Print Started screen is up send its ABORT PRINT response.
                
                if (screen.getProtocolVersion() >= 6003 && connection.isPrintEnabled()) {
                    try {
                        // Check for print started.
                        int offset = presentationSpace.ConvertRowColToPos(connection.getPrintStartRow(), connection.getPrintStartCol()) - 1;
                        String search = connection.getPrintStartId();
                        // With 24 rows and 80 columns, this reads 1920 characters into a
                        // 1921-character buffer.
                        int capacity = controller.getCols() * controller.getRows();
                        char[] data = new char[capacity + 1];
                        presentationSpace.GetScreen(data, capacity, 1);
                        // The search text must fit inside the buffer before regionMatches is
                        // tried. An offset of 0, meaning row 1 column 1, never matches.
                        if (offset > 0 && offset < data.length - search.length() && new String(data).regionMatches(offset, search, 0, search.length())) {
                            String cancelAction = connection.getPrintCancelAction();
                            if (cancelAction.length() > 0) {
                                // host with Cancel Mnemonic
                                logger.send_to_log("resendFullScreen() detected a Printer Screen and is sending Print Cancel Mnemonic: '" + cancelAction + "' to host.");
                                presentationSpace.SendKeys(cancelAction);
                                // Only the cancel keys are sent on this call. Recognition reset
                                // and the redraw are skipped.
                                return;
                            }
                            // no Print Cancel Mnemonic defined
                            logger.send_to_log("resendFullScreen() detected a Printer Screen but there is no Cancel Mnemonic defined");
                        }
                    } catch(Exception e) { logger.system_out_write("TalteLor Session resendFullScreen() could not ConvertRowColToPos(" + connection.getPrintStartRow() + ", " + connection.getPrintStartCol() + ")"); }
                }
                
                
                if (refreshRecognition)
                    controller.resetRecognition();
                
                if (controller.hasReformattedFields()) {
                    // Passes onlyRefreshInitialResponse through as the refresh flag for
                    // reformatted screens.
                    controller.setRefreshEnabled(onlyRefreshInitialResponse);
                    controller.refreshCurrentScreen(presentationSpace);
                } else {
                    // update the current columns and emulation before processing unlocked screen at refresh.
                    screen.setPsSize(controller.getCols(), controller.getRows());
                    logger.send_to_log("----------------------------------------------------");
                    logger.send_to_log("resendFullScreen() is refreshing the current screen.");
                    controller.setFullRedraw(true);
                    controller.refreshCurrentScreen(presentationSpace);
                    controller.refreshOiaLine(oiaListener);
                }
            }
        }
    }

	/**
	 * Start the telnet/SSH host connection for this TalteLor session, or
	 * join the shared session.
	 * 
	 * @param host
	 *            Host connect name
	 * @param port
	 *            Host connect port number
	 * @param wsid
	 *            TalteLor device name/WSID
	 * @return true when the shared session was joined or the Comm Ready
	 *         status was reached
	 */
	private boolean startSessionTelnet(String host, String port, String wsid) {

		// Thread that connects the session in the background
		StartupThread starter = new StartupThread();

		// Suffix appended to the WSID when the WSID is not available
		String suffix = "A";

		Properties props = null;

		// True only for the emulation "VT-SSHv2"; it gates the Java version check, the SSH
		// properties and all prompt handling below.
		boolean sshCallback = settings.getEmulation().equals("VT-SSHv2");
		
		int trialNo = 1;

		long timeLast;
		int commStatus = 0;
		int commGood = 0;

		int cnt;
		
		try {
			if (screen.isSharedSession()) {
				if (screen.isPartnerFlag()) {
					logger.send_to_log("Joining Partner Telnet Session.");
				} else {
					logger.send_to_log("Starting Shared Telnet Session.");
				}

				// No connection is made for shared or partner sessions; the shared ECL session is
				// taken from the screen and applyCodePage runs on its properties.
				setSession(screen.getEclSession());

				applyCodePage(getEclSession().getProperties());
			} else {

				logger.send_to_log("Starting Telnet Session for " + host);
				
				screen.setTerminalType("TE-" + settings.getEmulation());

				// SSH is not supported on Java 1.2 and 1.3
				if (sshCallback) {
					String ver = System.getProperty("java.version");
					if (ver.startsWith("1.2") || ver.startsWith("1.3")) {
						// 9999 is the code used here and below when SSH cannot be provided.
						errorCode = 9999;
						return false;
					}
				}

				processGuiSetup();

				// Draw the simple startup screen
				screen.clearScreen();
				screen.sendXYPrint(0, 0, "TalteLor", 2);
				screen.sendXYPrint(0, 1, "Connecting to:", 1);
				screen.sendXYPrint(0, 2, settings.getHostName() + "...", 1);

				props = new Properties();
				props.setProperty("SESSION_HOST", host);
				props.setProperty("SESSION_HOST_PORT", port);
				props.setProperty("SESSION_NAME", wsid);

				// Only when HODVersionBase reports a version starting with "14" are the JSSE trust
				// store properties added.
				if (HODVersionBase.getVersionStringWithOutJava().startsWith("14")) { //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE_TYPE", "jks"); //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE", "CustomizedCAs.jks"); //$NON-NLS-1$
				props.setProperty("SESSION_SSL_JSSE_TRUSTSTORE_PASSWORD", "hodpwd"); //$NON-NLS-1$
				}

				// This pass runs before the defaults below, so they replace any same-named keys it
				// sets; the second pass, with false, runs after them, so its values are the ones
				// ECLSession receives.
				settings.applyProperties(props, screen
						.getDeviceId(), connection.getWorkstationId(), screen
						.getUserId(), screen.getSessionId(), screen
						.getDeviceId(), screen.getSessionName(), true);

				// The configured port replaces the port argument in props, while the proxy below
				// is still given the port argument; a non-numeric port makes parseInt throw, which
				// ends startup through the catch with false.
				props.setProperty("SESSION_HOST_PORT", settings
						.getPort(true));

				// Route the host connection through the local telnet proxy
				if (!settings.getTelnetProxy().equals("false")) {

					keepAliveTimer = new TelnetProxyThread(this,
							screen);

					// Proxy mode: "scrub" = 1, "both" = 2, otherwise 0
					if (settings.getTelnetProxy().equals("scrub")) {
						keepAliveTimer.setProxyMode(1);
					} else if (settings.getTelnetProxy().equals("both")) {
						keepAliveTimer.setProxyMode(2);
					} else {
						keepAliveTimer.setProxyMode(0);
					}

					keepAliveTimer.setHostName(host);
					keepAliveTimer.setHostPort(Integer.parseInt(port));

					cnt = keepAliveTimer.getClientPort();

					// Connect to the proxy's local port instead
					props.setProperty("SESSION_HOST", "127.0.0.1");
					props.setProperty("SESSION_HOST_PORT", Integer.toString(cnt));
					keepAliveTimer.start();
				}

				// VT session specific properties
				if (settings.getEmulation().startsWith("VT")) {
					props.setProperty("SESSION_TYPE", "3");

					if (settings.getEmulation().equals("VT100")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "3");
					} else if (settings.getEmulation().equals("VT220_7")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
					} else if (settings.getEmulation().equals("VT220_8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "2");
					} else if (settings.getEmulation().equals("VT420_7")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
					} else if (settings.getEmulation().equals("VT420_8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "2");
					} else if (settings.getEmulation().equals("VT52")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "4");
					} else if (settings.getEmulation().equals("VT-UTF8")) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "5");
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a VT-UTF8 Session.");
						screen.setEncoding("8859_1");
					} else if (sshCallback) {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "1");
						props.setProperty("SESSION_SECURITY_PROTOCOL",
							"SESSION_PROTOCOL_SSH");
						props.setProperty("userID", "");
						props.setProperty("userPassword", "");
					} else {
						props.setProperty("SESSION_VT_TERMINAL_TYPE", "3");
					}
				} // 5250 session specific properties
				else if (settings.getEmulation().equals("5250")) {
					props.setProperty("SESSION_TYPE", "2");

					if (settings.isSessionUnicode()) {
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a 5250 Unicode Session.");
						screen.setEncoding("8859_1");
					}

					if (!wsid.trim().equals("")) {
						logger.send_to_log("startSessionTelnet() using WSID " + wsid);
						props.setProperty("SESSION_WORKSTATION_ID", wsid);
					} else {
						logger.send_to_log("startSessionTelnet() using system supplied WSID");
					}
				} // Default session type
				else {
					props.setProperty("SESSION_TYPE", "1");
				}

				// 5250 screen size
				if (settings.getEmulation().startsWith("5250")) {
					if (settings.getSize().equals("27x132")) {
						props.setProperty("SESSION_PS_SIZE", "5");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} // 3270 screen size
				else if (settings.getEmulation().equals("3270")) {
					if (settings.getSize().equals("27x132")) {
						props.setProperty("SESSION_PS_SIZE", "5");
					} else if (settings.getSize().equals("43x80")) {
						props.setProperty("SESSION_PS_SIZE", "4");
					} else if (settings.getSize().equals("32x80")) {
						props.setProperty("SESSION_PS_SIZE", "3");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} // VT session specific properties
				else if (settings.getEmulation().startsWith("VT")) {
					if (!settings.getEmulation().equals("VT-UTF8") && settings.isSessionUnicode()) {
						logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for the 'Host Code Page Unicode Processing' emulation property.");
						screen.setEncoding("8859_1");
					}
					props.setProperty("separateFiles", "false");
					props.setProperty("printDestination", "false");

					String printFilePath = System.getProperty("user.dir")
							+ System.getProperty("file.separator") + "files"
							+ System.getProperty("file.separator") + "print"
							+ screen.getSessionId() + ".prn";

					props.setProperty("printFileName", printFilePath);

					try {
						File oldFile = new File(printFilePath);
						// Removes output left by an earlier job with the same print job id;
						// failures are ignored so startup goes on.
						oldFile.delete();
					} catch (Exception ignore) {
					}

					if (settings.getSize().equals("24x132")) {
						props.setProperty("SESSION_PS_SIZE", "6");
					} else {
						props.setProperty("SESSION_PS_SIZE", "2");
					}
				} else {
					props.setProperty("SESSION_PS_SIZE", "2");
				}

				props.setProperty("SESSION_QUIETMODE", "true");

				settings.applyProperties(props, screen
						.getDeviceId(), connection.getWorkstationId(), screen
						.getUserId(), screen.getSessionId(), screen
						.getDeviceId(), screen.getSessionName(), false);

				if (!screen.getCharsetName().equals("8859_1")) {
					logger.send_to_log("startSessionTelnet() using '"
							+ screen.getCharsetName()
							+ "' JRE Encoding for this session.");
				}

				eclSession = new ECLSession(props);
				CommEventHandler commHandler = new CommEventHandler();
				eclSession.RegisterCommEvent(commHandler, true);

				// Cleared before the startup thread connects so an error left from an earlier step
				// is not read as a failure of this connection.
				errorCode = 0;
				starter.start();

				Transport transport;
				transport = eclSession.getTransport();

				// Check that the JAR supports SSH
				try {
					// Only a library without getSSHIntf throws NoSuchMethodError; that is fatal
					// for VT-SSHv2 and ignored for other emulations.
					transport.getSSHIntf();
					backupUsed = true;
				} catch (NoSuchMethodError noSuchMethod) {

					if (sshCallback) {
						logger.send_to_log("startSessionTelnet() detected no JAR support for SSH");
						errorCode = 9999;
						return false;
					}
				}

				timeLast = new Date().getTime();

				logger.send_to_log("startSessionTelnet() waiting for isCommReady()");

				do {
					// Trace comm status changes
					if (eclSession.GetCommStatus() != commStatus) {
						commStatus = eclSession.GetCommStatus();
						logger.send_to_log("startSessionTelnet() GetCommStatus() changed to "
								+ commStatus);

						// Any status from 11 to 36 triggers the retry branch below at once instead
						// of after 30 seconds; 11, 14 and 15 may also pick a new WSID.
						if (commStatus >= 11 && commStatus <= 36) {
							commGood = commStatus;
						}
					}

					if (!eclSession.IsCommReady()) {
						screen.waitMillis(50);

						// 500 and 501 arrive through CommEventHandler.NotifyError and are acted on
						// only for VT-SSHv2; the code is cleared after the answer is passed on so
						// the loop goes back to waiting.
						if (sshCallback && errorCode == 500) {
							logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for UserID");

							if (!processLogon(true, false)) {
								logger.send_to_log("startSessionTelnet() UserID prompt cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							// If the link dropped while the prompt was shown, 508 is set so the
							// 502-508 check further down ends startup in this same pass.
							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during UserID prompt");
								errorCode = 508;
							} else {
								transport.setUser(getSavedTitle());

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								screen.setWaiting(true);
							}
						}

						if (sshCallback && errorCode == 501) {
							logger.send_to_log("startSessionTelnet() SSH Password Authentication prompting for Password");

							if (!processLogon(false, true)) {
								logger.send_to_log("startSessionTelnet() Password prompt cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during Password prompt");
								errorCode = 508;
							} else {
								transport.setPassword(getSavedMessage());

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								screen.setWaiting(true);
							}
						}

						// Keyboard interactive
						if (sshCallback && errorCode == 509) {
							logger.send_to_log("startSessionTelnet() processing SSH Keyboard-Interactive Authentication");

							String[] response = processInteractive(transport
									.getSSHIntf()
									.getUserauthInfoRequest());

							// "{RESET}" means the user cancelled the prompt
							if (response[0] != null
									&& response[0].equals("{RESET}")) {
								logger.send_to_log("startSessionTelnet() Keyboard-Interactive cancelled");

								errorCode = 9998;
								eclSession.disconnect();
								eclSession.dispose();
								pollKeepAlive();

								return false;
							}

							// Check for the connection lost during prompt
							// response
							if (!eclSession.IsCommReady()
									&& !eclSession.IsCommStarted()) {
								logger.send_to_log("startSessionTelnet() SSH connection terminated during Keyboard Interactive prompt");
								errorCode = 508;
							} else {
								transport.getSSHIntf()
										.setUserauthInfoResponse(response);

								// proceed as if the error never happened
								errorCode = 0;
								transport.getSSHIntf().notifyUserAction();
								timeLast = (new Date()).getTime();
								screen.setWaiting(true);

							}
						}

						// Codes 502 to 508 always end startup; this check follows the prompt
						// blocks so a 508 set by them is handled without another pass.
						if (errorCode >= 502 && errorCode <= 508) {
							logger.send_to_log("startSessionTelnet() Connection Error: "
									+ errorCode);

							// Log the SSH disconnect reason
							if (sshCallback && errorCode == 508) {
								Properties ssh = transport.getSSHIntf()
										.getConnectionStatus();
								String reason = ssh.getProperty("KEY_SSH_DISCONNECT_REASON");
								if (reason == null) {
									reason = "";
								}
								String msg = ssh.getProperty("KEY_SSH_DISCONNECT_DESC");
								if (msg == null) {
									msg = "";
								}
								if (msg.length() > 0) {
									// The disconnect description replaces the NotifyError text
									// only when it is non-empty.
									commErrorText = msg;
								}
							
								logger.send_to_log("startSessionTelnet() SSH Disconnected: " + reason + " - " + commErrorText);
							}

							eclSession.disconnect();
							eclSession.dispose();
							pollKeepAlive();

							return false;
						}

						// Startup thread has ended with an error pending
						if (!starter.isStarted()) {
							if (errorCode > 0) {
								if (!eclSession.IsCommReady()) {
									eclSession.disconnect();
									eclSession.dispose();
									pollKeepAlive();

									return false;
								}
								errorCode = 0;
							}
						}

						// Retry after 30 seconds without readiness, or when a
						// comm status in the 11-36 range was seen
						if (new Date().getTime() - timeLast >= 30000 || commGood > 0) {
							// cnt = 1 marks a plain timeout or status retry; the WSID branch sets
							// it to 0, which skips the timeout handling and full redraw below and
							// only shows the new WSID.
							cnt = 1;

							// WSID error - try another WSID
							if (commGood == 11 || commGood == 14 || commGood == 15) {
								if (!wsid.trim().equals("") && settings.isAvoidDuplicateWsid() && settings.getTelnetProxy().equals("false")) {
									eclSession.disconnect();

									// Retries stop once the suffix sequence is used up or trialNo
									// passes the configured maximum; with a maximum of 3, three
									// new WSIDs are tried and the fourth attempt ends startup.
									if (suffix.equals(":A") || trialNo > settings.getMaxWsidAttempts()) {
										starter.requestStop();
										eclSession.disconnect();
										eclSession.dispose();
										
										if (commGood > 0) {
											errorCode = 9997;
										}

										return false;
									}

									// Start new WSID with the current suffix
									String newWsid = "";
									int base = suffix.length();

									// WSID plus suffix is held to 10 characters; with the suffix
									// "1A", a 12-character WSID is cut to 8 before the suffix is
									// added, while a 6-character WSID is kept whole.
									if (wsid.length() > 10 - base) {
										if (settings.getTruncateWsid().equals("beginning")) {
											newWsid = StringUtil.right(wsid, 10
													- base) + suffix;
										} else {
											newWsid = StringUtil.left(wsid, 10
													- base) + suffix;
										}
									} else {
										newWsid = wsid + suffix;
									}

									String err = "VARIED OFF";
									if (commGood == 11) {
										err = "NOT FOUND";
									} else if (commGood == 15) {
										err = "IN USE";
									}

									logger.send_to_log("startSessionTelnet() WSID '"
											+ props
													.getProperty("SESSION_NAME")
											+ "' is not available ("
											+ commGood + "-" + err
											+ "). Now trying '" + newWsid + "'.");

									props.setProperty("SESSION_NAME", newWsid);
									props.setProperty(
											"SESSION_WORKSTATION_ID", newWsid);
									
									eclSession.SetWorkstationID(newWsid);
									eclSession.SetDeviceName(newWsid);
									screen.setDeviceName(newWsid);

									// Advance the suffix: A..Z, then a leading
									// character followed by A..Z
									int ub = 48;
									// 48 means there is no leading character, so for a
									// one-character suffix that single character is the one
									// advanced.
									int lb = suffix.charAt(0);
									if (suffix.length() > 1) {
										ub = suffix.charAt(0);
										lb = suffix.charAt(1);
									}

									// Advance the last character
									lb = lb + 1;

									// Past 'Z': wrap and advance the leading
									// character
									if (lb > 90) {
										lb = 65;
										ub = ub + 1;
									}

									// ub stays 48 only while the suffix is one character, so the
									// sequence runs A, B ... Z, then 90 + 1 > 90 wraps to "1A" (ub
									// 49), "1B" ... "1Z", "2A", and so on; after "9Z" the leading
									// character becomes ':' and the ":A" check above ends the
									// retries.
									if (ub == 48) {
										suffix = Character.toString((char) lb);
									} else {
										suffix = Character.toString((char) ub)
												+ Character.toString((char) lb);
									}

									// Start a new session with the new WSID
									cnt = 0;
									eclSession.UnregisterCommEvent(commHandler);
									eclSession.dispose();
									eclSession = null;
									eclSession = new ECLSession(props);
									eclSession.RegisterCommEvent(commHandler,
											true);

									errorCode = 0;
									trialNo++;
								}
							}

							// With the telnet proxy on there is never a retry, and startup fails
							// here. Otherwise handleStartTimeout3 decides, and any reply other
							// than "quit" keeps waiting.
							if (cnt > 0) {

								// Forward terminations when using telnet proxy
								// option
								if (!settings.getTelnetProxy().equals("false")) {
									starter.requestStop();
									eclSession.disconnect();
									eclSession.dispose();
									pollKeepAlive();

									if (commGood > 0) {
										errorCode = 9997;
									}

									return false;
								}

								if (handleStartTimeout3(commGood)
										.equals("quit")) {
									starter.requestStop();
									eclSession.disconnect();
									eclSession.dispose();

									if (commGood > 0) {
										errorCode = 9997;
									}

									return false;
								}
							}

							commGood = 0;

							commStatus = 0;
							timeLast = new Date().getTime();

							if (cnt > 0) {
								// Draw the simple startup screen
								screen.clearScreen();
								screen.sendXYPrint(0, 0, "TalteLor", 2);
								screen.sendXYPrint(0, 1,
										"Connecting to:", 1);
								screen.sendXYPrint(0, 2, settings.getHostName()
										+ "...", 1);
							} else {
								screen.sendXYPrint(0, 3, "WSID="
										+ props
												.getProperty("SESSION_NAME"),
										1);
							}

							// Restart the startup thread if it has ended
							if (!starter.isStarted()) {
								starter = null;
								starter = new StartupThread();
								starter.start();
							}
						}
					}
				} while (!eclSession.IsCommReady());

				// Report actual authentication method used by SSH
				if (sshCallback) {
					// A missing KEY_SSH_AUTHENTICATION value is logged as empty.
					String authType = transport.getSSHIntf().getConnectionStatus().getProperty(
						"KEY_SSH_AUTHENTICATION");
					if (authType == null) {
						authType = "";
					}
					logger.send_to_log("startSessionTelnet() SSH Authentication Method: " + authType);
					if (settings.isTrackSshUserId()) {
						screen.setUsername(getSavedTitle(), "Recorded via SSH Login");
					}
				}

				if (settings.getEmulation().equals("5250")) {
					// Wait for the workstation ID, retrying every 10 seconds
					if (wsid.trim().length() > 0) {
						long firstTime = new Date().getTime();
						logger.send_to_log("startSessionTelnet() waiting for IsWorkstationIDReady()");
						do {
							if (!eclSession.IsWorkstationIDReady()) {
								screen.waitMillis(50);

								if (new Date().getTime() - firstTime >= 10000) {
									if (handleStartTimeout3(1).equals("quit")) {

										starter.requestStop();
										eclSession.disconnect();
										eclSession.dispose();
										errorCode = 9997;

										return false;
									}

									firstTime = new Date().getTime();

									// Draw the simple startup screen
									screen.clearScreen();
									screen.sendXYPrint(0, 0, "TalteLor", 2);
									screen.sendXYPrint(0, 1,
											"Connecting to:", 1);
									screen.sendXYPrint(0, 2, settings.getHostName()
											+ "...", 1);
									eclSession.connect();
								}
							}
						} while (!eclSession.IsWorkstationIDReady());
					}
				}

				// Each check below can switch the encoding to 8859_1, and nothing after it
				// switches it back.
				applyCodePage(props);
				if (isLocked()) {
					logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for a DBCS Session.");
					screen.setEncoding("8859_1");
				}

				if (screen.isHostFlag()) {
					logger.send_to_log("startSessionTelnet() using '8859_1' JRE Encoding, required for devices supporting Extended Attributes.");
					screen.setEncoding("8859_1");
				}
				// Comm errors are no longer polled once the session is ready; the shared-session
				// path never registers this handler.
				eclSession.UnregisterCommEvent(commHandler);
			}
			
			// Reached both for a joined shared session and for a new connection that became ready.
			setPersistent(true);
			return true;

		} catch (Exception comm) {
			// An exception leaves errorCode as it was and falls through to return false after the
			// finally block.
			logger.system_out_write("TalteLor Session Exception in startSessionTelnet: "
					+ comm);
		} finally {
			// Stop the startup thread and wait for it to end
			if (starter.isStarted()) {

				logger
						.send_to_log("startSessionTelnet() waiting for Startup Thread to complete");

				starter.requestStop();

				do {
					try {
						if (starter.isStarted()) {
							Thread.sleep(20);
						}
					} catch (Exception ignore) {
					}
				} while (starter.isStarted());
			}

			props = null;
		}

		return false;
	}

	private void pause(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException badpause) {
		} finally {
			// closing is cleared even when the sleep is interrupted.
			closing = false;
		}
	}

	/**
	 * Translate keys through the field mapper, then expand the template
	 */
	public String translate(String out) {
		// Without a controller the input is returned unchanged.
		if (controller == null) {
			return out;
		}

		String translated = controller.getScreenRecognizer().modifyKeyInput(out);
		return controller.expandTemplate(translated);
	}

	/**
	 * Process device input until the key state is 0 or 3.
	 */
	private void waitForAnyKey() {
		// Any exception ends the wait after it is logged, and the method returns normally.
		try {
			boolean discarding;
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");

			do {
				screen.processDeviceInput(0);

				discarding = true;
				if (screen.getInputType() == 0
						|| screen.getInputType() == 3) {
					discarding = false;
				}
			} while (discarding);
		} catch (IOException io2) {
			logger.system_out_write("TalteLor Session IOException in waitForAnyKey: "
					+ io2.toString());
		} catch (Exception comm) {
			logger.system_out_write("TalteLor Session Exception in waitForAnyKey: "
					+ comm.toString());
		}
	}

	/**
	 * Connects the session in the background and waits until it is ready,
	 * no longer started, or asked to stop
	 */
	private class StartupThread extends Thread {

		/** true if thread is running */
		private volatile boolean started;

		/** true if stop has been requested */
		private volatile boolean stopRequested;

		/** Default constructor */
		public StartupThread() {
			super("TalteLor Session Startup");
			started = false;
			stopRequested = false;
		}

		@Override
		public void run() {
			logger.send_to_log("TalteLorSessionStartup() running...");
			// Set inside run(), not by start(), so isStarted() stays false until the thread
			// actually runs.
			started = true;

			eclSession.connect();

			logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");

			// Ends when a stop is requested, the session becomes ready, or the connection is no
			// longer started, checking every 20 ms.
			do {
				try {
					Thread.sleep(20);
				} catch (Exception ignore) {
				}
			} while (!stopRequested && !eclSession.IsCommReady()
					&& eclSession.IsCommStarted());

			logger.send_to_log("TalteLorSessionStartup() complete. Started="
					+ eclSession.IsCommStarted() + ", Ready="
					+ eclSession.IsCommReady());
			started = false;
		}

		/** @return true if thread is running */
		public boolean isStarted() {
			return started;
		}

		/** Request the thread to stop */
		public void requestStop() {
			stopRequested = true;
		}
	}

	/**
	 * Listens for comm stop and comm error events of the host session
	 */
	private class CommEventHandler implements ECLCommNotify {

		/** Constructor */
		public CommEventHandler() {
		}
		
		public void NotifyEvent(ECLConnection conn, boolean ready) {
			// Ignore all Communication events
		}

		public void NotifyStop(ECLConnection conn, int code) {
			try {
				// Acts only for a shared session in extended wait; all other stop notifications
				// are ignored.
				if (screen.isSharedSession() && isExtendedWait()) {
					if (code == 1) {
						if (!oiaListener.isHostReady()) {
							// A locked controller is taken to mean the termination was already
							// processed, so it is only logged.
							if (!controller.isLocked()) {
								
								if (screen.isSharedMode()) {
									logger.send_to_log("TalteLor Session CommStop: SHARED Session Terminated.");
								} else {
									logger.send_to_log("TalteLor Session CommStop: MONITOR Session Terminated.");
								}
								
								controller.setAutoRefresh(true);
								
								oiaListener.setHostReady(true);

								if (screen != null) {
	                                screen.setTerminated(true);
	                            }
							} else {
								logger.send_to_log("TalteLor Session CommStop: Detected terminate already processed.");
							}
						}
					}

					return;
				}
			} catch (Exception ignore) {
			}
		}

		public void NotifyError(ECLConnection conn, ECLErr err) {
			try {
				// errorCode and commErrorText carry the error to startSessionTelnet, which polls
				// them; each new error overwrites the last.
				errorCode = err.GetMsgNumber();
				commErrorText = err.GetMsgText();


				// 500, 501 and 509 are authentication requests that startSessionTelnet answers, so
				// only one line is logged for them.
				if (errorCode == 500 || errorCode == 501) {
					logger.send_to_log("SSH Server requesting Password Authentication: " + errorCode + " - " + commErrorText);
				} else if (errorCode == 509) {
					logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: " + errorCode + " - " + commErrorText);
				} else {
					logger.send_to_log("TalteLor Session CommError: " + errorCode + " - " + commErrorText);
					logger.send_to_log("err.getLocalizedMessage(): " + err.getLocalizedMessage());
					logger.send_to_log("err.getMessage(): " + err.getMessage());
					logger.send_to_log("err.getLocation(): " + err.GetLocation());
					logger.send_to_log("err.toString(): " + err.toString());
				}
			} catch (Exception ignore) {
			}
		}
	}

    /**
     * True when the sequence would change field content: plain text not starting with a control
     * character or '[', the literal "[[", or a bracketed sequence containing one of the editing
     * mnemonics below. An empty sequence, or any exception such as one from a null sequence, gives
     * false.
     */
    private boolean canModifyFields(String sequence) {
        try {
            if (sequence.length() == 0) {
                return false;
            }

            if (Character.isISOControl(sequence.charAt(0))) {
                return false;
            }

            // "[[" starts with '[' but holds no editing mnemonic, so it must be caught here;
            // otherwise it would fall through to the scan below and return false.
            if (sequence.equals("[[")) {
                return true;
            }

            if (sequence.charAt(0) != '[') {
                return true;
            }

            // These are substring searches, so an editing mnemonic anywhere in a longer sequence
            // such as "[tab][delete]" counts as modifying the field.
            if (sequence.indexOf("[backspace]") >= 0)
            { return true; }
            if (sequence.indexOf("[char backspace]") >= 0)
            { return true; }
            if (sequence.indexOf("[delete]") >= 0)
            { return true; }
            if (sequence.indexOf("[eraseeof]") >= 0)
            { return true; }
            if (sequence.indexOf("[erasefld]") >= 0)
            { return true; }
            if (sequence.indexOf("[erinp]") >= 0)
            { return true; }
            if (sequence.indexOf("[fldext]") >= 0)
            { return true; }
            if (sequence.indexOf("[field-]") >= 0)
            { return true; }
            if (sequence.indexOf("[field+]") >= 0)
            { return true; }
            if (sequence.indexOf("[fieldmark]") >= 0)
            { return true; }
        }
        catch (Exception exception) {
            logger.system_out_write("Brightpath Session Exception in isAbletoModifyFields: " + exception);
        }

        return false;
    }

    /**
     * Decides whether a sequence may be sent to a numeric field. Input mode 2 allows everything,
     * and so do empty, control-character and bracketed sequences, except "[[".
     */
    private boolean isAllowedForNumeric(String sequence) {
        try {
            if (screen.getInputMode() == 2) {
                return true;
            }

            if (sequence.length() == 0) {
                return true;
            }

            if (Character.isISOControl(sequence.charAt(0))) {
                return true;
            }

            if (sequence.equals("[[")) {
                return false;
            }


            if (sequence.charAt(0) == '[') {
                return true;
            }
            if (sequence.equals("-") || sequence.startsWith("-")) {
                return true;
            }
            if (sequence.equals("+") || sequence.startsWith("+")) {
                return true;
            }
            if (sequence.equals(".") || sequence.startsWith(".")) {
                return true;
            }
            if (sequence.equals(",") || sequence.startsWith(",")) {
                return true;
            }
            if (sequence.equals(" ")) {
                return true;
            }

            // A sequence starting with '[' has already returned, so index is at least 1 and the
            // text parsed below is never empty.
            int index = sequence.indexOf("[");

            if (index < 0) {
                index = sequence.length();
            }

            try {
                // For "12.5[enter]" only "12.5" is parsed and accepted, while "ab" fails and gives
                // false. Double parsing also accepts forms such as "1e3".
                Double doubleValue = new Double(StringUtil.left(sequence, index));
                return true;
            } catch (NumberFormatException numberFormatException) {
            }

        } catch (Exception exception) {
            logger.system_out_write("Brightpath Session Exception in isAllowedForNumeric: " + exception);
            // Unlike canModifyFields, an exception here allows the sequence.
            return true;
        }

        return false;
    }

    /**
     * A clear-field option in the field mapper overrides the host setting unless it is
     * "*HOSTENTRY": "*YES" gives true and any other value false. With no option, or "*HOSTENTRY",
     * host.isClearField() decides.
     */
    protected boolean isEntryEnabled() {
        if (controller.getScreenRecognizer().isRepeatMode()) {
            if (!controller.getScreenRecognizer().getClearField().equals("*HOSTENTRY")) {
                return controller.getScreenRecognizer().getClearField().equals("*YES");
            }
        }

        return settings.isClearField();
    }

    protected boolean isLocked() {
        return this.closed;
    }

    private boolean isOpen() {
        return this.busy;
    }

    public String getSessionName() {
        return this.currentProgram;
    }

    protected boolean isReady() {
        return this.ready;
    }

    public boolean hasFormattedScreen() {
        return (barcodeValidator.isAutoLoad());
    }

    public boolean isConnected() {
        return (this.closing);
    }


    private boolean isPaused() {
        return this.paused;
    }

    private boolean isMultiSession() {
        return this.running;
    }

    public boolean isExtendedWait() {
        return this.extendedWait;
    }

    public boolean isNumericField() {
        // The && binds tighter than ||, so a tap-numbers setting of "true" always enables numeric
        // taps, "default" defers to connectionType.isCaseSensitive(), and any other value disables
        // them.
        return barcodeValidator.isCaseSensitive() && settings.getTapNumbers().equals("default")
                || settings.getTapNumbers().equals("true");
    }

    protected boolean isFieldsChanged() {
        return this.fieldsChanged;
    }

    protected boolean isInhibited() {
        return this.browserSession;
    }

    protected boolean isDeviceManagementOnly() {
        return this.deviceManagementOnly;
    }

    protected boolean isQuiet() {
        return this.quiet;
    }

    protected boolean isConfirmed() {
        return this.confirmed;
    }

    /**
     * Returns the translated mnemonic for the word under the tap position, or "" when the tap is
     * out of range, no separators are configured, the tap is on a delimiter or inside an
     * unprotected 5250/3270 field, or the word is longer than 132 characters.
     */
    private String lookupHotSpot() {
        int row = this.screen.getDeviceRetryCount();
        int col = this.screen.getTapColumn();

        // Tap row and column are 1-based, so values below 1 mean there is no usable tap.
        if (col < 1) {
            return "";
        }
        if (row < 1) {
            return "";
        }
        if (col > this.connection.getTerminalWidth()) {
            return "";
        }
        if (row > this.connection.getTerminalHeight()) {
            return "";
        }

        String sequence = "";
        String delimiters = this.barcodeValidator.getSeparators();

        // Without separators no word boundary can be found, so taps are ignored.
        if (delimiters.trim().length() == 0) {
            return "";
        }

        char[] charactersArray = getScreenChars();
        ECLFieldList screenFieldList = getScreenFields();

        // Convert the tapped position to host screen coordinates
        row = this.controller.getStartRow() + row;
        col = this.controller.getStartCol() + col;

        if (col < 1) {
            return "";
        }
        if (row < 1) {
            return "";
        }
        if (col > this.controller.getCols()) {
            return "";
        }
        if (row > this.controller.getRows()) {
            return "";
        }

        int startIndex = 0, endIndex = 0;
        try {
            // ConvertRowColToPos returns a 1-based position, so subtracting 1 gives the index into
            // charactersArray; fieldAtPosition below gets the 1-based value back as startIndex +
            // 1.
            startIndex = this.presentationSpace.ConvertRowColToPos(row, col) - 1;
            endIndex = startIndex;
        } catch (ECLErr err) {
            logger.system_out_write("Brightpath Session ECL Error in lookupHotSpot: " + err.toString());
            return "";
        }

        if (delimiters.indexOf(charactersArray[startIndex]) >= 0) {
            // Hotspot on delimiter?
            return "";
        }

        // A tap inside an unprotected input field is not a hotspot
        if (settings.getEmulation().equals("5250") || settings.getEmulation().equals("3270")) {
            ECLField fld = this.controller.fieldAtPosition(screenFieldList, startIndex + 1);

            if (fld != null) {
                if (!fld.IsProtected()) {
                    return "";
                }
            }
        }

        // Find first character of the 'word' where the cursor was placed
        for (int i = startIndex - 1; i >= 0; i--) {
            if (delimiters.indexOf(charactersArray[i]) >= 0) {
                startIndex = i + 1;
                break;
            }

            if (i == 0) {
                startIndex = 0; // start of line
                break;
            }
        }

        // Find last character of the 'word' where the cursor was placed
        for (int i = endIndex + 1; i <= charactersArray.length; i++) {
            if (i == charactersArray.length) {
                endIndex = i; // end of screen
                break;
            }
            if (delimiters.indexOf(charactersArray[i]) >= 0) {
                endIndex = i;
                break;
            }
        }

        // Is spot too long?
        if (endIndex - startIndex > 132) {
            return "";
        }


        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(charactersArray, startIndex, endIndex - startIndex);
        String word = stringBuffer.toString();
        // The field mapper is searched with the upper-cased word, and Locale.US keeps the case
        // mapping independent of the default locale; translateTapSpot below gets the word in its
        // original case.
        String mnemonic = this.controller.getScreenRecognizer().modifyTapInput(word.toUpperCase(Locale.US));

        if (mnemonic.length() == 0) {
            mnemonic = this.barcodeValidator.translateTapSpot(word);
        }

        // The tapped 'word' may be a number to send as a value
        if (mnemonic.length() == 0 && isNumericField()) {
            try {
                mnemonic = Integer.toString(Integer.parseInt(word));

                if (Integer.parseInt(mnemonic) > this.getMaxFieldLength()) {
                    return "";
                }

                if (settings.getEmulation().equals("5250") ||
                    settings.getEmulation().equals("3270")) {
                    if (this.barcodeValidator.getPad().length() > 0) {
                        // Is length of number less than input fields length?
                        if (mnemonic.length() < this.controller.getInputLength(this.presentationSpace, false)) {
                            mnemonic += this.barcodeValidator.getPad();
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // Even an empty mnemonic still passes through processSubstitutions and substituteUserVariables.
        mnemonic = com.midaro.EspUtility.processSubstitutions(mnemonic,
                                                                                this.screen.getClientLocalIp()
                                                                                    .trim(),
                                                                                this.screen.getDeviceName(),
                                                                                this.screen.getMacAddress(),
                                                                                this.screen.getUsername(),
                                                                                this.screen.getDeviceId(),
                                                                                this.screen.getDeviceModel(),
                                                                                this.logger, macroList);
        return this.screen.substituteUserVariables(mnemonic);
    }

    /**
     * Handles bracketed mnemonics locally. It returns "" when the action is done here, a
     * replacement sequence when one is translated, and the input unchanged when it does not start
     * with '[', is not recognised, or raises an exception. Matching is exact and case-sensitive.
     */
    protected String processCustomMnemonics4(String customMnemonic) {
        try {
            if (!customMnemonic.startsWith("[")) {
                return customMnemonic;
            }

            // Clears macroList, the same list passed to processSessionApi in lookupHotSpot.
            if (customMnemonic.equals("[regexgroup 0]")) {
                logger.send_to_log("processCustomMnemonics() is clearing the Regex Groups.");
                this.macroList.clear();
                return "";
            }

            if (customMnemonic.equals("[esc]")) {
                char[] c2 = { '\u001b' };
                return new String(c2);
            }
            if (customMnemonic.equals("[space]")) {
                return " ";
            }

            if (customMnemonic.equals("[bof]")) {
                // With reformatted fields the mnemonic passes through unchanged; otherwise a
                // successful direct move returns "" so nothing more is sent, and a failed move
                // returns the mnemonic for normal handling.
                if (this.controller.hasReformattedFields()) {
                    return customMnemonic;
                }

                if (this.controller.moveToFieldStart(this.presentationSpace)) {
                    pause(100);
                    return "";
                }

                return customMnemonic;
            }


            if (customMnemonic.equals("[char backspace]")) {
                if (this.controller.hasReformattedFields()) {
                    return customMnemonic;
                }

                // After moving back into the previous input position, "[delete]" removes the
                // character now under the cursor; if the move fails, a plain "[backspace]" is sent
                // instead.
                if (this.controller.moveToPreviousInput(this.presentationSpace)) {
                    return "[delete]";
                }
                else {
                    return "[backspace]";
                }
            }

            if (customMnemonic.equals("[char ndbackspace]")) {
                if (this.controller.hasReformattedFields()) {
                    return customMnemonic;
                }

                // Moves back without deleting: "" when the cursor was moved here, "[left]"
                // otherwise.
                if (this.controller.moveToPreviousInput(this.presentationSpace)) {
                    return "";
                }
                else {
                    return "[left]";
                }
            }

            if (customMnemonic.equals("[null]")) {
                return "";
            }

            if (customMnemonic.equals("[taltelor menu]")) {

                if (showEspMenu3() == -2) {
                    // The end reports are sent at most once per session, because
                    // setEndReported(true) is checked before reporting; "{RESET}" is returned
                    // either way.
                    if (!this.screen.isEnded()) {
                        Reporter.getInstance()
                            .sendTelnetEnd(this.screen.getSessionId(),
                                           this.screen.getDeviceId(),
                                           "Brightpath Menu Timeout");
                        Reporter.getInstance()
                            .sendSessionEnd(this.screen.getSessionId(),
                                            this.screen.getDeviceId(),
                                            this.screen.getDeviceModel(),
                                            "Brightpath Menu Timeout");
                        this.screen.setEnded(true);
                    }
                    return "{RESET}";
                }

                return "";
            }


            if (customMnemonic.equals("[call1]")) {
                callProgram(1);
                return "";
            }
            if (customMnemonic.equals("[call2]")) {
                callProgram(2);
                return "";
            }
            if (customMnemonic.equals("[call3]")) {
                callProgram(3);
                return "";
            }
            if (customMnemonic.equals("[redisplay]")) {
                logger.send_to_log("-----------------------------------------------------------------------------");
                logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] for Session ID " + this.screen.getSessionId() + ".");

                this.controller.refreshCurrentScreen(this.presentationSpace);
                this.controller.refreshOiaLine(this.oiaListener);
                return "";
            }


            if (customMnemonic.equals("[echo_test]")) {
                this.screen.deviceCommand("05"); //Echo Test
                return "";
            }
            if (customMnemonic.equals("[radio_stats]")) {
                this.screen.deviceCommand("06"); // Radio Stats Popup
                return "";
            }

            if (customMnemonic.equals("[disconnect_device]")) {
                this.screen.deviceCommand("07"); // Disconnect Device
                return "";
            }

            if (customMnemonic.equals("[tts_repeat]")) {
                this.screen.deviceCommand("14"); //Repeat Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_louder]")) {
                this.screen.deviceCommand("15"); //Louder Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_softer]")) {
                this.screen.deviceCommand("16"); //Softer Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_faster]")) {
                this.screen.deviceCommand("17"); //Faster Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_slower]")) {
                this.screen.deviceCommand("18"); //Slower Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_higher]")) {
                this.screen.deviceCommand("19"); //Higher Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_lower]")) {
                this.screen.deviceCommand("20"); //Lower Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_reset]")) {
                this.screen.deviceCommand("21"); //Reset Text to Speech
                return "";
            }

            if (customMnemonic.equals("[force_recognition]") || customMnemonic.equals("[force_reformat]")) {
                this.controller.processForcedRecognition(customMnemonic.equals("[force_reformat]"));
                return "";
            }



            // Both mnemonics disconnect and rebuild the session; only "[reconnect]" also runs
            // processReconnectAction4(). Nothing is rebuilt if disconnectHost fails or in
            // keyboard-test, scanner-test or tap-spot-test mode, and "" is always returned.
            if (customMnemonic.equals("[renegotiate]") || customMnemonic.equals("[reconnect]")) {
                logger.send_to_log("processCustomMnemonics() has processed a " + customMnemonic + " mnemonic for Session ID " +
                                   this.screen.getSessionId() + ".");

                if (this.screen.getDeviceConfig(true)) { // Disconnect the session ...
                    this.screen.setDeviceConfig();

                    // Log the re-connection ...
                    Reporter.getInstance()
                        .sendDeviceDetails(this.screen.getDeviceId(),
                                           this.screen.getDeviceModel(),
                                           this.screen.getDeviceId(),
                                           this.screen.getMacAddress(),
                                           this.screen.getClientLocalIp(),
                                           this.screen.getClientAddress()
                                               .getHostAddress(),
                                           this.screen.getClientVersion(),
                                           this.screen.getRowCount(),
                                           this.screen.getDisplayWidth(),
                                           Long.toString(this.screen
                                                             .getDeadline()), this
                                                                         .screen.getSessionId(), this.screen.getConnectionInfo());
                    this.screen.resetCommandState();
                    // The screen reformat is cleared before processGuiSetup() and the full-screen
                    // resend below.
                    this.controller.setCurrentField((ScreenRecognizer2.ScreenReformat) null);

                    // Rebuild the session ...
                    if (!this.keyboardTestRunning &&
                        !this.scannerTestRunning &&
                        !this.tapSpotTestRunning) {
                        processGuiSetup();
                        resendFullScreen4(true, false, true);

                        if (customMnemonic.equals("[reconnect]")) {
                            processReconnectAction4();
                        }
                    }
                }

                return "";
            }

            if (customMnemonic.equals("[soft_trigger]")) {
                this.screen.deviceCommand("11"); //Soft Trigger
                return "";
            }

            if (customMnemonic.equals("[screen_print]") || customMnemonic.equals("[screen_dump]")) {
                // "[screen_print]" and "[screen_dump]" differ only in the flag passed to
                // getScreenPrint. The header carries screenContents.length, so it must describe
                // the same array that sendScreenData sends next, with the trailer last.
                char[] screenContents = getScreenPrint(customMnemonic.equals("[screen_dump]")).toCharArray();

                this.screen.printOpen(connection.getPrintDevice(), connection.getPrintBaudRate(), connection.getPrintDataBits(),
                                        connection.getPrintParity(), connection.getPrintStopBits(), connection.getPrintFlowControl(),
                                        connection.getPrintTimeout(), '0', connection.isPrintThrottling(), false,
                                        screenContents.length);
                this.screen.printWrite(screenContents, connection.getPrintTimeout(), false);
                this.screen.printClose("", "");

                logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[save_logs]")) {
                // Nothing is saved when the main logger is disabled, even if the device or host
                // logger is enabled.
                if (logger.isLogEnabled()) {
                    this.controller.showPopupMessage("Saving log files...");
                    dumpScreen(true);
                    logger.saveSnapShot(this.screen.getSessionId());

                    this.screen.waitMillis(50);

                    if (this.screen.getLogger().isLogEnabled()) {
                        this.screen.getLogger().saveSnapShot(this.screen.getSessionId());
                    }

                    this.screen.waitMillis(50);

                    if (this.screen.getConnectionLogger().isLogEnabled()) {
                        this.screen.getConnectionLogger().saveSnapShot(this.screen.getSessionId());
                    }
                    this.controller.showPopupMessage("Log files saved...");
                }

                return "";
            }

            if (customMnemonic.equals("[screen_map]")) {

                this.controller.showPopupMessage("Saving screen map...");
                this.screen.waitMillis(50);
                processScreenMapPushButton();

                this.controller.showPopupMessage("Screen map saved...");
                return "";
            }


            if (customMnemonic.equals("[keyboard_qwerty]")) {
                this.screen.deviceCommand("33"); //Keyboard QWERTY
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_numsym]")) {
                this.screen.deviceCommand("34"); //Keyboard Num Sym
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_numpad]")) {
                this.screen.deviceCommand("35"); //Keyboard Numpad
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_fkeys]")) {
                this.screen.deviceCommand("36"); //Keyboard Function Keys

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");

                return "";
            }

            if (customMnemonic.equals("[keyboard_ctrl]")) {
                this.screen.deviceCommand("37"); //Keyboard Control Keys

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");

                return "";
            }

            if (customMnemonic.equals("[keyboard_cycle]")) {
                this.screen.deviceCommand("38"); //Cycle Keyboard Layout

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");

                return "";
            }


            if (customMnemonic.equals("[smartmenu]")) {
                this.screen.deviceCommand("29"); // Show or Hide SmartMenu
                logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
                return "";
            }

            // tile support
            if (customMnemonic.equals("[tile_show]")) {
                this.screen.deviceCommand("30"); // Display the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_hide]")) {
                this.screen.deviceCommand("31"); // Hide the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_toggle]")) {
                this.screen.deviceCommand("32"); // Show or Hide the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_toggle] mnemonic.");
                return "";
            }

            // The trailing space keeps this apart from the exact "[tile_show]" match above, which
            // is tested first.
            if (customMnemonic.startsWith("[tile_show ") &&
                customMnemonic.endsWith("]")) {
                showTileFromMnemonic(customMnemonic, false);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show id,page] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_next]")) {
                performTileAction(2); // Go to next Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_next] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_prev]")) {
                performTileAction(3); // Go to previous Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_prev] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_cycle]")) {
                performTileAction(4); // Go to next Tile (cycle)
                logger.send_to_log("processCustomMnemonics() has processed a [tile_cycle] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_refresh]")) {
                performTileAction(5); // Refresh the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh] mnemonic.");
                return "";
            }
            // The exact "[tile_refresh]" match above is tested first; this handles the form with
            // arguments after a space.
            if (customMnemonic.startsWith("[tile_refresh ") &&
                customMnemonic.endsWith("]")) {
                showTileFromMnemonic(customMnemonic, true);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh id,page] mnemonic.");
                return "";
            }

            if (customMnemonic.startsWith("[*global") &&
                customMnemonic.endsWith("]")) {
                logger.send_to_log("processCustomMnemonics() is processing the " +
                                   customMnemonic + " mnemonic.");

                // For "[*global  Start ]" the script name is "Start"; an empty name is ignored,
                // but the mnemonic is still consumed and returns "".
                String scriptName = customMnemonic.substring("[*global".length(), customMnemonic.length() - 1)
                                                  .trim();

                if (scriptName.length() > 0) {
                    this.translate("global", scriptName);
                }

                return "";
            }

            if (customMnemonic.equals("[menu_show]")) {
                this.screen.deviceCommand("39"); // Display the current Menu
                logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[menu_hide]")) {
                this.screen.deviceCommand("40"); // Hide the current Menu
                logger.send_to_log("processCustomMnemonics() has processed a [menu_hide] mnemonic.");
                return "";
            }

            // Unrecognised bracketed mnemonics go back unchanged so the caller can handle them.
            return customMnemonic;
        }
        catch (Exception exception) {
            logger.system_out_write("Brightpath Session Exception in processCustomMnemonics: " + exception);
            return customMnemonic;
        }
    }

    /**
     * Returns 0 when seq is not a device control, 1 when it was handled, and 2 for a "[showpage]"
     * mnemonic that could not be applied.
     */
    private int processDeviceControls3(String seq) {
        if (!seq.startsWith("[")) {
            return 0;
        }

        if (seq.equals("[device-fullup]")) {
            // The "full" moves scroll by reformatListener1 dimensions, the "page" moves by the
            // device terminal size, and the plain moves by one.
            this.controller.scrollUp(this.controller.getRows());
            return 1;
        }

        if (seq.equals("[device-fullleft]")) {
            this.controller.scrollLeft(this.controller.getCols());
            return 1;
        }
        if (seq.equals("[device-fullright]")) {
            this.controller.scrollRight(this.controller.getCols());
            return 1;
        }
        if (seq.equals("[device-fulldown]")) {
            this.controller.scrollDown(this.controller.getRows());
            return 1;
        }
        if (seq.equals("[device-pageup]")) {
            this.controller.scrollUp(this.connection.getTerminalHeight());
            return 1;
        }
        if (seq.equals("[device-pageleft]")) {
            this.controller.scrollLeft(this.connection.getTerminalWidth());
            return 1;
        }
        if (seq.equals("[device-pageright]")) {
            this.controller.scrollRight(this.connection.getTerminalWidth());
            return 1;
        }
        if (seq.equals("[device-pagedown]")) {
            this.controller.scrollDown(this.connection.getTerminalHeight());
            return 1;
        }
        if (seq.equals("[device-up]")) {
            this.controller.scrollUp(1);
            return 1;
        }
        if (seq.equals("[device-left]")) {
            this.controller.scrollLeft(1);
            return 1;
        }
        if (seq.equals("[device-right]")) {
            this.controller.scrollRight(1);
            return 1;
        }
        if (seq.equals("[device-down]")) {
            this.controller.scrollDown(1);
            return 1;
        }
        if (seq.equals("[device-followcursor]")) {
            // The host API stays available only for a session that is not shared; a shared session
            // instead moves the window to the current cursor.
            this.controller.setHostApiAvailable(!this.controller.isSharedSession());

            if (this.controller.isSharedSession()) {
                this.controller.correctWindowPosition4(this.presentationSpace, presentationSpace.GetCursorRow(),
                                                                   presentationSpace.GetCursorCol());
            }

            return 1;
        }


        if (seq.startsWith("[showpage") && seq.endsWith("]")) {
            if (this.controller.hasReformattedFields()) {
                // "[showpage3]" gives page 3. An empty, unparsable or non-positive page, a page
                // showReformattedPage rejects, or a screen without reformatted fields all return
                // 2.
                String pageText = seq.substring("[showpage".length(), seq.length() - 1);
                pageText = pageText.trim();

                if (pageText.length() > 0) {
                    try {
                        int p = Integer.parseInt(pageText);

                        if (p <= 0) {
                            logger.send_to_log("processDeviceControls() has found Page = 0 in the [showpage##] mnemonic: " +
                                               seq);
                            return 2;
                        }

                        if (!this.controller.showReformattedPage(p)) {
                            return 2;
                        }

                        logger.send_to_log("processDeviceControls() has processed the " +
                                           seq + " mnemonic.");
                        return 1;
                    }
                    catch (Exception nf) {
                        logger.send_to_log("processDeviceControls() has found a number format error in the [showpage##] mnemonic: " +
                                           seq);
                    }
                }
                else {
                    logger.send_to_log("processDeviceControls() found an invalid [showpage##] page number: " +
                                       seq);
                }
            }
            else {
                logger.send_to_log("processDeviceControls() " + seq +
                                   " mnemonic is ignored because there is no reformatted screen.");
            }

            return 2;
        }

        return 0;
    }

    private boolean runKeyboardTest()
    {
        // Shows the values of each key typed on the device until the user
        // quits or the session is lost. Returns false if the session hit
        // its inactivity timeout.

        boolean success = true;

        // If the test is already running, this call only redraws the test
        // screen once and returns.

        boolean wasRunning = keyboardTestRunning;

        // Get the current inactivity timeout, falling back to the host
        // setting.

        int currentTimeout = controller.getScreenRecognizer().getScreenIndex();

        // A profile timeout of 0 means the host setting applies.
        if (currentTimeout == 0)
        {
            currentTimeout = settings.getInactivityTimeout();
        }

        try
        {
            // Take a semaphore.

            keyboardTestRunning = true;

            // Write a start marker to the log.

            logger.send_to_log("Keyboard Test: Starting.");

            // Output a TTS marker if TTS is enabled.

            if (!screen.getTtsEngine().equals("0"))
            {
                screen.sendVoiceSupport("TTS", "Keyboard Test");
            }

            // Get the current session dimension values.

            int maxCols = screen.getDisplayWidth();
            int maxRows = screen.getRowCount();
            // Integer division. A 40-column session gives 20, and so does a 41-column session.
            int halfCols = (int) (maxCols / 2);
            // Appending fullLine makes every row at least maxCols characters long before
            // StringUtil.left is given maxCols as the width, so the rows of one popup string line
            // up.
            String fullLine = StringUtil.repeat(' ', maxCols);
            String halfLine = StringUtil.repeat(' ', halfCols);

            // Setup some program loop control variables.

            String exit_requested = "";
            int typed_key = 0;
            char ascii_char = ' ';

            // Clear the screen of all the current content and write the heading
            // line.

            screen.setPsSize(maxCols, screen.getRowCount());
            screen.clearScreen();
            screen.sendXYPrint(0,0,"Keyboard Test", 6);

            // Loop indefinitely or until the user quits or the session is lost.

            while (true)
            {
                // Initialize display text lines;

                String dspl_ascii = "";
                String dspl_char = "";
                String dspl_keycode = "";
                String dspl_mnemonic = "";

                String mnemonic_test = "";

                // Capture the ascii code and character.

                typed_key = screen.getCurrentRow();
                ascii_char = screen.getSelectedChar();

                dspl_keycode = screen.getRealm();

                // The mnemonic is a symbolic form of the key code.

                mnemonic_test = barcodeValidator.translateKey(screen.getRealm());
                // The translated key code is looked up again in the host settings before any
                // suppression test.
                mnemonic_test = settings.translateSessionKeyMapping(mnemonic_test);

                // If the key_code was not able to be resolved, suppress the
                // mnemonic from being displayed if the config option is set
                // to suppress unknown mappings.

                if (mnemonic_test.length() == 1 && mnemonic_test.charAt(0) == 0 && settings.isRejectNullChars())
                {
                    mnemonic_test = "";
                }

                // Map the mnemonic through the controller's profile.

                dspl_mnemonic = controller.getScreenRecognizer().modifyKeyInput(mnemonic_test);

                // If the mnemonic is a control character, convert it to
                // a blank.

                if ((dspl_mnemonic.length() == 1) && (Character.isISOControl(dspl_mnemonic.charAt(0))))
                {
                    dspl_mnemonic = " ";
                }

                // Send the values to the log file if a KeyCode exists.

                if (screen.getRealm().length() > 0)
                {
                    logger.send_to_log("Keyboard Test: Keycode = " + screen.getRealm()
                        + ", Mnemonic = '" + dspl_mnemonic + "'");
                }

                // Replace a control character with a blank for display.

                if (Character.isISOControl(ascii_char))
                {
                    ascii_char = ' ';
                }

                // Load the display values in the matrix.

                dspl_char = String.valueOf(ascii_char);
                dspl_ascii = String.valueOf(typed_key);

                // Now write the screen lines. There are three layouts,
                // depending on the configured rows and columns. The scroll
                // values mark where the "(Q)uit" text can be clicked.

                // First layout. Enough room for two columns of values.

                int maxScrollOrd = 0;
                int maxScrollWid = 0;
                int maxScrollHgt = 0;

                // The first layout needs at least 36 columns and 8 rows, e.g. 40 x 8. The second
                // needs at least 18 columns and 15 rows. Anything smaller falls back to the
                // three-line layout.
                if (maxCols > 35 && maxRows > 7)
                {
                    // Generate the user instruction text.

                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(StringUtil.left(" Scan Code: " + screen.getKeyCode() + halfLine, halfCols)
                        + " Shift Key: " + screen.isKeyValid() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("Ascii Code: " + dspl_ascii + halfLine, halfCols)
                        + "   Alt Key: " + screen.isScanning() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("Ascii Char: " +
                        dspl_char + halfLine, halfCols) + "  Ctrl Key: " + screen.isExitRequested() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(StringUtil.left("  Key Code: " + dspl_keycode + halfLine, halfCols)
                        + " Func1 Key: " + screen.isEventFlag() + fullLine, maxCols));

                    screen.sendXYPrintC(0,1,prompt_text.toString(), 1, 11, 7, 1);

                    prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(halfLine + " Func2 Key: " + screen.isWarned() + fullLine, maxCols));
                    prompt_text.append(StringUtil.left("  Mnemonic: " + dspl_mnemonic + fullLine, maxCols));
                    // These bounds match the "(Q)uit" text when rows and columns are counted from
                    // 1. The popup starts at row 5 and this is its third line, which gives row 8.
                    // "(Q)uit" starts after the 13 characters of "Type a key:  ", which gives
                    // columns 14 to 19.
                    prompt_text.append(StringUtil.left("Type a key:  (Q)uit" + fullLine, maxCols));

                    screen.sendXYPrintC(0,5,prompt_text.toString(), 1, 11, 7, 1);

                    maxScrollOrd = 8;
                    maxScrollWid = 14;
                    maxScrollHgt = 19;
                }

                // Second layout. One value per line.

                else if (maxCols > 17 && maxRows > 14)
                {
                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left(" Scan Code: " + screen.getKeyCode() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("Ascii Code: " + dspl_ascii + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("Ascii Char: " + dspl_char + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Shift Key: " + screen.isKeyValid() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("   Alt Key: " + screen.isScanning() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("  Ctrl Key: " + screen.isExitRequested() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Func1 Key: " + screen.isEventFlag() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left(" Func2 Key: " + screen.isWarned() + fullLine, maxCols));

                    prompt_text.append(StringUtil.left("  Key Code: " + dspl_keycode + fullLine, maxCols));

                    // The label takes 12 columns. If the mnemonic does not fit beside it, it moves
                    // to its own line. Both branches add exactly three lines, so the quit line
                    // always stays on row 15.
                    if (12 + dspl_mnemonic.length() > maxCols)
                    {
                        prompt_text.append(StringUtil.left("  Mnemonic: " + fullLine, maxCols));
                        prompt_text.append(StringUtil.left(dspl_mnemonic + fullLine, maxCols));
                        prompt_text.append(fullLine);
                    }
                    else
                    {
                        prompt_text.append(StringUtil.left("  Mnemonic: " + dspl_mnemonic + fullLine, maxCols));
                        prompt_text.append(fullLine);
                        prompt_text.append(fullLine);
                    }

                    prompt_text.append(StringUtil.left("Type a key:  (Q)uit" + fullLine, maxCols));

                    screen.sendXYPrintC(0,2, prompt_text.toString(), 1, 11, 14, 1);

                    // The popup starts at row 2 and has 13 lines, so the quit line is row 15
                    // counted from 1. "(Q)uit" covers columns 14 to 19.
                    maxScrollOrd = 15;
                    maxScrollWid = 14;
                    maxScrollHgt = 19;
                }

                // Third layout. Minimum configuration.

                else
                {
                    StringBuffer prompt_text = new StringBuffer();

                    prompt_text.append(StringUtil.left("Code: " + dspl_keycode + fullLine, maxCols));
                    prompt_text.append(StringUtil.left("Mnmc: " + dspl_mnemonic+ fullLine, maxCols));
                    prompt_text.append(StringUtil.left("Type:  (Q)uit" + fullLine, maxCols));

                    screen.sendXYPrintC(0,1,prompt_text.toString(), 1, 5, 3, 1);

                    // Popup row 1 plus two lines gives row 4. "(Q)uit" follows the 7 characters of
                    // "Type:  ", so it covers columns 8 to 13.
                    maxScrollOrd = 4;
                    maxScrollWid = 8;
                    maxScrollHgt = 13;
                }

                // If the test was already running, this call was only a
                // redisplay, so stop after drawing the screen once.

                if (wasRunning)
                {
                    break;
                }

                // Wait for user input, up to the inactivity timeout.

                screen.processDeviceInput(currentTimeout * 1000);

                // Event type 3 is a click. A click anywhere other than "(Q)uit" sets a blank, so
                // the loop goes round and redraws.
                if (screen.getInputType() == 3)
                {
                    int maxRelRow = screen.getTapColumn();
                    int maxRelOrd = screen.getDeviceRetryCount();

                    if (maxRelOrd == maxScrollOrd && (maxRelRow >= maxScrollWid && maxRelRow <= maxScrollHgt))
                    {
                        exit_requested = "Q";
                    }
                    else
                    {
                        exit_requested = " ";
                    }
                }
                else if (screen.getInputType() == 1)
                {
                    if (screen.getCommand().equals("[redisplay]") ||
                        screen.getCommand().equals("[renegotiate]"))
                    {
                        logger.send_to_log("Keyboard Test: Processing command " + screen.getCommand() + ".");

                        if (screen.getCommand().equals("[renegotiate]"))
                        {
                            // A renegotiate can change the device size. Every width derived from
                            // it is rebuilt here; otherwise the next rows would be padded and cut
                            // to the old width.
                            processCustomMnemonics4(screen.getCommand());
                            connection.setTerminalHeight(screen.getRowCount());
                            connection.setTerminalWidth(screen.getDisplayWidth());
                            maxCols = screen.getDisplayWidth();
                            maxRows = screen.getRowCount();
                            // Keep this in step with the half-width computed at the start.
                            halfCols = (int) (maxCols / 2);
                            fullLine = StringUtil.repeat(' ', maxCols);
                            halfLine = StringUtil.repeat(' ', halfCols);
                            screen.setPsSize(maxCols, screen.getRowCount());
                        }

                        screen.clearScreen();
                        screen.sendXYPrint(0,0,"Keyboard Test", 6);
                    }
                    else if (screen.getCommand().startsWith("[tile_"))
                    {
                        processCustomMnemonics4(screen.getCommand());
                    }
                }
                else
                {
                    // Any other event is taken as a keystroke. Only an uppercase "Q" ends the
                    // test.
                    exit_requested = String.valueOf(screen.getSelectedChar());
                }

                // If the user chose to quit, write an end marker to the log,
                // clear the semaphore and break out of the routine.

                if (exit_requested.equals("Q") == true || screen.isEnded())
                {
                    logger.send_to_log("Keyboard Test: Ending.");
                    keyboardTestRunning = false;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from the device is reported as an inactivity timeout. The method
            // then returns false.
            logger.send_to_log("TermBridge Session SocketTimeoutException in runKeyboardTest: " + e);

            if (currentTimeout == 0)
            {
                currentTimeout = controller.getScreenRecognizer().getScreenIndex();
            }

            // The timeout warning and alert are written only when a positive timeout is known.
            if (currentTimeout > 0)
            {
                logger.send_to_log("Session for " + screen.getDeviceName() + " has encountered an inactivity timeout of "
                    + currentTimeout
                    + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning",
                    "The session for " + screen.getDeviceName()
                    + " has been terminated by TermBridge due to inactivity.",
                    "The session encountered an inactivity timeout of " + currentTimeout
                    + " seconds and the session has been terminated.");
            }

            success = false;
        }
        catch (Exception e)
        {
            // Any other error ends the test quietly.
        }
        finally
        {
            // Restore the session's screen size, unless this was only a
            // redisplay.

            if (!wasRunning)
            {
                // The test resized the screen to the device's own dimensions. This puts back the
                // controller's size when the test itself ends.
                screen.setPsSize(controller.getCols(), controller.getRows());
            }

            return success;
        }
    }

    private boolean runScannerTest4()
    {
        // Shows the data, length and symbology of each scan received until
        // the user quits or the session is lost. Returns false if the
        // session hit its inactivity timeout.

        boolean success = true;

        // If the test is already running, this call only redraws the test
        // screen once and returns.

        boolean wasRunning = scannerTestRunning;

        // Get the current inactivity timeout, falling back to the host
        // setting.

        int currentTimeout = controller.getScreenRecognizer().getScreenIndex();

        // A profile timeout of 0 means the host setting applies.
        if (currentTimeout == 0)
        {
            currentTimeout = settings.getInactivityTimeout();
        }

        try
        {
            // Take a semaphore.

            scannerTestRunning = true;

            // Write a start marker to the log.

            logger.send_to_log("Scanner Test: Starting.");

            // Output a TTS marker if TTS is enabled.

            if (!screen.getTtsEngine().equals("0"))
            {
                screen.sendVoiceSupport("TTS", "Scanner Test");
            }

            // Get the current session dimension values.

            int maxCols = screen.getDisplayWidth();
            String fullLine = StringUtil.repeat(' ', maxCols);
            String dashLine = StringUtil.repeat('_', maxCols);

            // Clear the screen of all the current content and write the heading
            // line.

            screen.setPsSize(maxCols, screen.getRowCount());
            screen.clearScreen();
            screen.sendXYPrint(0,0,"Scanner Test", 6);

            // Setup some program loop control variables.

            String exit_requested = "";
            String scan_code = "";
            String scan_length = "";
            String scan_type = "";
            String scan_translate = "";
            String scan_hex = "";
            String scan_display = "";

            // Loop indefinitely or until the user quits or the session is lost.

            while (true)
            {
                // The form is rebuilt on every pass. On the first pass every field is empty.
                StringBuffer entryText = new StringBuffer();

                // Note that the scan and TRNS lines need to wrap if the data
                // exceeds the display capacity of the form.

                if (scan_code.length() <= maxCols - 6)
                {
                    entryText.append(StringUtil.left("Scan: " + scan_code + dashLine, maxCols));
                    entryText.append(StringUtil.left(dashLine, maxCols));
                }
                else
                {
                    entryText.append(StringUtil.left("Scan: " + StringUtil.left(scan_code, maxCols - 6), maxCols));
                    entryText.append(StringUtil.left(StringUtil.right(scan_code, (scan_code.length() - (maxCols - 6))) + dashLine, maxCols));
                }

                if (scan_translate.length() <= maxCols - 6)
                {
                    entryText.append(StringUtil.left("Trns: " + scan_translate + fullLine, maxCols));
                    entryText.append(StringUtil.left(fullLine, maxCols));
                }
                else
                {
                    entryText.append(StringUtil.left("Trns: " + StringUtil.left(scan_translate, maxCols - 6), maxCols));
                    entryText.append(StringUtil.left(StringUtil.right(scan_translate, (scan_translate.length() - (maxCols - 6))) + fullLine, maxCols));
                }

                entryText.append(StringUtil.left(" Len: " + scan_length + fullLine, maxCols));
                entryText.append(StringUtil.left("Type: " + scan_display + fullLine, maxCols));
                entryText.append(StringUtil.left("Code: " + scan_type + " (" + scan_hex + ")" + fullLine, maxCols));
                entryText.append(StringUtil.left("(Q)uit" + fullLine, maxCols));

                // On 5250 hosts, a blank line and the current input field length are added. A
                // negative length is shown as 0.
                if (settings.getEmulation().equals("5250"))
                {
                    entryText.append(fullLine);
                    int fieldLength = controller.getInputLength(presentationSpace, isEntryEnabled());

                    if (fieldLength < 0)
                    {
                        fieldLength = 0;
                    }

                    entryText.append(StringUtil.left("Fld Len: " + fieldLength + fullLine, maxCols));
                }

                screen.sendXYPrintC(0, 1, entryText.toString(), 1, 6, 1, 1);

                // If the test was already running, this call was only a
                // redisplay, so stop after drawing the screen once.

                if (wasRunning)
                {
                    break;
                }

                // If there is data in the scan buffer, log the values in it.

                if (scan_code.length() > 0)
                {
                    logger.send_to_log("Scanner Test: Scan = " + scan_code);
                    logger.send_to_log("              Trns = " + scan_translate);
                    logger.send_to_log("               Len = " + scan_length);
                    logger.send_to_log("              Type = " + scan_display);
                    logger.send_to_log("              Code = " + scan_type + " (" + scan_hex + ")");
                    logger.send_to_log("---------------------------");
                }

                // Wait for an event that needs the form to be redrawn or the
                // test to end; other events are ignored.

                while (true)
                {
                    // Wait currentTimeout seconds for input.

                    screen.processDeviceInput(currentTimeout * 1000);

                    // A lost session leaves this loop; the check below it then ends the test.
                    if (screen.isEnded())
                    {
                        break;
                    }
                    else if (screen.getInputType() == 1 && screen.getCommand().equals("[redisplay]"))
                    {
                        logger.send_to_log("Scanner Test: Processing [redisplay].");
                        screen.clearScreen();
                        screen.sendXYPrint(0,0,"Scanner Test", 6);
                        break;
                    }
                    else if (screen.getInputType() == 2)
                    {
                        // We read the scanner and set all the scan display fields
                        // and redisplay the form.

                        scan_code = screen.getCommand();
                        scan_length = Integer.toString(scan_code.length());
                        scan_type = Integer.toString(screen.getPending());
                        // This keeps only the last two hex digits, zero padded. Type 8 gives
                        // "0x08" and 0x86 gives "0x86".
                        scan_hex = "0x" + StringUtil.right("00"+Integer.toHexString(screen.getPending()),2);

                        String translationCode = scan_code;

                        // A trailing carriage return (13) is dropped only from the text that gets
                        // translated. scan_code keeps it, so "ABC" plus CR shows Len 4 and Trns
                        // "ABC".
                        if (translationCode.length() > 0 && translationCode.charAt(translationCode.length() - 1) == 13)
                        {
                            translationCode = StringUtil.left(translationCode, translationCode.length() - 1);
                        }

                        // Translate the scan data for its symbology.

                        scan_translate = getScanValue3(translationCode, screen.getPending());

                        // Map the symbology code to its name.

                        switch (screen.getPending())
                        {
                            case 0x08: scan_display = "MSI Plessey"; break;
                            case 0x09: scan_display = "Alpha Plessey"; break;
                            case 0x0A: scan_display = "ISBN Plessey"; break;
                            case 0x0B: scan_display = "Pure Plessey"; break;
                            case 0x0C: scan_display = "Sains. Plessey"; break;
                            case 0x0F: scan_display = "UCC/EAN 128"; break;
                            case 0x10: scan_display = "UPC A/E"; break;
                            case 0x11: scan_display = "EAN 8/13"; break;
                            case 0x12: scan_display = "UPC/EAN"; break;
                            case 0x20: scan_display = "Codabar"; break;
                            case 0x28: scan_display = "Code 3 of 9"; break;
                            case 0x29: scan_display = "Trioptic 39"; break;
                            case 0x30: scan_display = "All 2 of 5"; break;
                            case 0x31: scan_display = "Discrete 2 of 5"; break;
                            case 0x32: scan_display = "Inter. 2 of 5"; break;
                            case 0x33: scan_display = "Indus. 2 of 5"; break;
                            case 0x34: scan_display = "Matrix 2 of 5"; break;
                            case 0x35: scan_display = "IATA 2 of 5"; break;
                            case 0x38: scan_display = "Code 11"; break;
                            case 0x40: scan_display = "Code 128"; break;
                            case 0x4C: scan_display = "RSS-14"; break;
                            case 0x4D: scan_display = "RSS-14 Limited"; break;
                            case 0x4E: scan_display = "RSS-14 Expanded"; break;
                            case 0x50: scan_display = "Code 93"; break;
                            case 0x52: scan_display = "Code 49"; break;
                            case 0x58: scan_display = "AMES Code"; break;
                            case 0x80: scan_display = "PDF417"; break;
                            case 0x81: scan_display = "MicroPDF417"; break;
                            case 0x82: scan_display = "MacroPDF417"; break;
                            case 0x83: scan_display = "MacroMicroPDF417"; break;
                            case 0x84: scan_display = "MaxiCode"; break;
                            case 0x85: scan_display = "Data Matrix"; break;
                            case 0x86: scan_display = "QR Code"; break;
                            case 0x87: scan_display = "Micro QR Code"; break;
                            case 0x88: scan_display = "Aztec Code"; break;
                            case 0x89: scan_display = "Multi-Dimensional"; break;
                            case 0x8A: scan_display = "Code 32"; break;
                            case 0x8B: scan_display = "Imager"; break;
                            case 0x8C: scan_display = "Signature"; break;
                            case 0x8D: scan_display = "Web Code"; break;
                            case 0x8E: scan_display = "Cue Code"; break;
                            case 0x8F: scan_display = "Composite AB"; break;
                            case 0x90: scan_display = "Composite C"; break;
                            case 0x91: scan_display = "TLC 39"; break;
                            case 0x92: scan_display = "USPost Net"; break;
                            case 0x93: scan_display = "US Planet"; break;
                            case 0x94: scan_display = "UK Postal"; break;
                            case 0x95: scan_display = "Japan Postal"; break;
                            case 0x96: scan_display = "Aust. Postal"; break;
                            case 0x97: scan_display = "Dutch Postal"; break;
                            case 0x98: scan_display = "Canada Postal"; break;
                            case 0x99: scan_display = "Chinese 2of5"; break;
                            case 0x9A: scan_display = "Bookland"; break;
                            case 0x9B: scan_display = "Coupon"; break;
                            case 0x9C: scan_display = "Korean 3of5"; break;
                            case 0x9D: scan_display = "US4 State"; break;
                            case 0x9E: scan_display = "US4 State FICS"; break;
                            case 0x9F: scan_display = "US Post CB"; break;
                            case 0xA0: scan_display = "MESA"; break;
                            case 0xA1: scan_display = "OCR"; break;
                            case 0xA2: scan_display = "ISBT"; break;
                            case 0xA3: scan_display = "Codablock"; break;
                            case 0xA4: scan_display = "Straight 2 of 5"; break;
                            case 0xA5: scan_display = "China Postal"; break;
                            case 0xA6: scan_display = "Korean Postal"; break;
                            case 0xA7: scan_display = "Telepen"; break;
                            case 0xA8: scan_display = "Code 16k"; break;
                            case 0xA9: scan_display = "Posi-Code"; break;
                            case 0xAA: scan_display = "ID Tag"; break;
                            case 0xAB: scan_display = "Label 45"; break;
                            case 0xFC: scan_display = "Scale Data"; break;
                            case 0xFD: scan_display = "Mag. Stripe"; break;
                            case 0xFE: scan_display = "RFID"; break;

                            default: scan_display = "Unknown Symbology";
                        }

                        break;
                    }
                    else if (screen.getInputType() == 3)
                    {
                        // A click on the "(Q)uit" text ends the test.

                        int maxRelRow = screen.getTapColumn();
                        int maxRelOrd = screen.getDeviceRetryCount();

                        // A click counts as quit only on row 9, columns 1 to 6.
                        if (maxRelOrd == 9 && (maxRelRow >= 1 && maxRelRow <=6))
                        {
                            exit_requested = "Q";
                            break;
                        }
                    }
                    else if (screen.getInputType() == 0)
                    {
                        // Only an uppercase "Q" ends the test. Any other key keeps waiting without
                        // a redraw.
                        exit_requested = String.valueOf(screen.getSelectedChar());

                        // If the user chose to exit, break out of the routine.

                        if (exit_requested.equals("Q") == true)
                        {
                            break;
                        }
                    }
                    else if (screen.getInputType() == 1 && screen.getCommand().equals("[renegotiate]"))
                    {
                        logger.send_to_log("Scanner Test: Processing [renegotiate].");
                        // After a renegotiate, the widths used for padding and wrapping are
                        // rebuilt from the new column count before the form is redrawn.
                        processCustomMnemonics4(screen.getCommand());
                        connection.setTerminalHeight(screen.getRowCount());
                        connection.setTerminalWidth(screen.getDisplayWidth());
                        maxCols = screen.getDisplayWidth();
                        fullLine = StringUtil.repeat(' ', maxCols);
                        dashLine = StringUtil.repeat('_', maxCols);
                        screen.setPsSize(maxCols, screen.getRowCount());
                        screen.clearScreen();
                        screen.sendXYPrint(0,0,"Scanner Test", 6);
                        break;
                    }
                }

                // If the user chose to exit, write an end marker to the log,
                // clear the semaphore and break out of the main loop.

                if (exit_requested.equals("Q") == true || screen.isEnded())
                {
                    logger.send_to_log("Scanner Test: Ending.");
                    scannerTestRunning = false;
                    break;
                }
            }
        }
        catch (IOException e)
        {
            // Any IOException from the device is reported as an inactivity timeout. The method
            // then returns false.
            logger.send_to_log("TermBridge Session SocketTimeoutException in runScannerTest(): " + e);

            if (currentTimeout == 0)
            {
                currentTimeout = controller.getScreenRecognizer().getScreenIndex();
            }

            if (currentTimeout > 0)
            {
                logger.send_to_log("Session for " + screen.getDeviceName() + " has encountered an inactivity timeout of "
                    + currentTimeout
                    + " seconds. This session is being terminated by TermBridge due to inactivity.");
                logger.alert_write("warning",
                    "The session for " + screen.getDeviceName()
                    + " has been terminated by TermBridge due to inactivity.",
                    "The session encountered an inactivity timeout of " + currentTimeout
                    + " seconds and the session has been terminated.");
            }

            success = false;
        }
        catch (Exception e)
        {
            // Any other error ends the test quietly.
        }
        finally
        {
            // Restore the session's screen size, unless this was only a
            // redisplay.

            if (!wasRunning)
            {
                // The test resized the screen to the device's own dimensions. This puts back the
                // controller's size when the test itself ends.
                screen.setPsSize(controller.getCols(), controller.getRows());
            }

            return success;
        }
    }
     
   public void setSession(ECLSession session)  {
      eclSession = session;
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
      // Captured before tapSpotTestRunning is set below. A test entered while tapSpotTestRunning was already true
      // exits after one redraw and leaves the screen size as it is.
      boolean wasRunning = tapSpotTestRunning;

      // Determine inactivity time-out
      timeoutValue = controller.getScreenRecognizer().getScreenIndex();
      // A profile timeout of 0 falls back to the session setting. Both are in seconds.
      if (timeoutValue == 0)  {
         timeoutValue = settings.getInactivityTimeout();
      }
      try {
         // Start test
         tapSpotTestRunning = true;
         logger.send_to_log("Tap Spot Test: Starting.");
         if (screen.getTtsEngine().equals("0") == false)  {
            screen.sendVoiceSupport("TTS", "Tap Spot Test");
         }
         tempWidth = screen.getDisplayWidth();
         tempHeight = screen.getRowCount();
         spaces = StringUtil.repeat(' ',tempWidth);
         screen.setPsSize(tempWidth, tempHeight);
         screen.clearScreen();
         screen.sendXYPrint(0, 0, "Tap Spot Test", 6);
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
            screen.sendXYPrintC(0,2,tempBuffer.toString(),1,tappedCol-1,tappedRow-1,1);
            if (wasRunning) {
               break;
            }   
            else if (tappedCol > 0 && tappedRow > 0) {
               logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(tappedCol) + ", Row " + Integer.toString(tappedRow) + ".");
            }
            while (true) {
               // Seconds to milliseconds, e.g. 300 s waits 300000 ms. An expired wait surfaces as
               // the IOException handled below.
               screen.processDeviceInput(timeoutValue * 1000);
               // A session that is ending leaves the inner loop with quit false. The outer check
               // then sees isSessionEnding() and ends the test.
               eclr = screen.isTerminatePending();
               if (eclr) {
                  quit = false;
                  break;
               }
               // Check for special [redisplay] and [renegotiate] mnemonics that may be safely processed
               else if (screen.getInputType() == 1) {
                  if (screen.getCommand().equals("[redisplay]")) {
                     logger.send_to_log("Tap Spot Test: Processing [redisplay].");
                     screen.clearScreen();
                     screen.sendXYPrint(0, 0, "Tap Spot Test", 6);
                     quit = false;
                     break;
                  }
                  else if (screen.getCommand().equals("[renegotiate]")) {
                     logger.send_to_log("Tap Spot Test: Processing [renegotiate].");
                     // Renegotiation can change the device size, so the size is re-read and the
                     // layout rebuilt from it.
                     processCustomMnemonics4(screen.getCommand());
                     connection.setTerminalHeight(screen.getRowCount());
                     connection.setTerminalWidth(screen.getDisplayWidth());
                     tempWidth = screen.getDisplayWidth();
                     tempHeight = screen.getRowCount();
                     spaces = StringUtil.repeat(' ',tempWidth);
                     screen.setPsSize(tempWidth, tempHeight);
                     screen.clearScreen();
                     screen.sendXYPrint(0, 0, "Tap Spot Test", 6);
                     quit = false;
                     break;
                  }                 
               }
               else if (screen.getInputType() == 3) {
                  tappedCol = screen.getTapColumn();
                  tappedRow = screen.getDeviceRetryCount();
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
            if (quit || screen.isTerminatePending()) {
               logger.send_to_log("Tap Spot Test: Ending.");
               tapSpotTestRunning = false;
               break;
            }            
         }
      }
      catch (IOException e2)  {
          logger.send_to_log("Termivo Session SocketTimeoutException in runTapSpotTest(): " + e2);
         // The timeout is re-read here when it is still 0, so the warning below is logged only for
         // a positive profile timeout.
         if (timeoutValue == 0) {
            timeoutValue = controller.getScreenRecognizer().getScreenIndex();
         }
         if (timeoutValue > 0) {
             logger.send_to_log("Session for " + screen.getClientLocalIp() + " has encountered an inactivity timeout of " + timeoutValue + " seconds. This session is being terminated by Termivo due to inactivity.");
             logger.alert_write("warning","The session for " + screen.getClientLocalIp() + " has been terminated by Termivo due to inactivity.","The session encountered an inactivity timeout of " + timeoutValue + " seconds and the session has been terminated.");
         }
         // false makes showEspMenu3 return -2, which runs the session inactivity script.
         returnValue = false;
      }
      catch (Exception e3)   {  
      }
      finally {
         // The return inside finally discards any exception thrown in the block above. Other
         // exceptions are swallowed by the empty catch and still return true.
         if (wasRunning == false)  {
            screen.setPsSize(controller.getCols(),controller.getRows());
         }
         return returnValue;
      }
   }


   private void setLastMessage(String argLastMessage) {
      lastError = argLastMessage;
   }

   protected void restoreState(ScreenRecognizer2.ScreenReformat argState) {
      controller.setCurrentField(argState);
   }

   protected void setReformattedScreen(ScreenRecognizer2.ScreenReformat argState) {
      controller.setCurrentField(argState);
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

   protected void setSeat(int argValue) {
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
      controller.setRecognitionEnabled(screen.isColorEnabled() && connection.isAllowColor());
      controller.setRecognized(screen.isHostFlag());
      controller.setLimitCount(settings.getScanOnly());
      controller.setScreenCount(settings.getKeyboardOnly());
      controller.setUtf8Enabled(settings.isSessionUnicode());
      controller.setHostApiFlag(settings.getCsToUl());
      controller.setHostApiMode(settings.getConvertHi());
      controller.setFillChar(settings.getHiddenFieldChar());
      controller.setMode(settings.getBeepAfterInhibited());
      controller.setHostApiSeparator(settings.getHostApiSeparator());
      controller.setHostApiLocation(settings.getHostApiRow(), settings.getHostApiCol());
      controller.setLongMode(settings.isHostApiAlwaysDisplay());
      controller.setHostApiEnabled(settings.isScreenRecoEnabled());
      controller.setHostApiList(settings.getScreens());
      controller.setSendFields(settings.isGuiTapSpots());
      controller.setSendLines(settings.isGui5250Fields());
      controller.setPendingLines(settings.getVtFieldsMode());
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
      controller.setOiaListener(oiaListener);
 
      // Add Print-Job Listener to Session
      if (settings.getEmulation().startsWith("VT") == true && controller.isInteractive() == true) {
         logger.send_to_log("Registering VT Print Listener");
         printerListener = new VtPrinterHandler(logger, screen, connection);
         ((PDVT)session.getVTPrintObject()).addVTPrinterListener(printerListener);
      }
      // The VT display space is passed to the controller only when raw escape sequences are sent
      // (SEND_RAW_ESC_SEQUENCE). Otherwise vtDisplay stays null.
      if (settings.getEmulation().startsWith("VT") == true && settings.isSendRawEscSequence() == true) {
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
         tempBuffer.append("SLUID: " + screen.getPrompt());
         tempBuffer.append(",MAC  : " + connection.getMacAddress());
         tempBuffer.append(",IP   : " + screen.getClientLocalIp());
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
         if (screen.getRowCount() != connection.getTerminalHeight()) {
            tempBuffer.append(",Rows : " + screen.getRowCount() + " (" + connection.getTerminalHeight() + ")");
         }
         else {
            tempBuffer.append(",Rows : " + screen.getRowCount());
         }
         tempBuffer.append(",Cols : " + screen.getDisplayWidth());
         tempBuffer.append(",Memry: " + connection.getDeviceLabel());
         // The menu covers the whole screen: rows 0 to rows-1, columns 0 to columns-1.
         menuID = screen.createMenu(0, 0, screen.getRowCount()-1, screen.getDisplayWidth()-1, 9, false, "Device Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Device Info");
            if (screen.addMenuItem(menuID, 9, tempBuffer.toString())) {
               logger.send_to_log("Displaying Device Info");
               returnValue = screen.executeMenu(menuID,1,settings.getInactivityTimeout() * 1000);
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
      ScreenRecognizer2.ScreenReformat oldState = controller.getCurrentField();
      
      try {
         while (true) {
            screen.setTitle("SL Menu");
            // Create Main Menu
            logger.send_to_log("Creating Termivo Menu");
            int menuID = screen.createMenu(0, 0, screen.getRowCount()-1, screen.getDisplayWidth()-1, 7, true, "Termivo Menu");
            if (menuID >= 0) {
               logger.send_to_log("Adding Items to Termivo Menu");
               if (screen.addMenuItem(menuID, 7, "Device Info,Session Info,Version Info,Keyboard Test,Scanner Test,Tap Spot Test,Exit Menu")) {
                  logger.send_to_log("Termivo Menu is initialized and stored.");
                  logger.send_to_log("Displaying Termivo Menu");
                  returnValue = screen.executeMenu(menuID, 1, settings.getInactivityTimeout() * 1000);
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
            controller.setCurrentField(oldState);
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
            controller.refreshCurrentScreen(presentationSpace);
            controller.refreshOiaLine(oiaListener);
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
               tempBuffer.append(",ID: " + screen.getDeviceId());
            }
         }
         tempBuffer.append(",Time: " + StringUtil.right("0000" + Long.toString(days), 4));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(hours), 2));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(minutes), 2));
         tempBuffer.append(":" + StringUtil.right("00" + Long.toString(seconds), 2));
         menuID = screen.createMenu(0, 0, screen.getRowCount()-1, screen.getDisplayWidth()-1, 9, false, "Session Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Session Info");
            if (screen.addMenuItem(menuID, 9, tempBuffer.toString())) {
               logger.send_to_log("Displaying Session Info");
               returnValue = screen.executeMenu(menuID,1,settings.getInactivityTimeout() * 1000);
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
         menuID = screen.createMenu(0, 0, screen.getRowCount()-1, screen.getDisplayWidth()-1, 6, false, "Version Info");
         if (menuID >= 0)  {
            logger.send_to_log("Adding Items to Version Info");
            if (screen.addMenuItem(menuID, 6, tempBuffer.toString())) {
               logger.send_to_log("Displaying Version Info");
               returnValue = screen.executeMenu(menuID,1,settings.getInactivityTimeout() * 1000);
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
	

	// Processes the telnet session connection
	private boolean processTelnetSession() {

		String inputReceived = "";
		boolean includeScreen = true;
		boolean exited = false;
		
		// The single & is not short-circuit, so sendStartupScript() always runs, even while the
		// controller is suspended. The first screen is shown only if the session is not suspended
		// and no startup script was sent.
		includeScreen = includeScreen & !controller.isSuspended() & !sendStartupScript();
		
		long throttleTime = new Date().getTime();
		long throttle = settings.getTelnetInputThrottle();
		
		if (includeScreen) {
			controller.triggerScreenBufferUpdate();
		}

		// Main loop
		while (true) {
			
			// Refresh the screen
			if (includeScreen) {

				logger.send_to_log("-----------------------------------------------------------");
				logger.send_to_log("processSessionTelnet() needs to refresh the current screen.");
				controller.refreshCurrentScreen(presentationSpace);
				controller.refreshOiaLine(oiaListener);
				includeScreen = false;
			}

			// Read input from device
			inputReceived = getDeviceInput();
			
			// Inactivity timeout detected
			if (inputReceived.equals("{INACTIVITY}")) {
				
				processSessionInactivityScript4();
				logger.send_to_log("processSessionTelnet() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
				int msgRow = controller.getMessageLocation(2);
				
				if (screen.usesDialogs()) {
					screen.sendDialog("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
				}
				else {
					screen.sendXYPrint(0, msgRow, " INACTIVITY TIMEOUT", 6);
					screen.sendXYPrintC(0, msgRow + 1, " Session Ended ", 6, 0, 0, 3);
				}
				// Waits at most six one-second reads for the user to acknowledge. Socket timeouts
				// retry, any input ends the wait, and an IO error stops it. The session then
				// always ends through {RESET}.
				for (int x = 0; x < 6; x++) {
					try { 
						screen.processDeviceInput(1000);
						break;
					}
					catch (SocketTimeoutException ex) {}
					catch (IOException ex) {break;}
					catch (Exception ex) {}
				}
				inputReceived = "{RESET}";
			}

			// Exit all requested -- remember the unique id and exit the session
			if (inputReceived.equals("[device-exit-all]")) {
				// The unique id is kept, then handled as a normal exit. currentProgram is cleared
				// again if the exit is not confirmed.
				currentProgram = screen.getDeviceId();
				inputReceived = "[device-exit]";
			}
			
			// Device exit requested
			if (inputReceived.equals("[device-exit]")) {
				inputReceived = handleExitRequest3();
				// handleExitRequest3() may turn the exit into other input. Only an answer of
				// "[device-exit]" counts as a confirmed exit.
				exited = inputReceived.equals("[device-exit]");
				if (exited) {
					// hasExited guards the end reports so they are sent only once per session.
					if (!screen.hasExited()) {
						Reporter.getInstance().sendTelnetEnd(screen.getSessionId(), screen.getDeviceId(), "Exit Session");
						Reporter.getInstance().sendSessionEnd(screen.getSessionId(), screen.getDeviceId(), screen.getDeviceModel(), "Exit Session");
						screen.setExited(true);
					}
				}
				else {currentProgram = "";}
			}
			
			// Reset requested -- terminate session
			if (inputReceived.equals("{RESET}")) {
				// Both the inactivity path and a host-side {RESET} end the loop by becoming
				// [device-exit]. Neither sets exited.
				inputReceived = "[device-exit]";
			}
			
			// Throttle input by sleeping for the time remaining in the throttle interval
			if (throttle > 0) {
				// Example: with a 200 ms throttle, the last pass at 1000 and now 1050, the loop
				// sleeps 150 ms. The clock restarts after every pass, including passes with no
				// input.
				long endTime = throttleTime + throttle;
				long now = new Date().getTime();
				if (endTime - now > 0) {
					logger.send_to_log("processSessionTelnet() is throttling input by " + (endTime - now) + "ms.");
					try {Thread.sleep(endTime - now);}
					catch (Exception ex) {}
				}
				throttleTime = new Date().getTime();
			}

			// No input received -- nothing to refresh
			if (inputReceived.equals("") || inputReceived.equals("[renegotiate]") || inputReceived.equals("[reconnect]")) {}
			else {
				// Refresh the screen after a popup message
				if (controller.getLastIndex() >=0 && !oiaListener.isLocked() && !inputReceived.equals("[reset]")) {
					logger.send_to_log("----------------------------------------------------------------------------");
					logger.send_to_log("processSessionTelnet() is refreshing the current screen after Popup Message.");
					controller.refreshCurrentScreen(presentationSpace);
				}
			}
			
			// Process device controls and input
			if(inputReceived.equals("[device-exit]")) {}
			else if (!inputReceived.equals("")) {
				int status = processDeviceControls3(inputReceived);
				// If return is 1 then the viewport control was processed and the screen is refreshed
				if (status == 1) {
					logger.send_to_log("processSessionTelnet() has processed device viewport control '" + inputReceived + "'");
					includeScreen = true;
				}
				// If return is 2 then an error was found in the viewport control, skip it
				else if (status == 2) {
					logger.send_to_log("processSessionTelnet() found an error in device viewport control '" + inputReceived + "'");
					includeScreen = false;
				}
				else {

					// From here on, catch ECL Errors
					try {				
						boolean wasReset = false;
						
						// Performing auto reset..
						if (oiaListener.isRefreshPending() && (settings.getAutoReset().equals("true") || settings.getAutoReset().equals("default") && connection.getMessageHandlingMethod().equals("popup"))) {
							if (oiaListener.isUnowned() || oiaListener.isLocked()) {
								logger.send_to_log("processSessionTelnet() detected Auto Reset Required, sending [reset] to host.");
								oiaListener.setRefreshPending(false);
								presentationSpace.SendKeys("[reset]");						
								controller.setMessageText("");
								// wasReset lets the locked-keyboard check below pass this input,
								// because the reset just sent is expected to unlock it.
								wasReset = true;
							}
							// The pending flag is cleared even when the host needed no reset, so
							// auto reset is tried at most once per pending refresh.
							oiaListener.setRefreshPending(false);
						}

						// Input while locked processing:
						if ((oiaListener.isLocked() && !oiaListener.isHostReady()) && !inputReceived.equals("[reset]") && wasReset == false && !inputReceived.equals("[renegotiate]") && !inputReceived.equals("[reconnect]") && !inputReceived.equals("[redisplay]") && !inputReceived.startsWith("[tile")) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' while Keyboard Locked");
							controller.soundTone();
							
							if (!connection.isDisplayOia()) {
								
								if (connection.getMessageHandlingMethod().equals("popup")) { 
									controller.showPopupMessage("LOCKED: Resetting..");
								}
								else {
									controller.showPopupMessage("LOCKED: press Reset");
								}
							
							}
							
							inputReceived = "";

						}

						// Reject input sent to a protected area of the display
						else if (controller.isMouseEnabled() && canModifyFields(inputReceived) && screen.getInputMode() != 4 && controller.hasReformattedFields() == false && !settings.isAllowInputNotInField()) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a protected area of the display");
							controller.soundTone();
							
							inputReceived = "";
						}

						// Check if the cursor is in a numeric field, if so make sure input does not contain any invalid characters
						else if (isCursorOnNumericField() && (!isAllowedForNumeric(inputReceived)) && screen.getInputMode() != 4) {
							logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a numeric field");
							controller.soundTone();
							inputReceived = "";
						}
						else {
							// A custom mnemonic may resolve to {RESET}. That runs the inactivity
							// script and ends the session.
							inputReceived = processCustomMnemonics4(inputReceived);
							if (!inputReceived.equals("{RESET}")) {

								// Check if reject while inhibited is on and inhibited is on, and that [reset] was not entered
								if (settings.getRejectWhileInhibited().equals("1") && oiaListener.isInhibited() && !inputReceived.equals("[reset]")) {
									logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' while host is inhibited");
									controller.soundTone();
									inputReceived = "";
								}

								// Input may have been cleared just above, so voice-script parsing
								// is skipped for empty input.
								if (!inputReceived.equals("")) {

									if (screen.getInputMode() == 4 || screen.getInputMode() == 1) {
										if (inputReceived.indexOf("[cursor ") >= 0 || inputReceived.indexOf("[inputloc ") >= 0) {
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
									else if (screen.getInputMode() == 2) {
										if (!controller.hasReformattedFields() && (inputReceived.indexOf("[cursor ") >= 0 || inputReceived.indexOf("[force") >= 0 || inputReceived.indexOf("recognition]") >= 0 || inputReceived.indexOf("[delay]") >= 0)) { 
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
									else if (screen.getInputMode() == 0) {
										if (inputReceived.indexOf("[force") >= 0 || inputReceived.indexOf("recognition]") >= 0 || inputReceived.indexOf("[delay]") >= 0) { 
											inputReceived = parseVoiceScript4(inputReceived, true);
										}
									}
								}

								// Check if input contains something to be sent to the host
								if (!inputReceived.equals("")) {

									String dsAlias = controller.getScreenRecognizer().getScreenType();

									// Reset always clears any input buffers on the device
									if (inputReceived.equals("[reset]")) {
										controller.setMessageText("");
									}
									// Session is in overstrike mode
									if (isEntryEnabled() && controller.getInputLength(presentationSpace, true) > 1 && !eclSession.GetOIA().IsInsertMode()) {
										// For keyboard input, erase to end of field
										if (screen.getInputMode() == 0) {
											if (inputReceived.length() == 1 && controller.isCursorVisible()) {
												// A single typed character gets [eraseeof] so the
												// old rest of the field is cleared behind it.
												inputReceived = inputReceived + "[eraseeof]";
											}
										}
										// For scan input, erase the field before the data
										else if (screen.getInputMode() == 2) {
											if (!inputReceived.startsWith("[") || inputReceived.startsWith("[[")) {
												// [tab][backtab] puts the cursor at the start of the
												// field before erasing. This applies only to literal
												// data, or data whose leading "[" is escaped as
												// "[[", never to a mnemonic.
												inputReceived = "[tab][backtab][eraseeof]" + inputReceived;
											}
										}
									}
									
									// Reformatted screen application requirements
									if (controller.hasReformattedFields()) {
										
										// Check the type of field cursor is currently in, if not general then disallow 
										// certain types of input via keyboard, voice or barcode
										int fieldType = controller.getCurrentFieldInputType();
										// Field type 0 accepts any input. Types 1, 2 and 3 accept
										// field-changing input only from input modes 0, 2 and 4
										// (keyboard, scan, voice). Rejected input is logged and
										// not sent. Navigation input that cannot modify fields
										// always passes.
										if (fieldType != 0 && canModifyFields(inputReceived) && (fieldType != 1 || screen.getInputMode() != 0) && (fieldType != 2 || screen.getInputMode() != 2) && (fieldType != 3 || screen.getInputMode() != 4)) {
											
											if (fieldType == 1) {
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a keyboard-only field");
											}
											else if (fieldType == 2){
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a scan-only field");
											}
											else if (fieldType == 3){
												logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a voice-only field");
											}

										}
										else {
											
											// CHECK(FE, RB, RZ) automation:
											// barcode data gets a [fldext] appended, an [enter] gets a [fldext] inserted before it
											if (settings.isAutoCheckFe() && isCursorAtRequiredField(true)) {
												if (screen.getInputMode() == 2) {
													if (canModifyFields(inputReceived) && inputReceived.indexOf("[fldext]") < 0) { 
														logger.send_to_log("processSessionTelnet() is appending a [fldext] to barcode data for CHECK(FE/RB/RZ)");
														inputReceived = inputReceived + "[fldext]";
													}
												}
												else {
													if (inputReceived.equals("[enter]")) {
														logger.send_to_log("processSessionTelnet() is inserting a [fldext] for CHECK(FE/RB/RZ)");
														inputReceived = "[fldext][enter]";
													}
												}
											}
											
											logger.send_to_log("processSessionTelnet() is sending key '" + inputReceived + "' to Reformatted Screen Input Processor");
											controller.processInput(presentationSpace, inputReceived);									
										}
									}
									
									// Not reformatted screen requirements
									else {
										
										if (screen.getInputMode() == 2) {
											
											boolean allowInput = true;
											
											if (canModifyFields(inputReceived)) {
												// On *HOST screens, scan input is refused only in
												// insert mode. Any alias other than *HOST or
												// *SCANONLY refuses field-changing scan data.
												if (dsAlias.equals("*HOST")) {
													if (controller.isInsertMode()) {
														logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a keyboard-only field");
														controller.soundTone();
														allowInput = false;
													}
												}
												else if (!dsAlias.equals("*SCANONLY")) { 
													logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a " + dsAlias + " screen");
													controller.soundTone();
													allowInput = false;
												}
											}
											
											if (allowInput == true) {

												boolean vtScan = false;
												
												// Check if it is a VT Scan DeviceIo code, process with DataStream.send()	
												if (settings.getEmulation().startsWith("VT") && vtDisplay != null) { 
													// Scan data starting with a single "]" (but not
													// "]]") is sent raw through the VT data stream
													// instead of SendKeys. This needs vtDisplay to be
													// set.
													if (inputReceived.length() >= 2 && inputReceived.charAt(0)  == ']' && inputReceived.charAt(1) != ']')  {
														logger.send_to_log("processSessionTelnet() is processing DView scan data.");
														vtScan = true;
													}
												}
												
												// CHECK(FE, RB, RZ) automation: append a [fldext] to barcode data
												if (settings.isAutoCheckFe() && isCursorAtRequiredField(true)) {
													// The [fldext] is appended before the VT mnemonic
													// conversion below, so it is converted along with
													// the scan data.
													if (inputReceived.indexOf("[fldext]") < 0) {
														logger.send_to_log("processSessionTelnet() is appending a [fldext] to barcode data for CHECK(FE/RB/RZ)");	
														inputReceived = inputReceived + "[fldext]"; 
													}
												}

												// VT emulation: convert the input mnemonics
												if (settings.getEmulation().startsWith("VT")) {
													inputReceived = EspUtility.convertVtpfMnemonic(logger, inputReceived);
												}
												
												// VT DataStream support:
												if (vtScan) {
													logger.send_to_log("processSessionTelnet() is sending scan data using DataStream.send('" + inputReceived + "')");
													vtDisplay.send(inputReceived);
												}
												else {
													logger.send_to_log("processSessionTelnet() is sending scan data: '" + inputReceived + "' to host.");
													presentationSpace.SendKeys(inputReceived);
												}
												
												int fieldDelay = controller.getScreenRecognizer().getPostScanDelay();
												// The post-scan delay blocks this loop, so no device
												// input is read until it ends.
												if (fieldDelay > 0) {
													logger.send_to_log("processSessionTelnet() is processing post scan delay of " + fieldDelay + "ms.");
													closing = true;
													pause(fieldDelay);
												}
											}
											
										}
										else {

											boolean allowInput = true;
											
											if (canModifyFields(inputReceived)) {
												if (dsAlias.equals("*HOST")) {

													if (controller.isSessionLocked()) {
														logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a scan-only field");
														controller.soundTone();
														allowInput = false;											
													}

												}
												else if ((screen.getInputMode() == 0 && !dsAlias.equals("*KEYONLY")) || (screen.getInputMode() == 4 && !dsAlias.equals("*VOICEONLY"))) {
													logger.send_to_log("processSessionTelnet() tried to send '" + inputReceived + "' to a " + dsAlias + " screen");
													controller.soundTone();
													allowInput = false;										
												}
											}
											
											if (allowInput == true) {
												// CHECK(FE, RB, RZ) automation: insert a [fldext] before an [enter]
												if (inputReceived.equals("[enter]") && settings.isAutoCheckFe() && isCursorAtRequiredField(false)) {

													logger.send_to_log("processSessionTelnet() is inserting a [fldext] for CHECK(FE/RB/RZ)");								
													inputReceived = "[fldext][enter]";

												}

												// VT emulation: convert the input mnemonics
												if (settings.getEmulation().startsWith("VT")) {
													inputReceived = EspUtility.convertVtpfMnemonic(logger, inputReceived);
												}
												
												logger.send_to_log("processSessionTelnet() is sending key: '" + inputReceived + "' to host.");
												
												// Input starting with ESC (27) is a VT escape
												// sequence. It goes through the VT data stream when
												// one exists, otherwise through SendKeys.
												if (inputReceived.length() > 0 && inputReceived.charAt(0) == 27) {
													// VT DataStream support:
													if (vtDisplay == null) {
														presentationSpace.SendKeys(inputReceived);
													}
													else {
														logger.send_to_log("processSessionTelnet() is using DataStream.send('" + inputReceived + "') to host.");
														vtDisplay.send(inputReceived);
													}
												}
												else {
													presentationSpace.SendKeys(inputReceived);
												}
											}
										}
										
									}
									
								}
							}
							else {
								processSessionInactivityScript4();
								
								// Terminate the session
								inputReceived = "[device-exit]";

							}

						}
					}
					catch(ECLErr ex) {
						logger.system_out_write("TermBridge Session ECL Error in processSessionTelnet(): " + ex.toString());
						try {
							presentationSpace.SendKeys("[reset]");
							logger.send_to_log("processSessionTelnet() is sending [reset] after ECL Error.");								
						}
						catch(ECLErr ex2) {
							logger.system_out_write("TermBridge Session ECL Error in processSessionTelnet() ECL Error Recovery: " + ex2.toString());
						}
					}
					catch(Exception ex) {
						logger.system_out_write("TermBridge Session Exception in processSessionTelnet(): " + ex);
					}
				}
			}

			if (inputReceived.equals("[device-exit]")) {
				logger.send_to_log("processSessionTelnet(): [device-exit] has been requested");
			}

			// Leave the loop on exit or when the session has ended
			if (inputReceived.equals("[device-exit]") || screen.isEnded()) {
				break;
			}
		}

		// True only when the exit handler confirmed [device-exit]. Reset and inactivity endings
		// return false.
		return exited;

	}

	
	// Asks the controller to process a screen buffer update
	protected void resetScreen() { 

		controller.processScreenBufferUpdate3();

	}

	
	// ==================================================
	// Dumps the screen contents to a file
	// ==================================================
	protected void dumpScreen(boolean snapShot) {

		try {
			
			// Get current emulation and screen settings
			String emulationString = settings.getEmulation();
			int numCols = controller.getCols();
			int numRows = controller.getRows();
			int presentationSize = numCols * numRows;
			
			// Get the screen content
			char[] presentationArray = new char[presentationSize + 1];		
			presentationSpace.GetScreen(presentationArray, presentationSize + 1, 1);
			
			// Get the attributes
			char[] attributeArray = new char[presentationSize + 1];		
			if (isLocked()) {
				presentationSpace.GetScreen(attributeArray, presentationSize + 1, 4);
			}
			
			// Convert the presentation character array to a string
			String presentationString = new String(presentationArray);

			String filename = "files" + File.separator + "TermBridgeScreenDump." + screen.getSessionId() + ".txt";
			
			// Create a snap shot file if required
			if (snapShot) {
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
				String yyyymmddhhmmss = formatter.format(new Date());
				// Snapshots carry a timestamp to the second, so two snapshots in the same second
				// share a file. Without a snapshot, each dump overwrites that session's file.
				filename = "logs" + File.separator + "SnapShot." + screen.getSessionId() + "." + yyyymmddhhmmss + ".TermBridgeScreenDump.txt";
			}
			String ENCODE = screen.getCharsetName();
			
			String crlf = "\r".concat("\n");
			String blank = "";
			FileOutputStream out = new FileOutputStream(filename);
			try {
			
			int cursorRow = presentationSpace.GetCursorRow();
			int cursorCol = presentationSpace.GetCursorCol();
			
			out.write(("Start TermBridge Session Screen Dump" + crlf + blank + crlf).getBytes());
			out.write(("  SL Unique ID = " + screen.getDeviceId() + crlf).getBytes());
			out.write(("    Session ID = " + screen.getSessionId() + crlf).getBytes());
			out.write(("     Client IP = " + screen.getClientLocalIp() + crlf + blank + crlf).getBytes());
			out.write(("Emulation Type = " + emulationString + crlf).getBytes());
			out.write(("   Screen Rows = " + Integer.toString(numRows) + " (" + Integer.toString(screen.getRowCount()) + " @ " + Integer.toString(controller.getStartRow() + 1) + ")" + crlf).getBytes());
			out.write(("   Screen Cols = " + Integer.toString(numCols) + " (" + Integer.toString(screen.getDisplayWidth()) + " @ " + Integer.toString(controller.getStartCol() + 1) + ")" + crlf).getBytes());
			out.write(("    Cursor Row = " + Integer.toString(cursorRow) + crlf).getBytes());
			out.write(("    Cursor Col = " + Integer.toString(cursorCol) + crlf).getBytes());
			out.write(("  JRE Encoding = " + ENCODE + crlf).getBytes());
			out.write(("Host Code Page = " + eclSession.GetCodePage() + crlf + blank + crlf).getBytes());
			
			// Write a two line ruler across the top of the dump
			StringBuffer ruler = new StringBuffer("");
			// Example for 80 columns: the first ruler line shows the tens digit at columns 10, 20
			// ... 80, and the second shows the last digit of every column. The 8-space indent
			// lines up with the row prefix.
			for (int x = 1; x <= numCols; x++) {
				if (x == 1) {ruler.append("        ");}
				if (x % 10 == 0) {
					ruler.append(StringUtil.right(Integer.toString(x / 10), 1));
				}
				else {
					ruler.append(' ');
				}
			}
			ruler.append(crlf);
			out.write(ruler.toString().getBytes());
			
			StringBuffer ruler2 = new StringBuffer("");
			for (int x = 1; x <= numCols; x++) {
				if (x == 1) {ruler2.append("        ");}
				ruler2.append(StringUtil.right(Integer.toString(x), 1));
			}
			ruler2.append(crlf);
			out.write(ruler2.toString().getBytes());
			
			out.write(("        " + StringUtil.repeat('-', numCols) + crlf).getBytes());

			// Loop through each row
			for (int row = 0; row < numRows; row++) {
				
				int rowStart = numCols * row;
				StringBuffer next = new StringBuffer("");
				// Prefix is the 1-based screen position, then the row, for example "0081/02-" for
				// row 2 of an 80-column screen. StringUtil.right keeps only the last 4 and 2
				// digits.
				next.append(StringUtil.right("0000" + (rowStart + 1), 4) + "/" + StringUtil.right("00" + (row + 1), 2) + "-");
				
				for (int col = 0; col < numCols; col++) {
					
					char ch = (char)presentationArray[rowStart + col];
					
					char displayChar = (char)presentationArray[rowStart + col];
					
					// Classify the character by its attribute
					int attributeByte = controller.classifyChar(attributeArray, rowStart + col);
					
					// Cursor row and column are compared 1-based. A blank under the cursor is
					// shown as '_'.
					if (displayChar == ' ' && row + 1 == cursorRow && col + 1 == cursorCol) {
						next.append('_');
					}
					else if (attributeByte == 1) {
						next.append("D");
					}
					else if (attributeByte == 2) {
						next.append("B");
					}
					else if (attributeByte == 3 || attributeByte == 4) {
						next.append(" ");
					}
					else if (displayChar >= 249) {
						next.append("U");
					}
					else {
						next.append(ch);
					}
					
				}

				next.append(crlf);
				byte[] fieldBuffer;

				String section = next.toString();
				// "*default" (any case) and unknown encodings both fall back to the platform
				// default charset. Header lines always use the platform default.
				if (ENCODE.toLowerCase().equals("*default")) {
					fieldBuffer = section.getBytes();
				}
				else {
					try {
						fieldBuffer = section.getBytes(ENCODE);
					}
					catch (UnsupportedEncodingException e) {
						fieldBuffer = section.getBytes();
					}
				}
				out.write(fieldBuffer);
			}
			
			out.write(("        " + StringUtil.repeat('-', numCols) + crlf).getBytes());
			

			// Write a character dump of changed characters, DBCS characters and SO/SI characters
			out.write((crlf + "Pos  Dec   Hex    Chr" + crlf).getBytes());
			out.write(("---- ----- ------ ---" + crlf).getBytes());
			
			// Starting at 255 lists the first cell unless it is 255. After that, a cell is listed
			// only when it differs from the cell before it, except class-2 cells, which are always
			// listed. A run of blanks prints once.
			char priorChar = 255;
			String priorAttribute = "";
			byte[] fieldBuffer;
			
			for (int x = 0; x < presentationSize; x++) {
				String character = new Character((char)presentationArray[x]).toString();
				if (ENCODE.toLowerCase().equals("*default")) {
					fieldBuffer = character.getBytes();
				}
				else {
					try {
						fieldBuffer = character.getBytes(ENCODE);
					}
					catch (UnsupportedEncodingException e) {
						fieldBuffer = character.getBytes();
					}
				}
				
				char dispChar = (char)presentationArray[x];
			
				int attributeByte = controller.classifyChar(attributeArray, x);
				String oneByte = presentationString.substring(x, x + 1);
				boolean display = false;
				
				if (dispChar != priorChar) {
					priorChar = (char)presentationArray[x];
					if (attributeByte == 3) {
						dispChar = ' ';
						oneByte = "SO";
					}
					else if (attributeByte == 4) {
						dispChar = ' ';
						oneByte = "SI";
					}
					else if (attributeByte == 1) {
						dispChar = controller.charFromInt(dispChar, attributeByte);
						oneByte = "DB1";
					}
					else if (attributeByte == 0 && dispChar >= 249) {
						oneByte = "UNI";
					}
					display = true;
				}
				else if (attributeByte == 2) {
					dispChar = controller.charFromInt(dispChar, attributeByte);
					oneByte = "DB2";
					display = true;
				}

				if (display) {
					// Example: position 81 holding 'A' prints "0081 00065 0x0041  A".
					String writeBuffer = StringUtil.right("0000" + (x + 1), 4) + " " + StringUtil.right("00000" + (int)dispChar, 5) + " 0x" + StringUtil.right("0000" + Integer.toHexString(dispChar).toUpperCase(), 4) + "  " + oneByte + crlf;
					if (ENCODE.toLowerCase().equals("*default")) {
						out.write(writeBuffer.getBytes());
					}
					else {
						try {
							out.write(writeBuffer.getBytes(ENCODE));
						}
						catch (UnsupportedEncodingException e) {
							out.write(writeBuffer.getBytes());
						}
					}
				}
			}
			
			out.write((crlf + "End TermBridge Session Screen Dump").getBytes());
			out.flush();
			}
			finally {
				out.close();
			}

		}
		catch(Exception ex) {
			logger.system_out_write("TermBridge Session Exception in processScreenDump: " + ex);
		}
	}

    /**
     * Runs one device session from start to end: it validates the device, picks a host or share,
     * builds the keyboard, runs telnet and tears down. Each early rejection reports a telnet start
     * with "Not Selected" and then calls reportError.
     */
    public void startSession() {
        String wsId3 = "";
        // Set only when a share is selected by a client at version 7.02 or later, and passed to
        // finishSession.
        boolean runAsShare = false;
        // Set only after a successful telnet connect. It gates listener and connection teardown in
        // the finally block.
        boolean telnetConnected = false;
        this.logger.send_to_log("**********");
        this.logger.send_to_log("Telvista Starting Session " + this.screen.getSessionId());
        try {
            // The screen is sized to the device before any validation.
            this.screen.setPsSize(this.screen.getDisplayWidth(),
                                     this.screen.getRowCount());
            if (this.isMultiSession()) {
                if (this.screen.getCounter() == 999) {
                    this.logger.send_to_log("Multi-Session starting.");
                }
                else {
                    this.logger.send_to_log("Second Session (" + this.screen.getCounter() + ") starting.");
                }
            }
            else if (this.screen.isPartnerFlag()) {
                this.logger.send_to_log("Northwind SmartTE Powered by Telvista Session (" + this.screen.getCounter() + ") starting.");
            }
            else {
                this.logger.send_to_log("First Session (" + this.screen.getCounter() + ") starting.");
            }
            this.logger.send_to_log("Telvista Server Version " + ServerConfig.productVersion + " Build " + ServerConfig.productCode);
            // A device type of "[connecting]" means the device did not reply to the configuration
            // request, so nothing else is checked.
            if (!this.connection.getDeviceType().equals("[connecting]")) {
                if (this.connection.isAllowConnection()) {
                    // This branch is taken only when this is a multi-session and the screen does
                    // not allow multi-sessions. The second isMultiSession test is always true once
                    // the first one holds.
                    if (this.isMultiSession() && (!this.isMultiSession() || !this.screen.isAllowMultiSessions())) {
                        wsId3 = this.screen.getClientId();
                        // The workstation name must be exactly five characters and not "00000".
                        // Any other value is denied at once, without trying handleSecondSession3.
                        if (wsId3.length() != 5 || wsId3.equals("00000")) {
                            Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                            this.logger.alert_write("warning", "The device at IP " + this.screen.getClientLocalIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            this.reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                        else if (this.handleSecondSession3()) {
                            this.screen.takeControl("I", wsId3, "00000");
                        }
                        else {
                            Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                            this.logger.alert_write("warning", "The device at IP " + this.screen.getClientLocalIp() + " is assigned to a device group that does not allow Multi Sessions.", "If this device should be allowed to run multi sessions, change it's device group to Allow Multi Sessions.");
                            this.reportError("eSP0009", "Multi-Sessions Denied", true);
                        }
                    }
                    else if (this.screen.getProtocolVersion() >= 6000) {
                        this.logger.send_to_log("deviceIP = " + this.connection.getDeviceIp());
                        // An empty workstation ID is logged as [automatic]. The empty value is
                        // still stored on the screen and passed to startSessionTelnet2.
                        if (this.connection.getWorkstationId().equals("")) {
                            this.logger.send_to_log("workstationID = [automatic]");
                        }
                        else {
                            this.logger.send_to_log("workstationID = " + this.connection.getWorkstationId());
                        }
                        this.logger.send_to_log("deviceType = " + this.connection.getDeviceType());
                        this.logger.send_to_log("terminalHeight = " + this.connection.getTerminalHeight());
                        this.logger.send_to_log("terminalWidth = " + this.connection.getTerminalWidth());
                        this.logger.send_to_log("clientVersion = " + this.connection.getClientVersion());
                        this.screen.setWorkstationId(this.connection.getWorkstationId());
                        // Shared and monitor sessions reuse the host already held by the screen.
                        // Other sessions build a HostEntry from the device's host group.
                        if (this.screen.isSharedSession()) {
                            // The license check runs only for a shared session when not paused,
                            // because of short-circuit order. Monitor sessions and the paused
                            // state never call checkConnection.
                            if (!this.isPaused() && !this.screen.isMonitorActive() && !this.checkConnection()) {
                                this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                this.reportError("eSP0004", this.getLastError(), false);
                            }
                            else {
                                if (this.screen.isMonitorActive()) {
                                    this.logger.send_to_log("Setting up to monitor a session...");
                                }
                                else {
                                    this.logger.send_to_log("Setting up to connect to shared session...");
                                }
                                this.settings = this.screen.getActiveSession();
                                // Keyboard maps are tried in this order: device group alternate,
                                // then host alternate, then the original device map. Monitor
                                // sessions always use the original map.
                                if (!this.screen.isMonitorActive()) {
                                    boolean alternateLoaded = false;
                                    if (this.connection.findAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.connection.getAlternateKeyboard2(), this.connection.getAlternateKeyboardName(), this.screen, this.settings.getTapSpots());
                                        // alternateLoaded is true only when the alternate map
                                        // actually loaded. A configured alternate that is not
                                        // found logs a warning and falls back to the original map.
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + this.connection.getGroupDescription() + "' could not find the alternate keyboard map '" + this.connection.getAlternateKeyboard2() + " - " + this.connection.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (this.settings.selectAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.settings.getAlternateDevice(), this.settings.getAlternateEmulation(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + this.settings.getHostName() + "' in Host Group '" + this.settings.getGroup() + "' could not find the alternate keyboard map '" + this.settings.getAlternateDevice() + " - " + this.settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!alternateLoaded) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                    }
                                }
                                else {
                                    this.logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                                    this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                }
                                // Monitor sessions continue even without a loaded keymap. Only a
                                // missing keymap in a shared session is reported.
                                if (!this.screen.isMonitorActive() && !this.barcodeValidator.isAutoLoad()) {
                                    String emulation = this.settings.getEmulation();
                                    // All VT emulations are reported under the single name "VT",
                                    // so "VT100" and "VT220" give the same message.
                                    if (emulation.startsWith("VT")) {
                                        emulation = "VT";
                                    }
                                    this.logger.alert_write("warning", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", "Use Manage Keyboards feature of the Telvista Administrator to define the keyboard for this device.");
                                    this.reportError("eSP0003", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", false);
                                }
                                else {
                                    // VT emulations turn the OIA display off unless debug OIA is
                                    // set on the connection.
                                    if (this.settings.getEmulation().startsWith("VT") && !this.connection.isDebugOia()) {
                                        this.connection.setDisplayOia(false);
                                        this.connection.setDebugOia(false);
                                    }
                                    // Only the exact values "5250" and "3270" get their own key
                                    // menus. Every other emulation loads the VT menu.
                                    if (this.settings.getEmulation().equals("5250")) {
                                        this.barcodeValidator.loadKeyMenu2();
                                    }
                                    else if (this.settings.getEmulation().equals("3270")) {
                                        this.barcodeValidator.loadKeyMenu32702();
                                    }
                                    else {
                                        this.barcodeValidator.loadKeyMenuVT2();
                                    }
                                    // Listeners are registered and printing is turned off only
                                    // after the connect succeeds. processGuiSetup runs before
                                    // the start mnemonic.
                                    if (this.startSessionTelnet(this.settings.getAddress(), this.settings.getPort(false), this.connection.getWorkstationId())) {
                                        telnetConnected = true;
                                        this.registerListeners(this.getEclSession());
                                        this.connection.setPrintEnabled(false);
                                        this.processGuiSetup();
                                        // The start and end mnemonics bracket
                                        // processTelnetSession. If processTelnetSession throws,
                                        // the end mnemonic, the end reports and the usage tracking
                                        // end are all skipped.
                                        this.translate("start", "");
                                        this.processTelnetSession();
                                        this.translate("end", "");
                                        // The isEnded check keeps the session-end report from
                                        // being sent twice. Setting the flag here marks it as
                                        // sent.
                                        if (!this.screen.isEnded()) {
                                            Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Shared Session Ended Normally");
                                            this.screen.setEnded(true);
                                        }
                                        this.logger.send_to_log("Telnet Session Ending Normally");
                                    }
                                    else if (this.screen.isMonitorActive()) {
                                        this.reportError("eSP0010", "Unable to connect to Monitored Session.", false);
                                    }
                                    else {
                                        this.reportError("eSP0010", "Unable to connect to Shared Session.", false);
                                    }
                                }
                            }
                        }
                        else {
                            this.logger.send_to_log("Instantiating thisHost...");
                            // HostEntry may return a placeholder address instead of a host, such
                            // as *EXIT*, *NO HOSTS*, *HOST NOT FOUND*, *HOST NOT LOADED* or *HOST
                            // MENU TIMEOUT*. The address is trimmed before it is compared.
                            this.settings = new TalteLorHost(this.logger, this.screen, this.connection, this.connection.getHostGroup());
                            this.screen.setActiveHost(this.settings);
                            // *EXIT* starts nothing, and the finally block still releases and
                            // finishes the session.
                            if (this.settings.getAddress().trim().equals("*EXIT*")) {
                                // nothing is started when the host selection returned *EXIT*
                            }
                            else if (this.settings.getAddress().trim().equals("*NO HOSTS*") || this.settings.getAddress().trim().equals("*HOST NOT FOUND*") || this.settings.getAddress().trim().equals("*HOST NOT LOADED*") || this.settings.getAddress().trim().equals("*HOST MENU TIMEOUT*")) {
                                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                                if (this.settings.getAddress().trim().equals("*HOST MENU TIMEOUT*")) {
                                    this.logger.alert_write("critical", "Host Menu Timeout", "The device at IP " + this.screen.getClientLocalIp() + " did not respond when requested to create the Host Menu. The assigned 'Host Group' named '" + this.connection.getHostGroup() + "' required that a host selection menu be displayed, but the client did not respond.");
                                    this.reportError("eSP0008", "Host Menu Timeout.", true);
                                }
                                else if (this.settings.getAddress().trim().equals("*HOST NOT FOUND*")) {
                                    this.logger.alert_write("critical", "Host Not Found", "The device at IP " + this.screen.getClientLocalIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which no longer exists. Either the Host Group or Host Entry were removed from the configuration while the Host Menu was displayed on the device.");
                                    this.logger.send_to_log("Host Not Found! The device at IP " + this.screen.getClientLocalIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which no longer exists. Either the Host Group or Host Entry were removed from the configuration while the Host Menu was displayed on the device.");
                                    this.reportError("eSP0001", "Host Not Found. Please try again.", true);
                                }
                                else if (this.settings.getAddress().trim().equals("*HOST NOT LOADED*")) {
                                    this.logger.alert_write("critical", "Host Not Loaded", "The device at IP " + this.screen.getClientLocalIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which could not be loaded. Likely due to the host configuration file being replaced while the session was loading the host properties.");
                                    this.logger.send_to_log("Host Not loaded! The device at IP " + this.screen.getClientLocalIp() + " selected the '" + this.settings.getHostName() + "' Host Entry from the '" + this.settings.getGroup() + "' Host Group which could not be loaded. Likely due to the host configuration file being replaced while the session was loading the host properties.");
                                    this.reportError("eSP0001", "Host Not Loaded. Please try again.", true);
                                }
                                else {
                                    this.logger.alert_write("critical", "No Hosts Defined", "The device at IP " + this.screen.getClientLocalIp() + " is reporting that it could not find an emulation host in the assigned 'Host Group' named '" + this.connection.getHostGroup() + "'. Use the Telvista Administrator to define one or more emulation hosts to which your devices can connect.");
                                    this.reportError("eSP0001", "No Hosts Defined.", true);
                                }
                            }
                            else if (this.settings.getEmulation().startsWith("SHARE")) {
                                // When paused, the license check is skipped; otherwise
                                // checkConnection must pass before the prompt is shown.
                                if (this.isPaused() || this.checkConnection()) {
                                    int shareType = 3;
                                    String label = "Device MAC";
                                    if (this.settings.getEmulation().endsWith("IP")) {
                                        shareType = 1;
                                        label = "Device IP";
                                    }
                                    else if (this.settings.getEmulation().endsWith("ID")) {
                                        shareType = 2;
                                        label = "Device ID";
                                    }
                                    else if (this.settings.getEmulation().endsWith("SESSION")) {
                                        shareType = 4;
                                        label = "Session ID";
                                    }
                                    this.logger.send_to_log("EspLinkSession.run() is processing Share Selection Dialog for " + label);
                                    String errorMsg = "";
                                    this.screen.setStatusText("Share By Prompt");
                                    // The prompt repeats, showing the last error, until a usable
                                    // share is picked. An empty reply is the only way to cancel,
                                    // and cancelling marks the session ended.
                                    while (true) {
                                        String shareId = this.processShareSelection2(errorMsg, shareType);
                                        if (shareId.length() == 0) {
                                            this.logger.send_to_log("Share Selection Dialog cancelled.");
                                            Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Share Selection Dialog cancelled.");
                                            this.screen.setEnded(true);
                                            break;
                                        }
                                        this.logger.send_to_log("Shared " + label + " Selected = " + shareId);
                                        final DeviceSession shareScreen = this.screen.findSession(shareId, shareType);
                                        if (shareScreen == null) {
                                            errorMsg = "Shared " + label + " not active";
                                        }
                                        else {
                                            // Shares of a TESS-type device are refused unless this
                                            // screen allows TESS. The prompt is then shown again
                                            // with that error.
                                            if (shareScreen.getActiveSession().getEmulation().equals("TESS") && !this.screen.isTessEnabled()) {
                                                errorMsg = "TESS not allowed";
                                            }
                                            else {
                                                // The shared screen is tied to this device's key
                                                // before the version check, so it is set on both the
                                                // share and the older-client paths.
                                                shareScreen.setSessionKey(this.screen.getClientId());
                                                // The leading part of the client version is parsed
                                                // as a number. A prefix that does not parse throws
                                                // NumberFormatException, which the outer catch
                                                // reports as ESPERR.
                                                final String version = StringUtil.left(this.screen.getClientVersion(), 5);
                                                final double clientVersion = Double.parseDouble(version);
                                                // Clients at version 7.02 or above run as a share,
                                                // and runAsShare is passed to finishSession. A
                                                // client reporting 7.1 passes. Older clients break
                                                // out after updateSession instead.
                                                if (clientVersion >= 7.02) {
                                                    runAsShare = true;
                                                    break;
                                                }
                                                this.screen.takeControl("I", "00000", "00000");
                                                break;
                                            }
                                        }
                                    }
                                }
                                else {
                                    this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                    this.reportError("eSP0004", this.getLastError(), false);
                                }
                            }
                            else if (this.settings.getEmulation().equals("PGMCALL")) {
                                // For PGMCALL the host address holds the program string, with
                                // device fields substituted in. A failed call is only logged, and
                                // the session then finishes normally.
                                final String pgm = EspUtility.processSubstitutions(this.settings.getAddress(), this.screen.getClientLocalIp().trim(), this.screen.getDeviceName(), this.screen.getDeviceLabel(), this.screen.getGroup(), this.screen.getDeviceId(), this.screen.getDeviceModel(), this.logger, this.macroList);
                                this.logger.send_to_log("EspLinkSession.run() is calling program '" + pgm + "'");
                                if (!this.screen.sendDosExec(false, false, pgm, true, false)) {
                                    this.logger.send_to_log("EspLinkSession.run() could not call '" + pgm + "' on device.");
                                }
                                else {
                                    this.logger.send_to_log("EspLinkSession.run() program call has completed");
                                }
                            }
                            else if (this.settings.getEmulation().equals("DMONLY")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected Device Management Only");
                                this.deviceManagementOnly = true;
                            }
                            else if (this.settings.getEmulation().equals("BROWSER")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a Smart Browser Session");
                                this.browserSession = true;
                            }
                            else if (this.settings.getEmulation().equals("TESS")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a TACL Session");
                                this.quiet = true;
                            }
                            else if (this.settings.getEmulation().equals("VT-SMARTTE")) {
                                this.logger.send_to_log("EspLinkSession.run() has detected that user selected a VTACL Session");
                                this.confirmed = true;
                            }
                            else {
                                // The telnet start is reported with the real group and host name
                                // before the license and keymap checks, so it is sent even when
                                // those checks fail.
                                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), this.settings.getGroup(), this.settings.getHostName());
                                // In the paused state seat counts are recalculated, and the
                                // license check below is bypassed.
                                if (this.isPaused()) {
                                    LicenseManager.getInstance().calcSeatCounts(null);
                                }
                                if (this.isPaused() || this.checkConnection()) {
                                    boolean alternateLoaded = false;
                                    if (this.connection.findAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.connection.getAlternateKeyboard2(), this.connection.getAlternateKeyboardName(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Device Group Alternate Keyboard Map Not Found", "The Device Group '" + this.connection.getGroupDescription() + "' could not find the alternate keyboard map '" + this.connection.getAlternateKeyboard2() + " - " + this.connection.getAlternateKeyboardName() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Device Group Alternate Keyboard configuration.");
                                        }
                                    }
                                    else if (this.settings.selectAlternateKeyboard(this.connection.getDeviceType(), this.settings.getEmulation())) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.settings.getAlternateDevice(), this.settings.getAlternateEmulation(), this.screen, this.settings.getTapSpots());
                                        alternateLoaded = this.barcodeValidator.isAutoLoad();
                                        if (!alternateLoaded) {
                                            this.logger.alert_write("warning", "Telnet Host Alternate Keyboard Map Not Found", "The Telnet Host '" + this.settings.getHostName() + "' in Host Group '" + this.settings.getGroup() + "' could not find the alternate keyboard map '" + this.settings.getAlternateDevice() + " - " + this.settings.getAlternateEmulation() + "' that is assigned to the original keyboard map '" + this.connection.getDeviceType() + " - " + this.settings.getEmulation() + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                                        }
                                    }
                                    if (!alternateLoaded) {
                                        this.logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                                        this.barcodeValidator = new PadBuffer(this.isOpen(), this.logger, this.connection.getDeviceType(), this.settings.getEmulation(), this.screen, this.settings.getTapSpots());
                                    }
                                    if (this.barcodeValidator.isAutoLoad()) {
                                        if (this.settings.getEmulation().startsWith("VT") && !this.connection.isDebugOia()) {
                                            this.connection.setDisplayOia(false);
                                            this.connection.setDebugOia(false);
                                        }
                                        if (this.settings.getEmulation().equals("5250")) {
                                            this.barcodeValidator.loadKeyMenu2();
                                        }
                                        else if (this.settings.getEmulation().equals("3270")) {
                                            this.barcodeValidator.loadKeyMenu32702();
                                        }
                                        else {
                                            this.barcodeValidator.loadKeyMenuVT2();
                                        }
                                        if (this.startSessionTelnet(this.settings.getAddress(), this.settings.getPort(false), this.connection.getWorkstationId())) {
                                            telnetConnected = true;
                                            this.registerListeners(this.getEclSession());
                                            // A backup host is reported only when one was used and
                                            // its index is above zero. The user is warned, and the
                                            // current screen and OIA line are redrawn for the new
                                            // connection.
                                            if (this.backupUsed && this.eclSession.getBackupIndex() > 0) {
                                                this.logger.send_to_log("Running Backup Indx: " + this.eclSession.getBackupIndex());
                                                this.logger.send_to_log("Running Backup Host: " + this.eclSession.getHost(this.eclSession.getBackupIndex()));
                                                this.logger.send_to_log("Running Backup Port: " + this.eclSession.getPort(this.eclSession.getBackupIndex()));
                                                this.logger.alert_write("critical", "Backup Host was Utilized", "The client at IP " + this.screen.getClientLocalIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " which did not respond. The backup host number " + this.eclSession.getBackupIndex() + " at " + this.eclSession.getHost(this.eclSession.getBackupIndex()) + " Port " + this.eclSession.getPort(this.eclSession.getBackupIndex()) + " was used instead.");
                                                this.screen.adminMessage("WARNING: Your primary host was not available. You are now connected to backup host " + this.eclSession.getHost(this.eclSession.getBackupIndex()) + " Port " + this.eclSession.getPort(this.eclSession.getBackupIndex()));
                                                this.logger.send_to_log("-------------------------------------------------------------------------------------");
                                                this.logger.send_to_log("TalteLorSession.run() needs to refresh the current screen for Backup Telnet Server.");
                                                this.controller.refreshCurrentScreen(this.presentationSpace);
                                                this.controller.refreshOiaLine(this.oiaListener);
                                            }
                                            // Usage tracking records the start before the session
                                            // runs and queues the end after it, only when tracking
                                            // is enabled on the screen.
                                            if (this.screen.isSecureSession()) {
                                                this.logger.send_to_log("Recording Usage Tracking session startup...");
                                                UsageTracker.getInstance().addSession2(this.screen);
                                            }
                                            this.translate("start", "");
                                            this.processTelnetSession();
                                            this.translate("end", "");
                                            if (this.screen.isSecureSession()) {
                                                this.logger.send_to_log("Recording Usage Tracking session ended...");
                                                UsageTracker.getInstance().queueSessionEnded(this.screen);
                                            }
                                            if (!this.screen.isEnded()) {
                                                Reporter.getInstance().sendTelnetEnd(this.screen.getSessionId(), this.screen.getDeviceId(), "Telnet Session Ended Normally");
                                                Reporter.getInstance().sendSessionEnd(this.screen.getSessionId(), this.screen.getDeviceId(), this.screen.getDeviceModel(), "Telvista Session Ended Normally");
                                                this.screen.setEnded(true);
                                            }
                                            this.logger.send_to_log("Telnet Session Ending Normally");
                                        }
                                        else if (this.errorCode >= 500 && this.errorCode <= 503 ) {
                                            this.reportError("eSP0011", "Bad SSH User/Password", true);
                                        }
                                        else if (this.errorCode == 504) {
                                            this.reportError("eSP0011", "SSH Password Expired", true);
                                        }
                                        else if (this.errorCode >= 505 && this.errorCode <= 507 ) {
                                            this.reportError("eSP0011", "Unsupported Auth.", true);
                                        }
                                        else if (this.errorCode == 508 ) {
                                        this.reportError("eSP0011", "SSH Disconnected", true);
                                        }
                                        else if (this.errorCode == 9999 ) {
                                            this.logger.alert_write("critical", "SSH Not Supported", "SSH support requires support JARs and JRE 1.4 or later. Cannot create SSH session.");
                                            this.reportError("eSP0012", "SSH not supported", true);
                                        }
                                        else if (this.errorCode == 9998) {
                                            this.reportError("eSP0013", "SSH Logon Cancelled", true);
                                        }
                                        else if (this.errorCode == 9) {
                                            this.reportError("eSP0014", "SSL Server Cert Not Trusted", true);
                                        }
                                        else if (this.errorCode == 43) {
                                            this.reportError("eSP0014", "SSL Client Cert Not Provided", true);
                                        }
                                        else if (this.errorCode == 40) {
                                            this.reportError("eSP0014", "SSL Client Cert Not Found", true);
                                        }
                                        else if (this.errorCode == 34) {
                                            this.reportError("eSP0014", "SSL Client Cert Bad Password", true);
                                        }
                                        else if (this.errorCode == 9997) {
                                            this.logger.alert_write("critical", "5250 Workstation ID Not Available", "The client at IP " + this.screen.getClientLocalIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " but the Workstation ID '" + this.connection.getWorkstationId() + "' was not available. Please review the specific device description on the host. This device description might not exist or it might need to be varied on.");
                                            this.reportError("eSP0005", "WSID Not Available", true);
                                        }
                                        else{
                                            this.logger.alert_write("critical", "Emulation Host not Responding", "The client at IP " + this.screen.getClientLocalIp() + " tried to connect to emulation host '" + this.settings.getHostName() + "' at " + this.settings.getAddress() + " Port " + this.settings.getPort(false) + " which did not respond. Please use the Manage Hosts feature of the Telvista Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the Telvista Server.");
                                            this.reportError("eSP0002", "Host not responding.", true);
                                        }
                                    }
                                    else {
                                        String emulation = this.settings.getEmulation();
                                        if (emulation.startsWith("VT")) {
                                            emulation = "VT";
                                        }
                                        this.logger.alert_write("warning", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", "Use Manage Keyboards feature of the Telvista Administrator to define the keyboard for this device.");
                                        this.reportError("eSP0003", "No '" + emulation + "' Keymap Found for Device '" + this.connection.getDeviceType() + "'", true);
                                    }
                                }
                                else {
                                    this.logger.alert_write("critical", this.getLastError(), "Please use the Telvista Administrator to review the license information");
                                    this.reportError("eSP0004", this.getLastError(), true);
                                }
                            }
                        }
                    }
                    else {
                        Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                        this.logger.alert_write("warning", "The Telvista client software on device at IP " + this.screen.getClientLocalIp() + " is not compatible with the server", "The Telvista client software on this device must be upgraded before it can connect.");
                        this.reportError("eSP0007", "Client Not Compatible", true);
                    }
                }
                else {
                    Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                    this.logger.alert_write("warning", "The device at IP " + this.screen.getClientLocalIp() + " is assigned to a device group that is not allowed to connect.", "This device may be unauthorized to use the Telvista Server or the device has an incorrect IP address assigned to it.");
                    this.reportError("eSP0006", "Device Not Allowed", true);
                }
            }
            else {
                Reporter.getInstance().sendTelnetStart(this.screen.getSessionId(), this.screen.getDeviceId(), "Not Selected", "Not Selected");
                this.logger.alert_write("warning", "The device at IP " + this.screen.getClientAddress().getHostAddress() + " did not reply to a device configuration request.", "The session cannot be processed without the Device Configuration information. The user should make another connection attempt.");
                this.reportError("eSP0008", "Could not get device config.", true);
            }
        }
        catch (Exception ex) {
            this.logger.system_out_write("Telvista Session General Error in run(): " + ex.getMessage());
            this.logger.alert_write("critical", "The device at IP " + this.screen.getClientLocalIp() + " experienced a General Error in Session.run()", ex.getMessage());
            this.reportError("ESPERR", ex.toString(), false);
        }
        finally {
            // releaseSession is skipped when the session is inhibited, confirmed or quiet, and
            // runs for every other outcome.
            if (!this.isInhibited() && !this.isConfirmed() && !this.isQuiet()) {
                this.screen.terminate();
            }
            // Teardown of the ECL connection is gated on telnetConnected, which is set only after
            // startSessionTelnet2 succeeds, so a failed or skipped connect never unregisters
            // listeners or disconnects.
            if (telnetConnected) {
                // forceRecognition is called while the listeners are still registered;
                // unregistering first would run it with no listeners attached.
                this.controller.forceRecognition();
                this.unregisterListeners();
                // Only non-device sessions disconnect and dispose the ECL session. Shared and
                // monitor sessions leave it connected and only set the linked session to unpaused,
                // connected and closing.
                if (!this.screen.isSharedSession()) {
                    this.getEclSession().disconnect();
                    this.getEclSession().dispose();
                    if (this.screen.isSuspended()) {
                        this.screen.getLinkedHandler().setStopped(true);
                    }
                }
                else if (this.screen.isSuspended()) {
                    try {
                        this.screen.getLinkedHandler().setPaused(false);
                        this.screen.getLinkedHandler().setConnected(true);
                        this.screen.getLinkedHandler().setClosing(true);
                    }
                    catch (Exception ex) {}
                }
            }
            // Device Management Only, browser, TESS and VT-SMARTTE selections only set flags in
            // the host branch. Each flag here skips finishSession, so none of these paths is
            // finished by this method.
            if (!this.deviceManagementOnly && !this.quiet && !this.confirmed && !this.browserSession) {
                this.screen.disconnect(false, runAsShare, true, true);
            }
        }
        // Reached only when nothing escapes the finally block.
        this.logger.send_to_log("Session Ended");
    }

} // END CLASS TalteLorSession
