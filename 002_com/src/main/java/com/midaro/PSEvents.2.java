package com.midaro;

import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLField;
import com.ibm.eNetwork.ECL.ECLFieldList;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import com.ibm.eNetwork.ECL.vt.DSVT;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class PSEvents implements ECLPSListener {

    private int scrollOffset;
    private int scrollLimit;
    private int screenIndex;
    private int keyIndex;
    private TalteLorLogger logger;
    private EspLinkDevice device;
    private DeviceSession session;
    private ECLPS eclPs;
    private EclOiaStatusListener oiaListener;
    private boolean sendPending = false;
    private int promptRow = 0;
    private int promptCol = 0;
    private int limitCount = 0;
    private int mode = 0;
    private boolean hostApiAvailable = false;
    private String messageText = "";
    private boolean screenFlag = false;
    private boolean fullRedraw = false;
    private boolean protectedField = false;
    private boolean numericField = false;
    private boolean atFieldStart = false;
    private boolean hidden = false;
    private boolean highIntensity = false;
    private boolean fieldsDirty;
    /**
     * '\200' (128) is the value every write resets attrCode and defaultChar2 to before encoding
     * starts.
     */
    private char attrCode = '\200';
    private char defaultChar2 = '\200';
    private int lastCursorPos = 0;
    private int inputIndex = 0;
    private int fieldLength = 0;
    private int fieldStart = 0;
    private int lastKeyIndex = -1;
    private int screenSize;
    private String terminalType = "";
    private Method alarmCheckMethod = null;
    private boolean recognitionEnabled = false;
    private boolean recognized = false;
    private boolean utf8Enabled = false;
    private String hostApiFlag = "false";
    private String hostApiMode = "none";
    private char fillChar = ' ';
    protected int colorMask = 128;
    protected int attributeMask = 128;
    private char hostKey = '\u00ff';
    private boolean cursorVisible = false;
    private boolean utf8 = false;
    private boolean dirtyFlag = false;
    private boolean graphicsChanged = false;
    private boolean enhancedRle = false;
    private int blankRun = 0;
    private int blankRunTotal = 0;
    private static final char EXTENDED_CHAR = '\u00fc';
    private char hostApiSeparator = '~';
    private int hostApiLocation = 1;
    private boolean longMode = false;
    private String modeName = "B";
    private boolean autoRefresh = false;
    private boolean textMode = false;
    private boolean hostApiEnabled = false;
    private ArrayList hostApiList;
    /**
     * Field initializers run before any constructor body, so the logger handed to the recognizer
     * here is whatever this.logger holds at that moment, which is null.
     */
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
    private ScreenRecognizer2.ScreenReformat currentField = null;
    private boolean doScreenRecognition = true;
    private int requestCount = 0;
    private boolean refreshEnabled = true;
    private ArrayList hostTextPlane;
    private boolean screenDirty = false;
    private boolean queued = false;
    private boolean screenChanged = false;
    private boolean acceptUpdates = true;
    private boolean keyPending = false;
    private boolean reformatSent = false;
    private boolean hostReady = false;
    private DSVT dataStream = null;
    int screenCount = 1;
    private boolean autoUpdate = true;
    private boolean guiFieldsEnabled = true;
    private int fieldMode = 0;
    private boolean debugEnabled = true;
    private String hostName = "";
    ArrayList buttonList;
    ArrayList changedFields;
    ArrayList pendingFields;
    private boolean smartMenuPending = false;
    private int bufferState = 99999;
    private int apiCallCount = 0;

    private void sendReformattedText(ECLPS source, ArrayList ef, char[] chars, char[] raw, char[] extra, int curpos, int startpos, boolean cond) {
        int rx = device.getTerminalHeight(),
                cx = device.getTerminalWidth();
        StringBuffer buff = new StringBuffer(0),
                buff2 = new StringBuffer(0);
        int y1 = -1, y2 = -1, len = 0;
        blankRun = 0;
        blankRunTotal = 0;
        try {
            // While updates are not accepted, only a dirty reformatted screen is redrawn.
            if (acceptUpdates == false) {
                if (currentField.isDirty() == false) {
                    return;
                }
            }
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            int diff = 0;

            for (int y = 0; y < rx; y++) {
                for (int x = 0; x < cx; x++) {
                    if (y1 < 0) {
                        y1 = y;
                    }

                    if (y != y2) {
                        if (buff2.length() > 0) {
                            // Text is sent in chunks of fewer than 450 characters.
                            if ((buff.length() - len) + buff2.length() - blankRunTotal < 450) {
                                buff.append(buff2);
                                // len adds up the blankRunTotal of rows already in buff, so
                                // buff.length() - len is the size checked against the limit.
                                len += blankRunTotal;
                            } else {
                                // The held row does not fit. Send what is buffered, reset the
                                // attribute state, and step diff and y back one row so the held
                                // row is formatted again from its first column into an empty
                                // chunk.
                                session.writeText(0, y1, buff.toString(), 1, 0, 0, 3);
                                buff.setLength(0);
                                len = 0;
                                attrCode = '\200';
                                defaultChar2 = '\200';
                                dirtyFlag = false;
                                graphicsChanged = false;
                                diff -= cx;
                                y--;
                                y1 = -1;
                            }
                            buff2.setLength(0);
                            blankRunTotal = 0;
                        }
                        y2 = y;

                    } // end if (y != y2)

                    buff2.append(formatReformattedChar(source, ef, chars, raw, extra, diff + x));

                } // end inner for(x = 0;...)
                diff += cx;
            } // end for (int y...)

            if (buff2.length() > 0) {
                if ((buff.length() - len) + buff2.length() + blankRunTotal < 450) {
                    buff.append(buff2);
                } else {
                    session.writeText(0, y1, buff.toString(), 1, 0, 0, 3);
                    buff.setLength(0);
                    attrCode = '\200';
                    defaultChar2 = '\200';
                    dirtyFlag = false;
                    graphicsChanged = false;
                    // Only the last row was held back, so after the flush it is formatted again
                    // from its first cell. With rx = 24 and cx = 80, diff is 1920 here, so ii
                    // starts at 1840 and y1 becomes row 23.
                    int ii = diff - cx;
                    y1 = rx - 1;
                    int lastRow = y1;
                    for (int k = 0; k < cx; k++, ii++) {
                        buff.append(formatReformattedChar(source, ef, chars, raw, extra, ii));
                    }
                }
            }

            if (buff.length() > 0) {
                setCursorAttributes(curpos, startpos, source.getShowCursor());
                // Without cond, the message row, column and width are sent only while the
                // reformatted screen is dirty or has input fields.
                if (cond) {
                    session.writeText(0, y1, buff.toString(), 1, 0, 0, 3);
                } else if (currentField.isDirty() != true && currentField.getInputFields().size() == 0) {
                    session.writeText(0, y1, buff.toString(), 1, 0, 0, 3);
                } else {
                    session.writeText(0, y1, buff.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TermLink Exception in sendReformattedTelnetTextToDevice: " + e);
        }
    }

    /**
     * Sends the single host position ii to the device. When that is all that changed, it only
     * updates GUI fields or the cursor.
     */
    private void sendScreenCharacter(ECLPS source, ECLFieldList eclfielelist, int x, int y, int ii, char[] chars, char[] raw, char[] extra, char[] attrs, int CursorRow, int CursorCol, int cursorPos) {
        try {
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            int rx = device.getTerminalHeight(),
                    cx = device.getTerminalWidth();
            logger.send_to_log("sendScreenCharacterToDevice: running...");
            // A recognized screen either takes the reformatted path or, if it no longer matches,
            // produces no update at all.
            if (isBlinking()) {
                screenRecognizer.updateVariable(source, ii, logger, hostTextPlane);
                if (hasReformattedFields()) {
                    reformatScreenFromHostEvent(source, ii, ii, chars, cursorPos);
                    return;
                } else if (screenRecognizer.matchesScreen(logger) == false) {
                    logger.send_to_log("sendScreenCharacterToDevice: Recognized screen not shown.");
                    return;
                }
            }

            boolean flag1 = false, flag2 = false;
            if (session.isGuiEnabled() && changedFields.size() > 0) {
                for (int j = 0; j < changedFields.size(); j++) {
                    DeviceSession.ScreenField g = (DeviceSession.ScreenField) changedFields.get(j);
                    // The range is inclusive at both ends, so a field at 10 with length 5 matches
                    // ii from 10 through 15.
                    if (ii >= g.getStartPos() && ii <= g.getStartPos() + g.getLength()) {
                        // For non-VT terminals the field start is used one lower as an index into
                        // chars. For VT the start is used as is and cursorPos is lowered by one,
                        // and that lowered value holds for every later field and check in this
                        // method.
                        String s = new String(chars, g.getStartPos() - 1, g.getLength());
                        if (terminalType.startsWith("VT")) {
                            s = new String(chars, g.getStartPos(), g.getLength());
                            cursorPos--;
                        }
                        g.setText(s);
                        int l = 0;
                        // The offset counts from the field start: with cursorPos 11 and start 10
                        // it is 2. A cursor outside the field gives 0.
                        if (cursorPos + 1 >= g.getStartPos() && cursorPos + 1 <= g.getStartPos() + g.getLength()) {
                            l = ((cursorPos + 1) - g.getStartPos());
                        }
                        g.setCursorOffset(l);
                        session.updateField(g);
                        flag2 = l > 0;
                        flag1 = true;
                    } else if (g.getCursorOffset() > 0) {
                        g.setCursorOffset(0);
                        session.updateField(g);
                    } else if (cursorPos + 1 >= g.getStartPos() && cursorPos + 1 <= g.getStartPos() + g.getLength()) {
                        int k = (cursorPos + 1) - g.getStartPos();
                        if (terminalType.startsWith("VT")) {
                            k--;
                        }
                        g.setCursorOffset(k);
                        session.updateField(g);
                        flag2 = k > 0;
                    }
                }

                // The changed field already shows its text and the cursor inside it, so nothing
                // else is drawn.
                if (flag1 && flag2) {
                    return;
                }
            }

            try {
                // x1 holds the row and y1 the column. On an ECL error both become -1, which fails
                // the window check below.
                x1 = source.ConvertPosToRow(ii);
                y1 = source.ConvertPosToCol(ii);
            } catch (ECLErr exception) {
                logger.system_out_write("TermLink PSEvents ECL Error in sendScreenCharacterToDevice: " + exception.GetMsgText());
                x1 = -1;
                y1 = -1;
            }
            x2 = x1 - getStartRow();
            y2 = y1 - getStartCol();
            // Positions outside the device window only move the cursor, and not even that when the
            // cursor sits in a GUI field or has not moved.
            if (x2 < 1 || x2 > rx || y2 < 1 || y2 > cx) {
                if (flag2 || lastCursorPos == cursorPos) {
                    return;
                }
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.updateCursor(getMessageRow(), getMessageCol(), getMessageWidth());
                return;
            }
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
            if (flag1 == false) {
                // ii is 1-based here, so the arrays are indexed at ii - 1. writeText takes the
                // column and then the row, both 0-based on the device.
                char[] ac = classifyChar(eclfielelist, chars, raw, extra, attrs, ii - 1, y2 == 1, y2 == cx, y2 <= getCols());
                String s1 = new String(ac);
                session.writeText(y2 - 1, x2 - 1, s1, 1, getMessageRow(), getMessageCol(), getMessageWidth());
                return;
            } else if (flag2 || lastCursorPos == cursorPos + 1) {
                return;
            }
            setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
            session.updateCursor(getMessageRow(), getMessageCol(), getMessageWidth());
        } catch (Exception exception1) {
            logger.system_out_write("TermLink Exception in sendScreenCharacterToDevice: " + exception1);
        }
    }

    /**
     * Sends host positions from getPageStart(ii) up to one row width past getPageStart(cc) to the
     * device in chunks. It then refreshes the GUI tap spots and fields for the host rows touched.
     */
    private void sendScreenLines(ECLPS source, ECLFieldList eclfielelist, int x, int y, int ii, int cc, char[] chars,
                                 char[] raw, char[] extra, char[] attrs, int CursorRow, int CursorCol, int cursorPos) {
        try {
            int firstRow = -1, y3 = 0;
            int rx = device.getTerminalHeight(),
                    cx = device.getTerminalWidth();
            int cols = getCols();
            StringBuffer buff = new StringBuffer(0),
                    buff2 = new StringBuffer(0);
            int lastRow = -1;
            // Taken before recognition runs, so the check below can see a currentField that
            // recognition cleared.
            boolean cond = currentField != null;
            blankRun = 0;
            blankRunTotal = 0;
            int len = 0;
            reformatSent = false;

            logger.send_to_log("sendScreenLinesToDevice: running...");

            if (isBlinking()) {
                boolean isAllowed = isApiAllowed();
                if (isAllowed) {
                    boolean flag1 = processRecognition(source, chars, false, ii);
                    if (flag1 && !screenRecognizer.matchesScreen(logger) && !hasReformattedFields()) {
                        logger.send_to_log("sendScreenLinesToDevice: Recognized screen not shown.");
                        return;
                    }
                    logger.send_to_log("sendScreenLinesToDevice: Setting Screen Recognition to false.");
                    setDoScreenRecognition(false);
                }
                if (hasReformattedFields()) {
                    if (reformatSent) {
                        logger.send_to_log("sendScreenLinesToDevice: Reformatted Screen has already been sent to the device.");
                        return;
                    } else {
                        reformatScreenFromHostEvent(source, ii, cc, chars, cursorPos);
                        return;
                    }
                }
            }

            if (cond && (currentField == null)) {
                // Leaving a reformatted screen: resend the whole screen instead of only the changed lines.
                logger.send_to_log("sendEntireScreenToDevice: Forcing full screen update on transition from reformatted screen.");

                sendEntireScreenToDevice(source, eclfielelist, chars, raw, extra, attrs, CursorRow, CursorCol);
                return;
            }
            int startPos = getPageStart(ii);
            int endPos = getPageStart(cc) + getCols();
            fieldsDirty = false;
            attrCode = '\200';
            defaultChar2 = '\200';
            dirtyFlag = false;
            graphicsChanged = false;
            int startbyte = 0;
            boolean w_drawn = false;
            int firstLine = 0, lastLine = 0;
            // pos is 0-based, while ConvertPosToRow and ConvertPosToCol take pos + 1.
            for (int pos = startPos; pos < endPos; pos++) {
                int x2, y2;
                try {
                    x2 = source.ConvertPosToRow(pos + 1);
                    y2 = source.ConvertPosToCol(pos + 1);
                } catch (ECLErr exception) {
                    logger.system_out_write("TermLink PSEvents ECL Error in sendScreenLinesToDevice: " + exception.GetMsgText());
                    x2 = -1;
                    y2 = -1;
                }
                // firstLine and lastLine are host rows, not device rows. They select which GUI
                // elements are replaced below.
                if (firstLine == 0) {
                    firstLine = x2;
                }
                lastLine = x2;
                int x3 = x2 - getStartRow();
                y3 = y2 - getStartCol();
                // Rows only grow with pos, so once past the device bottom nothing later can be
                // shown.
                if (x3 > rx) {
                    break;
                }
                if (x3 < 1 || x3 > rx || y3 < 1 || y3 > cx) {
                    continue;
                }
                if (firstRow < 0) {
                    firstRow = x3;
                    startbyte = pos;
                }
                if (x3 != lastRow) {
                    if (buff.length() > 0) {
                        // When the device is wider than the host, each finished row is padded with
                        // cx - cols filler cells. A 132-column device on an 80-column host adds
                        // 52.
                        if (cx > cols && y2 == 1) {
                            for (int i1 = cols; i1 < cx; i1++) {
                                buff.append(classifyChar(eclfielelist,
                                        chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                            }
                        }
                        // Text is sent in chunks of fewer than 450 characters.
                        if (buff2.length() - len + buff.length() - blankRunTotal < 450) {
                            buff2.append(buff);
                            len += blankRunTotal;
                        } else {
                            session.writeText(0, firstRow - 1, buff2.toString(), 1, 0, 0, 3);
                            w_drawn = true;
                            buff2.setLength(0);
                            len = 0;
                            attrCode = '\200';
                            defaultChar2 = '\200';
                            dirtyFlag = false;
                            graphicsChanged = false;
                            // The held row did not fit. After the flush, pos steps back one host
                            // row so the row is classified again with the reset state.
                            pos -= getCols();
                            firstRow = -1;
                        }
                        buff.setLength(0);
                        blankRunTotal = 0;
                    }
                    lastRow = x3;
                    startbyte = pos;
                }
                buff.append(classifyChar(eclfielelist, chars, raw, extra, attrs,
                        pos, y3 == 1, y3 == cx, true));
            }

            if (buff.length() > 0) {
                if (cx > cols) {
                    for (int ii1 = cols; ii1 < cx; ii1++) {
                        buff.append(classifyChar(eclfielelist,
                                chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                    }
                }
                // If the last row does not fit, buff2 is flushed and the last row is classified
                // again from startbyte.
                if ((buff2.length() - len) + buff.length() - blankRunTotal >= 450) {
                    session.writeText(0, firstRow - 1, buff2.toString(), 1, 0, 0, 3);
                    w_drawn = true;
                    buff2.setLength(0);
                    attrCode = '\200';
                    defaultChar2 = '\200';
                    dirtyFlag = false;
                    graphicsChanged = false;
                    firstRow = lastRow;
                    for (int pos = startbyte; pos < endPos; pos++) {
                        int x2, y2;
                        try {
                            x2 = source.ConvertPosToRow(pos + 1);
                            y2 = source.ConvertPosToCol(pos + 1);
                        } catch (ECLErr exception1) {
                            logger.system_out_write("TermLink PSEvents ECL Error in sendScreenLinesToDevice: " + exception1.GetMsgText());
                            x2 = -1;
                            y2 = -1;
                        }
                        int x3 = x2 - getStartRow();
                        y3 = y2 - getStartCol();
                        if (x3 > rx) {
                            break;
                        }
                        if (x3 >= 1 && x3 <= rx && y3 >= 1 && y3 <= cx) {
                            buff2.append(classifyChar(eclfielelist,
                                    chars, raw, extra, attrs, pos, y3 == 1, y3 == cx, y3 <= cols));
                        }
                    }
                    if (cx > cols) {
                        for (int ii1 = cols + 1; ii1 < cx; ii1++) {
                            buff2.append(classifyChar(eclfielelist,
                                    chars, raw, extra, attrs, 0, y3 == 1, y3 == cx, false));
                        }
                    }
                } else {
                    buff2 = buff2.append(buff);
                }
            }
            if (buff2.length() > 0) {
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.writeText(0, firstRow - 1, buff2.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
                w_drawn = true;
            }
            // The cursor is moved only when no text went out and the cursor position changed.
            if (w_drawn == false && lastCursorPos != cursorPos) {
                setCursorAttributes(CursorRow, CursorCol, source.getShowCursor());
                session.updateCursor(getMessageRow(), getMessageCol(), getMessageWidth());
            }
            if (session.hasBackgroundUpdate()) {
                session.sendCommand(true, 100, 1, 0L, "[update_background]", session.getBackground());
            }
            if (session.isLoggedIn()) {
                // The SLADMIN user gets no GUI tap spot or field processing.
                if (session.getUserId().equals("SLADMIN")) {
                    return;
                }
            }

            if (session.isGuiEnabled()) {
                ArrayList g = new ArrayList();
                ArrayList g2 = new ArrayList();
                if (autoUpdate == true && buttonList.size() > 0) {
                    int i2 = 0;
                    // The loop walks backwards so remove does not skip the element after a removed
                    // one.
                    for (i2 = buttonList.size() - 1; i2 >= 0; i2--) {
                        DeviceSession.TapSpot tapspot = (DeviceSession.TapSpot) buttonList.get(i2);
                        if (tapspot.getRow() >= firstLine && tapspot.getRow() <= lastLine) {
                            buttonList.remove(i2);
                            g.add(tapspot);
                        }
                    }
                }

                if ((guiFieldsEnabled == true || fieldMode > 0) && changedFields.size() > 0) {
                    int i2 = 0;
                    for (i2 = changedFields.size() - 1; i2 >= 0; i2--) {
                        DeviceSession.ScreenField screenField = (DeviceSession.ScreenField) changedFields.get(i2);
                        if (screenField.getRow() >= firstLine && screenField.getRow() <= lastLine) {
                            changedFields.remove(i2);
                            g2.add(screenField);
                        } else if (terminalType.equals("5250") && session.getFieldMap().getFieldAt(screenField.getStartPos() - 1) == null) {
                            changedFields.remove(i2);
                            g2.add(screenField);
                        }
                    }
                }

                if (g.size() > 0 || g2.size() > 0) {

                    session.removeGuiElements(g2, g, null, null, null);
                }
                if (autoUpdate == true) {
                    processGUITapSpots2(firstLine, lastLine, chars, eclfielelist, getStartRow(), getStartCol(), rx, cx, getEmulationType(), cols);
                }
                if (terminalType.equals("5250") || terminalType.equals("3270")) {
                    if (guiFieldsEnabled == true) {
                        processGuiFields5250(firstLine, lastLine, eclfielelist, chars, getStartRow(), getStartCol(), rx, cx, getEmulationType(), cols, cursorPos);
                    }
                } else if (fieldMode > 0) {
                    processGuiFieldsVT(firstLine, lastLine, chars, raw, getStartRow(), getStartCol(), rx, cx, getEmulationType(), cols, cursorPos);
                }
                // The SmartMenu request stays pending until a screen with buttons arrives. Only
                // then is host API 29 run and the flag cleared.
                if (smartMenuPending == true) {
                    if (buttonList.size() > 0) {
                        logger.send_to_log("sendScreenLinesToDevice: Processing pending Show SmartMenu Host API");
                        session.runHostApi("29");
                        smartMenuPending = false;
                        return;
                    } else {
                        logger.send_to_log("sendScreenLinesToDevice: Pending Show SmartMenu Host API is skipped because there are no graphical buttons on this screen.");
                        return;
                    }
                }
            }
            return;
        } catch (Exception exception2) {
            logger.system_out_write("TermLink Exception in sendScreenLinesToDevice: " + exception2);
        }
    }

    public void setRecognized(boolean flag) {
        recognized = flag;
    }

    public void setScreenCount(int queued) {
        screenCount = queued;
    }

    public void setRecognitionEnabled(boolean pages) {
        recognitionEnabled = pages;
    }

    public void setHostApiFlag(String RequestTag) {
        hostApiFlag = RequestTag;
    }

    public void setHostApiMode(String HostAction) {
        hostApiMode = HostAction;
    }

    protected void setCurrentField(ScreenRecognizer2.ScreenReformat currentField) {
        this.currentField = currentField;
    }

    /**
     * Derives the attribute flags for cursor position curpos, which is 1-based, so the arrays are
     * indexed at curpos - 1.
     */
    private void updateFieldState(ECLFieldList ecls, char[] chars, char[] raw, int curpos, boolean query) {
        ECLField fl = fieldAtPosition(ecls, curpos);
        // No field at the cursor counts as protected, with every other flag off.
        if (fl == null) {

            setProtectedField(true);
            setNumericField(false);
            setAtFieldStart(false);
            setHidden(false);
            setHighIntensity(false);
        } else {

            setProtectedField(fl.isProtected());
            setNumericField(fl.isNumeric());
            setAtFieldStart(fl.GetStart() == curpos);

            boolean hidden = (fl.getAttribute() & 0x40) == 0x40;
            int lastKind = getLastKind();

            // Kind 0 never hides and 8 follows the field's high intensity. Kind 9 tests bit 0x10
            // of the character unless the field attribute has bit 0x40, and any other value hides
            // when the raw character equals it.
            switch (lastKind) {
                default:
                    setHidden((raw[curpos - 1] == lastKind));
                    break;
                case 0:
                    setHidden(false);
                    break;
                case 8:
                    setHidden(fl.IsHighIntensity());
                    break;
                case 9:
                    setHidden(((byte) chars[curpos - 1] & 0x10) == 0x10 && !hidden);
                    break;
            }

            int messageState = getMessageState();
            // Same selection as for hidden, but kind 9 skips the field attribute test.
            switch (messageState) {
                default:
                    setHighIntensity((raw[curpos - 1] == messageState));
                    break;
                case 0:
                    setHighIntensity(false);
                    break;
                case 8:
                    setHighIntensity(fl.IsHighIntensity());
                    break;
                case 9:
                    setHighIntensity(((byte) chars[curpos - 1] & 0x10) == 0x10);
                    break;
            }
        }

        if ((device.isDebugOia())) {
            refreshOiaCursor(query);
        }
    }

    private void setAtFieldStart(boolean flag) {
        atFieldStart = flag;
    }

    public void setHighIntensity(boolean flag) {
        highIntensity = flag;
    }

    private void setNumericField(boolean flag) {
        numericField = flag;
    }

    private void setProtectedField(boolean flag) {
        protectedField = flag;
    }

    public void setHidden(boolean flag) {
        hidden = flag;
    }

    protected void setVtScreen(DSVT Vt) {
        dataStream = Vt;
    }

    private void setCursorVisible(boolean flag) {
        cursorVisible = flag;
    }

    protected void setQueued(boolean flag) {
        queued = flag;
    }

    public void setDoScreenRecognition(boolean dorecognition) {
        logger.send_to_log("setDoScreenRecognition: Setting to " + dorecognition);
        doScreenRecognition = dorecognition;
    }

    /**
     * Only ever turns Enhanced RLE on, and false leaves it as it is. The log line appears only on
     * the first switch.
     */
    public void setEnhancedRle(boolean rle) {
        if (rle == true) {
            if (!enhancedRle) {
                logger.send_to_log("TermLink session is now configured for Enhanced RLE support.");
            }
            enhancedRle = true;
        }
    }

    private void setTextMode(boolean flag) {
        textMode = flag;
    }

    public void setHostApiAvailable(boolean flag) {
        hostApiAvailable = flag;
    }

    /**
     * Sets autoUpdate, which decides whether sendScreenLines replaces tap spots.
     */
    protected void setSendFields(boolean flag) {
        autoUpdate = flag;
    }

    /**
     * Sets guiFieldsEnabled, which decides whether 5250 and 3270 GUI fields are processed.
     */
    protected void setSendLines(boolean onlyIfNewContent) {
        guiFieldsEnabled = onlyIfNewContent;
    }

    /**
     * A fieldMode above 0 enables VT GUI field processing and removal of changed fields.
     */
    protected void setPendingLines(int mode) {
        fieldMode = mode;
    }

    protected void setHostName(String HostName) {
        hostName = HostName;
    }

    protected void setSendAll(boolean checkTimeout) {
        debugEnabled = checkTimeout;
    }

    private void setScreenIndex(int queued) {
        screenIndex = queued;
    }

    protected void setFillChar(char separator) {
        fillChar = separator;
    }

    public void setLongMode(boolean flag) {
        longMode = flag;
    }

    /**
     * Stores the 0-based position of the given row and column. ECLPS positions start at 1, so row
     * 2, column 1 on an 80-column screen gives 81, stored as 80. A non-positive result keeps the
     * previous value, and an error resets it to 1.
     */
    public void setHostApiLocation(int location, int separator) {
        try {
            int pos = eclPs.ConvertRowColToPos(location, separator);
            if (pos > 0) {
                hostApiLocation = pos - 1;
            }
        } catch (Exception exception) {
            logger.system_out_write("TermLink PSEvents setHostAPILocation() could not ConvertRowColToPos(" + location + ", " + separator + ")");
            hostApiLocation = 1;
        }
    }

    /**
     * Integer.decode accepts decimal, 0x, # and leading-0 octal forms, so "126", "0x7E" and "#7E"
     * all give '~'. The result is narrowed to a char. Any parse failure, null included, falls back
     * to '~'.
     */
    public void setHostApiSeparator(String int1) {
        try {
            hostApiSeparator = (char) Integer.decode(int1).intValue();
        } catch (Exception exception) {
            logger.system_out_write("TermLink PSEvents setHostAPISeparator() could not Integer.decode(" + int1 + ")");
            hostApiSeparator = '~';
        }
    }

    public void setHostApiList(ArrayList hostApiList) {
        this.hostApiList = hostApiList;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void setInputIndex(int startbyte) {
        inputIndex = startbyte;
    }

    private void setFieldLength(int endbyte) {
        fieldLength = endbyte;
    }

    private void setFieldStart(int fieldStart) {
        this.fieldStart = fieldStart;
    }

    public void setMessageText(String message) {
        this.messageText = message;
    }

    private void setScreenFlag(boolean flag) {
        screenFlag = flag;
    }

    /**
     * Negative counts are clamped to 0.
     */
    private void setScrollLimit(int scrollCount) {
        if (scrollCount < 0) {
            scrollCount = 0;
        }
        scrollLimit = scrollCount;
    }

    /**
     * Negative offsets are clamped to 0.
     */
    private void setScrollOffset(int scrollTimeout) {
        if (scrollTimeout < 0) {
            scrollTimeout = 0;
        }
        scrollOffset = scrollTimeout;
    }

    private void setLastKeyIndex(int lastKeyIndex) {
        this.lastKeyIndex = lastKeyIndex;
    }

    protected void setOiaListener(EclOiaStatusListener oiaListener) {
        this.oiaListener = oiaListener;
    }

    public void setHostApiEnabled(boolean flag) {
        hostApiEnabled = flag;
    }

    protected void setScreenChanged(boolean flag) {
        screenChanged = flag;
    }

    public void resetRequestCount() {
        requestCount = 0;
    }

    /**
     * Turning the redraw on sets bufferState to 1 and apiCallCount to getCols() times
     * getEmulationType(). Turning it off leaves both unchanged.
     */
    protected void setFullRedraw(boolean flag) {
        fullRedraw = flag;
        if (fullRedraw) {
            bufferState = 1;
            apiCallCount = getCols() * getEmulationType();
        }
    }

    public void setLimitCount(int limitTimeout) {
        limitCount = limitTimeout;
    }

    protected void setModeName(String flag) {
        modeName = flag;
    }

    /**
     * Combines the two values as high * 16 + low, so 3 and 10 give 58. Nothing changes if either
     * value is -1 or both are equal.
     */
    protected void buildHostKey(int low, int high) {
        if (low != -1 && high != -1 && low != high) {
            hostKey = (char) (high * 16 + low);
        }
    }

    /**
     * A VT-UTF8 terminal type keeps UTF-8 on whatever flag is.
     */
    public void setUtf8Enabled(boolean flag) {
        utf8Enabled = flag;
        setUtf8(terminalType.equals("VT-UTF8") || flag);
    }

    public void setAutoRefresh(boolean flag) {
        autoRefresh = flag;
    }

    protected void setRefreshEnabled(boolean flag) {
        refreshEnabled = flag;
    }

    private void setUtf8(boolean flag) {
        utf8 = flag;
    }

    /**
     * Stored 0-based, so row 1 becomes 0.
     */
    public void setPromptRow(int promptField) {
        promptRow = promptField - 1;
    }

    public void setSendPending(boolean flag) {
        this.sendPending = flag;
    }

    /**
     * Stored 0-based, so column 1 becomes 0.
     */
    public void setPromptCol(int promptPos) {
        promptCol = promptPos - 1;
    }

    private void setKeyIndex(int int1) {
        keyIndex = int1;
    }
}
