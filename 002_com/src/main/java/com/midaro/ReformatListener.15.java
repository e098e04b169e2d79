package com.midaro;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * This class implements the ECLPSListener interface which allows it to receive
 * events triggered by changes on the host, and reformats the host screen for
 * the device session it is paired with.
 *
 ******************************************************************************/
public final class ReformatListener implements ECLPSListener {

    private DeviceSession session = null;
    private boolean dirtyFlag = false;
    private boolean graphicsChanged = false;
    private boolean busy = false;
    private boolean sessionTerminated = false;
    private boolean cursorRowOut = false;
    private boolean cursorVisible = false;
    private boolean stayCurrentScreen = false;
    private boolean fieldsDirty;
    /**
     * Starts true, so the first screen deletes and rebuilds every GUI object on the device.
     */
    private boolean acceptUpdates = true;
    private boolean enabled = false;
    private boolean cursorMoved = false;
    private boolean smartMenuPending = false;
    private int screenSize;
    private int charStride;
    private String terminalType = "";
    private int retryCount = 0;
    private String messageText = "";
    private char fillChar = ' ';
    private char attrCode = 128;
    private char defaultChar2 = 128;
    private ScreenRecognizer2 screenRecognizer = new ScreenRecognizer2(this.logger, this);
    private ScreenRecognizer2.ScreenReformat currentField = null;
    private EspLinkDevice alarmConfig = null;
    private TalteLorLogger logger = null;
    /**
     * This is the size of the read buffer and the most bytes passed to each fileWrite call during
     * an image upload.
     */
    private static int bufferSize = 450;
    private ScreenRecognizer2.ScreenReformat.ScreenRefresh currentEntry = null;

    /**
     * These lists mirror the GUI objects already sent to the device and are used to send only
     * changes. All five are emptied together on a full rebuild.
     */
    ArrayList buttonList;
    ArrayList changedFields;
    ArrayList colorList;
    ArrayList fieldItems;
    ArrayList pendingFields;

    private void sendLineToDevice(final ECLPS hll, final int row, final ArrayList templates, char[] chars,
                                  final char[] attribs, final char[] colors, final int offset, final int endOffset) {
        /************************************************************
         * Sends one reformatted line to the device, followed by any GUI
         * input field on that line whose cursor position or value changed.
         *
         ************************************************************/
        try {
            final int cols = alarmConfig.getTerminalWidth();
            final StringBuffer buf = new StringBuffer();
            logger.send_to_log("sendReformattedLineToDevice: running...");
            if (sessionTerminated) {
                logger.send_to_log("sendReformattedLineToDevice: Session has been terminated.");
                return;
            }
            DeviceSession.ScreenField selectedField = null;
            String currentValue = "";
            // These are reset before the row's characters are read, so each call starts from the
            // same values.
            fieldsDirty = false;
            attrCode = (char) 0x80;
            defaultChar2 = (char) 0x80;
            dirtyFlag = false;
            graphicsChanged = false;
            // Rows are 1-based. With 80 columns, row 3 starts at offset 160 and covers offsets 160
            // to 239.
            final int delta = (row - 1) * cols;
            for (int loop3 = 0; loop3 < cols; loop3++) {
                final char charValue = getReformattedScreenCharacter(hll, templates, chars, attribs, colors, delta + loop3);
                buf.append(charValue);
            }
            // The line is empty only when the terminal width is zero or less.
            if (buf.length() > 0) {
                setCursorAttributes(offset, endOffset, hll.getShowCursor());
                session.sendScreenLine(0, row - 1, buf.toString(), 1, getMessageRow(), getMessageCol(), getMessageWidth());
            }
            if (currentField.getInputFields().size() > 0) {
                for (int loop4 = 0; loop4 < currentField.getInputFields().size(); loop4++) {
                    final ScreenRecognizer2.ScreenReformat.ScreenInputField ip =
                            (ScreenRecognizer2.ScreenReformat.ScreenInputField) currentField
                                    .getInputFields().get(loop4);
                    // A field is kept when its offset falls from delta to delta + cols, with both
                    // ends included.
                    if (ip == null || !ip.isVisible() || ip.getOffset() < delta || ip.getOffset() > delta + cols) {
                        continue;
                    }
                    selectedField = findFieldByStart(ip.getPosition());
                    if (selectedField == null) {
                        continue;
                    }
                    final int screenCursor = currentField.getCursorPos();
                    int cursorPos = 0;
                    final int selectedFieldLen = ip.getLength();
                    // The cursor position is 1-based within the field, and 0 means the cursor is
                    // outside it. For a field at offset 160 with the cursor at 163, this gives 4.
                    // A cursor just past the end gives length + 1.
                    if (screenCursor >= ip.getOffset() && screenCursor <= ip.getOffset() + selectedFieldLen) {
                        cursorPos = screenCursor - ip.getOffset() + 1;
                    }
                    // Read the value before the loop below blanks it, or it would always be
                    // spaces.
                    currentValue = new String(currentField.getScreenChars(), ip.getOffset(), selectedFieldLen);
                    // blank the field out of the reformatted screen text
                    for (int loop5 = 0; loop5 < selectedFieldLen; loop5++) {
                        // The row text was already sent above, so this blanking only affects later
                        // reads of the same screen characters.
                        currentField.setScreenChar(' ', ip.getOffset() + loop5);
                    }
                    // The device field is changed in place and sent only when the cursor position
                    // or value differs.
                    if (selectedField.getCursorPos() != cursorPos || !selectedField.getValue().equals(currentValue)) {
                        selectedField.setCursorPos(cursorPos);
                        selectedField.setValue(currentValue);
                        logger.send_to_log("sendReformattedLineToDevice: Processing GUI Field Update.");
                        session.updateField(selectedField);
                    }
                }
            }
        } catch (Exception exception) {
            logger.system_out_write("TalteLor Exception in sendReformattedLineToDevice: " + exception);
        }
    }

