package com.midaro;

import com.midaro.DeviceSession.FieldCapture;
import com.midaro.DeviceSession.ScreenField;
import com.midaro.ScreenReformat.ReformatScreen;
import com.midaro.ScreenReformat.ReformatScreen.ScreenInputField;
import com.ibm.eNetwork.ECL.ECLErr;
import com.ibm.eNetwork.ECL.ECLPS;
import com.ibm.eNetwork.ECL.event.ECLPSListener;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Listens to host presentation-space events through ECLPSListener and maps host cursor positions
 * and keystrokes onto the reformatted screen held in currentField.
 */
public final class ReformatListener implements ECLPSListener {
    private int screenSize = 0;

    private char attrInverseMask = 0xff;

    // set when keys are sent with a reformat cursor position override
    private boolean busy = false;
    private boolean reformatSkipHostCursorEvent = false;

    private String terminalType = "";
    private TalteLorLogger logger;
    private long lastEventTime = 0;

    private int charStride;

    private boolean screenDirty = false;

    private DeviceSession session;
    private EclOiaStatusListener inhibitStatusListener;
    private int screenId;
    private boolean reformatActive = false;
    private ScreenReformat screenReformat = new ScreenReformat(this.logger, this);
    private ReformatScreen currentField = null;

    protected int attrValue = 0x20;


    ArrayList pendingFields;

    /**
     * Sends a mnemonic at the host position that matches the reformatted cursor. getColumnOffset()
     * is used as the host row and getMaxValue() as the host column of the field's first character.
     */
    protected void reformatProcessMnemonicAtHostPosition(ECLPS eclps, String mnemonic) {
        try {
            int sr = currentField.getCursorInputField().getColumnOffset();
            // The column is the field's host column plus the offset inside the field. With host
            // column 10, reformatted start 40 and cursor 43, the key goes to column 13.
            int sc = currentField.getCursorInputField().getMaxValue() +
                (currentField.getCursorPos() - currentField.getCursorInputField().getStartPos());
            // Kept so the cursor field can be restored if the wait below finds the screen
            // unchanged.
            ScreenInputField timerField = currentField.getCursorInputField();

            reformatSkipHostCursorEvent = false;

            logger.send_to_log("reformatProcessMnemonicAtHostPosition() is sending " + mnemonic +
            		" to input location at row " + sr + " and col " + sc);

            eclps.SendKeys(mnemonic, sr, sc);
            logger.send_to_log("reformatProcessMnemonicAtHostPosition() is calling reformatWaitForScreenUpdate()");
            // Cleared before waiting so no earlier event time is carried into the wait.
            lastEventTime = 0;
            reformatWaitForScreenUpdate();

            // Restore the field only when the screen was not redrawn. After a redraw the old field
            // may not belong to the new screen.
            if (screenDirty == false) {
                currentField.setCursorInputField(timerField);
            }

            // Field-exit keys move to the start of the next field, but only on an unchanged
            // screen.
            if (mnemonic.equals("[fldext]") || mnemonic.equals("[field+]") || mnemonic.equals("[field-]")) {
                if (screenDirty == false) {
                    currentField.navigateEclInputField(eclps, "next");
                    currentField.setCursorPosition(eclps, currentField.getCursorInputField().getStartPos());

                    // moveCursor takes the column first and is 0-based, while the reformatted row
                    // and column are 1-based.
                    session.moveCursor(currentField.getCursorColumn() - 1, currentField.getCursorRow() - 1,
                        session.getCursorStatus());
                }

            } else if (mnemonic.equals("[clear]") || mnemonic.equals("[erinp]")) {
                currentField.navigateEclInputField(eclps, "first");
                currentField.setCursorPosition(eclps, currentField.getCursorInputField().getStartPos());

                session.moveCursor(currentField.getCursorColumn() - 1, currentField.getCursorRow() - 1,
                    session.getCursorStatus());

            }

            reformatSkipHostCursorEvent = false;
        } catch (ECLErr e) {
            // After an ECL error, [reset] is sent to clear the host's input state. A failure
            // during that recovery is only logged.
            logger.system_out_write(("TalteLor ECL Error in reformatProcessMnemonicAtHostPosition(): " + e.toString()));

            reformatSkipHostCursorEvent = false;

            try {
                eclps.SendKeys("[reset]");
                logger.send_to_log("reformatProcessMnemonicAtHostPosition() is sending [reset] after ECL Error.");
            } catch (ECLErr e3) {
                logger.system_out_write(("TalteLor ECL Error in reformatProcessMnemonicAtHostPosition() ECL Error Recovery: " + e3.toString()));
            }
        } catch (Exception e) {
            // Other exceptions are only logged. No [reset] is sent for them.
            logger.system_out_write(("TalteLor Exception in reformatProcessMnemonicAtHostPosition: " + e));
        }
    }


