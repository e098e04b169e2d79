package com.midaro;
import com.taltelor.VTCL.VTCLErr;
import com.taltelor.VTCL.VTCLPS;
import com.taltelor.VTCL.VTCLScreenReco;
import com.taltelor.VTCL.event.VTCLPSEvent;
import com.taltelor.VTCL.event.VTCLPSListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Listens to presentation space events of a VTCL session, builds tap spots from the screen text
 * and matches the current screen against the screen recognizers.
 */
public final class ScreenRecognizer implements VTCLPSListener {
    private int sessionState;
    private TalteLorLogger logger;
    private DeviceSession session;
    private VTCLPS presentationSpace;
    private boolean forcedRecognition;
    private int lastCursorPos = 0;
    private int screenSize;
    private ArrayList fields;
    private ScreenRecognizer2 recognizer = new ScreenRecognizer2(this.logger, this);
    private boolean pendingUpdate = false;
    private boolean enabled = true;
    ArrayList lines;
    private int bufferScale = 99999;
    private int bufferSize = 0;
    protected void processTapSpots(int i_TapSpotStartRow, int i_TapSpotEndRow, char[] i_Screen, int i_Start, int i_Offset, int i_Count, int i_CharPerRow, int i_RowCount, int i_RowLength) {
try{
        String delimiters = session.getSettings().getTapSpots().getDelimiters();
        // A full reset only happens when the range runs from row 1 to getColumns(). This is the
        // same value that is compared with GetSizeRows() when the screen size changes.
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
        // Each row string starts i_RowLength chars after the previous one and keeps only
        // i_CharPerRow chars. For example, i_Start 2, i_RowLength 80 and i_Offset 1 give rowOffset
        // 161; with i_Count 3, the rows start at 161, 241 and 321 and submitEndPos is 401.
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
            // Rows are compared as 1-based screen rows. Rows outside the tap spot range, and blank
            // rows, produce no spots.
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
                    iTokenIndex = session.getSettings().getTapSpots().indexOf(tokenValue);
                    if (iTokenIndex >= 0) {
                        y = row + i_Start + 1;
                        int startRow = session.getSettings().getTapSpots().getStartRow(iTokenIndex);
                        int endRow = session.getSettings().getTapSpots().getEndRow(iTokenIndex);
                        // A start row and end row of 0 mean the tap spot applies on every row.
                        if ((startRow == 0 && endRow == 0) || (y >= startRow && y <= endRow)) {
                            String caption = session.getSettings().getTapSpots().getCaption(iTokenIndex);
                            if (caption.length() == 0) {
                                caption = tokenValue;
                            }
                            addTapSpot(rows[row], tokenValue, session.getSettings().getTapSpots().getAction(iTokenIndex), caption, rowOffset, submitEndPos, row, i_RowLength, i_Screen, delimiters, buttonList, false);
                        }
                    } else if (session.getSettings().isTapNumbersEnabled()) {
                        try {
                            // The parse is only a test. A token that is not an integer throws, and
                            // that token is skipped.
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
                for (int k = 0; k < session.getSettings().getTapSpots().size(); k++) {
                    int startRow = session.getSettings().getTapSpots().getStartRow(k);
                    int endRow = session.getSettings().getTapSpots().getEndRow(k);
                    if ((startRow == 0 && endRow == 0) || (y >= startRow && y <= endRow)) {
                        sTappableString = session.getSettings().getTapSpots().getText(k);
                        session.getSettings().getTapSpots().getAction(k);
                        if (sTappableString.startsWith("[regex]")) {
                            try {
                                // if caption exists, use caption's length as button length.
                                tokenValue = session.getSettings().getTapSpots().getCaption(k);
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
                                // "[caption " is 9 chars, so the shortest usable form, "[caption
                                // N]", is 11. "[caption S,L]" gives an offset S from the match end
                                // and a length L. "[caption L]" gives only the length. A parse
                                // failure leaves captionLength at 0 and the caption is skipped.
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
                                // Drops the 7-char "[regex]" prefix.
                                sTappableString = sTappableString.substring(7);
                                String sFoundString = rows[row];
                                Pattern regexPattern = Pattern.compile(sTappableString);
                                Matcher regexMatcher = regexPattern.matcher(sFoundString);

                                while (regexMatcher.find()) {
                                    sNewTapSpot = tokenValue;
                                    variableProcessNewSpot = session.getSettings().getTapSpots().getAction(k);
                                    // The pattern is matched again against only the matched text,
                                    // so that group references in the action resolve against this
                                    // match.
                                    Matcher actionMatcher = regexPattern.matcher(rows[row].substring(regexMatcher.start(), regexMatcher.end()));
                                    if (actionMatcher.find()) {
                                        variableProcessNewSpot = actionMatcher.replaceAll(variableProcessNewSpot);
                                    }
                                    int spotLength;
                                    // The caption comes from the screen only when a caption length
                                    // was given and no caption text is left after the prefixes.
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
                                        if (captionFrom + captionSize - 1 <= i_CharPerRow) {
                                            // For example, a match ending at 10 with offset 2 and
                                            // length 6 gives captionFrom 12 and takes the text
                                            // from 12 up to, but not including, 17. The spot is 6
                                            // wide.
                                            sNewTapSpot = sFoundString.substring(captionFrom, captionFrom + captionSize - 1).trim();
                                            spotLength = captionLength;
                                        } else {
                                            logger.send_to_log("EspLinkPSEvents processGUITapSpots() Caption end postion of "
                                                    + (captionFrom + captionSize - 1)
                                                    + " extends beyond the viewport width. Defaulting to viewport width.");
                                            sNewTapSpot = sFoundString.substring(captionFrom, i_CharPerRow).trim();
                                            // The spot width is clipped to the viewport. A match
                                            // starting at 75 with size 10 on an 80-column row
                                            // gives a width of 5.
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

                                    // Substitution order: recognizer variables first, then this
                                    // class's variables, then device and session values. The
                                    // encoding is applied last.
                                    sTappableString = session.encodeText(FieldTextFormatter.processSubstitutions(substituteVariables(recognizer.substituteVariables(sNewTapSpot)), session.getButtonNumeral().trim(), session.getDeviceName(), session.getDeviceId(), session.getUserName(), session.getSessionName(), session.getHostName(), logger, session.getSettings().getFormatOptions(), true));
                                    variableProcessNewSpot = FieldTextFormatter.processSubstitutions(substituteVariables(recognizer.substituteVariables(variableProcessNewSpot)), session.getButtonNumeral().trim(), session.getDeviceName(), session.getDeviceId(), session.getUserName(), session.getSessionName(), session.getHostName(), logger, session.getSettings().getFormatOptions(), true);
                                    // The rgb prefix is attached after substitution, so the color
                                    // tag itself is never substituted.
                                    addTapSpotNoDelimiters(spotLength, session.encodeText(variableProcessNewSpot), rgb + sTappableString, rowOffset, row, regexMatcher.start(), i_RowLength, i_Screen, buttonList);
                                }
                            } catch (Exception e) {
                                // This catch is inside the tap spot loop. A bad regex or an
                                // out-of-range caption only skips this entry, and the remaining
                                // entries are still processed.
                                logger.system_out_write("EspLinkPSEvents processGUITapSpots() Regex Exception: " + e);
                            }
                        } else {
                            // Searching again from offsetIndex + 1 finds every occurrence,
                            // including overlapping ones.
                            int offsetIndex = rows[row].indexOf(sTappableString);
                            while (offsetIndex >= 0) {
                                variableProcessNewSpot = session.getSettings().getTapSpots().getCaption(k);
                                // With no caption set, the matched text itself is used as the
                                // caption.
                                if (variableProcessNewSpot.length() == 0) {
                                    variableProcessNewSpot = sTappableString;
                                }
                                addTapSpotNoDelimiters(sTappableString.length(), session.getSettings().getTapSpots().getAction(k), variableProcessNewSpot, rowOffset, row, offsetIndex, i_RowLength, i_Screen, buttonList);
                                offsetIndex = rows[row].indexOf(sTappableString, offsetIndex + 1);
                            }
                        }
                    }
                }
            }
        }

        // If no buttons remain but there were some before, add an empty one.
        if (buttons.size() == 0 && lastButtonsSize > 0) {
            // Without this empty spot, buttonList would be empty and nothing would be sent. The
            // device would then keep the previous buttons.
            buttonList.add(session.createTapSpot(0, 0, 0, 0, "", "", 0));
        }

        // Send array to controller to update the device
        if (buttonList.size() > 0) {
            // The second argument is true for a partial row range and false when the whole list
            // was reset.
            session.addButtonSpotList(buttonList, !resetButtons);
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
            // Every occurrence in the row is checked. pos advances by one, so overlapping
            // occurrences are also found.
            while ((offsetIndex = rowText.indexOf(tokenValue, pos)) >= 0) {
                pos = offsetIndex + 1;

                // use built in spot recognition logic to find virtual start/end spots
                int col = tokenValue.length();
                // charPos indexes the full screen array, the same way the row strings were cut.
                int charPos = rowOffset + rowNumber * charPerRow + offsetIndex; // Get row starting position in char array. Then add offset.
                boolean leftEdgeFlag = (charPos == (rowNumber * charPerRow)); // Are we at the start of the line?
                boolean rightEdgeFlag = ((charPos + col - 1) == (rowNumber * charPerRow + charPerRow - 1)); // Is the token bumping up againt last column?
                if (!leftEdgeFlag) {
                    neighborCharLeft = charrs[charPos - 1]; // Character to the left of the active one
                }
                if (!rightEdgeFlag) {
                    neighborCharRight = charrs[charPos + col]; // Character to the right of the active one
                }

                // A token only counts when each side is either the row edge or a delimiter
                // character. This stops a match inside a longer word from becoming a spot.
                if ((leftEdgeFlag || delimiters.indexOf(neighborCharLeft) >= 0) && (rightEdgeFlag || delimiters.indexOf(neighborCharRight) >= 0)) {
                    boolean thisIsTapNum = true;
                    if (fieldList.size() > 0) {
                        for (int p = 0; p < fieldList.size(); p++) {
                            DeviceSession.ScreenField field = (DeviceSession.ScreenField) fieldList.get(p);
                            // The range check includes start + length, so the position just past a
                            // field's last character also disqualifies the spot.
                            if (charPos >= field.getStart() && charPos <= (field.getStart() + field.getLength())) {
                                thisIsTapNum = false; // Disqualify if found within an input field's range.
                                break;
                            }
                        }
                    }
                    if (thisIsTapNum && testDelimiters) {
                        int tNumber = Integer.parseInt(tokenValue);
                        int tMaxButton = session.getSettings().getMaxTapNumber();
                        thisIsTapNum = (tNumber <= tMaxButton);
                        if (thisIsTapNum) {
                            // A tap number is only accepted in column 2, that is, offsetIndex 1.
                            // It must also not exceed getMaxTapNumber().
                            thisIsTapNum = (offsetIndex + 1 >= 2 && offsetIndex + 1 <= 2); // If this is a TapNumber, it has to be in column 2.
                        }
                    }
                    if (thisIsTapNum) {
                        if (testDelimiters) {
                            // For a tap number, the configured action is replaced by a mouse click
                            // at the token's 1-based row and column.
                            tokenAction = "[mouse " + (rowNumber + 1) + "," + (offsetIndex + 1) + "]";
                        }
                        // "[hide]" blanks the token on screen instead of creating a spot.
                        // writeText takes a 0-based column and row.
                        if (tokenAction.equals("[hide]")) {
                            session.writeText(offsetIndex, rowNumber, StringUtil.repeat(' ', col), 1);
                        } else {
                            // "[button_row]" becomes the 1-based row of the spot.
                            tokenAction = tokenAction.replace("[button_row]", Integer.toString(rowNumber + 1));
                            DeviceSession.TapSpot newTapSpot = session.createTapSpot(offsetIndex + 1, rowNumber + 1, col, 1, variableProcessNewSpot, tokenAction, 0);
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
                    if (pos >= field.getStart() && pos <= (field.getStart() + field.getLength())) {
                        thisIsTapNum = false; // Disqualify if found within an input field's range.
                        break;
                    }
                }
            }

            if (thisIsTapNum) {
                if (tokenValue.equals("[hide]")) {
                    session.writeText(offsetIndex, row, StringUtil.repeat(' ', col), 1);
                } else {
                    tokenValue = tokenValue.replace("[button_row]", Integer.toString(row + 1));
                    DeviceSession.TapSpot newTapSpot = session.createTapSpot(offsetIndex + 1, row + 1, col, 1, variableProcessNewSpot, tokenValue, 0);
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
            // bufferScale and bufferSize hold the lowest start and highest end seen across events
            // since the last send. 99999 and 0 mark an empty range.
            int scale = bufferScale;
            int size = bufferSize;
            int offset = 1;

            // Reset the scaling range.
            bufferScale = 99999;
            bufferSize = 0;

            // Bounds checking.
            if (size < scale) {
                logger.send_to_log("EspLinkPSEvents: processScreenBufferUpdate() has no new PSEvents to send to the device since the last call.");
                return;
            }

            // Calculations
            int rows = size - scale + 1;
            int sLength = rows + offset;

            // Temp buffer.
            char[] chars = new char[sLength];

            // Memory Copy
            presentationSpace.GetScreen(chars, sLength, scale, rows, 1);
            int cursorRow = presentationSpace.GetCursorRow();
            int cursorCol = presentationSpace.GetCursorCol();

            // Loop to send these lines over to the controller.
            int spaces = 0;
            int excessSpaces = 0;
            final int BLANK_SPACE_COUNT_LIMIT = 2;
            final int CHAR_BLOCK_LIMIT = 450;

            StringBuffer sbMulti = new StringBuffer();
            int currRow = presentationSpace.ConvertPosToRow(scale);
            int currCol = presentationSpace.ConvertPosToCol(scale);
            // Loop thru the screen buffer, sending a block whenever it reaches the limit (not counting excess blanks).
            for (int x = 0; x < rows; x++) {
                // A block is sent once 450 characters have collected, not counting spaces beyond
                // two in a row. Long blank runs therefore do not trigger early sends.
                if (((sbMulti.length() - excessSpaces) + 1) >= CHAR_BLOCK_LIMIT) {
                    int sRow = currRow;
                    int sCol = currCol;
                    int eRow = cursorRow;
                    int eCol = cursorCol;

                    // Rows and columns are converted to 0-based. The fifth argument is 1 for an
                    // intermediate block and 0 for the final one at the end.
                    session.sendScreenBuffer(sRow - 1, sCol - 1, eRow - 1, eCol - 1, 1, sbMulti.toString());
                    sbMulti.setLength(0);

                    spaces = 0;
                    excessSpaces = 0;

                    // reset x by one. THis will cause the outermost loop to process this current char.
                    x--;
                    currRow = presentationSpace.ConvertPosToRow(scale);
                    currCol = presentationSpace.ConvertPosToCol(scale);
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
            session.sendScreenBuffer(sRow - 1, sCol - 1, eRow - 1, eCol - 1, 0, sbMulti.toString());
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in processScreenBufferUpdate: " + e);
        }
    }

    public void PSNotifyError(VTCLPS vtclps, VTCLErr err) {
        logger.system_out_write("VTACLPSNotifyError: " + err.GetMsgText());
    }

    public void PSNotifyEvent(VTCLPSEvent event) {
        // Locking the presentation space serializes event processing with other code that locks
        // the same object.
        synchronized (this.presentationSpace) {
            try {
                // Detect session ending states.
                if (!session.isSessionActive()) {
                    // Detect that there is no session to update. Abort.
                    return;
                }
                // A monitor session ends as soon as the owner's session is no longer connected.
                if (session.isMonitorSession() && !session.getController().getConnection().getOwner().getSession().isConnected()) {
                    // The monitored session is disconnected; end the share/monitor session.
                    logger.send_to_log("PSNotifyEvent: detected Disconnected Session, share/monitor session ending.");
                    session.endMonitorSession(true);
                    return;
                }

                // Start processing the event.
                setInReformat(true);
                logger.send_to_log("-------------------------------------------");
                logger.send_to_log("Processing presentation space update event.");
                // lastInputTime stays 0 while an event is processed and is set to the current time
                // when processing finishes.
                lastInputTime = 0;
                VTCLPS vtclps = event.GetPS();

                // Update the screen size if necessary.
                if (getColumns() != vtclps.GetSizeRows() || getLength() != vtclps.GetSizeCols()) {
                    // Rows
                    setRowsScrolled(vtclps.GetSizeRows());
                    // Columns
                    setColumnSpan(vtclps.GetSizeCols());

                    // Notify the controller of this change.
                    session.setScreenSize(getLength(), getColumns());
                    logger.send_to_log("PSNotifyEvent: New session screen size = " + getLength() + "x" + getColumns());
                }

                // Screen Indicies range from 1 to [screenSize].
                screenSize = getLength() * getColumns();
                int cursorRow = vtclps.GetCursorRow();
                int cursorCol = vtclps.GetCursorCol();
                int cursorPos = vtclps.GetCursorPos();

                // Screen positions run from 1 to screenSize, so each buffer gets one extra
                // element.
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
                // When echo is off, colorData stays all zero.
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

                // An end beyond the screen is logged and clamped to screenSize.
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

                // All three branches make the same call and differ only in the log message.
                if (start == end || end < start) {
                    // Single char update or cursor reposition, uses same logic. Or no update detected.
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for single character or cursor reposition");
                    displayCurrentScreen3(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
                } else if (start == 1 && end == screenSize) {
                    // Full screen update
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for full screen update");
                    displayCurrentScreen3(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
                } else {
                    // Partial screen update
                    logger.send_to_log("PSNotifyEvent: Calling displayCurrentScreen() for partial screen update");
                    displayCurrentScreen3(vtclps, start, end, charData, flagData, extData, colorData, cursorRow, cursorCol, cursorPos);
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

    private char nullChar = (char) 255;
    private long lastInputTime = 0;
    private boolean dirtyFlag = false;
    private boolean screenChanged = false;
    private int autoResponseCount = 0;

    ArrayList buttons;
    ArrayList fieldList;
    private ScreenRecognizer2.Reformatter activeField = null;
    private ScreenRecognizer2.Reformatter.ScreenRefresh activeField2;

    protected void forwardToReformatter(VTCLPS p_ps) {
        if (activeField != null) {
            activeField.reformat(p_ps, screenSize, this);
        }
    }

    protected void processForcedRecognition(boolean screenEmulator) {
        logger.send_to_log("recognitionForcedEvent: Processing Forced Recognition Event...");
        try {
            // Forced recognition only acts in read-only mode.
            if (isReadOnly()) {
                int start = 1;
                int end = (getLength() * getColumns());

                // Copy the array of characters.
                char[] charData = new char[end + 1];
                presentationSpace.GetScreen(charData, end, start);

                // The method returns if a recognized screen matches and has an active field, or if
                // it is recognized but not matched. In every other case, recognition is turned
                // off.
                if (recognizeScreen(presentationSpace, charData, true, 1)) {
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

    private int counterAe = 0;

    private ScreenRecognizer2 matchScreen(VTCLPS vtsession, int screenSize) {
        try {
            VTCLScreenReco screenRecognizer = new VTCLScreenReco(vtsession);

            if (fields.size() > 0) {
                for (int p = 0; p < fields.size(); p++) {
                    ScreenRecognizer2 aeRecognizer = (ScreenRecognizer2) fields.get(p);

                    // Only recognizers in repeat mode are tried, in list order, and the first full
                    // match wins.
                    if (aeRecognizer.isRepeatMode()) {
                        boolean match = screenRecognizer.IsMatch(vtsession, aeRecognizer.getScreenDescriptor());
                        // A start count of 0 drops the cursor condition. Otherwise the cursor must
                        // be on that row, with its column between getIndex() and getOffset()
                        // inclusive.
                        boolean start = match && (aeRecognizer.getStartCount() == 0 || (vtsession.GetCursorRow() == aeRecognizer.getStartCount() && (vtsession.GetCursorCol() >= aeRecognizer.getIndex() && vtsession.GetCursorCol() <= aeRecognizer.getOffset())));
                        // A length of zero means no screen size limit is defined.
                        boolean length = start && ((aeRecognizer.getLength() == 0) || (aeRecognizer.getLength() == screenSize));

                        if (match && start && length) {
                            aeRecognizer.resetRepeatMode();
                            // The count is stored as the 1-based position of the matched
                            // recognizer.
                            autoResponseCount = p + 1;

                            return aeRecognizer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.system_out_write("TalteLorVTACLPSEvents Exception in recognitionMatchScreens: " + e);
        }
        // Returns null when nothing matches or an exception was logged.
        return null;
    }

}
