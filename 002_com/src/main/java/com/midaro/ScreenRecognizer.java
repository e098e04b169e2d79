package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/**
 * Receives presentation-space updates from the VTCL layer and turns them into device output: full
 * screens, line ranges, single characters, cursor moves and popups. It also keeps the device's
 * text window (row and column offsets) positioned over the host screen.
 */
public final class ScreenRecognizer implements VTCLPSListener {

    static final String COPYRIGHT =
            "(c) Copyright 2001-2024 Acme Software. All rights reserved.";

    private int rowOffset;
    private int colOffset;
    private int maxRows;
    private int columns;
    private TalteLorLogger logger;
    private EspLinkDevice config;
    private DeviceSession screen;
    private VTCLPS ps;
    private OiaLine oia;
    private boolean repeatFlag = false;
    private int lastReformatOffset = 0;
    private int lastOliOffset = 0;
    private boolean alNeeded = false;
    private boolean inRecognition = false;
    private boolean bufferEnabled = false;
    private boolean screenInRefresh = false;
    private boolean attrReset = false;
    private boolean ooi;
    private char defaultAttributeChar = (char) 128;  // last color attribute sent
    private char defaultAttr = (char) 8;
    private char backgroundAttributeChar = (char) 128; // last format attribute sent
    private int lastCursorPosition = 0;
    private int currentCol = 0;
    private int currentRow = 0;
    private int cursorAttribute = 0;
    private int lastFieldIndex = -1;
    private char[] blankScreen; // all blanks, used to detect empty full-screen updates
    private int screenSize;
    private boolean echoMode = false;
    private boolean rereadAllScreen = false;
    private char fillChar = (char) 32;
    private final static char startRecordCharacter = (char) 251;
    private final static char imbedChar = (char) 249;
    private boolean emptyScreenPending = false;
    protected int boldMask = 0x01;
    protected int boldFlag = 0x01;
    protected int flagNumeric = 0x02;
    protected int rowSpacing = 0x02;
    protected int flagAlpha = 0x04;
    protected int colSpacing = 0x04;
    protected int blinkMask = 0x08;
    protected int blinkFlag = 0x08;
    protected int hiddenMask = 0x80;
    protected int hiddenFlag = 0x80;
    private char nullChar = (char) 255;
    private static int maxWidth = 450;
    private boolean attrFlag = false;
    private boolean colorsEnabled = false;
    private boolean sdfOn = false;
    private boolean inDoubleByteRun = false;
    private boolean colorOn = false;
    private int wait3Count = 0;
    private int terminatorCount = 0;
    private static final char fieldStartCode = (char) 250; //start of field
    private static final char DEFAULT_ATTR = (char) 253;
    private static final char fieldEndCode = (char) 252; // end of field code for data streams
    private boolean fieldIsOpen = false;
    private boolean matched = false;
    private boolean altMode = false;
    private ArrayList savedFields;
    private ScreenRecognizer2 fieldManager = new ScreenRecognizer2(this.logger, this);
    private ScreenRecognizer2.ScreenReformat currentField = null;
    private boolean recognitionEnabled = true;
    private String lastMessage = "";
    private int xlat2Count = 0;
    private long commandSent = 0L;
    private boolean enableRadioButtons = true;
    private ArrayList pendingFields;
    private boolean isBusy = false;
    private boolean reformatCursorPositionOverride = false;
    private boolean deferRecognition = false;
    private boolean oiaRefreshPending = false;
    private boolean ignoreBlankScreen = true;
    private boolean connectionDropped = false;
    private int reformatCount = 0;
    private boolean firstRecognition = false;
    private boolean autoscroll = true;
    private int buttonCount = 0;
    private boolean characterMode = true;
    private String lastScreenId = "";

    ArrayList buttons;
    ArrayList fieldList;
    ArrayList captionVariables;
    ArrayList graphicFields;
    ArrayList listFields;

    private ScreenRecognizer2.ScreenReformat.Section currentSection;
    private boolean portraitMode = false;
    private int lineLimit = 99999;
    private int scrollOffset = 0;

