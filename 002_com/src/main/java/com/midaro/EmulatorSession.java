package com.midaro;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;
import com.ibm.eNetwork.ECL.vt.DSVT;
import com.beldara.agent.Reporter;
import java.util.ArrayList;
import java.util.Locale;

public final class EmulatorSession {
    private boolean busy = false;
    private EspLinkDevice radioLink;
    private DeviceSession connectionDialog;
    private HostConfig host;
    private EspLinkKeyboard connectionType;
    private EclOiaStatusListener oIAStatusDialog;
    private ECLPS ps1;
    private ReformatListener reformatListener1;
    private int retryCount2 =               0;
    private ECLSession ecl2;
    private String sessionId =              "";
    private String espServer =              "";
    private DSVT dsVT =                     null;
    private TalteLorLogger logger;
    private boolean extendedWait =          false;
    private boolean running =               false;
    private boolean alternateMode =         false;
    private boolean fullScreenMode =        false;
    private boolean closing2 =              false;
    private boolean fieldsChanged =         false;
    private boolean browserSession =        false;
    private boolean quiet =                 false;
    private boolean confirmed =             false;
    private boolean closing =               false;
    private ArrayList macroList;
    private boolean paused =                false;
    private boolean ready =                 false;
    private long lastPsInfoTime =           0;
    private long lastActivityTime =         0;
    private long lastHostConnectionTime =   0;
    protected static final int MAX_RETRIES = 3;
    private boolean initialized =           false;
    private String currentProgram =         "";
    private String lastCommand =            "";
    private boolean closed =                false;

    /**
     * Runs ecl2.connect() on its own named thread, then polls every 20 ms until the session is
     * comm ready, comm is no longer started, or requestStop() is called. isStarted() is true only
     * while run() is in progress.
     */
    private class StartupThread extends Thread {
        private boolean started = false;
        private boolean stopRequested = false;

        public StartupThread() {
            super("Brightpath Session Startup");
        }

        @Override
        public void run() {
            logger.send_to_log("BrightpathSessionStartup() running...");
            started = true;

            ecl2.connect();

            logger.send_to_log("BrightpathSessionStartup() connect() has completed, waiting for ready or not started...");

            // Poll until the session is ready, is no longer starting, or a stop was requested
            while (true) {
                try {
                    // The sleep comes before the checks, so at least one 20 ms wait happens even
                    // if the session is already ready; an interrupt is swallowed and does not end
                    // the loop.
                    Thread.sleep(20);
                }
                catch (Exception ignored) {}

                if (stopRequested) {
                    break;
                }
                if (ecl2.IsCommReady()) {
                    break;
                }
                if (!ecl2.IsCommStarted()) {
                    break;
                }
            }

            logger.send_to_log("BrightpathSessionStartup() complete. Started=" + ecl2.IsCommStarted() + ", Ready=" + ecl2.IsCommReady());
            // Cleared whatever the outcome, so isStarted() also goes false after a failed or
            // stopped startup.
            started = false;
        }

        public boolean isStarted() {
            return started;
        }

