package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.ECLSession;

public final class TalteLorSession {
    private TalteLorLogger logger;
    private DeviceSession screen;
    private ECLSession eclSession;
    private EspLinkDevice connection;
    private TalteLorHost settings;
    private EspLinkKeyboard barcodeValidator;
    private ECLPS presentationSpace;
    private ReformatListener controller;
    private OiaListener oiaListener;
    private CommEventHandler commListener;
    private TelnetProxyThread keepAliveTimer;
    protected static final int MAX_RETRIES            = 3;
    
    private boolean alternateMode         = false;
    private boolean fullScreenMode        = false;
    private boolean closing2               = false;
    
    /**
     * Connects on its own thread, then polls every 20ms. It stops when the link is ready, when
     * comm is no longer started, or when requestStop() is called. isStarted() is true only while
     * run() executes.
     */
    private class StartupThread extends Thread {
        private boolean started     = false;
        private boolean stopRequested  = false;
        public StartupThread() {
            super("TalteLor Session Startup");
        }
        public void run() {
            logger.send_to_log("TalteLorSessionStartup() running...");
            started =  true;
            eclSession.connect();
            logger.send_to_log("TalteLorSessionStartup() connect() has completed, waiting for ready or not started...");
            do {
                try { sleep(20); } catch (Exception e) {}
                // wait for the session connection to start...  requestStop() may have set "stopRequested".
            } while ((!stopRequested) && ((!eclSession.IsCommReady()) && (eclSession.IsCommStarted())));
            logger.send_to_log("TalteLorSessionStartup() complete. Started=" + eclSession.IsCommStarted() + ", Ready=" + eclSession.IsCommReady());
            started =  false;
        }
        public boolean isStarted() { return started; }
        public void requestStop()  { stopRequested = true; }
    }
    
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
                    // Each segment sent sets the pending count to 1 again. It is not added to.
                    if (pendingkeys) 
                        screen.setPendingCount(1);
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
                // getEmulationType() serves as the row count here, as it does for the screen size
                // in resendFullScreen4.
                if ((inputrow >= 1) && (inputrow <= controller.getEmulationType()) && (inputcolumn >= 1) && (inputcolumn <= controller.getCols())) {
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
                ReformattedScreen.CursorPosition op = controller.getCurrentFieldInfo();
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
                        screen.setPendingCount(1);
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
                if ((setrow >= 1) && (setrow <= controller.getEmulationType()) && (setcolumn >= 1) && (setcolumn <= controller.getCols())) {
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
        String original_keyboard = screen.getKeyboardName();
        reloadKeyboard(original_keyboard);
    }
    
    
    /**
     * The mode flags take precedence in the order alternateMode, fullScreenMode, closing2. In any
     * of these modes, no host screen is refreshed.
     */
    protected void resendFullScreen4(boolean refreshRecognition, boolean onlyRefreshInitialResponse, boolean clearBuffer) {
        logger.send_to_log("resendFullScreen() is raising thisPSListener.refreshCurrentScreen(thisPS)");
        if (controller != null) {
            // update device info without a reconnect.
            connection.setTerminalHeight(screen.getRows());
            connection.setTerminalWidth(screen.getWidth());
            
            // Recognition is enabled only when host recognition is on and color is allowed.
            controller.setRecognitionEnabled(screen.isHostRecognition() && connection.isAllowColor());
            controller.setRecognized(screen.isRecognized());
            
            if (alternateMode) {
                // alternate screen version menu
                runScannerTest4();
            }
            else if (fullScreenMode) {
                // full screen version menu
                runKeyboardTest();
            }
            else if (closing2) {
                // tap spot editor
                runTapSpotTest4();
            }
            else {
                
                // If printing and a Print Started screen is up send its ABORT PRINT response.
                
                if (screen.getVersion() >= 6003 && connection.isPrintEnabled()) {
                    try {
                        // Check for print started.
                        int offset = presentationSpace.ConvertRowColToPos(connection.getPrintStartRow(), connection.getPrintStartCol()) - 1;
                        String search = connection.getPrintStartId();
                        // With 24 rows and 80 columns, this reads 1920 characters into a
                        // 1921-character buffer.
                        int capacity = controller.getCols() * controller.getEmulationType();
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
                    screen.updateScreenSize(controller.getCols(), controller.getEmulationType());
                    logger.send_to_log("----------------------------------------------------");
                    logger.send_to_log("resendFullScreen() is refreshing the current screen.");
                    controller.setFullRedraw(true);
                    controller.refreshCurrentScreen(presentationSpace);
                    controller.refreshOiaLine(oiaListener);
                }
            }
        }
    }
    
}