    private void sendScreenToDevice(final ECLPS hll, final ArrayList templates, char[] chars, final char[] attribs,
                                    final char[] colors, final int offset, final int endOffset) {
        /************************************************************
         * Implements the main orchestration routine for calling each method to
         * reformat a specific logical object on the reformatted screen and
         * update its corresponding object on the device accordingly.
         *
         ************************************************************/
        try {
            boolean cursorFound = false;
            char[] screenChars = null;
            logger.send_to_log("sendReformattedScreenToDevice: running...");
            if (sessionTerminated) {
                logger.send_to_log("sendReformattedScreenToDevice: Session has been terminated.");
                return;
            }
            cursorMoved = true;
            // On a full rebuild, every GUI object the device holds is deleted and the tracking
            // lists are emptied. The steps below then treat every label, button, field and border
            // as new.
            if (acceptUpdates && (changedFields.size() > 0 || buttonList.size() > 0 || colorList.size() > 0 ||
                    fieldItems.size() > 0 || pendingFields.size() > 0)) {
                session.deleteGuiObjects(changedFields, buttonList, colorList, fieldItems, pendingFields);
                changedFields.clear();
                changedFields.trimToSize();
                buttonList.clear();
                buttonList.trimToSize();
                colorList.clear();
                colorList.trimToSize();
                fieldItems.clear();
                fieldItems.trimToSize();
                pendingFields.clear();
                pendingFields.trimToSize();
            }
            if (acceptUpdates) {
                // A background on this screen overrides the remembered one. Only a persistent
                // background is kept in currentEntry, so it can apply to later screens that have
                // none.
                ScreenRecognizer2.ScreenReformat.ScreenRefresh bt = currentEntry;
                if (currentField.getBackground() != null) {
                    bt = currentField.getBackground();
                }
                if (bt != null) {
                    String pushMsg = bt.getImageName().trim();
                    if (pushMsg.length() > 0) {
                        final boolean isActive = bt.isPersistent();
                        final int imageSizing = bt.getSizing();
                        final int imagePlacement = bt.getPlacement();
                        if (isActive && bt != currentEntry) {
                            currentEntry = bt;
                        }
                        pushMsg = EspUtility.processSubstitutions(applyHostVariables(screenRecognizer.substituteVariables(
                                pushMsg)), session.getDeviceName().trim(), session.getDeviceAddress(), session.getUserName(),
                                session.getUserGroup(), session.getHostName(), session.getLanguage(), logger,
                                session.getConfiguration().getVariables());
                        // URLs and "[rgb " values are passed to the device as they are, with a CRC
                        // of 0. Anything else is treated as a local file.
                        if (pushMsg.toLowerCase().startsWith("http://") || pushMsg.toLowerCase().startsWith(
                                "https://") || pushMsg.toLowerCase().startsWith("ftp://") || pushMsg.toLowerCase().startsWith(
                                "[rgb ")) {
                            session.setBackgroundImage(isActive, imageSizing, imagePlacement, 0L, pushMsg,
                                    session.getDeviceHandle());
                        } else {
                            // The path is lower-cased before lookup, so the file must exist under
                            // its lower-case name.
                            String imagePath = pushMsg.toLowerCase();
                            String filename = new File(imagePath).getName();
                            // A bare name is looked up under the images folder. A path keeps its
                            // location but gets a flattened cache name, so "c:\img\logo.png"
                            // becomes "cimglogo.png".
                            if (filename.equals(imagePath)) {
                                imagePath = "images" + File.separator + filename;
                            } else {
                                // paths are flattened into a single cache file name
                                filename = imagePath.replaceAll("\\\\", "").replaceAll("/", "").replaceAll(
                                        ":", "");
                            }
                            final File imageFile = new File(imagePath);
                            if (imageFile.exists() && imageFile.isFile() && imageFile.canRead()) {
                                // A file whose CRC is not positive is never offered to the device.
                                final long crc = ImageCrcCache.getInstance().getGUIImageCRC2(logger, imagePath);
                                if (crc > 0L) {
                                    // a zero response means the device needs the image uploaded
                                    if (session.setBackgroundImage(isActive, imageSizing, imagePlacement, crc, filename,
                                            session.getDeviceHandle()) == 0) {
                                        try {
                                            boolean uploadFile = true;
                                            // get the size of the file
                                            final long length = imageFile.length();
                                            final BufferedInputStream ins = new BufferedInputStream(new FileInputStream(
                                                    imageFile), bufferSize);
                                            final byte[] buffer = new byte[bufferSize];
                                            // open the remote file
                                            if (session.fileOpen(0, "imagecache\\" + filename, length,
                                                    session.getDeviceHandle())) {
                                                int bytesRead;
                                                while ((bytesRead = ins.read(buffer, 0, bufferSize)) != -1) {
                                                    final int fwReturnValue =
                                                            session.fileWrite(buffer, bytesRead, session.getDeviceHandle());
                                                    // A write counts as complete only if it reports at
                                                    // least the bytes given. A short positive count is
                                                    // logged as disk full, and zero or a negative value
                                                    // is logged with the last error. Either case stops
                                                    // the upload.
                                                    if (fwReturnValue > 0 && fwReturnValue >= bytesRead) {
                                                        continue;
                                                    }
                                                    if (fwReturnValue > 0 && fwReturnValue < bytesRead) {
                                                        logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage " +
                                                                "received error response from esp_FileWrite(): " + fwReturnValue + " - " +
                                                                "Device reports Disk Full");
                                                    } else {
                                                        logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage " +
                                                                "received error response from esp_FileWrite(): " + fwReturnValue + " - " +
                                                                session.getLastError());
                                                    }
                                                    uploadFile = false;
                                                    break;
                                                }
                                            } else {
                                                logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage received error " +
                                                        "response from esp_FileOpen(): " + session.getLastError());
                                                uploadFile = false;
                                            }
                                            logger.send_to_log("sendReformattedScreenToDevice() GUIBackgroundImage closing file on the device" +
                                                    " with success = " + uploadFile);
                                            // fileClose is reached after a failed open or write
                                            // too. It receives whether every chunk was written.
                                            session.fileClose(uploadFile, session.getDeviceHandle());
                                            ins.close();
                                            if (uploadFile) {
                                                session.setBackgroundImage(isActive, imageSizing, imagePlacement, crc, filename,
                                                        session.getDeviceHandle());
                                            }
                                        } catch (final Exception exc) {
                                            logger.system_out_write("sendReformattedScreenToDevice() GUIBackgroundImage Exception - " + exc);
                                        }
                                    }
                                } else {
                                    logger.send_to_log("sendReformattedScreenToDevice() could not calulate the CRC for the " +
                                            "background image file named '" + pushMsg + "'.");
                                }
                            } else {
                                logger.send_to_log("sendReformattedScreenToDevice() could not find the background image file named '" +
                                        pushMsg + "'.");
                            }
                        }
                    }
                } else if (session.hasBackgroundImage()) {
                    // This is sent with fixed values when neither this screen nor a persistent
                    // earlier one supplies a background, but the device still reports one.
                    session.setBackgroundImage(true, 100, 1, 0L, "[update_background]", session.getDeviceHandle());
                }
            }
            final int oldGraphicCount = fieldItems.size();
            final ArrayList graphicFields = new ArrayList<>();
            if (currentField.getGuiLabelCount() > 0) {
                String fontName = "";
                String currentValue = "";
                for (int loop2 = 0; loop2 < currentField.getGuiLabelCount(); loop2++) {
                    final ScreenRecognizer2.ScreenReformat.GuiLabel graphicField = currentField.getGuiLabel(loop2);
                    if (graphicField != null) {
                        currentValue = graphicField.getText();
                        currentValue = EspUtility.processSubstitutions(
                                applyHostVariables(screenRecognizer.substituteVariables(currentValue)),
                                session.getDeviceName().trim(), session.getDeviceAddress(), session.getUserName(),
                                session.getUserGroup(), session.getHostName(), session.getLanguage(),
                                logger, session.getConfiguration().getVariables(), true);
                        currentValue = session.formatForDevice(currentValue);
                        fontName = EspUtility.processSubstitutions(applyHostVariables(screenRecognizer.substituteVariables(
                                graphicField.getFontName())), session.getDeviceName().trim(), session.getDeviceAddress(),
                                session.getUserName(), session.getUserGroup(), session.getHostName(), session.getLanguage(),
                                logger, session.getConfiguration().getVariables(), true);
                        fontName = session.formatForDevice(fontName);
                        final DeviceSession.GraphicField gf =
                                session.createGraphicField(graphicField.getX(), graphicField.getY(),
                                        graphicField.getWidth(), graphicField.getHeight(),
                                        graphicField.getForeground(), graphicField.getBackground(),
                                        graphicField.getFontSize(), graphicField.getAlignment(),
                                        graphicField.getCaption(session.getLanguage()), currentValue, fontName);
                        boolean addField = true;
                        boolean changed = false;
                        // Labels are matched by x and y. Only a change of text or font name is
                        // sent again, and other property changes are not.
                        for (final DeviceSession.GraphicField gfi1 : (ArrayList<DeviceSession.GraphicField>) fieldItems) {
                            if (gfi1.getY() == gf.getY() &&
                                    gfi1.getX() == gf.getX()) {
                                addField = false;
                                if (!gfi1.getText().equals(currentValue) ||
                                        !gfi1.getFontName().equals(gf.getFontName())) {
                                    gfi1.setText(currentValue);
                                    gfi1.setFontName(gf.getFontName());
                                    changed = true;
                                }
                                break;
                            }
                        }
                        if (addField || changed) {
                            if (addField) {
                                fieldItems.add(gf);
                            }
                            graphicFields.add(gf);
                        }
                    }
                }
            }
            // an empty entry tells the device that all graphic fields are gone
            if (fieldItems.size() == 0 && oldGraphicCount > 0) {
                graphicFields.add(session.createGraphicField(0, 0, 0, 0, 0, 0, 0, 0, "", "", ""));
            }
            if (graphicFields.size() > 0) {
                // The flag is false right after a full rebuild and true on incremental calls.
                session.sendGraphicFields(graphicFields, !acceptUpdates);
            }
            if (currentField.getSymbolCount() > 0) {
                // The arrays hold screenSize + 1 characters each. VT sessions read the attribute
                // buffer from a different plane than other terminal types.
                screenChars = new char[screenSize + 1];
                final char[] screenAttribs = new char[screenSize + 1];
                final char[] screenColors = new char[screenSize + 1];
                hll.GetScreen(screenChars, screenSize + 1, 1);
                if (terminalType.startsWith("VT")) {
                    hll.GetScreen(screenAttribs, screenSize + 1, 512);
                } else {
                    hll.GetScreen(screenAttribs, screenSize + 1, 2);
                }
                hll.GetScreen(screenColors, screenSize + 1, 32);
                for (int scx = 0; scx < currentField.getSymbolCount(); scx++) {
                    final ScreenRecognizer2.ScreenReformat.ScreenSymbol sm =
                            currentField.getSymbol(scx);
                    if (sm != null) {
                        final DeviceSession.FieldCapture pendingField =
                                session.createFieldCapture(sm.getId(), sm.getType(),
                                        sm.getRow(), sm.getColumn(),
                                        sm.getLength(), sm.getPattern(),
                                        sm.getMode(), sm.getColor(), sm.getAction());
                        boolean addMatch = true;
                        boolean updateCurrent = false;
                        // Captures are keyed by id and type. An existing capture is updated and
                        // resent only when its matches against the host screen changed.
                        for (final DeviceSession.FieldCapture fc1 : (ArrayList<DeviceSession.FieldCapture>) pendingFields) {
                            if (fc1.getId() == pendingField.getId() &&
                                    fc1.getType() == pendingField.getType()) {
                                addMatch = false;
                                final ArrayList matches = fc1.findMatches(screenChars, charStride);
                                if (fc1.matchesChanged(matches)) {
                                    pendingField.setMatches(matches);
                                    pendingField.updateState(screenColors, screenAttribs,
                                            hll.GetCursorRow(), charStride);
                                    fc1.setMatches(pendingField.getMatches());
                                    fc1.setState(pendingField.getState());
                                    updateCurrent = true;
                                }
                                break;
                            }
                        }
                        if (addMatch || updateCurrent) {
                            if (addMatch) {
                                pendingField.setMatches(pendingField.findMatches(screenChars,
                                        charStride));
                                pendingField.updateState(screenColors, screenAttribs,
                                        hll.GetCursorRow(), charStride);
                                pendingFields.add(pendingField);
                                session.addFieldCapture(pendingField);
                            }
                            session.sendCaptureMatches(pendingField.getId(), pendingField.getType(),
                                    pendingField.getMatches());
                            session.sendCaptureState(pendingField.getId(), pendingField.getType(),
                                    pendingField.getState());
                        } else {
                            // Matches are unchanged here. The state is sent only if updateState
                            // changed it.
                            final int currentState = pendingField.getState();
                            pendingField.updateState(screenColors, screenAttribs,
                                    hll.GetCursorRow(), charStride);
                            if (currentState != pendingField.getState()) {
                                session.sendCaptureState(pendingField.getId(),
                                        pendingField.getType(),
                                        pendingField.getState());
                            }
                        }
                    }
                }
            }
            // Buttons are handled on a full rebuild, or on any later call once a pattern button or
            // a region has set enabled.
            if (acceptUpdates || enabled) {
                final int tapSpotCount = buttonList.size();
                final ArrayList buttonTapSpots = new ArrayList<>();
                final ArrayList rollList = new ArrayList<>();
                if (currentField.getLiteralCount() > 0) {
                    for (int loop = 0; loop < currentField.getLiteralCount(); loop++) {
                        ScreenRecognizer2.ScreenReformat.ScreenLiteral button =
                                currentField.getLiteral(loop);
                        if (button != null) {
                            String currentValue = EspUtility.processSubstitutions(
                                    applyHostVariables(screenRecognizer.substituteVariables(button.getCaption())),
                                    session.getDeviceName().trim(), session.getDeviceAddress(), session.getUserName(),
                                    session.getUserGroup(), session.getHostName(), session.getLanguage(),
                                    logger, session.getConfiguration().getVariables(), true);
                            currentValue = session.formatForDevice(currentValue);
                            String command = button.getCommand();
                            int cp = 0;
                            // buttons with a pattern only show when the pattern matches the host screen
                            if (button.getPattern().length() > 0 && button.getMatchColumn() > 0 && button.getMatchRow() > 0) {
                                // Setting enabled keeps this button step running on later calls,
                                // where acceptUpdates is false, so the patterns are checked
                                // against each new host screen.
                                enabled = true;
                                if (screenChars == null) {
                                    screenChars = new char[screenSize + 1];
                                    hll.GetScreen(screenChars, screenSize + 1, 1);
                                }
                                // ConvertRowColToPos gives a 1-based position, hence the cp - 1
                                // index. With 80 columns and match column 10, len is 70, which
                                // covers screen columns 10 through 79.
                                cp = hll.ConvertRowColToPos(button.getMatchRow(), button.getMatchColumn());
                                final int len = getCols() - button.getMatchColumn();
                                final String value = new String(screenChars, cp - 1, len);
                                // The pattern is compiled on every call. An invalid pattern
                                // throws, the catch below logs it, and the remaining steps of this
                                // screen are skipped.
                                final Pattern pat = Pattern.compile(button.getPattern());
                                final Matcher m = pat.matcher(value);
                                if (m.find()) {
                                    String rgbPrefix = "";
                                    // An "[rgb ...]" prefix is set aside so the caption rules
                                    // below work on plain text, and it is put back afterwards.
                                    // Without a closing bracket, the text is left as it is.
                                    if (currentValue.startsWith("[rgb ")) {
                                        final int rgbOffset = currentValue.indexOf(']', "[rgb ".length());
                                        if (rgbOffset < currentValue.length()) {
                                            rgbPrefix = currentValue.substring(
                                                    0, rgbOffset + 1);
                                            currentValue = currentValue.substring(rgbOffset + 1);
                                        }
                                    }
                                    int xid = 0;
                                    int yid = 0;
                                    final int offset2 = "[caption ".length();
                                    // The caption may start with "[caption x,y]" or "[caption n]".
                                    // The shortest accepted form, nine prefix characters plus a
                                    // digit and ']', is 11 characters long. If parsing fails, yid
                                    // becomes 0 and the caption is not taken from the screen.
                                    if (currentValue.length() >= 11 &&
                                            currentValue.startsWith("[caption ")) {
                                        try {
                                            final int captionEnd = currentValue.indexOf(']');
                                            if (captionEnd >= 0) {
                                                final String[] xy = currentValue.substring(offset2, captionEnd).split(",");
                                                if (xy.length == 2) {
                                                    xid = Integer.parseInt(xy[0].trim());
                                                    yid = Integer.parseInt(xy[1].trim());
                                                } else {
                                                    // only a caption length was given
                                                    yid = Integer.parseInt(currentValue.substring(offset2, captionEnd));
                                                }
                                                currentValue = currentValue.substring(captionEnd + 1);
                                            }
                                        } catch (final Exception exc3) {
                                            yid = 0;
                                        }
                                    }
                                    // Matching again against only the matched text lets group
                                    // references such as $1 in the command be filled from this
                                    // match.
                                    final Matcher m2 = pat.matcher(value.substring(
                                            m.start(), m.end()));
                                    if (m2.find()) {
                                        command = m2.replaceAll(command);
                                    }
                                    // The caption is cut from the host row relative to the end of
                                    // the match, but only when nothing follows the bracket. If the
                                    // match ends at 12 and the caption is "[caption 2,8]", the
                                    // text is value positions 14 up to 22, trimmed.
                                    if (yid > 0 && currentValue.length() == 0) {
                                        int newStart = m.end() + xid;
                                        final int newEnd = m.end() + xid + yid;
                                        if (newStart < 0) {
                                            logger.send_to_log("sendReformattedScreenToDevice() Graphical Button Caption offset " +
                                                    "of " + xid + " added to the match end position of " + m.end() + " is a negative " +
                                                    "value. Defaulting caption start to zero.");
                                            newStart = 0;
                                        }
                                        currentValue = value.substring(newStart, newEnd).trim();
                                    } else if (currentValue.length() > 0) {
                                        final Matcher cm = pat.matcher(value.substring(
                                                m.start(), m.end()));
                                        if (cm.find()) {
                                            currentValue = cm.replaceAll(currentValue);
                                        }
                                    } else {
                                        // With no caption given, the matched text itself becomes
                                        // the caption.
                                        currentValue = value.substring(m.start(), m.end());
                                    }
                                    currentValue = rgbPrefix + currentValue;
                                } else {
                                    // The pattern did not match. On incremental calls, a button
                                    // already tracked at the same top and left is queued for
                                    // deletion and dropped from the list.
                                    if (!acceptUpdates) {
                                        for (final DeviceSession.TapSpot tp : (ArrayList<DeviceSession.TapSpot>) buttonList) {
                                            if (tp.getTop() == button.getTop() &&
                                                    tp.getLeft() == button.getLeft()) {
                                                buttonTapSpots.add(session.createTapSpot(button.getLeft(),
                                                        button.getTop(), button.getWidth(),
                                                        button.getHeight(), currentValue,
                                                        command, cp));
                                                // The break must follow the remove. Continuing the
                                                // for-each after removing from buttonList would
                                                // throw ConcurrentModificationException.
                                                buttonList.remove(tp);
                                                break;
                                            }
                                        }
                                    }
                                    // null out the button so no changes are processed
                                    button = null;
                                }
                            }
                            if (button != null) {
                                String commandValue = EspUtility.processSubstitutions(
                                        applyHostVariables(screenRecognizer.substituteVariables(command)),
                                        session.getDeviceName().trim(), session.getDeviceAddress(), session.getUserName(),
                                        session.getUserGroup(), session.getHostName(), session.getLanguage(), logger,
                                        session.getConfiguration().getVariables(), true);
                                commandValue = session.formatForDevice(commandValue);
                                final DeviceSession.TapSpot ts =
                                        session.createTapSpot(button.getLeft(), button.getTop(),
                                                button.getWidth(), button.getHeight(),
                                                currentValue, commandValue, cp);
                                boolean addField = true;
                                boolean changed = false;
                                // Matching by top and left only happens on incremental calls.
                                // After a full rebuild buttonList starts empty, so every button is
                                // added.
                                if (!acceptUpdates) {
                                    for (final DeviceSession.TapSpot tp : (ArrayList<DeviceSession.TapSpot>) buttonList) {
                                        if (tp.getTop() == ts.getTop() &&
                                                tp.getLeft() == ts.getLeft()) {
                                            addField = false;
                                            // Only caption and command are compared. A change in
                                            // width or height alone is not resent.
                                            if (!tp.getCaption().equals(ts.getCaption())
                                                    || !tp.getCommand().equals(ts.getCommand())) {
                                                tp.setCaption(ts.getCaption());
                                                tp.setCommand(ts.getCommand());
                                                changed = true;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (addField || changed) {
                                    if (addField) {
                                        buttonList.add(ts);
                                    }
                                    rollList.add(ts);
                                }
                            }
                        }
                    }
                }
                // This uses the same empty-entry convention as graphic fields. It is reached when
                // the last tracked button was removed above.
                if (buttonList.size() == 0 && tapSpotCount > 0) {
                    rollList.add(session.createTapSpot(0, 0, 0, 0, "", "", 0));
                }
                // Deletions go to the device before the new and changed tap spots.
                if (buttonTapSpots.size() > 0) {
                    session.deleteGuiObjects(null, buttonTapSpots, null, null, null);
                }
                if (rollList.size() > 0) {
                    session.sendTapSpots(rollList, !acceptUpdates);
                }
            }
            // Input fields are not compared with the previous screen. The list is cleared on every
            // call and every visible field is sent again.
            final int oldChangeCount = changedFields.size();
            changedFields.clear();
            changedFields.trimToSize();
            final ArrayList changeList = new ArrayList<>();
            if (currentField.getInputFields().size() > 0) {
                for (int loop2 = 0; loop2 < currentField.getInputFields().size(); loop2++) {
                    final ScreenRecognizer2.ScreenReformat.ScreenInputField ip =
                            (ScreenRecognizer2.ScreenReformat.ScreenInputField) currentField.getInputFields().get(loop2);
                    if (ip == null || !ip.isVisible()) {
                        continue;
                    }
                    final int fieldStartPos = hll.ConvertRowColToPos(ip.getRow(), ip.getColumn());
                    final int fieldLen = ip.getLength();
                    final int fieldInputData = ip.getInputType();
                    int cursorPos = 0;
                    // VT sessions compare the host cursor with the field position, and only they
                    // set cursorFound for sendReformattedText. Other terminal types use the
                    // reformatted cursor within offset to endOffset.
                    if (terminalType.startsWith("VT")) {
                        final int reportedCursorPos = hll.GetCursorPos();
                        if (reportedCursorPos >= ip.getPosition() && reportedCursorPos <= ip.getPosition() + ip.getLength()) {
                            cursorPos = reportedCursorPos - ip.getPosition() + 1;
                            cursorFound = true;
                        }
                    } else if (currentField.getCursorPos() >= ip.getOffset() && currentField.getCursorPos() <= ip.getEndOffset()) {
                        cursorPos = currentField.getCursorPos() - ip.getOffset() + 1;
                    }
                    // The value must be read before the blanking loop. The blanked characters also
                    // keep field contents out of the text that sendReformattedText sends at the
                    // end of this method, so that call has to stay after this loop.
                    String fieldValue = new String(currentField.getScreenChars(), ip.getOffset(), fieldLen);
                    for (int loop5 = 0; loop5 < fieldLen; loop5++) {
                        currentField.setScreenChar(' ', ip.getOffset() + loop5);
                    }
                    // Hidden fields keep their blanks and replace every other character with
                    // fillChar, so "ab  " with '*' becomes "**  ". With a space fill, the whole
                    // field is blanked.
                    if (ip.isHidden()) {
                        if (fillChar != ' ') {
                            final StringBuffer sb1 = new StringBuffer(fieldValue);
                            for (int loop2b = 0; loop2b < sb1.length(); loop2b++) {
                                if (sb1.charAt(loop2b) != ' ') {
                                    sb1.setCharAt(loop2b, fillChar);
                                }
                            }
                            fieldValue = sb1.toString();
                        } else {
                            fieldValue = TextUtil.repeat(' ', fieldLen);
                        }
                    }
                    String fn = ip.getGhostText();
                    String prefix = "";
                    if (fn.length() > 0) {
                        if (fn.startsWith("[rgb ")) {
                            final int rgbOffset = fn.indexOf(']', "[rgb ".length());
                            if (rgbOffset <= fn.length()) {
                                prefix = fn.substring(0, rgbOffset + 1);
                                fn = fn.substring(rgbOffset + 1);
                            }
                        }
                        if (fn.length() > 0) {
                            boolean ghosted = false;
                            // Because hidden handling runs first, a hidden field with a space fill
                            // always counts as blank and shows its ghost text.
                            if (fieldValue.trim().length() == 0) {
                                ghosted = true;
                            } else if (session.getHostConfig().getTerminalType().startsWith("VT")) {
                                // on VT hosts underscores also count as blank
                                ghosted = (fieldValue.replace('_', ' ').trim().length() == 0);
                            }
                            if (ghosted) {
                                // The ghost text goes out as the field value with the "[ghost]"
                                // marker. Its rgb prefix is passed separately.
                                fieldValue = "[ghost]" + fn;
                            }
                        }
                    }
                    final DeviceSession.ScreenField selectedField = session.createScreenField(ip.getId(), ip.getFlags(), fieldLen,
                            fieldInputData, ip.getOffset(), fieldStartPos, cursorPos,
                            ip.isHidden(), fieldValue, fn, prefix);
                    changedFields.add(selectedField);
                    changeList.add(selectedField);
                }
            }
            // Here oldChangeCount is taken before the clear, so an empty field entry is added only
            // when the previous call had fields and this one has none.
            if (changedFields.size() == 0 && oldChangeCount > 0) {
                changeList.add(session.createScreenField(0, 0, 0, 0, 0, 0, 0, true, "", "", ""));
            }
            if (changeList.size() > 0) {
                session.sendScreenFields(changeList, false);
            }
            if (currentField.getBorderCount() > 0) {
                String currentValue = "";
                String tokenName = "";
                for (int loop = 0; loop < currentField.getBorderCount(); loop++) {
                    final ScreenRecognizer2.ScreenReformat.ScreenBorder screenBox =
                            currentField.getBorder(loop);
                    if (screenBox != null) {
                        currentValue = screenBox.getText();
                        currentValue = EspUtility.processSubstitutions(
                                applyHostVariables(screenRecognizer.substituteVariables(currentValue)),
                                session.getDeviceName().trim(), session.getDeviceAddress(), session.getUserName(),
                                session.getUserGroup(), session.getHostName(), session.getLanguage(),
                                logger, session.getConfiguration().getVariables());
                        tokenName = EspUtility.processSubstitutions(applyHostVariables(screenRecognizer.substituteVariables(
                                screenBox.getStyle())), session.getDeviceName().trim(), session.getDeviceAddress(),
                                session.getUserName(), session.getUserGroup(), session.getHostName(), session.getLanguage(),
                                logger, session.getConfiguration().getVariables());
                        tokenName = session.formatForDevice(tokenName);
                        boolean addField = true;
                        boolean changed = false;
                        for (final DeviceSession.CaptionVariable cv : (ArrayList<DeviceSession.CaptionVariable>) colorList) {
                            if (cv.getColumn() != screenBox.getColumn() || cv.getRow() != screenBox.getRow()) {
                                continue;
                            }
                            // A border already tracked at this row and column is rewritten and
                            // resent on every call, whether or not its text or style changed.
                            addField = false;
                            if (cv.getText().equals(currentValue) && !cv.getStyle().equals(tokenName)) {
                            }
                            cv.setText(currentValue);
                            cv.setStyle(tokenName);
                            changed = true;
                            break;
                        }
                        if (addField || changed) {
                            if (addField) {
                                colorList.add(session.createCaptionVariable(screenBox.getRow(), screenBox.getColumn(),
                                        currentValue, tokenName));
                            }
                            session.sendBorder(screenBox.getColumn(), screenBox.getRow(), screenBox.getWidth(),
                                    screenBox.getHeight(), screenBox.getThickness(), currentValue, tokenName,
                                    screenBox.getFillColor(), screenBox.getLineColor());
                        }
                    }
                }
            }
            // The text goes out after the input fields have been blanked from the reformatted
            // screen characters.
            sendReformattedText(hll, templates, chars, attribs, colors, offset, endOffset, cursorFound);
            if (currentField.getRegionCount() > 0) {
                enabled = true;
                for (final ScreenRecognizer2.ScreenReformat.ScreenRegion region : (ArrayList<ScreenRecognizer2.ScreenReformat.ScreenRegion>) currentField.getRegions()) {
                    if (region.isEnabled()) {
                        reformatCopyBlockTapSpots(hll, chars, region, false);
                    }
                }
            }
            // The pending request is sent only on a screen with graphical buttons. Otherwise it
            // stays pending for a later screen.
            if (smartMenuPending) {
                if (buttonList.size() > 0) {
                    logger.send_to_log("sendReformattedScreenToDevice: Processing pending Show SmartMenu Host API");
                    session.sendHostApi("29");
                    smartMenuPending = false;
                } else {
                    logger.send_to_log("sendReformattedScreenToDevice: Pending Show SmartMenu Host API is skipped because there are " +
                            "no graphical buttons on this screen.");
                }
            }
        } catch (Exception exception) {
            logger.system_out_write("TalteLor Exception in sendReformattedScreenToDevice: " + exception);
        }
        // These two steps run after the try block, so they also follow a caught exception. The
        // early return for a terminated session skips them and leaves acceptUpdates unchanged.
        setTextMode(true);
        // From here on, calls compare against the tracked lists instead of rebuilding. Only the
        // first call after acceptUpdates becomes true deletes and resends every object.
        acceptUpdates = false;
    }

}
