package com.midaro;
import com.taltelor.TCL.TCLPS;
import com.taltelor.TCL.event.TCLPSListener;
import java.util.ArrayList;

/**
 * Listener that applies key mnemonics to a reformatted screen and keeps its cursor in step with
 * the host cursor.
 */
public final class RecognitionProcessor implements TCLPSListener {
	private TalteLorLogger logger;
	private DeviceSession session;
	private boolean reformatActive = false;
	private char defaultAttribute = 0xff;
	private int caseIndex;
	private boolean allowDuplicates = false;

	private int blankRuns = 0;
	private boolean doFlag = false;

	private HostApiList.ReformattedScreen reformattedScreen = null;

	private long lastUpdateTime = 0;
	private int rowCount;
	private int columnCount;

	/**
	 * Row and column parsed from [inputloc]; both are 0 when absent or out of range.
	 */
	private int newCount = 0;
	private int nextInputColumn = 0;
	/**
	 * True while keys sent from this class are in progress; updateCursorFromHost returns early
	 * while it is set.
	 */
	private boolean processing = false;
	private boolean cursorField = false;
	private boolean deferRecognition = false;
	private boolean keepFieldPosition = false;
	ArrayList backgroundList;
	private boolean auxiliaryFlag = false;

	private void processMnemonic2(TCLPS tclps, String uMnemonic) {
		try {
			logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is processing '" + uMnemonic + "'");
			boolean updateScreen = false;
			// Set before any key is sent so updateCursorFromHost ignores host cursor events for
			// this step. Enter and PF keys clear it first, so the cursor the host reports for the
			// new screen is taken up.
			processing = true;
			if (uMnemonic.equals("[enter]") || uMnemonic.startsWith("[pf")) {
				processing = false;
				String mn = uMnemonic;
				if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
					// can not send data to protected host field
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
				} else {
					mn = getReformatFieldText(uMnemonic);
					// Field text goes first and the key last in one sendKeys, so the data reaches
					// the host field before the Enter or PF key. On a protected field only the key
					// is sent.
					mn = mn + uMnemonic;
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
				}
				tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());
			} else if (uMnemonic.equals("[tab]")) {
				updateScreen = true;
				// The code relies on navigation changing the current input field. The old field is
				// put back so the text below is sent for the field being left, and the new field
				// is applied only after the send.
				HostApiList.ReformattedScreen.CursorPosition savedInputField = reformattedScreen.getCursorInputField();
				HostApiList.ReformattedScreen.CursorPosition newInputField = reformattedScreen.navigateTclInputField(tclps, "next");
				reformattedScreen.setCursorInputField(savedInputField);

				if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
					// can not send data to protected host field
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
				} else {
					String mn = getReformatFieldText("");
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
					tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [tab] is calling reformatWaitForScreenUpdate()");
					// Zeroed right before every waitForScreenUpdate call in this class. Keep the
					// pair together.
					lastUpdateTime = 0;
					waitForScreenUpdate();
				}
				resetGuiFieldCursor();
				reformattedScreen.setCursorInputField(newInputField);
				reformattedScreen.setCursorPosition(tclps, newInputField.getStartPos());

