package com.midaro;

import com.midaro.DeviceSession.FieldCursor;
import com.midaro.ScreenRecognizer2.ReformattedScreen;
import com.midaro.ScreenRecognizer2.ReformattedScreen.CursorPosition;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;

/**
 * ReformatListener implements the ECLPSListener interface.  It processes
 * reformatted screen actions and sends keystrokes to the host.
 */
public final class ReformatListener
        implements ECLPSListener {

    /**
     * Upper bound for row values of [inputloc] and [cursor] mnemonics.
     */
    private int colCount;
    /**
     * Upper bound for column values of [inputloc] and [cursor] mnemonics.
     */
    private int charStride;
    /**
     * The TalteLor logger instance.
     */
    private TalteLorLogger logger;
    /**
     * The associated DeviceSession instance.
     */
    private DeviceSession session;
    private char defaultChar2 = 128;
    private int screenSize;
    /**
     * Indicates the type of terminal, for example "VT...".
     */
    private String terminalType = "";
    private int blankRunTotal = 0;
    private boolean busy = false;
    /**
     * ScreenRecognizer2 instance used for variable substitution.
     */
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(logger, this);
    ArrayList pendingFields;
    /**
     * The current reformatted screen.
     */
    private ReformattedScreen currentField = null;
    /**
     * Cleared by the [wait] mnemonic before waiting for a screen update.
     */
    private long lastEventTime = 0L;
    /**
     * Row of the 5250 input location override.
     */
    private int beepCounter = 0;
    /**
     * Column of the 5250 input location override.
     */
    private int cursorCol = 0;
    /**
     * Set when a [cursor] mnemonic overrides the cursor position.
     */
    private boolean cursorOverride = false;
    /**
     * Cleared when an edit mnemonic is sent at the cursor.
     */
    private boolean screenDirty = false;

    /**
     * Process reformatted screen mnemonics from the user
     * terminal interaction input.
     *
     * @param sender   The presentation space.
     * @param mnemonic The mnemonic to process.
     */
    private void reformatProcessMnemonic2(ECLPS sender,
                                          String mnemonic) {
        // VT sessions are handled entirely in the first branch, and every path there returns.
        // Every other session goes through the chain that follows, where at most one navigation or
        // edit branch applies before the optional [cursor] handling and the refresh.
        try {
            logger.send_to_log("reformatProcessMnemonic() is processing '" + mnemonic
                    + "'");
            boolean resetHostCursor = false;
            //
            // VT terminals: the mnemonic is processed and sent to the host.
            //
            if ((terminalType.startsWith("VT"))) {
                if ((mnemonic.equals("[backspace]"))
                        || (mnemonic.equals("[char backspace]"))
                        || (mnemonic.equals("[char ndbackspace]"))) {
                    // Backspace returns before substitution, so it is never treated as text.
                    processBackspace(sender, mnemonic);
                    return;
                } else if ((mnemonic.equals("[enter]"))
                        || (mnemonic.equals("[home]"))
                        || (mnemonic.equals("[eof]"))
                        || ((mnemonic.startsWith("[pf"))
                        && ((mnemonic.endsWith("]"))
                        & (mnemonic.length() <= 6)))
                        || (mnemonic.equals("[help]"))
                        || (mnemonic.equals("[pageup]"))
                        || (mnemonic.equals("[pagedn]"))
                        || (mnemonic.equals("[clear]"))
                        || (mnemonic.equals("[insert]"))
                        || (mnemonic.equals("[delete]"))
                        || (mnemonic.equals("[up]"))
                        || (mnemonic.equals("[down]"))
                        || (mnemonic.equals("[left]"))
                        || (mnemonic.equals("[right]"))
                        || (mnemonic.equals("[reset]"))) {
                    //
                    // Convert the VTPF mnemonic if needed.
                    //
                    mnemonic = FieldTextFormatter.convertVtpfMnemonic(logger, mnemonic);
                    logger.send_to_log("reformatProcessMnemonic() is sending '"
                            + mnemonic + "' to host.");
                    processVTSendKeys2(sender, mnemonic);
                    return;
                } else if (mnemonic.equals("[wait]")) {
                    //
                    // Clear the last event time and wait for the screen
                    // to update.
                    //
                    this.lastEventTime = 0L;
                    this.waitForScreenUpdate();
                    return;
                } else if (mnemonic.equals("[ESC]")) {
                    logger.send_to_log("reformatProcessMnemonic() is sending ESC (0x1B) to host.");
                    // ESC is sent as a single raw character, not as a bracketed mnemonic.
                    char[] cKey = {0x1B};
                    sender.SendKeys(new String(cKey));
                    return;
                } else if (mnemonic.equals("[send]")) {
                    //
                    // No action is taken for the [send] mnemonic.
                    //
                    logger.send_to_log("reformatProcessMnemonic() has handled the [send] scripting mnemonic.");
                    return;
                }
                //
                // Process substitutions.
                //
                mnemonic = FieldTextFormatter.processSubstitutions(mnemonic,
                        session.getSessionTitle().trim(),
                        session.getAppName(),
                        session.getHostKey(),
                        session.getHostPort(),
                        session.getSessionId(),
                        session.getSessionMode(),
                        logger,
                        session.getScreenSettings().getFormatSettings());
                //
                // Process variables.
                //
                mnemonic = screenRecognizer.substituteVariables(mnemonic);
                //
                // Process templates.
                //
                mnemonic = expandTemplate(mnemonic);
                // The order is substitutions, then variables, then both template steps. VTPF
                // conversion comes last, so mnemonics produced by the earlier steps are converted
                // as well.
                mnemonic = session.processTemplate(mnemonic);
                //
                // Convert the VTPF mnemonic if needed.
                //
                mnemonic = FieldTextFormatter.convertVtpfMnemonic(logger, mnemonic);
                //
                // Send the result to the host.
                //
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic + "' to host.");
                processVTSendKeys2(sender, mnemonic);
                return;
            } else if (mnemonic.equals("[enter]")
                    || mnemonic.startsWith("[pf")
                    || mnemonic.equals("[pa1]")
                    || mnemonic.equals("[pa2]")
                    || mnemonic.equals("[pa3]")) {
                //
                // Move the cursor to the start position before
                // the key is sent.
                //
                currentField.setCursorPosition(sender, 0);
            }

            // These keys go to the host whether or not a reformatted field is current. Any
            // mnemonic starting with "[pf" matches here, unlike the VT test, which also requires a
            // closing ']' and at most 6 characters, so "[pf24]" matches but "[pf124]" does not.
            if (mnemonic.equals("[attn]")
                    || mnemonic.equals("[enter]")
                    || mnemonic.startsWith("[pf")
                    || mnemonic.equals("[pa1]") || mnemonic.equals("[pa2]")
                    || mnemonic.equals("[pa3]") || mnemonic.equals("[help]")
                    || mnemonic.startsWith("[page") || mnemonic.equals("[insert]")
                    || mnemonic.equals("[reset]") || mnemonic.equals("[sysreq]")) {
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic + "' to host.");
                sender.SendKeys(mnemonic);
            } else if (currentField.getCursorInputField() == null) {
                logger.send_to_log("reformatProcessMnemonic() is sending '"
                        + mnemonic
                        + "' to host because there is no current reformatted field.");
                sender.SendKeys(mnemonic);
            } else if (mnemonic.equals("[tab]")) {
                this.resetGuiFieldCursor();
                CursorPosition nextCursorPosition = currentField.navigateEclInputField(
                        sender, "next");
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (nextCursorPosition.isInputField()) {
                    FieldCursor src = findFieldByStart(nextCursorPosition.getFieldStart());
                    if (src != null) {
                        // Offset 1 is the first character of the newly entered field.
                        src.setOffset(1);
                        session.setFieldCursor(src);
                    }
                } else {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[backtab]")) {
                // Backtab moves to the previous field only when the cursor is already at the start
                // of the current field. Otherwise it returns to the start of the current field.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getStartPos()) {
                    this.resetGuiFieldCursor();
                    CursorPosition nextCursorPosition = currentField.navigateEclInputField(
                            sender,
                            "previous");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (nextCursorPosition.isInputField()) {
                        FieldCursor src = findFieldByStart(nextCursorPosition.getFieldStart());
                        if (src != null) {
                            src.setOffset(1);
                            session.setFieldCursor(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isInputField()) {
                        FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                        if (src != null) {
                            src.setOffset(1);
                            session.setFieldCursor(src);
                        }
                    }
                }
                // For a non-input field, the GUI cursor is moved by screen coordinates. moveCursor
                // takes 0-based column and row, hence the subtraction of 1.
                if (!currentField.getCursorInputField().isInputField()) {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[bof]")) {
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (currentField.getCursorInputField().isInputField()) {
                    FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                    if (src != null) {
                        src.setOffset(1);
                        session.setFieldCursor(src);
                    }
                } else {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[eof]")) {
                currentField.setCursorPosition(
                        sender, currentField.getCursorInputField().getEndPos());
                //
                // Update the character offset of the field cursor.
                //
                if (currentField.getCursorInputField().isInputField()) {
                    FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                    if (src != null) {
                        // An offset equal to the field length puts the field cursor on its last
                        // character, which matches the end position set above.
                        src.setOffset(currentField.getCursorInputField().getLength());
                        session.setFieldCursor(src);
                    }
                } else {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[home]")) {
                this.resetGuiFieldCursor();
                CursorPosition nextCursorPosition = currentField.navigateEclInputField(
                        sender, "first");
                // [home] takes the start position from the navigation result rather than from
                // getCursorInputField().
                currentField.setCursorPosition(
                        sender, nextCursorPosition.getStartPos());
                //
                // Update the character offset of the field cursor.
                //
                if (nextCursorPosition.isInputField()) {
                    FieldCursor src = findFieldByStart(nextCursorPosition.getFieldStart());
                    if (src != null) {
                        src.setOffset(1);
                        session.setFieldCursor(src);
                    }
                } else {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[backspace]")
                    | mnemonic.equals("[char backspace]")
                    | mnemonic.equals("[char ndbackspace]")) {
                processBackspace(sender, mnemonic);
            } else if (mnemonic.equals("[fldext]")
                    || mnemonic.equals("[field+]")
                    || mnemonic.equals("[field-]")
                    || mnemonic.equals("[clear]")
                    || mnemonic.equals("[erinp]")
                    || mnemonic.equals("[delete]")
                    || mnemonic.equals("[erasefld]")
                    || mnemonic.equals("[eraseeof]")) {
                //
                // [erasefld] uses the 5250 input location override when
                // one has been set.
                //
                if (mnemonic.equals("[erasefld]")) {
                    if (beepCounter > 0) {
                        //
                        // Use 5250 override cursor location.
                        //
                        logger.send_to_log("reformatProcessInput() is sending 5250 input '"
                                + mnemonic + "' to input location at row "
                                + beepCounter + " and col " + cursorCol);
                        sender.SendKeys(mnemonic, beepCounter, cursorCol);
                    } else {
                        sendMnemonicAtCursor(sender, mnemonic);
                    }
                } else {
                    // Every edit mnemonic except [erasefld] clears screenDirty before it is sent
                    // at the cursor.
                    screenDirty = false;
                    sendMnemonicAtCursor(sender, mnemonic);
                }
            } else if (mnemonic.equals("[up]")) {
                // Moving up subtracts the scroll step, for example position 85 with a step of 80
                // gives 5. A target of 0 or less is ignored, as is a null result from
                // findCursorPosition.
                int target = currentField.getCursorPos() - session.getScrollStep();
                if (target > 0) {
                    CursorPosition nextFieldPosition = findCursorPosition(
                            sender, currentField.getRowStart(), target);
                    if (nextFieldPosition != null) {
                        this.resetGuiFieldCursor();
                        currentField.setCursorInputField(nextFieldPosition);
                        currentField.setCursorPosition(sender, target);
                        //
                        // Update the character offset of the field cursor.
                        //
                        if (nextFieldPosition.isInputField()) {
                            FieldCursor src = findFieldByStart(nextFieldPosition.getFieldStart());
                            if (src != null) {
                                // The field cursor offset is 1-based within the field: with a
                                // field start of 3 and a target of 5, the offset is 3.
                                src.setOffset(target - nextFieldPosition.getStartPos() + 1);
                                session.setFieldCursor(src);
                            }
                        } else {
                            session.moveCursor(currentField.getCursorColumn() - 1,
                                    currentField.getCursorRow() - 1, session.isAwaitingInput());
                        }
                        resetHostCursor = true;
                    }
                }
            } else if (mnemonic.equals("[down]")) {
                // Moving down has no upper-bound test here, so only a null result from
                // findCursorPosition stops it.
                int target = currentField.getCursorPos() + session.getScrollStep();
                CursorPosition nextFieldPosition = findCursorPosition(
                        sender, currentField.getRowStart(), target);
                if (nextFieldPosition != null) {
                    this.resetGuiFieldCursor();
                    currentField.setCursorInputField(nextFieldPosition);
                    currentField.setCursorPosition(sender, target);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (nextFieldPosition.isInputField()) {
                        FieldCursor src = findFieldByStart(nextFieldPosition.getFieldStart());
                        if (src != null) {
                            src.setOffset(target - nextFieldPosition.getStartPos() + 1);
                            session.setFieldCursor(src);
                        }
                    } else {
                        session.moveCursor(currentField.getCursorColumn() - 1,
                                currentField.getCursorRow() - 1, session.isAwaitingInput());
                    }
                    resetHostCursor = true;
                }
            } else if (mnemonic.equals("[left]")) {
                // At the field start, [left] wraps to the end of the previous field. Otherwise it
                // steps back one position, and the offset is recomputed from the new position.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getStartPos()) {
                    this.resetGuiFieldCursor();
                    currentField.navigateEclInputField(sender, "previous");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getEndPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isInputField()) {
                        FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                        if (src != null) {
                            src.setOffset(currentField.getCursorInputField().getLength());
                            session.setFieldCursor(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorPos() - 1);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isInputField()) {
                        FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                        if (src != null) {
                            src.setOffset(currentField.getCursorPos()
                                    - currentField.getCursorInputField().getStartPos() + 1);
                            session.setFieldCursor(src);
                        }
                    }
                }
                if (!currentField.getCursorInputField().isInputField()) {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.equals("[right]")) {
                // At the field end, [right] wraps to the start of the next field. Otherwise it
                // steps forward one position.
                if (currentField.getCursorPos() == currentField
                        .getCursorInputField().getEndPos()) {
                    this.resetGuiFieldCursor();
                    currentField.navigateEclInputField(sender, "next");
                    currentField.setCursorPosition(
                            sender, currentField.getCursorInputField().getStartPos());
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isInputField()) {
                        FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                        if (src != null) {
                            src.setOffset(1);
                            session.setFieldCursor(src);
                        }
                    }
                } else {
                    currentField.setCursorPosition(
                            sender, currentField.getCursorPos() + 1);
                    //
                    // Update the character offset of the field cursor.
                    //
                    if (currentField.getCursorInputField().isInputField()) {
                        FieldCursor src = findFieldByStart(currentField.getCursorInputField().getFieldStart());
                        if (src != null) {
                            src.setOffset(currentField.getCursorPos()
                                    - currentField.getCursorInputField().getStartPos() + 1);
                            session.setFieldCursor(src);
                        }
                    }
                }
                if (!currentField.getCursorInputField().isInputField()) {
                    session.moveCursor(currentField.getCursorColumn() - 1,
                            currentField.getCursorRow() - 1, session.isAwaitingInput());
                }
                resetHostCursor = true;
            } else if (mnemonic.startsWith("[inputloc ")) {
                //
                // Record the row and column to which the next input is
                // sent, and turn the mnemonic into a [cursor ...] mnemonic.
                //
                beepCounter = 0;
                cursorCol = 0;
                // "[inputloc " is 10 characters, so "[inputloc 5,12]" leaves "5,12]". The row is
                // the text before the comma and must be at least one character. The column is the
                // text between the comma and ']', which here is 12. A value that is not a number
                // makes parseInt throw, and that exception is only logged by the generic catch.
                mnemonic = StringUtil.right(
                        mnemonic, mnemonic.length() - 10);
                int firstPos = mnemonic.indexOf(',');
                if (firstPos >= 1) {
                    beepCounter = Integer.parseInt(
                            StringUtil.left(mnemonic, firstPos).trim());
                    int lastPos = mnemonic.indexOf(']');
                    if (lastPos >= 1) {
                        cursorCol = Integer.parseInt(StringUtil.mid(
                                mnemonic, firstPos + 1, (lastPos - firstPos - 1)).trim());
                    }
                }
                if ((beepCounter >= 1) && (beepCounter <= colCount)
                        && (cursorCol >= 1) && (cursorCol <= charStride)) {
                    //
                    // Syncronize the 5250 override with reformatted GUI screen
                    //
                    logger.send_to_log(
                            "reformatProcessMnemonic() will send next input to row "
                                    + beepCounter + ", column  " + cursorCol);
                    // A valid input location is rewritten as "[cursor row,col]", so the [cursor
                    // block below also moves the cursor there. beepCounter and cursorCol stay set
                    // afterwards, and later [erasefld] mnemonics are sent to that row and column
                    // while beepCounter is above zero.
                    mnemonic = "[cursor " + beepCounter + ","
                            + cursorCol + "]";
                } else {
                    logger.send_to_log(
                            "reformatProcessMnemonic() INVALID next input row "
                                    + beepCounter + ", column  " + cursorCol + " is ignored");
                    // Both values go back to 0 when either is out of range, so [erasefld] falls
                    // back to sendMnemonicAtCursor.
                    beepCounter = 0;
                    cursorCol = 0;
                }
            } else if (mnemonic.equals("[reset_host_cursor]")) {
                // The current field's row and column are turned into a [cursor] mnemonic for the
                // block below. With no current field, the mnemonic is left unchanged and no branch
                // below acts on it.
                if (this.getCurrentFieldInfo() != null) {
                    int hostRow = this.getCurrentFieldInfo().getRow();
                    int hostCol = this.getCurrentFieldInfo().getColumn();
                    logger.send_to_log(
                            "reformatProcessMnemonic() is transforming "
                                    + "[reset_host_cursor] to [cursor " + hostRow + "," + hostCol + "]");
                    mnemonic = "[cursor " + hostRow + "," + hostCol + "]";
                } else {
                    logger.send_to_log(
                            "reformatProcessMnemonic() is ignoring [reset_host_cursor] "
                                    + "with no current reformatted field.");
                }
            }
            //
            // Move cursor to where user intended.
            //
            if (mnemonic.startsWith("[cursor ")) {
                // These are locals, so a [cursor] mnemonic never changes the input location
                // override held in beepCounter and cursorCol.
                int beepCounter2 = 0;
                int cursorCol2 = 0;
                // "[cursor " is 8 characters, so "[cursor 3,40]" leaves "3,40]". The comma is at 1
                // and ']' is at 4, so the column text is 4 - 1 - 1 = 2 characters long, which is
                // "40".
                mnemonic = StringUtil.right(
                        mnemonic, mnemonic.length() - 8);
                int firstPos = mnemonic.indexOf(',');
                if (firstPos >= 1) {
                    beepCounter2 = Integer.parseInt(
                            StringUtil.left(mnemonic, firstPos).trim());
                    int lastPos = mnemonic.indexOf(']');
                    if (lastPos >= 1) {
                        cursorCol2 = Integer.parseInt(StringUtil.mid(
                                mnemonic, firstPos + 1, (lastPos - firstPos - 1)).trim());
                    }
                }
                // The row is bounded by colCount and the column by charStride, both starting at 1.
                // Out-of-range or unparsed values (left at 0) are only logged. Nothing moves, and
                // resetHostCursor keeps whatever an earlier branch set.
                if ((beepCounter2 >= 1) && (beepCounter2 <= colCount)
                        && (cursorCol2 >= 1) && (cursorCol2 <= charStride)) {
                    //
                    // Syncronize the cursor override with reformatted GUI screen
                    //
                    logger.send_to_log(
                            "reformatProcessMnemonic() will use reformatCursorPositionOverride "
                                    + "to send cursor to row " + beepCounter2 + ", column  " + cursorCol2);
                    // The session's cursor row and column are set before moveMouse is called, and
                    // resetHostCursor forces the field state refresh below.
                    cursorOverride = true;
                    resetHostCursor = true;
                    session.setCursorColumn(cursorCol2);
                    session.setCursorRow(beepCounter2);
                    this.moveMouse(sender, false);
                } else {
                    logger.send_to_log("reformatProcessMnemonic() INVALID cursor row "
                            + beepCounter2 + ", column  "
                            + cursorCol2 + " is ignored");
                }
            }
            //
            // Refresh the field state from the host screen.
            //
            if (resetHostCursor) {
                // The refresh builds two snapshots of getCols() * getEmulationType() characters
                // each: the screen text, and a second plane whose request value differs for VT
                // sessions. Together with the host field list and the host cursor, they are passed
                // to updateFieldState. It runs at most once per mnemonic, after every cursor move
                // above, so the field cursor and the GUI reflect the final position.
                int numPos = getCols() * getEmulationType();
                char[] chArr = new char[numPos];
                char[] chArr2 = new char[numPos];
                sender.GetScreen(chArr, numPos, 32);

                if (terminalType.startsWith("VT")) {
                    sender.GetScreen(chArr2, numPos,
                            512);
                } else {
                    sender.GetScreen(chArr2, numPos, 2);
                }
                ECLFieldList efl = sender.GetFieldList();
                this.updateFieldState(efl, chArr, chArr2,
                        getHostCursorLocation(sender), sender.getShowCursor());
            }
        } catch (ECLErr ee) {
            logger.system_out_write("TalteLor ECL Error in "
                    + "reformatProcessMnemonic(" + mnemonic + "): " + ee.toString());
            try {
                // After a host error, [reset] is tried once. A failure of that attempt is only
                // logged, and other exceptions are only logged with no reset.
                sender.SendKeys("[reset]");
                logger.send_to_log("reformatProcessMnemonic() is sending "
                        + "[reset] after ECL Error.");
            } catch (ECLErr ee2) {
                logger.system_out_write(
                        "TalteLor ECL Error in reformatProcessMnemonic() ECL Error Recovery: "
                                + ee2.toString());
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor Exception in "
                    + "reformatProcessMnemonic: " + e);
        }
    }


}