    /**
     * Handles the three backspace mnemonics. VT terminals pass backspace straight to the host.
     * Other terminals work out the host position from the reformatted cursor.
     */
    protected void reformatProcessMnemonicBackspace(ECLPS eclps, String mnemonic) {
        try {
            // process backspace for VT terminals
            if (terminalType.startsWith("VT")) {
                ScreenInputField timerField = currentField.findInputFieldAt(eclps.GetCursorPos(), eclps.GetCursorPos());

                if (timerField != null) {
                    // For VT the field's getAlignment() value is compared with the host cursor as
                    // the field's start position.
                    int min = timerField.getAlignment();

                    if (eclps.GetCursorPos() <= min) {
                        logger.send_to_log("reformatProcessMnemonicBackspace() is skipping '[backspace]' because already at start of the field.");
                        return;
                    }

                    logger.send_to_log("reformatProcessMnemonicBackspace() is sending '[backspace]' to host.");
                    eclps.SendKeys("[backspace]");
                    return;
                }

                // The cursor is outside any reformatted field, so the key is sent with no boundary
                // check.
                logger.send_to_log("reformatProcessMnemonicBackspace() is sending '[backspace]' to host while not in a reformatted field.");
                eclps.SendKeys("[backspace]");

                return;
            }

            if (mnemonic.equals("[char backspace]")) {
                ScreenInputField nextField = null;

                // At the start of a field, a destructive backspace moves to the end of the
                // previous field and deletes the last character there.
                if (currentField.getCursorPos() == currentField.getCursorInputField().getStartPos()) {
                    resetGuiFieldCursor();

                    nextField = currentField.navigateEclInputField(eclps, "previous");
                    currentField.setCursorPosition(eclps, nextField.getEndPos());

                    // Zero-fill fields show their GUI cursor at the far end, so it is set to
                    // getMaxValue() and pushed to the device.
                    if (nextField.isZeroFill()) {
                        ScreenField theField = findFieldByStart(currentField.getCursorInputField().getAlignment());

                        if (theField != null) {
                            theField.setCursor(theField.getMaxValue());
                            session.updateField(theField);
                        }
                    }

                    int sr = currentField.getCursorInputField().getColumnOffset();
                    int sc = currentField.getCursorInputField().getMaxValue() +
                        currentField.getCursorInputField().getLength() - 1;
                    // Set before every send that uses a reformat cursor position override.
                    busy = true;

                    logger.send_to_log("reformatProcessMnemonicBackspace() is sending [delete] to row " + sr +
                        " and column " + sc + ". (with reformatCursorPositionOverride)");

                    eclps.SendKeys("[delete]", sr, sc);
                    return;
                }

                // Inside a field, [char backspace] is handled the same way as a plain [backspace].
                mnemonic = "[backspace]";
            }

            // backspace inside the current field
            if (mnemonic.equals("[backspace]")) {
                // At the field start a plain [backspace] sends nothing.
                if (currentField.getCursorPos() > currentField.getCursorInputField().getStartPos()) {
                    int sr = currentField.getCursorInputField().getColumnOffset();
                    int sc = currentField.getCursorInputField().getMaxValue() +
                        (currentField.getCursorPos() - currentField.getCursorInputField().getStartPos());

                    busy = true;
                    logger.send_to_log("reformatProcessMnemonicBackspace() is sending [backspace] to row " + sr +
                            " and column " + sc + ". (with reformatCursorPositionOverride)");
                    eclps.SendKeys("[backspace]", sr, sc);
                }
            }

            // Only the non-destructive backspace continues past this point.
            if (!mnemonic.equals("[char ndbackspace]")) {
                return;
            }

            // Inside a field, the non-destructive backspace just moves the host cursor left.
            if (currentField.getCursorPos() != currentField.getCursorInputField().getStartPos()) {
                busy = true;
                eclps.SendKeys("[left]");
                return;
            }

            resetGuiFieldCursor();

            ScreenInputField nextField = currentField.navigateEclInputField(eclps, "previous");
            currentField.setCursorPosition(eclps, nextField.getEndPos());

            if (nextField.isZeroFill()) {
                ScreenField theField = findFieldByStart(currentField.getCursorInputField().getAlignment());
                if (theField != null) {
                    theField.setCursor(theField.getMaxValue());
                    session.updateField(theField);
                }
            }

            int sr = currentField.getCursorInputField().getColumnOffset();
            int sc = currentField.getCursorInputField().getMaxValue() +
                currentField.getCursorInputField().getLength() - 1;
            busy = true;

            logger.send_to_log("reformatProcessMnemonicBackspace() is sending [delete] to row " + sr +
                    " and column " + sc + ". (with reformatCursorPositionOverride)");

            // Only the host cursor is moved to the last column of the previous field. Nothing is
            // deleted.
            eclps.SetCursorPos(sr, sc);
            return;
        } catch (ECLErr e) {
            logger.system_out_write(("TalteLor ECL Error in reformatProcessMnemonicBackspace(): " + e.toString()));

            try {
                eclps.SendKeys("[reset]");
                logger.send_to_log("reformatProcessMnemonicBackspace() is sending [reset] after ECL Error.");
            } catch (ECLErr ae) {
                logger.system_out_write(("TalteLor ECL Error in reformatProcessMnemonicBackspace() ECL Error Recovery: " + ae.toString()));
            }
        } catch (Exception e) {
            logger.system_out_write(("TalteLor Exception in reformatProcessMnemonicBackspace: " + e));
        }
     }

