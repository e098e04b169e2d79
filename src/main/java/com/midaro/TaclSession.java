package com.midaro;
import com.beldara.agent.Reporter;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLOIA;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;
import com.taltelor.TCL.TCLCommNotify;
import com.taltelor.TCL.TCLConnection;
import com.taltelor.TCL.TCLErr;
import com.taltelor.TCL.TCLField;
import com.taltelor.tess.tekterm.emulators.Tess.Tess;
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
import java.util.Scanner;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Drives one device session against a TCL host session: reads and translates device input, checks
 * seat licensing, runs configured programs and reports start failures.
 */
public final class TaclSession
{
    static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
    private static int bufferSize = 450;
    private String lastError;
    private boolean loggingEnabled = false;
    private EspLinkDevice device;
    private DeviceSession session;
    private TalteLorHost settings;
    private PadBuffer keyMapper;
    private TclOiaStatusListener oiaListener;
    private TCLPS tclPs;
    private RecognitionProcessor psListener;
  private ProtocolEventHandler2 	protoListener;		// Protocol Listener
    private int pendingCount = 0;
    private TCLSession tclSession;
    private TaclPrinterHandler printListener;
    private TCLOIA oia;
  private CommNotifyListener commListener;  // Comm Event Notification Object
    private TelnetProxyThread keepAlive;
    private TalteLorLogger logger;
    private boolean charMode = false;
    private boolean printing = false;
    private boolean deferred = false;
    private boolean paused = false;
    private boolean keyboardTestRunning = false;
    private boolean waiting = false;
    private ArrayList regexGroups;
    private String tempString = "";
    private long scanCount = 0L;
    private long keyCount = 0L;
    private long commandCount = 0L;
    private long tapCount = 0L;
    private long tapDataCount = 0L;
    private long voiceCount = 0L;
    private int currentTileId = 0;
    private int currentTilePage = 0;
    /**
     * Keyboard input arrives as type 0, which has no constant here.
     */
    protected static final int INPUT_COMMAND = 1;
    protected static final int INPUT_SCAN = 2;
    protected static final int INPUT_TAP = 3;
    protected static final int INPUT_VOICE = 4;
    protected static final int INPUT_CURSOR_MOVE = 5;
    private int commErrorCode = 0;
    private String deviceName = "";
    private boolean debug = false;
    // Code pages that need double-byte character handling
    private int[] dbcsCodePages = {290, 930, 939, 933, 937, 935, 942, 949, 950, 948, 964, 1364, 1371, 1381, 1388, 1390, 1399};
    private boolean connecting = false;

    private String savedText;
    private long lastActivity = 0L;
    private long inputDelay = 0L;
    private long startTime = 0L;
    private long deadline = 0L;
    private boolean inputReady = false;

    private String statusText = "";

    static final String COPYRIGHT = "(c) Copyright 2001-2024 Acmelink Systems. All rights reserved.";
    /**
     * Sets both the input buffer size and the largest number of bytes sent in a single device
     * write.
     */
    private static int IMAGE_CHUNK_SIZE = 450;               //..Image upload chunk size
    private boolean scannerTestRunning = false;
    private boolean tapSpotTestRunning = false;
    private String deviceName2;
    protected static final int BUFFER_SPAN = 2;
    protected static final int DEFAULT_TIMEOUT          = 3;
    private String sessionLabel;
    private int screenCount = 0;
    private boolean closing = false;
    private long lastActivityTime = 0L;
    private long lastSendTime = 0L;
    private long lastReceiveTime = 0L;
    private int attemptCount = 0;
    protected static final int DEFAULT_ATTEMPTS = 3;
  private long lastCheck = 0;
  private boolean               recognizeDefined    = false;
  private boolean               recognizeEnabled    = false;
  private int counter = 0;

    public TaclSession(DeviceSession session, EspLinkDevice device, boolean loggingEnabled, int maxLogSize, boolean reset, boolean isChild)
    {
        this.session = session;
        this.device = device;
        setConnected(loggingEnabled);
        setPrinting(reset);
        setCharMode(false);
        regexGroups = new ArrayList();
        try
        {
            // The log file name includes the session id, so each session logs to its own file.
            logger = new TalteLorLogger("logs/ExamplesoftSession." + this.session.getSessionId() + ".log", loggingEnabled, maxLogSize);
        }
        catch(IOException ioexception)
        {
            logger = TalteLorLogger.disabled("logs/ExamplesoftSession." + this.session.getSessionId() + ".log");
        }
    }

    /**
     * Runs program programNumber from the device settings. It optionally writes the pre-key,
     * stores a copy of the host screen in a device file, then runs the program text as a mnemonic
     * after substitutions. The finally block redraws the screen on every exit, including the early
     * return for an undefined program and after exceptions, which are only logged.
     */
    private void callProgram(int programNumber)
    {
        try
        {
            String callPreKey = device.getCallName(programNumber);
            String callFileName = device.getCallArg(programNumber);
            String programText = device.getCallValue(programNumber);
            if(programText.equals(""))
            {
                logger.send_to_log("callProgram number " + programNumber + " has no program defined.");
                return;
            }
            if(!callPreKey.equals(""))
            {
                session.sendXYPrintC(0, 0, callPreKey, 6, 0, 0, 0);
            }
            if(!callFileName.equals(""))
            {
                // No padding here, unlike getPSChars: the array holds exactly columns times rows
                // characters.
                int screenSize = psListener.getColumns() * psListener.getRows();
                char[] psChars = new char[screenSize];
                tclPs.GetScreen(psChars, screenSize, 1);
                logger.send_to_log("callProgram is storing file as '" + callFileName + "'");
                if(session.openFile(0, callFileName, 0L, false))
                {
                    boolean writeOk = true;
                    String outputFileLine = "";
                    // A 24x80 screen of 1920 characters takes four full writes of 400 and one of
                    // 320.
                    int chunkSize = 400;
                    int totalChars = psChars.length;
                    // The screen is written to the device file in chunks
                    for(int nRow = 0; nRow < totalChars;)
                    {
                        if(nRow + chunkSize <= totalChars)
                        {
                            outputFileLine = new String(psChars, nRow, chunkSize);
                        }
                        else
                        {
                            outputFileLine = new String(psChars, nRow, totalChars - nRow);
                        }
                        // A negative result stops the copy, and closeDeviceFile is then told the
                        // write did not succeed.
                        if(session.writeFileText(outputFileLine) < 0)
                        {
                            writeOk = false;
                            logger.send_to_log("callProgram not could write to file '" + callFileName + "' on device.");
                            break;
                        }
                        // nRow is a character offset, not a row. On the last chunk it may step
                        // past totalChars, which ends the loop.
                        nRow += chunkSize;
                    }

                    session.closeFile(writeOk, false);
                    logger.send_to_log("callProgram has stored file");
                }
                else
                {
                    logger.send_to_log("callProgram could not open file '" + callFileName + "' on device.");
                }
            }
            String callMnemonic = EspUtility.processSubstitutions(programText, session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
            logger.send_to_log("callProgram is calling program '" + callMnemonic + "'");
            if(!session.sendDosExec(false, false, callMnemonic, true, false))
            {
                logger.send_to_log("callProgram could not call '" + callMnemonic + "' on device.");
            }
            else
            {
                logger.send_to_log("callProgram program call has completed");
            }

        }
        catch(Exception ex)
        {
            logger.system_out_write("Examplesoft TACL Session Exception in callProgram: " + ex);
        }
        finally
        {
            logger.send_to_log("--------------------------------------------------");
            logger.send_to_log("callProgram() needs to refresh the current screen.");
            psListener.refreshCurrentScreen(tclPs);
            psListener.refreshStatusLine(oiaListener);
        }
    }

    /**
     * Decides whether this session may connect. Admin consoles and SLUID 999 are accepted without
     * a seat check, though seat counts are still recalculated.
     */
    private boolean checkConnection()
    {
        if(session.isTrustedHost())
        {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
            return true;
        }
        else if(session.getCounter() == 999)
        {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - TESS Multi-Session is allowed for this SLUID.");
            return true;
        }
        else
        {
            String resultStr = LicenseManager.getInstance().calcSeatStatus(isDeferred(), session.getCounter(), logger, session.isPreLicensed(), session.getMessageCount(), true, session.getIdleCount(), session.getSessionTotal());
            String errorStr;
            int seatNumber;
            // Set first so a malformed result still leaves an error message; a parse failure
            // replaces it with the exception text.
            setLastError("Authenticate Failure");
            try
            {
                // The result has the form "<status>,<seat number>"
                StringTokenizer commaDelimit = new StringTokenizer(resultStr, ",");
                // Anything but exactly two tokens fails, for example "4" alone or "4,1,2".
                if(commaDelimit.countTokens() != 2)
                {
                    return false;
                }
                errorStr = commaDelimit.nextToken();
                seatNumber = Integer.parseInt(commaDelimit.nextToken());
            }
            catch(Exception ex)
            {
                setLastError(ex.toString());
                logger.send_to_log(getLastError());
                return false;
            }
            setLastError(errorStr);
            // Only status "4" is accepted, and its seat number goes to setPosition, so "4,12"
            // stores 12. lastError then holds the status token, also on success.
            if(errorStr.equals("4"))
            {
                if(isDeferred())
                {
                    logger.send_to_log("ExamplesoftConnect - Using SmartTEK Seat for Multi-Session.");
                }
                else
                {
                    logger.send_to_log("ExamplesoftConnect - Using SmartTEK Seat.");
                }
                setPosition(seatNumber);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Sets the debug flag when SESSION_CODE_PAGE names a double-byte code page. A missing,
     * non-numeric, zero or negative value changes nothing, and a single-byte page never clears the
     * flag.
     */
    private void applyCodePage(Properties sessionSettings)
    {
        String codePage = sessionSettings.getProperty("SESSION_CODE_PAGE");
        if(codePage == null)
        {
            return;
        }
        int thisCodePage = 0;
        try
        {
            thisCodePage = Integer.parseInt(codePage);
        }
        catch(Exception exception) { }
        if(thisCodePage <= 0)
        {
            return;
        }
        for(int i = 0; i < dbcsCodePages.length; i++)
        {
            if(dbcsCodePages[i] == thisCodePage)
            {
                setDebug(true);
                logger.send_to_log("TESS Session running DBCS Code Page " + thisCodePage);
                return;
            }
        }
    }

    public void resetCounters()
    {
        try
        {
            scanCount = 0L;
            keyCount = 0L;
            commandCount = 0L;
            tapCount = 0L;
            tapDataCount = 0L;
            voiceCount = 0L;
        }
        catch(Exception exception) { }
    }

    /**
     * Each listener is removed from the object it was registered on. This needs oia, tclPs and
     * tclSession still set, so it must run before releaseResources.
     */
    private void unregisterListeners()
    {
        logger.send_to_log("Unregistering TCLOIA Listener");
        oia.UnregisterOIAEvent(oiaListener);
        logger.send_to_log("Unregistering TCLPS Listener");
        tclPs.UnRegisterPSEvent(psListener);
        logger.send_to_log("Unregistering TCLProtocol Listener");
        tclPs.UnRegisterProtocolEvent(protoListener);
        logger.send_to_log("Unregistering TCL Print Listener");
        tclSession.removeTCLPrintListener(printListener);
        logger.send_to_log("Unregistering TCLComm Listener");
        tclSession.UnRegisterCommEvent(commListener);
    }

    /**
     * Drops every reference, including logger and session. After this, methods here that log or
     * use the session throw NullPointerException. regexGroups and the counters are kept.
     */
    protected void releaseResources()
    {
        device = null;
        session = null;
        settings = null;
        keyMapper = null;
        oiaListener = null;
        tclPs = null;
        psListener = null;
        setSession(null);
        printListener = null;
        protoListener = null;
        oia = null;
        logger = null;
        commListener = null;
        keepAlive = null;
    }

    /**
     * regexGroups is the same list passed to every processSubstitutions and modifyCommandInput
     * call and returned by getRegexGroups, so clearing it affects them all.
     */
    protected void clearRegexMatches()
    {
        logger.send_to_log("clearRegexMatches() is clearing the Regex Groups.");
        regexGroups.clear();
    }

    /**
     * Shows a start-failure report as a dialog or on the screen, then waits. With doAlert, the end
     * reports are sent once per session.
     */
    private void reportSessionError(String errorCode, String errorMessage, boolean doAlert)
    {
        logger.send_to_log("Error Code: " + errorCode + ", " + errorMessage);
        String dialogMessage;
        if(doAlert)
        {
            if(!session.isEnded())
            {
                Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), errorCode + " - " + errorMessage);
                Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), errorCode + " - " + errorMessage);
                session.setEnded(true);
            }
        }
        if(errorCode.equals("eSP0003"))
        {
            session.setStatusText(errorCode + "-" + settings.getEmulation());
        }
        else
        {
            session.setStatusText(errorCode);
        }
        if(session.usesDialogs())
        {
            String applicationName;
            // The "Second Session Failed" title needs both multi-session and a non-zero SLUID.
            if(isDeferred() && session.getCounter() != 0)
            {
                applicationName = "Second Session Failed";
            }
            else
            {
                applicationName = "Session Start Failed";
            }
            dialogMessage = applicationName + "\n\r\n\r";
            dialogMessage = dialogMessage + "Code: " + errorCode;
            dialogMessage = dialogMessage + "\n\r";
            dialogMessage = dialogMessage + errorMessage;
            String caption = "Examplesoft";
            session.sendDialog(caption, dialogMessage, "OK", "[key=003100]", "", "");
        }
        else
        {
            session.clearScreen();
            session.sendXYPrint(0, 0, "Examplesoft", 2);
            if(isDeferred() && session.getCounter() != 0)
            {
                session.sendXYPrint(0, 1, "Second Session Failed", 1);
            }
            else
            {
                session.sendXYPrint(0, 1, "Session Start Failed", 1);
            }
            session.sendXYPrint(0, 2, "Code: " + errorCode, 1);
            session.sendXYPrint(0, 3, errorMessage, 1);
            session.sendXYPrint(0, 5, " Press any key....   ", 1);
        }
        // The listed license messages wait on a timer instead of waiting for a key.
        if(errorMessage.equals("No Multi Seats Remain") || errorMessage.equals("No TE Seats Available") || errorMessage.equals("Bad License Key") || errorMessage.equals("Client Not Compatible") || errorMessage.equals("Host Menu Timeout") || errorMessage.equals("Device Not Allowed"))
        {
            // Licensing errors wait up to 30 seconds for the user to acknowledge
            for(int i = 0; i < 30; i++)
            {
                // Any wait that completes returns at once. Only a SocketTimeoutException moves on
                // to the next one-second wait, so this lasts at most about 30 seconds. An
                // IOException ends the wait, and other exceptions are ignored while the loop goes
                // on. The SocketTimeoutException catch must stay ahead of the IOException one
                // because it is a subclass.
                try
                {
                    session.processDeviceInput(1000);
                    return;
                }
                catch(SocketTimeoutException _ex)
                {
                    continue;
                }
                catch(IOException _ex)
                {
                    return;
                }
                catch(Exception _ex)
                { }
            }

            return;
        }
        else
        {
            waitForAnyKey();
            return;
        }
    }

    protected String getLastError()
    {
        return lastError;
    }

    protected String getProgramName()
    {
        return device.getGroupDescription();
    }

