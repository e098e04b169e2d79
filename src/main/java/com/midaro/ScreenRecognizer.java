/*
 * Turns VT presentation-space events into a marked-up character stream for a device window that
 * scrolls over the host screen by a row offset and a column offset. PSNotifyEvent reads the screen
 * arrays and calls displayCurrentScreen, which chooses a full, line or single-cell send.
 * formatCharacter and the encodeCell methods add attribute, color and double-byte markers from run
 * state that is reset at the start of every packet. Screen recognition can run host APIs and
 * auto-responses, and can swap the host view for a reformatted screen. Lists of buttons, fields,
 * labels and captures mirror what the device was sent, so later passes send only the changes.
 */
package com.midaro;

import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import com.taltelor.VTCL.VTCLErr;
import com.taltelor.VTCL.VTCLScreenReco;
import com.taltelor.VTCL.event.VTCLPSEvent;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.beldara.agent.IqCommon;
import com.beldara.agent.Reporter;
import com.ibm.eNetwork.ECL.ECLPS;
import com.midaro.DeviceSession.CaptionVariable;
import com.midaro.DeviceSession.FieldCapture;
import com.midaro.DeviceSession.GraphicField;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.DeviceSession.TapSpot;
import com.midaro.ScreenRecognizer2.ScreenReformat;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenLiteral;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenBorder;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenInputField;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenRegion;
import com.midaro.ScreenRecognizer2.ScreenReformat.ScreenVariableRef;
import com.midaro.ScreenRecognizer2.ScreenReformat.GuiLabel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

/**
 * Registered as the presentation-space listener, so the emulator calls PSNotifyEvent for every
 * screen change and calls PSNotifyError and PSNotifyStop for errors and stops. Only PSNotifyEvent
 * does real work; the other two only write to the log.
 */
public final class ScreenRecognizer implements VTCLPSListener {

    static final String COPYRIGHT =
            "(c) Copyright 2001-2024 Acme Software. All rights reserved.";

    /**
     * Zero-based offsets of the device window into the host screen. Host row r is drawn on 1-based
     * device row r - rowOffset, so with rowOffset 4, host row 10 appears on device row 6. Columns
     * work the same way with colOffset.
     */
    private int rowOffset;
    private int colOffset;
    /**
     * Holds the host row count read in the constructor. It is read back only through getMaxRows,
     * which correctWindowPosition uses as its row limit.
     */
    private int maxRows;
    /**
     * The constructor stores the host column count here and uses it for screenSize. The first
     * event's size check then rewrites the field through setRowsScrolled.
     */
    private int columns;
    private TalteLorLogger logger;
    private EspLinkDevice config;
    private VTCLPS ps;
    private OiaNotifyHandler oia;
    private boolean repeatFlag = false;
    private int lastReformatOffset = 0;
    private int lastOliOffset = 0;
    private boolean alNeeded = false;
    private boolean inRecognition = false;
    /**
     * Read by isSuspended. Calling setBufferEnabled(true) also widens the pending buffer range to
     * the whole screen.
     */
    private boolean bufferEnabled = false;
    private boolean screenInRefresh = false;
    private boolean attrReset = false;
    private boolean ooi;
    private char defaultAttributeChar = (char) 128;  // last color attribute sent
    /**
     * Attribute given to cells beyond the host width in formatCharacter. setEscapeChar replaces it
     * with bg * 16 + fg.
     */
    private char defaultAttr = (char) 8;
    private char backgroundAttributeChar = (char) 128; // last format attribute sent
    /**
     * Compared with the event's cursor in displayCurrentScreen to tell a real cursor move from a
     * repeated cursor event. It is also compared in the reset-pending check.
     */
    private int lastCursorPosition = 0;
    /**
     * The 0-based device cursor column and row and the cursor attribute, all computed by
     * updateCursorPosition. Every sendXYPrintC and setCursor call passes them. Attribute 3 is
     * stored when the cursor is hidden or lies outside the window.
     */
    private int currentCol = 0;
    private int currentRow = 0;
    private int cursorAttribute = 0;
    /**
     * Set by setRecognizedScreenId. refreshCurrentScreen puts it back to -1 whenever it holds 0 or
     * more.
     */
    private int lastFieldIndex = -1;
    private char[] blankScreen; // all blanks, used to detect empty full-screen updates
    /**
     * Number of host cells, equal to width times rows. Presentation-space positions run from 1 to
     * screenSize, and every screen array is allocated with one extra slot.
     */
    private int screenSize;
    /**
     * Read by isOverwriteMode. When true, formatCharacter marks attribute changes and
     * start-flagged cells with highlight prefixes instead of escape sequences.
     */
    private boolean echoMode = false;
    private boolean rereadAllScreen = false;
    /**
     * Replacement for the non-blank characters of hidden GUI input fields. When it is a blank, the
     * whole field is sent as blanks.
     */
    private char fillChar = (char) 32;
    private final static char startRecordCharacter = (char) 251;
    /**
     * Cell characters at or above this value take the double-byte path in getReformattedCharacter.
     * The range includes the marker values, such as fieldEndCode, that appear in the output
     * stream.
     */
    private final static char imbedChar = (char) 249;
    /**
     * Set when a full-screen update holds only blanks. The next event of any kind is then drawn as
     * a complete screen, so a host that clears and repaints causes one device redraw instead of
     * two.
     */
    private boolean emptyScreenPending = false;
    /**
     * Each pair is a mask and an expected value, tested against the host flag bytes as (attr &
     * mask) == value. The pairs are: bold 0x01, start 0x02 (flagNumeric with rowSpacing), alpha
     * 0x04 (flagAlpha with colSpacing), blink 0x08 and hidden 0x80. Because every pair uses equal
     * values, each test is a plain bit test. formatCharacter and applyFieldHighlights read them.
     */
    protected int boldMask = 0x01;
    protected int boldFlag = 0x01;
    protected int flagNumeric = 0x02;
    protected int rowSpacing = 0x02;
    protected int flagAlpha = 0x04;
    protected int colSpacing = 0x04;
    protected int blinkMask = 0x08;
    protected int blinkFlag = 0x08;
    /**
     * A cell whose flag byte has this bit is sent as a blank, whatever character it holds.
     */
    protected int hiddenMask = 0x80;
    protected int hiddenFlag = 0x80;
    /**
     * 0xFF means unset. setForeground stores bg * 16 + fg here, and formatCharacter then uses that
     * value as the attribute of every host cell instead of the cell's own extended attribute.
     */
    private char nullChar = (char) 255;
    /**
     * Buffer size and block size used when streaming a background image file to the device in
     * sendReformattedScreenToDevice.
     */
    private static int maxWidth = 450;
    private boolean attrFlag = false;
    private boolean colorsEnabled = false;
    private boolean sdfOn = false;
    private boolean inDoubleByteRun = false;
    private boolean colorOn = false;
    private int wait3Count = 0;
    private int terminatorCount = 0;
    private static final char fieldStartCode = (char) 250; //start of field
    /**
     * In popup text, this value opens a colored run, and popup lines open with it in GUI mode. Its
     * value, 0xFD, also opens a double-byte pair in formatCharacter.
     */
    private static final char DEFAULT_ATTR = (char) 253;
    private static final char fieldEndCode = (char) 252; // end of field code for data streams
    private boolean fieldIsOpen = false;
    private boolean matched = false;
    private boolean altMode = false;
    private ArrayList savedFields;
    /**
     * Read by getCurrentField and by displayCurrentScreen to decide whether a host cursor move
     * matters to a reformatted view.
     */
    private ScreenRecognizer2.ScreenReformat currentField = null;
    /**
     * Returned by isNonTerminalMode. setRecognitionEnabled writes it; the send methods switch it
     * off once a screen turns out not to need recognition.
     */
    private boolean recognitionEnabled = true;
    private String lastMessage = "";
    private int xlat2Count = 0;
    private long commandSent = 0L;
    private boolean enableRadioButtons = true;
    private ArrayList pendingFields;
    private boolean isBusy = false;
    /**
     * Cleared when a reformatted cursor move is processed, and cleared again in
     * displayCurrentScreen's finally block, so the override never outlives one event.
     */
    private boolean reformatCursorPositionOverride = false;
    /**
     * Set by a [defer_recognition] mnemonic or by setReformatPending. The next
     * displayCurrentScreen turns recognition back on and treats a cursor-only event as a
     * one-position update. Its finally block then clears this flag.
     */
    private boolean deferRecognition = false;
    /**
     * When true, displayCurrentScreen refreshes the OIA line once, after the event's output has
     * been sent.
     */
    private boolean oiaRefreshPending = false;
    private boolean ignoreBlankScreen = true;
    private boolean connectionDropped = false;
    private int reformatCount = 0;
    private boolean firstRecognition = false;
    /**
     * Set by setMenuMode. When true, a partial update removes the tap spots on the rows it touched
     * and builds them again from the new text.
     */
    private boolean autoscroll = true;
    /**
     * Set by setButtonCount and used as a mode by applyFieldHighlights. Mode 1 finds runs of '_',
     * mode 3 runs of '*', mode 2 blink-flagged cells and mode 4 start-flagged cells; 0 turns the
     * field search off.
     */
    private int buttonCount = 0;
    private boolean characterMode = true;
    private String lastScreenId = "";

    /**
     * Mirror what the device currently shows, so later passes can send only additions, changes and
     * removals. sendEntireScreen and the first pass of a new reformatted screen hand all of them
     * to sendRemoveItems and then clear them.
     */
    ArrayList buttons;
    ArrayList fieldList;
    ArrayList captionVariables;
    ArrayList graphicFields;
    ArrayList listLong;

    private ScreenRecognizer2.ScreenReformat currentSection;
    private boolean portraitMode = false;
    private int lineLimit = 99999;
    private int scrollOffset = 0;

    /**
     * Construct a new ScreenRecognizer
     */
    public ScreenRecognizer(DeviceSession theScreen, EspLinkDevice theConfig, VTCLPS psvt,
                            TalteLorLogger logger, boolean colors) {

        this.logger = logger;
        session = theScreen;
        config = theConfig;
        // Offsets start at the host's top-left cell. correctWindowPosition and the scroll methods
        // move them later.
        this.setRowOffset(0);
        this.setColOffset(0);
        this.setMaxRows(psvt.GetSizeRows());
        this.setColumns(psvt.GetSizeCols());
        // Reports the host size to the device, columns first and rows second.
        session.setPsSize(getColumns(), getMaxRows());
        // Protocol version 6007 or later turns on enhanced RLE. A lower version leaves it off, and
        // enableRle never clears the flag once it is set.
        enableRle(session.getProtocolVersion() >= 6007);
        // For a 24 x 80 host this gives 1920 cells.
        screenSize = getColumns() * getMaxRows();
        setColorsEnabled(colors);

        ps = psvt;
        // Same length as the character array of a full-screen event, with 0 in the extra slot.
        // Arrays.equals therefore succeeds only when every host cell is a blank and the event's
        // extra slot also holds 0.
        blankScreen = new char[screenSize + 1];
        Arrays.fill(blankScreen, ' ');
        blankScreen[screenSize] = 0;

        // first let's create our first recognition structure
        setupRecognition();
        // The GUI mirror lists start empty, so the first screen sends everything it finds.
        buttons = new ArrayList();
        fieldList = new ArrayList();
        captionVariables = new ArrayList();
        graphicFields = new ArrayList();
        listLong = new ArrayList();
    }

    /**
     * Moves the row and column offsets so that the cursor at the 1-based host row and col is
     * visible, and returns true when an offset changed, so callers can turn a partial update into
     * a full redraw. With echo on, a window set by the host takes priority; with repeat enabled, a
     * cursor outside the view gets the view centred on it.
     */
    public boolean correctWindowPosition(VTCLPS ps, int row, int col) {
        //first check window size, may need to correct it
        int visibleRows = config.getTerminalHeight();
        int visibleCols = config.getTerminalWidth();
        int windowCol = this.getWindowCol();
        int windowRow = this.getWindowRow();

        int currentRowOffset = this.getRowOffset();
        int currentColOffset = this.getColOffset();
        int maxCols = this.getLength();
        int rowCount = this.getMaxRows();

        // With echo on, a positive recognizer timeout supplies a 1-based window row and the delay
        // a 1-based window column; both replace the stored start values before clamping.
        if (this.isEchoOn()) {
            if (recognizer.getTimeout() > 0) {
                // use the window position supplied by the host
                windowRow = recognizer.getTimeout() - 1;
                windowCol = recognizer.getDelay() - 1;
            }
            // The window is clamped to fit inside the host width. For a 132-column host and a
            // 40-column device, window column 100 becomes 92. A device wider than the host
            // produces a negative value, which is then raised to 0.
            if ((windowCol + visibleCols) > maxCols) {
                windowCol = maxCols - visibleCols;
            }
            if (windowCol < 0) windowCol = 0;
            // Rows get the same clamp, against the host row count from getMaxRows.
            if ((windowRow + visibleRows) > rowCount) {
                windowRow = rowCount - visibleRows;
            }
            if (windowRow < 0) windowRow = 0;
        }

        // Echo on without repeat: the window simply follows the stored or host-supplied position
        // and the cursor is not considered at all.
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

        // Cursor position inside the current view, 1-based. A value outside 1 to the visible size
        // means the cursor is off the device.
        int rowInView = row - currentRowOffset;
        int colInView = col - currentColOffset;

        // With repeat enabled, the view jumps to the host window only when the cursor lies inside
        // that window, meaning windowRow < row <= windowRow + visibleRows and the same test for
        // columns.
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

            // Only an axis whose cursor position is out of view is recentred; the offset of the
            // other axis stays as it is.
            if (rowInView < 1 || rowInView > visibleRows) {
                //need to shift current text window to get our row in our screen view
                int xpos = row - visibleRows / 2;
                if (xpos < 0) xpos = 0; //try to center row on screen
                // For cursor row 20 on a 24-row host shown on 8 device rows, xpos is 20 - 4 = 16,
                // which equals the limit 24 - 8, so the cursor ends up on device row 4.
                if (xpos > rowCount - visibleRows) {
                    xpos = rowCount - visibleRows;
                }

                this.setRowOffset(xpos);
            }

            // For column 100 on a 132-column host with a 40-column device, xpos is 100 - 20 = 80,
            // below the limit of 92, so the cursor ends up on device column 20.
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
        // Locks the presentation space, the monitor PSNotifyEvent and refreshOIALine also lock.
        // PSNotifyEvent already owns it when it calls here, and Java monitors are reentrant, so
        // the nested lock does not block.
        synchronized (ps) {
            logger.send_to_log(
                    "displayCurrentScreen: From " + begin + " to " + end
                            + ", Size " + text.length + ", Cursor Pos "
                            + rowPos + "," + colPos + "-"
                            + (vtps.getShowCursor() ? "Visible" : "Invisible")
            );

            try {

                // isReadOnly reports cursorOn from setCursorOn. Only in that state can this event
                // switch recognition back on before the send methods run it.
                if (isReadOnly()) {
                    if (deferRecognition) {
                        // A deferred cursor-only event (begin > end) becomes a one-position update
                        // at the cursor. It then reaches sendScreenLines, which runs recognition.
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

                // Only the host view, never a reformatted one, is scrolled here. isWrapping is
                // true while PSNotifyEvent runs, and isSuspended is true while buffer mode is on.
                if (!hasActiveField() && (isRepeatEnabled() || isEchoOn()) && (isWrapping() || isSuspended())) {
                    if (correctWindowPosition(vtps, rowPos, colPos)) {
                        // A moved window shifts every visible cell, so a partial update has to
                        // become a full one.
                        if (begin != 1 || end != screenSize) {
                            logger.send_to_log(
                                    "displayCurrentScreen: correctWindowPosition() caused conversion to Full Screen Update");
                            begin = 1;
                            end = screenSize;
                        }
                    }
                }

                // Buffer mode ends with each displayed event.
                setBufferEnabled(false);

                // While the session asks for a reset, content updates and cursor moves to a new
                // position are widened to a full redraw with recognition on. A cursor event at the
                // same position is left alone.
                if (session.isResetPending()) {
                    if (begin <= end || begin > end && lastCursorPosition != cursorPosition) {
                        logger.send_to_log("displayCurrentScreen: isRefreshrequired() caused conversion to Full Screen Update");
                        begin = 1;
                        end = screenSize;
                        setRecognitionEnabled(true);
                    }
                }

                // Read before any send method runs recognition, so it reflects the screen
                // recognized by an earlier event.
                boolean screenShown = recognizer.matchesScreen(logger);

                // The held blank screen is replaced by whatever this event holds, drawn in full
                // regardless of the event's range.
                if (emptyScreenPending) {
                    logger.send_to_log("displayCurrentScreen: Processing post Empty Screen Full Screen Update");
                    setRecognitionEnabled(true);
                    sendEntireScreen(vtps, text, formatting, colors, fonts, rowPos, colPos);
                    emptyScreenPending = false;
                } else if (begin <= end) {
                    if (begin == 1 && end == screenSize) {
                        // A blank full screen is held rather than sent; nothing reaches the device
                        // until the next event arrives.
                        if (Arrays.equals(text, blankScreen)) {
                            logger.send_to_log("displayCurrentScreen: Detected Empty Screen Update");
                            emptyScreenPending = true;
                            return;
                        }
                        logger.send_to_log("displayCurrentScreen: Processing Standard Full Screen Update");
                        sendEntireScreen(vtps, text, formatting, colors, fonts, rowPos, colPos);
                    } else if (begin == end && !deferRecognition) {
                        sendScreenCharacter(vtps, getRowOffset(), getColOffset(), begin, text, formatting, colors, fonts, rowPos, colPos, cursorPosition);
                    } else {
                        // Partial ranges go to sendScreenLines, which rounds them out to whole
                        // host rows.
                        sendScreenLines(vtps, getRowOffset(), getColOffset(), begin, end, text, formatting, colors, fonts, rowPos, colPos, cursorPosition);
                    }
                } else {
                    // attribute 3 marks an invisible cursor
                    boolean visibilityChanged = vtps.getShowCursor() && getCurrentCursorAttribute() == 3
                            || !vtps.getShowCursor() && getCurrentCursorAttribute() != 3;

                    // Cursor-only event (begin > end). visibilityChanged above is true when the
                    // host shows the cursor but the last attribute sent was 3, or hides it while
                    // another attribute was sent.
                    if (lastCursorPosition != cursorPosition) {
                        if (hasActiveField()) {
                            // A reformatted view with no cursor field, no input fields and a
                            // cursor position of 0 has nothing to follow, so host cursor moves are
                            // ignored.
                            if (!currentField.hasCursorField() && currentField.getInputFields().size() == 0
                                    && currentField.getCursorPos() == 0) {
                                logger.send_to_log("displayCurrentScreen: Reformatted Cursor not needed.");
                            } else {
                                reformatCursorPositionOverride = false;
                                logger.send_to_log("displayCurrentScreen: Reformatted Cursor Movement Event is processed. (VT)");
                                // Maps the host cursor into the reformatted view's input fields
                                // and tells the device.
                                updateCursorFromHost(vtps, cursorPosition);
                            }
                        } else if (screenShown) {

                            logger.send_to_log("displayCurrentScreen: Processing Cursor Movement Event");

                            updateCursorPosition(rowPos, colPos, vtps.getShowCursor());

                            boolean cursorOnFieldProcessed = false;

                            // For dialog clients with field highlighting on, each GUI field learns
                            // where the cursor sits inside it. A field the cursor has left is
                            // reset to 0 and resent.
                            if (session.usesDialogs() && buttonCount > 0 && fieldList.size() > 0) {
                                DeviceSession.ScreenField sf;
                                for (int i = 0; i < fieldList.size(); i++) {
                                    sf = (DeviceSession.ScreenField) fieldList.get(i);
                                    if (cursorPosition + 1 >= sf.getPadding() + 1
                                            && cursorPosition + 1 <= sf.getPadding() + sf.getLength()) {

                                        // the cursor is placed inside this field
                                        int cursorPosIntoField = ((cursorPosition + 1) - sf.getPadding());
                                        cursorPosIntoField--; // put into range for GUI client
                                        // cursorPosition is treated as a 0-based cell index. With
                                        // padding 100 and length 5, cursor 102 gives (103 - 100) -
                                        // 1 = 2, and cursor 100 gives 0.
                                        sf.setColorCode(cursorPosIntoField);
                                        logger.send_to_log("displayCurrentScreen: Processing GUI Field Update for Cursor Movement.");
                                        session.sendFieldUpdate(sf);
                                        cursorOnFieldProcessed = true;
                                    } else if (sf.getColorCode() > 0) {
                                        // the cursor has left this field
                                        sf.setColorCode(0);
                                        logger.send_to_log("displayCurrentScreen: Processing GUI Field Update to Remove Cursor.");
                                        session.sendFieldUpdate(sf);
                                    }
                                }

                            }
                            // When no field took the cursor, the plain text cursor is moved, using
                            // the values updateCursorPosition has just stored.
                            if (cursorOnFieldProcessed == false) {
                                session.setCursor(
                                        getCurrentCol(),
                                        getCurrentRow(),
                                        getCurrentCursorAttribute());
                            }
                        } else {
                            logger.send_to_log("displayCurrentScreen: Cursor Movement Event is not shown for this screen.");
                        }
                    } else if (visibilityChanged) {
                        // Same position but the visibility flipped: the cursor is resent with its
                        // new attribute.
                        if (vtps.getShowCursor()) {
                            logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now visible.");
                        } else {
                            logger.send_to_log("displayCurrentScreen: Processing Cursor Visibility Changed Event, cursor now invisible.");
                        }
                        updateCursorPosition(rowPos, colPos, vtps.getShowCursor());
                        session.setCursor(
                                getCurrentCol(),
                                getCurrentRow(),
                                getCurrentCursorAttribute());
                    } else {
                        logger.send_to_log("displayCurrentScreen: Detected Non-Movement Cursor Event, ignoring event.");
                    }
                }

                // Keeps the host's visibility for isCursorVisible, which processScreenReformatting
                // reads when placing the reformatted cursor.
                setCursorVisible(vtps.getShowCursor());

                // The flag is cleared before the refresh, so the refresh runs once per request.
                if (oiaRefreshPending) {
                    logger.send_to_log("displayCurrentScreen: Refreshing OIA after recognized screen not shown.");
                    oiaRefreshPending = false;
                    refreshOIALine(oia);
                }
            } catch (Exception e) {
                // Any exception is logged and the rest of the event is dropped.
                logger.system_out_write("Acme TACLPSEvents Exception in displayCurrentScreen: " + e.toString());
            } finally {
                // Cleared on every path, so a deferral covers only the event that follows it.
                deferRecognition = false;
                if (reformatCursorPositionOverride) {
                    logger.send_to_log("displayCurrentScreen: Clearing orphaned reformatCursorPositionOverride.");
                    reformatCursorPositionOverride = false;
                }
                logger.send_to_log("displayCurrentScreen: Completed.");
            }
        }
    }

    /**
     * Wraps popupText into lines of the device width minus 2, keeping colored runs open across
     * line breaks, and draws the lines at the configured popup location. At most terminal height
     * minus 2 lines are kept; the remaining text is dropped.
     */
    public void displayPopupMessage(String popupText) {
        try {
            // The Vector's initial capacity doubles as the line limit checked further down.
            Vector popupLines = new Vector(config.getTerminalHeight() - 2);
            int arrayIndex = 0;

            int width = config.getTerminalWidth() - 2; // subtract 2 for some padding
            boolean inColored = false;
            boolean gotCharacterAttribute = false;
            boolean guiMode = isGuiMode();
            int fieldLength = 0;
            StringBuffer myRecord = new StringBuffer();

            for (int i = 0; i < popupText.length(); i++) {
                char c = popupText.charAt(i);

                // DEFAULT_ATTR or fieldStartCode opens a colored run. fieldEndCode closes a run
                // only when no character is still owed to the last attribute byte.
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
                        // A run still open at the start of a new line is reopened, with
                        // DEFAULT_ATTR in GUI mode and fieldStartCode otherwise, so each line is
                        // balanced on its own.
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

                        // Outside GUI mode only the first byte of each pair counts toward the
                        // width; in GUI mode both bytes count. When a counted byte would land in
                        // the last column, the run is closed, a blank fills the column, and i--
                        // makes the byte be read again on the next line.
                        if (gotCharacterAttribute) {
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
                            if (guiMode)
                                fieldLength++;
                        }
                    } else if (fieldLength > 0 || c != ' ') {
                        // leading blanks of a line are dropped
                        myRecord.append(c);
                        fieldLength++;
                    }
                }

                // A full line is stored. An open run is closed with fieldEndCode unless a
                // character is still owed, and it is reopened at the start of the next line.
                if (fieldLength == width) {
                    if (inColored && !gotCharacterAttribute) {
                        myRecord.append(fieldEndCode); // close out a string if in colored
                    }

                    // time to create a new line
                    popupLines.add(arrayIndex++, myRecord.toString());
                    myRecord.setLength(0);
                    fieldLength = 0;

                    // Once the line limit is reached the loop stops, and any remaining text is
                    // lost.
                    if (arrayIndex >= popupLines.capacity()) {
                        break;
                    }
                }
            }

            // anything left in myRecord?
            if (myRecord.length() > 0) {
                // A partial last line is closed if it is colored.
                if (inColored)	//make sure we end the colored field
                {
                    myRecord.append(fieldEndCode); // close out a string if in colored
                }

                // The line is then padded with blanks to the full width, so every popup line has
                // the same width.
                for (int j = fieldLength; j < width; j++) {
                    myRecord.append(" ");// fill upto end of frame
                }
                popupLines.add(arrayIndex++, myRecord.toString());
            }
            // getMessageLocation places the block at the top, centre or bottom. The first row is
            // also kept in popupRow.
            int popupRow = getMessageLocation(popupLines.size());
            this.setPopupRow(popupRow);
            for (int ctr = 0; ctr < popupLines.size(); ctr++) {
                // Each line is framed by a blank on each side, so it fills the whole terminal
                // width. Lines are drawn with color 2 and keep the current cursor.
                session.sendXYPrintC(0, popupRow++,
                        " " + (String) popupLines.elementAt(ctr) + " ", 2, getCurrentCol(), getCurrentRow(), getCurrentCursorAttribute());
            }
        } catch (Exception e) {
            logger.system_out_write("Acme ReformatListener Exception in displayPopupMessage: " + e);
        }
    }

    protected ScreenRecognizer2.ScreenReformat getCurrentField() {
        return currentField;
    }

    /**
     * Converts a 1-based host row and column into the 0-based device cursor and its attribute. A
     * cursor outside the window, or a hidden one, gets attribute 3, and an off-window cursor is
     * also moved to 0,0. With rowOffset 4, host row 10 becomes device row 5.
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
                    this.setCurrentCursorAttribute(session.getCursorAttribute());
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
     * Classifies the attribute byte at pos for double-byte handling, testing bits in a fixed
     * order: 0 for a zero byte, 3 for bit 0x20, 4 for bit 0x10, 1 for bit 0x40, 2 for bit 0x80
     * without 0x40, and 0 otherwise. Because of this order, 0xC0 gives 1 and 0x30 gives 3.
     * formatCharacter treats 1 and 2 as the halves of a pair and blanks types 3 and 4.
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
     * Returns bits 8-15 of word for byteNum 1 and bits 0-7 for any other value, so 0x3042 gives
     * 0x30 for byteNum 1 and 0x42 for byteNum 2. Each byte is masked with 0xff again after the
     * signed byte cast, so values above 0x7F come back positive.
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
        return session;
    }

    /**
     * Returns the first GUI field in fieldList whose padding equals index, or null.
     * updateCursorFromHost passes an input field's field index here.
     */
    protected DeviceSession.ScreenField findFieldAt(int index) {
        DeviceSession.ScreenField retval = null;
        for (int ctr = 0; ctr < fieldList.size(); ctr++) {
            if (((DeviceSession.ScreenField) fieldList.get(ctr)).getPadding() == index) {
                retval = (DeviceSession.ScreenField) fieldList.get(ctr);
                break;
            }
        }
        return retval;
    }