    /**
     * Construct a new ScreenRecognizer
     */
    public ScreenRecognizer(DeviceSession theScreen, EspLinkDevice theConfig, VTCLPS psvt,
                            TalteLorLogger logger, boolean colors) {

        this.logger = logger;
        screen = theScreen;
        config = theConfig;
        this.setRowOffset(0);
        this.setColOffset(0);
        this.setMaxRows(psvt.GetSizeRows());
        this.setColumns(psvt.GetSizeCols());
        screen.setScreenSize(getColumns(), getMaxRows());
        // Repeat is switched on only for devices reporting version 6007 or later.
        setRepeatEnabled(screen.getVersion() >= 6007);
        // Host positions in one screen, e.g. 24 rows x 80 columns gives 1920.
        screenSize = getColumns() * getMaxRows();
        setColorsEnabled(colors);

        ps = psvt;
        // The extra trailing 0 is part of the blank pattern. Arrays.equals needs equal lengths, so
        // an update matches only if its text array is screenSize + 1 long and ends in 0. For 24 x
        // 80 that is 1921 chars.
        blankScreen = new char[screenSize + 1];
        Arrays.fill(blankScreen, ' ');
        blankScreen[screenSize] = 0;

        // first let's create our first recognition structure
        setupRecognition();
        buttons = new ArrayList();
        fieldList = new ArrayList();
        captionVariables = new ArrayList();
        graphicFields = new ArrayList();
        listFields = new ArrayList();
    }

    /**
     * Moves the device's text window so that host row/col (1-based) is visible. Returns true when
     * an offset changed, which tells the caller the whole screen must be resent.
     */
    public boolean correctWindowPosition(VTCLPS ps, int row, int col) {
        //first check window size, may need to correct it
        int visibleRows = config.getTerminalHeight();
        int visibleCols = config.getTerminalWidth();
        int windowCol = this.getWindowCol();
        int windowRow = this.getWindowRow();

        int currentRowOffset = this.getRowOffset();
        int currentColOffset = this.getColOffset();
        int maxCols = this.getColumns();
        int rowCount = this.getMaxRows();

        if (this.isEchoOn()) {
            if (fieldManager.getHostWindowRow() > 0) {
                // use the window position supplied by the host
                windowRow = fieldManager.getHostWindowRow() - 1;
                windowCol = fieldManager.getHostWindowCol() - 1;
            }
            // The window is clamped to the host screen, e.g. 80 columns, 20 visible, window at 70
            // gives 60. The negative check comes second, so a terminal wider than the host screen
            // ends at 0.
            if ((windowCol + visibleCols) > maxCols) {
                windowCol = maxCols - visibleCols;
            }
            if (windowCol < 0) windowCol = 0;
            if ((windowRow + visibleRows) > rowCount) {
                windowRow = rowCount - visibleRows;
            }
            if (windowRow < 0) windowRow = 0;
        }

        // In echo mode without repeat, the offsets just follow the window and the cursor is not
        // tracked.
        if (this.isEchoOn() && this.isRepeatEnabled() == false) {
            boolean chg = false;
            if (currentColOffset != windowCol) {
                chg = true;
                this.setColOffset(windowCol);
            }
            if (currentRowOffset != windowRow) {
                chg = true;
                this.setRowOffset(windowRow);
            }
            return chg;
        }

        // 1..visibleRows and 1..visibleCols mean the position is on the device. For example, row 5
        // with offset 0 gives 5, which is visible.
        int rowInView = row - currentRowOffset;
        int colInView = col - currentColOffset;

        // With repeat on, the offsets jump to the echo window only when the cursor lies inside
        // that window.
        if (this.isEchoOn() && this.isRepeatEnabled() && (
                currentColOffset != windowCol
                        || currentRowOffset != windowRow)
                && (row - 1) >= windowRow && row <= (windowRow
                + visibleRows) && (col - 1) >= windowCol && col <= (windowCol
                + visibleCols)) {
            this.setRowOffset(windowRow);
            this.setColOffset(windowCol);
            return true;
        }

        //window view is ok, but now we need to correct the text window
        if (this.isRepeatEnabled() && (rowInView < 1 || rowInView > visibleRows
                || colInView < 1 || colInView > visibleCols)) {

            if (rowInView < 1 || rowInView > visibleRows) {
                //need to shift current text window to get our row in our screen view
                int xpos = row - visibleRows / 2;
                if (xpos < 0) xpos = 0; //try to center row on screen
                if (xpos > rowCount - visibleRows) {
                    xpos = rowCount - visibleRows;
                }

                this.setRowOffset(xpos);
            }

            if (colInView < 1 || colInView > visibleCols) {
                //need to shift current text window to get our column in our screen view
                int xpos = col - visibleCols / 2;
                if (xpos < 0) xpos = 0; //try to center col on screen
                if (xpos > maxCols - visibleCols) {
                    xpos = maxCols - visibleCols;
                }

                this.setColOffset(xpos);
            }
            return true; // we adjusted window
        }

        return false; // window view is ok
    }


