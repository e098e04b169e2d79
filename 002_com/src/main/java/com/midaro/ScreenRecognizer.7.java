package com.midaro;

import com.ibm.eNetwork.ECL.ECLPS;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public final class ScreenRecognizer implements VTCLPSListener {

    private int colOffset;
    private int columnSpan;
    private TalteLorLogger logger;
    private EspLinkDevice espLinkDevice;
    private DeviceSession session;
    private VTCLPS vtClPs;
    private OiaLine oIALine;
    private boolean fieldPending;
    private char currentAttr = '\u0080';
    private char fillerAttr = '\b';
    private char currentColor = '\u0080';
    private int lastPos = 0;
    private int retryCount = 0;
    protected int colSpacing = 4;
    private boolean busy = false;
    private boolean suspended = false;
    private boolean attrSet = false;
    private boolean colorSet = false;
    private int blankRun = 0;
    private int autoResponseCount = 0;
    private static final char DEFAULT_ATTR = '\u00FD';
    private boolean disconnected = false;
    private ScreenReformatter recognizer = new ScreenReformatter(this.logger, this);
    private ScreenReformatter.ReformattedScreen activeField = null;
    private boolean nonTerminalMode = true;
    private long lastInputTime = 0L;
    private boolean updatePending = false;
    private boolean keyPending = false;
    private boolean oiaSkipped = false;
    private boolean screenChanged = true;
    private boolean dirtyFlag = false;
    private boolean cleared = true;
    private int bufferSize = 0;
    private boolean cursorSync = true;
    ArrayList buttons;
    ArrayList fieldList;
    ArrayList captionVariables;
    ArrayList graphicFields;
    ArrayList listLong;
    private ScreenReformatter.ReformattedScreen.Element reformatElement;
    private boolean smartMenuPending = false;
    private int maxPos = 99999;
    private int minPos = 0;

    /**
     * screenText positions and field start positions are 1-based, while pos is the 0-based cursor
     * position. Returns whether the cursor sits past the first character of the last field that
     * handled it.
     */
    private boolean updateFields(int fieldStart, char[] screenText, int pos) {
        this.logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");

        boolean needRefresh = false;
        for (int i=0; i<this.fieldList.size(); i++) {
            DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fieldList.get(i);
            if (field.getStartPos() == fieldStart) {
                // The field start is 1-based, so one is subtracted to index screenText.
                String newContent = new String(screenText, field.getStartPos() - 1, field.getLength());
                boolean updated = false;
                if (!newContent.equals(field.getText())) {
                    updated = true;
                    field.setText(newContent);
                }
                int cursorInField = 0;
                // For a field starting at 81 with length 10, cursor pos 84 gives offset 4. Pos 80
                // gives offset 0, which counts the same as no cursor in the field.
                if (pos + 1 >= field.getStartPos() && pos + 1 <= field.getStartPos() + field.getLength())
                    cursorInField = pos + 1 - field.getStartPos();

                if (cursorInField > field.getLength() ) cursorInField = 0;
                if ( cursorInField != field.getCursorOffset() ) {
                    updated = true;
                    field.setCursorOffset(cursorInField);
                }
                if (updated) {
                    this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
                    this.session.updateField(field);
                }
                // needRefresh is overwritten for each field the cursor falls in, so the returned
                // value reflects the last one.
                needRefresh = cursorInField > 0;
                if (needRefresh) {
                    // This converts to 0-based device coordinates. A field at column 5 with offset
                    // 4 moves the cursor to column 7.
                    this.activeField.moveCursor(field.getRow()-1,
                            field.getColumn() + cursorInField -2);
                }
                // The loop stops at the field starting at fieldStart, so fields after it are not
                // checked for cursor removal.
                break;
            }
            else {
                if (pos + 1 >= field.getStartPos() && pos + 1 <= field.getStartPos() + field.getLength()) {
                    int cursorInField = pos + 1 - field.getStartPos();
                    if (cursorInField > field.getLength())
                        cursorInField = 0;
                    if (cursorInField != field.getCursorOffset()) {
                        field.setCursorOffset(cursorInField);
                        this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Cursor Pos.");
                        this.session.updateField(field);
                    }
                    needRefresh = cursorInField > 0;
                    if (needRefresh)
                        this.activeField.moveCursor(field.getRow() - 1,
                                field.getColumn() + cursorInField -2);
                }
                else if (field.getCursorOffset() > 0) {
                    // The field no longer holds the cursor, so its offset is cleared and the field
                    // is resent.
                    field.setCursorOffset( 0 );
                    this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update to Remove Cursor.");
                    this.session.updateField( field );
                }
            }
        }

        return needRefresh;
    }

    /**
     * Polls every 10 ms until host input has been quiet for more than 50 ms.
     */
    public void waitForReformat() {

        int wait = 0;
        try {
            for (;;) {
                if (this.lastInputTime > 0) {
                    // Once an input time is set, the counter is reset and only the 50 ms quiet
                    // check ends the loop.
                    wait = 0;
                    Date now = new Date();
                    if (now.getTime() - this.lastInputTime > 50L) {
                        this.logger.send_to_log("reformatWaitForScreenUpdate() has completed.");
                        break;
                    }
                }
                else if (++wait >= 100) {
                    this.logger.send_to_log("reformatWaitForScreenUpdate() has timed out after 1000ms.");
                    break;
                }

                pause(10L);
            }
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in reformatWaitForScreenUpdate: " + e);
        }
    }

    public void refreshCurrentScreen(VTCLPS vtacl){
        if ( this.getLastFieldIndex() >= 0 )
            this.setRecognizedScreenId(-1);

        if (this.hasActiveField()) {
            this.logger.send_to_log("refreshCurrentScreen: Forwarding request to reformatted screen.");
            // With a reformatted screen active, the host buffers are not read. The reformatted
            // screen is forwarded and redrawn instead.
            this.setBufferEnabled(false);
            this.forwardToReformatter(vtacl);
            this.refreshReformattedScreen(vtacl, true);
            return;
        }

        try {
            this.setRowsScrolled(vtacl.GetSizeRows());
            this.setColumnSpan(vtacl.GetSizeCols());

            // This keeps the viewport inside the host width. With a host width of 132, device
            // width 40 and offset 100, the offset becomes 92.
            if (this.getColOffset() + espLinkDevice.getTerminalWidth() > this.getLength())
                this.setColOffset(this.getLength() - espLinkDevice.getTerminalWidth());

            if (this.getRowOffset() + espLinkDevice.getTerminalHeight() > this.getColumns())
                this.setRowOffset(this.getColumns() - espLinkDevice.getTerminalHeight());

            int startRow = 1;
            // getLength is used as the column count and getColumns as the row count. For 80 by 24
            // that gives 1920 positions, and each array holds 1921 chars.
            int totPositions = this.getLength() * this.getColumns();
            int cursorRow = vtacl.GetCursorRow();
            int cursorCol = vtacl.GetCursorCol();
            int cursorPos = vtacl.GetCursorPos();
            char[] screenText = new char[totPositions + 1];

            vtacl.GetScreen(screenText, totPositions + 1, 1);
            char[] screenText2 = new char[totPositions + 1];
            // When echo is off, screenText2 stays zero-filled.
            if (this.isEchoOn())
                vtacl.GetScreen(screenText2, totPositions + 1, 4);

            char[] screenText3 = new char[totPositions + 1];
            vtacl.GetScreen(screenText3, totPositions + 1, 32);
            char[] screenText4 = new char[totPositions + 1];
            vtacl.GetScreen(screenText4, totPositions + 1, 2);
            this.logger.send_to_log("refreshCurrentScreen: Calling displayCurrentScreen()");

            // The argument order differs from the buffer names: screenText3 and screenText4 go
            // before screenText2.
            this.displayCurrentScreen(vtacl, startRow, totPositions, screenText, screenText3, screenText4, screenText2, cursorRow, cursorCol, cursorPos);
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in refreshCurrentScreen: " + e);
        }

    }

    public void refreshOIALine(OiaLine oia) {
        // The whole update holds the lock on vtClPs, including the wait of up to 30 seconds below,
        // so other code synchronizing on it blocks meanwhile.
        synchronized(this.vtClPs) {
            try {
                logger.send_to_log("refreshOIALine: running...");

                if (!this.isLocked()) {
                    logger.send_to_log("refreshOIALine: returning before first screen displayed.");
                }
                else if (oia == null) {
                    logger.send_to_log("refreshOIALine: returning because OIA is null.");
                }
                else if (this.isDirty()) {
                    logger.send_to_log("refreshOIALine: returning because already disconnected.");
                }
                else if (oia.isUnowned()) {
                    // Setting this makes sendEntireScreen return early from now on.
                    this.disconnected = true;
                    if (this.session.isShareOrMonitorSession()) {
                        logger.send_to_log("refreshOIALine: detected Disconnected Session, share/monitor session ending.");
                        if (this.session != null)
                            this.session.endSession(true);
                    }
                    else {
                        logger.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");

                        int i_row = this.getMessageLocation(2);
                        byte i_col = 0;

                        if (this.session.isGraphicalClient())
                            this.session.showMessageBox("SESSION TERMINATED", "This session was ended by the host.",
                                    "OK", "[key=003100]", "", "");
                        else {
                            this.session.sendText(i_col, i_row, " SESSION TERMINATED", 6);
                            this.session.sendScreenText(i_col, i_row + 1, " Press any key... ", 6, 0, 0, 0x3);
                        }

                        // Wait up to 30 seconds before ending the session.
                        for (int i=0; i<30; i++) {
                            pause(1000L);
                            // A dirty state ends the wait early.
                            if (this.isDirty()) break;
                        }

                        this.requestStop();
                        if (this.session != null)
                            this.session.endSession(true);
                    }
                }
                else if (this.isReadOnly() && this.isNonTerminalMode() && !this.hasActiveField() && !this.recognizer.matchesScreen(this.logger)) {
                    this.logger.send_to_log("refreshOIALine: Skipping OIA because recognized screen not shown.");
                    this.oiaSkipped = true;
                }
                else {
                    if (espLinkDevice == null)
                        return;

                    // Without OIA debugging nothing is sent to the device; the return still runs
                    // the finally block.
                    if (!espLinkDevice.isDebugOia())
                        return;

                    int startPos = this.getRowOffset() +1;
                    int endPos = this.getColOffset() +1;
                    int curRow = this.vtClPs.GetCursorRow();
                    int curCol = this.vtClPs.GetCursorCol();
                    // On a reformatted screen the viewport is shown as 0/0 and the cursor comes
                    // from the reformatted screen.
                    if (this.hasActiveField()) {
                        startPos = 0;
                        endPos = 0;
                        curRow = this.activeField.getCursorRow();
                        curCol = this.activeField.getCursorColumn();
                    }

                    if (!this.session.isGraphicalClient() || !cursorSync) {
                        StringBuffer oiaLine = new StringBuffer();
                        oiaLine.append("[VP= ");
                        oiaLine.append(StringUtils.right("00"+startPos, 2));
                        oiaLine.append("/");
                        oiaLine.append(StringUtils.right("000"+endPos, 3));
                        oiaLine.append(" CUR=");
                        oiaLine.append(StringUtils.right("00"+curRow, 2));
                        oiaLine.append("/");
                        oiaLine.append(StringUtils.right("000"+curCol, 3));
                        oiaLine.append("]");

                        // The status text is cut to the device width.
                        if (oiaLine.length() > espLinkDevice.getTerminalWidth())
                            oiaLine.setLength(espLinkDevice.getTerminalWidth());

                        updateCursorAttributes(this.vtClPs.GetCursorRow(), this.vtClPs.GetCursorCol(),
                                this.vtClPs.getShowCursor());

                        this.logger.send_to_log("refreshOIALine: sending OIA with host cursor position at row " + this.getCurrentCol() +
                                " and col " + this.getCurrentRow() + ".");

                        session.sendScreenText(0, espLinkDevice.getTerminalHeight(), oiaLine.toString(),
                                6 , this.getCurrentRow(),
                                this.getCurrentCol(), this.getCurrentCursorPos());
                    }
                    else {
                        // Graphical clients with cursor sync get the flags directly. Input
                        // inhibited and keyboard locked are merged into one flag.
                        session.sendOiaStatus(oia.isSystemWaiting(), oia.isInputInhibited() ||
                                        oia.isKeyboardLocked(), oia.isMessageWaiting(),
                                oia.isInsertMode(), ' ', startPos, endPos, curRow, curCol);
                    }
                }
            }
            catch (Exception e) {
                // Exceptions whose message is exactly the text java.lang.NullPointerException are
                // not logged; a null message is logged.
                if (e.getMessage() == null)
                    logger.system_out_write("TalteLorVTACLPSEvents Exception in refreshOIALine: "
                            + e);
                else if (!e.getMessage().equals("java.lang.NullPointerException")) {
                    this.logger.system_out_write("TalteLorVTACLPSEvents Exception in refreshOIALine: "
                            + e);
                }
            }
            finally {
                logger.send_to_log("refreshOIALine: completed.");
            }
            return;
        }
    }

    /**
     * Sends output only when OIA debugging is on. It reads flags from the stored oIALine and takes
     * cursor visibility from the caller.
     */
    private void refreshOIACursor(boolean isCursorVisible) {

        try {
            logger.send_to_log("refreshOIACursor: running...");

            if (this.isReadOnly() && this.isNonTerminalMode() && !this.hasActiveField() && !this.recognizer.matchesScreen(this.logger))
                this.logger.send_to_log("refreshOIACursor: Recognized/Reformatted screen not shown.");
            else if (espLinkDevice.isDebugOia()) {
                int startPos = this.getRowOffset() + 1;
                int endPos = this.getColOffset() +1;

                int curRow = this.vtClPs.GetCursorRow();
                int curCol = this.vtClPs.GetCursorCol();
                if ( !this.session.isGraphicalClient() || !cursorSync) {
                    StringBuffer oiaLine = new StringBuffer();

                    oiaLine.append("[VP=");
                    oiaLine.append(StringUtils.right("00"+startPos,2));
                    oiaLine.append("/");
                    oiaLine.append(StringUtils.right("000"+endPos,3));
                    oiaLine.append(" CUR=");
                    oiaLine.append(StringUtils.right("00"+curRow,2));
                    oiaLine.append("/");
                    oiaLine.append(StringUtils.right("000"+curCol,3));
                    oiaLine.append("]");

                    if (oiaLine.length() > espLinkDevice.getTerminalWidth())
                        oiaLine.setLength(espLinkDevice.getTerminalWidth());

                    this.updateCursorAttributes(this.vtClPs.GetCursorRow(), this.vtClPs.GetCursorCol(),
                            isCursorVisible);

                    session.sendScreenText(0, espLinkDevice.getTerminalHeight(), oiaLine.toString(),
                            2, this.getCurrentRow(),
                            this.getCurrentCol(), this.getCurrentCursorPos());
                }
                else {
                    session.sendOiaStatus(this.oIALine.isSystemWaiting(), this.oIALine.isInputInhibited() ||
                                    this.oIALine.isKeyboardLocked(), this.oIALine.isMessageWaiting(), this.oIALine.isInsertMode(),
                            ' ', startPos, endPos, curRow, curCol);
                }
            }
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in refreshOIACursor: " + e);
        }

    }

    private void refreshReformattedScreen(VTCLPS vtacl, boolean forceRefresh) {
        try {
            ScreenReformatter.ReformattedScreen field = this.activeField;
            // screenChanged follows forceRefresh, but dirtyFlag is cleared only on a forced
            // refresh.
            this.screenChanged = forceRefresh;

            if (forceRefresh) {
                this.dirtyFlag = false;
            }

            if (field != null) {
                char[] screenText = field.getChars();
                char[] screenText3 = field.getColorAttributes();
                char[] screenText2 = field.getAttributes();
                int curPos = vtacl.GetCursorPos();
                ScreenReformatter.ReformattedScreen.CursorPosition cpos = this.activeField.findInputFieldAt(curPos, curPos);
                if (cpos != null) {
                    int startPos = cpos.getStartPos();
                    int reformatPosition = this.activeField.getCurrentIndex();
                    if (cpos.getMaxValue() > 0 && cpos.getColumnOffset() > 0) {
                        reformatPosition = vtacl.ConvertRowColToPos(cpos.getColumnOffset(), cpos.getMaxValue());
                    }

                    // This keeps the host cursor's distance from the reference position. For
                    // example, startPos 200, curPos 85 and reference 81 give 204.
                    startPos += curPos - reformatPosition;
                    this.activeField.setCursorPosition((ECLPS)null, startPos);
                } else {
                    // With no input field at the cursor, the position is set to 0.
                    this.activeField.setCursorPosition((ECLPS)null, 0);
                }

                int nRow = field.getCursorRow();
                int nCol = field.getCursorColumn();
                // Arguments are positional: input fields, characters, attributes and colours fill
                // the four text parameters in that order.
                this.sendEntireScreen(vtacl, field.getInputFields(), screenText, screenText2, screenText3, nRow, nCol);
            }
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in refreshReformatedScreen: " + e);
        }
    }

    /**
     * Only the low 8 bits are used, so 0x3A and 0x13A both give 0xA3.
     */
    protected char swapNibbles(char b) {
        return (char)(((b & 0xF) << 4 | (b >> 4 & 0xF)) & 0xFF);
    }

    private void sendEntireScreen(VTCLPS vtacl, char[] screenText, char[] screenText2, char[] screenText3,
                                  char[] screenText4, int nRow, int nCol) {

        try {
            int visibleRows = espLinkDevice.getTerminalHeight();
            int terminalRows = visibleRows;
            int visibleCols = espLinkDevice.getTerminalWidth();
            int hostRows = this.getColumns();
            int hostCols = this.getLength();
            StringBuffer outPacket = new StringBuffer();
            StringBuffer outRow = new StringBuffer();
            int lastRow = -1;
            int startRow = -1;
            // This is taken before recognizeScreen, which can change activeField. If it is true
            // and activeField is null afterwards, a reformatted screen has just been left, so its
            // graphics and lists are cleared.
            boolean hadReformatted = activeField != null;
            this.blankRun = 0;
            this.autoResponseCount = 0;
            int packetControlCount = 0;

            this.logger.send_to_log("sendEntireScreenToDevice: running...");

            // refreshOIALine sets this once the host session is unowned, and no screen is sent
            // after that.
            if (this.disconnected) {
                this.logger.send_to_log("sendEntireScreenToDevice: Session has been terminated.");
                return;
            }

            if (this.isReadOnly() && this.isNonTerminalMode()) {

                if ( this.recognizeScreen(vtacl, screenText, true, 1) ) {
                    if (!this.recognizer.matchesScreen(this.logger)) {
                        this.logger.send_to_log("sendEntireScreenToDevice: Recognized screen not shown.");
                        return;
                    }

                    if (this.activeField != null) {
                        logger.send_to_log("sendEntireScreenToDevice: Reformatted screen processed.");
                        return;
                    }
                }
                logger.send_to_log("sendEntireScreenToDevice: Setting Screen Recognition to false.");
                // This is reached when the screen is not recognized, or is recognized without a
                // reformatted screen.
                this.setRecognitionEnabled(false);
            }

            if (hadReformatted && this.activeField == null && this.recognizer != null) {
                session.clearGraphics();
                this.captionVariables.clear();
                this.captionVariables.trimToSize();
                this.graphicFields.clear();
                this.graphicFields.trimToSize();
                this.listLong.clear();
                this.listLong.trimToSize();
                if (this.correctWindowPosition(vtacl, vtacl.GetCursorRow(), vtacl.GetCursorCol()))
                    logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location after reformatted screens.");
            }
            else if (!this.isLocked() &&
                    this.correctWindowPosition(vtacl, vtacl.GetCursorRow(), vtacl.GetCursorCol())) {
                logger.send_to_log("sendEntireScreenToDevice: correctWindowPosition() updated viewport location for first displayed screen.");
            }

            // The lists are emptied after sending so the next call does not send them again.
            // trimToSize also drops their capacity.
            if (this.captionVariables.size() > 0 ||
                    this.graphicFields.size() > 0 || this.buttons.size() > 0 ||
                    this.fieldList.size() > 0 || this.listLong.size() > 0) {
                session.sendGuiElements(this.fieldList, this.buttons, this.captionVariables, this.graphicFields, this.listLong);
                this.captionVariables.clear();
                this.captionVariables.trimToSize();
                this.graphicFields.clear();
                this.graphicFields.trimToSize();
                this.buttons.clear();
                this.buttons.trimToSize();
                this.fieldList.clear();
                this.fieldList.trimToSize();
                this.listLong.clear();
                this.listLong.trimToSize();
            }

            if (session.hasBackgroundUpdate())
                session.sendCommand(true, 100, 1, 0L, "[update_background]",
                        session.getBackground());

            setFullRedraw(true);

            this.fieldPending = false;
            this.currentAttr = '\u0080';
            this.currentColor = '\u0080';
            this.attrSet = false;
            this.colorSet = false;
            int rowOffset = this.getRowOffset();
            int colOffset = this.getColOffset();
            // For example, row offset 2, column offset 10 and host width 80 give a start position
            // of 170.
            int screenPos = rowOffset * this.getLength() + colOffset;

            // Rows are capped at the host row count so the loop never reads past the host buffer.
            // The remaining device rows become filler.
            if (visibleRows > this.getColumns()) {
                visibleRows = this.getColumns();
            }

            // A packet is flushed before its text, without control characters, reaches 450 characters.
            for (int i = 0; i < visibleRows; i++) {
                for (int j = 0; j < visibleCols; j++) {
                    if (startRow < 0) {
                        startRow = i;
                    }

                    if (i != lastRow) {
                        if (outRow.length() > 0) {
                            // autoResponseCount is reset for every row and subtracted from that
                            // row's length. packetControlCount sums it over the rows already in
                            // the packet, so only the remaining characters count toward the 450
                            // limit.
                            if (outPacket.length() - packetControlCount + outRow.length() - this.autoResponseCount < 450) {
                                outPacket.append(outRow);
                                packetControlCount += this.autoResponseCount;
                            } else {
                                session.sendScreenText(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
                                outPacket.setLength(0);
                                packetControlCount = 0;
                                // Each packet starts with no attribute or colour in force, so the
                                // first characters of the next packet write them again.
                                this.currentAttr = '\u0080';
                                this.currentColor = '\u0080';
                                this.attrSet = false;
                                this.colorSet = false;
                                // The row held in outRow did not fit, so the packet goes out
                                // without it. screenPos steps back one host row and i is
                                // decremented so that row is encoded again under the reset
                                // attribute state. For example, rows 0 to 5 are sent and row 6
                                // becomes the first row of the next packet, with startRow set to 6
                                // on the next column.
                                screenPos -= this.getLength();
                                // Encode the previous row again for the next packet.
                                --i;
                                startRow = -1;
                            }

                            outRow.setLength(0);
                            this.autoResponseCount = 0;
                        }

                        lastRow = i;
                    }

                    outRow.append(this.encodeScreenChar(screenText, screenText2, screenText3, screenText4, screenPos + j,
                            j == 0, j == visibleCols - 1, j < hostCols));
                }

                screenPos += this.getLength();
            }

            if (outRow.length() > 0) {
                if (outPacket.length() - packetControlCount + outRow.length() - this.autoResponseCount < 450) {
                    outPacket.append(outRow);
                } else {
                    session.sendScreenText(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
                    outPacket.setLength(0);
                    packetControlCount = 0;
                    this.currentAttr = '\u0080';
                    this.currentColor = '\u0080';
                    this.attrSet = false;
                    this.colorSet = false;
                    // screenPos has already moved past the last row, so one host width back is
                    // that row's start. The row is encoded alone into a fresh packet placed at row
                    // visibleRows - 1.
                    int curLastPos = screenPos - this.getLength();
                    startRow = visibleRows - 1;
                    lastRow = startRow;

                    for (int ix = 0; ix < visibleCols; ix++) {
                        outPacket.append(this.encodeScreenChar(screenText, screenText2, screenText3, screenText4, curLastPos + ix,
                                ix == 0, ix == visibleCols - 1, ix < hostCols));
                    }
                }
            }

            // Pad the device rows that lie below the host screen.
            if (terminalRows > hostRows) {
                char[] fillerChars = new char[visibleCols];
                // The 0xFB pair is written only when the filler attribute is not already in force.
                if (this.currentAttr != this.fillerAttr) {
                    this.currentAttr = this.fillerAttr;
                    outPacket.append(new char[]{'\u00fb', this.currentAttr});
                }

                Arrays.fill(fillerChars, ' ');

                // Rows are numbered from one past the host row count up to the device height. With
                // 16 host rows and 20 device rows that gives rows 17 to 20, four filler rows.
                for (int ixx = this.getColumns() + 1; ixx <= terminalRows; ++ixx) {
                    if (outPacket.length() - packetControlCount + 2 < 450) {
                        outPacket.append(fillerChars);
                        // Filler spaces are added to packetControlCount as well as to the packet,
                        // so they never count toward the 450 limit.
                        packetControlCount += visibleCols;
                    } else {
                        session.sendScreenText(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
                        this.currentAttr = '\u0080';
                        this.currentColor = '\u0080';
                        this.attrSet = false;
                        this.colorSet = false;
                        outPacket.setLength(0);
                        outPacket.append(fillerChars);
                        startRow = lastRow + 1;
                    }
                }
            }

            if (outPacket.length() > 0) {
                // The cursor goes out only with the last packet, and only when that packet holds
                // text.
                this.updateCursorAttributes(nRow, nCol, vtacl.getShowCursor());
                session.sendScreenText(0, startRow, outPacket.toString(), 1, this.getCurrentRow(), this.getCurrentCol(), this.getCurrentCursorPos());
            }

            // That account returns before tap spots, highlights and the pending SmartMenu request
            // are handled.
            if (session.isShareOrMonitorSession() && session.getUserName().equals("SLADMIN")) {
                return;
            }

            if (session.isGraphicalClient()) {
                if (this.cleared)
                    this.processTapSpots(1, this.getColumns(), screenText, this.getRowOffset(),
                            this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols);

                if (this.bufferSize > 0)
                    this.applyFieldHighlights(1, this.getColumns(), screenText, screenText2,
                            this.getRowOffset(), this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols,
                            vtacl.GetCursorPos());

                if (this.cleared)
                    this.processTapSpots(1, this.getColumns(), screenText, this.getRowOffset(),
                            this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols);

                // buttons was emptied after sendGuiElements, so only buttons added by the calls
                // above count. With none, the request stays pending.
                if (this.smartMenuPending) {
                    if (this.buttons.size() > 0) {
                        logger.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
                        this.session.processHostApi("29");
                        this.smartMenuPending = false;
                    } else
                        logger.send_to_log("sendEntireScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                }
            }
        } catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in sendEntireScreenToDevice: " + e);
        }

    }

    private void sendHostInput(VTCLPS vtacl, String text) {
        try {
            // Input modes 2 and 4 go through sendScan and all others through sendKeys. Failures
            // are logged, not thrown.
            if (this.session.getInputMode() == 2 || this.session.getInputMode() == 4)
                vtacl.sendScan(text);
            else
                vtacl.sendKeys(text);
        }
        catch (Exception e) {
            logger.system_out_write("TalteLor Exception in sendHostInput: " + e);
        }
    }

}
