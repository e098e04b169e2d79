package com.midaro;
import com.taltelor.VTCL.VTCLOIA;
import com.taltelor.VTCL.VTCLPS;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 ***********************************************************************************************<br>
 * Communicates with a VT host through a TalteLor VTCL session.<br>
 ***********************************************************************************************
 */
public final class VtaclSession
{
    /* ----------------------------------------------------------
     * Private variables belonging to the class
     * ---------------------------------------------------------- */

    private VTCLPS presentationSpace;
    private VTCLOIA oia;
    private ScreenRecognizer psListener;
    private OiaNotifyHandler oiaListener;
    private CommListener commListener;

    private DeviceSession terminal;
    private EspLinkDevice deviceConfig;
    private TalteLorLogger logger;
    private EspLinkKeyboard keyboardMap;
    private SessionConfig settings;

    private String lastInput = "";
    private boolean connected = false;
    private boolean inKeyboardTest = false;
    private boolean discardOutput = false;

    private ArrayList regexGroups;
    private long idleSince = 0;
    private long commandCount = 0;
    private boolean multiSession = false;

    private class StartupThread extends Thread
    {
        private boolean running;
        private boolean stopRequested;

        public StartupThread()
        {
            super("TalteLorVTACLSession StartupInternal");
            running = false;
            stopRequested = false;
        }

        @Override
        public void run()
        {
            /* ----------------------------------------------------------------
             * Startup a VTCLSession in the background
             * ---------------------------------------------------------------- */

            logger.send_to_log("TalteLorSessionStartupInternal() Run()...");
            running = true;
            vtclSession.connect();

            logger.send_to_log("TalteLorSessionStartupInternal() connect() has completed, " +
                "waiting for ready or not started...");

            // Wait for startup complete
            do {
                // Polls every 20 ms until a stop is requested, the comm becomes ready, or it stops
                // being started. That way a failed connect does not leave the loop waiting
                // forever.
                try { Thread.sleep(20); } catch (Exception e) {};
            }
            while (stopRequested == false && vtclSession.IsCommReady() == false &&
                vtclSession.IsCommStarted() == true);

            logger.send_to_log("TalteLorSessionStartupInternal() complete. Started=" +
                vtclSession.IsCommStarted() + ", Ready=" + vtclSession.IsCommReady());

            running = false;
            return;
        }

        public boolean isRunning()
        {
            return running;
        }

        public void requestStop()
        {
            stopRequested = true;
        }
    }