    /**
     * Sends the screen positions begin..end to the device, or handles a
     * cursor event when begin is greater than end.
     */
    private void displayCurrentScreen(VTCLPS vtps, int begin, int end, char[] text,
                                      char[] formatting, char[] colors,
                                      char[] fonts, int rowPos, int colPos, int cursorPosition) {
        // Locks the shared presentation space held in ps, not the vtps argument, so host updates
        // and device output cannot interleave.
        synchronized (ps) {
            logger.send_to_log(
                    "displayCurrentScreen: From " + begin + " to " + end
                            + ", Size " + text.length + ", Cursor Pos "
                            + rowPos + "," + colPos + "-"
                            + (vtps.getShowCursor() ? "Visible" : "Invisible")
            );

            try {

                if (isReadOnly()) {
                    if (deferRecognition) {
                        // Deferred recognition turns a cursor event into a one-position update at
                        // the cursor, so recognition runs against that cell.
                        if (begin > end) {
                            logger.send_to_log("displayCurrentScreen: Processing a [defer_recognition] event for cursor movement.");
                            begin = cursorPosition;
                            end = cursorPosition;
                        }
                        logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for [defer_recognition] Event");
                        setRecognitionEnabled(true);
                    } else if (begin == 1 && end == screenSize) {
                        logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Full-Screen Event");
                        setRecognitionEnabled(true);
                    } else if (begin != end && begin <= end) {
                        logger.send_to_log("displayCurrentScreen: Enabling Screen Recognition for Partial-Screen Event");
                        setRecognitionEnabled(true);
                    } else {
                        logger.send_to_log(
                                "displayCurrentScreen: Skipping Screen Recognition for Single-Character or Cursor Movement Event");
                    }
                }

                // Moving the window changes what every device cell shows, so a partial update has
                // to become a full one.
                if (!hasActiveField() && (isRepeatEnabled() || isEchoOn()) && (isWrapping() || isSuspended())) {
                    if (correctWindowPosition(vtps, rowPos, colPos)) {
                        if (begin != 1 || end != screenSize) {
                            logger.send_to_log(
                                    "displayCurrentScreen: correctWindowPosition() caused conversion to Full Screen Update");
                            begin = 1;
                            end = screenSize;
                        }
                    }
                }

                setBufferEnabled(false);

                if (screen.isRefreshRequired()) {
                    // Any content update, or a cursor event that really moved, forces a full
                    // resend. A cursor event with an unchanged position does not.
                    if (begin <= end || begin > end && lastCursorPosition != cursorPosition) {
                        logger.send_to_log("displayCurrentScreen: isRefreshrequired() caused conversion to Full Screen Update");
                        begin = 1;
                        end = screenSize;
                        setRecognitionEnabled(true);
                    }
                }

                boolean screenShown = fieldManager.isScreenShown(logger);

                // A blank full screen is held back, and the next event of any kind redraws the
                // whole current screen instead. This way an all-blank frame between two screens is
                // never sent.
                if (emptyScreenPending) {
                    logger.send_to_log("displayCurrentScreen: Processing post Empty Screen Full Screen Update");
                    setRecognitionEnabled(true);
                    sendFullScreen(vtps, text, formatting, colors, fonts, rowPos, colPos);
                    emptyScreenPending = false;
                } else if (begin <= end) {
                    if (begin == 1 && end == screenSize) {
                        if (Arrays.equals(text, blankScreen)) {
                            logger.send_to_log("displayCurrentScreen: Detected Empty Screen Update");
                            emptyScreenPending = true;
                            // The finally block still runs, so deferRecognition is cleared on this
                            // path too.
                            return;
                        }
                        logger.send_to_log("displayCurrentScreen: Processing Standard Full Screen Update");
                        sendFullScreen(vtps, text, formatting, colors, fonts, rowPos, colPos);
                    } else if (begin == end && !deferRecognition) {
                        sendScreenCharacter(vtps, getRowOffset(), getColOffset(), begin, text, formatting, colors, fonts, rowPos, colPos, cursorPosition);
                    } else {
                        sendScreenLines(vtps, getRowOffset(), getColOffset(), begin, end, text, formatting, colors, fonts, rowPos, colPos, cursorPosition);
                    }
                } else {
                    // attribute 3 marks an invisible cursor
                    boolean visibilityChanged = vtps.getShowCursor() && getCurrentCursorAttribute() == 3
                            || !vtps.getShowCursor() && getCurrentCursorAttribute() != 3;

                    if (lastCursorPosition != cursorPosition) {
                        if (hasActiveField()) {
                            // A reformatted screen with no cursor requirement, no input fields and
                            // a zero cursor offset ignores cursor moves.
                            if (!currentField.isCursorRequired() && currentField.getInputFields().size() == 0
                                    && currentField.getCursorOffset() == 0) {
                                logger.send_to_log("displayCurrentScreen: Reformatted Cursor not needed.");
                            } else {
                                reformatCursorPositionOverride = false;
                                logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (VT)");
                                processReformattedCursor(vtps, cursorPosition);
                            }
                        } else if (screenShown) {

                            logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");

                            updateCursorPosition(rowPos, colPos, vtps.getShowCursor());

                            boolean cursorOnFieldProcessed = false;

                            // GUI field cursor updates are sent only when the screen has both
                            // buttons and fields.
                            if (screen.isGuiFieldUpdateEnabled() && buttonCount > 0 && fieldList.size() > 0) {
                                DeviceSession.ScreenField sf;
                                for (int i = 0; i < fieldList.size(); i++) {
                                    sf = (DeviceSession.ScreenField) fieldList.get(i);
                                    // This matches start <= cursorPosition <= start + length - 1.
                                    // The offset sent is cursorPosition - start, in the range
                                    // 0..length-1. For example, start 100 and cursor 103 give
                                    // offset 3.
                                    if (cursorPosition + 1 >= sf.getStartPosition() + 1
                                            && cursorPosition + 1 <= sf.getStartPosition() + sf.getLength()) {

                                        // the cursor is placed inside this field
                                        int cursorPosIntoField = ((cursorPosition + 1) - sf.getStartPosition());
                                        cursorPosIntoField--; // put into range for GUI client
                                        sf.setCursorOffset(cursorPosIntoField);
                                        logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");
                                        screen.updateField(sf);
                                        cursorOnFieldProcessed = true;
                                    } else if (sf.getCursorOffset() > 0) {
                                        // the cursor has left this field
                                        sf.setCursorOffset(0);
                                        logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");
                                        screen.updateField(sf);
                                    }
                                }

                            }
                            // The plain cursor update is sent only when no field took the cursor.
                            if (cursorOnFieldProcessed == false) {
                                screen.updateCursorPosition(
                                        getCurrentCol(),
                                        getCurrentRow(),
                                        getCurrentCursorAttribute());
                            }
                        } else {
                            logger.send_to_log("displayCurrentScreen: Cursor Movement Event is not shown for this screen.");
                        }
                    } else if (visibilityChanged) {
                        if (vtps.getShowCursor()) {
                            logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now visible.");
                        } else {
                            logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now invisible.");
                        }
                        updateCursorPosition(rowPos, colPos, vtps.getShowCursor());
                        screen.updateCursorPosition(
                                getCurrentCol(),
                                getCurrentRow(),
                                getCurrentCursorAttribute());
                    } else {
                        logger.send_to_log("displayCurrentScreen: Detected Non-Movement Cursor Event, ignoring event.");
                    }
                }

                setCursorVisible(vtps.getShowCursor());

                // The OIA refresh is deferred until after the screen output, and runs at most once
                // per event.
                if (oiaRefreshPending) {
                    logger.send_to_log("displayCurrentScreen: Refreshing OIA after recognized screen not shown.");
                    oiaRefreshPending = false;
                    refreshOia(oia);
                }
            } catch (Exception e) {
                logger.system_out_write("Acme TACLPSEvents Exception in displayCurrentScreen: " + e.toString());
            } finally {
                // Deferral applies to exactly one event, whatever path was taken or thrown.
                deferRecognition = false;
                if (reformatCursorPositionOverride) {
                    logger.send_to_log("displayCurrentScreen: Clearing orphaned reformatCursorPositionOverride.");
                    reformatCursorPositionOverride = false;
                }
                logger.send_to_log("displayCurrentScreen: Completed.");
            }
        }
    }

