package com.midaro;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;

/**
 * Listens for presentation space events and forwards the screen contents to the device session.
 */
public final class ScreenRecognizer implements VTCLPSListener {
    private int colOffset;
    private int rowOffset;
    private int rowsScrolled;
    private int columnSpan;
    private TalteLorLogger logger;
    private EspLinkDevice config;
    private DeviceSession session;
    private OiaNotifyHandler oia;
    private boolean forceRefresh = false;
    /* Zero-based starting row */
    private int gotoCount = 0;
    /* Zero-based starting column */
    private int startCol = 0;
    private boolean inRecognition = false;
    private boolean emptyScreen = false;
    private boolean bufferEnabled = false;
    private boolean blinking = false;
    private boolean alternateScreen = false;
    private boolean forcedRecognition;
    private char attributeChar = 128;

    private char defaultAttr = '\b';
    private char colorAttr = 128;
    private int lastCursorPos = 0;
    private int cursorRow = 0;
    private int curLine = 0;
    private int curCol = 0;
    private int lastFieldIndex = -1;
    private boolean echoMode = false;
    private boolean formatting = false;

    protected int rowSpacing = 2;
    protected int colSpacing = 4;
    private char nullChar = 255;
    private boolean dirtyFlag = false;
    private boolean screenChanged = false;
    private boolean attrPending = false;
    private boolean colorPending = false;
    private boolean enhancedRle = false;
    private int blankRun = 0;
    private int autoResponseCount = 0;
    private static final char DEFAULT_ATTR = 253;
    private boolean fullRedraw = false;
    private boolean cursorOn = false;
    private ArrayList menuItems;
    /**
     * Field initializers run before any constructor body assigns logger, so the logger passed here
     * is null.
     */
    private ScreenRecognizer2 recognizer = new ScreenRecognizer2(logger, this);
    private ScreenRecognizer2.ReformattedScreen activeField = null;
    private boolean recognitionEnabled = true;
    private int autoResponseRuns = 0;
    private boolean autoRefresh = true;
    private ArrayList fieldList2;
    private boolean busy = false;

    private boolean deferRecognition = false;
    private boolean oiaSkipped = false;
    private boolean firstPass = true;
    private boolean initialized = false;
    private boolean reformattedScreenSent = false;
    private boolean autoscroll = true;
    private int buttonCount = 0;
    private boolean cursorSync = true;
    private String screenTitle = "";
    ArrayList buttons;
    ArrayList fields;
    ArrayList fieldList;
    private ScreenRecognizer2.ReformattedScreen.ReformatWindow reformatWindow;
    private boolean cleared = false;
    private int bufferScale = 99999;
    private int bufferSize = 0;