    private boolean processSshLogon(boolean askId, boolean askPw)
    {
        String id = "";
        String password = "";
        boolean loggedOn = false;
        int maxInput;
        int inputRow = 3;
        int timeoutSeconds = settings.getInactivityTimeout();
        char ch = 0;

        try {
            /* ------------------------------------------------------------------------
             * Process the startup script
             * ------------------------------------------------------------------------ */

            boolean usingDefault = false;
            // The entry field starts at column 4, after the "ID: " or "PW: " label. With a
            // 20-column screen, maxInput is 16.
            maxInput = terminal.getScreenWidth() - 4;
            String startupScript = deviceConfig.getStartupScriptVt();

            if (startupScript.length() == 0) {
                startupScript = settings.getStartupScript();
                usingDefault = true;
            }

            if (startupScript.length() > 0) {
                try {
                    String usernameSent = "";

                    // The script is used only when the value about to be asked for is still empty.
                    // For the ID that is the last input, and for the password it is the last
                    // title.
                    if ((askId == true && getLastInput().length() == 0) ||
                        (askPw == true && getLastTitle().length() == 0)) {
                        /* ----------------------------------------------------
                         * Process the startup script
                         * ---------------------------------------------------- */

                        startupScript = EspUtility.processSubstitutions(startupScript,
                            terminal.getSessionName().trim(), terminal.getHostName(),
                            terminal.getUserName(), terminal.getPartitionName(),
                            terminal.getLibraryName(), terminal.getDeviceAlias(), logger,
                            regexGroups);
                        // Without an [enter] the whole script is taken as the logon value. The
                        // empty remainder is then saved back, so the script is not replayed.
                        String remainingScript = ""; // Assume script stops after auto-logon
                        int delimiter;

                        // Detect the [enter] tag, if present
                        delimiter = startupScript.indexOf("[enter]");

                        if (delimiter >= 0) {
                            // Auto-login and then process remaining script
                            loggedOn = true;

                            // Get the logon value
                            usernameSent = startupScript.substring(0, delimiter);
                            // 7 is the length of "[enter]". If nothing follows it, the remaining
                            // script stays empty.
                            delimiter += 7;

                            // Get the remaining script
                            if (startupScript.length() > delimiter) {
                                // Got some remaining script to process
                                remainingScript = startupScript.substring(delimiter);
                            }
                        }
                        else {
                            usernameSent = startupScript;
                        }


                        // Strip [delay] tags from the logon value
                        do {
                            delimiter = usernameSent.indexOf("[delay]");

                            if (delimiter >= 0) {
                                // 7 is the length of "[delay]". When the tag ends the string, only
                                // the text before it is kept.
                                int endPos = delimiter + 7;

                                if (usernameSent.length() > endPos) {
                                    usernameSent = usernameSent.substring(0, delimiter) +
                                        usernameSent.substring(endPos);
                                }
                                else {
                                    usernameSent = usernameSent.substring(0, delimiter);
                                }
                            }
                        } while (delimiter >= 0);


                        // Strip [long_delay] tags from the logon value
                        do {
                            delimiter = usernameSent.indexOf("[long_delay]");

                            if (delimiter >= 0) {
                                // 12 is the length of "[long_delay]".
                                int endPos = delimiter + 12;

                                if (usernameSent.length() > endPos) {
                                    usernameSent = usernameSent.substring(0, delimiter) +
                                        usernameSent.substring(endPos);
                                }
                                else {
                                    usernameSent = usernameSent.substring(0, delimiter);
                                }
                            }
                        } while (delimiter >= 0);


                        // One script value fills either the ID or the password, never both. The ID
                        // takes priority when both are asked for.
                        if (usernameSent.length() >= 1) {
                            if (askId == true) {
                                id = usernameSent;
                            }
                            else if (askPw == true) {
                                password = usernameSent;
                            }
                        }

                        // The remainder is written back to the source the script came from, so a
                        // later run continues after the logon part.
                        if (usingDefault == true) {
                            settings.setStartupScript(remainingScript);
                        }
                        else {
                            deviceConfig.setStartupScriptVt(remainingScript);
                        }
                    }
                } catch (Exception e) {
                    logger.system_out_write("TalteLorVTACLSession: " +
                        "Exception in processSSHLogon() during script processing - " + e);
                }
            }



            // Display the ID/password fields
            String inputBuf = "";

            if (loggedOn == false) {
                // Smart tiles are shown only once per session. multiSession blocks repeats on
                // later logon prompts.
                if (settings.getSshSmartTiles().length() > 0 && multiSession == false) {
                    processSmartTileShowID2("[tile_show " + settings.getSshSmartTiles() + "]",
                        false);
                    multiSession = true;
                }

                terminal.clearScreen();
                terminal.writeText(0, 0, "TalteLor", 2);
                terminal.writeText(0, 1, "SSH Logon", 2);

                if (askId == true) {
                    terminal.writeText(0, 3, "ID: " + id, 1);
                    inputBuf = String.copyValueOf(id.toCharArray());
                }
                else {
                    terminal.writeText(0, 3, "ID: " + getLastInput(), 1);
                    terminal.writeText(0, 4, "PW: " + password, 1);
                    // Row 3 is ID entry and row 4 is password entry. inputRow decides both the
                    // drawing and which value Enter stores.
                    inputRow = 4;
                    inputBuf = String.copyValueOf(password.toCharArray());
                }
            }



            /* ------------------------------------------------------------------------
             * Input loop
             * ------------------------------------------------------------------------ */

            while (loggedOn == false) {
                // Redraw the entry field
                if (inputBuf.length() == 0) {
                    // Clear the entry field
                    terminal.writeField(4, inputRow, " ", 5, 4, inputRow, 1);
                }
                else {
                    if (inputRow == 4) {
                        // Process password line
                        if (inputBuf.length() < maxInput) {
                            terminal.writeField(4, inputRow, StringUtil.repeat('*', inputBuf.length()),
                                5, 4 + inputBuf.length(), inputRow, 1);
                        }
                        else {
                            // Past maxInput - 1 characters the field shows a fixed run of maxInput
                            // - 1 asterisks. The cursor is then held at column 3 + maxInput, which
                            // is 19 on a 20-column screen.
                            terminal.writeField(4, inputRow,
                                StringUtil.repeat('*', maxInput - 1),
                                5, 3 + maxInput, inputRow, 1);
                        }
                    }
                    else {
                        if (inputBuf.length() < maxInput) {
                            terminal.writeField(4, inputRow, inputBuf, 5,
                                4 + inputBuf.length(), inputRow, 1);
                        }
                        else {
                            // Long IDs scroll: only the last maxInput - 1 characters are shown, so
                            // the end being typed stays visible.
                            terminal.writeField(4, inputRow,
                                StringUtil.right(inputBuf, maxInput - 1),
                                5, 3 + maxInput, inputRow, 1);
                        }
                    }
                }



                // Handle input event
                ch = 0;
                // The timeout is reset before every read. A read that times out raises
                // SocketTimeoutException and ends the logon.
                terminal.setInputTimeout(timeoutSeconds * 1000);
                // Type 2 delivers a whole line, type 0 a single key and type 1 a mnemonic. Other
                // types are skipped.
                int type = terminal.getInputType();

                if (type == 2) {
                    // A whole line replaces the buffer and, with ch left at 0, submits the current
                    // field at once, even when empty.
                    inputBuf = terminal.readLine();
                }
                else if (type == 0) {
                    // Get a keypress
                    ch = terminal.readChar();

                    // Enter or line feed, or Tab on the ID row only, submits a non-empty buffer.
                    // Esc falls through, and other control keys are ignored.
                    if (Character.isISOControl(ch) == false) {
                        // Printable character
                        inputBuf += ch;
                        continue;
                    }
                    else if (ch == 8 || ch == 127) {
                        // Backspace
                        if (inputBuf.length() > 0) {
                            inputBuf = inputBuf.substring(0, inputBuf.length() - 1);
                        }
                        continue;
                    }
                    else if (ch == 13 || ch == 10 || (ch == 9 && inputRow == 3)) {
                        // Enter, or tab on the ID line, needs some input
                        if (inputBuf.length() <= 0) continue;
                    }
                    else if (ch != 27) {
                        // Other control characters are ignored
                        continue;
                    }
                }
                else if (type == 1) {
                    // Read a mnemonic
                    String mn = terminal.readLine();

                    // Hex and unicode mnemonics are expanded first, so a result of one character
                    // is typed into the field below.
                    if (mn.startsWith("[hex ") || mn.startsWith("[uni ")) {
                        // Expand hex and unicode mnemonics before processing
                        mn = EspUtility.processSubstitutions(mn, terminal.getSessionName().trim(),
                            terminal.getHostName(), terminal.getUserName(),
                            terminal.getPartitionName(), terminal.getLibraryName(),
                            terminal.getDeviceAlias(), logger, regexGroups);
                    }

                    // Both redraw the prompt from the stored ID and password, dropping any
                    // unsubmitted typing. Renegotiate first reads a second line of custom
                    // mnemonics and takes on the new screen size.
                    if (mn.equals("[renegotiate]") || mn.equals("[redisplay]")) {
                        if (mn.equals("[renegotiate]")) {
                            // Processed differently
                            String customMn = terminal.readLine();
                            processCustomMnemonics2(customMn);
                            deviceConfig.setTerminalHeight(terminal.getScreenHeight());
                            deviceConfig.setTerminalWidth(terminal.getScreenWidth());
                            terminal.setScreenSize(terminal.getScreenWidth(), terminal.getScreenHeight());
                        }

                        terminal.clearScreen();
                        terminal.writeText(0, 0, "TalteLor", 2);
                        terminal.writeText(0, 1, "SSH Logon", 2);

                        if (askId == true) {
                            inputRow = 3;
                            terminal.writeText(0, 3, "ID: " + id, 1);
                            inputBuf = String.copyValueOf(id.toCharArray());
                        }
                        else {
                            inputRow = 4;
                            terminal.writeText(0, 3, "ID: " + getLastInput(), 1);
                            terminal.writeText(0, 4, "PW: " + password, 1);
                            inputBuf = String.copyValueOf(password.toCharArray());
                        }

                        continue;
                    }
                    else if (mn.equals("[enter]")) {
                        // Interpret as enter
                        if (inputBuf.length() <= 0) continue;
                    }
                    else if (mn.equals("[device-exit]")) {
                        // Treat like esc
                        ch = 27;
                    }
                    else {
                        // Tile mnemonics are acted on. Anything not matched above is ignored, and
                        // every branch here loops back without submitting.
                        if (mn.startsWith("[tile_") == true) {
                            processCustomMnemonics2(mn);
                        }
                        else if (mn.length() == 1) {
                            // Treat like character
                            if (Character.isISOControl(mn.charAt(0)) == false) inputBuf += mn.charAt(0);
                        }
                        else if (mn.equals("[backspace]")) {
                            // Treat like backspace
                            if (inputBuf.length() > 0) inputBuf = inputBuf.substring(0, inputBuf.length() - 1);
                        }
                        continue;
                    }
                }
                else {
                    continue;
                }


                // Esc on the ID row ends without logon. On the password row it goes back to the ID
                // row only if an ID is being asked for.
                if (ch == 27) {
                    // Esc goes back to the ID line or gives up
                    if (inputRow == 3) {
                        break; // No goback mechanism at this point
                    }
                    else if (inputRow == 4) {
                        // Goback to id
                        if (askId == false) break;
                        inputRow = 3;
                    }
                }
                else if (inputRow >= 4) {
                    // Submitting on the password row completes the logon with whatever the buffer
                    // holds.
                    password = inputBuf;
                    loggedOn = true;
                    break;
                }
                else {
                    // Keep the ID and move to the next field
                    id = inputBuf;
                    inputRow++;

                    // When no password is asked for, a submitted ID completes the logon by itself.
                    if (askPw == false) {
                        loggedOn = true;
                        break;
                    }
                }
            }


            // If successful logon, pass on the ID and password
            if (loggedOn == true) {
                // The ID is handed on through the status text and the password through the message
                // text.
                if (askId == true) setStatusText(id);
                if (askPw == true) setMessageText(password);
            }
        } catch (SocketTimeoutException e) {
            logger.send_to_log("TalteLorVTACLSession " +
                "SocketTimeoutException in processSSHLogon: " + e);

            // The inactivity message and alert are issued only when a timeout is configured.
            if (timeoutSeconds > 0) {
                logger.send_to_log("Session for " + terminal.getSessionName() +
                    " has encountered an inactivity timeout of " + timeoutSeconds +
                    " seconds. This session is being terminated by TalteLor due to inactivity.");

                logger.alert_write("warning", "The session for " + terminal.getSessionName() +
                    " has been terminated by TalteLor due to inactivity.",
                    "The session encountered an inactivity timeout of " + timeoutSeconds +
                    " seconds and the session has been terminated.");
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLSession: Exception in " +
                "processSSHLogon() - " + e);
        }

        // False after Esc, a timeout or any exception. True once the values were taken from the
        // script or entered.
        return loggedOn;
    }

