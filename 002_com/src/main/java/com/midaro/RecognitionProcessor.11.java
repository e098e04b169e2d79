package com.midaro;
import com.taltelor.TCL.TCLField;
import com.taltelor.TCL.TCLFieldList;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;

/**
 * Presentation-space listener that pushes changed host screen content to the device. Screen
 * recognition and reformatting are checked before anything is drawn. In secure mode it also keeps
 * field entries, tap spots and buttons in step with the rows that changed.
 */
public final class RecognitionProcessor implements TCLPSListener {

    private ArrayList displayList;
    private TalteLorLogger logger;
    private EspLinkDevice screenState;
    private DeviceSession session;

    private boolean aligned = true;
    private boolean allowDuplicates = false;
    private boolean ready = false;
    private boolean autoAdvance = true;
    private boolean autoFlag = true;
    private boolean autoRecognize = false;
    private boolean cursorMoved = false;
    private boolean doFlag = false;
    private boolean enabled = true;
    private boolean fieldEntry = false;
    private boolean enterNeeded = true;

    private boolean displayFlag = false;
    private boolean sessionFlag = false;
    private boolean fieldNavigation = true;
    private boolean ignoreScreen = false;
    private boolean inField = false;
    private boolean inReformat = false;
    private boolean reformatActive = false;
    private boolean attrSet = false;
    private boolean emptyScreenPending = false;
    private boolean cursorChanged = false;
    private boolean hostFlag = false;

    private boolean cursorMoved2 = false;
    private boolean hasCursor = false;
    private boolean deferRecognition = false;
    private boolean cursorHidden = false;
    private boolean cursorHidden2;
    private boolean pendingSmartMenu = false;

    private String separator = ".";
    private String forceFlag = "false";
    int maxIterations = 1;

    protected int rowMargin = 2;
    protected int columnMargin = 2;
    protected int attributeBase = 128;

    private char lastAttribute  = 0x80;
    private char altBlankChar   = 0x80;
    private char defaultAttribute = '\u00ff';



    private char lastChar = 0x80;

    private int lastCursorPos = 0;
    private int lineCount = 0;

    private int cursorRowOffset = 0;


    private int rowCount, columnCount, byteCount, cursorAttr, delay;
    private int caseIndex;
    private int blankRun = 0;
    private int blankRuns = 0;

    private ArrayList pendingFields;
    ArrayList fieldEntries, backgroundList, graphicalButtons;