    /**
     * Sends the whole reformatted screen to the device, split into chunks of less than 450 characters.
     */
    private void sendReformattedText(VTCLPS vtclps, ArrayList fieldList,
                                       char[] screenText, char[] attrBlock, char[] colorMode,
                                       int rowOffset, int colOffset,
                                       boolean recoStartRow) {

        StringBuffer recognized;
        StringBuffer incremental;

        int pos;
        int lastRow;
        int snapshotLen;

        int terminalHeight = this.config.getTerminalHeight();
        int terminalWidth  = this.config.getTerminalWidth();

        recognized   = new StringBuffer();
        incremental = new StringBuffer();
        pos = -1;
        lastRow = -1;
        snapshotLen = 0;
        this.blankRun = 0;
        this.autoResponseCount = 0;
        try
        {
            // A screen is built only on the first pass or when the active reformatted screen is
            // dirty. Otherwise nothing is sent.
            if ((this.firstPass) || (this.activeField.isDirty()))
            {
                this.forcedRecognition = false;
                // Each rebuild starts with attribute and color at 128 and nothing pending, the
                // same state restored after every flush.
                this.attributeChar = 128;
                this.colorAttr = 128;
                this.attrPending = false;
                this.colorPending = false;
                int i = 0;
                for (int row = 0; row < terminalHeight; row++) {
                    for (int col = 0; col < terminalWidth; col++)
                    {
                        // pos is the first row of the current chunk and is sent as its row
                        // argument. It is taken once per chunk.
                        if (pos < 0) {
                            pos = row;
                        }
                        if (row != lastRow)
                        {
                            if (incremental.length() > 0)
                            {


                                // The 450 limit is checked before this row is appended, so every
                                // chunk sent stays under 450 characters. Characters counted in
                                // autoResponseCount are left out of the budget, and snapshotLen
                                // keeps the running total of those already appended.
                                if (recognized.length() - snapshotLen + incremental.length() - this.autoResponseCount < 450)
                                {
                                    recognized.append(incremental);
                                    snapshotLen += this.autoResponseCount;
                                }
                                else
                                {
                                    this.session.sendScreenText(0, pos, recognized.toString(), 1, 0, 0, 3);

                                    recognized.setLength(0);
                                    snapshotLen = 0;
                                    // The next chunk is sent in its own message, so attribute and
                                    // color state go back to 128 with nothing pending. It must not
                                    // rely on attributes emitted in the chunk just sent.
                                    this.attributeChar = 128;
                                    this.colorAttr = 128;
                                    this.attrPending = false;
                                    this.colorPending = false;

                                    // The row that did not fit is still in incremental, which is
                                    // cleared below, so the scan steps back one row and pos
                                    // restarts so the next chunk takes its own starting row.
                                    i -= terminalWidth;
                                    row--;
                                    pos = -1;
                                }
                                incremental.setLength(0);
                                this.autoResponseCount = 0;
                            }
                            lastRow = row;
                        }
                        incremental.append(getReformattedCharacter(vtclps, fieldList, screenText, attrBlock, colorMode, i + col));
                    }
                    i += terminalWidth;
                }
                if (incremental.length() > 0)
                {

                    if (recognized.length() - snapshotLen + incremental.length() + this.autoResponseCount < 450)
                    {
                        recognized.append(incremental);
                    }
                    else
                    {
                        this.session.sendScreenText(0, pos, recognized.toString(), 1, 0, 0, 3);

                        recognized.setLength(0);
                        this.attributeChar = 128;
                        this.colorAttr = 128;
                        this.attrPending = false;
                        this.colorPending = false;

                        i -= terminalWidth;
                        // After the flush, the final chunk holds only the last row, rebuilt from
                        // its start.
                        pos = terminalHeight - 1;
                        for (int col = 0; col < terminalWidth; col++) {

                            recognized.append(getReformattedCharacter(vtclps, fieldList, screenText, attrBlock, colorMode, i + col));
                        }
                    }
                }
                if (recognized.length() > 0)
                {
                    updateCursorAttributes(rowOffset, colOffset, vtclps.getShowCursor());
                    // When recoStartRow is set, the cursor values go out as 0, 0, 3. Otherwise the
                    // live cursor is sent only if the screen is dirty or has input fields.
                    if (recoStartRow)
                    {
                        this.session.sendScreenText(0, pos, recognized.toString(), 1, 0, 0, 3);
                    }
                    else if ((this.activeField.isDirty()) || (this.activeField.getInputFields().size() > 0)) {
                        this.session.sendScreenText(0, pos, recognized.toString(), 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                    }
                    else {

                        this.session.sendScreenText(0, pos, recognized.toString(), 1, 0, 0, 3);
                    }
                }
            }
        }
        catch (Exception e)
        {
            this.logger.system_out_write("TalteLor Exception in sendReformattedTelnetTextToDevice: " + e);
        }
    }

    /**
     * Sends a single changed screen position to the device, updating any graphical field that contains it.
     */
    private void sendScreenCharacter(VTCLPS vtclps, int screenRow, int screenCol, int changedPos, char[] screenText, char[] attrBlock, char[] colorMode, char[] fieldMarks, int cursorRow, int cursorCol, int cursorPos)
    {
        try
        {
            int changed = 0;
            int updated = 0;
            int modField = 0;
            int modFieldRedraw = 0;
            int terminalHeight = this.config.getTerminalHeight();
            int terminalWidth = this.config.getTerminalWidth();

            this.logger.send_to_log("sendScreenCharacterToDevice: running...");
            // When read-only, the variable is updated first. An active reformatted screen then
            // takes the change through updateScreenFromHost instead of raw text, and an unmatched
            // recognized screen gets nothing.
            if (isReadOnly())
            {
                this.recognizer.updateVariable(vtclps, changedPos, this.logger, this.fieldList2);
                if (hasActiveField())
                {
                    updateScreenFromHost(vtclps, changedPos, changedPos, screenText, cursorPos);
                    return;
                }
                if (!this.recognizer.matchesScreen(this.logger))
                {
                    this.logger.send_to_log("sendScreenCharacterToDevice: Recognized screen not shown.");

                    return;
                }
            }
            boolean fieldUpdated = false;
            boolean cursorInField = false;
            if ((this.session.isGraphicalClient()) && (this.fields.size() > 0))
            {
                for (int index = 0; index < this.fields.size(); index++)
                {
                    DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fields.get(index);
                    // The upper bound is inclusive of startPos + length. With start 10 and length
                    // 5, changed positions 10 through 15 update the field.
                    if ((changedPos >= field.getStartPos()) && (changedPos <= field.getStartPos() + field.getLength()))
                    {
                        field.setText(new String(screenText, field.getStartPos(), field.getLength()));

                        int offset = 0;
                        if ((cursorPos + 1 >= field.getStartPos()) && (cursorPos + 1 <= field.getStartPos() + field.getLength() + 1)) {

                            // The offset is the cursor's distance from the field start. A cursor
                            // at 12 in a field starting at 10 gives 2, and an offset of 0 counts
                            // as the cursor not being inside the field.
                            offset = cursorPos - field.getStartPos();
                        }
                        field.setCursorOffset(offset);
                        this.session.sendField(field);
                        cursorInField = offset > 0;
                        fieldUpdated = true;
                    }
                    else if (field.getCursorOffset() > 0)
                    {
                        // A field that had the cursor but did not change is resent with offset 0,
                        // so only one field shows the cursor.
                        field.setCursorOffset(0);
                        this.session.sendField(field);
                    }
                    else if ((cursorPos + 1 >= field.getStartPos()) && (cursorPos + 1 <= field.getStartPos() + field.getLength()))
                    {
                        int offset = cursorPos + 1 - field.getStartPos();
                        offset--;
                        field.setCursorOffset(offset);
                        this.session.sendField(field);
                        cursorInField = offset > 0;
                    }
                }
                // The field already carries both the new text and the cursor, so no raw screen
                // text or cursor message is needed.
                if ((fieldUpdated) && (cursorInField)) {
                    return;
                }
            }
            int row1;
            int col1;
            try
            {
                row1 = vtclps.ConvertPosToRow(changedPos);
                col1 = vtclps.ConvertPosToCol(changedPos);
            }
            catch (Exception ex)
            {
                this.logger.system_out_write("TalteLorVTACLPSEvents Exception in sendScreenCharacterToDevice: " + ex);
                // A failed conversion gives -1, which fails the range check below, so only a
                // cursor update can follow.
                row1 = -1;
                col1 = -1;
            }
            int deviceRow = row1 - getRowOffset();
            int deviceCol = col1 - getColOffset();
            // Device rows and columns are one-based here. For example, row1 5 with rowOffset 2
            // gives device row 3, sent as row 2.
            if ((deviceRow >= 1) && (deviceRow <= terminalHeight) && (deviceCol >= 1) && (deviceCol <= terminalWidth))
            {
                this.forcedRecognition = false;
                this.attributeChar = 128;
                this.colorAttr = 128;
                this.attrPending = false;
                this.colorPending = false;

                updateCursorAttributes(cursorRow, cursorCol, vtclps.getShowCursor());
                if (!fieldUpdated)
                {
                    // changedPos is one-based and screenText zero-based, so position 1 reads index
                    // 0.
                    String output = new String(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, changedPos - 1, deviceCol == 1, deviceCol == terminalWidth, deviceCol <= getLength()));

                    this.session.sendScreenText(deviceCol - 1, deviceRow - 1, output, 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                }
                else if ((fieldUpdated) && (!cursorInField) && (this.lastCursorPos != cursorPos))
                {
                    updateCursorAttributes(cursorRow, cursorCol, vtclps.getShowCursor());
                    this.session.sendCursorPosition(getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                }
            }
            else if ((!cursorInField) && (this.lastCursorPos != cursorPos))
            {
                updateCursorAttributes(cursorRow, cursorCol, vtclps.getShowCursor());
                this.session.sendCursorPosition(getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
            }
        }
        catch (Exception e1)
        {
            this.logger.system_out_write("TalteLor Exception in sendScreenCharacterToDevice: " + e1);
        }
    }

    /**
     * Sends the screen lines between the given positions to the device, then refreshes the
     * graphical buttons and fields on those rows.
     */
    private void sendScreenLines(VTCLPS vtclps, int screenRow, int screenCol, int startPos, int endPos, char[] screenText, char[] attrBlock, char[] colorMode, char[] fieldMarks, int cursorRow, int cursorCol, int cursorPos)
    {
        try
        {
            int collateLine = 0;
            int collateMode = 0;
            int dirty = 0;
            int dumpBufPos = -1;
            int col = 0;

            int terminalHeight = this.config.getTerminalHeight();
            int terminalWidth = this.config.getTerminalWidth();
            int screenLen = getLength();
            StringBuffer collatedData = new StringBuffer();
            StringBuffer lineData = new StringBuffer();
            int prevRow = -1;
            int originalFieldMods = 0;
            if (this.activeField != null) {
                originalFieldMods = 1;
            }
            this.blankRun = 0;
            this.autoResponseCount = 0;
            int snapshotLen = 0;

            // The flag is cleared here so the check below only sees a reformatted screen sent
            // during this call.
            this.reformattedScreenSent = false;
            this.logger.send_to_log("sendScreenLinesToDevice: running...");
            if (isReadOnly())
            {
                if (isNonTerminalMode())
                {
                    // A recognized screen that the recognizer does not show ends the update here
                    // without sending anything. Otherwise recognition is turned off before any
                    // text is sent.
                    if ((recognizeScreen(vtclps, screenText, false, startPos)) && (!this.recognizer.matchesScreen(this.logger)) && (!hasActiveField()))
                    {
                        this.logger.send_to_log("sendScreenLinesToDevice: Recognized screen not shown.");

                        return;
                    }
                    this.logger.send_to_log("sendScreenLinesToDevice: Setting Screen Recognition to false.");
                    setRecognitionEnabled(false);
                }
                if (hasActiveField())
                {
                    if (this.reformattedScreenSent)
                    {
                        this.logger.send_to_log("sendScreenLinesToDevice: Reformatted Screen has already been sent to the device.");

                        return;
                    }
                    updateScreenFromHost(vtclps, startPos, endPos, screenText, cursorPos);

                    return;
                }
            }
            // originalFieldMods records whether a reformatted screen was active when the call
            // began. If that screen is gone now, the whole screen is resent instead of just these
            // lines, so no reformatted content stays on the device.
            if ((originalFieldMods != 0) && (this.activeField == null))
            {
                this.logger.send_to_log("sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");

                sendEntireScreen(vtclps, screenText, attrBlock, colorMode, fieldMarks, cursorRow, cursorCol);

                return;
            }
            // Both bounds go through alignToRow, and the end adds one getLength() past it.
            // getLength() is the same step used below to move back one row, so the loop walks
            // whole rows.
            int serialStartPos = alignToRow(startPos);
            int collatedEndPos = alignToRow(endPos) + getLength();

            setFullRedraw(true);
            this.forcedRecognition = false;
            this.attributeChar = 128;
            this.colorAttr = 128;
            this.attrPending = false;
            this.colorPending = false;
            int lineStartPos = 0;
            boolean sent = false;
            int minRow = 0;
            int maxRow = 0;
            for (int pos = serialStartPos; pos < collatedEndPos; pos++)
            {
                int rawRow;
                int rawCol;
                try
                {
                    // VTCLPS positions are one-based while pos indexes screenText from zero. For
                    // example, pos 0 is converted as position 1.
                    rawRow = vtclps.ConvertPosToRow(pos + 1);
                    rawCol = vtclps.ConvertPosToCol(pos + 1);
                }
                catch (Exception ex)
                {
                    this.logger.system_out_write("TalteLorVTACLPSEvents Exception in sendScreenLinesToDevice: " + ex);
                    rawRow = -1;
                    rawCol = -1;
                }
                // minRow takes the first row converted and maxRow the last. Only buttons and
                // fields on rows in that range are removed and rebuilt below.
                if (minRow == 0) {
                    minRow = rawRow;
                }
                maxRow = rawRow;
                int row1 = rawRow - getRowOffset();
                col = rawCol - getColOffset();
                if (row1 > terminalHeight) {
                    break;
                }

                if ((row1 >= 1) && (row1 <= terminalHeight) && (col >= 1) && (col <= terminalWidth))
                {
                    if (dumpBufPos < 0)
                    {
                        dumpBufPos = row1;
                        lineStartPos = pos;
                    }
                    if (row1 != prevRow)
                    {
                        if (lineData.length() > 0)
                        {
                            // A host line narrower than the device is padded with formatted blanks
                            // up to terminalWidth, but only when the new row starts at host column
                            // 1.
                            if (terminalWidth > screenLen) {
                                if (rawCol == 1) {
                                    for (int j = screenLen; j < terminalWidth; j++)
                                    {
                                        lineData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, 0, col == 1, col == terminalWidth, false));
                                    }
                                }
                            }
                            if (collatedData.length() - snapshotLen + lineData.length() - this.autoResponseCount < 450)
                            {
                                collatedData.append(lineData);
                                snapshotLen += this.autoResponseCount;
                            }
                            else
                            {
                                // dumpBufPos holds the one-based device row of the chunk's first
                                // line, and the session takes it zero-based.
                                this.session.sendScreenText(0, dumpBufPos - 1, collatedData.toString(), 1, 0, 0, 3);
                                sent = true;

                                collatedData.setLength(0);
                                snapshotLen = 0;
                                this.attributeChar = 128;
                                this.colorAttr = 128;
                                this.attrPending = false;
                                this.colorPending = false;

                                // The pending line is dropped below, so the scan moves back
                                // getLength() positions to rebuild that row into the next chunk.
                                // dumpBufPos is cleared so the next chunk records its own first
                                // row.
                                pos -= getLength();
                                dumpBufPos = -1;
                            }
                            lineData.setLength(0);
                            this.autoResponseCount = 0;
                        }
                        prevRow = row1;
                        lineStartPos = pos;
                    }
                    lineData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, pos, col == 1, col == terminalWidth, true));
                }
            }
            if (lineData.length() > 0)
            {
                if (terminalWidth > screenLen)
                {
                    for (int j = screenLen; j < terminalWidth; j++)
                    {
                        lineData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, 0, col == 1, col == terminalWidth, false));
                    }
                }
                if (collatedData.length() - snapshotLen + lineData.length() - this.autoResponseCount < 450)
                {
                    collatedData.append(lineData);
                }
                else
                {
                    this.session.sendScreenText(0, dumpBufPos - 1, collatedData.toString(), 1, 0, 0, 3);
                    sent = true;

                    collatedData.setLength(0);
                    this.attributeChar = 128;
                    this.colorAttr = 128;
                    this.attrPending = false;
                    this.colorPending = false;
                    dumpBufPos = prevRow;
                    // Rebuild the last line on its own after flushing the earlier lines
                    for (int pos = lineStartPos; pos < collatedEndPos; pos++)
                    {
                        int rawRow;
                        int rawCol;
                        try
                        {
                            rawRow = vtclps.ConvertPosToRow(pos + 1);
                            rawCol = vtclps.ConvertPosToCol(pos + 1);
                        }
                        catch (Exception ex)
                        {
                            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in sendScreenLinesToDevice: " + ex);
                            rawRow = -1;
                            rawCol = -1;
                        }
                        int row1 = rawRow - getRowOffset();
                        col = rawCol - getColOffset();
                        if (row1 > terminalHeight) {
                            break;
                        }

                        if ((row1 >= 1) && (row1 <= terminalHeight) && (col >= 1) && (col <= terminalWidth))
                        {
                            collatedData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, pos, col == 1, col == terminalWidth, col <= screenLen));
                        }
                    }
                    if (terminalWidth > screenLen)
                    {
                        for (int j = screenLen + 1; j < terminalWidth; j++)
                        {
                            collatedData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, 0, col == 1, col == terminalWidth, false));
                        }
                    }
                }
            }
            if (collatedData.length() > 0)
            {
                updateCursorAttributes(cursorRow, cursorCol, vtclps.getShowCursor());

                this.session.sendScreenText(0, dumpBufPos - 1, collatedData.toString(), 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                sent = true;
            }
            // Nothing was sent but the cursor moved, so only a cursor update goes out.
            if ((!sent) && (this.lastCursorPos != cursorPos))
            {
                updateCursorAttributes(cursorRow, cursorCol, vtclps.getShowCursor());
                this.session.sendCursorPosition(getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
            }
            if (this.session.hasBackground())
            {
                this.session.sendRequest(true, 100, 1, 0L, "[update_background]", this.session.getBackground());
            }
            // A signed-on SLADMIN user gets no graphical buttons or fields rebuilt.
            if ((this.session.isSignedOn()) && (this.session.getUserId().equals("SLADMIN"))) {
                return;
            }
            if (this.session.isGraphicalClient())
            {
                ArrayList removedButtons = new ArrayList();
                ArrayList removedFields = new ArrayList();
                if ((this.autoscroll) && (this.buttons.size() > 0))
                {
                    // Removal runs from the end of the list so the indexes still to be visited
                    // stay valid.
                    for (int index = this.buttons.size() - 1; index >= 0; index--)
                    {
                        DeviceSession.TapSpot button = (DeviceSession.TapSpot)this.buttons.get(index);
                        if ((button.getRow() >= minRow) && (button.getRow() <= maxRow))
                        {
                            this.buttons.remove(index);
                            removedButtons.add(button);
                        }
                    }
                }
                if ((this.buttonCount > 0) && (this.fields.size() > 0))
                {
                    for (int index = this.fields.size() - 1; index >= 0; index--)
                    {
                        DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fields.get(index);
                        if ((field.getRow() >= minRow) && (field.getRow() <= maxRow))
                        {
                            this.fields.remove(index);
                            removedFields.add(field);
                        }
                    }
                }
                if ((removedButtons.size() > 0) || (removedFields.size() > 0)) {
                    this.session.removeObjects(removedFields, removedButtons, null, null, null);
                }
                if (this.autoscroll) {
                    // Buttons on the redrawn rows were removed above and are created again here
                    // from the new screen text. Fields do the same below when buttonCount is
                    // non-zero.
                    processTapSpots(minRow, maxRow, screenText, getRowOffset(), getColOffset(), terminalHeight, terminalWidth, getColumns(), screenLen);
                }
                if (this.buttonCount > 0) {
                    applyFieldHighlights(minRow, maxRow, screenText, attrBlock, getRowOffset(), getColOffset(), terminalHeight, terminalWidth, getColumns(), screenLen, cursorPos);
                }

                // The pending SmartMenu host API runs only once the screen has graphical buttons.
                // Until then cleared stays true and the request waits for a later update.
                if (this.cleared)
                {
                    if (this.buttons.size() > 0)
                    {
                        this.logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                        this.session.runHostApi("29");
                        this.cleared = false;
                    }
                    else
                    {
                        this.logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                    }
                }
            }
        }
        catch (Exception e1)
        {
            this.logger.system_out_write("TalteLor Exception in sendScreenLinesToDevice: " + e1);
        }
    }

    public void setSuspended(boolean suspended)
    {
        this.formatting = suspended;
    }

    public void setEchoMode(boolean enabled)
    {
        this.echoMode = enabled;
    }

    protected void setActiveField(ScreenRecognizer2.ReformattedScreen activeField)
    {
        this.activeField = activeField;
    }

    /**
     * Refreshes the OIA cursor only when the device configuration enables it.
     */
    private void refreshIfScreenReady(boolean enabled)
    {
        // When isDebugOia() is false, the argument is dropped and nothing is refreshed.
        if (this.config.isDebugOia()) {
            refreshOIACursor(enabled);
        }
    }

    public void setAlternateScreen(boolean enabled)
    {
        this.alternateScreen = enabled;
    }

    public void setSendingEnabled(boolean enabled)
    {
        this.blinking = enabled;
    }

    private void setScreenChanged(boolean changed)
    {
        this.screenChanged = changed;
    }

    protected void setReformatPending(boolean pending)
    {
        this.deferRecognition = pending;
    }

    public void setRecognitionEnabled(boolean enabled)
    {
        this.logger.send_to_log("setDoScreenRecognition: Setting to " + enabled);
        this.recognitionEnabled = enabled;
    }

    /**
     * Turns Enhanced RLE support on; it is never turned off again.
     */
    public void enableRle(boolean flagValue) {
        // A false argument is ignored, so support stays on once it is set.
        if (flagValue) {
            if (!this.enhancedRle) {
                this.logger.send_to_log("TalteLor session is now configured for Enhanced RLE support.");
            }
            this.enhancedRle = true;
        }
    }

    private void setFullRedraw(boolean flagValue)
    {
        this.fullRedraw = flagValue;
    }

    public void setReformatEnabled(boolean enabled)
    {
        this.inRecognition = enabled;
    }

    protected void setMenuMode(boolean flagValue) {
        this.autoscroll = flagValue;
    }

    protected void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
    }

    protected void setScreenTitle(String screenTitleString) {
        this.screenTitle = screenTitleString;
    }

    protected void setCursorSync(boolean enabled)
    {
        this.cursorSync = enabled;
    }

    private void setRowsScrolled(int count)
    {
        this.rowsScrolled = count;
    }

    public void setMenuItems(ArrayList items)
    {
        this.menuItems = items;
    }

    private void setCursorRow(int cursorRow)
    {
        this.cursorRow = cursorRow;
    }

    private void setCurLine(int curLine)
    {
        this.curLine = curLine;
    }

    private void setCurCol(int curCol)
    {
        this.curCol = curCol;
    }

    private void setInReformat(boolean inReformat)
    {
        this.emptyScreen = inReformat;
    }

    /**
     * Negative offsets are stored as zero.
     */
    private void setRowOffset(int rowOffset)
    {
        // For example, -3 is stored as 0, so device row and column arithmetic never adds to the
        // host position.
        if (rowOffset < 0) {
            rowOffset = 0;
        }
        this.rowOffset = rowOffset;
    }

    /**
     * Negative offsets are stored as zero.
     */
    private void setColumnOffset(int colOffset)
    {
        if (colOffset < 0) {
            colOffset = 0;
        }
        this.colOffset = colOffset;
    }

    private void setRecognizedScreenId(int fieldListId) {
        this.lastFieldIndex = fieldListId;
    }

    protected void setClientHandler(OiaNotifyHandler oia)
    {
        this.oia = oia;
    }

    public void setCursorOn(boolean keepInRecognition)
    {
        this.cursorOn = keepInRecognition;
    }

    protected void setSizeChanged(boolean enabled)
    {
        this.oiaSkipped = enabled;
    }

    public void resetRetryCount()
    {
        this.autoResponseRuns = 0;
    }

    protected void setBufferEnabled(boolean enabled)
    {
        this.bufferEnabled = enabled;
        if (this.bufferEnabled)
        {
            this.bufferScale = 1;
            // bufferSize is the product of getLength() and getColumns(). For example, 80 and 24
            // give 1920.
            this.bufferSize = (getLength() * getColumns());
        }
    }

    /**
     * Combines the colors into one attribute, ignoring unset (-1) or identical colors.
     */
    protected void setForeground(int fg, int bg)
    {
        if ((fg != -1) && (bg != -1) && (fg != bg)) {
            // The background goes in the high four bits and the foreground in the low four. fg 7
            // and bg 1 give 23. The color is kept unchanged when either is -1 or both are equal.
            this.nullChar = ((char)(bg * 16 + fg));
        }
    }

    protected void setEscapeChar(int fg, int bg)
    {
        // Uses the same packing as setForeground, but with no check for -1 or equal colors.
        this.defaultAttr = ((char)(bg * 16 + fg));
    }

    protected void refreshDisplay(boolean enabled)
    {
        this.autoRefresh = enabled;
    }

    /**
     * Sets the starting row from a one-based row number.
     */
    public void setStartRow(int row)
    {
        // Row 1 becomes 0.
        this.gotoCount = (row - 1);
    }

    public void setForceRefresh(boolean forceRefresh)
    {
        this.forceRefresh = forceRefresh;
    }

    /**
     * Sets the starting column from a one-based column number.
     */
    public void setStartCol(int column)
    {
        // Column 1 becomes 0.
        this.startCol = (column - 1);
    }

    private void setColumnSpan(int columnSpan)
    {
        this.columnSpan = columnSpan;
    }

    public void playTone() {
        try
        {
            // A failure to play the sound is logged and never propagates to the caller.
            this.session.playSound(this.config.getMessageAudible());
        }
        catch (Exception ex) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in soundTone: " + ex);
        }
    }

    protected void triggerBufferUpdate()
    {
        try
        {
            // Resets the scale to 1 and recomputes the size from getLength() and getColumns(), the
            // same as enabling the buffer.
            this.bufferScale = 1;
            this.bufferSize = (getLength() * getColumns());
            this.logger.send_to_log("triggerScreenBufferUpdate: Setting buffer from 1 to " + this.bufferSize);
        }
        catch (Exception ex) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in triggerScreenBufferUpdate: " + ex);
        }
    }

    private void pause(long ms) {
        try {
            // An interrupt ends the wait early and is only logged. Sleep clears the thread's
            // interrupted status when it throws, and the status is not set again.
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            this.logger.send_to_log("waitAwhile(" + ms + ") interrupted ***");
        }
    }
}