    /**
     * Maps a host cursor position onto the reformatted cursor, updates zero-fill GUI cursors, and
     * updates the selected index of type "2" captures.
     */
    private void reformatUpdateCursorFromHostEvent(ECLPS eclps, int hostPos) {
        try {
            // Skipped entirely while the flag is set. The index-2 capture update below is skipped
            // as well.
            if (reformatSkipHostCursorEvent) {
                logger.send_to_log(("reformatUpdateCursorFromHostEvent: reformatSkipHostCursorPosition = true"));
                return;
            }

            logger.send_to_log(("reformatUpdateCursorFromHostEvent: running for host cursor position = " + hostPos));

            boolean scanComplete = false;

            ArrayList inputFields = currentField.getInputFields();

            // Process inputFields for VT terminals
            if (terminalType.startsWith("VT")) {

                // The loop does not stop on a match, so a later matching field overrides an
                // earlier one. Zero-fill fields that do not contain the cursor have their GUI
                // cursor reset to 0.
                for (int i = 0; i < inputFields.size(); i++) {

                    ScreenInputField timerField = (ScreenInputField) inputFields.get(i);

                    // The current index is used as the host start unless both the row and column
                    // are positive.
                    int min = currentField.getCurrentIndex();

                    if (timerField.getMaxValue() > 0 && timerField.getColumnOffset() > 0) {
                        min = eclps.ConvertRowColToPos(timerField.getColumnOffset(), timerField.getMaxValue());
                    }

                    // Inclusive end. A start of 250 with length 6 gives 250 to 255.
                    int max = (min + (timerField.getLength() - 1));

                    if ((min <= hostPos) &&
                        (max >= hostPos)) {
                        int cursorPosition = timerField.getStartPos();

                        int inc = hostPos - min;

                        currentField.setCursorPosition(eclps, cursorPosition + inc);

                        // Was zero fill
                        if (timerField.isZeroFill()) {
                            // Get the GUI field to see if an update needs to be sent
                            // based on the current position and length of the zero fill field.
                            ScreenField theField = findFieldByStart(timerField.getAlignment());

                            if (theField != null) {
                                // The GUI cursor is 1-based. Past getMaxValue() it wraps to 0.
                                inc = inc+1;
                                if (inc > theField.getMaxValue()) inc = 0;

                                if (theField.getCursor() != inc) {
                                    theField.setCursor(inc);
                                    logger.send_to_log("reformatUpdateCursorFromHostEvent: Processing GUI Field Update (VT).");
                                    session.updateField(theField);
                                }
                            }
                        } else {
                            // Only non-zero-fill fields move the device cursor.
                            session.moveCursor(currentField.getCursorColumn() - 1,
                                currentField.getCursorRow() - 1, session.getCursorStatus());
                        }

                        scanComplete = true;
                        logger.send_to_log(("reformatUpdateCursorFromHostEvent has converted VT Host Cursor Pos " +
                            hostPos + " to Reformatted Cursor Pos " + currentField.getCursorPos()));
                    } else {
                        // Was zero fill
                        if (timerField.isZeroFill()) {
                            // Reset the starting cursor position in the GUI since
                            // this field is not being used.
                            ScreenField theField = findFieldByStart(timerField.getAlignment());

                        	if (theField != null) {
                        		if (theField.getCursor() > 0) {
                        			theField.setCursor(0);
                        			session.updateField(theField);
                        		}
                        	}
                        }
                    }
                }
            }

            // Process inputFields for other terminal types
            else {

	            for (int i = 0; i < inputFields.size(); i++) {
	                ScreenInputField timerField = (ScreenInputField) inputFields.get(i);

	                // host start and end positions of the field
	                int min = 0;
	                int max = 0;

	                try {
	                    // If the conversion throws, min and max stay 0 and the field is skipped by
	                    // the check below.
	                    min = eclps.ConvertRowColToPos(timerField.getColumnOffset(), timerField.getMaxValue());
	                    max = (min + (timerField.getLength() - 1));
	                } catch (Exception e) {
	                }

	                // A field whose host start works out to position 0 is never matched.
	                if ((min > 0) && (max > 0)) {
	                    if ((hostPos >= min) && (hostPos <= max)) {

	                        currentField.setCursorInputField(timerField);

	                        int inc = hostPos - min;

	                        currentField.setCursorPosition(eclps, timerField.getStartPos() +  inc);

	                        // Was zero fill
	                        if (timerField.isZeroFill()) {

	                            // Get the GUI field to see if an update needs to be sent
	                            // based on the current position of the zero fill field.
	                            ScreenField theField = findFieldByStart(timerField.getAlignment());

	                            if (theField != null) {
	                                // The GUI cursor is 1-based here, and unlike the VT branch it
	                                // is not wrapped.
	                                inc = inc + 1;

	                                if (theField.getCursor() != inc) {
	                                    theField.setCursor(inc);
	                                    session.updateField(theField);
	                                }
	                            }
	                        }

	                        logger.send_to_log(("reformatUpdateCursorFromHostEvent has converted Host Cursor Pos " +
	                            hostPos + " to Reformatted Cursor Pos " + currentField.getCursorPos()));

	                        scanComplete = true;
	                    } else {
	                        // Was zero fill
	                        if (timerField.isZeroFill()) {
	                            // Reset the starting cursor position in the GUI since
	                            // this field is not being used.
	                            ScreenField theField = findFieldByStart(timerField.getAlignment());

	                            if (theField != null) {
	                                if (theField.getCursor() > 0) {
	                                    theField.setCursor(0);
	                                    session.updateField(theField);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
            }

            if (scanComplete == false) {
            	logger.send_to_log(("reformatUpdateCursorFromHostEvent left Reformatted Cursor at position " +
                        currentField.getCursorPos()));
            }

            // Update the selected index of type "2" captured fields that cover the host cursor.
            if (pendingFields.size() > 0) {
                // Each type "2" capture covers getCount() slots, each charStride apart. Index j is
                // 1-based.
                for (Iterator i = pendingFields.iterator(); i.hasNext();) {

                    FieldCapture pField = (FieldCapture) i.next();

                    if (pField.getCaptureType().equals("2")) {

                        int checkPos = eclps.ConvertRowColToPos(pField.getRow(), pField.getColumn());
                        int length = pField.getLength();

                        for (int j = 1; j <= pField.getCount(); j++) {
                            // The upper bound includes checkPos + length, so each slot matches
                            // length + 1 positions. With checkPos 100, length 4 and stride 80,
                            // slot 1 is 100 to 104 and slot 2 is 180 to 184.
                            if ((hostPos >= checkPos) && (hostPos <= (checkPos + length))) {
                                // The device is notified only when the index actually changes.
                                if (pField.getIndex() != j) {
                                    pField.setIndex(j);
                                    session.updateFieldValue(pField.getId(), pField.getName(), pField.getIndex());
                                }
                                break;
                            } else {
                                checkPos = checkPos + charStride;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.system_out_write(("TalteLor Exception in reformatUpdateCursorFromHostEvent: " + e));
        }
    }
}