    private int fieldIndex = -1;
    private String lastFieldText = "";
    private ScreenRecognizer2 recognizer =
        new ScreenRecognizer2(logger, this);
    private ScreenRecognizer2.ScreenReformat reformattedScreen  = null;
    private int cursorX = 0;
    private boolean screenFlag = false;
    /**
     * Sends the one host character at the 1-based position to the device. In secure mode it first
     * refreshes any field entry covering that position. Positions outside the device window only
     * reposition the cursor.
     */
    private void sendScreenCharacterToDevice(TCLPS tclps, TCLFieldList tclfieldlist,
                                             int fromRow, int fromCol, int position, char chars[], char colors[],
                                             char attrs[], char langBytes[], int startRow, int startCol, int cursorPos) {
        try {
            int virtualRow = 0;
            int virtualCol = 0;
            int tmpRow     = 0;
            int tmpCol     = 0;
            int maxRows = screenState.getTerminalHeight();
            int maxCols = screenState.getTerminalWidth();

            logger.send_to_log("sendScreenCharacterToDevice: running...");

            if (isInitialized()) {
              recognizer.updateVariable(tclps,position,logger,displayList);
              if (hasReformattedFields()) {
                updateScreenFromHostEvent(tclps, position, position, chars, cursorPos);
                return;
              }
              if (!recognizer.matchesScreen(logger)) {
                logger.send_to_log(
                    "sendScreenCharacterToDevice: Recognized screen not shown.");
                return;
              }
            }

            // Refresh the secure-mode field entries affected by the changed position and the cursor
            boolean foundField = false;
            boolean noCursorChange = false;

            if (session.isSecureMode() && fieldEntries.size() > 0) {
              for (int l = 0; l < fieldEntries.size(); l++) {
                    DeviceSession.ScreenField f2 = (DeviceSession.ScreenField) (fieldEntries.get(l));
                    // A field spans start..start+length-1 as a 1-based position, and chars is
                    // indexed from start-1. The cursor test uses cursorPos+1 and accepts
                    // start+length, so a cursor just past the end gets offset = length. Example:
                    // start 10, length 5 matches positions 10..14, and cursorPos 13 gives offset
                    // 4.
                    if (position >= f2.getStart() &&
                        position <= f2.getStart() + f2.getLength() - 1) {
                        f2.setText(new String(chars, f2.getStart() - 1,
                                              f2.getLength()).replace(separator, " "));
                        int y = 0;
                        if (cursorPos + 1 >= f2.getStart() &&
                            cursorPos + 1 <= f2.getStart() + f2.getLength()) {
                            y = cursorPos + 1 - f2.getStart();
                        }
                        f2.setCursorOffset(y);
                        session.updateField(f2);
                        // Overwritten on every match, so only the last field that sets it decides
                        // the early return below.
                        noCursorChange = (y > 0);
                        foundField = true;
                    } else if (f2.getCursorOffset() > 0) {
                        f2.setCursorOffset(0);
                        session.updateField(f2);
                    } else if (cursorPos + 1 >= f2.getStart() &&
                               cursorPos + 1 <= f2.getStart() + f2.getLength()) {
                        int z = cursorPos + 1 - f2.getStart();
                        f2.setCursorOffset(z);
                        session.updateField(f2);
                        noCursorChange = (z > 0);
                    }
                }
                // The field update already carried the text and cursor, so no separate character
                // write follows.
                if (foundField && noCursorChange) {
                    return;
                }
            }

            try {
                virtualRow = tclps.ConvertPosToRow(position);
                virtualCol = tclps.ConvertPosToCol(position);
            }
            catch (Exception exception1) {
                logger.system_out_write("TalteLor PSEvents Exception in sendScreenCharacterToDevice: " + exception1);
                // The -1 values fall into the out-of-range branch below, so a conversion failure
                // only repositions the cursor.
                virtualRow = -1;
                virtualCol = -1;
            }
            // Device coordinates are 1-based and shifted by the window's start row and column.
            int deviceRow = virtualRow - getStartRow2();
            int deviceCol = virtualCol - getStartCol();

            if (deviceRow < 1 || deviceRow > maxRows || deviceCol < 1 || deviceCol > maxCols) {
                // The cursor is re-sent only if it moved since the last recorded position.
                if (lastCursorPos != cursorPos) {

                    getCursorAttributes(startRow, startCol, tclps.getShowCursor());
                    session.positionCursor(getCursorX(), getCursorRow(),
                                           getCursorAttr());
                }
                return;
            }
            // Clear per-write state so this single-character write does not continue an earlier
            // write.
            cursorHidden2 = false;
            lastAttribute = 0x80;
            lastChar = 0x80;
            cursorMoved = false;
            attrSet = false;

            getCursorAttributes(startRow, startCol, tclps.getShowCursor());

            // position is 1-based here; getScreenCharacter takes a 0-based index.
            String s2 = new String( getScreenCharacter(tclfieldlist,
                chars, colors, attrs, langBytes, position - 1, deviceCol == 1, deviceCol == maxCols,
                deviceCol <= getRowCount()));
            session.writeFieldText(deviceCol - 1, deviceRow - 1, s2,1, getCursorX(), getCursorRow(), getCursorAttr());
        }
        catch (Exception exception) {
            logger.system_out_write("TalteLor Exception in sendScreenCharacterToDevice: " + exception);
        }
    }