    public void displayPopupMessage(String popupText) {
        try {
            // The capacity (terminal height - 2) is the line limit checked below. Lines past it
            // are dropped.
            Vector popupLines = new Vector(config.getTerminalHeight() - 2);
            int arrayIndex = 0;

            // The 2 columns are added back as a leading and trailing blank when each line is
            // shown.
            int width = config.getTerminalWidth() - 2; // subtract 2 for some padding
            boolean inColored = false;
            boolean gotCharacterAttribute = false;
            boolean guiMode = isGuiMode();
            int fieldLength = 0;
            StringBuffer myRecord = new StringBuffer();

            for (int i = 0; i < popupText.length(); i++) {
                char c = popupText.charAt(i);

                // A field marker opens a colored span. Inside it, attribute bytes and characters
                // alternate.
                if ((c == DEFAULT_ATTR || c == fieldStartCode) && !(inColored)) {
                    inColored = true;
                    gotCharacterAttribute = false;
                    myRecord.append(c);
                } else if (c == fieldEndCode && inColored && !gotCharacterAttribute) {
                    inColored = false;
                    myRecord.append(c);
                } else {
                    // are we in colored?
                    if (inColored) {
                        if (myRecord.length() == 0) {
                            // reopen the colored field at the start of a new line
                            if (guiMode) {
                                myRecord.append(DEFAULT_ATTR);
                            } else
                                myRecord.append(fieldStartCode);
                            inColored = true;
                            gotCharacterAttribute = false;
                        }

                        // inside a colored field attribute bytes and characters alternate
                        gotCharacterAttribute = !gotCharacterAttribute;

                        if (gotCharacterAttribute) {
                            // Only width - 1 cells fit before the marker. Since fieldLength stops
                            // at width - 1, the added blank makes it width and ends the line. The
                            // re-read character then starts a fresh span on the next line.
                            if (fieldLength < width - 1) {
                                myRecord.append(c);
                                fieldLength++;
                            } else {
                                myRecord.append(fieldEndCode); // close the field at the end of the line
                                myRecord.append(" ");
                                fieldLength++;
                                i--; // process this character again on the next line
                            }
                        } else {
                            // we got a character following an attribute byte
                            myRecord.append(c);
                            // In GUI mode the character after an attribute also takes a cell.
                            if (guiMode)
                                fieldLength++;
                        }
                    } else if (fieldLength > 0 || c != ' ') {
                        // leading blanks of a line are dropped
                        myRecord.append(c);
                        fieldLength++;
                    }
                }

                // fieldLength counts display cells, not marker chars, so a line can hold more than
                // width chars.
                if (fieldLength == width) {
                    if (inColored && !gotCharacterAttribute) {
                        myRecord.append(fieldEndCode); // close out a string if in colored
                    }

                    // time to create a new line
                    popupLines.add(arrayIndex++, myRecord.toString());
                    myRecord.setLength(0);
                    fieldLength = 0;

                    if (arrayIndex >= popupLines.capacity()) {
                        break;
                    }
                }
            }

            // anything left in myRecord?
            if (myRecord.length() > 0) {
                if (inColored)	//make sure we end the colored field
                {
                    myRecord.append(fieldEndCode); // close out a string if in colored
                }

                // The last line is padded with blanks to the full width.
                for (int j = fieldLength; j < width; j++) {
                    myRecord.append(" ");// fill upto end of frame
                }
                popupLines.add(arrayIndex++, myRecord.toString());
            }
            int popupRow = getMessageLocation(popupLines.size());
            this.setPopupRow(popupRow);
            for (int ctr = 0; ctr < popupLines.size(); ctr++) {
                screen.showPopupLine(0, popupRow++,
                        " " + (String) popupLines.elementAt(ctr) + " ", 2, getCurrentCol(), getCurrentRow(), getCurrentCursorAttribute());
            }
        } catch (Exception e) {
            logger.system_out_write("Acme PSEvents Exception in displayPopupMessage: " + e);
        }
    }

