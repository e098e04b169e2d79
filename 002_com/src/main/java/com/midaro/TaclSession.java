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

/**
 * Drives one device session against a TCL host session: reads and translates device input, checks
 * seat licensing, runs configured programs and reports start failures.
 */
public final class TaclSession
{
    static final String copyright = "(c) Copyright 2001-2024 Examplesoft Corporation. All rights reserved.";
    private static int bufferSize = 450;
    private String lastError;
    private boolean connected = false;
    private EspLinkDevice device;
    private DeviceSession session;
    private HostSettings settings;
    private EspLinkKeyboard keyMapper;
    private TclOiaStatusListener oiaListener;
    private TCLPS tclPs;
    private RecognitionProcessor psListener;
    private ProtocolEventHandler protoListener;
    private int pendingCount = 0;
    private TCLSession tclSession;
    private TaclPrinterHandler printListener;
    private TCLOIA oia;
    private SmartTileLoader commListener;
    private TelnetProxyThread keepAlive;
    private TalteLorLogger logger;
    private boolean charMode = false;
    private boolean printing = false;
    private boolean deferred = false;
    private boolean paused = false;
    private boolean hostConnected = false;
    private boolean waiting = false;
    private ArrayList regexGroups;
    private String tempString = "";
    private long scanCount = 0L;
    private long keyCount = 0L;
    private long commandCount = 0L;
    private long tapCount = 0L;
    private long tapDataCount = 0L;
    private long voiceCount = 0L;
    private int lineCount = 0;
    private int retryCount = 0;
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

    public TaclSession(DeviceSession session, EspLinkDevice device, boolean connected, int maxLogSize, boolean reset, boolean isChild)
    {
        this.session = session;
        this.device = device;
        setConnected(connected);
        setPrinting(reset);
        setCharMode(false);
        regexGroups = new ArrayList();
        try
        {
            // The log file name includes the session id, so each session logs to its own file.
            logger = new TalteLorLogger("logs/ExamplesoftSession." + this.session.getSessionId() + ".log", connected, maxLogSize);
        }
        catch(IOException ioexception) { }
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
                session.writeAt(0, 0, callPreKey, 6, 0, 0, 0);
            }
            if(!callFileName.equals(""))
            {
                // No padding here, unlike getPSChars: the array holds exactly columns times rows
                // characters.
                int screenSize = psListener.getColumns() * psListener.getRows();
                char[] psChars = new char[screenSize];
                tclPs.GetScreen(psChars, screenSize, 1);
                logger.send_to_log("callProgram is storing file as '" + callFileName + "'");
                if(session.openDeviceFile(0, callFileName, 0L, false))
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
                        if(session.writeDeviceFile(outputFileLine) < 0)
                        {
                            writeOk = false;
                            logger.send_to_log("callProgram not could write to file '" + callFileName + "' on device.");
                            break;
                        }
                        // nRow is a character offset, not a row. On the last chunk it may step
                        // past totalChars, which ends the loop.
                        nRow += chunkSize;
                    }