    /**
     * Sends whole host rows covering fromPos..toPos (0-based) to the device. Rows are batched into
     * writes bounded by the 450-character limit below. In secure mode it then rebuilds the tap
     * spots and fields on those rows.
     */
    private void sendScreenLinesToDevice(TCLPS tclps,
                                        TCLFieldList fields,
                                        int startRow, int startCol, int fromPos,
                                        int toPos, char chars[], char colors[],
                                        char attrs[], char langBytes[],
                                        int vsam, int hsam, int cursorPos) {
        try {
            int rLast = 0;
            int fRow = 0;
            int lRow = 0;
            int rFirst = -1;
            int deviceCol = 0;

            int maxRows = screenState.getTerminalHeight();
            int maxCols = screenState.getTerminalWidth();
            int rc = getRowCount();
            StringBuffer strBuffer = new StringBuffer();
            StringBuffer preStr = new StringBuffer();
            int prevRow = -1;
            // Captured on entry so a reformat that is cleared during recognition below can be
            // detected at the check further down.
            boolean reformatted = reformattedScreen != null;
            blankRun = 0;
            blankRuns = 0;
            int countedBlankRuns = 0;
            hasCursor = false;

            logger.send_to_log("sendScreenLinesToDevice: running...");

            if (isInitialized()) {
              if (isEnabled()) {
                if (processRecognition(tclps, chars, false, fromPos) &&
                    !recognizer.matchesScreen(logger) && !hasReformattedFields()) {
                  logger.send_to_log("sendScreenLinesToDevice: Recognized screen not shown.");
                  return;
                }
                logger.send_to_log("sendScreenLinesToDevice: Setting Screen Recognition to false.");
                // From here on recognition stays off until it is enabled again.
                setDoScreenRecognition(false);
              }
              if (hasReformattedFields()) {
                if (!hasCursor) {
                  updateScreenFromHostEvent(tclps, fromPos, toPos, chars,
                                            cursorPos);
                }
                else
                  logger.send_to_log(
                      "sendScreenLinesToDevice: Reformatted Screen has already been sent to the device.");
                return;
              }
            }
            // A reformat was active on entry and is gone now, so the device shows a different
            // layout and a full repaint replaces the partial update.
            if (reformatted && reformattedScreen == null) {
              logger.send_to_log(
                  "sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");
              sendEntireScreenToDevice(tclps, fields, chars, colors, attrs,
                                       langBytes, vsam, hsam);
              return;
            }

            int startPos = alignToRow(fromPos);
            // endPos runs one row length past alignToRow(toPos), so the row holding toPos is
            // covered.
            int endPos = alignToRow(toPos) + getRowCount();
            cursorHidden2 = false;
            lastAttribute = 0x80;
            lastChar      = 0x80;
            cursorMoved   = false;
            attrSet       = false;

            int firstScreenPos = 0;
            int sent = 0;
            int fCol = 0;
            int lCol = 0;

            for (int pos = startPos; pos < endPos; pos++) {

                int row = 0;
                int col = 0;
                int deviceRow = 0;

                try {
                    // pos is 0-based; the conversion calls take 1-based positions.
                    row = tclps.ConvertPosToRow(pos + 1);
                    col = tclps.ConvertPosToCol(pos + 1);
                } catch (Exception exception) {
                    row = -1;
                    col = -1;
                    logger.system_out_write(
                        "TalteLor PSEvents Exception in sendScreenLinesToDevice: " +
                         exception);
                }
                // fCol and lCol hold host rows, not columns: the first and last rows visited,
                // including rows outside the device window. They select which buttons and fields
                // get rebuilt below.
                if (fCol == 0) {
                    fCol = row;
                }
                lCol = row;
                // Correct for a possible offset:
                deviceRow = row - getStartRow2();
                deviceCol = col - getStartCol();

                // Rows only grow with pos, so nothing after this point can be visible.
                if (deviceRow > maxRows) {
                    break;
                }

                if (deviceRow >= 1 && deviceRow <= maxRows && deviceCol >= 1 &&
                    deviceCol <= maxCols) {

                    if (rFirst < 0) {
                        rFirst = deviceRow;
                        firstScreenPos = pos;
                    }

                    // A new device row begins: move the finished row from preStr into strBuffer or
                    // flush.
                    if (deviceRow != prevRow) {
                        if (preStr.length() > 0) {
                            // When the device is wider than a host row, pad the remaining device
                            // columns with non-visible filler.
                            if (maxCols > rc && col == 1) {
                                for (int j = rc; j < maxCols; j++) {
                                    preStr.append(getScreenCharacter(fields,
                                        chars, colors, attrs, langBytes, 0,
                                        deviceCol == 1, deviceCol == maxCols, false));
                                }
                            }
                            // Flush the collected lines once the output would reach 450 characters
                            if ( strBuffer.length() - countedBlankRuns +
                                 preStr.length() - blankRuns < 450){
                                strBuffer.append(preStr);
                                countedBlankRuns += blankRuns;
                            } else {
                                // rFirst is 1-based, and the write starts at its 0-based row.
                                session.writeFieldText(0, rFirst - 1, strBuffer.toString(), 1, 0, 0, 3);
                                sent = 1;

                                strBuffer.setLength(0);
                                countedBlankRuns = 0;

                                lastAttribute = 0x80;
                                lastChar = 0x80;

                                cursorMoved = false;
                                attrSet = false;
                                // Step back one row length so the row dropped from preStr below is
                                // read again into the emptied buffer. rFirst is cleared so the
                                // next visible position sets the start row of the next write.
                                pos = pos - getRowCount();
                                rFirst = -1;
                            }

                            preStr.setLength(0);
                            blankRuns = 0;
                        }
                        prevRow = deviceRow;
                        firstScreenPos = pos;
                    }
                    preStr.append(getScreenCharacter(fields, chars, colors,
                                                     attrs, langBytes, pos, deviceCol == 1, deviceCol == maxCols, true));
                }
            }

            // The last row is still in preStr. If it would push the buffer to the limit, the
            // buffer is written and the tail is re-encoded from firstScreenPos into the empty
            // buffer.
            if (preStr.length() > 0) {
                if (maxCols > rc) {
                    for (int j = rc; j < maxCols; j++) {
                        preStr.append(getScreenCharacter(fields, chars, colors,
                            attrs, langBytes, 0, deviceCol == 1, deviceCol == maxCols, false));
                    }
                }
                if ( strBuffer.length() - countedBlankRuns +
                                 preStr.length() - blankRuns >= 450){
                    session.writeFieldText(0, rFirst - 1, strBuffer.toString(), 1, 0, 0, 3);
                    sent = 1;

                    strBuffer.setLength(0);
                    lastAttribute = 0x80;
                    lastChar = 0x80;

                    cursorMoved = false;
                    attrSet = false;

                    // The remaining write starts at the last device row reached.
                    rFirst = prevRow;
                    for (int k = firstScreenPos; k < endPos; k++) {
                        int row;
                        int col;

                        try {
                            row = tclps.ConvertPosToRow(k + 1);
                            col = tclps.ConvertPosToCol(k + 1);
                        } catch (Exception exception) {
                            row = -1;
                            col = -1;
                            logger.system_out_write(
                                "TalteLor PSEvents ECL Error in sendScreenLinesToDevice: " +
                                 exception);
                        }
                        int deviceRow = row - getStartRow2();
                        deviceCol = col - getStartCol();

                        if (deviceRow > maxRows) {
                            break;
                        }
                        if (deviceRow >= 1 && deviceRow <= maxRows &&
                            deviceCol >= 1 && deviceCol <= maxCols) {
                            String tempStr = new String(getScreenCharacter(fields,
                                chars, colors, attrs, langBytes, k,
                                deviceCol == 1, deviceCol == maxCols, deviceCol <= rc));
                            strBuffer.append( tempStr);
                        }
                    }
                    if (maxCols > rc) {
                        for (int l2 = rc + 1; l2 < maxCols; l2++) {
                            strBuffer.append( getScreenCharacter(fields, chars,
                                colors, attrs, langBytes, 0, deviceCol == 1, deviceCol == maxCols, false));
                        }
                    }
                } else {
                    strBuffer = strBuffer.append(preStr);
                }
            }

            // Only the final write carries the real cursor position and attribute.
            if (strBuffer.length() > 0) {
              getCursorAttributes(vsam, hsam, tclps.getShowCursor());
              session.writeFieldText(0, rFirst - 1, strBuffer.toString(), 1, getCursorX(),getCursorRow(), getCursorAttr());
              sent = 1;
            }
            // Nothing was drawn, so only a moved cursor is sent.
            if (sent == 0 && lastCursorPos != cursorPos) {
              getCursorAttributes(vsam, hsam, tclps.getShowCursor());
              session.positionCursor(getCursorX(), getCursorRow(), getCursorAttr());
            }

            if (session.isBackgroundPending()) {
              session.sendHostRequest(true, 100, 1, 0L, "[update_background]",
                                   session.getBackgroundKey());
            }

            // This admin session skips the secure-mode field and button refresh.
            if (session.isAdminSession() && session.getUserId().equals("SLADMIN")) {
              return;
            }

            if (session.isSecureMode()) {
                ArrayList<DeviceSession.TapSpot> removeList = new ArrayList();
                ArrayList<DeviceSession.ScreenField> removeList2 = new ArrayList();

                if (autoFlag && graphicalButtons.size() > 0) {
                    // Iterate backwards so removing by index does not shift entries not yet
                    // visited.
                    for (int l = graphicalButtons.size() - 1; l >= 0; l--) {
                        DeviceSession.TapSpot btn = (DeviceSession.TapSpot) graphicalButtons.get(l);

                        // Buttons on the redrawn rows are dropped here and re-created by
                        // processTapSpots below.
                        if (btn.getRow() >= fCol && btn.getRow() <= lCol) {
                            graphicalButtons.remove(l);
                            removeList.add(btn);
                        }
                    }
                }
                if (fieldNavigation && fieldEntries.size() > 0) {
                    for (int l = fieldEntries.size() - 1; l >= 0; l--) {
                        DeviceSession.ScreenField fld = (DeviceSession.ScreenField) fieldEntries.get(l);

                        if (fld.getRow() >= fCol && fld.getRow() <= lCol) {
                            fieldEntries.remove(l);
                            removeList2.add(fld);
                        }
                    }
                }
                // Removals go to the device before the replacements are built.
                if (removeList.size() > 0 || removeList2.size() > 0) {
                  session.sendFieldChanges(removeList2, removeList, null, null,
                                        null);
                }
                if (autoFlag) {
                  processTapSpots(fCol, lCol, chars, fields, getStartRow2(),
                                  getStartCol(), maxRows, maxCols, getRows(), rc);
                }

                if (fieldNavigation) {
                  processGuiFields(fCol, lCol, fields, chars, getStartRow2(),
                                   getStartCol(), maxRows, maxCols, getRows(), rc,
                                   cursorPos);
                }

                // The request stays pending until a screen with graphical buttons arrives.
                if (pendingSmartMenu) {
                    if (graphicalButtons.size() > 0) {

                        logger.send_to_log(
                            "sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");

                        session.showSmartMenu("29");
                        pendingSmartMenu = false;
                    }
                    else {
                        logger.send_to_log(
                            "sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                    }
                }
            }
        } catch (Exception exception3) {
            logger.system_out_write(
                "TalteLor Exception in sendScreenLinesToDevice: " +
                exception3);
        }
    }

    public void setSessionFlag(boolean flag) {
     sessionFlag=flag;
    }

    public void setMaxIterations(int iterations) {
    maxIterations = iterations;
    }

    public void setCursorHidden(boolean flag) {
     cursorHidden = flag;
    }

    public void setForceFlag(String s) {
    forceFlag = s;
    }

    protected void setReformattedScreen(ScreenRecognizer2.ScreenReformat screen) {
        reformattedScreen = screen;
    }

    private void updateFieldState(TCLFieldList tclfieldlist,
                                  char chars[], char colors[],
                                  int position, boolean attr) {
        // With no field at the position, all field-related flags are cleared. Otherwise inField is
        // true only at the field's first position.
        TCLField tclfield = findFieldAt(tclfieldlist, position);
        if (tclfield == null) {
            setScreenChanged(false);
            setRecognized(false);
            setInField(false);
            setFieldFlag(false);
            setKeyboardAvailable(false);
        }
        else {
              setInField(tclfield.GetStart() == position);
        }
        if (screenState.isDebugOia()) {
            resetState(attr);
        }
    }


    private void setInField(boolean flag) {
        inField = flag;
    }

    public void setKeyboardAvailable(boolean available) {
        this.autoRecognize = available;
    }

    private void setRecognized(boolean recognized) {
        inReformat = recognized;
    }

    private void setScreenChanged(boolean changed) {
        fieldEntry = changed;
    }

    public void setFieldFlag(boolean flag) {
        reformatActive = flag;
    }

    private void setVisibleFlag(boolean flag) {
        this.cursorMoved2 = flag;
    }

    protected void setDoFlag(boolean defer) {
        this.deferRecognition = defer;
    }

    public void setDoScreenRecognition(boolean doRecognition) {
        logger.send_to_log("setDoScreenRecognition: Setting to " + doRecognition);
        this.enabled = doRecognition;
    }

    /**
     * One-way switch: false is ignored, and the message is logged only on the first enable.
     */
    public void setEnhancedRle(boolean enhanced) {
        if (enhanced) {
            if (!allowDuplicates)
                logger.send_to_log(
                    "TalteLor session is now configured for Enhanced RLE support.");
            allowDuplicates = true;
        }
    }

    public void setSeparator(String s) {
        separator = s;
    }

    private void setDoFlagPrivate(boolean doFlag) {
        this.doFlag = doFlag;
    }


    public void setReady(boolean ready) {
        this.ready = ready;
    }

    protected void setUpdateButtons(boolean update) {
        autoFlag = update;
    }

    protected void setUpdateFields(boolean update) {
        this.fieldNavigation = update;
    }

    protected void setPrefix(String prefix) {
        this.lastFieldText = prefix;
    }

    private void setColumnOffset(int offset) {
        this.rowCount = offset;
    }

    public void setPendingFields(ArrayList fields) {
        this.pendingFields = fields;
    }

    private void setStartX(int x) {
        cursorX = x;
    }

    private void setStartIndex(int byteCount) {
        this.byteCount = byteCount;
    }

    private void setCursorAttr(int cursorAttr) {
        this.cursorAttr = cursorAttr;
    }

    private void setScreenFlag(boolean flag) {
        screenFlag=flag;
    }

    /**
     * Negative delays are clamped to 0.
     */
    private void setDelay(int delay) {
        if (delay < 0)
            delay = 0;
        this.delay = delay;
    }

    /**
     * Negative indexes are clamped to 0.
     */
    private void setLastCase(int caseIndex) {
        if (caseIndex < 0)
            caseIndex = 0;
        this.caseIndex = caseIndex;
    }

    private void setLastIndex(int index) {
        fieldIndex = index;
    }

    public void setHostFlag(boolean flag) {
        this.hostFlag = flag;
    }

    protected void setDisplayFlag(boolean flag) {
        this.displayFlag = flag;
    }

    /**
     * Packs two 4-bit halves into one attribute, e.g. low 2, high 4 gives 0x42. Ignored if either
     * is -1 or both are equal.
     */
    protected void setDefaultAttribute(int low, int high) {
        if (low != -1 && high != -1) {
            if (low != high) {
                defaultAttribute = (char) ( high * 16 + low);
            }
        }
    }

    /**
     * Same packing as setDefaultAttribute, with no guard on the inputs.
     */
    protected void setAltBlankChar(int low, int high) {
        altBlankChar = (char) ( ( high * 16 + low));
    }

    /**
     * enterNeeded always follows autoAdvance.
     */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
        setVisibleState(autoAdvance);
    }

    protected void setAligned(boolean aligned) {
        this.aligned = aligned;
    }

    private void setVisibleState(boolean visible) {
        this.enterNeeded = visible;
    }

    /**
     * Stores a 0-based offset: setGotoOffset(1) gives 0.
     */
    public void setGotoOffset(int offset) {
     cursorRowOffset=offset-1;
    }

    public void setIgnoreScreen(boolean ignore) {
        ignoreScreen = ignore;
    }

    /**
     * Stores count-1, so setLineCount(1) gives 0.
     */
    public void setLineCount(int count) {
        lineCount=count-1;
    }

    private void setRowOffset(int columnCount) {
        this.columnCount = columnCount;
    }

    /**
     * The ring counter is read and reset together, so each host ring sounds once. With handling
     * "none" the counter is left untouched. Always returns false.
     */
    private boolean soundAlarm(TCLPS tclps) {
        try {
            if (!screenState.getAlarmHandling().equals("none")) {
                int i = tclps.getAndResetRingCounter();
                if (i > 0) {
                    for (int j = 0; j < i; j++) {
                        logger.send_to_log("soundAlarm: Sending esp_Beep()");
                        session.playSound(screenState.getAlarmHandling());
                    }
                }
            }
        } catch (Exception exception1) {
            logger.system_out_write("TalteLor PSEvents Exception in soundAlarm: " +
                             exception1);
        }
        return false;
    }

    /******************************************************************************************
          Device Audible Routines
      ******************************************************************************************/
      public void soundTone() {
      try {
        session.playSound( screenState.getMessageAudible());
      } catch (Exception exception4) {
        logger.system_out_write("TalteLor PSEvents Exception in soundTone: " +
                       exception4);
      }
    }

    /******************************************************************************************
       Timer Routine
     ******************************************************************************************/
     private void waitAwhile2(long l) {
     try {
       Thread.sleep(l);
     } catch (InterruptedException interruptedexception) {
       logger.send_to_log("waitAwhile(" + l + ") interrupted ***");
     }
    }
}