    protected ScreenRecognizer2.ScreenReformat getCurrentField() {
        return currentField;
    }

    /**
     * Converts 1-based host row/col to 0-based device coordinates. For example, row 10 with offset
     * 4 gives row 5. Outside the window the cursor goes to 0,0 with attribute 3, the same value
     * used when hidden.
     */
    private void updateCursorPosition(int row, int col, boolean show) {
        int bottom = config.getTerminalHeight();
        int right = config.getTerminalWidth();

        try {
            int screenRow = row - getRowOffset();
            int screenCol = col - getColOffset();

            if (screenRow < 1 || screenRow > bottom || screenCol < 1 || screenCol > right) {
                this.setCurrentCursorAttribute(3);
                this.setCurrentCol(0);
                this.setCurrentRow(0);
            } else {
                if (show) {
                    this.setCurrentCursorAttribute(screen.getCursorAttribute());
                } else { //make sure no color for invisible
                    this.setCurrentCursorAttribute(3);
                }
                this.setCurrentCol(screenCol - 1);
                this.setCurrentRow(screenRow - 1);
            }
        } catch (Exception ex) {
            logger.system_out_write("AcmeVTACLPSEvents Exception in getCursorAttributes: " + ex.toString());
        }
    }

    /**
     * Only the low byte is tested, in priority order: 0x20 gives 3, 0x10 gives 4, 0x40 gives 1,
     * 0x80 gives 2, and anything else 0. So 0x60 gives 3, not 1.
     */
    protected int getCharFieldType(char[] text, int pos) {

        int b = text[pos] & 0xff;
        boolean high = (b & 0x80) > 0;
        boolean low = (b & 0x40) > 0;

        if (b == 0) {
            return 0;
        } else if ((b & 0x20) > 0) {
            return 3;
        } else if ((b & 0x10) > 0) {
            return 4;
        } else if (low) {
            return 1;
        } else if (high && !low) {
            return 2;
        }

        return 0;
    }