				if (newInputField.isInputField()) {
					DeviceSession.ScreenField sf = findFieldAt(newInputField.getFieldIndex());
					if (sf != null) {
						// Char index is one-based; 1 is the first character of the field.
						sf.setCharIndex(1);
						session.refreshField(sf);
					}
				} else {
					// moveCursor takes column first, then row, both zero-based, while the
					// reformatted cursor is one-based.
					session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
				}
			} else if (uMnemonic.equals("[backtab]")) {
				updateScreen = true;
				// Only at the field start does backtab commit the text and go to the previous
				// field. Anywhere else it just returns to the start of the current field.
				if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
					if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
						// can not send data to protected host field
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
					} else {
						String mn = getReformatFieldText("");
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
						tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
						lastUpdateTime = 0;
						waitForScreenUpdate();
					}
					resetGuiFieldCursor();
					reformattedScreen.navigateTclInputField(tclps, "previous");
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(1);
							session.refreshField(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(1);
							session.refreshField(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isInputField()) {
					session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
				}
			} else if (uMnemonic.equals("[backspace]")) {
				if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
					// can not send data to protected host field
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
				} else if (reformattedScreen.getCursorPos() > reformattedScreen.getCursorInputField().getStartPos()) {
					updateScreen = true;
					// Row minus one and column minus two, from the same one-based getters the
					// moveCursor calls use: the cursor steps one column left.
					reformattedScreen.setCursorRowCol(reformattedScreen.getCursorRow() - 1, reformattedScreen.getCursorColumn() - 2);
					// shift the characters
					for (int i = reformattedScreen.getCursorPos(); i < reformattedScreen.getCursorInputField().getEndPos(); i++) {
						reformattedScreen.setScreenChar(reformattedScreen.getChars()[i + 1], i);
					}
					reformattedScreen.setScreenChar(' ', reformattedScreen.getCursorInputField().getEndPos());
					char[] temp = reformattedScreen.getChars();
					char[] temp2 = reformattedScreen.getColorAttributes();
					char[] temp3 = reformattedScreen.getAttributes();
					int row = reformattedScreen.getCursorRow();
					int col = reformattedScreen.getCursorColumn();
					redrawAfterBackspace(tclps, reformattedScreen.getCursorRow(), reformattedScreen.getInputFields(), temp, temp3, temp2, row, col);
				}
			} else if (uMnemonic.equals("[del]") || uMnemonic.equals("[delete]")) {
				if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
					// can not send data to protected host field
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
				} else {
					// Delete is not edited locally; it goes straight to the host at the mapped
					// cursor position.
					sendMnemonicAtHost(tclps, uMnemonic);
				}
			} else if (uMnemonic.equals("[up]")) {
				// Up and down move by the session scroll step. If no reformatted field lies at the
				// new position, nothing is sent and the cursor stays. The protected check applies
				// to the field being left.
				int newPos = reformattedScreen.getCursorPos() - session.getScrollStep();
				// Moves only when the new position is above zero.
				if (newPos > 0) {
					HostApiList.ReformattedScreen.CursorPosition newCP = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), newPos);
					if (newCP != null) {
						if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
							// can not send data to protected host field
							logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
						} else {
							String mn = getReformatFieldText("");
							logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
							tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

							logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [backtab] is calling reformatWaitForScreenUpdate()");
							lastUpdateTime = 0;
							waitForScreenUpdate();
						}
						resetGuiFieldCursor();
						reformattedScreen.setCursorInputField(newCP);
						reformattedScreen.setCursorPosition(tclps, newPos);
						if (newCP.isInputField()) {
							DeviceSession.ScreenField sf = findFieldAt(newCP.getFieldIndex());
							if (sf != null) {
								// Converts the position to a one-based char index. Example: start
								// 40 and position 43 give index 4.
								sf.setCharIndex(newPos - newCP.getStartPos() + 1);
								session.refreshField(sf);
							}
						} else {
							session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
						}
						updateScreen = true;
					}
				}
			} else if (uMnemonic.equals("[down]")) {
				int newPos = reformattedScreen.getCursorPos() + session.getScrollStep();
				HostApiList.ReformattedScreen.CursorPosition newCP = findReformattedFieldAt(tclps, reformattedScreen.getInputFields(), newPos);
				if (newCP != null) {
					if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
						// can not send data to protected host field
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
					} else {
						String mn = getReformatFieldText("");
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
						tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [down] is calling reformatWaitForScreenUpdate()");
						lastUpdateTime = 0;
						waitForScreenUpdate();
					}
					resetGuiFieldCursor();
					reformattedScreen.setCursorInputField(newCP);
					reformattedScreen.setCursorPosition(tclps, newPos);
					if (newCP.isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(newCP.getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(newPos - newCP.getStartPos() + 1);
							session.refreshField(sf);
						}
					} else {
						session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
					}
					updateScreen = true;
				}
			} else if (uMnemonic.equals("[left]")) {
				updateScreen = true;
				if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getStartPos()) {
					if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
						// can not send data to protected host field
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
					} else {
						String mn = getReformatFieldText("");
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
						tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [left] is calling reformatWaitForScreenUpdate()");
						lastUpdateTime = 0;
						waitForScreenUpdate();
					}
					resetGuiFieldCursor();
					reformattedScreen.navigateTclInputField(tclps, "previous");
					// Left from the field start lands on the last character of the previous field,
					// which is index equal to its length.
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getEndPos());
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(reformattedScreen.getCursorInputField().getLength());
							session.refreshField(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() - 1);
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
							session.refreshField(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isInputField()) {
					session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
				}
			} else if (uMnemonic.equals("[right]")) {
				updateScreen = true;
				// Right from the field end commits the text and lands on the start of the next
				// field.
				if (reformattedScreen.getCursorPos() == reformattedScreen.getCursorInputField().getEndPos()) {
					if (!reformattedScreen.findTclField(tclps, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn()).isEntryField()) {
						// can not send data to protected host field
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField(" + uMnemonic + ") is not sending formatted data to protected host field at row " + reformattedScreen.getCursorInputField().getRow() + " and column " + reformattedScreen.getCursorInputField().getColumn() + ".");
					} else {
						String mn = getReformatFieldText("");
						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is sending formatted data '" + mn + "' to host at row " + reformattedScreen.getCursorInputField().getRow() + " and columns " + reformattedScreen.getCursorInputField().getColumn() + ".");
						tclps.sendKeys(mn, reformattedScreen.getCursorInputField().getRow(), reformattedScreen.getCursorInputField().getColumn());

						logger.send_to_log("reformatProcessMnemonicIntoReformattedField() with [right] is calling reformatWaitForScreenUpdate()");
						lastUpdateTime = 0;
						waitForScreenUpdate();
					}
					resetGuiFieldCursor();
					reformattedScreen.navigateTclInputField(tclps, "next");
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorInputField().getStartPos());
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(1);
							session.refreshField(sf);
						}
					}
				} else {
					reformattedScreen.setCursorPosition(tclps, reformattedScreen.getCursorPos() + 1);
					if (reformattedScreen.getCursorInputField().isInputField()) {
						DeviceSession.ScreenField sf = findFieldAt(reformattedScreen.getCursorInputField().getFieldIndex());
						if (sf != null) {
							sf.setCharIndex(reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos() + 1);
							session.refreshField(sf);
						}
					}
				}
				if (!reformattedScreen.getCursorInputField().isInputField()) {
					session.moveCursor(reformattedScreen.getCursorColumn() - 1, reformattedScreen.getCursorRow() - 1, session.getAttributeValue());
				}
			} else if (uMnemonic.startsWith("[inputloc ")) {
				newCount = 0;
				nextInputColumn = 0;
				// strip the "[inputloc " prefix, leaving "row,col]"
				uMnemonic = StringUtil.right(uMnemonic, uMnemonic.length() - 10);
				int commaPos = uMnemonic.indexOf(',');
				// At least one character must come before the comma. Without a comma both values
				// stay 0 and fail the range check. A non-numeric value throws, and the mnemonic is
				// dropped at the catch below.
				if (commaPos >= 1) {
					String val = StringUtil.left(uMnemonic, commaPos).trim();
					newCount = Integer.parseInt(val);
					int closePos = uMnemonic.indexOf(']');

					if (closePos >= 1) {
						val = StringUtil.mid(uMnemonic, commaPos + 1, closePos - commaPos - 1).trim();
						nextInputColumn = Integer.parseInt(val);
					}
				}
				if ((newCount >= 1 && newCount <= rowCount) && (nextInputColumn >= 1 && nextInputColumn <= columnCount)) {
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will send next input to row " + newCount + ", column  " + nextInputColumn);
					uMnemonic = "[cursor " + newCount + "," + nextInputColumn + "]";
				} else {
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID next input row " + newCount + ", column  " + nextInputColumn + " is ignored");
					newCount = 0;
					nextInputColumn = 0;
				}
			} else if (uMnemonic.equals("[reset_host_cursor]")) {
				if (getActiveRecognition() != null) {
					int hrow = getActiveRecognition().getRow();
					int hcol = getActiveRecognition().getColumn();
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is transforming [reset_host_cursor] to [cursor " + hrow + "," + hcol + "]");
					uMnemonic = "[cursor " + hrow + "," + hcol + "]";
				} else {
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() is ignoring [reset_host_cursor] with no current reformatted field.");
				}
			}

			// Must stay after the chain above, because [inputloc] and [reset_host_cursor] are
			// rewritten into a [cursor row,col] string that this block then handles.
			if (uMnemonic.startsWith("[cursor ")) {
				int row = 0;
				int col = 0;
				// Removes the 8 characters of "[cursor ". Row and column are one-based and must
				// fall within rowCount and columnCount.
				String mn = StringUtil.right(uMnemonic, uMnemonic.length() - 8);
				int commaPos = mn.indexOf(',');
				if (commaPos >= 1) {
					String val = StringUtil.left(mn, commaPos).trim();
					row = Integer.parseInt(val);
					int closePos = mn.indexOf(']');
					if (closePos >= 1) {
						val = StringUtil.mid(mn, commaPos + 1, closePos - commaPos - 1).trim();
						col = Integer.parseInt(val);
					}
				}
				if ((row >= 1 && row <= rowCount) && (col >= 1 && col <= columnCount)) {
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() will use reformatCursorPositionOverride to send cursor to row " + row + ", column  " + col);
					// Host cursor events are accepted again and cursorField is set before
					// mouseMove acts on the new session row and column.
					processing = false;
					cursorField = true;
					updateScreen = true;
					session.setCursorColumn(col);
					session.setCursorRow(row);
					mouseMove(tclps, false);
				} else {
					logger.send_to_log("reformatProcessMnemonicIntoReformattedField() INVALID cursor row " + newCount + ", column  " + nextInputColumn + " is ignored");
				}
			}
			// After any step that moved the cursor, the whole host screen is re-read as characters
			// and attributes so field state matches the host.
			if (updateScreen) {
				int size = getRowCount() * getRows();
				char[] data = new char[size];
				char[] attr = new char[size];
				tclps.GetScreen(data, size, 32);
				tclps.GetScreen(attr, size, 2);
				updateFieldState(tclps.GetFieldList(), data, attr, getCursorPos(tclps), tclps.getShowCursor());
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in reformatProcessMnemonicIntoReformattedField: " + e);
		}
	}
	// END processMnemonic2

	// send the mnemonic at the original cursor position
	protected void sendMnemonicAtHost(TCLPS tclps, String uMnemonic) {
		try {
			int row = reformattedScreen.getCursorInputField().getRow();
			// Host column is the field column plus the offset into the field. Example: field at
			// column 20, start 100, cursor 103 gives column 23.
			int col = reformattedScreen.getCursorInputField().getColumn() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
			HostApiList.ReformattedScreen.CursorPosition savedInputField = reformattedScreen.getCursorInputField();
			processing = true;
			logger.send_to_log("reformatProcessMnemonicAtHostPosition() is sending " + uMnemonic + " to input location at row " + row + " and col " + col);
			tclps.sendKeys(uMnemonic, row, col);

			logger.send_to_log("reformatProcessMnemonicAtHostPosition() is calling reformatWaitForScreenUpdate()");
			lastUpdateTime = 0;
			waitForScreenUpdate();
			// The field saved before sending is put back after the host update unless
			// keepFieldPosition is set, so the reformatted cursor stays on the same field.
			if (!keepFieldPosition)
				reformattedScreen.setCursorInputField(savedInputField);
			processing = false;
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in reformatProcessMnemonicAtHostPosition: " + e);
		}
	}

	// send a backspace at the host position of the reformatted cursor
	protected void sendBackspace(TCLPS tclps, boolean updateScreen) {
		try {
			// Sends only when the caller has not redrawn the screen and the cursor is past the
			// field start.
			if (!updateScreen && reformattedScreen.getCursorPos() > reformattedScreen.getCursorInputField().getStartPos()) {
				int row = reformattedScreen.getCursorInputField().getRow();
				int col = reformattedScreen.getCursorInputField().getColumn() + (reformattedScreen.getCursorPos() - reformattedScreen.getCursorInputField().getStartPos());
				// Marks the following host cursor as coming from this override.
				cursorField = true;
				logger.send_to_log("reformatProcessMnemonicBackspace() is sending [backspace] to row " + row + " and column " + col + ". (with reformatCursorPositionOverride)");
				tclps.sendKeys("[backspace]", row, col);
			}
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in reformatProcessMnemonicBackspace: " + e);
		}
	}

	/**
	 * Maps a host cursor position onto the reformatted screen. Fields whose row and column cannot
	 * be converted keep start and end at 0 and are skipped. Example: a field converting to 200
	 * with length 8 covers 200..207. Host position 203 is offset 3, which gives reformatted
	 * position getStartPos()+3 and char index 4.
	 */
	private void updateCursorFromHost(TCLPS tclps, int pos) {
		try {
			// While keys sent from this class are in progress the host cursor is ignored and the
			// reformatted cursor keeps its position.
			if (processing) {
				logger.send_to_log("reformatUpdateCursorFromHostEvent: reformatSkipHostCursorPosition = true");
				return;
			}

			logger.send_to_log("reformatUpdateCursorFromHostEvent: running for host cursor position = " + pos);
			boolean found = false;
			ArrayList list = reformattedScreen.getInputFields();
			// The loop does not stop at a match: every other input field gets char index 0, so
			// only one field shows a cursor. If field ranges overlap, the last match wins.
			for (int ix = 0; ix < list.size(); ix++) {
				HostApiList.ReformattedScreen.CursorPosition cp = (HostApiList.ReformattedScreen.CursorPosition) list.get(ix);
				int startPos = 0, endPos = 0;
				try {
					startPos = tclps.ConvertRowColToPos(cp.getRow(), cp.getColumn());
					endPos = startPos + cp.getLength() - 1;
				} catch (Exception ex) {
				}
				if (startPos > 0 && endPos > 0) {
					if (pos >= startPos && pos <= endPos) {
						// found the matching reformatted field
						reformattedScreen.setCursorInputField(cp);
						int newPos = pos - startPos;
						reformattedScreen.setCursorPosition(tclps, cp.getStartPos() + newPos);
						if (cp.isInputField()) {
							DeviceSession.ScreenField sf = findFieldAt(cp.getFieldIndex());
							if (sf != null) {
								newPos++;
								// Refreshes only when the index changes, to avoid redrawing on
								// repeated host events.
								if (sf.getCharIndex() != newPos) {
									sf.setCharIndex(newPos);
									session.refreshField(sf);
								}
							}
						}
						logger.send_to_log("reformatUpdateCursorFromHostEvent has converted Host Cursor Pos " + pos + " to Reformatted Cursor Pos " + reformattedScreen.getCursorPos());
						found = true;
					} else {
						if (cp.isInputField()) {
							DeviceSession.ScreenField sf = findFieldAt(cp.getFieldIndex());
							if (sf != null && sf.getCharIndex() > 0) {
								// Index 0 marks a field that does not hold the cursor.
								sf.setCharIndex(0);
								session.refreshField(sf);
							}
						}
					}
				}
			}
			if (!found)
				logger.send_to_log("reformatUpdateCursorFromHostEvent left Reformatted Cursor at position " + reformattedScreen.getCursorPos());
		} catch (Exception e) {
			logger.system_out_write("TalteLor Exception in reformatUpdateCursorFromHostEvent: " + e);
		}
	}

}
// END CLASS RecognitionProcessor