                    session.closeDeviceFile(writeOk, false);
                    logger.send_to_log("callProgram has stored file");
                }
                else
                {
                    logger.send_to_log("callProgram could not open file '" + callFileName + "' on device.");
                }
            }
            String callMnemonic = EspUtility.processSubstitutions(programText, session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
            logger.send_to_log("callProgram is calling program '" + callMnemonic + "'");
            if(!session.runMnemonic(false, false, callMnemonic, true, false))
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
            psListener.refreshScreen(tclPs);
            psListener.refreshStatus(oiaListener);
        }
    }

    /**
     * Decides whether this session may connect. Admin consoles and SLUID 999 are accepted without
     * a seat check, though seat counts are still recalculated.
     */
    private boolean checkConnection()
    {
        if(session.isAdminConsole())
        {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - Admin. Console Client is Pre-Licensed.");
            return true;
        }
        else if(session.getSluid() == 999)
        {
            LicenseManager.getInstance().calcSeatCounts(null);
            logger.send_to_log("checkConnection - TESS Multi-Session is allowed for this SLUID.");
            return true;
        }
        else
        {
            String resultStr = LicenseManager.getInstance().calcSeatStatus(isMultiSession(), session.getSluid(), logger, session.isMultiSessionAllowed(), session.getSeatType(), true, session.getSeatCount(), session.getSeatLimit());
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
                if(isMultiSession())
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
            if(!session.isEndReported())
            {
                Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), errorCode + " - " + errorMessage);
                Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), errorCode + " - " + errorMessage);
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
        if(session.isDialogMode())
        {
            String applicationName;
            // The "Second Session Failed" title needs both multi-session and a non-zero SLUID.
            if(isMultiSession() && session.getSluid() != 0)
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
            session.showDialog(caption, dialogMessage, "OK", "[key=003100]", "", "");
        }
        else
        {
            session.clearScreen();
            session.writeAt(0, 0, "Examplesoft", 2);
            if(isMultiSession() && session.getSluid() != 0)
            {
                session.writeAt(0, 1, "Second Session Failed", 1);
            }
            else
            {
                session.writeAt(0, 1, "Session Start Failed", 1);
            }
            session.writeAt(0, 2, "Code: " + errorCode, 1);
            session.writeAt(0, 3, errorMessage, 1);
            session.writeAt(0, 5, " Press any key....   ", 1);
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
                    session.waitMillis(1000);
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

    private String getLastError()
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
        int sleepInterval = psListener.getRecognizer().getInactivityTimeout();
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
                session.waitMillis(timeoutMillis);
                if(!session.isPrintActive() || settings.getEmulation().startsWith("VT"))
                {
                    break;
                }
                logger.send_to_log("getDeviceInput() rejected device input while printing, sending double-beep.");
                session.sendBeep(3);
            }
            while(new Date().getTime() <= systemMillis);
            // Disconnection is checked only after the wait returns, so a host drop is seen on the
            // next device input.
            if(oiaListener.isDisconnected())
            {
                if(!session.isEndReported())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), "Telnet Host Ended the Session");
                    Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), "Telnet Host Ended the Session");
                    session.setEnded(true);
                }
                logger.send_to_log("getDeviceInput() detected Disconnected Session, returning {RESET}.");
                return "{RESET}";
            }
            if(session.isMonitorMode() && session.isTerminateRequested())
            {
                // Only a command input (type 1) with text "[device-exit]" ends a monitor session
                // being terminated. Any other input is dropped by returning an empty string.
                if(session.getInputType() == 1 && session.getInputText().equals("[device-exit]"))
                {
                    logger.send_to_log("getDeviceInput() detected request to terminate Monitor, returning {RESET}.");
                    return "{RESET}";
                }
                return "";
            }
            thisKey = session.getKeyCode();
            int sessionInput = session.getInputType();
            if(sessionInput == INPUT_SCAN)
            {
                int scanType = session.getBarType();
                String scanData = session.getInputText();
                if(scanData != null && scanData.length() > 0)
                {
                    // A trailing carriage return is stripped before mnemonic extraction, so
                    // "12345\r" becomes "12345".
                    if(scanData.charAt(scanData.length() - 1) == '\r')
                    {
                        scanData = TextUtility.left(scanData, scanData.length() - 1);
                    }
                    scanData = extractMnemonic(scanData, scanType);
                    thisKey = session.applyMapping(scanData);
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
                        logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getKeyCode() + "', thisKey = '" + cleanKey + "'");
                        processApiCommand(cleanKey);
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
                    cleanKey = EspUtility.processSubstitutions(cleanKey, session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
                    thisKey = session.applyMapping(cleanKey);
                }
                // A leading NUL is logged as 0x00 rather than written raw into the log.
                if(thisKey.length() > 0 && thisKey.charAt(0) == '\0')
                {
                    logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getKeyCode() + "', thisKey = 0x00");
                }
                else
                {
                    logger.send_to_log("getDeviceInput() KEY (#" + keyCount + ") keyCode = '" + session.getKeyCode() + "', thisKey = '" + thisKey + "'");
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
                    tapData = EspUtility.processSubstitutions(tapData, session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
                    logger.send_to_log("getDeviceInput() TAPSPOT tapData = '" + tapData + "'");
                    if(tapData.toLowerCase().startsWith("[*api"))
                    {
                        processApiCommand(tapData);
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
                        logger.send_to_log("getDeviceInput() MOUSEMOVE Column = " + session.getTouchCol() + ", Row = " + session.getTouchRow());
                        tclPs.sendTouch(session.getTouchRow(), session.getTouchCol());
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
                thisKey = session.getInputText();
                // These three session commands skip the recognizer so its rewriting cannot alter
                // them; they still get substitutions.
                if(!thisKey.equals("[renegotiate]") && !thisKey.equals("[reconnect]") && !thisKey.equals("[redisplay]"))
                {
                    thisKey = psListener.getRecognizer().modifyCommandInput(thisKey, regexGroups);
                }
                thisKey = EspUtility.processSubstitutions(thisKey, session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
                commandCount += 1L;
                logger.send_to_log("getDeviceInput() COMMAND (#" + commandCount + ") Mnemonic = '" + thisKey + "'");
                if(thisKey.toLowerCase().startsWith("[*api"))
                {
                    processApiCommand(thisKey);
                    return "";
                }
            }
            else if(sessionInput == INPUT_VOICE)
            {
                voiceCount += 1L;
                String voiceInput = EspUtility.processSubstitutions(session.getInputText(), session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
                thisKey = session.applyMapping(voiceInput);
                // Voice input gets substitutions and mapping before the recognizer rewrite, while
                // commands get the rewrite first.
                thisKey = psListener.getRecognizer().modifyCommandInput(thisKey, regexGroups);
                logger.send_to_log("getDeviceInput() VOICE Command = '" + thisKey + "'");
            }
            else if(sessionInput == INPUT_CURSOR_MOVE)
            {
                // Cursor moves are counted with voice input and never forwarded to the host.
                voiceCount += 1L;
                logger.send_to_log("getDeviceInput() CURSORMOVE Column = " + session.getTouchCol() + ", Row = " + session.getTouchRow());
                logger.send_to_log("getDeviceInput() CURSORMOVE not supported for TESS Emulation");
                return "";
            }
            // Any input type can resolve to "[keyboard menu]", which opens the key list instead of
            // going to the host.
            if(thisKey.equals("[keyboard menu]"))
            {
                // The status text is saved and restored around the menu, which shows "Key List"
                // while it is open.
                String savekey = session.getStatusText();
                session.setStatusText("Key List");
                String keyMenuSelection = keyMapper.showKeyMenu(session);
                session.setStatusText(savekey);
                if(keyMenuSelection.equals("{RESET}"))
                {
                    // A {RESET} selection runs the inactivity script and is still returned below
                    // after passing through modifyKeyInput.
                    processSessionInactivityScript();
                }
                else
                {
                    logger.send_to_log("-------------------------------------------------------------------------");
                    logger.send_to_log("getDeviceInput() needs to refresh the current screen after Keyboard Menu.");
                    // The menu overwrote the device screen, so the host screen and status are
                    // redrawn.
                    psListener.refreshScreen(tclPs);
                    psListener.refreshStatus(oiaListener);
                }
                if(keyMenuSelection.startsWith("[hex "))
                {
                    keyMenuSelection = EspUtility.processSubstitutions(keyMenuSelection, session.getSessionName().trim(), session.getSessionMode(), session.getUserName(), session.getHostName(), session.getDeviceType(), session.getSessionLabel(), logger, regexGroups);
                }

                keyMenuSelection = psListener.getRecognizer().modifyKeyInput(keyMenuSelection);
                if(keyMenuSelection.toLowerCase().startsWith("[*api"))
                {
                    processApiCommand(keyMenuSelection);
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
                sleepInterval = psListener.getRecognizer().getInactivityTimeout();
            }
            if(sleepInterval > 0)
            {
                logger.send_to_log("Session for " + session.getSessionName() + " has encountered an inactivity timeout of " + sleepInterval + " seconds. This session is being terminated by Examplesoft due to inactivity.");
                logger.alert_write("warning", "The session for " + session.getSessionName() + " has been terminated by Examplesoft due to inactivity.", "The session encountered an inactivity timeout of " + sleepInterval + " seconds and the session has been terminated.");
                if(!session.isEndReported())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), "Session Inactivity Timeout");
                    Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), "Session Inactivity Timeout");
                    session.setEnded(true);
                }
                return "{INACTIVITY}";
            }
            else
            {
                if(!session.isEndReported())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), "Session Socket Timeout");
                    Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), "Session Socket Timeout");
                    session.setEnded(true);
                }
                return "{RESET}";
            }
        }
        catch(IOException ex)
        {
            if(!session.isEndReported())
            {
                Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), "Session IO Exception");
                Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), "Session IO Exception");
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
                if(!session.isEndReported())
                {
                    Reporter.getInstance().sendTelnetEnd(session.getAccountId(), session.getLicenseKey(), "Handler Terminated");
                    Reporter.getInstance().sendSessionEnd(session.getAccountId(), session.getLicenseKey(), session.getSessionLabel(), "Handler Terminated");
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

    protected HostSettings getSessionOptions()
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


}