    public int getColumns() {
        return columns;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Stores the offset as given. setColumnOffset further down is the variant that turns negative
     * values into 0.
     */
    protected void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    /**
     * The locked viewport row and column (0-based). VtaclSession passes the locked column to
     * setStartRow (gotoCount) and the locked row to setStartCol (startCol).
     */
    private int getWindowRow() {
        return startCol;
    }

    private int getWindowCol() {
        return gotoCount;
    }

    /** The row the last popup message was drawn from. */
    private int popupRow = 0;

    private void setPopupRow(int popupRow) {
        this.popupRow = popupRow;
    }

    private void setCurrentRow(int currentRow) {
        this.currentRow = currentRow;
    }

    private void setCurrentCol(int currentCol) {
        this.currentCol = currentCol;
    }

    private void setCurrentCursorAttribute(int cursorAttribute) {
        this.cursorAttribute = cursorAttribute;
    }

    /**
     * Returns the cursor attribute, the same value as getCurrentCursorAttribute. Callers pass it
     * as the attribute argument of sendXYPrintC and setCursor.
     */
    private int getCurrentCursorPos() {
        return cursorAttribute;
    }

    private void setColorsEnabled(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
    }

    private boolean isColorEnabled() {
        return colorsEnabled;
    }

    /**
     * GUI mode means the session's device uses dialogs.
     */
    private boolean isGuiMode() {
        return session.usesDialogs();
    }

    /** isCursorVisible reads autoRefresh. */
    private void setCursorVisible(boolean visible) {
        this.autoRefresh = visible;
    }

    /** Expands %networkimagepath% and the "$" variables, as RecognitionProcessor.expandTokens does. */
    private String preprocessText(String text) {
        // The image path token takes screenTitle, set by setScreenTitle; substituteFieldValues
        // uses emptyString2 instead. With a variable LOC$ holding A1, the text "%LOC$%" becomes
        // "A1". Names that do not end in '$' are skipped.
        String result = text.replace("%networkimagepath%", screenTitle);
        for (int i = 0; i < fieldList2.size(); i++) {
            ScreenRecognizer2.ScreenVariable variable = (ScreenRecognizer2.ScreenVariable) fieldList2.get(i);
            if (variable.getName().endsWith("$")) {
                result = result.replace("%" + variable.getName() + "%", variable.getValue());
            }
        }
        return result;
    }

    public int getMaxRows() {
        return maxRows;
    }

    /**
     * Cursor values come live from the presentation space, not from the stored device cursor.
     */
    protected int getCursorCol() {
        return ps.GetCursorCol();
    }

    protected int getCursorRow() {
        return ps.GetCursorRow();
    }

    /**
     * The input field that holds the reformatted cursor, or null while the host view is shown.
     */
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

            // The row is (offset - 1) / width. With a width of 80, offset 161 gives 160 and offset
            // 160 gives 80. A width of 0 throws, and the catch returns 0.
            int row = (offset - 1) / getLength();
            retval = row * getLength();
        } catch (Exception e) {
            retval = 0;
        }