    /**
     * byteNum 1 gives bits 8-15 and any other value gives the low byte. For example, 0x1234 gives
     * 0x12 for 1 and 0x34 for 2.
     */
    protected char extractByteOfWord(int word, int byteNum) {
        byte[] targets = new byte[4];

        //cleave the bytes
        for (int i = 0; i < 4; i++) {
            targets[i] = (byte) ((word >> 8 * i) & 0xff);
        }

        if (byteNum == 1) {
            return (char) (targets[1] & 0xff);

        } else {
            return (char) (targets[0] & 0xff);
        }

    }

    protected DeviceSession getScreen() {
        return screen;
    }

    /**
     * Returns the first field starting exactly at index, or null.
     */
    protected DeviceSession.ScreenField findFieldAt(int index) {
        DeviceSession.ScreenField retval = null;
        for (int ctr = 0; ctr < fieldList.size(); ctr++) {
            if (((DeviceSession.ScreenField) fieldList.get(ctr)).getStartPosition() == index) {
                retval = (DeviceSession.ScreenField) fieldList.get(ctr);
                break;
            }
        }
        return retval;
    }


    public int getMaxRows() {
        return maxRows;
    }

    protected int getCursorCol() {
        return ps.GetCursorCol();
    }

    protected int getCursorRow() {
        return ps.GetCursorRow();
    }

    protected ScreenRecognizer2.ScreenReformat.ScreenInputField getFieldExtension() {
        if (hasActiveField()) {
            return currentField.getCursorInputField();
        } else {
            return null;
        }
    }

    private int getCurrentCol() {
        return currentCol;
    }

    private int getCurrentRow() {
        return currentRow;
    }

    private int getCurrentCursorAttribute() {
        return cursorAttribute;
    }

    // returns the start offset of the row that holds the given 1-based position
    private int alignToRow(int offset) {
        int retval = 0;

        try {

            int row = (offset - 1) / getColumns();
            retval = row * getColumns();
        } catch (Exception e) {
            retval = 0;
        }

        return retval;
    }

    /**
     * The default is the bottom: height 24 and 4 lines give row 20. "center" halves that to 10,
     * and "top" gives 0. A failed lookup, including a null setting, gives 0.
     */
    protected int getMessageLocation(int messageSize) {
        int location = 0;
        try {
            try {
                location = config.getTerminalHeight() - messageSize;

                if (config.getPopupMessageLocation().equals("top")) {
                    location = 0;
                } else if (config.getPopupMessageLocation().equals("center")) {
                    location /= 2;
                }
                return location;
            } catch (Exception e) {
                logger.system_out_write("AcmeVTACLPSEvents Exception in getMessageLocation: " + e);
                return 0;
            }
        } catch (Throwable t) {
            return location;
        }
    }

    protected int getColOffset() {
        return colOffset;
    }