    /**
     * Blocks for the next device input and turns it into text for the host. It returns a mnemonic
     * or text, "" when nothing should be sent, "{RESET}" when the session must end, or
     * "{INACTIVITY}" after an inactivity timeout. Every end path sends the end reports only once
     * per session, guarded by isEndReported.
     */
    private String getDeviceInput()
    {
        String thisKey = "";
        String deviceInput = "";
        // The recognizer's inactivity timeout takes priority; zero means none was set there, so
        // the host settings value is used.
        int sleepInterval = psListener.getRecognizer().getScreenIndex();
        if(sleepInterval == 0)
        {
            sleepInterval = settings.getInactivityTimeout();
        }
        try
        {
            // The timeout is in seconds, so 300 becomes 300000 ms for each wait.
            int timeoutMillis = sleepInterval * 1000;
            // Input that arrives while a print is active is rejected until five seconds after
            // entry. The check runs after each wait, so once the deadline has passed the next
            // input is accepted even if printing continues. A single wait can also run past the
            // deadline by up to timeoutMillis.
            long systemMillis = new Date().getTime() + 5000L;
            // Input arriving while printing is rejected for up to five seconds, except on VT hosts
            do
            {
                session.processDeviceInput(timeoutMillis);
                if(!session.isBusy() || settings.getEmulation().startsWith("VT"))
                {
                    break;
                }
                logger.send_to_log("getDeviceInput() rejected device input while printing, sending double-beep.");
                session.beep(3);
            }
            while(new Date().getTime() <= systemMillis);
            // Disconnection is checked only after the wait returns, so a host drop is seen on the
            // next device input.
            if(oiaListener.isDisconnected())
            {
                if(!session.isEnded())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), "Telnet Host Ended the Session");
                    Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), "Telnet Host Ended the Session");
                    session.setEnded(true);
                }
                logger.send_to_log("getDeviceInput() detected Disconnected Session, returning {RESET}.");
                return "{RESET}";
            }
            if(session.isMonitorActive() && session.isTerminateRequested())
            {
                // Only a command input (type 1) with text "[device-exit]" ends a monitor session
                // being terminated. Any other input is dropped by returning an empty string.
                if(session.getInputType() == 1 && session.getCommand().equals("[device-exit]"))
                {
                    logger.send_to_log("getDeviceInput() detected request to terminate Monitor, returning {RESET}.");
                    return "{RESET}";
                }
                return "";
            }
            thisKey = session.getRealm();
            int sessionInput = session.getInputType();
            if(sessionInput == INPUT_SCAN)
            {
                int scanType = session.getPending();
                String scanData = session.getCommand();
                if(scanData != null && scanData.length() > 0)
                {
                    // A trailing carriage return is stripped before mnemonic extraction, so
                    // "12345\r" becomes "12345".
                    if(scanData.charAt(scanData.length() - 1) == '\r')
                    {
                        scanData = StringUtil.left(scanData, scanData.length() - 1);
                    }
                    scanData = extractMnemonic(scanData, scanType);
                    thisKey = session.substituteUserVariables(scanData);
                    scanCount += 1L;
                    logger.send_to_log("getDeviceInput() SCAN (#" + scanCount + ") barType = " + scanType + ", length = " + thisKey.length() + ", scanData = '" + thisKey + "'");
                }
                else
                {
                    // Empty scans still advance the scan counter but send nothing.
                    scanCount += 1L;
                    logger.send_to_log("getDeviceInput() SCAN (#" + scanCount + ") barType = " + scanType + ", length = 0, Ignoring empty SCAN input.");
                    thisKey = "";
                }
            }
            else if(sessionInput == 0) // keyboard input
            {
                keyCount += 1L;
                String cleanKey = keyMapper.translateKey(thisKey);
                thisKey = settings.translateSessionKeyMapping(cleanKey);
                // With the reject-null setting, a key that translates to a single NUL is dropped
                // before any further processing.
                if(thisKey.length() == 1 && thisKey.charAt(0) == '\0' && settings.isRejectNullChars())
                {
                    logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") Rejecting null character, keycode = " + thisKey);
                    thisKey = "";
                }
                if(thisKey.length() > 0)
                {
                    cleanKey = psListener.getRecognizer().modifyKeyInput(thisKey);
                    // API commands are recognized by a case-insensitive "[*api" prefix and handled
                    // here; the empty return means nothing is sent to the host.
                    if(cleanKey.toLowerCase().startsWith("[*api"))
                    {
                        logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getRealm() + "', thisKey = '" + cleanKey + "'");
                        processMappedHostAPI2(cleanKey);
                        return "";
                    }
                    if(cleanKey.length() == 1)
                    {
                        // Only single-character keys have their case adjusted. With auto-tab on,
                        // the recognizer sets the case unless its modifier is "*HOST"; otherwise
                        // caps lock upper-cases the key.
                        if(psListener.getRecognizer().isAutoTab() && !psListener.getRecognizer().getCaseModifier().equals("*HOST"))
                        {
                            cleanKey = psListener.getRecognizer().modifyCase(cleanKey);
                        }
                        else if(settings.isCapsLock())
                        {
                            cleanKey = cleanKey.toUpperCase();
                        }
                    }
                    cleanKey = EspUtility.processSubstitutions(cleanKey, session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
                    thisKey = session.substituteUserVariables(cleanKey);
                }
                // A leading NUL is logged as 0x00 rather than written raw into the log.
                if(thisKey.length() > 0 && thisKey.charAt(0) == '\0')
                {
                    logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getRealm() + "', thisKey = 0x00");
                }
                else
                {
                    logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getRealm() + "', thisKey = '" + thisKey + "'");
                }
            }
            else if(sessionInput == INPUT_TAP)
            {
                String tapData = "";
                tapCount += 1L;
                if(psListener.hasReformattedFields())
                {
                    // Java binds && before ||, so cursor movement is allowed when the key mapper
                    // is enabled and the option is "default", or whenever the option is "true".
                    tapData = psListener.lookupHotSpot(tclPs, keyMapper, keyMapper.isEnabled() && getSessionOptions().getTapCursorMovement().equals("default") || getSessionOptions().getTapCursorMovement().equals("true"));
                }
                else
                {
                    tapData = lookupHotSpot();
                }
                if(tapData.length() > 0)
                {
                    tapDataCount += 1L;
                    tapData = EspUtility.processSubstitutions(tapData, session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
                    logger.send_to_log("getDeviceInput() TAPSPOT tapData = '" + tapData + "'");
                    if(tapData.toLowerCase().startsWith("[*api"))
                    {
                        processMappedHostAPI2(tapData);
                        return "";
                    }
                    // Tap data is returned here without going through the keyboard-menu check and
                    // the bracket doubling further down.
                    return tapData;
                }
                if(!psListener.hasReformattedFields())
                {
                    if(keyMapper.isEnabled() && getSessionOptions().getTapCursorMovement().equals("default") || getSessionOptions().getTapCursorMovement().equals("true"))
                    {
                        logger.send_to_log("getDeviceInput() MOUSEMOVE Column = " + session.getTapColumn() + ", Row = " + session.getDeviceRetryCount());
                        tclPs.sendTouch(session.getDeviceRetryCount(), session.getTapColumn());
                        return "";
                    }
                    else
                    {
                        logger.send_to_log("getDeviceInput() MOUSEMOVE is not allowed");
                        return "";
                    }
                }
                else
                {
                    return "";
                }
            }
            else if(sessionInput == INPUT_COMMAND)
            {
                thisKey = session.getCommand();
                // These three session commands skip the recognizer so its rewriting cannot alter
                // them; they still get substitutions.
                if(!thisKey.equals("[renegotiate]") && !thisKey.equals("[reconnect]") && !thisKey.equals("[redisplay]"))
                {
                    thisKey = psListener.getRecognizer().modifyCommandInput(thisKey, regexGroups);
                }
                thisKey = EspUtility.processSubstitutions(thisKey, session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
                commandCount += 1L;
                logger.send_to_log("getDeviceInput() COMMAND (#" + commandCount + ") Mnemonic = '" + thisKey + "'");
                if(thisKey.toLowerCase().startsWith("[*api"))
                {
                    processMappedHostAPI2(thisKey);
                    return "";
                }
            }
            else if(sessionInput == INPUT_VOICE)
            {
                voiceCount += 1L;
                String voiceInput = EspUtility.processSubstitutions(session.getCommand(), session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
                thisKey = session.substituteUserVariables(voiceInput);
                // Voice input gets substitutions and mapping before the recognizer rewrite, while
                // commands get the rewrite first.
                thisKey = psListener.getRecognizer().modifyCommandInput(thisKey, regexGroups);
                logger.send_to_log("getDeviceInput() VOICE Command = '" + thisKey + "'");
            }
            else if(sessionInput == INPUT_CURSOR_MOVE)
            {
                // Cursor moves are counted with voice input and never forwarded to the host.
                voiceCount += 1L;
                logger.send_to_log("getDeviceInput() CURSORMOVE Column = " + session.getTapColumn() + ", Row = " + session.getDeviceRetryCount());
                logger.send_to_log("getDeviceInput() CURSORMOVE not supported for TESS Emulation");
                return "";
            }
            // Any input type can resolve to "[keyboard menu]", which opens the key list instead of
            // going to the host.
            if(thisKey.equals("[keyboard menu]"))
            {
                // The status text is saved and restored around the menu, which shows "Key List"
                // while it is open.
                String savekey = session.getCurrentOperation();
                session.setStatusText("Key List");
                String keyMenuSelection = keyMapper.showKeyMenu2(session);
                session.setStatusText(savekey);
                if(keyMenuSelection.equals("{RESET}"))
                {
                    // A {RESET} selection runs the inactivity script and is still returned below
                    // after passing through modifyKeyInput.
                    processSessionInactivityScript3();
                }
                else
                {
                    logger.send_to_log("-------------------------------------------------------------------------");
                    logger.send_to_log("getDeviceInput() needs to refresh the current screen after Keyboard Menu.");
                    // The menu overwrote the device screen, so the host screen and status are
                    // redrawn.
                    psListener.refreshCurrentScreen(tclPs);
                    psListener.refreshStatusLine(oiaListener);
                }
                if(keyMenuSelection.startsWith("[hex "))
                {
                    keyMenuSelection = EspUtility.processSubstitutions(keyMenuSelection, session.getSessionName().trim(), session.getDeviceName(), session.getUsername(), session.getHostName(), session.getDeviceModel(), session.getDeviceModel(), logger, regexGroups);
                }

                keyMenuSelection = psListener.getRecognizer().modifyKeyInput(keyMenuSelection);
                if(keyMenuSelection.toLowerCase().startsWith("[*api"))
                {
                    processMappedHostAPI2(keyMenuSelection);
                    return "";
                }
                return keyMenuSelection;
            }
            // Single bracket characters are doubled so they are not taken as mnemonics
            if(thisKey.startsWith("[") && thisKey.endsWith("]"))
            {
                // A complete bracketed mnemonic passes through unchanged.
                deviceInput = thisKey;
            }
            else if(thisKey.equals("["))
            {
                deviceInput = "[[";
            }
            else if(thisKey.equals("]"))
            {
                deviceInput = "]]";
            }
            else
            {
                deviceInput = thisKey;
            }
        }
        catch(SocketTimeoutException ste)
        {
            // This handler is reached before the IOException one below because
            // SocketTimeoutException is its subclass; swapping them would not compile.
            logger.send_to_log("Examplesoft TACL Session SocketTimeoutException in getDeviceInput: " + ste);
            if(sleepInterval == 0)
            {
                // sleepInterval is zero here only when both the recognizer and the settings gave
                // zero. A positive timeout ends the session as inactive with {INACTIVITY}.
                // Otherwise the timeout is reported as a socket timeout and the session is reset.
                sleepInterval = psListener.getRecognizer().getScreenIndex();
            }
            if(sleepInterval > 0)
            {
                logger.send_to_log("Session for " + session.getSessionName() + " has encountered an inactivity timeout of " + sleepInterval + " seconds. This session is being terminated by Examplesoft due to inactivity.");
                logger.alert_write("warning", "The session for " + session.getSessionName() + " has been terminated by Examplesoft due to inactivity.", "The session encountered an inactivity timeout of " + sleepInterval + " seconds and the session has been terminated.");
                if(!session.isEnded())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), "Session Inactivity Timeout");
                    Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), "Session Inactivity Timeout");
                    session.setEnded(true);
                }
                return "{INACTIVITY}";
            }
            else
            {
                if(!session.isEnded())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), "Session Socket Timeout");
                    Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), "Session Socket Timeout");
                    session.setEnded(true);
                }
                return "{RESET}";
            }
        }
        catch(IOException ex)
        {
            if(!session.isEnded())
            {
                Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), "Session IO Exception");
                Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), "Session IO Exception");
                session.setEnded(true);
            }
            logger.send_to_log("getDeviceInput() IOException: " + ex);
            return "{RESET}";
        }
        catch(Exception ex)
        {
            // Other exceptions reset the session only when the handler was terminated; otherwise
            // the input is dropped and an empty string is returned.
            if(session.isTerminated())
            {
                if(!session.isEnded())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getClientId(), session.getDeviceId(), "Handler Terminated");
                    Reporter.getInstance().sendSessionEnd(session.getClientId(), session.getDeviceId(), session.getDeviceModel(), "Handler Terminated");
                    session.setEnded(true);
                }
                logger.send_to_log("Session for " + session.getSessionName() + " being terminated");
                return "{RESET}";
            }
            logger.system_out_write("Examplesoft TACL Session Exception in getDeviceInput: " + ex);
            return "";
        }
        return deviceInput;
    }

    protected TalteLorHost getSessionOptions()
    {
        return settings;
    }

    protected TalteLorLogger getLogger()
    {
        return logger;
    }

    /**
     * Top row for a message block of the given height: bottom-aligned by default, 0 for "top",
     * halfway for "center". With a terminal height of 16 and 4 rows, that gives 12 at the bottom
     * and 6 when centered. Exceptions give 0; other throwables give the row computed so far.
     */
    private int getMessageLocation(int rows)
    {
        int messageRow = 0;
        try
        {
            try
            {
                messageRow = device.getTerminalHeight() - rows;
                if(device.getPopupMessageLocation().equals("top"))
                {
                    messageRow = 0;
                }
                else if(device.getPopupMessageLocation().equals("center"))
                {
                    messageRow = messageRow / 2;
                }
                return messageRow;
            }
            catch(Exception ex)
            {
                logger.system_out_write("Examplesoft TACL Session Exception in getMessageLocation: " + ex);
                return 0;
            }
        }
        catch(Throwable t)
        {
            return messageRow;
        }
    }

    private char[] getPSChars()
    {
        // One element beyond the screen size, so a 24x80 screen gives 1921 chars. If GetScreen
        // fails, the array is still returned and may hold no screen data.
        int pad = 1;
        int screenSize = (psListener.getColumns() * psListener.getRows()) + pad;
        char[] psChars = new char[screenSize];
        try
        {
            tclPs.GetScreen(psChars, screenSize, 1);
        }
        catch(Exception ex)
        {
            logger.system_out_write("Examplesoft TACL Session Excpetion in getPSChars: " + ex);
        }
        return psChars;
    }

    private TCLFieldList getPSFields()
    {
        // Returns null when the field list cannot be read, so callers must check for it.
        TCLFieldList returnFields = null;
        try
        {
            returnFields = tclPs.GetFieldList();
        }
        catch(Exception ex)
        {
            logger.system_out_write("Examplesoft TACL Session Exception in getPSFields: " + ex);
            return null;
        }
        return returnFields;
    }

    /**
     * Returns the live list, not a copy.
     */
    protected ArrayList getRegexGroups()
    {
        return regexGroups;
    }

    private String extractMnemonic(String scanValue, int regex_counter) {
        try {
            int determineClick = this.device.checkBarcodeAllowed(regex_counter, scanValue.length());
            if (determineClick == -2) {
                this.logger.send_to_log("getScanValue() Barcode not allowed. Length = " + scanValue.length() + ", Data = '" + scanValue + "'");
                this.psListener.soundTone();
                return "";
            }         
            
            if (scanValue.startsWith("[") && this.keyMapper.isKnownKey(scanValue)) {
                if (scanValue.startsWith("[hex ")){
                    scanValue = EspUtility.processSubstitutions(scanValue, this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getUserId(), this.session.getDeviceModel(), this.session.getMacAddress(), this.session.getDeviceModel(), this.logger, this.regexGroups);                
                }
                return scanValue;
            }
            
            if (scanValue.contains("[uni ")){
                scanValue = EspUtility.processSubstitutions(scanValue, this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getUserId(), this.session.getDeviceModel(), this.session.getMacAddress(), this.session.getDeviceModel(), this.logger, this.regexGroups);                
            }
            
            String trim_spaces = this.device.getTrimSpaces2(determineClick);
            if (!trim_spaces.toLowerCase().equals("n")) {
                if (trim_spaces.toLowerCase().equals("b")) {
                    scanValue = scanValue.trim();
                } else if (trim_spaces.toLowerCase().equals("l")) {
                    scanValue = StringUtil.trimLeading(scanValue);
                } else if (trim_spaces.toLowerCase().equals("r")) {
                    scanValue = StringUtil.trimTrailing(scanValue);
                }
            }
            
            String subFrom = this.device.getSubFrom2(determineClick);
            if (subFrom.length() > 0) {
               
                String subTo = this.device.getSubTo2(determineClick);
                char subChar = 0;
                boolean convertSubFrom = false;
                char subToChar = 0;
                boolean convertSubTo = false;
                try {
                    if (subFrom.startsWith("0x")) {                    
                        subChar = (char) Integer.decode(subFrom).intValue();
                        convertSubFrom = true;
                    }
                } catch (Exception e) {
                }
                
                try {
                    if (subTo.startsWith("0x")) {
                        subToChar = (char) Integer.decode(subTo).intValue();
                        if (subToChar == 0) {
                            convertSubTo = false;
                            subTo = "[null]";
                        } else {
                            convertSubTo = true;
                        }
                    }
                } catch (Exception e) {
                }

                if (convertSubFrom && convertSubTo) {
                    scanValue = scanValue.replace(subChar, subToChar);
                } else {
                    StringBuffer subBuffer = new StringBuffer();                
                    boolean startPoint = true;
                    int startAt = 0;
                    while (startPoint) {
                        int fromIndex = 0;
                        if (convertSubFrom) {
                            fromIndex = scanValue.indexOf(subChar, startAt);
                        } else {
                            fromIndex = scanValue.indexOf(subFrom, startAt);
                        }
                        
                        if (fromIndex < 0) {
                            startPoint = false;
                        } else {                            
                            if (fromIndex > startAt) {
                                subBuffer.append(scanValue.substring(startAt, fromIndex));
                                startAt = fromIndex;
                            }
                            
                            if (convertSubTo) {
                                if (subToChar != '\u0000') {
                                    subBuffer.append(subToChar);
                                }
                            } else if (!subTo.equals("[null]")) {
                                subBuffer.append(subTo);
                            }
                            if (convertSubFrom) {
                                startAt++;                            
                            } else {
                                startAt += subFrom.length();
                            }
                        }
                    }

                    if (startAt > 0) {
                        if (startAt < scanValue.length()) {
                            subBuffer.append(scanValue.substring(startAt, scanValue.length()));
                        }
                        scanValue = subBuffer.toString();
                    }
                }
            }

            // replace all non-printable characters with an alternate control character.
            String ctlTo = this.device.getCtlTo2(determineClick);
            if (ctlTo.length() > 0) {
                char ctlToChar = 0;
                StringBuffer ctlToBuffer = new StringBuffer();
                try {
                    ctlToChar = (char) Integer.decode(ctlTo).intValue();
                } catch (Exception e) {
                }
                for (int i = 0; i < scanValue.length(); i++) {
                    if (Character.isISOControl(scanValue.charAt(i))) {
                        if (ctlToChar > 0) {
                            ctlToBuffer.append(ctlToChar);
                        }
                    } else {
                        ctlToBuffer.append(scanValue.charAt(i));
                    }
                }
                scanValue = ctlToBuffer.toString();
            }
 
            int trimBegin = this.device.getTrimBegin2(determineClick);
            int trimEnd = this.device.getTrimEnd2(determineClick);
            
            // set once the data has been cut to the input field length
            boolean hasUserData = false; 
            
            if (trimBegin > 0 || trimEnd > 0) {
                if (trimBegin == 9999 || trimEnd == 9999) {                   
                    int fieldLength = this.psListener.getInputLength(this.tclPs, true);
                    if (fieldLength > 0) {
                        int lengthOfTrim = 0;
                        if (trimBegin > 0 && trimBegin < 1000) {
                            lengthOfTrim = 0 + trimBegin;
                        }
                        if (trimEnd > 0 && trimEnd < 1000) {
                            lengthOfTrim += trimEnd;
                        }
                        if (lengthOfTrim >= scanValue.length()) {
                            this.psListener.soundTone();
                            return "";
                        }
                        if (trimBegin > 0 && trimBegin < 1000) {
                            scanValue = StringUtil.right(scanValue, scanValue.length() - trimBegin);
                        }
                        if (trimEnd > 0 && trimEnd < 1000) {
                            scanValue = StringUtil.left(scanValue, scanValue.length() - trimEnd);
                        }
                        if (trimBegin == 9999) {
                            scanValue = StringUtil.right(scanValue, fieldLength);
                        } else {
                            scanValue = StringUtil.left(scanValue, fieldLength);
                        }
                        hasUserData = true;
                    }
                }

                if (!hasUserData) {
                    int lengthOfTrim2 = 0;
                    if (trimBegin > 0 && trimBegin < 1000) {
                        lengthOfTrim2 = 0 + trimBegin;
                    }
                    if (trimEnd > 0 && trimEnd < 1000) {
                        lengthOfTrim2 += trimEnd;
                    }

                    if (lengthOfTrim2 >= scanValue.length()) {
                        this.psListener.soundTone();
                        return "";
                    }
                    if (trimBegin > 0 && trimBegin < 1000) {
                        scanValue = StringUtil.right(scanValue, scanValue.length() - trimBegin);
                    }
                    if (trimEnd > 0 && trimEnd < 1000) {
                        scanValue = StringUtil.left(scanValue, scanValue.length() - trimEnd);
                    }
                }
            }

            int useFirst = this.device.getUseFirst2(determineClick);
            if (useFirst > 0 && useFirst < scanValue.length()) {
                scanValue = StringUtil.left(scanValue, useFirst);
            }

            String regExp = this.device.getRegex2(determineClick);
            if (regExp.length() > 0) {
                scanValue = EspUtility.processRegEx2(regExp, scanValue, this.logger, this.regexGroups);
            }

            String completeSearch = this.device.getBarcodePrefix2(determineClick) + scanValue + this.device.getBarcodeSuffix2(determineClick);
            String completeSearch2 = this.psListener.getRecognizer().modifyCommandInput(completeSearch, this.regexGroups);
           
            if (completeSearch2.indexOf("[hex ") >= 0) {
                completeSearch2 = EspUtility.processSubstitutions(completeSearch2, this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getUserId(), this.session.getDeviceModel(), this.session.getMacAddress(), this.session.getDeviceModel(), this.logger, this.regexGroups);                
            }
            int fieldLength2 = this.psListener.getInputLength(this.tclPs, true);
            
            if (fieldLength2 > 0) {
                if (this.settings.getRejectScanTooLong().equals("1") && completeSearch2.length() > fieldLength2) {
                    this.session.setErrorCode(9);
                    this.session.setConnectionInfo("Scan Rejected: Too long for field.");
                    scanValue = "";
                    this.logger.send_to_log("getScanValue() Scan Rejected: Barcode data length " + completeSearch2.length() + " is too long for field length " + fieldLength2 + ".");
                    return scanValue;
                }
                if (completeSearch2.length() < fieldLength2 && this.settings.getShortScanMnemonic().length() > 0) {
                    completeSearch2 = completeSearch2 + this.settings.getShortScanMnemonic();
                }
                if (this.device.isBarcodeLastFieldEnter() && this.psListener.isLastField(this.tclPs)) {
                    completeSearch2 = completeSearch2 + "[enter]";
                }
            }
            scanValue = completeSearch2;
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Kestrel Error in getScanValue: " + e);
        }
        return scanValue;
    }

    private String getScreenPrint(boolean withHeader) {
        try {
            String emulation = this.settings.getEmulation();
            int columns = this.psListener.getColumns();
            int rows = this.psListener.getRows();
            int bufferSize = (columns * rows) + 1;
            char[] screenChars = new char[bufferSize];
            this.tclPs.GetScreen(screenChars, bufferSize, 1);
            char[] attributeChars = new char[bufferSize];
            if (isDebug()) {
                this.tclPs.GetScreen(attributeChars, bufferSize, 4);
            }
            String encoding = this.session.getCharsetName();
            String newline = "\r\n";
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(EspUtility.processSubstitutions(this.settings.getScreenPrintScript(), this.session.getClientLocalIp().trim(), this.session.getDeviceId(), this.session.getUserId(), this.session.getDeviceModel(), this.session.getMacAddress(), this.session.getDeviceModel(), this.logger, this.regexGroups));
            if (withHeader) {
                stringBuffer.append("Screen Dump" + newline);
                stringBuffer.append("--------------" + newline);
                stringBuffer.append("  SL Unique ID = " + this.session.getDeviceId() + newline);
                stringBuffer.append("    Session ID = " + this.session.getSessionId() + newline);
                stringBuffer.append("     Client IP = " + this.session.getClientLocalIp() + newline);
                stringBuffer.append("Emulation Type = " + emulation + newline);
                stringBuffer.append("   Screen Rows = " + Integer.toString(rows) + newline);
                stringBuffer.append("   Screen Cols = " + Integer.toString(columns) + newline);
                stringBuffer.append("    Cursor Row = " + Integer.toString(this.tclSession.GetPS().GetCursorRow()) + newline);
                stringBuffer.append("    Cursor Col = " + Integer.toString(this.tclSession.GetPS().GetCursorCol()) + newline);
                stringBuffer.append("   JRE Encodng = " + encoding + newline);
                stringBuffer.append("--------------" + newline);
            }
            for (int row = 0; row < rows; row++) {
                int rowOffset = columns * row;
                StringBuffer stringBuffer2 = new StringBuffer();
                for (int col = 0; col < columns; col++) {
                    char displayChar = screenChars[rowOffset + col];
                    char charCode = screenChars[rowOffset + col];
                    int characterType = this.psListener.getCharacterType(attributeChars, rowOffset + col);
                    if (characterType == 1) {
                        stringBuffer2.append("D");
                    } else if (characterType == 2) {
                        stringBuffer2.append("B");
                    } else if (characterType == 3 || characterType == 4) {
                        stringBuffer2.append(" ");
                    } else if (charCode >= 249) {
                        stringBuffer2.append("U");
                    } else {
                        stringBuffer2.append(displayChar);
                    }
                }
                stringBuffer.append(StringUtil.trimTrailing(stringBuffer2.toString()) + newline);
            }
            if (withHeader) {
                stringBuffer.append("--------------" + newline);
                stringBuffer.append("End of Dump" + newline);
            }
            stringBuffer.append(newline + newline);
            return stringBuffer.toString();
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in getScreenPrint: " + e);
            return "Kestrel TACL Session Exception in getScreenPrint: " + e;
        }
    }

    protected int getWaitLimit() {
        int limit = Integer.MAX_VALUE;
        if (this.settings.getTapNumberMaxValue() > 0) {
            limit = this.settings.getTapNumberMaxValue();
        }
        return limit;
    }

    private int getPendingCount() {
        return this.pendingCount;
    }

    public TCLSession getTclSession() {
        return this.tclSession;
    }

    protected int getScreenRows() {
        if (this.device == null) {
            return this.session.getRowCount();
        }
        return this.device.getTerminalHeight();
    }

    public long getLastActivity() {
        return this.lastActivity;
    }

    public long getKeyCount() {
        return this.keyCount;
    }

    public long getInputDelay() {
        return this.inputDelay;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getTapDataCount() {
        return this.tapDataCount;
    }

    public long countScreens() { return this.scanCount; }
    public long countCommands() { return this.commandCount; }
    public long countTouches() { return this.tapCount; }
    public long countVoice() { return this.voiceCount; }

    public long getDeadline() {
        return this.deadline;
    }

    
    private String handleExitRequest() {
        String textSaved = this.session.getTitle();
        int timeoutSeconds = this.psListener.getRecognizer().getScreenIndex();
        if (timeoutSeconds == 0) {
            timeoutSeconds = this.settings.getInactivityTimeout();
        }
        try {
            this.logger.send_to_log("handleExitRequest() starting...");
            String exitToSign = "";
            if (this.settings.getExitSessionTitle().trim().toLowerCase().equals("[disabled]")) {
                this.logger.send_to_log("handleExitRequest() Dialog Title is set to [disabled], [exit_session] is ignored.");
                return "";
            }
            
            if (this.psListener.getFieldIndex() >= 0) {
                this.logger.send_to_log("----------------------------------------------------------------------------");
                this.logger.send_to_log("handleExitRequest() needs to refresh the current screen after Popup Message.");
                this.psListener.refreshCurrentScreen(this.tclPs);
            }
            this.session.setTitle("EXIT SESSION?");

            do {
                this.logger.send_to_log("handleExitRequest() displaying options");
                int row = getMessageLocation(2);
                if (this.session.usesDialogs()) {
                    if (this.session.isSharedSession()) {
                        this.session.sendDialog("Exit Sharing", "Do you want to quit sharing this session?", "Yes", "[key=005900]", "No", "[key=004E00]");
                    } else {
                        this.session.sendDialog(this.settings.getExitSessionTitle(), this.settings.getExitSessionMessage(), this.settings.getExitSessionYes(), "[key=005900]", this.settings.getExitSessionNo(), "[key=004E00]");
                    }
                } else {
                    if (this.session.isSharedSession()) {
                        this.session.sendXYPrint(0, row, " QUIT SHARING? ", 6);
                    } else {
                        this.session.sendXYPrint(0, row, " EXIT SESSION? ", 6);
                    }
                    this.session.sendXYPrintC(0, row + 1, " (Y)es or (N)o ", 6, 0, 0, 3);
                }
               
                this.logger.send_to_log("handleExitRequest() issuing Receive()");
                this.session.processDeviceInput(timeoutSeconds * 1000);
                if (this.session.getInputType() == 1 && this.session.getCommand().equals("[renegotiate]")) {
                    processCustomMnemonics3(this.session.getCommand());
                    this.device.setTerminalHeight(this.session.getRowCount());
                    this.device.setTerminalWidth(this.session.getDisplayWidth());
                    this.session.setPsSize(this.session.getDisplayWidth(), this.session.getRowCount());
                } else if (this.session.getInputType() == 3) {
                    exitToSign = "x";
                    int column = this.session.getTapColumn();
                    if (this.session.getDeviceRetryCount() == row + 2) {
                        if (column >= 2 && column <= 6) {
                            exitToSign = "y";
                        }
                        if (column >= 11 && column <= 14) {
                            exitToSign = "n";
                        }
                    }
                } else {
                    exitToSign = String.valueOf(this.session.getSelectedChar());
                }
                this.logger.send_to_log("handleExitRequest() Receive() returned '" + exitToSign + "'");
            } while (!exitToSign.toLowerCase().equals("y") && !exitToSign.toLowerCase().equals("n"));
            this.session.setTitle(textSaved);
            if (exitToSign.toLowerCase().equals("y")) {
                this.logger.send_to_log("handleExitRequest() user confirmed Exit Session");
                return "[device-exit]";
            }
            this.logger.send_to_log("handleExitRequest() user cancelled Exit Session");
            this.psListener.refreshCurrentScreen(this.tclPs);
            this.psListener.refreshStatusLine(this.oiaListener);
            return "";
        } catch (SocketTimeoutException e) {
            this.logger.send_to_log("Kestrel TACL Session SocketTimeoutException in handleExitRequest: " + e);
            if (timeoutSeconds == 0) {
                timeoutSeconds = this.psListener.getRecognizer().getScreenIndex();
            }
            if (timeoutSeconds > 0) {
                this.logger.send_to_log("Session for " + this.session.getClientLocalIp() + " has encountered an inactivity timeout of " + timeoutSeconds + " seconds. This session is being terminated by Kestrel due to inactivity.");
                this.logger.alert_write("warning", "The session for " + this.session.getClientLocalIp() + " has been terminated by Kestrel due to inactivity.", "The session encountered an inactivity timeout of " + timeoutSeconds + " seconds and the session has been terminated.");
            }
            processSessionInactivityScript3();
            return "[device-exit]";
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in handleExitRequest: " + e);
            return "[device-exit]";
        }
    }

    private String handleStartTimeout() {
        String result = "quit";
        String textSaved = this.session.getTitle();
        try {
            try {
                this.logger.send_to_log("Processing handleStartTimeout()");
                String answer = "";
                int row = getMessageLocation(2);
                String title = "";
                String message = "";
                if (this.session.usesDialogs()) {
                    title = "TESS TIMEOUT";
                    message = "The connection to the TESS server has timed out.";
                } else {
                    this.session.sendXYPrint(0, row, "* TESS TIMEOUT *", 6);
                }
                this.session.setTitle("TESS TIMEOUT");
                if (this.session.usesDialogs()) {
                    this.session.sendDialog(title, message, "Retry", "[key=005200]", "Quit", "[key=005100]");
                } else {
                    this.session.sendXYPrintC(0, row + 1, "  (R)etry (Q)uit  ", 6, 0, 0, 3);
                }
                do {
                    this.session.processDeviceInput(0);
                    if (this.session.getInputType() == 3) {
                        answer = "x";
                        int column = this.session.getTapColumn();
                        if (this.session.getDeviceRetryCount() == row + 2) {
                            if (column >= 3 && column <= 9) {
                                answer = "r";
                            }
                            if (column >= 11 && column <= 16) {
                                answer = "q";
                            }
                        }
                    } else {
                        answer = String.valueOf(this.session.getSelectedChar());
                    }
                } while (!answer.toLowerCase().equals("r") && !answer.toLowerCase().equals("q"));
                if (answer.toLowerCase().equals("q")) {
                    result = "quit";
                } else {
                    result = "retry";
                }
            } catch (IOException e) {
                this.logger.system_out_write("Kestrel TACL Session IOException in handleStartTimeout: " + e.toString());
                this.session.setTitle(textSaved);
                this.logger.send_to_log("handleStartTimeout() result is " + result);
                return result;
            } catch (Exception e) {
                this.logger.system_out_write("Kestrel TACL Session Exception in handleStartTimeout: " + e.toString());
                this.session.setTitle(textSaved);
                this.logger.send_to_log("handleStartTimeout() result is " + result);
                return result;
            }
            this.session.setTitle(textSaved);
            this.logger.send_to_log("handleStartTimeout() result is " + result);
            return result;
        } catch (Throwable t) {
            this.session.setTitle(textSaved);
            this.logger.send_to_log("handleStartTimeout() result is " + result);
            return result;
        }
    }

    private boolean canModifyFields(String input) {
        try {
            if (input.length() == 0) {
                return false;
            }
            if (Character.isISOControl(input.charAt(0))) {
                return false;
            }
            if (input.equals("[[")) {
                return true;
            }
            if (input.charAt(0) != '[') {
                return true;
            }
            if (input.indexOf("[backspace]") >= 0) {
                return true;
            }
            if (input.indexOf("[char backspace]") >= 0) {
                return true;
            }
            if (input.indexOf("[delete]") >= 0) {
                return true;
            }
            if (input.indexOf("[eraseeof]") >= 0) {
                return true;
            }
            if (input.indexOf("[erasefld]") >= 0) {
                return true;
            }
            if (input.indexOf("[erinp]") >= 0) {
                return true;
            }
            if (input.indexOf("[fldext]") >= 0) {
                return true;
            }
            if (input.indexOf("[field-]") >= 0) {
                return true;
            }
            if (input.indexOf("[field+]") >= 0) {
                return true;
            }
            if (input.indexOf("[fieldmark]") < 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            this.logger.system_out_write("Kestrel TACL Session Exception in isAbletoModifyFields: " + e);
            return false;
        }
    }

    protected boolean isHostYesEnabled() {
        if (this.psListener.getRecognizer().isRepeatMode() && !this.psListener.getRecognizer().getClearField().equals("*HOSTENTRY")) {
            return this.psListener.getRecognizer().getClearField().equals("*YES");
        }
        return this.settings.isClearField();
    }

    protected boolean isDebug() {
        return this.debug;
    }

    private boolean isConnected() {
        return this.loggingEnabled;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public boolean isAutoLoad() {
        return this.keyMapper.isAutoLoad();
    }

    public boolean isInputReady() {
        return this.inputReady;
    }

    private boolean isDeferred() {
        return this.deferred;
    }

    // checkConnection accepts seat status 4 only, so a TESS session never holds the Honeywell TE
    // seat that isReady() reports for the other session classes.
    protected boolean isReady() {
        return false;
    }

    public boolean isCharMode() {
        return this.charMode;
    }

    public boolean isDefaultOrTrue() {
        if (this.keyMapper.isCaseSensitive() && this.settings.getTapNumbers().equals("default")) {
            return true;
        }
        return this.settings.getTapNumbers().equals("true");
    }
    private String lookupHotSpot() {
        int tmpRow;                                             //..Assist Row
        int tmpCol;                                             //..Assist Col
        String hotSpot = "";                                    //..Hot Spot Data
        String tmpEnd;                                          //..Assist EOL
        char[] espData2;                                        //..Screen Data
        TCLFieldList wFields;                                   //..Field List
        int a;                                                  //..Loop counter
        int b;                                                  //..Loop counter
        int c;
        int d;
        String lookup;
        if (((tmpRow = session.getCursorRow()) < 1) || ((tmpCol = session.getCursorCol()) < 1) || (tmpRow > device.getTerminalHeight()) || (tmpCol > device.getTerminalWidth())) {
            return "";                                      //..Cursor is invalid
        }

        if ((tmpEnd = keyMapper.getSeparators()).trim().length() == 0) {
            return "";                                      //..No delimiters
        }
        espData2 = getPSChars();
        wFields = getPSFields();
        // The cursor is first checked against the visible device window, then shifted by the
        // scroll offsets into the full host screen and checked again. Cursor row 3 with a row
        // offset of 10 lands on host row 13.
        tmpRow += psListener.getStartRow();
        tmpCol += psListener.getStartCol();
        if ((tmpRow < 1) || (tmpCol < 1) || (tmpRow > psListener.getRows()) || (tmpCol > psListener.getColumns())) {
            return "";
        }

        try {
            // The converted position is 1-based, so one is taken off to index the character array.
            // The field lookup below adds it back.
            b = tclPs.ConvertRowColToPos(tmpRow, tmpCol) - 1;        //..Convert position to zero index
            a = b;                                           //..Grab current index
        }
        catch (Exception excp_var) {
            logger.system_out_write("Acmelink TACL Session Exception in lookupHotSpot: " + excp_var);
            return "";
        }
        if (tmpEnd.indexOf(espData2[b]) >= 0) //..We landed on a delimiter.
        {
            return ""; //..no data there.
        }
        // Hot spots are only taken from protected text, so a cursor inside an input field yields
        // nothing.
        if (psListener.findFieldAt(wFields, b + 1) != null) //..Cursor is on a field.
        {
            return ""; //..no hot spot allowed on field.
        }
        //...Scan left for a delimiter
        for (d = b - 1; d >= 0; d--)
        {
            // The word starts just after the nearest delimiter to the left, or at index 0 when
            // none is found before the start of the screen.
            if (tmpEnd.indexOf(espData2[d]) >= 0) {
                a = d + 1;
                break;
            }
            if (d == 0) {
                a = 0;
            }
        }
        //...Scan right
        for (c = b + 1; c <= espData2.length; c++)
        {
            if (c == espData2.length || tmpEnd.indexOf(espData2[c]) >= 0) {
                // b moves to the closing delimiter or the buffer end, so the word runs from a up to but not
                // including b.
                b = c;
                break;
            }
        }
        // With a=10 and b=20 the word is ten characters long. A span of more than 132 characters
        // is refused.
        if (b - a > 132)
        {
            return ""; //..the maximum allowed
        }
        StringBuffer assistBuffer = new StringBuffer();
        assistBuffer.append(espData2, a, b - a);
        String assistWord = assistBuffer.toString();

        // The screen map is searched with an upper-cased word, using Locale.US so the case mapping
        // does not change with the default locale.
        lookup = psListener.getRecognizer().modifyTapInput(assistWord.toUpperCase(Locale.US));
        if (lookup.length() == 0) //..Not a lookup for words
        {
            // The keyboard tap-spot table is only consulted when the screen map gave no match.
            lookup = keyMapper.translateTapSpot(assistWord);
        }
        if ((lookup.length() == 0) && isDefaultOrTrue()) {
            try {
                // Parsing and printing again drops leading zeros, so "007" becomes "7". A word
                // that is not a number leaves the lookup empty because the exception is ignored.
                lookup = Integer.toString(Integer.parseInt(assistWord));
                if (Integer.parseInt(lookup) > getWaitLimit()) {
                    return ""; //..too high
                }
                // The suffix is only added when the value is shorter than the input field, so it
                // is not appended to a value that already fills the field.
                if ((keyMapper.getPad().length() > 0) && (lookup.length() < psListener.getInputLength(tclPs, false))) {
                    lookup = lookup + keyMapper.getPad();
                }
            }
            catch (Exception excp_var) {
            }
        }
        // Device and user substitutions and the regex groups are applied to the final value, and
        // the session translation list is applied after that.
        hotSpot = EspUtility.processSubstitutions(lookup, session.getDeviceId().trim(), session.getDeviceModel(),
                session.getDeviceModel(), session.getClientVersion(), session.getUsername(), session.getSessionName(), logger, regexGroups);
        return session.substituteUserVariables(hotSpot);                 //..Translation List
    }

    /**
     * Returns the keyword unchanged when it is not bracketed, not recognised, or fails with an
     * exception. An empty string means the mnemonic was handled here. The exact-match tests come
     * first and the prefix tests later.
     */
    protected String processCustomMnemonics3(String keyword) {
        try {                                               //..[tag] keyword
            if (!keyword.startsWith("[")) {
                return keyword;                             //..Return value
            }
            ///////////////Regular Keywords////////////////////
            if (keyword.equals("[regexgroup 0]")) {
                logger.send_to_log("processCustomMnemonics() is clearing the Regex Groups.");
                regexGroups.clear();
                return "";                              //..Found it
            }
            if (keyword.equals("[esc]")) {
                char[] escBuffer = {27};
                return new String(escBuffer);           //..Found it
            }
            if (keyword.equals("[null]")) {
                return "";                              //..Found it
            }
            if (keyword.equals("[taltelor menu]")) {
                // A result of -2 from the menu is treated as a timeout. The session is ended and
                // "{RESET}" is returned.
                if (showEspMenu() == -2) {
                    // This guard makes sure the telnet-end and session-end reports go out only
                    // once per session.
                    if (!session.isEnded()) {
                        Reporter.getInstance().sendTelnetEnd(session.getSessionId(), session.getDeviceId(),
                                "Acmelink Menu Timeout");
                        Reporter.getInstance().sendSessionEnd(session.getSessionId(), session.getDeviceId(),
                                session.getDeviceModel(), "Acmelink Menu Timeout");
                        session.setEnded(true);
                    }
                    return "{RESET}";                     //..Found it
                } else {
                    return "";                              //..Found it
                }
            }
            if (keyword.equals("[call1]")) {
                callProgram(1);
                return "";                              //..Found it
            }
            if (keyword.equals("[call2]")) {
                callProgram(2);
                return "";                              //..Found it
            }
            if (keyword.equals("[call3]")) {
                callProgram(3);
                return "";                              //..Found it
            }
            if (keyword.equals("[redisplay]")) {
                logger.send_to_log("-----------------------------------------------------------------------------");
                logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] "
                        + "for Session ID " + session.getSessionId() + ".");
                psListener.refreshCurrentScreen(tclPs);
                psListener.refreshStatusLine(oiaListener);
                return "";                              //..Found it
            }
            if (keyword.equals("[echo_test]")) {
                session.deviceCommand("05");
                return "";                              //..Found it
            }
            if (keyword.equals("[radio_stats]")) {
                session.deviceCommand("06");
                return "";                              //..Found it
            }
            if (keyword.equals("[disconnect_device]")) {
                session.deviceCommand("07");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_repeat]")) {
                session.deviceCommand("14");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_louder]")) {
                session.deviceCommand("15");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_softer]")) {
                session.deviceCommand("16");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_faster]")) {
                session.deviceCommand("17");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_slower]")) {
                session.deviceCommand("18");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_higher]")) {
                session.deviceCommand("19");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_lower]")) {
                session.deviceCommand("20");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_reset]")) {
                session.deviceCommand("21");
                return "";                              //..Found it
            }
            ///////////////RS Keywords////////////////////////////////////
            if (keyword.equals("[force_recognition]") || keyword.equals("[force_reformat]")) {
                psListener.processForcedRecognition(keyword.equals("[force_reformat]"));

                return "";                              //..Found it
            }
            if (keyword.equals("[renegotiate]") || keyword.equals("[reconnect]")) {
                logger.send_to_log("processCustomMnemonics() has processed a " + keyword + " mnemonic for Session ID " + session.getSessionId() + ".");
                // When the reconnect is declined, nothing is torn down and the mnemonic is still
                // consumed.
                if (!session.getDeviceConfig(true)) {
                    return "";
                }
                // The old connection is closed before the device details are reported again and
                // the session state is reset.
                session.setDeviceConfig();               //..Cleanup here first
                Reporter.getInstance().sendDeviceDetails(session.getDeviceId(),
                        session.getDeviceModel(), session.getDeviceId(), session.getMacAddress(),
                        session.getClientLocalIp(), session.getClientAddress().getHostAddress(),
                        session.getClientVersion(), session.getRowCount(),
                        session.getDisplayWidth(), Long.toString(session.getDeadline()), session.getSessionId(),
                        session.getConnectionInfo());
                session.resetCommandState();
                // The old reformatted screen is dropped so it is not drawn over the new host
                // screen.
                psListener.setReformattedScreen((ScreenRecognizer2.ScreenReformat) null);                //..Clear Reformat
                // While the keyboard, scanner or tap-spot test is running, the GUI setup and full redraw
                // are left out.
                if ((keyboardTestRunning || scannerTestRunning) || tapSpotTestRunning) {
                    return "";
                }

                processGUISetup2();

                resendFullScreen3(true, false, true);
                // Only "[reconnect]" runs the configured reconnect script, and only after the
                // screen has been sent in full.
                if (keyword.equals("[reconnect]")) {
                    processReconnectAction3();
                }
                return "";                              //..Found it
            }
            ///////////////Regular Esp Keywords///////////////////////////
            if (keyword.equals("[soft_trigger]")) {
                session.deviceCommand("11");
                return "";                              //..Found it
            }
            if (keyword.equals("[screen_print]") || keyword.equals("[screen_dump]")) {
                // "[screen_dump]" asks getScreenText for the dump form. Both forms send the
                // character count first and then the same characters.
                char[] dataBuffer = getScreenPrint(keyword.equals("[screen_dump]")).toCharArray();

                session.printOpen(device.getPrintDevice(),
                        device.getPrintBaudRate(), device.getPrintDataBits(), device.getPrintParity(),
                        device.getPrintStopBits(), device.getPrintFlowControl(), device.getPrintTimeout(),
                        '0', device.isPrintThrottling(), false, dataBuffer.length);
                session.printWrite(dataBuffer, device.getPrintTimeout(), false);
                session.printClose("", "");
                logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[save_logs]")) {
                // No snapshot is taken, including the TCL log, unless the main session log is
                // enabled.
                if (logger.isLogEnabled()) {
                    psListener.displayPopupMessage("Saving log files...");
                    dumpScreen(true);
                    logger.saveSnapShot(session.getSessionId());
                    // These short pauses separate the snapshot writes of the different logs.
                    session.waitMillis(50);
                    if (session.getConnectionLogger().isLogEnabled()) {
                        session.getConnectionLogger().saveSnapShot(session.getSessionId());
                    }
                    session.waitMillis(50);
                    if (session.getLogger().isLogEnabled()) {
                        session.getLogger().saveSnapShot(session.getSessionId());
                    }
                    session.waitMillis(50);
                    tclSession.getLog().saveSnapShot(session.getSessionId());
                    psListener.displayPopupMessage("Log files saved...");
                }
                return "";                              //..Found it
            }
            if (keyword.equals("[screen_map]")) {
                psListener.displayPopupMessage("Saving screen map...");
                session.waitMillis(50);
                pushScreenMap();
                psListener.displayPopupMessage("Screen map saved...");
                return "";                              //..Found it
            }
            /////////////// Keyboard and SmartTile Mnemonics //////////////
            if (keyword.equals("[keyboard_qwerty]")) {
                session.deviceCommand("33");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_numsym]")) {
                session.deviceCommand("34");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_numpad]")) {
                session.deviceCommand("35");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_fkeys]")) {
                session.deviceCommand("36");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_ctrl]")) {
                session.deviceCommand("37");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_cycle]")) {
                session.deviceCommand("38");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[smartmenu]")) {
                session.deviceCommand("29");
                logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_show]")) {
                session.deviceCommand("30");
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_hide]")) {
                session.deviceCommand("31");
                logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_toggle]")) {
                session.deviceCommand("32");
                logger.send_to_log("processCustomMnemonics() has processed a [tile_toggle] mnemonic.");
                return "";                              //..Found it
            }
            // The trailing space separates the "[tile_show id,page]" form from the plain
            // "[tile_show]" handled above.
            if (keyword.startsWith("[tile_show ") && keyword.endsWith("]")) {
                processSmartTileShowID3(keyword, false);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show id,page] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_next]")) {
                runSmartTileAction(2);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_next] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_prev]")) {
                runSmartTileAction(3);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_prev] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_cycle]")) {
                runSmartTileAction(4);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_cycle] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_refresh]")) {
                runSmartTileAction(5);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.startsWith("[tile_refresh ") && keyword.endsWith("]")) {
                processSmartTileShowID3(keyword, true);
                logger.send_to_log("processCustomMnemonics() has processed a [tile_refresh id,page] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.startsWith("[*global") && keyword.endsWith("]")) {
                logger.send_to_log("processCustomMnemonics() is processing the " + keyword + " mnemonic.");
                // Removes the eight-character "[*global" prefix and the closing bracket, so
                // "[*global [esc]]" passes "[esc]" on. An empty remainder does nothing.
                String globalMnemonic = keyword.substring(8, keyword.length() - 1).trim();
                if (globalMnemonic.length() > 0) {
                    processMnemonic("global", globalMnemonic);
                }
                return "";                              //..Found it
            }
            /////////////////Extra KeyWord////////////////////
            if (keyword.equals("[menu_show]")) {
                session.deviceCommand("39");
                logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[menu_hide]")) {
                session.deviceCommand("40");
                logger.send_to_log("processCustomMnemonics() has processed a [menu_hide] mnemonic.");
                return "";                              //..Found it
            }
            return keyword;                             //..Not found
        }
        catch (Exception excp_var) {
            logger.system_out_write("Acmelink TACL Session Exception in processCustomMnemonics: " + excp_var);
            return keyword;                             //..Ignore it
        }
    } //..END: processCustomMnemonics3

    //#########################################################################
    //#   Function: Process Device Scripts.	                           #
    //#########################################################################
    private boolean processDeviceKeyword(String stageWrite) {
        // Returns true only for the device scroll keywords handled here, and false for anything
        // else, bracketed or not.
        if (!stageWrite.startsWith("[")) // not a keyword
        {
            return false;
        }
        if (stageWrite.equals("[device-fullup]")) {
            // "full" scrolls by the whole host screen size, "page" by the device window size, and
            // the plain forms by one row or column.
            psListener.moveUp(psListener.getRows());
            return true;
        }
        if (stageWrite.equals("[device-fullleft]")) {
            psListener.moveLeft(psListener.getColumns());
            return true;
        }
        if (stageWrite.equals("[device-fullright]")) {
            psListener.moveRight(psListener.getColumns());
            return true;
        }
        if (stageWrite.equals("[device-fulldown]")) {
            psListener.moveDown(psListener.getRows());
            return true;
        }
        if (stageWrite.equals("[device-pageup]")) {
            psListener.moveUp(device.getTerminalHeight());
            return true;
        }
        if (stageWrite.equals("[device-pageleft]")) {
            psListener.moveLeft(device.getTerminalWidth());
            return true;
        }
        if (stageWrite.equals("[device-pageright]")) {
            psListener.moveRight(device.getTerminalWidth());
            return true;
        }
        if (stageWrite.equals("[device-pagedown]")) {
            psListener.moveDown(device.getTerminalHeight());
            return true;
        }
        if (stageWrite.equals("[device-up]")) {
            psListener.moveUp(1);
            return true;
        }
        if (stageWrite.equals("[device-left]")) {
            psListener.moveLeft(1);
            return true;
        }
        if (stageWrite.equals("[device-right]")) {
            psListener.moveRight(1);
            return true;
        }
        if (stageWrite.equals("[device-down]")) {
            psListener.moveDown(1);
            return true;
        }
        if (stageWrite.equals("[device-followcursor]")) {
            // Each use toggles follow-cursor mode. Turning it on scrolls straight to the host
            // cursor so the view matches at once.
            psListener.setDisplayFlag(!psListener.isFollowCursor()); // turn mode on or off
            if (psListener.isFollowCursor()) // adjust scroll if needed
            {
                psListener.correctWindowPosition(tclPs, tclPs.GetCursorRow(),
                        tclPs.GetCursorCol());
            }
            return true;
        }
        return false;
    }

    protected void processGUISetup2() {

        // The restricted SLADMIN session gets no GUI setup at all.
        if (session.isSharedSession() && session.getSessionName().equals("SLADMIN")) {
            return;
        }


        if (session.usesDialogs()) {
            // The keyboard type stays '0' unless the device has a GUI keyboard and the setting
            // enables it. It becomes '1' for that, '2' with an extended keyboard, and '3' for an
            // extended keyboard on a VT host.
            int guiKeyType = (int) '0';
            if (device.isDisplayOia()) {
                if (settings.isOiaVisible()) {
                    guiKeyType = (int) '1';
                    if (device.isDebugOia()) {
                        if (settings.getEmulation().startsWith("VT")) {
                            guiKeyType = (int) '3';
                        } else {
                            guiKeyType = (int) '2';
                        }
                    }
                }
            }
            String foreColor = settings.getColorForeground();
            String backColor = settings.getColorBackground();
            // Colours are compared without regard to case. Equal colours would hide the text, so
            // both fall back to fixed defaults.
            if (foreColor.toUpperCase().equals(backColor.toUpperCase()))
            {
                logger.send_to_log("processGUISetup() GUI Foreground and Background "
                        + "Colors are the same. Reverting to defaults.");
                foreColor = "5FBA46"; //default green
                backColor = "5C5C5A"; //default gray

            }

            session.sendGuiSetup(settings.isColorSchemeGui(),
                    (char) guiKeyType, foreColor, backColor);


            String sourceFileName = settings.getBackgroundImagePath().trim();
            if (sourceFileName.length() > 0) {
                int imgAlpha = settings.getBackgroundOpacity();
                int attachMode = settings.getBackgroundStyle();

                // Remote and colour sources are passed to the device as they are, with a CRC of 0,
                // because there is no local file to checksum or upload.
                if (sourceFileName.toLowerCase().startsWith("http://")
                        || sourceFileName.toLowerCase().startsWith("ftp://")
                        || sourceFileName.toLowerCase().startsWith("[rgb ")) {
                    session.sendBackground(true, imgAlpha, attachMode, 0,
                            sourceFileName, session.isResumed());
                } else {
                    String imagePath = sourceFileName.toLowerCase();
                    String elementName = new File(imagePath).getName();
                    // A bare file name is looked for under the local images folder, so "Logo.PNG"
                    // becomes images/logo.png. The path is lower-cased before use.
                    if (elementName.equals(imagePath)) {
                        imagePath = "images" + File.separator + elementName;
                    } else {
                        // When a path was given, the device-side name is the whole path with
                        // slashes, backslashes and colons removed, so "c:\img\bg.png" is stored as
                        // "cimgbg.png".
                        elementName = imagePath.replaceAll("\\\\", "");
                        elementName = elementName.replaceAll("/", "");
                        elementName = elementName.replaceAll(":", "");
                    }

                    File bgImage = new File(imagePath);
                    // Missing, non-regular or unreadable files are logged and skipped without any
                    // device call.
                    if (bgImage.exists() && bgImage.isFile() && bgImage.canRead()) {
                        ImageCrcCache cache = ImageCrcCache.getInstance();
                        long fileCRC = cache.getGUIImageCRC(logger, imagePath);
                        // A CRC of 0 or less is treated as a failed calculation, and nothing is
                        // sent to the device.
                        if (fileCRC > 0) {
                            // The device is first told the image name, CRC and settings; only a
                            // return of 0 leads to sending the file bytes, and any other result
                            // leaves the upload step out.
                            if (session.sendBackground(
                                    true,
                                    imgAlpha,
                                    attachMode,
                                    fileCRC,
                                    elementName, session.isResumed()) == 0) {
                                BufferedInputStream fin = null;
                                try {
                                    boolean condition = true;
                                    long fLen = bgImage.length();
                                    fin = new BufferedInputStream(
                                            new FileInputStream(bgImage), IMAGE_CHUNK_SIZE);

                                    byte[] chunk = new byte[IMAGE_CHUNK_SIZE];
                                    int numRead = 0;

                                    if (session.openFile(
                                            0, "imagecache\\" + elementName, fLen,
                                            session.isResumed())) {
                                        // The file goes over in chunks of at most IMAGE_CHUNK_SIZE
                                        // bytes, so a 1000-byte image is written as 450, 450 and
                                        // 100 bytes, each under the same upload token.
                                        while ((numRead = fin.read(chunk, 0, IMAGE_CHUNK_SIZE)) != -1) {
                                            int numWrite = session.writeFileData(chunk, numRead,
                                                    session.isResumed());
                                            // A write counts as good only when it is positive and
                                            // covers every byte read. A short positive count is
                                            // logged as a full disk, and zero or below is logged
                                            // with the device error text.
                                            if ((numWrite > 0) && (numWrite >= numRead)) {
                                                continue;
                                            } else if ((numWrite > 0) && (numWrite < numRead)) {
                                                logger.send_to_log("processGUISetup() "
                                                        + "received error response from esp_FileWrite(): "
                                                        + numWrite + " - Device reports Disk Full");
                                            } else {
                                                logger.send_to_log("processGUISetup() "
                                                        + "received error response from esp_FileWrite(): "
                                                        + numWrite + " - " + session.getConnectionInfo());
                                            }
                                            // Any bad write marks the transfer failed and stops
                                            // the loop, so no later chunk is sent after a gap.
                                            condition = false;
                                            break;
                                        }
                                    } //END: we could open the file for writing
                                    else {
                                        logger.send_to_log("processGUISetup() "
                                                + "received error response from esp_FileOpen(): "
                                                + session.getConnectionInfo());
                                        condition = false;
                                    }

                                    logger.send_to_log("processGUISetup() "
                                            + "closing file on the device with success = "
                                            + condition);
                                    // The device file is closed even after a failed open or write,
                                    // and the success flag tells the device whether to keep what
                                    // it received.
                                    session.closeFile(condition, session.isResumed());

                                    fin.close();
                                    // The image settings are sent again with the same CRC only
                                    // after a complete transfer, so a partial file is never
                                    // announced.
                                    if (condition) {

                                        session.sendBackground(
                                                true,
                                                imgAlpha,
                                                attachMode,
                                                fileCRC,
                                                elementName, session.isResumed());
                                    }
                                } catch (Exception excp_var) {
                                    logger.system_out_write("Acmelink TACL Session: Exception in processGUISetup() - " + excp_var);
                                } finally {
                                    if (fin != null) {
                                        try { fin.close(); }
                                        catch (IOException ignored) { }
                                    }
                                }
                            } //..END: img setting ok
                        } else {
                            logger.send_to_log("processGUISetup() could not calulate the CRC for the background image file named '" + sourceFileName + "'.");
                        }
                    } //.. END: Image file
                    else {
                        logger.send_to_log("processGUISetup() could not find the background image file named '" + sourceFileName + "'.");
                    }
                }

            }
        }

    }

    protected PadBuffer getRecognizer() {
        return keyMapper;
    }

    //=================================================================================================
    //   Procedures related to the processing of Host API which have a specific Screen Recognition Map
    //=================================================================================================
    private void processMappedHostAPI2(String keyword) {
        logger.send_to_log("processMappedHostAPI() "
                + "Processing Screen Recognition Host API mapped to " + keyword);

        try {
            if (keyword.endsWith("]")) {
                // Skips the first five characters and the closing bracket, so "[*api 3,7]" becomes
                // "3,7". Each value is matched against map keywords such as "*api3".
                String mappedValueList = keyword.substring(5, keyword.length() - 1).toLowerCase().trim();
                ScreenRecognizer2 TaclMapper = psListener.getRecognizer();
                if (TaclMapper.getActionCount() > 0) {
                    String[] allCustomMnemonics = mappedValueList.split(",", 0);
                    if (allCustomMnemonics.length > 0) {
                        for (String oneCustomMnemonic : allCustomMnemonics) {
                            if (oneCustomMnemonic.trim().length() != 0) {
                                boolean targetFound = false;
                                for (int loopCount = 0; loopCount < TaclMapper.getActionCount(); loopCount++) {
                                    String theCurrentKeyword = TaclMapper.getActionStatus(loopCount).toLowerCase();
                                    // A row or column that is not a number ends the whole call
                                    // through the catch below.
                                    int row = Integer.parseInt(TaclMapper.getActionCondition(loopCount));
                                    int col = Integer.parseInt(TaclMapper.getActionSelector(loopCount));
                                    String dvaluetype = TaclMapper.getActionName(loopCount);
                                    if (theCurrentKeyword.startsWith("*api") && ("*api" + oneCustomMnemonic.trim()).equals(theCurrentKeyword)) {
                                        // A row or column of 0 marks a full-screen mapping.
                                        // Otherwise the entry only runs when it sits at the
                                        // current position, and every matching entry runs, not
                                        // just the first.
                                        if ((row == 0) || (col == 0) || ((row == psListener.getTerminalCursorRow()) && (col == psListener.getTerminalCursorCol()))) { //check for a full screen Host API mapping here
                                            targetFound = true;
                                            String hapiString = TaclMapper.getActionArgument(loopCount);
                                            String processString = TaclMapper.getActionMatch(loopCount);
                                            psListener.processHostApi(hapiString, processString, TaclMapper, false,
                                                    theCurrentKeyword, dvaluetype);
                                        }
                                    }
                                }
                                if (!targetFound) {
                                    logger.send_to_log("processMappedHostAPI() Found no HostAPIs that were mapped to *api" + oneCustomMnemonic.trim());
                                }
                            }
                        }
                    } else {
                        logger.send_to_log("processMappedHostAPI() Found no values in the [*api #] mnemonic.");
                    }
                } else {
                    logger.send_to_log("processMappedHostAPI() Found no HostAPIs for the current recognized screen.");
                }
            } else {
                logger.send_to_log("processMappedHostAPI() Malformed Host API mapping: " + keyword);
            }
        } catch (Exception excp_var) {
            logger.system_out_write("Acmelink TACL Session: Exception in processMappedHostAPI() - " + excp_var);
        }

    }

    protected void processReconnectAction3() {
        try {
            String reconnectSetting = settings.getReconnectScript();
            // An empty setting is only logged, and the script runs only when text is configured.
            if (reconnectSetting.length() > 0) {
                logger.send_to_log("processReconnectAction() is sending '" + reconnectSetting + "' to the session now.");
                parseScript3(reconnectSetting);
            } else {
                logger.send_to_log("processReconnectAction() is not defined, no action taken.");
            }
        } catch (Exception excp_var) {
            logger.system_out_write("Acmelink TACL Session: Exception in processReconnectAction() - " + excp_var);
        }
    }

    protected void processSessionInactivityScript3() {
        try {
            String inactivitySetting = settings.getInactivityScript();
            // An empty inactivity setting is only logged. Script errors are caught here, so they
            // never reach the caller.
            if (inactivitySetting.length() > 0) {
                logger.send_to_log("processSessionInactivityScript() is sending '" + inactivitySetting + "' to the session now.");
                parseScript3(inactivitySetting);
            } else {
                logger.send_to_log("processSessionInactivityScript() is not defined, no action taken.");
            }
        } catch (Exception excp_var) {
            logger.system_out_write("Acmelink TACL Session: Exception in processSessionInactivityScript() - " + excp_var);
        }
    }
    
	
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
			userInput = getDeviceInput();
	
	        // if the user has had inactivity timeout we should log them out
	        if (userInput.equals("{INACTIVITY}")) {
	            
	        	processSessionInactivityScript3();
	        	
	            this.logger.send_to_log("processSessionTACL() detected Inactivity Timeout: Sending message to device, waiting 10 seconds and then terminating.");
	            
	            // Send message then terminate
	            int startRow2 = this.psListener.getMessageLocation(2);
	            if (this.session.usesDialogs()){
	                this.session.sendDialog("INACTIVITY TIMEOUT", "The session has ended due to inactivity.", "OK", "[key=003100]", "", "");
	            } else {
	                this.session.sendXYPrint(0, startRow2, " INACTIVITY TIMEOUT", 6);
	                this.session.sendXYPrintC(0, startRow2 + 1, " Session Ended ", 6, 0, 0, 3);
	            }
	                
	            // This waits at most six one-second periods. Any device input or a disconnect ends
	            // the wait early, while timeouts and other errors let it continue.
	            for (int i = 0; i < 6; i++) {
	                try {
	                    this.session.processDeviceInput(1000);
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
                deviceName = this.session.getDeviceId();
                userInput = "[device-exit]";
            }
            
            // first we determine if the user has requested to exit
	        if (userInput.equals("[device-exit]")) {
	
	        	// confirm that the user has sent [device-exit]
	            userInput = handleExitRequest();
	            
	            // we'll only exit if the user really wants to,
	            // otherwise we clear the deviceName property
	            userExit = (userInput.equals("[device-exit]")) ? true : false;
	            
	            if ( userExit ) {
		            // End events are reported at most once per session, whichever path reports
		            // first.
		            if ( !this.session.isEnded() ) {
		            	
		                Reporter.getInstance().sendTelnetEnd(this.session.getSessionId(), this.session.getDeviceId(), "Exit Session");
		                Reporter.getInstance().sendSessionEnd(this.session.getSessionId(), this.session.getDeviceId(), this.session.getDeviceModel(), "Exit Session");
		                        
		                // the end of this session has now been reported
		                this.session.setEnded(true);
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
		        this.psListener.getFieldIndex() >= 0 &&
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
	                                canModifyFields(userInput) &&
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
		                    			     canModifyFields(userInput) &&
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
		                        				this.session.beep(3);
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

	    FileOutputStream dumpFile = null;
	    try {
	        String emulation = settings.getEmulation();
	        
	        int columns = psListener.getColumns();
	        int rows = psListener.getRows(); 

	        // The buffer has one slot more than there are cells, for example 80 x 24 + 1 = 1921.
	        // The listing loop further down stops before that extra slot.
	        int screenLength = (int)(columns * rows) + 1;
	        char[] screenBuf = new char[screenLength];
	        tclPs.GetScreen(screenBuf, screenLength, 1);

	        char[] screenAtr = new char[screenLength];
	        if (isDebug())
	        		tclPs.GetScreen(screenAtr, screenLength, 4);
	                
	        String chars = new String(screenBuf);
	        
	        String file_name = "files" + File.separator + "TalteLorScreenDump." + this.session.getSessionId() + ".txt"; 
	        if (snapshot) {
	            String dateTime = new SimpleDateFormat ("yyyyMMddHHmmss").format(new Date());
	            file_name = "logs" + File.separator + "SnapShot." + this.session.getSessionId() + "." + dateTime + ".TalteLorScreenDump.txt";
	        }
	        
	        String encoding = this.session.getCharsetName();
	        String endOfLine = "\r\n";    // do not change this value
	        
	        String originalLine = "";

	        dumpFile = new FileOutputStream(file_name);
	        
	        int cursorRow = tclPs.GetCursorRow();
	        int cursorCol = tclPs.GetCursorCol();
	        
	        dumpFile.write(("Start TalteLor Session Screen Dump" + endOfLine + endOfLine).getBytes());
	                        
	        dumpFile.write(("  SL Unique ID = " + this.session.getDeviceId() + endOfLine).getBytes());
	        dumpFile.write(("    Session ID = " + this.session.getSessionId() + endOfLine).getBytes());
	        dumpFile.write(("     Client IP = " + this.session.getClientLocalIp() + endOfLine + endOfLine).getBytes());
	        dumpFile.write(("Emulation Type = " + emulation + endOfLine).getBytes());
	        dumpFile.write(("   Screen Rows = " + Integer.toString(rows) + " (" + Integer.toString(this.session.getRowCount()) + " @ " + Integer.toString(psListener.getStartRow()+ 1) + ")" + endOfLine).getBytes());
	        dumpFile.write(("   Screen Cols = " + Integer.toString(columns) + " (" + Integer.toString(this.session.getDisplayWidth()) + " @ " + Integer.toString(psListener.getStartCol() + 1) + ")" + endOfLine).getBytes());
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
	                bufferTens.append( StringUtil.right(Integer.toString(col/10), 1) );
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
	            buffer.append( StringUtil.right(Integer.toString(col), 1) );
	        }
	        buffer.append(endOfLine);
	        dumpFile.write(buffer.toString().getBytes());

	        dumpFile.write( ("        " + StringUtil.repeat('-', columns) + endOfLine).getBytes() );

	        for (int row = 0; row < rows; row++) {
	            
	            int position = columns * row;
	            
	            StringBuffer line = new StringBuffer();
	            
	            // Each row starts with its first 1-based buffer position and its row number,
	            // zero-padded. With 80 columns, row 3 becomes "0161/03-".
	            line.append( StringUtil.right("0000" + (position + 1), 4) + "/" + StringUtil.right("00" + (row + 1), 2) + "-");
	            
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
	        
	        dumpFile.write( ("        " + StringUtil.repeat('-', columns) + endOfLine).getBytes());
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
	                    bufferChar = psListener.offsetChar(bufferChar, charType);
	                    chars2 = "DB1";
	                }
	                else if (charType == 0 && bufferChar >= 249) {
	                	chars2 = "UNI";
	                }
	                
	                b = true;
	            }
	            else if (charType == 2) {
	                
	                bufferChar = psListener.offsetChar(bufferChar, charType);
	                chars2 = "DB2";
	                b = true;
	            }

	            if (b) {

		            // For example, position 0 holding 'A' becomes "0001 00065 0x0041  A".
		            String s1 = StringUtil.right("0000" + (position + 1), 4) + " " + StringUtil.right("00000" + (int)(bufferChar),5);

	                String s2 = "0x" + StringUtil.right("0000" + Integer.toHexString(bufferChar).toUpperCase(), 4) + "  " + chars2 + endOfLine;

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
	    }
	    catch (Exception exx) {
	        this.logger.system_out_write("TalteLor TACL Session Exception in processScreenDump: " + exx);
	    }
	    finally {
	        EspUtility.closeQuietly(dumpFile);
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
            Scanner scanner2 = null;
            Writer out;
            try {
                scanner2 = new Scanner(new FileInputStream(screenMapPath), "UTF-8");
                out      = new OutputStreamWriter(new FileOutputStream(backup), "UTF-8");
            } catch (IOException e) {
                scanner.close();
                if (scanner2 != null) scanner2.close();
                throw e;
            }

            boolean copied = false;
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
                copied = true;

            } finally {
                scanner.close();
                scanner2.close();
                out.close();

                // keep the old screenmaps file under a dated name, make the new one current and remove the screen map file
                String filename2 = StringUtil.left(filename, filename.length()-3) + dateTime + ".xml";
                // The current file is moved aside before the rebuilt copy takes its name. This
                // runs only after all three streams are closed, and only after a complete copy.
                if (copied) {
                    new File(filename).renameTo(new File(filename2));
                    new File(backup).renameTo(new File(filename));
                }
                new File(screenMapPath).delete();
            }
        } catch (Exception exx) {
            this.logger.system_out_write("TalteLor TACL Session Exception in processScreenMapPushButton: " + exx);
        }
    }

    private Document buildScreenMapXml() {
        Document xmldoc = null;
        try {
            DocumentBuilderFactory dbf = null;
            DocumentBuilder builder = null;
            Element scrncells = null;
            Element mapelement = null;
            logger.send_to_log("processScreenMap() creating screen map XML Document.");
            int rowsize = psListener.getColumns();
            int numrows = psListener.getRows();
            int screensize = rowsize * (numrows) + 1;
            dbf = DocumentBuilderFactory.newInstance();
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ex) {
            }
            builder = dbf.newDocumentBuilder();
            xmldoc = builder.newDocument();
            scrncells = xmldoc.createElement("screenmap");
            scrncells.setAttribute("host_emulation", settings.getEmulation());
            scrncells.setAttribute("host_rows", Integer.toString(numrows));
            scrncells.setAttribute("host_cols", Integer.toString(rowsize));

            char[] textArray = new char[screensize];
            tclPs.GetScreen(textArray, screensize, 1);

            char[] colorArray = new char[screensize];
            tclPs.GetScreen(colorArray, screensize, 2);

            char[] attributeArray = new char[screensize];
            char[] tempAttributes = new char[screensize];
            tclPs.GetScreen(tempAttributes, screensize, 32);

            char[] extraattrArray = new char[screensize];
            if (isDebug()) {
                tclPs.GetScreen(extraattrArray, screensize, 4);
            }

            Arrays.fill(attributeArray, (char) 240);
            for (int i = 0; i < tempAttributes.length; i++) {
                if (((byte) tempAttributes[i] & psListener.attrMaskD) == psListener.attrValueD) {
                    attributeArray[i] += 8;
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskB) == psListener.attrValueB) {
                    attributeArray[i] += 4;
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskC) == psListener.attrValueC) {
                    attributeArray[i]++;
                }
            }

            TCLFieldList tclFields = tclPs.GetFieldList();
            for (int x = 0; x < tclFields.GetFieldCount(); x++) {
                TCLField nextField = (TCLField) tclFields.get(x);
                if (nextField.isEntryField() && nextField.GetLength() > 0) {
                    if (nextField.GetStart() > 1) {
                        tempAttributes[nextField.GetStart() - 2] = '\u0000';
                        attributeArray[nextField.GetStart() - 2] = '\u00F0';
                    }
                }
            }

            for (int i = 0; i < tempAttributes.length; i++) {
                if (colorArray[i] == '\u0000') {
                    colorArray[i] = 'p';
                }

                if (((byte) tempAttributes[i] & psListener.attrMaskB) == psListener.attrValueB) {
                    // swap the color's high and low nibbles
                    char foo = colorArray[i];
                    colorArray[i] = (char) (((foo & 0x0f) * 16) + ((foo & 0xf0) / 16));
                }
            }

            StringBuffer layertext = new StringBuffer();
            for (int i = 0; i < numrows; i++) {
                int start = rowsize * i;
                StringBuffer rowbuffer = new StringBuffer();
                if (layertext.length() == 0) {
                    rowbuffer.append('"');
                }
                for (int j = 0; j < rowsize; j++) {
                    char scrnchar = textArray[start + j];
                    char buttonChar = textArray[start + j];
                    int charType = psListener.getCharacterType(extraattrArray, start + j);         // Allow checking for DBCS characters and their right side
                    if (charType == 1) {
                        rowbuffer.append("D");
                    } else if (charType == 2) {
                        rowbuffer.append("B");
                    } else if (charType == 3 || charType == 4) {
                        rowbuffer.append(" ");
                    } else if (buttonChar >= 249) {
                        rowbuffer.append("U");
                    } else {
                        rowbuffer.append(scrnchar);
                    }
                }
                layertext.append(rowbuffer);
            }
            layertext.append('"');
            mapelement = xmldoc.createElement("text_layer");
            mapelement.appendChild(xmldoc.createTextNode(layertext.toString()));
            scrncells.appendChild(mapelement);

            mapelement = xmldoc.createElement("color_layer");
            StringBuffer layercolor = new StringBuffer();
            for (int i = 0; i < colorArray.length; i++) {
                layercolor.append(StringUtil.right("00" + Integer.toHexString(colorArray[i]).toUpperCase(), 2));
            }

            mapelement.appendChild(xmldoc.createTextNode(layercolor.toString()));
            scrncells.appendChild(mapelement);

            mapelement = xmldoc.createElement("attribute_layer");
            StringBuffer layerattribute = new StringBuffer();
            for (int i = 0; i < attributeArray.length; i++) {
                layerattribute.append(StringUtil.right("00" + Integer.toHexString(attributeArray[i]).toUpperCase(), 2));
            }

            mapelement.appendChild(xmldoc.createTextNode(layerattribute.toString()));
            scrncells.appendChild(mapelement);

            Element fieldslist = xmldoc.createElement("input_fields");
            Element fieldelement;
            if (tclPs.GetFieldList().GetFieldCount() > 0) {
                for (int x = 0; x < tclFields.GetFieldCount(); x++) {
                    TCLField nextField = (TCLField) tclFields.get(x);
                    if (nextField.isEntryField()) {
                        fieldelement = xmldoc.createElement("field");
                        fieldelement.setAttribute("start_pos", Integer.toString(nextField.GetStart()));

                        fieldelement.setAttribute("end_pos", Integer.toString(nextField.GetEnd() - 1));
                        fieldslist.appendChild(fieldelement);
                    }
                }
            }

            scrncells.appendChild(fieldslist);
            xmldoc.appendChild(scrncells);
            
            
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processScreenMap: " + e);
        }

        return xmldoc;
    }


    private String hexToChars(String hexString) {
        StringBuffer returnString = new StringBuffer(hexString.length() / 2);
        try {
            for (int i = 0; i < hexString.length(); i += 2) {
                returnString.append((char) Integer.parseInt(hexString.substring(i, i + 2), 16));
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processScreenMapLayerConversion: " + e);
        }

        return returnString.toString();
    }


    public void processMnemonic(String mnemonic, String options) {
        if (mnemonic.equals("end") && this.connecting == true) {
            return;
        }

        // Run the Mnemonic
        EspUtility.processSessionApis(mnemonic, options, settings, logger, session, device, 1);
        if (mnemonic.equals("end")) {
            this.connecting = true;
        }
    }


    protected void runSmartTileAction(int action) {
        processSmartTileAction(action, 0, 0, false);
    }


    private void showSmartTile(int action, int tile) {
        processSmartTileAction(action, tile, 1, false);
    }

    private void processSmartTileAction(int action, int tile, int page, boolean saveold) {
        boolean showFlag = false;
        ArrayList elements = null;
        try {
            switch (action) {
                case 2:
                    if (this.currentTileId > 0) {
                        tile = this.currentTileId;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.currentTilePage == 0) {
                            this.currentTilePage = 1;
                        } else if (this.currentTilePage < maxpages) {
                            this.currentTilePage++;
                        } else {
                            this.currentTilePage = 1;
                        }

                        page = this.currentTilePage;
                        showFlag = true;
                    }
                    break;
                case 3:
                    if (this.currentTileId > 0) {
                        tile = this.currentTileId;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.currentTilePage == 0) {
                            this.currentTilePage = maxpages;
                        } else if (this.currentTilePage > 1) {
                            this.currentTilePage--;
                        } else {
                            this.currentTilePage = maxpages;
                        }

                        page = this.currentTilePage;
                        showFlag = true;
                    }



                    break;
                case 4:
                    if (this.currentTileId > 0) {
                        tile = this.currentTileId;
                        int maxpages = SmartTileLoader.getInstance().getPageCount(tile, logger);
                        if (this.currentTilePage == 0) {
                            this.currentTilePage = 1;
                            page = this.currentTilePage;
                            showFlag = true;
                        } else if (this.currentTilePage < maxpages) {
                            this.currentTilePage++;
                            page = this.currentTilePage;
                            showFlag = true;
                        } else {
                            this.currentTilePage = 0;
                            session.deviceCommand("31");
                        }
                    }
                    break;
                case 5:
                    if (this.currentTilePage == 0) {
                        this.currentTilePage = 1;
                    }

                    if (session.getProtocolVersion() >= 6008) {
                        session.showTile(this.currentTileId, this.currentTilePage, saveold);
                    } else {
                        elements = SmartTileLoader.getInstance().getElements(this.currentTileId, this.currentTilePage, session.getRowCount(), session.getDisplayWidth(), logger);
                        if (elements != null) {
                            session.tileButtons(elements);
                        }
                    }
            }

            if (action == 1 || showFlag) {
                boolean updatecount = page > 0;
                if (page == 0) {
                    page = 1;
                }

                if (session.getProtocolVersion() >= 6008) {
                    session.showTile(tile, page, saveold);
                    this.currentTileId = tile;
                    this.currentTilePage = page;
                } else {
                    elements = SmartTileLoader.getInstance().getElements(tile, page, session.getRowCount(), session.getDisplayWidth(), logger);
                    if (elements != null) {
                        this.currentTileId = tile;
                        this.currentTilePage = page;
                        session.tileButtons(elements);
                        if (updatecount) {
                            session.deviceCommand("30");
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processSmartTileAction: " + e);
        }

    }

    protected void processSmartTileRequest3(int line, int retryindex) {
        ArrayList tileElements = null;

        try {
            tileElements = SmartTileLoader.getInstance().getElements(line, retryindex, session.getRowCount(), session.getDisplayWidth(), logger);
            if (tileElements != null) {
                this.currentTileId = line;
                this.currentTilePage = retryindex;
                session.tileButtons(tileElements);
                session.deviceCommand("30");
            } else {
                logger.send_to_log("processSmartTileRequest() did not find tileID " + line + ", tilePage " + retryindex);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor Session Exception in processSmartTileRequest: " + e);
        }

    }



    protected void processSmartTileShowID3(String orgMnemonic, boolean saveold) {
        logger.send_to_log("processSmartTileShowID() is processing this mnemonic: " + orgMnemonic);

        try {
            String mnemonic = orgMnemonic.replace("tile_refresh", "tile_show");
            String parmString = mnemonic.substring(11, mnemonic.length() - 1);

            if (parmString.contains(",")) {
                String[] parms = parmString.split(",");
                if (parms.length == 2) {
                    try {
                        int row = this.currentTileId;
                        if (!parms[0].equals("")) {
                            row = Integer.parseInt(parms[0].trim());
                        }
                        int tilePage = Integer.parseInt(parms[1].trim());
                        if (row > 0) {
                            processSmartTileAction(1, row, tilePage, saveold);
                            logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + row + "," + tilePage + "] mnemonic.");
                        } else {
                            logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id,page] mnemonic: " + mnemonic);
                        }
                    } catch (Exception e) {
                        logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id,page] mnemonic: " + mnemonic);
                    }
                } else {
                    logger.send_to_log("processSmartTileShowID() has found a syntax error in the [tile_show id,page] mnemonic: " + mnemonic);
                }

            } else {
                try {
                    int row = Integer.parseInt(parmString);
                    if (row > 0) {
                        showSmartTile(1, row);
                        logger.send_to_log("processSmartTileShowID() has processed a [tile_show " + row + "] mnemonic.");
                    } else {
                        logger.send_to_log("processSmartTileShowID() has found ID = 0 in the [tile_show id] mnemonic: " + mnemonic);
                    }
                } catch (Exception e) {
                    logger.send_to_log("processSmartTileShowID() has found a number format error in the [tile_show id] mnemonic: " + mnemonic);
                }

            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in processSmartTileShowID: " + e);
        }

    }

    private boolean runPendingScript() {
        if (session.isSharedSession()) {
            return false;
        } else {
            boolean isScripted = false;
            String script = settings.getStartupScript();
            if (script != null && script.length() > 0) {
                this.parseScript3(script);
                isScripted = true;
            }
            return isScripted;
        }
    }

    private void parseScript3(String orgscript) {
        String sendingScript;
        int delay = -1;
        int pause = 0;
        String script = orgscript;

        try {
            script = EspUtility.processSubstitutions(script, session.getDeviceName().trim(), session.getClientLocalIp(),
                    session.getUsername(), session.getSessionName(), session.getHostName(), session.getDeviceModel(), logger, this.regexGroups);
            script = session.substituteUserVariables(script);
            logger.send_to_log("parseScript() is processing TESS script '" + script + "'");

            do {
                delay = script.indexOf("delay]");
                if (delay >= 1) {
                    sendingScript = StringUtil.left(script, delay);
                    if (sendingScript.length() >= 1) {
                        if (sendingScript.endsWith("[")) {
                            pause = 100;
                            sendingScript = StringUtil.left(script, delay - 1);
                        } else {
                            if (sendingScript.endsWith("[long_")) {
                                pause = 1000;
                                sendingScript = StringUtil.left(script, delay - 6);
                            }
                        }
                    }

                    script = StringUtil.right(script, script.length() - delay - 6);
                    if (sendingScript.length() > 0) {
                        logger.send_to_log("parseScript() is sending TESS script segment '" + sendingScript + "' to host.");
                        tclPs.sendKeys(sendingScript);
                        session.sendPoll(1);
                    }

                    logger.send_to_log("parseScript() is waiting " + pause + " milliseconds");

                    try {
                        Thread.sleep(pause);
                    } catch (Exception ex) {
                    }

                    session.sendPoll(1);
                }
            } while (delay >= 1);

            if (script.length() > 0) {
                logger.send_to_log("parseScript() is sending TESS script '" + script + "' to host.");
                tclPs.sendKeys(script);
                session.sendPoll(1);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in parseScript(): " + e);
            logger.alert_write("warning", "Parse Script Error", "Probable syntax error in Script for Host TESS '" + script + "'");
        }


    }

    protected String parseVoiceScript3(String orgscript, boolean usetess) {
        String script = orgscript;
        int sRow = 0;
        int sCol = 0;
        int cursorRow = 0;
        int cursorCol = 0;
        String cursorPrefix = "";

        try {
            logger.send_to_log("parseVoiceScript() is processing script '" + script + "'");
            int ndx = -1;
            boolean sentIt = false;
            boolean dopause = false;
            
            do {
                sentIt = false;
                if (script.startsWith("[defer_recognition]")) {                    
                    logger.send_to_log("parseVoiceScript() is deferring recognition to next PS Event.");
                    this.psListener.setDoFlag(true);
                    return script;
                }                

                ndx = -1;
                ndx = script.indexOf("[delay]", ndx);
                if (ndx >= 0) {
                    sentIt = true;
                    cursorPrefix = StringUtil.left(script, ndx);
                    script = StringUtil.right(script, script.length() - ndx - 7);
                    if (cursorPrefix.length() > 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                        tclPs.sendKeys(cursorPrefix);
                    }

                    logger.send_to_log("parseVoiceScript() is waiting 100 milliseconds.");

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[inputloc ", ndx);
                    if (ndx >= 0) {
                        sentIt = true;                        
                        cursorPrefix = StringUtil.left(script, ndx);
                        if (cursorPrefix.length() > 0) {
                            if (sRow == 0) {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                                tclPs.sendKeys(cursorPrefix);
                            } else {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to Row " + sRow + ", Column " + sCol);
                                tclPs.sendKeys(cursorPrefix, sRow, sCol);
                            }
                            if( usetess )
                                session.sendPoll(1);
                            dopause = true;
                        }
                        sRow = 0;
                        sCol = 0;
                        script = StringUtil.right(script, script.length() - ndx - 10);
                        ndx = script.indexOf(44);
                        if (ndx >= 1) {
                            sRow = Integer.parseInt(StringUtil.left(script, ndx).trim());
                            int endNdx = script.indexOf(93);
                            if (endNdx >= 1) {
                                sCol = Integer.parseInt(StringUtil.mid(script, ndx + 1, endNdx - ndx - 1).trim());
                                script = StringUtil.right(script, script.length() - endNdx - 1);
                            }
                        }

                        if (sRow >= 1 && sRow <= this.psListener.getRows() && sCol >= 1 && sCol <= this.psListener.getColumns()) {
                            logger.send_to_log("parseVoiceScript() will send next input to row " + sRow + ", column  " + sCol);
                            script = "[cursor " + sRow + "," + sCol + "]" + script;
                        } else {
                            logger.send_to_log("parseVoiceScript() INVALID next input row " + sRow + ", column  " + sCol + " is ignored");
                            sRow = 0;
                            sCol = 0;
                        }                        
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[reset_host_cursor]", ndx);
                    if (ndx >= 0) {
                        sentIt = true;
                        cursorPrefix = StringUtil.left(script, ndx);
                        script = StringUtil.right(script, script.length() - ndx - 19);
                        ScreenRecognizer2.ScreenReformat.ScreenInputField pos = this.psListener.getActiveRecognition();
                        if (pos != null) {
                            int row = pos.getRow();
                            int col = pos.getColumn();
                            logger.send_to_log("parseVoiceScript() is resetting host cursor to position to Row " + row + ", Column " + col);
                            script = cursorPrefix + "[cursor " + row + "," + col + "]" + script;
                        } else {
                            logger.send_to_log("parseVoiceScript() is ignoring [reset_host_cursor] for non-reformatted screen/field.");
                            script = cursorPrefix + script;
                        }
                    }
                }

                ndx = -1;
                if (!sentIt) {
                    ndx = script.indexOf("[cursor ", ndx);
                    if (ndx >= 0) {
                        sentIt = true;
                        cursorRow = 0;
                        cursorCol = 0;
                        cursorPrefix = StringUtil.left(script, ndx);
                        if (cursorPrefix.length() > 0) {
                            if (sRow == 0) {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host.");
                                tclPs.sendKeys(cursorPrefix);
                            } else {
                                logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to Row " + sRow + ", Column " + sCol);
                                tclPs.sendKeys(cursorPrefix, sRow, sCol);
                                sRow = 0;
                                sCol = 0;
                            }                              
                            if( usetess )
                                session.sendPoll(1);
                            dopause = true;
                        }
                        script = StringUtil.right(script, script.length() - ndx - 8);
                        ndx = script.indexOf(44);
                        if (ndx >= 1) {
                            cursorRow = Integer.parseInt(StringUtil.left(script, ndx).trim());
                            int endNdx = script.indexOf(93);
                            if (endNdx >= 1) {
                                cursorCol = Integer.parseInt(StringUtil.mid(script, ndx + 1, endNdx - ndx - 1).trim());
                                script = StringUtil.right(script, script.length() - endNdx - 1);
                            }
                        }

                        if (cursorRow >= 1 && cursorRow <= this.psListener.getRows() && cursorCol >= 1 && cursorCol <= this.psListener.getColumns()) {
                            logger.send_to_log("parseVoiceScript() is moving cursor to Row " + cursorRow + ", Column  " + cursorCol);
                            this.session.setCursorColumn(cursorCol);
                            this.session.setCursorRow(cursorRow);
                            this.psListener.mouseMove(tclPs, false);
                            logger.send_to_log("parseVoiceScript() is waiting 100ms.");
                            pause(100L);
                        } else {
                            logger.send_to_log("parseVoiceScript() INVALID cursor row " + cursorRow + ", column  " + cursorCol + " is ignored");
                        }
                    }
                }
            } while (sentIt);

            if (!script.endsWith("[force_recognition]") && !script.endsWith("[force_reformat]")) {
                if (sRow > 0 && script.length() > 0) {
                    logger.send_to_log("parseVoiceScript() is sending remaining script '" + script + "' to Row " + sRow + ", Column " + sCol);
                    tclPs.sendKeys(script, sRow, sCol);
                    script = "";
                }
            } else {
                boolean isTextPattern = false;
                ndx = script.indexOf("[force_recognition]");
                if (ndx >= 0) {
                    logger.send_to_log("parseVoiceScript() is processing a [force_recognition]");
                    cursorPrefix = StringUtil.left(script, ndx);
                } else {
                    logger.send_to_log("parseVoiceScript() is processing a [force_reformat]");
                    ndx = script.indexOf("[force_reformat]");
                    isTextPattern = true;
                    cursorPrefix = StringUtil.left(script, ndx);
                }
                script = "";
                if (cursorPrefix.length() > 0) {
                    logger.send_to_log("parseVoiceScript() is sending script segment '" + cursorPrefix + "' to host before the force.");
                    tclPs.sendKeys(cursorPrefix);                    
                    dopause = true;
                }
                    
                if (dopause) {
                    logger.send_to_log("parseVoiceScript() is waiting 100ms. for previous script to settle.");
                    pause(100L);
                    dopause = false;
                }                                
                
                logger.send_to_log("parseVoiceScript() is forcing screen recognition and ending.");
                this.psListener.processForcedRecognition(isTextPattern);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor TACL Session Exception in parseVoiceScript(): " + e);
        } finally {
            return script;
        }
    }

    /**
     * Reloads the keyboard map for the given device name, using the same preference order as
     * session start.
     */
    protected void tryReloadKeyboard(String deviceName) {
        // Prefer an alternate keyboard map of the device group, then of the host, then the original one.
        boolean mappingAlreadySet = false;
        if (device.findAlternateKeyboard(deviceName, settings.getEmulation())) {
            logger.send_to_log("Reload Keyboard: Trying Device Group Alternate Device Info...");
            keyMapper.loadKeys(device.getAlternateKeyboard2(), device.getAlternateKeyboardName());
            mappingAlreadySet = keyMapper.isAutoLoad();
            // A failed alternate load leaves mappingAlreadySet false, so the original device and
            // keymap are tried next.
            if (!mappingAlreadySet) {
                logger.send_to_log(
                    "Reload Keyboard: Device Group Alternate Keyboard Map Not Found.");
            }
        } else if (settings.selectAlternateKeyboard(deviceName, settings.getEmulation())) {
            logger.send_to_log("Reload Keyboard: Trying TESS Host Alternate Device Info...");
            keyMapper.loadKeys(settings.getAlternateDevice(), settings.getAlternateEmulation());
            mappingAlreadySet = keyMapper.isAutoLoad();
            if (!mappingAlreadySet) {
                logger.send_to_log("Reload Keyboard: TESS Host Alternate Keyboard Map Not Found.");
            }
        }
        if (!mappingAlreadySet) {
            logger.send_to_log("Reload Keyboard: Trying Original Device Info...");
            keyMapper.loadKeys(deviceName, settings.getEmulation());
            mappingAlreadySet = keyMapper.isAutoLoad();
            if (!mappingAlreadySet) {
                logger.send_to_log(
                    "Reload Keyboard: Original Info Keyboard Map No Longer Exists. Retaining Last Keyboard Map.");
            }
        }
        // Options are applied whichever map was loaded, or none, and always with the original
        // keymap name.
        keyMapper.loadTapSpots(settings.getTapSpots(), settings.getEmulation());
    }

    /**
     * Reloads the keyboard map for the session's device.
     */
    protected void reloadKeyboard() { tryReloadKeyboard(session.getDeviceName()); }

    /**
     * Resends the full current screen, or redraws the test screen that is running.
     */
    protected void resendFullScreen3(boolean isTerminal,
            boolean sendCKLL, boolean sendAction) {
        logger.send_to_log("resendFullScreen() is raising thisPSListener.refreshCurrentScreen(thisPS)");
        // Without a PS listener nothing is refreshed; only the log line is written.
        if (psListener != null) {
            // Reset and gather total number of rows and columns
            device.setTerminalHeight(session.getRowCount());
            device.setTerminalWidth(session.getDisplayWidth());

            // Set whether we are in text mode.
            psListener.setCursorHidden(session.isColorEnabled() && device.isAllowColor());
            psListener.setInsertMode(session.isHostFlag());

            // Whichever test is in progress owns the screen, so only that test is redrawn; the
            // host screen is refreshed only when no test is active.
            if (scannerTestRunning) {
                runScannerTest3();

            } else if (keyboardTestRunning) {
                // keyboardTestRunning is already true here, so runKeyboardTest only redraws its screen
                // once and returns.
                this.runKeyboardTest();

            } else if (tapSpotTestRunning) {
                runTapSpotTest3();

            } else {
                // Restore the screen size kept by the PS listener.
                session.setPsSize(psListener.getColumns(), psListener.getRows());

                logger.send_to_log("----------------------------------------------------");
                logger.send_to_log("resendFullScreen() is refreshing the current screen.");

                // Full refresh is set before the refresh call so that it applies to this refresh.
                psListener.setUpdatePending(true);
                psListener.refreshCurrentScreen(tclPs);
                psListener.refreshStatusLine(oiaListener);
            }
        }
    }

    /**
     * Runs one session from keyboard selection through host connection to cleanup. Keyboard maps
     * are tried in order: device group alternate, host alternate, then the original device and
     * keymap.
     */
    public void run2() {
        boolean madeEmulatorConnection = false;
        boolean madeTcpConnection = false;
        try {
            // Shared and monitor sessions take their host settings from the session itself. A
            // monitor skips the license check; a non-monitor that fails it gets eSP0004 and never
            // connects.
            if (session.isSharedSession()) {
                // Monitoring or sharing a session of another device.
                if (!session.isMonitorActive() && !checkConnection()) {

                    logger.alert_write("critical",
                            getLastError(),
                            "Please use the Linkora Administrator to review the license information");

                    reportSessionError("eSP0004",
                            getLastError(),
                            false);

                } else {
                    if (session.isMonitorActive()) {
                        logger.send_to_log("Setting up to monitor a session...");
                    } else {
                        logger.send_to_log("Setting up to connect to shared session...");
                    }

                    // settings must be assigned here, before the keyboard selection below reads
                    // the keymap name and alternates from it.
                    settings = session.getActiveSession();

                    if (!session.isMonitorActive()) {
                        // Instantiate thisKeyboard based on potentially modified device name and alternate keymap
                        boolean isValidMapping = false;
                        if (device.findAlternateKeyboard(device.getDeviceType(),
                                settings.getEmulation())) {
                            logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                            keyMapper = new PadBuffer(
                                    isConnected(),
                                    logger,
                                    device.getAlternateKeyboard2(),
                                    device.getAlternateKeyboardName(),
                                    session,
                                    settings.getTapSpots());
                            isValidMapping = keyMapper.isAutoLoad();
                            if (!isValidMapping) {
                                logger.alert_write("warning",
                                        "Device Group Alternate Keyboard Map Not Found",
                                        "The Device Group '" + device.getGroupDescription()
                                                + "' could not find the alternate keyboard map '"
                                                + device.getAlternateKeyboard2()
                                                + " - "
                                                + device.getAlternateKeyboardName()
                                                + "' that is assigned to the original keyboard map '"
                                                + device.getDeviceType()
                                                + " - "
                                                + settings.getEmulation()
                                                + "'. Please review the Device Group Alternate Keyboard configuration.");
                            }
                        } else if (settings.selectAlternateKeyboard(device.getDeviceType(),
                                settings.getEmulation())) {
                            logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                            keyMapper = new PadBuffer(
                                    isConnected(),
                                    logger,
                                    settings.getAlternateDevice(),
                                    settings.getAlternateEmulation(),
                                    session,
                                    settings.getTapSpots());
                            isValidMapping = keyMapper.isAutoLoad();
                            if (!isValidMapping) {
                                logger.alert_write("warning",
                                        "TESS Host Alternate Keyboard Map Not Found",
                                        "The TESS Host '"
                                                + settings.getHostName()
                                                + "' in Host Group '"
                                                + settings.getGroup()
                                                + "' could not find the alternate keyboard map '"
                                                + settings.getAlternateDevice()
                                                + " - "
                                                + settings.getAlternateEmulation()
                                                + "' that is assigned to the original keyboard map '"
                                                + device.getDeviceType()
                                                + " - "
                                                + settings.getEmulation()
                                                + "'. Please review the TESS Host Alternate Keyboard configuration.");
                            }
                        }
                        // This is reached when no alternate exists or the alternate map failed to
                        // load; either way the original device and keymap are used.
                        if (!(isValidMapping)) {
                            // No alternate keyboard map. Use original device and keymap.
                            logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                            keyMapper = new PadBuffer(
                                    isConnected(),
                                    logger,
                                    device.getDeviceType(),
                                    settings.getEmulation(),
                                    session,
                                    settings.getTapSpots());
                        }
                    } else {
                        logger.send_to_log("Instantiating thisKeyboard for Monitor Session using Original Device Info...");
                        keyMapper = new PadBuffer(
                                isConnected(),
                                logger,
                                device.getDeviceType(),
                                settings.getEmulation(),
                                session,
                                settings.getTapSpots());
                    }
                    // For a monitor session the short-circuit skips loadKeymap, so monitors go
                    // straight to activate and connect without needing a keymap.
                    if (!session.isMonitorActive() && !keyMapper.isAutoLoad()) {
                        String keyName = settings.getEmulation();

                        logger.alert_write("warning",
                                "No '" + keyName + "' Keymap Found for Device '" + device.getDeviceType() + "'",
                                "Use Manage Keyboards feature of the Linkora Administrator to define the keyboard for this device.");
                        reportSessionError("eSP0003", "No '" + keyName
                                + "' Keymap Found for Device '" + device.getDeviceType() + "'", false);
                    } else {
                        keyMapper.loadKeyMenuTESS2();

                        madeEmulatorConnection = startSession(
                            settings.getAddress(),
                            settings.getPort(false));
                        if (madeEmulatorConnection) {

                            // Only the shared path attaches to an existing TCL session and runs
                            // the GUI setup before the start mnemonic.
                            attachSession(getTclSession());

                            device.setPrintEnabled(false);

                            processGUISetup2();

                            // Run TACL Recognition Logic
                            processMnemonic("start", "");

                            // Process all remaining incoming data
                            processSession();

                            processMnemonic("end", "");

                            // The end is reported only if nothing has marked it as already
                            // reported, and it is then marked, so it is reported once.
                            if (!session.isEnded()) {
                                Reporter.getInstance().sendSessionEnd(
                                    session.getClientId(),
                                    session.getDeviceId(),
                                    session.getDeviceModel(),
                                    "Shared Session Ended Normally");
                                session.setEnded(true);
                            }
                            logger.send_to_log("TESS Session Ending Normally");

                        } else if (session.isMonitorActive()) {
                            reportSessionError("eSP0010",
                                    "Unable to connect to Monitored Session.",
                                    false);
                        } else {
                            reportSessionError("eSP0010",
                                    "Unable to connect to Shared Session.",
                                    false);
                        }
                    }
                }
            } else {
                // Report session start.
                Reporter.getInstance().sendTelnetStart(
                    session.getClientId(),
                    session.getDeviceId(),
                    settings.getGroup(),
                    settings.getHostName());

                // The session start has already been reported, so a refused license check still
                // follows a reported start.
                if (checkConnection()) {
                    // Instantiate thisKeyboard based on potentially modified device name and alternate keymap
                    boolean isValidMapping = false;
                    if (device.findAlternateKeyboard(device.getDeviceType(),
                            settings.getEmulation())) {
                        logger.send_to_log("Instantiating thisKeyboard using Device Group Alternate Device Info...");
                        keyMapper = new PadBuffer(
                                isConnected(),
                                logger,
                                device.getAlternateKeyboard2(),
                                device.getAlternateKeyboardName(),
                                session,
                                settings.getTapSpots());
                        isValidMapping = keyMapper.isAutoLoad();
                        if (!isValidMapping) {
                            logger.alert_write("warning",
                                    "Device Group Alternate Keyboard Map Not Found",
                                    "The Device Group '" + device.getGroupDescription()
                                            + "' could not find the alternate keyboard map '"
                                            + device.getAlternateKeyboard2()
                                            + " - "
                                            + device.getAlternateKeyboardName()
                                            + "' that is assigned to the original keyboard map '"
                                            + device.getDeviceType()
                                            + " - "
                                            + settings.getEmulation()
                                            + "'. Please review the Device Group Alternate Keyboard configuration.");
                        }
                    } else if (settings.selectAlternateKeyboard(device.getDeviceType(),
                            settings.getEmulation())) {
                        logger.send_to_log("Instantiating thisKeyboard using Host Group Alternate Device Info...");
                        keyMapper = new PadBuffer(
                                isConnected(),
                                logger,
                                settings.getAlternateDevice(),
                                settings.getAlternateEmulation(),
                                session,
                                settings.getTapSpots());
                        isValidMapping = keyMapper.isAutoLoad();
                        if (!isValidMapping) {
                            logger.alert_write("warning",
                                    "TESS Host Alternate Keyboard Map Not Found",
                                    "The TESS Host '" + settings.getHostName()
                                            + "' in Host Group '" + settings.getGroup()
                                            + "' could not find the alternate keyboard map '"
                                            + settings.getAlternateDevice()
                                            + " - "
                                            + settings.getAlternateEmulation()
                                            + "' that is assigned to the original keyboard map '"
                                            + device.getDeviceType()
                                            + " - "
                                            + settings.getEmulation()
                                            + "'. Please review the Telnet Host Alternate Keyboard configuration.");
                        }
                    }
                    if (!(isValidMapping)) {
                        // No alternate keyboard map. Use original device and keymap.
                        logger.send_to_log("Instantiating thisKeyboard using Original Device Info...");
                        keyMapper = new PadBuffer(
                                isConnected(),
                                logger,
                                device.getDeviceType(),
                                settings.getEmulation(),
                                session,
                                settings.getTapSpots());
                    }
                    // This load result decides whether the session may start. On failure eSP0003
                    // is reported and no host connection is attempted.
                    if ((keyMapper.isAutoLoad())) {
                        // Validate TESS ID
                        boolean isSuccess = false;
                        try {
                            // A blank or non-numeric ID makes parseInt throw, which the catch
                            // below logs; in both that case and the out-of-range case isSuccess
                            // stays false and the session is refused.
                            int tessID = Integer.parseInt(session.getDeviceId());
                            // The upper bound is 1024 * 3 + 768 = 3072 + 768 = 3840, so valid IDs
                            // run from 1 to 3840 as the log message states; 0, negatives and 3841
                            // or more are refused.
                            if (tessID > 0 && tessID <= 1024 * 3 + 768) {
                                isSuccess = true;
                            } else {
                                logger.send_to_log("Invalid TESS ID of '"
                                        + session.getDeviceId()
                                        + "' is outside the valid range of 1 to 3840. Cannot start TESS Session.");
                            }
                        } catch (Exception e) {
                            logger.send_to_log("Invalid/Non-Numeric TESS ID of '"
                                    + session.getDeviceId() + "'. Cannot start TESS Session.");
                        }
                        if (isSuccess) {
                            keyMapper.loadKeyMenuTESS2();

                            madeEmulatorConnection = startSession(
                                settings.getAddress(),
                                settings.getPort(false));
                            if (madeEmulatorConnection) {

                                processMnemonic("start",
                                        "");

                                // Process all remaining incoming data
                                processSession();

                                processMnemonic("end",
                                        "");

                                // The host-session end is reported before the overall session end,
                                // and both are guarded by the same flag.
                                if (!session.isEnded()) {
                                    Reporter.getInstance().sendTelnetEnd(
                                        session.getClientId(),
                                        session.getDeviceId(),
                                        "Telnet Session Ended Normally");
                                    Reporter.getInstance().sendSessionEnd(
                                        session.getClientId(),
                                        session.getDeviceId(),
                                        session.getDeviceModel(),
                                        "Linkora Session Ended Normally");
                                    session.setEnded(true);
                                }
                                logger.send_to_log("TESS Session Ending Normally");

                            } else {
                                logger.alert_write("critical",
                                        "Emulation Host not Responding",
                                        "The client at IP "
                                            + session.getClientAddress()
                                            + " tried to connect to TESS host '"
                                            + settings.getHostName()
                                            + "' at "
                                            + settings.getAddress()
                                            + " Port "
                                            + settings.getPort(false)
                                            + " which did not respond. Please use the Manage Hosts feature of the Linkora Administrator to ensure that this host is properly configured. Also, make sure that this host IP is reachable from the Linkora Server.");

                                reportSessionError("eSP0002",
                                        "Host not responding.",
                                        true);

                            }
                        } else {
                            // Report session ending with no valid host selected.
                            Reporter.getInstance().sendTelnetStart(
                                session.getClientId(),
                                session.getDeviceId(),
                                "Not Selected",
                                "Not Selected");

                            // A TESS ID that trims to empty gets the blank-ID message; any other
                            // rejected ID is echoed back. In both cases the start is reported
                            // again with "Not Selected" for host group and host.
                            if (session.getDeviceId().trim().length() == 0) {
                                reportSessionError("eSP0010",
                                        "Blank TESS ID. Cannot start TESS Session.",
                                        true);
                            } else {
                                reportSessionError("eSP0010",
                                        "Invalid TESS ID '"
                                                + session.getDeviceId()
                                                + "'. Cannot start TESS Session.",
                                        true);
                            }
                        }
                    } else {
                        String keyName = settings.getEmulation();

                        logger.alert_write("warning",
                                "No '"
                                        + keyName
                                        + "' Keymap Found for Device '"
                                        + device.getDeviceType()
                                        + "'",
                                "Use Manage Keyboards feature of the Linkora Administrator to define the keyboard for this device.");
                        reportSessionError("eSP0003",
                                "No '"
                                        + keyName
                                        + "' Keymap Found for Device '"
                                        + device.getDeviceType()
                                        + "'",
                                true);
                    }

                } else {

                    logger.alert_write("critical",
                            getLastError(),
                            "Please use the Linkora Administrator to review the license information");

                    reportSessionError("eSP0004",
                            getLastError(),
                            true);

                }

            }

        } catch (Exception e) {
            // Any exception from setup or the session is logged, alerted and reported to the user
            // as ESPERR; the finally block still cleans up.
            logger.system_out_write("Linkora TACL Session General Error in run(): "
                    + e.getMessage());
            logger.alert_write("critical",
                    "The device at IP "
                            + session.getClientAddress()
                            + " experienced a General Error in TACL Session.run()",
                    e.getMessage());
            // Report error to user.
            reportSessionError("ESPERR", e.toString(), false);

        } finally {
            // This runs on every path, including after the catch, so the session is always ended
            // before cleanup.
            session.terminate();

            // Listener and host cleanup happen only if startSession succeeded. The PS listener is
            // marked dirty and listeners unregistered before any disconnect.
            if (madeEmulatorConnection) {
                psListener.setRecognitionPending();

                unregisterListeners();

                // Only a non-shared session disconnects and disposes the host session. A shared
                // session leaves the connection open and marks it linked up and ready again;
                // exceptions from those setters are swallowed so finishSession still runs.
                if (!session.isSharedSession()) {
                    tclSession.disconnect();
                    tclSession.dispose();
                    if (session.isSuspended())
                        (session.getLinkedHandler()).setStopped(true);
                } else if (session.isSuspended())
                    try {
                        (session.getLinkedHandler()).setPaused(false);
                        (session.getLinkedHandler()).setConnected(true);
                        (session.getLinkedHandler()).setClosing(true);
                    } catch (Exception ex) {
                        // ignored
                    }
            }

            session.disconnect(
                false,
                madeTcpConnection,
                true,
                true);
        }
        logger.send_to_log("TESS Session Ended");
    }

    /**
     * Runs the interactive keyboard test until "Q" or a quit request. It returns false only when
     * waiting for input throws an IOException; any other Throwable just ends the test and still
     * returns true.
     */
    private boolean runKeyboardTest() {
        boolean ret = true;
        // See if we are already in keyboard test or not.
        boolean alreadyInTest = keyboardTestRunning;

        int timeout = (psListener.getRecognizer()).getScreenIndex();
        // A screen-level timeout of 0 falls back to the host's inactivity timeout.
        if (timeout == 0)
            timeout = settings.getInactivityTimeout();
        try {
            // This is set before anything is drawn so that a resendFullScreen3 arriving during the
            // wait below takes the redraw-only path instead of starting a second test.
            keyboardTestRunning = true;
            boolean doRun = true;
            logger.send_to_log("Keyboard Test: Starting.");

            if (!session.getTtsEngine().equals("0")) {
                session.sendVoiceSupport("TTS", "Keyboard Test");
            }

            int cols = session.getDisplayWidth();
            int rows = session.getRowCount();
            // With 40 columns, w is 20: each left-hand label is padded to 20 characters before the
            // right-hand key state is appended, and the whole row is cut to 40.
            int w = cols / 2;
            // spc and spc2 are runs of blanks appended after each label so that shorter text still
            // covers the old contents of the row.
            String spc = StringUtil.repeat(' ', cols);
            String spc2 = StringUtil.repeat(' ', w);

            // The test draws at the session's current size; the finally block restores the size
            // held by the PS listener when the outermost call ends.
            session.setPsSize(cols, session.getRowCount());
            session.clearScreen();
            session.sendXYPrint(0, 0, "Keyboard Test", 6);
            String keys = "";
            while (doRun) {
                StringBuffer s = new StringBuffer();
                int ascii = session.getCurrentRow();
                char asciichar = session.getSelectedChar();
                if (Character.isISOControl(asciichar)) {
                    asciichar = ' ';
                }
                String keycode = keyMapper.translateKey(session.getRealm());

                String mnem = settings.translateSessionKeyMapping(keycode);
                // The NUL check must come before the control-character check below. Otherwise a
                // NUL mnemonic would show as a blank even when suppressNullMnemonic asks for it to
                // be empty.
                if ((mnem.length() == 1) && (mnem.charAt(0) == 0)
                        && (settings.isRejectNullChars()))
                    mnem = "";
                // Show control characters as a blank.
                if ((mnem.length() == 1) && (Character.isISOControl(mnem.charAt(0))))
                    mnem = " ";

                if (session.getRealm().length() > 0)
                    logger.send_to_log("Keyboard Test: Keycode = " + session.getRealm() + ", Mnemonic = '"
                            + mnem + "'");

                // Row and column range of the "(Q)uit" text, where a tap means quit.
                int quitColStart;
                int quitColEnd;
                int quitRow;
                // Wide layout needs at least 36 columns and 8 rows, and tall layout needs at least
                // 18 columns and 15 rows. Anything smaller falls back to the three-line compact
                // layout.
                if ((cols > 35) && (rows > 7)) {
                    // Wide mode
                    s.append(StringUtil.left(
                        StringUtil.left(" Scan Code: " + session.getKeyCode() + spc2, w)
                            + " Shift Key: " + session.isKeyValid() + spc, cols));
                    s.append(StringUtil.left(
                        StringUtil.left("Ascii Code: " + ascii + spc2, w) + "   Alt Key: "
                            + session.isScanning() + spc, cols));
                    s.append(StringUtil.left(
                        StringUtil.left("Ascii Char: " + asciichar + spc2, w) + "  Ctrl Key: "
                            + session.isExitRequested() + spc, cols));
                    s.append(StringUtil.left(
                        StringUtil.left("  Key Code: " + session.getRealm() + spc2, w) + " Func1 Key: "
                            + session.isEventFlag() + spc, cols));
                    session.sendXYPrintC(0, 1, s.toString(), 1, 11, 7, 1);
                    s = new StringBuffer();
                    s.append(StringUtil.left(spc2 + " Func2 Key: " + session.isWarned() + spc,
                        cols));
                    s.append(StringUtil.left("  Mnemonic: " + mnem + spc, cols));
                    s.append(StringUtil.left("Type a key:  (Q)uit" + spc, cols));
                    session.sendXYPrintC(0, 5, s.toString(), 1, 11, 7, 1);

                    // The quit bounds are the written position plus one in both row and column:
                    // "(Q)uit" is written in columns 13-18 of row 7 (first row 5, third line) and
                    // matched as columns 14-19 on row 8.
                    quitColStart = 14;
                    quitColEnd = 19;
                    quitRow = 8;

                } else if ((cols > 17) && (rows > 14)) {
                    // Tall mode
                    s.append(StringUtil.left(" Scan Code: " + session.getKeyCode() + spc, cols));
                    s.append(StringUtil.left("Ascii Code: " + ascii + spc, cols));
                    s.append(StringUtil.left("Ascii Char: " + asciichar + spc, cols));
                    s.append(StringUtil.left(" Shift Key: " + session.isKeyValid() + spc, cols));
                    s.append(StringUtil.left("   Alt Key: " + session.isScanning() + spc, cols));
                    s.append(StringUtil.left("  Ctrl Key: " + session.isExitRequested() + spc, cols));
                    s.append(StringUtil.left(" Func1 Key: " + session.isEventFlag() + spc, cols));
                    s.append(StringUtil.left(" Func2 Key: " + session.isWarned() + spc, cols));
                    s.append(StringUtil.left("  Key Code: " + session.getRealm() + spc, cols));
                    // "  Mnemonic: " is 12 characters, so a mnemonic that would overflow the row
                    // moves to its own row. Both branches emit exactly three rows, which keeps
                    // "Type a key" on the row that quitRow expects.
                    if (12 + mnem.length() > cols) {
                        s.append(StringUtil.left("  Mnemonic: " + spc, cols));
                        s.append(StringUtil.left(mnem + spc, cols));
                        s.append(spc);
                    } else {
                        s.append(StringUtil.left("  Mnemonic: " + mnem + spc, cols));
                        s.append(spc);
                        s.append(spc);
                    }
                    s.append(StringUtil.left("Type a key:  (Q)uit" + spc, cols));
                    session.sendXYPrintC(0, 2, s.toString(), 1, 11, 14, 1);
                    // Tall layout: "Type a key" is the 13th line written from row 2, which puts it
                    // on row 14, so the tap row is 15 and the columns are again 14-19.
                    quitColStart = 14;
                    quitColEnd = 19;
                    quitRow = 15;

                } else {
                    // Compact mode
                    s.append(StringUtil.left("Code: " + session.getRealm() + spc, cols));
                    s.append(StringUtil.left("Mnmc: " + mnem + spc, cols));
                    s.append(StringUtil.left("Type:  (Q)uit" + spc, cols));
                    session.sendXYPrintC(0, 1, s.toString(), 1, 5, 3, 1);
                    // Compact layout: "(Q)uit" is written in columns 7-12 of row 3 and matched as
                    // columns 8-13 on row 4.
                    quitColStart = 8;
                    quitColEnd = 13;
                    quitRow = 4;

                }

                if (alreadyInTest) // Only redraw the screen of the test that is already running.
                    doRun = false;
                else {
                    // The timeout is in seconds and waitForInput takes milliseconds, so 30 becomes
                    // 30000.
                    session.processDeviceInput(timeout * 1000);
                    if (session.getInputMode() == 3) {
                        // Screen tap
                        int tapCol = session.getCursorCol();
                        if ((session.getCursorRow() == quitRow) && (tapCol >= quitColStart)
                                && (tapCol <= quitColEnd))
                            keys = "Q";
                        else
                            keys = " ";
                    } else if (session.getInputMode() == 1) {
                        // Command from the client
                        if (!session.getCommand().equals("[redisplay]")
                                && !session.getCommand().equals("[renegotiate]")) {
                            // Commands other than redisplay and renegotiate are acted on only when
                            // they start with "[tile_"; any other command is ignored and the loop
                            // waits again.
                            if (session.getCommand().startsWith("[tile_")) {
                                processCustomMnemonics3(session.getCommand());
                            }
                        } else {
                            logger.send_to_log("Keyboard Test: Processing command " + session.getCommand() + ".");
                            // A renegotiate can change the screen size, so the columns, half width
                            // and padding strings are recomputed here before the next frame is
                            // drawn at the new size.
                            if (session.getCommand().equals("[renegotiate]")) {
                                processCustomMnemonics3(session.getCommand());
                                // Reset and gather total number of rows and columns
                                device.setTerminalHeight(session.getRowCount());
                                device.setTerminalWidth(session.getDisplayWidth());

                                cols = session.getDisplayWidth();
                                rows = session.getRowCount();
                                w = cols / 2;
                                spc = StringUtil.repeat(' ', cols);
                                spc2 = StringUtil.repeat(' ', w);
                                session.setPsSize(cols, session.getRowCount());

                            }
                            // Repaint the title after clearing the screen.
                            session.clearScreen();
                            session.sendXYPrint(0, 0, "Keyboard Test", 6);
                        }
                    } else
                        keys = String.valueOf(session.getSelectedChar());

                    // Only an uppercase "Q" typed or a tap inside the quit bounds ends the test; a
                    // lowercase "q" keeps it running. A tap elsewhere sets keys to a blank, which
                    // never quits.
                    if ((keys.equals("Q")) || session.isExitRequested()) {
                        logger.send_to_log("Keyboard Test: Ending.");
                        keyboardTestRunning = false;
                        doRun = false;
                    }
                }
            }

        } catch (IOException e) {
            logger.send_to_log("Linkora TACL Session SocketTimeoutException in runKeyboardTest: "
                    + e);
            if (timeout == 0)
                timeout = (psListener.getRecognizer()).getScreenIndex();
            // The inactivity message and alert are written only for a positive timeout. Any
            // IOException still makes the method return false.
            if (timeout > 0) {
                logger.send_to_log("Session for "
                        + session.getClientAddress()
                        + " has encountered an inactivity timeout of "
                        + timeout
                        + " seconds. This session is being terminated by Linkora due to inactivity.");
                logger.alert_write("warning",
                        "The session for " + session.getClientAddress()
                                + " has been terminated by Linkora due to inactivity.",
                        "The session encountered an inactivity timeout of " + timeout
                                + " seconds and the session has been terminated.");
            }
            ret = false;
        } catch (Throwable e) {
            // Any other failure just ends the test.
        } finally {
            // Restore the screen size unless an earlier test is still running.
            if (!alreadyInTest)
                session.setPsSize(psListener.getColumns(), psListener.getRows());
        }
        return ret;
    }

  /**
   * runScannerTest3
   * 
   * @return false if the session ended on an inactivity timeout
   */
  private boolean runScannerTest3()
  {
    // Draws the scanner test screen and shows each scan's length, symbology and formatted form. It
    // waits until the user quits, the client disconnects or a read fails. scannerTestRunning is set for the
    // whole test. A call made while scannerTestRunning is already set draws the screen once and returns,
    // without waiting and without restoring the screen size.
    boolean returnValue = true;
    // Read before scannerTestRunning is set below, so it tells whether this is a nested call. Both the early
    // break and the finally block depend on it.
    boolean scannerTestWasRunning = this.scannerTestRunning;
    // A value of 0 falls back to the configured inactivity timeout. The value is in seconds, and
    // readInput gets it multiplied by 1000.
    int timeout = this.psListener.getRecognizer().getScreenIndex();

    if (timeout == 0)
    {
      timeout = this.settings.getInactivityTimeout();
    }

    try
    {
      this.scannerTestRunning = true;
      this.logger.send_to_log("Scanner Test: Starting.");

      if (!this.session.getTtsEngine().equals("0"))
      {
        // send TTS Message
        this.session.sendVoiceSupport("TTS", "Scanner Test");
      } // if

      int screenWidth = this.session.getDisplayWidth();

      // Each row is padded with one of these strings and then cut to screenWidth. Every piece
      // appended below therefore fills exactly one row, and the buffer lays out row by row. Both
      // strings must be rebuilt whenever screenWidth changes.
      String blankLine = StringUtil.repeat(' ', screenWidth);
      String dashLine = StringUtil.repeat('_', screenWidth);

      this.session.setPsSize(screenWidth, this.session.getRowCount());
      this.session.clearScreen();

      this.session.sendXYPrint(0, 0, "Scanner Test", 6);

      String exitChoice = "";
      String txtScan = "";
      String txtTrns = "";
      String txtLength = "";
      String txtCode = "";
      String txtCharCode = "";
      String txtTypeName = "";

      for (;;)
      {
        StringBuffer screenLine = new StringBuffer();

        // The 6 is the width of the "Scan: " label. A scan that fits goes on one row, followed by
        // a dashed row. A longer scan is split across both rows. With width 20 and an 18-character
        // scan, row one holds the label and the first 14 characters, and row two holds the last 4
        // followed by dashes. Characters past 2 * width - 6 are not shown, though the log below
        // records the whole scan.
        if (txtScan.length() <= screenWidth - 6)
        {
          screenLine.append(StringUtil.left("Scan: " + txtScan + dashLine, screenWidth));
          screenLine.append(StringUtil.left(dashLine, screenWidth));
        } // if
        else
        {
          screenLine.append(StringUtil.left("Scan: " + StringUtil.left(txtScan, screenWidth - 6), screenWidth));
          screenLine.append(StringUtil.left(StringUtil.right(txtScan, txtScan.length() - (screenWidth - 6)) + dashLine,
              screenWidth));
        } // else

        // Same two-row split for the translated text, padded with blanks instead of dashes.
        if (txtTrns.length() <= screenWidth - 6)
        {
          screenLine.append(StringUtil.left("Trns: " + txtTrns + blankLine, screenWidth));
          screenLine.append(StringUtil.left(blankLine, screenWidth));
        } // if
        else
        {
          screenLine.append(StringUtil.left("Trns: " + StringUtil.left(txtTrns, screenWidth - 6), screenWidth));
          screenLine.append(StringUtil.left(StringUtil.right(txtTrns, txtTrns.length() - (screenWidth - 6)) + blankLine,
              screenWidth));
        } // else

        screenLine.append(StringUtil.left(" Len: " + txtLength + blankLine, screenWidth));
        screenLine.append(StringUtil.left("Type: " + txtTypeName + blankLine, screenWidth));
        screenLine.append(StringUtil.left("Code: " + txtCode + " (" + txtCharCode + ")" + blankLine, screenWidth));
        screenLine.append(StringUtil.left("(Q)uit" + blankLine, screenWidth));
        screenLine.append(blankLine);

        // A negative field length is shown as 0.
        int inputLength = this.psListener.getInputLength(this.tclPs, true);
        if (inputLength < 0)
        {
          inputLength = 0;
        } // if

        screenLine.append(StringUtil.left("Fld Len: " + inputLength + blankLine, screenWidth));

        this.session.sendXYPrintC(0, 1, screenLine.toString(), 1, 6, 1, 1);

        // A nested call stops after this single repaint.
        if (scannerTestWasRunning)
        {
          break;
        } // if

        // Nothing is logged until the first scan arrives.
        if (txtScan.length() > 0)
        {
          this.logger.send_to_log("Scanner Test: Scan = " + txtScan);
          this.logger.send_to_log("              Trns = " + txtTrns);
          this.logger.send_to_log("               Len = " + txtLength);
          this.logger.send_to_log("              Type = " + txtTypeName);
          this.logger.send_to_log("              Code = " + txtCode + " (" + txtCharCode + ")");
          this.logger.send_to_log("---------------------------");
        } // if

        for (;;) // the scan test loop
        {
          // A failed or timed-out read leaves through the IOException handler, which treats it as
          // inactivity.
          this.session.processDeviceInput(timeout * 1000);

          if (this.session.isDisconnected()) // is the client disconnected
          {
            break;
          } // if

          // Redisplay clears the screen and redraws only the title. Breaking out lets the outer
          // loop repaint the body with the current values.
          if (this.session.getInputType() == 1 && this.session.getCommand().equals("[redisplay]"))
          {
            this.logger.send_to_log("Scanner Test: Processing [redisplay].");

            this.session.clearScreen();
            this.session.sendXYPrint(0, 0, "Scanner Test", 6);
            break;
          } // if

          if (this.session.getInputType() == 2) // is it scanner data
          {
            txtScan = this.session.getCommand();
            txtLength = Integer.toString(txtScan.length());
            txtCode = Integer.toString(this.session.getPending());
            // Only the low two hex digits are kept. For example, 8 gives "008" and then 0x08, and
            // 128 gives 0x80.
            txtCharCode = "0x" + StringUtil.right("00" + Integer.toHexString(this.session.getPending()), 2);

            String tempTxtScan = txtScan;

            // The trailing carriage return is dropped only for formatting. txtScan keeps it, so
            // Len counts it.
            if (tempTxtScan.length() > 0 && tempTxtScan.charAt(tempTxtScan.length() - 1) == '\r')
            {
              tempTxtScan = StringUtil.left(tempTxtScan, tempTxtScan.length() - 1);
            } // if

            txtTrns = this.extractMnemonic(tempTxtScan, this.session.getPending());

            // Codes not listed show as Unknown Symbology; the numeric code still appears on the
            // Code row.
            switch (this.session.getPending())
            {
            case 8:
              txtTypeName = "MSI Plessey";
              break;
            case 9:
              txtTypeName = "Alpha Plessey";
              break;
            case 10:
              txtTypeName = "ISBN Plessey";
              break;
            case 11:
              txtTypeName = "Pure Plessey";
              break;
            case 12:
              txtTypeName = "Sains. Plessey";
              break;
            case 15:
              txtTypeName = "UCC/EAN 128";
              break;
            case 16:
              txtTypeName = "UPC A/E";
              break;
            case 17:
              txtTypeName = "EAN 8/13";
              break;
            case 18:
              txtTypeName = "UPC/EAN";
              break;
            case 32:
              txtTypeName = "Codabar";
              break;
            case 40:
              txtTypeName = "Code 3 of 9";
              break;
            case 41:
              txtTypeName = "Trioptic 39";
              break;
            case 48:
              txtTypeName = "All 2 of 5";
              break;
            case 49:
              txtTypeName = "Discrete 2 of 5";
              break;
            case 50:
              txtTypeName = "Inter. 2 of 5";
              break;
            case 51:
              txtTypeName = "Indus. 2 of 5";
              break;
            case 52:
              txtTypeName = "Matrix 2 of 5";
              break;
            case 53:
              txtTypeName = "IATA 2 of 5";
              break;
            case 56:
              txtTypeName = "Code 11";
              break;
            case 64:
              txtTypeName = "Code 128";
              break;
            case 76:
              txtTypeName = "RSS-14";
              break;
            case 77:
              txtTypeName = "RSS-14 Limited";
              break;
            case 78:
              txtTypeName = "RSS-14 Expanded";
              break;
            case 80:
              txtTypeName = "Code 93";
              break;
            case 82:
              txtTypeName = "Code 49";
              break;
            case 88:
              txtTypeName = "AMES Code";
              break;
            case 128:
              txtTypeName = "PDF417";
              break;
            case 129:
              txtTypeName = "MicroPDF417";
              break;
            case 130:
              txtTypeName = "MacroPDF417";
              break;
            case 131:
              txtTypeName = "MacroMicroPDF417";
              break;
            case 132:
              txtTypeName = "MaxiCode";
              break;
            case 133:
              txtTypeName = "Data Matrix";
              break;
            case 134:
              txtTypeName = "QR Code";
              break;
            case 135:
              txtTypeName = "Micro QR Code";
              break;
            case 136:
              txtTypeName = "Aztec Code";
              break;
            case 137:
              txtTypeName = "Multi-Dimensional";
              break;
            case 138:
              txtTypeName = "Code 32";
              break;
            case 139:
              txtTypeName = "Imager";
              break;
            case 140:
              txtTypeName = "Signature";
              break;
            case 141:
              txtTypeName = "Web Code";
              break;
            case 142:
              txtTypeName = "Cue Code";
              break;
            case 143:
              txtTypeName = "Composite AB";
              break;
            case 144:
              txtTypeName = "Composite C";
              break;
            case 145:
              txtTypeName = "TLC 39";
              break;
            case 146:
              txtTypeName = "USPost Net";
              break;
            case 147:
              txtTypeName = "US Planet";
              break;
            case 148:
              txtTypeName = "UK Postal";
              break;
            case 149:
              txtTypeName = "Japan Postal";
              break;
            case 150:
              txtTypeName = "Aust. Postal";
              break;
            case 151:
              txtTypeName = "Dutch Postal";
              break;
            case 152:
              txtTypeName = "Canada Postal";
              break;
            case 153:
              txtTypeName = "Chinese 2of5";
              break;
            case 154:
              txtTypeName = "Bookland";
              break;
            case 155:
              txtTypeName = "Coupon";
              break;
            case 156:
              txtTypeName = "Korean 3of5";
              break;
            case 157:
              txtTypeName = "US4 State";
              break;
            case 158:
              txtTypeName = "US4 State FICS";
              break;
            case 159:
              txtTypeName = "US Post CB";
              break;
            case 160:
              txtTypeName = "MESA";
              break;
            case 161:
              txtTypeName = "OCR";
              break;
            case 162:
              txtTypeName = "ISBT";
              break;
            case 163:
              txtTypeName = "Codablock";
              break;
            case 164:
              txtTypeName = "Straight 2 of 5";
              break;
            case 165:
              txtTypeName = "China Postal";
              break;
            case 166:
              txtTypeName = "Korean Postal";
              break;
            case 167:
              txtTypeName = "Telepen";
              break;
            case 168:
              txtTypeName = "Code 16k";
              break;
            case 169:
              txtTypeName = "Posi-Code";
              break;
            case 170:
              txtTypeName = "ID Tag";
              break;
            case 171:
              txtTypeName = "Label 45";
              break;
            case 252:
              txtTypeName = "Scale Data";
              break;
            case 253:
              txtTypeName = "Mag. Stripe";
              break;
            case 254:
              txtTypeName = "RFID";
              break;
            default:
              txtTypeName = "Unknown Symbology";
              break;
            } // switch

            // Leaving the wait loop repaints the screen with this scan and logs it.
            break; // the scanner test loop
          } // if

          if (this.session.getInputType() == 3) // are they tapping the screen
          {
            // The buffer starts one row below the title, and tap rows count from 1. (Q)uit is the
            // eighth row of the buffer, which makes it tap row 9. Columns 1 to 6 cover its text.
            // Adding or removing a row above it means changing this check.
            int tapColumn = this.session.getTapColumn();

            // only a tap on the (Q)uit line ends the test
            if (this.session.getDeviceRetryCount() != 9 || tapColumn < 1 || tapColumn > 6)
            {
              // Any other tap keeps waiting without a repaint.
              continue;
            } // if

            exitChoice = "Q";

            break; // the scanner test loop
          } // if

          if (this.session.getInputType() == 0) // key press
          {
            // The comparison is case-sensitive, so only an uppercase Q quits. Any other key keeps
            // waiting.
            exitChoice = String.valueOf(this.session.getSelectedChar());

            if (!exitChoice.equals("Q"))
            {
              continue;
            } // if
            else
            {
              break; // the scanner test loop
            } // else
          } // if

          if (this.session.getInputType() == 1 && this.session.getCommand().equals("[renegotiate]"))
          {
            this.logger.send_to_log("Scanner Test: Processing [renegotiate].");

            this.processCustomMnemonics3(this.session.getCommand());

            // A renegotiation can change the terminal size. The device, the width and the padding
            // strings are updated from the new dimensions before the repaint.
            this.device.setTerminalHeight(this.session.getRowCount());
            this.device.setTerminalWidth(this.session.getDisplayWidth());

            screenWidth = this.session.getDisplayWidth();

            blankLine = StringUtil.repeat(' ', screenWidth);
            dashLine = StringUtil.repeat('_', screenWidth);

            this.session.setPsSize(screenWidth, this.session.getRowCount());
            this.session.clearScreen();

            this.session.sendXYPrint(0, 0, "Scanner Test", 6);

            break; // the scanner test loop
          } // if
        } // for input wait loop

        // A disconnect ends both loops without an error and the method returns true.
        if (exitChoice.equals("Q") || this.session.isDisconnected()) // quit selected or client disconnected
        {
          this.logger.send_to_log("Scanner Test: Ending.");

          this.scannerTestRunning = false;
          break; // the main loop
        } // if
      } // for input loop
    }
    catch (IOException ioException)
    {
      this.logger.send_to_log("Northwind TACL Session SocketTimeoutException in runScannerTest(): " + ioException);

      // timeout is 0 here only when both sources gave 0 at the start. Only a positive value is
      // reported as inactivity, but the method returns false either way.
      if (timeout == 0)
      {
        timeout = this.psListener.getRecognizer().getScreenIndex();
      } // if

      if (timeout > 0) // an inactivity timeout is configured
      {
        this.logger.send_to_log("Session for " + this.session.getDeviceName() + " has encountered an inactivity timeout of "
          + timeout + " seconds. This session is being terminated by Northwind due to inactivity.");

        this.logger.alert_write("warning", "The session for " + this.session.getDeviceName()
          + " has been terminated by Northwind due to inactivity.",
          "The session encountered an inactivity timeout of " + timeout
          + " seconds and the session has been terminated.");
      } // if

      returnValue = false;
    } // catch IOException
    catch (Exception ex)
    {
      this.scannerTestRunning = scannerTestWasRunning;
    } // catch Exception
    finally
    {
      // Any exception other than IOException is dropped by the handler above, and the method
      // returns true. Only the call that set scannerTestRunning restores the screen size from the
      // recognition processor.
      if (!scannerTestWasRunning)
      {
        this.session.setPsSize(this.psListener.getColumns(), this.psListener.getRows());
      } // if

      // Returning from finally discards any pending throwable, so no exception or error ever
      // leaves this method.
      return returnValue;
    } // finally
  } // method runScannerTest3

  /**
   * runTapSpotTest3
   * 
   * @return false if the session ended on an inactivity timeout
   */
  private boolean runTapSpotTest3()
  {
    // Shows the screen size and the position of the last tap until the user quits, the client
    // disconnects or a read fails. tapSpotTestRunning plays the same role here that scannerTestRunning plays in the
    // scanner test.
    boolean returnValue = true;
    boolean tapSpotTestWasRunning = this.tapSpotTestRunning;
    int timeout = this.psListener.getRecognizer().getScreenIndex();
    int tapColumn = 0;
    int tapRow = 0;

    if (timeout == 0)
    {
      timeout = this.settings.getInactivityTimeout();
    } // if

    try
    {
      this.tapSpotTestRunning = true;
      this.logger.send_to_log("Tap Spot Test: Starting.");

      if (!this.session.getTtsEngine().equals("0"))
      {
        // send TTS Message
        this.session.sendVoiceSupport("TTS", "Tap Spot Test");
      } // if

      int screenWidth = this.session.getDisplayWidth();
      int screenHeight = this.session.getRowCount();

      String blankLine = StringUtil.repeat(' ', screenWidth);

      this.session.setPsSize(screenWidth, screenHeight);
      this.session.clearScreen();

      this.session.sendXYPrint(0, 0, "Tap Spot Test", 6);

      String exitChoice = "";

      for (;;)
      {
        StringBuffer screenLine = new StringBuffer();

        screenLine.append(StringUtil.left("  Width: " + Integer.toString(screenWidth) + blankLine, screenWidth));
        screenLine.append(StringUtil.left(" Height: " + Integer.toString(screenHeight) + blankLine, screenWidth));
        screenLine.append(StringUtil.left("Tap Col: " + Integer.toString(tapColumn) + blankLine, screenWidth));
        screenLine.append(StringUtil.left("Tap Row: " + Integer.toString(tapRow) + blankLine, screenWidth));
        screenLine.append(StringUtil.left("(Q)uit" + blankLine, screenWidth));

        // Tap positions count from 1 and the cursor from 0, so the cursor lands on the tapped
        // cell. Before the first tap both values are 0, and -1 is passed.
        this.session.sendXYPrintC(0, 2, screenLine.toString(), 1, tapColumn - 1, tapRow - 1, 1);

        // A nested call stops after this single repaint.
        if (tapSpotTestWasRunning)
        {
          break;
        } // if

        if (tapColumn > 0 && tapRow > 0)
        {
          this.logger.send_to_log("Tap Spot Test: User Tapped Column " + Integer.toString(tapColumn) + ", Row "
            + Integer.toString(tapRow) + ".");
        } // if

        for (;;) // the tap spot test loop
        {
          this.session.processDeviceInput(timeout * 1000);

          if (this.session.isDisconnected()) // is the client disconnected
          {
            break;
          } // if

          if (this.session.getInputType() == 1 && this.session.getCommand().equals("[redisplay]"))
          {
            this.logger.send_to_log("Tap Spot Test: Processing [redisplay].");

            this.session.clearScreen();
            this.session.sendXYPrint(0, 0, "Tap Spot Test", 6);
            break;
          } // if

          if (this.session.getInputType() == 3) // are they tapping the screen
          {
            // Every tap breaks out and repaints, so the new position is always shown.
            tapColumn = this.session.getTapColumn();
            tapRow = this.session.getDeviceRetryCount();

            // The buffer starts at row index 2, so (Q)uit, its fifth row, is tap row 7. Columns 1
            // to 6 cover its text.
            if (tapRow == 7) // is this the Q for quit
            {
              if (tapColumn >= 1 && tapColumn <= 6)
              {
                exitChoice = "Q";
              } // if
            } // if

            // The clamp keeps the shown position and the cursor inside the screen. The quit check
            // above uses the raw values.
            if (tapColumn > screenWidth)
            {
              tapColumn = screenWidth;
            } // if

            if (tapRow > screenHeight)
            {
              tapRow = screenHeight;
            } // if

            break; // the tap spot test loop
          } // if

          if (this.session.getInputType() == 0) // key press
          {
            exitChoice = String.valueOf(this.session.getSelectedChar());

            if (!exitChoice.equals("Q"))
            {
              continue;
            } // if
            else
            {
              break; // the tap spot test loop
            } // else
          } // if

          if (this.session.getInputType() == 1 && this.session.getCommand().equals("[renegotiate]"))
          {
            this.logger.send_to_log("Tap Spot Test: Processing [renegotiate].");

            this.processCustomMnemonics3(this.session.getCommand());

            this.device.setTerminalHeight(this.session.getRowCount());
            this.device.setTerminalWidth(this.session.getDisplayWidth());

            screenWidth = this.session.getDisplayWidth();
            // Height is re-read as well, because it is shown and used for clamping taps.
            screenHeight = this.session.getRowCount();

            blankLine = StringUtil.repeat(' ', screenWidth);

            this.session.setPsSize(screenWidth, screenHeight);
            this.session.clearScreen();

            this.session.sendXYPrint(0, 0, "Tap Spot Test", 6);

            break; // the tap spot test loop
          } // if
        } // for input wait loop

        if (exitChoice.equals("Q") || this.session.isDisconnected()) // quit selected or client disconnected
        {
          this.logger.send_to_log("Tap Spot Test: Ending.");

          this.tapSpotTestRunning = false;
          break; // the main loop
        } // if
      } // for tap spot loop
    }
    catch (IOException ioException)
    {
      // Same rules as the scanner test: an IOException returns false, other exceptions are dropped
      // and return true, and only the outermost call restores the screen size.
      this.logger.send_to_log("Northwind TACL Session SocketTimeoutException in runTapSpotTest(): " + ioException);

      if (timeout == 0)
      {
        timeout = this.psListener.getRecognizer().getScreenIndex();
      } // if

      if (timeout > 0) // an inactivity timeout is configured
      {
        this.logger.send_to_log("Session for " + this.session.getDeviceName() + " has encountered an inactivity timeout of "
          + timeout + " seconds. This session is being terminated by Northwind due to inactivity.");

        this.logger.alert_write("warning", "The session for " + this.session.getDeviceName()
          + " has been terminated by Northwind due to inactivity.",
          "The session encountered an inactivity timeout of " + timeout
          + " seconds and the session has been terminated.");
      } // if

      returnValue = false;
    } // catch IOException
    catch (Exception ex)
    {

    } // catch Exception
    finally
    {
      if (!tapSpotTestWasRunning)
      {
        this.session.setPsSize(this.psListener.getColumns(), this.psListener.getRows());
      } // if

      return returnValue;
    } // finally
  } // method runTapSpotTest3

  /**
   * @param deviceName2 The deviceName2 to set.
   */
  private void setDeviceName(String deviceName2)
  {
    this.deviceName2 = deviceName2;
  } // method setDeviceName

  /**
   * @param reformattedScreen The reformattedScreen to set.
   */
  protected void forwardReformattedScreen(ScreenRecognizer2.ScreenReformat reformattedScreen)
  {
    this.psListener.setReformattedScreen(reformattedScreen); 
  } // method forwardReformattedScreen
  
  /**
   * @param debug The debug to set.
   */
  private void setDebug(boolean debug)
  {
    this.debug = debug;
  } // method setDebug

  /**
   * Sets loggingEnabled
   *
   * @param loggingEnabled The loggingEnabled to set
   */
  private void setConnected(boolean loggingEnabled)
  {
    this.loggingEnabled = loggingEnabled;
  } // method setConnected

  /**
   * @param printing The Deferred to set.
   */
  private void setPrinting(boolean printing)
  {
    this.deferred = printing;
  } // method setPrinting

  /**
   * @param charMode The TACL charMode to set.
   */
  protected void setCharMode(boolean charMode)
  {
    this.charMode = charMode;
  } // method setCharMode

  /**
   * @param settings the settings this sessions configuration settings to set.
   */
  protected void setConfig(TalteLorHost settings)
  {
    this.settings = settings;
  } // method setConfig

  /**
   * @param pendingCount The pendingCount to set.
   */
  protected void setPosition(int pendingCount)
  {
    this.pendingCount = pendingCount;
  } // method setPosition

  private void setLastError(String lastError)
  {
    this.lastError = lastError;
  }

  /**
   * Sets tclSession
   * 
   * @param tclSession the tclSession to set
   */
  public void setSession(TCLSession tclSession)
  {
    this.tclSession = tclSession;
  } // method setSession

  /**
   * Attach TACL Listeners
   *
   * @param myTclSession Session whose PS and OIA objects get the listeners
   */
  private void attachSession(TCLSession myTclSession)
  {
    // PS and OIA come from myTclSession, but the comm, OIA status and print listeners are
    // registered on the tclSession field. setSession must therefore be called before this.
    // session, device, logger and settings must also be set.
    this.tclPs = myTclSession.GetPS();

    this.logger.send_to_log("Creating StatusTracking Object"); // debug point

    this.oia = myTclSession.GetOIA();

    // setup communications notification listener
    this.logger.send_to_log("Creating Comm Listener"); // debug point

    this.commListener = new CommNotifyListener();

    // register communications notification listener
    this.logger.send_to_log("Registering Comm Listener"); // debug point

    this.tclSession.RegisterCommEvent(this.commListener, false);

    this.logger.send_to_log("Creating PS Listener"); // debug point

    // The processor is built and fully configured before it is registered with the PS below. It
    // must also exist before the OIA listener, which takes it as an argument.
    this.psListener
      = new RecognitionProcessor(this.session, this.device, this.tclPs, this.logger, this.settings.getEmulation(),
      this.isDebug());

    this.psListener.setIgnoreScreen(this.settings.isViewportLocked());

    this.psListener.setGotoOffset(this.settings.getLockCol());
    this.psListener.setLineCount(this.settings.getLockRow());
    this.psListener.setDisplayFlag(this.settings.isFollowCursor());
    this.psListener.setCursorHidden(this.session.isColorEnabled() && this.device.isAllowColor());
    this.psListener.setInsertMode(this.session.isHostFlag());
    this.psListener.setDoScreenRecognition(true);
    this.psListener.setDoScreenRecognition(this.settings.isScreenRecoEnabled());
    this.psListener.setPendingFields(this.settings.getScreens());
    this.psListener.setSessionFlag(this.settings.isOiaVisible());
    this.psListener.setUpdateFields(this.settings.isGui5250Fields());
    this.psListener.setUpdateButtons(this.settings.isGuiTapSpots());
    this.psListener.setUpdateFields(this.settings.isGui5250Fields());
    this.psListener.setPrefix(this.settings.getNetworkImagePath());
    this.psListener.setDefaultAttribute(this.settings.getSessionFixedForegroundColor(), this.settings.getSessionFixedBackgroundColor());
    this.psListener.setEnhancedRle(this.settings.isEnhancedRleAllowed());

    // The current screen background becomes the mapping for color 0.
    int backgroundColor = this.tclPs._getScreen().getBackgroundColor();

    this.psListener.setAltBlankChar(0, backgroundColor);
    
    // set fill character
    String fillChar = myTclSession.getProperties().getProperty("fill_character");
    // Only a one-character fill_character is applied. A missing or longer value leaves the
    // separator untouched.
    if (fillChar != null && fillChar.length() == 1)
    {
      this.psListener.setSeparator(fillChar);
    } // if
    
    this.logger.send_to_log("Registering PS Listener"); // debug point

    // Registered only after every option above is set, so the first PS event already sees the
    // final configuration.
    this.tclPs.RegisterPSEvent(this.psListener);

    this.logger.send_to_log("Creating OIA Listener");        // debug point

    // Requires psListener, so this must stay after the processor is created.
    this.oiaListener = new TclOiaStatusListener(this.logger, this.psListener);

    this.logger.send_to_log("Registering OIA Listener"); // debug point

    this.oia.RegisterOIAEvent(oiaListener);

    // register OIA status listener
    this.tclSession.setOIAListener(this.oiaListener);

    // Setup ProtocolEventHandler
    this.logger.send_to_log("Creating Proto Listener");

    this.protoListener 
      = new ProtocolEventHandler2(this.logger, this.session);

    this.tclPs.RegisterProtocolEvent(this.protoListener);

    // Setup Printer Listener
    if (this.psListener.canScroll())
    {
      // With printing disabled no print listener is created, and printListener stays null.
      this.logger.send_to_log("Registering Print Listener");
      this.printListener = new TaclPrinterHandler(this.logger, this.session, this.device);
      this.tclSession.addTCLPrintListener(this.printListener);
    } // if

  } // method attachSession


	/**
	 * Show a pop-up menu with info about this device.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showDeviceInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showDeviceInfo: Displaying Device Info");
			StringBuffer display = new StringBuffer();
			display.append("SLUID: " + session.getPrompt());
			display.append(",MAC  : " + device.getMacAddress());
			display.append(",IP   : " + session.getClientLocalIp());
			display.append(",Group: " + device.getGroupDescription());
			// The seat total comes from the multi-seat count or the other seat count depending on
			// the seat mode.
			if(isDeferred()) {
				display.append(",Seat : " + getPendingCount() + " of " + LicenseManager.getInstance().getMultiSeats());
			}
			else {
				display.append(",Seat : " + getPendingCount() + " of " + LicenseManager.getInstance().getSmartTekSeats());
			}
			display.append(",Type : " + device.getDeviceType());
			// When the session row count differs from the device height, the device height is
			// shown in parentheses.
			if(session.getRowCount() != device.getTerminalHeight()) {
				display.append(",Rows : " + session.getRowCount() + " (" + device.getTerminalHeight() + ")");
			}
			else {
				display.append(",Rows : " + session.getRowCount());
			}
			display.append(",Cols : " + session.getDisplayWidth());
			display.append(",Memry: " + device.getDeviceLabel());

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getRowCount() - 1, session.getDisplayWidth() - 1, 9, false, "Device Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Device Info");

				// Store the menu items and display the device info
				if(session.addMenuItem(handle, 9, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Device Info");
					// The inactivity timeout is multiplied by 1000 for the menu wait, for example
					// 300 gives 300000.
					choice = session.executeMenu(handle, 1, settings.getInactivityTimeout() * 1000);

				}
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in showDeviceInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Show the menu with device, session and version info and the device tests.
	 * @return  The last menu choice; -2 on timeout
	 */
	private int showEspMenu() {
		int choice = -1;
		String oldPrompt = session.getTitle();
		// Captured before any menu is drawn so the recognition state can be put back when the menu
		// loop ends normally; it is not restored if an exception is thrown.
		ScreenRecognizer2.ScreenReformat reformat = psListener.getRecognitionState();

		try {

			// Show the menu again while an item returns a positive choice
			while(true) {

				// Set the caption
				session.setTitle("SL Menu");

				// Create the device menu
				logger.send_to_log("Creating Nimbus Menu");
				int handle = session.createMenu(0, 0, session.getRowCount() - 1, session.getDisplayWidth() - 1, 7, true, "Nimbus Menu");
				if(handle >= 0) {

					// Populate the menu
					logger.send_to_log("Adding Items to Nimbus Menu");

					// Store the menu items
					StringBuffer display = new StringBuffer();
					display.append("Device Info,");
					display.append("Session Info,");
					display.append("Version Info,");
					display.append("Keyboard Test,");
					display.append("Scanner Test,");
					display.append("Tap Spot Test,");
					display.append("Exit Menu");
					if(session.addMenuItem(handle, 7, display.toString())) {

						logger.send_to_log("Nimbus Menu is initialized and stored.");

						// Display the menu
						logger.send_to_log("Displaying Nimbus Menu");
						choice = session.executeMenu(handle, 1, settings.getInactivityTimeout() * 1000);
						switch (choice) {
							// Timed out
							case -2 :
								// The timed-out message is logged only when an inactivity timeout
								// is configured.
								if(settings.getInactivityTimeout() > 0) {
									logger.send_to_log("showEspMenu: Menu has timed-out due to inactivity");
								}
								break;


							case 1 :
								logger.send_to_log("showEspMenu: User selected Device Info");
								session.setTitle("Device Info");
								choice = showDeviceInfo();
								break;


							case 2 :
								logger.send_to_log("showEspMenu: User selected Session Info");
								session.setTitle("Session Info");
								choice = showSessionInfo();
								break;


							case 3 :
								logger.send_to_log("showEspMenu: User selected Version Info");
								session.setTitle("Version Info");
								choice = showVersionInfo();
								break;


							case 4 :
								logger.send_to_log("showEspMenu: User selected Keyboard Test");
								session.setTitle("Keyboard Test");
								if(!runKeyboardTest()) {
									choice = -2;
								}
								break;


							case 5 :
								logger.send_to_log("showEspMenu: User selected Scanner Test");
								session.setTitle("Scanner Test");
								if(!runScannerTest3()) {
									choice = -2;
								}
								break;


							case 6 :
								logger.send_to_log("showEspMenu: User selected Tap Spot Test");
								session.setTitle("Tap Spot Test");
								if(!runTapSpotTest3()) {
									choice = -2;
								}
								break;


							case 7 :
								logger.send_to_log("showEspMenu: User selected Exit Menu");
								choice = 0;
								break;


							default :
								break;
						}
						// Submenus return their own choice, so any positive value redraws this
						// menu. Exit sets 0 and a failed test sets -2, and both leave the loop.
						if(choice > 0) {
							continue;
						}
					}
				}
				psListener.setReformattedScreen(reformat);
				break;
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session showEspMenu() error: " + ex);
		}
		finally {
			session.setTitle(oldPrompt);
			// A timeout, including a failed test, runs the inactivity script instead of redrawing
			// the host screen. The title is restored in either case.
			if(choice == -2) {
				processSessionInactivityScript3();
			}
			else {
				logger.send_to_log("--------------------------------------------------");
				logger.send_to_log("showEspMenu() needs to refresh the current screen.");
				psListener.refreshCurrentScreen(tclPs);
				psListener.refreshStatusLine(oiaListener);
			}
		}

		return choice;
	}

	/**
	 * Show a pop-up menu with info about the current TESS Session.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showSessionInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showSessionInfo: Displaying Session Info");

			// Breaks the elapsed milliseconds into days, hours, minutes and seconds. For example
			// 93784000 ms gives 1 day, 2 hours, 3 minutes and 4 seconds.
			long elapsed = System.currentTimeMillis() - session.getDeadline();
			long day = elapsed / (24 * 3600 * 1000);
			long remain = elapsed - (day * 24 * 3600 * 1000);
			long hour = remain / (3600 * 1000);
			remain = remain - (hour * 3600 * 1000);
			long minute = remain / (60 * 1000);
			remain = remain - (minute * 60 * 1000);
			long second = remain / 1000;

			StringBuffer display = new StringBuffer();
			display.append("SID: " + session.getSessionId());
			display.append(",Grp: " + settings.getGroup());
			display.append(",Host: " + settings.getHostName());
			display.append(",Addr: " + settings.getAddress());
			display.append(",Port: " + settings.getPort(false));
			display.append(",Type: " + settings.getEmulation());
			display.append(",TID: " + session.getDeviceId());
			display.append(",Size: " + tclPs.GetSizeRows() + "x" + tclPs.GetSizeCols());
			// The name line is added only when the session name is not blank.
			if(session.getSessionName().trim().length() > 0) {
				display.append(",Name: " + session.getSessionName());
			}
			// Zeros are prefixed and the rightmost digits kept to give fixed-width fields, for
			// example day 1 shows as 0001.
			display.append(",Time: " + StringUtil.right("0000" + Long.toString(day),4));
			display.append(":" + StringUtil.right("00" + Long.toString(hour),2));
			display.append(":" + StringUtil.right("00" + Long.toString(minute),2));
			display.append(":" + StringUtil.right("00" + Long.toString(second),2));

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getRowCount() - 1, session.getDisplayWidth() - 1, 9, false, "Session Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Session Info");

				// Store the menu items and display the session info
				if(session.addMenuItem(handle, 9, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Session Info");
					choice = session.executeMenu(handle, 1, settings.getInactivityTimeout() * 1000);
				}
			}
		}
		catch (Exception ex) {
			logger.send_to_log("Nimbus TACL Session Exception in showSessionInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Show a pop-up menu with server, client and license version info.
	 * @return  The menu choice, or -1 when the menu could not be displayed
	 */
	private int showVersionInfo() {
		int choice = -1;

		try {
			logger.send_to_log("showVersionInfo: Displaying Version Info");
			StringBuffer display = new StringBuffer();
			display.append("Server : " + ServerConfig.productVersion);
			display.append(" (");
			display.append(ServerConfig.productCode);
			// The build is shown only on a 1.8 runtime. NoSuchMethodError is an Error rather than
			// an Exception, so it needs its own catch when Tess has no getTACLBuild.
			if(System.getProperty("java.version").startsWith("1.8")) {
				display.append(")(");
				try {
					display.append(Tess.getTACLBuild());
				}
				catch(NoSuchMethodError err) {
					display.append('-');
				}
				display.append(")");
			}

			display.append(",Client : " + session.getClientVersion());

			// Report the logging state
			if(isConnected()) {
				display.append(",Logging: On");
			}
			else {
				display.append(",Logging: Off");
			}
			display.append(",Lic.S/N: " + LicenseManager.getInstance().getAuthKey().trim());
			display.append(",(c) 2001-2024");
			display.append(",Nimbus Corp.");

			// Create the device menu
			int handle = session.createMenu(0, 0, session.getRowCount() - 1, session.getDisplayWidth() - 1, 6, false, "Version Info");
			if(handle >= 0) {

				// Populate the menu
				logger.send_to_log("Adding Items to Version Info");

				// Store the menu items and display the version info
				if(session.addMenuItem(handle, 6, display.toString())) {

					// Display the menu
					logger.send_to_log("Displaying Version Info");
					choice = session.executeMenu(handle, 1, settings.getInactivityTimeout() * 1000);
				}
			}
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in showVersionInfo: " + ex);
		}

		return choice;
	}

	/**
	 * Close the keep-alive timer's sockets when a telnet proxy is in use and
	 * the timer is running.
	 */
	private void cleanupTerminal() {
		// Any value other than the exact string "false" counts as a telnet proxy in use.
		boolean active = (!settings.getTelnetProxy().equals("false"));
		if(active && keepAlive != null && keepAlive.isRunning()) {
			this.keepAlive.closeSockets();
		}
	}

	/**
	 * Start a TACL Host Session. If shared access is requested, then this method relies
	 * upon the currently active TESS session object and TCL Session object.
	 *
	 * @return  TESS Session Started (or Failed)
	 */
	private boolean startSession(String host, String port) {

		// Worker thread that initiates the TESS host connection
		StartupThread startup = new StartupThread();

		try {
			// Joining reuses the shared TCL session as is: no connect, no wait loop and no startup
			// thread.
			if(session.isSharedSession()) {
				if(session.isPartnerFlag()) {
					logger.send_to_log("Joining Partner TESS Session.");

				}
				else {
					logger.send_to_log("Starting Shared TESS Session.");
				}

				// Store the shared session in a local session class variable
				setSession(session.getTclSession());

				// Apply the code page of the shared session
				applyCodePage(getTclSession().getProperties());
			}
			else {

				// Start a new TESS session
				logger.send_to_log("Starting TESS Session for Host '" + host + "' using Terminal Number " + session.getDeviceId() + ".");

				// Use the emulation type as the caption for this TESS session
				session.setTitle("TE-" + settings.getEmulation());

				// Clear the device screen and display the header
				this.processGUISetup2();
				session.clearScreen();
				session.sendXYPrint(0, 0, "Nimbus", 2);
				session.sendXYPrint(0, 1, "Connecting to:", 1);
				session.sendXYPrint(0, 2, settings.getHostName() + "...", 1);

				// Create the properties for the TESS connection
				Properties props = new Properties();
				props.setProperty("host", host);
				props.setProperty("port", port);
				props.setProperty("id", session.getDeviceId());

				// Check settings for debug logging
				if(this.isConnected()) {
					props.setProperty("log_file_name", "logs/NimbusTESS." + session.getSessionId() + ".log");
					props.setProperty("max_log_file_size", Integer.toString(logger.getMaxLogSize()));
				}

				// Set the print stream directory
				props.setProperty("printFileName", System.getProperty("user.dir") + System.getProperty("file.separator") + "files" + System.getProperty("file.separator") + "print" + session.getSessionId() + ".prn");

				// Apply other settings to the properties
				logger.system_out_write("Nimbus TACL Session is about to set properties.");
				settings.applyProperties(
										props,
										session.getClientLocalIp(),
										device.getWorkstationId(),
										session.getUserId(),
										session.getCharsetName(),
										session.getDeviceId(),
										session.getSessionName(),
										true
									);
				logger.system_out_write("Nimbus TACL Session has completed setting properties.");
				if(!session.getCharsetName().equals("8859_1")) {
					logger.system_out_write("startSessionTACL() using '" + session.getCharsetName()
											+ "' JRE Encoding for this session.");
					logger.send_to_log("startSessionTACL() using '" + session.getCharsetName()
											+ "' JRE Encoding for this session.");
				}

				// Instantiate the TCL session object using the properties
				logger.system_out_write("startSessionTACL() is instantiaing the tclSession object.");
				this.tclSession = new TCLSession(props);
				session.setTclSession(this.tclSession);
				if(this.tclSession == null) {
					logger.system_out_write("startSessionTACL() detected a null tclSession object.");
				}

				// Create a comm status listener
				TCLCommNotify listener = new CommNotifyListener();
				this.tclSession.RegisterCommEvent(listener, true);
				// Must be cleared before the startup thread runs. NotifyError sets this code, and
				// the wait loop below gives up only when it is above zero, so a code left from an
				// earlier attempt would end this connect at once.
				this.commErrorCode = 0;

				// Hand the new session on
				attachSession(tclSession);

				// Start a separate thread. Blocking for a response
				startup.start();

				// Wait for the host to respond to the connect
				logger.send_to_log("startSessionTACL() waiting for isCommReady()");
				long timer = new Date().getTime();
				int status = 0;
				boolean reset = false;
				do {
					if(tclSession.GetCommStatus() != status) {
						status = tclSession.GetCommStatus();
						logger.send_to_log("startSessionTACL() GetCommStatus() changed to " + status);
					}

					if(!tclSession.IsCommReady()) {

						// Wake up every 50 ms
						session.waitMillis(50);
						// Failure is judged only after the startup thread has finished, so errors
						// raised while it is still connecting do not end the wait early.
						if(!startup.isStarting()) {
							if(commErrorCode > 0) {

								// One more check for a slow SSL startup...
								if(tclSession.IsCommReady()) {
									commErrorCode = 0;
								}
								else {
									tclSession.disconnect();
									tclSession.dispose();
									cleanupTerminal();
									return false;
								}
							}
						}


						// Every 30 seconds enable a reset to the Session
						if(new Date().getTime() - timer >= 30 * 1000) {
							reset = true;
							if(reset) {

								// Give up when a telnet proxy is in use or the user quits
								if(!settings.getTelnetProxy().equals("false")) {
									startup.cancel();
									this.tclSession.disconnect();
									this.tclSession.dispose();
									cleanupTerminal();
									return false;
								}
								else if(handleStartTimeout().equals("quit")) {
									startup.cancel();
									this.tclSession.disconnect();
									this.tclSession.dispose();
									return false;
								}
							}
							// Reset so the next poll logs the current comm status again after a
							// retry.
							status = 0;
							timer = new Date().getTime();

							// Redraw the connecting message
							if(reset) {
								session.clearScreen();
								session.sendXYPrint(0, 0, "Nimbus", 2);
								session.sendXYPrint(0, 1, "Connecting to:", 1);
								session.sendXYPrint(0, 2, settings.getHostName() + "...", 1);
							}
							// A new worker is started only when the previous one has finished, so
							// two connect calls never run at once on the same session.
							if(!startup.isStarting()) {
								startup = null;
								startup = new StartupThread();
								startup.start();
							}
						}
					}
				}
				while(!tclSession.IsCommReady());

				// Tell the current session which code page was configured
				applyCodePage(props);

				// Perform necessary String/Byte array conversions
				// using the 8859_1 encoding for double-byte sessions
				if(isDebug()) {
					logger.send_to_log("startSessionTACL() using '8859_1' JRE Encoding, required for a DBCS Session.");
					session.setEncoding("8859_1");
				}

				// Extended attributes require use of 8859_1 String/Byte conversions.
				if(session.isHostFlag()) {
					logger.send_to_log("startSessionTACL() using '8859_1' JRE Encoding, required for devices supporting Extended Attributes.");
					session.setEncoding("8859_1");
				}
			}

			// Set the input mode to character
			setCharMode(true);

		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in startSessionTACL: " + ex);
			return false;
		}
		finally {
			// Reached on every return above as well. It cancels the worker and polls every 20 ms
			// until it stops, so no startup thread outlives this call. The worker's own blocking
			// connect call cannot be cut short this way.
			if(startup.isStarting()) {
				logger.send_to_log("startSessionTACL() waiting for Startup Thread to complete");
				startup.cancel();
				do {
					try {
						if(startup.isStarting()) {
							Thread.sleep(20);
						}
					}
					catch (Exception ex) {
					}
				}
				while(startup.isStarting());
			}
			startup = null;
		}

		return true;
	}

	/**
	 * Convert screen text through the recognizer's reformat rules and the
	 * token expansion of the recognition processor.
	 * @param screenText - text to translate
	 * @return  The translated text, or the text unchanged when no processor is set
	 */
	public String translateText(String screenText) {
		String textStr = screenText;
		if(this.psListener == null) {
			return textStr;
		}

		// Reformat rules are applied before token expansion.
		textStr = psListener.getRecognizer().substituteVariables(textStr);
		textStr = psListener.expandTokens(textStr);

		return textStr;
	}

	/**
	 * Pause current execution for a fixed amount of time.
	 * @param ms		idle time: ms interval
	 */
	private void pause(long ms) {
		try {
			Thread.sleep(ms);

		}
		catch (InterruptedException ex) {
			return;
		}
		finally {
			// inputReady is cleared on every exit, including an interrupted sleep.
			inputReady = false;
		}
	}

	/**
	 * Wait for any key. Errors are logged.
	 */
	private void waitForAnyKey() {
		boolean loop = true;

		try {
			logger.send_to_log("waitForAnyKey: Waiting for esp_ProcessDeviceInput()...");
			// Polls until the key status is 0 or 3; any other status keeps waiting.
			do {
				session.processDeviceInput(0);
				if(session.getInputType() == 0
						|| session.getInputType() == 3) {
					loop = false;
				}
			}
			while(loop);
		}
		catch (IOException ex) {
			logger.system_out_write("Nimbus TACL Session IOException in waitForAnyKey: " + ex.toString());
		}
		catch (Exception ex) {
			logger.system_out_write("Nimbus TACL Session Exception in waitForAnyKey: " + ex.toString());
		}
	}

	// Worker thread class to start the TESS session communication
	private class StartupThread extends Thread {
		private volatile boolean starting = false;
		private volatile boolean cancelled = false;

		public StartupThread() {
			super("Nimbus TACL Session Startup");
		}

		@Override
		public void run() {
			logger.send_to_log("NimbusSessionStartup() running...");
			starting = true;
			tclSession.StartCommunicationWithBlocking(5000L);
			logger.send_to_log("NimbusSessionStartup() StartCommunicationWithBlocking() has completed, waiting for ready or not started...");
			do {
				try {
					Thread.sleep(20);
				}
				catch (Exception ex) {
				}
			}
			while(!cancelled && !tclSession.IsCommReady() && tclSession.IsCommStarted());
			logger.send_to_log("NimbusSessionStartup() complete. Started=" + tclSession.IsCommStarted() + ", Ready=" + tclSession.IsCommReady());
			starting = false;
		}

		public boolean isStarting() {
			return this.starting;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	// Communication Event Listener
	private class CommNotifyListener implements TCLCommNotify {

		public CommNotifyListener() {
			super();
		}

		public void NotifyEvent(TCLConnection connection, boolean socket_ready) {
		}

		public void NotifyStop(TCLConnection connection, int stop_id) {
			try {
				// Acts only for a joined session that is still active and only when stop_id is 1.
				// setUnowned(true) comes first so the message is shown once even if the stop is
				// reported again.
				if(session.isSharedSession() && isCharMode() && stop_id == 1) {
					if(!oiaListener.isUnowned()) {
						oiaListener.setUnowned(true);

						// Remove the device display and clean up
						int row = psListener.getMessageLocation(2);
						if(session.isMonitorActive()) {
							logger.send_to_log("Nimbus TACL Session CommStop: Monitored Session Terminated, displaying message");
							session.sendXYPrint(0, row, " MONITOR TERMINATED", 6);
						}
						else {
							logger.send_to_log("Nimbus TACL Session CommStop: Shared Session Terminated, displaying message");
							session.sendXYPrint(0, row, " SHARING TERMINATED", 6);
						}
						session.sendXYPrintC(0, row + 1, " Press any key... ", 6,
												0,
												0,
												3);

						// Permit the operator to read this message
						for(int i = 0; i < 30; i++) {
							pause(1000L);
							if(psListener.isDirty()) {
								break;
							}
						}

						// Safely pause until the screen is refreshed
						psListener.setRecognitionPending();

						// The session is no longer suspended from here on...
						if(session != null) {
							session.setSuspended(false);
						}
					}
				}
			}
			catch (Exception ex) {
			}
		}

		public void NotifyError(TCLConnection connection, TCLErr error) {
			try {

				// Record the TACL error
				commErrorCode = error.GetMsgNumber();
				statusText = error.GetMsgText();

				// The SSH server requests password authentication
				if(commErrorCode == 500 || commErrorCode == 501) {
					logger.send_to_log("SSH Server requesting Password Authentication: "
										+ commErrorCode + " - " + statusText);
				}

				// The SSH server requests keyboard-interactive authentication
				else if(commErrorCode == 509) {
					logger.send_to_log("SSH Server requesting Keyboard-Interactive Authentication: "
										+ commErrorCode + " - " + statusText);
				}

				// Something else unexpected has happened
				else {
					logger.send_to_log("Nimbus TACL Session CommError: " + commErrorCode + " - " + statusText);
					logger.send_to_log("err.getLocalizedMessage(): " + error.getLocalizedMessage());
					logger.send_to_log("err.getMessage(): " + error.getMessage());
					logger.send_to_log("err.getLocation(): " + error.GetLocation());
					logger.send_to_log("err.toString(): " + error.toString());

				}
			}
			catch (Exception ex) {
			}
		}

	}


}