        return retval;
    }

    /**
     * Returns the 0-based device row where a block of messageSize lines starts: the bottom by
     * default, 0 for "top", and half the bottom start for "center". With 16 rows and 4 lines these
     * are 12, 0 and 6.
     */
    protected int getMessageLocation(int messageSize) {
        int location = 0;
        // The outer catch covers Throwables that are not Exceptions and returns the location
        // computed so far. Ordinary exceptions return 0 from the inner catch.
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
        return recognizer;
    }

    // Returns the characters sent for one host screen position, with
    // double-byte and attribute encoding added where needed.
    private char[] getReformattedCharacter(VTCLPS ps, ArrayList attrList,
                                           char[] text, char[] formatting,
                                           char[] colors, int ihost) {
        // buf starts as a single blank, which is what the finally block returns if the lookup
        // fails early.
        char[] isbuf = new char[1];
        isbuf[0] = ' ';
        char[] buf = new char[1];
        buf[0] = ' ';
        char c = (char) 255;
        char attr = (char) 255;

        try {
            // Double-byte handling follows the keyboard's Unicode setting.
            boolean doubleByteEnabled = session.getAclHandler().getKeyboard().isSessionUnicode();
            char ch = text[ihost];
            char color = colors[ihost];
            // c stays 0xFF unless the cell's color differs from the last color sent.
            if (color != defaultAttributeChar) c = color;

            // Outside insert mode, a blank cell whose formatting has bit 8 is shown as '_', so
            // empty input areas stay visible.
            if (ch == ' ' && isInsertMode() == false && (formatting[ihost] & 8) == 8) {
                ch = '_';
            }

            // In insert mode the formatting byte becomes a background attribute, unless it equals
            // the last background sent.
            if (isInsertMode()) {
                attr = formatting[ihost];
                if (attr == backgroundAttributeChar) {
                    attr = (char) 255;
                }
            }

            buf[0] = ch;

            // Codes from imbedChar up take this path. Without double-byte support, codes above 255
            // become 'U' and codes 249 to 255 pass through unchanged; with it, the code is split
            // into a high byte and a low byte.
            if (ch >= imbedChar) {

                if (!doubleByteEnabled) {
                    if (ch >= 256) {
                        // replace these characters with "U"
                        buf[0] = (char) 85;
                    }
                } else {
                    // ch2 is the high byte and ch1 the low byte; codes below 256 get a high byte
                    // of 0. The first cell of a run is preceded by fieldStartCode, or by
                    // fieldEndCode and fieldStartCode when the cell itself equals fieldEndCode.
                    // For 0x3042 as the first cell the output is fieldStartCode, 0x30, 0x42; the
                    // next cell adds only its two bytes.
                    char ch2 = extractByteOfWord(ch, 1);
                    char ch1 = extractByteOfWord(ch, 2);

                    if (!(ch >= 256)) {
                        ch2 = 0;
                    }

                    if (!inDoubleByteRun) {
                        inDoubleByteRun = true;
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
                // The first ordinary cell after a run closes it, so 'A' becomes fieldEndCode
                // followed by 'A'.
                if (inDoubleByteRun) {
                    inDoubleByteRun = false;
                    buf = new char[2];
                    buf[0] = fieldEndCode;
                    buf[1] = ch;
                }
            }
            // A copy of the plain output is kept for the encoders, which put prefixes in front of
            // it.
            isbuf = (char[]) buf.clone();

            boolean attributeChanged = false;
            boolean rule = false;
            // rule records that the background changed. The new background is remembered, so the
            // next identical background adds no marker.
            if (isInsertMode()) {
                if (attr != (char) 255) {
                    backgroundAttributeChar = attr;
                    rule = true;
                }
            }
            // With colors on, a new color is remembered and the cell gets the highlight prefix,
            // plus the color marker when the background also changed.
            if (isColorEnabled()) {
                if (c != (char) 255) {
                    defaultAttributeChar = (char) c;
                    buf = encodeCellHighlight(isbuf, rule);
                    attributeChanged = true;
                }
            }
            // A background change without a color change gets only the color-marker prefix from
            // encodeCell.
            if (rule && !attributeChanged) {
                buf = encodeCell(isbuf);
            }

        } catch (Exception e) {
            logger.system_out_write("AcmeVTACLPSEvents Exception in getReformattedScreenCharacter: " + e);
        } finally {

            // count runs of blanks
            if (isFormatting()) {
                // Counts consecutive blank outputs. A lone blank extends the run, a longer output
                // that ends in a blank restarts the run at 1, and anything else resets it. Every
                // blank past the second adds 1 to terminatorCount, so four blanks in a row add 2.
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
            // Returning from the finally block hands back whatever buf held, even after an
            // exception.
            return buf;
        }
    }
    /**
     * Host screen width, read by getLength and updated by setColumnSpan when the host size
     * changes.
     */
    private int columnSpan;
    private DeviceSession session;
    private boolean forceRefresh = false;
    /**
     * Zero-based value from setStartRow, returned by getWindowCol as the locked window column.
     */
    private int gotoCount = 0;
    private int cursorRow = 0;
    /**
     * True while PSNotifyEvent handles an event, through setInReformat. isWrapping reads it, which
     * separates host events from refresh calls.
     */
    private boolean emptyScreen = false;
    private boolean blinking = false;
    private boolean alternateScreen = false;
    /**
     * True while formatCharacter has a start-flagged highlight in force. The next cell without the
     * flag turns the highlight off with a plain attribute or ESC [ 0 m. Every packet start resets
     * the flag.
     */
    private boolean forcedRecognition;
    /**
     * The attribute and the color last emitted in the current packet, both starting at 0x80. Each
     * packet resets them, so attribute changes are measured from the same starting value in every
     * packet.
     */
    private char attributeChar = (char) 0x80;
    private char colorAttr = (char) 0x80;
    /**
     * Host cursor position at the end of the previous event. The send methods compare it with the
     * current cursor to decide whether a cursor-only update is needed.
     */
    private int lastCursorPos = 0;
    /**
     * Read by isInsertMode and set by setSuspended.
     */
    private boolean formatting = false;
    private static final char MARKER_ESCAPE = (char) 0xF9; // precedes a color attribute in the output stream
    private boolean colorEnabled = false;
    /**
     * Read by isDirty and set by requestStop. sendReformattedScreenToDevice also sets it when
     * pattern buttons or regions exist, and a forced refreshReformattedScreen clears it.
     */
    private boolean dirtyFlag = false;
    /**
     * Read by isEchoOn. refreshReformattedScreen and setScreenChanged set it.
     */
    private boolean screenChanged = false;
    /**
     * attrPending is true while a double-byte pair opened with 0xFD is still open, and
     * colorPending while a run opened with 0xFA is still open. Both end with 0xFC and are reset at
     * every packet start.
     */
    private boolean attrPending = false;
    private boolean colorPending = false;
    /**
     * Read by isFormatting; it controls the blank-run counting in both cell formatters.
     */
    private boolean flagO2 = false;
    /**
     * blankRun counts consecutive blank cells. autoResponseCount counts the blanks past the second
     * within the current row, and the 450-character checks subtract it from the packet length.
     */
    private int blankRun = 0;
    private int autoResponseCount = 0;
    /** 1-based position of the last recognized screen in the screen list. */
    private int matchedScreenNumber = 0;
    private boolean cursorOn = false;
    /**
     * The recognizer of the screen currently recognized, or an empty one. Its actions, matchers
     * and reformats drive every recognition step.
     */
    private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
    /**
     * The reformatted screen in use, or null while the host view is shown; hasActiveField tests
     * it.
     */
    private ScreenRecognizer2.ScreenReformat activeField = null;
    /**
     * Host cursor visibility, read by isCursorVisible and written by setCursorVisible and
     * refreshDisplay.
     */
    private boolean autoRefresh = true;
    private boolean busy = false;
    /**
     * Set when refreshOIALine skips the OIA for a hidden screen. isStarted reads it and
     * setSizeChanged writes it.
     */
    private boolean oiaSkipped = false;
    private boolean flagD = false;
    /**
     * Background refresh settings last adopted. They are used when the reformatted screen has no
     * settings of its own.
     */
    private ScreenRecognizer2.ScreenReformat.ScreenRefresh activeField2;
    /**
     * Set by host API 028 and used after a send: if buttons exist, device command 29 is sent and
     * the flag cleared; otherwise it waits for a screen that has buttons.
     */
    private boolean cleared = false;
    /** Tap spots are processed with every screen sent (the other sense of "cleared" above). */
    private boolean tapSpotsShown = true;
    /**
     * Lowest start and highest end of the positions changed since the last buffer update. The
     * values 99999 and 0 mean nothing is pending.
     */
    private int bufferScale = 99999;
    private int bufferSize = 0;


    /**
     * Builds the output sequence for one screen cell, adding attribute, color and double-byte markers as needed.
     */
    private char[] formatCharacter(char[] symbol,
                                   char[] screenAttrs,
                                   char[] hostSanitized,
                                   char[] screenAttrs2,
                                   int i,
                                   boolean flagFieldAtt,
                                   boolean flagNull,
                                   boolean flagNonBlankField)
    {
        // From PSNotifyEvent, symbol holds the host characters, screenAttrs the flag bytes,
        // hostSanitized the extended attributes and screenAttrs2 the color bytes. i is the 0-based
        // cell. flagFieldAtt marks the first device column, flagNull the last one, and
        // flagNonBlankField a cell inside the host width.
        char[] s = new char[1];
        s[0] = ' ';
        char[] result = new char[1];
        result[0] = ' ';
        int isstart = 0;
        char mask = (char) 0xFF;
        char attr = (char) 0xFF;
        try
        {
            // n1 follows the keyboard's Unicode setting and n2 the Japanese protocol setting;
            // together they decide how wide characters are written.
            boolean n1 = session.getAclHandler().getKeyboard().isSessionUnicode();
            boolean n2 = session.isUseJapaneseProtocol();
            char theChar = ' ';
            int firstByte = 0;
            // Insert-mode color starts at 0xF0 and gains bits from the flag byte.
            char currentColor = (char) 0xf0;

            // Cells beyond the host width carry no content, only defaultAttr when it differs from
            // the attribute in force.
            if (flagNonBlankField)
            {
                theChar = symbol[i];
                char colorA = hostSanitized[i];

                // A nullChar set through setForeground overrides the attribute of every cell, but
                // is sent only when it differs from the one in force. Otherwise the cell's own
                // extended attribute is used whenever it changes.
                if (nullChar != (char) 0xFF)
                {
                    if (attributeChar != nullChar)
                    {
                        mask = nullChar;
                    }
                }
                else if (colorA != attributeChar)
                {
                    mask = colorA;
                }

                // isstart is 1 when the flag byte has the rowSpacing bit.
                isstart = (((byte) screenAttrs[i] & flagNumeric) == rowSpacing) ? 1 : 0;

                firstByte = getCharFieldType(screenAttrs2, i);

                if ((firstByte == 3) ||
                        (firstByte == 4))
                {
                    theChar = ' ';
                }

                if (!isInsertMode() && theChar == ' ' && ((byte) screenAttrs[i] & blinkMask) == blinkMask)
                {
                    theChar = '_'; //show blank field
                }

                if (((byte) screenAttrs[i] & hiddenMask) == hiddenMask)
                {
                    theChar = ' ';
                }

                // Insert mode builds the color from the flags: alpha adds 1, bold 4 and blink 8,
                // so a bold, blinking alpha cell gets 0xFD.
                if (isInsertMode())
                {
                    boolean alpha = ((byte) screenAttrs[i] & flagAlpha) == colSpacing;
                    boolean reverse = false;
                    boolean blink = ((byte) screenAttrs[i] & blinkMask) == blinkFlag;
                    boolean bold = ((byte) screenAttrs[i] & boldMask) == boldFlag;
                    if (alpha)
                    {
                        currentColor++;
                    }
                    if (reverse)
                    {
                        currentColor += 2;
                    }
                    if (bold)
                    {
                        currentColor += 4;
                    }
                    if (blink)
                    {
                        currentColor += 8;
                    }
                }
            }
            else if (attributeChar != defaultAttr)
            {
                mask = defaultAttr;
            }

            result[0] = theChar;

            // Without Unicode, the two halves of a double-byte character are shown as the
            // placeholders 'D' and 'B', one cell each.
            if (!n1)
            {
                if (firstByte == 1)
                {
                    theChar = 'D';
                }
                else if (firstByte == 2)
                {
                    theChar = 'B';
                }
                result[0] = theChar;
            }
            else if (firstByte == 1)
            {
                // First half of a pair: the high byte is emitted and the pair opens with 0xFD,
                // closing a pending 0xFA run with 0xFC first. In the last device column a pair
                // cannot start, so a blank is sent instead.
                theChar = extractByteOfWord(theChar, 1);
                if (!attrPending)
                {
                    if (flagNull)
                    {
                        result[0] = ' ';
                    }
                    else
                    {
                        attrPending = true;
                        if (colorPending)
                        {
                            colorPending = false;
                            result = new char[]{(char) 0xfc, (char) 0xfd, theChar};
                        }
                        else
                        {
                            result = new char[]{(char) 0xfd, theChar};
                        }
                    }
                }
                else if (flagNull)
                {
                    // A new pair in the last column while another pair is open: close it, send a
                    // blank, reopen.
                    result = new char[]{(char) 0xfc, ' ', (char) 0xfd};
                }
                else
                {
                    result[0] = theChar;
                }
            }
            else if (firstByte == 2)
            {
                // Second half: a blank when no pair is open. In the first device column the open
                // pair is closed around a blank and reopened; otherwise the low byte is sent.
                if (!attrPending)
                {
                    result[0] = ' ';
                }
                else if (flagFieldAtt)
                {
                    result = new char[]{(char) 0xfc, ' ', (char) 0xfd};
                }
                else
                {
                    result[0] = extractByteOfWord(theChar, 2);
                }
            }
            else if (((firstByte == 0) ||
                    (firstByte == 4) ||
                    (firstByte == 3)) && attrPending)
            {
                // Any other cell after an open pair closes it with 0xFC before its character.
                attrPending = false;
                result = new char[]{(char) 0xfc, theChar};
            }

            // Single-byte cells at 0xF9 or above: without the Japanese protocol, codes above 255
            // become 'U'. With it, they are split into two bytes inside a run opened by 0xFA, so
            // 0x3042 as the first such cell gives 0xFA, 0x30, 0x42.
            if (firstByte == 0)
            {
                if (theChar >= (char) 0xF9)
                {
                    if (!n2)
                    {
                        if (theChar >= (char) 0x100)
                        {
                            result[0] = 'U'; //placeholder for a character that cannot be shown
                        }
                    }
                    else
                    {
                        char first = extractByteOfWord(theChar, 1);
                        char last = extractByteOfWord(theChar, 2);
                        if (theChar < (char) 0x100)
                        {
                            first = (char) 0x00;
                        }
                        if (!colorPending)
                        {
                            colorPending = true;
                            result = new char[]{(char) 0xfa, first, last};
                        }
                        else
                        {
                            result = new char[]{first, last};
                        }
                    }
                }
                else if (colorPending)
                {
                    // An ordinary cell after a 0xFA run closes the run.
                    colorPending = false;
                    result = new char[]{(char) 0xfc, theChar};
                }
            }

            // c1 keeps the output without prefixes; every encoder below starts from it.
            char[] c1 = (char[]) result.clone();

            // attr becomes the computed color only when it differs from the last color sent.
            if (currentColor != colorAttr)
            {
                attr = currentColor;
            }

            boolean specColor = false;
            boolean spec = false;

            // specColor means a color marker must be added; colorAttr is updated first, because
            // the encoders write the value from that field.
            if (isInsertMode() && attr != (char) 0xFF)
            {
                colorAttr = attr;
                specColor = true;
            }

            // In overwrite mode an attribute change gets the highlight prefix. While a start
            // highlight is in force, the attribute is sent with its nibbles swapped, and
            // attributeChar then goes back to the unswapped value so later comparisons use it.
            if (isOverwriteMode() && mask != (char) 0xFF)
            {
                attributeChar = mask;
                char attrSwap = attributeChar;
                if (forcedRecognition)
                {
                    attributeChar = swapNibbles(attributeChar);
                }
                result = encodeCellHighlight(c1, specColor);
                attributeChar = attrSwap;
                spec = true;
            }

            // The first start-flagged cell opens a highlight: the swapped attribute in overwrite
            // mode, otherwise ESC [ 7 m, the reverse-video sequence. The first later cell without
            // the flag closes it with the plain attribute or ESC [ 0 m.
            if (isstart != 0 && !forcedRecognition)
            {
                if (isOverwriteMode())
                {
                    char attrSwap = attributeChar;
                    attributeChar = swapNibbles(attributeChar);
                    result = encodeCellHighlight(c1, specColor);
                    attributeChar = attrSwap;
                }
                else
                {
                    result = encodeCellColored('7', c1, specColor);
                }
                forcedRecognition = true;
                spec = true;
            }
            else if (isstart == 0 && forcedRecognition)
            {
                if (isOverwriteMode())
                {
                    result = encodeCellHighlight(c1, specColor);
                }
                else
                {
                    result = encodeCellColored('0', c1, specColor);
                }
                forcedRecognition = false;
                spec = true;
            }
            if (specColor && !spec) //if the color changed, but did not change the formatting
            {
                result = encodeCell(c1);
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in getScreenCharacter: " + e);
        }
        finally
        {
            // Blank-run counting as in getReformattedCharacter, but into blankRun and
            // autoResponseCount, which the packet-size checks subtract.
            if (isFormatting())
            {
                if ((result.length == 1) &&
                        (result[0] == ' '))
                {
                    blankRun++;
                }
                else if ((result.length > 1) &&
                        (result[result.length - 1] == ' '))
                {
                    blankRun = 1;
                }
                else
                {
                    blankRun = 0;
                }
                if (blankRun > 2)
                {
                    autoResponseCount++;
                }
            }
            return result;
        }
    }

    /**
     * Adds the color marker and colorAttr to one cell's output. The marker position depends on the
     * output's length and on which shift state is pending.
     */
    private char[] encodeCell(char[] s)
    {
        /*
         * Inserts the color marker and the current color attribute in front of the displayed character,
         * after a leading shift marker if there is one.
         */

        switch (s.length)
        {
            // A single character gets MARKER_ESCAPE, colorAttr, then the character, so 'A' with
            // color 0xF4 becomes 0xF9, 0xF4, 'A'.
            case 1:
                char[] s1 = new char[3];
                s1[0] = MARKER_ESCAPE;
                s1[1] = colorAttr;
                s1[2] = s[0];
                s = s1;
                break;
            case 2:
                // A shift byte (0xFD or 0xFA) followed by one byte keeps the marker in front of
                // both.
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    char[] s2 = new char[4];
                    s2[0] = MARKER_ESCAPE;
                    s2[1] = colorAttr;
                    s2[2] = s[0];
                    s2[3] = s[1];

                    s = s2;
                }
                else
                {
                    // With a 0xFA run pending, the output closes with 0xFC, sends the color and
                    // reopens with 0xFA before the two bytes. A pending 0xFD pair is handled the
                    // same way with 0xFD. Otherwise the color goes between the two characters,
                    // such as after a closing 0xFC.
                    String esc = "";
                    if (colorPending)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else if (attrPending)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xf9;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }

                    char[] s2 = new char[esc.length()];
                    for (int z = 0; z < esc.length(); z++)
                    {
                        s2[z] = (char) esc.charAt(z);
                    }
                    s = s2;
                }
                break; //end case 2
            default:
                if (s[0] == (char) 0xFA)
                {
                    char[] s2 = new char[5];
                    s2[0] = MARKER_ESCAPE;
                    s2[1] = colorAttr;
                    s2[2] = s[0];
                    s2[3] = s[1];
                    s2[4] = s[2];
                    s = s2;
                }
                else
                {
                    String esc = "" + s[0];
                    esc += MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[1];
                    esc += "" + s[2];
                    char[] s2 = new char[esc.length()];
                    for (int z = 0; z < esc.length(); z++)
                    {
                        s2[z] = (char) esc.charAt(z);
                    }
                    s = s2;
                }
        } //end switch
        return s;
    }

    /**
     * Prefixes the cell with the highlight marker (0xFB) and the attribute character,
     * optionally followed by the color marker and the current color attribute.
     *
     * @param s
     * @return
     */
    private char[] encodeCellHighlight(char[] s, boolean flagNewColor)
    {
        String esc;
        switch (s.length)
        {
            case 1:
                if (flagNewColor)
                {
                    esc = "" + (char) 0xfb;
                    esc += "" + attributeChar;
                    esc += "" + MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[0];
                }
                else
                {
                    esc = "" + (char) 0xfb;
                    esc += "" + attributeChar;
                    esc += "" + s[0];
                }
                break;
            case 2:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else if (colorPending)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + (char) 0xfa;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else if (attrPending)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0xfc;
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + (char) 0xfd;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[1];
                    }
                }
                break;
            default:
                if (s[0] == (char) 0xFA)
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0xfb;
                        esc += "" + attributeChar;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
        }
        char[] s2 = new char[esc.length()];
        for (int z = 0; z < esc.length(); z++)
        {
            s2[z] = (char) esc.charAt(z);
        }
        s = s2;
        return s;
    }

    /**
     * Prefixes the cell with the ANSI sequence ESC [ c m, optionally followed by the color marker
     * and the current color attribute.
     *
     * @param s
     * @return
     */
    private char[] encodeCellColored(char c, char[] s, boolean flagNewColor)
    {
        String esc;
        switch (s.length)
        {
            case 1:
                if (flagNewColor)
                {
                    esc = "" + (char) 0x1B; //escape
                    esc += "" + (char) 0x5B; //[
                    esc += "" + c; //color formatting
                    esc += "" + (char) 0x6D; //m
                    esc += "" + MARKER_ESCAPE;
                    esc += "" + colorAttr;
                    esc += "" + s[0];
                }
                else
                {
                    esc = "" + (char) 0x1B; //escape
                    esc += "" + (char) 0x5B; //[
                    esc += "" + c; //color formatting
                    esc += "" + (char) 0x6D; //m
                    esc += "" + s[0];
                }
                break;
            case 2:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[0];
                        esc += "" + s[1];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[1];
                    }
                }
                break;
            default:
                if ((s[0] == (char) 0xFD) || (s[0] == (char) 0xFA))
                {
                    if (flagNewColor)
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[0];
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
                else
                {
                    if (flagNewColor)
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + MARKER_ESCAPE;
                        esc += "" + colorAttr;
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                    else
                    {
                        esc = "" + s[0];
                        esc += "" + (char) 0x1B; //escape
                        esc += "" + (char) 0x5B; //[
                        esc += "" + c; //color formatting
                        esc += "" + (char) 0x6D; //m
                        esc += "" + s[1];
                        esc += "" + s[2];
                    }
                }
        }
        char[] s2 = new char[esc.length()];
        for (int z = 0; z < esc.length(); z++)
        {
            s2[z] = (char) esc.charAt(z);
        }
        s = s2;
        return s;
    }

    protected EspLinkDevice getScreenModel()
    {
        return config;
    }

    private int getGotoCount()
    {
        return gotoCount;
    }

    public int getLength()
    {
        return columnSpan;
    }

    public boolean isInsertMode()
    {
        return formatting;
    }

    public boolean isOverwriteMode()
    {
        return echoMode;
    }

    public boolean isScrollEnabled()
    {
        return alternateScreen;
    }

    public boolean isBlinking()
    {
        return blinking;
    }

    private boolean isEchoOn()
    {
        return screenChanged;
    }

    private boolean isNonTerminalMode()
    {
        boolean result = recognitionEnabled;
        if (session.isSharedSession())
        {
            if ((session.getCurrentOperation().equals("ESPWIN32")) || (session.getCurrentOperation().equals("SLADMIN")))
            {
                result = false;
            }
        }
        return result;
    }

    private boolean isFormatting()
    {
        return flagO2;
    }

    protected boolean isLocked()
    {
        // True once a screen has been sent to the device (setFullRedraw after each send).
        return fullRedraw;
    }

    public boolean isRepeatEnabled()
    {
        return inRecognition;
    }

    private boolean isEditAllowed()
    {
        boolean flag = true;
        if (session.isPartnerFlag())
        {
            flag = session.isApiPartner();
        }
        else if (session.isSharedSession())
        {
            flag = false;
        }
        return flag;
    }

    private boolean isWrapping()
    {
        return emptyScreen;
    }

    protected boolean isPrintAllowed()
    {
        boolean flag = true;
        if (session.isPartnerFlag())
        {
            flag = session.isInteractive();
        }
        else if (session.isSharedSession())
        {
            flag = false;
        }
        return flag;
    }

    public boolean isDirty()
    {
        return dirtyFlag;
    }

    private boolean isReadOnly()
    {
        return cursorOn;
    }

    protected boolean isStarted()
    {
        return oiaSkipped;
    }

    private boolean isSuspended()
    {
        return bufferEnabled;
    }

    protected boolean hasActiveField()
    {
        boolean flag = false;
        if (null != activeField)
        {
            flag = true;
        }
        return flag;
    }

    protected ScreenRecognizer2.ScreenReformat.ScreenInputField findFieldAtPosition(VTCLPS stream,
                                                                                    ArrayList inputFieldsList,
                                                                                    int physicalState)
    {

        ScreenRecognizer2.ScreenReformat.ScreenInputField result = null;
        try
        {
            if (inputFieldsList.size() > 0)
            {
                for (int x = 0; x < inputFieldsList.size(); x++)
                {
                    int lowerLeftCol = ((ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x)).getStartPos();
                    int upperLeftCol = ((ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x)).getEndPos();

                    if ((physicalState >= lowerLeftCol) && (physicalState <= upperLeftCol))
                    {
                        result = (ScreenRecognizer2.ScreenReformat.ScreenInputField) inputFieldsList.get(x);
                        return result;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("Acmeterm Exception in isReformattedFieldAtPosition: " + e);
        }
        finally
        {
            return result;
        }
    }

    public boolean isCursorVisible()
    {
        return autoRefresh;
    }

    private boolean hasPendingUpdates()
    {
        if ((true == forceRefresh) ||
                (recognizer.getTimeout() > 0))
        {
            return true;
        }
        return false;
    }

    /**
     * VtaclSession calls it for [device-down], so it moves the row offset. Does nothing while a
     * reformatted field is active. The visible count is capped first, so the upper limit is never
     * negative.
     */
    public void scrollRight(int amount)
    {
        if (hasActiveField())
        {
            return;
        }

        int visible = config.getTerminalHeight();
        if (visible > getColumns())
        {
            visible = getColumns();
        }

        int rowOffset = getRowOffset() + amount;

        if (rowOffset > (getColumns() - visible))
        {
            rowOffset = getColumns() - visible;
        }

        setRowOffset(rowOffset);
    } //end scrollRight

    /**
     * VtaclSession calls it for [device-left], so it moves the column offset. With a reformatted
     * field active, scrolling pages through that view instead of moving the offset. The offset
     * never goes below 0.
     */
    public void scrollUp(int amount)
    {
        if (hasActiveField())
        {
            nextReformattedPage(true);
            return;
        }

        int colOffset = getColOffset() - amount;
        if (colOffset < 0)
        {
            colOffset = 0;
        }
        setColumnOffset(colOffset);
    }

    /** VtaclSession calls it for [device-right], so it moves the column offset. */
    public void scrollDown(int amount)
    {
        if (hasActiveField())
        {
            nextReformattedPage(false);
            return;
        }

        int visible = config.getTerminalWidth();
        if (visible > getLength())
        {
            visible = getLength();
        }

        int colOffset = getColOffset() + amount;
        if (colOffset > (getLength() - visible))
        {
            colOffset = getLength() - visible;
        }
        setColumnOffset(colOffset);
    }

    /**
     * VtaclSession calls it for [device-up], so it moves the row offset. Ignored while a
     * reformatted field is active. The offset is clamped at 0.
     */
    public void scrollLeft(int amount)
    {
        if (hasActiveField())
        {
            return;
        }

        int rowOffset = getRowOffset() - amount;
        if (rowOffset < 0)
        {
            rowOffset = 0;
        }

        setRowOffset(rowOffset);
    }

    /*
     * Finds input-like fields in the visible window (runs of '_' or '*' in the text for modes 1 and 3,
     * runs of matching attribute bits for modes 2 and 4) and reports them to the session.
     */
    private void applyFieldHighlights(int startRow,
                                      int endRowOrDefaultValue,
                                      char[] screenCharArray,
                                      char[] screenAttrArray,
                                      int topRow,
                                      int leftCol,
                                      int height,
                                      int width,
                                      int screenHeight,
                                      int screenWidth,
                                      int cursorPos)
    {
        try
        {
            boolean fullUpdate = (startRow == 1) && (endRowOrDefaultValue == getColumns());

            int oldCount = fieldList.size();

            if (fullUpdate)
            {
                fieldList.clear();
                fieldList.trimToSize();
            }

            ArrayList obsoleteList = new ArrayList<>();
            if (width > screenWidth)
            {
                width = screenWidth;
            }
            if (height > screenHeight)
            {
                height = screenHeight;
            }

            int start = (topRow * screenWidth) + leftCol;
            int end = start + (height * screenWidth);

            if ((1 == buttonCount) || (3 == buttonCount))
            {
                int delim = 95; //(_)
                if (3 == buttonCount)
                {
                    delim = 42; //(*)
                }

                String[] myStrings = new String[height];
                int index = 0;
                for (int i = start; i < end; i = i + screenWidth)
                {
                    myStrings[index++] = new String(screenCharArray, i, width);
                }
                for (int j = 0; j < height; j++)
                {
                    if (((j + 1 + topRow) >= startRow) &&
                            ((j + 1 + topRow) <= endRowOrDefaultValue))
                    {
                        int y = myStrings[j].indexOf(delim);
                        while (y >= 0)
                        {
                            int startIdx = y + 1;
                            int row = j + 1;
                            int text_start = ((topRow + row - 1) * screenWidth) + leftCol + startIdx;
                            int last = 1;
                            while ((++y < width) &&
                                    (myStrings[j].charAt(y) == delim))
                            {
                                last++;
                            }

                            int cursor = 0;
                            if ((cursorPos >= text_start) && (cursorPos <= text_start + last))
                            {
                                cursor = cursorPos - text_start + 1;
                            }

                            DeviceSession.ScreenField field = session.newScreenField(
                                    startIdx,
                                    row,
                                    last,
                                    1,
                                    text_start,
                                    text_start - 1,
                                    cursor,
                                    false,
                                    StringUtil.repeat((char) delim, last),
                                    "",
                                    "");
                            fieldList.add(field);
                            obsoleteList.add(field);
                            //now we know the length of the field so we can skip to the next match
                            y = -1;
                            int x = startIdx + last;

                            if (x < width)
                            {
                                y = myStrings[j].indexOf(delim, x);
                            }
                        } //end while
                    }
                } //for each row
            }

            if ((2 == buttonCount) || (4 == buttonCount))
            {
                int mask1 = blinkMask;
                int attr1 = blinkFlag;

                if (4 == buttonCount)
                {
                    mask1 = flagNumeric;
                    attr1 = rowSpacing;
                }

                char[][] myfields = new char[height][width];
                int index = 0;
                for (int i = start; i < end; i = i + screenWidth)
                {
                    System.arraycopy(screenAttrArray, i, myfields[index++], 0, width);
                }

                for (int j = 0; j < height; j++)
                {
                    if (((j + topRow + 1) >= startRow) &&
                            ((j + topRow + 1) <= endRowOrDefaultValue))
                    {
                        int y = indexOfMasked(myfields[j], 0, mask1, attr1);
                        while (y >= 0)
                        {
                            int startIdx = y;
                            int text_start = ((topRow + j) * screenWidth) + leftCol + startIdx;
                            int last = 1;
                            while ((++y < width) &&
                                    (((byte) myfields[j][y] & mask1) == attr1))
                            {
                                last++;
                            }
                            String fieldString = new String(screenCharArray, text_start, last);

                            int cursor = 0;
                            if ((cursorPos >= text_start) && (cursorPos <= text_start + last))
                            {
                                cursor = cursorPos - text_start;
                            }

                            DeviceSession.ScreenField field = session.newScreenField(
                                    startIdx + 1,
                                    j + 1,
                                    last,
                                    1,
                                    text_start,
                                    text_start,
                                    cursor,
                                    false,
                                    fieldString,
                                    "",
                                    "");
                            fieldList.add(field);
                            obsoleteList.add(field);

                            //now we know the length of the field so we can skip to the next match
                            y = -1;
                            int x = startIdx + last;

                            if (x < width)
                            {
                                y = indexOfMasked(myfields[j], x, mask1, attr1);
                            }
                        } //end while
                    }
                } //for each row
            }

            if (fieldList.size() == 0) //no fields found
            {
                if (oldCount > 0)
                {
                    obsoleteList.add(session.newScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
                }
            }

            if (obsoleteList.size() > 0)
            {
                session.sendFields(obsoleteList, (false == fullUpdate));
            }
        }
        catch (Exception e)
        {
            logger.system_out_write("EspLinkPSEvents: processGUIFieldsVT() Exception: " + e);
        }
    }

    private int indexOfMasked(char[] symbol, int index, int mask, int value)
    {
        if (index >= symbol.length)
        {
            return -1;
        }
        for (int y = index; y < symbol.length; y++)
        {
            int tracker = ((byte) symbol[y] & mask);
            if (tracker == value)
            {
                return y;
            }
        }
        return -1;
    }
    private int sessionState;
    private boolean pendingUpdate = false;
    private boolean enabled = true;
    ArrayList lines;
    protected void processTapSpots(int i_TapSpotStartRow, int i_TapSpotEndRow, char[] i_Screen, int i_Start, int i_Offset, int i_Count, int i_CharPerRow, int i_RowCount, int i_RowLength) {
try{
        String delimiters = session.getAclHandler().getScreenDictionary().getSeparators();
        boolean resetButtons = (i_TapSpotStartRow == 1 && i_TapSpotEndRow == getColumns() ? true : false);
        int lastButtonsSize = buttons.size();
        ArrayList buttonList = new ArrayList();

        // Clear the old button list if full reformat or tap spot update.
        if (resetButtons) {
            buttons.clear();
            buttons.trimToSize();
        }

        // Limit the loop to region bounds
        if (i_CharPerRow > i_RowLength) {
            i_CharPerRow = i_RowLength;
        }
        if (i_Count > i_RowCount) {
            i_Count = i_RowCount;
        }

        // Separate the character block into an array of strings, one string per row
        int rowOffset = i_Start * i_RowLength + i_Offset;
        int submitEndPos = rowOffset + (i_Count * i_RowLength);
        String[] rows = new String[i_Count];
        for (int x = rowOffset, y = 0; x < submitEndPos; x += i_RowLength, y++) {
            rows[y] = new String(i_Screen, x, i_CharPerRow);
        }

        // Generate a list of tap spots from each row
        String variableProcessNewSpot = "";
        String sNewTapSpot = null;
        String tokenValue = "";
        int y = 0;
        int iTokenIndex = 0;
        String sTappableString = null;
        for (int row = 0; row < i_Count; row++) {
            if (row + i_Start + 1 < i_TapSpotStartRow || row + i_Start + 1 > i_TapSpotEndRow) {
                continue;
            } else if (rows[row].trim().length() == 0) {
                continue;
            }

            // Based on Delimeters
            if (delimiters.length() != 0) {
                StringTokenizer strTok = new StringTokenizer(rows[row], delimiters);
                while (strTok.hasMoreTokens()) {
                    tokenValue = strTok.nextToken();
                    iTokenIndex = session.getAclHandler().getScreenDictionary().indexOfTapFrom(tokenValue);
                    if (iTokenIndex >= 0) {
                        y = row + i_Start + 1;
                        int startRow = session.getAclHandler().getScreenDictionary().getTapMinRow(iTokenIndex);
                        int endRow = session.getAclHandler().getScreenDictionary().getTapMaxRow(iTokenIndex);
                        if ((startRow == 0 && endRow == 0) || (y >= startRow && y <= endRow)) {
                            String caption = session.getAclHandler().getScreenDictionary().getTapCaption(iTokenIndex);
                            if (caption.length() == 0) {
                                caption = tokenValue;
                            }
                            addTapSpot(rows[row], tokenValue, session.getAclHandler().getScreenDictionary().getTapTo(iTokenIndex), caption, rowOffset, submitEndPos, row, i_RowLength, i_Screen, delimiters, buttonList, false);
                        }
                    } else if (session.getAclHandler().isDefaultMode()) {
                        try {
                            Integer.parseInt(tokenValue);
                            addTapSpot(rows[row], tokenValue, "[tap_number]", tokenValue, rowOffset, submitEndPos, row, i_RowLength, i_Screen, delimiters, buttonList, true);
                        } catch (Exception e) {
                            // not a tap number
                        }
                    }
                }
            } else {
                // No delimiters
                y = row + i_Start + 1;
                for (int k = 0; k < session.getAclHandler().getScreenDictionary().getTapCount(); k++) {
                    int startRow = session.getAclHandler().getScreenDictionary().getTapMinRow(k);
                    int endRow = session.getAclHandler().getScreenDictionary().getTapMaxRow(k);
                    if ((startRow == 0 && endRow == 0) || (y >= startRow && y <= endRow)) {
                        sTappableString = session.getAclHandler().getScreenDictionary().getTapFrom(k);
                        session.getAclHandler().getScreenDictionary().getTapTo(k);
                        if (sTappableString.startsWith("[regex]")) {
                            try {
                                // if caption exists, use caption's length as button length.
                                tokenValue = session.getAclHandler().getScreenDictionary().getTapCaption(k);
                                String rgb = "";
                                if (tokenValue.startsWith("[rgb ")) {
                                    // parse out the rgb prefix
                                    int end = tokenValue.indexOf(']', 5);
                                    if (end < tokenValue.length()) {
                                        rgb = tokenValue.substring(0, end + 1);
                                        tokenValue = tokenValue.substring(end + 1);
                                    }
                                }

                                int captionStart = 0;
                                int captionLength = 0;
                                if (tokenValue.length() >= 11) {
                                    if (tokenValue.startsWith("[caption ")) {
                                        try {
                                            int end = tokenValue.indexOf(']');
                                            if (end >= 0) {
                                                String[] captionSpecs = tokenValue.substring(9, end).split(",");
                                                if (captionSpecs.length == 2) {
                                                    captionStart = Integer.parseInt(captionSpecs[0].trim());
                                                    captionLength = Integer.parseInt(captionSpecs[1].trim());
                                                } else {
                                                    captionLength = Integer.parseInt(tokenValue.substring(9, end));
                                                }
                                                tokenValue = tokenValue.substring(end + 1);
                                            }
                                        } catch (Exception e) {
                                            // failed to parse the caption; it is optional.
                                            captionLength = 0;
                                        }
                                    }
                                }
                                sTappableString = sTappableString.substring(7);
                                String sFoundString = rows[row];
                                Pattern regexPattern = Pattern.compile(sTappableString);
                                Matcher regexMatcher = regexPattern.matcher(sFoundString);

                                while (regexMatcher.find()) {
                                    sNewTapSpot = tokenValue;
                                    variableProcessNewSpot = session.getAclHandler().getScreenDictionary().getTapTo(k);
                                    Matcher actionMatcher = regexPattern.matcher(rows[row].substring(regexMatcher.start(), regexMatcher.end()));
                                    if (actionMatcher.find()) {
                                        variableProcessNewSpot = actionMatcher.replaceAll(variableProcessNewSpot);
                                    }
                                    int spotLength;
                                    if (captionLength > 0 && sNewTapSpot.length() == 0) {
                                        // Caption is taken from the screen text after the match.
                                        int captionFrom = regexMatcher.end() + captionStart;
                                        int captionSize = captionLength;
                                        if (captionFrom < 0) {
                                            logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption offset of "
                                                    + captionStart + " added to the match end position of "
                                                    + regexMatcher.end()
                                                    + " is a negative value. Defaulting caption start to zero.");
                                            captionFrom = 0;
                                        }
                                        if (captionFrom + captionSize <= i_CharPerRow) {
                                            // For example, a match ending at 10 with offset 2 and
                                            // length 6 gives captionFrom 12 and takes the text
                                            // from 12 up to, but not including, 18. The spot is 6
                                            // wide.
                                            sNewTapSpot = sFoundString.substring(captionFrom, captionFrom + captionSize).trim();
                                            spotLength = captionLength;
                                        } else {
                                            logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption end postion of "
                                                    + (captionFrom + captionSize - 1)
                                                    + " extends beyond the viewport width. Defaulting to viewport width.");
                                            sNewTapSpot = sFoundString.substring(captionFrom, i_CharPerRow).trim();
                                            if (regexMatcher.start() + captionSize > i_CharPerRow) {
                                                spotLength = i_CharPerRow - regexMatcher.start();
                                            } else {
                                                spotLength = captionLength;
                                            }
                                        }
                                    } else if (sNewTapSpot.length() > 0) {
                                        Matcher captionMatcher = regexPattern.matcher(rows[row].substring(regexMatcher.start(), regexMatcher.end()));
                                        if (captionMatcher.find()) {
                                            sNewTapSpot = captionMatcher.replaceAll(sNewTapSpot);
                                        }
                                        spotLength = regexMatcher.end() - regexMatcher.start();
                                        if (captionLength > 0) {
                                            spotLength = captionLength;
                                        }
                                    } else {
                                        sNewTapSpot = rows[row].substring(regexMatcher.start(), regexMatcher.end());
                                        spotLength = regexMatcher.end() - regexMatcher.start();
                                    }

                                    sTappableString = session.substituteUserVariables(EspUtility.processSubstitutions(substituteVariables(recognizer.substituteVariables(sNewTapSpot)), session.getClientLocalIp().trim(), session.getDeviceName(), session.getDeviceId(), session.getUsername(), session.getSessionName(), session.getHostName(), logger, session.getAclHandler().getMessageList(), true));
                                    variableProcessNewSpot = EspUtility.processSubstitutions(substituteVariables(recognizer.substituteVariables(variableProcessNewSpot)), session.getClientLocalIp().trim(), session.getDeviceName(), session.getDeviceId(), session.getUsername(), session.getSessionName(), session.getHostName(), logger, session.getAclHandler().getMessageList(), true);
                                    addTapSpotNoDelimiters(spotLength, session.substituteUserVariables(variableProcessNewSpot), rgb + sTappableString, rowOffset, row, regexMatcher.start(), i_RowLength, i_Screen, buttonList);
                                }
                            } catch (Exception e) {
                                logger.system_out_write("EspLinkPSEvents processGUITapSpots() Regex Exception: " + e);
                            }
                        } else {
                            int offsetIndex = rows[row].indexOf(sTappableString);
                            while (offsetIndex >= 0) {
                                variableProcessNewSpot = session.getAclHandler().getScreenDictionary().getTapCaption(k);
                                if (variableProcessNewSpot.length() == 0) {
                                    variableProcessNewSpot = sTappableString;
                                }
                                addTapSpotNoDelimiters(sTappableString.length(), session.getAclHandler().getScreenDictionary().getTapTo(k), variableProcessNewSpot, rowOffset, row, offsetIndex, i_RowLength, i_Screen, buttonList);
                                offsetIndex = rows[row].indexOf(sTappableString, offsetIndex + 1);
                            }
                        }
                    }
                }
            }
        }

        // If no buttons remain but there were some before, add an empty one.
        if (buttons.size() == 0 && lastButtonsSize > 0) {
            buttonList.add(session.newTapSpot(0, 0, 0, 0, "", "", 0));
        }

        // Send array to controller to update the device
        if (buttonList.size() > 0) {
            session.sendButtons(buttonList, !resetButtons);
        }
}catch(Exception e) {
    logger.system_out_write("EspLinkPSEvents processGUITapSpots() Exception: " + e);
 }
    }

    private void addTapSpot(String rowText,
            String tokenValue,
            String tokenAction,
            String variableProcessNewSpot,
            int rowOffset,
            int submitEndPos,
            int rowNumber,
            int charPerRow,
            char[] charrs,
            String delimiters,
            ArrayList out,
            boolean testDelimiters) {
        int pos = 0;
        int offsetIndex = -1;
        char neighborCharLeft = (char) 27;
        char neighborCharRight = (char) 27;
        try {
            while ((offsetIndex = rowText.indexOf(tokenValue, pos)) >= 0) {
                pos = offsetIndex + 1;

                // use built in spot recognition logic to find virtual start/end spots
                int col = tokenValue.length();
                int charPos = rowOffset + rowNumber * charPerRow + offsetIndex; // Get row starting position in char array. Then add offset.
                boolean leftEdgeFlag = (offsetIndex == 0); // Are we at the start of the line?
                boolean rightEdgeFlag = (offsetIndex + col == rowText.length()); // Is the token bumping up againt last column?
                if (!leftEdgeFlag) {
                    neighborCharLeft = charrs[charPos - 1]; // Character to the left of the active one
                }
                if (!rightEdgeFlag) {
                    neighborCharRight = charrs[charPos + col]; // Character to the right of the active one
                }

                if ((leftEdgeFlag || delimiters.indexOf(neighborCharLeft) >= 0) && (rightEdgeFlag || delimiters.indexOf(neighborCharRight) >= 0)) {
                    boolean thisIsTapNum = true;
                    if (fieldList.size() > 0) {
                        for (int p = 0; p < fieldList.size(); p++) {
                            DeviceSession.ScreenField field = (DeviceSession.ScreenField) fieldList.get(p);
                            if (charPos >= field.getPadding() && charPos <= (field.getPadding() + field.getLength())) {
                                thisIsTapNum = false; // Disqualify if found within an input field's range.
                                break;
                            }
                        }
                    }
                    if (thisIsTapNum && testDelimiters) {
                        int tNumber = Integer.parseInt(tokenValue);
                        int tMaxButton = session.getDeviceSettings().getTapNumberMaxValue();
                        thisIsTapNum = (tNumber <= tMaxButton);
                        if (thisIsTapNum) {
                            thisIsTapNum = (offsetIndex + 1 >= 2 && offsetIndex + 1 <= 2); // If this is a TapNumber, it has to be in column 2.
                        }
                    }
                    if (thisIsTapNum) {
                        if (testDelimiters) {
                            tokenAction = "[mouse " + (rowNumber + 1) + "," + (offsetIndex + 1) + "]";
                        }
                        if (tokenAction.equals("[hide]")) {
                            session.sendXYPrint(offsetIndex, rowNumber, StringUtil.repeat(' ', col), 1);
                        } else {
                            tokenAction = tokenAction.replace("[button_row]", Integer.toString(rowNumber + 1));
                            DeviceSession.TapSpot newTapSpot = session.newTapSpot(offsetIndex + 1, rowNumber + 1, col, 1, variableProcessNewSpot, tokenAction, 0);
                            buttons.add(newTapSpot);
                            out.add(newTapSpot);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.system_out_write("EspLinkPSEvents processGUITapSpotAdd() Exception: " + e);
        }
    }

    private void addTapSpotNoDelimiters(int col, String tokenValue, String variableProcessNewSpot, int rowOffset, int row, int offsetIndex, int rowLength, char[] charrs, ArrayList out) {
        int pos = 0;
        try {
            // use built in spot delimiter logic to find virtual start/end spots
            pos = rowOffset + row * rowLength + offsetIndex; // Get row starting position in char array. Then add offset.
            boolean thisIsTapNum = true;
            if (fieldList.size() > 0) {
                for (int p = 0; p < fieldList.size(); p++) {
                    DeviceSession.ScreenField field = (DeviceSession.ScreenField) fieldList.get(p);
                    if (pos >= field.getPadding() && pos <= (field.getPadding() + field.getLength())) {
                        thisIsTapNum = false; // Disqualify if found within an input field's range.
                        break;
                    }
                }
            }

            if (thisIsTapNum) {
                if (tokenValue.equals("[hide]")) {
                    session.sendXYPrint(offsetIndex, row, StringUtil.repeat(' ', col), 1);
                } else {
                    tokenValue = tokenValue.replace("[button_row]", Integer.toString(row + 1));
                    DeviceSession.TapSpot newTapSpot = session.newTapSpot(offsetIndex + 1, row + 1, col, 1, variableProcessNewSpot, tokenValue, 0);
                    buttons.add(newTapSpot);
                    out.add(newTapSpot);
                }
            } else {
                logger.send_to_log("EspLinkPSEvents processGUITapSpotAddNoDelimiters() found the spot exists in an input field.");
            }
        } catch (Exception e) {
            logger.system_out_write("EspLinkPSEvents processGUITapSpotAddNoDelimiters() Exception: " + e);
        }
    }

    protected void processScreenBufferUpdate2() {
        try {
            int scale = bufferScale;
            int size = bufferSize;
            int offset = 1;

            // Reset the scaling range.
            bufferScale = 99999;
            bufferSize = 0;

            // Bounds checking.
            if (size < scale) {
                logger.send_to_log("EspLinkPSEvents: processScreenBufferUpdate() has no new ReformatListener to send to the device since the last call.");
                return;
            }

            // Calculations
            int rows = size - scale + 1;
            int sLength = rows + offset;

            // Temp buffer.
            char[] chars = new char[sLength];

            // Memory Copy
            ps.GetScreen(chars, sLength, scale, rows, 1);
            int cursorRow = ps.GetCursorRow();
            int cursorCol = ps.GetCursorCol();

            // Loop to send these lines over to the controller.
            int spaces = 0;
            int excessSpaces = 0;
            final int BLANK_SPACE_COUNT_LIMIT = 2;
            final int CHAR_BLOCK_LIMIT = 450;

            StringBuffer sbMulti = new StringBuffer();
            int currRow = ps.ConvertPosToRow(scale);
            int currCol = ps.ConvertPosToCol(scale);
            // Loop thru the screen buffer, sending a block whenever it reaches the limit (not counting excess blanks).
            for (int x = 0; x < rows; x++) {
                if (((sbMulti.length() - excessSpaces) + 1) >= CHAR_BLOCK_LIMIT) {
                    int sRow = currRow;
                    int sCol = currCol;
                    int eRow = cursorRow;
                    int eCol = cursorCol;

                    session.screenBufferUpdate(sRow - 1, sCol - 1, eRow - 1, eCol - 1, 1, sbMulti.toString());
                    sbMulti.setLength(0);

                    spaces = 0;
                    excessSpaces = 0;

                    // reset x by one. THis will cause the outermost loop to process this current char.
                    x--;
                    currRow = ps.ConvertPosToRow(scale);
                    currCol = ps.ConvertPosToCol(scale);
                } else {
                    scale++;
                    sbMulti.append(chars[x]);
                    if (chars[x] == ' ') {
                        spaces++;
                    } else {
                        spaces = 0;
                    }
                    if (spaces > BLANK_SPACE_COUNT_LIMIT) {
                        excessSpaces++;
                    }
                }
            }

            // Send the data still left in the sbMulti buffer.
            int sRow = currRow;
            int sCol = currCol;
            int eRow = cursorRow;
            int eCol = cursorCol;
            session.screenBufferUpdate(sRow - 1, sCol - 1, eRow - 1, eCol - 1, 0, sbMulti.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in processScreenBufferUpdate: " + e);
        }
    }

    public void PSNotifyError(VTCLPS vtclps, VTCLErr err) {
        logger.system_out_write("VTACLPSNotifyError: " + err.GetMsgText());
    }

    public void PSNotifyEvent(VTCLPSEvent event) {
        synchronized (this.ps) {
            try {
                // Detect session ending states.
                if (!session.isSessionActive()) {
                    // Detect that there is no session to update. Abort.
                    return;
                }
                if (session.isMonitorActive() && !session.getLinkedHandler().getVtclSession().isConnected()) {
                    // The monitored session is disconnected; end the share/monitor session.
                    logger.send_to_log("PSNotifyEvent: detected Disconnected Session, share/monitor session ending.");
                    session.terminate(true);
                    return;
                }

                // Start processing the event.
                setInReformat(true);
                logger.send_to_log("-------------------------------------------");
                logger.send_to_log("Processing presentation space update event.");
                lastInputTime = 0;
                VTCLPS vtclps = event.GetPS();

                // Update the screen size if necessary.
                if (getColumns() != vtclps.GetSizeRows() || getLength() != vtclps.GetSizeCols()) {
                    // Rows
                    setRowsScrolled(vtclps.GetSizeRows());
                    // Columns
                    setColumnSpan(vtclps.GetSizeCols());

                    // Notify the controller of this change.
                    session.setPsSize(getLength(), getColumns());
                    logger.send_to_log("PSNotifyEvent: New session screen size = " + getLength() + "x" + getColumns());
                }

                // Screen Indicies range from 1 to [screenSize].
                screenSize = getLength() * getColumns();
                int cursorRow = vtclps.GetCursorRow();
                int cursorCol = vtclps.GetCursorCol();
                int cursorPos = vtclps.GetCursorPos();

                char[] charData = new char[screenSize + 1];

                // CHARACTER IDs
                final int PS_CHARACTERS = 1;
                final int PS_COLORS = 4;
                final int PS_FLAGS = 32;
                final int PS_EXTENDED_ATTRIBUTES = 2;

                // Get the characters from the VTPS, starting from the first char and ending at the last char.
                vtclps.GetScreen(charData, screenSize + 1, PS_CHARACTERS);

                // Get the colors only when echo is on
                char[] colorData = new char[screenSize + 1];
                if (isEchoOn()) {
                    vtclps.GetScreen(colorData, screenSize + 1, PS_COLORS);
                }

                char[] flagData = new char[screenSize + 1];
                vtclps.GetScreen(flagData, screenSize + 1, PS_FLAGS);

                // Get the pres space extended attributes.
                char[] extData = new char[screenSize + 1];
                vtclps.GetScreen(extData, screenSize + 1, PS_EXTENDED_ATTRIBUTES);

                // Get the positions that have changed
                int start = event.GetStart();
                int end = event.GetEnd();

                if (end > screenSize) {
                    logger.send_to_log("PSNotifyEvent: ****** thisEvent.GetEnd() returned " + event.GetEnd());
                    end = screenSize;
                }

                // Widen the range of the screen buffer to refresh.
                if (end >= start) {
                    if (start < bufferScale) {
                        bufferScale = start;
                    }
                    if (end > bufferSize) {
                        bufferSize = end;
                    }
                }

                if (start == end || end < start) {
                    // Single char update or cursor reposition, uses same logic. Or no update detected.
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
                    displayCurrentScreen(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
                } else if (start == 1 && end == screenSize) {
                    // Full screen update
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
                    displayCurrentScreen(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
                } else {
                    // Partial screen update
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update");
                    displayCurrentScreen(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
                }

                lastCursorPos = cursorPos;
            } catch (Exception e) {
                logger.system_out_write("TalteLorVTACLPSEvents Exception in PSNotifyEvent: " + e);
                e.printStackTrace();
            } finally {
                setInReformat(false);
                lastInputTime = new Date().getTime();
            }
        }
    }

    public void PSNotifyStop(VTCLPS vtclps, int reason) {
        logger.send_to_log("VTACLPSNotifyStop: Reason " + reason);
    }

    public void requestStop() {
        dirtyFlag = true;
    }
    private volatile long lastInputTime = 0;

    protected void forwardToReformatter(VTCLPS p_ps) {
        if (activeField != null) {
            activeField.buildReformattedScreen2(p_ps, screenSize, this);
        }
    }

    protected void processForcedRecognition(boolean screenEmulator) {
        logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");
        try {
            if (isReadOnly()) {
                int start = 1;
                int end = (getLength() * getColumns());

                // Copy the array of characters.
                char[] charData = new char[end + 1];
                ps.GetScreen(charData, end, start);

                if (recognizeScreen(ps, charData, true, 1)) {
                    if (recognizer.matchesScreen(logger)) {
                        if (activeField != null) {
                            logger.send_to_log("recognitionForcedEvent: Reformatted screen processed.");
                            return;
                        }
                    } else {
                        logger.send_to_log("recognitionForcedEvent: Recognized screen not shown.");
                        return;
                    }
                }

                logger.send_to_log("recognitionForcedEvent: Setting Screen Recognition to false.");
                setRecognitionEnabled(false);
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLor Exception in recognitionForcedEvent: " + e);
        }
    }

    private ScreenRecognizer2 matchScreen(VTCLPS vtsession, int screenSize) {
        try {
            VTCLScreenReco screenRecognizer = new VTCLScreenReco(vtsession);

            if (menuItems.size() > 0) {
                for (int p = 0; p < menuItems.size(); p++) {
                    ScreenRecognizer2 aeRecognizer = (ScreenRecognizer2) menuItems.get(p);

                    if (aeRecognizer.isRepeatMode()) {
                        boolean match = screenRecognizer.IsMatch(vtsession, aeRecognizer.getVtRecognizer());
                        boolean start = match && (aeRecognizer.getStartCount() == 0 || (vtsession.GetCursorRow() == aeRecognizer.getStartCount() && (vtsession.GetCursorCol() >= aeRecognizer.getIndex() && vtsession.GetCursorCol() <= aeRecognizer.getOffset())));
                        // A length of zero accepts an update at any start position.
                        boolean length = start && ((aeRecognizer.getLength() == 0) || (aeRecognizer.getLength() == screenSize));

                        if (match && start && length) {
                            aeRecognizer.resetRepeatMode();
                            matchedScreenNumber = p + 1;

                            return aeRecognizer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in recognitionMatchScreens: " + e);
        }
        return null;
    }
  private String lastRecognizedScreen = "";
  private int autoResponseRuns = 0;
  private java.util.ArrayList fieldList2;
  private boolean reformatCursorOverride = false;

  private boolean recognizeScreen(VTCLPS ps, char[] screenCharacters, boolean isPartialScreen, int row)
  {
    boolean areValuesUpdated = false;
    try {
      ScreenRecognizer2 thisField = matchScreen(ps, row);

      if (thisField == null) {
        logger.send_to_log("recognitionProcess: no recognized screen found");
        autoResponseRuns = 0;
        if (lastRecognizedScreen.length() > 0) {
          runExitHostApis(isPartialScreen, ps);
          recognizer = new ScreenRecognizer2(logger, this);
          lastRecognizedScreen = "";
          if (activeField != null) {
            if (correctWindowPosition(ps, ps.GetCursorRow(), ps.GetCursorCol()) == true) {
              logger.send_to_log("recognitionProcess: correctWindowPosition() updated viewport location after reformatted screen");
            }
          }
          refreshOIALine(oia);
          activeField = null;
        }
      } else {
        String recognized2 = thisField.getVtRecognizer().GetName();
        logger.send_to_log("recognitionProcess: ***** Recognized screen number " + matchedScreenNumber + " of " + menuItems.size() + ", '" + recognized2 + "' *****");
        logger.send_to_log("\r\n" + StringUtil.trimTrailing(ps.GetTextLayer()));
        if (thisField.isEnabled() == true || (!recognized2.equals(lastRecognizedScreen))) {
          // If changing screens, run the exit host APIs on previous screen before switching screens
          if (!recognized2.equals(lastRecognizedScreen)) {
            runExitHostApis(isPartialScreen, ps);
          }
          recognizer = thisField;
          recognizer.setSession(this);
          if (isWrapping() || (isLocked() == false)) {
            thisField.incrementCaseCount();
          }
          if (isWrapping()) {
            logger.send_to_log("recognitionProcess: Screen recognition instance #" + thisField.getCaseCount() + ", Host Event, Show this screen = " + thisField.matchesScreen(logger));
          } else {
            logger.send_to_log("recognitionProcess: Screen recognition instance #" + thisField.getCaseCount() + ", Non-Host Event, Show this screen = " + thisField.matchesScreen(logger));
          }
          session.setScreenRecoInactivityTimeout(logger, thisField.getScreenIndex());
          thisField.loadValues2(ps, logger, fieldList2);
          runScreenHostApis(thisField, isPartialScreen, ps);
          processAutoResponse(ps, thisField, isPartialScreen);
          if (thisField.getPostScanDelay() >= 0) {
            if (session.getAclHandler().isSharingEnabled() == true) {
              logger.send_to_log("recognitionProcess: Interrupting Post Scan Delay.");
              try {
                session.interrupt();
              } catch (Exception e) {
              }
            }
          }
          if (recognized2.equals(lastRecognizedScreen)) {
            // Repeat reformatted screen even if the screen recognized same as previous time
            if (activeField != null) {
              activeField.buildReformattedScreen2(ps, screenSize, this);
              if (isPartialScreen == false) {
                logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Allow Duplicates)");
                refreshReformattedScreen(ps, false);
              } else {
                logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Allow Duplicates)");
              }
            }
          } else {
            lastRecognizedScreen = recognized2;
            processScreenReformatting(ps, thisField);
            if (activeField == null) {
              refreshOIALine(oia);
            }
          }
        } else {
          logger.send_to_log("recognitionProcess: Not responding to duplicate screen");
          if (activeField != null) {
            if (reformatCursorOverride == false) {
              logger.send_to_log("recognitionProcess: Painting reformatted screen.");
              recognizer.loadValues2(ps, logger, fieldList2);
              activeField.buildReformattedScreen2(ps, screenSize, this);
              if (isPartialScreen == false) {
                logger.send_to_log("recognitionProcess: Delivering full reformatted screen update. (Not Allow Duplicates)");
                refreshReformattedScreen(ps, false);
              } else {
                logger.send_to_log("recognitionProcess: Deferring partial reformatted screen update. (Not Allow Duplicates)");
              }
            } else {
              logger.send_to_log("recognitionProcess: Skipping reformatted screen update due to 'reformatCursorPositionOverride'.");
            }
          }
        }
        areValuesUpdated = true;
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcess: " + ea);
    }
    finally
    {
      return areValuesUpdated;
    }
  } // recognitionProcess
  


  /*
   This method checks a field for a specially-formatted request which
   triggers a particular action in the server and/or client.
   */
  protected void runHostApi(String apiNumber, String apiText, ScreenRecognizer2 thisField, boolean isPartialScreen, String fieldName, String deviceType) {
    try {
      boolean process = true;
      if (deviceType.length() == 0) {
        if (isEditAllowed() == false) {
          process = false;
        }
      } else if (deviceType.equals("*ALL")) {
        process = true;
      } else if (deviceType.startsWith("!")) {
         String filter = deviceType.substring(1);
         String test = session.getDeviceModel();
         if (test.startsWith(filter)) {
           process = false;
        }
      } else if (session.getDeviceModel().startsWith(deviceType) == false) {
        process = false;
      }
      if (process == false) {
        if (deviceType.length() == 0) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): API Number " + apiNumber + " is not processed because of partner configuration.");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): API Number " + apiNumber + " is not processed because of Device Type Filter value of '" + deviceType + "'.");
        }
        return;
      }
      if (apiNumber.equals("004")) {
        String message = thisField.substituteVariables(apiText);
        message = substituteVariables(message);
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Send Message '" + message + "'");
        session.adminMessage(message);
      } else if (apiNumber.equals("005")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Client Restart");
        session.deviceCommand("02");
      } else if (apiNumber.equals("006")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Device Reboot");
        session.deviceCommand("03");
      } else if (apiNumber.equals("007")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Device Disconnect");
        session.deviceCommand("07");
      } else if (apiNumber.equals("008")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Terminate Session");
        session.terminate(true);
      } else if (apiNumber.equals("009")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Radio Stats");
        session.deviceCommand("06");
      } else if (apiNumber.equals("010")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Echo Test");
        session.deviceCommand("05");
      } else if (apiNumber.equals("011")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Reload Device Configuration");
        session.deviceCommand("01");
      } else if (apiNumber.equals("012")) {
        process = true;
        String filter = "";
        if (apiText.startsWith("[intent]")) {
          // No filter
        } else if (apiText.startsWith("[broadcast]")) {
          // No filter
        } else if (apiText.startsWith("[")) {
          int endBracket = apiText.indexOf(']', 1);
          if (endBracket > 1) {
            filter = apiText.substring(1, endBracket);
            if (filter.endsWith("*") == true) {
              filter = filter.substring(0, filter.length()-1);
            }
            if (config.getDeviceType().startsWith(filter) == false) {
              process = false;
              logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Remote Command for Device Type '" + filter + "' does not apply to this device.");
            } else {
              apiText = apiText.substring(endBracket + 1);
            }
          }
        }
        if (process == true) {
          String runnable = thisField.substituteVariables(apiText, apiText.startsWith("[broadcast]"));
          runnable = substituteFieldValues(runnable, runnable.startsWith("[broadcast]"));
          runnable = EspUtility.processSubstitutions(runnable, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList(), true);
          runnable = IqCommon.substituteIqVariables(runnable, session.getPrompt(), session.getAclHandler().getKeyboard().getHostName(), session.getClientId(), logger);
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Remote Command = '" + runnable + "'");
          session.sendDosExec(false, false, runnable, false, isPartialScreen);
        }
      } else if (apiNumber.equals("013")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Scanner Control = '" + apiText + "'");
        if (apiText.charAt(0) == '0') {
          session.deviceCommand("09");
        } else if (apiText.charAt(0) == '1') {
          session.deviceCommand("10");
        } else if (apiText.charAt(0) == '2') {
          session.deviceCommand("24");
        }
      } else if (apiNumber.equals("014")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Beeper = '" + apiText + "'");
        session.beep(Integer.parseInt(apiText));
      } else if (apiNumber.equals("016")) {
        String value = thisField.substituteVariables(apiText);
        value = substituteVariables(value);
        value = EspUtility.processSubstitutions(value, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        if (value.length() > 20) {
          value = StringUtil.left(value, 20);
        }
        if (value.length() > 0) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update User Name = '" + value + "'");
          session.setUsername(value, "Recorded via Screen Recognition");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Name cannot record a blank User ID");
        }
      } else if (apiNumber.equals("017")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Scanner Soft-Trigger");
        session.deviceCommand("11");
      } else if (apiNumber.equals("018")) {
        String ttsText = thisField.substituteVariables(apiText);
        ttsText = substituteVariables(ttsText);
        ttsText = EspUtility.processSubstitutions(ttsText, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing TTS = '" + ttsText + "'");
        session.sendVoiceSupport("TTS", ttsText);
      } else if (apiNumber.equals("019")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing ASR = '" + apiText + "'");
        session.sendVoiceSupport("ASR", apiText);
      } else if (apiNumber.equals("020")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Reconnect Script = '" + apiText + "'");
        session.getAclHandler().getKeyboard().setReconnectScript(apiText);
      } else if (apiNumber.equals("021")) {
        String value = thisField.substituteVariables(apiText);
        value = substituteVariables(value);
        value = EspUtility.processSubstitutions(value, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        if (value.length() > 10) {
          value = StringUtil.left(value, 10);
        }
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update Device Name = '" + value + "'");
        session.setDeviceName(value);
        if (session.isUsageTrackingEnabled() == true) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Recording Usage Tracking Device Name...");
          UsageTracker.getInstance().queueDeviceNameUpdate(session);
        }
      } else if (apiNumber.equals("022")) {
        int varNumber = -1;
        String value = "";
        try {
          if (apiText.charAt(1) == '~') {
            varNumber = Integer.parseInt(StringUtil.left(apiText, 1));
            value = StringUtil.right(apiText, apiText.length()-2);
          } else if (apiText.charAt(2) == '~') {
            varNumber = Integer.parseInt(StringUtil.left(apiText, 2));
            value = StringUtil.right(apiText, apiText.length()-3);
          }
        } catch (Exception e) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Variable Parsing Exception in '" + apiText + "'");
        }
        if ((varNumber < 1) || (varNumber > 10)) {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Update User Variable found invalid index of " + varNumber);
        } else {
          varNumber--;
          value = thisField.substituteVariables(value);
          value = substituteVariables(value);
          value = EspUtility.processSubstitutions(value, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
          if (value.length() > 50) {
            value = StringUtil.left(value, 50);
          }
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Update User Variable Index = " + varNumber + ", Value = '" + value + "'");
          session.setUserVariable(varNumber, value);
        }
      } else if (apiNumber.equals("023")) {
        String value = thisField.substituteVariables(apiText);
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Set TTS Language = '" + value + "'");
        session.sendVoiceSupport("LANG", value);
      } else if (apiNumber.equals("024")) {
        if (session.isTerminalMode() == true) {
          String activity = thisField.substituteVariables(apiText);
          activity = substituteVariables(activity);
          activity = EspUtility.processSubstitutions(activity, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Usage Activity '" + activity + "'");
          UsageTracker.getInstance().addActivity2(logger, session.getPrompt(), session.getClientId(), session.getUsername(), activity);
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Usage Activity is not enabled.");
        }
      } else if (apiNumber.equals("025")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing SIP Control = '" + apiText + "'");
        if (apiText.charAt(0) == '0') {
          session.deviceCommand("23");
        } else if (apiText.charAt(0) == '1') {
          session.deviceCommand("22");
        } else if (apiText.charAt(0) == '2') {
          session.deviceCommand("25");
        } else if (apiText.charAt(0) == '3') {
          session.deviceCommand("26");
        } else if (apiText.charAt(0) == '4') {
          session.deviceCommand("27");
        } else if (apiText.charAt(0) == '5') {
          session.deviceCommand("28");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): SIP Control = '" + apiText + "' is an invalid value.");
        }
      } else if (apiNumber.equals("026")) {
        String userID = session.getUsername().trim();
        if ((userID.length() > 0) && (userID.equals("[unidentified]") == false)) {
          String reason = thisField.substituteVariables(apiText);
          reason = substituteVariables(reason);
          reason = EspUtility.processSubstitutions(reason, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Clear User Name = '" + userID + "', Reason = '" + reason + "'");
          session.setUsername(userID, reason);
          session.setUsername("", "");
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Clear User Name API cannot be processed when no user is currently recorded.");
        }
      } else if (apiNumber.equals("027")) {
        String url = thisField.substituteVariables(apiText);
        url = substituteVariables(url);
        url = EspUtility.processSubstitutions(url, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        String label = "";
        int tilde = url.indexOf('~');
        if (tilde >= 0) {
          label = url.substring(tilde + 1);
          url = url.substring(0, tilde);
        }
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Image Dialog for '" + url + "'");
        session.transferGuiImage(0, 0, 0, 0, 0, url, label, "0", "0");
      } else if (apiNumber.equals("028")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Show SmartMenu (Pending Screen Update)");
        cleared = true;
      } else if (apiNumber.equals("029")) {
        if (LicenseManager.getInstance().getExtraSeats() != 1) {
          logger.send_to_log("recognitionProcessHostAPI() rejected an unlicensed Evolve Server Access Host API");
        } else {
          int delimiter = apiText.indexOf("|");
          if (delimiter >= 0) {
            String uri = apiText.substring(0, delimiter);
            String json = "";
            if (delimiter < apiText.length()) {
              json = apiText.substring(delimiter + 1);
              json = thisField.substituteVariables(json);
              json = substituteVariables(json);
              json = EspUtility.processSubstitutions(json, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
              json = IqCommon.substituteIqVariables(json, session.getPrompt(), session.getAclHandler().getKeyboard().getHostName(), session.getClientId(), logger);
            }
            logger.send_to_log("recognitionProcessHostAPI: Processing Evolve Event with URI '" + uri + "' and JSON '" + json + "'");
            Reporter.getInstance().sendMessage(uri, json);
          } else {
            logger.send_to_log("recognitionProcessHostAPI: Send Evolve Event API found malformed data: " + apiText);
          }
        }
      } else if (apiNumber.equals("030")) {
        String value = thisField.substituteVariables(apiText);
        value = substituteVariables(value);
        value = EspUtility.processSubstitutions(value, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        session.printOpen(config.getPrintDevice(), config.getPrintBaudRate(), config.getPrintDataBits(), config.getPrintParity(), config.getPrintStopBits(), config.getPrintFlowControl(), config.getPrintTimeout(), '0', config.isPrintThrottling(), isPartialScreen, value.length());
        session.printWrite(value.toCharArray(), config.getPrintTimeout(), isPartialScreen);
        session.printClose("", "");
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Printing and Automation '" + value + "'");
      } else if (apiNumber.equals("031")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing SmartTiles Command '" + apiText + "'");
        if (apiText.equals("[tile_show]")) {
          session.deviceCommand("30");
        } else if (apiText.equals("[tile_hide]")) {
          session.deviceCommand("31");
        } else if (apiText.equals("[tile_toggle]")) {
          session.deviceCommand("32");
        } else if ((apiText.startsWith("[tile_show ")) && (apiText.endsWith("]"))) {
          session.getAclHandler().processSmartTileShowID2(apiText, false);
        } else if ((apiText.startsWith("[tile_refresh ")) && (apiText.endsWith("]"))) {
          session.getAclHandler().processSmartTileShowID2(apiText, true);
        } else if (apiText.equals("[tile_next]")) {
          session.getAclHandler().processSmartTileAction(2, 0, 0, false);
        } else if (apiText.equals("[tile_prev]")) {
          session.getAclHandler().processSmartTileAction(3, 0, 0, false);
        } else if (apiText.equals("[tile_cycle]")) {
          session.getAclHandler().processSmartTileAction(4, 0, 0, false);
        } else {
          logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Ignoring Unknown SmartTiles Command '" + apiText + "'");
        }
      } else if (apiNumber.equals("032")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Menu Control = " + apiText);
        if (apiText.charAt(0) == '0') {
          session.deviceCommand("39");
        } else {
          session.deviceCommand("40");
        }
      } else if (apiNumber.equals("033")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Play Custom Sound File = " + apiText);
        String fileName = thisField.substituteVariables(apiText);
        fileName = substituteVariables(fileName);
        fileName = EspUtility.processSubstitutions(fileName, session.getDeviceName().trim(), session.getClientLocalIp(), session.getMacAddress(), session.getUsername(), session.getDeviceModel(), session.getDeviceModel(), logger, session.getAclHandler().getMessageList());
        session.beep(fileName);
      } else if (apiNumber.equals("034")) {
        logger.send_to_log("recognitionProcessHostAPI(" + fieldName + "): Processing Send Host Input = " + apiText);
        session.sendMnemonic(apiText, true);
      }
    } catch (Exception e) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPI(" + fieldName + "): " + e);
    }
  } // recognitionProcessHostAPI

  private void runScreenHostApis(ScreenRecognizer2 thisField, boolean isPartialScreen, VTCLPS ps) {
    try
    {
      if (session.isSuspended() == true) {
        return;
      }
      cleared = false;
      if (thisField.getActionCount() > 0) {
        for (int i = 0; i < thisField.getActionCount(); i++) {
          String apiNumber = thisField.getActionArgument(i);
          String apiText = thisField.getActionMatch(i);
          String fieldName = thisField.getActionStatus(i);
          // "*api" and "*exit" entries are not run when the screen is recognized
          if (!((fieldName.toLowerCase().startsWith("*api")) || (fieldName.toLowerCase().equals("*exit")))) {
            boolean verifyScreen = thisField.isActionRequired(i);
            String previousScreen = thisField.getActionTrigger(i);
            int rowPosition = Integer.parseInt(thisField.getActionCondition(i));
            int colPosition = Integer.parseInt(thisField.getActionSelector(i));
            String deviceType = thisField.getActionName(i);
            if ((verifyScreen == false) || ((verifyScreen == true) && (isPartialScreen == true))) {
              if ((previousScreen.equals("*ANY")) || ((previousScreen.equals("*UNRECOGNIZED")) && (lastRecognizedScreen.length() == 0)) || (previousScreen.equals(lastRecognizedScreen))) {
                if (thisField.performAction(fieldName, "Host API", logger) == true) {
                  if ((rowPosition == 0) || (colPosition == 0) || ((rowPosition == ps.GetCursorRow()) && (colPosition == ps.GetCursorCol()))) {
                    runHostApi(apiNumber, apiText, thisField, true, fieldName, deviceType);
                  }
                }
              }
            }
          }
        }
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIs: " + ea);
    }
  } // recognitionProcessHostAPIs

  private void runExitHostApis(boolean isPartialScreen, VTCLPS ps) {
    try
    {
      if (session.isSuspended() == true) {
        return;
      }
      if (recognizer.getActionCount() > 0) {
        for (int i = 0; i < recognizer.getActionCount(); i++) {
          String fieldName = recognizer.getActionStatus(i);
          if (fieldName.toLowerCase().equals("*exit")) {
            String apiNumber = recognizer.getActionArgument(i);
            String apiText = recognizer.getActionMatch(i);
            boolean verifyScreen = recognizer.isActionRequired(i);
            String previousScreen = recognizer.getActionTrigger(i);
            int rowPosition = Integer.parseInt(recognizer.getActionCondition(i));
            int colPosition = Integer.parseInt(recognizer.getActionSelector(i));
            String deviceType = recognizer.getActionName(i);
            if ((verifyScreen == false) || ((verifyScreen == true) && (isPartialScreen == true))) {
              if ((previousScreen.equals("*ANY")) || ((previousScreen.equals("*UNRECOGNIZED")) && (lastRecognizedScreen.length() == 0)) || (previousScreen.equals(lastRecognizedScreen))) {
                if ((rowPosition == 0) || (colPosition == 0) || ((rowPosition == ps.GetCursorRow()) && (colPosition == ps.GetCursorCol()))) {
                  runHostApi(apiNumber, apiText, recognizer, true, fieldName, deviceType);
                }
              }
            }
          }
        }
      }
    } 
    catch (Exception ea) {
      logger.system_out_write("TalteLor Exception in recognitionProcessHostAPIsOnExit: " + ea);
    }
  } // recognitionProcessHostAPIsOnExit
        @SuppressWarnings("unused")
		private  int autoResponseDelay = 0;
        private  boolean firstPass = true;
        
        private String emptyString2 = "";
        
        
	/**
	 * This routine is called to process any auto-response defined for the displayed screen.
	 * 
	 * @param psObj the current presentation space object.
	 * @param recognizer the host api record list.
	 * @param processedFields indicates if any host api records were processed.
	 */
        private void processAutoResponse(VTCLPS psObj, ScreenRecognizer2 recognizer, boolean processedFields) 
        {
            try {
        	if(session.isStopped())
                    {
                        return;
                    }
                    if (recognizer.getMatcherCount() > 0) {
                        if (autoResponseRuns < 10) {
                           
                            boolean runResponse = false;
                            for (int i = 0; i < recognizer.getMatcherCount(); i++) {
                                if (recognizer.isMatcherRequired(i) == true) {
                                    if (processedFields == true) {
                                        runResponse = true;
                                    }
                                    else {
                                        runResponse = false;
                                    }
                                }
                                else {
                                    runResponse = true;
                                }
                                String key = recognizer.getMatcherTarget(i);
                                int row = Integer.parseInt(recognizer.getMatcherCondition(i));
                                int col = Integer.parseInt(recognizer.getMatcherSelector(i));
                                if (runResponse == true) {

                                    if (key.equals("*ANY") || (key.equals("*UNRECOGNIZED") && lastRecognizedScreen.length() == 0) || key.equals(lastRecognizedScreen)) {
                                        boolean allowAutoResponse = recognizer.performAction(recognizer.getMatcherArgument(i),"Auto Response",logger);
                                        if (allowAutoResponse == true && (row == 0 || col == 0 || (row == psObj.GetCursorRow() && col == psObj.GetCursorCol() ))) {
                                                String autoResponse = recognizer.getMatcherText(i);
                                                logger.send_to_log("recognitionProcessAutoResponse: Processing auto-response '" + autoResponse + "'");
                                                
                                                if (autoResponse.contains("[force_recognition]")) {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_recognition] which is not allowed in an auto-response.");
                                                    autoResponse = autoResponse.replace("[force_recognition]", "");
                                                }
                                                if (autoResponse.contains("[force_reformat]")) {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Stripping [force_reformat] which is not allowed in an auto-response.");
                                                    autoResponse = autoResponse.replace("[force_reformat]", "");
                                                }
                                                
                                                if (autoResponse.length() != 0) {
                                                    if(autoResponse.equals("[regexgroup 0]")){
                                                        session.getAclHandler().clearRegexMatches2();
                                                        autoResponse = "";
                                                    }
                                                    
                                                    autoResponse = EspUtility.processSubstitutions(autoResponse,session.getDeviceName().trim(),session.getClientLocalIp(),session.getUsername(),session.getUserId(),session.getHostName()
                                                            ,session.getDeviceModel(),logger,session.getAclHandler().getMessageList());
                                                    
                                                    autoResponse = substituteVariables(recognizer.substituteVariables(autoResponse));
                                                    
                                                    autoResponse = session.substituteUserVariables(autoResponse);
                                                    
                                                    autoResponse = session.getAclHandler().parseVoiceScript2(autoResponse, false);
                                                                            
                                                    if (autoResponse.length() > 0) {
                                                        logger.send_to_log("recognitionProcessAutoResponse: Sending remaining auto-response '" + autoResponse + "' to host.");
                                                        psObj.sendKeys(autoResponse);
                                                    }


                                                    autoResponseRuns++;
                                                    return;
                                                }
                                                else {
                                                    logger.send_to_log("recognitionProcessAutoResponse: Auto-response is empty. Nothing to do.");
                                                } 
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            logger.send_to_log("recognitionProcessAutoResponse: Consecutive auto-response limit has been reached.");
                            autoResponseRuns = 0;
                        }

                    }
                    else {
                        autoResponseRuns = 0;
                    }
            }
            catch (Exception error) {
                    logger.system_out_write("TalteLor Exception in recognitionProcessAutoResponse: " + error);
                }
        }
        
        /**
         * This routine is called when a change in the host display has occurred.
         * It will select the best reformatted screen to use based on the screen rows
         * and columns.
         * @param psObj the presentation space object representing the host screen.
         * @param recognizer the host api list.
         */
        private void processScreenReformatting(VTCLPS psObj,ScreenRecognizer2 recognizer) {
            try {

              
                int componentCount = recognizer.getReformatCount();
                if (componentCount> 0) {
                    int rowCount = config.getTerminalHeight();
                    int colCount = config.getTerminalWidth();
                    ScreenRecognizer2.ScreenReformat reformatted = null;
                    int rowNum = 0;
                    int colNum = 0;

                    if (recognizer.isTapped() == false || (recognizer.isTapped() == true && this.getColumns() == rowCount && this.getLength() == colCount
                            && recognizer.isAutoRecognize() == false)) {
                        logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen with exactly " + rowCount + " rows and " + colCount + " columns.");
                        for (int i = 0; i < recognizer.getReformatCount(); i++) {
                            ScreenRecognizer2.ScreenReformat ref = recognizer.getReformat(i);
                            if (ref != null) {
                                rowNum = ref.getWidth();
                                colNum = ref.getHeight();
                                if (rowNum == colCount && colNum == rowCount && ref.getReformatIndex() == 1) {
                                    reformatted = ref;
                                    i = recognizer.getReformatCount();
                                }
                            }
                        }
                    }
                    else {
                        logger.send_to_log("recognitionProcessScreenReformatting: Looking for a screen that will fit in " + rowCount + " rows and " + colCount + " columns.");
                        for (int i = 0; i < recognizer.getReformatCount(); i++) {
                            ScreenRecognizer2.ScreenReformat ref = recognizer.getReformat(i);
                            if (ref != null) {
                                rowNum = ref.getWidth();
                                colNum = ref.getHeight();
                                if (rowNum <= colCount && colNum <= rowCount && ref.getReformatIndex() == 1) {
                                    if (reformatted == null) {
                                        reformatted = ref;
                                    }
                                    else {
                                        if (rowNum > reformatted.getWidth() || colNum > reformatted.getHeight()) {
                                            reformatted = ref;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    if (reformatted != null) {
                    	if(reformatted.hasGuiElements())    {
                    		if(session.usesDialogs() == false)    {
                    			//this condition is met when the selected reformatted screen contains GUI Elements but the client is not GUI enabled.
                    			logger.send_to_log("recognitionProcessScreenReformatting: Selected screen contains GUI Elements but the client is not GUI-capable. The selected reformatted screen is ignored.");
                    			reformatted = null;
                    		}
                    	}
                    }
                    
                    if (reformatted != null) {
                        if (reformatted.getWidth() < colCount || reformatted.getHeight() < rowCount) {
                            logger.send_to_log("recognitionProcessScreenReformatting: Selected screen will be upscaled from " + reformatted.getHeight() + " x " + reformatted.getWidth() + " to " + rowCount + " x " + colCount + ".");
                        }
                        else {
                            logger.send_to_log("recognitionProcessScreenReformatting: Selected screen is an exact match at " + rowCount + " rows and " + colCount + " columns.");
                        }


                        boolean displayChanged = false;
                        if (activeField == null) {
                            logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a new reformatted screen.");
                            displayChanged = true;
                        }
                        else {
                            if (activeField.equals(reformatted) == false) {
                                logger.send_to_log("recognitionProcessScreenReformatting: Rebuilding a different reformatted screen.");
                                displayChanged = true;
                            }
                            else {
                                logger.send_to_log("recognitionProcessScreenReformatting: Refreshing the same reformatted screen.");
                            }
                        }

                        if (displayChanged == true) {
                            setRowOffset(0);
                            setColumnOffset(0);
                            
                            activeField = reformatted;
                            
                            firstPass = true;
                            flagD = false;
                            activeField.setNewScreen(true);
                        }	
                        
                        reformatted.buildReformattedScreen2(psObj, screenSize,this);
                        if (displayChanged == true) {
                            if (isCursorVisible()) {
                               //when the cursor is visible, we know that we can make a sensible cursor movement.
                               reformatted.setCursorPosition(psObj, psObj.GetCursorPos());
                            }
                            else {
                                refreshDisplay(true);
                            }
                        } 

                        refreshReformattedScreen(psObj, displayChanged);
                    }
                    else {
                        logger.send_to_log("recognitionProcessScreenReformatting: Did not find a reformatted screen.");
                        
                        activeField = null;
                    }
                }
                else {
                    activeField = null;
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessScreenReformatting: " + error);
            }
        }
        
        public boolean showReformattedPage(int pageNumber) {
            boolean result = false;
            try {
                if (pageNumber != activeField.getReformatIndex()) {
                    int rows = activeField.getWidth();
                    int cols = activeField.getHeight();
                    logger.send_to_log("recognitionProcessShowReformattedPage: Looking for a screen with " + rows + " columns, " + cols + " rows and page number " + pageNumber);
                    ScreenRecognizer2.ScreenReformat reformatted = null;
                    boolean foundPage = false;
                    for (int i = 0; i < recognizer.getReformatCount(); i++) {
                        reformatted = recognizer.getReformat(i);
                        if (reformatted.getHeight() == cols && reformatted.getWidth() == rows && reformatted.getReformatIndex() == pageNumber) {
                            foundPage = true;
                            break;
                        }
                    }
                    if (foundPage == true) {
                        logger.send_to_log("recognitionProcessShowReformattedPage: Building Reformatted Screen for Page Number " + reformatted.getReformatIndex());
                        activeField = reformatted;
                        activeField.buildReformattedScreen2(ps, screenSize,this);
                        result = true;
                    }
                    else {
                        logger.send_to_log("recognitionProcessShowReformattedPage: Did not find screen page number " + pageNumber + ".");
                    }
                }
                else {
                    logger.send_to_log("recognitionProcessShowReformattedPage: Already displaying screen page number " + pageNumber + ".");
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessShowReformattedPage: " + error);
            }
            return result;
        }
        
        private void nextReformattedPage(boolean moveBack) {
            try {
                
                int rows = activeField.getWidth();
                int cols = activeField.getHeight();
                int pageNum = activeField.getReformatIndex();
                if (moveBack == true) {
                    if (pageNum == 1) {
                        pageNum = 99;
                    }
                    else {
                        pageNum--;
                    }
                }
                else {
                    if (pageNum == 99) {
                        pageNum = 1;
                    }
                    else {
                        pageNum++;
                    }
                }
                
                logger.send_to_log("recognitionProcessNextReformattedPage: Looking for a screen with " + rows + " columns, " + cols + " rows and page number " + pageNum);
                ScreenRecognizer2.ScreenReformat reformatted = null;
                boolean foundPage = false;
                boolean fullProcess = false;
                
                if (moveBack == true) {
                    while (pageNum >= 1) {
                        for (int i = 0; i < recognizer.getReformatCount(); i++) {
                            reformatted = recognizer.getReformat(i);
                            if (reformatted.getHeight() == cols && reformatted.getWidth() == rows && reformatted.getReformatIndex() == pageNum) {
                                foundPage = true;
                                break;
                            }
                        }
                        if (foundPage == true) {
                            break;
                        }
                        pageNum--;
                    }
                }
                else {
                    // searches forward up to page 99, then wraps around once to page 1
                    while (pageNum < 100) {
                        for (int i = 0; i < recognizer.getReformatCount(); i++) {
                            reformatted = recognizer.getReformat(i);
                            if (reformatted.getHeight() == cols && reformatted.getWidth() == rows && reformatted.getReformatIndex() == pageNum) {
                                foundPage = true;
                                break;
                            }
                        }
                        if (foundPage == true) {
                            break;
                        }
                        if (pageNum == 99 && fullProcess == false) {
                            pageNum = 0;
                            fullProcess = true;
                        }
                        pageNum++;
                    }
                }
                if (foundPage == true) {
                    logger.send_to_log("recognitionProcessNextReformattedPage: Building Reformatted Screen for Page Number " + reformatted.getReformatIndex());
                    activeField = reformatted;
                    activeField.buildReformattedScreen2(ps, screenSize,this);
                }
                else {
                    logger.send_to_log("recognitionProcessNextReformattedPage: Did not find another screen page.");
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionProcessNextReformattedPage: " + error);
            }
        }
        
        protected void resetRecognition() {
            try {	
                recognizer = new ScreenRecognizer2(logger,this);
                lastRecognizedScreen = "";
                activeField = null;
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionReset: " + error);
            }
        }
                
        
        private void setupRecognition() {
            try {
                logger.send_to_log("Setting up Screen Recognition");	
                this.fieldList2 = new ArrayList();
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in recognitionSetup: " + error);
            }
        }

	/**
	 * Replaces %networkimagepath% with the network image path and every pattern in the form
	 * %name% with the value of the field variable of that name, for the field variables whose
	 * name ends with '$'.
	 * 
	 * @param targetVal String the string to be evaluated.
	 * @return String The evaluated version of targetVal.
	 */
        public String substituteVariables(String targetVal)     {
            return substituteFieldValues(targetVal, false);
        }
        
        public String substituteFieldValues(String targetVal, boolean isEncode)     {
            
            targetVal = targetVal.replace("%networkimagepath%",this.emptyString2);

            if(fieldList2.size() > 0)   {
                for (int i = 0; i < fieldList2.size(); i++) {
                ScreenRecognizer2.ScreenVariable fe = (ScreenRecognizer2.ScreenVariable)fieldList2.get(i);
                String key = fe.getName();
                
                if(key.endsWith("$"))   {}
                else    {continue;}
                
                try {
                    String target = "%" + key + "%";
                    int pos = -1;
                    do{
                        pos = targetVal.indexOf(target);
                        if(pos >= 0){
                            String value = fe.getValue();
                        	
                        	// When encoding, ',', ';' and '=' are first turned into [hex]
                        	// keywords, and the value is then passed through
                        	// EspUtility.encode.
                        	if(isEncode == true)	{
                            value = value.replace(",", "[hex 2C]");
                            value = value.replace(";", "[hex 3B]");
                            value = value.replace("=", "[hex 3D]");
                            
                            value = EspUtility.encodeUnicode2(logger,value);
                        	}
                            
                            targetVal = StringUtil.left(targetVal, pos) + value + StringUtil.right(targetVal, targetVal.length() - pos - target.length());
                        }
                    }while(pos >= 0);
                }
                catch (Exception ex) {}
                }
            }
            return targetVal;
        }
        
        protected int getCurrentFieldInputType()
        {
            int result = 0;
            try {
                
                if (activeField == null) {
                    return result;
                }
                if (activeField.getInputFields().size() == 0) {
                    return result;
                }
                
                if (activeField.getCursorInputField() == null) {
                    return result;
                }
                
                result = activeField.getCursorInputField().getInputType();
             
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatGetCurrentFieldInputType: " + error);
            }
            return result;  
        }
        
        @SuppressWarnings({ "cast", "unused" })
		
        private String extractMnemonic(String strLine, int curBufferPos) {
            String hotSpotButton = "";
            try {
                StringBuffer mnemonicBuffer = new StringBuffer();
                for (int i = curBufferPos; i < strLine.length(); i++) {
                    mnemonicBuffer.append(strLine.charAt(i));
                    if (strLine.charAt(i) == ']') {
                        break;
                    }
                }
                if (mnemonicBuffer.charAt(mnemonicBuffer.length() - 1) == ']') {
                    hotSpotButton = mnemonicBuffer.toString();
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatGetMnemonic: " + error);
            }
            return hotSpotButton;
        }
        
        protected String lookupHotSpot(VTCLPS psObj,PadBuffer keyboard, boolean blnDoubleTap) {
            String result = "";
            try {
                int row = session.getDeviceRetryCount();
                int col = session.getTapColumn();
                if (row < 1) {
                    return result;
                }
                if (col < 1) {
                    return result;
                }
                int screenRows = config.getTerminalHeight();
                int screenColumns = config.getTerminalWidth();
                if (row > screenRows) {
                    return result;
                }
                if (col > screenColumns) {
                    return result;
                }
                String fieldBuffer = "";
                String nonFieldCharacters = keyboard.getSeparators();
                char[] strLine;
                    
                strLine = activeField.getChars();
                int startPos = 0;
				int curEndPos = 0;
                try {
                    startPos = ((row - 1) * config.getTerminalWidth()) + col - 1;
                    
                    curEndPos = startPos;
                    
                }
                catch (Exception e) {
                    logger.system_out_write("TalteLor Handler Exception in reformatLookupHotSpot: " + e.toString());
                    return "";
                }

                String strButtonSpot = this.activeField.getTextAt(startPos,this);
                if(strButtonSpot.length() > 0)      {
                    strButtonSpot = EspUtility.processSubstitutions(strButtonSpot,session.getDeviceName().trim(),session.getClientLocalIp(),session.getUsername(),session.getUserId(),session.getHostName()
                                ,session.getDeviceModel(),logger,session.getAclHandler().getMessageList());
                
                    strButtonSpot = session.substituteUserVariables(strButtonSpot);
                    
                    strButtonSpot = session.getAclHandler().parseVoiceScript2(strButtonSpot, true);
                    
                    result = strButtonSpot;
                    
                    return result;
                }					
                else    {
                    
                    //the tapped text extends in both directions up to the nearest non-field character.
                    
                    if (nonFieldCharacters.trim().length() == 0) {
                        return result;
                    }

                    if (nonFieldCharacters.indexOf(strLine[startPos]) >= 0) {
                        return result;
                    }

                    if (findFieldAtPosition(psObj,this.activeField.getInputFields(), startPos) != null) {
                        return result;
                    }



                    for (int pos = startPos - 1; pos >= 0; pos--) {
                        if (nonFieldCharacters.indexOf(strLine[pos]) >= 0) {
                            startPos = pos + 1;
                            break;
                        }
                        if (pos == 0) {
                            startPos = 0;
                            break;
                        }
                    }



                    for (int pos = curEndPos + 1; pos <= strLine.length; pos++) {               
                        if (pos == strLine.length || nonFieldCharacters.indexOf(strLine[pos]) >= 0) {
                            curEndPos = pos;
                            break;
                        }            
                    }



                    StringBuffer buffer = new StringBuffer();

                    buffer.append(strLine, startPos, curEndPos - startPos);

                    String finalBuffer;

                    finalBuffer = keyboard.translateTapSpot(buffer.toString());
                    if (finalBuffer.length() == 0 && session.getAclHandler().isDefaultMode()){
                        try {
                            int lineValue = Integer.parseInt(buffer.toString());
                            finalBuffer = Integer.toString(lineValue);
                            if(keyboard.getPad().length() > 0 && finalBuffer.length() < activeField.getCursorInputField().getLength()) {
                                finalBuffer += keyboard.getPad();
                            }
                        }
                        catch (Exception exception) {
                            //may not be a number literal.
                        }
                    }

                    strButtonSpot = finalBuffer;
                    
                    strButtonSpot = EspUtility.processSubstitutions(strButtonSpot,session.getDeviceName().trim(),session.getClientLocalIp(),session.getUsername(),session.getUserId(),session.getHostName()
                                    ,session.getDeviceModel(),logger,session.getAclHandler().getMessageList());
                    
                    strButtonSpot = session.substituteUserVariables(strButtonSpot);
                    
                    result = strButtonSpot;
                }
            }
            catch (Exception error) {
                logger.system_out_write("TalteLor Exception in reformatLookupHotSpot: " + error);
            }
            return result;
        }
        
        
        /**
         * This routine will take the current display content and apply the provided copy block and process any "tap spots" keywords
         * found therein.
         * 
         * @param psObj presentation space object from VTCL.
         * @param strLine the display buffer.
         * @param copyBlock the copy block object which contains all the copy block parameters and methods.
         * @param ignoreDuplicates if true, a tap spot already present at the same position is updated instead of added again.
         *  
         */
        @SuppressWarnings({ "cast", "unchecked", "unused" })

        protected void processCopyBlockTapSpots(VTCLPS psObj, char[] strLine, ScreenRecognizer2.ScreenReformat.ScreenRegion copyBlock, boolean ignoreDuplicates){
            try {
                ArrayList<DeviceSession.TapSpot> expiredCaptions = new ArrayList<DeviceSession.TapSpot>();
                ArrayList<DeviceSession.TapSpot> currentCaptions = new ArrayList<DeviceSession.TapSpot>();
                
                Pattern pattern = null;
                Pattern caption = null;
                String matchingString = null;
                int changeNumber = -1;
                String keyString = "";
                String captionString = "";
                String fullCaption = "";
                String fullKey = "";
                int captionHalfState = 0;
                int format = 0;
                int captionLen = 0;
                int previousMatchEnd = 0;
                int overlapPosition = 0;
                int tapSpotCount = 0;
                int matchCount = 0;
                
                
                int rowNum = copyBlock.getRow();
                
                
                
                for (int i = copyBlock.getStartRow(); i < copyBlock.getStartRow() + copyBlock.getRowCount(); i++) {
                	
                    matchingString = new String(strLine, (copyBlock.getStartCol() -1) + (i -1 ) * session.getDisplayWidth(), copyBlock.getLength());

                    //tap spots of this row are taken out of the button list; those not found again are removed at the end.
                    if(firstPass == false && this.buttons.size() > 0) {
                        for (int a = this.buttons.size() -1; a >=0; a--) {
                            DeviceSession.TapSpot xxx = (DeviceSession.TapSpot)this.buttons.get(a);
                            if (xxx.getRow() == i                                
                                        && xxx.getColumn() >= copyBlock.getStartCol() && xxx.getColumn() <= copyBlock.getStartCol() + copyBlock.getLength() -1) {
                                this.buttons.remove(a);
                                expiredCaptions.add(xxx);
                            }
                        }
                    }	
                    
                    if (matchingString.trim().length() > 0) {
                        String firstKey = "";
                        String firstCaption = "";
                    	
						for(int k=0; k<session.getAclHandler().getScreenDictionary().getTapCount();k++)	{
							int tSpotRowMin = session.getAclHandler().getScreenDictionary().getTapMinRow(k);
							int tSpotRowMax = session.getAclHandler().getScreenDictionary().getTapMaxRow(k);
						
							if(tSpotRowMin == 0 && tSpotRowMax == 0)	{}
							else	{
								if(rowNum < tSpotRowMin || rowNum > tSpotRowMax)	{
									continue;
								}
							}
							
		                	
                    		keyString = session.getAclHandler().getScreenDictionary().getTapFrom(k);
                    		captionString = session.getAclHandler().getScreenDictionary().getTapTo(k);
		                	
		                    if (keyString.startsWith("[regex]") == true) {
		                        try {
		                            String regularExpression = session.getAclHandler().getScreenDictionary().getTapCaption(k);

		                            String colorCode = "";
		                            if (regularExpression.startsWith("[rgb ") == true) {
                                           
                                        int colorPos = regularExpression.indexOf(']', 5);
                                        if (colorPos < regularExpression.length()) {
                                        	colorCode = regularExpression.substring(0,colorPos + 1);
                                            regularExpression = regularExpression.substring(colorPos + 1);
                                        }
		                            }

		                            int captionStart = 0;
		                            int captionEnd = 0;

		                            if(regularExpression.length() >= 11) {
                                        if(regularExpression.startsWith("[caption ") == true) {

                                            try {
                                                int captPos = regularExpression.indexOf(']');
                                                if (captPos >= 0) {
                                                    String captRange = regularExpression.substring(9, captPos);
                                                    String[] arr = captRange.split(",");
                                                    
                                                    if (arr.length == 2) {
                                                        captionStart = Integer.parseInt(arr[0].trim());
                                                        captionEnd = Integer.parseInt(arr[1].trim());
                                                    }
                                                    else {
                                                        captRange = regularExpression.substring(9, captPos);
                                                        captionEnd = Integer.parseInt(captRange);
                                                    }
                                                    
                                                    regularExpression = regularExpression.substring(captPos + 1);
                                                }
                                            }
                                            catch (Exception error) {
                                                captionEnd = 0;
                                            }
                                        }	
                                            
		                            }

		                            pattern = Pattern.compile(keyString.substring("[regex]".length()));
		                            Matcher matcher = pattern.matcher(matchingString);

		                            while (matcher.find() == true) {
                                                fullCaption = session.getAclHandler().getScreenDictionary().getTapTo(k);
		                                
		                                captionString = regularExpression;

		                                Matcher formatMatcher = pattern.matcher(matchingString.substring(matcher.start(), matcher.end()));
		                                if (formatMatcher.find() == true) {
		                                    fullCaption = formatMatcher.replaceAll(fullCaption);
		                                }
                                            
		                                if(captionEnd > 0 && captionString.length() == 0) {
		                                    int captionMinPos = matcher.end() + captionStart;
		                                    captionLen = captionEnd;
		                                    
		                                    if (captionMinPos < 0) {
		                                    	logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption offset"
		                                              + " of " + captionStart + " added to the match end position of "
		                                              + matcher.end() + " is a negative value. Defaulting caption start to zero.");
		                                        captionMinPos = 0;
		                                    }
		                                    
		                                    
		                                    if (captionLen <= copyBlock.getLength()) {
		                                         captionString = matchingString.substring(captionMinPos, captionLen).trim();
		                                    }
		                                    else{
		                                    	logger.send_to_log("reformatProcessCopyBlockGUITapSpots() Caption end postion of " + (captionLen) + " extends beyond the ScreenRegion width. Defaulting to ScreenRegion width.");
		                                        captionString = matchingString.substring(captionMinPos, copyBlock.getLength()).trim();
		                                        captionLen = copyBlock.getLength();
		                                    }
		                                }
		                                else if (captionString.length() > 0) {
		                                    formatMatcher = pattern.matcher(matchingString.substring(matcher.start(), matcher.end()));
		                                    if (formatMatcher.find() == true) {
		                                        captionString = formatMatcher.replaceAll(captionString);
		                                    }

		                                    captionLen = matcher.end() - matcher.start();
		                                    if (captionEnd > 0) {
		                                        captionLen = captionEnd;
		                                    }
		                                    if (captionLen > copyBlock.getLength()) {
		                                        captionLen = copyBlock.getLength();
		                                    }
		                                }
		                                else {
		                                    captionString = matchingString.substring(matcher.start(), matcher.end());
		                                    captionLen = matcher.end() - matcher.start();
		                                }

		                                if (fullCaption.equals("[hide]") == true) {

		                                    session.sendXYPrint(copyBlock.getStartCol() + matcher.start() - 1, i - 1, StringUtil.repeat(' ', captionLen), 1);
		                                }
		                                else {
		                                    // [button_row] becomes the 1-based row number; for
		                                    // example, a match on row 4 gives "4".
		                                    String buttonAction = fullCaption.replace("[button_row]", Integer.toString(i));
		                                    DeviceSession.TapSpot newCaption = session.newTapSpot(copyBlock.getStartCol() + matcher.start(), i, captionLen, 1, colorCode + captionString, buttonAction,0);

		                                    boolean changed = false;
		                                    boolean added = true;

		                                    if (ignoreDuplicates) {
		                                        for (DeviceSession.TapSpot checkCaption : (ArrayList<DeviceSession.TapSpot>) this.buttons) {
		                                            if (checkCaption.getRow() == newCaption.getRow() && checkCaption.getColumn() == newCaption.getColumn()) {
		                                                added = false;

		                                                if (checkCaption.getHost().equals(newCaption.getHost()) == false || checkCaption.getHint().equals(newCaption.getHint()) == false) {
		                                                    checkCaption.setHost(newCaption.getHost());
		                                                    checkCaption.setHint(newCaption.getHint());
		                                                    changed = true;
		                                                }

		                                                break;
		                                            }
		                                        }
		                                    }

		                                    if (added == true || changed == true){
		                                        if (added == true) {
		                                            this.buttons.add(newCaption);
		                                        }
		                                        currentCaptions.add(newCaption);

		                                        if (firstPass == false) {
		                                            for (DeviceSession.TapSpot xxx : expiredCaptions) {
		                                                if (xxx.getRow() == newCaption.getRow() && xxx.getColumn() == newCaption.getColumn() && xxx.getRetries() == newCaption.getRetries()) {
		                                                   expiredCaptions.remove(xxx);
		                                                   break;
		                                                } 
		                                            }
		                                        }                    
		                                    }
		                                }
		                            }
		                        }
		                        catch (Exception error) {
		                        	logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Regex Exception: " + error);
		                        }
		                    }
		                    else {
		                        for (int index = matchingString.indexOf(keyString); index >= 0; index = matchingString.indexOf(keyString, index + 1)) {
		                            String buttonCaption = session.getAclHandler().getScreenDictionary().getTapCaption(k);

		                            if (buttonCaption.length() == 0) {
		                                buttonCaption = keyString;
		                            }
		                            captionString = captionString.replace("[button_row]", Integer.toString(i));
		                            DeviceSession.TapSpot newCaption = session.newTapSpot(copyBlock.getStartCol() + index, i, keyString.length(), 1, buttonCaption, captionString,0);

		                            boolean added = true;

		                            if (ignoreDuplicates) {
		                                for (DeviceSession.TapSpot checkCaption : (ArrayList<DeviceSession.TapSpot>) this.buttons) {
		                                    if (checkCaption.getRow() == newCaption.getRow() && checkCaption.getColumn() == newCaption.getColumn()) {
		                                        added = false;
		                                        break;
		                                    }
		                                }
		                            }

		                            if (added == true) {
		                                this.buttons.add(newCaption);
		                            }

		                            currentCaptions.add(newCaption);
		                        }          
		                    }
		                }
                    }
                
                    rowNum++;	
                }



            if(expiredCaptions.size() > 0) {
            	session.sendRemoveItems(null, expiredCaptions, null, null, null);
            }
            if(currentCaptions.size() > 0)   {
            	session.sendButtons(currentCaptions, true);
            }
            
        }
        catch (Exception error) {
        	logger.system_out_write("reformatProcessCopyBlockGUITapSpots() Exception: " + error);
        }	
    }
    private int curLine = 0;
    private ScreenLiteral currentRule;
    private int eventCount = 0;

	protected void processInput(VTCLPS vtclps, String theVTInput) {
		try {
			StringBuffer alTextBuffer = new StringBuffer();
			boolean inputProcessed = false;
			if (theVTInput.equals("[[") || theVTInput.equals("]]")) {
				logger.send_to_log("reformatProcessInput() is sending VT input '" + theVTInput + "' to host.");
				sendHostInput(vtclps, theVTInput);
				return;
			} else if (theVTInput.length() == 1) {
				alTextBuffer.append(theVTInput);
				if (activeField.getCursorInputField() != null) {
					if (theVTInput.equals("_")) {
						logger.send_to_log("reformatProcessInput() reformatCursorPositionOverride is ON due to VT Undescore input.");
						reformatCursorOverride = true;
					}
				}
			} else {
				for (int f = 0; f < theVTInput.length(); f++) {
					char aChar = theVTInput.charAt(f);
					if (aChar == (char) 27) {
						if (alTextBuffer.length() > 0) {
							logger.send_to_log("reformatProcessInput() is sending VT input '" + alTextBuffer.toString() + "' to host.");
							sendHostInput(vtclps, alTextBuffer.toString());
							alTextBuffer.setLength(0);
							lastInputTime = 0;
							waitForReformat();
							inputProcessed = true;
						}
						if ((f + 1) < theVTInput.length()) {
							if (theVTInput.charAt(f + 1) == (char) '[') {
								alTextBuffer.append(aChar);
								aChar = '[';
								f++;
							}
						}
					} else if (aChar == (char) '[' && (f + 1) < theVTInput.length() && theVTInput.charAt(f + 1) == (char) '[') {
						alTextBuffer.append(aChar);
						f++;
					} else if (aChar == (char) '[') {
						if (alTextBuffer.length() > 0) {
							logger.send_to_log("reformatProcessInput() is sending VT input '" + alTextBuffer.toString() + "' to host.");
							sendHostInput(vtclps, alTextBuffer.toString());
							alTextBuffer.setLength(0);
							lastInputTime = 0;
							waitForReformat();
							inputProcessed = true;
						}
						String actionMnemonic = extractMnemonic(theVTInput, f);
						if (actionMnemonic.length() > 0) {
							f = (f + actionMnemonic.length()) - 1;
							logger.send_to_log("reformatProcessInput() is processing mnemonic: " + actionMnemonic);
							if (actionMnemonic.equals("[defer_recognition]")) {
								logger.send_to_log("reformatProcessInput() is deferring recognition to next PS Event.");
								deferRecognition = true;
								alTextBuffer.setLength(0);
								break;
							} else if ((actionMnemonic.equals("[force_recognition]")) || (actionMnemonic.equals("[force_reformat]"))) {
								if (inputProcessed) {
									logger.send_to_log("reformatProcessInput() is waiting 100ms. for previous script to settle.");
									pause(100L);
								}
								logger.send_to_log("reformatProcessInput() is forcing screen recognition and ending.");
								processForcedRecognition(actionMnemonic.equals("[force_reformat]"));
								alTextBuffer.setLength(0);
								break;
							} else {
								processMnemonic(vtclps, actionMnemonic);
								inputProcessed = true;
							}
						}
						aChar = (char) '\0';
					}
					if (aChar != (char) '\0') {
						alTextBuffer.append(aChar);
					}
				}
			}
			if (alTextBuffer.length() > 0) {
				logger.send_to_log("reformatProcessInput() is sending VT input '" + alTextBuffer.toString() + "' to host.");
				sendHostInput(vtclps, alTextBuffer.toString());
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Exception in reformatProcessInput: " + ex);
		}
		busy = false;
	}

	private void processMnemonic(VTCLPS vtclps, String actionMnemonic) {
		try {
			logger.send_to_log("reformatProcessMnemonic() is processing '" + actionMnemonic + "'");
			if (actionMnemonic.equals("[enter]") ||
					   actionMnemonic.equals("[home]") ||
					   actionMnemonic.equals("[eof]") ||
					   (actionMnemonic.startsWith("[pf") & (actionMnemonic.endsWith("]") & actionMnemonic.length() <= 6)) ||
					   actionMnemonic.equals("[help]") ||
					   actionMnemonic.equals("[pageup]") ||
					   actionMnemonic.equals("[pagedn]") ||
					   actionMnemonic.equals("[clear]") ||
					   actionMnemonic.equals("[insert]") ||
					   actionMnemonic.equals("[delete]") ||
					   actionMnemonic.equals("[up]") ||
					   actionMnemonic.equals("[down]") ||
					   actionMnemonic.equals("[left]") ||
					   actionMnemonic.equals("[right]") ||
					   actionMnemonic.equals("[reset]")) {
				logger.send_to_log("reformatProcessMnemonic() is sending '" + actionMnemonic + "' to host.");
				sendHostInput(vtclps, actionMnemonic);
			} else if (actionMnemonic.equals("[wait]")) {
				lastInputTime = 0;
				waitForReformat();
			} else if (actionMnemonic.equals("[ESC]")) {
				logger.send_to_log("reformatProcessMnemonic() is sending ESC (0x1B) to host.");
				char[] bChar = { 27 };
				sendHostInput(vtclps, new String(bChar));
			} else if (actionMnemonic.equals("[send]")) {
				logger.send_to_log("reformatProcessMnemonic() has handled the [send] scripting mnemonic.");
			} else {
				String actionText = EspUtility.processSubstitutions(
						actionMnemonic, 
						session.getDeviceName().trim(), 
						session.getDeviceName(), 
						session.getMacAddress(), 
						session.getUserId(), 
						session.getTerminalType(), 
						session.getDeviceModel(), 
						logger, 
						session.getAclHandler().getMessageList());
				actionText = recognizer.substituteVariables(actionText); 
				actionText = substituteVariables(actionText); 
				actionText = session.substituteUserVariables(actionText);
				logger.send_to_log("reformatProcessMnemonic() is sending '" + actionText + "' to host.");
				sendHostInput(vtclps, actionText);
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Exception in reformatProcessMnemonic: " + ex);
		}
	}
	
	protected void processBackspace(VTCLPS vtclps) {
		try {
			ScreenInputField aField = activeField.findInputFieldAt(vtclps.GetCursorPos(), vtclps.GetCursorPos());
			if (aField != null) {
				int fieldStart = aField.getFieldIndex();
				if (vtclps.GetCursorPos() <= fieldStart) {
					logger.send_to_log("reformatProcessMnemonicBackspace() is skipping '[backspace]' because already at start of the field.");
				} else {
					logger.send_to_log("reformatProcessMnemonicBackspace() is sending '[backspace]' to host.");
					sendHostInput(vtclps, "[backspace]");
				}
			} else {
				logger.send_to_log("reformatProcessMnemonicBackspace() is sending '[backspace]' to host while not in a reformatted field.");
				sendHostInput(vtclps, "[backspace]");
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Exception in reformatProcessMnemonicBackspace: " + ex);
		}
	}
	
	private void updateCursorFromHost(VTCLPS vtclps, int hostCursorPos) {
		try {
			if (busy) {
				logger.send_to_log("reformatUpdateCursorFromHostEvent: reformatSkipHostCursorPosition = true");
				
			} else {
				logger.send_to_log("reformatUpdateCursorFromHostEvent: running for host cursor position = " + hostCursorPos);
				boolean cursorUpdated = false;
				ScreenInputField aField;
				ArrayList fieldList = this.activeField.getInputFields();
				for (int f = 0; f < fieldList.size(); f++) {
					aField = (ScreenInputField) fieldList.get(f);
					int fieldFirst = activeField.getCurrentIndex();
					int fieldLast;
					if (aField.getMaxValue() > 0 && aField.getColumnOffset() > 0) {
						fieldFirst = vtclps.ConvertRowColToPos(aField.getColumnOffset(), aField.getMaxValue());
					}
					fieldLast = (fieldFirst + aField.getLength()) - 1;
					if (fieldFirst <= hostCursorPos && fieldLast >= hostCursorPos) {
						int fieldStart = aField.getStartPos();
						int offset = hostCursorPos - fieldFirst;
						this.activeField.setCursorPosition((ECLPS) null, (fieldStart + offset));
						if (aField.isGuiField()) {
							ScreenField f2 = findFieldAt(aField.getFieldIndex());
							if (f2 != null) {
								offset = offset + 1;
								if (offset > f2.getMaxLength()) {
									offset = 0;
								}
								if (f2.getColorCode() != offset) {
									f2.setColorCode(offset);
									logger.send_to_log("reformatUpdateCursorFromHostEvent: Processing GUI Field Update (VT).");
									session.sendFieldUpdate(f2);
								}
							}
						} else {
							session.setCursor((activeField.getCursorColumn() - 1), (activeField.getCursorRow() - 1), session.getCursorAttribute());
						}
						cursorUpdated = true;
						logger.send_to_log("reformatUpdateCursorFromHostEvent has converted VT Host Cursor Pos " + hostCursorPos + " to Reformatted Cursor Pos " + activeField.getCursorPos());
					} else if (aField.isGuiField()) {
						ScreenField f3 = findFieldAt(aField.getFieldIndex());
						if (f3 != null) {
							if (f3.getColorCode() > 0) {
								f3.setColorCode(0);
								session.sendFieldUpdate(f3);
							}
						}
					}
				}
				if (cursorUpdated == false) {
					// Left Reformatted Cursor Where It Was - trace it.
					logger.send_to_log("reformatUpdateCursorFromHostEvent left Reformatted Cursor at position " + activeField.getCursorPos());
				}
				
				// Handle LongBox Updates:
				if (listLong.size() > 0) {
					FieldCapture aCapture;
					int longStart;
					for (int f2 = 0; f2 < listLong.size(); f2++) {
						aCapture = (FieldCapture) listLong.get(f2);
						if (aCapture.getType().equals("2")) {
							longStart = vtclps.ConvertRowColToPos(aCapture.getStartRow(), aCapture.getStartCol());
							int fldComplete = aCapture.getWidth();
							for (int m = 1; m <= aCapture.getLength2(); m++) {
								if (hostCursorPos >= longStart && hostCursorPos <= (longStart + fldComplete)) {
									if (aCapture.getMatchIndex() != m) {
										aCapture.setMatchIndex(m);
										session.sendMenuSelect(aCapture.getStartRow(), aCapture.getStartCol(), aCapture.getMatchIndex());
									}
									break;
								} else {
									longStart = longStart + this.columnSpan;
								}
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Exception in reformatUpdateCursorFromHostEvent: " + ex);
		}
	}
	
	private void updateScreenFromHost(VTCLPS vtclps, int startPos, int endPos, char[] hostChars, int hostCursorPos) {
		ArrayList mButtons;
		ArrayList removedList;
		ArrayList kButtons;
		char[] alScreenChars = null;
		String alTempText = null;
		String alCaption = null;
		String alCaptionLabel = null;
		String alGraphicFont = null;
		String tempText = null;
		boolean isRowChanged = false;
		boolean isCaptionChanged = false;
		boolean isLiteralChanged = false;
		boolean isTextChanged = false;
		boolean isInList = false;
		boolean isNewButton = false;
		boolean reformatCursor = false;
		try {
			logger.send_to_log("reformatUpdateScreenFromHostEvent: Processing host event from position " + startPos + " to " + endPos + "...");
			if (endPos > startPos) {

				// processLiterals: Build Graphical Button Array, Caption List
				if (this.activeField.getLiteralCount() > 0) {
					mButtons = new ArrayList();
					ScreenLiteral aLiteral;
					int fieldStart;
					TapSpot aButton, bButton;
					kButtons = new ArrayList();
					removedList = new ArrayList();
					if (buttons.size() > 0) {
						// Identify Removed Buttons:
						for (int f3 = buttons.size() - 1; f3 >= 0; f3--) {
							bButton = (TapSpot) buttons.get(f3);
							if (bButton.getFlags() >= startPos && bButton.getFlags() <= endPos) {
								buttons.remove(f3);
								removedList.add(bButton);
							}
						}
					}
					for (int f4 = 0; f4 < this.activeField.getLiteralCount(); f4++) {
						aLiteral = this.activeField.getLiteral(f4);
						if (aLiteral != null) {
							if (aLiteral.getColor().length() > 0 &&
									aLiteral.getStyle() > 0 &&
									aLiteral.getFontSize() > 0) {
								fieldStart = vtclps.ConvertRowColToPos(aLiteral.getFontSize(), aLiteral.getStyle());
								if (fieldStart >= startPos && fieldStart <= endPos) {
									alTempText = aLiteral.getText();
									alGraphicFont = aLiteral.getText();
									if (alScreenChars == null) {
										alScreenChars = new char[this.screenSize + 1];
										vtclps.GetScreen(alScreenChars, this.screenSize + 1, 1);
									}
									int fieldAvail = getLength() - aLiteral.getStyle();
									String textToScan = new String(alScreenChars, fieldStart - 1, fieldAvail);
									Pattern p = Pattern.compile(aLiteral.getColor());
									Matcher m = p.matcher(textToScan);
									if (m.find()) {
										// Check for [rgb ###,###,###] Mnemonic:
										String prefixText = "";
										char endChar = ']';
										if (alTempText.startsWith("[rgb ")) {
											int rgbPos = alTempText.indexOf(endChar, 5);
											if (rgbPos < alTempText.length()) {
												prefixText = alTempText.substring(0, rgbPos + 1);
												alTempText = alTempText.substring(rgbPos + 1);
											}
										}
										// Check for [caption] Mnemonics:
										int captionOffset = 0;
										int captionFieldLen = 0;
										if (alTempText.length() >= 11) {
											if (alTempText.startsWith("[caption ")) {
												try {
													int endPos2 = alTempText.indexOf(endChar);
													if (endPos2 >= 0) {
														String parms = alTempText.substring(9, endPos2);
														String[] array = parms.split(",");
														if (array.length == 2) {
															captionOffset = Integer.parseInt(array[0].trim());
															captionFieldLen = Integer.parseInt(array[1].trim());
														} else {
															captionFieldLen = Integer.parseInt(alTempText.substring(9, endPos2));
														}
														alTempText = alTempText.substring(endPos2 + 1);
													}
												} catch (Exception parseError) {
													captionFieldLen = 0;
												}
											}
										}
										// Check for text to replace - capture the color match:
										Matcher m2 = p.matcher(textToScan.substring(m.start(), m.end()));
										if (m2.find()) {
											alGraphicFont = m2.replaceAll(alGraphicFont);
										}
										if (captionFieldLen > 0 && alTempText.length() == 0) {
											int first = m.end() + captionOffset;
											int last = m.end() + captionOffset + captionFieldLen;
											if (first < 0) {
												logger.send_to_log("reformatUpdateScreenFromHostEvent: Graphical Button Caption offset of " + captionOffset + " added to the match end position of " + m.end() + " is a negative value. Defaulting caption start to zero.");
												first = 0;
											}
											alTempText = textToScan.substring(first, last).trim();
										} else if (alTempText.length() > 0) {
											Matcher m3 = p.matcher(textToScan.substring(m.start(), m.end()));
											if (m3.find()) {
												alTempText = m3.replaceAll(alTempText);
											}
										} else {
											alTempText = textToScan.substring(m.start(), m.end());
										}
										alTempText = prefixText + alTempText;
										// Create Tap Spot:
										aButton = session.newTapSpot(aLiteral.getColumn(), aLiteral.getRow(), aLiteral.getWidth(), aLiteral.getHeight(), alTempText, alGraphicFont, fieldStart);
										
										 // Check Button List for Changes
										isNewButton = true;
										isLiteralChanged = false;
										for (int m2n = 0; m2n < buttons.size(); m2n++) {
											bButton = (TapSpot) buttons.get(m2n);
											if (bButton.getColumn() == aButton.getColumn() && bButton.getRow() == aButton.getRow()) {
												isNewButton = false;
												if (! bButton.getHost().equals(aButton.getHost()) ||
														! bButton.getHint().equals(aButton.getHint())) {
													// Existing Button Has Changed:
													bButton.setHost(aButton.getHost());
													bButton.setHint(aButton.getHint());
													isLiteralChanged = true;
												}
												break;
											}
										}
										if ((isNewButton == true) || (isLiteralChanged == true)) {
											// Add to new Button List:
											if (isNewButton == true) {
												buttons.add(aButton);
											}
											kButtons.add(aButton);

											if (firstPass == false) {
												for (int m3 = 0; m3 < removedList.size(); m3++) {
													bButton = (TapSpot) removedList.get(m3);
													if (bButton.getColumn() == aButton.getColumn() &&
															bButton.getRow() == aButton.getRow()) {
														removedList.remove(bButton);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}

					if (removedList.size() > 0 || mButtons.size() > 0) {
						this.session.sendRemoveItems(mButtons, removedList, null, null, null);
					}
					if (kButtons.size() > 0) {
						session.sendButtons(kButtons, true);
					}
				}

				// Handle Borders:
				if (this.activeField.getBorderCount() > 0) {
					ScreenBorder aBorder;
					CaptionVariable aCaption2;
					for (int g = 0; g < this.activeField.getBorderCount(); g++) {
						aBorder = this.activeField.getBorder(g);
						if (aBorder != null) {
							tempText = aBorder.getCaption();
							if (recognizer.overlapsVariable(vtclps, startPos, endPos, tempText)) {
								// Capture Caption:
								tempText = recognizer.substituteVariables(tempText);
								tempText = substituteVariables(tempText);
								alCaption = EspUtility.processSubstitutions(tempText, 
										session.getDeviceName().trim(), 
										session.getDeviceName(), 
										session.getMacAddress(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getDeviceModel(), 
										logger, 
										session.getAclHandler().getMessageList());
								// Build and Format Title:
								tempText = recognizer.substituteVariables(aBorder.getText());
								tempText = substituteVariables(tempText);
								tempText = EspUtility.processSubstitutions(tempText, 
										session.getDeviceName().trim(), 
										session.getDeviceName(), 
										session.getMacAddress(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getDeviceModel(), 
										logger, 
										session.getAclHandler().getMessageList());
								tempText = session.substituteUserVariables(tempText);
								// Create and update variable list:
								isNewButton = true; isCaptionChanged = false;
								for (int g2 = 0; g2 < captionVariables.size(); g2++) {
									aCaption2 = (CaptionVariable) captionVariables.get(g2);
									if (aCaption2.getRow() == aBorder.getRow() && aCaption2.getColumn() == aBorder.getColumn()) {
										isNewButton = false;
										if (! aCaption2.getName().equals(alCaption) || (! aCaption2.getValue().equals(tempText))) {
											aCaption2.setName(alCaption);
											aCaption2.setValue(tempText);
											isCaptionChanged = true;
										}
										break;
									}
								}
								if (isNewButton == true || isCaptionChanged == true) {
									if (isNewButton == true) {
										captionVariables.add(session.newCaptionVariable(aBorder.getColumn(), aBorder.getRow(), alCaption, tempText));
									}
									session.transferGuiImage(aBorder.getRow(), aBorder.getColumn(), aBorder.getHeight(), aBorder.getWidth(), aBorder.getThickness(), alCaption, 
											tempText, aBorder.getStyle(), aBorder.getFillStyle());
								}
							}
						}
					}
				}

				// processGUILabels: Build Graphic Fields Array
				if (this.activeField.getGuiLabelCount() > 0) {
					GuiLabel aLabel;
					GraphicField aField, bField;
					kButtons = new ArrayList();
					for (int f5 = 0; f5 < this.activeField.getGuiLabelCount(); f5++) {
						aLabel = this.activeField.getGuiLabel(f5);
						if (aLabel != null) {
							alCaptionLabel = aLabel.getText();
							if (recognizer.overlapsVariable(vtclps, startPos, endPos, alCaptionLabel)) {
								alCaptionLabel = recognizer.substituteVariables(alCaptionLabel);
								alCaptionLabel = substituteVariables(alCaptionLabel);
								alGraphicFont = aLabel.getFontName();
								alGraphicFont = recognizer.substituteVariables(alGraphicFont);
								alGraphicFont = substituteVariables(alGraphicFont);
								alGraphicFont = EspUtility.processSubstitutions(alGraphicFont, 
										session.getDeviceName().trim(), 
										session.getDeviceName(), 
										session.getMacAddress(), 
										session.getUserId(), 
										session.getTerminalType(), 
										session.getDeviceModel(), 
										logger, 
										session.getAclHandler().getMessageList());
								alGraphicFont = session.substituteUserVariables(alGraphicFont);
								aField = session.newGraphicField(aLabel.getRow(), aLabel.getColumn(), aLabel.getWidth(), aLabel.getHeight(), aLabel.getPaddingLeft(), aLabel.getPaddingTop(),
										aLabel.getFontSize(), aLabel.getStyle(), aLabel.getFontFor(session.getDeviceModel()), alCaptionLabel, alGraphicFont);
								isNewButton = true;
								isLiteralChanged = false;
								for (int i = 0; i < graphicFields.size(); i++) {
									bField = (GraphicField) graphicFields.get(i);
									if (bField.getId() == aField.getId() && bField.getCode() == aField.getCode()) {
										isNewButton = false;
										if (! bField.getHeader().equals(aField.getHeader()) ||
												! bField.getFooter().equals(alGraphicFont)) {
											// Button Exists And Has Changed:
											bField.setHeader(aField.getHeader());
											bField.setFooter(alGraphicFont);
											isLiteralChanged = true;
										}
										break;
									}
								}
								if ((isNewButton == true) || (isLiteralChanged == true)) {
									// Add to new Button List:
									if (isNewButton == true) {
										graphicFields.add(aField);
									}
									kButtons.add(aField);
								}
							}
						}
					}

					if (kButtons.size() > 0) {
						this.session.sendLabels(kButtons, true);
					}
				}

				// LongBox Changes:
				if (listLong.size() > 0) {
					FieldCapture aCapture;
					int longStart, fldComplete;
					for (int f6 = 0; f6 < listLong.size(); f6++) {
						aCapture = (FieldCapture) listLong.get(f6);
						// Check whether the host update touched any row of this capture:
						isRowChanged = false;
						longStart = vtclps.ConvertRowColToPos(aCapture.getStartRow(), aCapture.getStartCol());
						fldComplete = aCapture.getWidth();
						for (int m = 0; m < aCapture.getLength2(); m++) {
							if ((startPos >= longStart && startPos <= (longStart + fldComplete)) || (endPos >= longStart && endPos <= (longStart + fldComplete)) ||
									(startPos < longStart && endPos > (longStart + fldComplete))) {
								isRowChanged = true;
								break;
							} else {
								longStart = longStart + this.columnSpan;
							}
						}
						if (isRowChanged == true) {
							char[] tempChars = new char[this.screenSize + 1];
							char[] tempColors = new char[this.screenSize + 1];
							vtclps.GetScreen(tempChars, this.screenSize + 1, 2);
							vtclps.GetScreen(tempColors, this.screenSize + 1, 32);
							ArrayList alLongValues = aCapture.readFields(hostChars, this.columnSpan);
							if (aCapture.differsFrom(alLongValues) == true) {
								aCapture.setFields(alLongValues);
								session.sendMenuItems(aCapture.getStartRow(), aCapture.getStartCol(), aCapture.getFields());
							}
							int alOldIndex = aCapture.getMatchIndex();
							aCapture.findMatch(tempColors, tempChars, vtclps.GetCursorRow(), this.columnSpan);
							if (alOldIndex != aCapture.getMatchIndex()) {
								session.sendMenuSelect(aCapture.getStartRow(), aCapture.getStartCol(), aCapture.getMatchIndex());
							}
						}
					}
				}

				// processRegions: Capture Text if changed
				ScreenRegion aRegion;
				ArrayList regionList = this.activeField.getRegions();
				for (int k = 0; k < regionList.size(); k++) {
					aRegion = (ScreenRegion) regionList.get(k);
					isRowChanged = false;
					int fieldStartPos = vtclps.ConvertRowColToPos(aRegion.getRow(), aRegion.getColumn());
					int fieldEndPos = fieldStartPos + aRegion.getLength();
					for (int j = 0; j < aRegion.getRowCount(); j++) {
						if ((startPos >= fieldStartPos && startPos <= fieldEndPos)
								|| (endPos >= fieldStartPos && endPos <= fieldEndPos)
								|| (startPos < fieldStartPos && endPos > fieldEndPos)) {
							isRowChanged = true;
							break;
						} else {
							// Get Next Row Start From This One:
							fieldStartPos = fieldStartPos + this.columnSpan;
							fieldEndPos = fieldStartPos + aRegion.getLength();
						}
					}
					if (isRowChanged == true) {
						isTextChanged = true;
						if (aRegion.isHostBacked() == true) {
							processCopyBlockTapSpots(vtclps, this.activeField.getChars(), aRegion, true);
						}
					}
				}

				// processVariables: Check for Variables needing re-substitution
				if (isTextChanged == false && this.activeField.getVariableCount() > 0) {
					ScreenVariableRef aRef;
					for (int h = 0; h < this.activeField.getVariableCount(); h++) {
						aRef = this.activeField.getVariableRef(h);
						if (aRef != null) {
							if (recognizer.overlapsVariable(vtclps, startPos, endPos, aRef.getVariableToken())) {
								logger.send_to_log("reformatUpdateScreenFromHostEvent: Telnet text update required due to affected reformat variable.");
								isTextChanged = true;
								break;
							}
						}
					}
				}

				// Show Any Pending Buttons if Cleared:
				if (this.cleared == true) {
					if (buttons.size() > 0) {
						logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
						this.session.deviceCommand("29");
						this.cleared = false;
					} else {
						logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
					}
				}
			}

			ScreenInputField aField;
			ArrayList fieldList = this.activeField.getInputFields();
			for (int f = 0; f < fieldList.size(); f++) {
				aField = (ScreenInputField) fieldList.get(f);
				int fieldFirst = this.activeField.getCurrentIndex();
				int fieldLast = 0;
				if (aField.getMaxValue() > 0 && aField.getColumnOffset() > 0) {
					fieldFirst = vtclps.ConvertRowColToPos(aField.getColumnOffset(), aField.getMaxValue());
				}
				fieldLast = (fieldFirst + aField.getLength()) - 1;
				isInList = false;
				if ((endPos >= fieldFirst && startPos <= fieldLast) ||
						(hostCursorPos != this.lastCursorPos && (hostCursorPos >= fieldFirst && hostCursorPos <= fieldLast))) {
					isInList = true;
				}
				if (isInList == true) {
					if (aField.isGuiField() == true) {
						// Update the GUI field; follow the host cursor if nothing was updated:
						boolean fieldUpdated = updateFields(fieldFirst, hostChars, hostCursorPos);
						if (fieldUpdated == false) updateCursorFromHost(vtclps, hostCursorPos);
					} else {
						int fieldStart = aField.getStartPos();
						int fieldEnd = fieldStart + aField.getLength() - 1;
						int charPos = aField.getSourcePosition();
						// Host chars are read 1-based from the field's host position, and fieldEnd
						// is included. For example, a start of 100 and a length of 5 writes
						// positions 100..104.
						for (int p = fieldStart; p <= fieldEnd; p++) {
							this.activeField.setScreenChar(hostChars[charPos - 1], p);
							charPos += 1;
						}
						isTextChanged = true;
						updateCursorFromHost(vtclps, hostCursorPos);
						reformatCursor = false;
					}
				}
			}

			if (isTextChanged == true) {
				logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating telnet text now...");
				sendReformattedText(vtclps, this.activeField.getInputFields(), this.activeField.getChars(),
						this.activeField.getAttributes(), this.activeField.getColorAttributes(),
						this.activeField.getCursorRow(), this.activeField.getCursorColumn(), reformatCursor);
			}
		} catch (Exception ex) {
			logger.system_out_write("TalteLor Exception in reformatUpdateScreenFromHostEvent: " + ex);
		}
	}
    private boolean fieldPending;
    private char currentAttr = '\u0080';
    private char fillerAttr = '\b';
    private char currentColor = '\u0080';
    private int lastPos = 0;
    private int retryCount = 0;
    private boolean suspended = false;
    private boolean attrSet = false;
    private boolean colorSet = false;
    private boolean disconnected = false;
    private boolean nonTerminalMode = true;
    private boolean updatePending = false;
    private boolean keyPending = false;
    private boolean cursorSync = true;
    private ScreenRecognizer2.ScreenReformat.ScreenRegion reformatElement;
    private boolean smartMenuPending = false;
    private int maxPos = 99999;
    private int minPos = 0;

    private boolean updateFields(int fieldStart, char[] screenText, int pos) {
        this.logger.send_to_log("reformatUpdateScreenFromHostEvent: Updating GUI Field(s).");

        boolean needRefresh = false;
        for (int i=0; i<this.fieldList.size(); i++) {
            DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fieldList.get(i);
            if (field.getPadding() == fieldStart) {
                String newContent = new String(screenText, field.getPadding() - 1, field.getLength());
                boolean updated = false;
                if (!newContent.equals(field.getText())) {
                    updated = true;
                    field.setText(newContent);
                }
                int cursorInField = 0;
                if (pos + 1 >= field.getPadding() && pos + 1 <= field.getPadding() + field.getLength())
                    cursorInField = pos + 1 - field.getPadding();

                if (cursorInField > field.getLength() ) cursorInField = 0;
                if ( cursorInField != field.getColorCode() ) {
                    updated = true;
                    field.setColorCode(cursorInField);
                }
                if (updated) {
                    this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Host Pos.");
                    this.session.sendFieldUpdate(field);
                }
                needRefresh = cursorInField > 0;
                if (needRefresh) {
                    this.activeField.setCursorRowCol(field.getRow()-1,
                            field.getColumn() + cursorInField -2);
                }
                break;
            }
            else {
                if (pos + 1 >= field.getPadding() && pos + 1 <= field.getPadding() + field.getLength()) {
                    int cursorInField = pos + 1 - field.getPadding();
                    if (cursorInField > field.getLength())
                        cursorInField = 0;
                    if (cursorInField != field.getColorCode()) {
                        field.setColorCode(cursorInField);
                        this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update on Cursor Pos.");
                        this.session.sendFieldUpdate(field);
                    }
                    needRefresh = cursorInField > 0;
                    if (needRefresh)
                        this.activeField.setCursorRowCol(field.getRow() - 1,
                                field.getColumn() + cursorInField -2);
                }
                else if (field.getColorCode() > 0) {
                    field.setColorCode( 0 );
                    this.logger.send_to_log("reformatUpdateGUIFieldFromHostEvent: Processing GUI Field Update to Remove Cursor.");
                    this.session.sendFieldUpdate( field );
                }
            }
        }

        return needRefresh;
    }

    public void waitForReformat() {

        int wait = 0;
        try {
            for (;;) {
                if (this.lastInputTime > 0) {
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
            this.setBufferEnabled(false);
            this.forwardToReformatter(vtacl);
            this.refreshReformattedScreen(vtacl, true);
            return;
        }

        try {
            this.setRowsScrolled(vtacl.GetSizeRows());
            this.setColumnSpan(vtacl.GetSizeCols());

            // This keeps the viewport inside the host width. With a host width of 132, device
            // width 40 and offset 100, the offset becomes 92; a device wider than the host gets 0.
            if (this.getColOffset() + config.getTerminalWidth() > this.getLength())
                this.setColumnOffset(this.getLength() - config.getTerminalWidth());

            if (this.getRowOffset() + config.getTerminalHeight() > this.getColumns())
                this.setRowOffset(this.getColumns() - config.getTerminalHeight());

            int startRow = 1;
            int totPositions = this.getLength() * this.getColumns();
            int cursorRow = vtacl.GetCursorRow();
            int cursorCol = vtacl.GetCursorCol();
            int cursorPos = vtacl.GetCursorPos();
            char[] screenText = new char[totPositions + 1];

            vtacl.GetScreen(screenText, totPositions + 1, 1);
            char[] screenText2 = new char[totPositions + 1];
            if (this.isEchoOn())
                vtacl.GetScreen(screenText2, totPositions + 1, 4);

            char[] screenText3 = new char[totPositions + 1];
            vtacl.GetScreen(screenText3, totPositions + 1, 32);
            char[] screenText4 = new char[totPositions + 1];
            vtacl.GetScreen(screenText4, totPositions + 1, 2);
            this.logger.send_to_log("refreshCurrentScreen: Calling displayCurrentScreen()");

            this.displayCurrentScreen(vtacl, startRow, totPositions, screenText, screenText3, screenText4, screenText2, cursorRow, cursorCol, cursorPos);
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in refreshCurrentScreen: " + e);
        }

    }

    public void refreshOIALine(OiaNotifyHandler oia) {
        synchronized(this.ps) {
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
                    this.disconnected = true;
                    if (this.session.isSharedSession()) {
                        logger.send_to_log("refreshOIALine: detected Disconnected Session, share/monitor session ending.");
                        if (this.session != null)
                            this.session.terminate(true);
                    }
                    else {
                        logger.send_to_log("refreshOIALine: detected Disconnected Session, displaying message.");

                        int i_row = this.getMessageLocation(2);
                        byte i_col = 0;

                        if (this.session.usesDialogs())
                            this.session.sendDialog("SESSION TERMINATED", "This session was ended by the host.",
                                    "OK", "[key=003100]", "", "");
                        else {
                            this.session.sendXYPrint(i_col, i_row, " SESSION TERMINATED", 6);
                            this.session.sendXYPrintC(i_col, i_row + 1, " Press any key... ", 6, 0, 0, 0x3);
                        }

                        // Wait up to 30 seconds before ending the session.
                        for (int i=0; i<30; i++) {
                            pause(1000L);
                            if (this.isDirty()) break;
                        }

                        this.requestStop();
                        if (this.session != null)
                            this.session.terminate(true);
                    }
                }
                else if (this.isReadOnly() && this.isNonTerminalMode() && !this.hasActiveField() && !this.recognizer.matchesScreen(this.logger)) {
                    this.logger.send_to_log("refreshOIALine: Skipping OIA because recognized screen not shown.");
                    this.oiaSkipped = true;
                }
                else {
                    if (config == null)
                        return;

                    if (!config.isDebugOia())
                        return;

                    int startPos = this.getRowOffset() +1;
                    int endPos = this.getColOffset() +1;
                    int curRow = this.ps.GetCursorRow();
                    int curCol = this.ps.GetCursorCol();
                    if (this.hasActiveField()) {
                        startPos = 0;
                        endPos = 0;
                        curRow = this.activeField.getCursorRow();
                        curCol = this.activeField.getCursorColumn();
                    }

                    if (!this.session.usesDialogs() || !cursorSync) {
                        StringBuffer oiaLine = new StringBuffer();
                        oiaLine.append("[VP= ");
                        oiaLine.append(StringUtil.right("00"+startPos, 2));
                        oiaLine.append("/");
                        oiaLine.append(StringUtil.right("000"+endPos, 3));
                        oiaLine.append(" CUR=");
                        oiaLine.append(StringUtil.right("00"+curRow, 2));
                        oiaLine.append("/");
                        oiaLine.append(StringUtil.right("000"+curCol, 3));
                        oiaLine.append("]");

                        if (oiaLine.length() > config.getTerminalWidth())
                            oiaLine.setLength(config.getTerminalWidth());

                        updateCursorPosition(this.ps.GetCursorRow(), this.ps.GetCursorCol(),
                                this.ps.getShowCursor());

                        this.logger.send_to_log("refreshOIALine: sending OIA with host cursor position at row " + this.getCurrentCol() +
                                " and col " + this.getCurrentRow() + ".");

                        session.sendXYPrintC(0, config.getTerminalHeight(), oiaLine.toString(),
                                6 , this.getCurrentRow(),
                                this.getCurrentCol(), this.getCurrentCursorPos());
                    }
                    else {
                        session.sendOiaStatus(oia.isSystemWaiting(), oia.isInputInhibited() ||
                                        oia.isKeyboardLocked(), oia.isMessageWaiting(),
                                oia.isInsertMode(), ' ', startPos, endPos, curRow, curCol);
                    }
                }
            }
            catch (Exception e) {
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

    private void refreshOIACursor(boolean isCursorVisible) {

        try {
            logger.send_to_log("refreshOIACursor: running...");

            if (this.isReadOnly() && this.isNonTerminalMode() && !this.hasActiveField() && !this.recognizer.matchesScreen(this.logger))
                this.logger.send_to_log("refreshOIACursor: Recognized/Reformatted screen not shown.");
            else if (config.isDebugOia()) {
                int startPos = this.getRowOffset() + 1;
                int endPos = this.getColOffset() +1;

                int curRow = this.ps.GetCursorRow();
                int curCol = this.ps.GetCursorCol();
                if ( !this.session.usesDialogs() || !cursorSync) {
                    StringBuffer oiaLine = new StringBuffer();

                    oiaLine.append("[VP=");
                    oiaLine.append(StringUtil.right("00"+startPos,2));
                    oiaLine.append("/");
                    oiaLine.append(StringUtil.right("000"+endPos,3));
                    oiaLine.append(" CUR=");
                    oiaLine.append(StringUtil.right("00"+curRow,2));
                    oiaLine.append("/");
                    oiaLine.append(StringUtil.right("000"+curCol,3));
                    oiaLine.append("]");

                    if (oiaLine.length() > config.getTerminalWidth())
                        oiaLine.setLength(config.getTerminalWidth());

                    this.updateCursorPosition(this.ps.GetCursorRow(), this.ps.GetCursorCol(),
                            isCursorVisible);

                    session.sendXYPrintC(0, config.getTerminalHeight(), oiaLine.toString(),
                            2, this.getCurrentRow(),
                            this.getCurrentCol(), this.getCurrentCursorPos());
                }
                else {
                    session.sendOiaStatus(this.oia.isSystemWaiting(), this.oia.isInputInhibited() ||
                                    this.oia.isKeyboardLocked(), this.oia.isMessageWaiting(), this.oia.isInsertMode(),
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
            ScreenRecognizer2.ScreenReformat field = this.activeField;
            this.screenChanged = forceRefresh;

            if (forceRefresh) {
                this.dirtyFlag = false;
            }

            if (field != null) {
                char[] screenText = field.getChars();
                char[] screenText3 = field.getColorAttributes();
                char[] screenText2 = field.getAttributes();
                int curPos = vtacl.GetCursorPos();
                ScreenRecognizer2.ScreenReformat.ScreenInputField cpos = this.activeField.findInputFieldAt(curPos, curPos);
                if (cpos != null) {
                    int startPos = cpos.getStartPos();
                    int reformatPosition = this.activeField.getCurrentIndex();
                    if (cpos.getMaxValue() > 0 && cpos.getColumnOffset() > 0) {
                        reformatPosition = vtacl.ConvertRowColToPos(cpos.getColumnOffset(), cpos.getMaxValue());
                    }

                    startPos += curPos - reformatPosition;
                    this.activeField.setCursorPosition((ECLPS)null, startPos);
                } else {
                    this.activeField.setCursorPosition((ECLPS)null, 0);
                }

                int nRow = field.getCursorRow();
                int nCol = field.getCursorColumn();
                this.sendReformattedScreenToDevice(vtacl, field.getInputFields(), screenText, screenText2, screenText3, nRow, nCol);
            }
        }
        catch (Exception e) {
            this.logger.system_out_write("TalteLor Exception in refreshReformatedScreen: " + e);
        }
    }

    protected char swapNibbles(char b) {
        return (char)(((b & 0xF) << 4 | (b >> 4 & 0xF)) & 0xFF);
    }

    private void sendEntireScreen(VTCLPS vtacl, char[] screenText, char[] screenText2, char[] screenText3,
                                  char[] screenText4, int nRow, int nCol) {

        try {
            int visibleRows = config.getTerminalHeight();
            int terminalRows = visibleRows;
            int visibleCols = config.getTerminalWidth();
            int hostRows = this.getColumns();
            int hostCols = this.getLength();
            StringBuffer outPacket = new StringBuffer();
            StringBuffer outRow = new StringBuffer();
            int lastRow = -1;
            int startRow = -1;
            boolean hadReformatted = activeField != null;
            this.blankRun = 0;
            this.autoResponseCount = 0;
            int packetControlCount = 0;

            this.logger.send_to_log("sendEntireScreenToDevice: running...");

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
                this.setRecognitionEnabled(false);
            }

            if (hadReformatted && this.activeField == null && this.recognizer != null) {
                session.clearScreen();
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

            if (this.captionVariables.size() > 0 ||
                    this.graphicFields.size() > 0 || this.buttons.size() > 0 ||
                    this.fieldList.size() > 0 || this.listLong.size() > 0) {
                session.sendRemoveItems(this.fieldList, this.buttons, this.captionVariables, this.graphicFields, this.listLong);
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

            if (session.isBackgroundPending())
                session.sendBackground(true, 100, 1, 0L, "[update_background]",
                        session.isResumed());

            setFullRedraw(true);

            this.fieldPending = false;
            this.currentAttr = '\u0080';
            this.currentColor = '\u0080';
            this.attrSet = false;
            this.colorSet = false;
            int rowOffset = this.getRowOffset();
            int colOffset = this.getColOffset();
            int screenPos = rowOffset * this.getLength() + colOffset;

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
                            if (outPacket.length() - packetControlCount + outRow.length() - this.autoResponseCount < 450) {
                                outPacket.append(outRow);
                                packetControlCount += this.autoResponseCount;
                            } else {
                                session.sendXYPrintC(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
                                outPacket.setLength(0);
                                packetControlCount = 0;
                                this.currentAttr = '\u0080';
                                this.currentColor = '\u0080';
                                this.attrSet = false;
                                this.colorSet = false;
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

                    outRow.append(this.formatCharacter(screenText, screenText2, screenText3, screenText4, screenPos + j,
                            j == 0, j == visibleCols - 1, j < hostCols));
                }

                screenPos += this.getLength();
            }

            if (outRow.length() > 0) {
                if (outPacket.length() - packetControlCount + outRow.length() - this.autoResponseCount < 450) {
                    outPacket.append(outRow);
                } else {
                    session.sendXYPrintC(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
                    outPacket.setLength(0);
                    packetControlCount = 0;
                    this.currentAttr = '\u0080';
                    this.currentColor = '\u0080';
                    this.attrSet = false;
                    this.colorSet = false;
                    int curLastPos = screenPos - this.getLength();
                    startRow = visibleRows - 1;
                    lastRow = startRow;

                    for (int ix = 0; ix < visibleCols; ix++) {
                        outPacket.append(this.formatCharacter(screenText, screenText2, screenText3, screenText4, curLastPos + ix,
                                ix == 0, ix == visibleCols - 1, ix < hostCols));
                    }
                }
            }

            // Pad the device rows that lie below the host screen.
            if (terminalRows > hostRows) {
                char[] fillerChars = new char[visibleCols];
                if (this.currentAttr != this.fillerAttr) {
                    this.currentAttr = this.fillerAttr;
                    outPacket.append(new char[]{'\u00fb', this.currentAttr});
                }

                Arrays.fill(fillerChars, ' ');

                for (int ixx = this.getColumns() + 1; ixx <= terminalRows; ++ixx) {
                    if (outPacket.length() - packetControlCount + 2 < 450) {
                        outPacket.append(fillerChars);
                        packetControlCount += visibleCols;
                    } else {
                        session.sendXYPrintC(0, startRow, outPacket.toString(), 1, 0, 0, 0x3);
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
                this.updateCursorPosition(nRow, nCol, vtacl.getShowCursor());
                session.sendXYPrintC(0, startRow, outPacket.toString(), 1, this.getCurrentRow(), this.getCurrentCol(), this.getCurrentCursorPos());
            }

            if (session.isSharedSession() && session.getUsername().equals("SLADMIN")) {
                return;
            }

            if (session.usesDialogs()) {
                if (this.tapSpotsShown)
                    this.processTapSpots(1, this.getColumns(), screenText, this.getRowOffset(),
                            this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols);

                if (this.bufferSize > 0)
                    this.applyFieldHighlights(1, this.getColumns(), screenText, screenText2,
                            this.getRowOffset(), this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols,
                            vtacl.GetCursorPos());

                if (this.tapSpotsShown)
                    this.processTapSpots(1, this.getColumns(), screenText, this.getRowOffset(),
                            this.getColOffset(), visibleRows, visibleCols,
                            hostRows, hostCols);

                if (this.smartMenuPending) {
                    if (this.buttons.size() > 0) {
                        logger.send_to_log("sendEntireScreenToDevice: Processing pending Show SmartMenu Host API");
                        this.session.deviceCommand("29");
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
            if (this.session.getInputMode() == 2 || this.session.getInputMode() == 4)
                vtacl.sendScan(text);
            else
                vtacl.sendKeys(text);
        }
        catch (Exception e) {
            logger.system_out_write("TalteLor Exception in sendHostInput: " + e);
        }
    }
	private boolean screenSent = false;
	private boolean waitingForHost = false;
	private int counter = 0;
	private int passCount = 0;

	/*
	 * Sends the background image, graphical buttons, field captures, tap
	 * spots, input fields, text regions and reformatted text of the active
	 * screen to the device.
	 */
	private void sendReformattedScreenToDevice(VTCLPS ps, ArrayList rSymbols,
			char[] symbolChars, char[] symbolAttrs, char[] symbolColors,
			int curRow, int curCol) {

		try {
			boolean ghostedField = false;
			char[] screen = null;
			logger.send_to_log("sendReformattedScreenToDevice: running...");

			if (disconnected) {
				logger.send_to_log("sendReformattedScreenToDevice: Session has been terminated.");
				return;
			}

			screenSent = true;

			// update screen lists that have changed
			if (firstPass) {
				if (fieldList.size() > 0 || buttons.size() > 0
						|| captionVariables.size() > 0
						|| graphicFields.size() > 0 || listLong.size() > 0) {
					session.sendRemoveItems(fieldList, buttons,
							captionVariables, graphicFields, listLong);

					fieldList.clear();
					fieldList.trimToSize();
					buttons.clear();
					buttons.trimToSize();
					captionVariables.clear();
					captionVariables.trimToSize();
					graphicFields.clear();
					graphicFields.trimToSize();
					listLong.clear();
					listLong.trimToSize();

				}
			}

			if (firstPass) { // only update background the 1st time thru
				ScreenReformat.ScreenRefresh refresh = activeField2;
				if (activeField.getRefreshSettings() != null) {
					refresh = activeField.getRefreshSettings();
				}

				if (refresh != null) { // process background image
					String url = refresh.getLabel().trim();
					if (url.length() > 0) {
						boolean enabled = refresh.isEnabled();
						int refreshTime = refresh.getDelay();
						int displayDuration = refresh.getInterval();
						if (enabled) {
							if (refresh != activeField2) {
								activeField2 = refresh;
							}
						}

						// evaluate for {variables}
						String location = EspUtility
						.processSubstitutions(preprocessText(recognizer
								.substituteVariables(url)), session
								.getClientLocalIp().trim(), session
								.getDeviceName(), session.getMacAddress(),
								session.getClientLocalIp(), session
								.getDeviceId(), session
								.getDeviceModel(), logger, session
								.getAclHandler().getMessageList());

						if (location.toLowerCase().startsWith("http://")
								|| location.toLowerCase().startsWith("https://")
								|| location.toLowerCase().startsWith("ftp://")
								|| location.toLowerCase().startsWith("[rgb ")
						) {
							session.sendBackground(enabled, refreshTime,
									displayDuration, 0L, location, session
											.isResumed());
						} else {
							url = location.toLowerCase();
							String lastTag;
							File lFile = new File(url);
							String alias = lFile.getName();
							if (alias.equals(url)) // need to
																// prefix with
																// path
							{
								url = "images" + File.separator + alias;
							} else { // strip separators so the name can
										// serve as the cache file name
								lastTag = url.replaceAll("\\\\", "");
								lastTag = lastTag.replaceAll("/", "");
								lastTag = lastTag.replaceAll(":", "");
								alias = lastTag;
							}

							File iFile = new File(url);
							if (iFile.exists() && iFile.isFile()
									&& iFile.canRead()) {
								// calculate the image file's CRC
								long guiImageCRC = ImageCrcCache.getInstance()
										.getGUIImageCRC(logger, url);
								if (guiImageCRC > 0L) {
									if (session.sendBackground(enabled,
											refreshTime, displayDuration,
											guiImageCRC, alias, session
													.isResumed()) == 0) {
										BufferedInputStream is = null;
										boolean closePending = false;
										try {
											boolean flag = true;
											long maxRead = iFile.length();
											is = new BufferedInputStream(
													new FileInputStream(iFile),
													maxWidth);
											byte[] bb = new byte[maxWidth];
											String err = "";
											int len = 0;
											closePending = true;
											if (session.openFile(0,
													"imagecache\\" + alias,
													maxRead, session
															.isResumed())) {
												while ((len = is.read(bb, 0,
														maxWidth)) != -1) {

													int devResponse = session
															.writeFileData(
																	bb, len,
																	session.isResumed());

													if (devResponse <= 0
															|| devResponse < len) {
														if (devResponse > 0
																&& devResponse < len) {
															err = "Device reports Disk Full";
														} else {
															err = session
																	.getLastError();
														}
														logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileWrite(): "
																+ devResponse
																+ " - " + err);
														flag = false;
														break;
													}
												}
											} else {
												err = session.getLastError();
												logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error response from esp_FileOpen(): "
														+ err);
												flag = false;
											}
											logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage closing file on the device with success = "
													+ flag);
											session.closeFile(flag, session
													.isResumed());
											closePending = false;
											if (flag) {
												// update checksum in cache
												session
														.sendBackground(
																enabled,
																refreshTime,
																displayDuration,
																guiImageCRC,
																alias,
																session
																		.isResumed());
											}
										} catch (Exception ex) {
											logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - "
													+ ex);
										} finally {
											try {
												if (closePending)
													session.closeFile(false, session.isResumed());
												if (is != null)
													is.close();
											} catch (Exception closeError) {
												logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - "
														+ closeError);
											}
										}
									}
								} else {
									logger.send_to_log("sendReformattedScreenToDevice() could not calulate the CRC for the background image file named '"
											+ location + "'.");
								}
							} else {
								logger.send_to_log("sendReformattedScreenToDevice() could not find the background image file named '"
										+ location + "'.");
							}
						}
					}
				} else if (session.isBackgroundPending()) {
					// Need to update background in cache
					session.sendBackground(true, 100, 1, 0L,
							"[update_background]", session.isResumed());
				}
			}

			// ******************** Evaluate graphical button fields
			// ********************//
			int oldSymbolCount = graphicFields.size();
			ArrayList G = new ArrayList();
			if (activeField.getGuiLabelCount() > 0) {
				String mylabel = "";
				String myvalue = "";
				for (int g = 0; g < activeField.getGuiLabelCount(); g++) {
					ScreenRecognizer2.ScreenReformat.GuiLabel guiLabel = activeField
					.getGuiLabel(g);
					if (guiLabel != null) {
						mylabel = guiLabel.getText();
						mylabel = preprocessText(recognizer.substituteVariables(mylabel));
						mylabel = EspUtility.processSubstitutions(
								mylabel, session.getClientLocalIp().trim(),
								session.getDeviceName(), session
										.getMacAddress(), session.getClientLocalIp(),
								session.getDeviceId(), session
										.getDeviceModel(), logger, session
										.getAclHandler().getMessageList(),
								true);
						String myliteral = session.substituteUserVariables(mylabel);

						myvalue = guiLabel.getFontName();
						// evaluate for {variables}
						myvalue = preprocessText(recognizer.substituteVariables(myvalue));
						myvalue = EspUtility.processSubstitutions(
								myvalue, session.getClientLocalIp().trim(),
								session.getDeviceName(), session
										.getMacAddress(), session.getClientLocalIp(),
								session.getDeviceId(), session
										.getDeviceModel(), logger, session
										.getAclHandler().getMessageList(),
								true);
						String myvariable = session.substituteUserVariables(myvalue);
						DeviceSession.GraphicField tmp = session
						.newGraphicField(guiLabel.getRow(), guiLabel
								.getColumn(), guiLabel.getWidth(), guiLabel
								.getHeight(), guiLabel.getPaddingLeft(),
								guiLabel.getPaddingTop(), guiLabel
										.getFontSize(), guiLabel.getStyle(),
								guiLabel.getFontFor(session.getDeviceModel()),
								myliteral, myvariable);
						// look for the entry first
						boolean add = true;
						boolean chg = false;
						DeviceSession.GraphicField old;
						Iterator itr = graphicFields.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.GraphicField) itr.next();
							if (old.getId() == tmp.getId()
									&& old.getCode() == tmp.getCode()) {
								add = false;
								if (!old.getHeader().equals(myliteral)
										|| !old.getFooter().equals(
												tmp.getFooter())) {
									old.setHeader(myliteral);
									old.setFooter(tmp.getFooter());
									chg = true;
								}
								break;
							}
						}
						if (add || chg) {
							if (add) {
								graphicFields.add(tmp);
							}
							G.add(tmp);
						}
					}
				}
			}
			if (graphicFields.size() == 0 && oldSymbolCount > 0) {
				G.add(session.newGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "",
						""));
			}
			if (G.size() > 0) {
				session.sendLabels(G, !firstPass);
			}

			// ********************* Evaluate Reformatted Fields
			// *********************//
			if (activeField.getSymbolCount() > 0) {
				screen = new char[screenSize + 1];
				char[] symbolColor = new char[screenSize + 1];
				char[] symbolFlags = new char[screenSize + 1];
				ps.GetScreen(screen, screenSize + 1, 1);
				ps.GetScreen(symbolColor, screenSize + 1, 2);
				ps.GetScreen(symbolFlags, screenSize + 1, 32);

				// check the field capture entries against the screen
				for (int i = 0; i < activeField.getSymbolCount(); i++) {
					ScreenReformat.ScreenSymbol tmp = activeField
					.getSymbol(i);

					if (tmp != null) {
						DeviceSession.FieldCapture hsTmp = session
						.newFieldCapture(tmp.getRow(), tmp.getColumn(),
								tmp.getHeight(), tmp.getWidth(),
								tmp.getOffset(), tmp.getLength(),
								tmp.getType(), tmp.getColor(), tmp
										.getStyle());

						boolean add = true;
						boolean chg = false;
						DeviceSession.FieldCapture old;
						Iterator itr = listLong.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.FieldCapture) itr.next();
							if (old.getStartRow() == hsTmp.getStartRow()
									&& old.getStartCol() == hsTmp.getStartCol()) {
								add = false;
								ArrayList chars = old.readFields(screen,
										columnSpan);
								if (old.differsFrom(chars)) {
									hsTmp.setFields(chars);
									hsTmp.findMatch(symbolFlags, symbolColor, ps
											.GetCursorRow(), columnSpan);
									old.setType(hsTmp.getType());
									old.setMatchIndex(hsTmp.getMatchIndex());
									chg = true;
								}
								break;
							}
						}
						if (add || chg) {
							if (add) {
								hsTmp.setFields(hsTmp.readFields(screen,
										columnSpan));
								hsTmp.findMatch(symbolFlags, symbolColor, ps
										.GetCursorRow(), columnSpan);
								listLong.add(hsTmp);
								session.sendMenuBlockDefine(hsTmp);
							}
							session
							.sendMenuItems(hsTmp.getStartRow(), hsTmp
									.getStartCol(), hsTmp.getFields());
							session.sendMenuSelect(hsTmp.getStartRow(), hsTmp
									.getStartCol(), hsTmp.getMatchIndex());
						} else {
							int checksum = hsTmp.getMatchIndex();
							hsTmp.findMatch(symbolFlags, symbolColor, ps
									.GetCursorRow(), columnSpan);
							if (checksum != hsTmp.getMatchIndex()) {
								session.sendMenuSelect(hsTmp.getStartRow(), hsTmp
										.getStartCol(), hsTmp.getMatchIndex());
							}
						}
					}
				}
			}

			// buttons and tap spots
			if (firstPass || dirtyFlag) {
				ArrayList D = new ArrayList();
				oldSymbolCount = buttons.size();

				ArrayList C = new ArrayList(); // entries to remove from the device
				if (activeField.getLiteralCount() > 0) {
					String prefix = "", payload = "";
					for (int j = 0; j < activeField.getLiteralCount(); j++) {
						ScreenReformat.ScreenLiteral reformat = activeField
						.getLiteral(j);

						if (reformat != null) {
							prefix = reformat.getCaption();
							// evaluate for {variables}
							prefix = preprocessText(recognizer.substituteVariables(prefix));
							prefix = EspUtility
							.processSubstitutions(prefix, session
									.getClientLocalIp().trim(), session
									.getDeviceName(), session
									.getMacAddress(), session.getClientLocalIp(),
									session.getDeviceId(), session
											.getDeviceModel(), logger, session
											.getAclHandler().getMessageList(),
									true);
							prefix = session.substituteUserVariables(prefix);

							payload = reformat.getText();
							int offset = 0;

							if ((!reformat.getPattern().equals(""))
									&& (reformat.getColumn() > 0)
									&& (reformat.getRow() > 0)) {
								dirtyFlag = true;
								if (screen == null) {
									screen = new char[screenSize + 1];
									ps.GetScreen(screen, screenSize + 1, 1);
								}
								offset = ps.ConvertRowColToPos(reformat
										.getRow(), reformat.getColumn());
								int mylen = getLength() - reformat.getColumn();
								String myString = new String(screen,
										offset - 1, mylen);

								Pattern pUtf16 = Pattern
								.compile(reformat.getPattern());
								Matcher mUtf16 = pUtf16.matcher(myString);

								if (mUtf16.find()) {
									// check for color and caption
									// processing instructions
									String rgbText = "";
									if (prefix.startsWith("[rgb ")) { // grab the codes
										int bracket = prefix.indexOf(']', 5);
										if (bracket < prefix.length()) {
											rgbText = prefix.substring(0, bracket + 1);
											prefix = prefix.substring( bracket + 1);
										}
									}

									int col = 0, len = 0;
									if ((prefix.length() >= 11)
											&& (prefix.startsWith("[caption ".toString()))) {
										try {
											int alpha = prefix.indexOf(']');
											if (alpha >= 0) {
												String[] tokens = prefix
												.substring(9, alpha)
												.split(",");
												if (tokens.length == 2) {
													col = Integer
													.parseInt(tokens[0]
															.trim());
													len = Integer
													.parseInt(tokens[1]
															.trim());
												} else {
													len = Integer
													.parseInt(prefix
															.substring(
																	9,
																	alpha));
												}
												prefix = prefix
												.substring(alpha + 1);
											}
										} catch (Exception e) {
											len = 0;
										}
									}

									String tstStr = myString
									.substring(mUtf16.start(),
											mUtf16.end());
									Matcher hex = pUtf16
									.matcher(tstStr);

									if (hex.find())
										payload = hex
										.replaceAll(payload);

									if (len > 0
											&& prefix.length() == 0) { // capture
										// the caption from the screen
										int captionStart = mUtf16.end() + col;
										int captionEnd = mUtf16.end() + col + len;
										if (captionStart < 0) {
											logger
											.send_to_log("sendReformattedScreenToDevice() Graphical Button Caption offset of "
													+ col
													+ " added to the "
													+ "match end position of "
													+ mUtf16
													.end()
													+ " is a "
													+ "negative value. Defaulting caption "
													+ "start to zero.");
											captionStart = 0;
										}
										prefix = myString.substring(
												captionStart,
												captionEnd)
										.trim();
									} else if (prefix.length() > 0) {
										Matcher captionMatcher = pUtf16.matcher(myString
												.substring(mUtf16.start(),
														mUtf16.end()));
										if (captionMatcher.find())
											prefix = captionMatcher
											.replaceAll(prefix);
									} else {
										prefix = myString.substring(
												mUtf16.start(), mUtf16
												.end());
									}
									prefix = rgbText + prefix;

								} else {
									if (!firstPass) {
										// Search the previous pass for
										// deleted entries and save them for
										// removal

										Iterator itr = buttons
										.iterator();
										while (itr.hasNext()) {
											DeviceSession.TapSpot tmp = (DeviceSession.TapSpot) itr
											.next();
											if (tmp.getName() == reformat
													.getCaption()
													&& tmp.getId() == reformat
													.getColumn()) {
												C
												.add(session
														.newTapSpot(
																reformat
																.getColumn(),
																reformat
																.getRow(),
																reformat
																.getWidth(),
																reformat
																.getHeight(),
																prefix,
																payload,
																offset));
												buttons.remove(tmp);
												break;
											}
										}
									}
									reformat = null; // the rule does not apply
								}
							}

							if (reformat != null) {
								// evaluate for {variables}
								payload = preprocessText(recognizer.substituteVariables(payload));
								payload = EspUtility
								.processSubstitutions(payload, session
										.getClientLocalIp().trim(), session
										.getDeviceName(), session
										.getMacAddress(), session.getClientLocalIp(),
										session.getDeviceId(), session
												.getDeviceModel(), logger, session
												.getAclHandler().getMessageList(),
										true);
								payload = session.substituteUserVariables(payload);

								DeviceSession.TapSpot tmp = session
								.newTapSpot(reformat.getColumn(),
										reformat.getRow(), reformat
										.getWidth(), reformat
										.getHeight(), prefix, payload,
										offset);

								// look for the entry first
								boolean add = true;
								boolean chg = false;
								DeviceSession.TapSpot old;
								if (!firstPass) {
									Iterator itr = buttons.iterator();
									while (itr.hasNext()) {
										old = (DeviceSession.TapSpot) itr
										.next();
										if (old.getName() == tmp.getName()
												&& old.getId() == tmp
												.getId()) {
											add = false;
											if (!old.getHost().equals(
													tmp.getHost())
													|| !old.getValue().equals(
															tmp.getValue())) {
												old.setHost(tmp.getHost());
												old.setValue(tmp.getValue());
												chg = true;
											}
											break;
										}
									}
								}
								if (add || chg) {
									if (add) {
										buttons.add(tmp);
									}
									D.add(tmp);
								}
							}
						}
					}
				}

				if (buttons.size() == 0 && oldSymbolCount > 0) {
					D.add(session.newTapSpot(0, 0, 0, 0, "", "", 0));
				}
				if (C.size() > 0) {
					session.sendRemoveItems(null, C, null, null, null);
				}
				if (D.size() > 0) {
					session.sendButtons(D, !firstPass);
				}
			}

			// ************************ Evaluate Input Fields
			// ************************//
			oldSymbolCount = fieldList.size();
			fieldList.clear();
			fieldList.trimToSize();
			ArrayList outgoing = new ArrayList();
			if (activeField.getInputFields().size() > 0) {
				boolean masked;
				String text = "";
				String alias2 = "";
				int pos;
				int len;
				for (int k = 0; k < activeField.getInputFields().size(); k++) {
					ScreenReformat.ScreenInputField inputField = (ScreenReformat.ScreenInputField) activeField
							.getInputFields().get(k);
					if (inputField != null) {
						if (inputField.isGuiField()) {
							pos = ps.ConvertRowColToPos(inputField.getRow(),
									inputField.getColumn());
							len = inputField.getLength();

							int cursor = ps.GetCursorPos();
							if ((cursor >= inputField.getStartPos())
									&& (cursor <= (inputField
											.getStartPos() + inputField
											.getLength()))) {
								cursor = cursor
								- inputField.getStartPos() + 1;
								ghostedField = true;
							} else {
								cursor = 0;
							}

							text = new String(activeField.getChars(),
									inputField.getStartPos(), len);

							for (int n = 0; n < len; n++) {
								// blank the field in the screen copy
								activeField.setScreenChar(' ',
										inputField.getStartPos() + n);
							}
							masked = inputField.isHidden();

							if (masked) {
								if (fillChar == ' ') {
									text = StringUtil.repeat(' ', len);
								} else {
									StringBuffer sb = new StringBuffer(text);
									for (int mask = 0; mask < sb.length(); mask++) {
										if (sb.charAt(mask) != ' ') {
											sb.setCharAt(mask, fillChar);
										}
									}
									text = sb.toString();
								}
							}

							alias2 = inputField.getText();
							String rgbPrefix = "";
							if (alias2.length() > 0) {
								// check color codes
								if (alias2.startsWith("[rgb ")) { // grab the
									// codes
									int cbracket = alias2.indexOf(']', 5);
									if (cbracket <= alias2.length()) {
										rgbPrefix = alias2.substring(0, cbracket + 1);
										alias2 = alias2.substring(cbracket + 1);
									}
								}
								if (alias2.length() > 0) {
									boolean flag = false;
									if (text.trim().length() == 0) { // check
										// simple
										// spaces
										flag = true;
									}
									if (!flag) {
										if (text.replace('_', ' ').trim()
												.length() == 0) {
											flag = true;
										}
									}
									if (flag)
										text = "[ghost]" + alias2;
								}
							}

							DeviceSession.ScreenField tmp = session
							.newScreenField(inputField.getFlags(),
									inputField.getFieldIndex(), len,
									inputField.getLength(),
									inputField.getStartPos(), pos, cursor,
									masked, text, alias2, rgbPrefix);

							fieldList.add(tmp);
							outgoing.add(tmp);
						}
					}
				}
			}
			if (fieldList.size() == 0 && oldSymbolCount > 0) {
				outgoing.add(session.newScreenField(0, 0, 0, 0, 0, 0, 0,
						true, "", "", ""));
			}
			if (outgoing.size() > 0) {
				session.sendFields(outgoing, false);
			}

			// ************************* Evaluate Text Regions Rules
			// *************************//
			if (activeField.getBorderCount() > 0) {
				String f_old = "";
				String f_new = "";
				for (int d = 0; d < activeField.getBorderCount(); d++) {
					ScreenReformat.ScreenBorder textRegion = activeField
					.getBorder(d);
					if (textRegion != null) {
						f_old = textRegion.getCaption(); // grab the text
						f_old = preprocessText(recognizer.substituteVariables(f_old));
						f_old = EspUtility.processSubstitutions(f_old,
								session.getClientLocalIp().trim(), session
										.getDeviceName(), session
										.getMacAddress(), session.getClientLocalIp(),
								session.getDeviceId(), session
										.getDeviceModel(), logger, session
										.getAclHandler().getMessageList());

						f_new = textRegion.getText();
						// evaluate for {variables}
						f_new = preprocessText(recognizer.substituteVariables(f_new));
						f_new = EspUtility.processSubstitutions(f_new,
								session.getClientLocalIp().trim(), session
										.getDeviceName(), session
										.getMacAddress(), session.getClientLocalIp(),
								session.getDeviceId(), session
										.getDeviceModel(), logger, session
										.getAclHandler().getMessageList());
						f_new = session.substituteUserVariables(f_new);
						// look for the entry first
						boolean add = true;
						boolean chg = false;
						DeviceSession.CaptionVariable old;
						Iterator itr = captionVariables.iterator();
						while (itr.hasNext()) {
							old = (DeviceSession.CaptionVariable) itr
							.next();
							if (old.getRow() == textRegion.getRow()
									&& old.getColumn() == textRegion
									.getColumn()) {
								add = false;
								if (old.getName().equals(f_old)) {
									if (!old.getValue().equals(f_new)) {
									}
								}

								old.setName(f_old);
								old.setValue(f_new);
								chg = true;
								break;
							}
						}
						if (add || chg) {
							if (add) {
								captionVariables
								.add(session.newCaptionVariable(
										textRegion.getColumn(), textRegion
										.getRow(), f_old, f_new));
							}
							session.transferGuiImage(textRegion
									.getRow(), textRegion.getColumn(),
									textRegion.getHeight(), textRegion
									.getWidth(), textRegion
									.getThickness(), f_old, f_new,
									textRegion.getStyle(), textRegion
									.getFillStyle());
						}
					}
				}
			}

			// ************************** Evaluate Reformatted Text
			// ***************************//
			sendReformattedText(ps, rSymbols, symbolChars, symbolAttrs,
					symbolColors, curRow, curCol, ghostedField);

			// ********************* Evaluate Reformatted Regions
			// *********************//
			if (activeField.getRegionCount() > 0) {
				dirtyFlag = true;
				for (ScreenReformat.ScreenRegion copyBlock : (ArrayList<ScreenReformat.ScreenRegion>) activeField
						.getRegions()) {
					if (copyBlock.isEnabled()) {
						processCopyBlockTapSpots(ps, symbolChars, copyBlock,
								false);
					}
				}
			}

			if (cleared) {
				if (buttons.size() > 0) { // only when the screen has
					// graphical buttons
					logger.send_to_log("sendReformattedScreenToDevice: Processing pending Show SmartMenu Host API");
					session.deviceCommand("29");
					cleared = false;
				} else {
					logger.send_to_log("sendReformattedScreenToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
				}
			}
		} catch (Exception ex) {
			logger.system_out_write("Acmecorp Exception in sendReformattedScreenToDevice: " + ex);
		}
		setFullRedraw(true);
		firstPass = false;

	}
    private int rowsScrolled;
    /* Zero-based starting column */
    private int startCol = 0;
    private int curCol = 0;
    private boolean enhancedRle = false;
    private boolean fullRedraw = false;
    private ArrayList menuItems;
    private boolean initialized = false;
    private boolean reformattedScreenSent = false;
    private String screenTitle = "";
    private ScreenRecognizer2.ScreenReformat.ScreenRefresh reformatWindow;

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
            if ((this.firstPass) || (this.activeField.isDirty()))
            {
                this.forcedRecognition = false;
                this.attributeChar = 128;
                this.colorAttr = 128;
                this.attrPending = false;
                this.colorPending = false;
                int i = 0;
                for (int row = 0; row < terminalHeight; row++) {
                    for (int col = 0; col < terminalWidth; col++)
                    {
                        if (pos < 0) {
                            pos = row;
                        }
                        if (row != lastRow)
                        {
                            if (incremental.length() > 0)
                            {


                                if (recognized.length() - snapshotLen + incremental.length() - this.autoResponseCount < 450)
                                {
                                    recognized.append(incremental);
                                    snapshotLen += this.autoResponseCount;
                                }
                                else
                                {
                                    this.session.sendXYPrintC(0, pos, recognized.toString(), 1, 0, 0, 3);

                                    recognized.setLength(0);
                                    snapshotLen = 0;
                                    this.attributeChar = 128;
                                    this.colorAttr = 128;
                                    this.attrPending = false;
                                    this.colorPending = false;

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
                        this.session.sendXYPrintC(0, pos, recognized.toString(), 1, 0, 0, 3);

                        recognized.setLength(0);
                        this.attributeChar = 128;
                        this.colorAttr = 128;
                        this.attrPending = false;
                        this.colorPending = false;

                        i -= terminalWidth;
                        pos = terminalHeight - 1;
                        for (int col = 0; col < terminalWidth; col++) {

                            recognized.append(getReformattedCharacter(vtclps, fieldList, screenText, attrBlock, colorMode, i + col));
                        }
                    }
                }
                if (recognized.length() > 0)
                {
                    updateCursorPosition(rowOffset, colOffset, vtclps.getShowCursor());
                    if (recoStartRow)
                    {
                        this.session.sendXYPrintC(0, pos, recognized.toString(), 1, 0, 0, 3);
                    }
                    else if ((this.activeField.isDirty()) || (this.activeField.getInputFields().size() > 0)) {
                        this.session.sendXYPrintC(0, pos, recognized.toString(), 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                    }
                    else {

                        this.session.sendXYPrintC(0, pos, recognized.toString(), 1, 0, 0, 3);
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
            if ((this.session.usesDialogs()) && (this.fieldList.size() > 0))
            {
                for (int index = 0; index < this.fieldList.size(); index++)
                {
                    DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fieldList.get(index);
                    if ((changedPos >= field.getPadding()) && (changedPos <= field.getPadding() + field.getLength()))
                    {
                        field.setText(new String(screenText, field.getPadding(), field.getLength()));

                        int offset = 0;
                        if ((cursorPos + 1 >= field.getPadding()) && (cursorPos + 1 <= field.getPadding() + field.getLength() + 1)) {

                            offset = cursorPos - field.getPadding();
                        }
                        field.setColorCode(offset);
                        this.session.sendFieldUpdate(field);
                        cursorInField = offset > 0;
                        fieldUpdated = true;
                    }
                    else if (field.getColorCode() > 0)
                    {
                        field.setColorCode(0);
                        this.session.sendFieldUpdate(field);
                    }
                    else if ((cursorPos + 1 >= field.getPadding()) && (cursorPos + 1 <= field.getPadding() + field.getLength()))
                    {
                        int offset = cursorPos + 1 - field.getPadding();
                        offset--;
                        field.setColorCode(offset);
                        this.session.sendFieldUpdate(field);
                        cursorInField = offset > 0;
                    }
                }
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
                row1 = -1;
                col1 = -1;
            }
            int deviceRow = row1 - getRowOffset();
            int deviceCol = col1 - getColOffset();
            if ((deviceRow >= 1) && (deviceRow <= terminalHeight) && (deviceCol >= 1) && (deviceCol <= terminalWidth))
            {
                this.forcedRecognition = false;
                this.attributeChar = 128;
                this.colorAttr = 128;
                this.attrPending = false;
                this.colorPending = false;

                updateCursorPosition(cursorRow, cursorCol, vtclps.getShowCursor());
                if (!fieldUpdated)
                {
                    String output = new String(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, changedPos - 1, deviceCol == 1, deviceCol == terminalWidth, deviceCol <= getLength()));

                    this.session.sendXYPrintC(deviceCol - 1, deviceRow - 1, output, 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                }
                else if ((fieldUpdated) && (!cursorInField) && (this.lastCursorPos != cursorPos))
                {
                    updateCursorPosition(cursorRow, cursorCol, vtclps.getShowCursor());
                    this.session.setCursor(getCurrentCol(), getCurrentRow(), getCurrentCursorPos());
                }
            }
            else if ((!cursorInField) && (this.lastCursorPos != cursorPos))
            {
                updateCursorPosition(cursorRow, cursorCol, vtclps.getShowCursor());
                this.session.setCursor(getCurrentCol(), getCurrentRow(), getCurrentCursorPos());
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

            this.reformattedScreenSent = false;
            this.logger.send_to_log("sendScreenLinesToDevice: running...");
            if (isReadOnly())
            {
                if (isNonTerminalMode())
                {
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
            if ((originalFieldMods != 0) && (this.activeField == null))
            {
                this.logger.send_to_log("sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");

                sendEntireScreen(vtclps, screenText, attrBlock, colorMode, fieldMarks, cursorRow, cursorCol);

                return;
            }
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
                    rawRow = vtclps.ConvertPosToRow(pos + 1);
                    rawCol = vtclps.ConvertPosToCol(pos + 1);
                }
                catch (Exception ex)
                {
                    this.logger.system_out_write("TalteLorVTACLPSEvents Exception in sendScreenLinesToDevice: " + ex);
                    rawRow = -1;
                    rawCol = -1;
                }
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
                                this.session.sendXYPrintC(0, dumpBufPos - 1, collatedData.toString(), 1, 0, 0, 3);
                                sent = true;

                                collatedData.setLength(0);
                                snapshotLen = 0;
                                this.attributeChar = 128;
                                this.colorAttr = 128;
                                this.attrPending = false;
                                this.colorPending = false;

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
                    this.session.sendXYPrintC(0, dumpBufPos - 1, collatedData.toString(), 1, 0, 0, 3);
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
                        for (int j = screenLen; j < terminalWidth; j++)
                        {
                            collatedData.append(formatCharacter(screenText, attrBlock, colorMode, fieldMarks, 0, col == 1, col == terminalWidth, false));
                        }
                    }
                }
            }
            if (collatedData.length() > 0)
            {
                updateCursorPosition(cursorRow, cursorCol, vtclps.getShowCursor());

                this.session.sendXYPrintC(0, dumpBufPos - 1, collatedData.toString(), 1, getCurrentRow(), getCurrentCol(), getCurrentCursorPos());
                sent = true;
            }
            if ((!sent) && (this.lastCursorPos != cursorPos))
            {
                updateCursorPosition(cursorRow, cursorCol, vtclps.getShowCursor());
                this.session.setCursor(getCurrentCol(), getCurrentRow(), getCurrentCursorPos());
            }
            if (this.session.isBackgroundPending())
            {
                this.session.sendBackground(true, 100, 1, 0L, "[update_background]", this.session.isResumed());
            }
            if ((this.session.isSharedSession()) && (this.session.getUserId().equals("SLADMIN"))) {
                return;
            }
            if (this.session.usesDialogs())
            {
                ArrayList removedButtons = new ArrayList();
                ArrayList removedFields = new ArrayList();
                if ((this.autoscroll) && (this.buttons.size() > 0))
                {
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
                if ((this.buttonCount > 0) && (this.fieldList.size() > 0))
                {
                    for (int index = this.fieldList.size() - 1; index >= 0; index--)
                    {
                        DeviceSession.ScreenField field = (DeviceSession.ScreenField)this.fieldList.get(index);
                        if ((field.getRow() >= minRow) && (field.getRow() <= maxRow))
                        {
                            this.fieldList.remove(index);
                            removedFields.add(field);
                        }
                    }
                }
                if ((removedButtons.size() > 0) || (removedFields.size() > 0)) {
                    this.session.sendRemoveItems(removedFields, removedButtons, null, null, null);
                }
                if (this.autoscroll) {
                    processTapSpots(minRow, maxRow, screenText, getRowOffset(), getColOffset(), terminalHeight, terminalWidth, getColumns(), screenLen);
                }
                if (this.buttonCount > 0) {
                    applyFieldHighlights(minRow, maxRow, screenText, attrBlock, getRowOffset(), getColOffset(), terminalHeight, terminalWidth, getColumns(), screenLen, cursorPos);
                }

                if (this.cleared)
                {
                    if (this.buttons.size() > 0)
                    {
                        this.logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                        this.session.deviceCommand("29");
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

    protected void setActiveField(ScreenRecognizer2.ScreenReformat activeField)
    {
        this.activeField = activeField;
    }

    /**
     * Refreshes the OIA cursor only when the device configuration enables it.
     */
    private void refreshIfScreenReady(boolean enabled)
    {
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
        // The host's row count: the screen code reads it as getColumns() (getLength() is the width).
        this.columns = count;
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
            this.bufferSize = (getLength() * getColumns());
        }
    }

    /**
     * Combines the colors into one attribute, ignoring unset (-1) or identical colors.
     */
    protected void setForeground(int fg, int bg)
    {
        if ((fg != -1) && (bg != -1) && (fg != bg)) {
            this.nullChar = ((char)(bg * 16 + fg));
        }
    }

    protected void setEscapeChar(int fg, int bg)
    {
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
        this.startCol = (column - 1);
    }

    private void setColumnSpan(int columnSpan)
    {
        this.columnSpan = columnSpan;
    }

    public void playTone() {
        try
        {
            this.session.beep(this.config.getMessageAudible());
        }
        catch (Exception ex) {
            this.logger.system_out_write("TalteLorVTACLPSEvents Exception in soundTone: " + ex);
        }
    }

    protected void triggerBufferUpdate()
    {
        try
        {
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
            Thread.sleep(ms);
        }
        catch (InterruptedException ex) {
            this.logger.send_to_log("waitAwhile(" + ms + ") interrupted ***");
        }
    }
}
