package com.midaro;

import com.beldara.agent.Reporter;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.TCLSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class TaclSession {

    static final String COPYRIGHT = "(c) Copyright 2001-2024 Acmelink Systems. All rights reserved.";
    /**
     * Sets both the input buffer size and the largest number of bytes sent in a single device
     * write.
     */
    private static int CONFIG_PATH = 450;               //..Image upload chunk size
    private DeviceSession session;              //..Device Interface
    private EspLinkDevice device;
    private SmartTileLoader commListener;
    private RecognitionProcessor psListener;
    private TCLPS tclPs;              //..TCL PS Object
    private TCLSession tclSession;            //..TCL Session Object
    private HostSettings settings;
    private TalteLorLogger logger;
    private boolean isPaused = false;
    private boolean hostConnected = false;
    private boolean isWaiting = false;
    private boolean inputReady = false;
    private ArrayList regexGroups;                      //..Groups
    private long lastActivity = 0;
    private long startTime = 0;
    private EspLinkKeyboard keyMapper;
    private String deviceName2;
    private int retryCount = 0;

    private boolean connecting = false;

    private TclOiaStatusListener oiaListener;            //..OIA Listener
    private int pendingCount = 0;
    protected static final int BUFFER_SPAN = 2;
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
        if (((tmpRow = session.getCursorRow()) < 1) || ((tmpCol = session.getCursorCol()) < 1) || (tmpRow > device.getScreenRows()) || (tmpCol > device.getScreenCols())) {
            return "";                                      //..Cursor is invalid
        }

        if ((tmpEnd = keyMapper.getHotSpotDelimiters()).trim().length() == 0) {
            return "";                                      //..No delimiters
        }
        espData2 = getPSChars();
        wFields = getPSFields();
        // The cursor is first checked against the visible device window, then shifted by the
        // scroll offsets into the full host screen and checked again. Cursor row 3 with a row
        // offset of 10 lands on host row 13.
        tmpRow += psListener.getRowOffset();
        tmpCol += psListener.getColOffset();
        if ((tmpRow < 1) || (tmpCol < 1) || (tmpRow > psListener.getTotalRows()) || (tmpCol > psListener.getTotalCols())) {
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
        if (psListener.findField(wFields, b + 1) != null) //..Cursor is on a field.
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
            if (tmpEnd.indexOf(espData2[c]) >= 0) {
                // b moves to the closing delimiter, so the word runs from a up to but not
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
        lookup = psListener.getScreenMapper().lookup(assistWord.toUpperCase(Locale.US));
        if (lookup.length() == 0) //..Not a lookup for words
        {
            // The keyboard tap-spot table is only consulted when the screen map gave no match.
            lookup = keyMapper.translateTapSpot(assistWord);
        }
        if ((lookup.length() == 0) && isNumericLookup()) {
            try {
                // Parsing and printing again drops leading zeros, so "007" becomes "7". A word
                // that is not a number leaves the lookup empty because the exception is ignored.
                lookup = Integer.toString(Integer.parseInt(assistWord));
                if (Integer.parseInt(lookup) > getMaxLookupValue()) {
                    return ""; //..too high
                }
                // The suffix is only added when the value is shorter than the input field, so it
                // is not appended to a value that already fills the field.
                if ((keyMapper.getHotSpotSuffix().length() > 0) && (lookup.length() < psListener.getInputFieldLength(tclPs, false))) {
                    lookup = lookup + keyMapper.getHotSpotSuffix();
                }
            }
            catch (Exception excp_var) {
            }
        }
        // Device and user substitutions and the regex groups are applied to the final value, and
        // the session translation list is applied after that.
        hotSpot = EspUtility.processSubstitutions(lookup, session.getDeviceId().trim(), session.getDeviceType(),
                session.getDeviceModel(), session.getDeviceVersion(), session.getUserName(), session.getSessionName(), logger, regexGroups);
        return session.translateValue(hotSpot);                 //..Translation List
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
                if (showEspMenu2() == -2) {
                    // This guard makes sure the telnet-end and session-end reports go out only
                    // once per session.
                    if (!session.isSessionEnded()) {
                        Reporter.getInstance().sendTelnetEnd(session.getSessionId(), session.getConnectionId(),
                                "Acmelink Menu Timeout");
                        Reporter.getInstance().sendSessionEnd(session.getSessionId(), session.getConnectionId(),
                                session.getSessionName(), "Acmelink Menu Timeout");
                        session.setSessionEnded(true);
                    }
                    return "{RESET}";                     //..Found it
                } else {
                    return "";                              //..Found it
                }
            }
            if (keyword.equals("[call1]")) {
                callProgram3(1);
                return "";                              //..Found it
            }
            if (keyword.equals("[call2]")) {
                callProgram3(2);
                return "";                              //..Found it
            }
            if (keyword.equals("[call3]")) {
                callProgram3(3);
                return "";                              //..Found it
            }
            if (keyword.equals("[redisplay]")) {
                logger.send_to_log("-----------------------------------------------------------------------------");
                logger.send_to_log("processCustomMnemonics() needs to refresh the current screen for [redisplay] "
                        + "for Session ID " + session.getSessionId() + ".");
                psListener.refreshScreen(tclPs);
                psListener.updateOiaStatus(oiaListener);
                return "";                              //..Found it
            }
            if (keyword.equals("[echo_test]")) {
                session.sendDeviceCommand("05");
                return "";                              //..Found it
            }
            if (keyword.equals("[radio_stats]")) {
                session.sendDeviceCommand("06");
                return "";                              //..Found it
            }
            if (keyword.equals("[disconnect_device]")) {
                session.sendDeviceCommand("07");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_repeat]")) {
                session.sendDeviceCommand("14");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_louder]")) {
                session.sendDeviceCommand("15");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_softer]")) {
                session.sendDeviceCommand("16");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_faster]")) {
                session.sendDeviceCommand("17");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_slower]")) {
                session.sendDeviceCommand("18");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_higher]")) {
                session.sendDeviceCommand("19");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_lower]")) {
                session.sendDeviceCommand("20");
                return "";                              //..Found it
            }
            if (keyword.equals("[tts_reset]")) {
                session.sendDeviceCommand("21");
                return "";                              //..Found it
            }
            ///////////////RS Keywords////////////////////////////////////
            if (keyword.equals("[force_recognition]") || keyword.equals("[force_reformat]")) {
                psListener.forceRecognition(keyword.equals("[force_reformat]"));

                return "";                              //..Found it
            }
            if (keyword.equals("[renegotiate]") || keyword.equals("[reconnect]")) {
                logger.send_to_log("processCustomMnemonics() has processed a " + keyword + " mnemonic for Session ID " + session.getSessionId() + ".");
                // When the reconnect is declined, nothing is torn down and the mnemonic is still
                // consumed.
                if (!session.tryReconnect(true)) {
                    return "";
                }
                // The old connection is closed before the device details are reported again and
                // the session state is reset.
                session.closeConnection();               //..Cleanup here first
                Reporter.getInstance().sendDeviceDetails(session.getConnectionId(),
                        session.getSessionName(), session.getUserName(), session.getDeviceModel(),
                        session.getDeviceId(), session.getDeviceAddress().getHostAddress(),
                        session.getDeviceSerial(), session.getDeviceOs(),
                        session.getClientVersion(), Long.toString(session.getConnectTime()), session.getSessionId(),
                        session.getDeviceInfo());
                session.resetSessionState();
                // The old reformatted screen is dropped so it is not drawn over the new host
                // screen.
                psListener.setReformattedScreen((ScreenMapper.ReformattedScreen) null);                //..Clear Reformat
                // While the host is connected, paused or waiting, the GUI setup and full redraw
                // are left out.
                if ((hostConnected || isPaused) || isWaiting) {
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
                session.sendDeviceCommand("11");
                return "";                              //..Found it
            }
            if (keyword.equals("[screen_print]") || keyword.equals("[screen_dump]")) {
                // "[screen_dump]" asks getScreenText for the dump form. Both forms send the
                // character count first and then the same characters.
                char[] dataBuffer = getScreenText(keyword.equals("[screen_dump]")).toCharArray();

                session.sendScreenPrint(device.getPrinterType(),
                        device.getPrinterAddress(), device.getPrinterPort(), device.getPrinterName(),
                        device.getPrinterDriver(), device.getPrinterInit(), device.getPrinterEncoding(),
                        '0', device.getPrinterFormFeed(), false, dataBuffer.length);
                session.sendScreenData(dataBuffer, device.getPrinterEncoding(), false);
                session.endScreenPrint("", "");
                logger.send_to_log("processCustomMnemonics() has processed a [screen_print] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[save_logs]")) {
                // No snapshot is taken, including the TCL log, unless the main session log is
                // enabled.
                if (logger.isLogEnabled()) {
                    psListener.addHistoryMessage("Saving log files...");
                    dumpScreen(true);
                    logger.saveSnapShot(session.getSessionId());
                    // These short pauses separate the snapshot writes of the different logs.
                    session.waitMillis(50);
                    if (session.getCommLogger().isLogEnabled()) {
                        session.getCommLogger().saveSnapShot(session.getSessionId());
                    }
                    session.waitMillis(50);
                    if (session.getDeviceLogger().isLogEnabled()) {
                        session.getDeviceLogger().saveSnapShot(session.getSessionId());
                    }
                    session.waitMillis(50);
                    tclSession.getLog().saveSnapShot(session.getSessionId());
                    psListener.addHistoryMessage("Log files saved...");
                }
                return "";                              //..Found it
            }
            if (keyword.equals("[screen_map]")) {
                psListener.addHistoryMessage("Saving screen map...");
                session.waitMillis(50);
                pushScreenMap();
                psListener.addHistoryMessage("Screen map saved...");
                return "";                              //..Found it
            }
            /////////////// Keyboard and SmartTile Mnemonics //////////////
            if (keyword.equals("[keyboard_qwerty]")) {
                session.sendDeviceCommand("33");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_qwerty] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_numsym]")) {
                session.sendDeviceCommand("34");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numsym] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_numpad]")) {
                session.sendDeviceCommand("35");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_numpad] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_fkeys]")) {
                session.sendDeviceCommand("36");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_fkeys] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_ctrl]")) {
                session.sendDeviceCommand("37");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_ctrl] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[keyboard_cycle]")) {
                session.sendDeviceCommand("38");
                logger.send_to_log("processCustomMnemonics() has processed a [keyboard_cycle] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[smartmenu]")) {
                session.sendDeviceCommand("29");
                logger.send_to_log("processCustomMnemonics() has processed a [smartmenu] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_show]")) {
                session.sendDeviceCommand("30");
                logger.send_to_log("processCustomMnemonics() has processed a [tile_show] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_hide]")) {
                session.sendDeviceCommand("31");
                logger.send_to_log("processCustomMnemonics() has processed a [tile_hide] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[tile_toggle]")) {
                session.sendDeviceCommand("32");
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
                session.sendDeviceCommand("39");
                logger.send_to_log("processCustomMnemonics() has processed a [menu_show] mnemonic.");
                return "";                              //..Found it
            }
            if (keyword.equals("[menu_hide]")) {
                session.sendDeviceCommand("40");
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
            psListener.scrollUp(psListener.getTotalRows());
            return true;
        }
        if (stageWrite.equals("[device-fullleft]")) {
            psListener.scrollLeft(psListener.getTotalCols());
            return true;
        }
        if (stageWrite.equals("[device-fullright]")) {
            psListener.scrollRight(psListener.getTotalCols());
            return true;
        }
        if (stageWrite.equals("[device-fulldown]")) {
            psListener.scrollDown(psListener.getTotalRows());
            return true;
        }
        if (stageWrite.equals("[device-pageup]")) {
            psListener.scrollUp(device.getScreenRows());
            return true;
        }
        if (stageWrite.equals("[device-pageleft]")) {
            psListener.scrollLeft(device.getScreenCols());
            return true;
        }
        if (stageWrite.equals("[device-pageright]")) {
            psListener.scrollRight(device.getScreenCols());
            return true;
        }
        if (stageWrite.equals("[device-pagedown]")) {
            psListener.scrollDown(device.getScreenRows());
            return true;
        }
        if (stageWrite.equals("[device-up]")) {
            psListener.scrollUp(1);
            return true;
        }
        if (stageWrite.equals("[device-left]")) {
            psListener.scrollLeft(1);
            return true;
        }
        if (stageWrite.equals("[device-right]")) {
            psListener.scrollRight(1);
            return true;
        }
        if (stageWrite.equals("[device-down]")) {
            psListener.scrollDown(1);
            return true;
        }
        if (stageWrite.equals("[device-followcursor]")) {
            // Each use toggles follow-cursor mode. Turning it on scrolls straight to the host
            // cursor so the view matches at once.
            psListener.setFollowCursor(!psListener.isFollowCursor()); // turn mode on or off
            if (psListener.isFollowCursor()) // adjust scroll if needed
            {
                psListener.scrollToCursor(tclPs, tclPs.GetCursorRow(),
                        tclPs.GetCursorCol());
            }
            return true;
        }
        return false;
    }

    protected void processGUISetup2() {

        // The restricted SLADMIN session gets no GUI setup at all.
        if (session.isRestrictedSession() && session.getSessionName().equals("SLADMIN")) {
            return;
        }


        if (session.isGuiEnabled()) {
            // The keyboard type stays '0' unless the device has a GUI keyboard and the setting
            // enables it. It becomes '1' for that, '2' with an extended keyboard, and '3' for an
            // extended keyboard on a VT host.
            int guiKeyType = (int) '0';
            if (device.hasGuiKeyboard()) {
                if (settings.isGuiKeyboardEnabled()) {
                    guiKeyType = (int) '1';
                    if (device.hasExtendedKeyboard()) {
                        if (settings.getHostType().startsWith("VT")) {
                            guiKeyType = (int) '3';
                        } else {
                            guiKeyType = (int) '2';
                        }
                    }
                }
            }
            String foreColor = settings.getGuiForeColor();
            String backColor = settings.getGuiBackColor();
            // Colours are compared without regard to case. Equal colours would hide the text, so
            // both fall back to fixed defaults.
            if (foreColor.toUpperCase().equals(backColor.toUpperCase()))
            {
                logger.send_to_log("processGUISetup() GUI Foreground and Background "
                        + "Colors are the same. Reverting to defaults.");
                foreColor = "5FBA46"; //default green
                backColor = "5C5C5A"; //default gray

            }

            session.configureGuiScheme(settings.isColorSchemeGui(),
                    (char) guiKeyType, foreColor, backColor);


            String sourceFileName = settings.getBackgroundImage().trim();
            if (sourceFileName.length() > 0) {
                int imgAlpha = settings.getImageAlpha();
                int attachMode = settings.getBackgroundStyle();

                // Remote and colour sources are passed to the device as they are, with a CRC of 0,
                // because there is no local file to checksum or upload.
                if (sourceFileName.toLowerCase().startsWith("http://")
                        || sourceFileName.toLowerCase().startsWith("ftp://")
                        || sourceFileName.toLowerCase().startsWith("[rgb ")) {
                    session.uploadBackgroundImage(true, imgAlpha, attachMode, 0,
                            sourceFileName, session.getUploadToken());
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
                        long fileCRC = cache.getGUIImageCRC2(logger, imagePath);
                        // A CRC of 0 or less is treated as a failed calculation, and nothing is
                        // sent to the device.
                        if (fileCRC > 0) {
                            // The device is first told the image name, CRC and settings; only a
                            // return of 0 leads to sending the file bytes, and any other result
                            // leaves the upload step out.
                            if (session.uploadBackgroundImage(
                                    true,
                                    imgAlpha,
                                    attachMode,
                                    fileCRC,
                                    elementName, session.getUploadToken()) == 0) {
                                try {
                                    boolean condition = true;
                                    long fLen = bgImage.length();
                                    BufferedInputStream fin = new BufferedInputStream(
                                            new FileInputStream(bgImage), CONFIG_PATH);

                                    byte[] chunk = new byte[CONFIG_PATH];
                                    int numRead = 0;

                                    if (session.openDeviceFile(
                                            0, "imagecache\\" + elementName, fLen,
                                            session.getUploadToken())) {
                                        // The file goes over in chunks of at most CONFIG_PATH
                                        // bytes, so a 1000-byte image is written as 450, 450 and
                                        // 100 bytes, each under the same upload token.
                                        while ((numRead = fin.read(chunk, 0, CONFIG_PATH)) != -1) {
                                            int numWrite = session.writeDeviceFile(chunk, numRead,
                                                    session.getUploadToken());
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
                                                        + numWrite + " - " + session.getDeviceError());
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
                                                + session.getDeviceError());
                                        condition = false;
                                    }

                                    logger.send_to_log("processGUISetup() "
                                            + "closing file on the device with success = "
                                            + condition);
                                    // The device file is closed even after a failed open or write,
                                    // and the success flag tells the device whether to keep what
                                    // it received.
                                    session.closeDeviceFile(condition, session.getUploadToken());

                                    fin.close();
                                    // The image settings are sent again with the same CRC only
                                    // after a complete transfer, so a partial file is never
                                    // announced.
                                    if (condition) {

                                        session.uploadBackgroundImage(
                                                true,
                                                imgAlpha,
                                                attachMode,
                                                fileCRC,
                                                elementName, session.getUploadToken());
                                    }
                                } catch (Exception excp_var) {
                                    logger.system_out_write("Acmelink TACL Session: Exception in processGUISetup() - " + excp_var);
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

    protected EspLinkKeyboard getRecognizer() {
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
                ScreenMapper TaclMapper = psListener.getScreenMapper();
                if (TaclMapper.getEntryCount() > 0) {
                    String[] allCustomMnemonics = mappedValueList.split(",", 0);
                    if (allCustomMnemonics.length > 0) {
                        for (String oneCustomMnemonic : allCustomMnemonics) {
                            if (oneCustomMnemonic.trim().length() != 0) {
                                boolean targetFound = false;
                                for (int loopCount = 0; loopCount < TaclMapper.getEntryCount(); loopCount++) {
                                    String theCurrentKeyword = TaclMapper.getKeyword(loopCount).toLowerCase();
                                    // A row or column that is not a number ends the whole call
                                    // through the catch below.
                                    int row = Integer.parseInt(TaclMapper.getRow(loopCount));
                                    int col = Integer.parseInt(TaclMapper.getCol(loopCount));
                                    String dvaluetype = TaclMapper.getValueType(loopCount);
                                    if (theCurrentKeyword.startsWith("*api") && ("*api" + oneCustomMnemonic.trim()).equals(theCurrentKeyword)) {
                                        // A row or column of 0 marks a full-screen mapping.
                                        // Otherwise the entry only runs when it sits at the
                                        // current position, and every matching entry runs, not
                                        // just the first.
                                        if ((row == 0) || (col == 0) || ((row == psListener.getCurrentRow()) && (col == psListener.getCurrentCol()))) { //check for a full screen Host API mapping here
                                            targetFound = true;
                                            String hapiString = TaclMapper.getHostApi(loopCount);
                                            String processString = TaclMapper.getProcessString(loopCount);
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
            String reconnectSetting = settings.getReconnectAction();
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

}
