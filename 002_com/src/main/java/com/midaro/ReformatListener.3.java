package com.midaro;

import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ReformatListener implements ECLPSListener {

    private int cursorCol2;
    private int colCount;
    private int charStride;
    private TalteLorLogger logger;
    private ScreenModel alarmConfig;
    private DeviceSession session;
    private EclOiaStatusListener apiRegistry;
    private boolean initialized = false;
    private int promptRow = 0;
    private int colCount2 = 0;
    private int retryCount = 0;
    private int alarmMode = 0;
    private boolean hostApiAvailable = false;
    private boolean inEvent = false;
    private boolean awaitingInput = false;
    private boolean mouseEnabled = false;
    private boolean busy2 = false;
    private boolean atFieldStart = false;
    private boolean hidden = false;
    private boolean emptyScreen = false;
    private char attrCode = (char) 0x80;
    private char defaultChar2 = (char) 0x80;
    private int decimalPlaces = 0;
    private int lastCursorPos = 0;
    private Method alarmCheckMethod = null;
    private Method cachedMethod = null;
    private boolean cursorVisible2 = false;
    private boolean inMouseMode = false;
    private boolean primed = false;
    private boolean active = false;
    protected int attrValue = 32;
    protected int altAttrMask = 0x80;
    protected int columns = 64;
    private char alarmChar = (char) 0xFF;
    private char defaultChar = (char) 0xFF;
    private ECLField cachedField = null;
    private boolean forcedRecognition = false;
    private boolean cursorChanged = false;
    private boolean cursorVisible = false;
    private boolean cursorHidden = false;
    private boolean dirtyFlag = false;
    private boolean graphicsChanged = false;
    private boolean enhancedRle = false;
    private static final char attrInverseMask = (char) 0xfd;
    private boolean busy = false;
    private boolean sessionTerminated = false;
    private boolean cursorRowOut = false;
    private boolean blinking = false;
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(logger, this);
    private ScreenReformat currentField = null;
    private boolean allowApi = true;
    private boolean displayReady = true;
    private int beepCounter = 0;
    private boolean cursorOverride = false;
    private boolean awaitingInputState = false;
    private boolean autoRecognize = false;
    private boolean deferRecognition = false;
    private boolean screenDirty = false;
    int oiaLine = 1;
    private boolean debugEnabled = true;
    ArrayList pendingFields;
    ArrayList colorList;
    ArrayList buttonList;
    private int apiCallCount = 0;

    /**
     * Inserts the pair 0xf9, defaultChar2 into chars. With chars[0] of 0xfd or 0xfa the pair goes
     * first; otherwise it follows chars[0]. With {'A','B'} and both flags false, the result is
     * {'A', 0xf9, defaultChar2, 'B'}.
     */
    private char[] buildSequence(char[] chars) {
        char[] result;
        switch (chars.length) {
            case 1:
                result = new char[] { (char) 0xf9, defaultChar2, chars[0] };
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    result = new char[] { (char) 0xf9, defaultChar2, chars[0], chars[1] };
                } else if (graphicsChanged) {
                    result = new char[] { (char) 0xfc, (char) 0xf9, defaultChar2, (char) 0xfa, chars[0], chars[1] };
                } else if (dirtyFlag) {
                    result = new char[] { (char) 0xfc, (char) 0xf9, defaultChar2, (char) 0xfd, chars[0], chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0xf9, defaultChar2, chars[1] };
                }
                break;
            // Lengths above three keep only the first three chars. An empty array lands here and
            // throws on chars[0], so callers must pass at least one char. Only a leading 0xfa
            // keeps the pair in front here; 0xfd is treated as an ordinary first char.
            default:
                if (chars[0] == (char) 0xfa) {
                    result = new char[] { (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0xf9, defaultChar2, chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    /**
     * Same layout as buildSequence with 0xfb, attrCode inserted. When flagged, the 0xf9,
     * defaultChar2 pair follows it directly.
     */
    private char[] buildSequenceFlagged(char[] chars, boolean flagged) {
        char[] result;
        switch (chars.length) {
            case 1:
                if (flagged) {
                    result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0] };
                } else {
                    result = new char[] { (char) 0xfb, attrCode, chars[0] };
                }
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfb, attrCode, chars[0], chars[1] };
                    }
                } else if (graphicsChanged) {
                    if (flagged) {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, (char) 0xfa, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xfa, chars[0], chars[1] };
                    }
                } else if (dirtyFlag) {
                    if (flagged) {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, (char) 0xfd, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0xfc, (char) 0xfb, attrCode, (char) 0xfd, chars[0], chars[1] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, chars[1] };
                }
                break;
            default:
                if (chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                    } else {
                        result = new char[] { (char) 0xfb, attrCode, chars[0], chars[1], chars[2] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, (char) 0xf9, defaultChar2, chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0xfb, attrCode, chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    /**
     * Inserts an ANSI SGR escape (ESC '[' colorCode 'm') with a single-char code. When flagged,
     * the 0xf9, defaultChar2 pair follows it. Unlike the other builders it ignores graphicsChanged
     * and dirtyFlag, and in the three-char case a leading 0xfd also keeps the insertion in front.
     */
    private char[] buildEscapedSequence(char colorCode, char[] chars, boolean flagged) {
        char[] result;
        switch (chars.length) {
            case 1:
                if (flagged) {
                    result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0] };
                } else {
                    result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0] };
                }
                break;
            case 2:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0], chars[1] };
                    } else {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0], chars[1] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[1] };
                } else {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', chars[1] };
                }
                break;
            default:
                if (chars[0] == (char) 0xfd || chars[0] == (char) 0xfa) {
                    if (flagged) {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[0], chars[1], chars[2] };
                    } else {
                        result = new char[] { (char) 0x1b, '[', colorCode, 'm', chars[0], chars[1], chars[2] };
                    }
                } else if (flagged) {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', (char) 0xf9, defaultChar2, chars[1], chars[2] };
                } else {
                    result = new char[] { chars[0], (char) 0x1b, '[', colorCode, 'm', chars[1], chars[2] };
                }
                break;
        }
        return result;
    }

    protected ScreenModel getScreenModel() {
        return alarmConfig;
    }

    private int getSelectionStart() {
        return promptRow;
    }

    private int getSelectionEnd() {
        return colCount2;
    }

    public int getCols() {
        return this.charStride;
    }

    public boolean isInMouseMode() {
        return this.inMouseMode;
    }

    public boolean isKeyboardLocked() {
        return this.cursorVisible2;
    }

    public boolean isCursorVisible() {
        return this.atFieldStart;
    }

    public boolean isInsertMode() {
        return this.emptyScreen;
    }

    public boolean isBusy() {
        return this.busy2;
    }

    public boolean isMouseEnabled() {
        return this.mouseEnabled;
    }

    public boolean isSessionLocked() {
        return this.hidden;
    }

    private boolean isHostConnected() {
        return this.cursorVisible;
    }

    /**
     * Shared sessions with client type "ESPWIN32" or "SLADMIN" never allow the API, whatever
     * allowApi says.
     */
    private boolean isApiAllowed() {
        if (session.isShared()) {
            String type = session.getClientType();
            if (type.equals("ESPWIN32") || type.equals("SLADMIN")) {
                return false;
            }
        }
        return this.allowApi;
    }

    private boolean isRecording() {
        return enhancedRle;
    }

    /**
     * Returns the field covering pos, or null. A cached field is reused when pos lies in its
     * inclusive GetStart..GetEnd range. A fresh lookup treats the position one before a field's
     * start as outside any field.
     */
    protected ECLField fieldAtPosition(ECLFieldList fieldList, int pos) {
        ECLField result = null;
        try {
            if (fieldList != null) {
                if (this.cachedField != null && pos >= this.cachedField.GetStart() && pos <= this.cachedField.GetEnd()) {
                    result = this.cachedField;
                }
                if (result == null && fieldList.GetFieldCount() > 0) {
                    result = fieldList.FindField(pos);
                    if (result != null && pos == result.GetStart() - 1) {
                        result = null;
                    }
                }
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor PSEvents ECL Error in isFieldAtPosition: " + e);
        } finally {
            // The cache is always overwritten, so a miss or an ECL error clears it. Because the
            // return sits in finally, any exception thrown above is discarded and callers only
            // ever get a field or null.
            this.cachedField = result;
            return result;
        }
    }

    protected boolean isSuspended() {
        return cursorRowOut;
    }

    public boolean isSharedSession() {
        return hostApiAvailable;
    }

    /**
     * Partner sessions follow the partner's API setting; other sessions show API displays only
     * when not shared.
     */
    private boolean isApiDisplayable() {
        if (session.isPartnerSession()) {
            return session.isApiPartner();
        }
        return !session.isShared();
    }

    private boolean isAborted() {
        return busy;
    }

    /**
     * True only when the cursor's field exists and GetNextField finds nothing after it; an empty
     * field list or an ECL error gives false.
     */
    public boolean isLastField(ECLPS eclps) {
        boolean result = false;
        try {
            int cursorPos = getHostCursorLocation(eclps);
            ECLFieldList fieldList = eclps.GetFieldList();
            if (fieldList.GetFieldCount() <= 0) {
                return false;
            }
            ECLField field = fieldList.FindField(cursorPos);
            if (field == null) {
                return false;
            }
            result = fieldList.GetNextField(field, 8192) == null;
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor PSEvents ECL Error in isLastField: " + e.toString());
        }
        return result;
    }

    private boolean isInEvent() {
        return inEvent;
    }

    /**
     * Same rule as isApiDisplayable, using the partner's interactive setting.
     */
    protected boolean isInteractive() {
        if (session.isPartnerSession()) {
            return session.isInteractivePartner();
        }
        return !session.isShared();
    }

    public boolean isReadOnly() {
        return forcedRecognition;
    }

    private boolean isBlinking() {
        return blinking;
    }

    protected boolean isStarted() {
        return autoRecognize;
    }

    private boolean isAwaitingInputState() {
        return awaitingInput;
    }

    protected boolean hasReformattedFields() {
        return currentField != null;
    }

    /**
     * Returns the first entry whose inclusive start..end range holds position and whose ECL field
     * exists and is unprotected. Later overlapping entries are never considered.
     */
    protected ScreenInputField findReformattedField(ECLPS eclps, ArrayList fieldList, int position) {
        ScreenInputField result = null;
        try {
            try {
                if (fieldList.size() > 0) {
                    for (int i = 0; i < fieldList.size(); ++i) {
                        int startPos = ((ScreenInputField) fieldList.get(i)).getStartPos();
                        int endPos = ((ScreenInputField) fieldList.get(i)).getEndPos();
                        if (position >= startPos && position <= endPos) {
                            // Relies on currentField being set. If it is null, the resulting
                            // exception is caught and null is returned.
                            ECLField eclField = this.currentField.findEclField(eclps, ((ScreenInputField) fieldList.get(i)).getColumnOffset(), ((ScreenInputField) fieldList.get(i)).getMaxValue());
                            if (eclField != null && !eclField.IsProtected()) {
                                return (ScreenInputField) fieldList.get(i);
                            }
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                logger.system_out_write("TalteLor Exception in isReformattedFieldAtPosition: " + e);
                return result;
            }
        } catch (Throwable t) {
            return result;
        }
    }

    public boolean isPrimed() {
        return this.primed;
    }

    public boolean isLocked() {
        return this.sessionTerminated;
    }

    public boolean isEnabled() {
        return this.displayReady;
    }

    private boolean isCursorHidden() {
        return cursorHidden;
    }

    /**
     * Pending when initialized is set or the recognizer still has a positive timeout.
     */
    private boolean hasPendingWork() {
        return this.initialized || this.screenRecognizer.getTimeout() > 0;
    }

    /**
     * Relative requests add the scroll origin first. Row 3 at start row 10 becomes 13. The result
     * is then clamped to 1..getEmulationType() rows and 1..getCols() columns.
     */
    public void moveMouse(ECLPS eclps, boolean relative) {
        try {
            int col = session.getMouseCol();
            int row = session.getMouseRow();
            if (relative) {
                logger.send_to_log("mouse_move(): Processing request to move cursor to relative row " + row + " and col " + col);
            } else {
                logger.send_to_log("mouse_move(): Processing request to move cursor to absolute row " + row + " and col " + col);
            }
            if (relative) {
                col += this.getStartCol();
                row += this.getStartRow();
                logger.send_to_log("mouse_move(): Adjusted cursor position to absolute row " + row + " and col " + col);
            }
            if (row < 1) {
                row = 1;
            }
            if (col < 1) {
                col = 1;
            }
            if (row > this.getEmulationType()) {
                row = this.getEmulationType();
            }
            if (col > this.getCols()) {
                col = this.getCols();
            }
            logger.send_to_log("mouse_move(): Session cursor is currently at row " + eclps.GetCursorRow() + " and col " + eclps.GetCursorCol());
            // SetCursorPos is called only when the target differs from the current cursor
            // position.
            if (row == eclps.GetCursorRow() && col == eclps.GetCursorCol()) {
                logger.send_to_log("mouse_move(): No cursor movement required because cursor is already positioned properly.");
            } else {
                logger.send_to_log("mouse_move(): Now moving cursor to row " + row + " and col " + col);
                eclps.SetCursorPos(row, col);
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor PSEvents ECL Error in mouse_move: " + e.GetMsgText());
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in mouse_move: " + e);
        }
    }

    /**
     * Does nothing while reformatted fields exist. Returns false when the cursor is outside any
     * field or just before a field's start; otherwise it moves to the start and returns true, even
     * if already there.
     */
    public boolean moveToFieldStart(ECLPS eclps) {
        ECLFieldList fieldList;
        int startCol;
        try {
            if (!hasReformattedFields()) {
                int currentPos = eclps.GetCursorPos();
                fieldList = eclps.GetFieldList();
                if (fieldList.GetFieldCount() <= 0) {
                    return false;
                }
                ECLField currentField = fieldList.FindField(currentPos);
                if (currentField == null) {
                    return false;
                }
                if (currentPos == currentField.GetStart() - 1) {
                    return false;
                }
                startCol = currentField.GetStart();
                eclps.SetCursorPos(startCol);
                return true;
            }
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor PSEvents ECL Error in mnemonic_bof: " + e.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in mnemonic_bof: " + e);
        }
        return false;
    }

    /**
     * Acts only when the cursor is in an unprotected field at or before its start. It then moves
     * to the nearest unprotected position before that field and returns true, or returns false
     * after a full lap.
     */
    public boolean moveToPreviousInput(ECLPS eclps) {
        try {
            int currentPos = eclps.GetCursorPos();
            ECLFieldList fieldList = eclps.GetFieldList();
            if (fieldList.GetFieldCount() > 0) {
                ECLField currentField = fieldList.FindField(currentPos);
                if (currentField == null) {
                    return false;
                }
                if (currentField.isProtected()) {
                    return false;
                }
                if (currentPos > currentField.GetStart()) {
                    return false;
                }
                // Walk backwards (wrapping at the top of the screen) to the nearest unprotected position
                int trialPos = currentField.GetStart() - 1;
                // The pre-decrement means the first candidate is GetStart()-2, so the position
                // just before the current field is skipped. Below 1 the scan wraps to GetSize().
                do {
                    if (--trialPos < 1) {
                        trialPos = eclps.GetSize();
                    }
                    ECLField trialField = fieldList.FindField(trialPos);
                    if (trialField != null && !trialField.isProtected()) {
                        eclps.SetCursorPos(trialPos);
                        return true;
                    }
                } while (trialPos != currentPos);
                return false;
            }
            return false;
        } catch (ECLErr e) {
            logger.system_out_write("TalteLor PSEvents ECL Error in mnemonic_char_backspace: " + e.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in mnemonic_char_backspace: " + e);
            return false;
        }
        return false;
    }

    /**
     * Clamps so the visible window stays inside the screen. With 24 rows, 16 visible, start 6 and
     * rows 5, the target 11 is capped to 8. Capping visible rows to the total first keeps the cap
     * from going negative.
     */
    public void scrollDown(int rows) {
        if (hasReformattedFields()) {
            return;
        }
        int screenRows = alarmConfig.getVisibleRows();
        if (screenRows > this.getEmulationType()) {
            screenRows = this.getEmulationType();
        }
        int newScroll = this.getStartRow() + rows;
        if (newScroll > this.getEmulationType() - screenRows) {
            newScroll = this.getEmulationType() - screenRows;
        }
        setScrollOffset(newScroll);
    }

    /**
     * With reformatted fields, scrolling pages through them instead and the column count is
     * ignored.
     */
    public void scrollLeft(int cols) {
        if (hasReformattedFields()) {
            showNextReformattedPage(true);
            return;
        }
        int newScroll = this.getStartCol() - cols;
        if (newScroll < 0) {
            newScroll = 0;
        }
        setScrollLimit(newScroll);
    }

    public void scrollRight(int cols) {
        if (hasReformattedFields()) {
            showNextReformattedPage(false);
            return;
        }
        // Visible columns are capped to getCols() so the limit getCols() - screenCols is never
        // negative.
        int screenCols = alarmConfig.getVisibleCols();
        if (screenCols > this.getCols()) {
            screenCols = this.getCols();
        }
        int newScroll = this.getStartCol() + cols;
        if (newScroll > this.getCols() - screenCols) {
            newScroll = this.getCols() - screenCols;
        }
        setScrollLimit(newScroll);
    }

    public void scrollUp(int rows) {
        if (hasReformattedFields()) {
            return;
        }
        int newScroll = this.getStartRow() - rows;
        if (newScroll < 0) {
            newScroll = 0;
        }
        setScrollOffset(newScroll);
    }

    /**
     * Looks for the marker "API" at getRowCount()+1..+3 and a two-digit code at +4 and +5, so
     * "API14" there goes to the beeper handler. chars must reach at least getRowCount()+6 or
     * indexing throws. Unlicensed sessions return false without reading chars.
     */
    private boolean processApi(ECLPS eclps, char[] chars, boolean withinEvent) {
        boolean result = false;
        int rowOffset = this.getRowCount();
        if (session.isAdvancedLicensed()) {
            if (chars[rowOffset + 1] == 'A' && chars[rowOffset + 2] == 'P' && chars[rowOffset + 3] == 'I') {
                if (withinEvent) {
                    if (this.isApiDisplayable()) {
                        if (!cursorChanged) {
                            try {
                                // cursorChanged guards against re-entry. A nested API display
                                // while a handler runs is logged and reported as handled (true)
                                // instead of dispatched. The finally block resets the guard even
                                // when a handler throws.
                                cursorChanged = true;
                                if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '1') {
                                    result = this.sendApiSessionData(eclps);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '2') {
                                    result = this.processSendRemoteFile(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '3') {
                                    result = this.processReceiveRemoteFile(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '4') {
                                    result = this.processSendMessage(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '5') {
                                    result = this.processRestartClient(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '6') {
                                    result = this.processRebootDevice(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '7') {
                                    result = this.processDisconnectSession(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '8') {
                                    result = this.processTerminateSession(eclps, chars);
                                } else if (chars[rowOffset + 4] == '0' && chars[rowOffset + 5] == '9') {
                                    result = this.processRadioStats(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '0') {
                                    result = this.processEchoTest(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '1') {
                                    result = this.processReloadConfig(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '2') {
                                    result = this.processSendRemoteCommand(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '3') {
                                    result = this.processScannerControl(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '4') {
                                    result = this.processApiBeeper(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '5') {
                                    result = this.processVerify(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '6') {
                                    result = this.processUserName(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '7') {
                                    result = this.processSoftTrigger(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '8') {
                                    result = this.processTextToSpeech(eclps, chars);
                                } else if (chars[rowOffset + 4] == '1' && chars[rowOffset + 5] == '9') {
                                    result = this.processVoiceRules(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '0') {
                                    result = this.processReconnectAction(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '1') {
                                    result = this.processDeviceName(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '2') {
                                    result = this.processUserVariable(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '3') {
                                    result = this.processTtsLanguage(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '4') {
                                    result = this.processUsageActivity(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '5') {
                                    result = this.processSipControl(eclps, chars);
                                } else if (chars[rowOffset + 4] == '2' && chars[rowOffset + 5] == '6') {
                                    result = this.processApiClearUserName(eclps, chars);
                                }
                                // An abort raised during the handler overrides its result, so the
                                // caller sees false even when the handler returned true.
                                if (this.isAborted()) {
                                    result = false;
                                }
                            } finally {
                                cursorChanged = false;
                            }
                        } else {
                            logger.send_to_log("processAPI() recursive API display is ignored");
                            result = true;
                        }
                    } else {
                        // Ignored displays still return true, so the screen counts as consumed. A
                        // display outside the current event, an unknown code or a missing marker
                        // returns false.
                        logger.send_to_log("processAPI() API display is ignored because of shared session or non-API partner session");
                        result = true;
                    }
                } else {
                    logger.send_to_log("processAPI() API display is ignored because it is outside of the current event");
                }
            }
        } else {
            logger.send_to_log("processAPI() TalteLor Host API only available with Advanced Licensing");
        }
        return result;
    }

    /**
     * Takes its argument from between the first two blank chars found from getRowCount()+6 on.
     * With blanks at 10 and 12, the argument is chars[11]. After trimming it must be exactly one
     * of '1'..'4'; anything else is only logged.
     */
    private boolean processApiBeeper(ECLPS eclps, char[] chars) {
        int[] locIndex;
        locIndex = new int[2];
        try {
            logger.send_to_log("processAPIBeeper() starting...");
            String beepCode = null;
            String msg2 = null;
            int locCount = 0;
            int index = this.getRowCount() + 6;
            while (index < chars.length) {
                if (chars[index] == this.getBlankChar()) {
                    locIndex[locCount++] = index;
                    // Stops at the second blank so locIndex, which has two slots, is never
                    // overrun.
                    if (locCount > 1) {
                        break;
                    }
                }
                ++index;
            }
            // With fewer than two blanks, locIndex[1] stays 0 and this test fails. The optional
            // response below is then built from index 0.
            if (locIndex[1] > locIndex[0]) {
                beepCode = new String(chars, locIndex[0] + 1, locIndex[1] - locIndex[0] - 1).trim();
                if (beepCode.length() == 1) {
                    if (beepCode.charAt(0) == '1' || beepCode.charAt(0) == '2' || beepCode.charAt(0) == '3' || beepCode.charAt(0) == '4') {
                        logger.send_to_log("processAPIBeeper() is calling esp_Beep(" + beepCode + ")");
                        int numBeep = Integer.parseInt(beepCode);
                        session.beep(numBeep);
                    } else {
                        logger.send_to_log("processAPIBeeper() unknown API argument: '" + beepCode + "'");
                    }
                } else {
                    logger.send_to_log("processAPIBeeper() bad API format");
                }
            } else {
                logger.send_to_log("processAPIBeeper() bad API format");
            }
            msg2 = this.buildOptionalResponse(chars, locIndex[1]);
            if (!msg2.equals("[null]")) {
                eclps.SendKeys(msg2);
            }
            // Returns true even for a bad format or unknown argument; only an exception gives
            // false.
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in processAPIBeeper: " + e);
            try {
                // Best-effort recovery key sequence; a failure here is ignored so the original
                // failure is still reported as false.
                eclps.SendKeys("[reset][enter]");
            } catch (Exception exception) {}
            return false;
        }
    }

    /**
     * Same two-blank parsing as processApiBeeper. The argument becomes the clear reason, cut to 50
     * chars before substitutions are applied, so expanded text may exceed 50.
     */
    private boolean processApiClearUserName(ECLPS eclps, char[] chars) {
        int[] locIndex;
        locIndex = new int[2];
        try {
            logger.send_to_log("processAPIClearUserName() starting...");
            String clearedName = null;
            String reason = null;
            int locCount = 0;
            int index = this.getRowCount() + 6;
            while (index < chars.length) {
                if (chars[index] == this.getBlankChar()) {
                    locIndex[locCount++] = index;
                    if (locCount > 1) {
                        break;
                    }
                }
                ++index;
            }
            if (locIndex[1] > locIndex[0]) {
                clearedName = new String(chars, locIndex[0] + 1, locIndex[1] - locIndex[0] - 1).trim();
                if (clearedName.length() > 50) {
                    clearedName = TextUtil.left(clearedName, 50);
                }
                String currentUser = session.getUserName().trim();
                // Nothing is cleared when no user is recorded or the name is "[unidentified]", but
                // the optional response is still sent.
                if (currentUser.length() > 0 && !currentUser.equals("[unidentified]")) {
                    reason = SubstitutionProcessor.processSubstitutions(clearedName, session.getDeviceId().trim(), session.getSessionId(), session.getUserId(), session.getUserName(), session.getHostAddress(), session.getClientType(), logger, session.getServer().getVariables());
                    logger.send_to_log("processAPIClearUserName()is processing Clear User Name = '" + currentUser + "', Reason = '" + reason + "'");
                    // Order matters: the first call records the outgoing user with the reason, and
                    // the second then records an empty name and reason, which leaves no current
                    // user.
                    session.recordUserName(currentUser, reason);
                    session.recordUserName("", "");
                } else {
                    logger.send_to_log("processAPIClearUserName() Clear User Name API cannot be processed when no user is currently recorded.");
                }
            }
            reason = this.buildOptionalResponse(chars, locIndex[1]);
            if (!reason.equals("[null]")) {
                eclps.SendKeys(reason);
            }
            return true;
        } catch (Exception e) {
            logger.system_out_write("TalteLor PSEvents Exception in processAPIClearUserName: " + e);
            try {
                eclps.SendKeys("[reset][enter]");
            } catch (Exception exception) {}
            return false;
        }
    }

}