    protected int getRowOffset() {
        return rowOffset;
    }

    public int getLastFieldIndex() {
        return lastFieldIndex;
    }

    protected ScreenRecognizer2 getFieldManager() {
        return fieldManager;
    }

    // Returns the characters sent for one host screen position, with
    // double-byte and attribute encoding added where needed.
    private char[] getReformattedCharacter(VTCLPS ps, ArrayList attrList,
                                           char[] text, char[] formatting,
                                           char[] colors, int ihost) {
        char[] isbuf = new char[1];
        isbuf[0] = ' ';
        char[] buf = new char[1];
        buf[0] = ' ';
        // The value 255 in c or attr means "no change from the last attribute sent".
        char c = (char) 255;
        char attr = (char) 255;

        try {
            boolean doubleByteEnabled = screen.isDoubleByteEnabled();
            char ch = text[ihost];
            char color = colors[ihost];
            // Only a color different from the last one sent is encoded. defaultAttributeChar is
            // updated below, so the next cell with the same color is sent plain.
            if (color != defaultAttributeChar) c = color;

            // Outside insert mode, a blank cell with format bit 8 set is sent as '_'.
            if (ch == ' ' && isInsertMode() == false && (formatting[ihost] & 8) == 8) {
                ch = '_';
            }

            if (isInsertMode()) {
                attr = formatting[ihost];
                if (attr == backgroundAttributeChar) {
                    attr = (char) 255;
                }
            }

            buf[0] = ch;

            // fieldStartCode and fieldEndCode are at or above imbedChar, so they also take this
            // branch.
            if (ch >= imbedChar) {

                if (!doubleByteEnabled) {
                    // Without double-byte support, values of 256 and above become 'U'. Values
                    // 249-255 pass through unchanged.
                    if (ch >= 256) {
                        // replace these characters with "U"
                        buf[0] = (char) 85;
                    }
                } else {
                    char ch2 = extractByteOfWord(ch, 1);
                    char ch1 = extractByteOfWord(ch, 2);

                    // Values below 256 go out with a 0 high byte.
                    if (!(ch >= 256)) {
                        ch2 = 0;
                    }

                    if (!inDoubleByteRun) {
                        inDoubleByteRun = true;
                        // When a run begins on an end-field code, that code stays ahead of the new
                        // start marker.
                        if (buf[0] == fieldEndCode) {
                            buf = new char[4];
                            buf[0] = fieldEndCode;
                            buf[1] = fieldStartCode;
                            buf[2] = ch2;
                            buf[3] = ch1;
                        } else {
                            buf = new char[3];
                            buf[0] = fieldStartCode;
                            buf[1] = ch2;
                            buf[2] = ch1;
                        }
                    } else {
                        buf = new char[2];
                        buf[0] = ch2;
                        buf[1] = ch1;
                    }
                }

            } else {
                // The first ordinary character after a run closes it with fieldEndCode.
                if (inDoubleByteRun) {
                    inDoubleByteRun = false;
                    buf = new char[2];
                    buf[0] = fieldEndCode;
                    buf[1] = ch;
                }
            }
            // The unencoded characters are kept so each encoder starts from the raw cell.
            isbuf = (char[]) buf.clone();

            boolean attributeChanged = false;
            boolean rule = false;
            if (isInsertMode()) {
                if (attr != (char) 255) {
                    backgroundAttributeChar = attr;
                    rule = true;
                }
            }
            // A color change is encoded together with any format change through
            // encodeCellHighlight. A format-only change uses encodeCell.
            if (isColorEnabled()) {
                if (c != (char) 255) {
                    defaultAttributeChar = (char) c;
                    buf = encodeCellHighlight(isbuf, rule);
                    attributeChanged = true;
                }
            }
            if (rule && !attributeChanged) {
                buf = encodeCell(isbuf);
            }

        } catch (Exception e) {
            logger.system_out_write("AcmeVTACLPSEvents Exception in getReformattedScreenCharacter: " + e);
        } finally {

            // count runs of blanks
            if (isFormatting()) {
                if (buf.length == 1 && buf[0] == ' ') {
                    wait3Count++;
                } else if (buf.length > 1 && buf[buf.length - 1] == ' ') {
                    wait3Count = 1;
                } else {
                    wait3Count = 0;
                }
                if (wait3Count > 2) {
                    terminatorCount++;
                }
            }
            return buf;
        }
    }

}