    private boolean runStartupScript()
    {
        /* --------------------------------------------------------------------
         * Run any startup script defined in the device config or the settings
         * -------------------------------------------------------------------- */
	
    	if (terminal.isInputLocked() == true) return false;

    	// Nothing runs while input is locked, and the caller sees false as if no script existed.
    	String startupScript = "";
        boolean processedScript = false;
        
        if ((startupScript = deviceConfig.getStartupScriptVt()) != null && startupScript.length() > 0) {
            parseScript2(startupScript);
            processedScript = true;
        }

        // The settings script is used only when the device config has no VT startup script, so at
        // most one script runs.
        if (processedScript == false) {
            if ((startupScript = settings.getStartupScript()) != null && startupScript.length() > 0) {
                parseScript2(startupScript);
                processedScript = true;
            }
        }

        return processedScript;
    }

    private void parseScript2(String script)
    {
    	/* -------------------------------------------------------------------------------------
         * Processes VT script data, using the delimiters "[delay]" and "[long_delay]"
         * as commands to wait between segments.
         * The delimiters are stripped out of the transmitted data.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        try {
        	// Substitutions and macros are resolved before splitting, so delay tags they produce
        	// are honoured too.
        	script = EspUtility.processSubstitutions(script, terminal.getSessionName().trim(),
                    terminal.getHostName(), terminal.getUserName(), terminal.getPartitionName(),
                    terminal.getLibraryName(), terminal.getDeviceAlias(), logger,
                    regexGroups);
            
            script = terminal.resolveMacros(script);
            
        	logger.send_to_log("parseScript() is processing VT script '" + script + "'");
            int delimiter = -1;
            int delay = 0;
            String segment = "";
            
            // Searching for "delay]" matches both "[delay]" and "[long_delay]" at once. The text
            // before it shows which tag it was. For example, "abc[delay]def" finds index 4, sends
            // "abc", waits 100 ms and leaves "def".
            do {
                // Detect the [delay] delimiter, if any
                delimiter = script.indexOf("delay]");

                // The match is at index 1 or later whenever a "[" comes before "delay]", so a tag
                // at the very start of the script still gets split off.
                if (delimiter >= 1) {
                    segment = StringUtil.left(script, delimiter);
                    if (segment.length() >= 1) {
                        // If "delay]" follows neither "[" nor "[long_", the text up to the match
                        // is sent as it is and the last delay value is reused (0 on the first
                        // pass).
                        if (segment.endsWith("[") == true) {
                            delay = 100;
                            segment = StringUtil.left(script, delimiter - 1);
                        }
                        else if (segment.endsWith("[long_") == true) {
                            delay = 1000;
                            segment = StringUtil.left(script, delimiter - 6);
                        }
                    }

                    // This always removes 6 characters past the match. For "[delay]" that drops 7
                    // characters from the start of the match's segment, and for "[long_delay]" it
                    // drops 12.
                    script = StringUtil.right(script, script.length() - delimiter - 6);

                    if (segment.length() > 0) {
                        logger.send_to_log("parseScript() is sending VT script segment '" +
                            segment + "' to host.");

                        // Input types 2 and 4 send the data as scan codes, and every other type
                        // sends it as keystrokes. The same rule is used in parseVoiceScript2.
                        if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                            // Send standard ascii segment
                        	presentationSpace.sendKeys(segment);
                        }
                        else {
                            // Send scan code segment
                        	presentationSpace.sendScan(segment);
                        }

                        terminal.advanceCursor(1);
                    }

                    logger.send_to_log("parseScript() is waiting " + delay +
                        " milliseconds");

                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                    }

                    // The cursor is advanced after every delay, including a delay with no segment
                    // sent before it.
                    terminal.advanceCursor(1);
                }
            }
            while (delimiter >= 1);

            if (script.length() > 0) {
                // Send rest of script
                logger.send_to_log("parseScript() is sending VT script '" + script +
                    "' to host.");

                if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                    // Send standard ascii script
                	presentationSpace.sendKeys(script);
                }
                else {
                    // Send scan code script
                	presentationSpace.sendScan(script);
                }

                terminal.advanceCursor(1);
            }
        }
        catch (Exception e) {
            // Any exception stops the rest of the script and raises a warning alert that includes
            // the script text.
            logger.system_out_write("TalteLorVTACLSession Exception in parseScript(): " + e);
            logger.alert_write("warning", "Parse Script Error",
                "Probable syntax error in Script for VT Host '" + script + "'");
        }
    }

    /**
     * Sends the script to the host piece by piece, splitting only on "[delay]" and pausing a fixed
     * 100 ms after each piece. Text after the last "[delay]" is not sent unless it ends with a
     * force tag; otherwise it is returned. The return in the finally block replaces every other
     * return value and any exception. The caller therefore always gets the current value of
     * script: the whole remainder when deferred, "" after a force, or the unsent tail.
     */
    protected String parseVoiceScript2(String script, boolean passOnDelay)
    {
    	/* ------------------------------------------------------------------------------------
         * Send script data to the presentation space, processing any imbedded [delay] tags
         * while sending the data.<br>
         * <br>
         * If the special tag [defer_recognition] is found at the start of the script,
         * the data is returned for later processing.<br>
         * <br>
         * If the special tag [force_recognition] or [force_reformat] appears at the end of the
         * data, the data before it is sent to the host and then the current presentation space
         * is processed or reformatted, respectively, and an empty string is returned.<br>
         * <br>
         * Otherwise the remaining script is returned.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        try {
            logger.send_to_log("parseVoiceScript() is processing script '" + script +
                "'");
            int delimiter = -1;
            String remainingText = "";
            String segment = "";
            int delay = 100;
            boolean processing = true;
            boolean sentData = false;

            do {
                // This is checked on every pass, so "[defer_recognition]" right after a "[delay]"
                // also defers. Only the text still unsent is returned in that case.
                if (script.startsWith("[defer_recognition]") == true) {
                    // Return the data for later processing
                    logger.send_to_log("parseVoiceScript() is deferring recognition " +
                        "to next PS Event.");
                    remainingText = script;
                    return remainingText;
                }

                processing = false;

                // Detect the [delay] delimiter, if any
                delimiter = script.indexOf("[delay]");

                if (delimiter >= 0) {
                    // Send segment to host before the delay
                    processing = true;
                    segment = StringUtil.left(script, delimiter);
                    // Drops the segment plus the 7 characters of "[delay]". For example,
                    // "ab[delay]cd" gives segment "ab" and script "cd".
                    script = StringUtil.right(script, script.length() - delimiter - 7);

                    if (segment.length() > 0) {
                        logger.send_to_log("parseVoiceScript() is sending script segment '" +
                            segment + "' to host.");

                        if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                            // Send standard ascii segment
                        	presentationSpace.sendKeys(segment);
                        }
                        else {
                            // Send scan code segment
                        	presentationSpace.sendScan(segment);
                        }
                    }

                    // Just wait default 100ms. between delays
                    logger.send_to_log("parseVoiceScript() is waiting " + delay +
                        " milliseconds.");

                    try {
                        Thread.sleep(delay);
                    }
                    catch (Exception e) {
                    }
                }
            }
            while (processing == true);

            // Only a force tag at the very end triggers this. indexOf finds the first
            // "[force_recognition]", so text after it is dropped.
            if (script.endsWith("[force_recognition]") == true ||
                script.endsWith("[force_reformat]") == true) {
                // Force new objects to be detected in current screen after sending any data
                boolean reformat = false;

                delimiter = script.indexOf("[force_recognition]");

                if (delimiter >= 0) {
                    // Format regular screen recognition
                    logger.send_to_log("parseVoiceScript() is processing a " +
                        "[force_recognition]");
                    segment = StringUtil.left(script, delimiter);
                }
                else {
                    // Format alternate screen recognition
                    logger.send_to_log("parseVoiceScript() is processing a " +
                        "[force_reformat]");
                    delimiter = script.indexOf("[force_reformat]");
                    reformat = true;
                    segment = StringUtil.left(script, delimiter);
                }

                // Clearing script here is what makes the finally block return "" after a forced
                // recognition or reformat.
                script = "";

                if (segment.length() > 0) {
                    // Send segment to host before the force
                    logger.send_to_log("parseVoiceScript() is sending script segment '" +
                        segment + "' to host before the force.");

                    if (terminal.getInputType() != 2 && terminal.getInputType() != 4) {
                        // Send standard ascii segment
                    	presentationSpace.sendKeys(segment);
                    }
                    else {
                        // Send scan code segment
                    	presentationSpace.sendScan(segment);
                    }

                    sentData = true;
                }

                // Just wait a bit to let any previous script settle if needed
                if (sentData) {
                    logger.send_to_log("parseVoiceScript() is waiting 100ms. " +
                        "for previous script to settle.");
                    // The pause happens only when a segment was actually sent just before the
                    // force.
                    pause(100L);
                }

                // Run regular screen recognition before continuing
                logger.send_to_log("parseVoiceScript() is forcing screen recognition " +
                    "and ending.");
                psListener.processForcedRecognition(reformat);
                remainingText = script;
            }

            return remainingText;
        }
        catch (Exception e) {
            logger.system_out_write("TalteLorVTACLSession Exception in " +
                "parseVoiceScript(): " + e);
        }
        finally {
            // Whatever is left of the script is always returned
            return script;
        }
    }

    /**
     * The keyboard map is chosen in this order: the device group alternate, then the telnet host
     * alternate, then the original device info. If none loads, the last map is kept. Tap spots
     * from the session settings are reloaded in every case.
     */
    protected void reloadKeyboard(String deviceInfo)
    {
        boolean tempLoaded = false;

        if (deviceConfig.isAlternateKeyboardFound(deviceInfo, "VT-SMARTTE")) {
            logger.send_to_log("Reload Keyboard: Trying Device Group Alternate Device " +
                "Info...");

            keyboardMap.loadKeys(deviceConfig.getAlternateKeyboard2(),
                deviceConfig.getAlternateKeyboardName());

            tempLoaded = keyboardMap.isAutoLoad();

            if (tempLoaded == false) {
                logger.send_to_log("Reload Keyboard: Device Group Alternate Keyboard " +
                    "Map Not Found.");
            }
        }
        else if (settings.selectAlternateKeyboard(deviceInfo, "VT-SMARTTE") == true) {
            // This is tried only when no device group alternate matched. isAutoLoad reports
            // whether a map was actually loaded.
            logger.send_to_log("Reload Keyboard: Trying Telnet Host Alternate Device " +
                "Info...");

            keyboardMap.loadKeys(settings.getAlternateDevice(),
                settings.getAlternateEmulation());

            tempLoaded = keyboardMap.isAutoLoad();

            if (tempLoaded == false) {
                logger.send_to_log("Reload Keyboard: Telnet Host Alternate Keyboard " +
                    "Map Not Found.");
            }
        }

        if (tempLoaded == false) {
            logger.send_to_log("Reload Keyboard: Trying Original Device Info...");
            keyboardMap.loadKeys(deviceInfo, "VT-SMARTTE");

            if (keyboardMap.isAutoLoad() == false) {
                logger.send_to_log("Reload Keyboard: Original Info Keyboard Map " +
                    "No Longer Exists. Retaining Last Keyboard Map.");
            }
        }

        // Load the tap spots from the session settings
        keyboardMap.loadTapSpots(settings.getTapSpots(), "VT-SMARTTE");
    }

    protected void reloadCurrentKeyboard()
    {
    	reloadKeyboard(terminal.getDeviceAlias());
    }

    protected void resendFullScreen2(boolean realScreenStart, boolean newDevice,
        boolean recheck)
    {
    	/* -------------------------------------------------------------------------------------
         * Re-Process the current screen, unless a scanner, keyboard or tap spot test
         * is running.<br>
         * <br>
         * ------------------------------------------------------------------------------------- */

        // Send a full screen refresh update
        logger.send_to_log("resendFullScreen() is raising thisPSListener." +
            "refreshCurrentScreen(thisPS)");

        // Nothing is refreshed while no screen listener is set.
        if (psListener != null) {
            deviceConfig.setTerminalHeight(terminal.getScreenHeight());
            deviceConfig.setTerminalWidth(terminal.getScreenWidth());
            psListener.setEchoMode(terminal.isEchoAllowed() &&
                    deviceConfig.isAllowColor());
            psListener.setSuspended(terminal.isSuspendRequested());

            // Size, echo and suspend state are updated first. Then connected, inKeyboardTest and
            // discardOutput are checked in that order, and the first one set runs its test instead
            // of a screen refresh.
            if (connected == true) {
                runScannerTest2();
                return;
            }
            else if (inKeyboardTest == true) {
                runKeyboardTest();
                return;
            }
            else if (discardOutput == true) {
                runTapSpotTest2();
                return;
            }

            // A real screen start clears recognition before the screen is refreshed again.
            if (realScreenStart == true) {
                // Reset the screen recognition
            	psListener.resetRecognition();
            }

            // With an active field, only the field data is refreshed and the recognition entries
            // are kept.
            if (psListener.hasActiveField() == true) {
                // Refresh the field data without clearing the recognition entries
            	psListener.refreshDisplay(newDevice);
                psListener.refreshCurrentScreen(presentationSpace);
            }
            else {
                this.terminal.setScreenSize(psListener.getLength(),
                    psListener.getColumns());
                logger.send_to_log("----------------------------------------------------");
                logger.send_to_log("resendFullScreen() is refreshing the current screen.");

                // Enable receiver and send full screen to the device
                psListener.setBufferEnabled(true);
                // The buffer is enabled before the refresh so the full screen reaches the device.
                // The OIA line follows it.
                psListener.refreshCurrentScreen(presentationSpace);
                psListener.refreshOIALine(oiaListener);
            }
        }
    }
}
