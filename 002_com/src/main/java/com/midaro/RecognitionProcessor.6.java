package com.midaro;

import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;

public final class RecognitionProcessor implements TCLPSListener {
    
    private boolean                     reformatActive          = false;
    private char                        fieldFillChar           = '\u00ff';
    private int                         blankRuns               = 0;
    
        
    private boolean                     allowDuplicates         = false;

    private long                        lastUpdateTime          = 0L;
    /**
     * Host row and column of the pending [inputloc] target. 0 means none is set. Both are cleared
     * once input is sent there.
     */
    private int                         newCount                = 0;
    private int                         nextInputColumn         = 0;
    private TalteLorLogger            logger;
    /**
     * Cleared at the end of every processInput call.
     */
    private boolean                     processing              = false;
    private boolean                     cursorField             = false;
    /**
     * Set by [defer_recognition], which also stops the rest of that input.
     */
    private boolean                     deferRecognition        = false;
    private boolean                     keepFieldPosition       = false;
    private DeviceSession               session;
    ArrayList                           backgroundList;
    private int                         rowCount;
    private int                         columnCount;
    private int                         caseIndex;
    private boolean                     pendingSmartMenu        = false;
    
    private Reformat.ReformattedScreen       reformattedScreen       = null;

    /**
     * Splits input into literal characters and bracketed mnemonics and routes them to the host, an
     * [inputloc] target or the reformatted field. reformattedScreen must be set first; otherwise
     * the exception is only logged.
     */
    protected void processInput(TCLPS tclps, String sInput) {
        try {
            StringBuffer    sb      = new StringBuffer();
            char            c       = 0;
            boolean         jump    = false;
            int             i;
            Reformat.ReformattedScreen.CursorPosition jumpField = null; 
            boolean         sent    = false;

            // A single character skips mnemonic and control-character parsing and is sent through
            // the final block below. If the cursor sits at the end of an entry field, [enter] is
            // appended once so the field is submitted.
            if (sInput.length() == 1) {
                sb.append(sInput);
                if (reformattedScreen.getCursorInputField() != null) {
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos() && reformattedScreen.getCursorInputField().isEntry()) {
                        if (sb.indexOf("[enter]") < 0) {
                            sb.append("[enter]");
                        }
                    }
                }       
            } else {
                for (i = 0; i < sInput.length(); i++) {
                    c = sInput.charAt(i);
                    
                    // "[[" gives one literal '['. The second bracket is skipped.
                    if (c == '[' && i + 1 < sInput.length() && sInput.charAt(i + 1) == '[') {
                        // A doubled [ is kept as input.
                        sb.append(c);
                        i++;
                    } else if (c == '[') {
                        // Send the input gathered so far before looking at the mnemonic.
                        if (sb.length() > 0 && reformattedScreen.getCursorInputField() != null) {
                            // A pending [inputloc] target takes priority over the current field.
                            // It is used once and then cleared.
                            if (newCount > 0) {
                                logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                                logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to destructive input with [inputloc].");
                                cursorField = true;
                                tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                                newCount = 0;
                                nextInputColumn = 0;
                                sent = true;
                            } else {
                                int columnOffset = reformattedScreen.getCursorInputField().getColumnOffset();
                                // columnOffset and getMaxValue() serve as the field's host row and
                                // start column, as the log text labels them. The column is moved
                                // by the cursor's offset inside the field. For example, max value
                                // 10, start 100 and cursor 103 give column 13.
                                int maxLenth = reformattedScreen.getCursorInputField().getMaxValue() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
                                reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + sb.length());
                                logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to current field at row " + columnOffset + " and col " + maxLenth);
                                logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to destructive input.");
                                cursorField = true;
                                tclps.sendKeys(sb.toString(), columnOffset, maxLenth);
                                sent = true;
                            }
                            sb.setLength(0);
                            // lastUpdateTime is cleared before waiting for the host to redraw
                            // after the send.
                            lastUpdateTime = 0L;
                            logger.send_to_log("reformatProcessInput() with multi-char text is calling reformatWaitForScreenUpdate()");
                            waitForScreenUpdate();
                        }
                        // If there is a mnemonic, process it; else, the '[' is handled as input.
                        String mnemonic = extractMnemonic(sInput, i);
                        if (mnemonic.length() > 0) {
                            // Move i to the mnemonic's closing ']' so the loop's i++ steps past
                            // it. For example, "[tab]" found at 3 has length 5, so i becomes 7 and
                            // scanning resumes at 8.
                            i = i + mnemonic.length() - 1;
                            // A field with a number format handles mnemonics through
                            // processMnemonic2, so defer and force mnemonics get no special
                            // handling there.
                            if (reformattedScreen.getCursorInputField() != null && reformattedScreen.getCursorInputField().getNumberFormat() != null && reformattedScreen.getCursorInputField().getNumberFormat().length() > 0) {
                                logger.send_to_log("reformatProcessInput() is processing mnemonic (" + mnemonic + ") into formatted input field: " + mnemonic);
                                processMnemonic2(tclps, mnemonic);
                            } else {
                                logger.send_to_log("reformatProcessInput() is processing mnemonic: " + mnemonic);
                                // Deferring drops the gathered text and ends the loop, so every
                                // character after this mnemonic in sInput is ignored.
                                if (mnemonic.equals("[defer_recognition]")) {
                                    logger.send_to_log("reformatProcessInput() is deferring recognition to next PS Event.");
                                    deferRecognition = true;
                                    sb.setLength(0);
                                    break;
                                } else if (mnemonic.equals("[force_recognition]") || mnemonic.equals("[force_reformat]")) {
                                    // When this call has already sent something to the host, pause
                                    // before forcing recognition. Without anything sent,
                                    // recognition runs at once. Input after the mnemonic is
                                    // dropped either way.
                                    if (sent) {
                                        logger.send_to_log("reformatProcessInput() is waiting 100ms. for previous script to settle.");
                                        waitAwhile2(100L);
                                    }
                                    logger.send_to_log("reformatProcessInput() is forcing screen recognition and ending.");
                                    processForcedRecognition(mnemonic.equals("[force_reformat]"));
                                    sb.setLength(0);
                                    break;
                                }
                                processMnemonic(tclps, mnemonic);
                                sent = true;
                            }
                            // Clearing c keeps the mnemonic's '[' from also being handled as input
                            // below. If no mnemonic was found, c is still '[' and is treated as an
                            // ordinary character.
                            c = 0;
                        }
                    }
                    if (c != 0) {
                        // Control characters are dropped, not sent.
                        if (Character.isISOControl(c)) continue;
                        if (reformattedScreen.getCursorInputField() != null) {
                            // While an [inputloc] target is pending, even a formatted field's
                            // characters are gathered to go to that location.
                            if (newCount > 0 || reformattedScreen.getCursorInputField().getNumberFormat().length() == 0) {
                                // Unformatted field or pending input location: gather the characters to send.
                                sb.append(c);
                            } else {
                                // Only an entry field on the host takes the input.
                                if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getColumnOffset(), reformattedScreen.getCursorInputField().getMaxValue()).isEntryField()) {
                                    logger.send_to_log("reformatProcessInput() is not processing input character '" + c + "' into protected reformatted field.");
                                } else {
                                    logger.send_to_log("reformatProcessInput() is processing input character '" + c + "' into reformatted field.");
                                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                                        // Cursor is in last position of field. 
                                        // Send the field to the host and move on to the next field.
                                        sb = new StringBuffer();
                                        
                                        // In a formatted field, typing into the last position
                                        // sends the whole field to the host. The steps must stay
                                        // in this order: store the character locally, save the
                                        // field's host location, move to the next field, restore
                                        // the old field so getReformatFieldText reads the field
                                        // just filled, then send. jump then moves the cursor to
                                        // jumpField after the loop.
                                        reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = c;
                                        Reformat.ReformattedScreen.CursorPosition currentField = reformattedScreen.getCursorInputField();
                                        nextInputColumn = currentField.getMaxValue();
                                        newCount = currentField.getColumnOffset();
                                        
                                        jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                                        // navigateTclInputField changes the current input field,
                                        // so the filled field must be restored before its text is
                                        // read, or the next field's text would be sent.
                                        reformattedScreen.setCursorInputField(currentField);
                                        sb.append(getReformatFieldText(""));
                                        jump = true;
                                        if (currentField.isEntry()) sb.append("[enter]");
                                        logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                                        tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                                        newCount = 0;
                                        nextInputColumn = 0;
                                        sent = true;
                                    } else {
                                        // Just display the new cursor characters
                                        // Cursor is not in last position of field.  Move the cursor forward one 
                                        // position.
                                        reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = c;
                                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                                        
                                        // Write the field to the device.
                                        char[] field = reformattedScreen.getChars();
                                        char[] attrs = reformattedScreen.getColorAttributes();
                                        char[] colors = reformattedScreen.getAttributes();
                                        
                                        int fieldRow = reformattedScreen.getCursorRow();
                                        int fieldColumn = reformattedScreen.getCursorColumn();
                                        sendCurrentFieldToDevice(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), field, colors, attrs, fieldRow, fieldColumn);
                                    }
                                }
                            }
                        } else {
                            logger.send_to_log("reformatProcessInput() is sending input character '" + c + "' to the host without a reformatted input field.");
                            // With no reformatted field, each character goes to the host as it is
                            // read.
                            tclps.sendKeys(Character.toString(c));
                        }
                    }
                }
            }
            
            // Sends whatever is left after the loop, including all single-character input.
            if (sb.length() > 0) {
                if (newCount > 0) {
                    logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to host input location at row " + newCount + " and col " + nextInputColumn);
                    tclps.sendKeys(sb.toString(), newCount, nextInputColumn);
                    newCount = 0;
                    nextInputColumn = 0;
                } else if (reformattedScreen.getCursorInputField() != null) {
                    if (reformattedScreen.getCursorInputField().getNumberFormat().length() == 0) {
                        logger.send_to_log("reformatProcessInput() is getting currentField information...");
                        int columnOffset = reformattedScreen.getCursorInputField().getColumnOffset();
                        // Same location rule as for the flush before a mnemonic: the field's start
                        // column plus the cursor's offset inside the field.
                        int maxLenth = reformattedScreen.getCursorInputField().getMaxValue() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + sb.length());
                        logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to current field at row " + columnOffset + " and col " + maxLenth);
                        tclps.sendKeys(sb.toString(), columnOffset, maxLenth);
                    } else if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getColumnOffset(), reformattedScreen.getCursorInputField().getMaxValue()).isEntryField()) {
                        // Only an entry field on the host takes the input.
                        logger.send_to_log("reformatProcessInput() will not process final remaining input '" + sb.toString() + "' into protected reformatted field.");
                    } else {
                        logger.send_to_log("reformatProcessInput() should process final remaining input '" + sb.toString() + "' into reformatted field.");
                        if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                            // Cursor is in last position of field. 
                            // Send the field to the host and move on to the next field.
                            StringBuffer nextInput = new StringBuffer();
                            
                            // Only the first character of sb is placed here. Any [enter] appended
                            // for single-character input is not sent with it; [enter] is added
                            // again below only when the field is an entry field.
                            reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = sb.charAt(0);
                            Reformat.ReformattedScreen.CursorPosition currentField = reformattedScreen.getCursorInputField();
                            nextInputColumn = currentField.getMaxValue();
                            newCount = currentField.getColumnOffset();
                            
                            jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                            reformattedScreen.setCursorInputField(currentField);
                            nextInput.append(getReformatFieldText(""));
                            jump = true;
                            if (currentField.isEntry()) nextInput.append("[enter]");
                            logger.send_to_log("reformatProcessInput() is sending input '" + nextInput.toString() + "' to input location at row " + newCount + " and col " + nextInputColumn);
                            tclps.sendKeys(nextInput.toString(), newCount, nextInputColumn);
                            newCount = 0;
                            nextInputColumn = 0;
                        } else {
                            // Just display the new cursor characters
                            // Cursor is not in last position of field.  Move the cursor forward one 
                            // position.
                            reformattedScreen.getChars()[reformattedScreen.getCursorPos()] = sb.toString().charAt(0);
                            reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                            
                            // Write the field to the device.
                            char[] field = reformattedScreen.getChars();
                            char[] attrs = reformattedScreen.getColorAttributes();
                            char[] colors = reformattedScreen.getAttributes();
                            
                            int fieldRow = reformattedScreen.getCursorRow() - 1;
                            int fieldColumn = reformattedScreen.getCursorColumn() - 1;
                            sendCurrentFieldToDevice(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), field, colors, attrs, fieldRow, fieldColumn);
                        }
                    }
                } else {
                    logger.send_to_log("reformatProcessInput() is sending input '" + sb.toString() + "' to the host without a reformatted input field.");
                    tclps.sendKeys(sb.toString());
                }
            }
            
            // After a field jump, wait for the host's update before placing the cursor. Then
            // reread the screen so the field state matches what the host now shows.
            if (jump) {
                logger.send_to_log("reformatProcessInput() is calling reformatWaitForScreenUpdate() while repositioning cursor to next field.");
                lastUpdateTime = 0L;
                waitForScreenUpdate();
                reformattedScreen.setCursorInputField(jumpField);
                reformattedScreen.setCursorPosition(tclps, jumpField.getStartPos());
                // The session cursor is zero-based, one less than the reformatted row and column.
                session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                int screerLength = (getRowCount() * getRows());
                char[] screenChars = new char[screerLength];
                char[] screenAttrs = new char[screerLength];
                tclps.GetScreen(screenChars, screerLength, 32);
                tclps.GetScreen(screenAttrs, screerLength, 2);
                updateFieldState(tclps.GetFieldList(), screenChars,  screenAttrs, getCursorPos(tclps), tclps.getShowCursor());
            }
        }
        catch (Exception err) {
            logger.system_out_write("TalteLor Exception in reformatProcessInput: " + err);
        }
        processing = false;
    }
    
    /**
     * Runs one mnemonic. Host-state keys go straight to the host. Cursor keys move within or
     * between reformatted input fields. [inputloc] and [reset_host_cursor] are turned into a
     * [cursor r,c] that the block near the end performs.
     */
    private void processMnemonic(TCLPS tclps, String mnemonic) {
        try {
            logger.send_to_log("reformatProcessMnemonic() is processing '" + mnemonic + "'");

            boolean              jump     = false;
            
            // Keys that can change the screen reset the reformatted cursor position.
            if (mnemonic.equals("[enter]") || mnemonic.startsWith("[pf")) {
                reformattedScreen.setCursorPosition(tclps, 0);
            }
            
            // Keys that can change the state of the screen go straight to the host.
            if (mnemonic.equals("[enter]") 
                    || mnemonic.startsWith("[pf") 
                    || mnemonic.startsWith("[page")
                    || mnemonic.startsWith("[editmode ")
                    || mnemonic.equals("[insert]")) {
                logger.send_to_log("reformatProcessMnemonic() is sending '" + mnemonic + "' to host.");
                tclps.sendKeys(mnemonic);
            } 
            else {
                Reformat.ReformattedScreen.CursorPosition jumpField = null;
                
                // Process cursor keys relative to the current
                // reformatted input field.
                if (reformattedScreen.getCursorInputField() == null) {
                    logger.send_to_log("reformatProcessMnemonic() is sending '" + mnemonic + "' to host because there is no current reformatted field.");
                    tclps.sendKeys(mnemonic);
                } 
                else if (mnemonic.equals("[tab]")) {
                    resetGuiFieldCursor();
                    jumpField = reformattedScreen.navigateTclInputField(tclps, "next");
                    reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                    // For a zero-fill field the GUI field becomes active with a 1-based offset, 1
                    // being the first character. Other fields move the device cursor instead.
                    if (jumpField.isZeroFill()) {
                        DeviceSession.ScreenField field = findFieldAt(jumpField.getAlignment());
                        if (field != null) {
                            field.setCursorOffset(1);
                            session.setActiveField(field);
                        }
                    } else
                        session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                    jump = true;
                } 
                else if (mnemonic.equals("[backtab]")) {
                    // Backtab inside a field only returns to that field's start. Only from the
                    // start does it go to the previous field.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
                        resetGuiFieldCursor();
                        jumpField = reformattedScreen.navigateTclInputField(tclps, "previous"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos()); // go to front of field
                        if (jumpField.isZeroFill()) {
                            DeviceSession.ScreenField field = findFieldAt(jumpField.getAlignment());
                            if (field != null) {
                                field.setCursorOffset(1);
                                session.setActiveField(field);
                            }
                        }
                    }
                    else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                        if (reformattedScreen.getCursorInputField().isZeroFill()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
                            if (field != null) {
                                field.setCursorOffset(1);
                                session.setActiveField(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isZeroFill()) {
                        session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                    }
                    jump = true;
                } 
                else if (mnemonic.equals("[backspace]")) {
                    sendBackspace(tclps, false);
                } 
                else if (mnemonic.equals("[delete]")) {
                    keepFieldPosition = false;
                    sendMnemonicAtHost(tclps, mnemonic);
                } 
                else if (mnemonic.equals("[up]")){
                    // One screen width back is the same column one row up. For example, width 80
                    // and position 170 give 90. Position 0 is never a target.
                    int jumpPos = reformattedScreen.getCursorPos() - session.getScreenWidth();
                    if (jumpPos > 0) {
                        Reformat.ReformattedScreen.CursorPosition repairedIpf = correctWindowPosition2(tclps, reformattedScreen.getInputFields(), jumpPos);
                        // If correctWindowPosition2 finds no field for the new position, the
                        // cursor does not move and no jump happens.
                        if (repairedIpf != null){
                            resetGuiFieldCursor();
                            // just move up a line
                            reformattedScreen.setCursorInputField(repairedIpf);
                            reformattedScreen.setCursorPosition(tclps, jumpPos);
                            if (repairedIpf.isZeroFill()) {
                                DeviceSession.ScreenField field = findFieldAt(repairedIpf.getAlignment());
                                if (field != null) {
                                    // The GUI offset is 1-based. For example, field start 90 and
                                    // position 93 give offset 4.
                                    field.setCursorOffset(jumpPos - repairedIpf.getStartPos() + 1);
                                    session.setActiveField(field);
                                }
                            } else
                                session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                            jump = true;
                        }
                    }
                } 
                else if (mnemonic.equals("[down]")) {
                    // There is no range check here. Moving down depends only on
                    // correctWindowPosition2 returning a field.
                    int jumpPos = reformattedScreen.getCursorPos() + session.getScreenWidth();
                    Reformat.ReformattedScreen.CursorPosition repairedIpf = correctWindowPosition2(tclps, reformattedScreen.getInputFields(), jumpPos);
                    if (repairedIpf != null){
                        resetGuiFieldCursor();
                        // just move down a line
                        reformattedScreen.setCursorInputField(repairedIpf);
                        reformattedScreen.setCursorPosition(tclps, jumpPos);
                        if (repairedIpf.isZeroFill()) {
                            DeviceSession.ScreenField field = findFieldAt(repairedIpf.getAlignment());
                            if (field != null) {
                                field.setCursorOffset(jumpPos - repairedIpf.getStartPos() + 1);
                                session.setActiveField(field);
                            }
                        } else
                            session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                        jump = true;
                    } 
                } 
                else if (mnemonic.equals("[left]")) {
                    // Left from a field's first position goes to the last position of the previous
                    // field. There the offset equals the field length.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
                        resetGuiFieldCursor();
                        reformattedScreen.navigateTclInputField(tclps, "previous"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getEndPos());
                        if (reformattedScreen.getCursorInputField().isZeroFill()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
                            if (field != null) {
                                field.setCursorOffset(reformattedScreen.getCursorInputField().getLength());
                                session.setActiveField(field);
                            }
                        } 
                    }
                    else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() - 1);
                        if (reformattedScreen.getCursorInputField().isZeroFill()) {
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
                            if (field != null) {
                                field.setCursorOffset(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
                                session.setActiveField(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isZeroFill()) {
                        session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                    }
                    jump = true;
                } 
                else if (mnemonic.equals("[right]")) {
                    // Right from a field's last position goes to the start of the next field.
                    if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
                        resetGuiFieldCursor();
                        reformattedScreen.navigateTclInputField(tclps, "next"); 
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
                        if (reformattedScreen.getCursorInputField().isZeroFill()){
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
                            if (field != null) {
                                field.setCursorOffset(1);
                                session.setActiveField(field);
                            }
                        } 
                    } else {
                        reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
                        if (reformattedScreen.getCursorInputField().isZeroFill()){
                            DeviceSession.ScreenField field = findFieldAt(reformattedScreen.getCursorInputField().getAlignment());
                            if (field != null) {
                                field.setCursorOffset(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
                                session.setActiveField(field);
                            }
                        } 
                    }
                    if (!reformattedScreen.getCursorInputField().isZeroFill()) 
                        session.setCursorLocation(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getCursorStyle());
                    jump = true;
                } 
                else if (mnemonic.startsWith("[inputloc ")) {
                    newCount = 0;
                    nextInputColumn = 0;
                    // Drops the 10 characters of "[inputloc ". For example, "[inputloc 5,12]"
                    // leaves "5,12]", giving row 5 and column 12. Text that is not a number throws
                    // and ends in the catch below.
                    mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 10);
                    int commaPos = mnemonic.indexOf(',');
                    if (commaPos >= 1) {
                        newCount = Integer.parseInt(StringUtil.left(mnemonic, commaPos).trim());
                        int bracketPos = mnemonic.indexOf(']');
                        if (bracketPos >= 1)
                            nextInputColumn = Integer.parseInt(StringUtil.mid(mnemonic, commaPos + 1, bracketPos - commaPos - 1).trim());
                    }
                    // Only a location inside 1..rowCount and 1..columnCount is kept. It is stored
                    // for the next input and the cursor is moved there as well. Anything else
                    // clears the target.
                    if (newCount >= 1 && newCount <= rowCount && nextInputColumn >= 1 && nextInputColumn <= columnCount) {
                        logger.send_to_log("reformatProcessMnemonic() will send next input to row " + newCount + ", column  " + nextInputColumn);
                        mnemonic = "[cursor " + newCount + "," + nextInputColumn + "]";
                    } else {
                        logger.send_to_log("reformatProcessMnemonic() INVALID next input row " + newCount + ", column  " + nextInputColumn + " is ignored");
                        newCount = 0;
                        nextInputColumn = 0;
                    }
                } 
                else if (mnemonic.equals("[reset_host_cursor]")) {
                    if (getActiveRecognition() != null) {
                        // These locals shadow the fields of the same name, so a pending [inputloc]
                        // target is left untouched. The current recognition's column offset and
                        // max value become the cursor row and column.
                        int newCount = getActiveRecognition().getColumnOffset();
                        int nextInputColumn = getActiveRecognition().getMaxValue();
                        logger.send_to_log("reformatProcessMnemonic() is transforming [reset_host_cursor] to [cursor " + newCount + "," + nextInputColumn + "]");
                        mnemonic = "[cursor " + newCount + "," + nextInputColumn + "]";
                    } else
                        logger.send_to_log("reformatProcessMnemonic() is ignoring [reset_host_cursor] with no current reformatted field.");
                }
            }
            
            if (mnemonic.startsWith("[cursor ")) {
                // Locals again shadow the fields, so moving the cursor never changes a pending
                // [inputloc] target.
                int newCount = 0;
                int nextInputColumn = 0;
                // Drops the 8 characters of "[cursor ". For example, "[cursor 3,7]" leaves "3,7]".
                mnemonic = StringUtil.right(mnemonic, mnemonic.length() - 8);
                int commaPos = mnemonic.indexOf(',');
                if (commaPos >= 1) {
                    newCount = Integer.parseInt(StringUtil.left(mnemonic, commaPos).trim());
                    int bracketPos = mnemonic.indexOf(']');
                    if (bracketPos >= 1)
                        nextInputColumn = Integer.parseInt(StringUtil.mid(mnemonic, commaPos + 1, bracketPos - commaPos - 1).trim());
                }
                if (newCount >= 1 && newCount <= rowCount && nextInputColumn >= 1 && nextInputColumn <= columnCount) {
                    logger.send_to_log("reformatProcessMnemonic() will use reformatCursorPositionOverride to send cursor to row " + newCount + ", column  " + nextInputColumn);
                    // Marks that the cursor position was set here rather than taken from the host.
                    cursorField = true;
                    jump = true;
                    session.setCursorColumn(nextInputColumn);
                    session.setCursorRow(newCount);
                    mouseMove(tclps, false);
                } else {
                    logger.send_to_log("reformatProcessMnemonic() INVALID cursor row " + newCount + ", column  " + nextInputColumn + " is ignored");
                }
            }
            
            // After any cursor move, reread the host screen so the field state matches it.
            if (jump) {
                int screerLength = (getRowCount() * getRows());
                char[] screenChars = new char[screerLength];
                char[] screenAttrs = new char[screerLength];
                tclps.GetScreen(screenChars, screerLength, 32);
                tclps.GetScreen(screenAttrs, screerLength, 2);
                updateFieldState(tclps.GetFieldList(), screenChars,  screenAttrs, getCursorPos(tclps), tclps.getShowCursor());
            }
        }
        catch (Exception err) {
            logger.system_out_write("TalteLor Exception in reformatProcessMnemonic: " + err);
        }
    }
    
}