        public void requestStop() {
            stopRequested = true;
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
            if (connectionDialog.getInputMode() == 2) {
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
                Double doubleValue = new Double(StringUtils.left(sequence, index));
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
        if (reformatListener1.getFieldMapper().hasClearFieldOption()) {
            if (!reformatListener1.getFieldMapper().getClearFieldOption().equals("*HOSTENTRY")) {
                return reformatListener1.getFieldMapper().getClearFieldOption().equals("*YES");
            }
        }

        return host.isClearField();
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
        return (connectionType.isAutoLoad());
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
        return connectionType.isCaseSensitive() && host.getTapNumbers().equals("default")
                || host.getTapNumbers().equals("true");
    }

    protected boolean isFieldsChanged() {
        return this.fieldsChanged;
    }

    protected boolean isInhibited() {
        return this.browserSession;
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
        int row = this.connectionDialog.getTapRow();
        int col = this.connectionDialog.getTapCol();

        // Tap row and column are 1-based, so values below 1 mean there is no usable tap.
        if (col < 1) {
            return "";
        }
        if (row < 1) {
            return "";
        }
        if (col > this.radioLink.getTerminalHeight()) {
            return "";
        }
        if (row > this.radioLink.getTerminalWidth()) {
            return "";
        }

        String sequence = "";
        String delimiters = this.connectionType.getSeparators();

        // Without separators no word boundary can be found, so taps are ignored.
        if (delimiters.trim().length() == 0) {
            return "";
        }

        char[] charactersArray = getScreenChars();
        ECLFieldList screenFieldList = getScreenFields();

        // Convert the tapped position to host screen coordinates
        row = this.reformatListener1.getStartRow() + row;
        col = this.reformatListener1.getStartCol() + col;

        if (col < 1) {
            return "";
        }
        if (row < 1) {
            return "";
        }
        if (col > this.reformatListener1.getEmulationType()) {
            return "";
        }
        if (row > this.reformatListener1.getCols()) {
            return "";
        }

        int startIndex = 0, endIndex = 0;
        try {
            // ConvertRowColToPos returns a 1-based position, so subtracting 1 gives the index into
            // charactersArray; fieldAtPosition below gets the 1-based value back as startIndex +
            // 1.
            startIndex = this.ps1.ConvertRowColToPos(col, row) - 1;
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
        if (host.getEmulation().equals("5250") || host.getEmulation().equals("3270")) {
            ECLField fld = this.reformatListener1.fieldAtPosition(screenFieldList, startIndex + 1);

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
        String mnemonic = this.reformatListener1.getFieldMapper().lookupTapSpot(word.toUpperCase(Locale.US));

        if (mnemonic.length() == 0) {
            mnemonic = this.connectionType.translateTapSpot(word);
        }

        // The tapped 'word' may be a number to send as a value
        if (mnemonic.length() == 0 && isNumericField()) {
            try {
                mnemonic = Integer.toString(Integer.parseInt(word));

                if (Integer.parseInt(mnemonic) > this.getMaxFieldLength()) {
                    return "";
                }

                if (host.getEmulation().equals("5250") ||
                    host.getEmulation().equals("3270")) {
                    if (this.connectionType.getPad().length() > 0) {
                        // Is length of number less than input fields length?
                        if (mnemonic.length() < this.reformatListener1.getInputLength(this.ps1, false)) {
                            mnemonic += this.connectionType.getPad();
                        }
                    }
                }
            } catch (Exception ignored) {}
        }

        // Even an empty mnemonic still passes through processSessionApi and translateMnemonic.
        mnemonic = com.midaro.EspUtility.processSessionApi(mnemonic,
                                                                                this.connectionDialog.getTerminalName()
                                                                                    .trim(),
                                                                                this.connectionDialog.getDeviceType(),
                                                                                this.connectionDialog.getDeviceModel(),
                                                                                this.connectionDialog.getDeviceSerial(),
                                                                                this.connectionDialog.getMacAddress(),
                                                                                this.connectionDialog.getDeviceName(),
                                                                                this.logger, macroList);
        return this.connectionDialog.translateMnemonic(mnemonic);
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
                if (this.reformatListener1.hasReformattedFields()) {
                    return customMnemonic;
                }

                if (this.reformatListener1.moveToFieldStart(this.ps1)) {
                    pause(100);
                    return "";
                }

                return customMnemonic;
            }


            if (customMnemonic.equals("[char backspace]")) {
                if (this.reformatListener1.hasReformattedFields()) {
                    return customMnemonic;
                }

                // After moving back into the previous input position, "[delete]" removes the
                // character now under the cursor; if the move fails, a plain "[backspace]" is sent
                // instead.
                if (this.reformatListener1.moveToPreviousInput(this.ps1)) {
                    return "[delete]";
                }
                else {
                    return "[backspace]";
                }
            }

            if (customMnemonic.equals("[char ndbackspace]")) {
                if (this.reformatListener1.hasReformattedFields()) {
                    return customMnemonic;
                }

                // Moves back without deleting: "" when the cursor was moved here, "[left]"
                // otherwise.
                if (this.reformatListener1.moveToPreviousInput(this.ps1)) {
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
                    if (!this.connectionDialog.isEndReported()) {
                        Reporter.getInstance()
                            .sendTelnetEnd(this.connectionDialog.getSessionId(),
                                           this.connectionDialog.getDeviceId(),
                                           "Brightpath Menu Timeout");
                        Reporter.getInstance()
                            .sendSessionEnd(this.connectionDialog.getSessionId(),
                                            this.connectionDialog.getDeviceId(),
                                            this.connectionDialog.getDeviceName(),
                                            "Brightpath Menu Timeout");
                        this.connectionDialog.setEndReported(true);
                    }
                    return "{RESET}";
                }

                return "";
            }


            if (customMnemonic.equals("[call1]")) {
                callProgram4(1);
                return "";
            }
            if (customMnemonic.equals("[call2]")) {
                callProgram4(2);
                return "";
            }
            if (customMnemonic.equals("[call3]")) {
                callProgram4(3);
                return "";
            }
            if (customMnemonic.equals("[redisplay]")) {
                logger.send_to_log("-----------------------------------------------------------------------------");
                logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] for Session ID " + this.connectionDialog.getSessionId() + ".");

                this.reformatListener1.refreshCurrentScreen(this.ps1);
                this.reformatListener1.refreshOiaLine(this.oIAStatusDialog);
                return "";
            }


            if (customMnemonic.equals("[echo_test]")) {
                this.connectionDialog.sendDeviceCommand("05"); //Echo Test
                return "";
            }
            if (customMnemonic.equals("[radio_stats]")) {
                this.connectionDialog.sendDeviceCommand("06"); // Radio Stats Popup
                return "";
            }

            if (customMnemonic.equals("[disconnect_device]")) {
                this.connectionDialog.sendDeviceCommand("07"); // Disconnect Device
                return "";
            }

            if (customMnemonic.equals("[tts_repeat]")) {
                this.connectionDialog.sendDeviceCommand("14"); //Repeat Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_louder]")) {
                this.connectionDialog.sendDeviceCommand("15"); //Louder Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_softer]")) {
                this.connectionDialog.sendDeviceCommand("16"); //Softer Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_faster]")) {
                this.connectionDialog.sendDeviceCommand("17"); //Faster Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_slower]")) {
                this.connectionDialog.sendDeviceCommand("18"); //Slower Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_higher]")) {
                this.connectionDialog.sendDeviceCommand("19"); //Higher Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_lower]")) {
                this.connectionDialog.sendDeviceCommand("20"); //Lower Text to Speech
                return "";
            }
            if (customMnemonic.equals("[tts_reset]")) {
                this.connectionDialog.sendDeviceCommand("21"); //Reset Text to Speech
                return "";
            }

            if (customMnemonic.equals("[force_recognition]") || customMnemonic.equals("[force_reformat]")) {
                this.reformatListener1.processForcedRecognition(customMnemonic.equals("[force_reformat]"));
                return "";
            }



            // Both mnemonics disconnect and rebuild the session; only "[reconnect]" also runs
            // processReconnectAction4(). Nothing is rebuilt if disconnectHost fails or in
            // full-screen, alternate or closing2 mode, and "" is always returned.
            if (customMnemonic.equals("[renegotiate]") || customMnemonic.equals("[reconnect]")) {
                logger.send_to_log("processCustomMnemonics() has processed a " + customMnemonic + " mnemonic for Session ID " +
                                   this.connectionDialog.getSessionId() + ".");

                if (this.connectionDialog.disconnectHost(true)) { // Disconnect the session ...
                    this.connectionDialog.restoreSettings();

                    // Log the re-connection ...
                    Reporter.getInstance()
                        .sendDeviceDetails(this.connectionDialog.getDeviceId(),
                                           this.connectionDialog.getDeviceName(),
                                           this.connectionDialog.getMacAddress(),
                                           this.connectionDialog.getDeviceModel(),
                                           this.connectionDialog.getTerminalName(),
                                           this.connectionDialog.getDeviceAddress()
                                               .getHostAddress(),
                                           this.connectionDialog.getClientVersion(),
                                           this.connectionDialog.getHostName(),
                                           this.connectionDialog.getHostPort(),
                                           Long.toString(this.connectionDialog
                                                             .getConnectTime()), this
                                                                         .connectionDialog.getSessionId(), this.connectionDialog.getConnectionInfo());
                    this.connectionDialog.resetTerminal();
                    // The screen reformat is cleared before processGuiSetup() and the full-screen
                    // resend below.
                    this.reformatListener1.setScreenReformat((ReformatEngine.ScreenReformat) null);

                    // Rebuild the session ...
                    if (!this.fullScreenMode &&
                        !this.alternateMode &&
                        !this.closing2) {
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
                this.connectionDialog.sendDeviceCommand("11"); //Soft Trigger
                return "";
            }

            if (customMnemonic.equals("[screen_print]") || customMnemonic.equals("[screen_dump]")) {
                // "[screen_print]" and "[screen_dump]" differ only in the flag passed to
                // getScreenPrint. The header carries screenContents.length, so it must describe
                // the same array that sendScreenData sends next, with the trailer last.
                char[] screenContents = getScreenPrint(customMnemonic.equals("[screen_dump]")).toCharArray();

                this.connectionDialog.sendScreenHeader(radioLink.getPrintMode(), radioLink.getPrintDensity(), radioLink.getPrintWidth(),
                                        radioLink.getPrintHeight(), radioLink.getPrintOrientation(), radioLink.getPrintFont(),
                                        radioLink.getCodePage(), '0', radioLink.getPrintCopies(), false,
                                        screenContents.length);
                this.connectionDialog.sendScreenData(screenContents, radioLink.getCodePage(), false);
                this.connectionDialog.sendTrailer("", "");

                logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[save_logs]")) {
                // Nothing is saved when the main logger is disabled, even if the device or host
                // logger is enabled.
                if (logger.isLogEnabled()) {
                    this.reformatListener1.showPopupMessage("Saving log files...");
                    dumpScreen(true);
                    logger.saveSnapShot(this.connectionDialog.getSessionId());

                    this.connectionDialog.delay(50);

                    if (this.connectionDialog.getDeviceLogger().isLogEnabled()) {
                        this.connectionDialog.getDeviceLogger().saveSnapShot(this.connectionDialog.getSessionId());
                    }

                    this.connectionDialog.delay(50);

                    if (this.connectionDialog.getHostLogger().isLogEnabled()) {
                        this.connectionDialog.getHostLogger().saveSnapShot(this.connectionDialog.getSessionId());
                    }
                    this.reformatListener1.showPopupMessage("Log files saved...");
                }

                return "";
            }

            if (customMnemonic.equals("[screen_map]")) {

                this.reformatListener1.showPopupMessage("Saving screen map...");
                this.connectionDialog.delay(50);
                updateScreenMapConfig();

                this.reformatListener1.showPopupMessage("Screen map saved...");
                return "";
            }


            if (customMnemonic.equals("[keyboard_qwerty]")) {
                this.connectionDialog.sendDeviceCommand("33"); //Keyboard QWERTY
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_numsym]")) {
                this.connectionDialog.sendDeviceCommand("34"); //Keyboard Num Sym
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_numpad]")) {
                this.connectionDialog.sendDeviceCommand("35"); //Keyboard Numpad
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
                return "";
            }

            if (customMnemonic.equals("[keyboard_fkeys]")) {
                this.connectionDialog.sendDeviceCommand("36"); //Keyboard Function Keys

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");

                return "";
            }

            if (customMnemonic.equals("[keyboard_ctrl]")) {
                this.connectionDialog.sendDeviceCommand("37"); //Keyboard Control Keys

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");

                return "";
            }

            if (customMnemonic.equals("[keyboard_cycle]")) {
                this.connectionDialog.sendDeviceCommand("38"); //Cycle Keyboard Layout

                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");

                return "";
            }


            if (customMnemonic.equals("[smartmenu]")) {
                this.connectionDialog.sendDeviceCommand("29"); // Show or Hide SmartMenu
                logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
                return "";
            }

            // tile support
            if (customMnemonic.equals("[tile_show]")) {
                this.connectionDialog.sendDeviceCommand("30"); // Display the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_hide]")) {
                this.connectionDialog.sendDeviceCommand("31"); // Hide the current Tile
                logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[tile_toggle]")) {
                this.connectionDialog.sendDeviceCommand("32"); // Show or Hide the current Tile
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
                    this.handleMnemonic("global", scriptName);
                }

                return "";
            }

            if (customMnemonic.equals("[menu_show]")) {
                this.connectionDialog.sendDeviceCommand("39"); // Display the current Menu
                logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
                return "";
            }
            if (customMnemonic.equals("[menu_hide]")) {
                this.connectionDialog.sendDeviceCommand("40"); // Hide the current Menu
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
            this.reformatListener1.scrollUp(this.reformatListener1.getEmulationType());
            return 1;
        }

        if (seq.equals("[device-fullleft]")) {
            this.reformatListener1.scrollLeft(this.reformatListener1.getCols());
            return 1;
        }
        if (seq.equals("[device-fullright]")) {
            this.reformatListener1.scrollRight(this.reformatListener1.getCols());
            return 1;
        }
        if (seq.equals("[device-fulldown]")) {
            this.reformatListener1.scrollDown(this.reformatListener1.getEmulationType());
            return 1;
        }
        if (seq.equals("[device-pageup]")) {
            this.reformatListener1.scrollUp(this.radioLink.getTerminalHeight());
            return 1;
        }
        if (seq.equals("[device-pageleft]")) {
            this.reformatListener1.scrollLeft(this.radioLink.getTerminalWidth());
            return 1;
        }
        if (seq.equals("[device-pageright]")) {
            this.reformatListener1.scrollRight(this.radioLink.getTerminalWidth());
            return 1;
        }
        if (seq.equals("[device-pagedown]")) {
            this.reformatListener1.scrollDown(this.radioLink.getTerminalHeight());
            return 1;
        }
        if (seq.equals("[device-up]")) {
            this.reformatListener1.scrollUp(1);
            return 1;
        }
        if (seq.equals("[device-left]")) {
            this.reformatListener1.scrollLeft(1);
            return 1;
        }
        if (seq.equals("[device-right]")) {
            this.reformatListener1.scrollRight(1);
            return 1;
        }
        if (seq.equals("[device-down]")) {
            this.reformatListener1.scrollDown(1);
            return 1;
        }
        if (seq.equals("[device-followcursor]")) {
            // The host API stays available only for a session that is not shared; a shared session
            // instead moves the window to the current cursor.
            this.reformatListener1.setHostApiAvailable(!this.reformatListener1.isSharedSession());

            if (this.reformatListener1.isSharedSession()) {
                this.reformatListener1.correctWindowPosition4(this.ps1, ps1.GetCursorRow(),
                                                                   ps1.GetCursorCol());
            }

            return 1;
        }


        if (seq.startsWith("[showpage") && seq.endsWith("]")) {
            if (this.reformatListener1.hasReformattedFields()) {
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

                        if (!this.reformatListener1.showReformattedPage(p)) {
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
}
